/*
 * Tests the three index fetchers against one real memcached server that holds an index stored with
 * spaces and one stored with commas. Each fetcher reports a missing key in its own way: the direct
 * socket fetcher returns an empty string, the keep-alive one returns null and the xmemcached one
 * throws UnhandledException. The direct socket fetcher also throws UnhandledException when the
 * connection is refused or the server never answers.
 */
package com.quararex.cache.client.zmemcached.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.quararex.cache.client.zmemcached.TestMemcached;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import net.rubyeye.xmemcached.MemcachedClient;
import net.rubyeye.xmemcached.XMemcachedClient;
import net.rubyeye.xmemcached.XMemcachedClientBuilder;
import net.rubyeye.xmemcached.utils.AddrUtil;

import org.apache.commons.lang.UnhandledException;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class IndexFetchersTest {
    private static TestMemcached server;
    private static MemcachedClient client;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new TestMemcached();
        client = new XMemcachedClient(AddrUtil.getAddresses(server.address()));
        // Both values name the same two addresses; only the separator differs.
        client.set("index", 0, "127.0.0.1:1 127.0.0.1:2");
        client.set("commas", 0, "127.0.0.1:1,127.0.0.1:2");
    }

    @AfterClass
    public static void stopServer() throws Exception {
        client.shutdown();
        server.close();
    }

    /**
     * The test timeout stops the run if a read against the silent server never returns.
     */
    @Test(timeout = 10000)
    public void directSocketReadsHitMissAndFailsUnreachable() throws Exception {
        DirectSocketIndexFetcher fetcher = new DirectSocketIndexFetcher(server.socketAddress());
        assertEquals("127.0.0.1:1 127.0.0.1:2", fetcher.get("index"));
        assertEquals("", fetcher.get("missing"));
        // A port from freePort has no listener, so the connection is refused.
        fetcher.setIndexServer(new InetSocketAddress("127.0.0.1", TestMemcached.freePort()));
        assertThrows(UnhandledException.class, () -> fetcher.get("index"));
        // This socket queues the connection in its backlog but never reads or answers, so only the
        // timeout set below ends the fetch.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            fetcher.setIndexServer((InetSocketAddress) silent.getLocalSocketAddress());
            fetcher.setTimeout(500);
            assertThrows(UnhandledException.class, () -> fetcher.get("index"));
        }
    }

    @Test
    public void keepAliveReadsHitAndMiss() {
        KeepAliveXmemcachedIndexFetcher fetcher = new KeepAliveXmemcachedIndexFetcher();
        fetcher.setMemcachedClient(client);
        assertEquals("127.0.0.1:1 127.0.0.1:2", fetcher.get("index"));
        assertNull(fetcher.get("missing"));
    }

    @Test
    public void xmemcachedTurnsCommasToSpacesAndWrapsMiss() {
        // This fetcher is built from a builder and the server address rather than from an existing
        // client.
        XmemcachedIndexFetcher fetcher = new XmemcachedIndexFetcher(new XMemcachedClientBuilder(), server.socketAddress());
        assertEquals("127.0.0.1:1 127.0.0.1:2", fetcher.get("commas"));
        assertThrows(UnhandledException.class, () -> fetcher.get("missing"));
    }
}
