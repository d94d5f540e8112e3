/*
 * Holds the notification channel id and creates that high-importance channel at launch, returning
 * early on Android versions before 8.0 or when no NotificationManager is available.
 */
package co.fenlario.people;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

public class FenlaRioMessagingService {
    /**
     * Package-visible so the tests can look the channel up by this same id.
     */
    static final String CHANNEL_ID = "fenlario_people";

    // Notification channels exist from API 26; creating one that already exists only updates it.
    public static void ensureNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return;
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Workplace Hub", NotificationManager.IMPORTANCE_HIGH));
    }
}
