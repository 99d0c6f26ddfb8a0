/*
 * This Robolectric shadow of ContextImpl makes bindService on one of the app's own services run
 * the real service. It builds and creates the service, then registers the binder from its onBind
 * with the shadow application for that intent. Only then does it delegate to the superclass, which
 * hands that binder to the connection. A static map from connection to service controller lets
 * unbindService destroy the matching service afterwards. Intents for other components go straight
 * to the default behavior.
 */
package it.valrevan.openvpn.shadows;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.HashMap;
import java.util.Map;

/**
 * Test host stand-in for binding the app's own services: bindService creates the service and hands
 * the connection the binder of the service's own onBind; unbindService destroys it again.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ShadowBindingContextImpl extends ShadowContextImpl {
    /**
     * The map is shared by every context instance and may be touched from several threads, so each
     * access holds its lock.
     */
    private static final Map<ServiceConnection, ServiceController<? extends Service>> bound =
            new HashMap<>();

    @Implementation
    @Override
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        ComponentName component = intent.getComponent();
        if (component != null && component.getClassName().startsWith("it.valrevan.")) {
            try {
                Class<? extends Service> type =
                        Class.forName(component.getClassName()).asSubclass(Service.class);
                ServiceController<? extends Service> controller =
                        Robolectric.buildService(type, intent).create();
                IBinder binder = controller.get().onBind(intent);
                // The registration happens before super.bindService, which then looks up the
                // binder registered for this intent.
                shadowOf(RuntimeEnvironment.getApplication())
                        .setComponentNameAndServiceForBindServiceForIntent(intent, component, binder);
                synchronized (bound) {
                    bound.put(connection, controller);
                }
            } catch (ClassNotFoundException e) {
                // A component class that cannot be loaded makes the bind fail, and no binding is
                // attempted.
                return false;
            }
        }
        return super.bindService(intent, connection, flags);
    }

    @Implementation
    @Override
    protected void unbindService(ServiceConnection connection) {
        // The connection is unbound first; the matching service is then looked up and removed from
        // the map.
        super.unbindService(connection);
        ServiceController<? extends Service> controller;
        synchronized (bound) {
            controller = bound.remove(connection);
        }
        if (controller != null)
            new Handler(Looper.getMainLooper()).post(controller::destroy);
    }
}
