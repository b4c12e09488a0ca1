package com.daltaria.disorder.component;

import com.daltaria.common.service.InfluxDBService;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Holds one InfluxDBService per "url|database". Services are created eagerly at startup, lazily on
 * first use otherwise, and recreated when a health check fails.
 */
@Component
public class MultiDbConnectionManager {
    private static final Logger log = LoggerFactory.getLogger(MultiDbConnectionManager.class);
    
    @Value("${influxdb.url}")
    private String urls;
    
    @Value("${influxdb.user}")
    private String user;
    
    @Value("${influxdb.password}")
    private String password;
    
    @Value("${influxdb.database}")
    private String databases;
    
    // 连接池：Key由"URL|数据库"组成
    private final Map<String, InfluxDBService> connectionPool = new ConcurrentHashMap<>();
    private final Map<String, Boolean> healthStatus = new ConcurrentHashMap<>();
    
    @PostConstruct
    public void initializeConnections() {
        List<String> urlList = Arrays.asList(urls.split(","));
        List<String> databaseList = Arrays.asList(databases.split(","));
        
        log.info("开始初始化InfluxDB连接，URL数量: {}, 数据库数量: {}", 
            urlList.size(), databaseList.size());
        
        // 为每个URL创建到每个数据库的连接
        for (String url : urlList) {
            for (String database : databaseList) {
                try {
                    // A pair that fails at startup is only logged. getConnection tries to create
                    // it again when first requested.
                    createConnection(url.trim(), database.trim());
                } catch (Exception e) {
                    log.error("初始化连接失败 - URL: {}, Database: {}, 错误: {}", 
                        url, database, e.getMessage());
                }
            }
        }
        
        log.info("InfluxDB连接池初始化完成，成功连接数量: {}", connectionPool.size());
    }
    
    // 获取指定URL+数据库的连接
    public InfluxDBService getConnection(String url, String database) {
        String connectionKey = buildConnectionKey(url, database);
        InfluxDBService service = connectionPool.get(connectionKey);
        
        if (service == null) {
            // The second lookup under the lock stops parallel callers from creating two services
            // for the same key.
            synchronized (this) {
                service = connectionPool.get(connectionKey);
                if (service == null) {
                    // On failure this throws a RuntimeException, which propagates to the caller.
                    service = createConnection(url, database);
                }
            }
        }
        
        // 检查连接健康状态
        if (!isConnectionHealthy(connectionKey, service)) {
            log.warn("连接不健康，尝试重新创建 - URL: {}, Database: {}", url, database);
            service = recreateConnection(url, database);
        }
        
        return service;
    }
    
    // 创建连接
    private InfluxDBService createConnection(String url, String database) {
        String connectionKey = buildConnectionKey(url, database);
        
        try {
            log.debug("创建InfluxDB连接 - URL: {}, Database: {}", url, database);
            
            InfluxDBService service = new InfluxDBService(user, password, url, database);
            service.influxDbBuild();
            // Applied on every new connection, including recreated ones.
            service.createRetentionPolicy("autogen");
            
            // 健康检查
            service.query("show measurements limit 1");
            
            connectionPool.put(connectionKey, service);
            healthStatus.put(connectionKey, true);
            
            log.info("成功创建InfluxDB连接 - URL: {}, Database: {}", url, database);
            return service;
            
        } catch (Exception e) {
            // The entry stays false until a later createConnection succeeds. The health check does
            // not re-probe a key already marked false.
            healthStatus.put(connectionKey, false);
            log.error("创建InfluxDB连接失败 - URL: {}, Database: {}, 错误: {}", 
                url, database, e.getMessage());
            throw new RuntimeException("无法连接到InfluxDB: " + url + "/" + database, e);
        }
    }
    
    // 重新创建连接
    private InfluxDBService recreateConnection(String url, String database) {
        String connectionKey = buildConnectionKey(url, database);
        // Removed before closing, so other callers fetching from the pool do not receive the
        // closed service.
        InfluxDBService oldService = connectionPool.remove(connectionKey);
        
        // 关闭旧连接（如果有）
        if (oldService != null) {
            try {
                oldService.close();
            } catch (Exception e) {
                log.warn("关闭旧连接时出错: {}", e.getMessage());
            }
        }
        
        return createConnection(url, database);
    }
    
    // 检查连接健康状态
    private boolean isConnectionHealthy(String connectionKey, InfluxDBService service) {
        if (service == null) {
            return false;
        }
        
        // 如果标记为不健康，直接返回false
        Boolean lastStatus = healthStatus.get(connectionKey);
        // Once marked false, no probe is run. Only recreation clears the mark.
        if (lastStatus != null && !lastStatus) {
            return false;
        }
        
        // 执行简单的健康检查查询
        try {
            service.query("show measurements limit 1");
            healthStatus.put(connectionKey, true);
            return true;
        } catch (Exception e) {
            log.warn("连接健康检查失败 - {}: {}", connectionKey, e.getMessage());
            healthStatus.put(connectionKey, false);
            return false;
        }
    }
    
    // 构建连接键
    private String buildConnectionKey(String url, String database) {
        return url + "|" + database;
    }
    
    // 获取所有可用的URL列表
    public List<String> getAvailableUrls() {
        // These entries are not trimmed here; callers trim them before building keys.
        return Arrays.asList(urls.split(","));
    }
    
    // 获取所有可用的数据库列表
    public List<String> getAvailableDatabases() {
        return Arrays.asList(databases.split(","));
    }
    
    // 获取连接池统计信息
    public String getConnectionStats() {
        int totalConnections = connectionPool.size();
        // Counts true marks against the pool size, for example "3/4". Keys that failed creation
        // are false and add 0.
        long healthyConnections = healthStatus.values().stream()
            .mapToLong(healthy -> healthy ? 1 : 0)
            .sum();
        
        return String.format("连接池状态: %d/%d 健康", healthyConnections, totalConnections);
    }
    
    // 刷新所有连接的健康状态
    public void refreshAllConnections() {
        log.info("开始刷新所有连接的健康状态...");
        
        // Pairs that failed creation are not in the pool, so they are not rechecked here.
        for (Map.Entry<String, InfluxDBService> entry : connectionPool.entrySet()) {
            String connectionKey = entry.getKey();
            InfluxDBService service = entry.getValue();
            
            boolean healthy = isConnectionHealthy(connectionKey, service);
            log.debug("连接 {} 健康状态: {}", connectionKey, healthy);
        }
        
        log.info("连接健康状态刷新完成: {}", getConnectionStats());
    }
    
    // 清理资源
    @PreDestroy
    public void cleanup() {
        log.info("开始清理InfluxDB连接池...");
        
        for (Map.Entry<String, InfluxDBService> entry : connectionPool.entrySet()) {
            try {
                entry.getValue().close();
                log.debug("已关闭连接: {}", entry.getKey());
            } catch (Exception e) {
                log.warn("关闭连接时出错 {}: {}", entry.getKey(), e.getMessage());
            }
        }
        
        connectionPool.clear();
        healthStatus.clear();
        log.info("InfluxDB连接池清理完成");
    }
}
