/*
 * Runs the whole application with the backup switch on and points the backup node list at a second
 * embedded node. It then writes through the /es endpoints and polls that second node until it
 * shows the same state.
 */
package com.zalvilor.platform;

import static org.assertj.core.api.Assertions.assertThat;

import com.hs.search.proto.GeneralSearchProto.AddRequest;
import com.hs.search.proto.GeneralSearchProto.IdRequest;
import com.hs.search.proto.GeneralSearchProto.UpdateRequest;
import com.zalvilor.platform.service.EsHighLevelService;

import java.util.Map;
import java.util.concurrent.Callable;

import org.elasticsearch.action.get.GetResponse;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.context.TestPropertySource;

/**
 * With the backup enabled, writes are repeated on a second cluster.
 */
@TestPropertySource(properties = "elasticsearch.backup.enable=true")
class EsBackupTest extends EsTestSupport {

    @Autowired
    private EsHighLevelService esService;

    /**
     * Starts the backup node before the Spring context reads its properties, so the registered
     * address already accepts connections. This source is applied along with the main-cluster
     * source inherited from EsTestSupport.
     */
    @DynamicPropertySource
    static void backupCluster(DynamicPropertyRegistry registry) throws Exception {
        backupClient();
        registry.add("elasticsearch.backup.nodes", () -> "127.0.0.1:19201");
    }

    private static GetResponse onBackup(String id) throws Exception {
        // Reads straight from the backup node, giving the index name as the document type as well.
        return backupClient().prepareGet("mirrored", "mirrored", id).get();
    }

    /** Polls the backup cluster for up to 10 s. */
    private static void eventually(Callable<Boolean> condition) throws Exception {
        // Each failed check sleeps 100 ms, so the condition gets roughly 100 tries before the 10
        // 000 ms deadline fails the test with the given message.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.call()) {
            assertThat(System.currentTimeMillis()).as("backup cluster did not follow").isLessThan(end);
            Thread.sleep(100);
        }
    }

    @Test
    void writesAreMirroredInOrder() throws Exception {
        AddRequest add = AddRequest.newBuilder().setIndex("mirrored")
                .setDocList("[{\"id\":\"1\",\"a\":1,\"b\":0},{\"id\":\"2\"}]").build();
        assertThat(call("add", add).getCode()).isZero();
        assertThat(call("update", UpdateRequest.newBuilder().setIndex("mirrored").setDoc("{\"id\":\"1\",\"b\":2}").build()).getCode()).isZero();
        assertThat(call("delete", IdRequest.newBuilder().setIndex("mirrored").setId("2").build()).getCode()).isZero();
        // The expected state needs add, update and delete to be applied in that order. Document 1
        // must show the update's b=2 merged over the added a=1, b=0, and document 2, added and
        // then deleted, must be absent.
        eventually(() -> backupClient().admin().indices().prepareExists("mirrored").get().isExists()
                && onBackup("1").isExists() && onBackup("1").getSource().equals(Map.of("id", "1", "a", 1, "b", 2))
                && !onBackup("2").isExists());

        // An index dropped through the service directly, not through /es, must also disappear from
        // the backup node.
        esService.dropIndex("mirrored");
        eventually(() -> !backupClient().admin().indices().prepareExists("mirrored").get().isExists());
    }
}
