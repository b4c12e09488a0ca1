/*
 * Keeps one InfluxDBService per URL|database pair, built from the comma-separated URL and database
 * settings and cached in a concurrent map next to a map of last known health flags. Startup
 * attempts every pair and keeps only those whose test query succeeds. getConnection later creates
 * missing pairs under a lock and runs a test query on every call, replacing any service that fails
 * it. Shutdown closes every pooled service and empties both maps.
 */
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

@Component
public class MultiDbConnectionManager {

    private static final Logger log = LoggerFactory.getLogger(MultiDbConnectionManager.class);

    /**
     * Comma-separated; each URL is paired with each entry of influxdb.database.
     */
    @Value("${influxdb.url}")
    private String urls;

    @Value("${influxdb.user}")
    private String user;

    @Value("${influxdb.password}")
    private String password;

    @Value("${influxdb.database}")
    private String databases;

    // 连接池：Key=URL|Database, Value=InfluxDBService
    private final Map<String, InfluxDBService> connectionPool = new ConcurrentHashMap<>();
    // 连接健康状态
    private final Map<String, Boolean> healthStatus = new ConcurrentHashMap<>();

    /**
     * 初始化所有数据库连接
     */
    @PostConstruct
    public void initializeConnections() {
        // Each failed pair is logged and left out of the pool, and getConnection retries it later.
        // The final log counts only the successes.
        List<String> urlList = Arrays.asList(urls.split(","));
        List<String> databaseList = Arrays.asList(databases.split(","));

        log.info("开始初始化InfluxDB连接，URL数量: {}, 数据库数量: {}", urlList.size(), databaseList.size());

        for (String url : urlList) {
            for (String database : databaseList) {
                try {
                    createConnection(url.trim(), database.trim());
                } catch (Exception e) {
                    log.error("初始化连接失败 - URL: {}, Database: {}, 错误: {}",
                            url, database, e.getMessage());
                }
            }
        }

        log.info("InfluxDB连接池初始化完成，成功连接数量: {}", connectionPool.size());
    }

    /**
     * 获取或创建连接
     */
    public InfluxDBService getConnection(String url, String database) {
        // Returns a service that has just answered a test query, creating or rebuilding it if
        // needed, or throws the RuntimeException from createConnection.
        String connectionKey = buildConnectionKey(url, database);
        InfluxDBService service = connectionPool.get(connectionKey);

        // 连接不存在时创建
        if (service == null) {
            // The pool is read again inside the lock on this, so two threads that both saw null do
            // not both build a service.
            synchronized (this) {
                service = connectionPool.get(connectionKey);
                if (service == null) {
                    service = createConnection(url, database);
                }
            }
        }

        // 健康检查，不健康则重建
        if (!isConnectionHealthy(connectionKey, service)) {
            log.warn("连接不健康，尝试重新创建 - URL: {}, Database: {}", url, database);
            // The health check runs outside the lock first and is repeated inside it, so only one
            // of several threads that saw a failure rebuilds the service.
            synchronized (this) {
                service = connectionPool.get(connectionKey);
                if (service == null || !isConnectionHealthy(connectionKey, service)) {
                    service = recreateConnection(url, database);
                }
            }
        }

        return service;
    }

    /**
     * 创建新连接
     */
    private InfluxDBService createConnection(String url, String database) {
        String connectionKey = buildConnectionKey(url, database);
        // The service is constructed before the try block so that the catch can close it if setup
        // fails.
        InfluxDBService service = new InfluxDBService(user, password, url, database);
        try {
            log.debug("创建InfluxDB连接 - URL: {}, Database: {}", url, database);

            service.influxDbBuild();
            // The retention policy is created before the test query, so a failure in either step
            // leaves the pair out of the pool.
            service.createRetentionPolicy("autogen");

            // 测试连接
            service.query("show measurements limit 1");

            // The service enters the pool only after the test query succeeds. On failure the
            // service is closed, the key is left out of the pool and marked false, and the
            // RuntimeException reaches the caller.
            connectionPool.put(connectionKey, service);
            healthStatus.put(connectionKey, true);

            log.info("成功创建InfluxDB连接 - URL: {}, Database: {}", url, database);
            return service;

        } catch (Exception e) {
            service.close();
            healthStatus.put(connectionKey, false);
            log.error("创建InfluxDB连接失败 - URL: {}, Database: {}, 错误: {}",
                    url, database, e.getMessage());
            throw new RuntimeException("无法连接到InfluxDB: " + url + "/" + database, e);
        }
    }

