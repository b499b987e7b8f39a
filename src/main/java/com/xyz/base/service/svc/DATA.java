/*
 * Forwards getCode and getMsg to the nested data response, so data must be non-null before either
 * call.
 */
package com.xyz.base.service.svc;

import java.io.Serializable;

public class DATA<DATA extends SvcResponse> implements SvcResponse, Serializable {

    public DATA data;

    @Override
    public String getCode() {
        return data.getCode();
    }

    @Override
    public String getMsg() {
        return data.getMsg();
    }
}
