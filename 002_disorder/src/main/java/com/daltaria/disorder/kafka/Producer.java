package com.daltaria.disorder.kafka;

import com.alibaba.fastjson.JSONObject;
import com.daltaria.common.dto.NormalFieldsDTO;

import java.util.List;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.IntegerSerializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Producer {
    private static final Logger log = LoggerFactory.getLogger(Producer.class);

    private final KafkaProducer<Integer, String> producer;
    private final String topic;

    public Producer(KafkaSendDTO kafkaSendDTO) {
        Properties properties = new Properties();
        properties.put("bootstrap.servers", kafkaSendDTO.getBootstrapServers());
        properties.put("key.serializer", IntegerSerializer.class.getName());
        properties.put("value.serializer", StringSerializer.class.getName());

        // The batch size is 64 KiB and the buffer is 64 MiB. Sends wait up to 10 ms to fill a
        // batch.
        properties.put("batch.size", 65536);
        properties.put("linger.ms", 10);
        properties.put("buffer.memory", 67108864);
        properties.put("compression.type", "snappy");
        // The leader alone acknowledges. With retries and up to 5 requests in flight, records in
        // one partition may arrive out of order.
        properties.put("acks", "1");
        properties.put("retries", 3);
        properties.put("max.in.flight.requests.per.connection", 5);

        this.producer = new KafkaProducer<>(properties);

        this.topic = kafkaSendDTO.getTopic();
    }

    // 计数器，用于监控
    private final AtomicLong successCount = new AtomicLong(0);
    private final AtomicLong errorCount = new AtomicLong(0);

    public CompletableFuture<Void> sendMessage(List<NormalFieldsDTO> normalFieldsDTOList, String countFile) {
        if (normalFieldsDTOList == null || normalFieldsDTOList.isEmpty()) {
            return CompletableFuture.completedFuture(null);
        }

        // No executor is passed, so the batch runs on the common ForkJoinPool.
        return CompletableFuture.runAsync(() -> {
            try {
                // 发送到 Kafka
                normalFieldsDTOList.forEach(normalFieldsDTO -> {
                    String message = JSONObject.toJSONString(normalFieldsDTO);
                    // The record has no key, so the Integer key serializer is never used. The
                    // partition is chosen by the producer's partitioner.
                    producer.send(new ProducerRecord<>(this.topic, message),
                            (metadata, exception) -> {
                                if (exception == null) {
                                    successCount.incrementAndGet();
                                    if (log.isDebugEnabled()) {
                                        log.debug("Kafka sent - offset:{}, partition:{}",
                                                metadata.offset(), metadata.partition());
                                    }
                                } else {
                                    // A failed send only increments this counter. It never fails
                                    // the returned future.
                                    errorCount.incrementAndGet();
                                    log.error("Kafka send failed: {}", exception.getMessage());
                                }
                            });
                });
                // This blocks the async task until every record sent above has completed.
                producer.flush();
                // The counters are totals since this producer was built, not counts for this
                // batch.
                log.info("批量发送完成: {} 条消息, 成功: {}, 失败: {}",
                        normalFieldsDTOList.size(), successCount.get(), errorCount.get());
            } catch (Exception e) {
                log.error("批量发送异常: {}", e.getMessage(), e);
                // The returned future completes exceptionally only when serialization or send
                // throws synchronously.
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * 获取发送统计
     */
    public String getStats() {
        return String.format("成功: %d, 失败: %d", successCount.get(), errorCount.get());
    }

    /**
     * 关闭生产者
     */
    public void close() {
        if (producer != null) {
            producer.close();
        }
    }
}
