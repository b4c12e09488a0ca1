/*
 * On a cron schedule, runs each configured data source's SQL file against its database, cuts the
 * query output out of the execution log, splits it into rows of column-name/value maps and posts
 * each row to a Logstash URL as a JSON event. Control flows from execute to invoke for each
 * source, then to dataConversionJson, which calls restTemplateExchange once per row. Each stage
 * catches and logs its own exceptions, so one failing source or post does not stop the others. The
 * class keeps no mutable state of its own, only the injected properties, RestTemplate and URL.
 */
package com.daltaria.commission.component;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.daltaria.commission.dto.DataSourceDTO;
import com.daltaria.commission.properties.DataSourceProperties;
import com.daltaria.common.dto.ExecuteResultDTO;
import com.daltaria.common.utils.FileUtil;
import com.daltaria.common.utils.SqlFileExecuteUtil;
import com.daltaria.common.utils.StringUtil;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

@Component
public class CommissionComponent {

    private final static Logger log = LoggerFactory.getLogger(CommissionComponent.class);

    /**
     * Supplies the list of data sources that execute walks in order on each run.
     */
    @Resource
    private DataSourceProperties dataSourceProperties;

    @Resource
    private RestTemplate restTemplate;

    /**
     * Endpoint that every row event is POSTed to as JSON.
     */
    @Value("${logstash.post-url}")
    private String logstashUrl;

    /**
     * The cron expression comes from the "schedules" property. Because invoke catches its own
     * exceptions, this catch mainly sees failures in reading the data source list.
     */
    @Scheduled(cron = "${schedules}")
    public void execute() {
        try {
            dataSourceProperties.getDataSourceDTOList().forEach(this::invoke);
        } catch (Exception e) {
            log.error("  SqlQueryException: -> {}", e.getMessage());
        }
    }

    /**
     * 执行入口
     *
     * @param dataSourceDTO
     */
    public void invoke(DataSourceDTO dataSourceDTO) {
        try {
            // Runs the source's SQL file over the given connection settings. A status of 1 ends
            // this source's run before any parsing.
            final ExecuteResultDTO executeResultDTO = SqlFileExecuteUtil.executeSql("11",
                    dataSourceDTO.getUrl(), dataSourceDTO.getUsername(),
                    dataSourceDTO.getPassword(), dataSourceDTO.getFilePath());
            if (executeResultDTO.getStatus() == 1) {
                return;
            }
            // A null from stringIntercept becomes a NullPointerException caught below. The first
            // line of the trimmed text holds tab-separated column names; the values follow it, and a
            // line break, with or without a tab before it, ends one row's last value.
            final String sqlResult = Objects.requireNonNull(
                    StringUtil.stringIntercept(executeResultDTO.getLog(),
                            FileUtil.readerFileRow(dataSourceDTO.getFilePath()))).trim();
            // The header line split on tabs gives the column names, for example "a\tb" gives [a,
            // b].
            final List<String> columnList = Arrays.asList(StringUtils.substringBefore(sqlResult, "\n").split("\t"));
            // Each tab or line break between values becomes a split point, so "1\t2\t\n3\t4" gives
            // [1, 2, 3, 4]. Text with no line break gives an empty string, which splits to [""].
            final List<String> valueList = Arrays.asList(StringUtils.substringAfter(sqlResult, "\n").split("\t?\n|\t"));
            // True when there is no data line or every value is blank. Either way nothing is sent.
            final boolean valuesEmpty = valueList.stream().allMatch(StringUtils::isEmpty);
            if (valuesEmpty) {
                log.info("  当前Sql查询无数据!");
                return;
            }
            // The returned JSON object is not used here. Posting happens inside the call.
            dataConversionJson(columnList, valueList, dataSourceDTO.getHostname());
        } catch (Exception e) {
            e.printStackTrace();
            log.error("  invokeException: -> {}", e.getMessage());
        }
    }

    /**
     * 将得到的sql结果集转换为JSON
     *
     * @param columnList
     * @param valueList
     * @param hostname
     */
    private JSONObject dataConversionJson(List<String> columnList, List<String> valueList, String hostname) {
        final JSONObject jsonObject = new JSONObject();
        try {
            final JSONArray normalFieldsArray = new JSONArray();
            // Collects one row. A fresh map starts once it holds a value for every column.
            Map<String, String> normalFields = new HashMap<>(columnList.size());
            int k = 0;
            int i = 0;
            while (true) {
                // Stops once the full rows have been built. The count uses integer division, so 3
                // columns and 7 values give 2 rows and the seventh value is never read. Fewer
                // values than columns gives 0 and stops at once.
                if (normalFieldsArray.size() == valueList.size() / columnList.size()) {
                    break;
                }
                // Wraps the column index, so value k is paired with column k modulo the column
                // count.
                if (i == columnList.size()) {
                    i = 0;
                }
                if (k < valueList.size()) {
                    normalFields.put(columnList.get(i), valueList.get(k).replaceAll("\n", ""));
                    k += 1;
                }
                if (normalFields.size() == columnList.size()) {
                    normalFieldsArray.add(normalFields);
                    normalFields = new HashMap<>(columnList.size());
                }
                i += 1;
            }
            final Map<String, String> dimensionHash = new HashMap<>(3);
            dimensionHash.put("appsystem", "jzjy");
            dimensionHash.put("hostname", hostname);
            dimensionHash.put("appprogramname", "sqlServer");
            final Calendar cal = Calendar.getInstance();
            cal.setTime(new Date());
            // The stamp is the local clock minus eight hours, formatted below with a literal Z
            // suffix.
            cal.add(Calendar.HOUR_OF_DAY, -8);
            jsonObject.put("timestamp", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").format(cal.getTime()));
            jsonObject.put("dimensions", dimensionHash);
            jsonObject.put("logTypeName", "commission_sqlServer_log");
            // The one jsonObject is reused: each row overwrites "normalFields" and is posted
            // before the next row replaces it. All rows therefore share one timestamp and the same
            // dimensions.
            if (normalFieldsArray.size() > 0) {
                normalFieldsArray.forEach(message -> {
                    jsonObject.put("normalFields", message);
                    restTemplateExchange(jsonObject);
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.error("  JSON转换异常: -> {}", e.getMessage());
        }

        return jsonObject;
    }

    /**
     * 调用ELK的接口保存
     *
     * @param requestParam 参数
     */
    public void restTemplateExchange(JSONObject requestParam) {
        try {
            final HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_JSON);
            final HttpEntity<JSONObject> entity = new HttpEntity<>(requestParam, headers);
            // Sends the event as a JSON body and reads the reply as a String for logging. Errors
            // are logged and not rethrown, so the remaining rows still get posted.
            final ResponseEntity<String> result = restTemplate.exchange(
                    logstashUrl, HttpMethod.POST, entity, String.class);
            log.info("转换JSON格式后: ->{}  ,Logstash接口调用Result: ->{}", requestParam, result.getBody());
        } catch (Exception e) {
            e.printStackTrace();
            log.error(" 调用log接口异常,请求参数为: {},Exception: {}", requestParam, e.getMessage());
        }
    }

}
