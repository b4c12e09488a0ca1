/*
 * Boots a Spring application with scheduled tasks enabled and JDBC data source auto-configuration
 * excluded, so Spring builds no default data source.
 */
package com.daltaria.commission;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * 佣金中转跳jar类
 */
@EnableScheduling
@SpringBootApplication(exclude = {DataSourceAutoConfiguration.class})
public class CommissionApplication {

    public static void main(String[] args) {
        // Arguments pass through to Spring, so command-line options can override configured
        // properties.
        SpringApplication.run(CommissionApplication.class, args);
    }
}
