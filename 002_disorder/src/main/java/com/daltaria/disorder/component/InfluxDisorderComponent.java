package com.daltaria.disorder.component;

import com.alibaba.fastjson.JSONObject;
import com.daltaria.common.dto.NormalFieldsDTO;
import com.daltaria.common.service.InfluxDBService;
import com.daltaria.common.utils.DateUtil;
import com.daltaria.common.utils.FileUtil;
import com.daltaria.disorder.model.influx.Atoota;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.influxdb.dto.QueryResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Scheduled collector. On each run it reads today's matching measurements for every configured url
 * and database pair, drops rows already seen by id, and hands the rest to the batch sender.
 */
@Component
public class InfluxDisorderComponent {
    private static final Logger log = LoggerFactory.getLogger(InfluxDisorderComponent.class);
    
    @Value("${table-keywords}")
    private String tableKeywords;
    
    @Value("${count-file}")
    private String countFile;
    
    @Value("${missing-s:15}")
    private Integer missingS;
    
    @Autowired
    private MultiDbConnectionManager connectionManager;
    
    @Autowired
    private MultiDbTimestampTracker timestampTracker;
    
    @Autowired
    private SmartDeduplicator deduplicator;
    
    @Autowired
    private BatchKafkaSender batchSender;
    
    private final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    
    @Value("${spring.kafka.producer.topic:influx-disorder-topic}")
    private String topic;

    // 定时清理计数文件
    @Scheduled(cron = "${clearCountCron}")
    public void clearCountData() {
        try {
            // Failures are only logged, so the cron schedule keeps firing on later runs.
            FileUtil.appendMethodB(countFile, "0", false);
        } catch (Exception e) {
            log.error("task Exception:{}", e.getMessage());
        }
    }
    
