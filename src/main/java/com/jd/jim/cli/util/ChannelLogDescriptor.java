/*
 * Builds a bracketed "local -> remote" label for log lines from a Netty channel and an Instance;
 * an absent or inactive channel prints "localhost (inactive)" and a null instance prints "remote
 * (null)".
 */
package com.jd.jim.cli.util;

import com.jd.jim.cli.topology.Instance;

import io.netty.channel.Channel;

public abstract class ChannelLogDescriptor {
    public static String logDescriptor(Channel currentChannel, Instance remoteAddress) {
        try {
            StringBuffer strbuff = new StringBuffer(64);
            strbuff.append("[");
            if (currentChannel != null && currentChannel.isActive()) {
                strbuff.append(currentChannel.localAddress()).append(" -> ");
            } else {
                strbuff.append("localhost (inactive)").append(" -> ");
            }

            if (remoteAddress == null) {
                strbuff.append("remote (null)");
            } else {
                strbuff.append(remoteAddress.toString());
            }
            strbuff.append("]");
            return strbuff.toString();
        } catch (Exception e) {
            return "[error]";
        }
    }
}
