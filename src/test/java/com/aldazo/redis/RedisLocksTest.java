/*
 * Checks RedisLocks against a live local Redis: tryLock yields the stored expiry timestamp in
 * milliseconds or 0 when refused, a past timestamp is taken over, and unLock removes the key only
 * for the matching value. Each test gets its own connection, and clear deletes the key and closes
 * that connection afterwards.
 */
package com.aldazo.redis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import redis.clients.jedis.Jedis;

/**
 * Runs RedisLocks against a Redis server on localhost:6379.
 */
public class RedisLocksTest {

    private static final String LOCK = "redis-locks-test";

    private final Jedis jedis = new Jedis("localhost", 6379);

    private final RedisLocks locks = new RedisLocks(jedis);

    @After
    public void clear() {
        jedis.del(LOCK);
        jedis.close();
    }

    private void assertAbout(long expected, long actual) {
        // Allows one second of slack, since the expected time is read after the call.
        assertTrue(actual + " vs " + expected, Math.abs(actual - expected) < 1000);
    }

    @Test
    public void acquireStoresExpiryAndRefusesWhileHeld() {
        long value = locks.tryLock(LOCK);
        assertAbout(System.currentTimeMillis() + 5000, value);
        assertEquals(String.valueOf(value), jedis.get(LOCK));
        assertEquals(0, locks.tryLock(LOCK));
        jedis.del(LOCK);
        assertAbout(System.currentTimeMillis() + 60000, locks.tryLock(LOCK, 60000));
    }

    @Test
    public void takeOverExpiredLock() {
        // Stores an expiry one millisecond in the past, so the lock counts as expired.
        jedis.set(LOCK, String.valueOf(System.currentTimeMillis() - 1));
        long value = locks.tryLock(LOCK);
        assertAbout(System.currentTimeMillis() + 5000, value);
        assertEquals(String.valueOf(value), jedis.get(LOCK));
    }

    @Test
    public void releaseOnlyWithOwnValue() {
        long value = locks.tryLock(LOCK);
        locks.unLock(LOCK, value + 1);
        assertEquals(String.valueOf(value), jedis.get(LOCK));
        // Overwrites the key right after it is read, so another owner appears between the check
        // and the delete.
        Jedis racing = new Jedis("localhost", 6379) {
            @Override
            public String get(String key) {
                String read = super.get(key);
                jedis.set(key, "1");
                return read;
            }
        };
        new RedisLocks(racing).unLock(LOCK, value);
        racing.close();
        // The overwritten value survives, so unLock did not delete a lock it no longer held.
        assertEquals("1", jedis.get(LOCK));
        locks.unLock(LOCK, 1L);
        assertEquals(null, jedis.get(LOCK));
        assertNotEquals(0, locks.tryLock(LOCK));
    }

    @Test
    public void nonNumericValueGivesZero() {
        jedis.set(LOCK, "held");
        assertEquals(0, locks.tryLock(LOCK));
    }
}
