SELECT 152345 AS order_num, 98765 AS match_num, 8765.4 AS match_amt, 8012.3 AS last_match_amt,
       0 AS reserved, '10:01:30' AS peak_time, 3.2 AS traffic_peak, 0 AS reserved2, 2.9 AS last_traffic_peak
