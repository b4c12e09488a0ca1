/*
 * Reads five startup arguments (InfluxDB username, password, url, database, then a path) and
 * imports CSV data from that path into InfluxDB. A directory sends the names accepted by
 * FileUtil.MyExtFilter("csv") to CompletableFutureAsync for parallel import. A single file must
 * have a csv suffix and is imported synchronously through CsvWriteInfluxDBComponent, with the
 * elapsed time logged afterwards. A missing path or a wrong suffix is logged and ends the run.
 */
package com.daltaria.htpocesb;

import com.daltaria.common.service.InfluxDBService;
import com.daltaria.common.utils.DateUtil;
import com.daltaria.common.utils.FileUtil;
import com.daltaria.htpocesb.component.CsvWriteInfluxDBComponent;
import com.daltaria.htpocesb.constant.DataConstant;
import com.daltaria.htpocesb.thread.CompletableFutureAsync;

import java.io.File;
import java.util.Arrays;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang.StringUtils;

@Slf4j
public class HtpocesbApplication {

    public static void main(String[] args) {

        // Any other argument count only logs the usage and returns, so no connection object is
        // created.
        if (args.length != 5) {
            log.error("启动参数错误:{},请输入正确参数格式！", args);
            log.error("参考如下: {}", "【java -jar htpocesb-0.0.1-SNAPSHOT.jar username password url database csvFile】");
            return;
        }

        InfluxDBService influxDBConnect = new InfluxDBService(args[0], args[1], args[2], args[3]);

        File file = new File(args[4]);

        // Directories are tested first because a directory always exists, so only non-directory
        // paths reach the existence check.
        if (file.isDirectory()) {

            String[] csvFile = new File(args[4]).list(new FileUtil.MyExtFilter("csv"));
            assert csvFile != null;
            CompletableFutureAsync.execute(influxDBConnect, args[4], Arrays.asList(csvFile));

        } else if(!file.exists()) {
            log.error("该文件:{},不存在!", args[4]);
            return;
        } else if (file.isFile()) {

            // The suffix is the text after the last dot and is compared case-sensitively: data.csv
            // passes, while data.CSV or a name with no dot (empty suffix) is rejected.
            String fileSuffix = StringUtils.substringAfterLast(args[4], ".");

            if(!DataConstant.CSV.equals(fileSuffix)){
                log.error("请输入正确的csv文件路径!");
                return;
            }

            log.info("Start to read Csv file data, file path:  【\u001B[31m{}\u001B[0m】", args[4]);

            long startTime = System.currentTimeMillis();

            CsvWriteInfluxDBComponent.invoke(influxDBConnect, args[4]);

            log.info("Task execution success, time-consuming:【\u001B[31m{}\u001B[0m】", DateUtil.timeConsuming(startTime, System.currentTimeMillis()));
        }
    }

}
