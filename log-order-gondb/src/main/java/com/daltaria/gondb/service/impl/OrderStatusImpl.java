/*
 * Spring service that answers the order status time-window lookup by passing the minute count
 * unchanged to OrderStatusDao's native query and returning its list as is.
 */
package com.daltaria.gondb.service.impl;

import com.daltaria.gondb.dao.OrderStatusDao;
import com.daltaria.gondb.model.OrderStatusDO;
import com.daltaria.gondb.service.IOrderStatusService;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class OrderStatusImpl implements IOrderStatusService {

    @Resource
    private OrderStatusDao orderStatusDao;

    @Override
    public List<OrderStatusDO> findOrderByTime(Integer minute) {
        return orderStatusDao.findOrderByTime(minute);
    }
}
