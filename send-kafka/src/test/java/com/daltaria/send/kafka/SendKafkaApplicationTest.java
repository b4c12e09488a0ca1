/*
 * Runs the sender's main method against a broker on localhost:9092 with a YAML file written to a
 * temp directory, waits for the sender threads, then checks the records on the topic or the
 * captured log. One test uses a fresh topic and reads back three 1 MiB records; another uses an
 * invalid topic name and expects three failure logs; the last checks that the usage line is
 * printed for a wrong argument count.
 */
package com.daltaria.send.kafka;

import com.daltaria.send.kafka.kafka.Producer;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.serialization.IntegerDeserializer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.assertj.core.api.Assertions.assertThat;

@ExtendWith(OutputCaptureExtension.class)
class SendKafkaApplicationTest {

    private static void send(Path dir, String topic) throws Exception {
        // The YAML sets sendSize 1 and messageArraySize 3, so three messages of 1 MiB each are
        // expected.
        Path yml = Files.writeString(dir.resolve("application-kafka.yml"), "kafka:\n  servers: localhost:9092\n  topic: \""
                + topic + "\"\n  sendSize: 1\n  messageArraySize: 3\n");

        SendKafkaApplication.main(new String[]{yml.toString()});
        // main starts the sending on Producer threads, so every such thread is joined; otherwise
        // the assertions would run before the sends finish and are logged.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof Producer) {
                thread.join();
            }
        }
    }

    @Test
    void sendsEveryMessageOfTheConfiguredSize(@TempDir Path dir, CapturedOutput output) throws Exception {
        // A nanoTime-based topic, also used as the consumer group, keeps records from earlier runs
        // out of the count.
        String topic = "send-kafka-test-" + System.nanoTime();
        send(dir, topic);

        List<ConsumerRecord<Integer, String>> records = new ArrayList<>();
        try (KafkaConsumer<Integer, String> consumer = new KafkaConsumer<>(Map.of("bootstrap.servers", "localhost:9092",
                "group.id", topic, "auto.offset.reset", "earliest"), new IntegerDeserializer(), new StringDeserializer())) {
            consumer.subscribe(List.of(topic));
            // Polls for at most 30 one-second rounds and stops once three records have arrived.
            for (int i = 0; i < 30 && records.size() < 3; i++) {
                consumer.poll(Duration.ofSeconds(1)).forEach(records::add);
            }
        }
        assertThat(records).hasSize(3).allSatisfy(record -> {
            // Every record carries key 3, the fixed key the producer passes for each message.
            assertThat(record.key()).isEqualTo(3);
            // 1048576 characters of a is 1 MiB for sendSize 1; the log turns 1048576 bytes into 1M
            // by integer division by 1024 times 1024.
            assertThat(record.value()).hasSize(1048576).matches("a+");
        });
        assertThat(output).contains("Size大小:  1M");
    }

    @Test
    void aMessageTheBrokerRefusesIsLoggedAsFailedNotAsSent(@TempDir Path dir, CapturedOutput output) throws Exception {
        send(dir, "not a valid topic!");

        // Splitting on the failure text gives four pieces, which means three failures logged, one
        // per message.
        assertThat(output.toString().split("发送消息至Kafka失败")).hasSize(4);
        assertThat(output).doesNotContain("Size大小");
    }

    @Test
    void logsTheUsageForNoArgumentOrTwo(CapturedOutput output) {
        SendKafkaApplication.main(new String[0]);
        SendKafkaApplication.main(new String[]{"a.yml", "b.yml"});
        // Three pieces after the split means the usage line was printed twice, once for no
        // argument and once for two.
        assertThat(output.toString().split("java -jar \\*\\*.jar /opt/app/application-kafka.yml")).hasSize(3);
    }
}
