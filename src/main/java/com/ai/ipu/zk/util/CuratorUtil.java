/*
 * Wraps ZooKeeper node operations on a Curator client in static methods. Each method takes a
 * distributed lock before it touches a node, and it reports failure as false, null or an empty
 * string instead of throwing. Each lock lives at a parallel path under /LOCK built by getLockPath,
 * so every locked method working on the same node path contends on the same lock node.
 * createNodePersistent and deleteNode use a plain mutex, while createNode, modifyNodeWithLock,
 * getChildren and takeNodeMessage use the write or read side of a read-write lock. The class also
 * registers cache listeners that route Curator events to an AbstractEventWatcher, builds retry
 * policies and reads files into byte arrays.
 */
package com.ai.ipu.zk.util;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.zk.listener.AbstractEventWatcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.curator.RetryPolicy;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.cache.ChildData;
import org.apache.curator.framework.recipes.cache.NodeCache;
import org.apache.curator.framework.recipes.cache.NodeCacheListener;
import org.apache.curator.framework.recipes.cache.PathChildrenCache;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheEvent;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheListener;
import org.apache.curator.framework.recipes.cache.TreeCache;
import org.apache.curator.framework.recipes.cache.TreeCacheEvent;
import org.apache.curator.framework.recipes.cache.TreeCacheListener;
import org.apache.curator.framework.recipes.locks.InterProcessMutex;
import org.apache.curator.framework.recipes.locks.InterProcessReadWriteLock;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.apache.curator.retry.RetryNTimes;
import org.apache.curator.retry.RetryOneTime;
import org.apache.curator.retry.RetryUntilElapsed;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.data.ACL;
import org.apache.zookeeper.data.Stat;

/**
 * zk服务端操作类
 * <ul>
 * <li>提供创建、删除、修改、查询节点操作</li>
 * <li>使用lock机制，分布式串行化执行</li>
 * </ul>
 * 
 *
 */
public class CuratorUtil {
    private final static ILogger LOG = IpuLoggerFactory.createLogger(CuratorUtil.class);

     /**
     * 新建持久化节点
     * @param client
     *        zk客户端
     * @param path
     *        要操作的节点
     * @param message
     *        节点消息
     * @param aclFlag
     *        是否验证
     * @param aclList
     *        验证权限集合
     * @return 返回结果
     */
    public static boolean createNodePersistent(CuratorFramework client, String path, String message, boolean aclFlag,
            List<ACL> aclList) {
        boolean success = false;
        // When ACL checking is off, the caller's aclList is ignored and replaced by the fully open
        // list.
        if (!aclFlag) {
            // 使用完全开放模式 world:anyone:cdrwa
            aclList = ZooDefs.Ids.OPEN_ACL_UNSAFE;
        }

        // The lock node is derived from the target path, e.g. /app/conf locks on /LOCK/app/conf.
        InterProcessMutex sharedLock = new InterProcessMutex(client, getLockPath(path));

        try {
            // acquire returns false if the lock is not obtained within 50 ms, which leaves success
            // false without any log line. An exception from acquire, from create (for example when
            // the node already exists) or from a null message lands in the catch and is logged
            // with the lock-timeout text.
            if (sharedLock.acquire(50, TimeUnit.MILLISECONDS)) {
                LOG.debug(Thread.currentThread().getName() + "  is  get the shared lock");
                // creatingParentsIfNeeded makes any missing ancestors, and a persistent node
                // outlives the client session.
                client.create()
                        .creatingParentsIfNeeded()
                        .withMode(CreateMode.PERSISTENT)
                        .withACL(aclList)
                        .forPath(path, message.getBytes("utf-8"));
                success = true;
                LOG.debug(Thread.currentThread().getName() + " is  release the shared lock");
            }
        }
        catch (Exception e) {
            LOG.debug(Thread.currentThread().getName() + " 等待超时无法获取到锁");
        }
        finally {
            try {
                LOG.debug(Thread.currentThread().getName() + "  the flag is " + sharedLock.isAcquiredInThisProcess());
                // Curator throws when releasing a lock that this process does not hold, so release
                // only runs after a successful acquire.
                if (sharedLock.isAcquiredInThisProcess()) {
                    sharedLock.release();
                }
            }
            catch (Exception e) {
                LOG.debug("Exception is " + e.toString());
            }
        }
        return success;
    }

