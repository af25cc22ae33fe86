package com.quararex.cache.client.zmemcached.index;

/**
 * return content for indexKey, delimeter need trimed.
 *
 */
public interface IndexFetcher {
    /**
     * Failures surface as unchecked exceptions. An empty result means the key holds no data.
     */
    String get(String indexKey);
}
