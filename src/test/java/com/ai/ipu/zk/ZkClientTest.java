/*
 * Starts one embedded ZooKeeper server for the whole class, gets library clients from
 * ZkClientFactory by zk name ("open", "secure", "nodigest"), and checks what they wrote through a
 * separate Curator client built by plain(). The server is shared, so nodes left by one test stay
 * visible to the tests after it. Watcher tests record events from Curator's threads into a queue
 * and wait on them.
 */
package com.ai.ipu.zk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ai.ipu.zk.listener.AbstractEventWatcher;
import com.ai.ipu.zk.util.CuratorUtil;
import com.ai.ipu.zk.util.OperType;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.framework.recipes.cache.NodeCacheListener;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheEvent;
import org.apache.curator.framework.recipes.cache.TreeCacheEvent;
import org.apache.curator.retry.RetryOneTime;
import org.apache.curator.test.TestingServer;
import org.apache.zookeeper.KeeperException;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each job of the library against a real embedded ZooKeeper on the port of src/test/resources/ipu-zk.properties.
 */
public class ZkClientTest {
    /**
     * This field is static and closed only after the last test, so every test in the class talks
     * to the same data tree.
     */
    private static TestingServer server;
    /**
     * This field holds the client made by plain() in the current test so that closePlain can
     * release it.
     */
    private CuratorFramework plain;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void startServer() throws Exception {
        // The port is fixed, so the tests cannot start if the port is already taken.
        server = new TestingServer(21810);
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.close();
    }

    @After
    public void closePlain() {
        // JUnit creates a new instance for each test, so this field is null unless the current
        // test called plain().
        if (plain != null) {
            plain.close();
        }
    }

    /** A caller's own Curator client, without auth, in the given namespace (null for the root). */
    private CuratorFramework plain(String namespace) {
        // With namespace "open", the path "/Properties/1.0/db.url" resolves to
        // /open/Properties/1.0/db.url. A null namespace works from the root. RetryOneTime retries
        // a failed operation once, after 100 ms.
        plain = CuratorFrameworkFactory.builder().connectString(server.getConnectString())
                .retryPolicy(new RetryOneTime(100)).namespace(namespace).build();
        plain.start();
        return plain;
    }

    @Test
    public void versionedPersistentValueIsSetReadAndModified() throws Exception {
        IZkClient client = ZkClientFactory.getZkClient("open");
        assertTrue(client.setValue(OperType.Properties, "db.url", "jdbc:一"));
        assertEquals("jdbc:一", client.getValue(OperType.Properties, "db.url"));
        // An ephemeral owner of 0 marks a persistent node. The path also confirms the expected
        // layout for Properties: type, then the "1.0" version segment, then the key.
        assertEquals(0, plain("open").checkExists().forPath("/Properties/1.0/db.url").getEphemeralOwner());

        assertTrue(client.setValue(OperType.Properties, "db.url", "jdbc:二"));
        assertEquals("jdbc:二", client.getValue(OperType.Properties, "db.url"));
    }

    @Test
    public void serverNodeIsEphemeralAndModified() throws Exception {
        IZkClient client = ZkClientFactory.getZkClient("open");
        assertTrue(client.setValue(OperType.Server, "node1", "主机:8080"));
        assertEquals("主机:8080", client.getValue(OperType.Server, "node1"));
        // A non-zero owner shows that the node is tied to the factory client's session. Server
        // paths have no version segment.
        assertNotEquals(0, plain("open").checkExists().forPath("/Server/node1").getEphemeralOwner());

        assertTrue(client.setValue(OperType.Server, "node1", "主机:9090"));
        assertEquals("主机:9090", client.getValue(OperType.Server, "node1"));
    }

    @Test
    public void deleteRemovesChildrenAndMissingNodesGiveFalseAndEmpty() throws Exception {
        IZkClient client = ZkClientFactory.getZkClient("open");
        // Setting "app/child" must also create "app", and deleting "app" must remove it together
        // with its child.
        assertTrue(client.setValue(OperType.Properties, "app/child", "c"));
        assertTrue(client.delete(OperType.Properties, "app"));
        assertNull(plain("open").checkExists().forPath("/Properties/1.0/app"));

        // A second delete of a missing node returns false, and reading a missing node returns ""
        // instead of null.
        assertFalse(client.delete(OperType.Properties, "app"));
        assertEquals("", client.getValue(OperType.Properties, "app/child"));
    }

    @Test
    public void digestNamespaceIsReadableOnlyWithItsAuth() throws Exception {
        IZkClient client = ZkClientFactory.getZkClient("secure");
        assertTrue(client.setValue(OperType.Properties, "secret", "s3"));
        assertEquals("s3", client.getValue(OperType.Properties, "secret"));
        // Only NoAuthException counts as a refusal. Any other KeeperException propagates and fails
        // the test.
        try {
            plain("secure").getData().forPath("/Properties/1.0/secret");
            fail("read without auth");
        } catch (KeeperException.NoAuthException expected) {
            // refused
        }
        try {
            ZkClientFactory.getZkClient("nodigest");
            fail("auth without acl=digest");
        } catch (IllegalArgumentException expected) {
            // a setting error, not a client left without ZooKeeper
        }
    }

    @Test
    public void userDefinedTypeIsPersistentAndNotVersioned() throws Exception {
        // The test expects the flags given here to make Define nodes persistent and unversioned,
        // stored directly under /Custom.
        ZkClientFactory.initUserDefinek("/Custom", true, false);
        IZkClient client = ZkClientFactory.getZkClient("open");
        assertTrue(client.setValue(OperType.Define, "conf", "v"));
        assertEquals("v", client.getValue(OperType.Define, "conf"));
        assertEquals(0, plain("open").checkExists().forPath("/Custom/conf").getEphemeralOwner());
    }

