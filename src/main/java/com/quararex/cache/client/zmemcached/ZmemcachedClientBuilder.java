/*
 * Builds a client in the xmemcached builder style. It first creates a backend MemcachedClient,
 * then passes it to the configured factory, which wraps it and attaches the periodic server-list
 * watcher. The factory must be set before build is called.
 */
package com.quararex.cache.client.zmemcached;

import net.rubyeye.xmemcached.MemcachedClient;
import net.rubyeye.xmemcached.MemcachedClientBuilder;
import net.rubyeye.xmemcached.XMemcachedClient;

/**
 * 兼容原xmemcached 的client创建风格
 */
public class ZmemcachedClientBuilder {
    private ZmemcachedClientFactory zmemcachedClientFactory;
    private MemcachedClientBuilder backendMemcachedClientBuilder;

    public MemcachedClient build() throws Exception {
        // Without a backend builder, a default XMemcachedClient is created with no servers, so its
        // servers come only from the watcher's index updates.
        return zmemcachedClientFactory.createZmemcachedClient
                (backendMemcachedClientBuilder != null ?
                        backendMemcachedClientBuilder.build() :
                        new XMemcachedClient());
    }

    public void setZmemcachedClientFactory(ZmemcachedClientFactory zmemcachedClientFactory) {
        this.zmemcachedClientFactory = zmemcachedClientFactory;
    }

    public void setBackendMemcachedClientBuilder(MemcachedClientBuilder backendMemcachedClientBuilder) {
        this.backendMemcachedClientBuilder = backendMemcachedClientBuilder;
    }
}
