package com.jd.jim.cli.core.handler;

/**
 * 网络操作参数
 */
public class NettyOptions {

    private static final boolean DEFAULT_CANCEL_CMD_RECONNECT_FAIL = false;
    private static final boolean DEFAULT_SUSPEND_RECONNECT_PROTO_FAIL = false;
    /**
     * Default request queue capacity, in commands.
     */
    private static final int DEFAULT_REQUEST_QUEUE_SIZE = 100000;
    /**
     * Netty write buffer watermarks in bytes: writes stall above 64 KiB and resume below 32 KiB.
     */
    private static final int WRITE_BUFFER_HIGH_WATER_MARK = 65536;
    private static final int WRITE_BUFFER_LOW_WATER_MARK = 32768;

    private final boolean cancelCommandsOnReconnectFailure;
    private final boolean suspendReconnectOnProtocolFailure;
    private final int requestQueueSize;
    private int writeBufferLowWaterMark;
    private int writeBufferHighWaterMark;

    /**
     * Copies all fields, so later watermark changes on the copy leave the source untouched.
     */
    public static NettyOptions copyOf(NettyOptions options) {
        return new NettyOptions(options);
    }

    protected NettyOptions(Builder builder) {
        cancelCommandsOnReconnectFailure = builder.cancelCommandsOnReconnectFailure;
        suspendReconnectOnProtocolFailure = builder.suspendReconnectOnProtocolFailure;
        requestQueueSize = builder.requestQueueSize;
        writeBufferLowWaterMark = builder.writeBufferLowWaterMark;
        writeBufferHighWaterMark = builder.writeBufferHighWaterMark;
    }

    protected NettyOptions(NettyOptions original) {
        cancelCommandsOnReconnectFailure = original.cancelCommandsOnReconnectFailure;
        suspendReconnectOnProtocolFailure = original.suspendReconnectOnProtocolFailure;
        requestQueueSize = original.requestQueueSize;
        writeBufferLowWaterMark = original.writeBufferLowWaterMark;
        writeBufferHighWaterMark = original.writeBufferHighWaterMark;
    }

    /**
     * Create a new instance of {@link NettyOptions} with default settings.
     *
     * @return a new instance of {@link NettyOptions} with default settings
     */
    public static NettyOptions create() {
        return new Builder().build();
    }

    /**
     * Builder for {@link NettyOptions}.
     */
    public static class Builder {
        private boolean cancelCommandsOnReconnectFailure = DEFAULT_CANCEL_CMD_RECONNECT_FAIL;
        private boolean suspendReconnectOnProtocolFailure = DEFAULT_SUSPEND_RECONNECT_PROTO_FAIL;
        private int requestQueueSize = DEFAULT_REQUEST_QUEUE_SIZE;
        private int writeBufferLowWaterMark = WRITE_BUFFER_LOW_WATER_MARK;
        private int writeBufferHighWaterMark = WRITE_BUFFER_HIGH_WATER_MARK;

        public Builder() {
        }

        /**
         * Suspend command reconnects on a protocol failure.For instance when server states the command is unknown or the the wrong data type is being addressed.
         *
         * @param suspendReconnectOnProtocolFailure {@code true} to suspend reconnects on protocol failures.
         * @return {@code this}
         */
        public Builder suspendReconnectOnProtocolFailure(boolean suspendReconnectOnProtocolFailure) {
            this.suspendReconnectOnProtocolFailure = suspendReconnectOnProtocolFailure;
            return this;
        }

        /**
         * Cancel all commands once a reconnect failed.
         *
         * @param cancelCommandsOnReconnectFailure {@code true} to cancel all commands once a reconnect failed.
         * @return {@code this}
         */
        public Builder cancelCommandsOnReconnectFailure(boolean cancelCommandsOnReconnectFailure) {
            this.cancelCommandsOnReconnectFailure = cancelCommandsOnReconnectFailure;
            return this;
        }

        /**
         * Sets the size of the request queue.
         *
         * @param requestQueueSize number of elements
         * @return the builder
         */
        public Builder requestQueueSize(Integer requestQueueSize) {
            // A null argument keeps the current value rather than clearing it.
            if (requestQueueSize != null) {
                this.requestQueueSize = requestQueueSize;
            }
            return this;
        }

        /**
         * Set the write buffer low watermark, in bytes. {@code null} keeps the current value.
         *
         * @param writeBufferLowWaterMark low watermark, must be less than {@code highWaterMark}.
         * @return the builder
         */
        public Builder writeBufferLowWaterMark(Integer writeBufferLowWaterMark) {
            // The low versus high order is not checked here; keeping low below high is up to the
            // caller.
            if (writeBufferLowWaterMark != null) {
                this.writeBufferLowWaterMark = writeBufferLowWaterMark;
            }
            return this;
        }

        /**
         * Set the write buffer high watermark, in bytes. {@code null} keeps the current value.
         *
         * @param writeBufferHighWaterMark high watermark, must be greater than {@code lowWaterMark}.
         * @return the builder
         */
        public Builder writeBufferHighWaterMark(Integer writeBufferHighWaterMark) {
            if (writeBufferHighWaterMark != null) {
                this.writeBufferHighWaterMark = writeBufferHighWaterMark;
            }
            return this;
        }

        /**
         * Create a new instance of {@link NettyOptions}
         *
         * @return new instance of {@link NettyOptions}
         */
        public NettyOptions build() {
            return new NettyOptions(this);
        }
    }

    public boolean isCancelCommandsOnReconnectFailure() {
        return cancelCommandsOnReconnectFailure;
    }

    public boolean isSuspendReconnectOnProtocolFailure() {
        return suspendReconnectOnProtocolFailure;
    }

    public int getRequestQueueSize() {
        return requestQueueSize;
    }


    public int getWriteBufferLowWaterMark() {
        return writeBufferLowWaterMark;
    }

    /**
     * Watermarks stay mutable after build, unlike the other options.
     */
    public void setWriteBufferLowWaterMark(int writeBufferLowWaterMark) {
        this.writeBufferLowWaterMark = writeBufferLowWaterMark;
    }

    public int getWriteBufferHighWaterMark() {
        return writeBufferHighWaterMark;
    }

    public void setWriteBufferHighWaterMark(int writeBufferHighWaterMark) {
        this.writeBufferHighWaterMark = writeBufferHighWaterMark;
    }
}
