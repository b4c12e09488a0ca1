/*
 * Lombok @Data entity holding the configured trading-day period and lastSysdate.
 */
package com.daltaria.junhiro.trading.count.model.msdb;

import lombok.Data;

/**
 * 配置实体
 */
@Data
public class SysConfigDO {

    /**
     * 配置文件中配置的交易日周期
     */
    private String sysdate;


    private Integer lastSysdate;

}