    @Test
    public void uploadFileReadsBytesAndGivesNullForFolderOrMissingFile() throws Exception {
        // The content is written as UTF-8 bytes and must come back identical, byte for byte.
        byte[] content = "key=value\n".getBytes("utf-8");
        Files.write(folder.newFile("a.conf").toPath(), content);
        // A trailing separator is added here because uploadFile joins its two arguments as they
        // are, with nothing in between.
        String dir = folder.getRoot().getPath() + File.separator;
        IZkClient client = ZkClientFactory.getZkClient("open");

        assertArrayEquals(content, client.uploadFile(dir, "a.conf"));
        // An empty file name resolves to the folder itself, and the test expects null for it.
        assertNull(client.uploadFile(dir, ""));
        // A file that does not exist also gives null instead of an exception.
        assertNull(client.uploadFile(dir, "missing.conf"));
    }

    /** Records each event as "kind:path" so that a test can wait for the one it expects. */
    private static class Recorder<T> extends AbstractEventWatcher<T> {
        /**
         * The queue is thread-safe and unbounded because Curator calls the listeners on its own
         * threads while the test thread polls.
         */
        final BlockingQueue<String> events = new LinkedBlockingQueue<String>();

        private String path(T event) {
            // A PathChildrenCacheEvent with no data is the initialization event. It is reported as
            // the number of initial children, for example "1 children" when group/a already
            // exists.
            if (event instanceof PathChildrenCacheEvent) {
                PathChildrenCacheEvent e = (PathChildrenCacheEvent) event;
                return e.getData() == null ? e.getInitialData().size() + " children" : e.getData().getPath();
            }
            // Any other non-null event is cast to TreeCacheEvent. The node-cache checks expect
            // "change:", which means a null event.
            return event == null ? "" : ((TreeCacheEvent) event).getData().getPath();
        }

        @Override
        public void initListener(T event) {
            events.add("init:" + path(event));
        }

        @Override
        public void addListener(T event) {
            events.add("add:" + path(event));
        }

        @Override
        public void changeListener(T event) {
            events.add("change:" + path(event));
        }

        @Override
        public void removeListener(T event) {
            events.add("remove:" + path(event));
        }

        void expect(String event) throws InterruptedException {
            String next;
            // Each poll waits up to 10 seconds. Events that do not match are consumed and dropped,
            // so events that arrive before the expected one are skipped.
            while ((next = events.poll(10, TimeUnit.SECONDS)) != null) {
                if (next.equals(event)) {
                    return;
                }
            }
            fail("no event " + event);
        }
    }

    @Test
    public void watchersSeeChildNodeAndTreeEvents() throws Exception {
        ICuratorClient client = (ICuratorClient) ZkClientFactory.getZkClient("open");
        // group/a is created before the listener is registered, so the initialization event
        // reports one existing child.
        client.setValue(OperType.ServerMapping, "group/a", "1");

        Recorder<PathChildrenCacheEvent> children = new Recorder<PathChildrenCacheEvent>();
        client.addPathCacheListener(OperType.ServerMapping, "group", true, children);
        children.expect("init:1 children");
        client.setValue(OperType.ServerMapping, "group/b", "1");
        // Event paths have no "open" prefix, because Curator reports them relative to the client's
        // namespace.
        children.expect("add:/ServerMapping/group/b");
        client.setValue(OperType.ServerMapping, "group/b", "2");
        children.expect("change:/ServerMapping/group/b");
        client.delete(OperType.ServerMapping, "group/b");
        children.expect("remove:/ServerMapping/group/b");

        Recorder<NodeCacheListener> node = new Recorder<NodeCacheListener>();
        // This listener is registered before the node exists. Creating the node on the first set
        // still yields a change event.
        client.addNodeCacheListener(OperType.Server, "single", false, node);
        client.setValue(OperType.Server, "single", "x");
        // Node events carry no path, so creating the node and modifying it both show up as
        // "change:".
        node.expect("change:");
        client.setValue(OperType.Server, "single", "y");
        node.expect("change:");

        Recorder<TreeCacheEvent> tree = new Recorder<TreeCacheEvent>();
        client.addTreeCacheListener(OperType.Properties, "tree", true, tree);
        client.setValue(OperType.Properties, "tree/x", "1");
        // Tree events for Properties keep the "1.0" version segment in their paths.
        tree.expect("add:/Properties/1.0/tree/x");
        client.setValue(OperType.Properties, "tree/x", "2");
        tree.expect("change:/Properties/1.0/tree/x");
        client.delete(OperType.Properties, "tree/x");
        tree.expect("remove:/Properties/1.0/tree/x");

        Recorder<TreeCacheEvent> wholeType = new Recorder<TreeCacheEvent>();
        // A null path makes the tree cache cover the whole CoapServer type root, so a node created
        // directly under it is reported.
        client.addTreeCacheListener(OperType.CoapServer, null, true, wholeType);
        client.setValue(OperType.CoapServer, "c1", "1");
        wholeType.expect("add:/CoapServer/c1");
    }

    @Test
    public void getChildrenOnCallersOwnClient() throws Exception {
        CuratorFramework own = plain(null);
        // creatingParentsIfNeeded creates /apps, so the second create, for /apps/b, needs no
        // parents.
        own.create().creatingParentsIfNeeded().forPath("/apps/a");
        own.create().forPath("/apps/b");
        // getChildren returns bare child names, not full paths. A missing parent gives null
        // instead of an exception.
        assertEquals(Arrays.asList("a", "b"), CuratorUtil.getChildren(own, "/apps"));
        assertNull(CuratorUtil.getChildren(own, "/none"));
    }
}
