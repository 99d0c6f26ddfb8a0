/*
 * Edits a route in a dialog: validateFields checks the destination, prefix length and optional
 * gateway as IPv4 or IPv6 addresses, and OK builds a fresh Route from the trimmed fields, keeps
 * the old metric, normalizes it and stores it in route before notifying the callback.
 * newIpv6Instance only sets the ipv6 flag, which switches the address check, the prefix limit, the
 * error text and the default prefix.
 */
package it.valrevan.openvpn;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import it.valrevan.common.dialog.Callback;
import it.valrevan.common.dialog.CommonDialog;
import it.valrevan.common.ip.IpAddressUtils;

/**
 * Edits one IPv4 or IPv6 route of a profile: destination, prefix length, optional gateway and
 * whether the route is excluded from the tunnel. The route given is left as it is; on OK,
 * getRoute() returns a new one.
 */
public class RouteDialog extends CommonDialog<RouteDialog> {
    /**
     * The route to edit, null when adding; after OK it holds the new route that getRoute returns.
     */
    private VpnProfile.Route route;
    /**
     * Chooses 128 or 32 as the prefix limit and default, the address check and the error message.
     */
    private boolean ipv6;
    private boolean showExclude;

    private TextView destinationText;
    private TextView bitsText;
    private TextView gatewayText;
    private CheckBox excludeBox;

    /** route null adds a route; showExclude offers the exclude box. */
    public static RouteDialog newInstance(VpnProfile.Route route, boolean showExclude, Callback<RouteDialog> callback) {
        RouteDialog dialog = new RouteDialog();
        dialog.route = route;
        dialog.showExclude = showExclude;
        dialog.setCallback(callback);
        return dialog;
    }

    public static RouteDialog newIpv6Instance(VpnProfile.Route route, boolean showExclude, Callback<RouteDialog> callback) {
        RouteDialog dialog = newInstance(route, showExclude, callback);
        dialog.ipv6 = true;
        return dialog;
    }

    public VpnProfile.Route getRoute() {
        return route;
    }

    private boolean isAddress(String s) {
        return ipv6 ? IpAddressUtils.isIpv6Address(s) : IpAddressUtils.isIpv4Address(s);
    }

    /**
     * Every field is checked so each bad one shows its own error, but only the first bad field
     * takes the focus, because valid is still true only until the first failure.
     */
    private boolean validateFields() {
        boolean valid = true;
        int error = ipv6 ? R.string.error_must_be_valid_ipv6 : R.string.error_must_be_valid_ipv4;
        if (!isAddress(destinationText.getText().toString().trim())) {
            destinationText.setError(getString(error));
            destinationText.requestFocus();
            valid = false;
        }
        int max = ipv6 ? 128 : 32;
        // Starts at -1 so empty or non-numeric input fails the range check: "" or "x" gives -1,
        // "33" on IPv4 exceeds 32, while "0" through "32" pass.
        int bits = -1;
        try {
            bits = Integer.parseInt(bitsText.getText().toString().trim());
        } catch (NumberFormatException ignored) {
        }
        if (bits < 0 || bits > max) {
            bitsText.setError(getString(R.string.error_out_of_range_field, 0, max));
            if (valid)
                bitsText.requestFocus();
            valid = false;
        }
        String gateway = gatewayText.getText().toString().trim();
        // An empty gateway is allowed; only a non-empty one must be an address of the same family.
        if (!gateway.isEmpty() && !isAddress(gateway)) {
            gatewayText.setError(getString(error));
            if (valid)
                gatewayText.requestFocus();
            valid = false;
        }
        return valid;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setTitle(getString(R.string.edit_route));
        View view = inflater.inflate(R.layout.route_dialog, container);
        destinationText = view.findViewById(R.id.destination);
        bitsText = view.findViewById(R.id.bits);
        gatewayText = view.findViewById(R.id.gateway);
        excludeBox = view.findViewById(R.id.exclude);
        // When the box is hidden its checked state is ignored on OK, so such routes are never
        // excluded.
        excludeBox.setVisibility(showExclude ? View.VISIBLE : View.GONE);

        // On a recreation the views restore their own text, so the route's values are written only
        // the first time.
        if (savedInstanceState == null) {
            if (route != null) {
                destinationText.setText(route.destination);
                bitsText.setText(Integer.toString(route.bits));
                gatewayText.setText(route.gateway);
                excludeBox.setChecked(route.exclude);
            } else {
                // A new route starts as a single host.
                bitsText.setText(ipv6 ? "128" : "32");
            }
        }

        setPositiveButton(R.string.ok, v -> {
            if (validateFields()) {
                VpnProfile.Route r = new VpnProfile.Route();
                r.destination = destinationText.getText().toString().trim();
                // Cannot throw here: validateFields has just parsed the same trimmed text.
                r.bits = Integer.parseInt(bitsText.getText().toString().trim());
                r.gateway = gatewayText.getText().toString().trim();
                r.exclude = showExclude && excludeBox.isChecked();
                if (route != null)
                    r.metric = route.metric;
                r.normalize();
                // Replaced before notifyResult so the callback reads the new route through
                // getRoute.
                route = r;
                notifyResult();
                dismiss();
            }
        });
        // Cancel only dismisses; route stays as it was.
        setNegativeButton(R.string.cancel, null);
        return view;
    }
}
