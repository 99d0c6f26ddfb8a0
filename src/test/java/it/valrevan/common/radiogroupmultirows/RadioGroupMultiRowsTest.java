/*
 * Checks that the group keeps radio buttons mutually exclusive when each button sits inside its
 * own LinearLayout row. A plain RadioGroup only tracks buttons that are its direct children.
 */
package it.valrevan.common.radiogroupmultirows;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.LinearLayout;
import android.widget.RadioButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RadioGroupMultiRowsTest {

    @Test
    public void buttonsInDifferentRowsStayMutuallyExclusive() {
        // A null AttributeSet is passed, as for a view built in code rather than inflated.
        RadioGroupMultiRows group = new RadioGroupMultiRows(RuntimeEnvironment.getApplication(), null);
        LinearLayout row1 = new LinearLayout(RuntimeEnvironment.getApplication());
        LinearLayout row2 = new LinearLayout(RuntimeEnvironment.getApplication());
        RadioButton udp = new RadioButton(RuntimeEnvironment.getApplication());
        RadioButton tcp = new RadioButton(RuntimeEnvironment.getApplication());
        row1.addView(udp);
        row2.addView(tcp);
        // The rows get their buttons before they join the group, so the group has to pick up
        // buttons nested one level down.
        group.addView(row1);
        group.addView(row2);

        // Checking tcp after udp must uncheck udp and move the group's checked id to tcp.
        udp.setChecked(true);
        tcp.setChecked(true);

        assertFalse(udp.isChecked());
        assertTrue(tcp.isChecked());
        assertTrue(group.getCheckedRadioButtonId() == tcp.getId());
    }
}
