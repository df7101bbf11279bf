/*
 * Wraps an Elasticsearch TransportClient with document writes, reads, index management and a paged
 * search built from a SearchCondition, and every document call uses the index name also as the
 * mapping type. A search flows from search through buildQueryBuilder and convertQueryBuilder for
 * each term, then through buildSortBuilderList for each sort model using the same terms, and
 * parseJsonList turns the hits into JSON objects. getDistanceUnit parses geo values for both
 * queries and sorts. The only shared state is the injected client and constants, including
 * PRIMARY_FIRST, which is read once at class load.
 */
package com.zalvilor.platform.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.zalvilor.platform.core.ProjectException;
import com.zalvilor.platform.entity.SearchCondition;
import com.zalvilor.platform.entity.SearchResult;
import com.zalvilor.platform.entity.SearchTerm;
import com.zalvilor.platform.entity.SortModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.lucene.search.join.ScoreMode;
import org.elasticsearch.action.DocWriteResponse;
import org.elasticsearch.action.admin.indices.create.CreateIndexResponse;
import org.elasticsearch.action.bulk.BulkRequestBuilder;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.delete.DeleteResponse;
import org.elasticsearch.action.get.GetResponse;
import org.elasticsearch.action.get.MultiGetItemResponse;
import org.elasticsearch.action.get.MultiGetResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.support.master.AcknowledgedResponse;
import org.elasticsearch.action.support.replication.ReplicationResponse;
import org.elasticsearch.action.update.UpdateResponse;
import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.common.unit.DistanceUnit;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.common.xcontent.XContentType;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.GeoDistanceQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.search.sort.FieldSortBuilder;
import org.elasticsearch.search.sort.GeoDistanceSortBuilder;
import org.elasticsearch.search.sort.NestedSortBuilder;
import org.elasticsearch.search.sort.SortBuilder;
import org.elasticsearch.search.sort.SortBuilders;
import org.elasticsearch.search.sort.SortOrder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.StringUtils;

@Deprecated
public class EsService {

    @Autowired
    private TransportClient transportClient;

    private static final Logger logger = LoggerFactory.getLogger(EsService.class);

    /**
     * Timeout in milliseconds for bulk, update and delete requests; addDoc sets none.
     */
    private static final long expiredMs = 500;
    /**
     * Timeout in seconds for search requests.
     */
    private static final long expiredSecond = 3;
    // reads prefer primary shards unless this is set to something other than "1"
    private static final String PRIMARY_FIRST = System.getenv("PRIMARY_FIRST");

    public boolean addDoc(String index, String id, String json) {
        // Passing the same JSON as both doc and upsert creates the document when it is absent and
        // merges its fields into the stored one otherwise.
        UpdateResponse response = transportClient.prepareUpdate(index, index, id).setDoc(json, XContentType.JSON)
                .setUpsert(json, XContentType.JSON).get();
        // A NOOP result, when the merge changes nothing, falls through to false.
        if (response.getResult() == DocWriteResponse.Result.CREATED) {
            return true;
        } else if (response.getResult() == DocWriteResponse.Result.UPDATED) {
            return true;
        }
        return false;
    }

    public boolean addDocs(String index, String idName, String json) throws Exception {
        List<JSONObject> docList = JSON.parseArray(json, JSONObject.class);
        return addDocs(index, idName, docList);
    }

    public boolean addDocs(String index, String idName, List<JSONObject> docList) throws Exception {
        TimeValue timeValue = TimeValue.timeValueMillis(expiredMs);
        BulkRequestBuilder bulkRequestBuilder = transportClient.prepareBulk().setTimeout(timeValue);
        // Documents are keyed by the field named idName, or by "id" when none is given.
        idName = StringUtils.isEmpty(idName) ? "id" : idName;
        for (JSONObject doc : docList) {
            String id = doc.getString(idName);
            // A document without an id ends the call with false before the bulk is sent, so no
            // document of the list is written.
            if (StringUtils.isEmpty(id)) {
                return false;
            }
            // WriteMapNullValue keeps null fields as explicit nulls, and IndexRequest replaces any
            // stored document whole rather than merging into it.
            String source = JSONObject.toJSONString(doc, SerializerFeature.WriteMapNullValue);
            bulkRequestBuilder.add(new IndexRequest(index, index, id).source(source, XContentType.JSON));
        }
        BulkResponse response = bulkRequestBuilder.get();
        boolean hasFailures = response.hasFailures();
        // Any item failure throws with the combined failure message, so a normal return is always
        // true.
        if (hasFailures) {
            throw new ProjectException(response.buildFailureMessage());
        }
        return !hasFailures;
    }

