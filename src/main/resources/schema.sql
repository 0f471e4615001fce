CREATE SCHEMA IF NOT EXISTS calnonix;

CREATE TABLE IF NOT EXISTS calnonix.key_value_store (
    key VARCHAR(255) PRIMARY KEY,
    value TEXT,
    expiry_epoch_millis BIGINT NOT NULL
);
