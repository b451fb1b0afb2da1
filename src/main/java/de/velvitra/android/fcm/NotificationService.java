/*
 * Turns incoming push messages into system notifications about new faxes. The constructor
 * registers the notification channel. handleMessage drops any message that is not a "fax_new" for
 * an account known on this device. handleFax titles the notification with the sender's contact
 * name, or else the formatted or raw number, and adds the contact photo when there is one.
 * getBuilder supplies the shared styling and a tap intent that opens StartupActivity with the
 * account, object and type as extras.
 */
package de.velvitra.android.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.RemoteMessage;

import de.velvitra.android.R;
import de.velvitra.android.accounts.AccountsFacade;
import de.velvitra.android.ui.activities.StartupActivity;
import de.velvitra.android.ui.misc.Notifications;
import de.velvitra.android.util.ContactsFacade;
import de.velvitra.android.util.PhoneNumberFormatter;

import java.util.Map;
import java.util.UUID;

public class NotificationService {
    private static final String TAG = NotificationService.class.getName();

    private static final String CHANNEL_ID = "fax notification id";
    private static final String CHANNEL_NAME = "fax notification channel";

    private final Context context;
    private final NotificationManager notificationManager;
    private final PhoneNumberFormatter numberFormatter;
    private final ContactsFacade contacts;

    public NotificationService(Context context) {
        this.context = context;
        notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        numberFormatter = new PhoneNumberFormatter();
        contacts = new ContactsFacade(context);

        // Channels exist only from API 26, where a notification posted to a channel that does not
        // exist is not shown, so the channel is registered here before any notify call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel chan = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
            chan.enableLights(true);
            chan.setLightColor(Color.RED);
            chan.enableVibration(true);
            chan.setVibrationPattern(new long[]{1000, 2000});
            notificationManager.createNotificationChannel(chan);
        }
    }

    /**
     * Returns silently when the message is null, has no "owner", names an account not on this
     * device, has no "message" key, or has a kind other than "fax_new"; only then are "phone" and
     * "fax" read.
     */
    public void handleMessage(RemoteMessage rawMessage) {
        if (rawMessage == null)
            return;
        Log.d(TAG, "push : " + rawMessage.toString());

        Map<String, String> message = rawMessage.getData();
        Log.d(TAG, "data : " + message);

        if (!message.containsKey("owner"))
            return;

        // UUID.fromString throws IllegalArgumentException when the owner value is not UUID text,
        // so the caller sees that exception.
        UUID owner = UUID.fromString(message.get("owner"));
        AccountsFacade accounts = new AccountsFacade(context);
        if (!accounts.hasAccount(owner)) {
            Log.d(TAG, "Ignoring push notification (unknown owner)");
            return;
        }

        if (!message.containsKey("message"))
            return;

        if (!"fax_new".equals(message.get("message"))) {
            return;
        }

        handleFax(message.get("phone"), UUID.fromString(message.get("fax")), owner);
    }

    /**
     * The fax UUID becomes the request code of the tap intent, and "fax" becomes the object type
     * handed to the activity.
     */
    private void handleFax(String phone, UUID faxUuid, UUID accountUuid) {
        String text = context.getString(R.string.fax_notification);

        NotificationCompat.Builder builder = getBuilder(accountUuid, faxUuid, "fax")
                .setContentText(text);

        // A matching contact wins over the number, so a known sender is shown by name and only
        // unknown numbers go through the formatter.
        ContactsFacade.Contact contact = contacts.lookupNumber(phone);
        String who;
        if (contact != null) {
            who = contact.name;
            if (contact.hasPhoto)
                useContactPhoto(contact, builder);
        } else {
            // Unparsable numbers (a sender hiding its number) fall back to the raw value.
            String formatted = numberFormatter.formatNumber(phone);
            who = formatted != null ? formatted : phone;
        }
        // Title and ticker share the same sender string, so both show the contact name, the
        // formatted number or the raw value alike.
        builder.setContentTitle(who)
                .setTicker(context.getString(R.string.fax_notification_ticker, who));

        Log.d(TAG, "New fax received from " + who);
        notificationManager.notify(Notifications.newId(), builder.build());
    }

    /**
     * Scales the photo to the platform's large-icon size so it fits the notification; if scaling
     * yields null, the notification keeps only the small icon.
     */
    private void useContactPhoto(ContactsFacade.Contact contact, NotificationCompat.Builder builder) {
        Log.d(TAG, "useContactPhoto");

        Resources res = context.getResources();
        int width = (int)res.getDimension(android.R.dimen.notification_large_icon_width);
        int height = (int)res.getDimension(android.R.dimen.notification_large_icon_height);

        Bitmap photo = contact.getScaledPhoto(context.getContentResolver(), width, height);
        if (photo != null) {
            builder.setLargeIcon(photo);
        }
    }

    /**
     * Holds the settings common to every notification built here. The per-object part is the
     * intent: account, object UUID and type travel as extras to StartupActivity.
     */
    private NotificationCompat.Builder getBuilder(UUID account, UUID uuid, String objectType) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_fonial)
                .setAutoCancel(true)
                .setVibrate(new long[]{0, 200, 300, 200, 300, 500})
                .setLights(0xFF27A3E2, 600, 1200);
        // Priority governs how prominently the notification appears only before API 26; from then
        // on the channel's importance decides.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        }

        Intent intent = new Intent(context, StartupActivity.class);
        intent.putExtra("accountUUID", account);
        intent.putExtra("objectUUID", uuid);
        intent.putExtra("objectType", objectType);
        // Extras are not part of PendingIntent matching, so the object's own request code keeps each
        // notification's intent apart. FLAG_CANCEL_CURRENT only replaces one for the same object.
        builder.setContentIntent(PendingIntent.getActivity(context, uuid.hashCode(), intent, PendingIntent.FLAG_CANCEL_CURRENT));
        return builder;
    }
}
