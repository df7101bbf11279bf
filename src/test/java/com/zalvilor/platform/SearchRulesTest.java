/*
 * Checks each search sign, geo filtering and sorting, nested sorting, group logic, paging and
 * returnFields against three documents in an index built with an explicit mapping. term and cond
 * assemble the params JSON. search posts it in a SearchRequest, asserts code 0 and parses data.
 */
package com.zalvilor.platform;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.hs.search.proto.GeneralSearchProto.AddRequest;
import com.hs.search.proto.GeneralSearchProto.SearchRequest;
import com.hs.search.proto.ResultResponseProto.ResultResponse;
import com.zalvilor.platform.service.EsHighLevelService;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * /es/search and /es/searchWith on an index made by addMapping.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class SearchRulesTest extends EsTestSupport {

    /**
     * tag and e are keyword fields, so eq and the existence signs compare whole values. name is
     * text for text, phrase and prefix. items is nested, so its k and v are matched and sorted per
     * element.
     */
    private static final String MAPPING = "{\"properties\":{\"tag\":{\"type\":\"keyword\"},\"e\":{\"type\":\"keyword\"},"
            + "\"name\":{\"type\":\"text\"},\"n\":{\"type\":\"long\"},\"loc\":{\"type\":\"geo_point\"},"
            + "\"items\":{\"type\":\"nested\",\"properties\":{\"k\":{\"type\":\"keyword\"},\"v\":{\"type\":\"long\"}}}}}";

    @Autowired
    private EsHighLevelService esService;

    @BeforeAll
    void index() throws Exception {
        esService.addMapping("rules", MAPPING);
        // e is the empty string on 1, absent on 2 and "z" on 3. These three cases are what
        // separate ex, em, nex and nem below.
        call("add", AddRequest.newBuilder().setIndex("rules").setDocList("["
                + "{\"id\":\"1\",\"tag\":\"a\",\"name\":\"Quick brown fox\",\"n\":1,\"loc\":\"30.0,120.0\",\"e\":\"\",\"items\":[{\"k\":\"x\",\"v\":3},{\"k\":\"y\",\"v\":0}]},"
                + "{\"id\":\"2\",\"tag\":\"b\",\"name\":\"lazy dog\",\"n\":5,\"loc\":\"30.1,120.0\",\"items\":[{\"k\":\"x\",\"v\":1}]},"
                + "{\"id\":\"3\",\"tag\":\"c\",\"name\":\"quick dog\",\"n\":10,\"loc\":\"31.0,121.0\",\"e\":\"z\",\"items\":[{\"k\":\"y\",\"v\":2}]}]").build());
        refresh("rules");
    }

    /**
     * Builds the JSON by plain concatenation with no escaping, so values must not contain quotes
     * or backslashes.
     */
    private static String term(String field, String value, String sign) {
        return "{\"field\":\"" + field + "\",\"value\":\"" + value + "\",\"sign\":\"" + sign + "\"}";
    }

    /** A condition on the index: groups of terms, then further JSON members. */
    private static String cond(String groups, String more) {
        // more is appended right after the closing bracket, so when non-empty it must start with a
        // comma.
        return "{\"index\":\"rules\",\"searchTermList\":[" + groups + "]" + more + "}";
    }

    private JSONObject search(String path, String params) {
        ResultResponse response = call(path, SearchRequest.newBuilder().setParams(params).build());
        // as(msg) puts the server's message into the failure output whenever code is not 0.
        assertThat(response.getCode()).as(response.getMsg()).isZero();
        return JSON.parseObject(response.getData());
    }

    private List<String> ids(String path, String params) {
        return search(path, params).getJSONArray("list").stream()
                .map(doc -> ((JSONObject) doc).getString("id")).collect(Collectors.toList());
    }

    private List<String> ids(String field, String value, String sign) {
        return ids("search", cond("[" + term(field, value, sign) + "]", ""));
    }

    @Test
    void eachSign() {
        assertThat(ids("tag", "a", "eq")).containsExactly("1");
        // Sign names are matched case-insensitively, and eq accepts a comma list that matches any
        // of its values.
        assertThat(ids("tag", "a,b", "EQ")).containsExactlyInAnyOrder("1", "2");
        assertThat(ids("tag", "a", "neq")).containsExactlyInAnyOrder("2", "3");
        // ex and nex test only whether e is present, so the empty string on 1 counts as present.
        // em matches only the empty string, and nem matches everything else, absence included.
        assertThat(ids("e", "", "nex")).containsExactly("2");
        assertThat(ids("e", "", "nem")).containsExactlyInAnyOrder("2", "3");
        assertThat(ids("e", "", "ex")).containsExactlyInAnyOrder("1", "3");
        assertThat(ids("e", "", "em")).containsExactly("1");
        // text is analysed, so QUICK matches the lowercased tokens of documents 1 and 3.
        assertThat(ids("name", "QUICK", "text")).containsExactlyInAnyOrder("1", "3");
        // phrase needs the words adjacent and in order, which only "Quick brown fox" has.
        assertThat(ids("name", "Brown Fox", "phrase")).containsExactly("1");
        // prefix matches regardless of case here: Qui finds both "Quick" and "quick".
        assertThat(ids("name", "Qui", "prefix")).containsExactlyInAnyOrder("1", "3");
        // Matches documents that have any items element with k=x.
        assertThat(ids("items.k", "x", "nested:eq")).containsExactlyInAnyOrder("1", "2");
        // Terms in one /search group must all hold. gt and lt exclude their bounds, so 1 < n < 10
        // leaves only n=5, while gte and lte include them, so 5 ≤ n ≤ 5 also gives 5.
        assertThat(ids("search", cond("[" + term("n", "1", "gt") + "," + term("n", "10", "lt") + "]", ""))).containsExactly("2");
        assertThat(ids("search", cond("[" + term("n", "5", "gte") + "," + term("n", "5", "lte") + "]", ""))).containsExactly("2");
    }

    @Test
    void geoSearchSortedByDistance() {
        // The value format is lat,lon:distance&unit. Document 3 at 31.0,121.0 is roughly 147 km
        // away and falls outside 50 km.
        JSONArray list = search("search", cond("[" + term("loc", "30.0,120.0:50&km", "geo") + "]",
                ",\"sortModelList\":[{\"sortField\":\"geo:loc\",\"sortBy\":\"asc\"}]")).getJSONArray("list");
        assertThat(list).hasSize(2);
        assertThat(list.getJSONObject(0)).containsEntry("id", "1");
        // Each hit gets a geoDistance in the unit given. 0.1° of latitude is about 11.1 km, hence
        // the range for document 2.
        assertThat(list.getJSONObject(0).getDouble("geoDistance")).isZero();
        assertThat(list.getJSONObject(1)).containsEntry("id", "2");
        assertThat(list.getJSONObject(1).getDouble("geoDistance")).isBetween(11.0, 11.3);
    }

    @Test
    void nestedSortUsesTheNestedFilter() {
        String terms = "[" + term("items.k", "x", "nested:eq") + "]";
        String asc = ",\"sortModelList\":[{\"sortField\":\"nested:items.v\",\"sortBy\":\"asc\"}]";
        assertThat(ids("search", cond(terms, asc))).containsExactly("2", "1");
        assertThat(ids("search", cond(terms, asc.replace("asc", "desc")))).containsExactly("1", "2");
    }

    @Test
    void searchOrsAndGroupsSearchWithAndsOrGroups() {
        // With groups (tag a, tag b) and (n ≥ 5): search ands within a group and ors the groups,
        // giving nothing from the first group and 2 and 3 from the second. searchWith ors within a
        // group and ands the groups, giving (1 or 2) and n ≥ 5, which is 2.
        String groups = "[" + term("tag", "a", "eq") + "," + term("tag", "b", "eq") + "],[" + term("n", "5", "gte") + "]";
        assertThat(ids("search", cond(groups, ""))).containsExactlyInAnyOrder("2", "3");
        assertThat(ids("searchWith", cond(groups, ""))).containsExactly("2");
    }

    @Test
    void pagingAndReturnFields() {
        String all = "[" + term("tag", "a,b,c", "eq") + "]";
        // A page size and number of 0 fall back to values that fit all three hits on one page.
        JSONObject defaults = search("search", cond(all, ",\"pageSize\":0,\"pageNum\":0"));
        assertThat(defaults.getJSONArray("list")).hasSize(3);
        assertThat(defaults.getIntValue("pages")).isEqualTo(1);

        // Sorted by n descending the order is 3, 2, 1. With 2 per page, page 2 holds only document
        // 1 and pages = ceil(3/2) = 2. returnFields cuts each document down to id and tag.
        JSONObject second = search("search", cond(all, ",\"pageSize\":2,\"pageNum\":2,\"returnFields\":\"id,tag\","
                + "\"sortModelList\":[{\"sortField\":\"n\",\"sortBy\":\"desc\"}]"));
        assertThat(second.getLongValue("total")).isEqualTo(3);
        assertThat(second.getIntValue("pages")).isEqualTo(2);
        assertThat(second.getJSONArray("list")).hasSize(1);
        assertThat(second.getJSONArray("list").getJSONObject(0)).containsOnlyKeys("id", "tag").containsEntry("id", "1");
    }
}
