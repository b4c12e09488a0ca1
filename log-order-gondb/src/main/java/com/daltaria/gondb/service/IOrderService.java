/*
 * Service contract returning orders created within the last given number of minutes.
 */
package com.daltaria.gondb.service;

import com.daltaria.gondb.model.OrderDO;

import java.util.List;

public interface IOrderService {

    public List<OrderDO> findOrderByTime(Integer minute);

}
