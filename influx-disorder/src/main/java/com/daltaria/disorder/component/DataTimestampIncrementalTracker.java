/*
 * Keeps, for each host|database|table key, the largest row timestamp seen so far in a Properties
 * map copied to a file, and uses it to build InfluxQL-style selects that fetch only newer rows. At
 * startup loadTimestamps fills the map from the file. Per table, a caller gets a query from
 * buildDataTimestampQuery, runs it, and passes the rows to updateMaxTimestamp, which raises the
 * stored value and rewrites the whole file. resetTable and clearAllTimestamps drop entries. A
 * daily scheduled job drops keys whose table name holds a yyyy-MM-dd date outside the kept window.
 */
package com.daltaria.disorder.component;

import com.daltaria.disorder.model.influx.Atoota;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

// 基于数据时间戳的方案
@Component
public class DataTimestampIncrementalTracker {

    private static final Logger log = LoggerFactory.getLogger(DataTimestampIncrementalTracker.class);

    @Value("${timestamp-file:./data-timestamps.properties}")
    private String timestampFile;

    // 配置：保留天数
    @Value("${timestamp.cleanup.days:3}")
    private int keepDays;

    // 保存每个表的最大数据时间戳
    private final Properties maxDataTimestamps = new Properties();

    // 配置：首次查询时间范围
    @Value("${timestamp.initial-query-range:1m}")
    private String initialQueryRange;

    // 日期格式化工具
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    @PostConstruct
    public void loadTimestamps() {
        log.info("时间戳文件配置路径: {}", timestampFile);
        // The default file path is relative, so it resolves against this working directory.
        log.info("当前工作目录: {}", System.getProperty("user.dir"));

        // Only a missing file is a first start, and the file is then written from what is
        // currently in memory. A file that can't be read or parsed stops the start unchanged.
        try (InputStream in = Files.newInputStream(Paths.get(timestampFile))) {
            maxDataTimestamps.load(in);
            log.info("加载历史时间戳文件成功，共 {} 个表的记录", maxDataTimestamps.size());
        } catch (NoSuchFileException e) {
            log.info("首次启动，初始化时间戳文件: {}", timestampFile);
            // 创建空文件
            try {
                // Writes the current map, normally still empty, so later runs find a file and take
                // the load branch.
                persistTimestamps();
                log.info("时间戳文件创建成功: {}", timestampFile);
            } catch (Exception ex) {
                log.error("创建时间戳文件失败: {}", ex.getMessage());
            }
        } catch (IOException | IllegalArgumentException e) {
            throw new IllegalStateException("读取时间戳文件失败: " + timestampFile, e);
        }
    }

    /**
     * 构建基于数据时间戳的查询语句
     */
    public String buildDataTimestampQuery(String url, String database, String tableName) {
        String key = buildTrackingKey(url, database, tableName);

        String lastMaxTimestamp = maxDataTimestamps.getProperty(key);

        // No entry means the table was never seen, or it was reset, cleared or cleaned up. Each of
        // these restarts it from the relative initial range.
        if (lastMaxTimestamp == null) {
            // 首次查询 - 查询最近的数据（动态时间范围）
            log.info("首次查询表 {} 的数据（最近{}）", tableName, initialQueryRange);

            // 使用配置的查询范围
            return String.format("select * from \"%s\" where time >= now() - %s order by time asc",
                    tableName, initialQueryRange);
        } else {
            // 增量查询 - 只查询比上次最大时间戳更新的数据
            log.debug("增量查询表 {} 从时间戳: {}", tableName, lastMaxTimestamp);
            // The stored value is an integer nanosecond epoch, which InfluxQL reads as
            // nanoseconds. Strict ">" keeps the row holding the stored maximum from being fetched
            // again.
            return String.format("select * from \"%s\" where time > %s order by time asc",
                    tableName, lastMaxTimestamp);
        }
    }