    // 主定时任务 - 支持多URL、多数据库的并发处理
    @Scheduled(cron = "${schedules}")
    public void optimizedExecute() {
        try {
            log.info("开始执行InfluxDB数据采集任务...");
            
            // Both lists are read from configuration on every run. Entries are trimmed only when a
            // pair is processed.
            List<String> urlList = connectionManager.getAvailableUrls();
            List<String> databaseList = connectionManager.getAvailableDatabases();
            
            // 在每个URL下，为每个数据库创建独立的处理流程
            urlList.parallelStream().forEach(url -> 
                databaseList.parallelStream().forEach(database -> {
                    try {
                        // Trimming keeps the connection key and tracking key identical to those
                        // built at startup, which also trims. " host" and "host" would otherwise
                        // count as two pairs.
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
            InfluxDBService influxDBService = connectionManager.getConnection(url, database);
            
            // 获取目标表名列表（根据关键词和当前日期）
            List<String> tableNameList = getTableNameList(influxDBService, database);
            // This list is also empty when "show measurements" failed, because getTableNameList
            // logs and swallows that error.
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
        try {
            // 使用延迟容忍查询策略
            String sql = timestampTracker.buildDelayTolerantQuery(url, database, tableName);
            // Null means the computed window has start >= end, so there is nothing to ask for this
            // run.
            if (sql == null) {
                log.debug("表 {} 的查询时间窗口无效，跳过", tableName);
                return Collections.emptyList();
            }
            
            log.debug("查询表 {} SQL: {}", tableName, sql);
            QueryResult.Series series = InfluxDBService.getResult(influxDBService.query(sql));
            // A null series means the query matched no rows.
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
        List<String> columns = series.getColumns();
        // Fields are looked up by column name, so column order does not matter. Columns absent
        // from the result become null fields.
        Map<String, Integer> columnIndexMap = buildColumnIndexMap(columns);
        
        List<NormalFieldsDTO> resultList = new ArrayList<>();
        
        for (List<Object> value : series.getValues()) {
            try {
                Atoota atoota = buildAtootaFromRow(value, columnIndexMap, tableName, url);
                // Rows without a usable id are dropped, because deduplication keys on the id.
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
    
    // ==================== 时间计算方法 ====================
    
    public Date lastFewMinutesMissingS(int minutes) {
        Calendar beforeTime = Calendar.getInstance();
        beforeTime.add(Calendar.MINUTE, -minutes);
        beforeTime.add(Calendar.SECOND, -missingS);
        return beforeTime.getTime();
    }
    
    /**
     * With intervalSecond=60 and missingS=15, this returns 75 s ago.
     */
    public Date lastFewSecondMissingS(int intervalSecond) {
        Calendar beforeTime = Calendar.getInstance();
        beforeTime.add(Calendar.SECOND, -intervalSecond);
        beforeTime.add(Calendar.SECOND, -missingS);
        return beforeTime.getTime();
    }
    
    /**
     * Same as above but without the missingS offset.
     */
    public Date lastFewSecond(int seconds) {
        Calendar beforeTime = Calendar.getInstance();
        beforeTime.add(Calendar.SECOND, -seconds);
        return beforeTime.getTime();
    }
    
    // ==================== 管理方法 ====================
    
    // 重置所有缓存（需要时调用）
    public void resetAllCaches() {
        // Only the dedup cache is cleared. The tracker's time marks are untouched, so query
        // windows continue from where they were.
        deduplicator.clearAll();
        log.info("已重置所有缓存");
    }
    
    // 获取系统状态
    public String getSystemStats() {
        return String.format("系统状态 - %s, %s, %s",
            connectionManager.getConnectionStats(),
            timestampTracker.getStats(),
            deduplicator.getCacheStats());
    }
    
    // ==================== 工具方法 ====================
    
    private Map<String, Integer> buildColumnIndexMap(List<String> columns) {
        Map<String, Integer> columnIndexMap = new HashMap<>();
        for (int i = 0; i < columns.size(); i++) {
            // If a column name repeats, the last index wins.
            columnIndexMap.put(columns.get(i), i);
        }
        return columnIndexMap;
    }
    
    private Atoota buildAtootaFromRow(List<Object> value, Map<String, Integer> columnIndexMap, String tableName, String url) {
        try {
            // Only id is numeric; every other field is the value's toString. table and ip come
            // from the caller, and ip holds the whole url.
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
            log.warn("构建Atoota对象失败: {}", e.getMessage());
            return null;
        }
    }
    
    private NormalFieldsDTO convertToDTO(Atoota atoota) {
        // The bean is round-tripped through JSON to get a plain Map. The timestamp is the send
        // time, not the row's time column.
        return NormalFieldsDTO.builder()
            .normalFields((Map) JSONObject.parseObject(JSONObject.toJSONString(atoota), Map.class))
            .timestamp(System.currentTimeMillis())
            .logTypeName(topic)
            .build();
    }
    
    private String getValueByColumn(List<Object> value, Map<String, Integer> columnIndexMap, String columnName) {
        Integer index = columnIndexMap.get(columnName);
        // A name with no index, or an index beyond the row length, yields null.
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
                // The id must arrive as a Double and is rounded, so 12.6 becomes 13. Any other
                // type throws ClassCastException, is caught, and the row is skipped as id-less.
                return Math.round((Double) val);
            } catch (Exception e) {
                log.warn("转换ID值失败: {}", val);
                return null;
            }
        }
        return null;
    }
    
    // 获取符合条件的表名列表
    public List<String> getTableNameList(InfluxDBService influxDBService, String database) {
        List<String> tableNameList = new ArrayList<>();
        try {
            // Any failure here is logged and an empty list is returned.
            QueryResult result = influxDBService.query("show measurements");
            QueryResult.Series series = InfluxDBService.getResult(result);
            
            if (series != null && series.getValues() != null) {
                for (List<Object> value : series.getValues()) {
                    // The first column of each row holds the measurement name.
                    String tableName = value.get(0).toString();
                    if (isTableMatched(tableName)) {
                        tableNameList.add(tableName);
                    }
                }
            }
            
            log.debug("数据库 {} 找到 {} 张符合条件的表", database, tableNameList.size());
            
        } catch (Exception e) {
            log.error("获取数据库 {} 的表名列表失败: {}", database, e.getMessage());
        }
        return tableNameList;
    }
    
    // 表名匹配逻辑（只返回当天的表）
    private boolean isTableMatched(String tableName) {
        // 1. 检查是否包含关键词
        if (!tableName.contains(tableKeywords)) {
            return false;
        }
        
        // 2. 检查是否包含当天日期
        String todayStr = DateUtil.yearMonthDayBar(); // 获取当天日期字符串
        if (!tableName.contains(todayStr)) {
            return false;
        }
        
        return true;
    }
}
