/*
 * Wraps an Elasticsearch high-level REST client to write, read, delete and search JSON documents,
 * and sends most writes and deletes to a backup service right after the main client call. Writes,
 * deletes and multi-gets use the index name as the document type as well, which matches the type
 * that addMapping creates. Search turns a SearchCondition's groups of terms into one bool query,
 * then adds sorts, paging and source filtering. It maps the hits into JSONObjects, adding a geo
 * distance when a geo term was used. Reads and searches ask for primary shards first unless
 * PRIMARY_FIRST is set to a value other than "1", and every call passes the shared COMMON_OPTIONS.
 */
package com.zalvilor.platform.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.zalvilor.platform.config.GeneralSearchElasticsearchConfig;
import com.zalvilor.platform.core.ProjectException;
import com.zalvilor.platform.entity.SearchCondition;
import com.zalvilor.platform.entity.SearchResult;
import com.zalvilor.platform.entity.SearchTerm;
import com.zalvilor.platform.entity.SortModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.apache.lucene.search.join.ScoreMode;
import org.elasticsearch.action.DocWriteResponse;
import org.elasticsearch.action.admin.indices.create.CreateIndexRequest;
import org.elasticsearch.action.admin.indices.create.CreateIndexResponse;
import org.elasticsearch.action.admin.indices.delete.DeleteIndexRequest;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.delete.DeleteRequest;
import org.elasticsearch.action.delete.DeleteResponse;
import org.elasticsearch.action.get.GetRequest;
import org.elasticsearch.action.get.GetResponse;
import org.elasticsearch.action.get.MultiGetItemResponse;
import org.elasticsearch.action.get.MultiGetRequest;
import org.elasticsearch.action.get.MultiGetResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.support.master.AcknowledgedResponse;
import org.elasticsearch.action.support.replication.ReplicationResponse;
import org.elasticsearch.action.update.UpdateRequest;
import org.elasticsearch.action.update.UpdateResponse;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.unit.DistanceUnit;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.common.xcontent.XContentType;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.GeoDistanceQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.FieldSortBuilder;
import org.elasticsearch.search.sort.GeoDistanceSortBuilder;
import org.elasticsearch.search.sort.NestedSortBuilder;
import org.elasticsearch.search.sort.SortBuilder;
import org.elasticsearch.search.sort.SortBuilders;
import org.elasticsearch.search.sort.SortOrder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
public class EsHighLevelService {

    /**
     * The client bean named newClient. Every read, write, search and index call in this class goes
     * through it.
     */
    @Qualifier("newClient")
    @Autowired
    private RestHighLevelClient highLevelClient;

    /**
     * Receives the same request object and options right after the main client call in addDoc,
     * addDocs, updateDoc, dropIndex and deleteDoc, so it is reached only if that call did not
     * throw.
     */
    @Autowired
    private EsBackupService esBackupService;


    private static final Logger logger = LoggerFactory.getLogger(EsHighLevelService.class);

    // 毫秒
    private static final long expiredMs = 500L;

    // 秒
    private static final long expiredSecond = 3L;

    /**
     * Read once when the class loads. A null value or "1" turns on the _primary_first preference
     * in getDocs, getDoc and search; any other value leaves the preference unset.
     */
    private static final String PRIMARY_FIRST = System.getenv("PRIMARY_FIRST");
    /**
     * Copied from the config class when this class is initialized. It stays null until init runs
     * if the config had not set its options by then.
     */
    private static RequestOptions COMMON_OPTIONS = GeneralSearchElasticsearchConfig.COMMON_OPTIONS;

