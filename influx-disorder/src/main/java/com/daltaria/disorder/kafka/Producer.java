/*
 * Sends lists of NormalFieldsDTO objects to one Kafka topic as JSON strings. The constructor
 * builds one KafkaProducer and fixes the topic from a KafkaSendDTO. sendMessage reuses that
 * producer in a background task, flushes after each batch, and fails its returned future when any
 * record in the batch fails. Success and failure counters last for the object's whole life and are
 * read by getStats. close shuts the shared producer down and belongs after the last send.
 */
package com.daltaria.disorder.kafka;

import com.alibaba.fastjson.JSONObject;
import com.daltaria.common.dto.NormalFieldsDTO;

import java.util.List;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.IntegerSerializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Kafka消息生产者
 * 提供异步发送能力，支持批量发送和回调处理
 */
public class Producer {

    // 日志记录器
    private static final Logger log = LoggerFactory.getLogger(Producer.class);

    // Kafka生产者实例
    private final KafkaProducer<Integer, String> producer;
    /**
     * Set once in the constructor; every record built by sendMessage goes to this topic.
     */
    private final String topic;

    /**
     * 构造函数 - 初始化Kafka生产者
     */
    public Producer(KafkaSendDTO kafkaSendDTO) {

        // The batching settings work together: the producer waits up to 10 ms to fill a batch of
        // up to 65536 bytes per partition, and send blocks once 67108864 bytes (64 MB) of unsent
        // records are buffered.
        Properties props = new Properties();
        // Kafka集群地址（从外部注入）
        props.put(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, kafkaSendDTO.getBootstrapServers());
        // 键序列化器
        props.put(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, IntegerSerializer.class.getName());
        // 值序列化器（JSON字符串）
        props.put(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getName());
        // 批处理配置
        props.put(ProducerConfig.BATCH_SIZE_CONFIG, 64 * 1024);  // 批大小：64KB
        // 消息发送延迟
        props.put(ProducerConfig.LINGER_MS_CONFIG, 10);          // 延迟：10ms
        // 缓冲区内存
        props.put(ProducerConfig.BUFFER_MEMORY_CONFIG, 67108864);  // 缓冲区内存：64MB
        // 启用消息压缩
        props.put(ProducerConfig.COMPRESSION_TYPE_CONFIG, "snappy");
        // 确认机制
        props.put(ProducerConfig.ACKS_CONFIG, "1");
        // 重试配置
        props.put(ProducerConfig.RETRIES_CONFIG, 3);
        // 每个连接最大未确认请求数
        props.put(ProducerConfig.MAX_IN_FLIGHT_REQUESTS_PER_CONNECTION, 5);

        // 创建生产者实例
        producer = new KafkaProducer<>(props);
        // 从外部传入的Topic配置
        topic = kafkaSendDTO.getTopic();
    }

    // 成功计数
    private final AtomicLong successCount = new AtomicLong(0);
    // 失败计数
    private final AtomicLong errorCount = new AtomicLong(0);

    /**
     * 方法名：sendMessage
     * 功能描述：异步批量发送
     * <p>
     * 特性：
     * - 异步发送，不阻塞主线程
     * - 自动批量处理
     * - 成功/失败统计
     */

    public CompletableFuture<Void> sendMessage(List<NormalFieldsDTO> normalFieldsDTOList) {
        // A null or empty list returns an already completed future, so no task is scheduled and no
        // flush happens.
        if (normalFieldsDTOList == null || normalFieldsDTOList.isEmpty()) {
            return CompletableFuture.completedFuture(null);
        }

        // With no executor given, the task runs on the common ForkJoinPool, so the caller returns
        // at once and learns the outcome only through the future.
        return CompletableFuture.runAsync(() -> {
            // 本次调用的失败数
            AtomicLong failedCount = new AtomicLong(0);
            try {
                // 直接转换为Kafka消息格式并异步发送
                normalFieldsDTOList.forEach(normalFieldsDTO -> {
                    // The record has no key, so the Integer key serializer gets no value to
                    // serialize and the partitioner alone picks the partition.
                    String value = JSONObject.toJSONString(normalFieldsDTO);
                    ProducerRecord<Integer, String> record = new ProducerRecord<>(topic,value);
                    // 异步发送消息
                    producer.send(record, (metadata, exception) -> {
                        // The callback runs on the producer's I/O thread after the retries, so it
                        // only updates counters and logs.
                        if (exception == null) {
                            successCount.incrementAndGet();
                            if (log.isDebugEnabled()) {
                                log.debug("Kafka sent - offset:{}, partition:{}",
                                        metadata.offset(), metadata.partition());
                            }
                        } else {
                            errorCount.incrementAndGet();
                            // failedCount counts only this call's failures, while errorCount
                            // counts failures from every call on this producer.
                            failedCount.incrementAndGet();
                            log.error("Kafka send failed: {}", exception.getMessage());
                        }
                    });
                });

                // 强制刷新，确保消息发送
                producer.flush();

                // The logged success and failure figures are lifetime totals, not this batch's.
                // For example, after a batch of 3 with 1 failure and then a batch of 2 with none,
                // the second log reads 2 messages, success 4, failure 1.
                log.info("批量发送完成: {} 条消息, 成功: {}, 失败: {}",
                        normalFieldsDTOList.size(), successCount.get(), errorCount.get());
                // flush returns after every callback has run, so failedCount is final here.
                if (failedCount.get() > 0) {
                    // This exception is caught just below, so the future fails with a
                    // RuntimeException whose cause is this one.
                    throw new IllegalStateException("本次发送失败 " + failedCount.get() + " 条消息");
                }

            } catch (Exception e) {
                // An exception thrown directly by send also ends up here, which stops sending the
                // rest of the list.
                log.error("批量发送异常: {}", e.getMessage(), e);
                // Rethrowing completes the returned future exceptionally, so callers see the
                // failure, a failed send among them, when they join or get it.
                throw new RuntimeException(e);
            }
        });
    }


    /**
     * 方法名：getStats
     * 功能描述：获取发送统计信息
     */
    public String getStats() {
        // The counters are never reset, and concurrent sendMessage calls all add to the same
        // totals.
        return String.format("成功: %d, 失败: %d", successCount.get(), errorCount.get());
    }

    /**
     * 方法名：close
     * 功能描述：关闭生产者，释放资源
     * 
     * 注意事项：
     * - 应在应用关闭时调用
     * - 会等待所有未完成的异步发送完成
     */
    public void close() {
        // After this, any later sendMessage fails its future, because send on a closed
        // KafkaProducer throws.
        if (producer != null) {
            producer.close();
        }
    }
}
