package embedded;

import java.nio.file.Files;
import java.util.Collections;

import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.node.InternalSettingsPreparer;
import org.elasticsearch.node.Node;
import org.elasticsearch.transport.Netty4Plugin;

/**
 * Not part of the service: a launcher that runs a real Elasticsearch 6.8 node (from Maven
 * Central) in this JVM, on 127.0.0.1, as a single-node cluster with its data in a temp dir.
 * The tests start it in their own JVM; README.md has the command that starts it by hand.
 * Arguments: httpPort transportPort clusterName (default 9200 9300 elasticsearch).
 */
public class EmbeddedElasticsearch extends Node {

    private EmbeddedElasticsearch(Settings settings) {
        super(InternalSettingsPreparer.prepareEnvironment(settings, null),
                Collections.singletonList(Netty4Plugin.class), true);
    }

    @Override
    protected void registerDerivedNodeNameWithLogger(String nodeName) {
    }

    public static Node start(int httpPort, int transportPort, String clusterName) throws Exception {
        // Elasticsearch needs log4j-core as the log4j API's backend, also beside Spring Boot's logging.
        System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.core.impl.Log4jContextFactory");
        // Its cgroup probe asserts on a cgroup v1 layout; test runs enable assertions.
        EmbeddedElasticsearch.class.getClassLoader().setPackageAssertionStatus("org.elasticsearch", false);
        Settings settings = Settings.builder()
                .put("path.home", Files.createTempDirectory("es-" + clusterName).toString())
                .put("cluster.name", clusterName)
                .put("node.name", clusterName + "-node")
                .put("network.host", "127.0.0.1")
                .put("http.port", httpPort)
                .put("transport.tcp.port", transportPort)
                .put("discovery.type", "single-node")
                .put("cluster.routing.allocation.disk.threshold_enabled", false)
                .build();
        Node node = new EmbeddedElasticsearch(settings).start();
        node.client().admin().cluster().prepareHealth().setWaitForYellowStatus().get();
        return node;
    }

    public static void main(String[] args) throws Exception {
        int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 9200;
        int transportPort = args.length > 1 ? Integer.parseInt(args[1]) : 9300;
        String clusterName = args.length > 2 ? args[2] : "elasticsearch";
        Node node = start(httpPort, transportPort, clusterName);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                node.close();
            } catch (Exception ignored) {
            }
        }));
        System.out.println("Elasticsearch " + clusterName + " on http://127.0.0.1:" + httpPort);
        Thread.currentThread().join();
    }
}
