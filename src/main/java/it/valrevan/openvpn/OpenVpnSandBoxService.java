package it.valrevan.openvpn;

import it.valrevan.engine.EngineStandIn;
import it.valrevan.openvpn.management.ConnectionSettings;

/**
 * The sandbox service of OpenVPN profiles: it runs the VPN engine in its own process (see the
 * manifest) and stops it when the app unbinds.
 */
public class OpenVpnSandBoxService extends ConnectionSettings {
    private EngineStandIn engine;

    @Override
    protected void onStartProcess(String socketName, String[] args, String name) {
        // A new start replaces the running engine, which is stopped first so two never run at
        // once.
        if (engine != null)
            engine.stop();
        engine = new EngineStandIn(socketName, args, name);
        engine.start();
    }

    @Override
    public void onDestroy() {
        // The field is cleared so a later call finds nothing to stop.
        if (engine != null) {
            engine.stop();
            engine = null;
        }
        super.onDestroy();
    }
}
