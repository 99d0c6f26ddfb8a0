package it.valrevan.openvpn;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import it.valrevan.common.net.Ipv4Route;
import it.valrevan.common.net.Ipv6Route;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RouteConfigTest {
    private static List<String> names(Iterable<?> routes) {
        List<String> l = new ArrayList<>();
        for (Object r : routes) l.add(r.toString());
        return l;
    }

    @Test
    public void excludedNetworkSplitsTheRoutesAroundIt() {
        OvpnProfile p = new OvpnProfile();
        p.remove(1021); // keep the machine's own networks out of the count
        VpnProfile.Route lan = new VpnProfile.Route();
        lan.destination = "192.168.1.0";
        lan.bits = 24;
        lan.exclude = true;
        p.setIpv4Routes(java.util.Collections.singletonList(lan));
        p.putString(52, "10.8.0.1");
        RouteConfig rc = new RouteConfig(null);
        p.applyToBuilder(rc, false);
        rc.addIpAddress("10.8.0.6", 24);
        rc.addRoute("0.0.0.0", 1, "", 0);
        rc.addRoute("128.0.0.0", 1, "", 0);
        List<String> r = names(rc.getIpv4Routes());
        assertTrue(r.contains("0.0.0.0/1"));
        assertFalse(r.contains("128.0.0.0/1"));
        assertTrue(r.contains("192.168.0.0/24"));
        assertTrue(r.contains("192.168.2.0/23"));
        assertTrue(r.contains("128.0.0.0/2"));
        assertFalse(r.contains("192.168.1.0/24"));
        // the halves cover 128.0.0.0/1 less the /24: 24 routes
        assertEquals(1 + 23, r.size());
        assertEquals("10.8.0.6/24\n", rc.dumpIpv4Addresses());
        assertEquals("10.8.0.1\n", rc.dumpDnsServers());
    }

    @Test
    public void splittingEdges() {
        RouteConfig rc = new RouteConfig(null);
        rc.addRoute("10.0.0.0", 8, "", 0);
        rc.addRoute("172.16.0.0", 12, "", 0);
        rc.getIpv4Routes();
        rc.excludeIpv4Network("10.0.0.0", 8);      // the whole route goes
        rc.excludeIpv4Network("172.16.0.5", 32);  // a host leaves 32-12 = 20 routes
        List<String> r = names(rc.getIpv4Routes());
        assertFalse(r.contains("10.0.0.0/8"));
        assertEquals(20, r.size());
        assertTrue(r.contains("172.16.0.4/32"));
        rc.addExcludedIpv4Network(0xAC100004, 32); // 172.16.0.4
        assertFalse(names(rc.getIpv4Routes()).contains("172.16.0.4/32"));

        rc.setIpv6Enabled(true);
        rc.addRoute("2000::", 3, "", 0);
        rc.excludeRoute("2001:db8::", 32);
        assertEquals(29, rc.getIpv6Routes().size());
        assertFalse(names(rc.getIpv6Routes()).contains("2000::/3"));
        Ipv6Route first = rc.getIpv6Routes().iterator().next();
        assertEquals("2000:0:0:0:0:0:0:0/16", first.toString());
        rc.addExcludedIpv6Network(new byte[]{0x20, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, 16);
        assertEquals(28, rc.getIpv6Routes().size());
    }
}
