/*
 * Drives MainActivity under Robolectric: connect asks for VPN permission with request code 1001
 * unless it is already held, and a grant starts the service with the START action and the typed
 * config; disconnect sends STOP; the status text follows tunnelState on the main looper until the
 * activity is destroyed. setUp resets the static tunnelState to IDLE and types CONFIG into the
 * config field.
 */
package by.evdadex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

import unnamed.TunnelStatus;

@RunWith(RobolectricTestRunner.class)
public final class MainActivityTest {
    private static final String CONFIG = "{\"outbounds\":[]}";
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        GlanVpnService.tunnelState.updateState(null, TunnelStatus.IDLE);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        ((EditText) activity.findViewById(R.id.config)).setText(CONFIG);
    }

    private Intent nextService() {
        return shadowOf(activity.getApplication()).getNextStartedService();
    }

    @Test
    public void connectAsksForPermissionAndAGrantStarts() {
        activity.findViewById(R.id.connect).performClick();
        // With no prepare result set, the click opens the permission screen instead of starting
        // the service.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1001, request.requestCode);
        assertNull(nextService());
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        Intent start = nextService();
        assertEquals("by.evdadex.app.action.START", start.getAction());
        assertEquals(CONFIG, start.getStringExtra("config"));
    }

    @Test
    public void refusalStartsNothingAndClearsTheCallback() {
        activity.findViewById(R.id.connect).performClick();
        // A refusal must drop the callback, so a later OK with the same code starts nothing.
        activity.onActivityResult(1001, Activity.RESULT_CANCELED, null);
        assertNull(activity.permissionCallback);
        activity.onActivityResult(1001, Activity.RESULT_OK, null);
        assertNull(nextService());
    }

    @Test
    public void connectWithPermissionStartsAtOnce() {
        // A null prepare result means permission is already held, so the click starts the service
        // directly.
        ShadowVpnService.setPrepareResult(null);
        activity.findViewById(R.id.connect).performClick();
        assertEquals("by.evdadex.app.action.START", nextService().getAction());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void disconnectSendsStop() {
        activity.findViewById(R.id.disconnect).performClick();
        assertEquals("by.evdadex.app.action.STOP", nextService().getAction());
    }

    @Test
    public void statusFollowsTheTunnelUntilDestroyed() {
        TextView status = activity.findViewById(R.id.status);
        assertEquals("Отключено", status.getText().toString());
        GlanVpnService.tunnelState.updateState(null, TunnelStatus.CONNECTED);
        // Status updates are posted to the main looper; idling runs the queued deliveries.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Подключено", status.getText().toString());
        // Destroying the activity cancels its follower, so the later ERROR never reaches the text
        // and it stays "Подключено".
        controller.destroy();
        GlanVpnService.tunnelState.updateState(null, TunnelStatus.ERROR);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Подключено", status.getText().toString());
    }
}
