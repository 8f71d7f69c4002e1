// Stand-in for Google's Firebase push service, which cannot be had here: a plain Service whose
// onMessageReceived the app overrides; the phone stand-in and the tests deliver the messages.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Nothing here receives pushes. Firebase's service takes each incoming message and calls
 * onMessageReceived itself; here only direct calls reach it.
 */
public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
