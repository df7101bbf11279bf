/*
 * Calls the service bean directly to create an index from a mapping with a geo_point and a nested
 * field. It writes through the /es add endpoint and then drops the index again.
 */
package com.zalvilor.platform;

import static org.assertj.core.api.Assertions.assertThat;

import com.hs.search.proto.GeneralSearchProto.AddRequest;
import com.hs.search.proto.GeneralSearchProto.GetCountRequest;
import com.zalvilor.platform.service.EsHighLevelService;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class EsHighLevelServiceTest extends EsTestSupport {

    private static final String MAPPING = "{\"properties\":{\"loc\":{\"type\":\"geo_point\"},"
            + "\"items\":{\"type\":\"nested\",\"properties\":{\"k\":{\"type\":\"keyword\"}}}}}";

    @Autowired
    private EsHighLevelService esService;

    @Test
    void addMappingTakesWritesAndDropIndexRemovesIt() throws Exception {
        assertThat(esService.addMapping("mapped", MAPPING)).isTrue();

        AddRequest add = AddRequest.newBuilder().setIndex("mapped")
                .setDocList("[{\"id\":\"1\",\"loc\":\"30.0,120.0\",\"items\":[{\"k\":\"x\"}]},{\"id\":\"2\"}]").build();
        assertThat(call("add", add).getCode()).isZero();
        refresh("mapped");
        assertThat(call("getCount", GetCountRequest.newBuilder().setIndex("mapped").build()).getData()).isEqualTo("2");

        assertThat(esService.dropIndex("mapped")).isTrue();
        // Reads the main node directly to confirm the index is really gone, beyond the true
        // returned by dropIndex.
        assertThat(mainClient().admin().indices().prepareExists("mapped").get().isExists()).isFalse();
    }
}
