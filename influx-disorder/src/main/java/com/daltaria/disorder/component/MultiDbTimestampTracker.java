/*
 * Builds InfluxQL select statements that read each host, database and table in successive time
 * windows, remembering per key where the last window ended. Both builders share one concurrent
 * map: they read the stored end time, derive a new window from it, and store now minus a lag as
 * the next starting point. A key with no stored time gets a relative window instead. An hourly
 * scheduled task drops keys not advanced for a day, and the set and reset methods let callers move
 * or clear a key's position.
 */
package com.daltaria.disorder.component;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class MultiDbTimestampTracker {
    private static final Logger log = LoggerFactory.getLogger(MultiDbTimestampTracker.class);
    
    /**
     * Seconds held back from the current time so the window stops short of data that may still be
     * arriving; defaults to 15.
     */
    @Value("${missing-s:15}")
    private Integer missingSeconds;
    
    // 时间戳记录：Key由"主机|数据库|表名"组成
    private final Map<String, Long> lastQueryTimes = new ConcurrentHashMap<>();
    /**
     * Used as the fixedDelay of the cleanup task, so each run starts one hour after the previous
     * one ends.
     */
    private static final long CLEANUP_INTERVAL = 3600000L; // 1小时清理一次过期记录
    
    // 构建增量查询条件
    public String buildIncrementalQuery(String url, String database, String tableName) {
        String trackingKey = buildTrackingKey(url, database, tableName);
        Long lastTime = lastQueryTimes.get(trackingKey);
        
        long now = System.currentTimeMillis();
        long bufferMs = missingSeconds * 1000L;
        
        String timeCondition;
        if (lastTime == null) {
            // 首次查询：查询最近2分钟的数据
            timeCondition = "time >= now() - 2m";
            log.debug("首次查询表 {}: {}", tableName, timeCondition);
        } else {
            // 增量查询：使用精确的时间范围，向前回溯15秒
            long startTime = lastTime - 15000L;
            long endTime = now - bufferMs;
            timeCondition = String.format("time >= %dms and time <= %dms", startTime, endTime);
            
            log.debug("增量查询表 {}: {} (从{}到{})", 
                tableName, timeCondition, new Date(startTime), new Date(endTime));
        }
        
        // 更新最后查询时间
        lastQueryTimes.put(trackingKey, now - bufferMs);
        
        // Times are epoch-millisecond literals ("%dms"), and tz() sets the time zone of the
        // returned timestamps.
        return String.format("select * from \"%s\" where %s tz('Asia/Shanghai')", tableName, timeCondition);
    }
    
    // 构建容忍网络延迟的查询条件
    public String buildDelayTolerantQuery(String url, String database, String tableName) {
        String trackingKey = buildTrackingKey(url, database, tableName);
        Long lastTime = lastQueryTimes.get(trackingKey);
        
        long now = System.currentTimeMillis();
        // With the default missingSeconds of 15 this gives a 30 000 ms lag.
        long bufferMs = (missingSeconds + 15) * 1000L; // 额外15秒缓冲
        
        String timeCondition;
        if (lastTime == null) {
            // 首次查询：查询最近5分钟（截止到30秒前）的数据
            timeCondition = "time >= now() - 5m and time <= now() - 30s";
        } else {
            // 增量查询：向前多查30秒防止错过数据
            long startTime = lastTime - 30000L;
            long endTime = now - bufferMs;
            
            // 避免时间窗口过小
            if (startTime >= endTime) {
                log.debug("查询时间窗口无效，跳过表 {} 的查询", tableName);
                return null; // 返回null表示跳过本次查询
            }
            
            timeCondition = String.format("time >= %dms and time <= %dms", startTime, endTime);
        }
        
        // 更新最后查询时间
        lastQueryTimes.put(trackingKey, now - bufferMs);
        
        return String.format("select * from \"%s\" where %s tz('Asia/Shanghai')", tableName, timeCondition);
    }
    
    // 构建跟踪键
    private String buildTrackingKey(String url, String database, String tableName) {
        // 去掉URL的协议前缀用于键构建
        String host = extractHost(url);
        return String.format("%s|%s|%s", host, database, tableName);
    }
    
    private String extractHost(String url) {
        try {
            // 截取"://"之后的部分，比如从 "http://host:8086" 得到 "host:8086"
            return url.substring(url.indexOf("://") + 3);
        } catch (Exception e) {
            // Reached when url is null, for example; the key then uses the raw value.
            return url; // 如果解析失败，返回原URL
        }
    }
    
    // 获取最后查询时间
    public Long getLastQueryTime(String url, String database, String tableName) {
        String trackingKey = buildTrackingKey(url, database, tableName);
        // Null means neither builder has run for this key, or it was reset or cleaned up.
        return lastQueryTimes.get(trackingKey);
    }
    
    // 设置最后查询时间（用于手动初始化）
    public void setLastQueryTime(String url, String database, String tableName, long timestamp) {
        String trackingKey = buildTrackingKey(url, database, tableName);
        // The next build call starts its window from this value minus its lookback.
        lastQueryTimes.put(trackingKey, timestamp);
        log.info("手动设置表 {} 的查询时间戳: {}", tableName, new Date(timestamp));
    }
    
    // 定期清理过期记录
    @Scheduled(fixedDelay = CLEANUP_INTERVAL)
    public void cleanupOldTimestamps() {
        long now = System.currentTimeMillis();
        
        int beforeSize = lastQueryTimes.size();
        // 清理24小时前的记录
        lastQueryTimes.entrySet().removeIf(entry -> now - entry.getValue() > 86400000L);
        int afterSize = lastQueryTimes.size();
        
        if (beforeSize - afterSize > 0) {
            log.info("清理过期时间戳记录 {} 个，剩余 {} 个", beforeSize - afterSize, afterSize);
        }
    }
    
    // 获取统计信息
    public String getStats() {
        return String.format("时间戳跟踪记录数量: %d", lastQueryTimes.size());
    }
    
    // 重置特定表的时间戳
    public void resetTable(String url, String database, String tableName) {
        String trackingKey = buildTrackingKey(url, database, tableName);
        // Removing the key makes the next build call take the first-query branch.
        Long oldTime = lastQueryTimes.remove(trackingKey);
        if (oldTime != null) {
            log.info("重置表 {} 的时间戳记录", tableName);
        }
    }
}
