package it.valrevan.openvpn;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import it.valrevan.openvpn.VpnConnection.ConnectionState;
import it.valrevan.openvpn.shadows.ShadowVpnServiceBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowVpnService;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Test helper: runs the VPN service the way the system does (every service intent the app starts
 * is delivered to onStartCommand), records the state broadcasts through the VpnStateReceiver the
 * screens use, and holds the licence check's background task until the test lets it run.
 */
class VpnSession implements VpnStateReceiver.VpnStateListener {
    final Application app = RuntimeEnvironment.getApplication();
    final List<ConnectionState> states = new CopyOnWriteArrayList<>();
    private final List<Runnable> heldTasks = new ArrayList<>();
    private boolean released;
    private final VpnStateReceiver receiver;
    ServiceController<VpnClientService> controller;
    private int startId;

    VpnSession() {
        // Robolectric runs only its own shadows' @Resetter: the tuns of earlier tests are dropped here.
        ShadowVpnServiceBuilder.reset();
        ShadowVpnService.setPrepareResult(null);
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            synchronized (heldTasks) {
                if (released)
                    new Thread(task).start();
                else
                    heldTasks.add(task);
            }
        });
        receiver = new VpnStateReceiver(app, this);
        receiver.register(true);
    }

    static VpnProfile saveProfile(String name, String config) {
        Application app = RuntimeEnvironment.getApplication();
        OvpnProfile p = new OvpnProfile();
        p.setName(name);
        assertTrue(p.importConfigStream(app, new ByteArrayInputStream(config.getBytes()), app.getFilesDir()));
        p.saveAndReload(app);
        return VpnProfile.loadProfile(app, p.getId());
    }

    /** Delivers the service intents started so far and runs the main looper once. */
    void pump() {
        deliver();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Delivers the service intents started so far to the service's onStartCommand. */
    void deliver() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (!intent.getComponent().getClassName().equals(VpnClientService.class.getName()))
                continue;
            // A service that stopped itself is destroyed; the next intent creates a new one.
            if (controller != null && shadowOf(controller.get()).isStoppedBySelf()) {
                controller.destroy();
                controller = null;
            }
            if (controller == null)
                controller = Robolectric.buildService(VpnClientService.class, intent).create();
            controller.withIntent(intent).startCommand(0, ++startId);
        }
    }

    boolean await(BooleanSupplier condition) {
        return await(condition, 60000);
    }

    boolean await(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            pump();
            if (condition.getAsBoolean())
                return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    boolean awaitState(ConnectionState state) {
        return await(() -> VpnClientService.getConnectionState() == state);
    }

    /**
     * Lets the held background tasks (the licence check) run, once there is one or the service
     * stopped, and any later ones at once; true when they reach a running service.
     */
    boolean releaseTasks() {
        await(() -> {
            synchronized (heldTasks) {
                return !heldTasks.isEmpty() || !VpnClientService.isRunning();
            }
        });
        boolean running = VpnClientService.isRunning();
        List<Runnable> tasks;
        synchronized (heldTasks) {
            tasks = new ArrayList<>(heldTasks);
            heldTasks.clear();
            released = true;
        }
        for (Runnable task : tasks)
            new Thread(task).start();
        return running;
    }

    /** The profile's log holds the warning of a refused licence check. */
    void assertLicenceWarning(String profileId) {
        try {
            String log = new String(Files.readAllBytes(
                    VpnProfile.loadProfile(app, profileId).getLogFile(app).toPath()));
            assertTrue(log, log.contains(app.getString(R.string.disconnect_for_invalid_license)));
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Ends the session behind the licence check: the held tasks run, and a session still up must
     * be ended by the refused check, DISCONNECTED with the licence warning in its log, before the
     * service is destroyed. A session the test ended itself must stay ended.
     */
    void close() {
        try {
            if (controller != null) {
                String id = VpnClientService.getProfileId();
                boolean running = releaseTasks();
                assertTrue(awaitState(ConnectionState.DISCONNECTED));
                if (running)
                    assertLicenceWarning(id);
            }
        } finally {
            receiver.unregister();
            ShadowPausedAsyncTask.reset();
            if (controller != null)
                controller.destroy();
        }
    }

    @Override
    public void onVpnStateChanged(ConnectionState state) {
        states.add(state);
    }

    @Override
    public void onVpnMessage(String message) {
    }

    @Override
    public void onVpnEvent() {
    }
}
