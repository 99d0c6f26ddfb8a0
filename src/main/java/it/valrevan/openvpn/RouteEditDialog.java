/*
 * Dialog that edits one route as a destination address plus a prefix length. On OK the fields are
 * validated, copied into the route and normalized, and only then is the callback notified and the
 * dialog dismissed; invalid input keeps the dialog open and shows field errors. A null route is
 * replaced by a new one with 32 bits, while a route that was passed in is changed in place.
 */
package it.valrevan.openvpn;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import it.valrevan.common.dialog.Callback;
import it.valrevan.common.dialog.CommonDialog;
import it.valrevan.common.ip.IpAddressUtils;

public class RouteEditDialog
        extends
            CommonDialog<RouteEditDialog> {

    /**
     * The route being edited; when newInstance received one, this is the caller's own object.
     */
    private VpnProfile.Route route;

    private TextView destinationText;
    private TextView bitsText;

    public RouteEditDialog() {
    }

    public static RouteEditDialog newInstance(VpnProfile.Route route, Callback<RouteEditDialog> callback) {
        RouteEditDialog dialog = new RouteEditDialog();
        dialog.setRoute(route);
        dialog.setCallback(callback);
        return dialog;
    }

    // Properties

    public void setRoute(VpnProfile.Route route) {
        this.route = route;
    }

    public VpnProfile.Route getRoute() {
        return route;
    }

    // Public Methods

    public void populateFields() {
        destinationText.setText(route.destination);
        bitsText.setText(Integer.toString(route.bits));
    }

    public boolean validateFields() {
        String destination = destinationText.getText().toString().trim();
        // Any text that is not IPv4, including invalid text, is checked against the IPv6 range of
        // 1 to 128.
        boolean ipv6 = !IpAddressUtils.isIpv4Address(destination);

        boolean validated = true;

        // Destination
        if (destination.isEmpty() || !(IpAddressUtils.isIpv6Address(destination) || IpAddressUtils.isIpv4Address(destination))) {
            destinationText.setError(getResources().getString(R.string.error_must_be_valid_ip));
            destinationText.requestFocus();
            validated = false;
        }

        // Bits
        int bits = 0;
        try {
            bits = Integer.parseInt(bitsText.getText().toString().trim());
        } catch (Exception e) {
            // ignore
        }
        if (ipv6) {
            if (bits < 1 || bits > 128) {
                bitsText.setError(
                        getResources().getString(R.string.error_out_of_range_field, 1, 128));
                // Focus moves to the bits field only when the destination was valid, so it lands
                // on the first bad field.
                if (validated)
                    bitsText.requestFocus();
                validated = false;
            }
        } else if (bits < 1 || bits > 32) {
            bitsText.setError(
                    getResources().getString(R.string.error_out_of_range_field, 1, 32));
            if (validated)
                bitsText.requestFocus();
            validated = false;
        }

        return validated;
    }

    public boolean saveRoute() {
        boolean success = false;

        if (validateFields()) {
            route.destination = destinationText.getText().toString().trim();
            // Parsing again cannot throw here, because validateFields accepts only integers from 1
            // to 128.
            route.bits = Integer.parseInt(bitsText.getText().toString().trim());
            route.normalize();
            success = true;
        }

        return success;
    }

    // Lifecycle Methods

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setTitle(getString(R.string.edit_route));
        View view = inflater.inflate(R.layout.edit_on_demand_route, container);

        if (route == null) {
            route = new VpnProfile.Route();
            // A new route starts at 32 bits, which is a single IPv4 host.
            route.bits = 32;
        }

        destinationText = view.findViewById(R.id.destination);
        bitsText = view.findViewById(R.id.bits);

        setPositiveButton(R.string.ok, v -> {
            if (saveRoute()) {
                notifyResult();
                dismiss();
            }
        });

        setNegativeButton(R.string.cancel, null);

        destinationText.requestFocus();

        // The fields are filled from the route only on first creation.
        if (savedInstanceState == null)
            populateFields();

        return view;
    }
}