    /**
     * Runs after injection and copies the config's options again if the static copy is still null.
     * Later calls then use whatever the config holds at this point.
     */
    @PostConstruct
    public void init(){
        if(COMMON_OPTIONS == null) {
            logger.info("COMMON_OPTIONS is null");
            logger.info("ElasticsearchConfig.COMMON_OPTIONS:" + GeneralSearchElasticsearchConfig.COMMON_OPTIONS);
            COMMON_OPTIONS = GeneralSearchElasticsearchConfig.COMMON_OPTIONS;
        }
        logger.info("COMMON_OPTIONS:" + COMMON_OPTIONS);
    }
    /**
     * 新增或修改文档,文档不存在则新增,存在则修改.
     *
     * @param index 索引,相当于表
     * @param id    文档id
     * @param json  文档json
     * @return
     */
    public boolean addDoc(String index, String id, String json) {

        // Wrapping the JSON in an IndexRequest lets the one source act as both the partial doc and
        // the upsert body.
        IndexRequest source = new IndexRequest(index, index, id).source(json, XContentType.JSON);
        // An absent id inserts the whole source (CREATED). An existing id merges its fields into
        // the stored document (UPDATED), so stored fields missing from json are kept.
        UpdateRequest request = new UpdateRequest(index, index, id).doc(source).upsert(source);

        UpdateResponse response = null;
        try {
            // An IOException from either call is logged and gives false. Other exceptions
            // propagate to the caller.
            response = highLevelClient.update(request, COMMON_OPTIONS);
            esBackupService.update(request, COMMON_OPTIONS);
            // Only CREATED and UPDATED count as success. A NOOP result, where the merged document
            // equals the stored one, falls through to false.
            if (response.getResult() == DocWriteResponse.Result.CREATED) {
                return true;
            } else if (response.getResult() == DocWriteResponse.Result.UPDATED) {
                return true;
            }
        } catch (IOException e) {
            logger.error("EsHighLevelService.addDoc error:", e);
        }
        return false;
    }

    /**
     * json数组转object,指定对象中主键名称
     *
     * @param index
     * @param idName
     * @param json
     * @return
     * @throws Exception
     */
    public boolean addDocs(String index, String idName, String json) throws Exception {
        // Each array element becomes one JSONObject. The id lookup and the write happen in the
        // list overload.
        List<JSONObject> list = JSON.parseArray(json, JSONObject.class);
        return addDocs(index, idName, list);
    }

    /**
     * @param index
     * @param idName
     * @param list
     * @return
     * @throws Exception
     */
    public boolean addDocs(String index, String idName, List<JSONObject> list) throws Exception {
        // The 500 ms expiredMs becomes the bulk request's timeout.
        TimeValue timeValue = TimeValue.timeValueMillis(expiredMs);
        BulkRequest bulkRequest = new BulkRequest();
        bulkRequest.timeout(timeValue);
        // The id field name defaults to "id" when idName is null or empty.
        idName = StringUtils.isEmpty(idName) ? "id" : idName;
        for (JSONObject doc : list) {
            // getString gives the string form of a non-string id, so {"id":42} yields "42".
            String id = doc.getString(idName);
            // One element without an id stops the whole call before anything is sent, so the
            // elements before it are not written either.
            if (StringUtils.isEmpty(id)) {
                //id为空则不操作
                return false;
            }

            // WriteMapNullValue keeps null-valued keys, so a field set to null is stored as an
            // explicit null instead of being left out.
            String json = JSONObject.toJSONString(doc, SerializerFeature.WriteMapNullValue);
            // A plain index request replaces the whole stored document, unlike the field merge
            // done in addDoc.
            bulkRequest.add(
                    new IndexRequest(index, index, id).source(json, XContentType.JSON));
        }
        BulkResponse response = highLevelClient.bulk(bulkRequest, COMMON_OPTIONS);
        esBackupService.bulk(bulkRequest, COMMON_OPTIONS);
        boolean hasFailures = response.hasFailures();
        // Any failed item throws ProjectException with the combined per-item messages, so the
        // method either returns true or throws. By then the backup bulk has already been sent.
        if (hasFailures) {
            throw new ProjectException(response.buildFailureMessage());
        }
        return !hasFailures;
    }

