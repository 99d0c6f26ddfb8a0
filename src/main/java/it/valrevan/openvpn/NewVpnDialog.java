/*
 * Offers the ways to start a new VPN profile: three empty-profile buttons, two import buttons and
 * an optional copy button. Every button shares one listener. It records the clicked view id,
 * reports it to the callback and dismisses the dialog, so the caller learns the choice from
 * getSelectedId.
 */
package it.valrevan.openvpn;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import it.valrevan.common.dialog.CommonDialog;
import it.valrevan.common.dialog.Callback;

public class NewVpnDialog extends CommonDialog<NewVpnDialog> {
  private boolean showCopyButton;
  private int selectedId;
  private View.OnClickListener clickListener = v -> {
    selectedId = v.getId();
    notifyResult();
    dismiss();
  };

  public NewVpnDialog() {
  }

  public static NewVpnDialog newInstance(boolean showCopyButton, Callback<NewVpnDialog> callback) {
    NewVpnDialog dlg = new NewVpnDialog();
    dlg.setShowCopyButton(showCopyButton);
    dlg.setCallback(callback);
    return dlg;
  }

  /**
   * This flag is read in onCreateView, so it only takes effect when it is set before the view is
   * built.
   */
  public void setShowCopyButton(boolean showCopyButton) {
    this.showCopyButton = showCopyButton;
  }

  public int getSelectedId() {
    return selectedId;
  }

  @Override public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                                     final Bundle savedInstanceState) {
    setTitle(getString(R.string.add_vpn_profile));
    View view = inflater.inflate(R.layout.new_vpn_dialog, container);
    view.findViewById(R.id.empty_ovpn_button).setOnClickListener(clickListener);
    view.findViewById(R.id.empty_sstp_button).setOnClickListener(clickListener);
    view.findViewById(R.id.empty_openconnect_button).setOnClickListener(clickListener);
    view.findViewById(R.id.import_ovpn_button).setOnClickListener(clickListener);
    view.findViewById(R.id.import_anyconnect_button).setOnClickListener(clickListener);
    // The copy button gets the same listener as the others, but it is removed from the layout with
    // GONE unless showCopyButton is true.
    Button copyButton = view.findViewById(R.id.copy_button);
    copyButton.setOnClickListener(clickListener);
    if (showCopyButton)
      copyButton.setVisibility(View.VISIBLE);
    else
      copyButton.setVisibility(View.GONE);
    setNegativeButton(R.string.cancel, null);
    return view;
  }
}
