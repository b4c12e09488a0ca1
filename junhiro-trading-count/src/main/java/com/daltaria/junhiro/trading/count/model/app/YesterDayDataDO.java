/*
 * Holds one record of day-level figures: an id, a day number, a stock total, three peak values and
 * a text content. Every setter stores its argument unchanged and returns the same instance, so a
 * record can be built in one chained expression and read back through the plain getters.
 */
package com.daltaria.junhiro.trading.count.model.app;

/**
 * 基础实体
 */
public class YesterDayDataDO {

    /**
     * Every field is a boxed type and starts null, so a value never set reads back as null rather
     * than zero, and unboxing it throws NullPointerException.
     */
    private Integer id;
    /**
     * 昨日交易日
     */
    private Integer yesterday;

    /**
     * 当时股票总数
     */
    private Double baseStockSum;

    private Double trafficPeak;

    /**
     * 行情高峰值总流量
     */
    private Double quotesPeak;

    /**
     * 交易高峰值流量
     */
    private Double transactionPeak;

    /**
     * 迭代后数据
     */
    private String content;

    public Integer getId() {
        return id;
    }

    /**
     * Setters return this so calls can be chained, e.g. new
     * YesterDayDataDO().setId(1).setYesterday(y).
     */
    public YesterDayDataDO setId(Integer id) {
        // No check on the argument: null, negative or repeated ids are stored as given.
        this.id = id;
        return this;
    }

    public Integer getYesterday() {
        return yesterday;
    }

    public YesterDayDataDO setYesterday(Integer yesterday) {
        this.yesterday = yesterday;
        return this;
    }

    public Double getBaseStockSum() {
        return baseStockSum;
    }

    public YesterDayDataDO setBaseStockSum(Double baseStockSum) {
        this.baseStockSum = baseStockSum;
        return this;
    }

    public Double getTrafficPeak() {
        return trafficPeak;
    }

    public YesterDayDataDO setTrafficPeak(Double trafficPeak) {
        this.trafficPeak = trafficPeak;
        return this;
    }

    public Double getQuotesPeak() {
        return quotesPeak;
    }

    public YesterDayDataDO setQuotesPeak(Double quotesPeak) {
        this.quotesPeak = quotesPeak;
        return this;
    }

    public Double getTransactionPeak() {
        return transactionPeak;
    }

    public YesterDayDataDO setTransactionPeak(Double transactionPeak) {
        this.transactionPeak = transactionPeak;
        return this;
    }

    public String getContent() {
        return content;
    }

    /**
     * Content is kept as an opaque string; nothing here parses it.
     */
    public YesterDayDataDO setContent(String content) {
        this.content = content;
        return this;
    }
}
