/*
 * Validates protobuf request messages for adding, reading, listing, counting, deleting, updating,
 * upserting and searching documents, passes them to EsHighLevelService, and wraps every outcome in
 * a ResultResponse. A blank required field yields a failed result from ResultResponseUtil before
 * any service call is made. Service exceptions are logged and become failures whose code is an
 * HTTP status value: 403 for ProjectException in add, and 500 in every other case. Boolean service
 * results map to code 0 with "success" or code 1 with "failed". Search and searchWith share one
 * path that parses JSON params into a SearchCondition, fills in paging defaults and logs slow
 * queries.
 */
package com.zalvilor.platform.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zalvilor.platform.core.ProjectException;
import com.zalvilor.platform.entity.SearchCondition;
import com.zalvilor.platform.util.JsonUtil;
import com.zalvilor.platform.util.ResultResponseUtil;
import com.zalvilor.platform.utils.ExceptionUtils;
import com.hs.search.proto.GeneralSearchProto.AddRequest;
import com.hs.search.proto.GeneralSearchProto.GetCountRequest;
import com.hs.search.proto.GeneralSearchProto.IdListRequest;
import com.hs.search.proto.GeneralSearchProto.IdRequest;
import com.hs.search.proto.GeneralSearchProto.InsertOrUpdateRequest;
import com.hs.search.proto.GeneralSearchProto.SearchRequest;
import com.hs.search.proto.GeneralSearchProto.UpdateRequest;
import com.hs.search.proto.ResultResponseProto.ResultResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.RequestBody;

@Service
public class EsControllerService {

    @Autowired
    private EsHighLevelService esService;

    private static final Logger logger = LoggerFactory.getLogger(EsControllerService.class);

    public ResultResponse add(@RequestBody AddRequest request) {
        String index = request.getIndex();
        String json = request.getDocList();
        // The whole docList is written to the info log before validation, so large payloads appear
        // there in full.
        logger.info("add; index=" + index + "; json=" + json);
        if (StringUtils.isEmpty(request.getIndex())) {
            return ResultResponseUtil.buildFailedResult("index为空");
        }

        if (StringUtils.isEmpty(request.getDocList())) {
            return ResultResponseUtil.buildFailedResult("docList为空");
        }

        // 接口返回状态, 0成功, 1失败
        int code = 0;
        try {
            // The docList goes to addDocs as one JSON string, and idName is passed through
            // unchanged even when empty.
            code = esService.addDocs(index, request.getIdName(), json) ? 0 : 1;

        } catch (ProjectException e) {
            logger.error("接口异常: es/add; index为：" + index + "; 参数为：" + json);
            logger.error("接口异常: es/add; " + e.toString());
            return ResultResponseUtil.buildFailedResult(HttpStatus.FORBIDDEN.value(), e.getMessage());
        } catch (Exception e) {
            logger.error("接口报错: es/add; index为：" + index + "; 参数为：" + json);
            logger.error("接口报错: es/add; " + e.toString());
            return ResultResponseUtil.buildFailedResult(HttpStatus.INTERNAL_SERVER_ERROR.value(), e.getMessage());
        }

        ResultResponse.Builder builder = ResultResponse.newBuilder();
        builder.setCode(code);
        builder.setMsg(code == 0 ? "success" : "failed");
        return builder.build();
    }

    public ResultResponse get(@RequestBody IdRequest request) {
        String index = request.getIndex();
        String id = request.getId();
        if (StringUtils.isEmpty(index)) {
            return ResultResponseUtil.buildFailedResult("index为空");
        }
        if (StringUtils.isEmpty(id)) {
            return ResultResponseUtil.buildFailedResult("id为空");
        }
        String json = null;
        try {
            json = esService.getDoc(index, id);
        } catch (Exception e) {
            logger.error("接口报错: es/get; index为：" + index + "; 参数为：" + id);
            logger.error("接口报错: es/get; " + e.toString());
            return ResultResponseUtil.buildFailedResult(HttpStatus.INTERNAL_SERVER_ERROR.value(), e.getMessage());
        }
        // An empty or null document from getDoc is reported as a failure rather than as a success
        // with no data.
        if (StringUtils.isEmpty(json)) {
            return ResultResponseUtil.buildFailedResult("结果为空");
        }
        return buildResult(json);
    }