    /**
     * 更新文档.索引或id不存在则异常
     *
     * @param index
     * @param id
     * @param json
     * @return
     * @throws Exception
     */
    public boolean updateDoc(String index, String id, String json) throws Exception {
        TimeValue timeValue = TimeValue.timeValueMillis(expiredMs);
        IndexRequest source = new IndexRequest(index, index, id).source(json, XContentType.JSON);
        // No upsert is set, so a missing id or index makes the client call fail instead of
        // creating the document.
        UpdateRequest request = new UpdateRequest(index, index, id)
                .timeout(timeValue).doc(source);
        UpdateResponse updateResponse = highLevelClient.update(request, COMMON_OPTIONS);
        esBackupService.update(request, COMMON_OPTIONS) ;
        int failed = 0;
        ReplicationResponse.ShardInfo shardInfo = updateResponse.getShardInfo();
        if (null != shardInfo) {
            // Any failed shard copy listed in the shard info throws, with the reasons joined by ";
            // ". Two failures r1 and r2 give the message "r1; r2; ".
            ReplicationResponse.ShardInfo.Failure[] failures = shardInfo.getFailures();
            if (null != failures && 0 < failures.length) {
                // 整理失败原因
                StringBuilder reason = new StringBuilder();
                for (ReplicationResponse.ShardInfo.Failure f : failures) {
                    reason.append(f.reason() + "; ");
                }
                throw new Exception(reason.toString());
            }
            failed = shardInfo.getFailed();
        }
        // True for an UPDATED result, and also for any other result when no shard copy failed. For
        // example, a NOOP with zero failures, or a missing shard info, returns true.
        return updateResponse.getResult() == DocWriteResponse.Result.UPDATED || 0 == failed;
    }

    /**
     * 删除索引
     *
     * @param index
     * @return
     */
    public boolean dropIndex(String index) {
        logger.info("dropIndex; index=" + index);
        DeleteIndexRequest request = new DeleteIndexRequest(index);
        AcknowledgedResponse deleteResponse = null;
        try {
            // The index is deleted in the main cluster first; if that call throws, the backup is
            // not asked. isAcknowledged reports whether the cluster accepted the delete.
            deleteResponse = highLevelClient.indices().delete(request, COMMON_OPTIONS);
            esBackupService.deleteIndex(request, COMMON_OPTIONS);
        } catch (IOException e) {
            logger.error("EsHighLevelService.dropIndex error:", e);
        }
        if (deleteResponse == null)
            return false;
        return deleteResponse.isAcknowledged();
    }

    /**
     * 删除doc
     *
     * @param index
     * @param id
     * @return
     */
    public boolean deleteDoc(String index, String id) {
        logger.info("deleteDoc; index=" + index + "; id=" + id);
        TimeValue timeValue = TimeValue.timeValueMillis(expiredMs);
        // The type is set to the index name, the same way addDoc and addDocs wrote the document,
        // so the delete addresses that document.
        DeleteRequest request = new DeleteRequest(index).type(index).id(id).timeout(timeValue);

        DeleteResponse deleteResponse = null;
        try {
            deleteResponse = highLevelClient.delete(request, COMMON_OPTIONS);
            esBackupService.delete(request, COMMON_OPTIONS);
        } catch (IOException e) {
            logger.error("EsHighLevelService.deleteDoc error:", e);
        }
        if (deleteResponse == null)
            return false;
        // Only DELETED counts. Deleting an absent id gives NOT_FOUND and returns false.
        return DocWriteResponse.Result.DELETED == deleteResponse.getResult();
    }

