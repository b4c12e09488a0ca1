/*
 * Binds the InfluxDB connection settings from the spring.influx properties and builds a
 * ready-to-use InfluxDBService from them. The factory method is not a @Bean, so each call creates
 * a new service, builds it and sets up the autogen retention policy, in that order, before
 * returning it.
 */
package com.daltaria.junhiro.trading.count.config;

import com.daltaria.common.service.InfluxDBService;

import lombok.Data;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Data
@ConfigurationProperties("application.yml")
@Configuration
public class InfluxDBConfig {

    @Value("${spring.influx.url}")
    private String influxUrl;

    @Value("${spring.influx.user}")
    private String influxUser;

    @Value("${spring.influx.password}")
    private String influxPass;

    @Value("${spring.influx.database}")
    private String influxDataBase;

    public InfluxDBService getInfluxDBService(){
        InfluxDBService influxDBService = new InfluxDBService(influxUser, influxPass, influxUrl, influxDataBase);
        influxDBService.influxDbBuild();
        influxDBService.createRetentionPolicy("autogen");
        return influxDBService;
    }
}
