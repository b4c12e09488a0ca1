/*
 * Integration test of StatisticsComponent against two in-memory H2 databases, reached through the
 * two qualified JdbcTemplate beans, and an InfluxDB on localhost. A static setup writes online
 * counts for today and the previous day into a per-run Influx database. Before each test the
 * trading-day file is rewritten and both H2 schemas are rebuilt from schema.sql. Each test then
 * calls one component method and checks the printed report, captured from standard output, or the
 * rows left in YesterDayData.
 */
package com.daltaria.junhiro.trading.count;

import com.daltaria.common.service.InfluxDBService;
import com.daltaria.junhiro.trading.count.component.StatisticsComponent;
import com.daltaria.junhiro.trading.count.model.app.YesterDayDataDO;

import org.influxdb.dto.Point;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.core.io.FileSystemResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.init.ScriptUtils;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.util.ReflectionTestUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * Both datasource urls use H2 in MSSQLServer compatibility mode, and DB_CLOSE_DELAY=-1 keeps each
 * in-memory database alive between connections so the tables survive across calls.
 */
@ExtendWith(OutputCaptureExtension.class)
@SpringBootTest(properties = {"schedules=-", "schedules-Junhiro.am=-", "schedules-Junhiro.pm=-", "schedules-Junhiro.detect-am=-",
        "schedules-Junhiro.detect-pm=-", "peak-cron.ten=-", "peak-cron.people-num=-",
        "spring.datasource.msdb.url=jdbc:h2:mem:run;MODE=MSSQLServer;DB_CLOSE_DELAY=-1",
        "spring.datasource.app-business.url=jdbc:h2:mem:app;MODE=MSSQLServer;DB_CLOSE_DELAY=-1",
        "am.detect.start-time=T09:00:00Z", "am.detect.end-time=T10:00:00Z", "pm.detect.start-time=T09:00:00Z",
        "pm.detect.end-time=T15:00:00Z", "sql.jhapp-file=jhapp.sql"})
class StatisticsComponentTest {

    // Taken once per class, so the trading-day file, the sysconfig row and the Influx points all
    // agree on the same day.
    private static final LocalDate TODAY = LocalDate.now();

    private static final LocalDate LAST_DAY = TODAY.minusDays(1);

    // The nanoTime suffix gives each run its own Influx database, so points written by an earlier
    // run never reach these assertions.
    private static final String DATABASE = "junhiro_test_" + System.nanoTime();

    private static Path tradingDays;

    @Autowired
    private StatisticsComponent statisticsComponent;

    @Autowired
    @Qualifier("jdbcTemplateMsdb")
    private JdbcTemplate msdb;

    @Autowired
    @Qualifier("jdbcTemplateAppBusiness")
    private JdbcTemplate appBusiness;

    // Runs before the Spring context starts, so the temp file path and the database name are
    // already registered when beans read those properties.
    @DynamicPropertySource
    static void properties(DynamicPropertyRegistry registry) throws IOException {
        tradingDays = Files.createTempFile("trading-day", ".txt");
        registry.add("spring.influx.database", () -> DATABASE);
        registry.add("trading-day.filePath", () -> tradingDays.toString());
    }

    private static Point online(String table, String field, LocalDate day, String time, long value) {
        // The date and time are read in the JVM's default zone, so 09:30:00 means local 09:30 when
        // converted to epoch milliseconds.
        long millis = LocalDateTime.parse(day + "T" + time).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        return Point.measurement(table).time(millis, TimeUnit.MILLISECONDS).addField(field, value).build();
    }

    // Static and run once for the class: it needs a running InfluxDB on port 8086 and writes six
    // points, four for today and two for the previous day.
    @BeforeAll
    static void onlineCounts() {
        InfluxDBService influx = new InfluxDBService("admin", "admin", "http://localhost:8086", DATABASE);
        influx.influxDbBuild();
        influx.createRetentionPolicy("default");
        influx.insertBatch(List.of(
                online("jhapp_hq_online", "HqOnline", TODAY, "09:30:00", 300000),
                online("jhapp_hq_online", "HqOnline", TODAY, "09:30:10", 320000),
                online("jhapp_hq_online", "HqOnline", TODAY, "10:00:00", 700000),
                online("jyNetOnline", "jy", TODAY, "09:30:00", 1000000),
                online("jhapp_hq_online", "HqOnline", LAST_DAY, "09:30:00", 500000),
                online("jyNetOnline", "jy", LAST_DAY, "09:30:00", 1000000)), 100);
        influx.close();
    }