    /**
     * 查询多条doc
     *
     * @param index
     * @param ids
     * @return
     */
    public List<JSONObject> getDocs(String index, String[] ids) {
        MultiGetRequest request = new MultiGetRequest();

        // The preference applies to the whole multi-get, so every item is read from its primary
        // shard first when possible.
        if (PRIMARY_FIRST == null || PRIMARY_FIRST.equals("1")) {
            request.preference("_primary_first");
        }

        for (String id : ids) {
            // Each item uses the index name as its type, matching how the documents were written.
            request.add(new MultiGetRequest.Item(index, index, id));
        }

        MultiGetResponse response = null;
        try {
            response = highLevelClient.mget(request, COMMON_OPTIONS);

        } catch (IOException e) {
            logger.error("EsHighLevelService.getDocs error:", e);
        }
        // On an IOException the caller gets an empty list, which looks the same as no documents
        // found.
        List<JSONObject> list = new ArrayList<>();
        if (response == null)
            return list;
        for (MultiGetItemResponse itemResponse : response) {
            // Ids with no document have no source, and failed items (the index does not exist, say)
            // have no response; both are skipped. The list can therefore be shorter than ids and
            // does not line up with it by position.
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
     * 根据id查询doc
     *
     * @param index
     * @param id
     * @return
     */
    public String getDoc(String index, String id) {
        logger.info("getDoc; index=" + index + "; id=" + id);
        // No type is set here, unlike the write methods and getDocs.
        GetRequest request = new GetRequest(index).id(id);

        if (PRIMARY_FIRST == null || PRIMARY_FIRST.equals("1")) {
            request.preference("_primary_first");
        }
        GetResponse response = null;
        try {
            response = highLevelClient.get(request, COMMON_OPTIONS);
        } catch (IOException e) {
            logger.error("EsHighLevelService.getDoc error:", e);
        }
        // Returns null on an IOException. For an id that is not found the response has no source,
        // so that case also gives null.
        if (response == null)
            return null;
        return response.getSourceAsString();
    }

    /**
     * 查询多条doc,返回json数组字符串
     *
     * @param index
     * @param ids
     * @return
     */
    public String getDocsString(String index, String[] ids) {
        // Missing ids are left out, so the array can be shorter than ids. An IOException in
        // getDocs yields "[]".
        List<JSONObject> docs = this.getDocs(index, ids);
        return JSON.toJSONString(docs);
    }

    /**
     * 添加索引结构
     *
     * @param index
     * @param source
     * @return
     */
    public boolean addMapping(String index, String source) {
        // Creates the index together with its mapping, under the type named like the index, as
        // every write here uses. This call is not mirrored to esBackupService.
        CreateIndexRequest request = new CreateIndexRequest(index).mapping(index, source, XContentType.JSON);
        CreateIndexResponse createIndexResponse = null;
        try {
            // Only an IOException is caught here. Any other exception from the client, for example
            // from a create that the cluster rejects, reaches the caller.
            createIndexResponse = highLevelClient.indices().create(request, COMMON_OPTIONS);

        } catch (IOException e) {
            logger.error("EsHighLevelService.addMapping error:", e);
        }

        if (createIndexResponse == null)
            return false;
        return createIndexResponse.isAcknowledged();

    }

    /**
     * 查询doc
     *
     * @param cond 查询条件封装对象
     * @param isWith true代表交,false代表并
     * @return
     * @throws Exception
     */
    public SearchResult search(SearchCondition cond, boolean isWith) throws Exception {
        // A null condition or an empty term list returns null instead of an empty result.
        if (cond == null)
            return null;

        String index = cond.getIndex();

        BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery();
        // Each inner list is one group of terms. isWith decides how terms combine inside a group
        // and how groups combine with each other.
        List<List<SearchTerm>> orTermsList = cond.getSearchTermList();

        if (null == orTermsList || orTermsList.isEmpty()) {
            return null;
        }
        int returnType = 0;
        List<SearchTerm> allTerms = new ArrayList<>();
        for (List<SearchTerm> andTerms : orTermsList) {
            BoolQueryBuilder andQueryBuilder = QueryBuilders.boolQuery();
            for (SearchTerm term : andTerms) {
                // isWith is passed on as the should flag, so the two levels combine in opposite
                // ways. For groups [[a,b],[c]], isWith=false gives (a AND b) OR c, and isWith=true
                // gives (a OR b) AND c.
                buildQueryBuilder(andQueryBuilder, term, isWith);
                if (null != term && !StringUtils.isEmpty(term.getSign())
                        && "geo".equals(term.getSign().toLowerCase())) {
                    // Any geo term sets returnType to 1. parseJsonList then copies each hit's
                    // first sort value into geoDistance.
                    returnType = 1;
                }
            }

            if (1 < orTermsList.size()) {
                // or
                if (isWith) {
                    queryBuilder.must(andQueryBuilder);
                // 或条件用should拼接
                }else {
                    queryBuilder.should(andQueryBuilder);
                }
            } else {
                // With a single group, the group's bool query becomes the whole query without an
                // outer wrapper, whatever isWith is.
                queryBuilder = andQueryBuilder;
            }

            // Terms from every group are gathered here so that sorts can look up their geo point
            // or nested filter by field.
            allTerms.addAll(andTerms);
        }

        // Searches use a 3-second timeout, unlike the 500 ms used for writes.
        TimeValue timeValue = TimeValue.timeValueSeconds(expiredSecond);
        SearchSourceBuilder requestBuilder = new SearchSourceBuilder().timeout(timeValue).query(queryBuilder);
        SearchRequest request = new SearchRequest(index).source(requestBuilder);
        if (PRIMARY_FIRST == null || PRIMARY_FIRST.equals("1")) {
            request.preference("_primary_first");
        }
        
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
                requestBuilder.sort(sortBuilder);
            }
        }

        // Page numbers start at 1. pageNum 3 with pageSize 20 gives from = 40.
        int startIndex = (cond.getPageNum() - 1) * cond.getPageSize();
        requestBuilder.size(cond.getPageSize()).from(startIndex);

        String returnFields = cond.getReturnFields();
        if (!StringUtils.isEmpty(returnFields)) {
            // Only the listed fields are fetched, and nothing is excluded. "name,age" yields two
            // include patterns.
            requestBuilder.fetchSource(returnFields.split(","), null);
        }
        SearchResponse search = highLevelClient.search(request, COMMON_OPTIONS);
        SearchHits searchHits = search.getHits();
        SearchHit[] hits = searchHits.getHits();
        SearchResult result = new SearchResult();
        List<JSONObject> resultList = parseJsonList(hits, returnType);
        long total = searchHits.getTotalHits();
        // pages is the ceiling of total / pageSize. 41 hits with pageSize 20 gives 3.
        int pages = (int) Math.ceil(total / Double.valueOf(cond.getPageSize()));
        result.setList(resultList);
        result.setTotal(total);
        result.setPages(pages);

        return result;
    }

