package com.jd.jim.cli.protocol;

/**
 * A member of a sorted set with its score. Two tuples are equal when their values are equal (by
 * the value's own equals, so byte[] members compare by identity) and their scores are equal.
 *
 * @param <V> Value type.
 */
public class ZSetTuple<V> {

    private final V value;

    private final double score;

    public ZSetTuple(V value, double score) {
        this.value = value;
        this.score = score;
    }

    public V getValue() {
        return value;
    }

    public double getScore() {
        return score;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ZSetTuple)) {
            return false;
        }
        ZSetTuple<?> that = (ZSetTuple<?>) o;
        // Double.compare rather than ==, so NaN equals NaN and 0.0 differs from -0.0, in line with
        // the doubleToLongBits hash.
        return Double.compare(score, that.score) == 0
                && (value == null ? that.value == null : value.equals(that.value));
    }

    @Override
    public int hashCode() {
        // Folds the score bits as Double.hashCode does and hashes a null value as 0, so equal
        // tuples hash alike.
        long bits = Double.doubleToLongBits(score);
        return 31 * (value == null ? 0 : value.hashCode()) + (int) (bits ^ (bits >>> 32));
    }
}
