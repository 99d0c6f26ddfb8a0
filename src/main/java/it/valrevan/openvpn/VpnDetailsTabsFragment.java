/*
 * Hosts four tab fragments (status, routes, log and usage) under a TabHost and gives the profile
 * only to the visible one. On first creation it adds all four in one transaction. After a restore
 * it finds them in the fragment manager and reads the tab tag saved under S01. Each tab change
 * clears the profile in the other three fragments and hands it to the new one. Every tab fragment
 * must implement ProfileAware, since each hand-off casts to it.
 */
package it.valrevan.openvpn;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;

public class VpnDetailsTabsFragment extends Fragment {
    private VpnProfile profile;
    private TabHost tabHost;
    private String currentTab;
    private Fragment currentFragment;
    private VpnStatusFragment statusFragment;
    private VpnRoutesFragment routesFragment;
    private VpnLogFragment logFragment;
    private VpnUsageFragment usageFragment;

    public interface ProfileAware {
        public void setProfile(VpnProfile profile);
    }
    
    /**
     * Only the visible tab receives the profile, and before onCreateView there is no tab to
     * receive it.
     */
    public void setProfile(VpnProfile profile) {
        this.profile = profile;
        if (currentFragment != null)
            ((ProfileAware)currentFragment).setProfile(profile);
    }
    
    /**
     * Replaces only the stored field. The visible tab sees the reloaded profile at the next tab
     * change or in onStart.
     */
    public void reloadProfile(String id) {
        if (profile != null && profile.getId().equals(id)) {
            VpnProfile p = VpnProfile.findById(getActivity(), id);
            if (p != null)
                profile = p;
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.vpn_details, container, false);
        tabHost = (TabHost)v.findViewById(android.R.id.tabhost);
        if (savedInstanceState != null) {
            FragmentManager fm = getFragmentManager();
            statusFragment = (VpnStatusFragment) fm.findFragmentById(R.id.vpn_status_fragment);
            routesFragment = (VpnRoutesFragment) fm.findFragmentById(R.id.vpn_routes_fragment);
            logFragment = (VpnLogFragment) fm.findFragmentById(R.id.vpn_log_fragment);
            usageFragment = (VpnUsageFragment) fm.findFragmentById(R.id.vpn_usage_fragment);
            // Falls back to T01 when no tab tag was saved.
            currentTab = savedInstanceState.getString("S01", "T01");
        }
        else {
            statusFragment = new VpnStatusFragment();
            routesFragment = new VpnRoutesFragment();
            logFragment = new VpnLogFragment();
            usageFragment = new VpnUsageFragment();
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.vpn_status_fragment, statusFragment);
            ft.add(R.id.vpn_routes_fragment, routesFragment);
            ft.add(R.id.vpn_log_fragment, logFragment);
            ft.add(R.id.vpn_usage_fragment, usageFragment);
            ft.commit();
            currentTab = "T01";
        }
        // Starts at the status fragment because the first tab added becomes current. onStart then
        // selects currentTab, and the listener corrects currentFragment. Example: a saved T03
        // makes setCurrentTabByTag fire the listener, which picks logFragment and clears the other
        // three.
        currentFragment = statusFragment;
        tabHost.setup();
        TabHost.TabSpec spec = tabHost.newTabSpec("T01");
        spec.setIndicator(getString(R.string.status));
        spec.setContent(R.id.vpn_status_fragment);
        tabHost.addTab(spec);
        spec = tabHost.newTabSpec("T02");
        spec.setIndicator(getString(R.string.routing));
        spec.setContent(R.id.vpn_routes_fragment);
        tabHost.addTab(spec);
        spec = tabHost.newTabSpec("T03");
        spec.setIndicator(getString(R.string.log));
        spec.setContent(R.id.vpn_log_fragment);
        tabHost.addTab(spec);
        spec = tabHost.newTabSpec("T04");
        spec.setIndicator(getString(R.string.usage));
        spec.setContent(R.id.vpn_usage_fragment);
        tabHost.addTab(spec);
        // Also fires when onStart selects a tab other than the current one, so the restored tab
        // gets its profile here.
        tabHost.setOnTabChangedListener(tabId -> {
            currentTab = tabId;
            if ("T01".equals(tabId)) {
                 currentFragment = statusFragment;
                 routesFragment.setProfile(null);
                 logFragment.setProfile(null);
                 usageFragment.setProfile(null);
            }
            else if ("T02".equals(tabId)) {
                currentFragment = routesFragment;
                statusFragment.setProfile(null);
                logFragment.setProfile(null);
                usageFragment.setProfile(null);
            }
            else if ("T03".equals(tabId)) {
                currentFragment = logFragment;
                statusFragment.setProfile(null);
                routesFragment.setProfile(null);
                usageFragment.setProfile(null);
            }
            else if ("T04".equals(tabId)) {
                currentFragment = usageFragment;
                statusFragment.setProfile(null);
                routesFragment.setProfile(null);
                logFragment.setProfile(null);
            }
            ((ProfileAware)currentFragment).setProfile(profile);
            // The options menu is rebuilt on each tab change.
            getActivity().invalidateOptionsMenu();
        });
        return v;
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that onCreateView can reopen the same tab after a restore.
        outState.putString("S01", currentTab);
    }
    
    @Override
    public void onStart() {
        super.onStart();
        tabHost.setCurrentTabByTag(currentTab);
        // Selecting the tab already current fires no listener; that tab gets the profile here.
        ((ProfileAware) currentFragment).setProfile(profile);
    }
}