    /**
     * 搜索
     * @param cond
     * @param isWith
     * @return
     * @throws Exception
     */
    public String getSearchJson(SearchCondition cond, boolean isWith) throws Exception {
        // When search returns null, fastjson serializes it as the string "null".
        SearchResult result  = search(cond, isWith);
        return JSON.toJSONString(result);
    }

    /**
     * Negations become must_not clauses here; every other sign goes to convertQueryBuilder. A term
     * with a null or empty sign adds nothing. isShould affects only the positive terms, never the
     * must_not clauses.
     */
    private void buildQueryBuilder(BoolQueryBuilder queryBuilder, SearchTerm term, boolean isShould) {
        String field = term.getField();
        String value = term.getValue();
        String sign = term.getSign();
        if (StringUtils.isEmpty(sign))
            return;
        sign = sign.toLowerCase();
        if (sign.equals("neq")) {
            // 逗号分隔出多个值时用terms查询
            String[] newArr = value.split(",");
            if (1 == newArr.length) {
                queryBuilder.mustNot(QueryBuilders.termQuery(field, value));
            } else {
                queryBuilder.mustNot(QueryBuilders.termsQuery(field, newArr));
            }

        } else if (sign.equals("nex")) {
            // nex excludes documents that have any value in the field.
            queryBuilder.mustNot(QueryBuilders.existsQuery(field));
        } else if (sign.equals("nem")) {
            // nem excludes documents whose field holds exactly the empty string.
            queryBuilder.mustNot(QueryBuilders.termQuery(field, ""));
        } else {
            // A null result, from an unknown sign or an empty field, is skipped and adds no
            // clause.
            QueryBuilder termsQueryBuilder = convertQueryBuilder(term, false);
            if (null != termsQueryBuilder) {
                // 判断是否采用should拼接
                if (isShould) {
                    queryBuilder.should(termsQueryBuilder);
                } else {
                    queryBuilder.must(termsQueryBuilder);
                }
            }
        }
    }

