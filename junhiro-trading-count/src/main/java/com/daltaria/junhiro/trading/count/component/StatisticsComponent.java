/*
 * Produces daily online-user and trading-volume report sentences on cron schedules and prints them
 * to standard output. The comparison jobs first check a trading-day file, read today's and the
 * previous trading day's dates from the sysconfig table, and load the previous day's stored peaks
 * from YesterDayData. getPeakData turns InfluxDB peak sums from getOnLineData into comparison
 * sentences. getCentralizedData does the same for the tab-separated output of an SQL file run.
 * execute is the only method that writes back: it inserts today's figures so that the next trading
 * day's runs compare against stored values instead of re-querying InfluxDB.
 */
package com.daltaria.junhiro.trading.count.component;

import com.daltaria.common.dto.ExecuteResultDTO;
import com.daltaria.common.service.InfluxDBService;
import com.daltaria.common.utils.DateUtil;
import com.daltaria.common.utils.FileUtil;
import com.daltaria.common.utils.SqlFileExecuteUtil;
import com.daltaria.junhiro.trading.count.config.InfluxDBConfig;
import com.daltaria.junhiro.trading.count.model.app.YesterDayDataDO;
import com.daltaria.junhiro.trading.count.model.influx.OnLineData;
import com.daltaria.junhiro.trading.count.model.msdb.SysConfigDO;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.influxdb.dto.QueryResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.dao.support.DataAccessUtils;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.scheduling.annotation.Schedules;
import org.springframework.stereotype.Component;

/**
 * @Description 获取指定截止时间内的最大值
 */
@Component
public class StatisticsComponent {
    private static final Logger log = LoggerFactory.getLogger(StatisticsComponent.class);

    @Value("${spring.datasource.msdb.url}")
    private String url;

    @Value("${spring.datasource.msdb.username}")
    private String username;

    @Value("${spring.datasource.msdb.password}")
    private String password;

    /**
     * Each time setting is appended directly after a yyyy-MM-dd date before conversion to epoch
     * milliseconds, so it must continue that string in the same form as the literal "T09:00:00Z"
     * used below.
     */
    @Value("${am.start-time}")
    private String amStartTime;

    @Value("${am.end-time}")
    private String amEndTime;

    @Value("${pm.end-time}")
    private String pmEndTime;

    @Value("${am.detect.start-time}")
    private String amDetectStartTime;

    @Value("${am.detect.end-time}")
    private String amDetectEndTime;

    @Value("${pm.detect.start-time}")
    private String pmDetectStartTime;

    @Value("${pm.detect.end-time}")
    private String pmDetectEndTime;

    /**
     * Path of the SQL file that execute runs through SqlFileExecuteUtil with the msdb credentials
     * above; its text output feeds getCentralizedData.
     */
    @Value("${sql.jhapp-file}")
    private String jhAppFile;

    /**
     * File checked by FileUtil.judgeTradingDay with a yyyy.MM.dd date; junHiroExecute and execute
     * return at once when it rejects today, while the two peak printers skip this check.
     */
    @Value("${trading-day.filePath}")
    private String tradingDayFilePath;

    @Resource
    @Qualifier("jdbcTemplateMsdb")
    private JdbcTemplate jdbcTemplateMsdb;

    @Resource
    @Qualifier("jdbcTemplateAppBusiness")
    private JdbcTemplate jdbcTemplateAppBusiness;

    @Resource
    private InfluxDBConfig influxDBConfig;

    /**
     * One decimal place with DecimalFormat's default half-even rounding, so 0.25 prints as 0.2,
     * whereas getDouble1f turns it into 0.3.
     */
    private final DecimalFormat decimalFormat = new DecimalFormat("0.0");
    /**
     * Parses the integer lastSysdate as yyyyMMdd so it can be printed again as yyyy-MM-dd when
     * building the previous day's InfluxDB window.
     */
    private final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
    private final SimpleDateFormat tradingFormat = new SimpleDateFormat("yyyy.MM.dd");

