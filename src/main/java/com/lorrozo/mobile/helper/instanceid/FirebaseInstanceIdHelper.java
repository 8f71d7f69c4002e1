package com.lorrozo.mobile.helper.instanceid;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;

/**
 * Fetches the token through the Firebase Instance ID API, which can block on the network.
 */
public class FirebaseInstanceIdHelper implements IInstanceIdHelper
{
    private static final String SENDERID = "YOUR_SENDER_ID";

    /**
     * Returns the unique instance ID token for this device.
     *
     * @return The unique instance ID token of this device for our application.
     * @throws java.io.IOException if there was an error getting the instance id.
     */

    @Override
    public String getInstanceId() throws IOException
    {
        // The sender ID and the "GCM" scope are passed as they are to Firebase; a failure surfaces
        // as an IOException.
        return FirebaseInstanceId.getInstance().getToken(SENDERID, "GCM" );
    }
}
