/*
 * Base for the integration tests. It starts embedded Elasticsearch nodes lazily, at most one of
 * each per JVM, and shares them across test classes and contexts. It also offers helpers to post
 * protobuf messages to /es and form fields to /searchAdmin620. The main node's address is
 * registered as the cluster property before the context starts, so the application connects to
 * that node.
 */
package com.zalvilor.platform;

import com.google.protobuf.Message;
import com.hs.search.proto.ResultResponseProto.ResultResponse;

import embedded.EmbeddedElasticsearch;

import org.elasticsearch.client.Client;
import org.elasticsearch.node.Node;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * The whole application on a random port against an embedded Elasticsearch node.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public abstract class EsTestSupport {

    /**
     * Static, so every test class reuses one node. Nothing in this class ever closes it.
     */
    private static Node mainNode;

    private static Node backupNode;

    @Autowired
    protected TestRestTemplate rest;

    @DynamicPropertySource
    static void mainCluster(DynamicPropertyRegistry registry) throws Exception {
        mainClient();
        registry.add("elasticsearch.cluster.nodes", () -> "127.0.0.1:19200");
    }

    /**
     * Synchronized so that concurrent first calls cannot both start a node on the same ports.
     * Later calls just return a client of the running node.
     */
    protected static synchronized Client mainClient() throws Exception {
        if (mainNode == null) {
            mainNode = EmbeddedElasticsearch.start(19200, 19300, "search-test");
        }
        return mainNode.client();
    }

    protected static synchronized Client backupClient() throws Exception {
        if (backupNode == null) {
            backupNode = EmbeddedElasticsearch.start(19201, 19301, "search-test-backup");
        }
        return backupNode.client();
    }

    protected ResultResponse call(String path, Message request) {
        return rest.postForObject("/es/" + path, request, ResultResponse.class);
    }

    /** A form post to /searchAdmin620; fields are name, value, name, value, ... */
    protected String form(String path, String... fields) {
        MultiValueMap<String, String> body = new LinkedMultiValueMap<>();
        // fields must come in name/value pairs. An odd count makes fields[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < fields.length; i += 2) {
            body.add(fields[i], fields[i + 1]);
        }
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        return rest.postForObject("/searchAdmin620/" + path, new HttpEntity<>(body, headers), String.class);
    }

    /**
     * Makes recent writes visible to searches and counts. Only the main node is refreshed.
     */
    protected static void refresh(String index) throws Exception {
        mainClient().admin().indices().prepareRefresh(index).get();
    }
}
