/*
 * Plain string constants naming data size, operation count, and throughput and latency figures.
 * The values are case-sensitive and mixed in style (count versus AvgOfAll), so any lookup must use
 * them exactly as spelled.
 */
package com.daltaria.gondb.constant;

public class IndicesConstant {

    /**
     * 数据占用的硬盘空间大小
     */
    public static final String STORE_SIZE = "storeSize";

    /**
     * 操作条数
     */
    public static final String COUNT = "count";

    /**
     * Thooughput  所有消息平均值
     */
    public static final String AVG_OF_ALL = "AvgOfAll";

    /**
     * Thooughput  指定时间内的总调用数
     */
    public static final String NUMBER_OF_CALL = "NumberOfCall";

    /**
     * Thooughput  指定时间内的总延迟
     */
    public static final String TOTAL_LATENCY = "TotalLatency";

    /**
     * Thooughput  3s内的平均每个消息的数量
     */
    public static final String AVG_OF_THREESEC = "AvgOfThreeSec";

    /**
     *  Latency     指定时间内的总延迟/总调用次数
     */
    public static final String LONG_CALL_LATENCY = "LongCallLatency";

}
