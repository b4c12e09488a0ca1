/*
 * A serializable data holder whose fields are all strings except the Long id. Lombok generates
 * accessors, equals, hashCode, toString, a builder, and no-argument and all-argument constructors.
 */
package com.daltaria.disorder.model.influx;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Builder
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Atoota implements Serializable {


    public String ip;

    public  String table;

    public String time;

    public  String adaptive;

    public String checkpoints;

    public String hosts;

    public Long id;

    public String latency;

    public String metrics;

    public String timestamps;
}
