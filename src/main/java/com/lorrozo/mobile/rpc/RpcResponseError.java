/*
 * JSON-RPC error response whose version is always 2.0, with an id and a nested error object that
 * holds the code, message and string data the job service sends back.
 */
package com.lorrozo.mobile.rpc;

import java.util.HashMap;

public class RpcResponseError<T> {
    private class RpcError {
        public final Integer code;
        public final String message;
        public final HashMap<String, String> data;

        RpcError(Integer code, String message, HashMap<String, String> data) {
            this.code = code;
            this.message = message;
            this.data = data;
        }
    }
    public final String jsonrpc;
    public String id;
    public RpcError error;

    public RpcResponseError(String id, Integer code, String message, HashMap<String, String> data) {
        this.jsonrpc = "2.0";
        this.id = id;
        this.error = new RpcError(code, message, data);
    }
}