    /**
     * Maps one term's sign to a single query. isSort set to true skips the nested wrapping, so the
     * bare query can serve as a nested sort filter.
     */
    private QueryBuilder convertQueryBuilder(SearchTerm term, boolean isSort) {
        String field = term.getField();
        String value = term.getValue();
        String sign = term.getSign();
        // Returns null when field or sign is empty. It also returns null when value is empty and
        // the sign is not exactly ex, em, nested:ex or nested:em. This check runs before
        // lowercasing, so "EX" with an empty value returns null.
        if (StringUtils.isEmpty(field) || !("nested:ex".equals(sign) || "nested:em".equals(sign) || "ex".equals(sign)
                || "em".equals(sign) || !StringUtils.isEmpty(value)) || StringUtils.isEmpty(sign)) {
            return null;
        }

        sign = sign.toLowerCase();
        String[] signArr = sign.split(":");
        String[] fieldArr = field.split("\\.");
        String path = "";
        // A sign such as nested:eq marks the field as inside a nested object. The path is every
        // dot segment of the field except the last.
        boolean isNested = signArr.length == 2 && "nested".equals(signArr[0]);
        if (isNested) {
            // path以字段名称除去最后一个字段,如a.b.c,则path=a.b
            for (int i = 0; i < fieldArr.length - 1; i++) {
                path += fieldArr[i] + ".";
            }
            path = path.substring(0, path.length() - 1);
            // From here on only the operator after the colon is matched, so nested:eq follows the
            // eq branch.
            sign = signArr[1];
        }
        QueryBuilder query = null;
        // 文本进行分词.value转为小写
        if ("text".equals(sign)) {
            // The value is lowercased before analysis, so "Foo Bar" is matched as "foo bar".
            query = QueryBuilders.matchQuery(field, value.toLowerCase());
        } else if ("eq".equals(sign)) {
            // 逗号分隔出多个值时用terms查询
            String[] newArr = value.split(",");
            if (1 == newArr.length) {
                query = QueryBuilders.termQuery(field, value);
            } else {
                query = QueryBuilders.termsQuery(field, newArr);
            }

        } else if ("lt".equals(sign)) {
            // Range bounds are passed as strings, and the cluster parses them against the field's
            // mapped type.
            query = QueryBuilders.rangeQuery(field).lt(value);
        } else if ("lte".equals(sign)) {
            query = QueryBuilders.rangeQuery(field).lte(value);
        } else if ("gt".equals(sign)) {
            query = QueryBuilders.rangeQuery(field).gt(value);
        } else if ("gte".equals(sign)) {
            query = QueryBuilders.rangeQuery(field).gte(value);
        } else if ("prefix".equals(sign)) {
            // The prefix is lowercased, so it matches only lowercase indexed terms.
            query = QueryBuilders.prefixQuery(field, value.toLowerCase());
        } else if ("ex".equals(sign)) {
            query = QueryBuilders.existsQuery(field);
        } else if ("phrase".equals(sign)) {
            query = QueryBuilders.matchPhraseQuery(field, value.toLowerCase());
        } else if ("geo".equals(sign)) {
            GeoDistanceQueryBuilder distanceQueryBuilder = new GeoDistanceQueryBuilder(field);
            // getDistanceUnit writes the point and distance into the builder, and its return value
            // is not used here. On a malformed value it logs and returns early, leaving the
            // builder without them.
            this.getDistanceUnit(value, distanceQueryBuilder);
            query = distanceQueryBuilder;
        } else if ("em".equals(sign)) {
            // em matches documents whose field holds exactly the empty string.
            query = QueryBuilders.termQuery(field, "");
        }

        if (isNested && !isSort) {
            // ScoreMode.None means matches inside the nested objects add nothing to the parent's
            // score.
            query = QueryBuilders.nestedQuery(path, query, ScoreMode.None);
        }
        return query;
    }

