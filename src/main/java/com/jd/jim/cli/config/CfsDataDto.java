/*
 * Public form of a space's configuration, built by CfsData.toCfsDataDto and returned by
 * ConfigClient.getAndWatch. It has the same id, epoch and topologies plus a token, with the client
 * settings already parsed. Plain properties with no validation.
 */
package com.jd.jim.cli.config;

public class CfsDataDto {
    private Long spaceId;
    private String token;
    private Long epoch;
    private CfsTopology currentTopology;
    private CfsTopology tempTopology;
    /**
     * Null when the source record had no settings text, so readers must check before use.
     */
    private ClientConfig clientConfig;
    public Long getSpaceId() {
        return spaceId;
    }

    public void setSpaceId(Long spaceId) {
        this.spaceId = spaceId;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {this.token = token;}

    public Long getEpoch() {
        return epoch;
    }

    public void setEpoch(Long epoch) {
        this.epoch = epoch;
    }

    public CfsTopology getCurrentTopology() {
        return currentTopology;
    }

    public void setCurrentTopology(CfsTopology currentTopology) {
        this.currentTopology = currentTopology;
    }

    public CfsTopology getTempTopology() {
        return tempTopology;
    }

    public void setTempTopology(CfsTopology tempTopology) {
        this.tempTopology = tempTopology;
    }

    public ClientConfig getClientConfig() {
        return clientConfig;
    }

    public void setClientConfig(ClientConfig clientConfig) {
        this.clientConfig = clientConfig;
    }
}