    /**
     * Four cron triggers share one method; the hour at run time, not which trigger fired, picks
     * the query window and period.
     */
    @Schedules({
            @Scheduled(cron = "${schedules-Junhiro.am}"),
            @Scheduled(cron = "${schedules-Junhiro.pm}"),
            @Scheduled(cron = "${schedules-Junhiro.detect-am}"),
            @Scheduled(cron = "${schedules-Junhiro.detect-pm}")
    })
    public void junHiroExecute() {
        try {
            String today = tradingFormat.format(new Date());
            if (!FileUtil.judgeTradingDay(tradingDayFilePath, today)) {
                return;
            }
            // queryForObject throws when the row is missing or duplicated; the outer catch logs
            // that and the run ends.
            SysConfigDO sysConfigDO = jdbcTemplateMsdb.queryForObject("SELECT sysdate,lastsysdate FROM run..sysconfig WHERE serverid = 0", new BeanPropertyRowMapper<>(SysConfigDO.class));
            List<YesterDayDataDO> yesterDayDataList = jdbcTemplateAppBusiness.query("SELECT TOP 1 * FROM  YesterDayData  where yesterday = ? ORDER BY id DESC", new BeanPropertyRowMapper<>(YesterDayDataDO.class), sysConfigDO.getLastSysdate());
            // uniqueResult yields null for an empty list, which makes getPeakData fall back to
            // querying InfluxDB for the previous day's window.
            YesterDayDataDO yesterDayDataDO = DataAccessUtils.uniqueResult(yesterDayDataList);

            //查询时间
            String startTime = "";
            String endTime = "";
            String period = "";

            // The branches are tested in order, so hour 14 is caught before the 9-and-later test.
            // At hour 10 the window is amStartTime to amEndTime with period AM; at 14 it is the
            // afternoon detection window; before 8 or from 15 on it is the full day with period
            // PM.
            if (new Date().getHours() >= 15) {
                startTime = amStartTime;
                endTime = pmEndTime;
                period = "PM";
                log.info("开始查询今日下午数据");
            } else if (new Date().getHours() == 14) {
                startTime = pmDetectStartTime;
                endTime = pmDetectEndTime;
                period = "PM";
                log.info("开始探测今日下午数据");
            } else if (new Date().getHours() >= 9) {
                startTime = amStartTime;
                endTime = amEndTime;
                period = "AM";
                log.info("开始查询今日上午数据");
            } else if (new Date().getHours() == 8) {
                startTime = amDetectStartTime;
                endTime = amDetectEndTime;
                period = "AM";
                log.info("开始探测今日上午数据");
            } else {
                startTime = amStartTime;
                endTime = pmEndTime;
                period = "PM";
                log.info("查询今日9-15点数据");
            }

            // The quotes sentence must be built before the transaction query runs, and an empty
            // result from either one stops the run.
            YesterDayDataDO quotes = getPeakData("quotesPeak", sysConfigDO.getLastSysdate(), yesterDayDataDO, startTime, endTime, period);
            if (StringUtils.isEmpty(quotes.getContent())) {
                log.error("QuotesPeak Exception:{}", "获取今日行情用户在线数与峰值无数据");
                return;
            }
            YesterDayDataDO transaction = getPeakData("transactionPeak", sysConfigDO.getLastSysdate(), yesterDayDataDO, startTime, endTime, period);
            if (StringUtils.isEmpty(transaction.getContent())) {
                log.error("TransactionPeak Exception:{}", "获取今日交易用户在线数与峰值无数据");
                return;
            }
            // Prints the combined sentences only; this job stores nothing.
            System.out.println(quotes.getContent()+transaction.getContent());

            new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        } catch (Exception e) {
            e.printStackTrace();
            log.error("Execute Exception:{}", e.getMessage());
        }
    }

