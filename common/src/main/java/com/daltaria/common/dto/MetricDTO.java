/*
 * Carries one metric set: its name, string maps of dimensions and measures, and a time held both
 * as a Long timestamp and as a String. Lombok supplies the accessors, builder and constructors.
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
public class MetricDTO {

    private String metricsetname;

    private Map<String, String> dimensions;

    private Map<String, String> measures;

    private Long timestamp;

    private String time;
}
