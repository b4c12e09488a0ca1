/*
 * Holds string constants. Most of them match field names of the Atoota model (adaptive,
 * checkpoints, hosts, id, latency, metrics, timestamps), so code can refer to those fields by
 * name.
 */
package com.daltaria.disorder.constant;

public class AtootaConstant {
    // 自适应标识
    public static final String ADAPTIVE = "adaptive";
    // 检查点
    public static final String CHECK_POINTS = "checkpoints";
    // 主机列表
    public static final String HOSTS = "hosts";
    // keyId
    public static final String ID = "id";
    // 延迟
    public static final String LATENCY = "latency";
    // 度量列表
    public static final String METRICS = "metrics";
    // 时间戳列表
    public static final String TIMESTAMPS = "timestamps";
    public static final String PM = "PM";

}
