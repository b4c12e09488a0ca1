/*
 * Runs HtpocesbApplication.main end to end against an InfluxDB server on localhost:8086, giving
 * each test a fresh database named with nanoTime. The tests read the written points back through
 * InfluxDBService to check them. They also check the console output for success and error
 * messages.
 */
package com.daltaria.htpocesb;

import com.daltaria.common.service.InfluxDBService;

import org.influxdb.dto.QueryResult;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.assertj.core.api.Assertions.assertThat;

@ExtendWith(OutputCaptureExtension.class)
class HtpocesbApplicationTest {

    /**
     * The tests need this server running with the admin account.
     */
    private static final String URL = "http://localhost:8086";

    /**
     * After the time column, headers have one, two or three space-separated parts. The tests
     * expect these to land in throughput, esb_system_time_consuming and
     * business_system_time_consuming, and they expect the "null" cell to yield no point.
     */
    private static final String CSV = "time,10.1.1.1,10.1.1.1 esb01,10.1.1.1 esb01 f100\n"
            + "2026-12-17T09:30:00+08:00,12.5,null,7\n"
            + "2026-12-17T09:30:30+08:00,13,4.25,8\n";

    /**
     * influxDbBuild also creates the database when it is missing, so querying a database the
     * application never wrote still succeeds.
     */
    private static List<List<Object>> rows(String database, String sql) {
        InfluxDBService influx = new InfluxDBService("admin", "admin", URL, database);
        influx.influxDbBuild();
        QueryResult.Series series = InfluxDBService.getResult(influx.query(sql));
        influx.close();
        // A missing series means no rows, so it is returned as an empty list.
        return series == null ? List.of() : series.getValues();
    }

    @Test
    void importsOneFileCellByCell(@TempDir Path dir, CapturedOutput output) throws IOException {
        Path csv = Files.writeString(dir.resolve("a.csv"), CSV);
        String database = "htpocesb_file_" + System.nanoTime();

        HtpocesbApplication.main(new String[]{"admin", "admin", URL, database, csv.toString()});

        // A time of 09:30 at +08:00 reads back as 01:30Z, and 13 reads back as 13.0; column 0 of
        // each row is the time.
        assertThat(rows(database, "SELECT ip, througthoutmetric FROM autogen.throughput"))
                .extracting(row -> row.get(0) + " " + row.get(1) + " " + row.get(2))
                .containsExactly("2026-12-17T01:30:00Z 10.1.1.1 12.5", "2026-12-17T01:30:30Z 10.1.1.1 13.0");
        // Only the second CSV row has a value in this column, so one point is expected.
        assertThat(rows(database, "SELECT ip, systemid, esbsystemmetric FROM autogen.esb_system_time_consuming"))
                .extracting(row -> row.get(1) + " " + row.get(2) + " " + row.get(3))
                .containsExactly("10.1.1.1 esb01 4.25");
        // The funcid and metric sit at indexes 3 and 4, after the time, ip and systemid.
        assertThat(rows(database, "SELECT ip, systemid, funcid, functionmetric FROM autogen.business_system_time_consuming"))
                .extracting(row -> row.get(3) + " " + row.get(4))
                .containsExactly("f100 7.0", "f100 8.0");
        assertThat(output).contains("Task execution success, time-consuming");
    }

    @Test
    void importsEveryCsvFileOfADirectory(@TempDir Path dir, CapturedOutput output) throws IOException {
        Files.writeString(dir.resolve("a.csv"), CSV);
        // The second file holds the same rows under another ip, and the .txt file must be skipped.
        Files.writeString(dir.resolve("b.csv"), CSV.replace("10.1.1.1", "10.2.2.2"));
        Files.writeString(dir.resolve("notes.txt"), "not a csv");
        String database = "htpocesb_dir_" + System.nanoTime();

        HtpocesbApplication.main(new String[]{"admin", "admin", URL, database, dir.toString()});

        assertThat(rows(database, "SELECT count(througthoutmetric) FROM throughput GROUP BY ip"))
                .hasSize(1);
        // Two rows in each of the two CSV files give a count of 4.0, found at index 1 after the
        // time.
        assertThat(rows(database, "SELECT count(functionmetric) FROM business_system_time_consuming"))
                .extracting(row -> row.get(1)).containsExactly(4.0);
        assertThat(output).contains(dir.resolve("a.csv").toString(), dir.resolve("b.csv").toString())
                .contains("Task execution success, time-consuming");
    }

    @Test
    void refusesWrongArgumentsMissingPathsAndOtherSuffixes(@TempDir Path dir, CapturedOutput output) throws IOException {
        Path txt = Files.writeString(dir.resolve("a.txt"), CSV);
        String database = "htpocesb_refused_" + System.nanoTime();

        // Three arguments instead of five must print the usage line.
        HtpocesbApplication.main(new String[]{"admin", "admin", URL});
        assertThat(output).contains("启动参数错误", "username password url database csvFile");

        HtpocesbApplication.main(new String[]{"admin", "admin", URL, database, dir.resolve("missing.csv").toString()});
        assertThat(output).contains("missing.csv,不存在!");

        HtpocesbApplication.main(new String[]{"admin", "admin", URL, database, txt.toString()});
        assertThat(output).contains("请输入正确的csv文件路径!");
        // None of the refused calls may write, so the database has no measurements.
        assertThat(rows(database, "SHOW MEASUREMENTS")).isEmpty();
    }
}
