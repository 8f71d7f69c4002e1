/*
 * Implements the backend contract without any network traffic. Each method builds the JSON payload
 * and Request the way the HTTP version does but never executes it, instead wrapping a JSON body
 * made in memory in a synthesized 200 response tied to that Request. Most replies carry only ok
 * set to true; getUserInfo adds a settings object and getDashboardSummary returns five dashboard
 * sections. The two device calls use /mobile/ paths and the rest use /api/. A singleton from
 * getSharedInstance is shared, and only registerDevice delays, sleeping seven seconds before
 * returning.
 */
package com.lorrozo.mobile.helper.http;

import android.os.SystemClock;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.lorrozo.mobile.rpc.RpcResponseError;
import com.lorrozo.mobile.rpc.RpcResponseSuccess;

import java.util.UUID;

public class LocalHttpHelper implements IHttpHelper {

    public static final String TAG = "HttpHelper";

    /**
     * Same JSON media type as the HTTP helper, used both for the built requests and for the
     * synthesized response bodies.
     */
    private static final okhttp3.MediaType JSON = okhttp3.MediaType.parse("application/json; charset=utf-8");

    /**
     * Base for the URLs on the built requests; no connection is ever opened to it, so it appears
     * only in Response.request().
     */
    private static final String URL = "http://192.168.60.1:3002";

    /**
     * Created on the first getSharedInstance call and reused afterward.
     */
    private static LocalHttpHelper sharedInstance;

    public static LocalHttpHelper getSharedInstance() {
        if (LocalHttpHelper.sharedInstance == null) {
            LocalHttpHelper.sharedInstance = new LocalHttpHelper();
        }
        return LocalHttpHelper.sharedInstance;
    }

    /**
     * Used only by the two RPC methods, which turn their response objects into request bodies.
     */
    private final Gson mGson;

    private LocalHttpHelper() {
        this.mGson = new Gson();
    }

    @Override
    public okhttp3.Response registerDevice(String instanceId) throws JsonSyntaxException {
        // SystemClock.sleep blocks the calling thread for 7000 ms and, unlike Thread.sleep, does
        // not throw InterruptedException, so this call takes at least seven seconds and must not
        // run on the main thread.
        SystemClock.sleep(7000); // simulate network transfer time

        JsonObject payload = new JsonObject();
        payload.addProperty("id", instanceId);
        payload.addProperty("type", "android");

        // The request is built only so the returned Response can point at it; it is never sent.
        okhttp3.RequestBody body = okhttp3.RequestBody.create(LocalHttpHelper.JSON, payload.toString());
        okhttp3.Request request = new okhttp3.Request.Builder()
                .url(LocalHttpHelper.URL + "/mobile/device.register")
                .post(body)
                .build();

        // The reply body is the fixed JSON {"ok":true}.
        JsonObject responseObject = new JsonObject();
        responseObject.addProperty("ok", true);

        okhttp3.ResponseBody responseBody = okhttp3.ResponseBody.create(LocalHttpHelper.JSON, responseObject.toString());

        // Response.Builder needs request, protocol, code and message before build(), so all four
        // are set, with message reusing the body text. The Authorization header on this reply
        // echoes the caller's instance id back.
        return new okhttp3.Response.Builder()
                .request(request)
                .code(200)
                .addHeader("Authorization", "Bearer " + instanceId)
                .body(responseBody)
                .protocol(okhttp3.Protocol.HTTP_1_1)
                .message(responseObject.toString())
                .build();
    }

    @Override
    public okhttp3.Response deregisterDevice(String instanceId) throws JsonSyntaxException {
        // As in the HTTP version, the body is an empty JSON object and the device is named only in
        // the Bearer header.
        JsonObject payload = new JsonObject();
        okhttp3.RequestBody body = okhttp3.RequestBody.create(LocalHttpHelper.JSON, payload.toString());
        okhttp3.Request request = new okhttp3.Request.Builder()
                .url(LocalHttpHelper.URL + "/mobile/device.deregister")
                .addHeader("Authorization", "Bearer " + instanceId)
                .post(body)
                .build();

        JsonObject responseObject = new JsonObject();
        responseObject.addProperty("ok", true);

        okhttp3.ResponseBody responseBody = okhttp3.ResponseBody.create(LocalHttpHelper.JSON, responseObject.toString());

        // Unlike registerDevice, this reply carries no header.
        return new okhttp3.Response.Builder()
                .request(request)
                .code(200)
                .body(responseBody)
                .protocol(okhttp3.Protocol.HTTP_1_1)
                .message(responseObject.toString())
                .build();
    }

