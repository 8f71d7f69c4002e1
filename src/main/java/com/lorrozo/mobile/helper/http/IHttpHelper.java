/*
 * Contract for the app's backend calls, implemented by HttpHelper over the network and by
 * LocalHttpHelper with replies built in memory. Every method takes the device instance id first,
 * returns an OkHttp Response and declares IOException. Callers must therefore handle that
 * exception even when the implementation never throws.
 */
package com.lorrozo.mobile.helper.http;

import com.lorrozo.mobile.rpc.RpcResponseError;
import com.lorrozo.mobile.rpc.RpcResponseSuccess;

import java.io.IOException;

import okhttp3.Response;

public interface IHttpHelper {

    public Response registerDevice(final String instanceId) throws IOException;

    public Response deregisterDevice(final String instanceId) throws IOException;

    /**
     * site may be null, in which case both implementations leave it out of the request body.
     */
    public Response login(final String instanceId,
                          final String username,
                          final String password,
                          final Integer site) throws IOException;

    /** logs in to HUB (not site) */
    public Response hubLogin(final String instanceId,
                             final String username,
                             final String password,
                             final String appCode) throws IOException;

    public Response registerUser(final String instanceId, final String userGuid) throws IOException;

    public Response deregisterUser(final String instanceId, final String userGuid) throws IOException;

    public Response getUserInfo(final String instanceId,
                                final String userGuid,
                                final String jwt,
                                boolean  includeHub)
    throws IOException;

    /**
     * afterDate is concatenated into the query string in both implementations, so a null reaches
     * the URL as the text null.
     */
    public Response getDashboardSummary(final String instanceId,
                                        final String jwt,
                                        boolean  includeHub,
                                        final String afterDate)
            throws IOException;

    public Response sendRpcSuccess(final String instanceId, final RpcResponseSuccess resp) throws IOException;

    public Response sendRpcError(final String instanceId, final RpcResponseError resp) throws IOException;
}
