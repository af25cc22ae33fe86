package com.quararex.cache.client.zmemcached;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Test helper: a real memcached server, started from the memcached binary on a free port of
 * 127.0.0.1, and stopped by close().
 */
public class TestMemcached implements Closeable {
    public final int port;
    private final Process process;

    public TestMemcached() throws IOException, InterruptedException {
        port = freePort();
        // As root memcached needs -u; as another user it ignores it.
        process = new ProcessBuilder("memcached", "-l", "127.0.0.1", "-p", String.valueOf(port), "-u", "root")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        for (int i = 0; i < 100; i++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException e) {
                Thread.sleep(50);
            }
        }
        throw new IOException("memcached did not start on port " + port);
    }

    /**
     * @return a port of 127.0.0.1 that nothing listens on
     */
    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            return socket.getLocalPort();
        }
    }

    public String address() {
        return "127.0.0.1:" + port;
    }

    public InetSocketAddress socketAddress() {
        return new InetSocketAddress("127.0.0.1", port);
    }

    @Override
    public void close() {
        process.destroy();
    }
}
