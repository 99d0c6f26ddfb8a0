/*
 * Shows a dialog with two choices for adding a remote server; a click on either choice stores that
 * button's view id, reports it to the callback given to newInstance, and closes the dialog.
 */
package it.valrevan.openvpn;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import it.valrevan.common.dialog.CommonDialog;
import it.valrevan.common.dialog.Callback;

public class AddRemoteServerDialog extends CommonDialog<AddRemoteServerDialog> {
  private int selectedId;
  /**
   * Both choice buttons share this listener. The id is stored before notifyResult, so the callback
   * can already read it with getSelectedId.
   */
  private View.OnClickListener clickListener = v -> {
    selectedId = v.getId();
    notifyResult();
    dismiss();
  };

  public AddRemoteServerDialog() {
  }

  public static AddRemoteServerDialog newInstance(final Callback<AddRemoteServerDialog> callback) {
    AddRemoteServerDialog dlg = new AddRemoteServerDialog();
    dlg.setCallback(callback);
    return dlg;
  }

  /**
   * Returns 0 until a choice has been clicked.
   */
  public int getSelectedId() {
    return selectedId;
  }

  @Override public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                                     final Bundle savedInstanceState) {
    setTitle(getString(R.string.add_remote_server));
    View view = inflater.inflate(R.layout.new_remote_server_dialog, container);
    view.findViewById(R.id.add_remote_server_button).setOnClickListener(clickListener);
    view.findViewById(R.id.copy_remote_server_button).setOnClickListener(clickListener);
    setNegativeButton(R.string.cancel, null);
    return view;
  }
}
