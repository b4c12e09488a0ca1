/*
 * Lombok generates accessors, a builder and both constructors. Its first three fields match the
 * dimension keys CommissionComponent puts into its map.
 */
package com.daltaria.common.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Builder
@AllArgsConstructor
@NoArgsConstructor
@Data
public class Dimension {

    private String appsystem;

    private String hostname;

    private String appprogramname;

    private String ip;
}
