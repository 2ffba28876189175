/*
 * Stand-in (not part of the client) for the data node's server extensions that plain redis-server
 * lacks: SYNC<BASE> replicated writes, JIMSCAN bucket scans and MOVED redirects. One front per
 * data node, in front of one redis-server.
 */
package com.jd.jim.stubs;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A RESP front listening on its node address. It keeps one redis-server connection per client
 * connection, answers in request order and forwards every command unchanged, except:
 * <ul>
 * <li>{@code SYNC<BASE> args... syncNum syncTimeout}: runs {@code BASE args...}, then
 * {@code WAIT syncNum syncTimeout}, and answers {@code [base reply, replicas acknowledged]};</li>
 * <li>{@code JIMSCAN <bucket>-<cursor> [COUNT n] [MATCH p]}: the sorted keys of the bucket from
 * offset cursor, as {@code [position, cursor, key...]};</li>
 * <li>a command whose first argument is a key of a bucket another address owns in the layout (temp
 * topology when present, else current) gets {@code -MOVED <bucket> <host:port>}.</li>
 * </ul>
 */
public class ServerFront {

    private static final Charset LATIN1 = Charset.forName("ISO-8859-1");

    private static final Set<String> NEVER_MOVED = new HashSet<String>(Arrays.asList("PING", "AUTH", "MULTI",
            "EXEC", "DISCARD", "UNWATCH", "SCRIPT", "EVALSHA", "OBJECT", "JIMSCAN", "WAIT",
            "KEYS", "INFO", "CONFIG", "CLIENT", "SELECT", "ECHO"));

    private static final Comparator<byte[]> UNSIGNED = (a, b) -> {
        for (int i = 0; i < a.length && i < b.length; i++) {
            int d = (a[i] & 0xff) - (b[i] & 0xff);
            if (d != 0) {
                return d;
            }
        }
        return a.length - b.length;
    };

    private final String address;
    private final int redisPort;
    private final Layout layout;
    private final ServerSocket server;
    private final Set<Socket> sockets = Collections.newSetFromMap(new ConcurrentHashMap<Socket, Boolean>());
    private final Map<String, Snapshot> scans = new ConcurrentHashMap<String, Snapshot>();
    private volatile boolean stopped;

