/*
 * Boots the Spring application with scheduling enabled, so methods marked @Scheduled in scanned
 * beans are run by Spring's task scheduler.
 */
package com.daltaria.junhiro.trading.count;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableScheduling;

@EnableScheduling
@SpringBootApplication
public class JunhiroTradingCountApplication {

	public static void main(String[] args) {
		SpringApplication.run(JunhiroTradingCountApplication.class, args);
	}
}
