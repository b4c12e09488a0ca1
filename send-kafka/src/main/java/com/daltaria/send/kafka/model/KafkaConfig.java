package com.daltaria.send.kafka.model;

import lombok.Data;

/**
 * The kafka section of the sender's YAML file.
 */
@Data
public class KafkaConfig {

    private String servers;

    private String topic;

    /**
     * Size of each message in MiB.
     */
    private Integer sendSize;

    private Integer messageArraySize;
}
