/*
 * Checked exception that carries only a message; the add method of EsControllerService turns it
 * into a 403 failure result.
 */
package com.zalvilor.platform.core;

/**
 * 自定义异常
 * 
 */
public class ProjectException extends Exception {

    private static final long serialVersionUID = 1L;
    
    public ProjectException(String msg) {
        super(msg);
    }
}
