/*
 * Buffers NormalFieldsDTO records in a lock-free queue and sends them to Kafka in batches through
 * one Producer built at startup from the injected servers and topic. addData flushes once the
 * buffer holds batchSize records or batchTimeoutMs has passed since the last successful send, and
 * scheduleFlush applies the same timeout check on a timer. A compare-and-set flag lets only one
 * thread at a time drain up to batchSize records. The asynchronous send callback then updates the
 * counters and lastSendTime, or puts part of a failed batch back. On shutdown the buffer is
 * flushed a few times before the producer is closed.
 */
package com.daltaria.disorder.component;

import com.daltaria.common.dto.NormalFieldsDTO;
import com.daltaria.disorder.kafka.KafkaSendDTO;
import com.daltaria.disorder.kafka.Producer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class BatchKafkaSender {


    @Value("${spring.kafka.bootstrap-servers}")
    private String bootstrapServers;

    @Value("${spring.kafka.producer.topic}")
    private String topic;

    /**
     * Both the buffer size that triggers a flush and the most records one flush takes.
     */
    @Value("${batch.size:1000}")
    private int batchSize;

    /**
     * Also the scheduleFlush period, through the same property.
     */
    @Value("${batch.timeout:2000}")
    private long batchTimeoutMs;

    private final ConcurrentLinkedQueue<NormalFieldsDTO> buffer = new ConcurrentLinkedQueue<>();
    /**
     * Held only while records are taken from the queue and the send is submitted, not until the
     * send completes, so several batches can be in flight at once.
     */
    private final AtomicBoolean isSending = new AtomicBoolean(false);
    private Producer producer;
    private final AtomicLong totalSent = new AtomicLong(0);
    private final AtomicLong totalBatches = new AtomicLong(0);
    /**
     * Set at construction and moved only by a successful send. After failures the timeout
     * condition therefore stays true, and every add tries to flush.
     */
    private volatile long lastSendTime = System.currentTimeMillis();

    @PostConstruct
    public void init() {
        // 预先创建Producer
        KafkaSendDTO kafkaSendDTO = new KafkaSendDTO();
        kafkaSendDTO.setBootstrapServers(bootstrapServers);
        kafkaSendDTO.setTopic(topic);
        this.producer = new Producer(kafkaSendDTO);
        log.info("BatchKafkaSender 初始化完成，批次大小: {}, 超时: {}ms",
                batchSize, batchTimeoutMs);
    }

    /*------------------------------------------
    数据写入缓冲区，满足批次大小或超时条件时触发刷新
    -------------------------------------------*/
    public void addData(List<NormalFieldsDTO> data) {
        if (data == null || data.isEmpty()) {
            return;
        }
        data.forEach(buffer::offer);
        log.debug("添加 {} 条数据到缓冲区，当前大小: {}", data.size(), buffer.size());
        tryFlushIfNeeded();
    }

    public void addData(NormalFieldsDTO data) {
        if (data == null) {
            return;
        }
        buffer.offer(data);
        tryFlushIfNeeded();
    }


    private void tryFlushIfNeeded() {
        int currentSize = buffer.size();
        long timeSinceLastSend = System.currentTimeMillis() - lastSendTime;

        // With the defaults, 1000 queued flushes for batch size, 5 queued after 2500 ms without a
        // success flushes for timeout, and 5 queued after 1500 ms waits.
        if (currentSize >= batchSize ||
                (currentSize > 0 && timeSinceLastSend > batchTimeoutMs)) {

            flushBuffer(currentSize >= batchSize ?
                    "达到批次大小" : "超时刷新");
        }
    }

    /*------------------------------------------
     批量发送核心逻辑
     -------------------------------------------*/
    public void flushBuffer(String reason) {
        if (buffer.isEmpty()) {
            return;
        }

        // CAS更新，确保只有一个线程在执行刷新
        if (!isSending.compareAndSet(false, true)) {
            return;
        }

        try {
            // 批量收集数据
            List<NormalFieldsDTO> toSend = new ArrayList<>();
            // Takes at most batchSize records, so 2500 queued with batchSize 1000 sends 1000 and
            // leaves 1500 for later triggers. The null check covers the queue being emptied
            // meanwhile, for example by clearBuffer.
            for (int i = 0; i < batchSize && !buffer.isEmpty(); i++) {
                NormalFieldsDTO data = buffer.poll();
                if (data != null) {
                    toSend.add(data);
                }
            }

            if (!toSend.isEmpty()) {
                sendBatch(toSend, reason);
            }
        } finally {
            isSending.set(false);
        }
    }

    private void sendBatch(List<NormalFieldsDTO> batch, String reason) {
        if (batch.isEmpty()) {
            return;
        }

        long startTime = System.currentTimeMillis();

        try {
            producer.sendMessage(batch).whenComplete((recordMetadata, throwable) -> {
                if (throwable != null) {
                    log.error("异步发送失败: {}", throwable.getMessage());
                    // 重试逻辑：优先重试，但有最大重试限制
                    int retryCount = 0;
                    for (NormalFieldsDTO data : batch) {
                        // The first half of the batch (integer division) goes back to the tail of
                        // the queue, behind newer data, and the rest is dropped. A batch of 7
                        // requeues 3 and drops 4.
                        if (retryCount++ < batch.size() / 2) { // 最多重试一半
                            buffer.offer(data);
                        } else {
                            // 放弃剩余数据
                            log.warn("放弃重试数据，避免积压");
                            break;
                        }
                    }
                    // A failed batch adds nothing to the counters and leaves lastSendTime
                    // unchanged.
                    return;
                }
                long newTotal = totalSent.addAndGet(batch.size());
                totalBatches.incrementAndGet();
                lastSendTime = System.currentTimeMillis();
                long duration = System.currentTimeMillis() - startTime;
                log.info("异步发送成功 - 原因: {}, 数据量: {}, 耗时: {}ms, 总计: {}",
                        reason, batch.size(), duration, newTotal);
            });
            log.debug("异步发送已提交 - 数据量: {}", batch.size());
        } catch (Exception e) {
            log.error("批量发送失败 - 数据量: {}, 错误: {}",
                    batch.size(), e.getMessage(), e);
            // 失败重试：最多放回10条到缓冲区
            int retryCount = 0;
            for (NormalFieldsDTO data : batch) {
                // A synchronous failure requeues only the first 10 records of the batch; with 1000
                // records, 990 are dropped.
                if (retryCount++ < 10) { // 避免无限重试
                    buffer.offer(data);
                }
            }
        }
    }

    /*------------------------------------------
     定时刷新缓冲区
     -------------------------------------------*/
    @Scheduled(fixedDelayString = "${batch.timeout:2000}")
    public void scheduleFlush() {
        if (!buffer.isEmpty()) {
            long timeSinceLastSend = System.currentTimeMillis() - lastSendTime;
            if (timeSinceLastSend > batchTimeoutMs) {
                flushBuffer("定时刷新");
            }
        }
    }

    /*------------------------------------------
     监控统计
     -------------------------------------------*/
    @Scheduled(fixedDelay = 60000)
    public void logStats() {
        long sent = totalSent.get();
        long batches = totalBatches.get();
        if (sent > 0) {
            // The two counters are read separately, so batches is checked for zero. 2500 sent over
            // 3 batches logs 833.3.
            double avgBatchSize = batches > 0 ? (double) sent / batches : 0;
            log.info("Kafka发送统计 - 总发送: {}, 批次数: {}, 平均批次大小: {}, 当前缓冲: {}",
                    sent, batches, String.format("%.1f", avgBatchSize), buffer.size());
        }
    }

    /*------------------------------------------
     状态信息（用于监控和调试）
     -------------------------------------------*/
    public String getBufferStatus() {
        return String.format("缓冲区: %d/%d, 已发送: %d 条 (%d 批次), Producer: %s",
                buffer.size(), batchSize, totalSent.get(), totalBatches.get(),
                producer != null ? producer.getStats() : "null");
    }

    public int getBufferSize() {
        return buffer.size();
    }

    public void clearBuffer() {
        int size = buffer.size();
        buffer.clear();
        if (size > 0) {
            log.warn("手动清空缓冲区，丢弃 {} 条数据", size);
        }
    }

    /*------------------------------------------
     应用关闭时的清理
     -------------------------------------------*/
    @PreDestroy
    public void shutdown() {
        log.info("应用关闭，刷新剩余数据...");
        // 最后尝试刷新
        int flushCount = 0;
        // At most five flushes of up to batchSize records each, so with 1000 at most 5000 records
        // leave here. An attempt skipped because another thread holds the flag still counts toward
        // the five.
        while (!buffer.isEmpty() && flushCount < 5) {
            flushBuffer("应用关闭");
            flushCount++;

            // 短暂等待确保发送完成: the send runs asynchronously, so the producer must not be closed
            // before it has gone out, even when the buffer is already empty.
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        if (producer != null) {
            producer.close();
        }
        if (!buffer.isEmpty()) {
            log.warn("应用关闭时仍有 {} 条数据未发送", buffer.size());
        }
        log.info("BatchKafkaSender关闭完成，总共发送: {} 条数据", totalSent.get());
    }
}
