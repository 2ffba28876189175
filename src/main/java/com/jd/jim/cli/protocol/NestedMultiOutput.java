package com.jd.jim.cli.protocol;

import com.jd.jim.cli.serializer.JimCodec;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * An array reply of any shape, e.g. the reply of a script: nested arrays become nested lists,
 * bulks byte[] copies, integers Long and statuses String.
 *
 * @param <K> Key type.
 * @param <V> Value type.
 */
public class NestedMultiOutput<K, V> extends CommandOutput<K, V, List<Object>> {

    /**
     * The open lists, innermost on top; the top array of the reply is the output itself.
     */
    private final Deque<List<Object>> lists = new ArrayDeque<List<Object>>();

    /**
     * False until the first array header arrives; that outermost array is the output list itself,
     * not a nested one.
     */
    private boolean started;

    public NestedMultiOutput(JimCodec<K, V> codec) {
        super(codec, new ArrayList<Object>());
    }

    @Override
    public void set(ByteBuffer bytes) {
        current().add(toBytes(bytes));
    }

    @Override
    public void setStatus(ByteBuffer status) {
        current().add(decodeAscii(status));
    }

    @Override
    public void set(long integer) {
        current().add(integer);
    }

    @Override
    public void multi(int count) {
        if (!started) {
            started = true;
            lists.push(output);
            return;
        }
        // Each nested list is added to its parent before it is pushed, so it keeps its place among
        // its siblings.
        List<Object> list = new ArrayList<Object>(count);
        current().add(list);
        lists.push(list);
    }

    @Override
    public void complete(int depth) {
        // An array at depth d is the (d+1)th open list; it closes when its own element ends.
        while (lists.size() > depth) {
            lists.pop();
        }
    }

    @Override
    public CommandOutput<K, V, List<Object>> mirror() {
        return new NestedMultiOutput<K, V>(codec);
    }

    private List<Object> current() {
        // With no open list, as for a reply that is not an array, elements go straight into
        // output.
        return lists.isEmpty() ? output : lists.peek();
    }
}
