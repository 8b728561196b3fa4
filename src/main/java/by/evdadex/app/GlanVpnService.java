/*
 * Runs the VPN as a foreground service that brings up and tears down a tunnel backed by the
 * LibXray core and the TProxyService proxy. START intents post an ongoing notification and launch
 * a ServiceCoroutine on an IO-bound scope, keeping its handle in xrayJob so a later START or STOP
 * can cancel it. STOP intents, onRevoke and onDestroy cancel that job, call stopTunnel and reset
 * the shared tunnelState to IDLE. The service also registers itself with LibXray so that sockets
 * the core opens are passed through protectFd to VpnService.protect.
 */
package by.evdadex.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Person;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Icon;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.ArraySet;
import android.util.Log;

import androidx.core.graphics.drawable.IconCompat;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;

import kotlin.Result;
import kotlin.Unit;

import libXray.DialerController;
import libXray.LibXray;

import org.amnezia.awg.hevtunnel.TProxyService;
import org.json.JSONObject;

import unnamed.CancellableTask;
import unnamed.Coroutines;
import unnamed.Failures;
import unnamed.ForegroundCompat;
import unnamed.IconApi30;
import unnamed.IoDispatcherHolder;
import unnamed.LaunchedJob;
import unnamed.NotificationAction;
import unnamed.NotificationApi28;
import unnamed.NotificationApi29;
import unnamed.NotificationApi31;
import unnamed.NotificationApi36;
import unnamed.RootJob;
import unnamed.ServiceCoroutine;
import unnamed.StateCell;
import unnamed.TaskScope;
import unnamed.TunnelStatus;

public final class GlanVpnService extends VpnService implements DialerController {
    /**
     * Static, so every instance and any reader outside the service see the same status; every
     * teardown path writes IDLE here.
     */
    public static final StateCell tunnelState = new StateCell(TunnelStatus.IDLE);
    /**
     * Another name for the same StateCell object, so updates through either field are seen through
     * both.
     */
    public static final StateCell tunnelStateHolder = tunnelState;
    /**
     * The tun descriptor; stopTunnel closes it when it is non-null and then always sets it to
     * null.
     */
    public ParcelFileDescriptor tunInterface;
    /**
     * Handle of the coroutine launched for the latest START; it is replaced on each START and
     * cancelled on STOP, onRevoke and a new START.
     */
    public LaunchedJob xrayJob;
    /**
     * Coroutine scope with its own root job on the IO dispatcher; onDestroy cancels it, which also
     * ends any job still running in it.
     */
    public final TaskScope scope;

    public GlanVpnService() {
        RootJob rootJob = new RootJob();
        scope = Coroutines.scopeOf(Coroutines.plus(rootJob, IoDispatcherHolder.DISPATCHER));
    }

    /**
     * Tears the tunnel down in four independent steps, each in its own try, so an exception in one
     * is caught and dropped and the later steps still run; callers get no error back.
     */
    public final void stopTunnel() {
        try {
            // Stops the proxy first, then the Xray core, then resets DNS, and only then closes the
            // tun descriptor.
            TProxyService.TProxyStopService();
            Result.constructor_impl(Unit.INSTANCE);
        } catch (Throwable error) {
            Result.constructor_impl(new Result.Failure(error));
        }
        try {
            JSONObject payload = new JSONObject();
            // Builds the request the core expects, for example
            // {"apiVersion":3,"method":"stopXray","payload":{}}, and parses the reply from
            // LibXray.invoke as JSON.
            String request = new JSONObject().put("apiVersion", 3).put("method", "stopXray").put("payload", payload).toString();
            JSONObject response = new JSONObject(LibXray.invoke(request));
            if (response.optBoolean("success")) {
                Result.constructor_impl(response);
            } else {
                // A reply without success=true becomes an exception carrying the reply's error
                // text or a fallback message; the catch below swallows it.
                throw new IllegalStateException(response.optString("error", "ошибка ядра"));
            }
        } catch (Throwable error) {
            Result.constructor_impl(new Result.Failure(error));
        }
        try {
            LibXray.resetDNS();
            Result.constructor_impl(Unit.INSTANCE);
        } catch (Throwable error) {
            Result.constructor_impl(new Result.Failure(error));
        }
        try {
            ParcelFileDescriptor parcelFileDescriptor = this.tunInterface;
            Unit closed = null;
            if (parcelFileDescriptor != null) {
                parcelFileDescriptor.close();
                closed = Unit.INSTANCE;
            }
            Result.constructor_impl(closed);
        } catch (Throwable error) {
            Result.constructor_impl(new Result.Failure(error));
        }
        // Cleared even when close() threw, so a repeated stopTunnel never tries to close the same
        // descriptor again.
        this.tunInterface = null;
    }

