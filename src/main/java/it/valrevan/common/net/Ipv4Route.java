package it.valrevan.common.net;

import it.valrevan.common.ip.IpAddressUtils;

/**
 * An IPv4 route: a destination network, a gateway (0 when none) and a metric. Routes are
 * ordered and compared by their network alone, so a set holds one route per destination.
 */
public class Ipv4Route implements Comparable<Ipv4Route> {
  private final Ipv4Network network;
  /**
   * Left out of ordering, equality and hash, so it can change while the route is in a set.
   */
  private int gateway;
  private final int metric;

  public Ipv4Route(Ipv4Network network, int gateway, int metric) {
    this.network = new Ipv4Network(network.getNetworkAddress(), network.getPrefixLength());
    this.gateway = gateway;
    this.metric = metric;
  }

  /** An empty or null gateway means none. */
  public Ipv4Route(Ipv4Network network, String gateway, int metric) {
    this(network, gateway == null || gateway.isEmpty() ? 0 : IpAddressUtils.parseIpv4(gateway), metric);
  }

  public Ipv4Network getNetwork() {
    return network;
  }

  public int getGateway() {
    return gateway;
  }

  public void setGateway(int gateway) {
    this.gateway = gateway;
  }

  public int getMetric() {
    return metric;
  }

  /** The two halves of the network, one prefix bit longer, or null for a host route (/32). */
  public Ipv4Route[] split() {
    int bits = network.getPrefixLength();
    if (bits >= 32)
      return null;
    int base = network.getNetworkAddress();
    return new Ipv4Route[] {
        new Ipv4Route(new Ipv4Network(base, bits + 1), gateway, metric),
        new Ipv4Route(new Ipv4Network(base | (1 << (31 - bits)), bits + 1), gateway, metric)};
  }

  @Override
  public int compareTo(Ipv4Route other) {
    // Gateway and metric are ignored, so two routes to one destination compare equal.
    return network.compareNetwork(other.network);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Ipv4Route && compareTo((Ipv4Route) o) == 0;
  }

  @Override
  public int hashCode() {
    return network.hashCode();
  }

  @Override
  public String toString() {
    String s = network.toString();
    // A zero gateway or metric is left out of the text.
    if (gateway != 0)
      s += " via " + Ipv4Network.toInet4Address(gateway).getHostAddress();
    if (metric != 0)
      s += " metric " + metric;
    return s;
  }
}
