package it.valrevan.openvpn;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Edits the custom headers sent to an HTTP proxy. Started by EditConnectionFragment with "P01" the
 * header list; "P01" of the result is the edited list. A tap edits a header with HttpHeaderDialog,
 * a long press removes it.
 */
public class EditHttpHeaderListActivity extends Activity {
    private ArrayList<VpnProfile.HttpHeader> headers;
    private ArrayAdapter<VpnProfile.HttpHeader> adapter;

    // position -1 adds a header, any other replaces the one there
    private void editHeader(VpnProfile.HttpHeader header, int position) {
        // A null header opens the dialog for a new one; a cancelled dialog or a null result leaves
        // the list as it is.
        HttpHeaderDialog.newInstance(header, dialog -> {
            if (dialog.isConfirmed() && dialog.getHeader() != null) {
                if (position == -1)
                    headers.add(dialog.getHeader());
                else
                    headers.set(position, dialog.getHeader());
                adapter.notifyDataSetChanged();
            }
        }).show(getFragmentManager(), "HHD");
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_http_header_list);
        setTitle(R.string.http_headers);
        // The list is kept across recreation, as the retained header dialog adds to it.
        headers = (ArrayList<VpnProfile.HttpHeader>) getLastNonConfigurationInstance();
        // Only on a fresh start: the intent's list is copied, so the caller's list is never
        // edited, and a missing extra gives an empty list.
        if (headers == null) {
            ArrayList<VpnProfile.HttpHeader> given =
                    (ArrayList<VpnProfile.HttpHeader>) getIntent().getSerializableExtra("P01");
            headers = given == null ? new ArrayList<>() : new ArrayList<>(given);
        }
        // The adapter wraps this very list, so every change to it needs notifyDataSetChanged.
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, headers);
        ListView list = findViewById(R.id.list);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> editHeader(headers.get(position), position));
        list.setOnItemLongClickListener((parent, view, position, id) -> {
            headers.remove(position);
            adapter.notifyDataSetChanged();
            return true;
        });
        findViewById(R.id.add_button).setOnClickListener(v -> editHeader(null, -1));
        findViewById(R.id.ok_button).setOnClickListener(v -> {
            // The result holds the live list itself, not a copy.
            setResult(RESULT_OK, new Intent().putExtra("P01", headers));
            finish();
        });
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // The same list object comes back from getLastNonConfigurationInstance in the next
        // onCreate.
        return headers;
    }
}
