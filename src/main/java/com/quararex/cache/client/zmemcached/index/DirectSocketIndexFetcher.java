/*
 * Fetches an index value by speaking the memcached text protocol over a fresh socket on each call.
 * It sends a get for the key, reads the reply lines, and returns the value line, or an empty
 * string on a miss. Any failure is logged and rethrown unchecked, and the socket is closed on
 * every path.
 */
package com.quararex.cache.client.zmemcached.index;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.apache.commons.lang.UnhandledException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DirectSocketIndexFetcher implements IndexFetcher {
    private static final Logger logger = LoggerFactory.getLogger(DirectSocketIndexFetcher.class);
    private InetSocketAddress indexServer;
    private int timeout = 5000;

    public DirectSocketIndexFetcher() {
    }

    public DirectSocketIndexFetcher(InetSocketAddress indexServer) {
        this.indexServer = indexServer;
    }

    @Override
    public String get(String indexKey) {
        logger.info("start fetching index");
        Socket sk = new Socket();

        try {
            // The connect and each read are bounded by timeout.
            sk.connect(indexServer, timeout);
            sk.setSoTimeout(timeout);
            OutputStream out = sk.getOutputStream();
            out.write(("get " + indexKey + "\r\n").getBytes());

            BufferedReader bfReader = new BufferedReader(new InputStreamReader(sk.getInputStream()));
            String firstLine = bfReader.readLine();
            // A miss is answered with END alone, and the empty result lets Watcher fall back to
            // its saved addresses.
            if ("END".equalsIgnoreCase(firstLine)) {
                bfReader.close();
                return "";
            }
            // A hit starts with a VALUE header line, so the data is on the second line, and the
            // value must fit on one line.
            String result = bfReader.readLine();
            // quit asks the server to end the session before the socket is closed.
            out.write("quit\r\n".getBytes());
            bfReader.close();
            return result;
        } catch (Exception e) {
            logger.warn("fetch error,server:{},timeout:{}ms",indexServer,timeout);
            throw new UnhandledException(e);
        } finally {
            logger.info("close socket");
            try {
                sk.close();
            } catch (IOException e) {
                throw new UnhandledException(e);
            }
        }
    }

    /**
     * @param indexServer the indexServer to set
     */
    public void setIndexServer(InetSocketAddress indexServer) {
        this.indexServer = indexServer;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

}
