CREATE TABLE IF NOT EXISTS dedup_record (
    record_key VARCHAR(512) NOT NULL PRIMARY KEY,
    created_at DATETIME NOT NULL,
    INDEX idx_dedup_record_created_at (created_at)
);
