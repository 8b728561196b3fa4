/*
 * The connect job that a START launches: it starts the Xray core with a local SOCKS inbound,
 * brings the tun up and starts the tun-to-SOCKS tunnel on it, then publishes CONNECTED. Any error
 * tears everything down, publishes ERROR and stops the service.
 */
package unnamed;

import android.app.NotificationManager;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import by.evdadex.app.GlanVpnService;

import java.io.File;
import java.io.FileWriter;
import java.net.InetAddress;
import java.util.concurrent.CancellationException;
import java.util.function.Consumer;

import libXray.LibXray;

import org.amnezia.awg.hevtunnel.TProxyService;
import org.json.JSONArray;
import org.json.JSONObject;

public final class ServiceCoroutine implements Consumer<LaunchedJob> {
    private final GlanVpnService service;
    private final String config;

    public ServiceCoroutine(GlanVpnService service, String config) {
        this.service = service;
        this.config = config;
    }

    @Override // java.util.function.Consumer
    public final void accept(LaunchedJob job) {
        GlanVpnService.tunnelState.updateState(null, TunnelStatus.CONNECTING);
        try {
            // The core gets one SOCKS inbound on 127.0.0.1:10808, which the tunnel forwards to.
            JSONObject xray = new JSONObject(config);
            JSONObject socks = new JSONObject().put("listen", "127.0.0.1").put("port", 10808).put("protocol", "socks")
                    .put("settings", new JSONObject().put("udp", true));
            xray.put("inbounds", new JSONArray().put(socks));
            String request = new JSONObject().put("apiVersion", 3).put("method", "runXray")
                    .put("payload", new JSONObject().put("xrayJson", xray.toString())).toString();
            JSONObject response = new JSONObject(LibXray.invoke(request));
            if (!response.optBoolean("success")) {
                throw new IllegalStateException(response.optString("error", "ошибка ядра"));
            }
            ParcelFileDescriptor tun = service.new Builder().setSession("Lumora").setMtu(1500)
                    .addAddress(InetAddress.getByName("10.10.10.2"), 32).addRoute(InetAddress.getByName("0.0.0.0"), 0)
                    .addDnsServer(InetAddress.getByName("1.1.1.1")).establish();
            // establish() gives null when the app holds no VPN permission.
            if (tun == null) {
                throw new IllegalStateException("нет разрешения VPN");
            }
            service.tunInterface = tun;
            File settings = new File(service.getCacheDir(), "tunnel.yml");
            try (FileWriter writer = new FileWriter(settings)) {
                writer.write("tunnel:\n  mtu: 1500\nsocks5:\n  port: 10808\n  address: 127.0.0.1\n  udp: 'udp'\n");
            }
            TProxyService.TProxyStartService(settings.getPath(), tun.getFd());
            // A job cancelled meanwhile undoes what it started, in the catch below, and publishes nothing.
            if (job.isCancelled()) {
                throw new CancellationException();
            }
            GlanVpnService.tunnelState.updateState(null, TunnelStatus.CONNECTED);
            service.getSystemService(NotificationManager.class).notify(1001, service.buildNotification("Подключено"));
        } catch (Throwable error) {
            Log.e("GlanVpnService", "connect failed", error);
            service.stopTunnel();
            if (!job.isCancelled()) {
                GlanVpnService.tunnelState.updateState(null, TunnelStatus.ERROR);
                service.stopForeground(GlanVpnService.STOP_FOREGROUND_REMOVE);
                service.stopSelf();
            }
        }
    }
}
