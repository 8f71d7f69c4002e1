/*
 * Callback an RPC task uses to hand back its finished output.
 */
package com.lorrozo.mobile.rpc;

public interface IRpcTaskResult {
    void onRpcResult(RpcTaskOutput out);
}
