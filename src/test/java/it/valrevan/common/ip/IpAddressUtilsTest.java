/*
 * Checks which strings count as IPv4 or IPv6 literals. Out-of-range octets, missing parts, non-hex
 * groups and host names are refused, and the IPv4-mapped IPv6 form is accepted.
 */
package it.valrevan.common.ip;

import static org.junit.Assert.*;

import org.junit.Test;

public class IpAddressUtilsTest {
    @Test
    public void onlyAddressLiteralsAreAccepted() {
        assertTrue(IpAddressUtils.isIpv4Address("10.0.0.255"));
        assertFalse(IpAddressUtils.isIpv4Address("256.0.0.1"));
        assertFalse(IpAddressUtils.isIpv4Address("10.0.0"));
        assertFalse(IpAddressUtils.isIpv4Address("localhost"));
        assertTrue(IpAddressUtils.isIpv6Address("2001:db8::1"));
        assertTrue(IpAddressUtils.isIpv6Address("::ffff:10.0.0.1"));
        assertFalse(IpAddressUtils.isIpv6Address("2001:db8::g"));
        assertFalse(IpAddressUtils.isIpv6Address("1:2:3"));
        assertFalse(IpAddressUtils.isIpv6Address("example.com"));
        // The address packs big-endian: 10 << 24 | 0 << 16 | 0 << 8 | 1 = 0x0a000001.
        assertEquals(0x0a000001, IpAddressUtils.parseIpv4("10.0.0.1"));
    }
}
