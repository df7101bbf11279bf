/*
 * Holds one search request with plain getters and setters. Every field has a reference type,
 * including the boxed Integer page values, so a member that is never set stays null rather than
 * taking a default.
 */
package com.zalvilor.platform.entity;

import java.util.List;

/**
 * A search as sent in the params JSON: the index, groups of terms, sorts, paging and the fields
 * to return (comma-separated).
 */
public class SearchCondition {

    private String index;

    /**
     * The outer list holds groups and each inner list holds the terms of one group. The tests
     * expect /es/search and /es/searchWith to combine groups and terms in opposite ways.
     */
    private List<List<SearchTerm>> searchTermList;

    private List<SortModel> sortModelList;

    private String returnFields;

    /**
     * A null page number or size is distinct from 0. The tests send 0 for both and still get every
     * hit on one page.
     */
    private Integer pageNum;

    private Integer pageSize;

    public String getIndex() {
        return index;
    }

    public void setIndex(String index) {
        this.index = index;
    }

    public List<List<SearchTerm>> getSearchTermList() {
        return searchTermList;
    }

    public void setSearchTermList(List<List<SearchTerm>> searchTermList) {
        this.searchTermList = searchTermList;
    }

    public List<SortModel> getSortModelList() {
        return sortModelList;
    }

    public void setSortModelList(List<SortModel> sortModelList) {
        this.sortModelList = sortModelList;
    }

    public String getReturnFields() {
        return returnFields;
    }

    public void setReturnFields(String returnFields) {
        this.returnFields = returnFields;
    }

    public Integer getPageNum() {
        return pageNum;
    }

    public void setPageNum(Integer pageNum) {
        this.pageNum = pageNum;
    }

    public Integer getPageSize() {
        return pageSize;
    }

    public void setPageSize(Integer pageSize) {
        this.pageSize = pageSize;
    }
}
