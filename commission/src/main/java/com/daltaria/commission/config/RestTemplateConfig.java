/*
 * Registers the RestTemplate bean, built from Spring Boot's RestTemplateBuilder, that
 * CommissionComponent receives through @Resource to post events.
 */
package com.daltaria.commission.config;

import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.client.RestTemplate;

/**
 * 要使用配置注入的方式，在其他服务中直接引用RestTemplate即可！
 */
@Configuration
public class RestTemplateConfig {

    @Bean
    public RestTemplate restTemplate(RestTemplateBuilder builder) {
        return builder.build();
    }
}
