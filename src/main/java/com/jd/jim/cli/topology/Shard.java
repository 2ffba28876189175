/*
 * Describes one shard as a writeable master Instance, a list of readable slave Instances, a weight
 * and its buckets. Equality and the hash code look only at the master and the slave list, so
 * shards with different names, weights or buckets still compare equal when their nodes match. The
 * hash is computed once in the constructor, while the node setters can later replace what equals
 * compares. convertExposedShard turns the nodes into host:port strings and takes the slot range
 * from the first bucket.
 */
package com.jd.jim.cli.topology;

import com.jd.jim.cli.ExposedShard;

import java.util.ArrayList;
import java.util.List;

public class Shard {
    private final String name;
    private final int weight;

    /**
     * Master
     */
    private Instance writeableNode;

    /**
     * slaves
     */
    private List<Instance> readableNodes;
    private List<Bucket> buckets;
    /**
     * Cached result of computeHashCode for the nodes given at construction; setWriteableNode and
     * setReadableNodes do not refresh it.
     */
    private final int hashCode;

    public Shard(String name, Instance writeableNode, List<Instance> readableNodes, List<Bucket> buckets) {
        // Weight defaults to 1 when not given.
        this(name, writeableNode, readableNodes, 1, buckets);
    }

    public Shard(String name, Instance writeableNode, List<Instance> readableNodes, int weight, List<Bucket> buckets) {
        this.name = name;
        this.weight = weight;
        this.writeableNode = writeableNode;
        this.readableNodes = readableNodes;
        this.buckets = buckets;
        this.hashCode = computeHashCode();
    }

    private int computeHashCode() {
        final int prime = 31;
        int result = 1;
        // Combines master then slaves with the usual factor 31, each counting 0 when null, so the
        // result is 31*(31 + masterHash) + slavesHash.
        result = prime * result
                + ((writeableNode == null) ? 0 : writeableNode.hashCode());
        result = prime * result
                + (readableNodes == null ? 0 : readableNodes.hashCode());
        return result;
    }

    @Override
    public int hashCode() {
        return hashCode;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || this.getClass() != obj.getClass()) {
            return false;
        }
        Shard other = (Shard) obj;

        if (writeableNode == null) {
            if (other.writeableNode != null) {
                return false;
            }
        } else if (!writeableNode.equals(other.writeableNode)) {
            return false;
        }


        return listEqual(readableNodes, other.readableNodes);

    }

    /**
     * Two nulls are equal and one null is not; otherwise List.equals compares element by element
     * in order, so slaves [a, b] and [b, a] differ.
     */
    private boolean listEqual(List<Instance> list1, List<Instance> list2) {
        if (list1 == null && list2 == null) {
            return true;
        }

        if ((list1 == null && list2 != null)
                   ||(list1 != null && list2 == null) ) {
            return false;
        }

        if (list1.size() != list2.size()) {
            return false;
        }

        return list1.equals(list2);
    }

    public Instance getReadableNode(int index) {
        return readableNodes.get(index);
    }
    public int sizeReadableNode() {
        return readableNodes.size();
    }
    public String getName() {
        return name;
    }

    public int getWeight() {
        return weight;
    }

    public Instance getWriteableNode() {
        return writeableNode;
    }

    public void setWriteableNode(Instance writeableNode) {
        this.writeableNode = writeableNode;
    }
    public List<Instance> getReadableNodes() {
        return readableNodes;
    }
    public void setReadableNodes(List<Instance> readableNodes) {
        this.readableNodes = readableNodes;
    }
    public List<Bucket> getBuckets() {
        return buckets;
    }
    public void setBuckets(List<Bucket> buckets) {
        this.buckets = buckets;
    }

    public ExposedShard convertExposedShard() {
        Instance masterNode = writeableNode;

        // A null master or slave list throws NullPointerException here.
        String master = masterNode.getHost() + ":" + masterNode.getPort();

        List<String> readableNodes = new ArrayList<String>();

        for (Instance readableNode : this.readableNodes) {
            readableNodes.add(readableNode.getHost() + ":" + readableNode.getPort());
        }

        // Only the first bucket's from and to are exposed, so buckets must be non-empty, and a
        // shard with several buckets reports just the first range.
        return new ExposedShard(buckets.get(0).getFrom(), buckets.get(0).getTo(), master, readableNodes);
    }
}
