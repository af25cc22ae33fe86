/*
 * Runs AddSelf.main with an index key, a space-separated list of two live servers and "600". It
 * then reads the key back through a keep-alive fetcher over a client for both servers and expects
 * the same list.
 */
package com.quararex.cache.client.zmemcached.util;

import static org.junit.Assert.assertEquals;

import com.quararex.cache.client.zmemcached.TestMemcached;
import com.quararex.cache.client.zmemcached.index.KeepAliveXmemcachedIndexFetcher;

import net.rubyeye.xmemcached.MemcachedClient;
import net.rubyeye.xmemcached.XMemcachedClient;
import net.rubyeye.xmemcached.utils.AddrUtil;

import org.junit.Test;

public class AddSelfTest {
    @Test
    public void storesTheAddressListUnderTheIndexKey() throws Exception {
        // Try-with-resources stops both memcached processes even when the assertion fails.
        try (TestMemcached a = new TestMemcached(); TestMemcached b = new TestMemcached()) {
            String addresses = a.address() + " " + b.address();
            AddSelf.main(new String[] {"zmemcached-index", addresses, "600"});
            MemcachedClient client = new XMemcachedClient(AddrUtil.getAddresses(addresses));
            KeepAliveXmemcachedIndexFetcher fetcher = new KeepAliveXmemcachedIndexFetcher();
            fetcher.setMemcachedClient(client);
            assertEquals(addresses, fetcher.get("zmemcached-index"));
            client.shutdown();
        }
    }
}