    /**
     * 更新表的最大数据时间戳
     */
    public int updateMaxTimestamp(String url, String database, String tableName,
                                  List<Atoota> dataList) {
        // An empty batch leaves the stored value and the file untouched.
        if (dataList == null || dataList.isEmpty()) {
            log.debug("表 {} 无新数据", tableName);
            return 0;
        }

        // 1. 找出本批次数据中的最大时间戳
        long maxTimestamp = dataList.stream()
                .mapToLong(this::parseTimestamp)
                .filter(ts -> ts > 0)
                .max()
                .orElse(0);

        // Zero means no row in the batch had a positive parsable time, so nothing is stored.
        if (maxTimestamp > 0) {
            String key = buildTrackingKey(url, database, tableName);

            // 2. 获取当前保存的最大时间戳
            String currentMaxStr = maxDataTimestamps.getProperty(key, "0");
            // Stored values are decimal longs written by this class, so they parse back directly.
            long currentMax = Long.parseLong(currentMaxStr);

            // 3. 如果新时间戳更大，则更新
            if (maxTimestamp > currentMax) {
                maxDataTimestamps.setProperty(key, String.valueOf(maxTimestamp));

                // 持久化到文件
                persistTimestamps();

                log.info("表 {} 处理 {} 条数据，更新最大时间戳: {} -> {}",
                        tableName, dataList.size(),
                        currentMax, maxTimestamp);
            }
        }

        // Counts every row in the batch, including rows whose time could not be parsed.
        return dataList.size();
    }

    /**
     * 构建跟踪Key
     */
    private String buildTrackingKey(String url, String database, String tableName) {
        String host = extractHost(url);
        return String.format("%s|%s|%s", host, database, tableName);
    }

    /**
     * 提取主机地址
     */
    private String extractHost(String url) {
        try {
            return url.substring(url.indexOf("://") + 3);
        } catch (Exception e) {
            return url;
        }
    }

    /**
     * 解析时间戳（纳秒级）
     */
    private long parseTimestamp(Atoota atoota) {
        try {
            String timeStr = atoota.getTime();
            if (timeStr == null || timeStr.trim().isEmpty()) {
                return 0L;
            }

            timeStr = timeStr.trim();

            // 尝试解析为数字格式（纳秒时间戳）
            if (timeStr.matches("\\d+")) {
                // A digit string past the long range throws and is caught below, giving 0.
                return Long.parseLong(timeStr);
            }

            // 尝试解析ISO 8601格式
            if (timeStr.contains("T") && timeStr.contains("Z")) {
                try {
                    Instant instant = Instant.parse(timeStr);
                    // Converts to nanoseconds as seconds times 1e9 plus the nano part. For
                    // example, 12 s and 345 ns give 12_000_000_345.
                    return instant.getEpochSecond() * 1_000_000_000L + instant.getNano();
                } catch (DateTimeParseException e) {
                    log.debug("ISO 8601格式解析失败: {}", timeStr);
                }
            }

            // 默认尝试直接解析
            return Long.parseLong(timeStr);

        } catch (Exception e) {
            log.warn("解析时间戳失败: {} -> {}", atoota.getTime(), e.getMessage());
            return 0L;
        }
    }

    /**
     * 持久化时间戳到文件
     */
    private synchronized void persistTimestamps() {
        // Each call rewrites the full file from the map. store escapes the ':' in host keys, and
        // load reverses this. Failures are only logged, so the map can run ahead of the file until
        // the next successful write.
        try (FileOutputStream out = new FileOutputStream(timestampFile)) {
            maxDataTimestamps.store(
                    out,
                    "Max data timestamps for incremental queries - Updated: " + new Date()
            );
            log.debug("时间戳文件保存成功: {}", timestampFile);
        } catch (Exception e) {
            log.error("保存时间戳文件失败: {}", e.getMessage());
        }
    }

    /**
     * 获取统计信息
     */
    public String getStats() {
        // Counts tracked keys, which can differ from distinct tables when several hosts or
        // databases share a table name.
        return String.format("数据时间戳追踪: %d 张表", maxDataTimestamps.size());
    }

    /**
     * 重置指定表的时间戳（用于重新全量同步）
     */
    public void resetTable(String url, String database, String tableName) {
        String key = buildTrackingKey(url, database, tableName);
        // After removal the next query for this table uses the initial relative range again.
        maxDataTimestamps.remove(key);
        persistTimestamps();
        log.info("重置表 {} 的时间戳", tableName);
    }

    /**
     * 清理所有追踪记录（用于重新开始）
     */
    public void clearAllTimestamps() {
        int count = maxDataTimestamps.size();
        maxDataTimestamps.clear();
        persistTimestamps();
        log.info("清理所有时间戳记录，共 {} 个", count);
    }

