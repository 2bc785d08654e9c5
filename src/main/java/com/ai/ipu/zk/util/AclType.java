/*
 * Maps each constant to its ZooKeeper ACL scheme name, so Digest gives "digest".
 */
package com.ai.ipu.zk.util;

/**
 * 权限验证类型
 */
public enum AclType {

    /**
     * zookeeper的权限方案名
     */
    Digest("digest");

    private String typeName;

    private AclType(String typeName) {
        this.typeName = typeName;
    }

    public String getTypeName() {
        return typeName;
    }

}