    /**
     * 新建节点
     * @param client
     *        zk客户端
     * @param path
     *        要操作的节点
     * @param message
     *        节点消息
     * @return 返回结果
     */
    public static boolean createNode(CuratorFramework client, String path, String message) {
        boolean success = false;
        InterProcessReadWriteLock readWriteLock = new InterProcessReadWriteLock(client, getLockPath(path));
        // Taking the write side excludes readers in getChildren and takeNodeMessage that lock the
        // same path.
        InterProcessMutex writeLock = readWriteLock.writeLock();
        try {
            if (writeLock.acquire(20, TimeUnit.MILLISECONDS)) {
                LOG.debug(Thread.currentThread().getName() + " 执行任务开始");
                // 创建的节点必须是不存在的
                try {
                    // A missing node is created as ephemeral, so ZooKeeper removes it when this
                    // client's session ends. An existing node instead has its data overwritten
                    // through modifyNode, so the method acts as create-or-update.
                    if (!checkExist(client, path)) {
                        client.create()
                                .creatingParentsIfNeeded()
                                .withMode(CreateMode.EPHEMERAL)
                                .forPath(path, message.getBytes("utf-8"));
                        success = true;
                    }
                    else {
                        // 修改节点，要考虑修改节点，不存在的问题
                        success = modifyNode(client, path, message);
                    }
                }
                catch (Exception e) {
                    LOG.error("Exception is {}", e);
                }
                LOG.debug(Thread.currentThread().getName() + " 执行任务完毕");
            }
            else {
                LOG.error(Thread.currentThread().getName() + " 等待超时无法获取到锁");
            }
        }
        catch (Exception e) {
            LOG.error("Exception is " + e.toString());
        }
        finally {
            try {
                // Release only runs when the lock is held, for the same reason as in
                // createNodePersistent; a failed release is swallowed.
                if (writeLock.isAcquiredInThisProcess()) {
                    writeLock.release();
                }
            }
            catch (Exception e) {
                ;
            }
        }
        return success;
    }

    /**
     * 修改节点信息，需要修改的节点必须已经存在
     * @param client
     *        zk客户端
     * @param path
     *        要操作的节点
     * @param message
     *        节点消息
     * @return 返回结果
     */
    public static boolean modifyNode(CuratorFramework client, String path, String message) {
        Stat stat = new Stat();
        boolean success = false;
        try {
            // The node is read only to fill stat with its current version; if the read fails, stat
            // keeps its default values.
            client.getData().storingStatIn(stat).forPath(path);
        }
        catch (Exception e) {
            LOG.error("Exception is {}", e);
        }
        try {
            // The write is conditional on that version, so if another client changes the node
            // between the read and the write, ZooKeeper rejects it and false is returned.
            client.setData().withVersion(stat.getVersion()).forPath(path, message.getBytes("utf-8"));
            success = true;
        }
        catch (Exception e) {
            LOG.error("Exception is {}", e);
        }
        return success;
    }

    /**
     * 加锁修改节点
     * @param client
     *        zk客户端
     * @param path
     *        要操作的节点
     * @param message
     *        节点消息
     * @return 返回结果
     */
    public static boolean modifyNodeWithLock(CuratorFramework client, String path, String message) {
        Stat stat = new Stat();
        boolean success = false;
        // Performs the same read-then-versioned-write as modifyNode, but under the write lock for
        // the path with a 20 ms acquire limit, so writers using these locked methods are
        // serialized.
        InterProcessReadWriteLock readWriteLock = new InterProcessReadWriteLock(client, getLockPath(path));
        InterProcessMutex writeLock = readWriteLock.writeLock();
        try {
            if (writeLock.acquire(20, TimeUnit.MILLISECONDS)) {
                LOG.debug(Thread.currentThread().getName() + " 执行任务开始");
                try {
                    client.getData().storingStatIn(stat).forPath(path);
                }
                catch (Exception e) {
                    LOG.error("Exception is " + e.toString());
                }
                try {
                    client.setData().withVersion(stat.getVersion()).forPath(path, message.getBytes("utf-8"));
                    success = true;
                }
                catch (Exception e) {
                    LOG.error("Exception is " + e.toString());
                }
                LOG.debug(Thread.currentThread().getName() + " 执行任务完毕");
            }
            else {
                LOG.error(Thread.currentThread().getName() + " 等待超时无法获取到锁");
            }
        }
        catch (Exception e) {
            LOG.error("Exception is " + e.toString());
        }
        finally {
            try {
                if (writeLock.isAcquiredInThisProcess()) {
                    writeLock.release();
                }
            }
            catch (Exception e) {
                ;
            }
        }
        return success;
    }

