/*
 * Serves a protobuf HTTP API under /es that checks each request, hands the work to the injected
 * search service and wraps the outcome in a ResultResponse. Each handler reads fields from its
 * protobuf request and returns a failed result with a short message when a required field is
 * empty. It then calls the service inside a try block. Write handlers turn the service's boolean
 * into code 0 or 1, and read handlers pass the service's string through buildResult. Exceptions
 * are logged with the request data and become failed results with a 500 status value, or 403 for
 * ProjectException in add. Both search routes share buildSearchResult and differ only in a flag.
 */
package com.zalvilor.platform.controller;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zalvilor.platform.core.ProjectException;
import com.zalvilor.platform.entity.SearchCondition;
import com.zalvilor.platform.service.EsHighLevelService;
import com.zalvilor.platform.util.JsonUtil;
import com.zalvilor.platform.util.ResultResponseUtil;
import com.hs.doc.gen.annotation.DocMethod;
import com.hs.doc.gen.annotation.DocService;
import com.hs.doc.gen.consts.DocRequestMethod;
import com.hs.search.proto.GeneralSearchProto;
import com.hs.search.proto.ResultResponseProto;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * Every handler except /check is a POST that declares application/x-protobuf output, so callers
 * receive generated ResultResponse messages rather than plain text.
 */
@RestController
@RequestMapping(value = "/es")
@DocService(service = "general-search-service", module = "ES通用搜索接口", version = "1.0", value = "/es")
public class EsController {
    /**
     * The only collaborator: every data handler sends its reads, writes, counts and searches to
     * this service.
     */
    @Autowired
    private EsHighLevelService esService;
	/**
	 * Shared by all handlers for request logs, error logs and the slow-search warning.
	 */
	private static final Logger logger = LoggerFactory.getLogger(EsController.class);
    
    /**
     * 测试链接是否通
     */
    @RequestMapping(value = "/check", method = RequestMethod.GET)
    public String check() {
        // Returns a fixed string with no service call, so a reply only shows that the controller
        // is reachable.
        return "0.0.8,服务发现";
    }
    
    /**
     * 批量添加ES文档
     */
    @RequestMapping(value="/add", method = RequestMethod.POST, produces = "application/x-protobuf")
    @DocMethod(name = "/add", version = "1.0", method = DocRequestMethod.POST,
    		produces = "application/x-protobuf", desc = "批量添加ES文档",
    		parameterTypeIdl = "GeneralSearchProto.proto",
    		parameterType = GeneralSearchProto.AddRequest.class,
            returnTypeIdl = "ResultResponseProto.proto",
            returnType = ResultResponseProto.ResultResponse.class)
    public ResultResponseProto.ResultResponse add(@RequestBody GeneralSearchProto.AddRequest request) throws Exception {
    	// The document list is read before validation so that the info log below records it even
    	// when the request is then rejected.
    	String index = request.getIndex();
    	String json = request.getDocList();
    	
    	// Logs the full payload at info level on every call, including calls that fail validation.
    	logger.info("add; index="+index+"; json="+json);

    	// 校验参数
    	if(StringUtils.isEmpty(request.getIndex())){
    		return ResultResponseUtil.buildFailedResult("index为空");
    	}
    	if(StringUtils.isEmpty(request.getDocList())){
    		return ResultResponseUtil.buildFailedResult("docList为空");
    	}
    	
    	// 业务处理
    	int code = 0;
    	// Code 0 means addDocs returned true and 1 means it returned false. An exception skips the
    	// code and returns a failed result straight away.
    	try {
        	// 批量添加ES文档
        	if(esService.addDocs(index, request.getIdName(), json)) {
        		code = 0;
        	}else {
        		code = 1;
        	}
		} catch (ProjectException e) {
			// ProjectException is caught before the general Exception handler, so it maps to the
			// 403 status value instead of 500. The exception message becomes the response message.
			logger.error("接口异常: es/add; index为："+index+"; 参数为："+json);
			logger.error("接口异常: es/add; "+e.toString());
			return ResultResponseUtil.buildFailedResult(HttpStatus.FORBIDDEN.value(), e.getMessage());
		} catch (Exception e) {
			logger.error("接口报错: es/add; index为："+index+"; 参数为："+json);
			logger.error("接口报错: es/add; "+e.toString());
			return ResultResponseUtil.buildFailedResult(HttpStatus.INTERNAL_SERVER_ERROR.value(), e.getMessage());
		}
    	
    	// 生成返回数据
        ResultResponseProto.ResultResponse.Builder builder = ResultResponseProto.ResultResponse.newBuilder();
        // msg follows code, so 0 gives success and 1 gives failed, and no data field is set on
        // this path.
        builder.setCode(code);
        builder.setMsg(code == 0 ? "success" : "failed");
        return builder.build();
    }
    
