package it.valrevan.openvpn;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The settings screen keeps the chosen font size and data unit when confirmed. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void confirmSavesTheFontSizeAndTheDataUnit() {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity activity = controller.get();
        AppPrefs.setTheme(activity, "small");

        ((Spinner) activity.findViewById(R.id.data_unit)).setSelection(1);
        ((Spinner) activity.findViewById(R.id.font_size)).setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        // The new size shows at once: the screen is recreated with the pending choices.
        activity = controller.recreate().get();
        assertEquals(2, ((Spinner) activity.findViewById(R.id.font_size)).getSelectedItemPosition());
        shadowOf(activity).clickMenuItem(R.id.confirm);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("large", AppPrefs.getTheme(activity, "small"));
        assertEquals(1, AppPrefs.getDataUnit(activity));
    }
}
