package com.jd.jim.cli;

import com.jd.jim.cli.command.AsyncCommandsForBinary;
import com.jd.jim.cli.command.AsyncCommandsForObject;
import com.jd.jim.cli.command.AsyncCommandsForString;

/**
 * Queues commands without sending them; flush sends all that are queued. Each command returns
 * its future, which completes after the flush.
 */
public interface PipelineClient extends AsyncCommandsForString, AsyncCommandsForBinary, AsyncCommandsForObject {

    /**
     * Until this is called, no queued command is sent and none of their futures completes.
     */
    void flush();
}
