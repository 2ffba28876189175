/*
 * Holds one client's fixed identity (client id, space id, token, config id and callback) and the
 * epoch and versions it has last accepted. ConfigLongPollingClient reads these fields to build
 * each ping and writes them after a change is accepted. The versions start empty unless initial
 * data is given.
 */
package com.jd.jim.cli.config;

import com.jd.jim.cli.DefaultUserParam;

import javax.annotation.concurrent.NotThreadSafe;

@NotThreadSafe
class PingContext {
    final String clientId;
    final Long spaceId;
    final String token;
    final String configId;

    final LongPollingCallback callback;

    /**
     * Volatile, so writes made by the poll thread are seen by other threads, such as the one
     * logging the context.
     */
    volatile Long epoch;
    volatile String curTopoVersion;
    volatile String tempTopoVersion;
    volatile String configVersion;

    PingContext(String clientId,
                DefaultUserParam userParam,
                LongPollingCallback callback,
                CfsDataDto cfsData) {
        // Client id, user parameters and callback are required; a missing one fails at
        // construction.
        if (clientId == null || userParam == null || callback == null) {
            throw new IllegalArgumentException("Essential config must be privided!");
        }
        this.clientId = clientId;
        this.spaceId = userParam.getSpaceId();
        this.token = userParam.getToken();
        this.configId = userParam.getConfigId();
        this.callback = callback;

        if (cfsData != null) {
            this.epoch = cfsData.getEpoch();
            this.curTopoVersion = cfsData.getCurrentTopology().getVersion();
            this.tempTopoVersion = cfsData.getTempTopology().getVersion();
            this.configVersion = cfsData.getClientConfig().getVersion();
        }
    }

    @Override
    public String toString() {
        return String.format("[clientId: %s, epoch: %d, curTopoV: %s, tempTopoV: %s]",
                clientId, epoch, curTopoVersion, tempTopoVersion);
    }
}
