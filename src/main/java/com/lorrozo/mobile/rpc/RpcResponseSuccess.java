/*
 * JSON-RPC 2.0 success response that pairs a request id with a result of any type.
 */
package com.lorrozo.mobile.rpc;

public class RpcResponseSuccess<T> {
    public final String jsonrpc;
    public String id;
    public T result;

    public RpcResponseSuccess(String id, T result) {
        this.jsonrpc = "2.0";
        this.id = id;
        this.result = result;
    }
}
