/*
 * Holds one OpenVPN client profile: scalar settings sit in the inherited keyed store, and
 * connections, routes, certificates, app filters, custom options and Wi-Fi networks sit in list
 * fields. importConfigStream parses an .ovpn text line by line into that state and loads
 * referenced files from a config folder. writeConfig turns the same state back into .ovpn text,
 * where the compat argument and key 2001 pick variants of some options. The XML constructor and
 * writeXml persist the profile and migrate older XML versions after parsing. The fingerprint
 * methods encrypt and restore saved credentials with a caller-supplied cipher, and applyToBuilder
 * passes routes, DNS servers and app filters to a RouteConfig.
 */
package it.valrevan.openvpn;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.security.InvalidKeyException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateParsingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import it.valrevan.common.xml.XmlHelper;
import it.valrevan.openvpn.CertUtils.CertEntry;
import it.valrevan.openvpn.CertUtils.CertParseResult;
import it.valrevan.openvpn.management.ConnectionSettings;

public class OvpnProfile extends VpnProfile {
	/**
	 * Option names that the import keeps verbatim as custom options. filterOptions starts from
	 * this list when it gets null. isKnownOption matches a line against these names by its first
	 * space-separated word.
	 */
	public static final String[] KNOWN_OPTIONS = new String[] {
			"allow-pull-fqdn",
			"comp-noadapt",
			"hand-window",
			"ignore-unkown-option",
			"inactive",
			"key-method",
			"keysize",
			"max-routes",
			"mtu-test",
			"mute",
			"mute-replay-warnings",
			"ncp-ciphers",
			"ncp-disable",
			"no-iv",
			"no-replay",
			"ns-cert-type",
			"passtos",
			"rcvbuf",
			"redirect-private",
			"remap-usr1",
			"remote-cert-eku",
			"remote-cert-ku",
			"remote-cert-tls",
			"remote-random",
			"replay-window",
			"resolv-retry",
			"route-gateway",
			"route-nopull",
			"server-poll-timeout",
			"sndbuf",
			"static-challenge",
			"tls-cipher",
			"tls-exit",
			"tls-timeout",
			"tls-remote",
			"tls-version-max",
			"tls-version-min",
			"tran-window",
			"verb",
			"verify-x509-name",
			"x509-username-field"
	};

	/**
	 * Whitelists for the import: a compress, comp-lzo or mtu-disc argument outside these arrays is
	 * not stored. A proxy auth type is kept only if, once lower-cased, it appears in
	 * PROXY_AUTH_TYPES.
	 */
	public static final String[] COMPRESS_MODES = new String[] { "lz4", "lz4-v2", "lzo", "stub", "stub-v2" };
	public static final String[] COMP_LZO_MODES = new String[] { "adaptive", "yes", "no" };
	public static final String[] MTU_DISC_MODES = new String[] { "no", "maybe", "yes" };
	public static final String[] PROXY_AUTH_TYPES = new String[] { "basic", "ntlm", "ntlm2" };

	/**
	 * Problems with files referenced during importConfigStream. The list is cleared when each
	 * import starts, and the copy constructor does not copy it, so a copy starts with an empty
	 * list.
	 */
	private LinkedList<ImportError> importErrors = new LinkedList<>();

	/**
	 * The list fields are persisted by writeXml and read back by the XML constructor. The setters
	 * below replace them with fresh copies, while the getters hand out the live lists.
	 */
	private ArrayList<VpnProfile.Connection> connections = new ArrayList<>();
	private ArrayList<String> customOptions = new ArrayList<>();
	private ArrayList<VpnProfile.Route> ipv4Routes = new ArrayList<>();
	private ArrayList<VpnProfile.Route> ipv6Routes = new ArrayList<>();
	private ArrayList<String> appFilters = new ArrayList<>();
	private ArrayList<CertEntry> caCerts = new ArrayList<>();
	private ArrayList<CertEntry> extraCerts = new ArrayList<>();
	private ArrayList<VpnProfile.Route> onDemandRoutes = new ArrayList<>();
	private ArrayList<VpnProfile.WifiNetwork> wifiSsids = new ArrayList<>();

	/**
	 * New profiles start with keys 1021 and 93 set. In the shown code, 1021 enables the
	 * local-network exclusion in applyToBuilder, and 93 makes writeConfig emit
	 * allow-recursive-routing when key 2001 is absent.
	 */
	public OvpnProfile() {
		clearValue(1021);
		clearValue(93);
	}

	/**
	 * Each list is a new ArrayList, so adding or removing entries on the copy leaves the source
	 * untouched. The element objects themselves are still shared with the source, so changing a
	 * Connection or Route inside one profile shows in the other.
	 */
	public OvpnProfile(OvpnProfile clone) {
		super(clone);
		this.connections = new ArrayList<>(clone.connections);
		this.customOptions = new ArrayList<>(clone.customOptions);
		this.ipv4Routes = new ArrayList<>(clone.ipv4Routes);
		this.ipv6Routes = new ArrayList<>(clone.ipv6Routes);
		this.appFilters = new ArrayList<>(clone.appFilters);
		this.caCerts = new ArrayList<>(clone.caCerts);
		this.extraCerts = new ArrayList<>(clone.extraCerts);
		this.onDemandRoutes = new ArrayList<>(clone.onDemandRoutes);
		this.wifiSsids = new ArrayList<>(clone.wifiSsids);
	}

