package it.valrevan.openvpn;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

/**
 * Edits a connection's port knocking sequence. Started by EditConnectionFragment with "P01" the
 * sequence and "P02" the host the knocks go to; "P01" of the result is the edited sequence.
 * A sequence is a list of steps "Tn" (TCP port n), "Un" (UDP port n), "Pn" (pause of n ms) and
 * "In" (ping of n bytes), separated by commas; VpnClientService knocks in that order.
 */
public class EditPortKnockingListActivity extends Activity {
    /**
     * Indexed by the type spinner's position, so the order has to match the spinner's entries.
     */
    private static final char[] TYPES = {'T', 'U', 'P', 'I'};

    private ArrayList<PortKnock> knocks;
    private ArrayAdapter<PortKnock> adapter;
    private Spinner typeSpinner;
    private EditText valueEdit;

    public static class PortKnock {
        public char type;
        public int value;

        public PortKnock(char type, int value) {
            this.type = type;
            this.value = value;
        }

        /** The form stored in the sequence, e.g. "T1234". */
        public String toCode() {
            // char plus String concatenates: 'T' and 1234 give "T1234".
            return type + Integer.toString(value);
        }

        @Override
        public String toString() {
            switch (type) {
                case 'U': return "UDP " + value;
                case 'P': return "Pause " + value + " ms";
                case 'I': return "Ping " + value + " bytes";
                default: return "TCP " + value;
            }
        }
    }

    /** The steps of a sequence; a null or empty one gives none, and steps that do not parse are left out. */
    public static List<PortKnock> parseSequence(String sequence) {
        List<PortKnock> list = new ArrayList<>();
        if (sequence != null) {
            // Steps may be separated by commas, whitespace or both, and letters may be lower case:
            // " t1000, u2000 P500" gives T1000, U2000, P500.
            for (String step : sequence.trim().split("[,\\s]+")) {
                // Empty pieces, such as the one before a leading comma, and a bare letter are
                // skipped.
                if (step.length() < 2)
                    continue;
                char type = Character.toUpperCase(step.charAt(0));
                try {
                    int value = Integer.parseInt(step.substring(1));
                    // Unknown letters and negative values are dropped. A value that does not fit
                    // in an int fails to parse and is skipped. Zero is kept here, though the add
                    // button takes 1 and up.
                    if ("TUPI".indexOf(type) >= 0 && value >= 0)
                        list.add(new PortKnock(type, value));
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return list;
    }

    /**
     * Joined with commas and no spaces; an empty list gives "".
     */
    public static String formatSequence(List<PortKnock> list) {
        StringBuilder sb = new StringBuilder();
        for (PortKnock k : list) {
            if (sb.length() > 0)
                sb.append(',');
            sb.append(k.toCode());
        }
        return sb.toString();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_port_knocking_list);
        String host = getIntent().getStringExtra("P02");
        setTitle(host == null || host.isEmpty() ? getString(R.string.port_knocking)
                : getString(R.string.port_knocking) + " " + host);
        // The saved state holds the sequence in text form, so recreation goes through the same
        // parse as the intent.
        knocks = new ArrayList<>(parseSequence(savedInstanceState != null ?
                savedInstanceState.getString("S01") : getIntent().getStringExtra("P01")));
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, knocks);
        ListView list = findViewById(R.id.list);
        list.setAdapter(adapter);
        // A long press removes the step.
        list.setOnItemLongClickListener((parent, view, position, id) -> {
            knocks.remove(position);
            adapter.notifyDataSetChanged();
            return true;
        });
        typeSpinner = findViewById(R.id.type);
        valueEdit = findViewById(R.id.value);
        findViewById(R.id.add_button).setOnClickListener(v -> {
            int value;
            try {
                // An empty or non-numeric field becomes -1, which fails the range check below.
                value = Integer.parseInt(valueEdit.getText().toString().trim());
            } catch (NumberFormatException e) {
                value = -1;
            }
            char type = TYPES[typeSpinner.getSelectedItemPosition()];
            // Ports go from 1 to 65535; a pause or a ping size only has to be positive.
            if (value < 1 || ((type == 'T' || type == 'U') && value > 65535)) {
                // The message states the range checked: 1 to 65535 for ports, 1 to
                // Integer.MAX_VALUE otherwise.
                valueEdit.setError(getString(R.string.error_out_of_range_field, 1,
                        (type == 'T' || type == 'U') ? 65535 : Integer.MAX_VALUE));
                return;
            }
            knocks.add(new PortKnock(type, value));
            adapter.notifyDataSetChanged();
            valueEdit.setText("");
        });
        findViewById(R.id.ok_button).setOnClickListener(v -> {
            setResult(RESULT_OK, new Intent().putExtra("P01", formatSequence(knocks)));
            finish();
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("S01", formatSequence(knocks));
    }
}