    public ResultResponse getList(@RequestBody IdListRequest request) {
        String index = request.getIndex();
        String ids = request.getIds();
        if (StringUtils.isEmpty(index)) {
            return ResultResponseUtil.buildFailedResult("index为空");
        }
        if (StringUtils.isEmpty(ids)) {
            return ResultResponseUtil.buildFailedResult("id数组为空");
        }

        // String.split keeps empty items in the middle but drops trailing ones, so "a,,b," becomes
        // a, an empty string and b.
        String[] idArr = ids.split(",");
        String json = null;
        try {
            json = esService.getDocsString(index, idArr);
        } catch (Exception e) {
            logger.error("接口报错: es/getList; index为：" + index + "; 参数为：" + ids);
            logger.error(e.toString());
            return ResultResponseUtil.buildFailedResult(HttpStatus.INTERNAL_SERVER_ERROR.value(), e.getMessage());
        }

        // Unlike get, an empty result here is still returned as a success.
        return buildResult(json);
    }

    public ResultResponse delete(@RequestBody IdRequest request) {
        String index = request.getIndex();
        String id = request.getId();
        if (StringUtils.isEmpty(index)) {
            return ResultResponseUtil.buildFailedResult("index为空");
        }
        if (StringUtils.isEmpty(id)) {
            return ResultResponseUtil.buildFailedResult("id为空");
        }
        int code = 0;
        try {
            code = esService.deleteDoc(index, id) ? 0 : 1;
        } catch (Exception e) {
            logger.error("接口报错: es/delete; index为：" + index + "; 参数为：" + id);
            logger.error("接口报错: es/delete; " + e.toString());
            return ResultResponseUtil.buildFailedResult(HttpStatus.INTERNAL_SERVER_ERROR.value(), e.getMessage());
        }

        ResultResponse.Builder builder = ResultResponse.newBuilder();
        builder.setCode(code);
        builder.setMsg(code == 0 ? "success" : "failed");
        return builder.build();
    }

    public ResultResponse getCount(@RequestBody GetCountRequest request) {
        String index = request.getIndex();
        if (StringUtils.isEmpty(index)) {
            return ResultResponseUtil.buildFailedResult("index为空");
        }

        long count = 0;
        try {
            count = esService.getDocsCount(index);
        } catch (Exception e) {
            logger.error("接口报错: es/getCount; index为：" + index);
            logger.error("接口报错: es/getCount; " + e.toString());
            return ResultResponseUtil.buildFailedResult(HttpStatus.INTERNAL_SERVER_ERROR.value(), e.getMessage());
        }

        // The count is sent back as decimal text in the data field, so 42 becomes "42".
        return buildResult(String.valueOf(count));
    }

    public ResultResponse search(@RequestBody SearchRequest request) {
        return buildSearchResult(request, false);
    }



    /**
     * isWith selects the service search variant and the URL label used in logs. startTime is taken
     * before validation, so the measured time includes JSON parsing.
     */
    private ResultResponse buildSearchResult(SearchRequest request, boolean isWith) {
        String params = request.getParams();
        String json = "";
        String url = isWith ? "es/searchWith" : "es/search";
        long startTime = System.currentTimeMillis();  //获取开始时间

        if (StringUtils.isEmpty(params)) {
            return ResultResponseUtil.buildFailedResult("params为空");
        }
        try {
            SearchCondition cond = JsonUtil.toObject(params, SearchCondition.class);
            // A null condition, a blank index or an empty term list is rejected before any search
            // runs.
            if (null == cond || StringUtils.isEmpty(cond.getIndex()) || null == cond.getSearchTermList() || cond.getSearchTermList().isEmpty()) {
                return ResultResponseUtil.buildFailedResult("index或查询参数为空");
            }
            // Only a null or zero page size is set to 10, so a negative size is passed through
            // unchanged.
            if (null == cond.getPageSize() || 0 == cond.getPageSize()) {
                cond.setPageSize(10);
            }
     
            // A null, zero or negative page number becomes 1, so -3 becomes page 1.
            if (null == cond.getPageNum() || 0 >= cond.getPageNum()) {
                cond.setPageNum(1);
            }

            json = esService.getSearchJson(cond, isWith);

            long endTime = System.currentTimeMillis(); //获取结束时间
            long time = endTime - startTime;
            // A query is logged as slow at 1000 ms or more; when getSearchJson throws, control
            // jumps to the catch and no timing is logged.
            if(1000L <= time){
                logger.info("慢查询接口: " + url +"; 耗时："+ time +"ms; 参数为：" + params);
            }


        } catch (Exception e) {
            String message = ExceptionUtils.getMsgAndStackTrace(e, 20);
            logger.error(message);

            logger.error("接口报错:" + url + "; 参数为：" + params);
            logger.error("接口报错:" + url + "; " + e.toString());
            // Any exception, including a parse failure inside JsonUtil, is reported as a 500 with
            // the exception message.
            return ResultResponseUtil.buildFailedResult(HttpStatus.INTERNAL_SERVER_ERROR.value(), e.getMessage());
        }

        return buildResult(json);
    }