    /**
     * 获得子节点信息
     * @param client
     *        zk客户端
     * @param path
     *        要操作的节点
     * @return 返回结果
     */
    public static List<String> getChildren(CuratorFramework client, String path) {
        // Stays null when the read lock is not obtained or the read fails, so callers must tell
        // null apart from an empty list meaning no children.
        List<String> list = null;
        InterProcessReadWriteLock readWriteLock = new InterProcessReadWriteLock(client, getLockPath(path));
        InterProcessMutex readLock = readWriteLock.readLock();

        try {
            if (readLock.acquire(20, TimeUnit.MILLISECONDS)) {
                try {
                    // Returns only the names of direct children, not full paths or grandchildren.
                    list = client.getChildren().forPath(path);
                }
                catch (Exception e) {
                    LOG.error("ERROR:" + e.toString());
                }
            }
            else {
                LOG.error(Thread.currentThread().getName() + " 等待超时无法获取到锁");
            }
        }
        catch (Exception e) {
            LOG.error("Exception is  " + e.toString());
        }
        finally {
            try {
                if (readLock.isAcquiredInThisProcess()) {
                    readLock.release();
                }
            }
            catch (Exception e) {
                ;
            }
        }
        return list;
    }

    /**
     * 删除节点
     * @param client
     *        zk客户端
     * @param path
     *        要操作的节点
     * @return 返回结果
     */
    public static boolean deleteNode(CuratorFramework client, String path) {
        boolean success = false;

        InterProcessMutex sharedLock = new InterProcessMutex(client, getLockPath(path));
        try {
            if (sharedLock.acquire(50, TimeUnit.MILLISECONDS)) {
                LOG.debug(Thread.currentThread().getName() + "  is  get the shared lock");
                try {
                    // deletingChildrenIfNeeded removes the whole subtree; deleting a missing node
                    // throws, which is logged and gives false.
                    client.delete().deletingChildrenIfNeeded().forPath(path);
                    success = true;
                }
                catch (Exception e) {
                    LOG.error("Exception is {}", e);
                }
                LOG.debug(Thread.currentThread().getName() + " is  release the shared lock");
            }
        }
        catch (Exception e) {
            LOG.debug(Thread.currentThread().getName() + " 等待超时无法获取到锁");
        }
        finally {
            try {
                LOG.debug(Thread.currentThread().getName() + "  the flag is " + sharedLock.isAcquiredInThisProcess());
                if (sharedLock.isAcquiredInThisProcess()) {
                    sharedLock.release();
                }
            }
            catch (Exception e) {
                LOG.error("Exception is " + e.toString());
            }
        }
        return success;
    }

    /**
     * 检查该节点是否存在
     * @param client
     *        zk客户端
     * @param path
     *        要操作的节点
     * @return 返回结果
     */
    public static boolean checkExist(CuratorFramework client, String path) {
        boolean success = false;
        try {
            // checkExists yields a Stat for an existing node and null otherwise; errors are logged
            // and reported as absent.
            if (client.checkExists().forPath(path) != null) {
                success = true;
            }
        }
        catch (Exception e) {
            LOG.error("Exception is " + e.toString());
        }
        return success;
    }

    /**
     * Formats a command line for debug logging, e.g. print("get", "/a") logs "$ get /a " with a
     * trailing space.
     */
    public static void print(String... cmds) {
        StringBuilder text = new StringBuilder("$ ");
        for (String cmd : cmds) {
            text.append(cmd).append(" ");
        }
        LOG.debug(text.toString());
    }

    /**
     * Byte arrays are decoded with the platform default charset; any other object is printed
     * through its toString.
     */
    public static void print(Object result) {
        System.out.println(result instanceof byte[]
                ? new String((byte[]) result) : result);
    }

    // ////////////////////////////增加监听器//////////////////////////////////

