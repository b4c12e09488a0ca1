/*
 * Builds the payloads for the load test: a list of identical strings made only of the letter a.
 */
package com.daltaria.send.kafka.component;

import com.daltaria.send.kafka.model.KafkaConfig;

import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.kafka.clients.producer.KafkaProducer;

@Slf4j
public class  SendKafkaComponent {

   private static KafkaProducer<Integer, String> producer;

   public static void invoke(String value, KafkaConfig kafkaConfig){
   }

   /**
    * Each string has sendSize*1024*1024 characters, so sendSize 2 gives 2097152 characters; the
    * product is computed in int, so sendSize 2048 wraps negative and yields empty strings.
    */
   public static List<String> seekData(Integer sendSize, Integer messageArraySize){
      List<String> valueList = new ArrayList<>();
      for (int k =0 ; k< messageArraySize; k++){
         StringBuilder builder = new StringBuilder();
         for (int i = 0 ; i< sendSize*1024*1024; i++){
            builder.append("a");
         }
         valueList.add(builder.toString());
      }
      return valueList;
   }
}