    /**
     * 根据索引名称和ID获取ES文档
     */
    @RequestMapping(value="/get", method = RequestMethod.POST, produces = "application/x-protobuf")
    @DocMethod(name = "/get", version = "1.0", method = DocRequestMethod.POST,
    		produces = "application/x-protobuf", desc = "根据索引名称和ID获取ES文档",
    		parameterTypeIdl = "GeneralSearchProto.proto",
    		parameterType = GeneralSearchProto.IdRequest.class,
            returnTypeIdl = "ResultResponseProto.proto",
            returnType = ResultResponseProto.ResultResponse.class)
    public ResultResponseProto.ResultResponse get(@RequestBody GeneralSearchProto.IdRequest request) throws Exception {
    	String index = request.getIndex();
    	String id = request.getId();
    	
    	// 校验参数
    	if(StringUtils.isEmpty(index)){
    		return ResultResponseUtil.buildFailedResult("index为空");
    	}
    	if(StringUtils.isEmpty(id)){
    		return ResultResponseUtil.buildFailedResult("id为空");
    	}
    	
    	// 业务处理
    	String json = null;
    	// Only exceptions from getDoc land in the catch. A null or empty reply is handled after
    	// the try.
    	try {
    		// 获取
        	json = esService.getDoc(index, id);
    	} catch (Exception e) {
    		logger.error("接口报错: es/get; index为："+index+"; 参数为："+id);
			logger.error("接口报错: es/get; "+e.toString());
			return ResultResponseUtil.buildFailedResult(HttpStatus.INTERNAL_SERVER_ERROR.value(), e.getMessage());
    	}
    	// A null or empty reply from the service becomes a failed result with the message 结果为空,
    	// not a success with empty data.
    	if(StringUtils.isEmpty(json)) {
    		return ResultResponseUtil.buildFailedResult("结果为空");
    	}
    	
    	// Only non-empty JSON reaches buildResult, so a successful get always carries data.
    	return buildResult(json);
    }
    
    /**
     * 根据索引名称和ID数组获取ES文档列表
     */
    @RequestMapping(value="/getList", method = RequestMethod.POST, produces = "application/x-protobuf")
    @DocMethod(name = "/getList", version = "1.0", method = DocRequestMethod.POST,
    		produces = "application/x-protobuf", desc = "根据索引名称和ID数组获取ES文档列表",
    		parameterTypeIdl = "GeneralSearchProto.proto",
    		parameterType = GeneralSearchProto.IdListRequest.class,
            returnTypeIdl = "ResultResponseProto.proto",
            returnType = ResultResponseProto.ResultResponse.class)
    public ResultResponseProto.ResultResponse getList(@RequestBody GeneralSearchProto.IdListRequest request) throws Exception {
    	String index = request.getIndex();
    	String ids = request.getIds();
    	
    	// 校验参数
    	if(StringUtils.isEmpty(index)){
    		return ResultResponseUtil.buildFailedResult("index为空");
    	}
    	if(StringUtils.isEmpty(ids)){
    		return ResultResponseUtil.buildFailedResult("id数组为空");
    	}
    	
    	// ids is a comma-separated list. For example, a,b,c becomes three ids and a,,b keeps an
    	// empty middle id. a,b, yields two ids because String.split drops trailing empty strings.
    	// Spaces are not trimmed, so a, b passes the second id as " b".
    	String[] idArr = ids.split(",");
    	
    	// 业务处理
    	String json = null;
    	try {
    		// 获取
        	json = esService.getDocsString(index, idArr);
		} catch (Exception e) {
			logger.error("接口报错: es/getList; index为："+index+"; 参数为："+ids);
			logger.error(e.toString());
			return ResultResponseUtil.buildFailedResult(HttpStatus.INTERNAL_SERVER_ERROR.value(), e.getMessage());
		}
        // Unlike get, no emptiness check follows, so whatever the service returns is sent as
        // success data.
        return buildResult(json);
    }
    