    @Override
    public okhttp3.Response login(final String instanceId,
                                  final String username,
                                  final String password,
                                  final Integer site) {
        JsonObject payload = new JsonObject();
        payload.addProperty("username", username);
        payload.addProperty("password", password);
        // site is added as a JSON number here, so 7 stays 7, whereas the HTTP helper sends it as
        // the string "7".
        if (site != null) payload.addProperty("site", site);

        okhttp3.RequestBody body = okhttp3.RequestBody.create(LocalHttpHelper.JSON, payload.toString());

        // The path uses the /api/ prefix rather than the /mobile/ prefix the HTTP helper uses for
        // login.
        okhttp3.Request request = new okhttp3.Request.Builder()
            .url(LocalHttpHelper.URL + "/api/user.login")
            .addHeader("Authorization", "Bearer " + instanceId)
            .post(body)
            .build();

        JsonObject responseObject = new JsonObject();
        responseObject.addProperty("ok", true);

        okhttp3.ResponseBody responseBody = okhttp3.ResponseBody.create(LocalHttpHelper.JSON, responseObject.toString());

        // Each call puts a freshly generated random UUID as a Bearer token in the reply's
        // Authorization header, so successive logins get different values.
        return new okhttp3.Response.Builder()
                .request(request)
                .code(200)
                .addHeader("Authorization", "Bearer " + UUID.randomUUID().toString())
                .body(responseBody)
                .protocol(okhttp3.Protocol.HTTP_1_1)
                .message(responseObject.toString())
                .build();
    }

    @Override
    public okhttp3.Response hubLogin(final String instanceId,
                             final String username,
                             final String password,
                             final String appCode){
        // Same body as the HTTP hub login: username, password and appCode, with appCode always
        // included.
        JsonObject payload = new JsonObject();
        payload.addProperty("username", username);
        payload.addProperty("password", password);
        payload.addProperty("appCode", appCode);

        okhttp3.RequestBody body = okhttp3.RequestBody.create(LocalHttpHelper.JSON, payload.toString());

        okhttp3.Request request = new okhttp3.Request.Builder()
            .url(LocalHttpHelper.URL + "/api/user.hub.login")
            .addHeader("Authorization", "Bearer " + instanceId)
            .post(body)
            .build();

        JsonObject responseObject = new JsonObject();
        responseObject.addProperty("ok", true);

        okhttp3.ResponseBody responseBody = okhttp3.ResponseBody.create(LocalHttpHelper.JSON, responseObject.toString());

        // Like login, the reply carries a newly generated random Bearer token in its Authorization
        // header.
        return new okhttp3.Response.Builder()
                .request(request)
                .code(200)
                .addHeader("Authorization", "Bearer " + UUID.randomUUID().toString())
                .body(responseBody)
                .protocol(okhttp3.Protocol.HTTP_1_1)
                .message(responseObject.toString())
                .build();
    }

    @Override
    public okhttp3.Response getUserInfo(final String instanceId,
                                        final String userGuid,
                                        final String jwt,
                                        boolean  includeHub) {
        // The token is sent under access_token here rather than under jwt as in the HTTP helper,
        // and includeHub is not added to this URL.
        JsonObject payload = new JsonObject();
        payload.addProperty("id", userGuid);
        payload.addProperty("access_token", jwt);

        okhttp3.RequestBody body = okhttp3.RequestBody.create(LocalHttpHelper.JSON, payload.toString());

        okhttp3.Request request = new okhttp3.Request.Builder()
            .url(LocalHttpHelper.URL + "/api/user.info")
            .addHeader("Authorization", "Bearer " + instanceId)
            .post(body)
            .build();

        // The reply becomes {"ok":true,"settings":{"someSetting":true}}; the settings object is
        // attached under its key after it is filled.
        JsonObject responseObject = new JsonObject();
        responseObject.addProperty("ok", true);

        // inner map
        JsonObject settings = new JsonObject();
        settings.addProperty("someSetting", true);

        // finish outer obj
        responseObject.add("settings", settings);

        okhttp3.ResponseBody responseBody = okhttp3.ResponseBody.create(LocalHttpHelper.JSON, responseObject.toString());

        // Also hands back a new random Bearer token in the reply header.
        return new okhttp3.Response.Builder()
                .request(request)
                .code(200)
                .addHeader("Authorization", "Bearer " + UUID.randomUUID().toString())
                .body(responseBody)
                .protocol(okhttp3.Protocol.HTTP_1_1)
                .message(responseObject.toString())
                .build();
    }

