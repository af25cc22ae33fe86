package com.quararex.cache.client.zmemcached;

import java.io.IOException;
import java.util.Timer;

import lombok.experimental.Delegate;
import net.rubyeye.xmemcached.MemcachedClient;

/**
 * The client handed out by the factory: every call goes to the backend client, whose servers the
 * Watcher on the Timer keeps in step with the index.
 */
public class ZmemcachedClient implements MemcachedClient {
    // Lombok writes a delegate for each method of MemcachedClient that this class does not declare.
    @Delegate
    private final MemcachedClient backEndMemcachedClient;
    private final Timer timer;

    /**
     * @param backEndMemcachedClient the client that serves every call
     * @param timer the Timer that runs the Watcher of backEndMemcachedClient
     */
    public ZmemcachedClient(MemcachedClient backEndMemcachedClient, Timer timer) {
        this.backEndMemcachedClient = backEndMemcachedClient;
        this.timer = timer;
    }

    /**
     * Cancels the Timer, so the refreshes stop, then shuts the backend client down.
     */
    @Override
    public void shutdown() throws IOException {
        timer.cancel();
        backEndMemcachedClient.shutdown();
    }
}
