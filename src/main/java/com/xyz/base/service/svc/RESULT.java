/*
 * Generic response envelope. getCode returns code and getMsg returns message, not msg. The typed
 * payload is in result, and the other fields are carried as they are.
 */
package com.xyz.base.service.svc;

import java.io.Serializable;

public class RESULT<RESULT> implements SvcResponse, Serializable {

    public String code;
    public String message;
    public String msg;
    public RESULT result;
    public Object resultex;
    public int codeV;
    public long longTime;
    public String stringTime;
    public String tag;
    public Object count;

    @Override
    public String getCode() {
        return code;
    }

    @Override
    public String getMsg() {
        return message;
    }
}
