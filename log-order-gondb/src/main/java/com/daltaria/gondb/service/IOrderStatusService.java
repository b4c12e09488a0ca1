/*
 * Service contract returning order status rows created within the last given minutes.
 */
package com.daltaria.gondb.service;

import com.daltaria.gondb.model.OrderStatusDO;

import java.util.List;

public interface IOrderStatusService {

    public List<OrderStatusDO> findOrderByTime(Integer minute);
}
