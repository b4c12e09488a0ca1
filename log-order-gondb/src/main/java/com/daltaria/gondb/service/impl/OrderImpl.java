/*
 * Spring service that implements the order time-window lookup by delegating straight to OrderDao,
 * with no filtering, caching or transaction handling declared here.
 */
package com.daltaria.gondb.service.impl;

import com.daltaria.gondb.dao.OrderDao;
import com.daltaria.gondb.model.OrderDO;
import com.daltaria.gondb.service.IOrderService;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class OrderImpl implements IOrderService {

    @Resource
    private OrderDao orderDao;

    @Override
    public List<OrderDO> findOrderByTime(Integer minute) {
        return orderDao.findOrderByTime(minute);
    }
}
