package com.quararex.cache.client.zmemcached.util;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

import net.rubyeye.xmemcached.XMemcachedClient;
import net.rubyeye.xmemcached.exception.MemcachedException;
import net.rubyeye.xmemcached.utils.AddrUtil;

public class AddSelf {
    /**
     * Needs at least two arguments. The second is parsed as the memcached address list.
     * It is stored under the first, with the optional third as expiry in seconds (0 without it).
     */
    public static void main(String[] args)
            throws IOException, TimeoutException, InterruptedException, MemcachedException {
        XMemcachedClient memcachedClient = new XMemcachedClient(
                AddrUtil.getAddresses(args[1]));
        int exp = 0;
        if (args.length > 2) {
            exp = Integer.parseInt(args[2]);
        }
        memcachedClient.set(args[0], exp, args[1]);
        memcachedClient.shutdown();
    }
}
