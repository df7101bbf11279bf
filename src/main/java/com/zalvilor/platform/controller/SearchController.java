/*
 * Offers the same search service reads under /searchAdmin620 as plain POST endpoints with request
 * parameters, returning raw strings or a number instead of protobuf envelopes. There is no
 * try/catch, so exceptions from parsing or the service propagate out of the handler. Missing ids
 * or params are answered with a bare message as the body.
 */
package com.zalvilor.platform.controller;

import com.zalvilor.platform.entity.SearchCondition;
import com.zalvilor.platform.service.EsHighLevelService;
import com.zalvilor.platform.util.JsonUtil;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/searchAdmin620")
public class SearchController {
    @Autowired
    private EsHighLevelService esService;
    
    @RequestMapping(value = "/check", method = RequestMethod.POST)
    public String check() {
        return "1.0";
    }
    
    @RequestMapping(value="/get", method = RequestMethod.POST)
    public String get(String index, String id) {
    	
    	// index and id go to the service without any emptiness check.
    	return esService.getDoc(index, id);
    }
    
    @RequestMapping(value="/getList", method = RequestMethod.POST)
    public String getList(String index, String ids) {
    	if(StringUtils.isEmpty(ids)){
    		return "id数组为空";
    	}
    	// Same comma split as the protobuf route: a,b, yields two ids.
    	String[] idArr = ids.split(",");
    	return esService.getDocsString(index, idArr);
    }
    
    @RequestMapping(value="/getCount", method = RequestMethod.POST)
    public long getCount(String index) {
    	return esService.getDocsCount(index);
    }
    
    @RequestMapping(value="/search", method = RequestMethod.POST)
    public String search(String params) throws Exception {
    	if(StringUtils.isEmpty(params)){
    		return "params为空";
    	}
    	// The parsed condition goes to the service unchanged, with no index check or paging
    	// defaults applied here.
    	SearchCondition cond = JsonUtil.toObject(params, SearchCondition.class);
        return esService.getSearchJson(cond, false);
    }
    
    @RequestMapping(value="/searchWith", method = RequestMethod.POST)
    public String searchWith(String params) throws Exception {
    	if(StringUtils.isEmpty(params)){
    		return "params为空";
    	}
    	SearchCondition cond = JsonUtil.toObject(params, SearchCondition.class);
        return esService.getSearchJson(cond, true);
    }
}
