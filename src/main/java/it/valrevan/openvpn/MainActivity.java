/*
 * Hosts the VPN profile list, a connect panel and a tabbed details panel, plus a navigation drawer
 * holding backup actions and app settings. On small layouts a ViewFlipper switches between the
 * list (child 0) and the profile panels (child 1); on large layouts both stay on screen and the
 * connect group is shown or hidden instead. A retained headless BackupFragment keeps the selected
 * profile id and a pending backup password across recreation, and onStart uses that id to restore
 * the selection, start a requested connection or import files from the launching intent. Settings
 * write straight to AppPrefs, and changes that alter the look set needsRecreate so the activity is
 * recreated once the drawer closes. Numeric request codes link each started activity or permission
 * request to its branch in onActivityResult or onRequestPermissionsResult.
 */
package it.valrevan.openvpn;

import android.Manifest;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import it.valrevan.common.dialog.CommonDialog;
import it.valrevan.common.dialog.MessageDialog;
import it.valrevan.common.dialog.PasswordDialog;
import it.valrevan.common.dialog.SendToDialog;
import it.valrevan.common.donate.DonateDialog;
import it.valrevan.common.saveto.SendToSdCardActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Receives callbacks from the connect fragment (refresh, profile updates, deletes, imports) and
 * the list fragment (selection, check and uncheck) and routes them to the other fragments or to
 * the flipper.
 */
