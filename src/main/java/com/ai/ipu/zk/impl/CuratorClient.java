/*
 * Wraps one Curator connection per configuration name, and that name is also the Curator
 * namespace, so every node path is relative to it. The constructor reads hosts, timeouts, retry
 * settings and optional auth from IpuZkConfig, attaches a logging connection listener and only
 * then starts the client. Each public operation first turns an OperType and a relative path into a
 * node path through getPath, then passes that path and the shared curator to a CuratorUtil helper.
 * The aclFlag set during construction decides whether setValue attaches an ACL to persistent nodes
 * it creates.
 */
package com.ai.ipu.zk.impl;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.basic.string.StringUtil;
import com.ai.ipu.zk.ICuratorClient;
import com.ai.ipu.zk.config.IpuZkConfig;
import com.ai.ipu.zk.listener.AbstractEventWatcher;
import com.ai.ipu.zk.util.AclType;
import com.ai.ipu.zk.util.CuratorUtil;
import com.ai.ipu.zk.util.OperType;

import java.util.ArrayList;
import java.util.List;

import org.apache.curator.RetryPolicy;
import org.apache.curator.framework.AuthInfo;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.framework.recipes.cache.NodeCache;
import org.apache.curator.framework.recipes.cache.NodeCacheListener;
import org.apache.curator.framework.recipes.cache.PathChildrenCache;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheEvent;
import org.apache.curator.framework.recipes.cache.TreeCache;
import org.apache.curator.framework.recipes.cache.TreeCacheEvent;
import org.apache.curator.framework.state.ConnectionState;
import org.apache.curator.framework.state.ConnectionStateListener;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.data.ACL;
import org.apache.zookeeper.data.Id;

public class CuratorClient implements ICuratorClient {
    private static final ILogger LOG = IpuLoggerFactory.createLogger(CuratorClient.class);
    private String namespace;
    /**
     * Set to true only when an auth string is configured for this namespace; setValue reads it
     * when creating nodes.
     */
    private boolean aclFlag = false;
    private CuratorFramework curator = null;

    public CuratorClient(String zkName) throws Exception {
        this.namespace = zkName;
        // The listener is attached to the framework built here before start(), so connection
        // changes are observed from the first connect onward.
        initCurator();
        addConnectListener();
        curator.start();
    }

    /**
     * 根据命名空间的配置初始化Client
     */
    private void initCurator() throws Exception {
        // Each timeout and count goes through Integer.parseInt, so a missing or non-numeric
        // setting makes construction fail with an exception.
        int reconnectTimeout = Integer.parseInt(IpuZkConfig.getReconnectTimeout(namespace));
        int reconnectCount = Integer.parseInt(IpuZkConfig.getReconnectCount(namespace));
        // reconnectTimeout is the base sleep in milliseconds and reconnectCount the maximum number
        // of retries for Curator operations.
        RetryPolicy policy = new ExponentialBackoffRetry(reconnectTimeout, reconnectCount);
        String connHosts = IpuZkConfig.getConnHosts(namespace);
        int sessionTimeout = Integer.parseInt(IpuZkConfig.getSessionTimeout(namespace));
        int connTimeout = Integer.parseInt(IpuZkConfig.getConnectTimeout(namespace));
        String auth = IpuZkConfig.getAuth(namespace);
        // With no auth string the client connects without credentials; the namespace call still
        // prefixes every path with the configuration name.
        if (StringUtil.isEmpty(auth)) {
            curator = CuratorFrameworkFactory.builder().connectString(connHosts).sessionTimeoutMs(sessionTimeout)
                    .connectionTimeoutMs(connTimeout).retryPolicy(policy).namespace(namespace).build();
        } else {
            aclFlag = true;
            // Only the digest ACL scheme is accepted; any other configured acl value aborts
            // construction with IllegalArgumentException.
            if (AclType.Digest.getTypeName().equals(IpuZkConfig.getAcl(namespace))) {
                // A comma-separated auth such as "a:b,c:d" yields two AuthInfo entries, each sent
                // as digest credentials, with bytes taken in the platform default charset.
                String[] auths = auth.split(",");
                List<AuthInfo> authInfos = new ArrayList<AuthInfo>();
                for (String _auth : auths) {
                    authInfos.add(new AuthInfo(AclType.Digest.getTypeName(), _auth.getBytes()));
                }
                curator = CuratorFrameworkFactory.builder().connectString(connHosts).authorization(authInfos)
                        .sessionTimeoutMs(sessionTimeout).connectionTimeoutMs(connTimeout).retryPolicy(policy)
                        .namespace(namespace).build();

            } else {
                throw new IllegalArgumentException(namespace + ".auth只支持" + AclType.Digest.getTypeName() + "方式的acl");
            }
        }
    }

