/*
 * Reads the index value by building a short-lived client for each call, pointing it at the index
 * server, and shutting it down afterwards. Every fetch therefore pays the cost of setting up a
 * connection.
 */
package com.quararex.cache.client.zmemcached.index;

import java.io.IOException;
import java.net.InetSocketAddress;

import net.rubyeye.xmemcached.MemcachedClient;
import net.rubyeye.xmemcached.MemcachedClientBuilder;

import org.apache.commons.lang.UnhandledException;

/**
 * raw operate memcached could be slower then direct retrive index server.
 * 原生操作对于XmemcachedIndexFetcher而言，主要的消耗在于创建连接(client,or socket)
 *
 */
@Deprecated
public class XmemcachedIndexFetcher implements IndexFetcher {
    private MemcachedClientBuilder indexMemcachedClientBuilder;
    private InetSocketAddress indexServer;

    public XmemcachedIndexFetcher() {
    }

    public XmemcachedIndexFetcher(MemcachedClientBuilder indexMemcachedClientBuilder, InetSocketAddress indexServer) {
        this.indexMemcachedClientBuilder = indexMemcachedClientBuilder;
        this.indexServer = indexServer;
    }

    @Override
    public String get(String indexKey) {
        MemcachedClient mc = null;
        try {
            mc = indexMemcachedClientBuilder.build();
            mc.addServer(indexServer);
            // The stored value is cast to String, so the index entry must hold a string. Commas
            // are turned into spaces: for example, h1:11211,h2:11211 becomes h1:11211 h2:11211,
            // the same space-separated form ServerChange uses.
            return ((String) mc.get(indexKey)).replace(',', ' ');
        } catch (Exception e) {
            throw new UnhandledException(e);
        } finally {
            // Shutdown runs in finally so the per-call client is released on both success and
            // failure. mc stays null if build itself threw.
            try {
                if (mc != null) {
                    mc.shutdown();
                }
            } catch (IOException e) {
                throw new UnhandledException(e);
            }
        }
    }

    /**
     * @param indexMemcachedClientBuilder the indexMemcachedClientBuilder to set
     */
    public void setIndexMemcachedClientBuilder(MemcachedClientBuilder indexMemcachedClientBuilder) {
        this.indexMemcachedClientBuilder = indexMemcachedClientBuilder;
    }

    /**
     * @param indexServer the indexServer to set
     */
    public void setIndexServer(InetSocketAddress indexServer) {
        this.indexServer = indexServer;
    }
}
