/*
 * Spring Data JPA repository for OrderStatusDO keyed by String, with a native query over
 * t_order_status.
 */
package com.daltaria.gondb.dao;

import com.daltaria.gondb.model.OrderStatusDO;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface OrderStatusDao extends JpaRepository<OrderStatusDO, String> {

    /**
     * With minute 10, returns status rows created within the last ten minutes, measured by the
     * database clock.
     */
    @Query(name = "findOrderByTime",nativeQuery = true,value = "SELECT * FROM t_order_status where create_time>=DATE_SUB(NOW(),INTERVAL ? MINUTE)")
    List<OrderStatusDO> findOrderByTime(Integer minute);
}