    /**
     * 对 PathChildrenCache 放入事件处理
     * @param client
     *        zk客户端
     * @param path
     *        要操作的节点
     * @param needCached
     *        是否缓存
     * @param watcher
     *        监听器
     * @return PathChildrenCache监听
     * @throws Exception
     */
    public static PathChildrenCache addWatcherWithPathCache(CuratorFramework client, String path, boolean needCached,
            final AbstractEventWatcher<PathChildrenCacheEvent> watcher) throws Exception {
        // A null watcher registers nothing and returns null instead of a cache.
        if (watcher == null) {
            return null;
        }
        PathChildrenCache pc = new PathChildrenCache(client, path, needCached);
        // POST_INITIALIZED_EVENT makes the cache load the existing children and then post one
        // INITIALIZED event, which is routed to initListener.
        pc.start(PathChildrenCache.StartMode.POST_INITIALIZED_EVENT);
        pc.getListenable().addListener(new PathChildrenCacheListener() {
            public void childEvent(CuratorFramework client, PathChildrenCacheEvent event) throws Exception {

                // Events other than INITIALIZED that carry no child data, such as connection-state
                // events, are dropped before dispatch.
                if (event.getData() == null && !event.getType().equals(PathChildrenCacheEvent.Type.INITIALIZED)) {
                    return;
                }
                if (event.getType().equals(PathChildrenCacheEvent.Type.INITIALIZED)) {
                    watcher.initListener(event);
                }
                else if (event.getType().equals(PathChildrenCacheEvent.Type.CHILD_ADDED)) {
                    watcher.addListener(event);
                }
                else if (event.getType().equals(PathChildrenCacheEvent.Type.CHILD_REMOVED)) {
                    watcher.removeListener(event);
                }
                else if (event.getType().equals(PathChildrenCacheEvent.Type.CHILD_UPDATED)) {
                   watcher.changeListener(event);
                }
            }
        });
        // The returned cache keeps running; closing it is how the caller stops the watch.
        return pc;
    }

    /**
     * 对 NodeCache 放入事件处理
     * @param client
     *        zk客户端
     * @param path
     *        要操作的节点
     * @param needCompressed
     *        数据是否压缩
     * @param watcher
     *        监听器
     * @return NodeCache监听
     * @throws Exception
     */
    public static NodeCache addWatcherWithNodeCache(CuratorFramework client, String path, boolean needCompressed,
            final AbstractEventWatcher<NodeCacheListener> watcher) throws Exception {
        if (watcher == null) {
            return null;
        }
        // needCompressed tells the cache to decompress node data when it reads it.
        NodeCache nc = new NodeCache(client, path, needCompressed);
        nc.start();
        nc.getListenable().addListener(new NodeCacheListener() {
            @Override
            public void nodeChanged() throws Exception {
               // NodeCacheListener supplies no event object, so the watcher receives null and has
               // to read the current data from the returned NodeCache.
               watcher.changeListener(null);
            }

        });
        return nc;
    }

    /**
     * 对 TreeCache放入事件处理
     * @param client
     *        zk客户端
     * @param path
     *        要操作的节点
     * @param watcher
     *        监听器
     * @return TreeCache监听
     * @throws Exception
     */
    public static TreeCache addWatcherWithTreeCache(CuratorFramework client, String path,
            final AbstractEventWatcher<TreeCacheEvent> watcher) throws Exception {
        if (watcher == null) {
            return null;
        }
        // 使用path创建tree cache
        TreeCache tc = new TreeCache(client, path);
        // TreeCache watches the path and every node below it.
        tc.start();
        tc.getListenable().addListener(new TreeCacheListener() {
            @Override
            public void childEvent(CuratorFramework client, TreeCacheEvent event) throws Exception {
                ChildData data = event.getData();
                // Events without node data are skipped. Types other than added, updated and
                // removed, such as INITIALIZED or connection events, fall to default and are
                // ignored.
                if (data != null) {
                    switch (event.getType()) {
                    case NODE_ADDED:
                      watcher.addListener(event);
                        LOG.debug(
                                "[TreeCache]节点增加, path={}, data={}" + data.getPath() + new String(data.getData(), "utf-8"));
                        break;
                    case NODE_UPDATED:
                      watcher.changeListener(event);
                        LOG.debug(
                                "[TreeCache]节点更新, path={}, data={}" + data.getPath() + new String(data.getData(), "utf-8"));
                        break;
                    case NODE_REMOVED:
                      watcher.removeListener(event);
                        LOG.debug("[TreeCache]节点删除, path={}, data={}" + data.getPath());
                        break;
                    default:
                        break;
                    }
                }
            }
        });
        return tc;
    }

