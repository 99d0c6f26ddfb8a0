package it.valrevan.common.net;

import it.valrevan.common.ip.IpAddressUtils;

/**
 * An IPv6 route: a destination network, a gateway (null when none) and a metric. Routes are
 * ordered and compared by their network alone, so a set holds one route per destination.
 */
public class Ipv6Route implements Comparable<Ipv6Route> {
  private final Ipv6Network network;
  private byte[] gateway;
  private final int metric;

  public Ipv6Route(Ipv6Network network, byte[] gateway, int metric) {
    // A fresh Ipv6Network is built so the route never shares the caller's network instance.
    this.network = new Ipv6Network(network.getNetworkAddress(), network.getPrefixLength());
    // The gateway is cloned here, in the getter and in setGateway, so changes to a caller's array
    // never reach the route.
    this.gateway = gateway == null ? null : gateway.clone();
    this.metric = metric;
  }

  /** An empty or null gateway means none. */
  public Ipv6Route(Ipv6Network network, String gateway, int metric) {
    this(network, gateway == null || gateway.isEmpty() ? null : parse(gateway), metric);
  }

  private static byte[] parse(String gateway) {
    byte[] b = IpAddressUtils.parseIpv6(gateway);
    if (b == null)
      throw new IllegalArgumentException("not an IPv6 address: " + gateway);
    return b;
  }

  public Ipv6Network getNetwork() {
    return network;
  }

  public byte[] getGateway() {
    return gateway == null ? null : gateway.clone();
  }

  public void setGateway(byte[] gateway) {
    this.gateway = gateway == null ? null : gateway.clone();
  }

  public int getMetric() {
    return metric;
  }

  /** The two halves of the network, one prefix bit longer, or null for a host route (/128). */
  public Ipv6Route[] split() {
    int bits = network.getPrefixLength();
    if (bits >= 128)
      return null;
    byte[] low = network.getNetworkAddress();
    byte[] high = low.clone();
    // Sets the first bit after the prefix to make the upper half. For example, /10 sets bit 0x20
    // of byte 1. The guard above keeps bits / 8 at 15 or less.
    high[bits / 8] |= (byte) (0x80 >> (bits % 8));
    return new Ipv6Route[] {
        new Ipv6Route(new Ipv6Network(low, bits + 1), gateway, metric),
        new Ipv6Route(new Ipv6Network(high, bits + 1), gateway, metric)};
  }

  @Override
  public int compareTo(Ipv6Route other) {
    return network.compareNetwork(other.network);
  }

  @Override
  public boolean equals(Object o) {
    // Equality follows compareTo, so routes that differ only in gateway or metric are equal.
    // hashCode uses the network alone for the same reason.
    return o instanceof Ipv6Route && compareTo((Ipv6Route) o) == 0;
  }

  @Override
  public int hashCode() {
    return network.hashCode();
  }

  @Override
  public String toString() {
    String s = network.toString();
    if (gateway != null)
      s += " via " + Ipv6Network.toInet6Address(gateway).getHostAddress();
    if (metric != 0)
      s += " metric " + metric;
    return s;
  }
}