    /**
     * 根据索引名称和ID删除ES文档
     */
    @RequestMapping(value="/delete", method = RequestMethod.POST, produces = "application/x-protobuf")
    @DocMethod(name = "/delete", version = "1.0", method = DocRequestMethod.POST,
    		produces = "application/x-protobuf", desc = "根据索引名称和ID删除ES文档",
    		parameterTypeIdl = "GeneralSearchProto.proto",
    		parameterType = GeneralSearchProto.IdRequest.class,
            returnTypeIdl = "ResultResponseProto.proto",
            returnType = ResultResponseProto.ResultResponse.class)
    public ResultResponseProto.ResultResponse delete(@RequestBody GeneralSearchProto.IdRequest request) throws Exception {
    	String index = request.getIndex();
    	String id = request.getId();
    	
    	// 校验参数
    	if(StringUtils.isEmpty(index)){
    		return ResultResponseUtil.buildFailedResult("index为空");
    	}
    	if(StringUtils.isEmpty(id)){
    		return ResultResponseUtil.buildFailedResult("id为空");
    	}
    	
    	// 业务处理
    	int code = 0;
    	// A false return from deleteDoc becomes code 1 rather than an exception, so the caller
    	// still gets a normal envelope with msg failed.
    	try {
        	// 删除
        	if(esService.deleteDoc(index, id)) {
        		code = 0;
        	}else {
        		code = 1;
        	}
		} catch (Exception e) {
			logger.error("接口报错: es/delete; index为："+index+"; 参数为："+id);
			logger.error("接口报错: es/delete; "+e.toString());
			return ResultResponseUtil.buildFailedResult(HttpStatus.INTERNAL_SERVER_ERROR.value(), e.getMessage());
		}
    	
    	// 生成返回数据
        ResultResponseProto.ResultResponse.Builder builder = ResultResponseProto.ResultResponse.newBuilder();
        builder.setCode(code);
        builder.setMsg(code == 0 ? "success" : "failed");
        return builder.build();
    }
    
    /**
     * 根据索引名称获取ES文档总数
     */
    @RequestMapping(value="/getCount", method = RequestMethod.POST, produces = "application/x-protobuf")
    @DocMethod(name = "/getCount", version = "1.0", method = DocRequestMethod.POST,
    		produces = "application/x-protobuf", desc = "根据索引名称获取ES文档总数",
    		parameterTypeIdl = "GeneralSearchProto.proto",
    		parameterType = GeneralSearchProto.GetCountRequest.class,
            returnTypeIdl = "ResultResponseProto.proto",
            returnType = ResultResponseProto.ResultResponse.class)
    public ResultResponseProto.ResultResponse getCount(@RequestBody GeneralSearchProto.GetCountRequest request) throws Exception {
    	String index = request.getIndex();
    	
    	// 校验参数
    	if(StringUtils.isEmpty(index)){
    		return ResultResponseUtil.buildFailedResult("index为空");
    	}
    	
    	// 获取
    	long count = 0;
    	try {
    		// 获取
        	count = esService.getDocsCount(index);
		} catch (Exception e) {
			logger.error("接口报错: es/getCount; index为："+index);
			logger.error("接口报错: es/getCount; "+e.toString());
			return ResultResponseUtil.buildFailedResult(HttpStatus.INTERNAL_SERVER_ERROR.value(), e.getMessage());
		}
        // The count is sent as its decimal string in the data field; for example, 42 becomes "42".
        // On an exception this line is never reached.
        return buildResult(String.valueOf(count));
    }
    
    /**
     * 根据条件搜索ES文档列表,or列表内嵌and查询
     */
    @RequestMapping(value="/search", method = RequestMethod.POST, produces = "application/x-protobuf")
    @DocMethod(name = "/search", version = "1.0", method = DocRequestMethod.POST,
    		produces = "application/x-protobuf", desc = "根据条件搜索ES文档列表,or列表内嵌and查询",
    		parameterTypeIdl = "GeneralSearchProto.proto",
    		parameterType = GeneralSearchProto.SearchRequest.class,
            returnTypeIdl = "ResultResponseProto.proto",
            returnType = ResultResponseProto.ResultResponse.class)
    public ResultResponseProto.ResultResponse search(@RequestBody GeneralSearchProto.SearchRequest request) throws Exception {
    	
    	// Ordinary search: the false flag selects the or-list-of-and mode and the es/search log
    	// label.
    	return buildSearchResult(request, false);
    }
    
