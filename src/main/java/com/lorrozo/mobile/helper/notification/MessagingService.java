package com.lorrozo.mobile.helper.notification;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorrozo.mobile.rpc.RpcJobService;
import com.lorrozo.mobile.rpc.RpcRequest;
import com.lorrozo.mobile.util.Helpers;

import java.util.Map;

/**
 * Receives the app's push messages: a JSON-RPC request is run by RpcJobService, any other
 * message is shown as a notification that opens the feature selector.
 */
public class MessagingService extends FirebaseMessagingService {

    private static final String TAG = "MessagingService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        // Unique enough for a job or notification id, as NotificationHelper makes its codes.
        int code = (int) (System.currentTimeMillis() & 0xFFFFFFFL);

        // Both keys are needed for an RPC; a message with only one is shown as a notification.
        if (data.containsKey("jsonrpc") && data.containsKey("method")) {
            // Push data values are strings, so params arrives as JSON text.
            JsonObject json = new JsonObject();
            json.addProperty("jsonrpc", data.get("jsonrpc"));
            // An absent id is added as JSON null.
            json.addProperty("id", data.get("id"));
            json.addProperty("method", data.get("method"));
            // Malformed params text makes parseString throw JsonSyntaxException, and no job is
            // scheduled.
            json.add("params", data.containsKey("params")
                    ? JsonParser.parseString(data.get("params")) : new JsonObject());
            RpcRequest rpcRequest = new Gson().fromJson(json, RpcRequest.class);

            JobInfo job = new JobInfo.Builder(code, new ComponentName(this, RpcJobService.class))
                    .setExtras(RpcRequest.PersistableBundleFromRpcRequest(rpcRequest))
                    .setOverrideDeadline(0)
                    .build();
            ((JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE)).schedule(job);
        } else {
            NotificationHelper notificationHelper = new NotificationHelper(this);
            notificationHelper.getManager().notify(code, notificationHelper
                    .getMainChannelNotification(data.get("title"), data.get("body"), Helpers.toBundle(data))
                    .build());
        }
    }
}