public class MainActivity extends AppCompatActivity implements VpnDetailsFragment.ConnectionActions,
        VpnListFragment.VpnListCallbacks {
    /**
     * Tag under which BackupFragment is added, and by which it is found again after recreation.
     */
    private final static String className = MainActivity.class.getName();

    /**
     * On small layouts child 0 is the profile list and child 1 holds the connect and details
     * panels.
     */
    private ViewFlipper viewFlipper;
    /**
     * Only shown or hidden on large layouts, where no flipping takes place.
     */
    private View vpnConnectGroup;
    private VpnListFragment vpnListFragment;
    private VpnDetailsFragment vpnConnectFragment;
    private VpnDetailsTabsFragment vpnDetailsFragment;
    private BackupFragment backupFragment;
    private AutoBackupTask autoBackupTask;

    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private TextView versionInfo;
    private Button restoreBackupButton;
    private CheckBox useAppFileBrowser;
    private Spinner tunOpeningBehavior;
    private Spinner shortcutsBehavior;
    private Spinner sortModeSpinner;
    private Spinner languageSpinner;
    private Spinner fontSizeSpinner;
    private CheckBox doNotShowFloatingButtons;
    private CheckBox doNotUseKeyStore;

    /**
     * Read from a resource, so it differs by screen configuration, and it selects between flipper
     * navigation and the side-by-side mode in every navigation method below.
     */
    private boolean largeLayout;
    /**
     * Set by the language, font size and floating button settings, cleared when the drawer opens,
     * and acted on when the drawer closes.
     */
    private boolean needsRecreate;
    /**
     * While true, back from the profile panel finishes the activity instead of returning to the
     * list; the up button clears it first.
     */
    private boolean openedFromIntent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Locale and theme are applied before setContentView inflates the layout.
        AppPrefs.applyLocale(this);
        AppPrefs.applyTheme(this);
        // The value is discarded here; updateSettingsViews reads it again for the version text.
        AppPrefs.getVersionCode(this);

        // Services are only initialised here; onStart and restoreBackup start them.
        AutoConnectService.init(this);
        OnDemandService.init(this);

        largeLayout = this.getResources().getBoolean(R.bool.large_layout);

        setContentView(R.layout.main);
        viewFlipper = (ViewFlipper) findViewById(R.id.view_flipper);
        vpnConnectGroup = findViewById(R.id.vpn_connect_grp);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        versionInfo = (TextView) findViewById(R.id.version_info);
        restoreBackupButton = (Button) findViewById(R.id.restore_backup);
        useAppFileBrowser = (CheckBox) findViewById(R.id.use_app_file_browser);
        tunOpeningBehavior = (Spinner) findViewById(R.id.tun_device_opening_behavior);
        shortcutsBehavior = (Spinner) findViewById(R.id.shortcuts_behavior);
        sortModeSpinner = (Spinner) findViewById(R.id.vpn_list_sort_mode);
        languageSpinner = (Spinner) findViewById(R.id.language);
        fontSizeSpinner = (Spinner) findViewById(R.id.font_size);
        doNotShowFloatingButtons = (CheckBox) findViewById(R.id.do_not_show_floating_buttons);
        doNotUseKeyStore = (CheckBox) findViewById(R.id.do_not_use_key_store);

        needsRecreate = false;

        // Opening the drawer resets needsRecreate, so only changes made while the drawer is open
        // cause a recreate, which is delayed until it closes so the user is not interrupted while
        // editing settings.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.open_drawer, R.string.close_drawer) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Rebuilds the options menu through onCreateOptionsMenu.
                invalidateOptionsMenu();
                // Restoring a backup is disabled while the VPN client service is running; the
                // state is read each time the drawer opens.
                restoreBackupButton.setEnabled(!VpnClientService.isRunning());
                needsRecreate = false;
            }
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                invalidateOptionsMenu();
                if (needsRecreate) {
                    needsRecreate = false;
                    recreate();
                }
            }
        };
        drawerLayout.addDrawerListener(drawerToggle);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        findViewById(R.id.donate).setOnClickListener(v-> {
            new DonateDialog().show(getFragmentManager(), "DDF");
            drawerLayout.closeDrawers();
        });

        findViewById(R.id.auto_connect_status).setOnClickListener(v-> {
            // Request codes 4 and 5 make onActivityResult run the location permission check again
            // when these status screens return.
            startActivityForResult(new Intent(this, AutoConnectStatusActivity.class), 4);
            drawerLayout.closeDrawers();
        });

        findViewById(R.id.on_demand_status).setOnClickListener(v-> {
            startActivityForResult(new Intent(this, OnDemandStatusActivity.class), 5);
            drawerLayout.closeDrawers();
        });

        // Backup creation runs in the retained fragment, so the dialogs and the document picker
        // result are handled there.
        findViewById(R.id.create_backup).setOnClickListener(v-> {
            backupFragment.createBackup();
            drawerLayout.closeDrawers();
        });

        restoreBackupButton.setOnClickListener(v-> {
            pickBackupFile();
            drawerLayout.closeDrawers();
        });

        // The checkbox means "use the app's own browser", so the stored preference is its inverse;
        // before KitKat the checkbox is hidden, since ACTION_CREATE_DOCUMENT needs that API level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            useAppFileBrowser.setOnCheckedChangeListener((buttonView, isChecked)->
                    AppPrefs.setUseAndroidFileBrowser(MainActivity.this, !isChecked));
        else
            useAppFileBrowser.setVisibility(View.GONE);

        tunOpeningBehavior.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Position 0 stores true; any other position stores false, matching how
                // updateSettingsViews sets the selection.
                AppPrefs.setCloseTunBeforeOpen(MainActivity.this, position == 0);
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });

        shortcutsBehavior.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // The spinner position is stored directly as the behaviour value, and
                // updateSettingsViews uses it as the selection again.
                AppPrefs.setShortcutsBehavior(MainActivity.this, position);
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });

        sortModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // The position is used as an ordinal of SortOrder; a position past the last
                // constant throws and falls back to SORT_BY_USAGE.
                VpnProfile.SortOrder sortOrder;
                try {
                    sortOrder = VpnProfile.SortOrder.values()[position];
                } catch (Exception e) {
                    sortOrder = VpnProfile.SortOrder.SORT_BY_USAGE;
                }
                AppPrefs.setVpnListSortMode(MainActivity.this, sortOrder);
                VpnProfile.setSortOrder(MainActivity.this, sortOrder);
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });

        languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @SuppressWarnings("ConstantConditions")
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // A null locale stands for the "default" first item; old null to new Italian
                // counts as a change, old English to new null counts as a change because
                // equals(null) is false, and null to null does not.
                Locale oldLocale = AppPrefs.resolveLocale(MainActivity.this, null);
                Locale newLocale = ((LocaleItem)adapterView.getItemAtPosition(position)).locale;
                // Spinners report their initial selection too; since that matches the stored
                // preference it is filtered out here and does not mark a recreate.
                if (oldLocale == null && newLocale != null || oldLocale != null && !oldLocale.equals(newLocale)) {
                    AppPrefs.setLanguage(MainActivity.this, newLocale);
                    needsRecreate = true;
                }
                drawerLayout.closeDrawers();
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });

        fontSizeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                String oldTheme = AppPrefs.getTheme(MainActivity.this, "small");
                String newTheme;
                // Maps positions 1 and 2 to "medium" and "large" and every other position to
                // "small", the inverse of the switch in updateSettingsViews.
                switch (position) {
                    case 1:
                        newTheme = "medium";
                        break;
                    case 2:
                        newTheme = "large";
                        break;
                    default:
                        newTheme = "small";
                        break;
                }
                if (!newTheme.equals(oldTheme)) {
                    AppPrefs.setTheme(MainActivity.this, newTheme);
                    needsRecreate = true;
                }
                drawerLayout.closeDrawers();
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });

        doNotShowFloatingButtons.setOnCheckedChangeListener((buttonView, isChecked) ->{
            // Only a real change is stored and marks a recreate, so setChecked with the stored
            // value from updateSettingsViews has no effect.
            if (AppPrefs.isFloatingButtonsHidden(this, false) != isChecked) {
                AppPrefs.setHideFloatingButtons(this, isChecked);
                needsRecreate = true;
            }
        });

        doNotUseKeyStore.setOnCheckedChangeListener((buttonView, isChecked) ->{
            // This setting is stored without marking a recreate.
            if (AppPrefs.isDoNotUseKeyStore(this) != isChecked)
                AppPrefs.setDoNotUseKeyStore(this, isChecked);
        });

        // After recreation the fragment manager has already restored the fragments, so they are
        // looked up by tag or container id; creating them again would add duplicates.
        if (savedInstanceState != null) {
            FragmentManager fm = getFragmentManager();
            backupFragment = (BackupFragment)fm.findFragmentByTag(className);
            vpnListFragment = (VpnListFragment)fm.findFragmentById(R.id.vpn_list_fragment);
            vpnConnectFragment = (VpnDetailsFragment)fm.findFragmentById(R.id.vpn_connect_fragment);
            vpnDetailsFragment = (VpnDetailsTabsFragment)fm.findFragmentById(R.id.vpn_details_fragment);
        } else {
            backupFragment = new BackupFragment();
            vpnListFragment = new VpnListFragment();
            vpnConnectFragment = new VpnDetailsFragment();
            vpnDetailsFragment = new VpnDetailsTabsFragment();
            // BackupFragment is added with no container, so it has no view and only holds state
            // and handles backup results.
            FragmentTransaction tx = getFragmentManager().beginTransaction();
            tx.add(backupFragment, className);
            tx.add(R.id.vpn_list_fragment, vpnListFragment);
            tx.add(R.id.vpn_connect_fragment, vpnConnectFragment);
            tx.add(R.id.vpn_details_fragment, vpnDetailsFragment);
            tx.commit();
            // The old auto backup is removed and the auto backup task started only on first
            // creation, not on each configuration change.
            deleteAutoBackup();
            autoBackupTask = new AutoBackupTask(this);
            autoBackupTask.start();
        }

        openedFromIntent = false;

        VpnProfile vpn = VpnProfile.findById(this, getIntent().getStringExtra("P01"));
        // A profile id kept by the retained fragment wins over the intent's "P01" extra; only when
        // none is kept does the intent's profile become the selection.
        if (backupFragment.profileId == null && vpn != null) {
            // a profile id passed with the launching intent selects that profile
            openedFromIntent = true;
            backupFragment.profileId = vpn.getId();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.main, menu);
        // On small layouts the "new" menu item is hidden while floating buttons are shown or while
        // the profile panel is displayed; on large layouts it is shown.
        if (!largeLayout && (!AppPrefs.isFloatingButtonsHidden(this, false) ||
                viewFlipper.getDisplayedChild() != 0))
            menu.findItem(R.id.new_vpn).setVisible(false);
        return true;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the drawer indicator with the drawer's restored open or closed state.
        drawerToggle.syncState();
        // The permission prompt runs only on first creation, not after each rotation.
        if (savedInstanceState == null)
            requestLocationPermissionIfNeeded();
    }

    @Override
    public void onDestroy() {
        // Marks the app as initialised once at least one profile exists when the activity is
        // destroyed.
        if (!VpnProfile.loadAll(this).isEmpty() && !AppPrefs.isInitialized(this, false))
            AppPrefs.setInitialized(this, true);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // While the drawer indicator is enabled the home button toggles the drawer; on the profile
        // panel it is disabled and the button acts as "up".
        if (drawerToggle.isDrawerIndicatorEnabled() && drawerToggle.onOptionsItemSelected(item))
            return true;
        switch (item.getItemId()) {
            case android.R.id.home:
                if (!largeLayout && viewFlipper.getDisplayedChild() != 0) {
                    // Clearing the flag makes onBackPressed return to the list even when the
                    // profile came from the launching intent.
                    openedFromIntent = false;
                    onBackPressed();
                }
                return true;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // Order matters: an open drawer is closed first, then the small layout's profile panel
        // goes back to the list, and only otherwise does the activity handle back itself.
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else if (!largeLayout && viewFlipper.getDisplayedChild() != 0 && !openedFromIntent) {
            drawerToggle.setDrawerIndicatorEnabled(true);
            // Animations are switched to the backward slide for this move, then restored to the
            // forward slide that onVpnSelected relies on.
            viewFlipper.setInAnimation(this, R.anim.slide_in_left);
            viewFlipper.setOutAnimation(this, R.anim.slide_out_right);
            viewFlipper.setDisplayedChild(0);
            viewFlipper.setInAnimation(this, R.anim.slide_in_right);
            viewFlipper.setOutAnimation(this, R.anim.slide_out_left);
            // Clearing the fragments and the stored id keeps onStart from reopening this profile.
            vpnConnectFragment.setOptionsEnabled(false);
            vpnConnectFragment.setProfile(null);
            vpnDetailsFragment.setProfile(null);
            backupFragment.profileId = null;
        } else {
            super.onBackPressed();
        }
    }

    /**
     * From API 27 on, location permission is requested when the on-demand feature is enabled with
     * an SSID list, or when any enabled profile has Wi-Fi SSIDs.
     */
    private void requestLocationPermissionIfNeeded() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            boolean locationPermissionRequired = false;
            List<String> ssidList = AppPrefs.getDisableConnectOnDemandSsidList(this);
            if (!AppPrefs.isDisableConnectOnDemand(this) && ssidList != null && !ssidList.isEmpty())
                locationPermissionRequired = true;
            if (!locationPermissionRequired) {
                for (VpnProfile profile : VpnProfile.listEnabled(MainActivity.this)) {
                    if (!profile.getWifiSsids().isEmpty()) {
                        locationPermissionRequired = true;
                        break;
                    }
                }
            }
            // An explanation dialog is shown first, and its dismissal triggers the actual request
            // with request code 1.
            if (locationPermissionRequired && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                MessageDialog.newInstance(getString(R.string.warning),
                        getString(R.string.location_permission_request_warning),
                                dialog-> ActivityCompat.requestPermissions(MainActivity.this,
                                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION} , 1))
                                .show(getFragmentManager(), "MDF");

            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Handles a denial of request 1; an empty result array, as after a cancelled request, is
        // ignored.
        if (requestCode == 1 && grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            List<String> ssidList = AppPrefs.getDisableConnectOnDemandSsidList(this);
            // When on-demand is disabled or has no SSID list, the denial only affects profiles
            // with SSIDs, which are marked dirty and saved again, and the auto-connect screen is
            // offered; otherwise only the on-demand warning is shown.
            if (AppPrefs.isDisableConnectOnDemand(this) || ssidList == null || ssidList.isEmpty()) {
                for (VpnProfile profile : VpnProfile.listEnabled(MainActivity.this)) {
                    if (!profile.getWifiSsids().isEmpty()) {
                        profile.setDirty(true);
                        profile.saveAndReload(this);
                    }
                }
                MessageDialog.newInstance(getString(R.string.warning),
                        getString(R.string.location_permission_deny_auto_connect_warning),
                                dialog-> startActivityForResult(new Intent(this, AutoConnectStatusActivity.class), 4))
                            .show(getFragmentManager(), "MDF");
                return;
            }
            MessageDialog.newInstance(getString(R.string.warning),
                    getString(R.string.location_permission_deny_on_demand_warning),
                            dialog-> startActivityForResult(new Intent(this, OnDemandStatusActivity.class), 5))
                        .show(getFragmentManager(), "MDF");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The auto-connect service is started only if it is not running, while the on-demand start
        // is called on each onStart.
        if (!AutoConnectService.isRunning())
            AutoConnectService.start(this);
        OnDemandService.start(this);
        // The profile to show comes from the retained fragment, which onCreate may have filled
        // from the "P01" extra.
        VpnProfile vpn = VpnProfile.findById(this, backupFragment.profileId);
        // The "P02" extra asks to connect the profile; it is removed afterwards, so the next
        // onStart does not connect again.
        if (!VpnClientService.isRunning() && vpn != null &&
                getIntent().getBooleanExtra("P02", false)) {
            backupFragment.profileId = vpn.getId();
            getIntent().removeExtra("P02");
            onVpnChecked(vpn); // connect
        } else if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
            // The action is cleared so the same intent is not imported again on later onStart
            // calls; only a URI whose last segment ends in ".ovpn" is imported, and a missing URI
            // or segment throws and shows the error toast.
            getIntent().setAction("");
            try {
                ArrayList<Uri> uriList = new ArrayList<>();
                Uri uri = getIntent().getData();
                uriList.add(uri);
                if (uri.getLastPathSegment().endsWith(".ovpn"))
                    new ImportTask().execute(uriList);
            } catch (Exception e) {
                Toast.makeText(this, R.string.error_import_file, Toast.LENGTH_LONG).show();
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(getIntent().getAction())) {
            getIntent().setAction("");
            // Several shared files are imported only after the user confirms.
            ArrayList<Uri> uriList = getIntent().getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            CommonDialog.newConfirmInstance(getString(R.string.confirm), getString(R.string.confirm_import),
                            dialog-> {
                                if (dialog.isConfirmed()) {
                                    try {
                                        new ImportTask().execute(uriList);
                                    } catch (Exception e) {}
                                }
                            })
                    .show(getFragmentManager(), "CDF");
        }
        // Animations are removed so the restored panel appears at once, then the forward slide is
        // set again for later user navigation.
        if (!largeLayout) {
            viewFlipper.setInAnimation(null);
            viewFlipper.setOutAnimation(null);
            if (vpn == null) {
                viewFlipper.setDisplayedChild(0);
                vpnConnectFragment.setOptionsEnabled(false);
            } else
                onVpnSelected(vpn);
            viewFlipper.setInAnimation(this, R.anim.slide_in_right);
            viewFlipper.setOutAnimation(this, R.anim.slide_out_left);
        } else {
            // On large layouts the selection, possibly null, is handed to the list fragment.
            vpnListFragment.selectVpn(vpn);
        }
        updateSettingsViews();
    }

    private void updateSettingsViews() {
        // Builds the version text from the app name, a site string, the build type and version
        // name, and the version code in parentheses on a second line.
        versionInfo.setText(String.format(Locale.getDefault(), "%s %s %s\n%s (%d)",
                getString(R.string.app_name),
                "www.vpnclient.example",
                "release",
                "2.15.73",
                AppPrefs.getVersionCode(this)));
        useAppFileBrowser.setChecked(!AppPrefs.isUseAndroidFileBrowser(this));
        if (AppPrefs.isCloseTunBeforeOpen(this))
            tunOpeningBehavior.setSelection(0);
        else
            tunOpeningBehavior.setSelection(1);
        shortcutsBehavior.setSelection(AppPrefs.getShortcutsBehavior(this));
        VpnProfile.SortOrder sortOrder = AppPrefs.getVpnListSortMode(this);
        VpnProfile.setSortOrder(this, sortOrder);
        sortModeSpinner.setSelection(sortOrder.ordinal());
        // Item order matters: index 0 is the null "default" entry and the scan below starts at 1,
        // so a null or unlisted app locale leaves the new adapter at position 0.
        ArrayAdapter<LocaleItem> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        adapter.add(new LocaleItem(null));
        adapter.add(new LocaleItem(Locale.ENGLISH));
        adapter.add(new LocaleItem(Locale.ITALIAN));
        adapter.add(new LocaleItem(new Locale("ru", "RU")));
        adapter.add(new LocaleItem(new Locale("uk", "UA")));
        adapter.add(new LocaleItem(Locale.SIMPLIFIED_CHINESE));
        adapter.add(new LocaleItem(Locale.TRADITIONAL_CHINESE));
        languageSpinner.setAdapter(adapter);
        Locale appLocale = AppPrefs.resolveLocale(this, null);
        if (appLocale != null) {
            for (int n = 1; n < adapter.getCount(); n++) {
                LocaleItem item = adapter.getItem(n);
                if (item != null && appLocale.equals(item.locale)) {
                    languageSpinner.setSelection(n);
                    break;
                }
            }
        }
        String theme = AppPrefs.getTheme(this, "small");
        // Maps the stored theme name to a spinner position, the inverse of the font size listener;
        // unknown names select position 0.
        switch (theme) {
            case "medium":
                fontSizeSpinner.setSelection(1);
                break;
            case "large":
                fontSizeSpinner.setSelection(2);
                break;
            default:
                fontSizeSpinner.setSelection(0);
                break;
        }
        doNotShowFloatingButtons.setChecked(AppPrefs.isFloatingButtonsHidden(this, false));
        doNotUseKeyStore.setChecked(AppPrefs.isDoNotUseKeyStore(this));
    }

    @Override
    public void onVpnSelected(VpnProfile vpn) {
        if (!largeLayout) {
            drawerToggle.setDrawerIndicatorEnabled(false);
            viewFlipper.setDisplayedChild(1);
            vpnConnectFragment.setOptionsEnabled(true);
            if (vpn != null)
                backupFragment.profileId = vpn.getId();
            else
                backupFragment.profileId = null;
        } else {
            if (vpn == null)
                vpnConnectGroup.setVisibility(View.INVISIBLE);
            else
                vpnConnectGroup.setVisibility(View.VISIBLE);
        }
        vpnConnectFragment.setProfile(vpn);
        vpnDetailsFragment.setProfile(vpn);
    }

    @Override
    public void onConnectRequested() {
        // Only with usage sorting is the list scrolled to its top when a connection is requested.
        if (VpnProfile.getSortOrder() == VpnProfile.SortOrder.SORT_BY_USAGE)
            vpnListFragment.scrollToTop();
    }

    @Override
    public void onResumeRequested() {}

    @Override
    public void onDisconnectRequested() {
        // A disconnect request is passed to the list as the DISCONNECTED state.
        vpnListFragment.onVpnStateChanged(VpnConnection.ConnectionState.DISCONNECTED);
    }

    @Override
    public void openVpn(VpnProfile vpn, boolean isNew) {
        vpnConnectFragment.openProfile(vpn, isNew);
    }

    @Override
    public void onPasswordRequested() {}

    @Override
    public void onSaveCertRequested() {}

    @Override
    public void onRequestRefresh() {
        // On small layouts a refresh request leaves the profile panel by going back to the list.
        if (!largeLayout && viewFlipper.getDisplayedChild() != 0)
            onBackPressed();
    }

    @Override
    public void onProfileUpdated(String profileId) {
        // Both panels reload the changed profile by id.
        vpnConnectFragment.onProfileUpdated(profileId);
        vpnDetailsFragment.reloadProfile(profileId);
    }

    @Override
    public void deleteVpns(ArrayList<VpnProfile> vpnList) {
        vpnConnectFragment.confirmDelete(vpnList);
    }

    @Override
    public void onVpnChecked(VpnProfile vpn) {
        // The profile is set before connect, and before disconnect below, so these calls act on
        // the checked profile rather than on whatever the panel showed.
        vpnConnectFragment.setProfile(vpn);
        vpnConnectFragment.connect();
    }

    @Override
    public void onVpnUnchecked(VpnProfile vpn) {
        vpnConnectFragment.setProfile(vpn);
        vpnConnectFragment.disconnect();
    }

    @Override
    public void onPauseRequested() {}

    /**
     * Headless retained fragment that shares profileId with the activity and keeps backupPassword
     * between starting the document picker and receiving its result.
     */
    public static class BackupFragment extends Fragment {
        public String profileId;
        private String backupPassword;

        public void createBackup() {
            // Only a confirmed password dialog leads to sending the backup.
            PasswordDialog.create(getString(R.string.create_backup), getString(R.string.backup_restore_password),
                            dialog-> {
                                if (dialog.isConfirmed())
                                    sendBackup(dialog.getPassword());
                            })
                        .show(getFragmentManager(), "IDF");
        }

        private void sendBackup(String password) {
            final Context context = getActivity();
            SendToDialog.newInstance(getString(R.string.send_to), "application/octet-stream",
                            sendToResult-> {
                                if (!sendToResult.isCancelled()) {
                                    // Names the file after the current time in
                                    // year-month-day_hour-minute-second form, so names sort in
                                    // time order.
                                    String backupFile = "VPNClientPro_" + (new SimpleDateFormat(
                                            "yyyy-MM-dd_HH-mm-ss", Locale.getDefault())).format(new Date()) + ".bak";
                                    // An SD card target with the Android file browser preference
                                    // opens the system document creator with request code 3,
                                    // keeping the password until the result arrives; if starting
                                    // it throws, the code falls through to the share path.
                                    if (sendToResult.isSendToSdCard() &&
                                            AppPrefs.isUseAndroidFileBrowser(getActivity())) {
                                        try {
                                            backupPassword = password;
                                            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                                            intent.putExtra(Intent.EXTRA_TITLE, backupFile);
                                            intent.addCategory(Intent.CATEGORY_OPENABLE);
                                            intent.setType("application/octet-stream");
                                            startActivityForResult(intent, 3);
                                            return;
                                        } catch (Exception e) {}
                                    }
                                    try {
                                        // The cache backups folder is emptied and recreated, so
                                        // only the newest file stays there, and it is exposed
                                        // through the package's fileprovider authority as a
                                        // content URI.
                                        File cacheDir = new File(context.getCacheDir(), "backups");
                                        AppPrefs.clearDirectory(cacheDir);
                                        cacheDir.mkdirs();
                                        Uri uri = (new Uri.Builder()).scheme("content").authority(
                                                context.getPackageName() + ".fileprovider").appendPath("backups").appendPath(
                                                backupFile).build();
                                        Backup.writeBackup(context, uri, password);
                                        Intent intent = new Intent(Intent.ACTION_SEND);
                                        intent.setClassName(sendToResult.getTargetPackage(),
                                                sendToResult.getTargetActivity());
                                        intent.setType("application/octet-stream");
                                        intent.putExtra(Intent.EXTRA_STREAM, uri);
                                        // The receiver gets read access to the content URI only
                                        // through this grant flag.
                                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        // The app's own SD card activity gets the last backup path
                                        // and the theme and is started for result 2, so the chosen
                                        // path can be remembered.
                                        if (SendToSdCardActivity.class.getName().equals(
                                                sendToResult.getTargetActivity())) {
                                            intent.putExtra("P01", AppPrefs.getLastBackupPath(context,
                                                    null));
                                            intent.putExtra("P02", AppPrefs.getThemeResId(context));
                                            startActivityForResult(intent, 2);
                                        } else
                                            startActivity(intent);
                                    } catch (Exception e) {
                                        CommonDialog.newInstance(getString(R.string.error), e.toString())
                                                .show(getFragmentManager(), "MDF");
                                    }
                                }
                            }
                    )
                    .show(getFragmentManager(), "SDF");
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Retaining the instance keeps profileId and backupPassword through configuration
            // changes, which is why onCreate finds this fragment by tag instead of creating it.
            setRetainInstance(true);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Result 3 writes the backup to the document the user created, using the saved
            // password, then drops the password.
            if (resultCode == RESULT_OK && requestCode == 3)
                try {
                    Backup.writeBackup(getActivity(), data.getData(), backupPassword);
                    backupPassword = null;
                } catch (Exception e) {
                    CommonDialog.newInstance(getString(R.string.error), e.toString())
                            .show(getFragmentManager(), "MDF");
                }
            else if (requestCode == 2)
                // The SD card activity was started from this fragment; its result (the path to
                // remember, or an error) is handled by the activity.
                ((MainActivity) getActivity()).onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Spinner item whose toString gives the shown label: the "default" string for a null locale,
     * otherwise the locale's name in its own language, such as "italiano" for Italian.
     */
    private class LocaleItem {
        Locale locale;
        LocaleItem(Locale locale) {
            this.locale = locale;
        }
        public String toString() {
            return locale != null ? locale.getDisplayName(locale) : getString(R.string._default);
        }
    }

    /**
     * Reads every URI in the background and keeps only profiles that have a remote host; the first
     * read error stops the loop and records a message.
     */
    class ImportTask extends AsyncTask<List<Uri>, Void, List<VpnProfile>> {
        ProgressDialog progressDialog;
        String errorMessage;
        protected List<VpnProfile> doInBackground(List<Uri> ...uriList) {
            List<VpnProfile> vpnList = new ArrayList<>();
            try {
                for (Uri uri : uriList[0]) {
                    VpnProfile vpn = readVpnFromUri(uri);
                    if (vpn.hasRemoteHost())
                        vpnList.add(vpn);
                }
            } catch (IOException e) {
                // An IOException reports that the file cannot be opened; any other failure,
                // including the IllegalArgumentException from readVpnFromUri, reports a bad
                // format.
                errorMessage = getString(R.string.error_cannot_open_file);
            } catch (Exception e) {
                errorMessage = getString(R.string.error_bad_file_format);
            }
            return vpnList;
        }

        protected void onPostExecute(List<VpnProfile> vpnList) {
            super.onPostExecute(vpnList);
            if (errorMessage == null) {
                // A single profile is opened in the connect panel as new and is not saved here;
                // several are saved directly, each replacing the first stored profile with the
                // same name.
                if (vpnList.size() == 1)
                    openVpn(vpnList.get(0), true);
                else {
                    for (VpnProfile vpn : vpnList) {
                        try {
                            if (vpn.hasRemoteHost()) {
                                for (VpnProfile prevVpn : VpnProfile.loadAll(MainActivity.this)) {
                                    if (prevVpn.getName().equals(vpn.getName())) {
                                        prevVpn.delete(MainActivity.this);
                                        break;
                                    }
                                }
                                vpn.saveAndReload(MainActivity.this);
                            }
                        } catch (Exception e) {}
                    }
                }
            }
            // The progress dialog is dismissed before any error dialog is shown.
            progressDialog.dismiss();
            if (errorMessage != null)
                CommonDialog.newInstance(getString(R.string.error), errorMessage)
                            .show(getFragmentManager(), "MDF");
        }

        @SuppressWarnings("deprecation")
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The intent action is cleared again so the import is not repeated by a later onStart.
            MainActivity.this.getIntent().setAction("");
            progressDialog = new ProgressDialog(MainActivity.this);
            progressDialog.setIndeterminate(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
            errorMessage = null;
        }
    }

    /**
     * Builds an OpenVPN profile from a URI; only for file URIs is the parent folder given to
     * importConfigStream and the name taken from the file name without its extension.
     */
    VpnProfile readVpnFromUri(Uri uri) throws IOException {
        InputStream inputStream = getContentResolver().openInputStream(uri);
        OvpnProfile vpn = new OvpnProfile();
        File folder = null;
        String scheme = uri.getScheme();
        if ("file".equals(scheme)) {
            folder = (new File(uri.getPath())).getParentFile();
            try {
                String vpnName = AppPrefs.dropExtension((new File(uri.getEncodedPath())).getName());
                if (vpnName != null) {
                    try {
                        // Names that contain percent escapes are URL-decoded, so "a%20b" becomes
                        // "a b"; a decoding failure keeps the raw name.
                        if (vpnName.contains("%"))
                            vpnName = URLDecoder.decode(vpnName, "UTF-8");
                    } catch (Exception e) {}
                    vpn.setName(vpnName);
                }
            } catch (Exception e) {}
        }
        // A failed parse is turned into an IllegalArgumentException, which ImportTask reports as a
        // bad format.
        if (!vpn.importConfigStream(this, inputStream, folder))
            throw new IllegalArgumentException(getString(R.string.error_bad_file_format));
        if (inputStream != null)
            inputStream.close();
        return vpn;
    }

    @Override
    public void importAnyConnect() {
        // Opens a file picker for ".xml" files, starting in the last backup folder, with request
        // code 6.
        ArrayList<String> filter = new ArrayList<>();
        filter.add(".xml");
        String lastDir = AppPrefs.getLastBackupPath(this, "");
        startActivityForResult(
                AppPrefs.createFilePickerIntent(this, getString(R.string.import_anyconnect_profile),
                        lastDir, filter, true), 6);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result 1 comes from the backup picker: the folder in "P03" is remembered, and a dialog
        // asks for the password when the backup is protected and whether to merge.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            String path = data.getStringExtra("P03");
            AppPrefs.setLastBackupPath(this, path);
            RestoreBackupDialog.newInstance(
                    Backup.isPasswordProtected(this, data.getData()),
                    dialog-> {
                        if (dialog.isConfirmed())
                            restoreBackup(data.getData(), dialog.getPassword(), dialog.isMergeChecked());
                    })
                .show(getFragmentManager(), "RBD");
        }
        else if (requestCode == 2 && resultCode == RESULT_OK) {
            // Result 2 comes from the SD card activity: a non-empty "P03" is an error message,
            // otherwise "P01" holds the path to remember.
            String errorMessage = data.getStringExtra("P03");
            if (!TextUtils.isEmpty(errorMessage))
                CommonDialog.newInstance(getString(R.string.error), errorMessage)
                        .show(getFragmentManager(), "MDF");
            else
                AppPrefs.setLastBackupPath(this, data.getStringExtra("P01"));
        }
        else if (requestCode == 4 || requestCode == 5 || requestCode == 7)
            requestLocationPermissionIfNeeded();
    }

    private void pickBackupFile() {
        // Lists only ".bak" files, starting in the last backup folder, with request code 1.
        ArrayList<String> filter = new ArrayList<>();
        filter.add(".bak");
        String lastDir = AppPrefs.getLastBackupPath(this, "");
        startActivityForResult(
                AppPrefs.createFilePickerIntent(this, getString(R.string.load_backup_file),
                        lastDir, filter, true), 1);
    }

    /**
     * Returns true on success; on failure the exception message is shown and false is returned.
     */
    private boolean restoreBackup(Uri uri, String password, boolean merge) {
        try {
            Backup.restoreBackup(this, uri, password, merge);
            // A profile panel open on a small layout may refer to a profile the restore replaced,
            // so the view goes back to the list.
            if (!largeLayout && viewFlipper.getDisplayedChild() > 0)
                onBackPressed();
            // Logs of removed profiles are deleted, then both services are started again.
            deleteStaleLogs();
            AutoConnectService.start(this);
            OnDemandService.start(this);
            return true;
        } catch (Exception e) {
            CommonDialog.newInstance(getString(R.string.error_title), e.getMessage())
                        .show(getFragmentManager(), "MDF");
            return false;
        }
    }

    /**
     * Deletes the auto backup file from a fixed folder in external storage and then removes the
     * folder if it is empty; failures are ignored.
     */
    private void deleteAutoBackup() {
        String path = Environment.getExternalStorageDirectory().getAbsolutePath();
        File dir = new File(path, "OpenVPNClient");
        File file = new File(dir, "autobackup.bak");
        try {
            if (file.delete() && dir.isDirectory()) {
                File[] list = dir.listFiles();
                if (list.length == 0)
                    dir.delete();
            }
        } catch (Exception e) {}
    }

    /**
     * Each log file's name without its extension is used as a profile id, and logs whose id
     * matches no stored profile are deleted; any failure stops the cleanup quietly.
     */
    private void deleteStaleLogs() {
        try {
            for (File file : AppPrefs.getLogsDir(this).listFiles()) {
                String vpnId = AppPrefs.removeExtension(file.getName());
                if (VpnProfile.findById(this, vpnId) == null)
                    file.delete();
            }
        } catch (Exception e) {}
    }
}
