package com.jd.jim.cli.protocol;

import com.jd.jim.cli.TransactionResult;
import com.jd.jim.cli.exception.CommandExecutionException;
import com.jd.jim.cli.serializer.JimCodec;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * The output of EXEC. It holds the commands queued since MULTI and hands each element of EXEC's
 * array to the output of the queued command at the same position. The result lists, in order,
 * each command's result, or a {@link CommandExecutionException} for an element the server
 * answered with an error. A transaction aborted by WATCH (a nil reply) gives an aborted
 * {@link TransactionResult}.
 *
 * @param <K> Key type.
 * @param <V> Value type.
 */
public class MultiOutput<K, V> extends CommandOutput<K, V, TransactionResult> {

    /**
     * Must be in the order the commands were sent after MULTI, since element i of EXEC's array
     * goes to commands.get(i).
     */
    private final List<JimCommand<K, V, ?>> commands = new ArrayList<JimCommand<K, V, ?>>();

    /**
     * True once the header of EXEC's array was read.
     */
    private boolean started;

    private boolean aborted;

    /**
     * Position of the element being read, which is also the queued command it belongs to.
     */
    private int index;

    public MultiOutput(JimCodec<K, V> codec) {
        super(codec, null);
    }

    public void add(JimCommand<K, V, ?> command) {
        commands.add(command);
    }

    /**
     * DISCARD: the queued commands get no result.
     */
    public void cancel() {
        for (JimCommand<K, V, ?> command : commands) {
            command.cancel(true);
        }
        // Emptied so that a later reply finds no command to hand parts to.
        commands.clear();
    }

    @Override
    public void set(ByteBuffer bytes) {
        if (!started) {
            // A nil EXEC array arrives here as a null bulk, since JimStateMachine delivers *-1
            // that way.
            aborted = (bytes == null);
            return;
        }
        CommandOutput<K, V, ?> target = target();
        if (target != null) {
            target.set(bytes);
        }
    }

    @Override
    public void setStatus(ByteBuffer status) {
        CommandOutput<K, V, ?> target = target();
        if (target != null) {
            target.setStatus(status);
        }
    }

    @Override
    public void set(long integer) {
        CommandOutput<K, V, ?> target = target();
        if (target != null) {
            target.set(integer);
        }
    }

    @Override
    public void multi(int count) {
        // The first header is EXEC's own array; later ones open arrays inside an element.
        if (!started) {
            started = true;
            return;
        }
        CommandOutput<K, V, ?> target = target();
        if (target != null) {
            target.multi(count);
        }
    }

    @Override
    public void setError(String error) {
        // An error instead of the array (e.g. EXECABORT) is the error of EXEC itself.
        if (!started) {
            super.setError(error);
            return;
        }
        CommandOutput<K, V, ?> target = target();
        if (target != null) {
            target.setError(error);
        }
    }

    @Override
    public void complete(int depth) {
        // After an error in place of the array neither flag is set, so the result stays null and
        // the error stays on this output.
        if (depth == 0) {
            if (aborted) {
                output = new TransactionResult(null);
            } else if (started) {
                output = new TransactionResult(results());
            }
            return;
        }
        CommandOutput<K, V, ?> target = target();
        if (target != null) {
            // One level less: an element at depth 1 here is the whole reply as seen by the queued
            // command's output.
            target.complete(depth - 1);
        }
        // Only an element ending at depth 1 is one command's whole reply; deeper ends are inside
        // it.
        if (depth == 1) {
            index++;
        }
    }

    @Override
    public CommandOutput<K, V, TransactionResult> mirror() {
        return new MultiOutput<K, V>(codec);
    }

    private CommandOutput<K, V, ?> target() {
        if (!started || index >= commands.size()) {
            return null;
        }
        return commands.get(index).getOutput();
    }

    private List<Object> results() {
        // index counts the elements read; one without a matching queued command gives null.
        List<Object> results = new ArrayList<Object>(index);
        for (int i = 0; i < index; i++) {
            if (i >= commands.size()) {
                results.add(null);
                continue;
            }
            JimCommand<K, V, ?> command = commands.get(i);
            CommandOutput<K, V, ?> commandOutput = command.getOutput();
            if (commandOutput == null) {
                results.add(null);
            } else if (commandOutput.hasError()) {
                results.add(new CommandExecutionException(commandOutput.getError()));
            } else {
                results.add(commandOutput.get());
            }
            // Commands are already done by their QUEUED reply; this only covers any that is not.
            if (!command.isDone()) {
                command.complete();
            }
        }
        return results;
    }
}
