/*
 * Builds one DataSource per database from its property prefix through the shared dataSource
 * helper, then wraps each in its own JdbcTemplate. Two DataSource beans exist, so each template
 * picks its source by bean name with @Qualifier.
 */
package com.daltaria.junhiro.trading.count.config;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.jdbc.DataSourceBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The two SQL Server databases: msdb from spring.datasource.msdb.*, app-business from
 * spring.datasource.app-business.* (url, username, password).
 */
@Configuration
public class JdbcTemplateConfig {

    @Bean
    public DataSource msdbDataSource(Environment environment) {
        return dataSource(environment, "spring.datasource.msdb");
    }

    @Bean
    public DataSource appBusinessDataSource(Environment environment) {
        return dataSource(environment, "spring.datasource.app-business");
    }

    @Bean
    public JdbcTemplate jdbcTemplateMsdb(@Qualifier("msdbDataSource") DataSource dataSource) {
        return new JdbcTemplate(dataSource);
    }

    @Bean
    public JdbcTemplate jdbcTemplateAppBusiness(@Qualifier("appBusinessDataSource") DataSource dataSource) {
        return new JdbcTemplate(dataSource);
    }

    /**
     * Only the url is required: getRequiredProperty throws IllegalStateException at startup when
     * it is absent, while a missing username or password is passed on as null.
     */
    private static DataSource dataSource(Environment environment, String prefix) {
        // DataSourceBuilder picks the pool implementation found on the classpath and derives the
        // driver class from the url.
        return DataSourceBuilder.create()
                .url(environment.getRequiredProperty(prefix + ".url"))
                .username(environment.getProperty(prefix + ".username"))
                .password(environment.getProperty(prefix + ".password"))
                .build();
    }
}
