/*
 * Runs VoiceKeepAliveService under Robolectric and checks its lifecycle. Starting it with a label
 * puts it in the foreground with an ongoing notification on its channel, titled from the trimmed
 * label, and holds a wake lock. A second start command reuses that same lock, and destroy releases
 * it, leaves the foreground and clears the notifications. A blank label, or a start command with
 * no intent, gives the default title. start() creates the service and sends start id 1, and
 * title() reads the title of the last foreground notification.
 */
package com.selnelix.moto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.PowerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class VoiceKeepAliveServiceTest {
    private static ServiceController<VoiceKeepAliveService> start(String label) {
        Intent intent = new Intent().putExtra(VoiceKeepAliveService.EXTRA_LABEL, label);
        return Robolectric.buildService(VoiceKeepAliveService.class, intent).create().startCommand(0, 1);
    }

    private static String title(VoiceKeepAliveService service) {
        // Reads the most recent foreground notification, so after a later start command it shows
        // the newest title.
        return shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void foregroundWithOneWakeLockUntilDestroyed() {
        ServiceController<VoiceKeepAliveService> controller = start("  Team A ");
        VoiceKeepAliveService service = controller.get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("blip_voice_keepalive", notification.getChannelId());
        // The surrounding spaces of "  Team A " are trimmed to give "Team A".
        assertEquals("Team A", title(service));
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());

        controller.startCommand(0, 2);
        // The same lock is still the latest after start id 2, so a repeated command creates no
        // second lock.
        assertSame(lock, ShadowPowerManager.getLatestWakeLock());

        controller.destroy();
        assertFalse(lock.isHeld());
        assertTrue(shadowOf(service).isForegroundStopped());
        // No notification is left posted once the service is destroyed.
        assertTrue(shadowOf(service.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
    }

    @Test
    public void blankLabelOrRestartWithoutIntentGivesDefaultTitle() {
        // A label of only spaces counts as blank and falls back to the default title.
        VoiceKeepAliveService service = start("   ").get();
        assertEquals("破风 · 自由麦通话中", title(service));
        // A null intent, which Android passes when it restarts a service without redelivering its
        // intent, still gives the default title rather than failing.
        service.onStartCommand(null, 0, 2);
        assertEquals("破风 · 自由麦通话中", title(service));
    }
}
