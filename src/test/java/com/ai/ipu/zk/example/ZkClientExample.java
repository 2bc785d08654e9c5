/*
 * Walks through one caller's session with the "ipu" client. It registers a tree watcher over the
 * whole Properties type, then creates and changes a versioned value, sets a Server node, stores a
 * value of the user-defined type, uploads a local file and stores its text, and finally deletes
 * the first value. The watcher's prints come from Curator's threads, so they can interleave with
 * the main thread's output.
 */
package com.ai.ipu.zk.example;

import com.ai.ipu.zk.ICuratorClient;
import com.ai.ipu.zk.ZkClientFactory;
import com.ai.ipu.zk.listener.AbstractEventWatcher;
import com.ai.ipu.zk.util.OperType;

import org.apache.curator.framework.recipes.cache.TreeCacheEvent;

/**
 * 示例：用zk名称ipu（src/main/resources/ipu-zk.properties，127.0.0.1:2181）做一个调用方的事。
 * 参数：文件所在目录 文件名，如 ./ README.md
 */
public class ZkClientExample {

    public static void main(String[] args) throws Exception {
        ICuratorClient client = (ICuratorClient) ZkClientFactory.getZkClient("ipu");
        // With a null path, every later set or delete under Properties, including the uploaded
        // file's node, shows up through this watcher.
        client.addTreeCacheListener(OperType.Properties, null, true, new AbstractEventWatcher<TreeCacheEvent>() {
            @Override
            public void addListener(TreeCacheEvent event) {
                System.out.println("watch: added " + event.getData().getPath());
            }

            @Override
            public void changeListener(TreeCacheEvent event) {
                System.out.println("watch: changed " + event.getData().getPath());
            }

            @Override
            public void removeListener(TreeCacheEvent event) {
                System.out.println("watch: removed " + event.getData().getPath());
            }
        });

        System.out.println("set Properties/db.url: " + client.setValue(OperType.Properties, "db.url", "jdbc:one"));
        System.out.println("get Properties/db.url: " + client.getValue(OperType.Properties, "db.url"));
        System.out.println("set Properties/db.url: " + client.setValue(OperType.Properties, "db.url", "jdbc:two"));
        System.out.println("get Properties/db.url: " + client.getValue(OperType.Properties, "db.url"));

        // The test suite expects Server nodes to be ephemeral, tied to this client's session.
        System.out.println("set Server/node1 (ephemeral): " + client.setValue(OperType.Server, "node1", "127.0.0.1:8080"));

        // This registers /Custom as the root for OperType.Define before the first Define value is
        // set.
        ZkClientFactory.initUserDefinek("/Custom", true, false);
        System.out.println("set Define/conf: " + client.setValue(OperType.Define, "conf", "custom value"));
        System.out.println("get Define/conf: " + client.getValue(OperType.Define, "conf"));

        // args[0] is joined directly to args[1], so the directory must end with a separator, as in
        // "./" followed by "README.md".
        byte[] file = client.uploadFile(args[0], args[1]);
        System.out.println("uploadFile " + args[0] + args[1] + ": " + file.length + " bytes");
        // The file bytes are decoded as UTF-8 and stored under Properties, using the file name as
        // the node path.
        System.out.println("set Properties/" + args[1] + ": " + client.setValue(OperType.Properties, args[1], new String(file, "utf-8")));

        System.out.println("delete Properties/db.url: " + client.delete(OperType.Properties, "db.url"));
        // After the delete, getValue returns an empty string. The quotes make that empty result
        // visible in the output.
        System.out.println("get Properties/db.url: \"" + client.getValue(OperType.Properties, "db.url") + "\"");
        Thread.sleep(1000); // let the watcher print the last events
    }
}
