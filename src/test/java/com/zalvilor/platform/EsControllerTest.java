/*
 * Checks the protobuf /es endpoints end to end. Each helper builds a request message and posts it
 * through call, and each test reads the code, msg and data of the ResultResponse. Success is code
 * 0 with msg "success", and a refused or failed request is code 1. For some Elasticsearch errors
 * the tests expect 500 or 403 with the exception name in msg. All tests share one embedded main
 * node, so each uses its own index name.
 */
package com.zalvilor.platform;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson.JSON;
import com.google.protobuf.Message;
import com.hs.search.proto.GeneralSearchProto.AddRequest;
import com.hs.search.proto.GeneralSearchProto.GetCountRequest;
import com.hs.search.proto.GeneralSearchProto.IdListRequest;
import com.hs.search.proto.GeneralSearchProto.IdRequest;
import com.hs.search.proto.GeneralSearchProto.InsertOrUpdateRequest;
import com.hs.search.proto.GeneralSearchProto.SearchRequest;
import com.hs.search.proto.GeneralSearchProto.UpdateRequest;
import com.hs.search.proto.ResultResponseProto.ResultResponse;

import org.junit.jupiter.api.Test;

class EsControllerTest extends EsTestSupport {

    private ResultResponse add(String index, String docList) {
        return call("add", AddRequest.newBuilder().setIndex(index).setDocList(docList).build());
    }

    private ResultResponse get(String index, String id) {
        return call("get", IdRequest.newBuilder().setIndex(index).setId(id).build());
    }

    private ResultResponse update(String index, String doc) {
        return call("update", UpdateRequest.newBuilder().setIndex(index).setDoc(doc).build());
    }

    private ResultResponse insertOrUpdate(String index, String doc) {
        return call("insertOrUpdate", InsertOrUpdateRequest.newBuilder().setIndex(index).setDoc(doc).setCallerId("test").build());
    }

    /**
     * Expects the refusal form: code exactly 1 and exactly this message.
     */
    private void assertFailure(String path, Message request, String msg) {
        ResultResponse response = call(path, request);
        assertThat(response.getCode()).isEqualTo(1);
        assertThat(response.getMsg()).isEqualTo(msg);
    }

    @Test
    void check() {
        // Unlike the other /es paths, check answers a plain GET with fixed text rather than a
        // protobuf message.
        assertThat(rest.getForObject("/es/check", String.class)).isEqualTo("0.0.8,服务发现");
    }

    @Test
    void addThenGet() {
        // docList is a JSON array, and each document's id member becomes its document id, which is
        // why id "2" is fetched below.
        ResultResponse added = add("add_get", "[{\"id\":\"1\",\"name\":\"one\"},{\"id\":\"2\",\"name\":\"two\"}]");
        assertThat(added.getCode()).isZero();
        assertThat(added.getMsg()).isEqualTo("success");

        ResultResponse got = get("add_get", "2");
        assertThat(got.getCode()).isZero();
        // data carries the stored document source as a JSON string.
        assertThat(JSON.parseObject(got.getData())).containsEntry("id", "2").containsEntry("name", "two");
    }

    @Test
    void getListSkipsMissingIds() {
        add("get_list", "[{\"id\":\"1\"},{\"id\":\"2\"}]");
        // ids is comma-separated. The missing id 9 is left out, and the found documents keep the
        // order of the request.
        ResultResponse list = call("getList", IdListRequest.newBuilder().setIndex("get_list").setIds("1,9,2").build());
        assertThat(list.getCode()).isZero();
        assertThat(JSON.parseArray(list.getData()).stream().map(o -> JSON.parseObject(o.toString()).getString("id")))
                .containsExactly("1", "2");

        // An index that was never created gives success with the empty JSON array, not an error.
        ResultResponse noIndex = call("getList", IdListRequest.newBuilder().setIndex("get_list_none").setIds("1").build());
        assertThat(noIndex.getCode()).isZero();
        assertThat(noIndex.getData()).isEqualTo("[]");
    }

    @Test
    void deleteThenGetFindsNothing() {
        add("del", "[{\"id\":\"1\"}]");
        IdRequest delete = IdRequest.newBuilder().setIndex("del").setId("1").build();
        // After deletion, get is refused with code 1 and a second delete reports "failed", so
        // delete tells a missing document apart from a deleted one.
        assertThat(call("delete", delete).getMsg()).isEqualTo("success");
        assertFailure("get", delete, "结果为空");
        assertFailure("delete", delete, "failed");
    }

