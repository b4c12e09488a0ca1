package com.daltaria.disorder.component;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * Records already sent, kept in the table dedup_record (schema.sql) of the MySQL-protocol database.
 */
@Slf4j
@Service
public class DatabaseDeduplicationService {

    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * One sent row: its id and time in the table of a database on a server.
     */
    public static class RecordKey {

        private final Long id;
        private final long timeMillis;
        private final String tableName;
        private final String url;
        private final String database;

        public RecordKey(Long id, long timeMillis, String tableName, String url, String database) {
            this.id = id;
            this.timeMillis = timeMillis;
            this.tableName = tableName;
            this.url = url;
            this.database = database;
        }

        public String toKey() {
            return String.format("%s|%s|%s|%d|%d", url, database, tableName, id, timeMillis);
        }
    }

    /**
     * The keys among these that are already stored.
     */
    public Set<String> getProcessedRecords(List<RecordKey> recordKeys) {
        if (recordKeys.isEmpty()) {
            return Collections.emptySet();
        }
        List<String> keys = recordKeys.stream().map(RecordKey::toKey).collect(Collectors.toList());
        String placeholders = String.join(",", Collections.nCopies(keys.size(), "?"));
        return new HashSet<>(jdbcTemplate.queryForList(
                "SELECT record_key FROM dedup_record WHERE record_key IN (" + placeholders + ")", String.class, keys.toArray()));
    }

    /**
     * Stores the keys, skipping those already stored; returns how many were stored.
     */
    public int batchInsertRecords(List<RecordKey> recordKeys) {
        List<Object[]> args = recordKeys.stream().map(key -> new Object[]{key.toKey()}).collect(Collectors.toList());
        int[] counts = jdbcTemplate.batchUpdate("INSERT IGNORE INTO dedup_record (record_key, created_at) VALUES (?, NOW())", args);
        int inserted = 0;
        for (int count : counts) {
            inserted += count > 0 ? 1 : 0;
        }
        return inserted;
    }

    /**
     * Deletes the records stored more than retentionDays days ago; returns how many.
     */
    public int cleanupOldRecords(int retentionDays) {
        return jdbcTemplate.update("DELETE FROM dedup_record WHERE created_at < DATE_SUB(NOW(), INTERVAL ? DAY)", retentionDays);
    }

    public String getStats() {
        try {
            Integer count = jdbcTemplate.queryForObject("SELECT COUNT(*) FROM dedup_record", Integer.class);
            return String.format("数据库去重记录数量: %d", count);
        } catch (Exception e) {
            log.warn("获取去重记录数量失败: {}", e.getMessage());
            return "数据库去重记录数量: 未知";
        }
    }
}
