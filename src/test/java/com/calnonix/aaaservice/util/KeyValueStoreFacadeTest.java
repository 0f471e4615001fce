/*
 * Checks KeyValueStoreFacade against its table calnonix.key_value_store. A second put on a key
 * replaces the value and remove deletes it. An entry whose lifetime has passed reads as null and
 * leaves no row behind.
 */
package com.calnonix.aaaservice.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

@SpringBootTest
class KeyValueStoreFacadeTest {
    @Autowired
    private KeyValueStoreFacade keyValueStore;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Test
    void putReplacesGetReadsAndRemoveDeletes() {
        String key = UUID.randomUUID().toString();
        keyValueStore.put(key, "first", 60);
        keyValueStore.put(key, "second", 60);
        assertEquals("second", keyValueStore.get(key));

        keyValueStore.remove(key);
        assertNull(keyValueStore.get(key));
    }

    @Test
    void expiredKeyReadsAsNullAndItsRowIsGone() {
        String key = UUID.randomUUID().toString();
        // A negative lifetime makes the entry already expired when written, as the assertions
        // below rely on.
        keyValueStore.put(key, "stale", -1);

        assertNull(keyValueStore.get(key));
        // Counts rows with plain JDBC, bypassing the facade, to show the expired row is gone and
        // not merely hidden.
        assertEquals(0, jdbcTemplate.queryForObject(
                "SELECT count(*) FROM calnonix.key_value_store WHERE key = ?", Integer.class, key));
    }
}
