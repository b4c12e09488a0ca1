/*
 * Starts the Spring Boot application with scheduling enabled, which is what makes the @Scheduled
 * methods of its components run.
 */
package com.daltaria.disorder;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableScheduling;

@EnableScheduling
@SpringBootApplication
public class InfluxDisorderApplication {


    public static void main(String[] args) {
        SpringApplication.run(InfluxDisorderApplication.class, args);
    }


}
