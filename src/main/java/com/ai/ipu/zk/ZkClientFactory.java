/*
 * Static entry point that builds a CuratorClient for a named ZooKeeper configuration, and fills
 * the shared OperType.Define slot with a caller-chosen type, persistence flag and version flag.
 */
package com.ai.ipu.zk;

import com.ai.ipu.zk.impl.CuratorClient;
import com.ai.ipu.zk.util.OperType;

public class ZkClientFactory {

    /**
     * 根据zk名称创建客户端
     */
    public static IZkClient getZkClient(String zkName) throws Exception {
        return new CuratorClient(zkName);
    }

    /**
     * 自定义初始化，如果标准的节点类型不够用，自己定义
     */
    public static void initUserDefinek(String type, boolean persistent, boolean versionCtrl) {
        OperType.Define.setType(type);
        OperType.Define.setPersistent(persistent);
        OperType.Define.setVersionCtrl(versionCtrl);
    }
}
