/*
 * Holds an IPv4 address as a 32-bit int together with a prefix length from 0 to 32. The network
 * address is derived by masking on each call rather than stored. Two orderings are offered:
 * compareTo and equals use the full address, while compareNetwork compares only the masked
 * network.
 */
package it.valrevan.common.net;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

import it.valrevan.common.ip.IpAddressUtils;

/**
 * An IPv4 address with a prefix length, such as 10.1.2.3/8. Ordered by network address, then by
 * prefix length.
 */
public class Ipv4Network implements Comparable<Ipv4Network> {
  private final int address;
  private final int prefixLength;

  public Ipv4Network(String address, int prefixLength) {
    this(IpAddressUtils.parseIpv4(address), prefixLength);
  }

  public Ipv4Network(int address, int prefixLength) {
    if (prefixLength < 0 || prefixLength > 32)
      throw new IllegalArgumentException("bad prefix length " + prefixLength);
    this.address = address;
    this.prefixLength = prefixLength;
  }

  static int mask(int prefixLength) {
    // Prefix 0 is a special case because Java uses only the low 5 bits of a shift count, so -1 <<
    // 32 would give -1 instead of 0. For example, 24 gives -1 << 8, which is 0xffffff00.
    return prefixLength == 0 ? 0 : -1 << (32 - prefixLength);
  }

  public int getAddress() {
    return address;
  }

  public int getNetworkAddress() {
    return address & mask(prefixLength);
  }

  public int getPrefixLength() {
    return prefixLength;
  }

  /** 0 when both have the same network address and prefix length. */
  public int compareNetwork(Ipv4Network other) {
    int c = Integer.compareUnsigned(getNetworkAddress(), other.getNetworkAddress());
    return c != 0 ? c : Integer.compare(prefixLength, other.prefixLength);
  }

  /** True when other lies wholly inside this network (an equal network included). */
  public boolean contains(Ipv4Network other) {
    return other.prefixLength >= prefixLength
        && (other.address & mask(prefixLength)) == getNetworkAddress();
  }

  public boolean isMulticast() {
    return (address & 0xf0000000) == 0xe0000000;
  }

  public static Inet4Address toInet4Address(int address) {
    try {
      // Splits the int most significant byte first, matching the big-endian value from parseIpv4.
      return (Inet4Address) InetAddress.getByAddress(new byte[] {
          (byte) (address >>> 24), (byte) (address >>> 16), (byte) (address >>> 8), (byte) address});
    } catch (UnknownHostException e) {
      throw new IllegalArgumentException(e);
    }
  }

  @Override
  public int compareTo(Ipv4Network other) {
    int c = Integer.compareUnsigned(address, other.address);
    return c != 0 ? c : Integer.compare(prefixLength, other.prefixLength);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Ipv4Network && compareTo((Ipv4Network) o) == 0;
  }

  @Override
  public int hashCode() {
    // Matches equals, since both depend on the raw address and the prefix length.
    return address * 31 + prefixLength;
  }

  @Override
  public String toString() {
    return toInet4Address(address).getHostAddress() + "/" + prefixLength;
  }
}