    /**
     * 连接监听
     */
    private void addConnectListener() {
        // The listener only logs LOST, CONNECTED and RECONNECTED; other states such as SUSPENDED
        // are ignored here.
        curator.getConnectionStateListenable().addListener(new ConnectionStateListener() {
            @Override
            public void stateChanged(CuratorFramework client, ConnectionState newState) {
                if (newState == ConnectionState.LOST) {
                    LOG.error("zookeeper连接丢失！");
                } else if (newState == ConnectionState.CONNECTED) {
                    LOG.debug("zookeeper连接成功！！");
                } else if (newState == ConnectionState.RECONNECTED) {
                    LOG.debug("zookeeper连接重连！！");
                }
            }
        });
    }

    @Override
    public boolean setValue(OperType type, String path, String value) throws Exception {
        boolean result = false;
        // Create-or-update: when the resolved node is absent it is created, otherwise its data is
        // replaced through the lock-based modify helper.
        String dirPath = getPath(type, path);
        boolean isDirExists = CuratorUtil.checkExist(curator, dirPath);
        if (!isDirExists) {
            List<ACL> aclList = new ArrayList<ACL>();
            if (aclFlag) {
                // Grants all permissions to the auth scheme, with the configured acl value as the
                // id; without auth the list stays empty.
                aclList.add(new ACL(ZooDefs.Perms.ALL, new Id("auth", IpuZkConfig.getAcl(namespace))));
            }
            // Persistent types go through the persistent creator with the ACL flag and list; other
            // types use the plain creator, which receives no ACL.
            result = type.isPersistent()
                    ? CuratorUtil.createNodePersistent(curator, dirPath, value, aclFlag, aclList)
                    : CuratorUtil.createNode(curator, dirPath, value);
        } else {
            result = CuratorUtil.modifyNodeWithLock(curator, dirPath, value);
        }

        return result;
    }

    @Override
    public String getValue(OperType type, String path) throws Exception {
        String dirPath = getPath(type, path);
        return CuratorUtil.takeNodeMessage(curator, dirPath);
    }

    @Override
    public boolean delete(OperType type, String path) throws Exception {
        String dirPath = getPath(type, path);
        return CuratorUtil.deleteNode(curator, dirPath);
    }

    @Override
    public byte[] uploadFile(String osPath, String confName) throws Exception {
        // The file path is plain concatenation, so osPath needs its own trailing separator, e.g.
        // "/conf/" plus "a.xml" gives "/conf/a.xml"; a read failure is logged and null is returned
        // instead of thrown.
        byte[] result = null;

        try {
            result = CuratorUtil.file2Byte(osPath + confName);
        } catch (Exception e) {
            LOG.error("Exception:", e);
        }

        return result;
    }

    @Override
    public PathChildrenCache addPathCacheListener(OperType type, String path, boolean cache,
            AbstractEventWatcher<PathChildrenCacheEvent> watcher) throws Exception {
        String dirPath = getPath(type, path);
        return CuratorUtil.addWatcherWithPathCache(curator, dirPath, cache, watcher);
    }

    @Override
    public NodeCache addNodeCacheListener(OperType type, String path, boolean needCompressed,
            AbstractEventWatcher<NodeCacheListener> watcher) throws Exception {
        String dirPath = getPath(type, path);
        return CuratorUtil.addWatcherWithNodeCache(curator, dirPath, needCompressed, watcher);
    }

    @Override
    public TreeCache addTreeCacheListener(OperType type, String path, boolean cache,
            AbstractEventWatcher<TreeCacheEvent> watcher) throws Exception {
        String dirPath = null;
        // A null path watches the bare type root without calling getPath, so no version segment is
        // appended.
        if (path == null) {
            dirPath = type.getType();
        } else {
            dirPath = getPath(type, path);
        }
        return CuratorUtil.addWatcherWithTreeCache(curator, dirPath, watcher);
    }

    /**
     * Builds the type, then "/version" when the type is version controlled, then "/path" when path
     * is non-empty; e.g. type "cfg", version "v1", path "db" gives "cfg/v1/db", and an empty path
     * gives "cfg/v1". The version is read from configuration even when the type does not use it.
     */
    private String getPath(OperType type, String path) throws Exception {
        String version = IpuZkConfig.getVersion(namespace);
        StringBuilder sBuilder = new StringBuilder();
        sBuilder.append(type.getType());
        if (type.isVersionCtrl()) {
            sBuilder.append("/").append(version);
        }
        if (path != null && !"".equals(path)) {
            sBuilder.append("/").append(path);
        }

        return sBuilder.toString();
    }
}
