/*
 * Exercises the admin application over HTTP on a random port: it registers an instance by POST to
 * /instances, then finds it by name in /applications with a status set. A registration without a
 * name must get an error status.
 */
package com.daltaria;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

import java.util.List;
import java.util.Map;

import static org.assertj.core.api.Assertions.assertThat;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ZorkMonitorAdminApplicationTest {

    @Autowired
    private TestRestTemplate rest;

    @Test
    void registeredInstanceIsListedAndNamelessOneRefused() {
        // A valid registration needs a name and a healthUrl; the reply is 201 Created with the new
        // id in its body.
        ResponseEntity<Map> created = rest.postForEntity("/instances",
                Map.of("name", "commission", "healthUrl", "http://localhost:1/actuator/health"), Map.class);
        assertThat(created.getStatusCode()).isEqualTo(HttpStatus.CREATED);
        assertThat(created.getBody()).containsKey("id");

        List<Map<String, Object>> applications = rest.getForObject("/applications", List.class);
        assertThat(applications).anySatisfy(app -> {
            assertThat(app.get("name")).isEqualTo("commission");
            // Only the presence of a status is checked, not its value, since the health url at
            // port 1 may not answer.
            assertThat(app.get("status")).isNotNull();
        });

        ResponseEntity<String> refused = rest.postForEntity("/instances",
                Map.of("healthUrl", "http://localhost:1/actuator/health"), String.class);
        // Any 4xx or 5xx reply passes, so the test does not fix which error status a nameless
        // registration gets.
        assertThat(refused.getStatusCode().isError()).isTrue();
    }
}
