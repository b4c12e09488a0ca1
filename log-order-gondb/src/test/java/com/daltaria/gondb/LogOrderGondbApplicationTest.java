/*
 * Boots the whole application on a random port and checks it runs as a servlet web application
 * whose database schema holds t_order and t_order_status. It also checks that each service's
 * time-window query returns only recently created rows, using one recent and one two-hour-old row
 * inserted directly with JdbcTemplate.
 */
package com.daltaria.gondb;

import com.daltaria.gondb.model.OrderDO;
import com.daltaria.gondb.model.OrderStatusDO;
import com.daltaria.gondb.service.IOrderService;
import com.daltaria.gondb.service.IOrderStatusService;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.web.servlet.context.ServletWebServerApplicationContext;
import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * RANDOM_PORT starts a real embedded server, which is why the context is a
 * ServletWebServerApplicationContext.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class LogOrderGondbApplicationTest {

    @Autowired
    private ApplicationContext context;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Autowired
    private IOrderService orderService;

    @Autowired
    private IOrderStatusService orderStatusService;

    /**
     * Empties the table first, so the result holds exactly the two rows: one stamped now and one
     * stamped two hours earlier with MySQL-style DATE_SUB.
     */
    private void recentAndOld(String table) {
        jdbcTemplate.update("DELETE FROM " + table);
        jdbcTemplate.update("INSERT INTO " + table + " (id, create_time) VALUES ('recent', NOW()), ('old', DATE_SUB(NOW(), INTERVAL 2 HOUR))");
    }

    @Test
    void startsAsServletApplicationWithItsTables() {
        assertThat(context).isInstanceOf(ServletWebServerApplicationContext.class);
        // DATABASE() limits the lookup to the schema the connection uses, so tables of other
        // schemas cannot satisfy it.
        assertThat(jdbcTemplate.queryForList("SELECT table_name FROM information_schema.tables WHERE table_schema = DATABASE()", String.class))
                .contains("t_order", "t_order_status");
    }

    @Test
    void findsOnlyRecentOrders() {
        recentAndOld("t_order");
        // A window of 60 keeps the row created now and drops the one two hours old, so only the id
        // recent comes back.
        assertThat(orderService.findOrderByTime(60)).extracting(OrderDO::getId).containsExactly("recent");
    }

    @Test
    void findsOnlyRecentOrderStatuses() {
        recentAndOld("t_order_status");
        assertThat(orderStatusService.findOrderByTime(60)).extracting(OrderStatusDO::getId).containsExactly("recent");
    }
}
