// Stand-in for Google's Firebase instance id service, which cannot be had here: it hands this
// install one token, made on the first call and the same on later ones.
package com.google.firebase.iid;

import java.io.IOException;
import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private final String mToken = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /**
     * Both arguments are ignored and nothing is fetched or thrown. Firebase's call blocks and asks
     * its server for a token for that sender and scope.
     */
    public String getToken(String senderId, String scope) throws IOException {
        return mToken;
    }
}