    // 定时清理任务（每天凌晨2点执行）
    @Scheduled(cron = "0 0 2 * * ?")
    public void cleanupExpiredTimestamps() {
        try {
            log.info("开始清理过期时间戳记录，保留 {} 天内的数据", keepDays);

            // AtomicInteger gives the lambdas mutable counters, since locals captured there must
            // be effectively final.
            AtomicInteger totalCount = new AtomicInteger(maxDataTimestamps.size());
            AtomicInteger cleanedCount = new AtomicInteger(0);

            // 生成保留的日期列表（当前日期和前keepDays天）
            Set<String> keepDateStrings = generateKeepDateStrings();

            // 遍历并清理过期数据
            List<String> keysToRemove = new ArrayList<>();

            // Marks keys first and removes them in a second pass, so the map is not changed during
            // this iteration.
            maxDataTimestamps.stringPropertyNames().forEach(key -> {
                String tableName = extractTableNameFromKey(key);
                boolean shouldKeep = shouldKeepTable(tableName, keepDateStrings);

                if (!shouldKeep) {
                    keysToRemove.add(key);
                    log.debug("标记删除过期时间戳: {}", key);
                }
            });

            // 执行删除
            keysToRemove.forEach(key -> {
                maxDataTimestamps.remove(key);
                cleanedCount.incrementAndGet();
            });

            // 如果有清理操作，持久化文件
            if (cleanedCount.get() > 0) {
                // The file is rewritten only when something was removed.
                persistTimestamps();
                log.info("时间戳清理完成: 总记录 {} 个，清理 {} 个，保留 {} 个",
                        totalCount.get(), cleanedCount.get(), maxDataTimestamps.size());
            } else {
                log.info("时间戳清理完成: 无过期记录需要清理，当前共 {} 个记录", totalCount.get());
            }

        } catch (Exception e) {
            log.error("清理过期时间戳失败: {}", e.getMessage(), e);
        }
    }

    /**
     * 生成需要保留的日期字符串集合
     */
    private synchronized Set<String> generateKeepDateStrings() {
        Set<String> keepDates = new HashSet<>();
        Calendar calendar = Calendar.getInstance();

        // 从当前日期向前推keepDays天
        for (int i = 0; i <= keepDays; i++) {
            String dateStr = dateFormat.format(calendar.getTime());
            keepDates.add(dateStr);
            calendar.add(Calendar.DATE, -1);
        }

        log.debug("需要保留的日期: {}", keepDates);
        return keepDates;
    }

    /**
     * 从Properties的Key中提取表名
     * Key格式: host|database|tableName
     */
    private String extractTableNameFromKey(String key) {
        String[] parts = key.split("\\|");
        // Keys with fewer than three parts give "", which shouldKeepTable keeps.
        return parts.length >= 3 ? parts[2] : "";
    }

    /**
     * 判断表是否应该保留
     */
    private boolean shouldKeepTable(String tableName, Set<String> keepDateStrings) {
        // Checks run in order: a date in the window keeps the key, a name with no date-shaped text
        // keeps it, and only a name with a date-shaped substring outside the window is dropped.
        // With keepDays 3, a name holding a date four days back is removed.
        if (tableName == null || tableName.trim().isEmpty()) {
            return true; // 无法解析的表名，保留
        }

        // 检查表名中是否包含保留的日期
        for (String keepDate : keepDateStrings) {
            if (tableName.contains(keepDate)) {
                return true;
            }
        }

        // 检查是否是特殊表（不包含日期模式的表，通常保留）
        boolean containsDatePattern = tableName.matches(".*\\d{4}-\\d{2}-\\d{2}.*");
        if (!containsDatePattern) {
            log.debug("表 {} 不包含日期模式，保留", tableName);
            return true;
        }

        log.debug("表 {} 包含过期日期，标记清理", tableName);
        return false;
    }

    // 手动触发清理
    public void manualCleanup() {
        log.info("手动触发时间戳清理");
        // Runs the same cleanup at once on the caller's thread, separate from the scheduled run.
        cleanupExpiredTimestamps();
    }

    // 统计清理情况
    public String getCleanupStats() {
        // Dry run of the cleanup rules. It counts what would be removed but changes neither the
        // map nor the file.
        Set<String> keepDates = generateKeepDateStrings();
        AtomicInteger expiredCount = new AtomicInteger(0);

        maxDataTimestamps.stringPropertyNames().forEach(key -> {
            String tableName = extractTableNameFromKey(key);
            if (!shouldKeepTable(tableName, keepDates)) {
                expiredCount.incrementAndGet();
            }
        });

        return String.format("时间戳清理统计: 总记录 %d 个，其中 %d 个可清理，保留天数 %d 天",
                maxDataTimestamps.size(), expiredCount.get(), keepDays);
    }
}