    /**
     * Parses a value of the form "lat,lon:distance&unit" into the builder and returns the unit.
     * For "31.2,121.5:10&km" it sets the point (31.2, 121.5) and the distance "10" in KILOMETERS.
     */
    private DistanceUnit getDistanceUnit(String value, GeoDistanceQueryBuilder distanceQueryBuilder) {

        // 格式: 纬度,经度:距离&单位, 如 lat,lon:10&km
        String[] geoArr = value.split(":");

        if (2 != geoArr.length) {
            logger.error("geo\u641c\u7d22\u53c2\u6570\u6709\u8bef, value=" + value);
            return null;
        }

        String[] pointArr = geoArr[0].split(",");
        String[] unitArr = geoArr[1].split("&");
        if (2 != pointArr.length || 2 != unitArr.length) {
            logger.error("geo\u641c\u7d22\u53c2\u6570\u6709\u8bef, value=" + value);
            return null;
        }

        DistanceUnit distanceUnit = null;
        // A non-numeric latitude or longitude throws NumberFormatException to the caller.
        Double lat = Double.parseDouble(pointArr[0]);
        Double lon = Double.parseDouble(pointArr[1]);
        distanceQueryBuilder.point(lat, lon);

        String unit = unitArr[1].toLowerCase();
        // Only km and m are recognised. Any other unit leaves distanceUnit null.
        if ("km".equals(unit)) {
            distanceUnit = DistanceUnit.KILOMETERS;
        } else if ("m".equals(unit)) {
            distanceUnit = DistanceUnit.METERS;
        }

        distanceQueryBuilder.distance(unitArr[0], distanceUnit);
        return distanceUnit;
    }

