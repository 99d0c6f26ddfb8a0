/*
 * Writes three settings through AppPrefs, forces both preference stores to reload and checks that
 * the values read back unchanged. The data unit is read directly under its "data_unit" key.
 */
package it.valrevan.openvpn;

import static org.junit.Assert.*;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppPrefsTest {
    @Test
    public void settingsSurviveAReloadOfTheStore() {
        Context ctx = RuntimeEnvironment.getApplication();
        AppPrefs.setDataUnit(ctx, 1);
        AppPrefs.setLastOvpnPath(ctx, "/sdcard/vpn");
        AppPrefs.setVpnListSortMode(ctx, VpnProfile.SortOrder.SORT_BY_USAGE);
        // Both stores are reloaded, so each setting is read back from storage wherever it is kept.
        AppPrefs.getPrefs(ctx).reloadIfChanged(true);
        AppPrefs.getLocalPrefs(ctx).reloadIfChanged(true);
        assertEquals("/sdcard/vpn", AppPrefs.getLastOvpnPath(ctx, null));
        assertEquals(VpnProfile.SortOrder.SORT_BY_USAGE, AppPrefs.getVpnListSortMode(ctx));
        assertEquals(1, AppPrefs.getPrefs(ctx).getInt("data_unit", -1));
    }
}
