/*
 * Integration tests for the zmemcached client, run against four real memcached processes: one
 * holds the index, and a, b and c serve as cache servers. Each test writes a space-separated
 * address list under its own index key through indexClient. It then builds a client through the
 * factory and builder, with a DirectSocketIndexFetcher aimed at a chosen port, and compares the
 * client's server set with the expected one. The servers start once for the class and stop after
 * all tests. The index value a test leaves saved in Preferences is removed after that test.
 */
package com.quararex.cache.client.zmemcached;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.quararex.cache.client.zmemcached.index.DirectSocketIndexFetcher;

import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.prefs.Preferences;

import net.rubyeye.xmemcached.MemcachedClient;
import net.rubyeye.xmemcached.XMemcachedClient;
import net.rubyeye.xmemcached.utils.AddrUtil;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ZmemcachedClientTest {
    /**
     * index only holds index values; a, b and c are the cache servers those values point at.
     */
    private static TestMemcached index, a, b, c;
    private static MemcachedClient indexClient;
    // A fresh key for every test, since a good index value stays saved in user Preferences.
    private final String key = "zmemcached-test-" + UUID.randomUUID();

    @BeforeClass
    public static void startServers() throws Exception {
        index = new TestMemcached();
        a = new TestMemcached();
        b = new TestMemcached();
        c = new TestMemcached();
        indexClient = new XMemcachedClient(AddrUtil.getAddresses(index.address()));
    }

    @AfterClass
    public static void stopServers() throws Exception {
        indexClient.shutdown();
        for (TestMemcached server : new TestMemcached[] {index, a, b, c}) {
            server.close();
        }
    }

    @After
    public void forgetSavedIndex() {
        // Watcher saves a good index in the user Preferences node of its package under the index
        // key, so each test's random key would otherwise stay behind there.
        Preferences.userNodeForPackage(Watcher.class).remove(key);
    }

    /**
     * Builds a factory for this test's key whose index is read straight over a socket from
     * indexPort; fallbackAddresses may be null, as in tests where the index is reachable.
     */
    private ZmemcachedClientFactory factory(int indexPort, String fallbackAddresses) {
        ZmemcachedClientFactory factory = new ZmemcachedClientFactory();
        factory.setIndexKey(key);
        factory.setIndexFetcher(new DirectSocketIndexFetcher(new InetSocketAddress("127.0.0.1", indexPort)));
        factory.setFallbackAddresses(fallbackAddresses);
        return factory;
    }

    private static MemcachedClient build(ZmemcachedClientFactory factory) throws Exception {
        ZmemcachedClientBuilder builder = new ZmemcachedClientBuilder();
        builder.setZmemcachedClientFactory(factory);
        return builder.build();
    }

    private static Set<InetSocketAddress> servers(TestMemcached... servers) {
        Set<InetSocketAddress> addresses = new HashSet<>();
        for (TestMemcached server : servers) {
            addresses.add(server.socketAddress());
        }
        return addresses;
    }

    private static Set<InetSocketAddress> servers(MemcachedClient client) {
        // Copied into a set so the comparison ignores the order in which the client lists its
        // servers.
        return new HashSet<>(client.getAvaliableServers());
    }

    @Test
    public void builtClientHasTheIndexedServers() throws Exception {
        indexClient.set(key, 0, a.address() + " " + b.address());
        MemcachedClient client = build(factory(index.port, null));
        assertEquals(servers(a, b), servers(client));
        client.set("greeting", 0, "hello");
        assertEquals("hello", client.get("greeting"));
        // shutdown cancels the refresh Timer and then shuts the backend down, so isShutdown
        // reports the backend's state.
        client.shutdown();
        assertTrue(client.isShutdown());
    }

    @Test
    public void timedRefreshAppliesTheChangedIndex() throws Exception {
        indexClient.set(key, 0, a.address() + " " + b.address());
        ZmemcachedClientFactory factory = factory(index.port, null);
        // A delay of 1 and an interval of one second make the Watcher refresh soon after the build
        // and again every second.
        factory.setDelay(1);
        factory.setIntervalSecond(1);
        MemcachedClient client = build(factory);
        indexClient.set(key, 0, b.address() + " " + c.address());
        // Polls up to 100 times, 100 ms apart, which is about 10 seconds, until a refresh has
        // swapped a out for c.
        for (int i = 0; i < 100 && !servers(client).equals(servers(b, c)); i++) {
            Thread.sleep(100);
        }
        assertEquals(servers(b, c), servers(client));
        client.shutdown();
    }

    @Test
    public void failedFetchGivesSavedIndexElseFallback() throws Exception {
        // freePort gives a port that nothing listens on, so the fetch is refused and the factory
        // falls back to c.
        int closedPort = TestMemcached.freePort();
        MemcachedClient client = build(factory(closedPort, c.address()));
        assertEquals(servers(c), servers(client));
        client.shutdown();

        indexClient.set(key, 0, a.address());
        // A build against the working index saves the list a, so the next build against the closed
        // port gets a rather than the fallback c.
        build(factory(index.port, c.address())).shutdown();
        client = build(factory(closedPort, c.address()));
        assertEquals(servers(a), servers(client));
        client.shutdown();

        // An empty value counts as a failure too.
        indexClient.delete(key);
        // After the delete the direct fetch returns an empty string, which counts as a failure, so
        // the saved a wins over c even though the index server is up.
        client = build(factory(index.port, c.address()));
        assertEquals(servers(a), servers(client));
        client.shutdown();
    }

    @Test
    public void factoryRefusesBadTimesAndTakesLongIntervals() throws Exception {
        ZmemcachedClientFactory factory = factory(index.port, null);
        // A negative delay and a zero interval are both rejected as soon as they are set.
        assertThrows(IllegalArgumentException.class, () -> factory.setDelay(-5));
        assertThrows(IllegalArgumentException.class, () -> factory.setIntervalSecond(0));
        // With no fetch at creation, a bare XMemcachedClient with no servers can be wrapped. An
        // interval of 3000000 seconds would be 3,000,000,000 ms, more than an int holds, yet the
        // test passes only if it is accepted.
        factory.setUpdateWhenCreation(false);
        factory.setIntervalSecond(3000000);
        factory.createZmemcachedClient(new XMemcachedClient()).shutdown();
    }
}
