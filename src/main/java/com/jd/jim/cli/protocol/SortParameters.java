package com.jd.jim.cli.protocol;

import java.util.ArrayList;
import java.util.List;

/**
 * Options of SORT, set builder-style, e.g.
 * {@code new SortParameters().by("weight_*").limit(0, 10).get("#").get("name_*").desc().alpha()}.
 * Nothing set sorts the elements as numbers, ascending.
 */
public class SortParameters {

    private String byPattern;

    /**
     * Null means no LIMIT; limit() sets offset and count together, so count is set whenever offset
     * is.
     */
    private Long offset;

    private Long count;

    private final List<String> getPatterns = new ArrayList<String>();

    /**
     * Null sends neither ASC nor DESC; the last call of asc() or desc() wins.
     */
    private Boolean descending;

    private boolean alpha;

    public SortParameters() {
    }

    /**
     * BY pattern: sort by the values of the keys the pattern names, e.g. weight_*; nosort skips
     * sorting.
     */
    public SortParameters by(String pattern) {
        this.byPattern = pattern;
        return this;
    }

    /**
     * LIMIT offset count
     */
    public SortParameters limit(long offset, long count) {
        this.offset = offset;
        this.count = count;
        return this;
    }

    /**
     * GET pattern: return the values of the keys the pattern names instead of the elements; # is
     * the element itself. Each call adds one more GET.
     */
    public SortParameters get(String pattern) {
        // Patterns keep call order and duplicates, and each becomes its own GET.
        this.getPatterns.add(pattern);
        return this;
    }

    public SortParameters asc() {
        this.descending = false;
        return this;
    }

    public SortParameters desc() {
        this.descending = true;
        return this;
    }

    /**
     * ALPHA: sort the elements as strings.
     */
    public SortParameters alpha() {
        this.alpha = true;
        return this;
    }

    /**
     * Adds the options set, in the order SORT takes them.
     */
    public <K, V> void build(CommandArgs<K, V> args) {
        // E.g. the class example builds BY weight_* LIMIT 0 10 GET # GET name_* DESC ALPHA.
        if (byPattern != null) {
            args.add("BY");
            args.add(byPattern);
        }
        if (offset != null) {
            args.add("LIMIT");
            args.add(offset.longValue());
            args.add(count.longValue());
        }
        for (String pattern : getPatterns) {
            args.add("GET");
            args.add(pattern);
        }
        if (descending != null) {
            args.add(descending ? "DESC" : "ASC");
        }
        if (alpha) {
            args.add("ALPHA");
        }
    }
}
