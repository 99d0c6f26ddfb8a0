package it.valrevan.openvpn;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * The authentication modes offered by AuthenticationFragment. A mode is the bit mask stored in
 * option 46: 1|2 TLS with a CA, 4 client certificate, 8 user name and password, 16 static key.
 */
public class AuthModeAdapter extends ArrayAdapter<String> {
    // in the order of R.array.edit_auth_mode_items
    private static final int[] MODES = {7, 11, 15, 16};

    public AuthModeAdapter(Context context) {
        super(context, android.R.layout.simple_spinner_item,
                context.getResources().getStringArray(R.array.edit_auth_mode_items));
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    /**
     * Each mode combines the class's bits: 7 is 1|2|4, 11 is 1|2|8, 15 is 1|2|4|8, and 16 is the
     * static key alone.
     */
    public int getAuthModeValue(int position) {
        // An out-of-range position, such as -1 from an empty spinner, gives the first mode (7).
        return MODES[position < 0 || position >= MODES.length ? 0 : position];
    }

    /** The position of a mode; a mode not offered gives the first one. */
    public int positionOfValue(int mode) {
        for (int i = 0; i < MODES.length; i++)
            if (MODES[i] == mode)
                return i;
        return 0;
    }
}
