/*
 * Driven by setVoiceKeepAlive in MainActivity. Each start command makes sure the channel exists,
 * rebuilds the ongoing notification from the optional label, promotes the service to the
 * foreground and takes a partial wake lock. Destruction releases the lock and removes the
 * notification. The wake-lock field is the only state carried between starts and onDestroy.
 */
package com.selnelix.moto;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

/**
 * 前台服务：语音通话期间保持进程存活与 CPU 唤醒，锁屏或后台时仍保持语音连通。
 */
public class VoiceKeepAliveService extends Service {
    /**
     * Shared by ensureChannel and the notification builder; the two must match for the
     * notification to post.
     */
    private static final String CHANNEL_ID = "blip_voice_keepalive";
    /**
     * A fixed ID, so repeated starts replace the same notification instead of adding new ones.
     */
    private static final int NOTIFICATION_ID = 202612;
    /**
     * Intent extra key that MainActivity fills with the notification title label.
     */
    public static final String EXTRA_LABEL = "voice_label";
    /**
     * Set while a lock is held and reset to null on release.
     */
    private PowerManager.WakeLock wakeLock;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is controlled only through start and stop.
        return null;
    }

    /**
     * Runs on every start; creating a channel whose ID already exists adds no duplicate. Low
     * importance keeps the ongoing notification silent.
     */
    private void ensureChannel() {
        NotificationChannel channel = new NotificationChannel(
            CHANNEL_ID,
            "破风车队语音保活",
            NotificationManager.IMPORTANCE_LOW
        );
        channel.setDescription("骑行锁屏或后台期间保持自由麦与蓝牙耳机对讲连通");
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm != null) nm.createNotificationChannel(channel);
    }

    private Notification buildNotification(String label) {
        Intent openIntent = new Intent(this, MainActivity.class);
        // Tapping the notification brings back the existing activity instead of stacking a new
        // instance.
        openIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(
            this,
            0,
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // A null or blank label falls back to the default title; otherwise the label is trimmed,
        // so "  Team A " becomes "Team A".
        String title = (label == null || label.trim().isEmpty()) ? "破风 · 自由麦通话中" : label.trim();
        return new NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(title)
            .setContentText("锁屏或放口袋仍可保持语音与车队提醒连通")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setContentIntent(pendingIntent)
            .build();
    }

    private void acquireWakeLock() {
        // Repeated starts keep the single lock already held instead of creating another.
        if (wakeLock != null && wakeLock.isHeld()) return;
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        if (pm == null) return;
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Blip:VoiceWakeLock");
        // Not reference-counted, so the one release call frees it fully. It is acquired without a
        // timeout and stays held until released.
        wakeLock.setReferenceCounted(false);
        wakeLock.acquire();
    }

    private void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            try { wakeLock.release(); } catch (RuntimeException ignored) {}
        }
        wakeLock = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ensureChannel();
        // After a sticky restart the intent can be null, which leads to the default title.
        String label = intent != null ? intent.getStringExtra(EXTRA_LABEL) : null;
        Notification notification = buildNotification(label);

        // Android 11 and later declare the microphone type, which background audio capture needs;
        // older versions use the untyped call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
        acquireWakeLock();
        // Asks the system to recreate the service after it is killed, which re-enters this method
        // with a null intent.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Releases the CPU lock first, then removes the foreground notification.
        releaseWakeLock();
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }
}
