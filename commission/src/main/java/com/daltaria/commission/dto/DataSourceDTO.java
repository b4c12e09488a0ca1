/*
 * Holds one data source's connection URL, username and password, the path of its SQL file and a
 * hostname. Setters return this so calls can be chained. invoke uses the connection fields and
 * path to run the script, and passes the hostname into each event's dimensions.
 */
package com.daltaria.commission.dto;

public class DataSourceDTO {

    private String url;

    private String username;

    private String password;

    /**
     * Used twice by invoke: as the script to execute, and through FileUtil.readerFileRow as input
     * to StringUtil.stringIntercept together with the execution log.
     */
    private String filePath;

    private String hostname;


    public String getUrl() {
        return url;
    }

    public DataSourceDTO setUrl(String url) {
        this.url = url;
        return this;
    }

    public String getUsername() {
        return username;
    }

    public DataSourceDTO setUsername(String username) {
        this.username = username;
        return this;
    }

    public String getPassword() {
        return password;
    }

    public DataSourceDTO setPassword(String password) {
        this.password = password;
        return this;
    }

    public String getFilePath() {
        return filePath;
    }

    public DataSourceDTO setFilePath(String filePath) {
        this.filePath = filePath;
        return this;
    }

    public String getHostname() {
        return hostname;
    }

    public DataSourceDTO setHostname(String hostname) {
        this.hostname = hostname;
        return this;
    }

    @Override
    public String toString() {
        // Prints every field, including the password, under the label DataBaseDTO.
        return "DataBaseDTO{" +
                "url='" + url + '\'' +
                ", username='" + username + '\'' +
                ", password='" + password + '\'' +
                ", filePath='" + filePath + '\'' +
                ", hostname='" + hostname + '\'' +
                '}';
    }
}
