/*
 * Registers a single RestTemplate bean built from Spring Boot's auto-configured
 * RestTemplateBuilder, so any customizers applied to that builder also apply to the injected
 * client.
 */
package com.daltaria.disorder.config;

import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.client.RestTemplate;

@Configuration
public class RestTemplateConfig {
    /**
     * 注入RestTemplate进容器
     */
    @Bean
    public RestTemplate restTemplate(RestTemplateBuilder builder) {
        return builder.build();
    }
}
