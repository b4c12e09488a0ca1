/*
 * Spring configuration exposing one RestTemplate bean built from Boot's RestTemplateBuilder, so
 * any customizations registered with that builder are applied.
 */
package com.daltaria.gondb.confg;

import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.client.RestTemplate;

@Configuration
public class RestTemplateConfig {

    @Bean
    public RestTemplate restTemplate(RestTemplateBuilder builder) {
        return builder.build();
    }
}
