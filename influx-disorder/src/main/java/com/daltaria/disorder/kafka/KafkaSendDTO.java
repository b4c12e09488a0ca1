package com.daltaria.disorder.kafka;

import lombok.Data;

/**
 * Where the Producer sends: the Kafka servers and the topic.
 */
@Data
public class KafkaSendDTO {

    private String bootstrapServers;

    private String topic;
}
