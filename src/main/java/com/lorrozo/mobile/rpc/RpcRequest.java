/*
 * Holds a JSON-RPC request carried in a job's PersistableBundle and turns it back into one. The
 * constructor copies the three top-level strings and every entry of the nested params bundle.
 * PersistableBundleFromRpcRequest rebuilds the bundle but keeps only String, Double, Float and
 * Integer params.
 */
package com.lorrozo.mobile.rpc;

import android.os.PersistableBundle;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class RpcRequest {
    public final String jsonrpc;
    public final String id;
    public final String method;
    public final Map<String, Object> params;

    public RpcRequest(PersistableBundle persistableBundle) {
        this.jsonrpc = persistableBundle.getString("jsonrpc");
        this.id = persistableBundle.getString("id");
        this.method = persistableBundle.getString("method");
        // A missing params bundle gives null here; the NullPointerException from keySet is
        // swallowed, and params ends up an empty map.
        PersistableBundle pb = persistableBundle.getPersistableBundle("params");
        Map<String, Object> tmpMap = new HashMap<>();
        try {
            Set<String> keySet = pb.keySet();
            for (String key : keySet) {
                tmpMap.put(key, pb.get(key));
            }
        } catch (NullPointerException npe) {

        } finally {
            // Runs on every path, so params is never null, even when the bundle had no params.
            this.params = tmpMap;
        }
    }

    public static PersistableBundle PersistableBundleFromRpcRequest(RpcRequest rpcRequest) {
        PersistableBundle persistableBundle = new PersistableBundle();
        persistableBundle.putString("jsonrpc", rpcRequest.jsonrpc);
        persistableBundle.putString("id", rpcRequest.id);
        persistableBundle.putString("method", rpcRequest.method);
        PersistableBundle params = new PersistableBundle();
        for (Map.Entry<String, Object> entry : rpcRequest.params.entrySet()) {
            if (entry.getValue() instanceof String) {
                params.putString(entry.getKey(), (String) entry.getValue());
            } else if (entry.getValue() instanceof Double || entry.getValue() instanceof Float) {
                // Float values are widened, so after a round trip they read back as Double; values
                // of other types, such as Long or Boolean, are dropped.
                params.putDouble(entry.getKey(), ((Number) entry.getValue()).doubleValue());
            } else if (entry.getValue() instanceof Integer) {
                params.putInt(entry.getKey(), (Integer) entry.getValue());
            }
        }
        persistableBundle.putPersistableBundle("params", params);
        return persistableBundle;
    }
}
