package io.gitee.idafu.wechat.miniapp.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * 内存令牌缓存
 */
public class TokenCacheService {

    private final Map<String, CacheEntry> cache = new ConcurrentHashMap<>();

    /**
     * 获取缓存值
     * @param key 键
     * @return 值，不存在或已过期时为null
     */
    public String get(String key) {
        CacheEntry entry = cache.get(key);
        if (entry == null) {
            return null;
        }
        if (System.currentTimeMillis() >= entry.expireAt()) {
            // Removes only this expired entry, not one another thread has put since.
            cache.remove(key, entry);
            return null;
        }
        return entry.value();
    }

    /**
     * 写入缓存值
     * @param key 键
     * @param value 值
     * @param timeout 有效时长
     * @param unit 时长单位
     */
    public void put(String key, String value, long timeout, TimeUnit unit) {
        cache.put(key, new CacheEntry(value, System.currentTimeMillis() + unit.toMillis(timeout)));
    }

    /**
     * 删除缓存值
     * @param key 键
     */
    public void delete(String key) {
        cache.remove(key);
    }

    private record CacheEntry(String value, long expireAt) {
    }
}
