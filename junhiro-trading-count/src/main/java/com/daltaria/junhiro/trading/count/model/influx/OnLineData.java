/*
 * Holds one time/value point of online monitoring data read from InfluxDB. The setters return the
 * same object, so a point can be filled in one chained expression.
 */
package com.daltaria.junhiro.trading.count.model.influx;

import com.daltaria.junhiro.trading.count.component.StatisticsComponent;

/**
 * influx中获取的在线监测实体数据
 */
public class OnLineData {

    /**
     * influx时间
     */
    private String time;

    /**
     * 监测到的数据值,设置时经StatisticsComponent.getDouble1f处理
     */
    private double sum;


    public String getTime() {
        return time;
    }

    public OnLineData setTime(String time) {
        this.time = time;
        return this;
    }

    public double getSum() {
        return sum;
    }

    public OnLineData setSum(double sum) {
        this.sum = StatisticsComponent.getDouble1f(sum);
        return this;
    }

}
