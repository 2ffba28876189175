package com.jd.jim.cli;

import com.jd.jim.cli.config.ConfigClient;
import com.jd.jim.cli.exception.IllegalParamException;
import com.jd.jim.cli.serializer.DefaultStringSerializer;
import com.jd.jim.cli.serializer.JavaSerializer;
import com.jd.jim.cli.serializer.Serializer;

import java.util.Objects;

/**
 * The parameters of a client: the space id and its token (required), the config client to poll
 * and the Netty sizes. Unset sizes take the Netty defaults; an unset config client is created with
 * the default endpoint. The token is also the AUTH password when the config service gives none.
 * <p>
 * Equal params share one cluster (DefaultClusterHolder keys clusters by the param), so a param
 * must not change after it has been used. The default serializers are shared instances, so two
 * params that keep them compare equal.
 */
public class DefaultUserParam extends UserParam {

    /**
     * Shared static instances, so params that keep the defaults compare equal even though the
     * serializers are compared by their own equals.
     */
    private static final Serializer<String> DEFAULT_STRING_SERIALIZER = new DefaultStringSerializer();
    private static final Serializer<Object> DEFAULT_OBJECT_SERIALIZER = new JavaSerializer();

    private Long spaceId;
    private String token;
    private String configId;
    private ConfigClient configClient;
    private Integer ioThreadPoolSize;
    private Integer computationThreadPoolSize;
    private Integer requestQueueSize;
    private Integer writeBufferHighWaterMark;
    private Integer writeBufferLowWaterMark;

    /**
     * Replacing a serializer with a fresh instance makes this param unequal to others unless that
     * serializer defines equals.
     */
    public DefaultUserParam() {
        setStringSerializer(DEFAULT_STRING_SERIALIZER);
        setObjectSerializer(DEFAULT_OBJECT_SERIALIZER);
    }

    /**
     * Only spaceId and token are required; configId, the config client and the sizes may stay null
     * and take defaults.
     */
    @Override
    protected void check() {
        if (spaceId == null) {
            throw new IllegalParamException("spaceId must be set");
        }
        if (token == null) {
            throw new IllegalParamException("token must be set");
        }
    }

    public Long getSpaceId() {
        return spaceId;
    }

    /**
     * Every setter changes equals and hashCode, so a change after the param has been used makes
     * the lookup of its cluster miss.
     */
    public void setSpaceId(Long spaceId) {
        this.spaceId = spaceId;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getConfigId() {
        return configId;
    }

    public void setConfigId(String configId) {
        this.configId = configId;
    }

    public ConfigClient getConfigClient() {
        return configClient;
    }

    /**
     * Compared by its own equals, so two params holding separately created config clients share a
     * cluster only if the client defines equals.
     */
    public void setConfigClient(ConfigClient configClient) {
        this.configClient = configClient;
    }

    public Integer getIoThreadPoolSize() {
        return ioThreadPoolSize;
    }

    public void setIoThreadPoolSize(Integer ioThreadPoolSize) {
        this.ioThreadPoolSize = ioThreadPoolSize;
    }

    public Integer getComputationThreadPoolSize() {
        return computationThreadPoolSize;
    }

    public void setComputationThreadPoolSize(Integer computationThreadPoolSize) {
        this.computationThreadPoolSize = computationThreadPoolSize;
    }

    public Integer getRequestQueueSize() {
        return requestQueueSize;
    }

    public void setRequestQueueSize(Integer requestQueueSize) {
        this.requestQueueSize = requestQueueSize;
    }

    public Integer getWriteBufferHighWaterMark() {
        return writeBufferHighWaterMark;
    }

    public void setWriteBufferHighWaterMark(Integer writeBufferHighWaterMark) {
        this.writeBufferHighWaterMark = writeBufferHighWaterMark;
    }

    public Integer getWriteBufferLowWaterMark() {
        return writeBufferLowWaterMark;
    }

    public void setWriteBufferLowWaterMark(Integer writeBufferLowWaterMark) {
        this.writeBufferLowWaterMark = writeBufferLowWaterMark;
    }

    /**
     * Every field that shapes the built cluster takes part; the serializers and the config client
     * are compared by their own equals, which is identity unless they define one.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // getClass, not instanceof, so a subclass instance never equals a DefaultUserParam.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        DefaultUserParam that = (DefaultUserParam) o;
        return Objects.equals(spaceId, that.spaceId)
                && Objects.equals(token, that.token)
                && Objects.equals(configId, that.configId)
                && Objects.equals(configClient, that.configClient)
                && Objects.equals(ioThreadPoolSize, that.ioThreadPoolSize)
                && Objects.equals(computationThreadPoolSize, that.computationThreadPoolSize)
                && Objects.equals(requestQueueSize, that.requestQueueSize)
                && Objects.equals(writeBufferHighWaterMark, that.writeBufferHighWaterMark)
                && Objects.equals(writeBufferLowWaterMark, that.writeBufferLowWaterMark)
                && Objects.equals(getStringSerializer(), that.getStringSerializer())
                && Objects.equals(getObjectSerializer(), that.getObjectSerializer());
    }

    @Override
    public int hashCode() {
        // Uses exactly the fields that equals compares; keep the two in step.
        return Objects.hash(spaceId, token, configId, configClient, ioThreadPoolSize,
                computationThreadPoolSize, requestQueueSize, writeBufferHighWaterMark,
                writeBufferLowWaterMark, getStringSerializer(), getObjectSerializer());
    }
}