    @Override
    public okhttp3.Response registerUser(String instanceId, String userGuid) {
        // Local alias for the shared JSON media type, used for both the request body and the reply
        // body.
        okhttp3.MediaType mediaType = LocalHttpHelper.JSON;
        JsonObject payload = new JsonObject();
        // Unlike the HTTP registerUser, this body also carries type android.
        payload.addProperty("id", userGuid);
        payload.addProperty("type", "android");

        okhttp3.RequestBody body = okhttp3.RequestBody.create(mediaType, payload.toString());
        okhttp3.Request request = new okhttp3.Request.Builder()
                .url(LocalHttpHelper.URL + "/api/user.register")
                .addHeader("Authorization", "Bearer " + instanceId)
                .post(body)
                .build();

        JsonObject responseObject = new JsonObject();
        responseObject.addProperty("ok", true);

        okhttp3.ResponseBody responseBody = okhttp3.ResponseBody.create(mediaType, responseObject.toString());

        // The reply has no Authorization header, and its body is just {"ok":true}.
        return new okhttp3.Response.Builder()
                .request(request)
                .code(200)
                .body(responseBody)
                .protocol(okhttp3.Protocol.HTTP_1_1)
                .message(responseObject.toString())
                .build();
    }

    @Override
    public okhttp3.Response deregisterUser(String instanceId, String userGuid) {
        okhttp3.MediaType mediaType = LocalHttpHelper.JSON;
        JsonObject payload = new JsonObject();
        payload.addProperty("id", userGuid);

        okhttp3.RequestBody body = okhttp3.RequestBody.create(mediaType, payload.toString());
        okhttp3.Request request = new okhttp3.Request.Builder()
                .url(LocalHttpHelper.URL + "/api/user.deregister")
                .addHeader("Authorization", "Bearer " + instanceId)
                .post(body)
                .build();

        JsonObject responseObject = new JsonObject();
        responseObject.addProperty("ok", true);

        okhttp3.ResponseBody responseBody = okhttp3.ResponseBody.create(mediaType, responseObject.toString());

        // The reply is identical to registerUser's: status 200 and {"ok":true}.
        return new okhttp3.Response.Builder()
                .request(request)
                .code(200)
                .body(responseBody)
                .protocol(okhttp3.Protocol.HTTP_1_1)
                .message(responseObject.toString())
                .build();
    }

