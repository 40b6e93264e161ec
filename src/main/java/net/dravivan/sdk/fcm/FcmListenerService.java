/*
 * Turns incoming Firebase data messages into a system notification. onMessageReceived splits the
 * "message" field into a title and a body. Only when that yields exactly two parts does it pass
 * them, with the "opt" and "u" fields, to startNotification. startNotification picks the activity
 * to open and a small icon, stores the push id through Preference, maps opt to notification
 * defaults, creates a channel on Android O and later, and posts the notification. cnvIconId
 * resolves an icon name to a resource id.
 */
package net.dravivan.sdk.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import net.dravivan.sdk.Preference;

public class FcmListenerService extends FirebaseMessagingService {

    /**
     * Fixed id, so each notify call replaces the notification this service posted before instead
     * of adding another.
     */
    private static final int NOTIFICATION_ID = 3358;

    /**
     * A constant request code with FLAG_UPDATE_CURRENT makes every push reuse one PendingIntent,
     * updated in place.
     */
    private static final int PENDING_INTENT_REQUEST_CODE = 5475;

    private static final String _NOTIFICATION_CHANNEL_ID = "itemstore_channel";
    private static final String _NOTIFICATION_CHANNEL_NAME = "プッシュ通知";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        String[] msg;
        String payload = remoteMessage.getData().get("message");

        // payload is "<title>%title%<message>"
        if(TextUtils.isEmpty(payload)){
	        msg = null;
        } else {
        	msg = payload.split("%title%");
        }
        // Example: "Sale%title%Half price" gives title "Sale" and body "Half price". A body
        // holding a second %title%, or an empty body ("Sale%title%", whose trailing empty part
        // split drops), fails the length check, and the message is ignored.
        if((msg != null) && (msg.length == 2)) {
            String title = msg[0];
            String message = msg[1];
            String opt = remoteMessage.getData().get("opt");
            String pushId = remoteMessage.getData().get("u");

            startNotification(
                    getApplicationContext(),
                    title,
                    message,
                    opt,
                    pushId
            );
        }
    }

    private void startNotification(Context context, String title, String message, String opt, String id) {
        NotificationManager notificationManager;
        PendingIntent pendingIntent;
        Class c = null;
        int smallicon = 0;
        int smallicon_color = 0;
        int settings;

        try{
            // An unset or unknown class leaves c null, so the app's MainActivity is tried.
            String action = Preference.getGCMActivity(context);
            try {
                c = Class.forName(action);
            } catch (Exception e) {}

            if(c == null) {
                // If this class is missing too, the outer catch resets c and smallicon, so the
                // method only logs.
                c = Class.forName(context.getPackageName() + ".MainActivity");
            }

            // A failure here is logged but keeps c, so an unresolved icon is reported separately
            // below.
            try {
                    ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
                    // Missing meta-data leaves 0, which falls through to the launcher-icon
                    // lookups below.
                    if (ai.metaData != null) {
                        smallicon = ai.metaData.getInt("com.google.firebase.messaging.default_notification_icon");
                        smallicon_color = ai.metaData.getInt("com.google.firebase.messaging.default_notification_color");
                    }
                    
                    if (smallicon == 0){
                        smallicon = cnvIconId(context, "ic_launcher");
                    }
                    if (smallicon == 0){
                        smallicon = cnvIconId(context,"app_icon");
                    }
            } catch (Exception e){
                Log.e(this.getClass().getName(), "package can not be found");
            }

        } catch(Exception e) {
            c = null;
            smallicon = 0;
        }

        // If either the activity or the icon is missing, nothing is posted and only an error is
        // logged.
        if(c == null) {
            Log.e("appC", "push not found activity");

        } else if(smallicon == 0) {
            Log.e("appC", "push not found icon");

        } else {
            Intent intent = new Intent(this, c);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The push id goes to Preference rather than into the intent as an extra.
            Preference.setPushParam(context, id);
            pendingIntent = PendingIntent.getActivity(this, PENDING_INTENT_REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            String [] rule = null;
            settings = 0;

            // opt is "sound,vibrate,lights", each "1" to enable
            if(TextUtils.isEmpty(opt)){
	            rule = null;
            } else {
            	rule = opt.split(",");
            }

            // Example: "1,0,1" gives DEFAULT_SOUND | DEFAULT_LIGHTS, and "0,0,0" gives no
            // defaults. A missing opt, or one without exactly three fields such as "1,0", falls
            // back to DEFAULT_ALL. Any value other than exactly "1" counts as off.
            if((rule != null) && (rule.length == 3)){
                if(rule[0].equals("1")) {
                    settings |= Notification.DEFAULT_SOUND;
                }
                if(rule[1].equals("1")) {
                    settings |= Notification.DEFAULT_VIBRATE;
                }
                if(rule[2].equals("1")) {
                    settings |= Notification.DEFAULT_LIGHTS;
                }
            } else {
                settings = Notification.DEFAULT_ALL;
            }

            // Only API 16 and later post anything; on older versions the method ends after storing
            // the push id.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                Notification.Builder builder;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    String notificationChannelId;

                    // The channel id and name come from Preference, and the constants above are
                    // used when either is empty.
                    notificationChannelId = Preference.getNotificationChannelId(context);

                    if(TextUtils.isEmpty(notificationChannelId)) {
                        notificationChannelId = _NOTIFICATION_CHANNEL_ID;
                    }

                    String notificationChannelName;

                    notificationChannelName = Preference.getNotificationChannelName(context);

                    if(TextUtils.isEmpty(notificationChannelName)) {
                        notificationChannelName = _NOTIFICATION_CHANNEL_NAME;
                    }

                    NotificationChannel notificationChannel = new NotificationChannel(
                        notificationChannelId,
                        notificationChannelName,
                        NotificationManager.IMPORTANCE_HIGH
                    );
                    notificationChannel.enableLights(false);
                    notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

                    // This runs for every notification. For an id that already exists, Android
                    // keeps the user's settings for that channel.
                    notificationManager.createNotificationChannel(notificationChannel);
                    builder = new Notification.Builder(this, notificationChannelId);
                } else {
                    builder = new Notification.Builder(this);
                }

                builder.setWhen(System.currentTimeMillis())
                        .setContentIntent(pendingIntent)
                        .setSmallIcon(smallicon)
                        .setTicker(title)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setDefaults(settings)
                        .setAutoCancel(true);

                // smallicon_color is a color resource id from meta-data, resolved here to a color
                // value. setColor exists only from Lollipop on.
                if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) && (smallicon_color != 0)) {
                    builder.setColor(ContextCompat.getColor(context, smallicon_color));
                }

                notificationManager.notify(NOTIFICATION_ID, builder.build());
            }
        }
    }

    /**
     * Looks up pIconName first as a drawable and then as a mipmap in the app's package, and
     * returns 0 when neither exists. Example: an icon only under mipmap gets 0 from the drawable
     * lookup, then its mipmap id.
     */
    public static int cnvIconId(Context context, String pIconName){
        int iconId = 0;
        
        try {
            iconId = context.getResources().getIdentifier(pIconName, "drawable", context.getPackageName());
        } catch (Exception e){}
        if (iconId == 0){
            try {
                iconId = context.getResources().getIdentifier(pIconName, "mipmap", context.getPackageName());
            } catch (Exception e){}
        }

        return iconId;
    }

}