    public boolean updateDoc(String index, String id, String json) throws Exception {
        TimeValue timeValue = TimeValue.timeValueMillis(expiredMs);
        // Partial update with no upsert, so it only changes a document that already exists.
        UpdateResponse updateResponse = transportClient.prepareUpdate(index, index, id).setTimeout(timeValue)
                .setDoc(json, XContentType.JSON).get();
        int failed = 0;
        ReplicationResponse.ShardInfo shardInfo = updateResponse.getShardInfo();
        if (null != shardInfo) {
            ReplicationResponse.ShardInfo.Failure[] failures = shardInfo.getFailures();
            // Failures reported by shards are joined as "reason; reason; " into one exception
            // message.
            if (null != failures && 0 < failures.length) {
                StringBuilder reason = new StringBuilder();
                for (ReplicationResponse.ShardInfo.Failure f : failures) {
                    reason.append(f.reason() + "; ");
                }
                throw new Exception(reason.toString());
            }
            failed = shardInfo.getFailed();
        }
        // True when the result is UPDATED or when no shard failed, so for example a NOOP with zero
        // failed shards also returns true.
        return updateResponse.getResult() == DocWriteResponse.Result.UPDATED || 0 == failed;
    }

    public boolean dropIndex(String index) {
        AcknowledgedResponse response = transportClient.admin().indices().prepareDelete(index).get();
        return response.isAcknowledged();
    }

    public boolean deleteDoc(String index, String id) {
        logger.info("deleteDoc; index=" + index + "; id=" + id);
        TimeValue timeValue = TimeValue.timeValueMillis(expiredMs);
        DeleteResponse response = transportClient.prepareDelete(index, index, id).setTimeout(timeValue).get();
        // Only DELETED counts; the NOT_FOUND result for a missing document gives false.
        return DeleteResponse.Result.DELETED == response.getResult();
    }

    public String getDoc(String index, String id) {
        // The same PRIMARY_FIRST choice is made in getDocs and search; the source comes back as
        // raw JSON text.
        GetResponse response = PRIMARY_FIRST != null && !PRIMARY_FIRST.equals("1")
                ? transportClient.prepareGet(index, index, id).get()
                : transportClient.prepareGet(index, index, id).setPreference("_primary_first").get();
        return response.getSourceAsString();
    }

    public List<JSONObject> getDocs(String index, String[] ids) {
        MultiGetResponse response = PRIMARY_FIRST != null && !PRIMARY_FIRST.equals("1")
                ? transportClient.prepareMultiGet().add(index, index, ids).get()
                : transportClient.prepareMultiGet().add(index, index, ids).setPreference("_primary_first").get();
        List<JSONObject> list = new ArrayList<>();
        // Failed items and items with an empty source, such as ids that were not found, are
        // skipped, so the list can be shorter than ids.
        for (MultiGetItemResponse itemResponse : response) {
            if (itemResponse.isFailed()) {
                continue;
            }
            String source = itemResponse.getResponse().getSourceAsString();
            if (!StringUtils.isEmpty(source)) {
                list.add(JSONObject.parseObject(source));
            }
        }
        return list;
    }

    /**
     * Serializes the list from getDocs as a JSON array text.
     */
    public String getDocsString(String index, String[] ids) {
        List<JSONObject> list = getDocs(index, ids);
        return JSON.toJSONString(list);
    }

    /**
     * Creates the index with the mapping registered under a type of the same name, matching the
     * type the document methods use.
     */
    public boolean addMapping(String index, String source) {
        CreateIndexResponse response = transportClient.admin().indices().prepareCreate(index)
                .addMapping(index, source, XContentType.JSON).get();
        return response.isAcknowledged();
    }

