/*
 * Turns local broadcasts inside the app process into VpnStateListener calls. Action "VCS.B01"
 * carries a state as an int extra, "VCS.B03" a string message, and "VCS.B02" a bare event. A
 * caller pairs register with unregister and chooses whether to receive events.
 */
package it.valrevan.openvpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

public class VpnStateReceiver extends BroadcastReceiver {
    public interface VpnStateListener {
        void onVpnStateChanged(VpnConnection.ConnectionState state);
        void onVpnMessage(String message);
        void onVpnEvent();
    }

    private LocalBroadcastManager manager;
    private VpnStateListener listener;

    public VpnStateReceiver(Context context, VpnStateListener listener) {
        manager = LocalBroadcastManager.getInstance(context);
        this.listener = listener;
    }

    public void unregister() {
        manager.unregisterReceiver(this);
    }

    /**
     * register(true) also subscribes to "VCS.B02"; with false only state and message broadcasts
     * arrive.
     */
    public void register(boolean events) {
        IntentFilter iff = new IntentFilter();
        iff.addAction("VCS.B01");
        iff.addAction("VCS.B03");

        if (events) {
            iff.addAction("VCS.B02");
        }

        manager.registerReceiver(this, iff);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction() != null) {
            switch (intent.getAction()) {
                case "VCS.B01":
                    // The extra is read as a ConnectionState ordinal; when it is absent the
                    // default 0 gives DISCONNECTED.
                    VpnConnection.ConnectionState state = VpnConnection.ConnectionState.values()[
                            intent.getIntExtra("P01", 0)];
                    listener.onVpnStateChanged(state);
                    break;
                case "VCS.B02":
                    listener.onVpnEvent();
                    break;
                case "VCS.B03":
                    String message = intent.getStringExtra("P02");
                    listener.onVpnMessage(message);
                    break;
            }
        }
    }
}
