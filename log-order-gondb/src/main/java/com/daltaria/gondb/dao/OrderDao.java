/*
 * Spring Data JPA repository for OrderDO keyed by String, with one native time-window query added.
 */
package com.daltaria.gondb.dao;

import com.daltaria.gondb.model.OrderDO;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface OrderDao extends JpaRepository<OrderDO, String> {

    /**
     * With minute 5, rows created at or after NOW() minus five minutes are returned.
     */
    @Query(name = "findOrderByTime",nativeQuery = true,value = "SELECT * FROM t_order where create_time>=DATE_SUB(NOW(),INTERVAL ? MINUTE)")
    List<OrderDO> findOrderByTime(Integer minute);
}
