/*
 * Stores string values with an absolute expiry time in a database table through Spring's
 * JdbcTemplate. Writes upsert, and reads discard stale rows lazily, so an expired row stays in the
 * table until get meets it or remove is called.
 */
package com.calnonix.aaaservice.util;

import java.sql.ResultSet;
import java.time.Instant;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

@Component
public class KeyValueStoreFacade {
    @Autowired
    private JdbcTemplate jdbcTemplate;

    // Store a key-value pair with a specified TTL in seconds
    public void put(String key, String value, long ttlSeconds) {
        // Expiry is absolute wall-clock time: a ttlSeconds of 60 at now=1,000,000 gives 1,060,000.
        long expiryEpochMillis = Instant.now().toEpochMilli() + (ttlSeconds * 1000);
        // ON CONFLICT makes a repeated key overwrite both value and expiry, so a put also renews
        // the TTL.
        String sql = "INSERT INTO calnonix.key_value_store (key, value, expiry_epoch_millis) VALUES (?, ?, ?) " +
                "ON CONFLICT (key) DO UPDATE SET value = EXCLUDED.value, expiry_epoch_millis = EXCLUDED.expiry_epoch_millis";
        jdbcTemplate.update(sql, key, value, expiryEpochMillis);
    }

    // Retrieve the value by key if it hasn't expired
    public String get(String key) {
        String sql = "SELECT value, expiry_epoch_millis FROM calnonix.key_value_store WHERE key = ?";
        try {
            // A missing row makes queryForObject throw EmptyResultDataAccessException, which is
            // caught below.
            return jdbcTemplate.queryForObject(sql, (ResultSet rs, int rowNum) -> {
                long expiryEpochMillis = rs.getLong("expiry_epoch_millis");
                // A strict comparison keeps a row readable during its exact expiry millisecond.
                if (Instant.now().toEpochMilli() > expiryEpochMillis) {
                    remove(key); // Remove expired key
                    return null;
                }
                return rs.getString("value");
            }, key);
        } catch (EmptyResultDataAccessException e) {
            return null; // Key not found
        }
    }

    // Remove a key explicitly
    public void remove(String key) {
        String sql = "DELETE FROM calnonix.key_value_store WHERE key = ?";
        jdbcTemplate.update(sql, key);
    }
}