    /**
     * 重新创建连接
     */
    private InfluxDBService recreateConnection(String url, String database) {
        // The old entry is removed before the new one is built. If creation then throws, the key
        // stays absent and the next getConnection takes the create path.
        String connectionKey = buildConnectionKey(url, database);

        // 关闭旧连接
        InfluxDBService oldService = connectionPool.remove(connectionKey);
        if (oldService != null) {
            try {
                oldService.close();
            } catch (Exception e) {
                log.warn("关闭旧连接时出错: {}", e.getMessage());
            }
        }

        // 创建新连接
        return createConnection(url, database);
    }

    /**
     * 检查连接健康状态
     */
    private boolean isConnectionHealthy(String connectionKey, InfluxDBService service) {
        // Returns true only after a successful test query and records the outcome in healthStatus.
        if (service == null) {
            return false;
        }

        Boolean lastStatus = healthStatus.get(connectionKey);
        // A stored false is returned without querying, so after one failure getConnection always
        // rebuilds the service instead of probing the old one again.
        if (lastStatus != null && !lastStatus) {
            return false;
        }

        try {
            // 执行简单查询检查连接
            service.query("show measurements limit 1");
            healthStatus.put(connectionKey, true);
            return true;
        } catch (Exception e) {
            log.warn("连接健康检查失败 - {}: {}", connectionKey, e.getMessage());
            healthStatus.put(connectionKey, false);
            return false;
        }
    }

    /**
     * 构建连接键
     */
    private String buildConnectionKey(String url, String database) {
        return url + "|" + database;
    }

    /**
     * 获取所有可用的URL列表
     */
    public List<String> getAvailableUrls() {
        // The list is re-split on every call and its entries are not trimmed; callers trim them.
        return Arrays.asList(urls.split(","));
    }

    /**
     * 获取所有可用的数据库列表
     */
    public List<String> getAvailableDatabases() {
        return Arrays.asList(databases.split(","));
    }

    /**
     * 获取连接状态信息
     */
    public String getConnectionStats() {
        int totalConnections = connectionPool.size();
        // healthStatus also holds false entries for pairs that never joined the pool. Example:
        // with 4 pairs and 1 failure, 3 true flags against a pool of 3 gives "3/3".
        long healthyConnections = healthStatus.values().stream()
                .mapToLong(healthy -> healthy ? 1 : 0)
                .sum();

        return String.format("连接池状态: %d/%d 健康", healthyConnections, totalConnections);
    }

    /**
     * 刷新所有连接状态
     */
    public void refreshAllConnections() {
        log.info("开始刷新所有连接的健康状态...");

        for (Map.Entry<String, InfluxDBService> entry : connectionPool.entrySet()) {
            String connectionKey = entry.getKey();
            InfluxDBService service = entry.getValue();

            // Refreshing only updates the flags and never rebuilds a service. Entries already
            // marked false stay false, because isConnectionHealthy returns early for them.
            boolean healthy = isConnectionHealthy(connectionKey, service);
            log.debug("连接 {} 健康状态: {}", connectionKey, healthy);
        }

        log.info("连接健康状态刷新完成: {}", getConnectionStats());
    }

    /**
     * 清理资源
     */
    @PreDestroy
    public void cleanup() {
        log.info("开始清理InfluxDB连接池...");

        for (Map.Entry<String, InfluxDBService> entry : connectionPool.entrySet()) {
            // Each close is tried separately, so an error on one service does not leave the others
            // open.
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
