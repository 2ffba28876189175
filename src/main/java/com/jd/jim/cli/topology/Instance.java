package com.jd.jim.cli.topology;

/**
 * One data node address. Immutable; two instances are equal when host and port are equal, so an
 * Instance can key the connection maps across topology updates.
 */
public final class Instance {
    private final String host;
    private final int port;

    /**
     * No checks: host may be null and port any int.
     */
    public Instance(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // getClass rather than instanceof; the class is final, so both give the same result.
        if (obj == null || this.getClass() != obj.getClass()) {
            return false;
        }
        Instance other = (Instance) obj;
        return port == other.port && (host == null ? other.host == null : host.equals(other.host));
    }

    @Override
    public int hashCode() {
        // Uses only the fields equals compares; a null host hashes as 0.
        return 31 * (host == null ? 0 : host.hashCode()) + port;
    }

    /**
     * host:port, the same form the exposed shard info uses.
     */
    @Override
    public String toString() {
        return host + ":" + port;
    }

    /**
     * Unset fields build as a null host and port 0; each build() returns a new Instance.
     */
    public static class Builder {
        private String host;
        private int port;

        public Builder host(String host) {
            this.host = host;
            return this;
        }

        public Builder port(int port) {
            this.port = port;
            return this;
        }

        public Instance build() {
            return new Instance(host, port);
        }
    }
}
