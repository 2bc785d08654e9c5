/*
 * Enumerates node categories, each with a path prefix, a persistence flag and a version-check
 * flag. Define is built by the no-argument constructor, so its type is null and both flags are
 * false.
 */
package com.ai.ipu.zk.util;

/**
 * <ul>
 * <li>标识监听类型</li>
 * <li>持久化类型</li>
 * <li>版本判断类型</li>
 *
 */
public enum OperType {

    /**
     * 节点路径，是否持久化，是否判断版本
     */
    CoapServer("/CoapServer",false,false),Server("/Server",false,false),Properties("/Properties",true,true),Lock("/Lock",false,false),
    ServerMapping("/ServerMapping",true,false),
    Define;

    private String type;
    private boolean isPersistent;
    private boolean isVersionCtrl;

    private OperType() {

    }

    private OperType(String type, boolean isPersistent, boolean isVersionCtrl) {
        this.type = type;
        this.isPersistent = isPersistent;
        this.isVersionCtrl = isVersionCtrl;
    }

    public String getType() {
        return type;
    }

    public boolean isPersistent() {
        return isPersistent;
    }

    public boolean isVersionCtrl() {
        return isVersionCtrl;
    }

    /**
     * These setters change the shared enum constant, so any change is seen by every user of that
     * constant in the JVM.
     */
    public void setType(String type) {
        this.type = type;
    }

    public void setPersistent(boolean isPersistent) {
        this.isPersistent = isPersistent;
    }

    public void setVersionCtrl(boolean isVersionCtrl) {
        this.isVersionCtrl = isVersionCtrl;
    }

}
