package com.zalvilor.platform.entity;

/**
 * One sort: sortField (a field, or "geo:field" / "nested:a.b") and sortBy (asc or desc).
 */
public class SortModel {

    private String sortField;

    private String sortBy;

    public String getSortField() {
        return sortField;
    }

    public void setSortField(String sortField) {
        this.sortField = sortField;
    }

    public String getSortBy() {
        return sortBy;
    }

    public void setSortBy(String sortBy) {
        this.sortBy = sortBy;
    }
}
