/*
 * Applies a new server address list to a running memcached client by diffing it against the
 * client's current servers. compare works out the additions and removals as space-joined ip:port
 * strings and returns null when both lists hold the same addresses. updateAddresses then adds and
 * removes only those servers. Updates are serialized on the class and on the client, so concurrent
 * watchers do not interleave their changes.
 */
package com.quararex.cache.client.zmemcached.util;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Collection;

import net.rubyeye.xmemcached.MemcachedClient;
import net.rubyeye.xmemcached.utils.AddrUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Transformer;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerChange {
    private static final Logger logger = LoggerFactory.getLogger(ServerChange.class);
    private String addServerString;
    private String removeServerString;

    private ServerChange(String addServerString, String removeServerString) {
        this.addServerString = addServerString;
        this.removeServerString = removeServerString;
    }

    public String getAddServerString() {
        return addServerString;
    }

    public String getRemoveServerString() {
        return removeServerString;
    }

    @Override
    public String toString() {

        return new ToStringBuilder(this, ToStringStyle.MULTI_LINE_STYLE)
                .append("removeServerString", removeServerString)
                .append("addServerString", addServerString).
                        toString();
    }

    public static ServerChange compare(Collection<InetSocketAddress> newList, Collection<InetSocketAddress> oldList) {


        // The comparison counts how often each address appears. For new {A,B} and old {B,C}, add
        // is A and remove is C. For equal lists nothing is built and null is returned.
        if (!CollectionUtils.isEqualCollection(newList, oldList)) {
            Collection<InetSocketAddress> add = CollectionUtils.subtract(newList, oldList);
            Collection<InetSocketAddress> remove = CollectionUtils.subtract(oldList, newList);

            String addString = StringUtils.join(CollectionUtils.collect(add, transformer), " ");
            String removeString = StringUtils.join(CollectionUtils.collect(remove, transformer), " ");
            ServerChange change = new ServerChange(addString, removeString);
            logger.trace("change:{}", change);
            return change;
        }

        return null;
    }

    /**
     * Formats an address as its resolved IP and port, the host:port form used in both the add and
     * remove strings.
     */
    private static final Transformer transformer = new Transformer() {

        @Override
        public Object transform(Object o) {
            InetSocketAddress isa = (InetSocketAddress) o;
            return isa.getAddress().getHostAddress() + ":" + isa.getPort();
        }
    };

    public static synchronized void updateAddresses(final MemcachedClient memcachedClient, Collection<InetSocketAddress> newAddresses) throws IOException {
        // A null client or an empty list is ignored, so an empty index result never removes every
        // server.
        if (memcachedClient == null || CollectionUtils.isEmpty(newAddresses)) {
            return;
        }
        ServerChange change = ServerChange.compare(newAddresses, //new memcached addresses
                memcachedClient.getAvaliableServers());   //current memcached addresses
        if (change != null) {
            synchronized (memcachedClient) {
                if (StringUtils.isNotBlank(change.getAddServerString())) {
                    // Each address to be added first has any pending reconnect request dropped
                    // from the connector. Then all of them are added in one addServer call using
                    // the space-joined string.
                    for (InetSocketAddress inetSocketAddress : AddrUtil.getAddresses(change.getAddServerString())) {
                        memcachedClient.getConnector().removeReconnectRequest(inetSocketAddress);
                    }
                    memcachedClient.addServer(change.getAddServerString());
                }
                if (StringUtils.isNotBlank(change.getRemoveServerString())) {
                    // Removal runs after addition, so the client is never left with fewer servers
                    // in between.
                    memcachedClient.removeServer(change.getRemoveServerString());

                }
            }
            if (logger.isInfoEnabled())
                logger.info("current memcached partition:{}", memcachedClient.getServersDescription());
        }
    }
}
