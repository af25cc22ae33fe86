package com.quararex.cache.client.zmemcached.util;

import java.io.IOException;

import net.rubyeye.xmemcached.XMemcachedClient;
import net.rubyeye.xmemcached.utils.AddrUtil;

public class AddSelf {
    /**
     * Needs at least two arguments. The second is parsed as the memcached address list.
     */
    public static void main(String[] args) throws IOException {
        XMemcachedClient memcachedClient = new XMemcachedClient(
                AddrUtil.getAddresses(args[1]));
        if (args.length > 2) {
        }

    }
}