	/**
	 * Reads the children of an <ovpn> element until its end tag. Each known child element fills
	 * one field, and each list element consumes its own children until its matching end tag.
	 * Unknown elements are skipped whole, so a newer file with extra elements still loads.
	 */
	public OvpnProfile(XmlPullParser in) throws IOException, XmlPullParserException {
		super();
		connections = new ArrayList<>();
		customOptions = new ArrayList<>();
		ipv4Routes = new ArrayList<>();
		ipv6Routes = new ArrayList<>();
		appFilters = new ArrayList<>();
		caCerts = new ArrayList<>();
		extraCerts = new ArrayList<>();
		onDemandRoutes = new ArrayList<>();
		wifiSsids = new ArrayList<>();

		// Fails with an XmlPullParserException unless the parser stands on an <ovpn> start tag, so
		// callers must position the parser before calling.
		in.require(XmlPullParser.START_TAG, null, "ovpn");
		// A missing or non-numeric version attribute leaves version 0, which runs every migration
		// step below.
		int xmlVer = 0;
		try {
			xmlVer = Integer.parseInt(in.getAttributeValue(null, "version"));
		} catch(Exception e) {}
		// Text and other non-start events between child elements are skipped, and each child
		// handler must leave the parser on that child's end tag.
		while (in.next() != XmlPullParser.END_TAG) {
			if (in.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			switch(in.getName()) {
				case "uuid":
					setId(XmlHelper.readText(in));
					break;
				case "name":
					setName(XmlHelper.readText(in));
					break;
				case "usageTimestamp":
					setLastUsed(Long.parseLong(XmlHelper.readText(in)));
					break;
				case "preferred":
					setPinned(Boolean.parseBoolean(XmlHelper.readText(in)));
					break;
				// Generic keyed values. The id attribute is parsed as an Integer, so a missing or
				// non-numeric id throws out of the constructor.
				case "item":
					putString(Integer.valueOf(in.getAttributeValue(null, "id")), XmlHelper.readText(in));
					break;
				// Each child start tag becomes a ConnectionEntry, whatever its tag name. The
				// ConnectionEntry constructor is expected to consume the element up to its end
				// tag.
				case "Connections":
					while (in.next() != XmlPullParser.END_TAG) {
						if (in.getEventType() != XmlPullParser.START_TAG) {
							continue;
						}
						connections.add(new ConnectionEntry(in));
					}
					break;
				case "CustomOptions":
					while (in.next() != XmlPullParser.END_TAG) {
						if (in.getEventType() != XmlPullParser.START_TAG) {
							continue;
						}
						if (in.getName().equals("option")) {
							String s = XmlHelper.readText(in);
							// A stored allow-recursive-routing option is turned into key 93
							// instead of being kept as a custom option. This stops writeConfig
							// from printing it twice, once from the list and once from the flag.
							if (s.startsWith("allow-recursive-routing")) {
								clearValue(93);
								continue;
							}
							customOptions.add(s);
							continue;
						}
						// Anything other than <option> inside CustomOptions is skipped with its
						// subtree.
						XmlHelper.skipSubTree(in);
					}
					break;
				case "IPv4Routes":
					while (in.next() != XmlPullParser.END_TAG) {
						if (in.getEventType() != XmlPullParser.START_TAG) {
							continue;
						}
						ipv4Routes.add(new VpnProfile.Route(in));
					}
					break;
				case "IPv6Routes":
					while (in.next() != XmlPullParser.END_TAG) {
						if (in.getEventType() != XmlPullParser.START_TAG) {
							continue;
						}
						ipv6Routes.add(new VpnProfile.Route(in));
					}
					break;
				case "CaList":
					while (in.next() != XmlPullParser.END_TAG) {
						if (in.getEventType() != XmlPullParser.START_TAG) {
							continue;
						}
						// The cn attribute becomes the display name and the element text holds the
						// PEM. An element without cn gets a null name.
						if (in.getName().equals("certificate")) {
							CertEntry c = new CertEntry();
							c.name = in.getAttributeValue(null, "cn");
							c.pem = XmlHelper.readText(in);
							caCerts.add(c);
							continue;
						}
						XmlHelper.skipSubTree(in);
					}
					break;
				case "ExtraCertList":
					while (in.next() != XmlPullParser.END_TAG) {
						if (in.getEventType() != XmlPullParser.START_TAG) {
							continue;
						}
						if (in.getName().equals("certificate")) {
							CertEntry c = new CertEntry();
							c.name = in.getAttributeValue(null, "cn");
							c.pem = XmlHelper.readText(in);
							extraCerts.add(c);
							continue;
						}
						XmlHelper.skipSubTree(in);
					}
					break;
				case "AppFilterList":
					while (in.next() != XmlPullParser.END_TAG) {
						if (in.getEventType() != XmlPullParser.START_TAG) {
							continue;
						}
						if (in.getName().equals("app")) {
							appFilters.add(XmlHelper.readText(in));
							continue;
						}
						XmlHelper.skipSubTree(in);
					}
					break;
				case "OnDemandRoutes":
					while (in.next() != XmlPullParser.END_TAG) {
						if (in.getEventType() != XmlPullParser.START_TAG) {
							continue;
						}
						onDemandRoutes.add(new VpnProfile.Route(in));
					}
					break;
				case "WifiSSIDList":
					while (in.next() != XmlPullParser.END_TAG) {
						if (in.getEventType() != XmlPullParser.START_TAG) {
							continue;
						}
						wifiSsids.add(new VpnProfile.WifiNetwork(in));
					}
					break;
				// Unknown top-level elements, including ones from newer formats, are skipped with
				// their subtree.
				default:
					XmlHelper.skipSubTree(in);
					break;
			}
		}

		// Migrate data stored by older file versions
		switch (xmlVer) {
			// The cases fall through on purpose: version 0 moves the ';'-separated SSID setting
			// into the list and then runs the header migration, and version 1 runs only the header
			// migration. Version 2, which writeXml writes, needs neither step.
			case 0:
				loadWifiSsidsSetting();
			case 1:
				applyHttpHeaders();
		}
	}

	/**
	 * Returns a new list, so the input stays unchanged. A null input gives every known option
	 * name. In compat mode, lines starting with ncp-ciphers or ncp-disable are dropped. Otherwise,
	 * lines starting with tls-remote or max-routes are dropped. For example, ["verb 3",
	 * "tls-remote x"] without compat gives ["verb 3"].
	 */
	public static ArrayList<String> filterOptions(List<String> options, boolean hasCompatMode) {
		ArrayList<String> filteredOptions;
		if (options == null) {
			filteredOptions = new ArrayList<>(Arrays.asList(KNOWN_OPTIONS));
		} else {
			filteredOptions = new ArrayList<>(options);
		}
		Iterator<String> it = filteredOptions.iterator();
		while (it.hasNext()) {
			String opt = it.next();
			if (hasCompatMode) {
				if (opt.startsWith("ncp-ciphers") || opt.startsWith("ncp-disable")) {
					it.remove();
				}
			} else if (opt.startsWith("tls-remote") || opt.startsWith("max-routes")) {
				it.remove();
			}
		}
		return filteredOptions;
	}

	/**
	 * Falls back to a single entry named "[inline]" that holds the raw text whenever parsing
	 * throws or finds no certificate. Because of this, an inline block is never silently lost. The
	 * target list is appended to, not cleared.
	 */
	private void parseInlineCerts(String source, List<CertEntry> certs) {
		CertParseResult res = null;
		try {
			res = CertUtils.parseCertificates(source.getBytes());
		} catch (Exception e) {
		}
		if ((res == null) || res.certs.isEmpty()) {
			CertEntry c = new CertEntry();
			c.name = "[inline]";
			c.pem = source;
			certs.add(c);
		} else {
			certs.addAll(res.certs);
		}
	}

	/**
	 * Migration for XML version 0: key 1002 held the SSIDs as one ';'-separated string. It is
	 * parsed into wifiSsids and then removed, so the data lives in only one place.
	 */
	private void loadWifiSsidsSetting() {
		if (contains(1002)) {
			wifiSsids = parseWifiSsids(getString(1002));
			remove(1002);
		}
	}

	/**
	 * Migration for XML versions 0 and 1: per-connection keys 69 and 13 become Host and User-Agent
	 * headers, and the pair 70/71 becomes one header name and value. The old keys are removed even
	 * when building a header throws, so the migration never runs twice on the same value.
	 */
	private void applyHttpHeaders() {
		for (VpnProfile.Connection conn : connections) {
			if (conn.contains(69)) {
				try {
					conn.getHeaders().add(new VpnProfile.HttpHeader("Host", conn.getString(69)));
				} catch (Exception e) {
				}
				conn.remove(69);
			}
			if (conn.contains(13)) {
				try {
					conn.getHeaders().add(new VpnProfile.HttpHeader("User-Agent", conn.getString(13)));
				} catch (Exception e) {
				}
				conn.remove(13);
			}
			if (conn.contains(70)) {
				try {
					conn.getHeaders().add(new VpnProfile.HttpHeader(
							conn.getString(70),
							conn.getString(71)));
				} catch (Exception e) {
				}
				conn.remove(70);
				conn.remove(71);
			}
		}
	}

	/**
	 * Returns the trimmed file text only if it contains one of the two static-key PEM markers.
	 * Otherwise it throws a RuntimeException with the bad-format message. Read failures are
	 * rethrown as RuntimeExceptions that carry only a message, either from getMessage or from
	 * toString.
	 */
	public static String readStaticKey(Context c, Uri uri) {
		try {
			byte[] arr = AppPrefs.readUriBytes(c, uri);
			String key = new String(arr).trim();
			if (key.contains("-----BEGIN OpenVPN Static key V1-----") ||
					key.contains("------BEGIN ENCRYPTED STATIC KEY------")) {
				return key;
			}
			throw new RuntimeException(c.getString(R.string.error_bad_file_format));
		} catch (RuntimeException e) {
			throw new RuntimeException(e.getMessage());
		} catch(Exception e) {
			throw new RuntimeException(e.toString());
		}
	}

	/**
	 * The returned slots are null when the file has fewer lines, because readLine returns null at
	 * end of stream. Callers test them with TextUtils.isEmpty, which accepts null. Any failure to
	 * open or read is wrapped in a RuntimeException.
	 */
	private String[] readFirstTwoLines(Context c, Uri uri) {
		String[] entry = new String[] { "", "" };
		try {
			InputStream is = c.getContentResolver().openInputStream(uri);
			BufferedReader r = new BufferedReader(new InputStreamReader(is));
			entry[0] = r.readLine();
			entry[1] = r.readLine();
			r.close();
			is.close();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return entry;
	}

	/**
	 * Resolves name against configDir and rejects any result whose canonical path lies outside
	 * that folder. For example, configDir /data/conf with name "../x" resolves to /data/x, which
	 * does not start with "/data/conf/", so the call throws an IOException. With a null configDir,
	 * the base is the process's current directory.
	 */
	private static Uri configFileUri(File configDir, String name) throws IOException {
		File base = (configDir != null ? configDir : new File("")).getCanonicalFile();
		File file = new File(configDir, name).getCanonicalFile();
		String basePath = base.getPath();
		// The trailing separator makes the prefix test work on whole path components, so
		// /data/conf2/x does not pass for base /data/conf.
		if (!basePath.endsWith(File.separator)) {
			basePath += File.separator;
		}
		if (!file.getPath().startsWith(basePath)) {
			throw new IOException("File outside of the configuration folder: " + name);
		}
		return Uri.fromFile(file);
	}

	/**
	 * Splits on ';' and skips empty pieces. For example, "home;;work;" gives two networks, home
	 * and work. Null or empty input gives an empty list.
	 */
	private static ArrayList<VpnProfile.WifiNetwork> parseWifiSsids(String wifiSsids) {
		ArrayList<VpnProfile.WifiNetwork> entries = new ArrayList<>();
		if ((wifiSsids != null) && !wifiSsids.isEmpty()) {
			String[] arr = wifiSsids.split(";");
			for (String ssid : arr) {
				if (!ssid.isEmpty()) {
					entries.add(new VpnProfile.WifiNetwork(ssid));
				}
			}
		}
		return entries;
	}

	/**
	 * True when any connect, disconnect or pause trigger key for Wi-Fi, mobile or WiMAX networks
	 * is set. isAutoConnectEnabled below looks only at the three connect triggers and also honours
	 * the disable flag 1044.
	 */
	@Override
	public boolean hasAutoConnectOptions() {
		return contains(1009) || contains(1011) || contains(1010) || contains(1012) || contains(1014) ||
				contains(1013) || contains(1000) || contains(1006) || contains(1001);
	}

	@Override
	public boolean isAutoConnectEnabled() {
		return !contains(1044) && (contains(1009) || contains(1012) || contains(1000));
	}

	@Override
	public boolean isExternalCertificate() {
		return contains(1015);
	}

	/** The default profile is the one that connects on boot. */
	@Override
	public boolean isDefault() {
		return contains(1008);
	}

	@Override
	public boolean isConnectOnBoot() {
		return contains(1008);
	}

	@Override
	public boolean isConnectOnDemand() {
		return contains(1042);
	}

	@Override
	public boolean hasDhcpHostName() {
		return contains(1043);
	}

	@Override
	public boolean isAutoConnectDisabled() {
		return contains(1044);
	}

	@Override
	public boolean isRelativeReferenceAllowed() {
		return false;
	}

	@Override
	public boolean isDontSaveUsageData() {
		return contains(1033);
	}

	@Override
	public boolean isDropUntilConnected() {
		return contains(1005);
	}

	@Override
	public boolean isTunIpv6() {
		return contains(54);
	}

	@Override
	public boolean isAuthRetryInteractive() {
		return contains(1023);
	}

	@Override
	public boolean isNotificationIconHidden() {
		return contains(1004);
	}

	@Override
	public boolean hasStaticAddress() {
		return contains(27);
	}

	@Override
	public boolean isIpv6RaIgnored() {
		return contains(1035);
	}

	@Override
	public boolean isPushedDnsIgnored() {
		return contains(74);
	}

	@Override
	public boolean hasMacAddress() {
		return contains(78);
	}

	@Override
	public boolean isMobileConnect() {
		return contains(1009);
	}

	@Override
	public boolean isMobileDisconnect() {
		return contains(1010);
	}

	@Override
	public boolean isMobilePause() {
		return contains(1011);
	}

	@Override
	public boolean isSpeedTimeHidden() {
		return contains(1034);
	}

	@Override
	public boolean isPauseOnScreenOff() {
		return contains(1007);
	}

	@Override
	public boolean isPauseOnScreenOffWhenNotCharging() {
		return contains(1045);
	}

	/**
	 * Only the first connection is checked, and only for key 1, the key that getHost of
	 * ConnectionEntry reads.
	 */
	@Override
	public boolean hasRemoteHost() {
		return !connections.isEmpty() && connections.get(0).contains(1);
	}

	@Override
	public boolean isPostConnectEnabled() {
		return false;
	}

	@Override
	public boolean isPrivateKeyPasswordSaved() {
		return contains(29);
	}

	/**
	 * Builds a cipher from the fingerprint key. For encryption, the cipher gets a fresh init. For
	 * decryption, it uses the IV stored at the front of the blob in key 1046 by
	 * storeFingerprintSecrets. Returns null for decryption when that blob is empty.
	 */
	@Override
	public Cipher createFingerprintCipher(int opMode) {
		try {
			if ((opMode == Cipher.DECRYPT_MODE) && getString(1046).isEmpty()) {
				return null;
			}

			CertUtils.createFingerprintKey();
			SecretKey key = CertUtils.getFingerprintKey();

			Cipher cipher = CertUtils.getFingerprintCipher();
			if (opMode == Cipher.DECRYPT_MODE) {
				byte[] iv = null;
				// Blob layout, written by storeFingerprintSecrets: an object stream holding an int
				// IV length, that many IV bytes, then the ciphertext. A length of 0 means the
				// cipher had no IV, so init runs without parameters.
				byte[] storedBlob = Codec.decode(getString(1046));
				ByteArrayInputStream bis = new ByteArrayInputStream(storedBlob);
				ObjectInputStream ois = new ObjectInputStream(bis);
				int ivSize = ois.readInt();
				if (ivSize > 0) {
					iv = new byte[ivSize];
					ois.read(iv);
				}
				if (iv != null) {
					IvParameterSpec ivParams = new IvParameterSpec(iv);
					cipher.init(opMode, key, ivParams);
				} else {
					cipher.init(opMode, key);
				}
			} else {
				cipher.init(opMode, key);
			}
			return cipher;
		} catch (UnrecoverableKeyException | InvalidKeyException e) {
			CertUtils.deleteFingerprintKey();
			throw new RuntimeException("The fingerprint encryption key is no more valid\n", e);
		} catch (Exception e) {
			throw new RuntimeException("Failed to create the fingerprint cipher\n", e);
		}
	}

	@Override
	public void edit(Activity activity, int requestCode, boolean isNew) {
		edit(activity, requestCode, isNew, -1);
	}

	/**
	 * Passes the profile as extra P01, adds P02=true only for a new profile, and adds P03 only
	 * when position is 0 or more. A negative requestCode starts EditActivity without waiting for a
	 * result.
	 */
	@Override
	public void edit(Activity activity, int requestCode, boolean isNew, int position) {
		Intent intent = new Intent(activity, EditActivity.class);
		intent.putExtra("P01", this);
		if (isNew) {
			intent.putExtra("P02", true);
		}
		if (position >= 0) {
			intent.putExtra("P03", position);
		}
		if (requestCode >= 0) {
			activity.startActivityForResult(intent, requestCode);
		} else {
			activity.startActivity(intent);
		}
	}

	/**
	 * Replaces the CA list with every certificate in a PEM file. The list is cleared first, so on
	 * any failure it stays empty. A file with no certificate, or a parse error, gives the
	 * bad-format message, and other failures are rewrapped with a message only.
	 */
	public void loadCaCerts(Context ctx, Uri uri) {
		caCerts.clear();
		try {
			byte[] arr = AppPrefs.readUriBytes(ctx, uri);
			CertParseResult res = CertUtils.parsePem(arr, null);
			if (res.certs.isEmpty()) {
				throw new RuntimeException(ctx.getString(R.string.error_bad_file_format));
			}
			caCerts.addAll(res.certs);
		} catch (CertificateParsingException e) {
			throw new RuntimeException(ctx.getString(R.string.error_bad_file_format));
		} catch (RuntimeException e) {
			throw new RuntimeException(e.getMessage());
		} catch(Exception e) {
			throw new RuntimeException(e.toString());
		}
	}

	/**
	 * Reads a PKCS#12 file: the first certificate becomes the client certificate, with its name in
	 * key 36 and PEM in key 37. Any further certificates become the CA list, and the private key,
	 * if present, goes to key 39. Old values are removed and the CA list is cleared first, so a
	 * failed load leaves them empty.
	 */
	public void loadPkcs12(Context ctx, Uri uri, String password) {
		remove(36);
		remove(37);
		remove(39);
		caCerts.clear();
		try {
			byte[] arr = AppPrefs.readUriBytes(ctx, uri);
			CertParseResult res = CertUtils.parsePkcs12(arr, password);
			if (res.certs.isEmpty()) {
				throw new RuntimeException(ctx.getString(R.string.error_bad_file_format));
			}
			if (res.certs.size() > 0) {
				CertEntry clientCert = res.certs.get(0);
				putString(36, clientCert.name);
				putString(37, clientCert.pem);
			}
			if (res.certs.size() > 1) {
				for (int i = 1; i < res.certs.size(); i++) {
					caCerts.add(res.certs.get(i));
				}
			}
			if (res.privateKey != null) {
				putString(39, res.privateKey);
			}
		} catch (CertificateParsingException e) {
			throw new RuntimeException(ctx.getString(R.string.error_bad_file_format));
		} catch (PasswordException e) {
			// A password problem is rethrown unchanged, so callers can tell it apart from the
			// rewrapped RuntimeExceptions below, for example to ask the user again.
			throw e;
		} catch (RuntimeException e) {
			throw new RuntimeException(e.getMessage());
		} catch(Exception e) {
			throw new RuntimeException(e.toString());
		}
	}

	/**
	 * The stream is closed by the try-with-resources block, and writeConfig also closes it through
	 * its PrintStream. The boolean that writeConfig returns is not passed on.
	 */
	public void exportToUri(Context context, Uri uri, boolean compat) throws IOException {
		try (OutputStream os = context.getContentResolver().openOutputStream(uri)) {
			writeConfig(os, compat);
		}
	}

	public void addImportError(ImportError e) {
		importErrors.add(e);
	}

	/**
	 * In excludeOnly mode, only exclusions are applied: local IPv4 networks when key 1021 is set,
	 * and the excluded IPv4 and IPv6 routes. Otherwise it also adds IPv6 routes, DNS servers, the
	 * search domain and app filters. Routes added to the config text are not added here again.
	 */
	@Override
	public void applyToBuilder(RouteConfig s, boolean excludeOnly) {
		// Keep the IPv4 networks of the local interfaces out of the VPN
		if (contains(1021)) {
			try {
				for (AppPrefs.NetworkAddress a : AppPrefs.listNetworkAddresses()) {
					if (a.address instanceof Inet4Address) {
						s.excludeIpv4Network(a.address.getHostAddress(), a.prefixLength);
					}
				}
			} catch (Exception e) {
			}
		}

		// Only excluded IPv4 routes are applied to the builder; writeConfig emits included IPv4
		// routes as route lines in the config text.
		for (VpnProfile.Route route : ipv4Routes) {
			if (route.exclude) {
				s.excludeIpv4Network(route.destination, route.bits);
			}
		}
		for (VpnProfile.Route route : ipv6Routes) {
			if (route.exclude) {
				s.excludeIpv6Network(route.destination, route.bits);
			} else if (contains(56) && !excludeOnly) {
				s.addRoute(route.destination, route.bits, route.gateway, route.metric);
			}
		}
		if (excludeOnly) {
			return;
		}

		// Two /1 routes, ::/1 and 8000::/1, together cover the whole IPv6 space, so all IPv6
		// traffic is routed without replacing a ::/0 default route.
		if (contains(84)) {
			s.addRoute("::", 1, "", 0);
			s.addRoute("8000::", 1, "", 0);
		}
		if (contains(52)) {
			s.addDnsServer(getString(52));
		}
		if (contains(73)) {
			s.addDnsServer(getString(73));
		}
		if (contains(57)) {
			s.addSearchDomain(getString(57));
		}

		// When both keys are set, the allow list takes precedence and the same appFilters list is
		// never used as a disallow list.
		if (contains(1019)) {
			s.setAllowedApplications(appFilters);
		} else if (contains(1020)) {
			s.setDisallowedApplications(appFilters);
		}
	}

	@Override
	public void setCaCerts(List<CertEntry> list) {
		caCerts = new ArrayList<>(list);
	}

	/**
	 * Writes each protected credential that is present as a tag and value pair (KP, UN, UP),
	 * encrypts the result, and stores the IV and ciphertext in key 1046 as text. Each credential
	 * is removed from the profile once written, so afterwards it exists only in encrypted form.
	 */
	@Override
	public void storeFingerprintSecrets(Cipher cipher) {
		try {
			final ByteArrayOutputStream bos = new ByteArrayOutputStream();
			final ObjectOutputStream objOut = new ObjectOutputStream(bos);

			if (contains(1047)) {
				objOut.writeUTF("KP");
				objOut.writeUTF(getString(1047));
				remove(1047);
			}

			if (contains(1048)) {
				objOut.writeUTF("UN");
				objOut.writeUTF(getString(1048));
				remove(1048);
			}

			if (contains(1049)) {
				objOut.writeUTF("UP");
				objOut.writeUTF(getString(1049));
				remove(1049);
			}

			// ObjectOutputStream buffers its block data, so without this flush toByteArray would
			// miss the last writes and the ciphertext would be cut short.
			objOut.flush();
			byte[] encryptedSecrets = cipher.doFinal(bos.toByteArray());

			// The buffer is reused for the outer record, and a new ObjectOutputStream writes its
			// own stream header. This matches the ObjectInputStream that createFingerprintCipher
			// and loadFingerprintSecrets open on the decoded blob.
			bos.reset();
			final ObjectOutputStream osw = new ObjectOutputStream(bos);
			// A cipher without an IV is recorded as length 0, which the readers treat as "init
			// without parameters".
			if (cipher.getIV() != null) {
				osw.writeInt(cipher.getIV().length);
				osw.write(cipher.getIV());
			} else {
				osw.writeInt(0);
			}
			osw.write(encryptedSecrets);
			osw.flush();
			putString(1046, Codec.encode(bos.toByteArray()));
		} catch(Exception e) {
			throw new RuntimeException("Fingerprint authentication encryption error", e);
		}
	}

	/**
	 * Writes the root with version 2, then the identity fields, then the keyed values through the
	 * superclass, then one container per list. The XML constructor reads these element names back,
	 * and any version below 2 triggers its migrations.
	 */
	@Override
	public void writeXml(XmlSerializer out) throws IOException {
		out.startTag(null, "ovpn");
		out.attribute(null, "version", Integer.toString(2));
		out.startTag(null, "uuid");
		out.text(getId());
		out.endTag(null, "uuid");
		out.startTag(null, "name");
		out.text(getName());
		out.endTag(null, "name");
		out.startTag(null, "usageTimestamp");
		out.text(Long.toString(getLastUsed()));
		out.endTag(null, "usageTimestamp");
		out.startTag(null, "preferred");
		out.text(Boolean.toString(isPinned()));
		out.endTag(null, "preferred");

		super.writeXml(out);

		out.startTag(null, "Connections");
		for (VpnProfile.Connection conn : connections) {
			conn.writeXml(out);
		}
		out.endTag(null, "Connections");

		out.startTag(null, "CustomOptions");
		for (String opt : customOptions) {
			out.startTag(null, "option");
			out.text(opt);
			out.endTag(null, "option");
		}
		out.endTag(null, "CustomOptions");

		out.startTag(null, "IPv4Routes");
		for (VpnProfile.Route route : ipv4Routes) {
			route.writeXml(out);
		}
		out.endTag(null, "IPv4Routes");

		out.startTag(null, "IPv6Routes");
		for (VpnProfile.Route route : ipv6Routes) {
			route.writeXml(out);
		}
		out.endTag(null, "IPv6Routes");

		out.startTag(null, "CaList");
		for (CertEntry c : caCerts) {
			out.startTag(null, "certificate");
			out.attribute(null, "cn", c.name);
			out.text(c.pem);
			out.endTag(null, "certificate");
		}
		out.endTag(null, "CaList");

		out.startTag(null, "ExtraCertList");
		for (CertEntry c : extraCerts) {
			out.startTag(null, "certificate");
			out.attribute(null, "cn", c.name);
			out.text(c.pem);
			out.endTag(null, "certificate");
		}
		out.endTag(null, "ExtraCertList");

		out.startTag(null, "AppFilterList");
		for (String entry : appFilters) {
			out.startTag(null, "app");
			out.text(entry);
			out.endTag(null, "app");
		}
		out.endTag(null, "AppFilterList");

		out.startTag(null, "OnDemandRoutes");
		for (VpnProfile.Route r : onDemandRoutes) {
			r.writeXml(out);
		}
		out.endTag(null, "OnDemandRoutes");

		out.startTag(null, "WifiSSIDList");
		for (VpnProfile.WifiNetwork n : wifiSsids) {
			n.writeXml(out);
		}
		out.endTag(null, "WifiSSIDList");

		out.endTag(null, "ovpn");
	}

	/**
	 * Parses .ovpn text into this profile: the outer fields are updated in place, and the lists
	 * gain entries. Inline blocks are collected line by line through ParseState, and other lines
	 * are split into arguments and dispatched on the first one. Referenced files are loaded
	 * through configFileUri, and each load failure is recorded as an ImportError instead of
	 * stopping the import. Returns false only when an exception escapes the loop.
	 */
	public boolean importConfigStream(Context c, InputStream in, File configDir) {
		clearImportErrors();

		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));

			// Options outside a <connection> block are stored on globalEntry, which is never added
			// to the list. Inside a block, connection points to a fresh entry, and that entry is
			// added when its closing tag is reached.
			ParseState state = ParseState.None;
			ConnectionEntry globalEntry = new ConnectionEntry();
			ArrayList<ConnectionEntry> newRemotes = new ArrayList<>();
			// Key 26 is set at the start. A client or pull line removes it again, and writeConfig
			// then prints client instead of tls-client.
			clearValue(26);
			ConnectionEntry connection = globalEntry;
			String inlineBuffer = "";

			while (true) {
				String currentLine = reader.readLine();
				if (currentLine == null) {
					break;
				}
				// Trimming and comment skipping happen only outside inline blocks, so PEM bodies
				// keep their lines as written.
				if (state == ParseState.None) {
					currentLine = currentLine.trim();
					if (currentLine.isEmpty() || currentLine.startsWith(";") || currentLine.startsWith("#")) {
						continue;
					}
				}

				// A nested <connection> line inside an open block is ignored, and a </connection>
				// without an open block does nothing.
				if (currentLine.trim().startsWith("<connection>")) {
					if (connection == globalEntry) {
						connection = new ConnectionEntry();
					}
					continue;
				}

				if (currentLine.trim().startsWith("</connection>")) {
					if (connection != globalEntry) {
						connections.add(connection);
						connection = globalEntry;
					}
					continue;
				}

				if (currentLine.trim().startsWith("<ca>")) {
					state = ParseState.Ca;
					inlineBuffer = "";
					continue;
				} else if (currentLine.trim().startsWith("</ca>")) {
					parseInlineCerts(inlineBuffer, caCerts);
					// ORing 3 sets bits 1 and 2 of key 46, which together are the "TLS" bits that
					// getTypeDescription and writeConfig test; bits already set, such as the
					// password bit 8, are kept.
					putInt(46, getInt(46) | 3);
					state = ParseState.None;
					continue;
				}

				if (currentLine.trim().startsWith("<cert>")) {
					state = ParseState.Cert;
					inlineBuffer = "";
					continue;
				} else if (currentLine.trim().startsWith("</cert>")) {
					// The inline certificate text is stored as is, and its common name becomes the
					// display name in key 36. ORing 7 adds the client-certificate bit 4 to the TLS
					// bits 1 and 2.
					putString(37, inlineBuffer);
					putString(36, CertUtils.getCommonName(inlineBuffer));
					putInt(46, getInt(46) | 7);
					state = ParseState.None;
					continue;
				}

				if (currentLine.trim().startsWith("<key>")) {
					state = ParseState.Key;
					inlineBuffer = "";
					continue;
				} else if (currentLine.trim().startsWith("</key>")) {
					putString(39, inlineBuffer);
					putInt(46, getInt(46) | 7);
					state = ParseState.None;
					continue;
				}

				if (currentLine.trim().startsWith("<extra-certs>")) {
					state = ParseState.ExtraCerts;
					inlineBuffer = "";
					continue;
				} else if (currentLine.trim().startsWith("</extra-certs>")) {
					parseInlineCerts(inlineBuffer, extraCerts);
					state = ParseState.None;
					continue;
				}

				if (currentLine.trim().startsWith("<tls-auth>")) {
					state = ParseState.TlsAuth;
					inlineBuffer = "";
					continue;
				} else if (currentLine.trim().startsWith("</tls-auth>")) {
					putString(41, inlineBuffer);
					state = ParseState.None;
					continue;
				}

				if (currentLine.trim().startsWith("<tls-crypt>")) {
					state = ParseState.TlsCrypt;
					inlineBuffer = "";
					continue;
				} else if (currentLine.trim().startsWith("</tls-crypt>")) {
					putString(92, inlineBuffer);
					state = ParseState.None;
					continue;
				}

				if (currentLine.trim().startsWith("<secret>")) {
					state = ParseState.Secret;
					inlineBuffer = "";
					continue;
				} else if (currentLine.trim().startsWith("</secret>")) {
					putString(44, inlineBuffer);
					// Clears bits 1, 2 and 4 and sets 0x10, since & binds tighter than |. For
					// example, 0x0F becomes (0x0F & ~7) | 0x10 = 0x18, so the password bit 8
					// survives and the profile becomes PSK instead of TLS.
					putInt(46, getInt(46) & ~7 | 0x10);
					state = ParseState.None;
					continue;
				}

				// While a block is open, every line other than the tag lines above goes into the
				// buffer with a newline.
				if (state != ParseState.None) {
					inlineBuffer += currentLine + "\n";
					continue;
				}

				// Split the line into arguments, honouring quotes and trailing comments
				ArrayList<String> list = new ArrayList<>();
				String currentArg = "";
				char quoteChar = 0;
				for (int i = 0; i < currentLine.length(); i++) {
					char currentChar = currentLine.charAt(i);
					if ((quoteChar == 0) && Character.isWhitespace(currentChar)) {
						if (!currentArg.isEmpty()) {
							list.add(currentArg);
							currentArg = "";
						}
					} else if ((quoteChar == 0) && ((currentChar == '"') || (currentChar == '\''))) {
						quoteChar = currentChar;
					} else if ((quoteChar == 0) && ((currentChar == '#') || (currentChar == ';'))) {
						break;
					} else if ((quoteChar != 0) && (quoteChar == currentChar)) {
						quoteChar = 0;
						list.add(currentArg);
						currentArg = "";
					} else {
						currentArg += currentChar;
					}
				}
				// An argument left unfinished at the end of the line is kept, including the text
				// of a quote that was never closed.
				if (!currentArg.isEmpty()) {
					list.add(currentArg);
				}
				String[] p = list.toArray(new String[list.size()]);
				if (p.length == 0)
					continue;

				// Matching is on the exact first word. The auth-nocache, script-security and
				// suppress-timestamps lines are read but not stored, because writeConfig prints
				// them itself.
				if (p[0].equals("dev")) {
					if ((p.length > 1) && p[1].startsWith("tap")) {
						clearValue(56);
					}
				} else if (p[0].equals("tun-ipv6")) {
					clearValue(54);
				} else if (p[0].equals("auth-nocache") ||
						p[0].equals("script-security") ||
						p[0].equals("suppress-timestamps")) {
				} else if (p[0].equals("remote")) {
					// Inside a block, remote fills that block's entry. Outside a block, each
					// remote line creates its own connection, so a config with three remote lines
					// yields three connections, each merged with globalEntry after the loop.
					ConnectionEntry entry = connection;
					if (entry == globalEntry) {
						entry = new ConnectionEntry();
						// The constructor's default port 1194 is removed, so an outside-block
						// entry has a port only from this line's own argument or from the later
						// merge with globalEntry.
						entry.remove(3);
						newRemotes.add(entry);
						connections.add(entry);
					}
					if (p.length > 1) {
						entry.putString(1, p[1]);
					}
					if (p.length > 2) {
						entry.putString(3, p[2]);
					}
					if (p.length > 3) {
						// The tcp4 and tcp6 tests must come before tcp, because "tcp4" also starts
						// with "tcp". For example, tcp6-client maps to "tcp6-client", and an
						// unknown protocol leaves the entry unchanged.
						if (p[3].startsWith("tcp4")) {
							entry.putString(2, "tcp4-client");
						} else if (p[3].startsWith("tcp6")) {
							entry.putString(2, "tcp6-client");
						} else if (p[3].startsWith("tcp")) {
							entry.putString(2, "tcp-client");
						} else if (p[3].startsWith("udp4")) {
							entry.putString(2, "udp4");
						} else if (p[3].startsWith("udp6")) {
							entry.putString(2, "udp6");
						} else if (p[3].startsWith("udp")) {
							entry.putString(2, "udp");
						}
					}
				} else if (p[0].equals("proto")) {
					if (p.length > 1) {
						if (p[1].startsWith("tcp4")) {
							connection.putString(2, "tcp4-client");
						} else if (p[1].startsWith("tcp6")) {
							connection.putString(2, "tcp6-client");
						} else if (p[1].startsWith("tcp")) {
							connection.putString(2, "tcp-client");
						} else if (p[1].startsWith("udp4")) {
							connection.putString(2, "udp4");
						} else if (p[1].startsWith("udp6")) {
							connection.putString(2, "udp6");
						} else if (p[1].startsWith("udp")) {
							connection.putString(2, "udp");
						}
					}
				} else if (p[0].equals("port")) {
					if (p.length > 1) {
						connection.putString(3, p[1]);
					}
				} else if (p[0].equals("lport")) {
					if (p.length > 1) {
						connection.putString(55, p[1]);
					}
				} else if (p[0].equals("tun-mtu")) {
					if (p.length > 1) {
						connection.putString(20, p[1]);
					}
				} else if (p[0].equals("tun-mtu-extra")) {
					if (p.length > 1) {
						connection.putString(64, p[1]);
					}
				} else if (p[0].equals("mtu-disc")) {
					// Only no, maybe and yes are accepted; any other mtu-disc argument is dropped.
					if ((p.length > 1) && Arrays.asList(MTU_DISC_MODES).contains(p[1])) {
						connection.putString(65, p[1]);
					}
				} else if (p[0].equals("link-mtu")) {
					if (p.length > 1) {
						connection.putString(66, p[1]);
					}
				} else if (p[0].equals("explicit-exit-notify")) {
					if (p.length > 1) {
						connection.putString(67, p[1]);
					} else {
						// A bare explicit-exit-notify is stored as 1, and writeConfig prints the
						// stored value back.
						connection.putString(67, "1");
					}
				} else if (p[0].equals("fragment")) {
					if (p.length > 1) {
						connection.putString(21, p[1]);
					}
				} else if (p[0].equals("float")) {
					connection.clearValue(68);
				} else if (p[0].equals("mssfix")) {
					if (p.length > 1) {
						connection.putString(22, p[1]);
					} else {
						// A bare mssfix sets the key with no value; with an argument, the value is
						// stored.
						connection.clearValue(22);
					}
				} else if (p[0].equals("connect-retry-max")) {
					if (p.length > 1) {
						connection.putString(4, p[1]);
					}
				} else if (p[0].equals("connect-retry")) {
					if (p.length > 1) {
						connection.putString(5, p[1]);
					}
				} else if (p[0].equals("connect-timeout")) {
					if (p.length > 1) {
						connection.putString(6, p[1]);
					}
				} else if (p[0].equals("http-proxy")) {
					// Host and port need both arguments. A fourth argument marks the user key 10
					// as set, and an auth file other than stdin is loaded from the config folder.
					// A load failure is recorded as an optional import error, and the import goes
					// on.
					if (p.length > 2) {
						connection.putString(7, p[1]);
						connection.putString(8, p[2]);
					}
					if (p.length > 3) {
						connection.putString(10, "");
						if (!p[3].equals("stdin")) {
							try {
								loadHttpProxyFile(c, configFileUri(configDir, p[3]), connection);
							} catch (Exception e) {
								addImportError(new ImportError(ImportError.ImportErrorType.HTTP_PROXY_PASSWORD, p[0], p[3], true));
							}
						}
					}
					if (p.length > 4) {
						// The auth type is lower-cased before the whitelist check, so NTLM is
						// stored as ntlm.
						String s = p[4].toLowerCase();
						if (isProxyAuthType(s)) {
							connection.putString(79, s);
						}
					}
				} else if (p[0].equals("http-proxy-retry")) {
					connection.clearValue(9);
				} else if (p[0].equals("http-proxy-option")) {
					if (p.length > 2) {
						// VERSION is stored as a value, and AGENT becomes a User-Agent header.
						// EXT1, EXT2 and CUSTOM-HEADER need both a header name and a value. Any
						// other sub-option is ignored.
						switch (p[1]) {
							case "VERSION":
								connection.putString(12, p[2]);
								break;
							case "AGENT":
								connection.getHeaders().add(new VpnProfile.HttpHeader("User-Agent", p[2]));
								break;
							case "EXT1":
							case "EXT2":
							case "CUSTOM-HEADER":
								if (p.length > 3) {
									connection.getHeaders().add(new VpnProfile.HttpHeader(p[2], p[3]));
								}
								break;
						}
					}
				} else if (p[0].equals("socks-proxy")) {
					if (p.length > 1) {
						connection.putString(14, p[1]);
					}
					if (p.length > 2) {
						connection.putString(15, p[2]);
					}
				} else if (p[0].equals("socks-proxy-retry")) {
					connection.clearValue(16);
				} else if (p[0].equals("obfsproxy-obfs2")) {
					connection.clearValue(75);
					if (p.length > 1) {
						connection.putString(76, p[1]);
					}
				} else if (p[0].equals("obfsproxy-obfs2-new")) {
					connection.clearValue(80);
					if (p.length > 1) {
						connection.putString(76, p[1]);
					}
				} else if (p[0].equals("obfsproxy-obfs3")) {
					connection.clearValue(90);
				} else if (p[0].equals("scramble")) {
					if (p.length > 1) {
						switch (p[1]) {
							case "xormask":
							case "obfuscate":
								if (p.length > 2) {
									connection.putString(85, p[1]);
									connection.putString(86, p[2]);
								}
								break;
							case "xorptrpos":
							case "reverse":
								connection.putString(85, p[1]);
								break;
							default:
								connection.putString(85, "xormask");
								connection.putString(86, p[1]);
								break;
						}
					}
				} else if (p[0].equals("lladdr")) {
					if (p.length > 1) {
						// Dashes become colons before the check, so 00-1A-2b-3C-4d-5E is stored as
						// 00:1A:2b:3C:4d:5E. Anything other than six hex pairs is dropped.
						p[1] = p[1].replace("-", ":");
						if (p[1].matches("^([0-9A-Fa-f]{2}[:]){5}([0-9A-Fa-f]{2})$")) {
							putString(78, p[1]);
						}
					}
				} else if (p[0].equals("dhcp-option")) {
					if (p.length > 2) {
						if (p[1].equals("DNS")) {
							// The first DNS server goes to key 52 and each later one overwrites
							// key 73. With three servers, the second is lost and the third is
							// kept.
							if (contains(52)) {
								putString(73, p[2]);
							} else {
								putString(52, p[2]);
							}
						} else if (p[1].equals("DOMAIN")) {
							putString(57, p[2]);
						}
					}
				} else if (p[0].equals("compress")) {
					if ((p.length > 1) && Arrays.asList(COMPRESS_MODES).contains(p[1])) {
						putString(91, p[1]);
					}
				} else if (p[0].equals("comp-lzo")) {
					// A comp-lzo line without a listed mode still sets key 19, with no value.
					if ((p.length > 1) && Arrays.asList(COMP_LZO_MODES).contains(p[1])) {
						putString(19, p[1]);
					} else {
						clearValue(19);
					}
				} else if (p[0].equals("keepalive")) {
					// keepalive and the ping family exclude each other by order: the first one
					// seen wins. ping-restart and ping-exit also block each other.
					if (!contains(60) && !contains(61) && !contains(62) && (p.length > 2)) {
						putString(58, p[1]);
						putString(59, p[2]);
					}
				} else if (p[0].equals("ping")) {
					if (!contains(58) && (p.length > 1)) {
						putString(60, p[1]);
					}
				} else if (p[0].equals("ping-restart")) {
					if (!contains(58) && !contains(62) && (p.length > 1)) {
						putString(61, p[1]);
					}
				} else if (p[0].equals("ping-exit")) {
					if (!contains(58) && !contains(61) && (p.length > 1)) {
						putString(62, p[1]);
					}
				} else if (p[0].equals("inactive")) {
					if (p.length > 1) {
						// The first argument sets the inactivity flag and timeout. The optional
						// second argument is the byte count that getInactiveBytes reads.
						clearValue(87);
						putString(88, p[1]);
					}
					if (p.length > 2) {
						putString(89, p[2]);
					}
				} else if (p[0].equals("shaper")) {
					if (p.length > 1) {
						putString(53, p[1]);
					}
				} else if (p[0].equals("cipher")) {
					if (p.length > 1) {
						// Names are compared without regard to case and stored in the spelling
						// from AppPrefs.CIPHERS. An unknown cipher leaves key 48 unchanged. The
						// auth branch below does the same with AppPrefs.DIGESTS.
						for (int i = 0; i < AppPrefs.CIPHERS.length; i++) {
							if (AppPrefs.CIPHERS[i].name.toLowerCase().equals(p[1].toLowerCase())) {
								putString(48, AppPrefs.CIPHERS[i].name);
								break;
							}
						}
					}
				} else if (p[0].equals("auth")) {
					if (p.length > 1) {
						for (int i = 0; i < AppPrefs.DIGESTS.length; i++) {
							if (AppPrefs.DIGESTS[i].name.toLowerCase().equals(p[1].toLowerCase())) {
								putString(49, AppPrefs.DIGESTS[i].name);
								break;
							}
						}
					}
				} else if (p[0].equals("auth-user-pass")) {
					// Sets password bit 8 of key 46. A file argument is loaded for user name and
					// password, and a failure to load it becomes an optional import error.
					putInt(46, getInt(46) | 8);
					if (p.length > 1) {
						try {
							loadUserPassFile(c, configFileUri(configDir, p[1]));
						} catch (Exception e) {
							addImportError(new ImportError(ImportError.ImportErrorType.AUTH_USER_PASS, p[0], p[1], true));
						}
					}
				} else if (p[0].equals("auth-retry")) {
					clearValue(94);
				} else if (p[0].equals("askpass")) {
					if (p.length > 1) {
						try {
							loadAuthFile(c, configFileUri(configDir, p[1]));
						} catch (Exception e) {
							addImportError(new ImportError(ImportError.ImportErrorType.PRIVATE_KEY_PASS, p[0], p[1], true));
						}
					}
				} else if (p[0].equals("client")) {
					// Removing key 26 makes writeConfig print client instead of tls-client, and
					// bit 1 marks the profile for the client section of writeConfig.
					remove(26);
					clearValue(25);
					putInt(46, getInt(46) | 1);
				} else if (p[0].equals("tls-client")) {
					putInt(46, getInt(46) | 1);
				} else if (p[0].equals("pull")) {
					remove(26);
				} else if (p[0].equals("reneg-sec")) {
					if (p.length > 1) {
						// 0 sets key 24, which writeConfig prints as reneg-sec 0. 3600 is not
						// stored, and writeConfig also never prints 3600. Any other value goes to
						// key 23.
						if (p[1].equals("0")) {
							clearValue(24);
						} else if (!p[1].equals("3600")) {
							putString(23, p[1]);
						}
					}
				} else if (p[0].equals("reneg-bytes")) {
					if (p.length > 1) {
						putString(50, p[1]);
					}
				} else if (p[0].equals("reneg-pkts")) {
					if (p.length > 1) {
						putString(51, p[1]);
					}
				} else if (p[0].equals("allow-recursive-routing")) {
					clearValue(93);
				} else if (p[0].equals("redirect-gateway")) {
					// redirect-gateway sets key 63 first. A !ipv4 flag then removes it again, and
					// an ipv6 flag sets key 84, which makes applyToBuilder add routes for the
					// whole IPv6 space.
					clearValue(63);
					for (int i = 1; i < p.length; i++) {
						if (p[i].equals("!ipv4")) {
							remove(63);
						} else if (p[i].equals("ipv6")) {
							clearValue(84);
						}
					}
				} else if (p[0].equals("route")) {
					VpnProfile.Route route = new VpnProfile.Route();
					// Addresses are checked with Inet4Address.getByName and the metric with
					// parseInt. Any exception skips the whole line through continue, so no partial
					// route is stored. A gateway of vpn_gateway is left unset.
					try {
						if (p.length > 1) {
							route.destination = p[1];
							Inet4Address.getByName(route.destination);
						}
						if (p.length > 2) {
							route.bits = VpnProfile.Route.countSetBits(p[2]);
						}
						if ((p.length > 3) && !p[3].equals("vpn_gateway")) {
							route.gateway = p[3];
							Inet4Address.getByName(route.gateway);
						}
						if (p.length > 4) {
							route.metric = Integer.parseInt(p[4]);
						}
					} catch (Exception e) {
						continue;
					}
					ipv4Routes.add(route);
				} else if (p[0].equals("route-ipv6")) {
					VpnProfile.Route route = new VpnProfile.Route();
					try {
						if (p.length > 1) {
							// Needs the form address/bits. Without a slash, rp[1] throws, and the
							// line is skipped like any other invalid route.
							String[] rp = p[1].split("/");
							route.destination = rp[0];
							Inet6Address.getByName(route.destination);
							route.bits = Integer.parseInt(rp[1]);
						}
						if (p.length > 2) {
							route.gateway = p[2];
							Inet6Address.getByName(route.gateway);
						}
						if (p.length > 3) {
							route.metric = Integer.parseInt(p[3]);
						}
					} catch (Exception e) {
						continue;
					}
					ipv6Routes.add(route);
				} else if (p[0].equals("ca")) {
					putInt(46, getInt(46) | 3);
					// Only the two-word form loads a file, and [inline] is left to the <ca> block.
					// The TLS bits are set even when loading fails.
					if ((p.length == 2) && !p[1].equals("[inline]")) {
						try {
							loadCaCerts(c, configFileUri(configDir, p[1]));
						} catch (Exception e) {
							addImportError(new ImportError(ImportError.ImportErrorType.CA, p[0], p[1]));
						}
					}
				} else if (p[0].equals("extra-certs")) {
					if ((p.length == 2) && !p[1].equals("[inline]")) {
						try {
							loadExtraCerts(c, configFileUri(configDir, p[1]));
						} catch (Exception e) {
							addImportError(new ImportError(ImportError.ImportErrorType.EXTRA_CERTS, p[0], p[1], true));
						}
					}
				} else if (p[0].equals("cert")) {
					putInt(46, getInt(46) | 7);
					if ((p.length == 2) && !p[1].equals("[inline]")) {
						try {
							loadAuthCerts(c, configFileUri(configDir, p[1]));
						} catch (Exception e) {
							addImportError(new ImportError(ImportError.ImportErrorType.CERT, p[0], p[1]));
						}
					}
				} else if (p[0].equals("key")) {
					putInt(46, getInt(46) | 7);
					if ((p.length == 2) && !p[1].equals("[inline]")) {
						try {
							loadKeyFile(c, configFileUri(configDir, p[1]));
						} catch (Exception e) {
							addImportError(new ImportError(ImportError.ImportErrorType.KEY, p[0], p[1]));
						}
					}
				} else if (p[0].equals("pkcs12")) {
					putInt(46, getInt(46) | 7);
					// PKCS#12 files are not read during import: any two-word pkcs12 line, [inline]
					// included, is recorded as an import error for the caller to handle.
					if ((p.length == 2)) {
						addImportError(new ImportError(ImportError.ImportErrorType.PKCS12, p[0], p[1]));
					}
				} else if (p[0].equals("tls-auth")) {
					clearValue(41);
					// Case 3 falls through into case 2 on purpose. The key direction is stored
					// only when it is 0 or 1, and then the file is loaded unless it is [inline].
					// With more than three arguments, no file is loaded.
					switch(p.length) {
						case 3:
							if (p[2].equals("0") || p[2].equals("1")) {
								putString(72, p[2]);
							}
						case 2:
							if (!p[1].equals("[inline]")) {
								try {
									loadTlsAuth(c, configFileUri(configDir, p[1]));
								} catch (Exception e) {
									addImportError(new ImportError(ImportError.ImportErrorType.TLS_AUTH, p[0], p[1]));
								}
							}
							break;
					}
				} else if (p[0].equals("tls-crypt")) {
					clearValue(92);
					switch(p.length) {
						case 2:
							if (!p[1].equals("[inline]")) {
								try {
									loadTlsCrypt(c, configFileUri(configDir, p[1]));
								} catch (Exception e) {
									addImportError(new ImportError(ImportError.ImportErrorType.TLS_CRYPT, p[0], p[1]));
								}
							}
							break;
					}
				} else if (p[0].equals("ifconfig")) {
					// Falls through: with a netmask, both key 28 and key 27 are set, and without
					// one only the address is stored. writeConfig prints ifconfig only when both
					// are present.
					switch(p.length) {
						case 3:
							putString(28, p[2]);
						case 2:
							putString(27, p[1]);
							break;
					}
				} else if (p[0].equals("ifconfig-ipv6")) {
					try {
						if (p.length > 1) {
							String[] rp = p[1].split("/");
							if (rp.length == 2) {
								putString(81, rp[0]);
								putString(82, rp[1]);
							}
						}
						if (p.length > 2) {
							putString(83, p[2]);
						}
					} catch (Exception e) {
						continue;
					}
				} else if (p[0].equals("secret")) {
					// Same bit change as the </secret> branch. Case 3 falls through to case 2 so
					// that an optional direction is stored before the file is loaded.
					putInt(46, getInt(46) & ~7 | 0x10);
					switch(p.length) {
						case 3:
							if (p[2].equals("0") || p[2].equals("1")) {
								putString(72, p[2]);
							}
						case 2:
							if (!p[1].equals("[inline]")) {
								try {
									loadSecret(c, configFileUri(configDir, p[1]));
								} catch (Exception e) {
									addImportError(new ImportError(ImportError.ImportErrorType.SECRET, p[0], p[1]));
								}
							}
							break;
					}
				} else if (p[0].equals("key-direction")) {
					if ((p.length == 2) && (p[1].equals("0") || p[1].equals("1"))) {
						putString(72, p[1]);
					}
				} else if (isKnownOption(p[0])) {
					// The trimmed line, comments included, is kept in full; lines whose first word
					// is not a known option are dropped.
					customOptions.add(currentLine);
				}
			}

			// A profile marked as client whose key 46 holds only bit 1, with no ca, cert or key
			// line, is promoted to 7. For example, 1 becomes 7, so writeConfig still emits the
			// certificate blocks.
			if (getInt(46) == 1) {
				putInt(46, getInt(46) | 7);
			}

			// Runs after the whole file is read, so global options that appear after the remote
			// lines, such as port or proto, still reach those connections.
			for (ConnectionEntry entry : newRemotes) {
				entry.mergeFrom(globalEntry, false);
			}
			newRemotes.clear();

			return true;
		} catch (Exception e) {
		}

