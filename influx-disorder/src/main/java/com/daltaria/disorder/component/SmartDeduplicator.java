/*
 * A time-windowed deduplication cache for consumed records. isDuplicate builds a key from the URL
 * with its scheme stripped, plus the database, table and id. It reports a hit when that key was
 * recorded less than five minutes ago, and otherwise records the current time. The map is shared
 * by callers and a scheduled sweep that drops entries older than the window. When the map reaches
 * its cap, expired entries are dropped first and, if it is still full, the oldest are evicted down
 * to half the cap.
 */
package com.daltaria.disorder.component;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * 基于时间戳的去重缓存，超过有效期的键视为过期。
 */
@Component
public class SmartDeduplicator {

    private static final Logger log = LoggerFactory.getLogger(SmartDeduplicator.class);

    /**
     * Key: "url|database|tableName|id"
     * Value: 创建时间戳
     */
    private final Map<String, Long> keyTimestamps = new ConcurrentHashMap<>();

    /**
     * 最大键数量限制（防止内存溢出）
     */
    private static final int MAX_KEYS = 100_000;

    /**
     * 数据有效期（毫秒）- 5分钟
     */
    private static final long VALIDITY_PERIOD = 300_000;

    /**
     * 检查是否重复消费，并自动清理过期数据
     *
     * @param url         实例URL
     * @param database    数据库
     * @param tableName   表名
     * @param id          数据ID
     * @return true=重复跳过，false=可以消费
     */
    public boolean isDuplicate(String url, String database, String tableName, Long id) {
        if (id == null) {
            // Records with no id are never stored, so each one is treated as new.
            return false; // ID为空，不处理
        }

        // 构建唯一键
        String key = buildDeduplicationKey(url, database, tableName, id);
        long now = System.currentTimeMillis();

        // 检查是否存在且未过期
        Long timestamp = keyTimestamps.get(key);
        // A hit does not refresh the timestamp, so a key seen repeatedly counts as a duplicate
        // only until five minutes after it was recorded; after that it is recorded afresh.
        if (timestamp != null && (now - timestamp) < VALIDITY_PERIOD) {
            return true;  // 重复，跳过
        }

        // 达到上限时清理过期数据
        if (keyTimestamps.size() >= MAX_KEYS) {
            cleanupExpiredKeys(now);

            // 如果清理后仍然超过最大限制，清理最旧的一半
            if (keyTimestamps.size() >= MAX_KEYS) {
                forceCleanup();
            }
        }

        // 记录当前消费
        keyTimestamps.put(key, now);
        return false; // 可以消费
    }

    /**
     * 构建去重键
     */
    private String buildDeduplicationKey(String url, String database, String tableName, Long id) {
        // 提取实例地址（去除协议前缀）
        String host = extractHost(url);
        return String.format("%s|%s|%s|%d", host, database, tableName, id);
    }

    /**
     * 从URL去除协议前缀
     */
    private String extractHost(String url) {
        try {
            // 去除协议
            return url.substring(url.indexOf("://") + 3);
        } catch (Exception e) {
            // A null url throws inside the try and is returned unchanged.
            return url;
        }
    }

    /**
     * 清理过期的键
     */
    private void cleanupExpiredKeys(long now) {
        int beforeSize = keyTimestamps.size();

        // An entry exactly VALIDITY_PERIOD old is kept here, though isDuplicate already treats it
        // as expired.
        keyTimestamps.entrySet().removeIf(entry ->
                (now - entry.getValue()) > VALIDITY_PERIOD
        );

        int afterSize = keyTimestamps.size();
        if (beforeSize - afterSize > 0) {
            log.debug("清理过期去重键 {} 个，剩余 {} 个", beforeSize - afterSize, afterSize);
        }
    }

    /**
     * 强制清理（当内存压力过大时）
     * 清理最旧的一半数据
     */
    private void forceCleanup() {
        // With the cap at 100,000, a full map loses its 50,000 oldest entries.
        int targetSize = MAX_KEYS / 2;
        int beforeSize = keyTimestamps.size();

        // 按时间戳排序，删除最旧的数据
        keyTimestamps.entrySet().stream()
                .sorted(Map.Entry.comparingByValue())  // 按时间戳升序
                .limit(beforeSize - targetSize)         // 保留新的一半
                .forEach(entry -> keyTimestamps.remove(entry.getKey()));

        log.warn("内存压力过大，强制清理去重缓存 {} 个，剩余 {} 个",
                beforeSize - keyTimestamps.size(), keyTimestamps.size());
    }

    /**
     * 定时清理任务（每5分钟执行一次）
     */
    @Scheduled(fixedDelay = VALIDITY_PERIOD)
    public void scheduleCleanup() {
        // fixedDelay counts from the end of the previous run, so runs start five minutes after the
        // last one finishes.
        long now = System.currentTimeMillis();
        int beforeSize = keyTimestamps.size();

        cleanupExpiredKeys(now);

        int afterSize = keyTimestamps.size();
        if (beforeSize - afterSize > 0) {
            log.info("定时清理去重缓存 {} 个，当前缓存数量: {}",
                    beforeSize - afterSize, afterSize);
        }
    }

    /**
     * 获取缓存统计信息
     */
    public String getCacheStats() {
        return String.format("去重缓存数量: %d / %d", keyTimestamps.size(), MAX_KEYS);
    }

    /**
     * 手动清理所有缓存
     */
    public void clearAll() {
        int size = keyTimestamps.size();
        keyTimestamps.clear();
        log.info("手动清理所有去重缓存 {} 个", size);
    }
}
