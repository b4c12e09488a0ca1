/*
 * String constants for the quotes-peak and transaction-peak statistics, each with its own key,
 * column name and table name, plus AM and PM labels for the half-day.
 */
package com.daltaria.junhiro.trading.count.constant;

public class PeakConstant {

    public static final String QUOTES_PEAK = "quotesPeak";

    public static final String QUOTES_COLUMN = "HqOnline";

    public static final String QUOTES_TABLE_NAME = "jhapp_hq_online";


    public static final String TRANSACTION_PEAK = "transactionPeak";

    public static final String TRANSACTION_COLUMN = "jy";

    public static final String TRANSACTION_TABLE_NAME = "jyNetOnline";


    public static final String AM = "AM";

    public static final String PM = "PM";

}
