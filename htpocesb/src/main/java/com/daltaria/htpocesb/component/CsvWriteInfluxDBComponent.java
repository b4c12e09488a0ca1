/*
 * Parses one semicolon-separated CSV file into InfluxDB points and writes them in a single batch.
 * It first builds the connection and creates the autogen retention policy. In each data row, the
 * first field is a timestamp and the remaining fields are paired by position with the header keys.
 * The number of space-separated parts in a key decides the measurement and tags. Every exception
 * is caught and logged, so the caller carries on, and because the batch insert is the only write,
 * a failure before it writes nothing from that file.
 */
package com.daltaria.htpocesb.component;

import com.daltaria.common.dto.KeyValueDTO;
import com.daltaria.common.service.InfluxDBService;
import com.daltaria.common.utils.DateUtil;
import com.daltaria.common.utils.FileUtil;
import com.daltaria.htpocesb.constant.DataConstant;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang.StringUtils;
import org.influxdb.dto.Point;

import static com.daltaria.htpocesb.constant.DataConstant.*;

@Slf4j
public class CsvWriteInfluxDBComponent {

    /**
     * Blocks until the batch insert returns. main calls it for a single file and pool threads call
     * it for a directory, and in both cases they share one InfluxDBService.
     */
    public static void invoke(InfluxDBService influxDBConnect, String csvFilePath) {

        try {
            int throughputCount = 0, businessCount = 0, esbCount = 0;

            // 构建influxdb连接
            influxDBConnect.influxDbBuild();

            // 创建数据保留策略
            influxDBConnect.createRetentionPolicy(DataConstant.AUTOGEN);

            // Key i of getKeyList labels value i of each row in getValueList, not counting the
            // leading timestamp.
            KeyValueDTO keyValueDTO = FileUtil.readCsv(csvFilePath);

            List<Point> pointList = new LinkedList<>();

            // 每行: 时间戳;值1;值2;...，列名中空格分隔的段数决定写入的measurement
            for (String valueRow : keyValueDTO.getValueList()) {
                // The text before the first ';' is parsed as a timestamp with a zone offset such
                // as +08:00 and becomes epoch milliseconds.
                long timestamp = DateUtil.dateToStamp(StringUtils.substringBefore(valueRow, ";"), "yyyy-MM-dd'T'HH:mm:ssXXX");
                // split drops trailing empty strings, so a row ending in ";;" yields fewer values
                // and fails the size check below.
                List<String> valueList = Arrays.asList(StringUtils.substringAfter(valueRow, ";").split(";"));
                int count = 0;
                // Rows whose value count differs from the key count are skipped silently: a header
                // with 3 keys needs exactly 3 values after the timestamp.
                if (keyValueDTO.getKeyList().size() == valueList.size()) {
                    for (String value : valueList) {
                        // A literal null writes no point but still advances count, which keeps
                        // later values aligned with their keys.
                        if (DataConstant.NULL.equals(value)) {
                            count++;
                            continue;
                        }
                        String key = keyValueDTO.getKeyList().get(count).trim();
                        List<String> keyValueList = Arrays.asList(key.split(" "));
                        // Key "a" becomes throughput tagged ip=a. Key "a b" becomes esb time
                        // tagged ip and systemid. Key "a b c" becomes business time tagged ip,
                        // systemid and funcid. Four or more parts match no case, and a doubled
                        // space adds an empty part.
                        switch (keyValueList.size()) {
                            case 1 -> {
                                // Double.valueOf throws on non-numeric text, which sends the whole
                                // file to the catch with nothing inserted.
                                pointList.add(
                                        Point.measurement(THROUGHPUT).time(timestamp, TimeUnit.MILLISECONDS)
                                                .addField(THROUGHPUT_METRIC, Double.valueOf(value))
                                                .tag(IP, keyValueList.get(0))
                                                .build()
                                );
                                throughputCount++;
                            }
                            case 2 -> {
                                pointList.add(
                                        Point.measurement(ESB_SYSTEM).time(timestamp, TimeUnit.MILLISECONDS)
                                                .addField(ESB_SYSTEM_METRIC, Double.valueOf(value))
                                                .tag(IP, keyValueList.get(0))
                                                .tag(SYSTEM_ID, keyValueList.get(1))
                                                .build()
                                );
                                esbCount++;
                            }
                            case 3 -> {
                                pointList.add(
                                        Point.measurement(BUSINESS).time(timestamp, TimeUnit.MILLISECONDS)
                                                .addField(FUNCTION_METRIC, Double.valueOf(value))
                                                .tag(IP, keyValueList.get(0))
                                                .tag(SYSTEM_ID, keyValueList.get(1))
                                                .tag(FUNC_ID, keyValueList.get(2))
                                                .build()
                                );
                                businessCount++;
                            }
                        }
                        // count advances once per value, so it always equals that value's column
                        // index.
                        count++;
                    }
                }
            }
            // 批量写入influxdb
            influxDBConnect.insertBatch(pointList, 100000);
        } catch (Exception e) {
            e.printStackTrace();
            log.error("数据匹对出错,本次导入InfluxDB任务退出!，Error:【\u001B[31m{}\u001B[0m】", e.getMessage());
        }
    }
}
