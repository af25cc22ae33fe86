/*
 * Reads the index value through a long-lived MemcachedClient supplied from outside, so no
 * connection is opened per fetch. Checked client exceptions are rethrown unchecked. The client
 * must be set before get is called.
 */
package com.quararex.cache.client.zmemcached.index;

import net.rubyeye.xmemcached.MemcachedClient;

import org.apache.commons.lang.UnhandledException;

public class KeepAliveXmemcachedIndexFetcher implements IndexFetcher {
    private MemcachedClient memcachedClient;

    @Override
    public String get(String indexKey) {
        try {
            return memcachedClient.get(indexKey);
        } catch (Exception e) {
            throw new UnhandledException(e);
        }
    }

    /**
     * @param memcachedClient the memcachedClient to set
     */
    public void setMemcachedClient(MemcachedClient memcachedClient) {
        this.memcachedClient = memcachedClient;
    }

}
