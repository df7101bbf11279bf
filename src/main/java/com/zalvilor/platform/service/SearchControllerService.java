/*
 * Passes document get, multi-get, count and search requests through to EsHighLevelService, parsing
 * search parameters from JSON first.
 */
package com.zalvilor.platform.service;

import com.zalvilor.platform.entity.SearchCondition;
import com.zalvilor.platform.util.JsonUtil;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Service
public class SearchControllerService {

    @Autowired
    private EsHighLevelService esService;

    public String get(String index, String id) {
        return esService.getDoc(index, id);
    }

    public String getList(String index, String ids) {
        // ids is a comma-separated list, so "a,b,c" fetches three documents.
        String[] idArr = ids.split(",");
        return esService.getDocsString(index, idArr);
    }

    public long getCount(String index) {
        return esService.getDocsCount(index);
    }

    public String search(String params) throws Exception{
        if (StringUtils.isEmpty(params)) {
            // Empty params return a plain message string instead of search JSON.
            return "params为空";
        }
        SearchCondition cond = JsonUtil.toObject(params, SearchCondition.class);
        // Differs from searchWith only in passing false as the second argument to getSearchJson.
        return esService.getSearchJson(cond, false);
    }

    @RequestMapping(value = "/searchWith", method = RequestMethod.POST)
    public String searchWith(String params) throws Exception{
        if (StringUtils.isEmpty(params)) {
            return "params为空";
        }
        SearchCondition cond = JsonUtil.toObject(params, SearchCondition.class);
        return esService.getSearchJson(cond, true);
    }

}