    /**
     * Shared by both search routes. It parses the JSON params into a SearchCondition and rejects
     * the condition when it lacks an index or search terms. It then fills in paging defaults, asks
     * the service for JSON and logs a warning when the call was slow. isWith chooses both the
     * service mode and the route name used in logs.
     */
    private ResultResponseProto.ResultResponse buildSearchResult(GeneralSearchProto.SearchRequest request, boolean isWith) {
    	String params = request.getParams();
    	String json = "";
    	String url = isWith ? "es/searchWith" : "es/search";
    	// The timer starts before validation and parsing, so the measured time covers JSON
    	// conversion as well as the service call.
    	long startTime = System.currentTimeMillis();

    	// 校验参数
    	if(StringUtils.isEmpty(params)){
    		return ResultResponseUtil.buildFailedResult("params为空");
    	}
    	
    	// 搜索
    	try {
	    	// If JsonUtil returns null, the check below rejects the request. If it throws, the
	    	// catch below answers with a 500 status value.
	    	SearchCondition cond = JsonUtil.toObject(params, SearchCondition.class);
	    	if(null == cond || StringUtils.isEmpty(cond.getIndex())
	    			|| null == cond.getSearchTermList() || cond.getSearchTermList().isEmpty()) {
	    		return ResultResponseUtil.buildFailedResult("index或查询参数为空");
	    	}
	    	// Only null or 0 is replaced with 10; a negative size such as -5 passes through
	    	// unchanged.
	    	if(null == cond.getPageSize() || 0 == cond.getPageSize()) {
	    		// 默认每页10条
	    		cond.setPageSize(10);
	    	}
	    	// Any page number of 0 or below becomes 1, so -3 becomes 1 while 4 is kept.
	    	if(null == cond.getPageNum() || 0 >= cond.getPageNum()) {
	    		// 默认第一页
	    		cond.setPageNum(1);
	    	}
	    	
	    	json = esService.getSearchJson(cond, isWith);
	    	
	    	long endTime = System.currentTimeMillis();
			long time = endTime-startTime;
			// The threshold is inclusive: a 999 ms call is not logged and a 1000 ms call is. A
			// call that throws never reaches this check.
			if(1000 <= time) {
				logger.info("慢查询接口: "+url+"; 耗时："+time+"ms; 参数为："+params);
			}
		} catch (Exception e) {
			logger.error("接口报错:"+url+"; 参数为："+params);
			logger.error("接口报错:"+url+"; "+e.toString());
			return ResultResponseUtil.buildFailedResult(HttpStatus.INTERNAL_SERVER_ERROR.value(), e.getMessage());
		}
    	
        return buildResult(json);
    }
    
    /**
     * 根据条件搜索ES文档列表,and列表内嵌or查询
     */
    @RequestMapping(value="/searchWith", method = RequestMethod.POST, produces = "application/x-protobuf")
    @DocMethod(name = "/searchWith", version = "1.0", method = DocRequestMethod.POST,
    		produces = "application/x-protobuf", desc = "根据条件搜索ES文档列表,and列表内嵌or查询",
    		parameterTypeIdl = "GeneralSearchProto.proto",
    		parameterType = GeneralSearchProto.SearchRequest.class,
            returnTypeIdl = "ResultResponseProto.proto",
            returnType = ResultResponseProto.ResultResponse.class)
    public ResultResponseProto.ResultResponse searchWith(@RequestBody GeneralSearchProto.SearchRequest request) throws Exception {
    	// The true flag selects the and-list-of-or mode and the es/searchWith log label.
    	return buildSearchResult(request, true);
    }
    
    /**
     * Builds a success envelope with code 0 and the given data. Callers reach it only after their
     * service call returned without an exception.
     */
    private ResultResponseProto.ResultResponse buildResult(String data) {
        ResultResponseProto.ResultResponse.Builder builder = ResultResponseProto.ResultResponse.newBuilder();
        builder.setCode(0);
        builder.setMsg("success");
        builder.setData(data);
    	return builder.build();
    }
    
