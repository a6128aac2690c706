/*
 * Finds devices on the phone's Wi-Fi network and sends them one-line text commands. scan() starts
 * a ScanThread, which repeats a search pass every two seconds until
 * Setting.instance().currentDevice is valid. Each pass hands itself to native searchDevices, ages
 * out stale entries, and if needed queries the subnet's x.y.z.1 address directly. Known devices
 * live in Setting.instance().devices, which is locked by synchronizing on the list itself.
 * setDefaultDeviceInfo copies the chosen device into currentDevice and tells listeners through
 * uiHandler. Each command method connects to currentDevice.ip, sends one command, reads one
 * newline-terminated reply and closes the socket, so a device must be chosen before these calls.
 */
package com.mellaro.shared.configuration;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.mellaro.shared.common.ByteUtils;
import com.mellaro.shared.common.StorageInfo;
import com.mellaro.shared.common.Utils;
import com.mellaro.shared.common.Version;
import com.mellaro.shared.settings.Setting;
import com.mellaro.shared.socket.NativeSocket;

import java.net.DatagramPacket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QSCtl {
	
	private static final boolean EMULATOR = false;
	private static final String TAG = "QSCtl";

	/**
	 * Created lazily by instance(). addListener, removeListener and uiHandler lock on this object,
	 * so instance() must have run before any of them.
	 */
	private static QSCtl _instance;
	/**
	 * Each code posted to uiHandler maps to one listener callback: scan started, scan ended, or
	 * current device changed.
	 */
	private static final int MSG_SCAN_STARTED = 256;
	private static final int MSG_SCAN_ENDED = 257;
	private static final int MSG_SCAN_DEVICE_STATE_CHANGED = 258;
	private ScanThread scanThread;
	/**
	 * The no-argument Handler binds to the Looper of the thread that first calls instance().
	 * Listener callbacks therefore run on that thread, while ScanThread only posts messages.
	 * Iteration locks _instance, as addListener and removeListener do, so the list cannot change
	 * during a callback loop.
	 */
	private Handler uiHandler = new Handler() {
        public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SCAN_STARTED:
				synchronized (_instance) {
					Iterator<IDeviceDetectedListener> it = listeners.iterator();
					while (it.hasNext()) {
						IDeviceDetectedListener listener = it.next();
						listener.startDetectingDevice();
					}
				}
				break;
			case MSG_SCAN_ENDED:
				synchronized (_instance) {
					Iterator<IDeviceDetectedListener> it = listeners.iterator();
					while (it.hasNext()) {
						IDeviceDetectedListener listener = it.next();
						listener.endDetectingDevice();
					}
				}
				break;
			case MSG_SCAN_DEVICE_STATE_CHANGED:
				synchronized (_instance) {
					Iterator<IDeviceDetectedListener> it = listeners.iterator();
					while (it.hasNext()) {
						IDeviceDetectedListener listener = it.next();
						listener.deviceStateChanged();
					}
				}
				break;
			}
		};
    };
	/**
	 * Set true by scan() and set false by ScanThread once a valid current device exists. While it
	 * is true, scan() will not start another thread.
	 */
	private boolean scanning = false;
	/**
	 * An ArrayList, so a listener added twice receives every callback twice, and removeListener
	 * removes only one copy.
	 */
	private List<IDeviceDetectedListener> listeners;
	
	private QSCtl()
	{
		listeners = new ArrayList<IDeviceDetectedListener>();
	}
	
	public void addListener(IDeviceDetectedListener l)
	{
		synchronized (_instance) {
			listeners.add(l);
		}
	}
	
	public void removeListener(IDeviceDetectedListener l) {
		synchronized (_instance) {
			listeners.remove(l);
		}
	}
	
	public static QSCtl instance()
	{
		if (_instance == null) {
			_instance = new QSCtl();
		}
		return _instance;
	}
	
	/**
	 * Reads the int in WifiInfo order, with the lowest byte as the first octet. Example:
	 * 0x0101A8C0 gives bytes C0 A8 01 01, which is 192.168.1.1.
	 */
	public byte[] intToIPAddress(int ipAddress) {
		byte[] arrayOfIP = new byte[4];
		arrayOfIP[0] = (byte) (ipAddress >>> 0);
		arrayOfIP[1] = (byte) (ipAddress >>> 8);
		arrayOfIP[2] = (byte) (ipAddress >>> 16);
		arrayOfIP[3] = (byte) (ipAddress >>> 24);
		
		return arrayOfIP;
	}
	
	public int getBattery() {
		return 0;
	}
	
	/**
	 * Copies info into currentDevice and records a storage entry for its name and IP on port 8080.
	 * Passing null marks the current device invalid instead. Either way, listeners get
	 * MSG_SCAN_DEVICE_STATE_CHANGED.
	 */
	public void setDefaultDeviceInfo(DeviceInfo info) {
		if (info != null) {
			Setting.instance().currentDevice.clone(info);
			StorageInfo.setStorage(1, Setting.instance().currentDevice.name, Setting.instance().currentDevice.ip, null, null, 8080, null);
			// Kernel and firmware versions are written and save() is called only when the kernel
			// version differs from the stored one.
			if (info.kernelVersion.compare(Setting.instance().kernelVersion) != 0) {
				Setting.instance().kernelVersion = info.kernelVersion;
				Setting.instance().firmwareVersion = info.version;
				Setting.instance().save();
			}
		} else {
			Setting.instance().currentDevice.setInvalid();
		}
		uiHandler.sendEmptyMessage(MSG_SCAN_DEVICE_STATE_CHANGED);
	}
	
	public boolean isScanning() {
		return scanning;
	}
	
	/**
	 * Returns false, and starts nothing, while an earlier scan thread has not yet cleared the
	 * scanning flag.
	 */
	public boolean scan() {
		if (scanning)
			return false;
		
		scanning = true;
		scanThread = new ScanThread();
		scanThread.start();
		
		return true;
	}

	
	/**
	 * Receives the scanning thread, the port, the raw time-zone offset in whole hours, and the
	 * WifiManager.
	 */
	private static native void searchDevices(Object thread, int port, int timeZone, Object manager);
	
	private class ScanThread extends Thread {

		private String intToIPString(int address) {
			byte[] arrayOfIP = intToIPAddress(address);
			try {
				InetAddress addr = Inet4Address.getByAddress(arrayOfIP);
				return addr.getHostAddress();
			} catch (UnknownHostException e) {
				e.printStackTrace();
			}
			return "127.0.0.1";
		}
		
		/**
		 * Waits at most 50 ms for one datagram. A timeout or any other exception yields false. A
		 * reply that starts with "mds=" is parsed and merged into the device list exactly as
		 * echoFromDevice does, using the packet's sender address, and then yields true.
		 */
		private boolean receiveFromSocket(MulticastSocket socket) {
			boolean foundDevice = false;
			byte[] buf = new byte[1024];
        	DatagramPacket p = new DatagramPacket(buf, buf.length);
        	p.setLength(buf.length);
        	try {
        		socket.setSoTimeout(50);
        		Log.d("QSCtl","receive");
				socket.receive(p);
				Log.d("QSCtl","receive end");
				String data = new String(p.getData(), p.getOffset(), p.getLength());
				String addr = p.getAddress().getHostAddress();
				Log.d("QSCtl",addr);
				if (data.startsWith("mds=")) {
					// Matches key="value" pairs separated by whitespace, where the value is
					// non-empty and has no quotes. Example: mds="a" id="AB1" matches twice; group
					// 2 is the key and group 4 is the value.
					Pattern pattern = Pattern.compile("((mds|id|model|kernel|version|host)\\=)(\")([^\"]+?)(\")(\\s+|$)");
					Matcher m = pattern.matcher(data); // 获取 matcher 对象
					String title="", model="", version="", name="", kernelVersion="";
					while(m.find()) {
						int count = m.groupCount();
						if( count > 5 ) {
							String key = m.group(2) ;
							String value = m.group(4) ;
							if (key.equalsIgnoreCase("mds")) {
								title = Utils.decodeString(value);
							}
							if (key.equalsIgnoreCase("id")) {
								// The id is lowercased, so names stored from these replies compare
								// equal regardless of the reply's letter case.
								if (!TextUtils.isEmpty(value))
									name = value.toLowerCase();
								else
									name = value;
							}
							if (key.equalsIgnoreCase("model")) {
								model = value;
							}
							if (key.equalsIgnoreCase("kernel")) {
								kernelVersion = value;
							}
							if (key.equalsIgnoreCase("version")) {
								version = value;
							}
						}
					}
					// Devices are matched by name. A match gets a new IP and host if its address
					// changed, is reapplied as default if it is the current device, and has its
					// title and timestamp refreshed.
					List<DeviceInfo> devices = Setting.instance().devices;
					synchronized (devices) {
						Iterator<DeviceInfo> it = devices.iterator();
						boolean found = false;
						while (it.hasNext()) {
							DeviceInfo info = it.next();
							if (TextUtils.equals(info.name, name)) {
								if (!TextUtils.equals(info.ip, addr)) {
									info.ip = addr;
									info.host = "http://"+info.ip+":8080/";
									if (TextUtils.equals(info.name, Setting.instance().currentDevice.name)) {
										setDefaultDeviceInfo(info);
									}
								}
								if (!TextUtils.equals(info.title, title))
									info.title = title;
								info.timestamp = System.currentTimeMillis();
								found = true;
								break;
							}
						}
						if (!found) {
							DeviceInfo deviceInfo = new DeviceInfo();
							deviceInfo.ip = addr;
							deviceInfo.name = name;
							deviceInfo.apiLevel = 0;
							deviceInfo.model = model;
							deviceInfo.version = Version.version(version);
							deviceInfo.kernelVersion = Version.version(kernelVersion);
							deviceInfo.host = "http://"+addr+":8080/";
							deviceInfo.title = title;
							deviceInfo.timestamp = System.currentTimeMillis();
							
							devices.add(deviceInfo);
							String subnetForIP = addr.substring(0, addr.lastIndexOf("."));
							String subnetForDeviceIP = Setting.instance().currentDevice.ip;
							subnetForDeviceIP = subnetForDeviceIP.substring(0, subnetForDeviceIP.lastIndexOf("."));
							if (!TextUtils.equals(subnetForIP, subnetForDeviceIP)) {
								setDefaultDeviceInfo(deviceInfo);
							}
						}
					}
					foundDevice = true;
				}
				
			} catch (Exception e) {
			} finally {
				
			}
			return foundDevice;
		}
		
		/**
		 * Same parsing and merging as receiveFromSocket, but the sender arrives as a
		 * WifiInfo-order int, which is converted with intToIPString. Here groupCount() is fixed by
		 * the pattern at 6, so the count check always passes. An exception from the subnet
		 * substring is not caught in this method.
		 */
		private void echoFromDevice(String data,int addr) {
			if (data.startsWith("mds=")) {
				String ip = intToIPString(addr);
				Pattern pattern = Pattern.compile("((mds|id|model|kernel|version|host)\\=)(\")([^\"]+?)(\")(\\s+|$)");
				Matcher m = pattern.matcher(data);
				String title="", model="", version="", name="", kernelVersion="";
				while(m.find()) {
					int count = m.groupCount();
					if( count > 5 ) {
						String key = m.group(2) ;
						String value = m.group(4) ;
						if (key.equalsIgnoreCase("mds")) {
							title = Utils.decodeString(value);
						}
						if (key.equalsIgnoreCase("id")) {
							if (!TextUtils.isEmpty(value))
								name = value.toLowerCase();
							else
								name = value;
						}
						if (key.equalsIgnoreCase("model")) {
							model = value;
						}
						if (key.equalsIgnoreCase("kernel")) {
							kernelVersion = value;
						}
						if (key.equalsIgnoreCase("version")) {
							version = value;
						}
					}
				}
				List<DeviceInfo> devices = Setting.instance().devices;
				synchronized (devices) {
					Iterator<DeviceInfo> it = devices.iterator();
					boolean found = false;
					while (it.hasNext()) {
						DeviceInfo info = it.next();
						if (TextUtils.equals(info.name, name)) {
							if (!TextUtils.equals(info.ip, ip)) {
								info.ip = ip;
								info.host = "http://"+info.ip+":8080/";
								if (TextUtils.equals(info.name, Setting.instance().currentDevice.name)) {
									setDefaultDeviceInfo(info);
								}
							}
							if (!TextUtils.equals(info.title, title))
								info.title = title;
							info.timestamp = System.currentTimeMillis();
							found = true;
							break;
						}
					}
					if (!found) {
						DeviceInfo deviceInfo = new DeviceInfo();
						deviceInfo.ip = ip;
						deviceInfo.name = name;
						deviceInfo.apiLevel = 0;
						deviceInfo.model = model;
						deviceInfo.version = Version.version(version);
						deviceInfo.kernelVersion = Version.version(kernelVersion);
						deviceInfo.host = "http://"+ip+":8080/";
						deviceInfo.title = title;
						deviceInfo.timestamp = System.currentTimeMillis();
						
						devices.add(deviceInfo);
						String subnetForIP = ip.substring(0, ip.lastIndexOf("."));
						String subnetForDeviceIP = Setting.instance().currentDevice.ip;
						subnetForDeviceIP = subnetForDeviceIP.substring(0, subnetForDeviceIP.lastIndexOf("."));
						if (!TextUtils.equals(subnetForIP, subnetForDeviceIP)) {
							setDefaultDeviceInfo(deviceInfo);
						}
					}
				}
			}
		}
		
        /**
         * Returns the phone's own IPv4 address in WifiInfo byte order.
         */
        private int getWiFiAddress(WifiManager wifi) {
            WifiInfo wifiInfo = wifi.getConnectionInfo();
            int ipAddress = wifiInfo.getIpAddress();
            return ipAddress;
        }
		
		/**
		 * currentDevice.ip is set first, because getDeviceInfo connects through aquireSocket to
		 * that address. On a reply, currentDevice is filled from it, added to the list if it is
		 * not already there, and made default. With no reply, the current device is marked
		 * invalid.
		 */
		private boolean retriveDeviceInfo(String address) {
			DeviceInfo deviceInfo = Setting.instance().currentDevice;
			deviceInfo.ip = address;
			RouterInfo info = QSCtl._instance.getDeviceInfo();
			if (info != null) {
				List<DeviceInfo> devices = Setting.instance().devices;
				synchronized (devices) {
					deviceInfo.title = info.ssid;
					deviceInfo.version = Version.version(info.version);
					deviceInfo.name = info.id;
					deviceInfo.model = info.model;
					deviceInfo.kernelVersion = Version.version(info.kernelVersion);
					deviceInfo.timestamp = System.currentTimeMillis();
					deviceInfo.host = "http://"+address+":8080/";
					if (!devices.contains(deviceInfo))
						devices.add(deviceInfo);
				}
				setDefaultDeviceInfo(deviceInfo);
				return true;
			} else {
				setDefaultDeviceInfo(null);
			}
			return false;
		}
		
		/**
		 * Runs one search pass. currentTime is taken before the search, so devices stamped during
		 * the search count as fresh, and both two-minute checks below measure against this start
		 * time.
		 */
		private void scan() {
			final long currentTime = System.currentTimeMillis();
			String address = null;
			WifiManager.MulticastLock lock = null;
			try {
				WifiManager wifi = (WifiManager) Setting.getApplication().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
				if (wifi == null) {
					return;
				}
				
				// This default port is replaced when Setting.applicationId is 1.
				int port = 32465;
				if (Setting.applicationId == 1) {
					port = 32468;
				}
				
				List<DeviceInfo> devices = Setting.instance().devices;
				synchronized (devices) {
					if (devices.size() > 0) {
						// forget known devices when the phone has moved to another subnet
						DeviceInfo deviceInfo = devices.get(0);
						// Only the first stored device's subnet is compared with the phone's own.
						int ipAddr = getWiFiAddress(wifi);
						String subnet = deviceInfo.ip.substring(0, deviceInfo.ip.lastIndexOf("."));
						final String addrString = Inet4Address.getByAddress(intToIPAddress(ipAddr)).getHostAddress();
						if (!TextUtils.equals(subnet, addrString.substring(0, addrString.lastIndexOf(".")))) {
							devices.clear();
						}
					}
				}
					
				// Android drops multicast packets for apps that hold no multicast lock. The lock
				// is reference-counted, so its single acquire is matched by the release in
				// finally.
				lock =  wifi.createMulticastLock("mul_lock");
				lock.setReferenceCounted(true);
				lock.acquire();
				
				{
					byte[] mask = new byte[4];
					mask[0] = (byte)0xFF;
					mask[1] = (byte)0xFF;
					mask[2] = (byte)0xFF;
					mask[3] = (byte)0xFF;
					// getRawOffset is in milliseconds, and integer division truncates. For
					// example, UTC+5:30 is 19800000 ms, which gives 5.
					searchDevices(this, port, TimeZone.getDefault().getRawOffset()/3600/1000, wifi);
					// x.y.z.1 address on the current Wi-Fi subnet
					final int broadcastIP = (wifi.getConnectionInfo().getIpAddress() & 0xffffff) | 0x01000000;
					InetAddress addr = Inet4Address.getByAddress(intToIPAddress(broadcastIP));
					address = addr.getHostAddress();
				} 
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (lock != null) {
					lock.release();
				}
			}
			
			// Stale entries are collected and removed after the loop, because removing from the
			// list while iterating it would throw ConcurrentModificationException. The entry
			// matching currentDevice by name is copied into currentDevice, even if that entry is
			// about to be dropped.
			List<DeviceInfo> devices2remove = new ArrayList<DeviceInfo>();
			List<DeviceInfo> devices = Setting.instance().devices;
			DeviceInfo currentDevice = Setting.instance().currentDevice;
			synchronized (devices) {
				Iterator<DeviceInfo> i = devices.iterator();
				while (i.hasNext()) {
					DeviceInfo info = i.next();
					// drop devices not seen for two minutes
					if (currentTime - info.timestamp > 120000L) {
						devices2remove.add(info);
					}
					if (TextUtils.equals(info.name, currentDevice.name)) {
						currentDevice.clone(info);
					}
				}
				devices.removeAll(devices2remove);
			}
			
			// If the search left no device, the x.y.z.1 address is queried directly with "get
			// ap_info".
			if (devices.size() == 0 && !TextUtils.isEmpty(address)) {
				retriveDeviceInfo(address);
			}
			
			// The current device counts as stale when its timestamp is more than 120000 ms before
			// this pass began. It is then replaced by the first remaining device, or invalidated
			// if the list is empty; invalidating also notifies listeners.
			if (currentTime - currentDevice.timestamp > 120000L) {
				synchronized (devices) {
					if (devices.size() > 0) {
						setDefaultDeviceInfo(devices.get(0));
					} else if (currentDevice.isValid()) {
						setDefaultDeviceInfo(null);
					}
				}
			}
			Log.d("QSCtl","scan end");
		}
		
		@Override
		public void run() {
			uiHandler.sendEmptyMessage(MSG_SCAN_STARTED);
			while (true) {
				scan();
				if (Setting.instance().currentDevice.isValid()) {
					uiHandler.sendEmptyMessage(MSG_SCAN_ENDED);
					scanning = false;
					break;
				} else {
					Utils.sleep(2000);
				}
			}
		}
	}
	
	/**
	 * Connects to currentDevice.ip with a 5000 timeout. The port is 32465 for applicationId 0,
	 * 32468 for 1, and 0 otherwise. A connect result of 1, or any exception, closes the socket and
	 * returns null. The caller owns and must close a returned socket.
	 */
	private NativeSocket aquireSocket() {
		NativeSocket socket = null;
		try {
			DeviceInfo device = Setting.instance().currentDevice;
			int port = Setting.applicationId == 0 ? 32465 : 0;
			if (Setting.applicationId == 1) {
				port = 32468;
			}
			socket = new NativeSocket();
			InetAddress address = Inet4Address.getByName(device.ip);
			byte[] addrBytes = ((Inet4Address)address).getAddress();
			int addr = ByteUtils.bytesToInt(addrBytes, 0);
			int result = socket.connect(addr, port, 5000);
			if (result == 1) {
				socket.close();
				socket = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (socket != null) {
				socket.close();
				socket = null;
			}
		}
		return socket;
	}
	
	/**
	 * Sends any command text and returns true only when the reply is exactly "1". A missing socket
	 * or an error gives false.
	 */
	public boolean sendMultiCommand(String action){
		NativeSocket socket = aquireSocket();
		if (socket == null) {
			return false;
		}
		
		try {
			return TextUtils.equals(sendCommand(socket, action), "1");
		} catch (Exception e) {
			return false;
		} finally {
			socket.close();
		}
	}
	
	/**
	 * Appends a newline if needed, writes the UTF-8 bytes with a 5000 timeout, then reads one byte
	 * at a time with a 10000 timeout into an 8192-byte buffer until the last byte is '\n'. The
	 * newline is dropped, so "1\n" returns "1". If the very first read is negative, length stays 0
	 * and buffer[length-1] throws, which callers turn into false or null.
	 */
	private String sendCommand(final NativeSocket socket, String command) throws Exception {
		if (!command.endsWith("\n")) {
			command += "\n";
		}
		byte[] data = command.getBytes("utf-8");
		socket.write(data, 5000);
		
		int length = 0;
		byte[] buffer = new byte[8192];
		// read the reply byte by byte up to the terminating newline
		do {
			try {
				int result = socket.read(buffer, length, 1, 10000);
				if (result < 0) {
					break;
				}
				length += result;
			} catch (Exception e) {
				throw e;
			}
		} while (buffer[length-1] != '\n');
		
		return new String(buffer, 0, length-1, "utf-8");
	}
	
	/**
	 * Sends "get wlan_ap_list" and returns the entries sorted by AccessPoint's own ordering. A
	 * flag is true only for "1", and "bridged" fills connected. The result is null with no socket,
	 * with an empty reply, or on any error, for example a non-numeric signal value throwing
	 * NumberFormatException in parseInt.
	 */
	public List<AccessPoint> getAPList()
	{
		NativeSocket socket = aquireSocket();
		if (socket == null) {
			return null;
		}
		try {
			String result = sendCommand(socket, "get wlan_ap_list");
			if (TextUtils.isEmpty(result)) {
				return null;
			}
			
			// The six fields must appear in this order, separated by whitespace. ssid and bssid
			// may be empty; the other four need at least one character. Example: ssid="Home"
			// bssid="aa" secured="1" signal="-40" bridged="0" stored="1" gives a secured entry
			// with signal -40.
			Pattern pattern = Pattern.compile("ssid=\"(.*?)\"\\s+bssid=\"(.*?)\"\\s+secured=\"(.+?)\"\\s+signal=\"(.+?)\"\\s+bridged=\"(.+?)\"\\s+stored=\"(.+?)\"");
			Matcher m = pattern.matcher(result);
			List<AccessPoint> aps = new ArrayList<AccessPoint>();
			while (m.find()) {
				int count = m.groupCount();
				if(count >= 6 ) {
					AccessPoint apInfo = new AccessPoint();
					apInfo.ssid = m.group(1);
					apInfo.bssid = m.group(2);
					apInfo.secured = TextUtils.equals(m.group(3), "1") ? true : false;
					apInfo.signal = Integer.parseInt(m.group(4));
					apInfo.connected = TextUtils.equals(m.group(5), "1") ? true : false;
					apInfo.stored = TextUtils.equals(m.group(6), "1") ? true : false;
					aps.add(apInfo);
				}
			}
			Collections.sort(aps);
			return aps;
		} catch (Exception e) {
			return null;
		} finally {
			socket.close();
		}
	}
	
	/**
	 * Sends "reboot", and ignores the reply and any error. The result is false on every path, so
	 * it does not report whether the command was sent.
	 */
	public boolean rebootDevice()
	{
		NativeSocket socket = aquireSocket();
		if (socket == null) {
			return false;
		}
		try {
			sendCommand(socket, "reboot");
		} catch (Exception e) {
			
		} finally {
			socket.close();
		}
		
		return false;
	}
	
	/**
	 * Sends "remove_ap", a space and the SSID. It returns true only when the reply is "1".
	 */
	public boolean removeAP(String ssid)
	{
		NativeSocket socket = aquireSocket();
		if (socket == null) {
			return false;
		}
		try {
			return TextUtils.equals(sendCommand(socket, "remove_ap " + ssid), "1");
		} catch (Exception e) {
			return false;
		} finally {
			socket.close();
		}
	}
	
	/**
	 * Sends "reset_factory" and returns true only when the reply is "1".
	 */
	public boolean factoryReset()
	{
		NativeSocket socket = aquireSocket();
		if (socket == null) {
			return false;
		}
		try {
			return TextUtils.equals(sendCommand(socket, "reset_factory"), "1");
		} catch (Exception e) {
			return false;
		} finally {
			socket.close();
		}
	}
	
	/**
	 * The SSID and password are wrapped in double quotes on one command line, so a value
	 * containing a quote or a line break is refused. That refusal returns false after the socket
	 * has already opened; finally still closes it. An unsecured network is sent with an empty
	 * password.
	 */
	public boolean bridgeAccessPoint(AccessPoint ap)
	{
		NativeSocket socket = aquireSocket();
		if (socket == null) {
			return false;
		}
		try {
			if (hasUnsafeChars(ap.ssid) || (ap.secured && hasUnsafeChars(ap.password))) {
				return false;
			}
			String command;
			if (ap.secured) {
				command = "set wan_ssid=\""+ap.ssid+"\" wan_bssid=\""+ap.bssid+"\" wan_password=\""+ap.password+"\"";
			} else {
				command = "set wan_ssid=\""+ap.ssid+"\" wan_bssid=\""+ap.bssid+"\" wan_password=\"\"";
			}
			String result = sendCommand(socket, command);
			return TextUtils.equals(result, "1");
		} catch (Exception e) {
			return false;
		} finally {
			socket.close();
		}
	}
	
	/**
	 * A null string counts as having none of these characters.
	 */
	private static boolean hasUnsafeChars(String s) {
		return s != null && (s.indexOf('"') >= 0 || s.indexOf('\n') >= 0 || s.indexOf('\r') >= 0);
	}
	
	/**
	 * Sends "get ap_info" and fills a RouterInfo from key=value pairs. Keys are matched
	 * case-sensitively, and wan_bssid is matched but never stored. The result is null with no
	 * socket, with an empty reply, or on any error.
	 */
	public RouterInfo getDeviceInfo()
	{
		NativeSocket socket = aquireSocket();
		if (socket == null) {
			return null;
		}
		try {
			String result = sendCommand(socket, "get ap_info");
			if (TextUtils.isEmpty(result)) {
				return null;
			}
			
			// A value is wrapped in single or double quotes. The lookahead ends it only where
			// another known key= or the end of the text follows, so values may contain spaces or
			// quotes. Example: ssid="My Net" id="ab" gives ssid My Net.
			Pattern pattern = Pattern.compile("((ssid|password|wan_ssid|wan_bssid|wan_password|version|ap_bridged|eth_bridged|id|model|kernel)\\=)('|\")(.*?)('|\")(?=((\\s+(ssid|password|wan_ssid|wan_bssid|wan_password|version|ap_bridged|eth_bridged|id|model|kernel)\\=)|\\s*$))");
			Matcher m = pattern.matcher(result); // 获取 matcher 对象
			RouterInfo info = new RouterInfo();
			while(m.find()) {
				int count = m.groupCount();
				if( count >= 5 ) {
					String key = m.group(2);
					String value = m.group(4);
					if (TextUtils.equals("ssid", key)) {
						info.ssid = value;
					}
					if (TextUtils.equals("password", key)) {
						info.password = value;
						// An empty password, as in password="", leaves secured false.
						info.secured = !TextUtils.isEmpty(value);
					}
					if (TextUtils.equals("wan_ssid", key)) {
						info.wan_ssid = value;
					}
					if (TextUtils.equals("wan_password", key)) {
						info.wan_password = value;
					}
					if (TextUtils.equals("model", key)) {
						info.model = value;
					}
					if (TextUtils.equals("version", key)) {
						info.version = value;
					}
					if (TextUtils.equals("ap_bridged", key)) {
						info.ap_bridged = TextUtils.equals(value, "1") ? true : false;
					}
					if (TextUtils.equals("eth_bridged", key)) {
						info.eth_bridged = TextUtils.equals(value, "1") ? true : false;
					}
					if (TextUtils.equals("kernel", key)) {
						info.kernelVersion = value;
					}
					if (TextUtils.equals("id", key)) {
						info.id = value;
					}
				}
			}
			return info;
		} catch (Exception e) {
			return null;
		} finally {
			socket.close();
		}
	}
	
	
}
