/*
 * Creates ZmemcachedClient instances whose backend client is kept in step with an index source.
 * For each client it builds a Watcher from the current factory settings and can run one update
 * right away. It then schedules the watcher on a new Timer: first after delaySecond, then every
 * intervalSecond. Settings are copied into the watcher at creation, so setters only affect clients
 * created afterwards.
 */
package com.quararex.cache.client.zmemcached;

import com.quararex.cache.client.zmemcached.index.IndexFetcher;

import java.io.IOException;
import java.util.Timer;
import java.util.concurrent.TimeoutException;

import net.rubyeye.xmemcached.MemcachedClient;
import net.rubyeye.xmemcached.exception.MemcachedException;

import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZmemcachedClientFactory {
    private static final Logger logger = LoggerFactory.getLogger(ZmemcachedClientFactory.class);
    private int delaySecond = 60;
    private int intervalSecond = 300;
    private String indexKey;
    private boolean updateWhenCreation = true;
    private String fallbackAddresses;
    private IndexFetcher indexFetcher;

    /**
     * Builds and configures one Watcher. When updateWhenCreation is set, it runs one synchronous
     * update so that servers are present before the client is returned. Failures of that update
     * are logged and swallowed, so creation still succeeds and the timer retries later.
     */
    private Watcher createWatcher(MemcachedClient backEndMemcachedClient)
            throws TimeoutException, InterruptedException, MemcachedException, IOException {
        Watcher watcher = new Watcher();
        watcher.setIndexKey(indexKey);
        watcher.setIndexFetcher(indexFetcher);
        watcher.setMemcachedClient(backEndMemcachedClient);
        watcher.setFallbackAddresses(fallbackAddresses);
        if (updateWhenCreation)
            try {
                watcher.update();
            } catch (Exception e) {
                logger.error("update index failure", e);
            }
        return watcher;
    }

    public Timer createTimer(MemcachedClient backEndMemcachedClient)
            throws TimeoutException, InterruptedException, MemcachedException, IOException {
        Watcher watcher = createWatcher(backEndMemcachedClient);
        // Each call makes its own Timer and therefore its own background thread, and new Timer()
        // creates a non-daemon thread.
        Timer timer = new Timer();
        // Seconds become milliseconds, computed as long. With the defaults, the first run is after
        // 60000 ms and then every 300000 ms.
        timer.schedule(watcher, delaySecond * 1000L, intervalSecond * 1000L);

        return timer;
    }

    public ZmemcachedClient createZmemcachedClient(MemcachedClient backEndMemcachedClient)
            throws TimeoutException, InterruptedException, MemcachedException, IOException {
        return new ZmemcachedClient(backEndMemcachedClient, createTimer(backEndMemcachedClient));
    }

    public int getDelay() {
        return delaySecond;
    }

    /**
     * The value is in seconds despite the name, and 0 makes the first scheduled run immediate.
     */
    public void setDelay(int delay) {
        Validate.isTrue(delay >= 0, "delay must ge 0");
        this.delaySecond = delay;
    }

    public int getInterval() {
        return intervalSecond;
    }

    public void setIntervalSecond(int intervalSecond) {
        // Timer.schedule rejects a non-positive period, so this check reports the problem when the
        // value is configured rather than at client creation.
        Validate.isTrue(intervalSecond > 0, "interval must gt 0");
        this.intervalSecond = intervalSecond;
    }

    @Deprecated
    public void setInterval(int interval) {
        // Takes the same seconds value and applies the same check as setIntervalSecond.
        this.setIntervalSecond(interval);
    }

    /**
     * @return the updateWhenCreation
     */
    public boolean isUpdateWhenCreation() {
        return updateWhenCreation;
    }

    /**
     * @param updateWhenCreation the updateWhenCreation to set
     */
    public void setUpdateWhenCreation(boolean updateWhenCreation) {
        this.updateWhenCreation = updateWhenCreation;
    }

    /**
     * @return the indexKey
     */
    public String getIndexKey() {
        return indexKey;
    }

    /**
     * @param indexKey the indexKey to set
     */
    public void setIndexKey(String indexKey) {
        // The key is passed on to Watcher.setIndexKey, which rejects empty values, so an empty key
        // fails at client creation rather than here.
        this.indexKey = indexKey;
    }

    /**
     * @return the fallbackAddresses
     */
    public String getFallbackAddresses() {
        return fallbackAddresses;
    }

    /**
     * @param fallbackAddresses The fall back address,used when fetching index server unavailable
     */
    public void setFallbackAddresses(String fallbackAddresses) {
        this.fallbackAddresses = fallbackAddresses;
    }

    /**
     * @param indexFetcher the indexFetcher to set
     */
    public void setIndexFetcher(IndexFetcher indexFetcher) {
        this.indexFetcher = indexFetcher;
    }
}
