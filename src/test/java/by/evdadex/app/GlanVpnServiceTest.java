/*
 * Drives the VPN service under Robolectric through onStartCommand, onRevoke and buildNotification,
 * and checks the shared tunnelState, the foreground notification, the descriptor the tunnel runs
 * on and whether the Xray core still runs. setUp resets the static tunnelState to IDLE before
 * building a fresh service, so no test inherits an earlier status. The connect job runs on another
 * thread, so tests poll with await until its visible result appears, while STOP and revoke are
 * checked at once.
 */
package by.evdadex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.util.function.BooleanSupplier;

import libXray.LibXray;

import org.amnezia.awg.hevtunnel.TProxyService;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.android.controller.ServiceController;

import unnamed.LaunchedJob;
import unnamed.TunnelStatus;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GlanVpnServiceTest.HostTun.class)
public final class GlanVpnServiceTest {
    /**
     * Probes whether a core runs: the answer holds "success":true only when one was running, and
     * that call also stops it, so the next test's runXray is not refused as already running.
     */
    private static final String STOP_XRAY = "{\"apiVersion\":3,\"method\":\"stopXray\",\"payload\":{}}";

    /** The host's part of a tun: establish() gives a descriptor on a temporary file. */
    @Implements(VpnService.Builder.class)
    public static final class HostTun {
        @Implementation
        protected ParcelFileDescriptor establish() throws Exception {
            // A real descriptor lets the connect job get past its null check and lets
            // assertTornDown see it closed afterwards.
            File file = File.createTempFile("tun", null);
            file.deleteOnExit();
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE);
        }
    }

    /** Records the text given to the builder, which the platform itself cuts further to 1024. */
    @Implements(Notification.Builder.class)
    public static final class TextRecorder {
        /**
         * Static, so it keeps only the last text; each test reads it right after a single
         * buildNotification call.
         */
        static CharSequence given;

        @RealObject
        private Notification.Builder builder;

        /**
         * Returning the real builder keeps the chained builder calls working.
         */
        @Implementation
        protected Notification.Builder setContentText(CharSequence text) {
            given = text;
            return builder;
        }
    }

    private ServiceController<GlanVpnService> controller;
    private GlanVpnService service;

    @Before
    public void setUp() {
        GlanVpnService.tunnelState.updateState(null, TunnelStatus.IDLE);
        controller = Robolectric.buildService(GlanVpnService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    /**
     * Flags 0 and start id 1; the return value is the start mode the service picks.
     */
    private int send(String action, String config) {
        return service.onStartCommand(new Intent(action).putExtra("config", config), 0, 1);
    }

    /**
     * Polls every 10 ms for up to 500 rounds, about five seconds, then asserts, so a job that
     * never finishes fails the test instead of hanging it.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private String postedText() {
        Notification posted = shadowOf(service.getSystemService(NotificationManager.class)).getNotification(1001);
        // Null until anything is posted under id 1001, which keeps await polling.
        return posted == null ? null : posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private ParcelFileDescriptor connect() throws InterruptedException {
        // One freedom outbound is enough for runXray to accept the configuration; "Подключено" is
        // posted only after CONNECTED is published and tunInterface is set.
        send("by.evdadex.app.action.START", "{\"outbounds\":[{\"protocol\":\"freedom\"}]}");
        await(() -> "Подключено".equals(postedText()));
        return service.tunInterface;
    }

    @Test
    public void startShowsTheNotificationThenConnects() throws Exception {
        ParcelFileDescriptor tun = connect();
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertEquals("Lumora", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(MainActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(1, shown.actions.length);
        assertEquals("by.evdadex.app.action.STOP", shadowOf(shown.actions[0].actionIntent).getSavedIntent().getAction());
        assertEquals(TunnelStatus.CONNECTED, GlanVpnService.tunnelState.getValue());
        assertEquals(tun.getFd(), TProxyService.runningFd());
        assertTrue(LibXray.invoke(STOP_XRAY).contains("\"success\":true"));
    }

    @Test
    public void startWithAnEmptyConfigEndsInError() throws Exception {
        // An empty string is not JSON, so the job fails at once, publishes ERROR, leaves the
        // foreground and stops itself.
        send("by.evdadex.app.action.START", "");
        await(() -> shadowOf(service).isStoppedBySelf());
        assertEquals(TunnelStatus.ERROR, GlanVpnService.tunnelState.getValue());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(-1, TProxyService.runningFd());
        assertTrue(LibXray.invoke(STOP_XRAY).contains("\"success\":false"));
    }

    /**
     * Called right after STOP or onRevoke with no await, so teardown must be complete when those
     * calls return.
     */
    private void assertTornDown(ParcelFileDescriptor tun) {
        assertEquals(TunnelStatus.IDLE, GlanVpnService.tunnelState.getValue());
        assertEquals(-1, TProxyService.runningFd());
        assertTrue(LibXray.invoke(STOP_XRAY).contains("\"success\":false"));
        assertNull(service.tunInterface);
        assertFalse(tun.getFileDescriptor().valid());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void stopTearsTheTunnelDown() throws Exception {
        ParcelFileDescriptor tun = connect();
        send("by.evdadex.app.action.STOP", null);
        assertTornDown(tun);
    }

    @Test
    public void revokeTearsTheTunnelDown() throws Exception {
        ParcelFileDescriptor tun = connect();
        service.onRevoke();
        assertTornDown(tun);
    }

    @Test
    @Config(shadows = TextRecorder.class)
    public void longStatusTextIsCutTo5120() {
        // 6000 characters go in; the builder must receive the first 5120.
        service.buildNotification("x".repeat(6000));
        assertEquals(5120, TextRecorder.given.length());
    }

    @Test
    public void unknownOrMissingActionStartsNothingAndIsNotSticky() {
        // Neither an unknown action nor a null intent launches a job or shows a notification.
        assertEquals(Service.START_NOT_STICKY, send("by.evdadex.app.action.RESTART", "{}"));
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(null, 0, 1));
        assertNull(service.xrayJob);
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void secondStartCancelsTheFirstJob() throws Exception {
        send("by.evdadex.app.action.START", "");
        LaunchedJob first = service.xrayJob;
        send("by.evdadex.app.action.START", "");
        assertTrue(first.isCancelled());
        assertFalse(service.xrayJob.isCancelled());
        // Waits for the service to stop itself, so no job is still running when tearDown destroys
        // it.
        await(() -> shadowOf(service).isStoppedBySelf());
    }
}