    public ResultResponse searchWith(@RequestBody SearchRequest request) {
        return buildSearchResult(request, true);
    }



    
    /**
     * Always code 0 and "success"; callers must decide on failure before they reach this method.
     */
    private ResultResponse buildResult(String data) {
        // 构建返回结果
        ResultResponse.Builder builder = ResultResponse.newBuilder();
        builder.setCode(0);
        builder.setMsg("success");
        builder.setData(data);
        return builder.build();
    }


    /**
     * 更新索引
     *
     * @param request update 请求
     * @return 成功或者失败
     */
    public ResultResponse update(@RequestBody UpdateRequest request){
        String index = request.getIndex();
        String doc = request.getDoc();
        String idName = request.getIdName();
        logger.info("update; index=" + index + "; idName=" + idName + "; json=" + doc);
        if (StringUtils.isEmpty(index)) {
            return ResultResponseUtil.buildFailedResult("index为空");
        }
        if (StringUtils.isEmpty(doc)) {
            return ResultResponseUtil.buildFailedResult("doc为空");
        }

        int code=0;
        try {
            // Parsing is inside the try block, so malformed or non-object doc JSON ends as a 500
            // failure.
            JSONObject obj = JSON.parseObject(doc);
            // The id is read from the document itself: with an empty idName and doc {"id":"7"},
            // document 7 is updated; a missing field gives a null id.
            idName=StringUtils.isEmpty(idName)?"id":idName;
            code= esService.updateDoc(index,obj.getString(idName),doc)?0:1;
        }catch (Exception e){
            logger.error("接口报错: es/update; index为：" + index + "; idName为："+idName+"; 参数为：" + doc);
            logger.error("接口报错: es/update; " + e.toString());
            return ResultResponseUtil.buildFailedResult(HttpStatus.INTERNAL_SERVER_ERROR.value(), e.getMessage());
        }

        ResultResponse.Builder builder = ResultResponse.newBuilder();
        builder.setCode(code);
        builder.setMsg(code == 0 ? "success" : "failed");
        return builder.build();
    }

    /**
     * 插入或更新索引
     * 若索引不存在，则插入；否则更新
     *
     * @param request insertOrUpdate 请求
     * @return 成功或者失败
     */
    public ResultResponse insertOrUpdate(@RequestBody InsertOrUpdateRequest request){
        String index = request.getIndex();
        String doc = request.getDoc();
        String idName = request.getIdName();
        String callerId=request.getCallerId();
        logger.info("insertOrUpdate; index=" + index + "; idName=" + idName + "; json=" + doc+ "; callerId=" + callerId);
        if (StringUtils.isEmpty(index)) {
            return ResultResponseUtil.buildFailedResult("index为空");
        }
        if (StringUtils.isEmpty(doc)) {
            return ResultResponseUtil.buildFailedResult("doc为空");
        }
        
        // callerId is required only here, and it is used only in log lines.
        if(StringUtils.isEmpty(callerId)){
            return ResultResponseUtil.buildFailedResult("callerId为空");
        }

        int code;
        try {
            JSONObject obj = JSON.parseObject(doc);
            idName=StringUtils.isEmpty(idName)?"id":idName;
            String id = obj.getString(idName);
            // Existence is decided by fetching the document: an empty result takes the addDoc
            // branch, anything else the updateDoc branch.
            String json = esService.getDoc(index, id);
            if(StringUtils.isEmpty(json)) {
                code = esService.addDoc(index, id, doc) ? 0 : 1;
            }else{
                code = esService.updateDoc(index, id, doc) ? 0 : 1;
            }
        }catch (Exception e){
            logger.error("接口报错: es/insertOrUpdate; index为：" + index + "; idName为："+idName+"; callerId=" + callerId +"; 参数为：" + doc);
            logger.error("接口报错: es/insertOrUpdate; " + e.toString());
            return ResultResponseUtil.buildFailedResult(HttpStatus.INTERNAL_SERVER_ERROR.value(), e.getMessage());
        }

        ResultResponse.Builder builder = ResultResponse.newBuilder();
        // Every path either sets code in the try block or returns from the catch, so code is
        // always assigned here.
        builder.setCode(code);
        builder.setMsg(code == 0 ? "success" : "failed");
        return builder.build();
    }

}
