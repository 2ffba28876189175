package com.jd.jim.cli.policy.read;

/**
 * 描述：创建读取策略
 * <br>
 */
public abstract class ReadPolicyFactory {

    private static final String RANDOM = "random";
    private static final String ROUNDROBIN = "roundrobin";

    /**
     *
     * @param readPolicyType type of policy
     * @return {@link ReadPolicy} The instance of {@link ReadPolicy}
     */
    public static ReadPolicy create(String readPolicyType) {
        ReadPolicy readPolicy = null;
        // Names match ignoring case, and a null type falls to the default because equalsIgnoreCase
        // returns false for null.
        if (RANDOM.equalsIgnoreCase(readPolicyType)) {
            readPolicy = new RandomReadPolicy();
        } else if (ROUNDROBIN.equalsIgnoreCase(readPolicyType)) {
            readPolicy = new RoundRobinReadPolicy();
        } else {
            // Any unknown, empty or null type gets the default policy that always starts at slave
            // 0.
            readPolicy = new DefaultReadPolicy();
        }
        return readPolicy;
    }
}
