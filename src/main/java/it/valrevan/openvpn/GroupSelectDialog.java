/*
 * Dialog that lists group entries in a spinner and reports the chosen one, plus a save checkbox,
 * through the callback given to newInstance. The strings passed in are parsed into HostPort items
 * before the view exists. onCreateView binds them to the spinner, and the getters read the widgets
 * afterwards, returning an empty or false result until then.
 */
package it.valrevan.openvpn;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;

import it.valrevan.common.dialog.CommonDialog;
import it.valrevan.common.dialog.Callback;

import java.util.ArrayList;
import java.util.List;

public class GroupSelectDialog extends CommonDialog<GroupSelectDialog>
{
    private ArrayList<VpnProfile.HostPort> groups;
    private Spinner groupSpinner;
    private CheckBox saveCheckBox;

    public static GroupSelectDialog newInstance(String title, List<String> groups,
                                                Callback<GroupSelectDialog> callback)
    {
        GroupSelectDialog ret = new GroupSelectDialog();
        ret.setTitle(title);
        ret.setGroups(groups);
        ret.setCallback(callback);
        return ret;
    }

    /**
     * Must be called with a non-null list before onCreateView, because the spinner adapter is
     * built from this list.
     */
    public void setGroups(List<String> groups)
    {
        this.groups = new ArrayList<>();
        for (String group : groups)
            this.groups.add(VpnProfile.HostPort.parse(group));
    }

    /**
     * Falls back to an empty HostPort when the view is not created yet or nothing is selected, so
     * callers never get null.
     */
    public VpnProfile.HostPort getSelectedGroup()
    {
        if ((groupSpinner != null) && (groupSpinner.getSelectedItem() != null))
            return (VpnProfile.HostPort) groupSpinner.getSelectedItem();
        else
            return new VpnProfile.HostPort("", "");
    }

    public boolean isSaveChecked()
    {
        return (saveCheckBox != null) && saveCheckBox.isChecked();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        View ret = inflater.inflate(R.layout.group_select_dialog, container);
        groupSpinner = ret.findViewById(R.id.group);
        saveCheckBox = ret.findViewById(R.id.save_group);

        ArrayAdapter<VpnProfile.HostPort> aa = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_spinner_item, groups);
        aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        //Setting the ArrayAdapter data on the Spinner
        groupSpinner.setAdapter(aa);

        // The positive and negative buttons run the same code; both report a result and close the
        // dialog.
        setPositiveButton(R.string.ok, v -> {
            notifyResult(); dismiss();
        });
        // A null listener cancels: the callback hears of it with isCancelled(), and the request stays.
        setNeutralButton(R.string.hide, null);
        setNegativeButton(R.string.disconnect, v -> {
            notifyResult(); dismiss();
        });
        return ret;
    }
}
