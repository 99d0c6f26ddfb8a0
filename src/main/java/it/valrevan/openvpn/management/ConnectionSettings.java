package it.valrevan.openvpn.management;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

/**
 * Base of the sandbox service that runs the VPN process. The app binds it and, through the
 * Messenger it returns, asks it with startProcess to launch the process, which then connects to
 * the management socket named socketName as the CLIENT side of ManagementConnection.
 */
public abstract class ConnectionSettings extends Service {
    private static final int MSG_START_PROCESS = 1;

    /**
     * The main looper runs onStartProcess on the service's main thread.
     */
    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_START_PROCESS) {
                Bundle data = msg.getData();
                // These keys must match the ones startProcess puts.
                onStartProcess(data.getString("socket"), data.getStringArray("args"),
                        data.getString("name"));
            } else {
                // Unknown codes go to the default handling.
                super.handleMessage(msg);
            }
        }
    });

    /**
     * Sends the start request to a bound sandbox service; a service that is gone is ignored, since
     * the unbind that follows reports it.
     */
    public static void startProcess(Messenger messenger, String socketName, String[] args,
                                    String name) {
        Message msg = Message.obtain(null, MSG_START_PROCESS);
        Bundle data = new Bundle();
        data.putString("socket", socketName);
        data.putStringArray("args", args);
        data.putString("name", name);
        msg.setData(data);
        try {
            // The send is one-way: the process start reports back only by connecting to the
            // socket.
            messenger.send(msg);
        } catch (RemoteException e) {
            // the service died; the connection's unbind handles it
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    /**
     * Launches the VPN process with its command-line arguments; it must connect back to
     * socketName. name is the session token the app passed (empty when the profile needs none).
     */
    protected abstract void onStartProcess(String socketName, String[] args, String name);
}
