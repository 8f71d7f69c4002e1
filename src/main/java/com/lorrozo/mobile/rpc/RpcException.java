/*
 * Checked exception that carries a JSON-RPC error code and string data, tagged with the id of the
 * request that failed.
 */
package com.lorrozo.mobile.rpc;

import java.util.HashMap;

public class RpcException extends Exception {
    private final String id;
    private final Integer code;
    private final HashMap<String, String> data;

    public RpcException(RpcTaskInput in, Integer code, HashMap<String, String> data, String message) {
        super(message);
        // Reads the id from the request, so in and its request must not be null.
        this.id = in.getRpcRequest().id;
        this.code = code;
        this.data = data;
    }

    public String getId() {
        return id;
    }

    public Integer getCode() {
        return code;
    }

    public HashMap<String, String> getData() {
        return data;
    }
}
