/*
 * Stores each VPN profile as an encrypted XML file named after its uuid, and keeps one
 * process-wide sorted cache of the loaded profiles. It also holds the value types used inside a
 * profile's settings: Wi-Fi networks, connections, routes, server entries and HTTP headers.
 * Loading reads the preamble, then decryptProfile and parseProfile rebuild the profile; save runs
 * writeXml, encrypts, writes preamble plus IV plus ciphertext, then updates the cache and
 * refreshes shortcuts, notification channels and listeners. The static cache, sort order and
 * listener set are shared by all instances; loadAll fills the cache on first use, and findById
 * reloads any entry whose file changed on disk. Connect, pause and other session actions are
 * passed to VpnClientService with this profile.
 */
package it.valrevan.openvpn;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

import it.valrevan.common.xml.XmlHelper;
import it.valrevan.openvpn.management.ConnectionSettings;

/**
 * Profiles are identified only by uuid: equals compares uuids, and the cache, files and
 * notification channels are keyed on it, so two instances with the same uuid stand for the same
 * stored profile.
 */
public abstract class VpnProfile extends BaseProfile
		implements Comparable {

	/**
	 * A random UUID string for new profiles and copies. It also names the config file, the log
	 * file and the notification channel group, so setId changes which of those this instance
	 * refers to.
	 */
	private String uuid;
	private String name;
	/**
	 * Milliseconds from System.currentTimeMillis, set by markUsed; 0 means never used and sorts
	 * last under SORT_BY_USAGE.
	 */
	private long lastUsed;
	/**
	 * Modification time of the config file as of the last save or load; isFileChanged compares it
	 * with the file on disk to spot writes made through another instance.
	 */
	private long fileModified;
	private boolean pinned;
	/**
	 * True for new and copied profiles until save or loadProfile clears it.
	 */
	private boolean dirty;
	/**
	 * Server groups from the current session, filled by setServerList; being transient, it is
	 * never written with the profile.
	 */
	private transient ArrayList<HostPort> serverList;

	/**
	 * Shared by all profiles and read by compareProfiles, so changing it without resorting would
	 * leave the cache out of order; setSortOrder resorts for that reason.
	 */
	private static SortOrder sortOrder = SortOrder.SORT_BY_NAME;
	/**
	 * Cache of loaded profiles, null until loadProfiles first runs; save, delete and findById then
	 * update it in place.
	 */
	private static List<VpnProfile> profiles = null;
	/**
	 * Guarded by synchronizing on the set itself in addListener, removeListener and
	 * notifyListeners.
	 */
	private static final Set<ProfileListener> listeners =
			new HashSet<>();

	public VpnProfile() {
		uuid = UUID.randomUUID().toString();
		name = "";
		lastUsed = 0;
		fileModified = 0;
		pinned = false;
		dirty = true;
	}

	/**
	 * A copy gets a fresh uuid and keeps only the name from this class's own fields; usage time
	 * and pin are reset and it starts dirty, so saving it creates a separate profile file.
	 */
	public VpnProfile(VpnProfile other) {
		super(other);
		uuid = UUID.randomUUID().toString();
		name = other.name;
		lastUsed = 0;
		fileModified = 0;
		pinned = false;
		dirty = true;
	}

	public abstract String[] getCommandLine(File config);

	public abstract boolean isAutoConnectDisabled();

	public abstract boolean hasRemoteHost();

	public abstract boolean isWifiConnect();

	public abstract boolean isWifiDisconnect();

	public abstract boolean isWifiPause();

	public abstract boolean isTapMode();

	public abstract boolean isWifiSsidListNegated();

	public abstract boolean isWimaxPause();

	public abstract List<VpnProfile.WifiNetwork> getWifiSsids();

	public abstract void setTlsVerify(String s);

	public abstract boolean isExternalCertificate();

	public abstract void setConnectOnDemand(boolean b);

	public abstract boolean isConnectOnDemand();

	public abstract boolean hasDhcpHostName();

	public abstract boolean isRelativeReferenceAllowed();

	public abstract void applyToBuilder(RouteConfig s, boolean excludeOnly);

	public abstract boolean isPasswordRequestVibrationEnabled(Context context);

	public abstract Uri getConnectedSound(Context context);

	public abstract boolean isConnectedLightsEnabled(Context context);

	public abstract boolean isPasswordRequestLightsEnabled(Context context);

	public abstract boolean isDisconnectedLightsEnabled(Context context);

	public abstract boolean isConnectedVibrationEnabled(Context context);

	public abstract boolean isDisconnectedVibrationEnabled(Context context);

	public abstract Uri getPasswordRequestSound(Context context);

	public abstract void setStaticKey(String s);

	public abstract boolean isPasswordSaved();

	public abstract void setKey(String s);

	public abstract void setUserName(String user);

	public abstract boolean hasStaticAddress();

	public abstract boolean isIpv6RaIgnored();

	public abstract void setPassword(String s);

	public abstract String getPassword();

	public abstract boolean isPushedDnsIgnored();

	public abstract void setCaCerts(List<CertUtils.CertEntry> list);

	public abstract boolean hasMacAddress();

	public abstract boolean isAuthRetryInteractive();

	public abstract Uri getDisconnectedSound(Context context);

	public abstract List<VpnProfile.Connection> getConnections();

	public abstract boolean isPauseOnScreenOffWhenNotCharging();

	public abstract boolean isPostConnectEnabled();

	public abstract boolean isStaticKeyPasswordSaved();

	public abstract void setCert(String s);

	public abstract boolean isUserNameSaved();

	public abstract int getInactiveTimeout();

	public abstract int getInactiveBytes();

	public abstract List<VpnProfile.Route> getOnDemandRoutes();

	public abstract void edit(Activity activity, int requestCode, boolean isNew);

	public abstract void edit(Activity activity, int requestCode, boolean isNew, int position);

	public abstract boolean exportToFile(File destination);

	public abstract boolean isDontSaveUsageData();

	public abstract boolean isLaunchAsync();

	public abstract boolean isPrivateKeyReadable();

	public abstract boolean isStaticKeyReadable();

	public abstract boolean isUsageDataSaved();

	public abstract String getCert();

	public abstract boolean hasFingerprintData();

	public abstract boolean isFingerprintDataPending();

	public abstract short getVlanId();

	public abstract void setExtraOptions(List<String> list);

	public abstract void setConnectOnBoot(boolean b);

	public abstract void setRemoteHost(String remoteHost);

	public abstract void setAutoConnectDisabled(boolean b);

	public abstract void setSplitTunnel(boolean b);

	public abstract void setPrivateKeyPassword(String s);

	public abstract void setPrivateKeyPasswordSaved(boolean b);

	public abstract void setStaticKeyPasswordSaved(boolean b);

	public abstract String getDhcpHostName();

	public abstract void setUserNameSaved(boolean b);

	public abstract String getStatusText();

	public abstract String getProtectedKeyPassword();

	public abstract String getProtectedUserName();

	public abstract String getProtectedPassword();

	public abstract String getUserName();

	public abstract String getStaticKey();

	public abstract String getKey();

	public abstract void setProtectedKeyPassword(String s);

	public abstract void setProtectedUserName(String s);

	public abstract void setProtectedPassword(String s);

	public abstract Cipher createFingerprintCipher(int opMode);

	public abstract void storeFingerprintSecrets(Cipher cipher);

	public abstract void loadFingerprintSecrets(Cipher cipher);

	public abstract void clearProtectedCredentials();

	public abstract void clearSensitiveData();

	public abstract String getTypeDescription();

	public abstract void setStaticKeyPassword(String s);

	public abstract String getStaticKeyPassword();

	/**
	 * A Wi-Fi network that is matched by BSSID when one was given and by SSID otherwise; profile
	 * SSID lists and matchesNetworks use it.
	 */
	public static class WifiNetwork implements Serializable, Comparable {
		private String bssid;
        private boolean hasBssid;
		private String ssid;

		/**
		 * The BSSID is stored with quotes stripped and lowercased, so upper- and lower-case forms
		 * compare equal; a null or empty BSSID leaves hasBssid false and bssid null.
		 */
		public WifiNetwork(String bssid, String ssid) {
			if (bssid != null && !bssid.isEmpty()) {
                this.bssid = normalizeSsid(bssid).toLowerCase();
                this.hasBssid = true;
            }
            this.ssid = normalizeSsid(ssid);
        }

		public WifiNetwork(String ssid) {
            this.ssid = normalizeSsid(ssid);
            this.hasBssid = false;
        }

		/**
		 * A value that starts and ends with a double quote loses both, so "\"Home\"" becomes
		 * "Home"; null becomes the empty string.
		 */
		private String normalizeSsid(String ssid) {
			if (ssid == null) {
				ssid = "";
			} else if (ssid.startsWith("\"") && ssid.endsWith("\"")) {
				ssid = ssid.substring(1, ssid.length() - 1);
			}
			return ssid;
		}

		/**
		 * Reads a WifiSSID element. BSSID and SSID text is kept as read, without the quote
		 * stripping or lowercasing the other constructors apply, and unknown children are skipped.
		 * Both default to the empty string, and any BSSID element sets hasBssid, even an empty
		 * one.
		 */
		public WifiNetwork(XmlPullParser parser)
				throws IOException, XmlPullParserException {
			this.bssid = "";
            this.ssid = "";
            this.hasBssid = false;

			parser.require(XmlPullParser.START_TAG, null, "WifiSSID");
			while (parser.next() != XmlPullParser.END_TAG) {
				if (parser.getEventType() != XmlPullParser.START_TAG)
					continue;

				switch (parser.getName()) {
					case "BSSID":
						bssid = XmlHelper.readText(parser);
                        hasBssid = true;
                        break;

					case "SSID":
						ssid = XmlHelper.readText(parser);
                        break;

					default:
						XmlHelper.skipSubTree(parser);
						break;
				}
			}
		}

		/**
		 * Equal networks give 0. Otherwise the SSIDs are compared ignoring case, and a
		 * case-insensitive tie between unequal networks returns 1, so two unequal networks never
		 * compare as 0 and sorted collections keep both.
		 */
		public int compareNetworks(WifiNetwork other) {
			if (equals(other))
				return 0;
			int rv = ssid.toLowerCase().compareTo(other.ssid.toLowerCase());
			return rv == 0 ? 1 : rv;
		}

		public String getSsidName() {
			return ssid;
		}

		/**
		 * The BSSID element is written only when hasBssid is set, so a network built from an SSID
		 * alone reads back without one.
		 */
		public void writeXml(XmlSerializer serializer) throws IOException {
			serializer.startTag(null, "WifiSSID");
            if (hasBssid) {
                serializer.startTag(null, "BSSID");
                serializer.text(bssid);
                serializer.endTag(null, "BSSID");
            }
			serializer.startTag(null, "SSID");
			serializer.text(ssid);
			serializer.endTag(null, "SSID");
			serializer.endTag(null, "WifiSSID");
		}

		@Override
		public int compareTo(Object other) {
			return compareNetworks((WifiNetwork) other);
		}

		/**
		 * When both sides carry a BSSID only the BSSIDs count, so the same SSID on two access
		 * points differs; if either lacks one, the SSIDs are compared exactly, with case.
		 */
		@Override
		public boolean equals(Object other) {
			if (!(other instanceof WifiNetwork)) return false;
			WifiNetwork wn = (WifiNetwork) other;
            if (this.hasBssid && wn.hasBssid)
			    return this.bssid.equals(wn.bssid);
            else
                return this.ssid.equals(wn.ssid);
		}

		@Override
		public String toString() {
            // Gives, for example, "Home (00:11:22:33:44:55)" with a BSSID and just "Home" without.
            return this.hasBssid ? String.format("%s (%s)", this.ssid, this.bssid) : this.ssid;
		}
	}

	/** The element type of OvpnProfile.getExtraSettings(), which has no entries. */
	public static class ExtraSetting implements Serializable {
	}

	/**
	 * Chosen through setSortOrder; SORT_BY_USAGE adds the lastUsed-descending step in
	 * compareProfiles.
	 */
	public enum SortOrder {
		SORT_BY_NAME, SORT_BY_USAGE
	}

	// change types: 0 updated, 1 added, 2 removed, 3 whole list
	public interface ProfileListener {
		void onProfileEvent(int changeType, VpnProfile profile);
	}

	/**
	 * One remote endpoint of a profile: its settings are BaseProfile items plus a list of custom
	 * HTTP headers, and it carries its own random id that decides equality.
	 */
	public static abstract class Connection extends BaseProfile {
		private String id;
		private ArrayList<HttpHeader> headers;

		public Connection() {
			this.id = UUID.randomUUID().toString();
			this.headers = new ArrayList<>();
		}

		/**
		 * A copy gets a new id and its own header list, so it is not equal to the source and
		 * header edits do not reach it.
		 */
		public Connection(Connection other) {
			super(other);
			this.id = UUID.randomUUID().toString();
			this.headers = new ArrayList<>(other.headers);
		}

		/**
		 * Reads a connection element. The id comes from its attribute, headers from the header
		 * children of HttpCustomHeaders, and each item element becomes a setting keyed by its
		 * integer id attribute. Header text that HttpHeader rejects is dropped, while a missing or
		 * non-numeric item id throws NumberFormatException out of the constructor.
		 */
		public Connection(XmlPullParser parser)
				throws IOException, XmlPullParserException {
			parser.require(XmlPullParser.START_TAG, null, "connection");
			id = parser.getAttributeValue(null, "id");
			headers = new ArrayList<>();
			while (parser.next() != XmlPullParser.END_TAG) {
				if (parser.getEventType() != XmlPullParser.START_TAG)
					continue;
				switch (parser.getName()) {
					case "HttpCustomHeaders":
						while (parser.next() != XmlPullParser.END_TAG) {
							if (parser.getEventType() != XmlPullParser.START_TAG)
								continue;

							if (parser.getName().equals("header")) {
								String s = XmlHelper.readText(parser);
								try {
									HttpHeader h = new HttpHeader(s);
									headers.add(h);
								} catch (Exception e) {
									// skip invalid headers
								}
							} else {
								XmlHelper.skipSubTree(parser);
							}
						}
						break;
					case "item":
						int key = Integer.valueOf(parser.getAttributeValue("", "id"));
						String value = XmlHelper.readText(parser);
						putString(key, value);
						break;
					default:
						XmlHelper.skipSubTree(parser);
						break;
				}
			}
		}

		public abstract String getRemoteDescription();

		public abstract String getHost();

		public abstract String getProxyDescription();

		public abstract String getHttpProxyHost();

		public abstract String getSocksProxyHost();

		public abstract String getHttpProxyUser();

		public abstract String getHttpProxyPassword();

		public abstract String getPortKnockingSequence();

		public abstract String getSocksProxyUser();

		public abstract String getSocksProxyPassword();

		public abstract boolean hasPortKnockingSequence();

		public abstract boolean hasHttpProxy();

		public abstract boolean hasSocksProxy();

		/**
		 * Two connections are equal only when their ids match; comparing with anything that is not
		 * a Connection falls back to the BaseProfile rule.
		 */
		@Override
		public boolean equals(Object other) {
			return (other instanceof Connection)
					? id.equals(((Connection) other).id)
					: super.equals(other);
		}

		@Override
		public void writeXml(XmlSerializer serializer) throws IOException {
			serializer.startTag(null, "connection");
			serializer.attribute(null, "id", id);

			super.writeXml(serializer);
			serializer.startTag(null, "HttpCustomHeaders");
			for (HttpHeader h : headers) {
				serializer.startTag(null, "header");
				serializer.text(h.toString());
				serializer.endTag(null, "header");
			}
			serializer.endTag(null, "HttpCustomHeaders");
			serializer.endTag(null, "connection");
		}

		/**
		 * Returns the live list, so a caller's changes alter this connection; setHeaders stores a
		 * copy instead.
		 */
		public List<HttpHeader> getHeaders() {
			return headers;
		}

		public void setHeaders(List<HttpHeader> headers) {
			this.headers = new ArrayList<>(headers);
		}
	}

	/**
	 * A destination with a prefix length, optional gateway and metric; exclude only shows as a
	 * leading "!" in toString and takes no part in the ordering.
	 */
	public static class Route implements Serializable, Comparable {
		public String destination = "";
		public int bits = 0;
		public int metric = 0;
		public String gateway = "";
		public boolean exclude = false;

		public Route() {
		}

		/**
		 * Reads a route element; children that are missing keep the field defaults, and
		 * non-numeric bits or metric text throws NumberFormatException.
		 */
		public Route(XmlPullParser parser)
				throws IOException, XmlPullParserException {
			parser.require(XmlPullParser.START_TAG, null, "route");
			while (parser.next() != XmlPullParser.END_TAG) {
				if (parser.getEventType() != XmlPullParser.START_TAG)
					continue;
				switch (parser.getName()) {
					case "destination":
						destination = XmlHelper.readText(parser);
						break;
					case "bits":
						bits = Integer.valueOf(XmlHelper.readText(parser));
						break;
					case "metric":
						metric = Integer.valueOf(XmlHelper.readText(parser));
						break;
					case "gateway":
						gateway = XmlHelper.readText(parser);
						break;
					case "exclude":
						exclude = Boolean.parseBoolean(XmlHelper.readText(parser));
						break;
					default:
						XmlHelper.skipSubTree(parser);
						break;
				}
			}
		}

		public static int countSetBits(String ip) throws UnknownHostException {
			int n = ByteBuffer.wrap(Inet4Address.getByName(ip).getAddress()).getInt();
			n -= (n >>> 1) & 0x55555555;
			n = (n & 0x33333333) + ((n >>> 2) & 0x33333333);
			n = (n + (n >>> 4)) & 0x0f0f0f0f;
			n += n >>> 8;
			n += n >>> 16;
			return n & 0x3f;
		}

		public static String netmaskString(int bits) {
			long subnet = (0xFFFFFFFFL << (32 - bits));
			return String.format(Locale.getDefault(), "%d.%d.%d.%d",
					(subnet >> 24) & 0xFF, (subnet >> 16) & 0xFF, (subnet >> 8) & 0xFF, subnet & 0xFF);
		}

		/**
		 * Longer prefixes sort first, because other.bits is compared with bits; ties go to
		 * destination, gateway and metric in ascending order. Two routes that differ only in
		 * exclude compare as 0.
		 */
		public int compareRoutes(Route other) {
			int c = Integer.valueOf(other.bits).compareTo(bits);
			if (c == 0) {
				c = destination.compareTo(other.destination);
				if (c == 0) {
					c = gateway.compareTo(other.gateway);
					if (c == 0) {
						c = Integer.valueOf(metric).compareTo(other.metric);
					}
				}
			}
			return c;
		}

		public void normalize() {
			try {
				// clear the host bits, e.g. 8.8.8.8/8 -> 8.0.0.0/8
				byte[] ip = InetAddress.getByName(destination).getAddress();
				int cb = bits / 8;
				int shift = 8 - (bits % 8);
				if (cb < ip.length)
					ip[cb] = (byte) (0xFF << shift & ip[cb]);
				for (int i = cb + 1; i < ip.length; i++)
					ip[i] = 0;
				destination = InetAddress.getByAddress(ip).getHostAddress();
			} catch (Exception ignored) {
			}
		}

		/**
		 * Writes every field as its own child element, mirroring the parsing constructor.
		 */
		public void writeXml(XmlSerializer serializer) throws IOException {
			serializer.startTag(null, "route");

			serializer.startTag(null, "destination");
			serializer.text(destination);
			serializer.endTag(null, "destination");

			serializer.startTag(null, "bits");
			serializer.text(Integer.toString(bits));
			serializer.endTag(null, "bits");

			serializer.startTag(null, "metric");
			serializer.text(Integer.toString(metric));
			serializer.endTag(null, "metric");

			serializer.startTag(null, "gateway");
			serializer.text(gateway);
			serializer.endTag(null, "gateway");

			serializer.startTag(null, "exclude");
			serializer.text(Boolean.toString(exclude));
			serializer.endTag(null, "exclude");
			serializer.endTag(null, "route");
		}

		@Override
		public int compareTo(Object other) {
			return compareRoutes((Route) other);
		}

		@Override
		public String toString() {
			String ret = (exclude ? "!" : "") + destination;
			ret += "/" + bits;
			if (!gateway.isEmpty())
				ret += " via " + gateway;
			return ret;
		}
	}

	/**
	 * A server entry kept as two comma-separated parts; toString returns the second part, not the
	 * host.
	 */
	public static class HostPort implements Serializable {
		private String host;
		private String port;

		public HostPort(String host, String port) {
			this.host = host;
			this.port = port;
		}

		/**
		 * Trims, then splits on commas: the first item is the host and the rest are joined without
		 * separators as the port, so "a,b,c" gives host "a" and port "bc". With no second part, as
		 * in "a", the port repeats the host.
		 */
		public static HostPort parse(String hostport) {
			String[] items = hostport.trim().split(",");
			String host = items[0];
			String port = "";
			for (int n = 1; n < items.length; n++) {
				port += items[n];
			}
			if (port.trim().isEmpty())
				port = host;
			return new HostPort(host, port);
		}

		/**
		 * format and join build the "host,port" text that parse reads back.
		 */
		public static String format(HostPort hostport) {
			return join(hostport.host, hostport.port);
		}

		public static String join(String host, String port) {
			return host + "," + port;
		}

		public String getHost() {
			return host;
		}

		@Override
		public String toString() {
			return port;
		}
	}

	/**
	 * One HTTP header of a connection, held as name and value and written back as "name: value".
	 */
	public static class HttpHeader implements Serializable {
		private String name;
		private String value;

		/**
		 * Splits at the first space, dropping one trailing colon from the name and trimming the
		 * value: "X-Token: abc" gives name "X-Token" and value "abc". Text with no space, such as
		 * "X-Token:abc", or null fails in substring and is rethrown as IllegalArgumentException,
		 * which Connection's parser uses to drop the header.
		 */
		public HttpHeader(String header) {
			try {
				int delim = header.indexOf(" ");
				this.name = header.substring(0, delim).trim();
				if (this.name.endsWith(":"))
					this.name = this.name.substring(0, this.name.length() - 1);
				this.value = header.substring(delim).trim();
			} catch (Exception e) {
				throw new IllegalArgumentException();
			}
		}

		/**
		 * Applies the same colon and whitespace rule as the one-string form; a null name or value
		 * becomes IllegalArgumentException.
		 */
		public HttpHeader(String name, String value) {
			try {
				this.name = name.trim();
				if (this.name.endsWith(":"))
					this.name = this.name.substring(0, this.name.length() - 1);
				this.value = value.trim();
			} catch (Exception e) {
				throw new IllegalArgumentException();
			}
		}

		public String getName() {
			return name;
		}

		public String getValue() {
			return value;
		}

		/**
		 * Both name and value are compared with case.
		 */
		@Override
		public boolean equals(Object other) {
			if (!(other instanceof HttpHeader)) return false;
			HttpHeader h = (HttpHeader) other;
			return name.equals(h.name) && value.equals(h.value);
		}

		@Override
		public String toString() {
			return String.format("%s: %s", name, value);
		}
	}

	private static VpnProfile decryptProfile(Context context, String uuid, int version,
	                                         int flags, byte[] iv, byte[] data)
			throws IOException, XmlPullParserException {
		// Version 1 is decrypted in place in data with keys derived from the IV, the device key
		// and the uuid. Later versions get a new buffer back. For version 2 the crypt flags are
		// fixed at 2; otherwise the stored flags select it.
		if (version == 1) {
			byte[] deviceKey = AppPrefs.getDeviceKey(context);
			byte[] localKey = CertUtils.deriveKey(iv, deviceKey);
			byte[] encKey = CertUtils.deriveKey(localKey, uuid.getBytes());
			CertUtils.decryptLegacy(localKey, iv, encKey, data);
		} else {
			int cryptFlags = version == 2 ? 2 : flags;
			byte[] xmlData = CertUtils.decrypt(context, version, cryptFlags, iv, data);
			// A null result from decryption becomes an exception here, which loadProfile catches
			// and turns into a null profile.
			if (xmlData == null) throw new RuntimeException();
			data = xmlData;
		}

		VpnProfile rvProfile;
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		// The plaintext is parsed with namespaces off; nextTag moves to the root element, whose
		// name parseProfile uses to pick the profile type.
		XmlPullParserFactory xmlFactory = XmlPullParserFactory.newInstance();
		XmlPullParser parser = xmlFactory.newPullParser();
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		parser.setInput(bais, null);
		parser.nextTag();
		rvProfile = parseProfile(parser);
		bais.close();
		return rvProfile;
	}

	/**
	 * Only an ovpn root element is recognised; any other name fails with IOException("Bad
	 * format"), which loadProfile also turns into null.
	 */
	public static VpnProfile parseProfile(XmlPullParser parser)
			throws IOException, XmlPullParserException {
		String profileType = parser.getName();

		switch (profileType) {
			case "ovpn":
				return new OvpnProfile(parser);

			default:
				throw new IOException("Bad format");
		}
	}

	/**
	 * Wraps the single network in a list for findProfilesForNetworks.
	 */
	public static ArrayList<VpnProfile> findProfilesForNetwork(
			Context context, WifiNetwork currentSsid) {
		List<WifiNetwork> ssidList = new ArrayList<>();
		ssidList.add(currentSsid);
		return findProfilesForNetworks(context, ssidList);
	}

	/**
	 * Goes through the cache in sort order and keeps each profile whose matchesNetworks accepts
	 * the list; the contains check drops repeats by uuid.
	 */
	public static ArrayList<VpnProfile> findProfilesForNetworks(
			Context context, List<WifiNetwork> currentSsidList) {
		ArrayList<VpnProfile> listProfilesForWifi = new ArrayList<>();
		for (VpnProfile profile : loadAll(context)) {
			if (profile.matchesNetworks(currentSsidList)
					&& !listProfilesForWifi.contains(profile))
				listProfilesForWifi.add(profile);
		}
		return listProfilesForWifi;
	}

	/**
	 * Runs while holding the listener lock; an exception from one listener is swallowed so the
	 * others are still told.
	 */
	private static void notifyListeners(int changeType, VpnProfile profile) {
		synchronized (listeners) {
			for (ProfileListener listener : listeners) {
				try {
					listener.onProfileEvent(changeType, profile);
				} catch (Exception ignored) {
				}
			}
		}
	}

	/**
	 * Shortcuts follow the first entries of the sorted list, so they are rebuilt after every
	 * resort.
	 */
	private static void sortAndRefresh(Context context) {
		Collections.sort(profiles);
		updateShortcuts(context);
	}

	public static SortOrder getSortOrder() {
		return sortOrder;
	}

	public static void setSortOrder(Context context, SortOrder sortOrder) {
		// The list is resorted and a whole-list event (3) is sent only when the order really
		// changes. A list not loaded yet is sorted when it loads.
		if (VpnProfile.sortOrder != sortOrder) {
			VpnProfile.sortOrder = sortOrder;
			if (profiles != null)
				sortAndRefresh(context);
			notifyListeners(3, null);
		}
	}

	/**
	 * Rebinding the uuid changes which config file, log file and channel group this profile refers
	 * to; neither the cache nor any file is updated here.
	 */
	protected void setId(String uuid) {
		this.uuid = uuid;
	}

	public int compareProfiles(VpnProfile o) {
		// sort hierarchy:
		// (1) pinned first
		// (2) lastUsed desc (when sorting by usage)
		// (3) name (asc)
		// (4) uuid (asc)
		if (pinned && !o.pinned) return -1;
		if (!pinned && o.pinned) return 1;
		// Usage time counts only under SORT_BY_USAGE, and the more recent lastUsed sorts first.
		if (sortOrder == SortOrder.SORT_BY_USAGE) {
			if (lastUsed > o.lastUsed) return -1;
			if (lastUsed < o.lastUsed) return 1;
		}
		// Equal uuids mean the same profile and give 0. Otherwise the name decides, and only
		// profiles with the same name fall back to the uuid result, which yields the
		// name-then-uuid order listed above.
		int rv = uuid.compareTo(o.uuid);
		if (rv != 0) {
			int byName = name.compareTo(o.name);
			if (byName != 0) rv = byName;
		}
		return rv;
	}

	/**
	 * Delegates to the subclass's copy.
	 */
	@Override
	public Object clone() {
		return copy();
	}

	@Override
	public int compareTo(Object o) {
		return compareProfiles((VpnProfile) o);
	}

	/**
	 * Identity is the uuid alone; any exception, such as a null uuid after setId(null), gives
	 * false.
	 */
	@Override
	public boolean equals(Object o) {
		try {
			return o instanceof VpnProfile
					&& uuid.equals(((VpnProfile) o).uuid);
		} catch (Exception e) {
			return false;
		}
	}

	public abstract VpnProfile copy();

	public abstract void setPasswordSaved(boolean b);

	public abstract boolean hasAutoConnectOptions();

	public abstract boolean isDefault();

	public abstract boolean isAutoConnectEnabled();

	public abstract boolean isConnectOnBoot();

	public abstract boolean isMobileConnect();

	public abstract boolean isMobilePause();

	public abstract boolean isMobileDisconnect();

	public abstract ArrayList<VpnProfile.ExtraSetting> getExtraSettings();

	public abstract void setAlwaysOn(boolean b);

	public abstract int getIpv6RaRetries();

	public abstract int getIpv6RaTimeout();

	public abstract boolean isTunIpv6();

	public abstract String getKeyChainAlias();

	public abstract String getMacAddress();

	public abstract boolean isNotificationIconHidden();

	public abstract boolean isPrivateKeyPasswordSaved();

	public abstract int getPauseOnScreenOffThreshold();

	public abstract boolean isPauseOnScreenOff();

	public abstract boolean isWimaxConnect();

	public abstract boolean isWimaxDisconnect();

	public abstract boolean isSpeedTimeHidden();

	public abstract String getPrivateKeyPassword();

	public abstract boolean isDropUntilConnected();

	public String getId() {
		return uuid;
	}

	public boolean isDirty() {
		return dirty;
	}

	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setLastUsed(long lastUsed) {
		this.lastUsed = lastUsed;
	}

	public long getLastUsed() {
		return lastUsed;
	}

	/**
	 * True whenever the file's timestamp differs from the one recorded at the last save or load,
	 * newer or older. A missing file reports 0, which differs unless the recorded value is also 0.
	 */
	public boolean isFileChanged(Context context) {
		return getConfigFile(context).lastModified() != fileModified;
	}

	public boolean isPinned() {
		return pinned;
	}

	public void setPinned(boolean pinned) {
		this.pinned = pinned;
	}

	/**
	 * Wraps the one network in a list for matchesNetworks.
	 */
	public boolean matchesNetwork(WifiNetwork network) {
		ArrayList<WifiNetwork> networks = new ArrayList<>();
		networks.add(network);
		return matchesNetworks(networks);
	}

	public boolean matchesNetworks(List<WifiNetwork> networks) {
		// Profiles with auto connect disabled never match any network.
		if (isAutoConnectDisabled())
			return false;
		// With Wi-Fi connect on, a null or empty network list, or an empty SSID list, matches.
		// Otherwise a plain list matches when any given network is listed, and a negated list when
		// any given network is not; contains uses WifiNetwork.equals, so BSSIDs decide when both
		// sides carry one and SSIDs otherwise. Without Wi-Fi connect nothing matches.
		if (isWifiConnect()) {
			if (networks == null || networks.isEmpty() || getWifiSsids().isEmpty())
				return true;
			for (WifiNetwork network : networks) {
				if (isWifiSsidListNegated()) {
					// negated list: match any network not listed
					if (!getWifiSsids().contains(network))
						return true;
				} else if (getWifiSsids().contains(network)) {
					return true;
				}
			}
		}
		return false;
	}

	public Intent getShowDialogIntent(Context context) {
		return VpnClientService.buildShowDialogIntent(context, this);
	}

	/**
	 * With forVpnApi on API 26 and above, the intent opens PrepareVpnServiceActivity in a new task
	 * with the profile id under P01 and the reason under P02; otherwise VpnClientService builds
	 * the connect intent.
	 */
	public Intent connectIntent(Context context, String reason, boolean forVpnApi) {
		if (forVpnApi && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			Intent intent = new Intent(context, PrepareVpnServiceActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("P01", getId());
			intent.putExtra("P02", reason);
			return intent;
		} else {
			return VpnClientService.buildConnectIntent(context, this, reason);
		}
	}

	/**
	 * lastUsed is recorded and saved before the connect starts, so the usage order changes even if
	 * the connection then fails.
	 */
	public void startConnect(Context context, String reason, boolean forVpnApi) {
		markUsed(context);
		// on API 26+ the VPN service is prepared through an activity
		if (!forVpnApi || Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
			VpnClientService.startConnect(context, this, reason);
		else
			context.startActivity(connectIntent(context, reason, true));
	}

	public Intent getSaveCertIntent(Context context) {
		return VpnClientService.buildSaveCertIntent(context, this);
	}

	public Intent disconnectIntent(Context context, String reason) {
		return VpnClientService.buildDisconnectIntent(context, this, reason);
	}

	public void showSaveCertDialog(Context context) {
		VpnClientService.startSaveCert(context, this);
	}

	public void startDisconnect(Context context, String reason) {
		VpnClientService.startDisconnect(context, this, reason);
	}

	public void startPause(Context context, String reason) {
		VpnClientService.startPause(context, this, reason);
	}

	public Intent pauseIntent(Context context, String reason) {
		return VpnClientService.buildPauseIntent(context, this, reason);
	}

	public Intent resumeIntent(Context context, String reason) {
		return VpnClientService.buildResumeIntent(context, this, reason);
	}

	public void startResume(Context context, String reason) {
		VpnClientService.startResume(context, this, reason);
	}

	public void startGroupSelect(Context context, String group, boolean save) {
		VpnClientService.startGroupSelect(context, this, group, save);
	}

	public void startConnectWithAuth(Context context, String user, String password, String otp,
	                                 boolean saveSameSession, boolean saveNextSession) {
		VpnClientService.startConnectWithAuth(context, this, user, password, otp, saveSameSession, saveNextSession);
	}

	public void showDialog(Context context) {
		VpnClientService.startShowDialog(context, this);
	}

	public abstract Class<? extends ConnectionSettings>
	getSandboxServiceClass();

	/**
	 * Gives, for example, "SSID == Home,Office", or "SSID != *any*" for an empty negated list;
	 * only SSID names are shown, never BSSIDs.
	 */
	public String describeWifiSsids() {
		StringBuilder sb = new StringBuilder();
		if (isWifiSsidListNegated())
			sb.append("SSID != "); // negated
		else
			sb.append("SSID == "); // match
		if (getWifiSsids().isEmpty())
			sb.append("*any*");
		else {
			sb.append(getWifiSsids().get(0).getSsidName());
			for (int n = 1; n < getWifiSsids().size(); n++)
				sb.append(",").append(getWifiSsids().get(n).getSsidName());
		}
		return sb.toString();
	}

	/**
	 * Writes one line per connection from its toString; the trim removes the last newline and
	 * gives "" when there are no connections.
	 */
	public String describeConnections() {
		StringBuilder sb = new StringBuilder();
		for (Connection connection : getConnections())
			sb.append(connection.toString()).append("\n");
		return sb.toString().trim();
	}

	/**
	 * Each enabled action adds a localized line, and Wi-Fi connect also adds the indented SSID
	 * description. The final newline is cut, and a profile with no actions gives the empty string.
	 */
	public String describeMobileActions(Context context) {
		String a = "";
		if (isMobileConnect())
			a += context.getString(R.string.mobile_connect) + "\n";
		if (isMobilePause())
			a += context.getString(R.string.mobile_pause) + "\n";
		if (isMobileDisconnect())
			a += context.getString(R.string.mobile_disconnect) + "\n";
		if (isWimaxConnect())
			a += context.getString(R.string.wimax_connect) + "\n";
		if (isWimaxPause())
			a += context.getString(R.string.wimax_pause) + "\n";
		if (isWimaxDisconnect())
			a += context.getString(R.string.wimax_disconnect) + "\n";
		if (isWifiConnect()) {
			a += context.getString(R.string.wifi_connect) + "\n";
			a += "  (" + describeWifiSsids() + ")\n";
		}
		if (isWifiPause())
			a += context.getString(R.string.wifi_pause) + "\n";
		if (isWifiDisconnect())
			a += context.getString(R.string.wifi_disconnect) + "\n";
		if (!a.isEmpty()) {
			a = a.substring(0, a.length() - 1);
		}
		return a;
	}

	/**
	 * Empty when there are no on-demand routes; otherwise a localized line with the inactivity
	 * timeout and byte count, followed by one "destination/bits" line per route.
	 */
	public String describeUsage(Context context) {
		String result = "";
		if (!getOnDemandRoutes().isEmpty()) {
			StringBuilder info = new StringBuilder();
			info.append(context.getString(R.string.on_demand_inactive_list_item_info,
					getInactiveTimeout(), getInactiveBytes()));
			for (Route route : getOnDemandRoutes())
				info.append("\n").append(route.destination).append("/").append(route.bits);
			result = info.toString();
		}
		return result;
	}

	/**
	 * Creates the configs directory with a single mkdir if it is missing, and names the file after
	 * the uuid.
	 */
	public File getConfigFile(Context context) {
		File dir = AppPrefs.getConfigsDir(context);
		if (!dir.exists()) dir.mkdir();
		return new File(dir, uuid + ".cfg");
	}

	public File getLogFile(Context context) {
		File dir = AppPrefs.getLogsDir(context);
		if (!dir.exists()) dir.mkdir();
		return new File(dir, uuid + ".log");
	}

	/**
	 * Any failure in serializing, encrypting or writing is swallowed: the method returns normally,
	 * dirty and fileModified keep their old values and the cache is untouched. With refresh false
	 * only the file is written, as loadProfile does when migrating.
	 */
	public void save(Context context, boolean refresh) {
		try {
			// create message
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			XmlPullParserFactory xmlFactory = XmlPullParserFactory.newInstance();
			XmlSerializer serializer = xmlFactory.newSerializer();
			serializer.setOutput(baos, "utf-8");
			serializer.startDocument("utf-8", true);
			writeXml(serializer);
			serializer.endDocument();

			// encrypt
			byte[] iv = new byte[16];
			// A fresh 16-byte IV is made on each save and written in plain form after the preamble
			// so loadProfile can read it back.
			new Random().nextBytes(iv);
			byte[] data = baos.toByteArray();
			// Flag 2 is always set, and flag 4 is added when the keystore is available. The final
			// flags are written into the preamble and passed back to decryption as cryptFlags.
			int cipherFlags = 2;
			boolean useKeyStore = CertUtils.isKeyStoreAvailable(context);
			if (useKeyStore) cipherFlags |= 4;
			byte[] encodedData = CertUtils.encrypt(context, 3, cipherFlags, iv, data);
			// If encryption with the keystore flag fails, it is retried once without flag 4, and
			// the app records that the keystore is not to be used. If encryption still fails, the
			// RuntimeException reaches the catch before the file is opened, so the existing file
			// stays as it was.
			if (encodedData == null) {
				if ((cipherFlags & 4) == 4) {
					cipherFlags &= ~4;
					encodedData = CertUtils.encrypt(context, 3, cipherFlags, iv, data);
				}
				if (encodedData == null) throw new RuntimeException();
				AppPrefs.setDoNotUseKeyStore(context, true);
			}

			// build preamble: magic, version, cipher flags
			ByteBuffer bb = ByteBuffer.allocate(12);
			File configFile = getConfigFile(context);
			FileOutputStream f = new FileOutputStream(configFile);
			// The 12-byte preamble holds the 4 magic bytes, then version 3 and the cipher flags as
			// big-endian ints, the layout loadProfile reads back.
			bb.put("ovpn".getBytes());
			bb.putInt(3);
			bb.putInt(cipherFlags);
			((Buffer) bb).flip();
			// flip sets the limit at the 12 bytes just put, so the channel writes exactly the
			// preamble before the IV and ciphertext.
			f.getChannel().write(bb);
			f.write(iv);
			f.write(encodedData);
			f.flush();
			f.close();

			dirty = false;
			// Recording the new timestamp keeps isFileChanged false for this instance, so findById
			// does not reload what was just written.
			fileModified = configFile.lastModified();
			if (profiles != null && refresh) {
				// 1 = added, 0 = updated
				int event = !profiles.remove(this) ? 1 : 0;
				// remove matches by uuid, so an older cached instance of this profile is replaced
				// by this one; the event is 1 only when none was cached.
				profiles.add(this);
				sortAndRefresh(context);
				// Channels are created only for ids not yet registered, while the channel group is
				// registered again with the current name.
				createNotificationChannels(context, null);
				notifyListeners(event, this);
			}
		} catch (Exception ignored) {
		}
	}

	@Override
	protected void writeXml(XmlSerializer serializer) throws IOException {
		super.writeXml(serializer);
	}

	public static void updateShortcuts(Context context) {
		// publish dynamic shortcuts for the first profiles
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
			try {
				ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
				if (shortcutManager != null) {
					shortcutManager.removeAllDynamicShortcuts();
					List<ShortcutInfo> shortcuts = new ArrayList<>();
					// Takes at most the system's per-activity limit from the start of the sorted
					// cache. Each shortcut's id is the profile id, and its intent opens
					// ShortcutActivity with that id under P01; clearing all dynamic shortcuts
					// first drops those of deleted or moved profiles. The cache must be loaded,
					// and any error is swallowed.
					for (int i = 0; i < shortcutManager.getMaxShortcutCountPerActivity(); i++) {
						if (i >= profiles.size()) break;
						VpnProfile p = profiles.get(i);
						final Intent intent = new Intent(context, ShortcutActivity.class);
						intent.setAction(Intent.ACTION_MAIN);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.putExtra("P01", p.getId());
						shortcuts.add(new ShortcutInfo.Builder(context, p.getId())
								.setShortLabel(p.getName())
								.setIcon(Icon.createWithResource(context, R.mipmap.ic_launcher))
								.setRank(i + 1)
								.setIntent(intent)
								.build());
					}
					shortcutManager.addDynamicShortcuts(shortcuts);
				}
			} catch (Exception ignored) {
			}
		}
	}

	/**
	 * If the file changed on disk, the freshly loaded cached copy is stamped instead of this one,
	 * so saving does not overwrite the newer file with this instance's older settings. A profile
	 * whose file can no longer be loaded is left alone.
	 */
	public void markUsed(Context context) {
		VpnProfile p = isFileChanged(context) ? findById(context, getId()) : this;
		if (p != null) {
			p.setLastUsed(System.currentTimeMillis());
			p.saveAndReload(context);
		}
	}

	/**
	 * Unlike findById this leaves the cache alone: it returns a reloaded instance when the file
	 * changed and loads, and the given profile otherwise, including null.
	 */
	public static VpnProfile resolveLatest(Context context, VpnProfile profile) {
		if (profile != null && profile.isFileChanged(context)) {
			VpnProfile updated = loadProfile(context, profile.getId());
			if (updated != null) profile = updated;
		}
		return profile;
	}

	public static List<VpnProfile> loadProfiles(Context context, boolean resetCache) {
		// migrate files from the old storage layout
		File configsDir = AppPrefs.getConfigsDir(context);
		// Migration runs only when the configs directory does not exist yet: each .cfg file in the
		// app files directory moves into it, and the matching .log moves from the cache directory
		// into the logs directory.
		if (!configsDir.exists()) {
			File logsDir = AppPrefs.getLogsDir(context);
			configsDir.mkdir();
			logsDir.mkdir();
			for (File oldPath : context.getFilesDir().listFiles()) {
				if (oldPath.getName().endsWith(".cfg")) {
					AppPrefs.moveFile(oldPath, configsDir);
					String oldLogFileName = oldPath.getName().replace(".cfg", ".log");
					File oldLogFile = new File(context.getCacheDir(), oldLogFileName);
					AppPrefs.moveFile(oldLogFile, logsDir);
				}
			}
		}
		// The cache is rebuilt on first use or when resetCache is set. Each file name minus ".cfg"
		// is taken as a uuid, and a file that fails to load is deleted.
		if (profiles == null || resetCache) {
			NotificationManager notificationManager = (NotificationManager)
					context.getSystemService(Context.NOTIFICATION_SERVICE);
			profiles = new ArrayList<>();
			for (File f : AppPrefs.getConfigsDir(context).listFiles()) {
				String uuid = f.getName().replace(".cfg", "");
				VpnProfile p = loadProfile(context, uuid);
				if (p != null) {
					profiles.add(p);
					p.createNotificationChannels(context, notificationManager);
				} else {
					// remove junk file
					f.delete();
				}
			}

			// remove channel groups for deleted profiles
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager != null) {
				// Channel group ids are profile uuids, so a group with no cached profile belongs
				// to a deleted one. By now the cache is filled, so findById does not start a
				// second load.
				for (NotificationChannelGroup group : notificationManager.getNotificationChannelGroups()) {
					if (findById(context, group.getId()) == null)
						notificationManager.deleteNotificationChannelGroup(group.getId());
				}
			}

			sortAndRefresh(context);
			notifyListeners(3, null);
		}
		// Callers get a read-only view of the shared cache, which still reflects later saves,
		// deletes and resorts.
		return Collections.unmodifiableList(profiles);
	}

	/**
	 * Reads the 12-byte preamble written by save, then the IV, 16 bytes from version 3 on and 8
	 * before, and treats the rest of the file as ciphertext. A wrong magic returns null; any
	 * exception, including a decrypt or parse failure, also yields null.
	 */
	public static VpnProfile loadProfile(Context context, String uuid) {
		VpnProfile profile = null;
		try {
			File f = new File(AppPrefs.getConfigsDir(context), uuid + ".cfg");
			FileInputStream fis = new FileInputStream(f);
			ByteBuffer bb = ByteBuffer.allocate(12);
			fis.getChannel().read(bb);
			((Buffer) bb).flip();

			// validate
			byte[] magic = new byte["ovpn".length()];
			bb.get(magic);
			if (!(new String(magic)).equals("ovpn"))
				return null;
			int iVersion = bb.getInt();
			int iFlags = bb.getInt();
			byte[] iv = new byte[iVersion > 2 ? 16 : 8];
			fis.read(iv);
			// For a 1000-byte version 3 file the ciphertext is 1000 - 12 - 16 = 972 bytes.
			long pos = fis.getChannel().size() - bb.capacity() - iv.length;
			byte[] data = new byte[(int) pos];
			fis.read(data);
			fis.close();

			// read blob
			profile = decryptProfile(context, uuid, iVersion, iFlags, iv, data);

			// migrate old format
			if (profile != null && iVersion != 3)
				profile.save(context, false);

			// Clearing dirty and recording the timestamp after any migration save makes the loaded
			// profile count as unchanged against its file.
			if (profile != null) {
				profile.dirty = false;
				profile.fileModified = f.lastModified();
			}
		} catch (Exception ignored) {
			profile = null;
		}

		return profile;
	}

	/**
	 * Writes the file and also updates the shared cache, sort order, shortcuts, channels and
	 * listeners.
	 */
	public void saveAndReload(Context context) {
		save(context, true);
	}

	/**
	 * Removes the config and log files, the notification channel group and the usage data. The
	 * cache entry is removed by uuid, and listeners get event 2 only if it was cached.
	 */
	public void delete(Context context) {
		// delete config and log files
		getConfigFile(context).delete();
		getLogFile(context).delete();

		// notification channels
		deleteNotificationGroup(context);

		// remove the profile's database entry
		try {
			// A failure here is ignored so the rest of the deletion still runs.
			StatsLogger db = new StatsLogger(context);
			db.open();
			db.clearUsageData(uuid);
			db.close();
		} catch (Exception ignored) {
		}

		if (profiles != null && profiles.remove(this)) {
			updateShortcuts(context);
			notifyListeners(2, this);
		}
	}

	/**
	 * The group id is the uuid, and deleting a channel group also deletes the channels in it.
	 */
	private void deleteNotificationGroup(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager notificationManager =
					(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			if (notificationManager != null)
				notificationManager.deleteNotificationChannelGroup(uuid);
		}
	}

	/**
	 * Reuses the manager passed in by loadProfiles or fetches one. The group, with the uuid as id
	 * and the profile name as label, is registered on each call. Each of the four channels is
	 * built only when not already registered, so later sound, vibration or light changes do not
	 * reach an existing channel from here. Status is low importance; the other three use default
	 * importance with the profile's sound, vibration and light settings.
	 */
	private void createNotificationChannels(Context context, NotificationManager notificationManager) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager nm = notificationManager != null ? notificationManager :
					(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			if (nm != null) {
				List<NotificationChannel> channels = new ArrayList<>();
				AudioAttributes audioAttributes = new AudioAttributes.Builder()
						.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
						.setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
						.build();
				NotificationChannelGroup group = new NotificationChannelGroup(
						uuid, name);
				nm.createNotificationChannelGroup(group);

				if (nm.getNotificationChannel(getStatusChannelId()) == null) {
					NotificationChannel channel = new NotificationChannel(
							getStatusChannelId(),
							context.getString(R.string.status),
							NotificationManager.IMPORTANCE_LOW);
					channel.setGroup(uuid);
					channels.add(channel);
				}

				if (nm.getNotificationChannel(getPasswordChannelId()) == null) {
					NotificationChannel channel = new NotificationChannel(
							getPasswordChannelId(),
							context.getString(R.string.password_request),
							NotificationManager.IMPORTANCE_DEFAULT);
					channel.setGroup(uuid);
					channel.setSound(getPasswordRequestSound(context), audioAttributes);
					channel.enableVibration(isPasswordRequestVibrationEnabled(context));
					channel.enableLights(isPasswordRequestLightsEnabled(context));
					channels.add(channel);
				}

				if (nm.getNotificationChannel(getConnectedChannelId()) == null) {
					NotificationChannel channel = new NotificationChannel(
							getConnectedChannelId(),
							context.getString(R.string.connected),
							NotificationManager.IMPORTANCE_DEFAULT);
					channel.setGroup(uuid);
					channel.setSound(getConnectedSound(context), audioAttributes);
					channel.enableVibration(isConnectedVibrationEnabled(context));
					channel.enableLights(isConnectedLightsEnabled(context));
					channels.add(channel);
				}

				if (nm.getNotificationChannel(getDisconnectedChannelId()) == null) {
					NotificationChannel channel = new NotificationChannel(
							getDisconnectedChannelId(),
							context.getString(R.string.disconnected),
							NotificationManager.IMPORTANCE_DEFAULT);
					channel.setGroup(uuid);
					channel.setSound(getDisconnectedSound(context), audioAttributes);
					channel.enableVibration(isDisconnectedVibrationEnabled(context));
					channel.enableLights(isDisconnectedLightsEnabled(context));
					channels.add(channel);
				}

				nm.createNotificationChannels(channels);
			}
		}
	}

	/**
	 * Parses each entry with HostPort.parse and replaces any earlier list.
	 */
	public void setServerList(ArrayList<String> servers) {
		serverList = new ArrayList<>();
		for (String server : servers)
			serverList.add(HostPort.parse(server));
	}

	/** The server groups offered in the current session (not saved). */
	public ArrayList<HostPort> getServerList() {
		// Never returns null; before setServerList, a new empty list is returned on each call, so
		// adding to it changes nothing.
		return serverList != null ? serverList : new ArrayList<HostPort>();
	}

	// 1050: answer the group request with the saved group (1051) without asking.
	public void setSavedGroupEnabled(boolean enabled) {
		if (enabled) clearValue(1050); else remove(1050);
	}

	public boolean isSavedGroupEnabled() {
		return contains(1050);
	}

	public void setSavedGroup(String group) {
		putString(1051, group);
	}

	public String getSavedGroup() {
		return getString(1051);
	}

	// 1052: the accepted server certificate; 1053: never ask to save the server certificate.
	public void setServerCertificate(String name) {
		putString(1052, name);
	}

	public boolean hasServerCertificate() {
		return contains(1052);
	}

	public void setServerCertPromptDisabled(boolean disabled) {
		if (disabled) clearValue(1053); else remove(1053);
	}

	public boolean isServerCertPromptDisabled() {
		return contains(1053);
	}

	public boolean isCertInline() {
		return contains(37);
	}

	/** The TAP emulator takes the first connection's tun-mtu (20) and mssfix (22). */
	public int getTapMtu() {
		// Returns 1500 when there are no connections; otherwise the first connection's setting 20
		// is read with 1500 as the fallback. getTapMss does the same with setting 22 and 0.
		return getConnections().isEmpty() ? 1500 : getConnections().get(0).getIntOr(20, 1500);
	}

	public int getTapMss() {
		return getConnections().isEmpty() ? 0 : getConnections().get(0).getIntOr(22, 0);
	}

	/**
	 * Channel ids are the uuid plus a fixed suffix, so each profile has its own four channels
	 * inside its own group.
	 */
	public String getStatusChannelId() {
		return uuid + ".Status";
	}

	public String getPasswordChannelId() {
		return uuid + ".PasswordRequest";
	}

	public String getConnectedChannelId() {
		return uuid + ".Connected";
	}

	public String getDisconnectedChannelId() {
		return uuid + ".Disconnected";
	}

	public void startSaveAuth(Context context, boolean saveCert, boolean saveCred) {
		VpnClientService.startSaveAuth(context, this, saveCert, saveCred);
	}

	/**
	 * Loads the cache if needed. A cached profile whose file changed is reloaded and replaced in
	 * place with event 0; if reloading fails it is dropped from the cache with event 2 and null is
	 * returned. An unknown id also gives null.
	 */
	public static VpnProfile findById(Context context, String profileId) {
		if (profiles == null)
			loadAll(context);

		for (int n = 0; n < profiles.size(); n++) {
			VpnProfile p = profiles.get(n);
			if (p.getId().equals(profileId)) {
				if (p.isFileChanged(context)) {
					VpnProfile newP = loadProfile(context, p.getId());
					if (newP != null) {
						profiles.set(n, newP);
						notifyListeners(0, newP);
						p = newP;
					} else {
						profiles.remove(n);
						notifyListeners(2, p);
						p = null;
					}
				}
				return p;
			}
		}
		return null;
	}

	/**
	 * Only connect-on-boot is checked, across the whole cache.
	 */
	public static boolean hasAnyEnabled(Context context) {
		for (VpnProfile p : loadAll(context)) {
			if (p.isConnectOnBoot()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Keeps, in cache order, the profiles that have some auto-connect option and do not have auto
	 * connect disabled.
	 */
	public static List<VpnProfile> listEnabled(Context context) {
		List<VpnProfile> profiles = new ArrayList<>();
		for (VpnProfile p : loadAll(context)) {
			if (p.hasAutoConnectOptions() && !p.isAutoConnectDisabled())
				profiles.add(p);
		}
		return profiles;
	}

	public static List<VpnProfile> listRemote(Context context) {
		List<VpnProfile> remoteProfiles = new ArrayList<>();
		for (VpnProfile profile : loadAll(context)) {
			if (profile.hasRemoteHost())
				remoteProfiles.add(profile);
		}
		return remoteProfiles;
	}

	public static List<VpnProfile> loadAll(Context context) {
		return loadProfiles(context, false);
	}

	public static void addListener(ProfileListener listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
	}

	public static void removeListener(ProfileListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}
	/**
	 * Returns the first default profile in sort order, or null if there is none.
	 */
	public static VpnProfile findDefault(Context context) {
		for (VpnProfile p : loadAll(context)) {
			if (p.isDefault())
				return p;
		}
		return null;
	}

	/**
	 * Returns the first profile in sort order with mobile connect on and auto connect not
	 * disabled; findFirstWimaxEnabled applies the same rule to WiMAX.
	 */
	public static VpnProfile findFirstMobileEnabled(Context context) {
		for (VpnProfile p : loadAll(context)) {
			if (p.isMobileConnect() && !p.isAutoConnectDisabled())
				return p;
		}
		return null;
	}

	public static VpnProfile findFirstWimaxEnabled(Context context) {
		for (VpnProfile p : loadAll(context)) {
			if (p.isWimaxConnect() && !p.isAutoConnectDisabled())
				return p;
		}
		return null;
	}
}
