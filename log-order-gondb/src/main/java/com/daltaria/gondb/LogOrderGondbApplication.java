/*
 * Boots a Spring application with scheduled tasks enabled and JPA repositories scanned from this
 * package downward.
 */
package com.daltaria.gondb;

import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.scheduling.annotation.EnableScheduling;

@EnableScheduling
@EnableJpaRepositories
@SpringBootApplication
public class LogOrderGondbApplication {
    public static void main(String[] args) {
        // The web type is fixed to SERVLET instead of being detected from the classpath, so
        // startup needs servlet classes available.
        new SpringApplicationBuilder(LogOrderGondbApplication.class)
                .web(WebApplicationType.SERVLET)
                .run(args);
    }
}
