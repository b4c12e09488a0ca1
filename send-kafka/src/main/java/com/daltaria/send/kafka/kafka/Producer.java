/*
 * Thread that pushes each pre-built large string to a Kafka topic as its own record. The
 * constructor configures a KafkaProducer from KafkaConfig with a 100 MB request limit. run
 * compares the list size with the configured count, sends each message asynchronously with a
 * callback that logs the result, pauses between sends, and finally closes the producer. The
 * producer belongs to this thread and is closed only at the end of run.
 */
package com.daltaria.send.kafka.kafka;

import com.daltaria.send.kafka.model.KafkaConfig;

import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.IntegerSerializer;
import org.apache.kafka.common.serialization.StringSerializer;

@Slf4j
public class Producer extends Thread {

   private final KafkaProducer<Integer, String> producer;

   private final KafkaConfig kafkaConfig;

   private final List<String> messageList;

   public Producer(List<String> messageList, KafkaConfig kafkaConfig) {
      Properties props = new Properties();
      //此处配置的是kafka的地址
      props.put("bootstrap.servers", kafkaConfig.getServers());
      //client.id相当于客户端的名字
      props.put("client.id", "producer");
      //自动提交的时间间隔
      props.put("auto.commit.interval.ms", "1000");
      //session超时的时间
      props.put("session.timeout.ms", "30000");
      //默认最大请求大小为1048576,这里按单条消息100M!
      props.put("max.request.size", "104857600");
      // Integer keys and String values match KafkaProducer<Integer, String>; StringSerializer
      // writes UTF-8, so each a is one byte on the wire.
      props.put("key.serializer", IntegerSerializer.class.getName());
      props.put("value.serializer", StringSerializer.class.getName());
      producer = new KafkaProducer<Integer, String>(props);

      this.messageList = messageList;
      this.kafkaConfig = kafkaConfig;
   }

   @Override
   public void run(){
      /**校验生成的消息组大小与配置文件发送次数是否一致*/
      if (kafkaConfig.getMessageArraySize() != messageList.size()){
         // A mismatch is only logged; the loop still sends every string in the list it was given.
         log.error("生成message信息组错误,message大小: {}; 配置文件发送信息次数为: {}", messageList.size(), kafkaConfig.getMessageArraySize());
      }

      /**需要发送MESSAGE组中循环 生成的大消息值 is value*/
      messageList.forEach(message -> {
         try {
            // The three-argument ProducerRecord constructor takes topic, key and value, so 3 is
            // the record key, not a partition; with one fixed key the default partitioner puts
            // every message on the same partition. send returns at once and the callback runs
            // later.
            this.producer.send(new ProducerRecord(this.kafkaConfig.getTopic(), 3, message),
                    (recordMetadata, e) -> {
                       if (e != null) {
                          log.error("【发送消息至Kafka失败: {}】", e.getMessage());
                          return;
                       }
                       System.out.println(recordMetadata.offset() + "->" + recordMetadata.partition());
                       // Integer division truncates, so 2097152 bytes logs as 2M and 1500000 bytes
                       // as 1M.
                       log.info("【本次发送消息至Kafka ,{} Size大小:  {}】", message.getBytes().length, message.getBytes().length / (1024 * 1024) + "M");
                    });//异步回调方式发送消息。
            // The pause spaces out the sends but does not wait for them to finish; an interrupt is
            // printed and the loop moves on to the next message.
            TimeUnit.SECONDS.sleep(2);
         }catch (InterruptedException e){
            e.printStackTrace();
         }

      });
      // close waits until every pending send has completed
      this.producer.close();
   }

}
