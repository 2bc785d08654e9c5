package com.ai.ipu.zk.listener;

/**
 * 节点监听器，按需覆盖要处理的事件
 */
public abstract class AbstractEventWatcher<T> {

    /**
     * 初始化完成
     */
    public void initListener(T event) throws Exception {
    }

    /**
     * 节点增加
     */
    public void addListener(T event) throws Exception {
    }

    /**
     * 节点删除
     */
    public void removeListener(T event) throws Exception {
    }

    /**
     * 节点修改
     */
    public void changeListener(T event) throws Exception {
    }
}
