/*
 * Pairs a list of keys with a list of values. Lombok generates the accessors, equals, hashCode,
 * toString and a no-argument constructor.
 */
package com.daltaria.common.dto;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class KeyValueDTO {

    /**
     * keyList
     */
    private List<String> keyList;
    /**
     * valueList
     */
    private List<String> valueList;
}
