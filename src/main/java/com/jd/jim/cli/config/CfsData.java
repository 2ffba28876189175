/*
 * Holds one space's configuration record: a space id, an epoch, a current and a temporary
 * topology, and a raw client config entry. toCfsDataDto turns the record into the public
 * CfsDataDto. It passes the id, the epoch and both topology objects through unchanged and adds the
 * caller's token. It also parses the entry's JSON settings text into a ClientConfig.
 */
package com.jd.jim.cli.config;

import com.alibaba.fastjson.JSON;

import org.apache.commons.lang3.StringUtils;

/**
 * Package-private, so only code in this package can build or convert this record.
 */
class CfsData {
    private Long spaceId;
    private Long epoch;
    private CfsTopology currentTopology;
    private CfsTopology tempTopology;
    private ClientConfigData clientConfig;
    public Long getSpaceId() {
        return spaceId;
    }

    public void setSpaceId(Long spaceId) {
        this.spaceId = spaceId;
    }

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

    public ClientConfigData getClientConfig() {
        return clientConfig;
    }

    public void setClientConfig(ClientConfigData clientConfig) {
        this.clientConfig = clientConfig;
    }

    /**
     * Unparsed client config entry: only settings and version are read by toCfsDataDto, and
     * configId is not carried into the DTO.
     */
    public static class ClientConfigData {
        private String version;
        private String configId;
        private String settings;
        
        public String getVersion() {
            return version;
        }
        
        public void setVersion(String version) {
            this.version = version;
        }
        
        public String getConfigId() {
            return configId;
        }
        
        public void setConfigId(String configId) {
            this.configId = configId;
        }
        
        public String getSettings() {
            return settings;
        }
        
        public void setSettings(String settings) {
            this.settings = settings;
        }
    }
    
    /**
     * The DTO shares the same topology objects as this record, so changes made through either one
     * are visible in both.
     */
    public CfsDataDto toCfsDataDto(String token) {
        CfsDataDto dto = new CfsDataDto();
        dto.setSpaceId(spaceId);
        dto.setToken(token);
        dto.setEpoch(epoch);
        dto.setCurrentTopology(currentTopology);
        dto.setTempTopology(tempTopology);
        // StringUtils.isEmpty treats null and "" alike, so a missing entry or blank settings
        // leaves the DTO's clientConfig null instead of failing the parse.
        if (null != this.clientConfig && !StringUtils.isEmpty(this.clientConfig.settings)) {
            // fastjson maps the JSON keys onto ClientConfig; keys absent from the text keep the
            // defaults from ClientConfig's field initializers, such as the 2000 timeout.
            ClientConfig clientConfig = JSON.parseObject(this.clientConfig.settings, ClientConfig.class);
            // Set after parsing, so the entry's version replaces any version key inside the
            // settings JSON.
            clientConfig.setVersion(this.clientConfig.version);
            dto.setClientConfig(clientConfig);
        }
        return dto;
    }
}
