/*
 * Shows the details of one certificate and lets the user import a replacement through the hosting
 * EditCertificatesActivity. The certificate comes from the activity in onCreate and is then
 * replaced by the first one in each non-empty parse result. hasCertificate() is the check the
 * activity can use before saving, and it shows the error view when nothing usable is set.
 */
package it.valrevan.openvpn;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class CertificateFragment extends Fragment implements EditCertificatesActivity.CertificateListener {

	private CertUtils.CertEntry certificate;
	private TextView errorView, detailsView;

	public CertUtils.CertEntry getCertificate() {
		return certificate;
	}

	@Override
	public void onCertificatesLoaded(CertUtils.CertParseResult result) {
		// An empty result keeps the current certificate; when a result has several certificates,
		// only the first is taken.
		if (!result.certs.isEmpty()) {
			certificate = result.certs.get(0);
			detailsView.setText(CertUtils.getDetails(certificate.pem));
			errorView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onCertificatesReset() {
	}

	public boolean hasCertificate() {
		boolean valid = true;
		// A certificate whose name is null or empty counts as missing.
		if (certificate == null || certificate.name == null || certificate.name.isEmpty()) {
			errorView.setVisibility(View.VISIBLE);
			valid = false;
		}
		return valid;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
		certificate = ((EditCertificatesActivity) getActivity()).getCertificate();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.edit_certificate, container, false);
		errorView = (TextView) v.findViewById(R.id.error);
		detailsView = (TextView) v.findViewById(R.id.cert_details);
		// Passes true to startImport, whereas the list fragment passes false.
		v.findViewById(R.id.import_button).setOnClickListener(v1 -> {
			((EditCertificatesActivity) getActivity()).startImport(getString(R.string.import_certificate), true);
		});
		if (certificate != null)
			detailsView.setText(CertUtils.getDetails(certificate.pem));
		return v;
	}

}