    private static String yyyyMMdd(LocalDate day) {
        return day.format(DateTimeFormatter.BASIC_ISO_DATE);
    }

    @BeforeEach
    void tables() throws IOException {
        // The file holds today in yyyy.MM.dd form and is rewritten before every test, because one
        // test replaces it with another date.
        Files.writeString(tradingDays, TODAY.format(DateTimeFormatter.ofPattern("yyyy.MM.dd")) + "\n");
        for (JdbcTemplate jdbcTemplate : List.of(msdb, appBusiness)) {
            // Dropping and re-running schema.sql on both databases gives every test empty tables,
            // whatever an earlier test inserted.
            jdbcTemplate.execute("DROP TABLE IF EXISTS sysconfig, TradingDay, YesterDayData");
            jdbcTemplate.execute((java.sql.Connection connection) -> {
                ScriptUtils.executeSqlScript(connection, new FileSystemResource("schema.sql"));
                return null;
            });
        }
        // Both dates use yyyyMMdd, for example 20240102, which is also the form that YesterDayData
        // and TradingDay rows use in these tests.
        msdb.update("INSERT INTO sysconfig VALUES (0, ?, ?)", yyyyMMdd(TODAY), yyyyMMdd(LAST_DAY));
    }

    // The previous day holds 500000 quotes users, shown as 50.0万人, and trading is 1000000 on both
    // days, hence the unchanged wording. After the file names 2000.01.01 as the only trading day,
    // only output printed after the saved length is checked, and the quotes line must be absent.
    @Test
    void onlineReportComparesWithThePreviousTradingDayFromInfluxDB(CapturedOutput output) throws IOException {
        statisticsComponent.junHiroExecute();
        assertThat(output).contains("星辰行情在线", "万人（昨日", "50.0万人", "交易在线", "同比持平");

        Files.writeString(tradingDays, "2000.01.01\n");
        int length = output.length();
        statisticsComponent.junHiroExecute();
        assertThat(output.toString().substring(length)).doesNotContain("星辰行情在线");
    }

    @Test
    void dailyStatisticsPrintsAndStoresTodaysRowUnlessBizflagIsOne(CapturedOutput output) {
        lastDayRowAndTradingDay();

        statisticsComponent.execute();

        // Expected ratios from the seeded rows: turnover 8765 against 8000 gives 9.6% growth; peak
        // 3.2 against 4.0 gives a 20.0% drop; quotes 62.0 against 50.0 gives 24.0%; trading 100.0
        // against 120.0 gives a 16.7% drop.
        assertThat(output).contains("今日公司集中交易系统委托笔数152345万笔，成交笔数98765万笔，股基成交金额8765亿（上交易日股基成交金额8000亿，同比增长9.6%）。",
                "在10:01:30达到峰值3.2万笔/秒，较上一交易日同比下降20.0%", "星辰行情在线峰值62.0万人（昨日峰值50.0万人，同比增长24.0%）",
                "交易在线峰值100.0万人（昨日峰值120.0万人，同比下降16.7%）");
        // H2 returns column labels in upper case, so the expected map uses TRAFFIC_PEAK and the
        // other upper-case keys.
        assertThat(appBusiness.queryForList("SELECT traffic_peak, quotes_peak, transaction_peak FROM YesterDayData WHERE yesterday = ?",
                yyyyMMdd(TODAY))).containsExactly(Map.of("TRAFFIC_PEAK", 3.2, "QUOTES_PEAK", 62.0, "TRANSACTION_PEAK", 100.0));

        // With bizflag set to 1 the second run must stop at the not-a-trading-day message. The
        // count of 2 is the seeded previous-day row plus the row stored by the first run, with
        // nothing added by the second.
        appBusiness.update("UPDATE TradingDay SET bizflag = 1");
        statisticsComponent.execute();
        assertThat(output).contains("今日不是交易日,查询结束");
        assertThat(appBusiness.queryForObject("SELECT COUNT(*) FROM YesterDayData", Integer.class)).isEqualTo(2);
    }

