/*
 * Command-line load tool that reads the kafka section of a YAML file, given as the only argument,
 * into a KafkaConfig. It builds messageArraySize strings of sendSize megabytes each and hands them
 * to a Producer thread for sending.
 */
package com.daltaria.send.kafka;

import com.alibaba.fastjson.JSON;
import com.daltaria.common.utils.YamlUtil;
import com.daltaria.send.kafka.component.SendKafkaComponent;
import com.daltaria.send.kafka.kafka.Producer;
import com.daltaria.send.kafka.model.KafkaConfig;

import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class SendKafkaApplication {

   /**
    * The map is turned into JSON and parsed back so that fastjson binds its keys onto KafkaConfig
    * fields by name.
    */
   public KafkaConfig seekKafkaYml(String filePath){
      Map<String, Object> map = YamlUtil.getResMap(filePath, "kafka");
      return JSON.parseObject( JSON.toJSONString(map), KafkaConfig.class);
   }

   public static void main( String[] args ){
      // Any argument count other than one logs the expected usage and returns without sending
      // anything.
      if (args.length!=1){
         log.error("启动参数错误:{},请输入正确参数格式！", args);
         log.error("参考如下: {}", "【java -jar **.jar /opt/app/application-kafka.yml】");
         return;
      }
      KafkaConfig kafkaConfig = new SendKafkaApplication().seekKafkaYml(args[0]);
      List<String> valueList = SendKafkaComponent.seekData(kafkaConfig.getSendSize(), kafkaConfig.getMessageArraySize());

      // start runs the send loop on a separate non-daemon thread, so main goes on while sending
      // continues, and the JVM stays up until that thread ends.
      new Producer(valueList, kafkaConfig).start();

      System.out.println(kafkaConfig.getServers().getBytes().length);
   }

}
