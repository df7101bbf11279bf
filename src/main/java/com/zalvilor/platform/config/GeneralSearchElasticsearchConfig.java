/*
 * Builds Elasticsearch high-level REST clients and shared request options from injected
 * properties. At startup, init turns the heap-buffer size (in megabytes, default 30) into
 * RequestOptions and stores them in the static COMMON_OPTIONS for other code to read. The
 * newClient bean connects to the comma-separated host:port list in elasticsearch.cluster.nodes.
 * The backupClient bean is registered only when BackupEsCondition matches, and it does the same
 * for elasticsearch.backup.nodes. Both clients use the same user and password, registered for any
 * host and scope.
 */
package com.zalvilor.platform.config;

import com.zalvilor.platform.util.LogUtil;
import com.google.common.collect.Lists;

import java.util.List;

import javax.annotation.PostConstruct;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.elasticsearch.client.HttpAsyncResponseConsumerFactory;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;
import org.elasticsearch.client.RestHighLevelClient;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Configuration
@Component
public class GeneralSearchElasticsearchConfig {

    @Value("${elasticsearch.cluster.nodes}")
    private String clusterNodes;

    @Value("${elasticsearch.backup.nodes}")
    private String backupNodes;

    @Value("${elasticsearch.cluster.name}")
    private String clusterName;

    @Value("${elasticsearch.security.user}")
    private String user;

    @Value("${elasticsearch.security.password}")
    private String password;

    public String getClusterNodes() {
        return clusterNodes;
    }

    public void setClusterNodes(String clusterNodes) {
        this.clusterNodes = clusterNodes;
    }

    public String getBackupNodes() {
        return backupNodes;
    }

    public void setBackupNodes(String backupNodes) {
        this.backupNodes = backupNodes;
    }

    public String getClusterName() {
        return clusterName;
    }

    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getHeapBuffer() {
        return heapBuffer;
    }

    public void setHeapBuffer(int heapBuffer) {
        this.heapBuffer = heapBuffer;
    }

    /**
     * 设置HeapBuf大小
     * */
    @Value("${elasticsearch.heap.buffer:30}")
    private int heapBuffer;

    /**
     * Assigned only in init, so it stays null until this bean's post-construct step has run;
     * anything reading it earlier sees null.
     */
    public static RequestOptions COMMON_OPTIONS;

    @PostConstruct
    public void init() {
        RequestOptions.Builder builder = RequestOptions.DEFAULT.toBuilder();
        // Converts megabytes to bytes: the default 30 gives 30 * 1024 * 1024 = 31457280 bytes, the
        // most a response body may occupy in heap before the client rejects it. Values must stay
        // below 2048 so that the int product does not overflow.
        builder.setHttpAsyncResponseConsumerFactory(new HttpAsyncResponseConsumerFactory.HeapBufferedResponseConsumerFactory(heapBuffer * 1024 * 1024));
        COMMON_OPTIONS = builder.build();
        LogUtil.info("heapBuffer: " + heapBuffer + ";COMMON_OPTIONS:" + COMMON_OPTIONS);
    }

    @Bean(name = "newClient")
    public RestHighLevelClient client() {
        // Stays null when the node list is empty; the method then logs the failure and returns
        // null.
        RestHighLevelClient highClient = null;

        // 用户名和密码安全认证
        final CredentialsProvider credentialsProvider
                = new BasicCredentialsProvider();
        //主要配置集群的访问用户名和密码
        credentialsProvider.setCredentials(AuthScope.ANY,
                new UsernamePasswordCredentials(user, password));

        LogUtil.info("cluster.nodes: " + clusterNodes);
        // An empty value skips client creation entirely, rather than building a client with no
        // hosts.
        if (!StringUtils.isEmpty(clusterNodes)) {
            String[] nodes = clusterNodes.split(",");
            List<HttpHost> hosts = Lists.newArrayList();
            for (String node : nodes) {
                // Each entry must be exactly host:port. For example, es1:9200 gives host es1 and
                // port 9200. An entry without a colon throws ArrayIndexOutOfBoundsException, and a
                // non-numeric or space-padded port throws NumberFormatException; either one fails
                // bean creation.
                String[] nodeInfo = node.split(":");
                hosts.add(new HttpHost(nodeInfo[0], Integer.valueOf(nodeInfo[1])));
            }

            // The callback installs the credentials provider on the underlying async HTTP client,
            // so requests to these hosts can authenticate with the configured user.
            RestClientBuilder builder = RestClient.builder(hosts.toArray(new HttpHost[0]))
                    .setHttpClientConfigCallback(httpClientBuilder ->
                            httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider));
            highClient = new RestHighLevelClient(builder);

        }
        if (highClient == null) {
            LogUtil.info("RestHighLevelClient创建失败");
        }
        return highClient;
    }


    /**
     * 备份中心集群
     */
    @Conditional(BackupEsCondition.class)
    @Bean(name = "backupClient")
    public RestHighLevelClient backupClient() {
        // Same steps as client; only the node list it reads and the log text differ.
        RestHighLevelClient highClient = null;

        // 用户名和密码安全认证
        final CredentialsProvider credentialsProvider
                = new BasicCredentialsProvider();
        //主要配置集群的访问用户名和密码
        credentialsProvider.setCredentials(AuthScope.ANY,
                new UsernamePasswordCredentials(user, password));

        LogUtil.info("备份节点开启cluster.backup.nodes: " + backupNodes);
        if (!StringUtils.isEmpty(backupNodes)) {
            String[] nodes = backupNodes.split(",");
            List<HttpHost> hosts = Lists.newArrayList();
            for (String node : nodes) {
                String[] nodeInfo = node.split(":");
                hosts.add(new HttpHost(nodeInfo[0], Integer.valueOf(nodeInfo[1])));
            }

            RestClientBuilder builder = RestClient.builder(hosts.toArray(new HttpHost[0]))
                    .setHttpClientConfigCallback(httpClientBuilder ->
                            httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider));
            highClient = new RestHighLevelClient(builder);

        }
        if (highClient == null) {
            LogUtil.info("RestHighLevelClient.backup创建失败");
        }
        return highClient;
    }
}