    // ////////////////////工程中使用到的自带的重试机制实现类,下面实现类的参数各不相同，请参考其构造函数.//////////////////////
    public static RetryPolicy getExponentialBackoffRetry(int baseSleepTimeMs, int maxRetries) {
        // Thin factories over Curator's built-in retry policies. ExponentialBackoffRetry sleeps a
        // randomized interval based on baseSleepTimeMs that grows with each attempt, for up to
        // maxRetries retries.
        return new ExponentialBackoffRetry(baseSleepTimeMs, maxRetries);
    }

    public static RetryPolicy getRetryNTime(int n, int sleepMsBetweenRetries) {
        return new RetryNTimes(n, sleepMsBetweenRetries);
    }

    public static RetryPolicy getRetryOneTime(int sleepMsBetweenRetry) {
        return new RetryOneTime(sleepMsBetweenRetry);
    }

    /**
     * Keeps retrying, sleeping sleepMsBetweenRetries between attempts, until maxElapsedTimeMs has
     * passed since the first attempt.
     */
    public static RetryPolicy getRetryUtilElapsed(int maxElapsedTimeMs, int sleepMsBetweenRetries) {
        return new RetryUntilElapsed(maxElapsedTimeMs, sleepMsBetweenRetries);
    }

    /**
     * 读取节点信息
     * @param client
     *        zk客户端
     * @param path
     *        要操作的节点
     * @return 返回结果
     */
    public static String takeNodeMessage(CuratorFramework client, String path) {
        // The result stays empty when the lock is not obtained within 20 ms, the node is absent or
        // the read fails, so an empty result does not prove that the node holds no data.
        String result = "";

        InterProcessReadWriteLock readWriteLock = new InterProcessReadWriteLock(client, getLockPath(path));
        InterProcessMutex readLock = readWriteLock.readLock();
        try {
            if (readLock.acquire(20, TimeUnit.MILLISECONDS)) {
                LOG.debug(Thread.currentThread().getName() + " 执行任务开始");
                if (checkExist(client, path)) {
                    // Node bytes are decoded as UTF-8, matching how the create and modify methods
                    // encode messages.
                    result = new String(client.getData().forPath(path), "utf-8");
                }
                LOG.debug(Thread.currentThread().getName() + " 执行任务完毕");
            }
            else {
                LOG.error(Thread.currentThread().getName() + " 等待超时无法获取到锁");
            }
        }
        catch (Exception e) {
            LOG.error("Exception is " + e.toString());
        }
        finally {
            try {
                if (readLock.isAcquiredInThisProcess()) {
                    readLock.release();
                }
            }
            catch (Exception e) {
                ;
            }
        }
        return result;
    }

    /**
     * Prefixes the node path with /LOCK so each node has its own lock path, e.g. /a/b becomes
     * /LOCK/a/b. The path is expected to start with a slash.
     */
    private static String getLockPath(String path) {
        return "/LOCK" + path;
    }

    /**
     * 文件转换成  字节数组 file to byte
     * @param path
     *        文件路径
     * @return 字节数组
     * @throws Exception 抛出异常
     */
    public static byte[] file2Byte(String path) throws Exception {
        File file = new File(path);
        // A directory yields null and a regular file its full contents. A path that is neither,
        // such as a missing file, ends in a bare Exception.
        if (file.isDirectory()) {
            return null;
        }
        if (file.isFile()) {
            FileChannel channel = null;
            FileInputStream fs = null;
            try {
                fs = new FileInputStream(file);
                channel = fs.getChannel();
                // The buffer is sized to the whole file up front, using the channel size cast to
                // int.
                ByteBuffer byteBuffer = ByteBuffer.allocate((int) channel.size());
                // read returns 0 once the buffer is full and -1 at end of file, so the loop stops
                // in either case.
                while (channel.read(byteBuffer) > 0) {
                    // do nothing
                }
                return byteBuffer.array();
            }
            catch (IOException e) {
                LOG.error("Exception:" + e.toString());
                throw e;
            }
            finally {
                try {
                    // The channel and the stream are closed in separate try blocks, so a failure
                    // closing one still lets the other close.
                    if (channel != null) {
                        channel.close();
                    }
                }
                catch (IOException e) {
                    LOG.error("Exception is " + e.toString());
                }
                try {
                    if (fs != null) {
                        fs.close();
                    }
                }
                catch (IOException e) {
                    LOG.error("Exception is " + e.toString());
                }
            }
        }
        throw new Exception();
    }

}