		// Failures that escape the loop return false and leave the profile partly filled from the
		// lines read so far.
		return false;
	}

	/**
	 * Writes in compat mode and returns false on any error, including a file that cannot be
	 * opened.
	 */
	@Override
	public boolean exportToFile(File destination) {
		try {
			return writeConfig(new FileOutputStream(destination), true);
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Prints the profile as .ovpn text in a fixed order: the device and interface lines, one
	 * <connection> block per connection, the global options, the custom and route lines, then
	 * cipher, authentication and the inline key material chosen by the bits of key 46. compat,
	 * together with key 2001, chooses between option spellings. Returns false if any step throws.
	 */
	public boolean writeConfig(OutputStream os, boolean compat) {
		try {
			PrintStream pw = new PrintStream(os);

			if (contains(56)) {
				pw.println("dev tap");
				// up-delay is printed in tap mode while key 26 is set and key 27 or key 28 is
				// missing.
				if (contains(26) && (!contains(27) || !contains(28))) {
					pw.println("up-delay");
				}
			} else {
				pw.println("dev tun");
			}
			pw.println("auth-nocache");
			if (compat) {
				pw.println("script-security 0");
				pw.println("suppress-timestamps");
			}
			if (contains(54)) {
				pw.println("tun-ipv6");
			}
			if (contains(27) && contains(28)) {
				pw.printf("ifconfig %s %s\n", getString(27), getString(28));
			}
			if (contains(81) && contains(82)) {
				pw.printf("ifconfig-ipv6 %s/%s %s\n", getString(81),
						getString(82),
						getString(83));
			}

			// Every connection is written as its own block, including those that came from
			// outside-block remote lines, so a re-import keeps them separate.
			for (VpnProfile.Connection connection : connections) {
				pw.println("<connection>");

				pw.printf("remote %s %s %s\n",
						connection.getString(1),
						connection.getString(3),
						connection.getString(2));

				if (connection.contains(55)) {
					pw.printf("lport %s\n", connection.getString(55));
				}
				if (connection.contains(20)) {
					pw.printf("tun-mtu %s\n", connection.getString(20));
				}
				if (connection.contains(64)) {
					pw.printf("tun-mtu-extra %s\n", connection.getString(64));
				}
				if (connection.contains(65)) {
					pw.printf("mtu-disc %s\n", connection.getString(65));
				}
				if (connection.contains(66)) {
					pw.printf("link-mtu %s\n", connection.getString(66));
				}
				if (connection.contains(67)) {
					pw.printf("explicit-exit-notify %s\n", connection.getString(67));
				}
				if (connection.contains(21)) {
					pw.printf("fragment %s\n", connection.getString(21));
				}
				if (connection.contains(68)) {
					pw.printf("float\n");
				}
				if (connection.contains(22)) {
					pw.printf("mssfix %s\n", connection.getString(22));
				}
				if (connection.contains(4)) {
					pw.printf("connect-retry-max %s\n", connection.getString(4));
				}
				// When key 2001 is set, connect-retry takes one argument. Otherwise the value is
				// repeated, and a connection without its own value gets 5 5.
				if (connection.contains(5)) {
					if (contains(2001)) {
						pw.printf("connect-retry %s\n", connection.getString(5));
					} else {
						pw.printf("connect-retry %s %s\n",
								connection.getString(5),
								connection.getString(5));
					}
				} else if (!contains(2001)) {
					pw.printf("connect-retry %s %s\n", "5", "5");
				}
				// With no timeout stored, TCP connections get 10, and UDP connections get no line.
				if (connection.contains(6)) {
					pw.printf("connect-timeout %s\n", connection.getString(6));
				} else if (connection.getString(2).startsWith("tcp")) {
					pw.printf("connect-timeout %s\n", "10");
				}
				if (connection.contains(7)) {
					// With a stored user key, the proxy line names stdin and adds the auth type
					// from key 79.
					if (connection.contains(10)) {
						pw.printf("http-proxy %s %s stdin %s\n",
								connection.getString(7),
								connection.getString(8),
								connection.getString(79));
					} else {
						pw.printf("http-proxy %s %s\n",
								connection.getString(7),
								connection.getString(8));
					}
					if (connection.contains(9)) {
						pw.println("http-proxy-retry");
					}
					if (connection.contains(12)) {
						pw.printf("http-proxy-option VERSION \"%s\"\n", connection.getString(12));
					}
					// A User-Agent header is always printed as AGENT. With compat and key 2001,
					// Host becomes HOST and other headers become CUSTOM. Otherwise every other
					// header becomes CUSTOM-HEADER.
					for (VpnProfile.HttpHeader h : connection.getHeaders()) {
						if (h.getName().equals("User-Agent")) {
							pw.printf("http-proxy-option AGENT \"%s\"\n", h.getValue());
						} else if (compat && contains(2001)) {
							if (h.getName().equals("Host")) {
								pw.printf("http-proxy-option HOST \"%s\"\n", h.getValue());
							} else {
								pw.printf("http-proxy-option CUSTOM \"%s\" \"%s\"\n", h.getName(), h.getValue());
							}
						} else {
							pw.printf("http-proxy-option CUSTOM-HEADER \"%s\" \"%s\"\n", h.getName(), h.getValue());
						}
					}
				}
				if (connection.contains(14)) {
					if (connection.contains(17)) {
						pw.printf("socks-proxy %s %s stdin\n",
								connection.getString(14),
								connection.getString(15));
					} else {
						pw.printf("socks-proxy %s %s \n",
								connection.getString(14),
								connection.getString(15));
					}
					if (connection.contains(16)) {
						pw.println("socks-proxy-retry");
					}
				}
				// At most one obfsproxy mode is printed, with key 75 ahead of key 80, and key 80
				// ahead of key 90.
				if (connection.contains(75)) {
					if (connection.contains(76)) {
						pw.printf("obfsproxy-obfs2 \"%s\"\n", connection.getString(76));
					} else {
						pw.println("obfsproxy-obfs2");
					}
				} else if (connection.contains(80)) {
					if (connection.contains(76)) {
						pw.printf("obfsproxy-obfs2-new \"%s\"\n", connection.getString(76));
					} else {
						pw.println("obfsproxy-obfs2-new");
					}
				} else if (connection.contains(90)) {
					pw.println("obfsproxy-obfs3");
				}
				if (connection.contains(85)) {
					if (connection.contains(86)) {
						pw.printf("scramble %s \"%s\"\n", connection.getString(85),
								connection.getString(86));
					} else {
						pw.printf("scramble %s\n", connection.getString(85));
					}
				}

				pw.println("</connection>");
			}

			if (contains(91)) {
				pw.printf("compress %s\n", getString(91));
			}
			if (contains(19)) {
				pw.printf("comp-lzo %s\n", getString(19));
			}
			if (contains(58) && contains(59)) {
				pw.printf("keepalive %s %s\n", getString(58),
						getString(59));
			}
			if (contains(60)) {
				pw.printf("ping %s\n", getString(60));
			}
			if (contains(61)) {
				pw.printf("ping-restart %s\n", getString(61));
			}
			if (contains(62)) {
				pw.printf("ping-exit %s\n", getString(62));
			}
			if (contains(87)) {
				pw.printf("inactive %s %s\n",
						getString(88),
						getString(89));
			}
			if (contains(53)) {
				pw.printf("shaper %s\n", getString(53));
			}

			// Custom options pass through filterOptions with key 2001 as the compat flag, so
			// options that the chosen mode does not accept are left out.
			for (String s : filterOptions(customOptions, contains(2001))) {
				pw.println(s);
			}
			if (contains(93) && !contains(2001)) {
				pw.println("allow-recursive-routing");
			}
			if (contains(63)) {
				pw.println("redirect-gateway def1");
			}
			for (VpnProfile.Route r : ipv4Routes) {
				if (!r.exclude) {
					pw.printf("route %s %s %s\n", r.destination, VpnProfile.Route.netmaskString(r.bits), r.gateway);
				}
			}
			// IPv6 routes are printed except in tap mode with compat.
			if (!contains(56) ||
					(contains(56) && !compat)) {
				for (VpnProfile.Route r : ipv6Routes) {
					if (!r.exclude) {
						pw.printf("route-ipv6 %s/%s %s\n", r.destination, r.bits, r.gateway);
					}
				}
			}

			if (contains(48)) {
				pw.printf("cipher %s\n", getString(48));
			}
			if (contains(49)) {
				pw.printf("auth %s\n", getString(49));
			}
			// The auth-retry line appears only when key 94 is set, with interact or nointeract
			// chosen by key 1023.
			if ((getInt(46) & 8) == 8) {
				pw.println("auth-user-pass");
				if (contains(94)) {
					if (contains(1023)) {
						pw.println("auth-retry interact");
					} else {
						pw.println("auth-retry nointeract");
					}
				}
			}

			if ((getInt(46) & 1) == 1) {
				// The client section is printed only when bit 1 of key 46 is set, and a PSK-only
				// profile, whose low bits are cleared by the secret handling, skips it.
				if (contains(26)) {
					pw.println("tls-client");
				} else {
					pw.println("client");
				}
				if (contains(24)) {
					pw.println("reneg-sec 0");
				} else if (contains(23)) {
					if (!getString(23).equals("3600")) {
						pw.printf("reneg-sec %s\n", getString(23));
					}
				}
				if (contains(50)) {
					pw.printf("reneg-bytes %s\n", getString(50));
				}
				if (contains(51)) {
					pw.printf("reneg-pkts %s\n", getString(51));
				}
				// CA and extra certificates are printed when both TLS bits are set and the
				// certificate is not external, or in compat mode. The client certificate also
				// needs bit 4, and the key is printed only for a non-external certificate.
				if (((getInt(46) & 3) == 3) &&
						(!contains(1015) || compat)) {
					pw.println("<ca>");
					for (CertEntry c : caCerts) {
						pw.println(c.pem);
					}
					pw.println("</ca>");
					if (!extraCerts.isEmpty()) {
						pw.println("<extra-certs>");
						for (CertEntry c : extraCerts) {
							pw.println(c.pem);
						}
						pw.println("</extra-certs>");
					}
					if ((getInt(46) & 7) == 7) {
						pw.println("<cert>");
						pw.println(getString(37));
						pw.println("</cert>");
						if (!contains(1015)) {
							pw.println("<key>");
							pw.println(getString(39));
							pw.println("</key>");
						}
					}
				}
				// key-direction is printed before the tls-auth block only when a direction is
				// stored.
				if (contains(41)) {
					if (contains(72)) {
						pw.printf("key-direction %s\n", getString(72));
					}
					pw.println("<tls-auth>");
					pw.println(getString(41));
					pw.println("</tls-auth>");
				}
				if (contains(92)) {
					pw.println("<tls-crypt>");
					pw.println(getString(92));
					pw.println("</tls-crypt>");
				}
			}
			// The static key block is independent of the client section and is printed whenever
			// bit 0x10 is set.
			if ((getInt(46) & 0x10) == 16) {
				if (contains(72)) {
					pw.printf("key-direction %s\n", getString(72));
				}
				pw.println("<secret>");
				pw.println(getString(44));
				pw.println("</secret>");
			}

			pw.flush();
			pw.close();
			return true;
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * The list getters return the live lists, so changes made through them change the profile
	 * directly.
	 */
	public List<String> getAppFilterList() {
		return appFilters;
	}

	public List<VpnProfile.Route> getIpv4Routes() {
		return ipv4Routes;
	}

	public List<VpnProfile.Route> getIpv6Routes() {
		return ipv6Routes;
	}

	/**
	 * Hashes the three protected credentials concatenated together and encodes the digest as text.
	 * The result changes when any of them changes, and the method returns an empty string when the
	 * concatenation is empty.
	 */
	public String getCredentialsHash() {
		String s = getString(1047) +
				getString(1048) +
				getString(1049);
		if (!s.isEmpty()) {
			return Codec.encode(CertUtils.hash(null, s.getBytes()));
		}
		return "";
	}

	public List<String> getCustomOptions() {
		return customOptions;
	}

	public List<CertEntry> getCaCerts() {
		return caCerts;
	}

	public List<CertEntry> getExtraCerts() {
		return extraCerts;
	}

	public LinkedList<ImportError> getImportErrors() {
		return importErrors;
	}

	public void clearImportErrors() {
		importErrors.clear();
	}

	@Override
	public boolean isStaticKeyPasswordSaved() {
		return contains(1037);
	}

	@Override
	public boolean isUserNameSaved() {
		return contains(1017);
	}

	@Override
	public boolean isPasswordSaved() {
		return contains(1018);
	}

	@Override
	public boolean isLaunchAsync() {
		return false;
	}

	/**
	 * A key counts as readable when it is present and its PEM text does not contain "ENCRYPTED";
	 * isStaticKeyReadable applies the same rule to the static key.
	 */
	@Override
	public boolean isPrivateKeyReadable() {
		return (contains(39) &&
				!getString(39).contains("ENCRYPTED"));
	}

	@Override
	public boolean isStaticKeyReadable() {
		return (contains(44) &&
				!getString(44).contains("ENCRYPTED"));
	}

	@Override
	public boolean isUsageDataSaved() {
		return !contains(1033);
	}

	@Override
	public boolean isTapMode() {
		return contains(56);
	}

	@Override
	public boolean isWimaxConnect() {
		return contains(1012);
	}

	@Override
	public boolean isWimaxDisconnect() {
		return contains(1013);
	}

	@Override
	public boolean isWimaxPause() {
		return contains(1014);
	}

	@Override
	public boolean isWifiConnect() {
		return contains(1000);
	}

	@Override
	public boolean isWifiDisconnect() {
		return contains(1001);
	}

	@Override
	public boolean isWifiPause() {
		return contains(1006);
	}

	@Override
	public boolean isWifiSsidListNegated() {
		return contains(1003);
	}

	@Override
	public Class<? extends ConnectionSettings> getSandboxServiceClass() {
		return OpenVpnSandBoxService.class;
	}

	@Override
	public boolean hasFingerprintData() {
		return contains(1046);
	}

	/**
	 * Pending means key 1046 is present but empty, which is also the case where
	 * createFingerprintCipher returns null for decryption.
	 */
	@Override
	public boolean isFingerprintDataPending() {
		return (contains(1046) &&
				getString(1046).isEmpty());
	}

	@Override
	public String getProtectedKeyPassword() {
		return getString(1047);
	}

	@Override
	public String getProtectedUserName() {
		return getString(1048);
	}

	@Override
	public String getProtectedPassword() {
		return getString(1049);
	}

	@Override
	public void clearProtectedCredentials() {
		remove(1047);
		remove(1048);
		remove(1049);
	}

	/**
	 * Removes the saved passwords and user name together with their saved flags. The encrypted
	 * blob and protected credentials are left untouched, because clearProtectedCredentials handles
	 * those.
	 */
	@Override
	public void clearSensitiveData() {
		remove(29);
		remove(30);
		remove(1037);
		remove(1038);
		remove(1017);
		remove(32);
		remove(1018);
		remove(33);
	}

	/**
	 * On Android 8 and later, the sound comes from the connected notification channel, and null is
	 * returned when the channel does not exist. On older versions, key 1028 is used, and an empty
	 * value means the default notification sound. The other sound, light and vibration methods
	 * below follow the same pattern.
	 */
	@Override
	public Uri getConnectedSound(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			if (nm != null) {
				NotificationChannel channel = nm.getNotificationChannel(getConnectedChannelId());
				if (channel != null) {
					return channel.getSound();
				}
			}
		} else if (contains(1028)) {
			return getString(1028).isEmpty() ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) : Uri.parse(getString(1028));
		}
		return null;
	}

	/**
	 * Keeps only the first certificate of the PEM file as the client certificate. Keys 36 and 37
	 * are removed first, so a failed load leaves no client certificate.
	 */
	public void loadAuthCerts(Context ctx, Uri uri) {
		remove(36);
		remove(37);
		try {
			byte[] arr = AppPrefs.readUriBytes(ctx, uri);
			CertParseResult res = CertUtils.parsePem(arr, null);
			if (res.certs.isEmpty()) {
				throw new RuntimeException(ctx.getString(R.string.error_bad_file_format));
			}
			CertEntry c = res.certs.get(0);
			putString(36, c.name);
			putString(37, c.pem);
		} catch (CertificateParsingException e) {
			throw new RuntimeException(ctx.getString(R.string.error_bad_file_format));
		} catch (RuntimeException e) {
			throw new RuntimeException(e.getMessage());
		} catch(Exception e) {
			throw new RuntimeException(e.toString());
		}
	}

	@Override
	public void setExtraOptions(List<String> list) {}

	/**
	 * Decrypts the blob written by storeFingerprintSecrets with a cipher already set up by
	 * createFingerprintCipher, then restores each tagged credential. An unknown tag means the data
	 * did not decrypt to the expected layout and is reported as a wrong key.
	 */
	@Override
	public void loadFingerprintSecrets(Cipher cipher) {
		try {
			byte[] storedBlob = Codec.decode(getString(1046));
			ByteArrayInputStream bis = new ByteArrayInputStream(storedBlob);
			ObjectInputStream ois = new ObjectInputStream(bis);
			int ivSize = ois.readInt();
			if (ivSize > 0) {
				// skip the IV, it was already used to init the cipher
				ois.read(new byte[ivSize]);
			}
			// Everything after the IV is taken as ciphertext, and available() gives the bytes left
			// in the current block of the object stream.
			byte[] encrypted = new byte[ois.available()];
			ois.read(encrypted);
			byte[] decrypted = cipher.doFinal(encrypted);
			ByteArrayInputStream secretsBis = new ByteArrayInputStream(decrypted);
			ObjectInputStream secretsIn = new ObjectInputStream(secretsBis);
			// Reads tag and value pairs until the stream is used up. The tags match those written
			// by storeFingerprintSecrets, so only credentials that were present then are restored.
			while (secretsIn.available() > 0) {
				switch (secretsIn.readUTF()) {
					case "KP":
						putString(1047, secretsIn.readUTF());
						break;
					case "UN":
						putString(1048, secretsIn.readUTF());
						break;
					case "UP":
						putString(1049, secretsIn.readUTF());
						break;
					default:
						throw new RuntimeException("Wrong fingerprint authentication key");
				}
			}
		} catch (RuntimeException e) {
			throw new RuntimeException(e.getMessage());
		} catch(Exception e) {
			throw new RuntimeException("Fingerprint authentication encryption error", e);
		}
	}

	/**
	 * A boolean setting here is on while its key is present: true sets the key with clearValue,
	 * false removes it, and the matching getter tests contains. The other boolean setters below
	 * follow the same pattern.
	 */
	@Override
	public void setConnectOnBoot(boolean b) {
		if (b) {
			clearValue(1008);
		} else {
			remove(1008);
		}
	}

	/**
	 * When key 2001 is set, an extra argument comes before --config and the absolute config path.
	 */
	@Override
	public String[] getCommandLine(File config) {
		ArrayList<String> args = new ArrayList<>();
		if (contains(2001)) {
			args.add("2.3.2");
		}
		args.add("--config");
		args.add(config.getAbsolutePath());
		return args.toArray(new String[args.size()]);
	}

	@Override
	public Uri getDisconnectedSound(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			if (nm != null) {
				NotificationChannel channel = nm.getNotificationChannel(getDisconnectedChannelId());
				if (channel != null) {
					return channel.getSound();
				}
			}
		} else if (contains(1031)) {
			return getString(1031).isEmpty() ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) : Uri.parse(getString(1031));
		}
		return null;
	}

	/**
	 * Key 39 is removed first and refilled only when the PEM file contains a private key. If there
	 * is none, the call fails with the bad-format message.
	 */
	public void loadKeyFile(Context ctx, Uri uri) {
		remove(39);
		try {
			byte[] arr = AppPrefs.readUriBytes(ctx, uri);
			CertParseResult res = CertUtils.parsePem(arr, null);
			if (res.privateKey == null) {
				throw new RuntimeException(ctx.getString(R.string.error_bad_file_format));
			}
			putString(39, res.privateKey);
		} catch (RuntimeException e) {
			throw new RuntimeException(e.getMessage());
		} catch(Exception e) {
			throw new RuntimeException(e.toString());
		}
	}

	@Override
	public String getCert() {
		return getString(37);
	}

	@Override
	public void setCert(String s) {
		putString(37, s);
	}

	@Override
	public void setConnectOnDemand(boolean b) {
		if (b) {
			clearValue(1042);
		} else {
			remove(1042);
		}
	}

	/**
	 * Delegates to copy, so a clone shares the element objects with the source, as the copy
	 * constructor does.
	 */
	@Override
	public Object clone() {
		return copy();
	}

	@Override
	public Uri getPasswordRequestSound(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			if (nm != null) {
				NotificationChannel channel = nm.getNotificationChannel(getPasswordChannelId());
				if (channel != null) {
					return channel.getSound();
				}
			}
		} else if (contains(1025)) {
			return getString(1025).isEmpty() ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) : Uri.parse(getString(1025));
		}
		return null;
	}

	/**
	 * Same flow as loadCaCerts, but for the extra certificates list.
	 */
	public void loadExtraCerts(Context ctx, Uri uri) {
		extraCerts.clear();
		try {
			byte[] arr = AppPrefs.readUriBytes(ctx, uri);
			CertParseResult res = CertUtils.parsePem(arr, null);
			if (res.certs.isEmpty()) {
				throw new RuntimeException(ctx.getString(R.string.error_bad_file_format));
			}
			extraCerts.addAll(res.certs);
		} catch (CertificateParsingException e) {
			throw new RuntimeException(ctx.getString(R.string.error_bad_file_format));
		} catch (RuntimeException e) {
			throw new RuntimeException(e.getMessage());
		} catch(Exception e) {
			throw new RuntimeException(e.toString());
		}
	}

	@Override
	public void setRemoteHost(String remoteHost) {}

	public void setOnDemandRoutes(List<VpnProfile.Route> list) {
		onDemandRoutes = new ArrayList<>(list);
	}

	@Override
	public void setAutoConnectDisabled(boolean b) {
		if (b) {
			clearValue(1044);
		} else {
			remove(1044);
		}
	}

	@Override
	public VpnProfile copy() {
		return new OvpnProfile(this);
	}

	@Override
	public void setKey(String s) {
		putString(39, s);
	}

	public void setWifiSsids(List<VpnProfile.WifiNetwork> list) {
		wifiSsids = new ArrayList<>(list);
	}

	@Override
	public void setSplitTunnel(boolean b) {}

	/**
	 * On Android 8 and later, a missing channel gives false. Older versions read key 1029.
	 */
	@Override
	public boolean isConnectedLightsEnabled(Context context) {
		boolean enabled;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			if (nm != null) {
				NotificationChannel channel = nm.getNotificationChannel(getConnectedChannelId());
				if (channel != null) {
					return channel.shouldShowLights();
				}
			}
			enabled = false;
		} else {
			enabled = contains(1029);
		}
		return enabled;
	}

	/**
	 * Builds the label from the bits of key 46: 3 gives "OVPN TLS ", 0x18 gives "OVPN PSK PWD ",
	 * and 0 gives "OVPN NONE ". A value of 1 alone gives just "OVPN ", because 1 & 3 is not 3.
	 */
	@Override
	public String getTypeDescription() {
		String s = "OVPN ";
		if ((getInt(46) & 3) == 3) {
			s = "OVPN " + "TLS ";
		}
		if ((getInt(46) & 0x10) == 16) {
			s = s + "PSK ";
		}
		if ((getInt(46) & 8) == 8) {
			s = s + "PWD ";
		}
		return getInt(46) == 0 ? s + "NONE " : s;
	}

	/**
	 * Any failure in readStaticKey propagates after key 44 has already been removed. loadTlsAuth
	 * and loadTlsCrypt below work the same way for keys 41 and 92.
	 */
	public void loadSecret(Context ctx, Uri uri) {
		remove(44);
		putString(44, readStaticKey(ctx, uri));
	}

	@Override
	public void setPrivateKeyPassword(String s) {
		putString(30, s);
	}

	public void setConnections(List<VpnProfile.Connection> list) {
		connections = new ArrayList<>(list);
	}

	@Override
	public void setPrivateKeyPasswordSaved(boolean b) {
		if (b) {
			clearValue(29);
		} else {
			remove(29);
		}
	}

	@Override
	public boolean isDisconnectedLightsEnabled(Context context) {
		boolean enabled;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			if (nm != null) {
				NotificationChannel channel = nm.getNotificationChannel(getDisconnectedChannelId());
				if (channel != null) {
					return channel.shouldShowLights();
				}
			}
			enabled = false;
		} else {
			enabled = contains(1032);
		}
		return enabled;
	}

	@Override
	public List<VpnProfile.Connection> getConnections() {
		return connections;
	}

	public void loadTlsAuth(Context ctx, Uri uri) {
		remove(41);
		putString(41, readStaticKey(ctx, uri));
	}

	@Override
	public void setTlsVerify(String s) {}

	public void setCustomOptions(List<String> list) {
		customOptions = new ArrayList<>(list);
	}

	@Override
	public void setStaticKeyPasswordSaved(boolean b) {
		if (b) {
			clearValue(1037);
		} else {
			remove(1037);
		}
	}

	@Override
	public boolean isPasswordRequestLightsEnabled(Context context) {
		boolean enabled;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			if (nm != null) {
				NotificationChannel channel = nm.getNotificationChannel(getPasswordChannelId());
				if (channel != null) {
					return channel.shouldShowLights();
				}
			}
			enabled = false;
		} else {
			enabled = contains(1026);
		}
		return enabled;
	}

	@Override
	public String getDhcpHostName() {
		return getString(1043);
	}

	public void loadTlsCrypt(Context ctx, Uri uri) {
		remove(92);
		putString(92, readStaticKey(ctx, uri));
	}

	@Override
	public void setStaticKey(String s) {
		putString(44, s);
	}

	public void setIpv4Routes(List<VpnProfile.Route> list) {
		ipv4Routes = new ArrayList<>(list);
	}

	@Override
	public void setUserNameSaved(boolean b) {
		if (b) {
			clearValue(1017);
		} else {
			remove(1017);
		}
	}

	@Override
	public boolean isConnectedVibrationEnabled(Context context) {
		boolean enabled;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			if (nm != null) {
				NotificationChannel channel = nm.getNotificationChannel(getConnectedChannelId());
				if (channel != null) {
					return channel.shouldVibrate();
				}
			}
			enabled = false;
		} else {
			enabled = contains(1027);
		}
		return enabled;
	}

	@Override
	public String getStatusText() {
		return "";
	}

	/**
	 * Only the first line is used, as the private key password. When it is empty, the password and
	 * its saved flag both stay removed.
	 */
	public void loadAuthFile(Context c, Uri uri) {
		remove(30);
		remove(29);
		String[] data = readFirstTwoLines(c, uri);
		if (!TextUtils.isEmpty(data[0])) {
			putString(30, data[0]);
			clearValue(29);
		}
	}

	@Override
	public void setStaticKeyPassword(String s) {
		putString(1038, s);
	}

	public void setIpv6Routes(List<VpnProfile.Route> list) {
		ipv6Routes = new ArrayList<>(list);
	}

	@Override
	public void setPasswordSaved(boolean b) {
		if (b) {
			clearValue(1018);
		} else {
			remove(1018);
		}
	}

	@Override
	public boolean isDisconnectedVibrationEnabled(Context context) {
		boolean enabled;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			if (nm != null) {
				NotificationChannel channel = nm.getNotificationChannel(getDisconnectedChannelId());
				if (channel != null) {
					return channel.shouldVibrate();
				}
			}
			enabled = false;
		} else {
			enabled = contains(1030);
		}
		return enabled;
	}

	@Override
	public ArrayList<VpnProfile.ExtraSetting> getExtraSettings() {
		return new ArrayList<>();
	}

	/**
	 * The password is stored only when a user name was found on the first line. The old values and
	 * both saved flags are removed first.
	 */
	public void loadUserPassFile(Context c, Uri uri) {
		remove(32);
		remove(1017);
		remove(33);
		remove(1018);
		String[] data = readFirstTwoLines(c, uri);
		if (!TextUtils.isEmpty(data[0])) {
			putString(32, data[0]);
			clearValue(1017);
			if (!TextUtils.isEmpty(data[1])) {
				putString(33, data[1]);
				clearValue(1018);
			}
		}
	}

	@Override
	public void setUserName(String user) {
		putString(32, user);
	}

	public void setAppFilters(List<String> list) {
		appFilters = new ArrayList<>(list);
	}

	@Override
	public void setAlwaysOn(boolean b) {}

	@Override
	public boolean isPasswordRequestVibrationEnabled(Context context) {
		boolean enabled;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			if (nm != null) {
				NotificationChannel channel = nm.getNotificationChannel(getPasswordChannelId());
				if (channel != null) {
					return channel.shouldVibrate();
				}
			}
			enabled = false;
		} else {
			enabled = contains(1024);
		}
		return enabled;
	}

	@Override
	public int getInactiveTimeout() {
		return getIntOr(88, 0);
	}

	/**
	 * User and password are taken independently from the first two lines, so a file with only a
	 * user line still stores the user.
	 */
	public void loadHttpProxyFile(Context c, Uri uri, BaseProfile connection) {
		connection.remove(10);
		connection.remove(11);
		String[] data = readFirstTwoLines(c, uri);
		if (!TextUtils.isEmpty(data[0])) {
			connection.putString(10, data[0]);
		}
		if (!TextUtils.isEmpty(data[1])) {
			connection.putString(11, data[1]);
		}
	}

	@Override
	public void setPassword(String s) {
		putString(33, s);
	}

	public void setExtraCerts(List<CertEntry> list) {
		extraCerts = new ArrayList<>(list);
	}

	@Override
	public int getInactiveBytes() {
		return getIntOr(89, 0);
	}

	/**
	 * Same as loadHttpProxyFile, but fills the SOCKS user and password keys of the given
	 * connection.
	 */
	public void loadSocksProxyFile(Context c, Uri uri, BaseProfile connection) {
		connection.remove(17);
		connection.remove(18);
		String[] data = readFirstTwoLines(c, uri);
		if (!TextUtils.isEmpty(data[0])) {
			connection.putString(17, data[0]);
		}
		if (!TextUtils.isEmpty(data[1])) {
			connection.putString(18, data[1]);
		}
	}

	@Override
	public void setProtectedKeyPassword(String s) {
		putString(1047, s);
	}

	/**
	 * The stored value is used when present, and otherwise 5 retries are used; getIpv6RaTimeout
	 * below uses 1 the same way.
	 */
	@Override
	public int getIpv6RaRetries() {
		return getIntOr(1039, 5);
	}

	@Override
	public void setProtectedUserName(String s) {
		putString(1048, s);
	}

	@Override
	public int getIpv6RaTimeout() {
		return getIntOr(1040, 1);
	}

	@Override
	public void setProtectedPassword(String s) {
		putString(1049, s);
	}

	@Override
	public String getKeyChainAlias() {
		return getString(1016);
	}

	/**
	 * The name is the text before the first space. For example, "verb 3" matches verb, but a
	 * tab-separated "verb\t3" does not and is dropped by the import.
	 */
	public boolean isKnownOption(String option) {
		try {
			String name = option.split(" ")[0];
			for (String known : KNOWN_OPTIONS) {
				if (known.equals(name)) {
					return true;
				}
			}
		} catch (Exception e) {
		}
		return false;
	}

	@Override
	public String getMacAddress() {
		return getString(78);
	}

	/**
	 * Exact, case-sensitive match, so callers must lower-case the type first.
	 */
	public boolean isProxyAuthType(String type) {
		try {
			for (String authType : PROXY_AUTH_TYPES) {
				if (authType.equals(type)) {
					return true;
				}
			}
		} catch (Exception e) {
		}
		return false;
	}

	@Override
	public List<VpnProfile.Route> getOnDemandRoutes() {
		return onDemandRoutes;
	}

	@Override
	public int getPauseOnScreenOffThreshold() {
		return getIntOr(1007, 0);
	}

	@Override
	public String getKey() {
		return getString(39);
	}

	@Override
	public String getPrivateKeyPassword() {
		return getString(30);
	}

	@Override
	public String getStaticKey() {
		return getString(44);
	}

	@Override
	public String getStaticKeyPassword() {
		return getString(1038);
	}

	@Override
	public String getUserName() {
		return getString(32);
	}

	@Override
	public String getPassword() {
		return getString(33);
	}

	/**
	 * The cast keeps only the low 16 bits, so 40000 becomes -25536.
	 */
	@Override
	public short getVlanId() {
		return (short) getIntOr(1022, 0);
	}

	@Override
	public List<VpnProfile.WifiNetwork> getWifiSsids() {
		return wifiSsids;
	}

	/**
	 * Which inline block importConfigStream is collecting. None means lines are parsed as options.
	 */
	enum ParseState {
		None, Ca, Cert, ExtraCerts, Key, TlsAuth, TlsCrypt, Secret
	}

	/**
	 * Describes one referenced file that importConfigStream could not load: the kind, the option
	 * word and the file name as written in the config. optional is true for extra-certs, password
	 * and proxy files, and false for the others. fileUri and value are not set by these
	 * constructors.
	 */
	public static class ImportError implements Serializable {
		public Uri fileUri;
		public String value;
		public ImportErrorType type;
		public String option;
		public String fileName;
		public boolean optional;

		public ImportError(ImportErrorType type, String option, String fileName) {
			this(type, option, fileName, false);
		}

		public ImportError(ImportErrorType type, String option, String fileName, boolean optional) {
			this.type = type;
			this.option = option;
			this.fileName = fileName;
			this.optional = optional;
		}

		public enum ImportErrorType {
			CA,
			CERT,
			KEY,
			EXTRA_CERTS,
			PKCS12,
			SECRET,
			TLS_AUTH,
			TLS_CRYPT,
			PRIVATE_KEY_PASS,
			AUTH_USER_PASS,
			HTTP_PROXY_PASSWORD,
			SOCKS_PROXY_PASSWORD
		}
	}

	public static class ConnectionEntry extends VpnProfile.Connection {
		/**
		 * Entries start with port 1194. importConfigStream removes this default for remotes
		 * created outside a block.
		 */
		public ConnectionEntry() {
			putString(3, "1194");
		}

		public ConnectionEntry(ConnectionEntry entry) {
			super(entry);
		}

		protected ConnectionEntry(XmlPullParser in) throws IOException, XmlPullParserException {
			super(in);
		}

		@Override
		public String getRemoteDescription() {
			String s = String.format("%s:%s", getString(1), getString(3));
			return getString(2).equals("tcp-client") ? s + " TCP"
					: getString(2).equals("tcp4-client") ? s + " TCP4"
					: getString(2).equals("tcp6-client") ? s + " TCP6"
					: getString(2).equals("udp4") ? s + " UDP4" : getString(2).equals("udp6") ? s + " UDP6" : s + " UDP";
		}

		/**
		 * When both proxies are set, the SOCKS description wins, and an empty string means no
		 * proxy.
		 */
		@Override
		public String getProxyDescription() {
			String s = contains(7) ? String.format("HTTP://%s:%s", getString(7), getString(8)) : "";
			return contains(14) ? String.format("SOCKS://%s:%s", getString(14), getString(15)) : s;
		}

		@Override
		public String getHttpProxyHost() {
			return getString(7);
		}

		@Override
		public String getHttpProxyPassword() {
			return getString(11);
		}

		@Override
		public String getHttpProxyUser() {
			return getString(10);
		}

		@Override
		public String getPortKnockingSequence() {
			return getString(1041);
		}

		@Override
		public String getHost() {
			return getString(1);
		}

		@Override
		public String getSocksProxyHost() {
			return getString(14);
		}

		@Override
		public String getSocksProxyPassword() {
			return getString(18);
		}

		@Override
		public String getSocksProxyUser() {
			return getString(17);
		}

		@Override
		public boolean hasHttpProxy() {
			return contains(7);
		}

		@Override
		public boolean hasPortKnockingSequence() {
			return contains(1041);
		}

		@Override
		public boolean hasSocksProxy() {
			return contains(14);
		}

		/**
		 * Unlike getProxyDescription, both HTTP and SOCKS are appended when both proxies are set.
		 */
		@Override
		public String toString() {
			String s = getRemoteDescription();
			if (contains(7)) {
				s = s + " HTTP";
			}
			return contains(14) ? s + " SOCKS" : s;
		}
	}
}
