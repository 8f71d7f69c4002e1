/*
 * Sends the app's backend calls over HTTP. Each method builds a small JSON payload, POSTs it to a
 * path appended to one configured base URL, and runs the call synchronously on a shared
 * OkHttpClient, returning the raw Response. getSharedInstance creates the object on first use and
 * returns that same instance afterward, so the client and the Gson serializer are reused. All
 * calls except registerDevice send the device instance id as a Bearer token in the Authorization
 * header. Callers own each returned Response and must close it. Because every call blocks, callers
 * must run off the Android main thread.
 */
package com.lorrozo.mobile.helper.http;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.lorrozo.mobile.BuildConfig;
import com.lorrozo.mobile.rpc.RpcResponseError;
import com.lorrozo.mobile.rpc.RpcResponseSuccess;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HttpHelper implements IHttpHelper {

    public static final String TAG = "HttpHelper";

    /**
     * Content type for every request body; the utf-8 charset makes RequestBody.create encode the
     * JSON string as UTF-8 bytes.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * Lazily created single instance; it stays null until the first getSharedInstance call.
     */
    private static HttpHelper sharedInstance;

    /**
     * Returns the one shared helper, constructing it on the first call; later calls return the
     * same object, so the base URL is read from the build properties only once.
     */
    public static HttpHelper getSharedInstance() {
        if (HttpHelper.sharedInstance == null) {
            HttpHelper.sharedInstance = new HttpHelper();
        }
        return HttpHelper.sharedInstance;
    }

    /**
     * One client serves all requests, so its connection pool can reuse connections between calls.
     */
    private final OkHttpClient mHttp;
    private final Gson mGson;
    /**
     * Base endpoint read from the build properties. Every method appends a path that begins with a
     * slash, giving for example the base followed by /mobile/device.register, so a trailing slash
     * on the base would produce a double slash.
     */
    private final String mUrl;

    private HttpHelper() {
        this.mHttp = new OkHttpClient();
        this.mGson = new Gson();
        this.mUrl = BuildConfig.PROPS.get("restEndpoint");
    }

    // @throws UnknownHostException, SocketTimeoutException
    @Override
    public Response registerDevice(final String instanceId) throws IOException {
        // Registration puts the instance id in the body, tagged with the platform type android,
        // because this request adds no Authorization header.
        final JsonObject payload = new JsonObject();
        payload.addProperty("id", instanceId);
        payload.addProperty("type", "android");

        final RequestBody body = RequestBody.create(HttpHelper.JSON, payload.toString());
        final Request request = new Request.Builder()
            .url(this.mUrl + "/mobile/device.register")
            .post(body)
            .build();

        // execute() throws IOException on connection or timeout failure. A non-2xx status is not
        // an exception and must be checked on the returned Response.
        return this.mHttp.newCall(request).execute(); // blocking
    }

    // @throws UnknownHostException, SocketTimeoutException
    @Override
    public Response deregisterDevice(final String instanceId) throws IOException {
        // The body is an empty JSON object {} because the device is identified only by the Bearer
        // header, and an OkHttp POST still needs a body.
        JsonObject payload = new JsonObject();

        RequestBody body = RequestBody.create(HttpHelper.JSON, payload.toString());
        Request request = new Request.Builder()
            .url(this.mUrl + "/mobile/device.deregister")
            .addHeader("Authorization", "Bearer " + instanceId)
            .post(body)
            .build();

        return this.mHttp.newCall(request).execute(); // blocking
    }

    // @throws UnknownHostException, SocketTimeoutException
    @Override
    public Response login(final String instanceId,
                          final String username,
                          final String password,
                          final Integer site) throws IOException{
        // Credentials go in the JSON body, while the Bearer header carries the device instance id
        // rather than a user token.
        JsonObject payload = new JsonObject();
        payload.addProperty("username", username);
        payload.addProperty("password", password);
        // site is optional: null leaves the key out entirely, and any other value is sent as a
        // string, so 7 becomes "7".
        if (site != null) payload.addProperty("site", site.toString());

        RequestBody body = RequestBody.create(HttpHelper.JSON, payload.toString());

        Request request = new Request.Builder()
            .url(this.mUrl + "/mobile/user.login")
            .addHeader("Authorization", "Bearer " + instanceId)
            .post(body)
            .build();

        return this.mHttp.newCall(request).execute(); // blocking
    }

    // @throws UnknownHostException, SocketTimeoutException
    @Override
    public Response hubLogin(final String instanceId,
                             final String username,
                             final String password,
                             final String appCode) throws IOException{
        // Same body as login plus an appCode field that is always added, posted to the hub login
        // path instead.
        JsonObject payload = new JsonObject();
        payload.addProperty("username", username);
        payload.addProperty("password", password);
        payload.addProperty("appCode", appCode);

        RequestBody body = RequestBody.create(HttpHelper.JSON, payload.toString());

        Request request = new Request.Builder()
            .url(this.mUrl + "/mobile/user.hub.login")
            .addHeader("Authorization", "Bearer " + instanceId)
            .post(body)
            .build();

        return this.mHttp.newCall(request).execute(); // blocking
    }

    // @throws UnknownHostException, SocketTimeoutException
    @Override
    public Response registerUser(final String instanceId, final String userGuid) throws IOException{
        // The user guid is sent as id in the body, while the header still identifies the device.
        JsonObject payload = new JsonObject();
        payload.addProperty("id", userGuid);

        RequestBody body = RequestBody.create(HttpHelper.JSON, payload.toString());

        Request request = new Request.Builder()
            .url(this.mUrl + "/mobile/user.register")
            .addHeader("Authorization", "Bearer " + instanceId)
            .post(body)
            .build();

        return this.mHttp.newCall(request).execute(); // blocking
    }

    // @throws UnknownHostException, SocketTimeoutException
    @Override
    public Response deregisterUser(final String instanceId, final String userGuid) throws IOException{
        // Same body as registerUser; only the deregister path differs.
        JsonObject payload = new JsonObject();
        payload.addProperty("id", userGuid);

        RequestBody body = RequestBody.create(HttpHelper.JSON, payload.toString());

        Request request = new Request.Builder()
            .url(this.mUrl + "/mobile/user.deregister")
            .addHeader("Authorization", "Bearer " + instanceId)
            .post(body)
            .build();

        return this.mHttp.newCall(request).execute(); // blocking
    }

    // @throws UnknownHostException, SocketTimeoutException
    @Override
    public Response getUserInfo(final String instanceId,
                                final String userGuid,
                                final String jwt,
                                boolean  includeHub)
    throws IOException {
        // Both the user guid and the user's jwt travel in the body, while includeHub goes in the
        // query string.
        JsonObject payload = new JsonObject();
        payload.addProperty("id", userGuid);
        payload.addProperty("jwt", jwt);

        RequestBody body = RequestBody.create(HttpHelper.JSON, payload.toString());

        // A boolean concatenates as true or false, so includeHub set to true yields a URL ending
        // in user.info?includeHub=true.
        Request request = new Request.Builder()
            .url(this.mUrl + "/mobile/user.info?includeHub=" + includeHub)
            .addHeader("Authorization", "Bearer " + instanceId)
            .post(body)
            .build();

        return this.mHttp.newCall(request).execute(); // blocking
    }

    // @throws UnknownHostException, SocketTimeoutException
    @Override
    public Response getDashboardSummary(final String instanceId,
                                        final String jwt,
                                        boolean  includeHub,
                                        String afterDate)
    throws IOException {
        // Only the jwt goes in the body; both filters ride in the query string.
        JsonObject payload = new JsonObject();
        payload.addProperty("jwt", jwt);

        RequestBody body = RequestBody.create(HttpHelper.JSON, payload.toString());

        // afterDate is concatenated into the query as given, and Java turns a null into the text
        // null, producing for example ...includeHub=false&afterDate=null.
        Request request = new Request.Builder()
            .url(this.mUrl + "/mobile/dashboard.summary?includeHub=" + includeHub + "&afterDate=" + afterDate)
            .addHeader("Authorization", "Bearer " + instanceId)
            .post(body)
            .build();

        return this.mHttp.newCall(request).execute(); // blocking
    }

    // @throws UnknownHostException, SocketTimeoutException
    @Override
    public Response sendRpcSuccess(String instanceId, RpcResponseSuccess resp) throws IOException {
        // Gson serializes the whole RpcResponseSuccess object as the request body, so the JSON
        // shape follows that class's fields.
        final RequestBody body = RequestBody.create(HttpHelper.JSON, this.mGson.toJson(resp));

        final Request request = new Request.Builder()
            .url(this.mUrl + "/mobile/task.success")
            .addHeader("Authorization", "Bearer " + instanceId)
            .post(body)
            .build();

        return this.mHttp.newCall(request).execute(); // blocking
    }

    // @throws UnknownHostException, SocketTimeoutException
    @Override
    public Response sendRpcError(String instanceId, RpcResponseError resp) throws IOException {
        // Same as sendRpcSuccess, but it serializes the error object and posts to the task error
        // path.
        final RequestBody body = RequestBody.create(HttpHelper.JSON, this.mGson.toJson(resp));

        final Request request = new Request.Builder()
            .url(this.mUrl + "/mobile/task.error")
            .addHeader("Authorization", "Bearer " + instanceId)
            .post(body)
            .build();

        return this.mHttp.newCall(request).execute(); // blocking
    }

}
