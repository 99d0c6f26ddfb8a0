/*
 * Relays the VPN service's broadcasts to registered listeners and reads connection details from a
 * memory-mapped file written elsewhere. The file is opened on the first broadcast. A status
 * broadcast clears the traffic histories when not connected, and a counters broadcast appends one
 * sample per direction; both then notify listeners. Each static getter asks isBridgeAlive to lock
 * the file, reads fixed byte offsets, then unlocks. A getter returns false, zero or an empty
 * string when the file is unopened or its timestamp is stale.
 */
package it.valrevan.openvpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ServiceReceiver extends BroadcastReceiver
{	
	/**
	 * Guarded by its own monitor; static, so it is shared by every receiver instance and by the
	 * static getters.
	 */
	private static Set listeners = new HashSet();
	/**
	 * Kept in step with bytesOutHistory and capped at 61 samples by onReceive; the getters hand
	 * out these live lists, not copies.
	 */
	private static ArrayList bytesInHistory = new ArrayList();
	private static ArrayList bytesOutHistory = new ArrayList();
	private static SharedMemory sharedMemory;
	
	public static void addListener(ServiceListener l)
	{
		synchronized (listeners) {
			listeners.add(l);
		}		
	}
	
	public static void removeListener(ServiceListener l)
	{		
		synchronized (listeners) {
			listeners.remove(l);
		}		
	}
	
	public static List getBytesInHistory()
	{
		return bytesInHistory;
	}
	
	public static List getBytesOutHistory()
	{
		return bytesOutHistory;
	}
	
	public static boolean isConnected()
	{
		boolean res = false;
		
		if (isBridgeAlive()) {
			res = sharedMemory.getBoolean(8);
			sharedMemory.unlock();
		}
		
		return res;
	}
	
	public static boolean isConnectedTo(Profile profile)
	{
		boolean res = false;
		
		if (profile != null) {		
			if (isBridgeAlive()) {
				// The profile matches only when the connected flag is set and its name equals the
				// string stored at offset 18.
				if (sharedMemory.getBoolean(8) && profile.getName().equals(sharedMemory.getString(18)))
					res = true;
				sharedMemory.unlock();
			}
		}
		
		return res;
	}
	
	public static boolean isSuspended()
	{
		boolean res = false;
		
		if (isBridgeAlive()) {
			res = sharedMemory.getBoolean(9);
			sharedMemory.unlock();
		}
		
		return res;
	}
	
	public static int getState()
	{
		int res = 0;
		
		if (isBridgeAlive()) {
			res = sharedMemory.getInt(10);
			sharedMemory.unlock();
		}
		
		return res;
	}
	
	public static int getLastError()
	{
		int res = 0;
		
		if (isBridgeAlive()) {
			res = sharedMemory.getInt(14);
			sharedMemory.unlock();
		}
		
		return res;
	}
	
	public static String getRemoteIp()
	{
		String res = "";
		
		if (isBridgeAlive()) {
			if (sharedMemory.getBoolean(8))
				res = sharedMemory.getString(18);
			sharedMemory.unlock();
		}
		
		return res;
	}	
	
	public static String getIpv4Address()
	{
		String res = "";
		
		if (isBridgeAlive()) {
			// The unlock sits after the try, so the lock is released even when an address read or
			// parse throws.
			try {
				byte[] address = new byte[4];
				sharedMemory.read(114, address);
				Inet4Address addr = (Inet4Address) Inet4Address.getByAddress(address);				
				if (!addr.isAnyLocalAddress()) {
					res = addr.getHostAddress();
					sharedMemory.read(122, address);
					addr = (Inet4Address) Inet4Address.getByAddress(address);
					if (!addr.isAnyLocalAddress()) {
						res += " ptp " + addr.getHostAddress();
					} else {
						int prefixLength = sharedMemory.getInt(118);
						res += "/" + prefixLength;
					}
				}				
			} catch (Exception e) {}
			sharedMemory.unlock();
		}
		
		return res;
	}
	
	public static String getIpv6Address()
	{
		String res = "";
		
		if (isBridgeAlive()) {
			try {
				byte[] address = new byte[16];
				sharedMemory.read(136, address);
				Inet6Address addr = (Inet6Address) Inet6Address.getByAddress(address);				
				if (!addr.isAnyLocalAddress()) {
					int prefixLength = sharedMemory.getInt(152);
					res = addr.getHostAddress() + "/" + prefixLength;
				}				
			} catch (Exception e) {}
			sharedMemory.unlock();
		}
		
		return res;
	}
	
	public static long getTotalBytesIn()
	{
		long res = 0;
		
		if (isBridgeAlive()) {
			res = sharedMemory.getLong(58);			
			sharedMemory.unlock();
		}
		
		return res;
	}
	
	public static long getTotalBytesOut()
	{
		long res = 0;
		
		if (isBridgeAlive()) {
			res = sharedMemory.getLong(66);
			sharedMemory.unlock();
		}
		
		return res;
	}
	
	public static long getDuration()
	{
		long res = 0;
		
		if (isBridgeAlive()) {
			res = sharedMemory.getLong(90);
			sharedMemory.unlock();
		}
		
		return res;
	}
	
	public static String getRemoteEndpoint()
	{
		String res = "";
		
		if (isBridgeAlive()) {
			try {
				String ip = sharedMemory.getString(156);
				if (ip != null) {
					int port = sharedMemory.getInt(210);
					int protocol = sharedMemory.getInt(214);
					// Any protocol value other than 1 is labelled TCP.
					res = ip + ":" + port;
					if (protocol == 1)
						res += " UDP";
					else
						res += " TCP";
				}				
			} catch (Exception e) {}
			sharedMemory.unlock();
		}
		
		return res;
	}
	
	public static String getProxyUrl()
	{
		String res = "";
		
		if (isBridgeAlive()) {
			try {				
				int type = sharedMemory.getInt(276);
				String ip = sharedMemory.getString(218);
				if (ip != null) {
					// A type other than 1 or 2 gets no scheme prefix, leaving just ip:port.
					if (type == 1)
						res = "HTTP://";
					else if (type == 2)
						res = "SOCKS://";
					int port = sharedMemory.getInt(272);
					res += ip + ":" + port;					
				}				
			} catch (Exception e) {}
			sharedMemory.unlock();
		}
		
		return res;
	}
	
	public static String getIpv4Routes()
	{
		String res = "";
		
		if (isBridgeAlive()) {
			try {
				int countRoutes = sharedMemory.getInt(280);
				int pos = 284;				
				byte[] address = new byte[4];
				int prefixLen;
				// Each entry: 4-byte address, 4-byte prefix length, 4-byte gateway
				for (int i=0; i<countRoutes; i++) {
					// Each entry has its own try, so an entry that fails to read or parse is left
					// out while later entries are still tried.
					try {						
						sharedMemory.read(pos, address);
						pos += 4;
						prefixLen = sharedMemory.getInt(pos);
						pos += 4;
						Inet4Address addr = (Inet4Address) Inet4Address.getByAddress(address);
						String route = addr.getHostAddress() + "/" + prefixLen;
						sharedMemory.read(pos, address);
						pos += 4;
						addr = (Inet4Address) Inet4Address.getByAddress(address);
						if (!addr.isAnyLocalAddress()) {
							route += " gw " + addr.getHostAddress();
						}
						// Every route, the last included, ends with a newline; with zero routes
						// the result stays empty.
						res += route + "\n";
					} catch (Exception e) {}
				}
			} catch (Exception e) {}
			sharedMemory.unlock();
		}
		
		return res;
	}
	
	public static String getIpv6Routes()
	{
		String res = "";
		
		if (isBridgeAlive()) {
			try {
				// IPv6 routes follow the IPv4 route table (12 bytes per entry)
				int countIpv4Routes = sharedMemory.getInt(280);
				// For example, with 3 IPv4 routes the IPv6 count is read at 284 + 36 = 320 and its
				// entries start at 324, each taking 36 bytes (16 address, 4 prefix, 16 gateway).
				int pos = 284 + countIpv4Routes * 12;
				int countRoutes = sharedMemory.getInt(pos);
				pos += 4;
				byte[] address = new byte[16];
				int prefixLen;
				for (int i=0; i<countRoutes; i++) {
					try {						
						sharedMemory.read(pos, address);
						pos += 16;
						prefixLen = sharedMemory.getInt(pos);
						pos += 4;
						Inet6Address addr = (Inet6Address) Inet6Address.getByAddress(address);
						String route = addr.getHostAddress() + "/" + prefixLen;
						sharedMemory.read(pos, address);
						pos += 16;
						addr = (Inet6Address) Inet6Address.getByAddress(address);
						if (!addr.isAnyLocalAddress()) {
							route += " gw " + addr.getHostAddress();
						}
						res += route + "\n";
					} catch (Exception e) {}
				}
			} catch (Exception e) {}
			sharedMemory.unlock();
		}
		
		return res;
	}
		
	// Locks the shared memory and keeps it locked only if its timestamp is recent;
	// callers must unlock when this returns true
	private static boolean isBridgeAlive()
	{
		boolean res= false;
		
		if (sharedMemory != null) {
			sharedMemory.lock();
			// Stale means the stored millisecond timestamp is over 1500 ms old, so once the writer
			// stops updating it every getter falls back to its default.
			if (System.currentTimeMillis() - sharedMemory.getLong(0) > 1500)
				sharedMemory.unlock();
			else
				res = true;
		}
		
		return res;
	}	
	
	private void notifyStatusListeners()
	{
		synchronized (listeners) {
			
			// Iterating a copy lets a listener remove itself, re-entering the same monitor,
			// without a ConcurrentModificationException. The catch for each listener keeps one
			// failing listener from stopping the rest. getState locks the file again for each
			// listener.
			for (Iterator l = new ArrayList(listeners).iterator(); l.hasNext(); ) {
				try {
					((ServiceListener) l.next()).onStatusChanged(getState());
		        } catch (Exception e) {}
		    }
		}
	}
	
	private void notifyCountersListeners()
	{
		synchronized (listeners) {
			
			for (Iterator l = new ArrayList(listeners).iterator(); l.hasNext(); ) {
				try {
					((ServiceListener) l.next()).onCountersChanged();
		        } catch (Exception e) {}
		    }
		}
	}
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{		 		
		// Kept in a static field, so later broadcasts and the static getters reuse the same
		// mapping.
		if (sharedMemory == null)
			sharedMemory = new SharedMemory(Utils.getDataFile(context, "shm", ".map"), 32 * 1024);
		
		if ("it.valrevan.openvpn.OpenVPNService.status".equals(intent.getAction())) {
			
			// The histories restart from empty whenever a status broadcast arrives while not
			// connected, including when the timestamp is stale.
			if (!isConnected()) {
				bytesInHistory.clear();
				bytesOutHistory.clear();
			}
			notifyStatusListeners();
			
		} else if ("it.valrevan.openvpn.OpenVPNService.counters".equals(intent.getAction())) {
			
			if (sharedMemory != null) {
				// Removing before adding caps each history at 61 samples: at size 61 one is
				// dropped and one added, back to 61.
				if (bytesInHistory.size() > 60) {
					bytesInHistory.remove(0);
					bytesOutHistory.remove(0);
				}					
				// Locked directly instead of through isBridgeAlive, so samples are taken even when
				// the timestamp is stale.
				sharedMemory.lock();
				bytesInHistory.add(Long.valueOf(sharedMemory.getLong(82)));
				bytesOutHistory.add(Long.valueOf(sharedMemory.getLong(106)));
				sharedMemory.unlock();
			}
			notifyCountersListeners();
		}
	}

}