    /**
     * 更新ES文档
     */
    @RequestMapping(value="/update", method = RequestMethod.POST, produces = "application/x-protobuf")
    @DocMethod(name = "/update", version = "1.0", method = DocRequestMethod.POST,
    		produces = "application/x-protobuf", desc = "更新ES文档",
    		parameterTypeIdl = "GeneralSearchProto.proto",
    		parameterType = GeneralSearchProto.UpdateRequest.class,
            returnTypeIdl = "ResultResponseProto.proto",
            returnType = ResultResponseProto.ResultResponse.class)
    public ResultResponseProto.ResultResponse update(@RequestBody GeneralSearchProto.UpdateRequest request) throws Exception {
    	String index = request.getIndex();
    	String doc = request.getDoc();
    	String idName = request.getIdName();
    	
    	// Logs before validation, so rejected updates are recorded too.
    	logger.info("update; index="+index+"; idName="+idName+"; json="+doc);
    	
    	// 校验参数
    	if(StringUtils.isEmpty(index)){
    		return ResultResponseUtil.buildFailedResult("index为空");
    	}
    	if(StringUtils.isEmpty(doc)){
    		return ResultResponseUtil.buildFailedResult("doc为空");
    	}
    	
    	// 业务处理
    	int code = 0;
    	// The document is parsed only to read its id; the original doc text, not the parsed
    	// object, is what updateDoc receives. Invalid JSON makes parseObject throw and ends in the
    	// 500 branch.
    	try {
        	// 更新ES文档
    	    JSONObject obj = JSON.parseObject(doc); 
    	    // An empty idName falls back to the field named id. With doc {"id":"7","n":1} and no
    	    // idName, the id is 7. With idName sku, the value of the field sku is used instead.
    	    idName = StringUtils.isEmpty(idName) ? "id" : idName;
        	// If the chosen field is absent, fastjson's getString yields null, and updateDoc
        	// receives that null id.
        	if(esService.updateDoc(index, obj.getString(idName), doc)) {
        		code = 0;
        	}else {
        		code = 1;
        	}
		} catch (Exception e) {
			logger.error("接口报错: es/update; index为："+index+"; idName为："+idName+"; 参数为："+doc);
			logger.error("接口报错: es/update; "+e.toString());
			return ResultResponseUtil.buildFailedResult(HttpStatus.INTERNAL_SERVER_ERROR.value(), e.getMessage());
		}
    	
    	// 生成返回数据
        ResultResponseProto.ResultResponse.Builder builder = ResultResponseProto.ResultResponse.newBuilder();
        builder.setCode(code);
        builder.setMsg(code == 0 ? "success" : "failed");
        return builder.build();
    }
    
    /**
     * 新增或更新ES文档
     */
    @RequestMapping(value="/insertOrUpdate", method = RequestMethod.POST, produces = "application/x-protobuf")
    @DocMethod(name = "/insertOrUpdate", version = "1.0", method = DocRequestMethod.POST,
    		produces = "application/x-protobuf", desc = "新增或更新ES文档",
    		parameterTypeIdl = "GeneralSearchProto.proto",
    		parameterType = GeneralSearchProto.InsertOrUpdateRequest.class,
            returnTypeIdl = "ResultResponseProto.proto",
            returnType = ResultResponseProto.ResultResponse.class)
    public ResultResponseProto.ResultResponse insertOrUpdate(@RequestBody GeneralSearchProto.InsertOrUpdateRequest request) throws Exception {
    	String index = request.getIndex();
    	String doc = request.getDoc();
    	String idName = request.getIdName();
    	// callerId is required and is logged, but it is not passed to the service.
    	String callerId = request.getCallerId();
    	logger.info("insertOrUpdate; index="+index+"; idName="+idName+"; json="+doc+"; callerId="+callerId);
    	
    	// 校验参数
    	if(StringUtils.isEmpty(index)){
    		return ResultResponseUtil.buildFailedResult("index为空");
    	}
    	if(StringUtils.isEmpty(doc)){
    		return ResultResponseUtil.buildFailedResult("doc为空");
    	}
    	if(StringUtils.isEmpty(callerId)){
    		return ResultResponseUtil.buildFailedResult("callerId为空");
    	}
    	
    	// 业务处理
    	int code = 0;
    	try {
        	// 新增或更新ES文档
    	    JSONObject obj = JSON.parseObject(doc); 
    	    idName = StringUtils.isEmpty(idName) ? "id" : idName;
    	    String id = obj.getString(idName);
    	    // Existence check: the document is first looked up by id. An empty reply leads to
    	    // addDoc and anything else leads to updateDoc. Lookup and write are two separate
    	    // service calls.
    	    String json = esService.getDoc(index, id);
    	    if(StringUtils.isEmpty(json)) {
    	    	// 新增
    	    	code = esService.addDoc(index, id, doc) ? 0 : 1;
    	    }else {
    	    	// 更新
    	    	code = esService.updateDoc(index, id, doc) ? 0 : 1;
    	    }
		} catch (Exception e) {
			logger.error("接口报错: es/insertOrUpdate; index为："+index+"; idName为："+idName+"; callerId="+callerId+"; 参数为："+doc);
			logger.error("接口报错: es/insertOrUpdate; "+e.toString());
			return ResultResponseUtil.buildFailedResult(HttpStatus.INTERNAL_SERVER_ERROR.value(), e.getMessage());
		}
    	
    	// 生成返回数据
        ResultResponseProto.ResultResponse.Builder builder = ResultResponseProto.ResultResponse.newBuilder();
        // msg follows code, so 0 gives success and 1 gives failed.
        builder.setCode(code);
        builder.setMsg(code == 0 ? "success" : "failed");
        return builder.build();
    }
}
