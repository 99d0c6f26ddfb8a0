/*
 * Warns about a certificate by showing a message and a description built by
 * CertUtils.describeCertificate, then reports the user's answer through two flags. Ok sets
 * accepted, and the optional neutral button sets doNotShowAgain; each notifies the callback and
 * dismisses. Cancel sets neither flag.
 */
package it.valrevan.openvpn;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import it.valrevan.common.dialog.CommonDialog;
import it.valrevan.common.dialog.Callback;

public class SaveCertificateDialog extends CommonDialog<SaveCertificateDialog> {
  private String message;
  private String certificateDetails;
  private boolean showDoNotShowAgain;
  /**
   * Set only by Ok. Both flags start false, and the neutral button leaves this one false.
   */
  private boolean accepted;
  private boolean doNotShowAgain;

  public SaveCertificateDialog() {
  }

  public static SaveCertificateDialog newInstance(final String message, final String certificateDetails, final boolean showDoNotShowAgain,
                                                  final Callback<SaveCertificateDialog> callback) {
    SaveCertificateDialog dlg = new SaveCertificateDialog();
    dlg.setMessage(message);
    dlg.setCertificateDetails(certificateDetails);
    dlg.setShowDoNotShowAgain(showDoNotShowAgain);
    dlg.setCallback(callback);
    return dlg;
  }

  /**
   * Read in onCreateView, as are message and certificateDetails, so all three must be set before
   * the view is built.
   */
  public void setShowDoNotShowAgain(final boolean showDoNotShowAgain) {
    this.showDoNotShowAgain = showDoNotShowAgain;
  }

  public void setMessage(final String message) {
    this.message = message;
  }

  public void setCertificateDetails(final String certificateDetails) {
    this.certificateDetails = certificateDetails;
  }

  public boolean isAccepted() {
    return accepted;
  }

  public boolean isDoNotShowAgain() {
    return doNotShowAgain;
  }

  @Override public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                                     final Bundle savedInstanceState) {
    setTitle(getString(R.string.warning));
    View view = inflater.inflate(R.layout.save_certificate_dialog, container);
    TextView textView = view.findViewById(R.id.message);
    textView.setText(message);
    textView = view.findViewById(R.id.certificate_details);
    // certificateDetails is passed through CertUtils.describeCertificate rather than shown as
    // given.
    textView.setText(CertUtils.describeCertificate(certificateDetails));
    setPositiveButton(R.string.ok, v -> {
      accepted = true;
      notifyResult();
      dismiss();
    });
    setNegativeButton(R.string.cancel, null);
    // The neutral button exists only when showDoNotShowAgain is true; otherwise isDoNotShowAgain
    // stays false.
    if (showDoNotShowAgain)
      setNeutralButton(R.string.do_not_show_again, v -> {
        doNotShowAgain = true;
        notifyResult();
        dismiss();
      });
    return view;
  }
}
