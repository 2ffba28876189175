/*
 * Contract for fetching a space's CfsDataDto and watching it through a long-polling callback, then
 * unwatching by key and shutting down.
 */
package com.jd.jim.cli.config;

import com.jd.jim.cli.DefaultUserParam;
import com.jd.jim.cli.exception.AccessCfsException;

public interface ConfigClient {

    CfsDataDto getAndWatch(DefaultUserParam param, String key, LongPollingCallback callback) throws AccessCfsException;

    void unwatch(String key);

    void destroy();
}
