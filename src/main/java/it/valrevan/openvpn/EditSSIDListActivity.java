package it.valrevan.openvpn;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.widget.ArrayAdapter;

import it.valrevan.common.dialog.InputDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Chooses the Wi-Fi networks of an auto-connect rule. Started by EditAutoConnectFragment with
 * "P01" the chosen networks and "P02" true for the white list, false for the black list; "P01" of
 * the result holds the checked networks. The rows are the chosen networks, then the networks
 * configured on the device, then any name added by hand.
 */
public class EditSSIDListActivity extends Activity {
    /**
     * Kept index for index with the adapter's rows; getCheckedNetworks maps checked row positions
     * back through this list.
     */
    private ArrayList<VpnProfile.WifiNetwork> networks = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private SSIDListView listView;

    private void addNetwork(VpnProfile.WifiNetwork network, boolean checked) {
        // Networks with an empty name are never listed.
        if (network.getSsidName().isEmpty())
            return;
        // Adding rebuilds the rows unchecked, so the checks are put back afterwards.
        SparseBooleanArray before = listView.getCheckedItemPositions();
        // A network already listed is not added twice, but can still get its check below.
        if (!networks.contains(network)) {
            networks.add(network);
            adapter.add(network.getSsidName());
        }
        for (int i = 0; i < before.size(); i++)
            listView.setItemChecked(before.keyAt(i), true);
        if (checked)
            listView.setItemChecked(networks.indexOf(network), true);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_ssid_list);
        // Without "P02" the white list title is shown.
        setTitle(getIntent().getBooleanExtra("P02", true) ?
                R.string.ssid_list : R.string.ssid_black_list);
        listView = findViewById(R.id.ssid_list);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        listView.setAdapter(adapter);
        // After recreation only the checked networks come back from the state; they are listed
        // first and the device's networks are added again unchecked.
        ArrayList<VpnProfile.WifiNetwork> chosen = (ArrayList<VpnProfile.WifiNetwork>) (savedInstanceState != null ?
                savedInstanceState.getSerializable("S01") : getIntent().getSerializableExtra("P01"));
        if (chosen != null)
            for (VpnProfile.WifiNetwork network : chosen)
                addNetwork(network, true);
        try {
            WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            List<WifiConfiguration> configured = wifi.getConfiguredNetworks();
            if (configured != null)
                for (WifiConfiguration config : configured)
                    addNetwork(new VpnProfile.WifiNetwork(config.SSID), false);
        } catch (Exception ignored) {
            // Without Wi-Fi access only the chosen networks and the names typed in are listed.
        }
        findViewById(R.id.add_button).setOnClickListener(v ->
                InputDialog.newInstance(getString(R.string.ssid_list), "SSID", dialog -> {
                    if (dialog.isConfirmed() && dialog.getInputText() != null)
                        addNetwork(new VpnProfile.WifiNetwork(dialog.getInputText().trim()), true);
                }).show(getFragmentManager(), "IDF"));
        findViewById(R.id.ok_button).setOnClickListener(v -> {
            setResult(RESULT_OK, new Intent().putExtra("P01", getCheckedNetworks()));
            finish();
        });
    }

    /**
     * In row order: chosen networks first, then checked device networks and names typed in.
     */
    private ArrayList<VpnProfile.WifiNetwork> getCheckedNetworks() {
        ArrayList<VpnProfile.WifiNetwork> checked = new ArrayList<>();
        SparseBooleanArray positions = listView.getCheckedItemPositions();
        for (int i = 0; i < positions.size(); i++)
            checked.add(networks.get(positions.keyAt(i)));
        return checked;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("S01", getCheckedNetworks());
    }
}
