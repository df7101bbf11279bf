package com.zalvilor.platform.entity;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

/**
 * A search's answer: the page of documents, the total hits and the number of pages.
 */
public class SearchResult {

    private List<JSONObject> list;

    private long total;

    private int pages;

    public List<JSONObject> getList() {
        return list;
    }

    public void setList(List<JSONObject> list) {
        this.list = list;
    }

    public long getTotal() {
        return total;
    }

    public void setTotal(long total) {
        this.total = total;
    }

    public int getPages() {
        return pages;
    }

    public void setPages(int pages) {
        this.pages = pages;
    }
}
