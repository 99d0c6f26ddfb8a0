/*
 * Holds 16 IPv6 address bytes and a prefix length from 0 to 128, copying the bytes in and out so
 * the stored array cannot change. Masking builds a new array each time it is needed. Byte-wise
 * unsigned comparison drives both the ordering and equality. compareNetwork and contains work on
 * masked copies, while compareTo and equals use the full address.
 */
package it.valrevan.common.net;

import java.net.Inet6Address;
import java.net.UnknownHostException;
import java.util.Arrays;

import it.valrevan.common.ip.IpAddressUtils;

/**
 * An IPv6 address with a prefix length, such as 2001:db8::1/64. Ordered by address bytes
 * (unsigned), then by prefix length.
 */
public class Ipv6Network implements Comparable<Ipv6Network> {
  /**
   * Keeps the host bits; only the masked copies drop them.
   */
  private final byte[] address;
  private final int prefixLength;

  public Ipv6Network(String address, int prefixLength) {
    this(parse(address), prefixLength);
  }

  public Ipv6Network(byte[] address, int prefixLength) {
    if (address == null || address.length != 16)
      throw new IllegalArgumentException("bad IPv6 address");
    if (prefixLength < 0 || prefixLength > 128)
      throw new IllegalArgumentException("bad prefix length " + prefixLength);
    // Cloned so the caller's later changes to its array do not affect this instance.
    this.address = address.clone();
    this.prefixLength = prefixLength;
  }

  private static byte[] parse(String address) {
    byte[] b = IpAddressUtils.parseIpv6(address);
    if (b == null)
      throw new IllegalArgumentException("not an IPv6 address: " + address);
    return b;
  }

  static byte[] masked(byte[] address, int prefixLength) {
    byte[] b = address.clone();
    for (int i = 0; i < 16; i++) {
      // The number of bits of byte i inside the prefix, clamped to 0..8. For prefix 12: byte 0
      // gets 8, byte 1 gets 4, and the rest get 0.
      int bits = Math.max(0, Math.min(8, prefixLength - 8 * i));
      // 0xff00 >> bits leaves the top bits bits in the low byte. With 4 bits this is 0x0ff0, whose
      // low byte is 0xf0; with 0 bits it is 0x00 and with 8 bits 0xff.
      b[i] &= (byte) (0xff00 >> bits);
    }
    return b;
  }

  public byte[] getAddress() {
    // Returns a copy, so callers cannot change the stored bytes.
    return address.clone();
  }

  public byte[] getNetworkAddress() {
    return masked(address, prefixLength);
  }

  public int getPrefixLength() {
    return prefixLength;
  }

  private static int compareBytes(byte[] a, byte[] b) {
    for (int i = 0; i < 16; i++) {
      // Masking with 0xff compares bytes as 0..255, so 0x80 sorts after 0x7f.
      int c = Integer.compare(a[i] & 0xff, b[i] & 0xff);
      if (c != 0)
        return c;
    }
    return 0;
  }

  /** 0 when both have the same network address and prefix length. */
  public int compareNetwork(Ipv6Network other) {
    int c = compareBytes(getNetworkAddress(), other.getNetworkAddress());
    return c != 0 ? c : Integer.compare(prefixLength, other.prefixLength);
  }

  /** True when other lies wholly inside this network (an equal network included). */
  public boolean contains(Ipv6Network other) {
    // Masks the other address to this prefix and compares the result with this network. An equal
    // network passes, and a shorter prefix fails before any masking.
    return other.prefixLength >= prefixLength
        && Arrays.equals(masked(other.address, prefixLength), getNetworkAddress());
  }

  public static Inet6Address toInet6Address(byte[] address) {
    try {
      // A null host means no name is attached and no lookup is made; the bytes come from a
      // validated 16-byte array.
      return Inet6Address.getByAddress(null, address, null);
    } catch (UnknownHostException e) {
      throw new IllegalArgumentException(e);
    }
  }

  @Override
  public int compareTo(Ipv6Network other) {
    // Compares the raw bytes, so two addresses in the same network differ here unless their host
    // bits match.
    int c = compareBytes(address, other.address);
    return c != 0 ? c : Integer.compare(prefixLength, other.prefixLength);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Ipv6Network && compareTo((Ipv6Network) o) == 0;
  }

  @Override
  public int hashCode() {
    // Array content hashing keeps this consistent with equals, which compares contents rather than
    // array identity.
    return Arrays.hashCode(address) * 31 + prefixLength;
  }

  @Override
  public String toString() {
    return toInet6Address(address).getHostAddress() + "/" + prefixLength;
  }
}