    @Test
    void getCount() throws Exception {
        add("count", "[{\"id\":\"1\"},{\"id\":\"2\"},{\"id\":\"3\"}]");
        // The refresh makes the three new documents visible to the count, which otherwise could
        // lag behind the writes.
        refresh("count");
        ResultResponse count = call("getCount", GetCountRequest.newBuilder().setIndex("count").build());
        assertThat(count.getCode()).isZero();
        assertThat(count.getData()).isEqualTo("3");
    }

    @Test
    void updateMergesAndFailsOnMissingId() {
        add("upd", "[{\"id\":\"1\",\"a\":1,\"b\":0}]");
        // Update merges the given members into the stored document: a=1 stays and b goes from 0 to
        // 2.
        assertThat(update("upd", "{\"id\":\"1\",\"b\":2}").getCode()).isZero();
        assertThat(JSON.parseObject(get("upd", "1").getData())).containsEntry("a", 1).containsEntry("b", 2);

        // An unknown id is not inserted. The test expects code 500 with Elasticsearch's exception
        // name in msg.
        ResultResponse missing = update("upd", "{\"id\":\"404\",\"b\":2}");
        assertThat(missing.getCode()).isEqualTo(500);
        assertThat(missing.getMsg()).contains("document_missing_exception");
    }

    @Test
    void insertOrUpdateAddsThenMerges() {
        add("ins", "[{\"id\":\"0\"}]");
        // The first call inserts id 1. The second merges b=2 into it and keeps a=1.
        assertThat(insertOrUpdate("ins", "{\"id\":\"1\",\"a\":1,\"b\":0}").getCode()).isZero();
        assertThat(JSON.parseObject(get("ins", "1").getData())).containsEntry("a", 1);

        assertThat(insertOrUpdate("ins", "{\"id\":\"1\",\"b\":2}").getCode()).isZero();
        assertThat(JSON.parseObject(get("ins", "1").getData())).containsEntry("a", 1).containsEntry("b", 2);
    }

    @Test
    void addRules() {
        // idName names the member used as document id, here uid, so the document is fetched as
        // "u1".
        AddRequest byUid = AddRequest.newBuilder().setIndex("add_rules").setIdName("uid")
                .setDocList("[{\"uid\":\"u1\",\"n\":5}]").build();
        assertThat(call("add", byUid).getCode()).isZero();
        assertThat(JSON.parseObject(get("add_rules", "u1").getData())).containsEntry("n", 5);

        // One document without an id fails the whole batch with code 1. Document 1, valid on its
        // own, is not stored either.
        ResultResponse noId = add("add_rules", "[{\"id\":\"1\"},{\"name\":\"no id\"}]");
        assertThat(noId.getCode()).isEqualTo(1);
        assertThat(noId.getMsg()).isEqualTo("failed");
        assertThat(get("add_rules", "1").getMsg()).isEqualTo("结果为空");

        // The earlier u1 document made n a numeric field through dynamic mapping, so a string
        // value for n is rejected.
        ResultResponse rejected = add("add_rules", "[{\"id\":\"2\",\"n\":\"not a number\"}]");
        assertThat(rejected.getCode()).isEqualTo(403);
        assertThat(rejected.getMsg()).contains("mapper_parsing_exception");
    }

    @Test
    void emptyRequiredFieldsAreRefused() {
        // An unset protobuf string field reads as the empty string, so leaving a field out is
        // enough to trigger its check.
        assertFailure("add", AddRequest.newBuilder().setDocList("[]").build(), "index为空");
        assertFailure("add", AddRequest.newBuilder().setIndex("x").build(), "docList为空");
        assertFailure("get", IdRequest.newBuilder().setIndex("x").build(), "id为空");
        assertFailure("delete", IdRequest.newBuilder().setId("1").build(), "index为空");
        assertFailure("getList", IdListRequest.newBuilder().setIndex("x").build(), "id数组为空");
        // searchWith is refused for a missing index, and search is refused for an empty term list
        // even when the index is set.
        assertFailure("searchWith", SearchRequest.newBuilder().setParams("{\"searchTermList\":[[]]}").build(), "index或查询参数为空");
        assertFailure("search", SearchRequest.newBuilder().setParams("{\"index\":\"x\",\"searchTermList\":[]}").build(), "index或查询参数为空");
        assertFailure("update", UpdateRequest.newBuilder().setIndex("x").build(), "doc为空");
        // insertOrUpdate additionally requires callerId, even with an index and a doc present.
        assertFailure("insertOrUpdate", InsertOrUpdateRequest.newBuilder().setIndex("x").setDoc("{}").build(), "callerId为空");
    }
}
