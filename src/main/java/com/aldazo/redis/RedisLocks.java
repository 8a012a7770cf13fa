/*
 * Implements a Redis lock whose stored value is its expiry in milliseconds: tryLock claims a free
 * key with setnx or takes over an expired one with getSet, returning that expiry as the holder's
 * token or 0 on failure, and unLock deletes the key only for the matching token.
 */
package com.aldazo.redis;

import com.aldazo.lang.utils.Strings;

import redis.clients.jedis.Jedis;

/**
 * redis实现分布式锁
 */
public class RedisLocks {

    private final Jedis jedis;

    private static final long EXPIRED = 5 * 1000;

    public RedisLocks(Jedis jedis) {
        this.jedis = jedis;
    }

    /**
     * 获取Redis分布式锁
     *
     * @param lock 需要获取的锁
     * @return 获取的锁的键值
     */
    public long tryLock(String lock) {
        return tryLock(lock, EXPIRED);
    }

    public long tryLock(String lock, long expired) {
        try {
            // 获取时间戳
            long lockValue = System.currentTimeMillis() + expired;
            // 判断锁是否存在
            Long setResult = jedis.setnx(lock, String.valueOf(lockValue));
            // 存在情况，如果返回信息为0，说明已经有锁
            if (setResult == 1) {
                return lockValue;
            }
            // 如果锁存在，获取锁的过期时间
            long oldLockValue = Long.parseLong(jedis.get(lock));
            // A stored expiry at or after now means the holder is still live; for example, an
            // expiry 1000 ms ahead of now returns 0.
            if (oldLockValue >= System.currentTimeMillis()) {
                // 过期时间不小于当前时间, 说明锁未过期
                return 0;
            }
            // 锁已过期, 获取上一个锁的过期时间，并设置现在锁的过期时间
            String getOldLockValue = jedis.getSet(lock, String.valueOf(lockValue));
            // getSet返回的旧值与之前读取的过期时间一致 -> 获取锁成功
            if (Strings.isBlank(getOldLockValue) || !Long.valueOf(getOldLockValue).equals(oldLockValue)) {
                // A differing or blank value from getSet means another client took over the
                // expired lock between the get and the getSet.
                return 0;
            }
            // 返回当前锁
            return lockValue;
        } catch (Exception e) {
            // Any Redis or parse failure counts as not acquired, including a key deleted between
            // setnx and get, where parseLong throws on null.
            return 0;
        }
    }

    /**
     * 释放指定锁
     *
     * @param lockName  锁的key
     * @param lockValue 锁的值
     */
    public void unLock(String lockName, Long lockValue) {
        try {
            String currentLockValue = jedis.get(lockName);
            if (!Strings.isBlank(currentLockValue)) {
                if (lockValue.equals(Long.valueOf(currentLockValue))) {
                    // The script repeats the comparison inside Redis, so the key is deleted only
                    // if it still holds this value when the delete runs.
                    jedis.eval("if redis.call('get', KEYS[1]) == ARGV[1] then redis.call('del', KEYS[1]) end",
                            1, lockName, currentLockValue);
                }
            }
        } catch (Exception ignored) {
        }
    }
}
