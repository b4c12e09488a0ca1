/*
 * Integration test that runs the disorder components against InfluxDB on localhost:8086, Kafka on
 * localhost:9092 and the SQL database behind JdbcTemplate. Each run gets its own database and
 * topic names from nanoTime, and @DynamicPropertySource points the context at them and at files in
 * a temp directory. @BeforeAll writes the seed rows. Tests call component methods directly, read
 * results back with consume, and check captured log output. Both the tests and the beans they
 * share keep state in the same context, so a test that swaps a field by reflection restores it
 * afterwards.
 */
package com.daltaria.disorder;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.daltaria.common.dto.NormalFieldsDTO;
import com.daltaria.common.service.InfluxDBService;
import com.daltaria.common.utils.DateUtil;
import com.daltaria.disorder.component.BatchKafkaSender;
import com.daltaria.disorder.component.DataTimestampIncrementalTracker;
import com.daltaria.disorder.component.DatabaseDeduplicationService;
import com.daltaria.disorder.component.DatabaseDeduplicationService.RecordKey;
import com.daltaria.disorder.component.InfluxDisorderComponent;
import com.daltaria.disorder.component.MultiDbTimestampTracker;
import com.daltaria.disorder.component.SmartDeduplicator;
import com.daltaria.disorder.model.influx.Atoota;

import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.influxdb.dto.Point;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.util.ReflectionTestUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.awaitility.Awaitility.await;

/**
 * The URL list puts an unreachable localhost:1 ahead of the real server, and the second entry has
 * a leading space that the connection manager trims, so startup and collection must get past one
 * failed connection.
 */
@ExtendWith(OutputCaptureExtension.class)
@SpringBootTest(properties = {"schedules=-", "clearCountCron=-", "interval-minute=60", "initialDelay=0",
        "influxdb.url=http://localhost:1, http://localhost:8086"})
class InfluxDisorderApplicationTest {

    // The nanoTime suffix keeps this run's database, topic and dedup keys apart from those left by
    // earlier runs.
    private static final String RUN = String.valueOf(System.nanoTime());

    private static final String DATABASE = "disorder_test_" + RUN;

    private static final String TOPIC = "disorder-test-" + RUN;

    // Table names carry today's date, and the tests expect only today's tables to be read.
    private static final String TABLE = "atoota_" + DateUtil.yearMonthDayBar();

    private static final String CREDIT_TABLE = "atoota_credit_" + DateUtil.yearMonthDayBar();

    // Static because the static property method assigns it, and tests later reuse it for count.txt
    // and timestamps.properties.
    private static Path dir;

    @Autowired
    private InfluxDisorderComponent component;

    @Autowired
    private BatchKafkaSender batchSender;

    @Autowired
    private DataTimestampIncrementalTracker dataTimestampTracker;

    @Autowired
    private MultiDbTimestampTracker timestampTracker;

    @Autowired
    private SmartDeduplicator deduplicator;

    @Autowired
    private DatabaseDeduplicationService deduplicationService;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    // The lambdas are resolved when the context reads the properties, after dir has been created
    // here.
    @DynamicPropertySource
    static void properties(DynamicPropertyRegistry registry) throws IOException {
        dir = Files.createTempDirectory("disorder");
        registry.add("influxdb.database", () -> DATABASE);
        registry.add("spring.kafka.producer.topic", () -> TOPIC);
        registry.add("count-file", () -> dir.resolve("count.txt").toString());
        registry.add("timestamp-file", () -> dir.resolve("timestamps.properties").toString());
    }

    // Seed rows sit one minute back. TABLE has one row with id 1 and one without an id,
    // CREDIT_TABLE has id 2 plus an id-less row 7,200,000 ms (two hours) earlier, outside
    // interval-minute=60, and the other_ table has id 3. The tests expect only ids 1 and 2 to be
    // sent.
    @BeforeAll
    static void rows() {
        InfluxDBService influx = new InfluxDBService("admin", "admin", "http://localhost:8086", DATABASE);
        influx.influxDbBuild();
        long time = System.currentTimeMillis() - 60_000;
        influx.insertBatch(List.of(
                Point.measurement(TABLE).time(time, TimeUnit.MILLISECONDS).addField("id", 1.0).addField("latency", "12ms").build(),
                Point.measurement(TABLE).time(time + 1, TimeUnit.MILLISECONDS).addField("latency", "no id").build(),
                Point.measurement(CREDIT_TABLE).time(time, TimeUnit.MILLISECONDS).addField("id", 2.0).build(),
                Point.measurement(CREDIT_TABLE).time(time - 7_200_000, TimeUnit.MILLISECONDS).addField("latency", "before the interval").build(),
                Point.measurement("other_" + DateUtil.yearMonthDayBar()).time(time, TimeUnit.MILLISECONDS).addField("id", 3.0).build()), 100);
        influx.close();
    }