    @Override
    public okhttp3.Response getDashboardSummary(final String instanceId,
                                                final String jwt,
                                                boolean  includeHub,
                                                String afterDate) {
        // Same request as the HTTP version: jwt in the body, with includeHub and afterDate
        // concatenated into the query of the /api/ path.
        JsonObject payload = new JsonObject();
        payload.addProperty("jwt", jwt);

        okhttp3.RequestBody body = okhttp3.RequestBody.create(LocalHttpHelper.JSON, payload.toString());

        okhttp3.Request request = new okhttp3.Request.Builder()
                .url(LocalHttpHelper.URL + "/api/dashboard.summary?includeHub=" + includeHub + "&afterDate=" + afterDate)
                .addHeader("Authorization", "Bearer " + instanceId)
                .post(body)
                .build();

        // Unlike the other replies, this one has no ok field. It holds five nested sections, each
        // with enabled set to true, added in the order nextPayDate, payPeriod, nextShift,
        // openShift, companyMessages.
        JsonObject responseObject = new JsonObject();

        // inner map
        JsonObject nextPayDate = new JsonObject();
        nextPayDate.addProperty("enabled", true);
        // The date values are fixed ISO-8601 strings in UTC, marked by the trailing Z.
        nextPayDate.addProperty("nextPayDate", "2020-01-23T00:00:00Z");
        nextPayDate.addProperty("payPeriodEndDate", "2020-02-01T00:00:00Z");
        responseObject.add("nextPayDate", nextPayDate);

        // inner map
        JsonObject payPeriod = new JsonObject();
        payPeriod.addProperty("enabled", true);
        // Hours and minutes are separate integer fields, 35 and 42 here, rather than one combined
        // value.
        payPeriod.addProperty("hoursWorked", 35);
        payPeriod.addProperty("minutesWorked", 42);
        responseObject.add("payPeriod", payPeriod);

        // inner map
        JsonObject nextShift = new JsonObject();
        nextShift.addProperty("enabled", true);
        nextShift.addProperty("isEmpty", true);
        // The date and time here are preformatted display strings, not ISO timestamps like the
        // pay-date fields.
        nextShift.addProperty("date", "Wed Oct 23");
        nextShift.addProperty("locPos", "South Jordan/Server");
        nextShift.addProperty("time", "9:15am-3:45pm");
        responseObject.add("nextShift", nextShift);

        // inner map
        JsonObject openShift = new JsonObject();
        openShift.addProperty("enabled", true);
        // openShiftCount here is 5 and companyMessagesCount below is 3, both JSON numbers.
        openShift.addProperty("openShiftCount", 5);
        responseObject.add("openShift", openShift);

        // inner map
        JsonObject companyMessages = new JsonObject();
        companyMessages.addProperty("enabled", true);
        companyMessages.addProperty("companyMessagesCount", 3);
        responseObject.add("companyMessages", companyMessages);

        okhttp3.ResponseBody responseBody = okhttp3.ResponseBody.create(LocalHttpHelper.JSON, responseObject.toString());

        // Like the login replies, a fresh random Bearer token is put in the reply's Authorization
        // header.
        return new okhttp3.Response.Builder()
                .request(request)
                .code(200)
                .addHeader("Authorization", "Bearer " + UUID.randomUUID().toString())
                .body(responseBody)
                .protocol(okhttp3.Protocol.HTTP_1_1)
                .message(responseObject.toString())
                .build();
    }

    @Override
    public okhttp3.Response sendRpcSuccess(String instanceId, RpcResponseSuccess resp) {
        // Gson serializes the response object into the request body exactly as the HTTP helper
        // does.
        final okhttp3.RequestBody body = okhttp3.RequestBody.create(LocalHttpHelper.JSON, this.mGson.toJson(resp));

        final okhttp3.Request request = new okhttp3.Request.Builder()
                .url(LocalHttpHelper.URL + "/api/task.success")
                .addHeader("Authorization", "Bearer " + instanceId)
                .post(body)
                .build();

        // The reply is {"ok":true}; the variable named payload here holds the response body, not
        // the request body.
        final JsonObject payload = new JsonObject();
        payload.addProperty("ok", true);
        final okhttp3.ResponseBody responseBody = okhttp3.ResponseBody.create(LocalHttpHelper.JSON, payload.toString());

        return new okhttp3.Response.Builder()
                .request(request)
                .code(200)
                .body(responseBody)
                .protocol(okhttp3.Protocol.HTTP_1_1)
                .message(payload.toString())
                .build();
    }

    @Override
    public okhttp3.Response sendRpcError(String instanceId, RpcResponseError resp) {
        // Same as sendRpcSuccess, but for the error object and the /api/task.error path.
        final okhttp3.RequestBody body = okhttp3.RequestBody.create(LocalHttpHelper.JSON, this.mGson.toJson(resp));

        final okhttp3.Request request = new okhttp3.Request.Builder()
                .url(LocalHttpHelper.URL + "/api/task.error")
                .addHeader("Authorization", "Bearer " + instanceId)
                .post(body)
                .build();

        final JsonObject payload = new JsonObject();
        payload.addProperty("ok", true);
        final okhttp3.ResponseBody responseBody = okhttp3.ResponseBody.create(LocalHttpHelper.JSON, payload.toString());

        // The reply matches sendRpcSuccess: status 200, {"ok":true} and no extra headers.
        return new okhttp3.Response.Builder()
                .request(request)
                .code(200)
                .body(responseBody)
                .protocol(okhttp3.Protocol.HTTP_1_1)
                .message(payload.toString())
                .build();
    }

}
