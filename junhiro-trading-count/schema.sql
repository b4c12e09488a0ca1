CREATE TABLE IF NOT EXISTS sysconfig (serverid INT PRIMARY KEY, sysdate INT, lastsysdate INT);
CREATE TABLE IF NOT EXISTS TradingDay (date INT PRIMARY KEY, bizflag INT);
CREATE TABLE IF NOT EXISTS YesterDayData (id INT IDENTITY PRIMARY KEY, yesterday INT, base_stock_sum FLOAT,
    traffic_peak FLOAT, quotes_peak FLOAT, transaction_peak FLOAT);