    // Reads the topic from its start under a fresh group id, so messages read by earlier calls are
    // read again.
    static List<JSONObject> consume(String topic, int expected) {
        List<JSONObject> messages = new ArrayList<>();
        try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(Map.of("bootstrap.servers", "localhost:9092",
                "group.id", topic + System.nanoTime(), "auto.offset.reset", "earliest"), new StringDeserializer(), new StringDeserializer())) {
            consumer.subscribe(List.of(topic));
            long end = System.currentTimeMillis() + 20_000;
            // The loop continues while the count is at most expected. Once it equals expected, the
            // deadline shrinks to three seconds later, so a surplus message can still arrive and
            // fail the caller's exact assertions. For expected 2, a third message ends the loop
            // with 3. If expected is never reached, the loop returns whatever arrived after 20 s.
            while (System.currentTimeMillis() < end && messages.size() <= expected) {
                consumer.poll(Duration.ofSeconds(1)).forEach(record -> messages.add(JSON.parseObject(record.value())));
                if (messages.size() == expected) {
                    end = Math.min(end, System.currentTimeMillis() + 3000);
                }
            }
        }
        return messages;
    }

    // Builds a sender outside Spring, setting its fields by reflection before init. The 60 s
    // timeout keeps a timed flush from sending during a test unless the test lowers it.
    private static BatchKafkaSender sender(String topic, int batchSize) {
        BatchKafkaSender sender = new BatchKafkaSender();
        ReflectionTestUtils.setField(sender, "bootstrapServers", "localhost:9092");
        ReflectionTestUtils.setField(sender, "topic", topic);
        ReflectionTestUtils.setField(sender, "batchSize", batchSize);
        ReflectionTestUtils.setField(sender, "batchTimeoutMs", 60_000L);
        sender.init();
        return sender;
    }

    // Executing twice while expecting exactly two messages checks that the second run resends
    // nothing. The expected text is the RuntimeException message from createConnection, which uses
    // the trimmed URL.
    @Test
    void collectsTodaysRowsWithAnIdOnceAndSendsThem(CapturedOutput output) {
        component.execute();
        component.execute();

        List<JSONObject> messages = consume(TOPIC, 2);
        assertThat(messages).extracting(message -> message.getJSONObject("normalFields").getString("table") + " "
                        + message.getJSONObject("normalFields").getLong("id") + " " + message.getJSONObject("normalFields").getString("ip"))
                .containsExactlyInAnyOrder(TABLE + " 1 http://localhost:8086", CREDIT_TABLE + " 2 http://localhost:8086");
        assertThat(messages).allSatisfy(message -> {
            assertThat(message.getString("logTypeName")).isEqualTo(TOPIC);
            assertThat(message.getLong("timestamp")).isPositive();
        });
        assertThat(output).contains("无法连接到InfluxDB: http://localhost:1/" + DATABASE);
    }

    // The swapped sender and the 600 s interval are restored in finally, because the component
    // bean is shared with the other tests. Two dedup rows under the 8086 key prefix show that both
    // sent rows were recorded. The absence of the parse error shows that the dashed table names
    // reach InfluxQL in a valid form.
    @Test
    void timeWindowCollectsTodaysDashedMeasurementsOnceAndKeepsTheirDedupRecords(CapturedOutput output) {
        String topic = TOPIC + "-window";
        BatchKafkaSender sender = sender(topic, 1000);
        ReflectionTestUtils.setField(component, "batchSender", sender);
        ReflectionTestUtils.setField(component, "queryIntervalSeconds", 600);
        try {
            component.timeWindowExecute();
            component.timeWindowExecute();
        } finally {
            ReflectionTestUtils.setField(component, "batchSender", batchSender);
            ReflectionTestUtils.setField(component, "queryIntervalSeconds", 5);
        }
        sender.shutdown();

        assertThat(consume(topic, 2)).extracting(message -> message.getJSONObject("normalFields").getString("table") + " "
                + message.getJSONObject("normalFields").getLong("id")).containsExactlyInAnyOrder(TABLE + " 1", CREDIT_TABLE + " 2");
        assertThat(jdbcTemplate.queryForObject("SELECT COUNT(*) FROM dedup_record WHERE record_key LIKE ?", Integer.class,
                "http://localhost:8086|" + DATABASE + "|%")).isEqualTo(2);
        assertThat(output).doesNotContain("error parsing query");
    }

    // Starts from a nonzero count so that the reset to "0\n" is visible.
    @Test
    void clearCountDataWritesZero() throws IOException {
        Path countFile = Files.writeString(dir.resolve("count.txt"), "42\n");
        component.clearCountData();
        assertThat(Files.readString(countFile)).isEqualTo("0\n");
    }

    // The second insert returns 0 because old is already stored. Backdating old by eight days
    // makes only it expire. The log pattern asks for any positive count, because records from
    // other tests may expire in the same pass.
    @Test
    void dropsDedupRecordsOlderThanTheRetention(CapturedOutput output) {
        RecordKey old = new RecordKey(1L, 1000L, TABLE, "http://old", DATABASE);
        RecordKey fresh = new RecordKey(2L, 1000L, TABLE, "http://fresh", DATABASE);
        assertThat(deduplicationService.batchInsertRecords(List.of(old, fresh))).isEqualTo(2);
        assertThat(deduplicationService.batchInsertRecords(List.of(old))).isZero();
        jdbcTemplate.update("UPDATE dedup_record SET created_at = DATE_SUB(NOW(), INTERVAL 8 DAY) WHERE record_key = ?", old.toKey());

        component.cleanupExpiredRecords();

        assertThat(deduplicationService.getProcessedRecords(List.of(old, fresh))).containsExactly(fresh.toKey());
        assertThat(output).containsPattern("清理过期去重记录完成，删除 [1-9]\\d* 条记录");
    }

    // Three rows fill the batch of 3 and send at once. The fourth stays buffered until the timeout
    // is set to 0 and scheduleFlush sends it as a timed flush. The fifth goes at shutdown, for a
    // total of 3 + 1 + 1 = 5.
    @Test
    void sendsAFullBatchAtOnceASmallOneAfterTheTimeoutAndTheRestAtShutdown(CapturedOutput output) {
        String topic = TOPIC + "-batch";
        BatchKafkaSender sender = sender(topic, 3);
        NormalFieldsDTO row = NormalFieldsDTO.builder().normalFields(Map.of("id", 1)).timestamp(1L).logTypeName(topic).build();

        sender.addData(List.of(row, row, row));
        await().atMost(Duration.ofSeconds(20)).untilAsserted(() -> assertThat(output).contains("原因: 达到批次大小, 数据量: 3"));
        sender.addData(row);
        assertThat(sender.getBufferSize()).isEqualTo(1);
        ReflectionTestUtils.setField(sender, "batchTimeoutMs", 0L);
        sender.scheduleFlush();
        await().atMost(Duration.ofSeconds(20)).untilAsserted(() -> assertThat(output).contains("原因: 定时刷新, 数据量: 1"));
        ReflectionTestUtils.setField(sender, "batchTimeoutMs", 60_000L);
        sender.addData(row);
        sender.shutdown();

        assertThat(consume(topic, 5)).hasSize(5);
        assertThat(output).contains("原因: 应用关闭, 数据量: 1", "总共发送: 5 条数据");
    }

    // The id is 2 << 20 = 2,097,152 characters, and the test expects its send to fail. The sent
    // total must stay 0, and no success line may appear.
    @Test
    void aRecordTheProducerRejectsIsNotCountedAsSent(CapturedOutput output) {
        BatchKafkaSender sender = sender(TOPIC + "-rejected", 1);
        sender.addData(NormalFieldsDTO.builder().normalFields(Map.of("id", "x".repeat(2 << 20))).timestamp(1L).logTypeName(TOPIC).build());

        await().atMost(Duration.ofSeconds(20)).untilAsserted(() -> assertThat(output).contains("异步发送失败"));
        sender.shutdown();
        assertThat(output).contains("总共发送: 0 条数据").doesNotContain("异步发送成功 - 原因: 达到批次大小, 数据量: 1,");
    }

    // Waits for the counting job, which starts at initialDelay=0, to log one entry with count 1.0
    // for CREDIT_TABLE. Only one of its two rows falls inside the 60-minute interval, and TABLE
    // must not be counted.
    @Test
    void countsTheIntervalOfTodaysCreditTablesWhenStartedPastADownServer(CapturedOutput output) {
        await().atMost(Duration.ofSeconds(20)).untilAsserted(() -> assertThat(output).containsPattern("表 " + CREDIT_TABLE + " 统计结果: \\{[^=]+=1.0}"));
        assertThat(output).doesNotContain("表 " + TABLE + " 统计结果");
    }

    // With nothing stored, the query looks back one minute. After the update, the newest time
    // 2026-01-01T00:00:02.5Z becomes 1767225602.5 s = 1767225602500000000 ns, and the query uses a
    // strict > so that row is not read again. Cleanup drops the 2020-01-01 table and keeps the
    // undated atoota entry.
    @Test
    void timestampFileKeepsTheNewestTimeAndDropsOldDatedTables() throws IOException {
        Path file = dir.resolve("timestamps.properties");
        assertThat(file).exists();
        String url = "http://localhost:8086";
        assertThat(dataTimestampTracker.buildDataTimestampQuery(url, DATABASE, TABLE))
                .isEqualTo("select * from \"" + TABLE + "\" where time >= now() - 1m order by time asc");

        dataTimestampTracker.updateMaxTimestamp(url, DATABASE, TABLE, List.of(Atoota.builder().time("2026-01-01T00:00:01Z").build(),
                Atoota.builder().time("2026-01-01T00:00:02.5Z").build()));
        dataTimestampTracker.updateMaxTimestamp(url, DATABASE, "atoota_2020-01-01", List.of(Atoota.builder().time("5").build()));
        dataTimestampTracker.updateMaxTimestamp(url, DATABASE, "atoota", List.of(Atoota.builder().time("5").build()));
        assertThat(dataTimestampTracker.buildDataTimestampQuery(url, DATABASE, TABLE))
                .isEqualTo("select * from \"" + TABLE + "\" where time > 1767225602500000000 order by time asc");

        dataTimestampTracker.cleanupExpiredTimestamps();

        assertThat(Files.readString(file)).contains(TABLE + "=1767225602500000000", "|atoota=5").doesNotContain("2020-01-01");
    }

    @Test
    void aTimestampFileThatCannotBeParsedStopsTheLoadAndIsKept() throws IOException {
        DataTimestampIncrementalTracker tracker = new DataTimestampIncrementalTracker();
        Path file = Files.writeString(dir.resolve("malformed.properties"), "localhost:8086|db|t=5\nbad=\\u12\n");
        ReflectionTestUtils.setField(tracker, "timestampFile", file.toString());

        assertThatThrownBy(tracker::loadTimestamps).isInstanceOf(IllegalStateException.class);
        assertThat(Files.readString(file)).isEqualTo("localhost:8086|db|t=5\nbad=\\u12\n");
    }

    // The first query uses the relative 5m/30s window, and the second uses absolute ms bounds,
    // which shows the first call stored a time. A last time one second in the future yields null.
    // isDuplicate reports false and then true for the same id, and after resetAllCaches it reports
    // false again.
    @Test
    void statusAndResetAnswerFromTheLiveState() {
        String url = "http://localhost:8086";
        assertThat(timestampTracker.buildDelayTolerantQuery(url, DATABASE, "t")).endsWith("where time >= now() - 5m and time <= now() - 30s tz('Asia/Shanghai')");
        assertThat(timestampTracker.buildDelayTolerantQuery(url, DATABASE, "t")).matches(".*where time >= \\d+ms and time <= \\d+ms tz.*");
        timestampTracker.setLastQueryTime(url, DATABASE, "t", System.currentTimeMillis() + 1000);
        assertThat(timestampTracker.buildDelayTolerantQuery(url, DATABASE, "t")).isNull();
        timestampTracker.resetTable(url, DATABASE, "t");
        assertThat(timestampTracker.getLastQueryTime(url, DATABASE, "t")).isNull();

        assertThat(deduplicator.isDuplicate(url, DATABASE, "t", 7L)).isFalse();
        assertThat(deduplicator.isDuplicate(url, DATABASE, "t", 7L)).isTrue();
        assertThat(component.getSystemStats()).contains("连接池状态", "数据库去重记录数量", "时间戳跟踪记录数量", "去重缓存数量");
        component.resetAllCaches();
        assertThat(component.getSystemStats()).contains("去重缓存数量: 0 /");
        assertThat(deduplicator.isDuplicate(url, DATABASE, "t", 7L)).isFalse();
        assertThat(batchSender.getBufferStatus()).contains("缓冲区: 0/1000");
    }
}
