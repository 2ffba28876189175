package com.jd.jim.cli.topology;

/**
 * A range of bucket numbers owned by one shard, both ends inclusive. Filled from the config JSON
 * through its bean properties "from" and "to".
 */
public class Bucket {
    /**
     * A property missing from the JSON leaves its end at 0; from <= to is not checked here.
     */
    private int from;
    private int to;

    public Bucket() {
    }

    public int getFrom() {
        return from;
    }

    public void setFrom(int from) {
        this.from = from;
    }

    public int getTo() {
        return to;
    }

    public void setTo(int to) {
        this.to = to;
    }
}