    @Scheduled(cron = "${schedules}")
    public void execute() {
        try {
            String today = tradingFormat.format(new Date());
            if (!FileUtil.judgeTradingDay(tradingDayFilePath, today)) {
                return;
            }

            StringBuffer content = new StringBuffer();
            SysConfigDO sysConfigDO = jdbcTemplateMsdb.queryForObject("SELECT sysdate,lastsysdate FROM run..sysconfig WHERE serverid = 0", new BeanPropertyRowMapper<>(SysConfigDO.class));
            log.info("今日时间为:{}    上一交易日时间为:{}", sysConfigDO.getSysdate(), sysConfigDO.getLastSysdate());
            // A bizflag of 1 marks today as a non-trading day; uniqueResult returns null when
            // TradingDay has no row for today.
            List<Integer> bizFlagList = jdbcTemplateAppBusiness.queryForList("SELECT TOP 1 bizflag FROM TradingDay WHERE date = ?", Integer.class, sysConfigDO.getSysdate());
            Integer bizFlag = DataAccessUtils.uniqueResult(bizFlagList);
            if (bizFlag == 1) {
                log.info("今日不是交易日,查询结束");
                return;
            }

            // lastSysdate is already the previous trading day, Friday on a Monday.
            List<YesterDayDataDO> yesterDayDataList = jdbcTemplateAppBusiness.query("SELECT TOP 1 * FROM  YesterDayData  where yesterday = ? ORDER BY id DESC", new BeanPropertyRowMapper<>(YesterDayDataDO.class), sysConfigDO.getLastSysdate());
            YesterDayDataDO yesterDayDataDO = DataAccessUtils.uniqueResult(yesterDayDataList);

            // Both peak sentences use a window ending at the fixed suffix T09:59:00Z, while period
            // PM selects the peak-comparison wording and the maximum over all buckets.
            YesterDayDataDO quotes = getPeakData("quotesPeak", sysConfigDO.getLastSysdate(), yesterDayDataDO, amStartTime, "T09:59:00Z", "PM");
            if (StringUtils.isEmpty(quotes.getContent())) {
                log.error("QuotesPeak Exception:{}", "获取今日用户在线数与峰值无数据");
                return;
            }
            content.append(quotes.getContent());

            YesterDayDataDO transaction = getPeakData("transactionPeak", sysConfigDO.getLastSysdate(), yesterDayDataDO, amStartTime, "T09:59:00Z", "PM");
            if (StringUtils.isEmpty(transaction.getContent())) {
                log.error("TransactionPeak Exception:{}", "获取今日用户在线数与峰值无数据");
                return;
            }
            content.append(transaction.getContent());

            // Status 1 ends the run before any insert, so the next trading day finds no stored
            // row. It then falls back to InfluxDB, and to the SQL output's own previous-day
            // columns.
            ExecuteResultDTO numData = SqlFileExecuteUtil.executeSql("11", url, username, password, jhAppFile);
            if (numData.getStatus() == 1) {
                return;
            }
            YesterDayDataDO centralized = getCentralizedData(numData.getLog(), yesterDayDataDO);
            if (StringUtils.isEmpty(centralized.getContent())) {
                log.error("getCentralizedData Exception:{}", "获取今日用户在线数与峰值无数据");
                return;
            }
            System.out.println(centralized.getContent() + quotes.getContent() + transaction.getContent());
            // The row is stored under today's sysdate, which is the value tomorrow's lookup by
            // lastSysdate finds. Every failure above returns first, so a row is written only when
            // all three sentences were built.
            jdbcTemplateAppBusiness.update("INSERT INTO YesterDayData (yesterday,base_stock_sum,traffic_peak,quotes_peak,transaction_peak) VALUES (?,?,?,?,?);",
                    sysConfigDO.getSysdate(), centralized.getBaseStockSum(), centralized.getTrafficPeak(), quotes.getQuotesPeak(), transaction.getTransactionPeak());
        } catch (Exception e) {
            e.printStackTrace();
            log.error("Execute Exception:{}", e.getMessage());
        }
    }

    /**
     * Prints the quotes and trading peaks in units of ten thousand for today's 09:00-to-pmEndTime
     * window, with no trading-day check and no comparison with the previous day.
     */
    @Scheduled(cron = "${peak-cron.ten}")
    public void peakTen() {
        try {
            //行情和交易在线峰值（万人）
            OnLineData quotes = getOnLineData("HqOnline", "jhapp_hq_online", DateUtil.dateToStamp(new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + "T09:00:00Z"), DateUtil.dateToStamp(new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + pmEndTime), "PM", true);
            OnLineData trade = getOnLineData("jy", "jyNetOnline", DateUtil.dateToStamp(new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + "T09:00:00Z"), DateUtil.dateToStamp(new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + pmEndTime), "PM", true);

            StringBuilder data = new StringBuilder();
            data.append("星辰行情在线峰值").append(quotes.getSum() + "万人，");
            data.append("交易在线峰值").append(trade.getSum() + "万人。");
            System.out.println(data);
        } catch (Exception e) {
            e.printStackTrace();
            log.error("peakTen Exception:{}", e.getMessage());
        }
    }

