package com.ai.ipu.zk;

import com.ai.ipu.zk.util.OperType;

/**
 * zk客户端：按节点类型设置、读取、删除节点值
 */
public interface IZkClient {

    /**
     * 设置节点值，节点不存在时新建，存在时修改
     */
    boolean setValue(OperType type, String path, String value) throws Exception;

    /**
     * 读取节点值，节点不存在时返回空串
     */
    String getValue(OperType type, String path) throws Exception;

    /**
     * 删除节点及其子节点
     */
    boolean delete(OperType type, String path) throws Exception;

    /**
     * 读取本地文件（osPath + confName）为字节数组
     */
    byte[] uploadFile(String osPath, String confName) throws Exception;
}
