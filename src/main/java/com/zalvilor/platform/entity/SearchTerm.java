package com.zalvilor.platform.entity;

/**
 * One search condition: field, value and sign (eq, neq, text, geo, nested:eq, ...).
 */
public class SearchTerm {

    private String field;

    private String value;

    private String sign;

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }
}
