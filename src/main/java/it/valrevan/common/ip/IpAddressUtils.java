package it.valrevan.common.ip;

import java.net.Inet4Address;
import java.net.InetAddress;

/**
 * Checks and parses IP address literals. Host names are never resolved: anything that is not a
 * literal address is rejected.
 */
public class IpAddressUtils {
  /**
   * One octet from 0 to 255 with no leading zero, so "01" and "256" are rejected.
   */
  private static final String IPV4_PART = "(25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[1-9]?[0-9])";
  private static final String IPV4 = IPV4_PART + "(\\." + IPV4_PART + "){3}";

  public static boolean isIpv4Address(String address) {
    return address != null && address.matches(IPV4);
  }

  public static boolean isIpv6Address(String address) {
    return parseIpv6(address) != null;
  }

  /** The address as a big-endian int; the input must be a dotted IPv4 literal. */
  public static int parseIpv4(String address) {
    if (!isIpv4Address(address))
      throw new IllegalArgumentException("not an IPv4 address: " + address);
    int value = 0;
    for (String part : address.split("\\."))
      value = (value << 8) | Integer.parseInt(part);
    return value;
  }

  /** The 16 bytes of an IPv6 literal, or null when the text is not one. */
  public static byte[] parseIpv6(String address) {
    // Only hex digits, colons and dots are let through, so InetAddress never does a lookup.
    if (address == null || address.indexOf(':') < 0 || !address.matches("[0-9a-fA-F:.]+"))
      return null;
    try {
      InetAddress a = InetAddress.getByName(address);
      byte[] b = a.getAddress();
      if (a instanceof Inet4Address) {
        // IPv4-mapped literals such as ::ffff:1.2.3.4 come back as IPv4
        byte[] mapped = new byte[16];
        mapped[10] = (byte) 0xff;
        mapped[11] = (byte) 0xff;
        System.arraycopy(b, 0, mapped, 12, 4);
        return mapped;
      }
      return b;
    } catch (Exception e) {
      // Any parse failure means the text is not IPv6.
      return null;
    }
  }
}
