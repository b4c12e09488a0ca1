package com.daltaria.common.utils;

import com.daltaria.common.dto.ExecuteResultDTO;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class SqlFileExecuteUtil {

    /**
     * Runs the SQL file on the database. On success the log holds the file's own lines, then each
     * result set: a line of column labels, then a line per row, every label and cell followed by a
     * tab. On failure the status is 1 and the log is the error's message.
     */
    public static ExecuteResultDTO executeSql(String taskStepId, String url, String username, String password, String filePath) {
        ExecuteResultDTO executeResultDTO = new ExecuteResultDTO();
        executeResultDTO.setTaskStepId(taskStepId);
        String sql = FileUtil.readFile(filePath);
        StringBuilder logs = new StringBuilder(sql);
        try (Connection connection = DriverManager.getConnection(url, username, password);
             Statement statement = connection.createStatement()) {
            boolean isResultSet = statement.execute(sql);
            while (isResultSet || statement.getUpdateCount() != -1) {
                if (isResultSet) {
                    try (ResultSet resultSet = statement.getResultSet()) {
                        ResultSetMetaData metaData = resultSet.getMetaData();
                        for (int i = 1; i <= metaData.getColumnCount(); i++) {
                            logs.append(metaData.getColumnLabel(i)).append('\t');
                        }
                        logs.append('\n');
                        while (resultSet.next()) {
                            for (int i = 1; i <= metaData.getColumnCount(); i++) {
                                logs.append(resultSet.getString(i)).append('\t');
                            }
                            logs.append('\n');
                        }
                    }
                }
                isResultSet = statement.getMoreResults();
            }
            executeResultDTO.setStatus(0);
            executeResultDTO.setSucceed(true);
            executeResultDTO.setLog(logs.toString());
        } catch (Exception e) {
            log.error("执行SQL文件失败, filePath: {}, Error: {}", filePath, e.getMessage());
            executeResultDTO.setStatus(1);
            executeResultDTO.setSucceed(false);
            executeResultDTO.setLog(e.getMessage());
        }
        return executeResultDTO;
    }
}