    /**
     * Same window as peakTen, but isDouble is false, so the sums are whole counts; the int cast
     * drops the trailing .0 from the printed figure.
     */
    @Scheduled(cron = "${peak-cron.people-num}")
    public void peakPeopleNum() {
        try {
            //行情和交易在线峰值人数
            OnLineData quotes = getOnLineData("HqOnline", "jhapp_hq_online", DateUtil.dateToStamp(new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + "T09:00:00Z"), DateUtil.dateToStamp(new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + pmEndTime), "PM", false);
            OnLineData trade = getOnLineData("jy", "jyNetOnline", DateUtil.dateToStamp(new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + "T09:00:00Z"), DateUtil.dateToStamp(new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + pmEndTime), "PM", false);

            StringBuilder data = new StringBuilder();
            data.append("星辰行情在线峰值").append((int) quotes.getSum() + "人，");
            data.append("交易在线峰值").append((int) trade.getSum() + "人。");
            System.out.println(data);
        } catch (Exception e) {
            e.printStackTrace();
            log.error("peakPeopleNum Exception:{}", e.getMessage());
        }
    }

    /**
     * Builds one report sentence comparing today's peak with the previous trading day's. The
     * returned object carries today's peak, which execute stores for the next trading day. On any
     * failure the content is an empty string.
     */
    public YesterDayDataDO getPeakData(String queryType, Integer lastSysdate, YesterDayDataDO yesterDayDataDO, String startTime, String endTime, String period) {
        YesterDayDataDO dayDataDO = new YesterDayDataDO();
        StringBuilder data = new StringBuilder();
        try {
            String column = "";
            String tableName = "";
            // Maps the query type to an InfluxDB field and measurement. An unknown type leaves
            // both empty, and the final switch ignores it too, so no sentence is produced.
            switch (queryType) {
                case "quotesPeak":
                    column = "HqOnline";
                    tableName = "jhapp_hq_online";
                    break;
                case "transactionPeak":
                    column = "jy";
                    tableName = "jyNetOnline";
                    break;
                default:
                    break;
            }
            // If getOnLineData returns null, the getSum call below throws. Text is appended only
            // in the last switch, so the catch then leaves the sentence empty.
            OnLineData nowadays = getOnLineData(column, tableName, DateUtil.dateToStamp(new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + startTime), DateUtil.dateToStamp(new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + endTime), period, true);
            double yesPeak = 0.0;
            if (Objects.isNull(yesterDayDataDO)) {
                // Without a stored row, the previous day's window is rebuilt from lastSysdate. The
                // yyyyMMdd integer is parsed, printed as yyyy-MM-dd, and given the same time
                // suffixes as today's window.
                OnLineData yesterday = getOnLineData(column, tableName, DateUtil.dateToStamp(new SimpleDateFormat("yyyy-MM-dd").format(simpleDateFormat.parse(lastSysdate.toString())) + startTime), DateUtil.dateToStamp(new SimpleDateFormat("yyyy-MM-dd").format(simpleDateFormat.parse(lastSysdate.toString())) + endTime), period, true);
                if (Objects.isNull(yesterday)) {
                    log.error("InfluxDB获取上一交易日数据为空 时间为:{}", lastSysdate);
                    return dayDataDO;
                }
                // Rounded half-up to one decimal, so a previous-day peak of 12.25 is shown as
                // 12.3.
                yesPeak = getDouble1f(yesterday.getSum());
            } else {
                // Any queryType other than "transactionPeak" takes the stored quotes peak.
                yesPeak = getDouble1f("transactionPeak".equals(queryType) ? yesterDayDataDO.getTransactionPeak() : yesterDayDataDO.getQuotesPeak());
            }
            // Puts today's unrounded peak on the result for execute to insert. AM sentences
            // compare with the previous day's opening figure and add a capacity share; PM
            // sentences compare peaks.
            switch (queryType) {
                case "quotesPeak":
                    dayDataDO.setQuotesPeak(nowadays.getSum());
                    if ("AM".equals(period)) {

                        data.append("今日" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + " 09:30").append("，星辰行情在线").append(nowadays.getSum()).append("万人（昨日开盘" + yesPeak + "万人，").append(countPercentage(nowadays.getSum(), yesPeak)).append("，在线数占总容量" + decimalFormat.format((nowadays.getSum()/125.3)*100) + "%），");
                    } else if ("PM".equals(period)) {
                        data.append("，星辰行情在线峰值").append(nowadays.getSum()).append("万人（昨日峰值" + yesPeak + "万人，").append(countPercentage(nowadays.getSum(), yesPeak)).append("），");
                    }
                    break;
                case "transactionPeak":
                    dayDataDO.setTransactionPeak(nowadays.getSum());
                    if ("AM".equals(period)) {

                        data.append("交易在线").append(nowadays.getSum()).append("万人（昨日开盘" + yesPeak + "万人，").append(countPercentage(nowadays.getSum(), yesPeak)).append("，在线数占总容量" + decimalFormat.format((nowadays.getSum()/253)*100) + "%）。");
                    } else if ("PM".equals(period)) {
                        data.append("交易在线峰值").append(nowadays.getSum()).append("万人（昨日峰值" + yesPeak + "万人，").append(countPercentage(nowadays.getSum(), yesPeak)).append("）。");
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.error("getPeak Exception:{}", e.getMessage());
        }
        return dayDataDO.setContent(data.toString());
    }

    /**
     * Builds the centralized-trading sentence from the SQL file's text output and returns the
     * share-fund amount and traffic peak that execute stores.
     */
    public YesterDayDataDO getCentralizedData(String databaseResult, YesterDayDataDO yesterDayDataDO) {
        YesterDayDataDO dayDataDO = new YesterDayDataDO();
        StringBuffer centralize = new StringBuffer("今日公司集中交易系统委托笔数");
        try {
            // Removes carriage returns, drops everything after the last newline, then keeps what
            // follows the new last newline. The second-last line is therefore the data row:
            // "h\nrow\nfooter" gives "row", which is then split on tabs.
            List<String> centralizeList = Arrays.asList(StringUtils.substringAfterLast(StringUtils.substringBeforeLast(databaseResult.replaceAll("\r", ""), "\n"), "\n").split("\t"));
            // Exactly nine tab-separated columns are required. On a mismatch, or when a figure
            // can't be read, the returned content is null.
            if (centralizeList.size() != 9) {
                log.info("执行sql文件结果: ---> {}", databaseResult);
                return dayDataDO;
            }
            // Only columns 0, 1, 2, 3, 5, 6 and 8 are read, and columns 4 and 7 are not used. A
            // non-numeric figure throws, and the catch then returns the partly filled object.
            double todayOrderNum = Double.parseDouble(centralizeList.get(0)); //今日委托笔数
            double todayMatchNum = Double.parseDouble(centralizeList.get(1)); //总成交笔数
            double todayMatchAmt = Double.parseDouble(centralizeList.get(2)); //今日成交金额
            dayDataDO.setBaseStockSum(todayMatchAmt);
            // A stored previous-day row takes priority over column 3 of the SQL output here, just
            // as it takes priority over column 8 for the traffic peak below.
            double lastDayMatchAmt = !Objects.isNull(yesterDayDataDO) ? yesterDayDataDO.getBaseStockSum() : Double.parseDouble(centralizeList.get(3)); //上一交易日成交金额
            String time = centralizeList.get(5); //峰值时间

            //今日流量峰值
            double peak = Double.parseDouble(centralizeList.get(6));
            dayDataDO.setTrafficPeak(peak);
            double yesPeak = !Objects.isNull(yesterDayDataDO) ? yesterDayDataDO.getTrafficPeak() : Double.parseDouble(centralizeList.get(8));

            // Counts and amounts are shown as half-up rounded integers through getInt; traffic
            // peaks are shown to one decimal through decimalFormat.
            centralize.append(getInt(todayOrderNum)).append("万笔，成交笔数").append(getInt(todayMatchNum)).append("万笔，");
            centralize.append("股基成交金额").append(getInt(todayMatchAmt)).append("亿（上交易日股基成交金额").append(getInt(lastDayMatchAmt)).append("亿，").append(countPercentage(todayMatchAmt, lastDayMatchAmt)).append("）。");
            centralize.append("集中交易系统综合业务量在").append(time).append("达到峰值").append(decimalFormat.format(peak)).append("万笔/秒，较上一交易日").append(countPercentage(peak, yesPeak)).append(" ");
            centralize.append("（上一交易日").append(decimalFormat.format(yesPeak)).append("万笔/秒）。");
        } catch (Exception e) {
            e.printStackTrace();
            log.error("getCentralizedData Exception:  " + e.getMessage());
            return dayDataDO;
        }
        return dayDataDO.setContent(centralize.toString());
    }

    /**
     * Expresses change relative to yesData with one decimal. For example, 110 against 100 gives
     * 同比增长10.0%, 90 against 100 gives 同比下降10.0%, and equal values give 同比持平. With yesData 0 and a
     * positive today, the double division gives infinity rather than throwing.
     */
    private String countPercentage(double toDayData, double yesData) {
        String result = "";
        if (toDayData > yesData) {
            result = "同比增长" + decimalFormat.format((toDayData - yesData) / yesData * 100) + "%";
        } else if (toDayData < yesData) {
            result = "同比下降" + decimalFormat.format((yesData - toDayData) / yesData * 100) + "%";
        } else {
            result = "同比持平";
        }
        return result;
    }

    /**
     * Returns the bucket with the largest 30-second sum of one InfluxDB field within a millisecond
     * window. It returns an empty OnLineData when the series has no values, and null when no
     * bucket passes the AM filter or any step throws.
     */
    public OnLineData getOnLineData(String column, String tableName, long startTime, long endTime, String period, boolean isDouble) {
        try {
            // fill(none) leaves out buckets with no points, and tz makes InfluxDB report bucket
            // times in Asia/Shanghai, which is the clock the AM filter compares against.
            String querySql = "select sum(\"" + column + "\") from \"default\"" + ".\"" + tableName + "\" WHERE time>=" + startTime + "ms AND time<=" + endTime + "ms GROUP BY time(30s) fill(none) tz('Asia/Shanghai')";
            log.info("InfluxDB Execute Command: {}", querySql);
            QueryResult result = influxDBConfig.getInfluxDBService().query(querySql);
            QueryResult.Series series = InfluxDBService.getResult(result);
            List<OnLineData> onLineList = new ArrayList<>();
            if (series.getValues().isEmpty()) {
                return new OnLineData();
            }
            for (List<Object> value : series.getValues()) {
                String time = DateUtil.parseTime(value.get(0).toString());

                double sum;
                if (isDouble) {
                    // Converts to units of ten thousand with two decimals: 1234567 becomes
                    // 123.4567, times 100 rounds to 12346, and dividing by 100 gives 123.46.
                    sum = Math.round(Double.parseDouble(value.get(1).toString()) / 10000d * 100) / 100d;
                } else {
                    sum = Math.round(Double.parseDouble(value.get(1).toString()));
                }
                // In the AM period only buckets whose formatted time contains 09:30:00 are kept,
                // so the result is the opening figure rather than the maximum over the window.
                if (period.equals("AM")) {
                    assert time != null;
                    if (!time.contains("09:30:00")) {
                        continue;
                    }
                }
                onLineList.add(new OnLineData().setTime(time).setSum(sum));
            }
            // If the AM filter kept no buckets, the list is empty and the method returns null.
            Optional<OnLineData> optional = onLineList.stream().max(Comparator.comparingDouble(OnLineData::getSum));
            return optional.orElse(null);
        } catch (Exception e) {
            log.error("InfluxDBDataConversion Exception:{}", e.getMessage());
        }
        return null;
    }

    /**
     * Rounds the exact binary value of d half-up to a whole number, so 2.5 gives 3 and -2.5 gives
     * -3; a result outside the int range makes parseInt throw.
     */
    public static int getInt(double d) {
        BigDecimal b = new BigDecimal(d).setScale(0, BigDecimal.ROUND_HALF_UP);
        return Integer.parseInt(b.toString());
    }

    //保留一位小数
    public static double getDouble1f(double data) {
        // Applies half-up rounding at one decimal to the exact binary value of data, so 12.25
        // becomes 12.3.
        return new BigDecimal(data).setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();
    }
}