    private void lastDayRowAndTradingDay() {
        appBusiness.update("INSERT INTO YesterDayData (yesterday, base_stock_sum, traffic_peak, quotes_peak, transaction_peak)"
                + " VALUES (?, 8000, 4.0, 50.0, 120.0)", yyyyMMdd(LAST_DAY));
        appBusiness.update("INSERT INTO TradingDay VALUES (?, 0)", yyyyMMdd(TODAY));
    }

    @Test
    void dailyStatisticsStoresNothingWhenAFigureOfTheSqlResultCannotBeRead(@TempDir Path dir, CapturedOutput output) throws IOException {
        lastDayRowAndTradingDay();
        // A temp copy of jhapp.sql replaces the number 152345 with the text 'n/a', so parsing that
        // figure throws NumberFormatException, whose message is the logged For input string text.
        Path sql = Files.writeString(dir.resolve("jhapp.sql"), Files.readString(Path.of("jhapp.sql")).replace("SELECT 152345", "SELECT 'n/a'"));
        // The private jhAppFile field is swapped by reflection and restored in the finally block,
        // because the Spring context and this bean are shared with the other tests.
        ReflectionTestUtils.setField(statisticsComponent, "jhAppFile", sql.toString());
        try {
            statisticsComponent.execute();
        } finally {
            ReflectionTestUtils.setField(statisticsComponent, "jhAppFile", "jhapp.sql");
        }

        assertThat(output).contains("getCentralizedData Exception:  For input string: \"n/a\"");
        // After the parse failure no row for today may exist, so the failed run stores nothing.
        assertThat(appBusiness.queryForObject("SELECT COUNT(*) FROM YesterDayData WHERE yesterday = ?", Integer.class, yyyyMMdd(TODAY))).isZero();
    }

    @Test
    void peakInTenThousands(CapturedOutput output) {
        // The 10:00 point of 700000 is today's highest quotes value, so it prints as 70.0万人;
        // trading prints 1000000 as 100.0万人.
        statisticsComponent.peakTen();
        assertThat(output).contains("星辰行情在线峰值70.0万人，交易在线峰值100.0万人。");
    }

    @Test
    void peakInPersons(CapturedOutput output) {
        statisticsComponent.peakPeopleNum();
        assertThat(output).contains("星辰行情在线峰值700000人，交易在线峰值1000000人。");
    }

    @Test
    void amTakesTheOpeningBucketWherePmTakesThePeak() {
        // AM reports the 09:30 opening figure of 62.0万人, which is 300000 plus 320000 over ten
        // thousand, against yesterday's 50.0. PM reports the peak of 70.0 against 50.0, which
        // gives 40.0% growth.
        assertThat(statisticsComponent.getPeakData("quotesPeak", Integer.valueOf(yyyyMMdd(LAST_DAY)), null, "T09:00:00Z", "T11:30:00Z", "AM").getContent())
                .contains(" 09:30，星辰行情在线62.0万人（昨日开盘50.0万人，同比增长24.0%，在线数占总容量49.5%）");
        assertThat(statisticsComponent.getPeakData("quotesPeak", Integer.valueOf(yyyyMMdd(LAST_DAY)), null, "T09:00:00Z", "T11:30:00Z", "PM").getContent())
                .isEqualTo("，星辰行情在线峰值70.0万人（昨日峰值50.0万人，同比增长40.0%），");
    }

    @Test
    void centralizedDataNeedsNineColumns() {
        // The text holds a header line and then a row of eight tab-separated values, one short of
        // nine, so neither the content nor the base stock sum is filled.
        YesterDayDataDO centralized = statisticsComponent.getCentralizedData("SELECT 1\n1\t2\t3\t4\t5\t6\t7\t8\t\n", null);
        assertThat(centralized.getContent()).isNull();
        assertThat(centralized.getBaseStockSum()).isNull();
    }
}
