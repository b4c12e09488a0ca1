/*
 * Runs CommissionComponent.execute against an in-memory H2 database in SQL Server mode and catches
 * what it posts in a local HTTP server, whose address is registered as logstash.post-url before
 * the context starts. Before each test the fee table is rebuilt with two rows and the captured
 * posts are cleared. Each test writes its SQL to temporary files, swaps the configured data
 * sources and calls execute directly. It then checks the posted JSON and the captured console
 * output.
 */
package com.daltaria.commission;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.daltaria.commission.component.CommissionComponent;
import com.daltaria.commission.dto.DataSourceDTO;
import com.daltaria.commission.properties.DataSourceProperties;
import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.util.ReflectionTestUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.DriverManager;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * Setting schedules to "-" disables the cron trigger in Spring, so execute runs only when a test
 * calls it.
 */
@ExtendWith(OutputCaptureExtension.class)
@SpringBootTest(properties = "schedules=-")
class CommissionComponentTest {

    /**
     * DB_CLOSE_DELAY=-1 keeps the in-memory database alive after tables() closes its connection,
     * so the component still finds the table; the SQL Server mode lets SELECT TOP parse.
     */
    private static final String URL = "jdbc:h2:mem:commission;MODE=MSSQLServer;DB_CLOSE_DELAY=-1";

    /**
     * A copy-on-write list, because the handler adds on the server's threads while the test thread
     * reads.
     */
    private static final List<JSONObject> POSTED = new CopyOnWriteArrayList<>();

    /**
     * Static so the server is listening before the Spring context is built and the property source
     * can read its port.
     */
    private static final HttpServer RECEIVER = receiver();

    @Autowired
    private CommissionComponent commissionComponent;

    @Autowired
    private DataSourceProperties dataSourceProperties;

    @TempDir
    Path dir;

    private static HttpServer receiver() {
        try {
            // Port 0 lets the system pick a free port.
            HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
            server.createContext("/", exchange -> {
                POSTED.add(JSON.parseObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
                // A length of -1 sends the 200 with no body.
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            });
            server.start();
            return server;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @DynamicPropertySource
    static void logstash(DynamicPropertyRegistry registry) {
        registry.add("logstash.post-url", () -> "http://localhost:" + RECEIVER.getAddress().getPort() + "/");
    }

    @AfterAll
    static void stopReceiver() {
        RECEIVER.stop(0);
    }

    @BeforeEach
    void tables() throws Exception {
        POSTED.clear();
        try (var connection = DriverManager.getConnection(URL, "sa", "")) {
            // Dropping and recreating the table gives every test the same two rows, A001 12.50 and
            // A002 7.25.
            connection.createStatement().execute("DROP TABLE IF EXISTS fee; CREATE TABLE fee (account VARCHAR(10), amount DECIMAL(10,2));"
                    + "INSERT INTO fee VALUES ('A001', 12.50), ('A002', 7.25)");
        }
    }

    private DataSourceDTO source(String password, String sql, String hostname) throws IOException {
        // The file is named after the hostname, so sources in one test need distinct hostnames or
        // they overwrite each other's SQL.
        Path file = Files.writeString(dir.resolve(hostname + ".sql"), sql);
        return new DataSourceDTO().setUrl(URL).setUsername("sa").setPassword(password)
                .setFilePath(file.toString()).setHostname(hostname);
    }

    private void run(DataSourceDTO... sources) {
        dataSourceProperties.setDataSourceDTOList(List.of(sources));
        commissionComponent.execute();
    }

    @Test
    void postsEachResultRowOnce() throws Exception {
        // The posted timestamp is parsed in the local zone with a literal Z and must lie between
        // one second before and one minute after this instant.
        long eightHoursAgo = System.currentTimeMillis() - 8 * 3600_000L;
        run(source("", "SELECT TOP 10 account, amount\nFROM fee\nORDER BY account", "db01"));

        assertThat(POSTED).hasSize(2);
        JSONObject first = POSTED.get(0);
        // Column labels arrive upper-cased, and the DECIMAL amounts arrive as strings keeping
        // their scale, e.g. "12.50".
        assertThat(first.getJSONObject("normalFields")).containsEntry("ACCOUNT", "A001").containsEntry("AMOUNT", "12.50");
        assertThat(POSTED.get(1).getJSONObject("normalFields")).containsEntry("ACCOUNT", "A002").containsEntry("AMOUNT", "7.25");
        assertThat(first.getJSONObject("dimensions")).containsEntry("appsystem", "jzjy")
                .containsEntry("hostname", "db01").containsEntry("appprogramname", "sqlServer");
        assertThat(first.getString("logTypeName")).isEqualTo("commission_sqlServer_log");
        long timestamp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").parse(first.getString("timestamp")).getTime();
        assertThat(timestamp).isBetween(eightHoursAgo - 1000, eightHoursAgo + 60_000);
    }

    @Test
    void failingSourcesPostNothingAndTheNextSourceStillRuns(CapturedOutput output) throws Exception {
        // The first source fails on login and the second on a missing table; only the third should
        // post, which shows that each failure stays confined to its own source.
        run(source("wrong", "SELECT account FROM fee", "badpassword"),
                source("", "SELECT account FROM missing_table", "missingtable"),
                source("", "SELECT account FROM fee WHERE account = 'A002'", "good"));

        assertThat(POSTED).extracting(json -> json.getJSONObject("dimensions").getString("hostname")).containsExactly("good");
        assertThat(output).contains("Wrong user name or password", "MISSING_TABLE");
    }

    @Test
    void queryWithoutRowsPostsNothing(CapturedOutput output) throws Exception {
        run(source("", "SELECT account FROM fee WHERE 1 = 0", "empty"));

        assertThat(POSTED).isEmpty();
        // A query that returns no rows must log this message instead of posting.
        assertThat(output).contains("当前Sql查询无数据");
    }

    @Test
    void eachFailedPostIsLoggedAndTheRunGoesOn(CapturedOutput output) throws Exception {
        // The component bean is shared by all tests in the cached context, so the original URL is
        // saved and restored in finally.
        Object url = ReflectionTestUtils.getField(commissionComponent, "logstashUrl");
        // Nothing listens on port 1, so every post to it fails.
        ReflectionTestUtils.setField(commissionComponent, "logstashUrl", "http://localhost:1/");
        try {
            run(source("", "SELECT account FROM fee", "down"));
        } finally {
            ReflectionTestUtils.setField(commissionComponent, "logstashUrl", url);
        }
        // Two occurrences split the output into three pieces, one failure for each of the two fee
        // rows.
        assertThat(output.toString().split("调用log接口异常")).hasSize(3);
    }
}
