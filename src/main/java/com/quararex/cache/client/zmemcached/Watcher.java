/*
 * Periodically reconciles a memcached client's server list with an address string read from an
 * index source. Each timer run calls update, which fetches the value for indexKey, parses it into
 * addresses and hands them to ServerChange.updateAddresses. The last good address string is saved
 * in the user Preferences node for this package. A failed or empty fetch falls back to that saved
 * value, or to fallbackAddresses when nothing has been saved yet.
 */
package com.quararex.cache.client.zmemcached;

import com.quararex.cache.client.zmemcached.index.IndexFetcher;
import com.quararex.cache.client.zmemcached.util.ServerChange;

import java.io.IOException;
import java.util.TimerTask;
import java.util.concurrent.TimeoutException;
import java.util.prefs.Preferences;

import net.rubyeye.xmemcached.MemcachedClient;
import net.rubyeye.xmemcached.exception.MemcachedException;
import net.rubyeye.xmemcached.utils.AddrUtil;

import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class Watcher extends TimerTask {
    private static final Logger logger = LoggerFactory.getLogger(Watcher.class);
    private MemcachedClient memcachedClient;
    private String indexKey;
    private IndexFetcher indexFetcher;
    private String fallbackAddresses;

    @Override
    public void run() {
        try {
            logger.info("update index");
            this.update();
        } catch (Exception e) {
            logger.error("update error", e);
        }
    }

    private String getIndex(String key) {
        //向server拿取最新的内容
        Preferences prefs = Preferences.userNodeForPackage(getClass());
        try {
            String addrString = indexFetcher.get(key);
            // A null or empty result throws here, which sends control to the fallback branch
            // instead of storing the bad value.
            Validate.notEmpty(addrString,"key:<<" + key + ">> value is empty");
            prefs.put(indexKey, addrString);
            return addrString;
        } catch (Exception e) {
            logger.warn("retrive Index failure", e);
            return prefs.get(indexKey, fallbackAddresses);
        }
    }

    public void update() throws TimeoutException, InterruptedException, MemcachedException, IOException {
        ServerChange.updateAddresses(memcachedClient, AddrUtil.getAddresses(getIndex(indexKey)));
    }

    public void setIndexKey(String indexKey) {
        Validate.notEmpty(indexKey, "indexKey is null");
        this.indexKey = indexKey;
    }

    public void setIndexFetcher(IndexFetcher indexFetcher) {
        this.indexFetcher = indexFetcher;
    }


    public void setMemcachedClient(MemcachedClient memcachedClient) {
        this.memcachedClient = memcachedClient;
    }


    public void setFallbackAddresses(String fallbackAddresses) {
        this.fallbackAddresses = fallbackAddresses;
    }


}