    public SearchResult search(SearchCondition cond, boolean isWith) throws Exception {
        // A null condition, or one with no term groups, yields null rather than an empty result.
        if (cond == null) {
            return null;
        }
        String index = cond.getIndex();
        BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery();
        List<List<SearchTerm>> orTermsList = cond.getSearchTermList();
        if (null == orTermsList || orTermsList.isEmpty()) {
            return null;
        }
        // Set to 1 when any term has the geo sign, which makes parseJsonList add each hit's first
        // sort value as geoDistance.
        int returnType = 0;
        List<SearchTerm> allTerms = new ArrayList<>();
        for (List<SearchTerm> andTerms : orTermsList) {
            BoolQueryBuilder andQueryBuilder = QueryBuilders.boolQuery();
            for (SearchTerm term : andTerms) {
                // isWith flips how terms combine: when it is true, each group's terms are added as
                // should and the groups are joined by must; when it is false, the terms are must
                // and the groups are should.
                buildQueryBuilder(andQueryBuilder, term, isWith);
                if (null != term && !StringUtils.isEmpty(term.getSign())
                        && "geo".equals(term.getSign().toLowerCase())) {
                    returnType = 1;
                }
            }
            // With a single group, that group's own bool query becomes the whole query, so [[a,
            // b]] with isWith false means a AND b.
            if (1 < orTermsList.size()) {
                if (isWith) {
                    queryBuilder.must(andQueryBuilder);
                } else {
                    queryBuilder.should(andQueryBuilder);
                }
            } else {
                queryBuilder = andQueryBuilder;
            }
            // All terms are kept so that geo and nested sorts can look up the term for their
            // field.
            allTerms.addAll(andTerms);
        }
        TimeValue timeValue = TimeValue.timeValueSeconds(expiredSecond);
        SearchRequestBuilder requestBuilder = (PRIMARY_FIRST != null && !PRIMARY_FIRST.equals("1"))
                ? transportClient.prepareSearch(index).setTimeout(timeValue).setQuery(queryBuilder)
                : transportClient.prepareSearch(index).setTimeout(timeValue).setQuery(queryBuilder)
                .setPreference("_primary_first");
        List<SortBuilder> sortBuilderList = null;
        List<SortModel> sortModelList = cond.getSortModelList();
        if (null != sortModelList && !sortModelList.isEmpty()) {
            sortBuilderList = new ArrayList<>();
            for (SortModel sort : sortModelList) {
                buildSortBuilderList(sortBuilderList, sort, allTerms);
            }
        }
        if (null != sortBuilderList) {
            for (SortBuilder sortBuilder : sortBuilderList) {
                requestBuilder.addSort(sortBuilder);
            }
        }
        // Pages are numbered from 1: pageNum 3 with pageSize 10 starts at hit 20.
        int startIndex = (cond.getPageNum() - 1) * cond.getPageSize();
        requestBuilder.setSize(cond.getPageSize()).setFrom(startIndex);
        String returnFields = cond.getReturnFields();
        if (!StringUtils.isEmpty(returnFields)) {
            // Only the comma-separated fields are fetched from _source, and no excludes are given.
            requestBuilder.setFetchSource(returnFields.split(","), null);
        }
        SearchHits searchHits = requestBuilder.get().getHits();
        SearchHit[] hits = searchHits.getHits();
        SearchResult result = new SearchResult();
        List<JSONObject> resultList = parseJsonList(hits, returnType);
        long total = searchHits.getTotalHits();
        // The page count rounds up in floating point: 21 hits at 10 per page gives ceil(2.1) = 3.
        int pages = (int) Math.ceil(total / Double.valueOf(cond.getPageSize()));
        result.setList(resultList);
        result.setTotal(total);
        result.setPages(pages);
        return result;
    }

    public String getSearchJson(SearchCondition cond, boolean isWith) throws Exception {
        SearchResult result = search(cond, isWith);
        // fastjson writes a null result from search as the text null.
        return JSON.toJSONString(result);
    }

    /**
     * isShould receives the isWith flag from search. The three negated signs neq, nex and nem
     * always go to mustNot whatever the flag is; every other sign is converted by
     * convertQueryBuilder and added as should or must, and is dropped when that returns null.
     */
    private void buildQueryBuilder(BoolQueryBuilder queryBuilder, SearchTerm term, boolean isShould) {
        String field = term.getField();
        String value = term.getValue();
        String sign = term.getSign();
        if (StringUtils.isEmpty(sign)) {
            return;
        }
        sign = sign.toLowerCase();
        if (sign.equals("neq")) {
            // neq with "a,b" excludes both values through a terms query, while a single value uses
            // a term query.
            String[] values = value.split(",");
            if (1 == values.length) {
                queryBuilder.mustNot(QueryBuilders.termQuery(field, value));
            } else {
                queryBuilder.mustNot(QueryBuilders.termsQuery(field, values));
            }
        } else if (sign.equals("nex")) {
            queryBuilder.mustNot(QueryBuilders.existsQuery(field));
        } else if (sign.equals("nem")) {
            // nem excludes documents whose field holds the empty string.
            queryBuilder.mustNot(QueryBuilders.termQuery(field, ""));
        } else {
            QueryBuilder termsQueryBuilder = convertQueryBuilder(term, false);
            if (null != termsQueryBuilder) {
                if (isShould) {
                    queryBuilder.should(termsQueryBuilder);
                } else {
                    queryBuilder.must(termsQueryBuilder);
                }
            }
        }
    }

