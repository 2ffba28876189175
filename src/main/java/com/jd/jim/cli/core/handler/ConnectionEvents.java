package com.jd.jim.cli.core.handler;

import com.google.common.util.concurrent.SettableFuture;
import com.jd.jim.cli.topology.Instance;

/**
 * User events passed along a connection's pipeline between {@link CommandHandler} and
 * {@link ConnectionWatchdog}.
 */
public class ConnectionEvents {

    /**
     * Asks for a PING to check the connection.
     */
    public static class Check {
    }

    /**
     * The connection is about to close for good; no reconnect follows.
     */
    public static class PrepareClose {
        /**
         * Created with the event, so the sender holds it and can wait for the handler's answer.
         */
        private final SettableFuture<Boolean> prepareCloseFuture = SettableFuture.create();

        public SettableFuture<Boolean> getPrepareCloseFuture() {
            return prepareCloseFuture;
        }
    }

    /**
     * The connection closes.
     */
    public static class Close {
    }

    /**
     * The channel to the instance became active.
     */
    public static class Activated {
        private final Instance instance;

        /**
         * Names the node, so a listener shared by several connections can tell them apart.
         */
        public Activated(Instance instance) {
            this.instance = instance;
        }

        public Instance getInstance() {
            return instance;
        }
    }

    /**
     * The channel to the instance became inactive.
     */
    public static class InActivated {
        private final Instance instance;

        public InActivated(Instance instance) {
            // Names the node that went inactive.
            this.instance = instance;
        }

        public Instance getInstance() {
            return instance;
        }
    }
}
