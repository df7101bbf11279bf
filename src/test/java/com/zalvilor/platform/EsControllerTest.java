package com.zalvilor.platform;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson.JSON;
import com.hs.search.proto.GeneralSearchProto.AddRequest;
import com.hs.search.proto.GeneralSearchProto.IdRequest;
import com.hs.search.proto.ResultResponseProto.ResultResponse;

import org.junit.jupiter.api.Test;

class EsControllerTest extends EsTestSupport {

    private ResultResponse add(String index, String docList) {
        return call("add", AddRequest.newBuilder().setIndex(index).setDocList(docList).build());
    }

    private ResultResponse get(String index, String id) {
        return call("get", IdRequest.newBuilder().setIndex(index).setId(id).build());
    }

    @Test
    void addThenGet() {
        ResultResponse added = add("add_get", "[{\"id\":\"1\",\"name\":\"one\"},{\"id\":\"2\",\"name\":\"two\"}]");
        assertThat(added.getCode()).isZero();
        assertThat(added.getMsg()).isEqualTo("success");

        ResultResponse got = get("add_get", "2");
        assertThat(got.getCode()).isZero();
        assertThat(JSON.parseObject(got.getData())).containsEntry("id", "2").containsEntry("name", "two");
    }
}
