/*
 * Collects rows from InfluxDB measurements whose names contain the configured keyword and today's
 * date string, across every configured URL and database pair, and queues them as NormalFieldsDTO
 * records on the batch Kafka sender. Two scheduled paths do the same job in different ways.
 * execute fans out over pairs and tables with parallel streams, gets each query from
 * timestampTracker and filters rows through the in-memory deduplicator. timeWindowExecute walks
 * pairs and tables one by one, queries a fixed recent window and filters rows against the
 * persistent deduplication records. Both paths share the connection manager, the row-to-Atoota
 * parsing helpers and the DTO conversion.
 */
package com.daltaria.disorder.component;

import com.alibaba.fastjson.JSONObject;
import com.daltaria.common.dto.NormalFieldsDTO;
import com.daltaria.common.service.InfluxDBService;
import com.daltaria.common.utils.DateUtil;
import com.daltaria.common.utils.FileUtil;
import com.daltaria.disorder.model.influx.Atoota;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.influxdb.dto.QueryResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class InfluxDisorderComponent {

    private static final Logger log = LoggerFactory.getLogger(InfluxDisorderComponent.class);

    // ========== 配置属性 ==========

    @Value("${table-keywords}")
    private String tableKeywords;

    /**
     * Path of the counter file that clearCountData overwrites with "0".
     */
    @Value("${count-file}")
    private String countFile;

    /**
     * Extra seconds subtracted by the lastFew…MissingS helpers, 15 when unset.
     */
    @Value("${missing-s:15}")
    private Integer missingS;

    /**
     * This value plus dataDelaySeconds gives the look-back span of processTableWithTimeWindow; the
     * defaults 5 + 3 give 8 seconds.
     */
    @Value("${time-window.query-interval-seconds:5}")
    private Integer queryIntervalSeconds;

    @Value("${time-window.data-delay-seconds:3}")
    private Integer dataDelaySeconds;

    /**
     * When false, the time-window path neither looks up nor inserts record keys, so every parsed
     * row with an id is emitted.
     */
    @Value("${deduplication.enabled:true}")
    private boolean deduplicationEnabled;

    /**
     * Age in days passed to cleanupOldRecords by the nightly cleanup.
     */
    @Value("${deduplication.retention-days:7}")
    private int retentionDays;

    // ========== 依赖注入 ==========

    @Autowired
    private MultiDbConnectionManager connectionManager;

    @Autowired
    private BatchKafkaSender batchSender;

    @Autowired
    private DatabaseDeduplicationService deduplicationService;

    @Autowired
    private MultiDbTimestampTracker timestampTracker;

    @Autowired
    private SmartDeduplicator deduplicator;

    private final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Stamped as logTypeName on every DTO built by convertToDTO.
     */
    @Value("${spring.kafka.producer.topic:influx-disorder-topic}")
    private String topic;

    // ========== 定时任务 ==========

    // 定时清理计数文件
    @Scheduled(cron = "${clearCountCron}")
    public void clearCountData() {
        try {
            // The false flag makes the write replace the file instead of appending, so the file
            // holds only "0" afterwards.
            FileUtil.writeLine(countFile, "0", false);
        } catch (Exception e) {
            log.error("task Exception:{}", e.getMessage());
        }
    }

    // 主定时任务 - 支持多URL、多数据库的并发处理
    @Scheduled(cron = "${schedules}")
    public void execute() {
        // Every URL × database pair runs concurrently through nested parallel streams. A failure
        // in one pair is logged and does not stop the others, and the outer catch only sees errors
        // from reading the lists. This method shares the schedules cron with timeWindowExecute, so
        // each tick runs both collection paths.
        try {
            log.info("开始执行InfluxDB数据采集任务...");

            List<String> urlList = connectionManager.getAvailableUrls();
            List<String> databaseList = connectionManager.getAvailableDatabases();

            // 在每个URL下，为每个数据库创建独立的处理流程
            urlList.parallelStream().forEach(url ->
                databaseList.parallelStream().forEach(database -> {
                    try {
                        // Config entries come from a plain comma split and may carry spaces.
                        // Trimming makes the key match the trimmed URL|database keys that
                        // initializeConnections stores in the pool.
                        processUrlDatabase(url.trim(), database.trim());
                    } catch (Exception e) {
                        log.error("处理URL:{}, Database:{} 失败: {}", url, database, e.getMessage());
                    }
                })
            );

            log.info("InfluxDB数据采集任务完成");

        } catch (Exception e) {
            log.error("数据采集任务异常: {}", e.getMessage(), e);
        }
    }

    // 处理单个URL+数据库组合
    private void processUrlDatabase(String url, String database) {
        try {
            // getConnection throws a RuntimeException when no working connection can be built; the
            // catch below then skips this pair for this run.
            InfluxDBService influxDBService = connectionManager.getConnection(url, database);

            // 获取目标表名列表（根据关键词和当前日期）
            List<String> tableNameList = getTableNameList(influxDBService, database);
            // The list is also empty when listing measurements failed, because getTableNameList
            // swallows that error.
            if (tableNameList.isEmpty()) {
                log.debug("URL:{}, Database:{} 没有找到符合条件的表", url, database);
                return;
            }

            log.info("URL:{}, Database:{} 找到 {} 张表需要处理", url, database, tableNameList.size());

            // 并发处理每个表
            List<NormalFieldsDTO> allData = tableNameList.parallelStream()
                .map(tableName -> processTable(influxDBService, url, database, tableName))
                .filter(Objects::nonNull)
                .flatMap(Collection::stream)
                .collect(Collectors.toList());

            // Rows from all tables of the pair are flattened into one list and handed over in a
            // single addData call; nothing is sent when no table produced rows.
            if (!allData.isEmpty()) {
                batchSender.addData(allData);
                log.info("URL:{}, Database:{} 处理完成，收集到 {} 条数据",
                    url, database, allData.size());
            }

        } catch (Exception e) {
            log.error("处理URL:{}, Database:{} 异常: {}", url, database, e.getMessage(), e);
        }
    }

    // 处理单个表的数据
    private List<NormalFieldsDTO> processTable(InfluxDBService influxDBService, String url, String database, String tableName) {
        // Any exception ends in an empty list, so one failing table does not remove the rows of
        // its sibling tables from the flatMap in processUrlDatabase.
        try {
            // 使用延迟容忍查询策略
            String sql = timestampTracker.buildDelayTolerantQuery(url, database, tableName);
            // A null query from the tracker means there is no window to query for this table this
            // run.
            if (sql == null) {
                log.debug("表 {} 的查询时间窗口无效，跳过", tableName);
                return Collections.emptyList();
            }

            log.debug("查询表 {} SQL: {}", tableName, sql);
            // The static getResult pulls a series out of the query result; null is treated as "no
            // rows".
            QueryResult.Series series = InfluxDBService.getResult(influxDBService.query(sql));
            if (series == null) {
                log.debug("表 {} 查询结果为空", tableName);
                return Collections.emptyList();
            }

            return processTableData(series, url, database, tableName);

        } catch (Exception e) {
            log.error("处理表 {} 异常: {}", tableName, e.getMessage());
            return Collections.emptyList();
        }
    }

    // 处理表数据
    private List<NormalFieldsDTO> processTableData(QueryResult.Series series, String url, String database, String tableName) {
        // Each row is parsed in its own try block, so one bad row is logged and skipped while the
        // rest continue. Rows without an id are dropped before deduplication because the id is
        // part of the duplicate check.
        List<String> columns = series.getColumns();
        Map<String, Integer> columnIndexMap = buildColumnIndexMap(columns);

        List<NormalFieldsDTO> resultList = new ArrayList<>();

        for (List<Object> value : series.getValues()) {
            try {
                Atoota atoota = buildAtootaFromRow(value, columnIndexMap, tableName, url);
                if (atoota == null || atoota.getId() == null) {
                    continue;
                }

                // 去重检查
                if (deduplicator.isDuplicate(url, database, tableName, atoota.getId())) {
                    continue;
                }

                NormalFieldsDTO dto = convertToDTO(atoota);
                resultList.add(dto);

            } catch (Exception e) {
                log.warn("处理表 {} 的某行数据失败: {}", tableName, e.getMessage());
            }
        }

        log.debug("表 {} 处理完成，有效数据: {}", tableName, resultList.size());
        return resultList;
    }

    /**
     * 时间窗口数据采集，按配置的cron执行
     */
    @Scheduled(cron = "${schedules}")
    public void timeWindowExecute() {
        // This sequential variant shares the schedules cron expression with execute. Pairs are
        // processed one after another, and a failure in one pair is logged before the loop moves
        // on.
        try {
            log.info("开始执行InfluxDB时间窗口数据采集任务...");

            // 获取所有URL和数据库组合
            List<String> urlList = connectionManager.getAvailableUrls();
            List<String> databaseList = connectionManager.getAvailableDatabases();

            // 遍历所有URL和数据库组合
            for (String url : urlList) {
                for (String database : databaseList) {
                    try {
                        processUrlDatabaseWithTimeWindow(url.trim(), database.trim());
                    } catch (Exception e) {
                        log.error("处理URL:{}, Database:{} 失败: {}", url, database, e.getMessage());
                    }
                }
            }

            log.info("InfluxDB时间窗口数据采集任务完成");

        } catch (Exception e) {
            log.error("数据采集任务异常: {}", e.getMessage(), e);
        }
    }

    /**
     * 处理单个URL和数据库组合的数据（时间窗口查询）
     */
    private void processUrlDatabaseWithTimeWindow(String url, String database) {
        try {
            // 从连接池获取连接（自动健康检查）
            InfluxDBService influxDBService = connectionManager.getConnection(url, database);

            // 获取表名列表
            List<String> tableNameList = getTableNameList(influxDBService, database);
            if (tableNameList.isEmpty()) {
                log.debug("URL:{}, Database:{} 没有找到符合条件的表", url, database);
                return;
            }

            log.info("URL:{}, Database:{} 找到 {} 张表需要处理", url, database, tableNameList.size());

            // 收集所有数据
            List<NormalFieldsDTO> allData = new ArrayList<>();

            // 遍历所有表，使用时间窗口查询
            for (String tableName : tableNameList) {
                // Tables are queried one at a time; null or empty results add nothing.
                List<NormalFieldsDTO> tableData = processTableWithTimeWindow(
                        influxDBService, url, database, tableName);
                if (tableData != null && !tableData.isEmpty()) {
                    allData.addAll(tableData);
                }
            }

            // 批量发送数据
            if (!allData.isEmpty()) {
                batchSender.addData(allData);
                log.info("URL:{}, Database:{} 处理完成，收集到 {} 条数据",
                        url, database, allData.size());
            }

        } catch (Exception e) {
            log.error("处理URL:{}, Database:{} 异常: {}",
                    url, database, e.getMessage(), e);
        }
    }

    /**
     * 使用时间窗口查询表数据
     */
    private List<NormalFieldsDTO> processTableWithTimeWindow(InfluxDBService influxDBService,
                                                             String url,
                                                             String database,
                                                             String tableName) {
        // The window is relative to the server's now(). With the defaults the query is "time >=
        // now() - 8s" over the last 8 seconds, while runs are assumed 5 seconds apart. Consecutive
        // runs therefore overlap by about 3 seconds and see some rows twice, and the persistent
        // deduplication records filter out those repeats. The table name is wrapped in double
        // quotes so it is read as an identifier.
        try {
            // 计算查询窗口：查询间隔加数据延迟
            int totalSeconds = queryIntervalSeconds + dataDelaySeconds;

            // SQL查询语句
            String sql = String.format(
                    "SELECT * FROM \"%s\" WHERE time >= now() - %ds AND time <= now()",
                    tableName, totalSeconds);

            log.debug("查询表 {} SQL: {}", tableName, sql);

            // 执行查询
            QueryResult.Series series = InfluxDBService.getResult(influxDBService.query(sql));
            if (series == null) {
                log.debug("表 {} 查询结果为空", tableName);
                return Collections.emptyList();
            }

            // 处理查询结果
            return processTableDataWithDeduplication(series, url, database, tableName);

        } catch (Exception e) {
            log.error("处理表 {} 异常: {}", tableName, e.getMessage());
            return Collections.emptyList();
        }
    }

    /**
     * 处理表数据并进行数据库去重
     */
    private List<NormalFieldsDTO> processTableDataWithDeduplication(QueryResult.Series series,
                                                                    String url,
                                                                    String database,
                                                                    String tableName) {

        // Two passes are needed: keys for the whole series are gathered first so already-processed
        // rows can be fetched in one lookup, then rows are filtered and converted.
        List<String> columns = series.getColumns();
        Map<String, Integer> columnIndexMap = buildColumnIndexMap(columns);

        // 先收集所有数据记录，用于批量去重检查
        List<Atoota> allAtootaList = new ArrayList<>();
        List<DatabaseDeduplicationService.RecordKey> recordKeys = new ArrayList<>();

        int totalCount = 0;

        // 第一遍：收集所有数据和记录键
        for (List<Object> value : series.getValues()) {
            try {
                // totalCount counts every row, including rows later skipped for a missing id or a
                // parse error.
                totalCount++;

                // 构建Atoota对象
                Atoota atoota = buildAtootaFromRow(value, columnIndexMap, tableName, url);
                if (atoota == null || atoota.getId() == null) {
                    continue;
                }

                // The row and its key are appended in the same iteration, which keeps index i of
                // allAtootaList and recordKeys pointing at the same row for the second pass.
                allAtootaList.add(atoota);

                // 构建去重键（如果启用）
                if (deduplicationEnabled) {
                    // The key combines id, parsed time, table, URL and database, so the same id at
                    // a different time counts as a new record.
                    long timeMillis = extractTimeMillis(atoota.getTime());
                    DatabaseDeduplicationService.RecordKey recordKey =
                            new DatabaseDeduplicationService.RecordKey(
                                    atoota.getId(), timeMillis, tableName, url, database);
                    recordKeys.add(recordKey);
                }

            } catch (Exception e) {
                log.warn("处理表 {} 的某行数据失败: {}", tableName, e.getMessage());
            }
        }

        // 批量查询已处理的记录
        Set<String> processedKeys = new HashSet<>();
        if (deduplicationEnabled && !recordKeys.isEmpty()) {
            // One batch lookup per table returns the already-stored keys in their toKey string
            // form, which the second pass compares against.
            processedKeys = deduplicationService.getProcessedRecords(recordKeys);
        }

        // 第二遍：过滤并转换数据
        List<NormalFieldsDTO> resultList = new ArrayList<>();
        List<DatabaseDeduplicationService.RecordKey> newRecordKeys = new ArrayList<>();

        int processedCount = 0;

        for (int i = 0; i < allAtootaList.size(); i++) {
            Atoota atoota = allAtootaList.get(i);

            // 检查是否需要去重
            if (deduplicationEnabled && i < recordKeys.size()) {
                // The i < size guard keeps the index read inside recordKeys.
                DatabaseDeduplicationService.RecordKey recordKey = recordKeys.get(i);
                String keyString = recordKey.toKey();

                if (processedKeys.contains(keyString)) {
                    log.trace("跳过重复记录: {}", keyString);
                    continue;
                }

                // 标记为新记录
                newRecordKeys.add(recordKey);
            }

            // 转换为DTO
            NormalFieldsDTO dto = convertToDTO(atoota);
            resultList.add(dto);
            processedCount++;
        }

        // 批量插入新记录
        if (deduplicationEnabled && !newRecordKeys.isEmpty()) {
            // Keys are stored only after their rows have been converted; the returned count can be
            // lower than the number attempted, and both are logged.
            int insertedCount = deduplicationService.batchInsertRecords(newRecordKeys);
            log.debug("批量插入去重记录: 尝试={}, 成功={}",
                    newRecordKeys.size(), insertedCount);
        }

        log.debug("表 {} 处理完成，总数据: {}, 处理数据: {} 条",
                tableName, totalCount, processedCount);

        return resultList;
    }

    /**
     * 从时间字符串提取毫秒时间戳
     */
    private long extractTimeMillis(String timeStr) {
        // A null time gives 0. Unparsable text gives the current time, so such a row gets a
        // different key on every run and is never recognised as a repeat.
        try {
            if (timeStr == null) {
                return 0L;
            }
            // Instant.parse accepts only ISO-8601 instants in UTC with a trailing Z.
            Instant instant = Instant.parse(timeStr);
            return instant.toEpochMilli();
        } catch (Exception e) {
            log.warn("解析时间戳失败: {}", timeStr);
            return System.currentTimeMillis();
        }
    }

    // ========== 清理任务 ==========

    /**
     * 定期清理过期去重记录
     */
    @Scheduled(cron = "0 0 ${deduplication.cleanup-hour:2} * * ?")
    public void cleanupExpiredRecords() {
        // With deduplication off, no records are written, so there is nothing to clean.
        if (!deduplicationEnabled) {
            return;
        }

        try {
            // The cron expression fires at second 0, minute 0 of the configured hour every day;
            // the hour defaults to 2.
            int deletedCount = deduplicationService.cleanupOldRecords(retentionDays);
            log.info("清理过期去重记录完成，删除 {} 条记录", deletedCount);
        } catch (Exception e) {
            log.error("清理过期去重记录失败: {}", e.getMessage());
        }
    }

    // ========== 工具方法 ==========

    public Date lastFewMinutesMissingS(int minutes) {
        // Example: minutes = 2 with missingS = 15 gives the time 2 minutes 15 seconds before now.
        Calendar beforeTime = Calendar.getInstance();
        beforeTime.add(Calendar.MINUTE, -minutes);
        beforeTime.add(Calendar.SECOND, -missingS);
        return beforeTime.getTime();
    }

    public Date lastFewSecondMissingS(int intervalSecond) {
        // Example: intervalSecond = 30 with missingS = 15 gives 45 seconds before now.
        Calendar beforeTime = Calendar.getInstance();
        beforeTime.add(Calendar.SECOND, -intervalSecond);
        beforeTime.add(Calendar.SECOND, -missingS);
        return beforeTime.getTime();
    }

    public Date lastFewSecond(int seconds) {
        Calendar beforeTime = Calendar.getInstance();
        beforeTime.add(Calendar.SECOND, -seconds);
        return beforeTime.getTime();
    }

    // 重置所有缓存（需要时调用）
    public void resetAllCaches() {
        // Only the in-memory deduplicator used by the execute path is cleared; the persistent
        // records used by timeWindowExecute stay as they are.
        deduplicator.clearAll();
        log.info("已重置所有缓存");
    }

    /**
     * 获取系统状态
     */
    public String getSystemStats() {
        // Combines the pool health summary with the dedup service, tracker and dedup cache statistics.
        return String.format("系统状态 - %s, %s, %s, %s",
                connectionManager.getConnectionStats(),
                deduplicationService.getStats(),
                timestampTracker.getStats(),
                deduplicator.getCacheStats());
    }

    /**
     * 构建列索引映射
     */
    private Map<String, Integer> buildColumnIndexMap(List<String> columns) {
        // If two columns share a name, put overwrites the earlier entry, so the later index wins.
        Map<String, Integer> columnIndexMap = new HashMap<>();
        for (int i = 0; i < columns.size(); i++) {
            columnIndexMap.put(columns.get(i), i);
        }
        return columnIndexMap;
    }

    /**
     * 构建Atoota对象
     */
    private Atoota buildAtootaFromRow(List<Object> value,
                                      Map<String, Integer> columnIndexMap,
                                      String tableName,
                                      String url) {
        try {
            // Fields are looked up by column name, and any missing column yields null. The table
            // name and the connection URL come from the arguments rather than the row.
            return Atoota.builder()
                    .time(getValueByColumn(value, columnIndexMap, "time"))
                    .adaptive(getValueByColumn(value, columnIndexMap, "adaptive"))
                    .checkpoints(getValueByColumn(value, columnIndexMap, "checkpoints"))
                    .hosts(getValueByColumn(value, columnIndexMap, "hosts"))
                    .id(getIdValueByColumn(value, columnIndexMap, "id"))
                    .latency(getValueByColumn(value, columnIndexMap, "latency"))
                    .metrics(getValueByColumn(value, columnIndexMap, "metrics"))
                    .timestamps(getValueByColumn(value, columnIndexMap, "timestamps"))
                    .table(tableName)
                    .ip(url)
                    .build();

        } catch (Exception e) {
            // Callers treat a null result as a row to skip.
            log.warn("构建Atoota对象失败: {}", e.getMessage());
            return null;
        }
    }

    /**
     * 转换为NormalFieldsDTO
     */
    private NormalFieldsDTO convertToDTO(Atoota atoota) {
        // The Atoota is serialized to JSON and parsed back into a Map of its serialized
        // properties. The timestamp is the processing time, not the row's time column.
        return NormalFieldsDTO.builder()
                .normalFields(JSONObject.parseObject(JSONObject.toJSONString(atoota), Map.class))
                .timestamp(System.currentTimeMillis())
                .logTypeName(topic)
                .build();
    }

    private String getValueByColumn(List<Object> value, Map<String, Integer> columnIndexMap, String columnName) {
        Integer index = columnIndexMap.get(columnName);
        // The bounds check covers rows shorter than the column list; those fields become null.
        if (index != null && index < value.size()) {
            Object val = value.get(index);
            return val == null ? null : val.toString();
        }
        return null;
    }

    private Long getIdValueByColumn(List<Object> value, Map<String, Integer> columnIndexMap, String columnName) {
        Integer index = columnIndexMap.get(columnName);
        if (index != null && index < value.size()) {
            Object val = value.get(index);
            if (val == null) {
                return null;
            }
            try {
                // The id must arrive as a Double, since any other type fails the cast and yields
                // null, which drops the row. Math.round rounds half up, so 42.5 and 42.6 both
                // become 43.
                return Math.round((Double) val);
            } catch (Exception e) {
                log.warn("转换ID值失败: {}", val);
                return null;
            }
        }
        return null;
    }

    public List<String> getTableNameList(InfluxDBService influxDBService, String database) {
        List<String> tableNameList = new ArrayList<>();
        try {
            // In the "show measurements" result, the first value of each row is the measurement
            // name.
            QueryResult result = influxDBService.query("show measurements");
            QueryResult.Series series = InfluxDBService.getResult(result);

            if (series != null && series.getValues() != null) {
                for (List<Object> value : series.getValues()) {
                    String tableName = value.get(0).toString();
                    if (isTableMatched(tableName)) {
                        tableNameList.add(tableName);
                    }
                }
            }

            log.debug("数据库 {} 找到 {} 张符合条件的表", database, tableNameList.size());

        } catch (Exception e) {
            // Errors are logged and an empty list is returned, which makes the callers skip the
            // pair.
            log.error("获取数据库 {} 的表名列表失败: {}", database, e.getMessage());
        }
        return tableNameList;
    }

    private boolean isTableMatched(String tableName) {
        // Both checks are plain substring tests. A table passes only if its name contains the
        // configured keyword and today's string from DateUtil.yearMonthDayBar, which is re-read on
        // every call.
        if (!tableName.contains(this.tableKeywords)) {
            return false;
        }
        String todayStr = DateUtil.yearMonthDayBar();
        if (!tableName.contains(todayStr)) {
            return false;
        }
        return true;
    }
}
