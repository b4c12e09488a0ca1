/*
 * Carries the outcome of a SQL script run: a step id, a success flag, a numeric status and the
 * captured log text. CommissionComponent reads only the status and the log.
 */
package com.daltaria.common.dto;

public class ExecuteResultDTO {

    private String taskStepId;
    private boolean isSucceed = false;
    private Integer status;
    private String logs;

    public String getTaskStepId() {
        return taskStepId;
    }

    public void setTaskStepId(String taskStepId) {
        this.taskStepId = taskStepId;
    }

    public boolean isSucceed() {
        return isSucceed;
    }

    public void setSucceed(boolean succeed) {
        isSucceed = succeed;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public String getLog() {
        // Removes carriage returns so that CRLF output splits on "\n" alone in invoke. A null log
        // makes this call throw a NullPointerException.
        return logs.replaceAll("\r", "");
    }

    public void setLog(String log) {
        this.logs = log;
    }

    @Override
    public String toString() {
        return "ExecuteResult{" +
                "taskStepId='" + taskStepId + '\'' +
                ", isSucceed=" + isSucceed +
                ", status='" + status + '\'' +
                ", logs='" + logs + '\'' +
                '}';
    }
}
