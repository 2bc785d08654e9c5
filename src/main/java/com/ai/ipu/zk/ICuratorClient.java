package com.ai.ipu.zk;

import com.ai.ipu.zk.listener.AbstractEventWatcher;
import com.ai.ipu.zk.util.OperType;

import org.apache.curator.framework.recipes.cache.NodeCache;
import org.apache.curator.framework.recipes.cache.NodeCacheListener;
import org.apache.curator.framework.recipes.cache.PathChildrenCache;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheEvent;
import org.apache.curator.framework.recipes.cache.TreeCache;
import org.apache.curator.framework.recipes.cache.TreeCacheEvent;

/**
 * 基于Curator的zk客户端，增加节点监听
 */
public interface ICuratorClient extends IZkClient {

    /**
     * 监听子节点的增加、修改、删除
     */
    PathChildrenCache addPathCacheListener(OperType type, String path, boolean cache,
            AbstractEventWatcher<PathChildrenCacheEvent> watcher) throws Exception;

    /**
     * 监听单个节点的变化
     */
    NodeCache addNodeCacheListener(OperType type, String path, boolean needCompressed,
            AbstractEventWatcher<NodeCacheListener> watcher) throws Exception;

    /**
     * 监听整棵树，path为null时监听整个节点类型
     */
    TreeCache addTreeCacheListener(OperType type, String path, boolean cache,
            AbstractEventWatcher<TreeCacheEvent> watcher) throws Exception;
}
