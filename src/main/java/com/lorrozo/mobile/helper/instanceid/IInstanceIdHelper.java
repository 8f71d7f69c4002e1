package com.lorrozo.mobile.helper.instanceid;

import java.io.IOException;

/**
 * Lets callers swap the token source, for example to stub it out in tests.
 */
public interface IInstanceIdHelper
{
    /**
     * Returns the unique instance ID token for this device.
     * @return The unique instance ID token of this device for our application.
     * @throws IOException if there was an error getting the instance id.
     */
    public String getInstanceId() throws IOException;
}
