/*
 * Wraps a service reply as a return code, an info message and a typed result. Callers test
 * isSuccess before reading the result.
 */
package com.obdania.fontaine.service.entity;

import java.util.Collection;

public class RetResultEntity<T> {
    private Integer retCode;
    private String retInfo;
    private T result;

    public boolean isSuccess() {
        // Null is checked first, so a missing code counts as failure. Only code 0 succeeds: 0
        // gives true, and 1 or null gives false.
        return null != retCode && 0 == retCode;
    }

    public Integer getRetCode() {
        return retCode;
    }

    public RetResultEntity<T> setRetCode(Integer retCode) {
        this.retCode = retCode;
        return this;
    }

    public String getRetInfo() {
        return retInfo;
    }

    public RetResultEntity<T> setRetInfo(String retInfo) {
        this.retInfo = retInfo;
        return this;
    }

    public T getResult() {
        return result;
    }

    public RetResultEntity<T> setResult(T result) {
        this.result = result;
        return this;
    }

    @Override
    public String toString() {
        return "Result{" +
                "code=" + retCode +
                ", info='" + retInfo + '\'' +
                ", result=" + (result instanceof Collection ? ("collection size " + ((Collection<?>) result).size()) : String.valueOf(result)) +
                '}';
    }
}