    /**
     * Converts one SortModel into a sort builder and appends it. A model with an empty field or
     * order adds nothing. The field may carry a "geo:" or "nested:" prefix.
     */
    private void buildSortBuilderList(List<SortBuilder> sortBuilderList, SortModel sort, List<SearchTerm> terms) {
        String sortField = sort.getSortField();
        String sortBy = sort.getSortBy();
        String sign = "";
        if (!StringUtils.isEmpty(sortField) && !StringUtils.isEmpty(sortBy)) {

            SortBuilder sortBuilder = null;
            // "geo:location" splits into sign geo and field location. A plain "price" has no colon
            // and keeps sign empty.
            String[] sortArray = sortField.split(":");
            if (2 == sortArray.length) {
                sign = sortArray[0];
                sortField = sortArray[1];
            }

            if (2 == sortArray.length && "geo".equals(sign)) {
                String field = sortArray[1];
                // A geo sort needs a search term on the same field. Without one, this sort is
                // dropped.
                SearchTerm term = terms.stream().filter(x -> x.getField().equals(field)).findFirst().orElse(null);
                if (null == term) {
                    return;
                }
                GeoDistanceQueryBuilder distanceQueryBuilder = new GeoDistanceQueryBuilder(field);
                // The term's value is parsed the same way as the geo query, so distances are
                // measured from the query's own point. Lowercasing only touches the unit text.
                DistanceUnit distanceUnit = this.getDistanceUnit(term.getValue().toLowerCase(), distanceQueryBuilder);
                // A malformed geo value leaves the point unset, and this sort is then dropped.
                if (null == distanceQueryBuilder || null == distanceQueryBuilder.point()) {
                    return;
                }

                Double lat = distanceQueryBuilder.point().getLat();
                Double lon = distanceQueryBuilder.point().getLon();
                GeoDistanceSortBuilder distanceSortBuilder = new GeoDistanceSortBuilder(field, lat, lon);
                distanceSortBuilder.unit(distanceUnit);
                // sortBy must be asc or desc in any letter case; any other value makes
                // SortOrder.valueOf throw IllegalArgumentException.
                distanceSortBuilder.order(SortOrder.valueOf(sortBy.toUpperCase()));
                sortBuilder = distanceSortBuilder;
            } else {
                FieldSortBuilder fieldSortBuilder = SortBuilders.fieldSort(sortField).order(
                        SortOrder.valueOf(sortBy.toUpperCase()));
                // A nested sort field must have exactly two segments, such as "items.price", or
                // the sort is dropped. Nested filtering is tried only when search terms exist.
                if (2 == sortArray.length && "nested".equals(sign) && null != terms && !terms.isEmpty()) {
                    String[] fieldArr = sortField.split("\\.");
                    if (2 != fieldArr.length) {
                        return;
                    }

                    String fieldPrefix = fieldArr[0];
                    for (SearchTerm term : terms) {
                        String field = term.getField();
                        // Each dotted term whose field starts with the prefix sets the nested
                        // filter again. When several match, the last one that gives a non-null
                        // query wins.
                        if (field.indexOf(".") > 0 && field.startsWith(fieldPrefix)) {
                            NestedSortBuilder nestedSort = new NestedSortBuilder(fieldPrefix);
                            // isSort is true so the filter stays bare, because the
                            // NestedSortBuilder already carries the path.
                            QueryBuilder queryBuilder = convertQueryBuilder(term, true);
                            if(null != queryBuilder) {
                                nestedSort.setFilter(queryBuilder);
                                fieldSortBuilder.setNestedSort(nestedSort);
                            }
                        }
                    }
                }
                sortBuilder = fieldSortBuilder;

            }
            // sortBuilderList is non-null here because search creates it before calling this
            // method.
            sortBuilderList.add(sortBuilder);
        }
    }

    /**
     * Copies each hit's source map into a new JSONObject, keeping the hits' order.
     */
    private List<JSONObject> parseJsonList(SearchHit[] hits, int returnType) {
        List<JSONObject> resultList = new ArrayList<>();
        for (SearchHit searchHit : hits) {
            Map<String, Object> sourceMap = searchHit.getSourceAsMap();
            JSONObject object = new JSONObject();
            for (String field : sourceMap.keySet()) {
                object.put(field, sourceMap.get(field));
            }

            // 返回距离
            if (1 == returnType) {
                // The first sort value is a distance only when the first sort is the geo sort.
                // With another sort first, geoDistance holds that sort's value. With no sorts, no
                // key is added.
                Object[] values = searchHit.getSortValues();
                if (null != values && 0 < values.length) {
                    object.put("geoDistance", values[0]);
                }
            }

            resultList.add(object);
        }
        return resultList;
    }

    /**
     * 查询索引doc数量
     *
     * @param index
     */
    public long getDocsCount(String index) {
        // A plain search on the index; only the total hit count is read.
        SearchRequest request = new SearchRequest().indices(index);
        SearchResponse response = null;
        try {
            response = highLevelClient.search(request, COMMON_OPTIONS);
        } catch (IOException e) {
            logger.error("EsHighLevelService.getDocsCount error:", e);
        }

        // An IOException gives 0, the same as an empty index.
        if (response == null)
            return 0L;

        return response.getHits().totalHits;
    }
}
