/*
 * Posts URL-encoded forms to /searchAdmin620 against an index of two documents written once
 * through /es add. Unlike /es, these endpoints answer with plain text or bare JSON rather than a
 * ResultResponse.
 */
package com.zalvilor.platform;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson.JSON;
import com.hs.search.proto.GeneralSearchProto.AddRequest;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

/**
 * The form endpoints under /searchAdmin620.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class SearchControllerTest extends EsTestSupport {

    /**
     * Two groups of one text term each. The tests expect /search to find both documents and
     * /searchWith to find none.
     */
    private static final String PARAMS = "{\"index\":\"form\",\"pageNum\":1,\"pageSize\":10,\"searchTermList\":["
            + "[{\"field\":\"name\",\"value\":\"alpha\",\"sign\":\"text\"}],[{\"field\":\"name\",\"value\":\"beta\",\"sign\":\"text\"}]]}";

    @BeforeAll
    void index() throws Exception {
        call("add", AddRequest.newBuilder().setIndex("form")
                .setDocList("[{\"id\":\"1\",\"name\":\"alpha\"},{\"id\":\"2\",\"name\":\"beta\"}]").build());
        refresh("form");
    }

    @Test
    void check() {
        assertThat(form("check")).isEqualTo("1.0");
    }

    @Test
    void get() {
        assertThat(JSON.parseObject(form("get", "index", "form", "id", "1"))).containsEntry("name", "alpha");
    }

    @Test
    void getList() {
        assertThat(JSON.parseArray(form("getList", "index", "form", "ids", "2,1"))).hasSize(2);
    }

    @Test
    void getCount() {
        assertThat(form("getCount", "index", "form")).isEqualTo("2");
    }

    @Test
    void search() {
        assertThat(JSON.parseObject(form("search", "params", PARAMS)).getLongValue("total")).isEqualTo(2);
        // An empty params field gives back the refusal text instead of a JSON result.
        assertThat(form("search", "params", "")).isEqualTo("params为空");
    }

    @Test
    void searchWith() {
        assertThat(JSON.parseObject(form("searchWith", "params", PARAMS))).containsEntry("total", 0);
    }
}
