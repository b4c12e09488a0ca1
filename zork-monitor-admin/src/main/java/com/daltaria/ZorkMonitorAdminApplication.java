/*
 * Starts a Spring Boot application that also runs as a Spring Boot Admin server through
 * codecentric's @EnableAdminServer annotation.
 */
package com.daltaria;

import de.codecentric.boot.admin.server.config.EnableAdminServer;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@EnableAdminServer
@SpringBootApplication
public class ZorkMonitorAdminApplication {

    public static void main(String[] args) {
        SpringApplication.run(ZorkMonitorAdminApplication.class, args);
    }
}
