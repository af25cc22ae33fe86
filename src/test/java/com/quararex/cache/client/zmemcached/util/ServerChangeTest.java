/*
 * Tests ServerChange in two ways: compare on fixed address lists, and updateAddresses on a client
 * connected to one real memcached server.
 */
package com.quararex.cache.client.zmemcached.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.quararex.cache.client.zmemcached.TestMemcached;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import net.rubyeye.xmemcached.MemcachedClient;
import net.rubyeye.xmemcached.XMemcachedClient;
import net.rubyeye.xmemcached.utils.AddrUtil;

import org.junit.Test;

public class ServerChangeTest {
    @Test
    public void compareGivesAddAndRemoveOrNull() {
        InetSocketAddress a = new InetSocketAddress("127.0.0.1", 1);
        InetSocketAddress b = new InetSocketAddress("127.0.0.1", 2);
        InetSocketAddress c = new InetSocketAddress("127.0.0.1", 3);
        // Addresses only in the first list come back in the add string and those only in the
        // second list in the remove string. Here a is added and c removed, while b, being in both,
        // is in neither.
        ServerChange change = ServerChange.compare(Arrays.asList(a, b), Arrays.asList(b, c));
        assertEquals("127.0.0.1:1", change.getAddServerString());
        assertEquals("127.0.0.1:3", change.getRemoveServerString());
        // The same addresses in another order give null, meaning there is nothing to change.
        assertNull(ServerChange.compare(Arrays.asList(a, b), Arrays.asList(b, a)));
    }

    @Test
    public void updateAddressesIgnoresAnEmptyList() throws Exception {
        try (TestMemcached server = new TestMemcached()) {
            MemcachedClient client = new XMemcachedClient(AddrUtil.getAddresses(server.address()));
            // An empty target list leaves the client's one server in place instead of removing it.
            ServerChange.updateAddresses(client, Collections.emptyList());
            // A removal would close the connection asynchronously, well within this time.
            Thread.sleep(500);
            assertEquals(Collections.singleton(server.socketAddress()), new HashSet<>(client.getAvaliableServers()));
            client.shutdown();
        }
    }
}
