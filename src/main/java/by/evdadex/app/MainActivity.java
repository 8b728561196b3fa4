/*
 * Hosts the UI on a main-dispatcher coroutine scope that is cancelled when the activity is
 * destroyed. It passes the VPN permission result for request code 1001 to a one-shot
 * PermissionCallback.
 */
package by.evdadex.app;

import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import java.util.function.Consumer;

import unnamed.BaseActivity;
import unnamed.Coroutines;
import unnamed.MainDispatcherHolder;
import unnamed.PermissionCallback;
import unnamed.RootJob;
import unnamed.TaskScope;
import unnamed.TunnelStatus;

public final class MainActivity extends BaseActivity {
    public static final int STABILITY = 0;
    public PermissionCallback permissionCallback;
    public final TaskScope scope;

    public MainActivity() {
        RootJob rootJob = new RootJob();
        // The scope has its own root job on the main dispatcher, so cancelling it in onDestroy
        // stops only this activity's coroutines.
        scope = Coroutines.scopeOf(Coroutines.plus(rootJob, MainDispatcherHolder.DISPATCHER));
    }

    @Override // android.app.Activity
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        EditText config = findViewById(R.id.config);
        TextView status = findViewById(R.id.status);
        String[] statusWords = getResources().getStringArray(R.array.tunnel_status);
        // Follows first, then shows the current status, so a change in between is not lost.
        Consumer<Object> showStatus = value -> status.setText(statusWords[((TunnelStatus) value).ordinal()]);
        GlanVpnService.tunnelState.follow(scope, showStatus);
        showStatus.accept(GlanVpnService.tunnelState.getValue());
        findViewById(R.id.connect).setOnClickListener(view -> {
            Intent start = new Intent(this, GlanVpnService.class).setAction("by.evdadex.app.action.START")
                    .putExtra("config", config.getText().toString());
            // prepare gives an Intent while the VPN permission is still to be asked for.
            Intent permission = VpnService.prepare(this);
            if (permission == null) {
                startForegroundService(start);
                return;
            }
            this.permissionCallback = granted -> {
                if (granted) {
                    startForegroundService(start);
                }
            };
            startActivityForResult(permission, 1001);
        });
        findViewById(R.id.disconnect).setOnClickListener(view ->
                startService(new Intent(this, GlanVpnService.class).setAction("by.evdadex.app.action.STOP")));
    }

    @Override // android.app.Activity
    public final void onDestroy() {
        Coroutines.cancelScope(this.scope);
        super.onDestroy();
    }

    @Override // android.app.Activity
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1001: VPN permission request
        if (requestCode == 1001) {
            PermissionCallback callback = this.permissionCallback;
            if (callback != null) {
                // The callback gets true only when resultCode is -1 (RESULT_OK); a cancel or any
                // other code gives false.
                callback.onResult(resultCode == RESULT_OK);
            }
            // Cleared after use, so each permission request is answered at most once; a result
            // that arrives with no pending callback is ignored.
            this.permissionCallback = null;
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