    /**
     * Builds one leaf query for a term; when isSort is true, nested terms are left unwrapped so
     * they can serve as a nested sort filter.
     */
    private QueryBuilder convertQueryBuilder(SearchTerm term, boolean isSort) {
        String field = term.getField();
        String value = term.getValue();
        String sign = term.getSign();
        // The field must be set, and the value too unless the sign, compared before lowercasing,
        // is ex, em, nested:ex or nested:em.
        if (StringUtils.isEmpty(field)
                || !("nested:ex".equals(sign) || "nested:em".equals(sign) || "ex".equals(sign) || "em".equals(sign))
                && StringUtils.isEmpty(value)) {
            return null;
        }
        if (StringUtils.isEmpty(sign)) {
            return null;
        }
        sign = sign.toLowerCase();
        String[] signArr = sign.split(":");
        String[] fieldArr = field.split("\\.");

        String path = "";
        // For nested:eq on field items.sku.code, the path becomes items.sku and the sign becomes
        // eq, while the full field stays the query target.
        boolean isNested = (2 == signArr.length) && "nested".equals(signArr[0]);
        if (isNested) {
            for (int i = 0; i < fieldArr.length - 1; i++) {
                path += fieldArr[i] + ".";
            }
            path = path.substring(0, path.length() - 1);
            sign = signArr[1];
        }
        QueryBuilder queryBuilder = null;
        // text, prefix and phrase lowercase the value; eq, range and em use it as given; an
        // unrecognised sign leaves the query null.
        if ("text".equals(sign)) {
            queryBuilder = QueryBuilders.matchQuery(field, value.toLowerCase());
        } else if ("eq".equals(sign)) {
            String[] values = value.split(",");
            if (1 == values.length) {
                queryBuilder = QueryBuilders.termQuery(field, value);
            } else {
                queryBuilder = QueryBuilders.termsQuery(field, values);
            }
        } else if ("lt".equals(sign)) {
            queryBuilder = QueryBuilders.rangeQuery(field).lt(value);
        } else if ("lte".equals(sign)) {
            queryBuilder = QueryBuilders.rangeQuery(field).lte(value);
        } else if ("gt".equals(sign)) {
            queryBuilder = QueryBuilders.rangeQuery(field).gt(value);
        } else if ("gte".equals(sign)) {
            queryBuilder = QueryBuilders.rangeQuery(field).gte(value);
        } else if ("prefix".equals(sign)) {
            queryBuilder = QueryBuilders.prefixQuery(field, value.toLowerCase());
        } else if ("ex".equals(sign)) {
            queryBuilder = QueryBuilders.existsQuery(field);
        } else if ("phrase".equals(sign)) {
            queryBuilder = QueryBuilders.matchPhraseQuery(field, value.toLowerCase());
        } else if ("geo".equals(sign)) {
            // The geo value must read lat,lon:distance&unit, and getDistanceUnit fills the builder
            // from it.
            GeoDistanceQueryBuilder distanceQueryBuilder = new GeoDistanceQueryBuilder(field);
            getDistanceUnit(value, distanceQueryBuilder);
            queryBuilder = distanceQueryBuilder;
        } else if ("em".equals(sign)) {
            queryBuilder = QueryBuilders.termQuery(field, "");
        }
        if (isNested && !isSort) {
            // ScoreMode.None means nested matches add no score to the parent document.
            queryBuilder = QueryBuilders.nestedQuery(path, queryBuilder, ScoreMode.None);
        }
        return queryBuilder;
    }

    /**
     * Parses a geo value such as 30.5,120.1:5&km by setting point 30.5, 120.1 and distance 5 in
     * kilometers on the given builder, then returns the unit. Malformed input is logged and
     * returns null with the builder untouched. A unit other than km or m is passed on as null.
     */
    private DistanceUnit getDistanceUnit(String value, GeoDistanceQueryBuilder distanceQueryBuilder) {
        String[] geoArr = value.split(":");
        if (2 != geoArr.length) {
            logger.error("geo搜索参数有误, value=" + value);
            return null;
        }
        String[] pointArr = geoArr[0].split(",");
        String[] unitArr = geoArr[1].split("&");
        if (2 != pointArr.length || 2 != unitArr.length) {
            logger.error("geo搜索参数有误, value=" + value);
            return null;
        }
        DistanceUnit distanceUnit = null;
        // Non-numeric coordinates throw NumberFormatException from parseDouble.
        Double lat = Double.parseDouble(pointArr[0]);
        Double lon = Double.parseDouble(pointArr[1]);
        distanceQueryBuilder.point(lat, lon);
        String unit = unitArr[1].toLowerCase();
        if ("km".equals(unit)) {
            distanceUnit = DistanceUnit.KILOMETERS;
        } else if ("m".equals(unit)) {
            distanceUnit = DistanceUnit.METERS;
        }
        distanceQueryBuilder.distance(unitArr[0], distanceUnit);
        return distanceUnit;
    }

