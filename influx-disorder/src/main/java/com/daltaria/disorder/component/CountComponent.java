/*
 * Periodically counts, for every InfluxDB URL in the comma-separated list, the points written
 * during the last interval to each matching measurement of today, and logs the counts. start
 * schedules execute on a single daemon thread. execute fixes the time window and hands the work to
 * a cached pool. There each URL gets its own InfluxDBService, which is built, asked for
 * measurement names through getTableNameList, queried once per name with a count, and closed.
 * Failures are caught and logged at each level, so one bad URL or run does not stop the schedule.
 */
package com.daltaria.disorder.component;

import com.daltaria.common.service.InfluxDBService;
import com.daltaria.common.utils.DateUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.annotation.PostConstruct;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.concurrent.BasicThreadFactory;
import org.influxdb.dto.QueryResult;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component("countComponent")
@Slf4j
public class CountComponent {


    @Value("${influxdb.url}")
    private String urls;

    @Value("${influxdb.user}")
    private String user;

    @Value("${influxdb.password}")
    private String password;

    @Value("${influxdb.database}")
    private String database;

    @Value("${table-keywords}")
    private String tableKeywords;

    @Value("${spring.kafka.producer.topic}")
    private String topic;

    @Value("${spring.kafka.bootstrap-servers}")
    private String bootstrapServers;


    /**
     * Both the scheduling period and the length of the counted window.
     */
    @Value("${interval-minute}")
    private Integer intervalMinute;

    /**
     * Seconds added to the start of each window, so consecutive windows overlap by this much; see
     * lastFewMinutesMissingS.
     */
    @Value("${missing-s}")
    private Integer missingS;

    @Value("${initialDelay}")
    private Integer initialDelay;
    /**
     * Used from both the caller thread and pool threads, so each thread has its own SimpleDateFormat.
     */
    private final ThreadLocal<SimpleDateFormat> simpleDateFormat = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));

    /**
     * A cached pool starts another thread when a previous run is still busy, so slow runs can
     * overlap.
     */
    protected ExecutorService EXECUTOR_POOL = Executors.newCachedThreadPool();

    protected ScheduledExecutorService EXECUTOR_SERVICE = Executors.newScheduledThreadPool(1,
            new BasicThreadFactory.Builder().namingPattern("EXAMPLE-SCHEDULE-POOL-%d").daemon(true).build());


    /**
     * Runs execute on EXECUTOR_SERVICE: first after initialDelay minutes, then every intervalMinute minutes.
     */
    @PostConstruct
    public void start() {
        EXECUTOR_SERVICE.scheduleAtFixedRate(this::execute, initialDelay, intervalMinute, TimeUnit.MINUTES);
    }

    public void execute() {
        // Everything is caught here because an exception escaping a scheduleAtFixedRate task
        // cancels its later runs.
        try {
            List<String> urlList = Arrays.asList(urls.split(","));
            // The window is fixed on the scheduler thread, so it reflects when the run was
            // triggered, not when the pool thread starts.
            String startTime = simpleDateFormat.get().format(lastFewMinutesMissingS(intervalMinute));
            String endTime = simpleDateFormat.get().format(new Date());
            // Runs asynchronously, so execute returns at once and failures inside are only logged.
            // A failing URL is logged, its connection closed, and the next URL still counted.
            EXECUTOR_POOL.execute(() -> {
                try {
                    urlList.forEach(url -> {
                        InfluxDBService influxDBService = new InfluxDBService(user, password, url.trim(), database);
                        try {
                        influxDBService.influxDbBuild();
                        influxDBService.createRetentionPolicy("autogen");
                        List<String> tableNameList = getTableNameList(influxDBService);
                        // This return leaves only the current URL's lambda; the finally block
                        // still closes its connection.
                        if (tableNameList.size() == 0) {
                            return;
                        }
                        Map<String, String> tableCount = new HashMap<>();
                        tableNameList.forEach(tableName -> {
                            // The bounds are this JVM's wall times; tz() has InfluxDB read them in its zone.
                            String sql = String.format("select count(*) from \"%s\" where time >= '%s' and time <= '%s' tz('%s')",
                                    tableName, startTime, endTime, TimeZone.getDefault().getID());
                            QueryResult.Series series = InfluxDBService.getResult(influxDBService.query(sql));
                            // A null series skips only this table.
                            if (series == null) {
                                return;
                            }
                            // Row 0, column 1 is the first count value after the time column. When
                            // a measurement has several fields, count(*) returns one column per
                            // field and only the first is kept.
                            tableCount.put(simpleDateFormat.get().format(new Date()), series.getValues().get(0).get(1).toString());
                            log.info("表 {} 统计结果: {}", tableName, tableCount.toString());
                        });
                        } catch (Exception e) {
                            log.error("query influx Exception:{}", e.getMessage());
                        } finally {
                            influxDBService.close();
                        }
                    });
                } catch (Exception e) {
                    log.error("query influx Exception:{}", e.getMessage());
                }
            });
        } catch (Exception e) {
            log.error("task Exception:{}", e.getMessage());
        }
    }


    /**
     * Subtracts the minutes, then missingS seconds: at 10:00:00 with 5 minutes and 30 seconds this
     * gives 09:54:30.
     */
    public Date lastFewMinutesMissingS(int minutes) {
        Calendar beforeTime = Calendar.getInstance();
        beforeTime.add(Calendar.MINUTE, -minutes);
        beforeTime.add(Calendar.SECOND, -missingS);
        return beforeTime.getTime();
    }

    /**
     * Stateful filter: the first element seen for each key passes and later ones fail. The
     * ConcurrentHashMap lets parallel streams use it, and each call starts with a fresh map.
     */
    public static <T> Predicate<T> distinctByKey(Function<? super T, Object> keyExtractor) {
        Map<Object, Boolean> map = new ConcurrentHashMap<>();
        return t -> map.putIfAbsent(keyExtractor.apply(t), Boolean.TRUE) == null;
    }


    public List<String> getTableNameList(InfluxDBService influxDBService) {
        List<String> tableNameList = new ArrayList<>();
        try {
            QueryResult result = influxDBService.query("show measurements");
            QueryResult.Series series = InfluxDBService.getResult(result);
            // With assertions disabled, a null series throws at getValues. That exception is
            // logged below and yields an empty list, so execute skips that URL.
            assert series != null;
            series.getValues().forEach(value -> {
                // A name must contain tableKeywords, the literal credit, and the value of
                // DateUtil.yearMonthDayBar() for today.
                if (value.get(0).toString().contains(tableKeywords) && value.get(0).toString().contains("credit") &&
                        value.get(0).toString().contains(DateUtil.yearMonthDayBar())) {
                    tableNameList.add(value.get(0).toString());
                }
            });
        } catch (Exception e) {
            log.error("InfluxDBDataConversion Exception:{}", e.getMessage());
        }
        return tableNameList;
    }


}
