package com.daltaria.common.service;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.influxdb.InfluxDB;
import org.influxdb.InfluxDBFactory;
import org.influxdb.dto.BatchPoints;
import org.influxdb.dto.Point;
import org.influxdb.dto.Query;
import org.influxdb.dto.QueryResult;

/**
 * One database on one InfluxDB 1.x server. The connection is made once and shared by every caller.
 */
@Slf4j
public class InfluxDBService {

    private final String username;

    private final String password;

    private final String url;

    private final String database;

    private InfluxDB influxDB;

    private String retentionPolicy = "autogen";

    public InfluxDBService(String username, String password, String url, String database) {
        this.username = username;
        this.password = password;
        this.url = url;
        this.database = database;
    }

    /**
     * Connects on the first call and creates the database when it does not exist yet; later calls
     * reuse the connection.
     */
    public synchronized void influxDbBuild() {
        if (influxDB == null) {
            InfluxDB connection = InfluxDBFactory.connect(url, username, password);
            connection.query(new Query("CREATE DATABASE \"" + database + "\"", null, true));
            connection.setDatabase(database);
            influxDB = connection;
        }
    }

    /**
     * Creates the retention policy on the database when it is missing and sends later writes to it.
     */
    public synchronized void createRetentionPolicy(String name) {
        QueryResult.Series series = getResult(query("SHOW RETENTION POLICIES ON \"" + database + "\""));
        boolean exists = series != null && series.getValues().stream().anyMatch(row -> name.equals(row.get(0)));
        if (!exists) {
            influxDB.query(new Query("CREATE RETENTION POLICY \"" + name + "\" ON \"" + database
                    + "\" DURATION INF REPLICATION 1", database, true));
        }
        retentionPolicy = name;
    }

    /**
     * Writes the points under the current retention policy, at most batchSize points per request.
     */
    public void insertBatch(List<Point> points, int batchSize) {
        for (int from = 0; from < points.size(); from += batchSize) {
            BatchPoints batchPoints = BatchPoints.database(database).retentionPolicy(retentionPolicy)
                    .points(points.subList(from, Math.min(from + batchSize, points.size()))).build();
            influxDB.write(batchPoints);
        }
        log.info("写入InfluxDB完成, database: {}, 点数: {}", database, points.size());
    }

    /**
     * Runs the command on the database; throws when the server can't be reached.
     */
    public QueryResult query(String command) {
        return influxDB.query(new Query(command, database));
    }

    /**
     * The first series of the first result, or null when there is none.
     */
    public static QueryResult.Series getResult(QueryResult result) {
        if (result == null || result.getResults() == null || result.getResults().isEmpty()) {
            return null;
        }
        List<QueryResult.Series> series = result.getResults().get(0).getSeries();
        return series == null || series.isEmpty() ? null : series.get(0);
    }

    public synchronized void close() {
        if (influxDB != null) {
            influxDB.close();
            influxDB = null;
        }
    }
}