    /**
     * Appends one sort for a model whose sortField is plain, geo:field or nested:parent.child.
     * sortBy must name a SortOrder such as asc or desc, since valueOf throws on any other value.
     * Models with an empty field or order add nothing.
     */
    private void buildSortBuilderList(List<SortBuilder> sortBuilderList, SortModel sort, List<SearchTerm> terms) {
        String sortField = sort.getSortField();
        String sortBy = sort.getSortBy();
        String sign = "";
        if (StringUtils.isEmpty(sortField) || StringUtils.isEmpty(sortBy)) {
            return;
        }
        SortBuilder sortBuilder = null;
        String[] sortArray = sortField.split(":");
        if (2 == sortArray.length) {
            sign = sortArray[0];
            sortField = sortArray[1];
        }
        if (2 == sortArray.length && "geo".equals(sign)) {
            String field = sortArray[1];
            // The geo sort takes its origin and unit from the first term on the same field, so
            // sorting by geo:location needs a term on location in the query; without one, no sort
            // is added.
            SearchTerm term = terms.stream().filter(x -> x.getField().equals(field)).findFirst().orElse(null);
            if (null == term) {
                return;
            }
            GeoDistanceQueryBuilder distanceQueryBuilder = new GeoDistanceQueryBuilder(field);
            DistanceUnit distanceUnit = getDistanceUnit(term.getValue().toLowerCase(), distanceQueryBuilder);
            if (null == distanceQueryBuilder || null == distanceQueryBuilder.point()) {
                return;
            }
            Double lat = distanceQueryBuilder.point().getLat();
            Double lon = distanceQueryBuilder.point().getLon();
            GeoDistanceSortBuilder distanceSortBuilder = new GeoDistanceSortBuilder(field, lat, lon);
            distanceSortBuilder.unit(distanceUnit);
            distanceSortBuilder.order(SortOrder.valueOf(sortBy.toUpperCase()));
            sortBuilder = distanceSortBuilder;
        } else {
            // Any other prefix before the colon is ignored, and the part after it is sorted as a
            // plain field.
            FieldSortBuilder fieldSortBuilder = SortBuilders.fieldSort(sortField)
                    .order(SortOrder.valueOf(sortBy.toUpperCase()));
            // A nested sort field must have exactly two parts, like items.price, or no sort is
            // added. Each term whose field has a dot after its first character and starts with the
            // prefix items supplies a filter, and a later match replaces an earlier one.
            if (2 == sortArray.length && "nested".equals(sign)) {
                if (null != terms && !terms.isEmpty()) {
                    String[] fieldArr = sortField.split("\\.");
                    if (2 != fieldArr.length) {
                        return;
                    }
                    String fieldPrefix = fieldArr[0];
                    for (SearchTerm term : terms) {
                        String field = term.getField();
                        if (field.indexOf(".") > 0 && field.startsWith(fieldPrefix)) {
                            NestedSortBuilder nestedSort = new NestedSortBuilder(fieldPrefix);
                            QueryBuilder queryBuilder = convertQueryBuilder(term, true);
                            if (null != queryBuilder) {
                                nestedSort.setFilter(queryBuilder);
                                fieldSortBuilder.setNestedSort(nestedSort);
                            }
                        }
                    }
                }
            }
            sortBuilder = fieldSortBuilder;
        }
        sortBuilderList.add(sortBuilder);
    }

    /**
     * Copies each hit's source into a JSONObject. When returnType is 1, the hit's first sort value
     * is stored as geoDistance, which is the distance only when the geo sort comes first.
     */
    private List<JSONObject> parseJsonList(SearchHit[] hits, int returnType) {
        List<JSONObject> resultList = new ArrayList<>();
        for (SearchHit searchHit : hits) {
            Map<String, Object> sourceMap = searchHit.getSourceAsMap();
            JSONObject object = new JSONObject();
            for (String field : sourceMap.keySet()) {
                object.put(field, sourceMap.get(field));
            }
            if (1 == returnType) {
                Object[] values = searchHit.getSortValues();
                if (null != values && 0 < values.length) {
                    object.put("geoDistance", values[0]);
                }
            }
            resultList.add(object);
        }
        return resultList;
    }

    public long getDocsCount(String index) {
        // A search with no query matches all documents, so the total hit count is the document
        // count.
        SearchResponse response = transportClient.prepareSearch(index).get();
        return response.getHits().totalHits;
    }
}