    /**
     * Builds the foreground notification: the title is fixed, the given text is the content,
     * tapping it opens MainActivity, and one action sends the STOP action back to this service.
     */
    public final Notification buildNotification(String text) {
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // Because of FLAG_UPDATE_CURRENT, building the notification again updates an existing
        // matching PendingIntent instead of creating a second one.
        PendingIntent stopIntent = PendingIntent.getService(this, 1,
                new Intent(this, GlanVpnService.class).setAction("by.evdadex.app.action.STOP"),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        ArrayList<NotificationAction> actions = new ArrayList<>();
        ArrayList<Person> persons = new ArrayList<>();
        ArrayList<NotificationAction> invisibleActions = new ArrayList<>();
        Notification notification = new Notification();
        notification.when = System.currentTimeMillis();
        notification.audioStreamType = -1;
        ArrayList<String> people = new ArrayList<>();
        notification.icon = android.R.drawable.ic_lock_lock;
        // Title and text are cut to at most 5120 characters; a 6000-character status string keeps
        // only its first 5120.
        CharSequence title = "Lumora".length() > 5120 ? "Lumora".subSequence(0, 5120) : "Lumora";
        CharSequence contentText = text.length() > 5120 ? text.subSequence(0, 5120) : text;
        notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_ONLY_ALERT_ONCE;
        actions.add(new NotificationAction(stopIntent));
        Bundle extrasToMerge = new Bundle();
        Notification.Builder builder = new Notification.Builder(this, "glan_vpn");
        // The builder reads its settings back from the Notification object, so the flags set above
        // make it ongoing and only-alert-once, while auto-cancel and full-screen stay off.
        builder.setWhen(notification.when).setSmallIcon(notification.icon, notification.iconLevel)
                .setContent(notification.contentView).setTicker(notification.tickerText, null)
                .setVibrate(notification.vibrate)
                .setLights(notification.ledARGB, notification.ledOnMS, notification.ledOffMS)
                .setOngoing((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0)
                .setOnlyAlertOnce((notification.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0)
                .setAutoCancel((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0).setDefaults(notification.defaults)
                .setContentTitle(title).setContentText(contentText).setContentInfo(null).setContentIntent(contentIntent)
                .setDeleteIntent(notification.deleteIntent)
                .setFullScreenIntent(null, (notification.flags & Notification.FLAG_HIGH_PRIORITY) != 0)
                .setNumber(0).setProgress(0, 0, false);
        builder.setLargeIcon((Icon) null);
        builder.setSubText(null).setUsesChronometer(false).setPriority(Notification.PRIORITY_DEFAULT);
        // Turns each NotificationAction into a platform Notification.Action, resolving its
        // IconCompat into a platform Icon and copying its extras.
        int actionCount = actions.size();
        int index = 0;
        while (index < actionCount) {
            NotificationAction action = actions.get(index);
            index++;
            IconCompat iconCompat = action.icon;
            boolean allowGeneratedReplies = action.allowGeneratedReplies;
            Bundle actionExtras = action.extras;
            Icon actionIcon;
            // The labelled block lets case -1 leave at once with the Icon it already holds,
            // skipping the tint step that the other icon types go through.
            resolveIcon: {
                if (iconCompat != null) {
                    int type = iconCompat.mType;
                    switch (type) {
                        case -1:
                            actionIcon = (Icon) iconCompat.mObj1;
                            break resolveIcon;
                        case 1:
                            actionIcon = Icon.createWithBitmap((Bitmap) iconCompat.mObj1);
                            break;
                        // For a resource icon, the package is mString1 when it is non-empty;
                        // otherwise it is the text before the first ':' in mObj1, so
                        // "pkg:drawable/x" gives "pkg".
                        case 2:
                            {
                                String resPackage;
                                if (type == -1) {
                                    Object iconObject = iconCompat.mObj1;
                                    if (Build.VERSION.SDK_INT >= 28) {
                                        resPackage = NotificationApi28.getResPackage(iconObject);
                                    } else {
                                        try {
                                            resPackage = (String) iconObject.getClass().getMethod("getResPackage", null)
                                                    .invoke(iconObject, null);
                                        } catch (IllegalAccessException e) {
                                            Log.e("IconCompat", "Unable to get icon package", e);
                                            resPackage = null;
                                        } catch (InvocationTargetException e) {
                                            Log.e("IconCompat", "Unable to get icon package", e);
                                            resPackage = null;
                                        } catch (NoSuchMethodException e) {
                                            Log.e("IconCompat", "Unable to get icon package", e);
                                            resPackage = null;
                                        }
                                    }
                                } else {
                                    if (type != 2) {
                                        String message = "called getResPackage() on " + iconCompat;
                                        throw new IllegalStateException(message);
                                    }
                                    String packageName = iconCompat.mString1;
                                    resPackage = packageName != null && !TextUtils.isEmpty(packageName)
                                            ? iconCompat.mString1
                                            : ((String) iconCompat.mObj1).split(":", -1)[0];
                                }
                                actionIcon = Icon.createWithResource(resPackage, iconCompat.mInt1);
                                break;
                            }
                        case 3:
                            actionIcon = Icon.createWithData((byte[]) iconCompat.mObj1, iconCompat.mInt1, iconCompat.mInt2);
                            break;
                        case 4:
                            actionIcon = Icon.createWithContentUri((String) iconCompat.mObj1);
                            break;
                        case 5:
                            actionIcon = Icon.createWithAdaptiveBitmap((Bitmap) iconCompat.mObj1);
                            break;
                        case 6:
                            // File-URI icons need API 30 or higher here; below that an
                            // IllegalArgumentException is thrown out of buildNotification.
                            if (Build.VERSION.SDK_INT < 30) {
                                String message = "Context is required to resolve the file uri of the icon: " + iconCompat.getUri();
                                throw new IllegalArgumentException(message);
                            }
                            actionIcon = IconApi30.createAdaptiveIcon(iconCompat.getUri());
                            break;
                        default:
                            Failures.illegalState("Unknown type");
                            return null;
                    }
                    // The tint list is applied only when one is set, and the tint mode only when
                    // it differs from IconCompat's default.
                    ColorStateList tintList = iconCompat.mTintList;
                    if (tintList != null) {
                        actionIcon.setTintList(tintList);
                    }
                    PorterDuff.Mode tintMode = iconCompat.mTintMode;
                    if (tintMode != IconCompat.DEFAULT_TINT_MODE) {
                        actionIcon.setTintMode(tintMode);
                    }
                } else {
                    actionIcon = null;
                }
            }
            CharSequence actionTitle = action.title;
            PendingIntent actionIntent = action.actionIntent;
            Notification.Action.Builder actionBuilder = new Notification.Action.Builder(actionIcon, actionTitle, actionIntent);
            Bundle bundle;
            if (actionExtras != null) {
                // Copies the action's extras so the keys added below do not change the action's
                // own bundle.
                bundle = new Bundle(actionExtras);
            } else {
                bundle = new Bundle();
            }
            bundle.putBoolean("android.support.allowGeneratedReplies", allowGeneratedReplies);
            actionBuilder.setAllowGeneratedReplies(allowGeneratedReplies);
            bundle.putInt("android.support.action.semanticAction", Notification.Action.SEMANTIC_ACTION_NONE);
            int sdk = Build.VERSION.SDK_INT;
            // The version-specific configuration calls add up, so a device on API 31 runs all
            // three.
            if (sdk >= 28) {
                NotificationApi28.configureAction(actionBuilder);
            }
            if (sdk >= 29) {
                NotificationApi29.configureAction(actionBuilder);
            }
            if (sdk >= 31) {
                NotificationApi31.configureAction(actionBuilder);
            }
            bundle.putBoolean("android.support.action.showsUserInterface", action.showsUserInterface);
            actionBuilder.addExtras(bundle);
            builder.addAction(actionBuilder.build());
        }
        builder.setShowWhen(true);
        builder.setLocalOnly(false);
        builder.setGroup(null);
        builder.setSortKey(null);
        builder.setGroupSummary(false);
        builder.setCategory(null);
        builder.setColor(Notification.COLOR_DEFAULT);
        builder.setVisibility(Notification.VISIBILITY_PRIVATE);
        builder.setPublicVersion(null);
        builder.setSound(notification.sound, notification.audioAttributes);
        if (Build.VERSION.SDK_INT < 28) {
            int personCount = persons.size();
            ArrayList<String> personUris = new ArrayList<>(personCount);
            Iterator<Person> iterator = persons.iterator();
            if (iterator.hasNext()) {
                iterator.next();
                Failures.unexpected();
                return null;
            }
            int combinedSize = people.size() + personUris.size();
            ArraySet<String> merged = new ArraySet<>(combinedSize);
            merged.addAll(personUris);
            merged.addAll(people);
            people = new ArrayList<>(merged);
        }
        if (!people.isEmpty()) {
            int peopleCount = people.size();
            int personIndex = 0;
            while (personIndex < peopleCount) {
                String person = people.get(personIndex);
                personIndex++;
                builder.addPerson(person);
            }
        }
        Bundle builderExtras;
        // An extras bundle with the car extension keys is built only when there are invisible
        // actions; otherwise setExtras receives null.
        if (invisibleActions.size() > 0) {
            builderExtras = new Bundle();
            Bundle carExtensions = builderExtras.getBundle("android.car.EXTENSIONS");
            if (carExtensions == null) {
                carExtensions = new Bundle();
            }
            Bundle carExtensionsCopy = new Bundle(carExtensions);
            Bundle invisibleBundle = new Bundle();
            for (int actionIndex = 0; actionIndex < invisibleActions.size(); actionIndex++) {
                String key = Integer.toString(actionIndex);
                NotificationAction invisibleAction = invisibleActions.get(actionIndex);
                Bundle actionBundle = new Bundle();
                IconCompat invisibleIcon = invisibleAction.icon;
                Bundle invisibleExtras = invisibleAction.extras;
                actionBundle.putInt("icon", invisibleIcon != null ? invisibleIcon.getResId() : 0);
                actionBundle.putCharSequence("title", invisibleAction.title);
                actionBundle.putParcelable("actionIntent", invisibleAction.actionIntent);
                Bundle extrasCopy;
                if (invisibleExtras != null) {
                    extrasCopy = new Bundle(invisibleExtras);
                } else {
                    extrasCopy = new Bundle();
                }
                extrasCopy.putBoolean("android.support.allowGeneratedReplies", invisibleAction.allowGeneratedReplies);
                actionBundle.putBundle("extras", extrasCopy);
                actionBundle.putParcelableArray("remoteInputs", null);
                actionBundle.putBoolean("showsUserInterface", invisibleAction.showsUserInterface);
                actionBundle.putInt("semanticAction", Notification.Action.SEMANTIC_ACTION_NONE);
                invisibleBundle.putBundle(key, actionBundle);
            }
            carExtensions.putBundle("invisible_actions", invisibleBundle);
            carExtensionsCopy.putBundle("invisible_actions", invisibleBundle);
            builderExtras.putBundle("android.car.EXTENSIONS", carExtensions);
            extrasToMerge.putBundle("android.car.EXTENSIONS", carExtensionsCopy);
        } else {
            builderExtras = null;
        }
        builder.setExtras(builderExtras);
        builder.setRemoteInputHistory((CharSequence[]) null);
        builder.setBadgeIconType(Notification.BADGE_ICON_NONE);
        builder.setSettingsText(null);
        builder.setShortcutId(null);
        builder.setTimeoutAfter(0L);
        builder.setGroupAlertBehavior(Notification.GROUP_ALERT_ALL);
        // With a channel id, sound, lights and vibration come from the channel
        if (!TextUtils.isEmpty("glan_vpn")) {
            builder.setSound(null).setDefaults(0).setLights(0, 0, 0).setVibrate(null);
        }
        int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt >= 28) {
            Iterator<Person> personIterator = persons.iterator();
            if (personIterator.hasNext()) {
                personIterator.next();
                Failures.unexpected();
                return null;
            }
        }
        // Builder settings for API 29 and 36 are applied last, just before build().
        if (sdkInt >= 29) {
            NotificationApi29.configureBuilder(builder);
            NotificationApi29.configureBuilderExtras(builder);
        }
        if (sdkInt >= 36) {
            NotificationApi36.configureBuilder(builder);
        }
        return builder.build();
    }

    /**
     * Called back by the core for each socket it opens; VpnService.protect keeps that socket's
     * traffic outside the VPN so it does not loop back through the tunnel. The long descriptor is
     * narrowed to int.
     */
    @Override // libXray.DialerController
    public final boolean protectFd(long fd) {
        return protect((int) fd);
    }

    @Override // android.app.Service
    public final void onCreate() {
        super.onCreate();
        // The channel is created only when it does not exist yet, with importance 2
        // (IMPORTANCE_LOW), and its id must match the one used in buildNotification.
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        if (notificationManager.getNotificationChannel("glan_vpn") == null) {
            notificationManager.createNotificationChannel(new NotificationChannel("glan_vpn", "Lumora VPN", NotificationManager.IMPORTANCE_LOW));
        }
        // Registers this service with LibXray as dialer and listener controller, which is how
        // protectFd gets called.
        LibXray.registerDialerController(this);
        LibXray.registerListenerController(this);
    }

    @Override // android.app.Service
    public final void onDestroy() {
        // Stops the tunnel and publishes IDLE before the scope is cancelled.
        stopTunnel();
        tunnelState.updateState(null, TunnelStatus.IDLE);
        Coroutines.cancelScope(scope);
        super.onDestroy();
    }

    @Override // android.net.VpnService, android.app.Service
    public final int onStartCommand(Intent intent, int flags, int startId) {
        String action;
        if (intent != null) {
            action = intent.getAction();
        } else {
            action = null;
        }
        if (action != null) {
            // The hash comparison only picks a branch; equals() makes the real match, so an
            // unknown action whose hash collides does nothing.
            int hashCode = action.hashCode();
            if (hashCode != -1617557423) {
                if (hashCode == 1395314131 && action.equals("by.evdadex.app.action.START")) {
                    Notification notification = buildNotification("Подключение…");
                    // API 34 and higher go through the typed helper because a foreground service
                    // type must be given there; older versions use plain startForeground with id
                    // 1001.
                    if (Build.VERSION.SDK_INT >= 34) {
                        ForegroundCompat.startForegroundTyped(this, notification);
                    } else {
                        startForeground(1001, notification);
                    }
                    // A missing "config" extra becomes an empty string rather than null before it
                    // is handed to the coroutine.
                    String stringExtra = intent.getStringExtra("config");
                    if (stringExtra == null) {
                        stringExtra = "";
                    }
                    // The previous job is only asked to cancel, not waited for, so its cleanup may
                    // overlap with the start of the new job.
                    CancellableTask previousJob = this.xrayJob;
                    if (previousJob != null) {
                        previousJob.cancel(null);
                    }
                    this.xrayJob = Coroutines.launch(this.scope, new ServiceCoroutine(this, stringExtra));
                }
            } else if (action.equals("by.evdadex.app.action.STOP")) {
                // STOP and onRevoke use the same order: cancel the job, tear the tunnel down,
                // publish IDLE, remove the notification, then stop the service.
                CancellableTask runningJob = this.xrayJob;
                if (runningJob != null) {
                    runningJob.cancel(null);
                }
                stopTunnel();
                tunnelState.updateState(null, TunnelStatus.IDLE);
                stopForeground(STOP_FOREGROUND_REMOVE);
                stopSelf();
            }
        }
        // Returns START_NOT_STICKY, so the system does not restart the service with a null intent
        // after killing it.
        return START_NOT_STICKY;
    }

    @Override // android.net.VpnService
    public final void onRevoke() {
        // Runs when the system takes the VPN permission away, for example when another VPN starts;
        // it does the same teardown as STOP before calling the superclass.
        CancellableTask runningJob = this.xrayJob;
        if (runningJob != null) {
            runningJob.cancel(null);
        }
        stopTunnel();
        tunnelState.updateState(null, TunnelStatus.IDLE);
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
        super.onRevoke();
    }
}
