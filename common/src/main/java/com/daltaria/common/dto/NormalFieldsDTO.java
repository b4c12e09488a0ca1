/*
 * A Lombok data holder pairing a map of fields with a Long timestamp and a log type name.
 */
package com.daltaria.common.dto;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Builder
@AllArgsConstructor
@NoArgsConstructor
@Data
public class NormalFieldsDTO {

    private Map<String, Object> normalFields;

    private Long timestamp;

    private String logTypeName;
}
