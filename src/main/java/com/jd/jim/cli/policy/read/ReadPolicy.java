package com.jd.jim.cli.policy.read;

/**
 * 描述：读取策略抽象
 * <br>
 */
public abstract class ReadPolicy {
    /**
     * @param slavesSize 从节点个数
     * @return 开始读取的列表索引
     */
    public abstract int startIndex(int slavesSize);

    /**
     * 获取下一个节点列表索引
     */
    public int nextIndex(int currentIndex, int slavesSize){
        // Wraps past the last index to 0. With 3 slaves, index 2 goes to 0 and index 1 goes to 2.
        currentIndex = currentIndex >= slavesSize - 1 ? 0 : currentIndex + 1;
        return currentIndex;
    }
}
