/*
 * Runs the app's Firebase messaging and token services under Robolectric and checks the
 * notification they post and the token they register. Each service is found by resolving its
 * Firebase action within the package, not by naming its class. setUp installs the meta-data bundle
 * with a notification icon and colour and picks an activity for pushes to open. push() delivers a
 * data message and reads back the notification posted under id 3358, so a null result means
 * nothing was posted. Token registration is checked against a local HTTP server.
 */
package net.dravivan.sdk.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import net.dravivan.sdk.Preference;
import net.dravivan.server.PushServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = context.getSystemService(NotificationManager.class);
    /**
     * The package's ApplicationInfo holds this same bundle, so a test that puts into it or clears
     * it changes what the services read.
     */
    private final Bundle metaData = new Bundle();

    @Before
    public void setUp() {
        // Swaps the manifest meta-data for the field's bundle, so later changes to metaData reach
        // the services.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).applicationInfo.metaData = metaData;
        metaData.putInt("com.google.firebase.messaging.default_notification_icon", android.R.drawable.ic_dialog_info);
        metaData.putInt("com.google.firebase.messaging.default_notification_color", android.R.color.holo_red_dark);
        // A class that always loads, so a push opens it unless a test chooses another.
        Preference.setGCMActivity(context, "android.app.Activity");
    }

    /** Builds the service that Android finds in the package for the action. */
    private Service service(String action) throws Exception {
        Intent intent = new Intent(action).setPackage(context.getPackageName());
        // resolveService gives null, and this line throws, if no service in the package handles
        // the action.
        String name = context.getPackageManager().resolveService(intent, 0).serviceInfo.name;
        return Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get();
    }

    private Notification push(String message, String opt) throws Exception {
        Map<String, String> data = new HashMap<>();
        data.put("message", message);
        data.put("opt", opt);
        data.put("u", "push-42");
        ((FirebaseMessagingService) service("com.google.firebase.MESSAGING_EVENT")).onMessageReceived(new RemoteMessage(data));
        // Null when the service posted nothing under this id.
        return shadowOf(manager).getNotification(3358);
    }

    @Test
    public void pushPostsNotificationThatOpensChosenActivity() throws Exception {
        // "Sale%title%Half price" splits on %title% into the title and the text. In opt "1,0,1"
        // the middle flag is off, so vibration is left out and only sound and lights remain.
        Notification n = push("Sale%title%Half price", "1,0,1");

        assertEquals("Sale", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Half price", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS, n.defaults);
        // No channel was set through Preference, so the default channel id and name are used.
        assertEquals("itemstore_channel", n.getChannelId());
        assertEquals("プッシュ通知", manager.getNotificationChannel("itemstore_channel").getName());
        assertEquals(context.getColor(android.R.color.holo_red_dark), n.color);
        assertEquals("android.app.Activity", shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("push-42", Preference.getPushParam(context));
    }

    @Test
    public void invalidPushPostsNothing() throws Exception {
        // A message with three parts around %title%, and a null message, each post nothing.
        assertNull(push("a%title%b%title%c", "1,1,1"));
        assertNull(push(null, "1,1,1"));

        // Without the icon meta-data, even a well-formed message posts nothing.
        metaData.clear();
        assertNull(push("Sale%title%Half price", "1,1,1"));

        // No meta-data at all is a missing icon too, not a missing package.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).applicationInfo.metaData = null;
        assertNull(push("Sale%title%Half price", "1,1,1"));
        // These rejections leave no log under the service's class name.
        assertTrue(ShadowLog.getLogsForTag(FcmListenerService.class.getName()).isEmpty());
    }

    @Test
    public void unknownActivityFallsBackToAppMainActivity() throws Exception {
        Preference.setGCMActivity(context, "net.dravivan.NoSuchActivity");
        // A chosen activity that can't be found falls back to the app's main activity.
        assertEquals("net.dravivan.sdk.MainActivity", shadowOf(push("Sale%title%Half price", "1,1,1").contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void optNotInThreePartsGivesDefaultAll() throws Exception {
        // "1,0," does not count as three flags, so DEFAULT_ALL is used rather than sound alone.
        assertEquals(Notification.DEFAULT_ALL, push("Sale%title%Half price", "1,0,").defaults);
    }

    @Test
    public void channelSetThroughPreferenceIsUsed() throws Exception {
        Preference.setNotificationChannelId(context, "sales");
        Preference.setNotificationChannelName(context, "Sales");

        // A null opt is accepted; only the channel is checked here.
        assertEquals("sales", push("Sale%title%Half price", null).getChannelId());
        assertEquals("Sales", manager.getNotificationChannel("sales").getName());
    }

    @Test
    public void tokenRefreshRegistersTokenWithPushServer() throws Exception {
        // Port 0 lets the system pick a free port, which getUrl then reports.
        PushServer server = new PushServer(0);
        try {
            // This must be in place before the service runs, since registration reads the URL from
            // the meta-data.
            metaData.putString("net.dravivan.sdk.push_url", server.getUrl());
            ((FirebaseInstanceIdService) service("com.google.firebase.INSTANCE_ID_EVENT")).onTokenRefresh();

            // The server keeps tokens by package, so this shows the current token arrived under
            // the app's package name.
            assertEquals(FirebaseInstanceId.getInstance().getToken(), server.getToken(context.getPackageName()));
        } finally {
            // Frees the port even when an assertion fails.
            server.stop();
        }
    }
}