    /**
     * Listens on {@code address} ("ip:port") and forwards to the redis-server on loopback
     * {@code redisPort}.
     */
    public ServerFront(String address, int redisPort, Layout layout) throws IOException {
        this.address = address;
        this.redisPort = redisPort;
        this.layout = layout;
        int colon = address.lastIndexOf(':');
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1))));
        start("stand-in-front-" + address, this::accept);
    }

    public void stop() {
        stopped = true;
        close(server);
        for (Socket socket : sockets) {
            close(socket);
        }
    }

    private void accept() {
        while (!stopped) {
            try {
                Socket client = server.accept();
                start("stand-in-front-" + address + "-conn", () -> serve(client));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        Socket redis = null;
        sockets.add(client);
        try {
            redis = new Socket("127.0.0.1", redisPort);
            sockets.add(redis);
            if (stopped) {
                return;
            }
            client.setTcpNoDelay(true);
            redis.setTcpNoDelay(true);
            Peer peer = new Peer(redis);
            InputStream in = new BufferedInputStream(client.getInputStream());
            OutputStream out = new BufferedOutputStream(client.getOutputStream());
            List<byte[][]> batch = new ArrayList<byte[][]>();
            byte[][] command;
            while ((command = readCommand(in)) != null) {
                batch.add(command);
                // Commands already waiting are sent to redis-server together, like a pipeline.
                if (in.available() == 0 || batch.size() >= 1000) {
                    run(batch, peer, out);
                    out.flush();
                    batch.clear();
                }
            }
        } catch (IOException e) {
            // the client or the redis-server went away
        } finally {
            close(client);
            sockets.remove(client);
            if (redis != null) {
                close(redis);
                sockets.remove(redis);
            }
        }
    }

    private void run(List<byte[][]> batch, Peer redis, OutputStream out) throws IOException {
        int pending = 0;
        for (byte[][] command : batch) {
            String name = new String(command[0], LATIN1).toUpperCase();
            boolean sync = name.length() > 4 && name.startsWith("SYNC");
            Object reply = moved(name, command);
            if (reply == null && !sync && !"JIMSCAN".equals(name)) {
                write(redis.out, command);
                pending++;
                continue;
            }
            drain(redis, pending, out);
            pending = 0;
            if (reply == null) {
                reply = sync ? sync(name, command, redis) : scan(command, redis);
            }
            write(out, reply);
        }
        drain(redis, pending, out);
    }

    private static void drain(Peer redis, int pending, OutputStream out) throws IOException {
        if (pending > 0) {
            redis.out.flush();
            for (int i = 0; i < pending; i++) {
                write(out, read(redis.in));
            }
        }
    }

    /**
     * The first space whose current or temp topology holds this front's address, or null.
     */
    private JSONObject ownSpace() {
        JSONArray spaces = layout.getSpaces();
        for (int i = 0; i < spaces.size(); i++) {
            JSONObject space = spaces.getJSONObject(i);
            if (Layout.containsAddress(space.getJSONObject("currentTopology"), address)
                    || Layout.containsAddress(space.getJSONObject("tempTopology"), address)) {
                return space;
            }
        }
        return null;
    }

    private Object moved(String name, byte[][] command) {
        if (command.length < 2 || NEVER_MOVED.contains(name)) {
            return null;
        }
        JSONObject space = ownSpace();
        if (space == null) {
            return null;
        }
        int bucket = Layout.bucket(command[1], Layout.useKeyTag(space));
        JSONObject shard = Layout.shardOf(Layout.routingTopology(space), bucket);
        if (shard == null || Layout.addresses(shard).contains(address)) {
            return null;
        }
        return new Line("-MOVED " + bucket + " " + Layout.addresses(shard).get(0));
    }

    private static Object sync(String name, byte[][] command, Peer redis) throws IOException {
        if (command.length < 3) {
            return new Line("-ERR wrong number of arguments for '" + name.toLowerCase() + "' command");
        }
        byte[][] base = Arrays.copyOf(command, command.length - 2);
        base[0] = name.substring(4).getBytes(LATIN1);
        Object reply = redis.call(base);
        if (isError(reply)) {
            return reply;
        }
        Object acknowledged = redis.call("WAIT".getBytes(LATIN1), command[command.length - 2],
                command[command.length - 1]);
        if (isError(acknowledged)) {
            return acknowledged;
        }
        return Arrays.asList(reply, acknowledged);
    }

    private Object scan(byte[][] command, Peer redis) throws IOException {
        int bucket;
        int offset;
        int count = 10;
        byte[] match = "*".getBytes(LATIN1);
        try {
            String[] cursor = new String(command[1], LATIN1).split("-");
            bucket = Integer.parseInt(cursor[0]);
            offset = Integer.parseInt(cursor[1]);
            if (cursor.length != 2 || bucket < 0 || bucket >= Layout.BUCKETS || offset < 0) {
                return new Line("-ERR invalid cursor");
            }
            for (int i = 2; i < command.length; i += 2) {
                String option = new String(command[i], LATIN1).toUpperCase();
                if ("COUNT".equals(option)) {
                    count = Integer.parseInt(new String(command[i + 1], LATIN1));
                } else if ("MATCH".equals(option)) {
                    match = command[i + 1];
                } else {
                    return new Line("-ERR syntax error");
                }
            }
        } catch (RuntimeException e) {
            return new Line("-ERR syntax error");
        }
        // A scan that goes on (within 5 s) from a cursor this front returned reads the same key
        // snapshot, so one KEYS serves the whole scan; any other cursor takes a new snapshot.
        Snapshot snapshot = scans.remove(new String(match, LATIN1) + " " + bucket + "-" + offset);
        if (snapshot == null || System.currentTimeMillis() - snapshot.issuedAt > 5000) {
            Object keys = redis.call("KEYS".getBytes(LATIN1), match);
            if (!(keys instanceof List)) {
                return keys;
            }
            JSONObject space = ownSpace();
            boolean useKeyTag = space != null && Layout.useKeyTag(space);
            snapshot = new Snapshot();
            for (Object key : (List<?>) keys) {
                Integer keyBucket = Layout.bucket((byte[]) key, useKeyTag);
                if (!snapshot.containsKey(keyBucket)) {
                    snapshot.put(keyBucket, new ArrayList<byte[]>());
                }
                snapshot.get(keyBucket).add((byte[]) key);
            }
            for (List<byte[]> sorted : snapshot.values()) {
                Collections.sort(sorted, UNSIGNED);
            }
        }
        List<byte[]> inBucket = snapshot.containsKey(bucket) ? snapshot.get(bucket) : Collections.<byte[]>emptyList();
        int end = (int) Math.min(inBucket.size(), (long) offset + count);
        boolean more = end < inBucket.size();
        // After bucket 16383 the position wraps to 0, so the client reads 0-0 as finished.
        int position = more ? bucket : (bucket + 1) % Layout.BUCKETS;
        int next = more ? end : 0;
        if (position != 0 || next != 0) {
            if (scans.size() > 64) {
                scans.clear();
            }
            snapshot.issuedAt = System.currentTimeMillis();
            scans.put(new String(match, LATIN1) + " " + position + "-" + next, snapshot);
        }
        List<Object> reply = new ArrayList<Object>();
        reply.add(String.valueOf(position).getBytes(LATIN1));
        reply.add(String.valueOf(next).getBytes(LATIN1));
        for (int i = offset; i < end; i++) {
            reply.add(inBucket.get(i));
        }
        return reply;
    }

    /**
     * Sends one command to a loopback redis-server (or front) and returns its parsed reply.
     */
    static Object call(int port, String... args) throws IOException {
        Socket socket = new Socket("127.0.0.1", port);
        try {
            socket.setSoTimeout(5000);
            byte[][] command = new byte[args.length][];
            for (int i = 0; i < args.length; i++) {
                command[i] = args[i].getBytes(LATIN1);
            }
            return new Peer(socket).call(command);
        } finally {
            close(socket);
        }
    }

    private static boolean isError(Object reply) {
        return reply instanceof Line && ((Line) reply).text.startsWith("-");
    }

    /**
     * A one-line reply kept as written: status, error, integer, or a nil bulk or array.
     */
    static final class Line {
        final String text;

        Line(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    /**
     * The keys of a scan by bucket, each list sorted; issuedAt is when a cursor into it was last
     * returned.
     */
    private static final class Snapshot extends HashMap<Integer, List<byte[]>> {
        long issuedAt;
    }

    private static final class Peer {
        final InputStream in;
        final OutputStream out;

        Peer(Socket socket) throws IOException {
            in = new BufferedInputStream(socket.getInputStream());
            out = new BufferedOutputStream(socket.getOutputStream());
        }

        Object call(byte[]... command) throws IOException {
            write(out, command);
            out.flush();
            return read(in);
        }
    }

    /**
     * Only RESP arrays of bulk strings count as commands here. An inline command, such as a bare
     * PING line, is one that redis-server itself accepts, but this front throws on it and closes
     * the client connection without an answer.
     */
    private static byte[][] readCommand(InputStream in) throws IOException {
        int first = in.read();
        if (first < 0) {
            return null;
        }
        int n = first == '*' ? Integer.parseInt(readLine(in)) : 0;
        if (n < 1) {
            throw new IOException("not a command");
        }
        byte[][] command = new byte[n][];
        for (int i = 0; i < n; i++) {
            String length = readLine(in);
            if (length.charAt(0) != '$') {
                throw new IOException("not a bulk string");
            }
            command[i] = readBytes(in, Integer.parseInt(length.substring(1)));
            readBytes(in, 2);
        }
        return command;
    }

    /**
     * A bulk string as byte[], an array as List, anything else as {@link Line}.
     */
    static Object read(InputStream in) throws IOException {
        String line = readLine(in);
        char type = line.charAt(0);
        int n = type == '$' || type == '*' ? Integer.parseInt(line.substring(1)) : -1;
        if (n < 0) {
            return new Line(line);
        }
        if (type == '$') {
            byte[] bytes = readBytes(in, n);
            readBytes(in, 2);
            return bytes;
        }
        List<Object> list = new ArrayList<Object>(n);
        for (int i = 0; i < n; i++) {
            list.add(read(in));
        }
        return list;
    }

    private static void write(OutputStream out, Object reply) throws IOException {
        if (reply instanceof Line) {
            out.write(((Line) reply).text.getBytes(LATIN1));
        } else if (reply instanceof byte[]) {
            byte[] bytes = (byte[]) reply;
            out.write(("$" + bytes.length + "\r\n").getBytes(LATIN1));
            out.write(bytes);
        } else {
            List<?> list = reply instanceof Object[] ? Arrays.asList((Object[]) reply) : (List<?>) reply;
            out.write(("*" + list.size() + "\r\n").getBytes(LATIN1));
            for (Object element : list) {
                write(out, element);
            }
            return;
        }
        out.write('\r');
        out.write('\n');
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) != '\r') {
            if (c < 0) {
                throw new EOFException();
            }
            line.append((char) c);
        }
        if (in.read() != '\n') {
            throw new IOException("bad line end");
        }
        return line.toString();
    }

    private static byte[] readBytes(InputStream in, int n) throws IOException {
        byte[] bytes = new byte[n];
        int done = 0;
        while (done < n) {
            int read = in.read(bytes, done, n - done);
            if (read < 0) {
                throw new EOFException();
            }
            done += read;
        }
        return bytes;
    }

    private static void start(String name, Runnable task) {
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        thread.start();
    }

    private static void close(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException ignore) {
        }
    }
}
