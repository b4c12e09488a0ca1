/*
 * JPA entity mapped to t_order_status, holding only a string id key and the create_time timestamp;
 * Lombok generates accessors, equals and hashCode.
 */
package com.daltaria.gondb.model;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/**
 * 订单状态表 t_order_status
 */
@Data
@Entity
@Table(name = "t_order_status")
public class OrderStatusDO {

    @Id
    private String id;

    @Column(name = "create_time")
    private Date createTime;
}
