/*
 * Whenever Firebase refreshes the instance-ID token, registers the device again through Push,
 * passing the application context and the new token.
 */
package net.dravivan.sdk.fcm;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import net.dravivan.sdk.Push;

public class InstanceIdService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        String token = FirebaseInstanceId.getInstance().getToken();

        Push push = new Push();

        push.registerDevice(getApplicationContext(), token);
    }
}
