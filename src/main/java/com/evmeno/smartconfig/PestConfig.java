package com.evmeno.smartconfig;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

class PestConfig implements ISmartConfig {
	private List<String> netSsidLst = new CopyOnWriteArrayList<String>();
	private List<Integer> netIds = new ArrayList<Integer>();
	private List<String> userConfigs = new CopyOnWriteArrayList<String>();
	private ConfigProperty property = null;
	private Context context = null;
	private IntentFilter mIntentFilter = null;
	private Handler handler = new Handler();
	private volatile boolean isWorking = false;
	private String ssid = null;
	private String param_ssid = null;

	private boolean isFirst = true;

	PestConfig(Context context) {
		this.context = context;
		this.mIntentFilter = new IntentFilter();
		this.property = new ConfigProperty();

		this.mIntentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		this.mIntentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		this.mIntentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
	}

	/**
	 * Removes the networks this run added, re-enables the ones sendProbeRequest disabled, then
	 * sweeps any remaining SSIDs that match the frame layout.
	 */
	private void clearNetList() {
		WifiManager wifiManager = (WifiManager) this.context
				.getSystemService(Context.WIFI_SERVICE);
		for (String pack : netSsidLst) {
			String ssid = String.format("\"%s\"", pack);
			int nId = -1;

			if (wifiManager.getConfiguredNetworks() != null)
				for (WifiConfiguration wifiConf : wifiManager
						.getConfiguredNetworks()) {
					if (ssid.equals(wifiConf.SSID)) {
						nId = wifiConf.networkId;
						break;
					}
				}

			if (nId >= 0) {
				wifiManager.removeNetwork(nId);
			}

		}
		netSsidLst.clear();

		List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
		if (configs != null) {
			for (String wifiConf : userConfigs) {
				int netId = -1;
				for (WifiConfiguration config : configs) {
					String ssid = config.SSID;

					if (wifiConf.equals(ssid)) {
						netId = config.networkId;
					}

				}
				if (netId >= 0 && wifiManager.isWifiEnabled()) {
					wifiManager.enableNetwork(netId, false);
				}
			}
		}
		userConfigs.clear();
		clearOurSsids(true);
	}

	private void clearNetIdList() {
		WifiManager wifiManager = (WifiManager) this.context
				.getSystemService(Context.WIFI_SERVICE);
		for (int nId : netIds) {
			if (nId >= 0) {
				wifiManager.removeNetwork(nId);
			}
		}
		netIds.clear();
	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(
					WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
				// Clearing this flag releases the wait loop in sendProbeRequest for the next scan.
				property.scanning = false;
			} else if (intent.getAction().equals(
					WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
				try {
					NetworkInfo netInfo = intent.getParcelableExtra(
							WifiManager.EXTRA_NETWORK_INFO);
					if (netInfo != null) {
						// Losing the network records error 102, which makes the sending loop throw
						// on its next check.
						if (!netInfo.isAvailable()) {
							property.errorId = 102;
							property.scanning = false;
							clearNetList();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				try {
					int wifiState = intent.getIntExtra(
							WifiManager.EXTRA_WIFI_STATE, 0);

					switch (wifiState) {
					case WifiManager.WIFI_STATE_ENABLED:
						clearOurSsids(true);
						break;
					case WifiManager.WIFI_STATE_DISABLED:
						property.errorId = 101;
						property.scanning = false;
						break;
					case WifiManager.WIFI_STATE_DISABLING:
						clearNetList();
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * Maps a scan frequency in MHz to a channel number: 2437 gives (2437-2407)/5 = 6, 2484 gives
	 * 14, and 5180 gives 1036-1000 = 36. Anything above 14 is treated as 5 GHz.
	 */
	private int ieee80211_frequency_to_channel(int freq) {
		if (freq == 2484)
			return 14;
		if (freq < 2484)
			return (freq - 2407) / 5;
		return freq/5 - 1000;
	}
	
	@Override
	public boolean startConfig(String password)
			throws OneShotException {
		this.startP((WifiManager) context.getSystemService(Context.WIFI_SERVICE), password);
		return true;
	}

	private boolean startConfigInner(String password, byte type) throws OneShotException{
		boolean result = false;

		WifiManager wifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		if (wifiManager == null) {
			return false;
		}

		if (!wifiManager.isWifiEnabled()) {
			property.errorId = 101;
			throw new OneShotException(property.errorId);
		}

		clearOurSsids(false);
		
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		if (wifiInfo == null) {
			property.errorId = 102;
			throw new OneShotException(property.errorId);
		}
		String bssid = wifiInfo.getBSSID();
		if (bssid == null || "".equals(bssid)) {
			return false;
		}

		// From SDK 17 on, getSSID() wraps a UTF-8 name in quotes, so they are stripped before the
		// name is encoded.
		if (this.param_ssid == null) {
			ssid = wifiInfo.getSSID();
        	
	        int version = getAndroidSDKVersion();
	        if (version > android.os.Build.VERSION_CODES.JELLY_BEAN) {
	        	if (ssid.startsWith("\"") && ssid.endsWith("\""))
	        		ssid = ssid.substring(1, ssid.length()-1);
	        }
		}else {
			ssid = this.param_ssid;
		}
		
		List<ScanResult> scanResults = wifiManager.getScanResults();
		boolean support5g = false;
		property.channel = 0;
		for (ScanResult r : scanResults) {
			if (r.BSSID.equalsIgnoreCase(wifiInfo.getBSSID())) {   
				property.channel = ieee80211_frequency_to_channel(r.frequency);
				if (property.channel > 14) {
					support5g = true;
				}
				break;
			}
		}
		// The connected access point is on 5 GHz, so the BSSID of a 2.4 GHz entry with the same
		// SSID is used instead. If none is found, the channel stays above 14 and error 103 is
		// thrown.
		if (support5g) {
			for (ScanResult r : scanResults) {
				if (r.SSID.equalsIgnoreCase(this.ssid)) {   
					property.channel = ieee80211_frequency_to_channel(r.frequency);
					
					if (property.channel <= 14) {
						bssid = r.BSSID;
						break;
					}
				}
			}
		}

		if (property.channel > 14) {
			property.errorId = 103;
			throw new OneShotException(property.errorId);
		}

		PackManager packM = new PackManager(property);
		List<String> packs = new ArrayList<String>();
		List<byte[]> bytes = new ArrayList<byte[]>();

		// Type 1 sends the password, the SSID and, only when isAscii rejects the SSID, the BSSID.
		// Each field is followed by its marker byte.
		if (type == 1) {
			bytes.add(packM.getBytes(password));
			bytes.add(new byte[] { 0x01 });
			if (!packM.isAscii(this.ssid)) {
				bytes.add(packM.hexStr2Bytes(bssid.replaceAll(":", "")));
				bytes.add(new byte[] { 0x02 });
			}
			bytes.add(packM.getBytes(this.ssid));
			bytes.add(new byte[] { 0x04 });
		}else {
			bytes.add(packM.getBytes(password));
			bytes.add(new byte[] { type });
		}

		packs.addAll(packM.preparePacks(bytes));

		try {
			sendProbeRequest(wifiManager, packs);
			result = true;
		} catch (OneShotException one) {
			throw one;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * With always false, the sweep is skipped while this session still has networks listed, so its
	 * own networks are not removed mid-run.
	 */
	private void clearOurSsids(boolean always){
		WifiManager wifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);

		if (netSsidLst.size() != 0 && !always) return;

		List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
		if (configs != null)
			for (WifiConfiguration config : configs) {
				String ssid = config.SSID;

				if (ssid == null) continue;

				if (ssid.startsWith("\"") && ssid.endsWith("\""))
					ssid = ssid.substring(1, ssid.length() - 1);
				if (isOurSsid(ssid.getBytes())) {
					wifiManager.removeNetwork(config.networkId);
				}
			}
		if(always)
			netSsidLst.clear();
	}

	/**
	 * Tells whether an SSID has the frame layout built by PackManager, so leftovers from any run
	 * can be removed. Each of the first four bytes must have its top two bits set to 01. The count
	 * of set bits in the low six bits of byte 3 says how many length bytes follow. Their low six
	 * bits sum to the data length, which must be 1 to 26. The total must equal 6 + length bytes +
	 * data: one length byte holding 5 gives 12 bytes.
	 */
	private boolean isOurSsid(byte[] bytes) {
		if (bytes.length < 7)
			return false;

		for (int i = 0; i < 4; ++i) {
			if ((bytes[i] & 0xC0) != 0x40) {
				return false;
			}
		}

		int b = 1;
		int lenlen = 0;
		for (int i = 0; i < 6; ++i) {
			if (((bytes[3] & 0x3F) & b) == b) {
				++lenlen;
			}
			b <<= 1;
		}
		int datalen = 0;

		for (int i = 0; i < lenlen; ++i) {
			if (4 + i >= bytes.length)
				return false;
			datalen += (bytes[4 + i] & 0x3F);
		}

		if (datalen <= 0 || datalen > 26
				|| 6 + lenlen + datalen != bytes.length)
			return false;

		PackManager packM = new PackManager(property);
		byte crc = packM.calCRC8(bytes, bytes.length - 2);

		// 先校验 所有数据的CRC
		if (((crc & 0x3F) + 0x3F) != bytes[bytes.length - 2]) {
			return false;
		}

		// 保留位的crc
		bytes[bytes.length - 2] = crc;

		crc = packM.calCRC8(bytes, bytes.length - 1);
		if (((crc & 0x3F) + 0x3F) != bytes[bytes.length - 1]) {
			return false;
		}

		return true;
	}

	@Override
	public void stopConfig() {
		this.isWorking = false;
	}

	private int getAndroidSDKVersion() {
		int version = 0;
		try {
			version = android.os.Build.VERSION.SDK_INT;
		} catch (NumberFormatException e) {
			Log.e(e.toString(), e.getMessage());
		}
		return version;
	}

	/**
	 * Disables every other saved network and records its quoted SSID in userConfigs, so
	 * clearNetList can re-enable it. Then adds one hidden open network per pack, skipping packs
	 * already added, and looks up their ids by quoted SSID.
	 */
	List<Integer> sendProbeRequest(WifiManager wifiManager, List<String> packs)
			throws Exception {
		for (WifiConfiguration wifiConf : wifiManager.getConfiguredNetworks()) {
			String ssidConf = wifiConf.SSID;

			if (ssidConf == null) continue;

			if (ssidConf.startsWith("\"") && ssidConf.endsWith("\""))
				ssidConf = ssidConf.substring(1, ssidConf.length() - 1);

			if (this.ssid != null && !this.ssid.equals(ssidConf)
					&& netSsidLst.contains(ssidConf) == false) {
				if (userConfigs.contains(wifiConf.SSID) == false)
					userConfigs.add(wifiConf.SSID);

				if (wifiManager.isWifiEnabled())
					wifiManager.disableNetwork(wifiConf.networkId);
			}
		}
		for (String pack : packs) {
			if (netSsidLst.contains(pack))
				continue;
			netSsidLst.add(pack);

			WifiConfiguration wifiConfig = new WifiConfiguration();
			wifiConfig.SSID = String.format("\"%s\"", pack);
			wifiConfig.BSSID = null;
			wifiConfig.preSharedKey = null;
			wifiConfig.wepKeys = new String[4];
			wifiConfig.wepTxKeyIndex = 0;
			wifiConfig.priority = 50;
			wifiConfig.hiddenSSID = true;

			wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			wifiConfig.allowedGroupCiphers
					.set(WifiConfiguration.GroupCipher.TKIP);
			wifiConfig.allowedGroupCiphers
					.set(WifiConfiguration.GroupCipher.CCMP);
			wifiConfig.allowedGroupCiphers
					.set(WifiConfiguration.GroupCipher.WEP40);
			wifiConfig.allowedGroupCiphers
					.set(WifiConfiguration.GroupCipher.WEP104);
			wifiConfig.allowedPairwiseCiphers
					.set(WifiConfiguration.PairwiseCipher.TKIP);
			wifiConfig.allowedPairwiseCiphers
					.set(WifiConfiguration.PairwiseCipher.CCMP);
			wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
			wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
			wifiManager.addNetwork(wifiConfig);
		}

		netIds.clear();
		for (String pack : netSsidLst) {
			String ssid = String.format("\"%s\"", pack);
			int nId = -1;

			for (WifiConfiguration wifiConf : wifiManager
					.getConfiguredNetworks()) {
				if (ssid.equals(wifiConf.SSID)) {
					nId = wifiConf.networkId;
					break;
				}
			}

			if (nId >= 0) {
				netIds.add(nId);
			}

		}
		sendProbeRequest(wifiManager, netIds, true);

		return netIds;
	}

	/**
	 * Waits until the receiver clears property.scanning, then toggles one network and starts a
	 * scan. Returns early once isWorking is false, and throws as soon as the receiver sets
	 * errorId. With first true every id gets one scan; otherwise only the first does.
	 */
	void sendProbeRequest(WifiManager wifiManager, List<Integer> netIds,
			boolean first) throws Exception {
		for (int netId : netIds) {
			while (true) {
				if (!property.scanning) {
					// Only the first scan of a run skips the one-second pause; startP resets
					// isFirst.
					if (!isFirst)
						Thread.sleep(1000);
					if (isFirst)
						isFirst = false;
					if(!this.isWorking) return;
					if(property.errorId > 0) throw new OneShotException(property.errorId);
					if (wifiManager.isWifiEnabled())
						wifiManager.disableNetwork(netId);
					Thread.sleep(100);
					if (wifiManager.isWifiEnabled())
						wifiManager.enableNetwork(netId, false);
					Thread.sleep(100);
					System.out.println("SCAN start");
					property.scanning = true;
					wifiManager.startScan();
					if (!first) {
						return;
					}
					break;
				} else {
					Thread.sleep(10);
					if(!this.isWorking) return;
					if(property.errorId > 0) throw new OneShotException(property.errorId);
				}
			}
		}
	}

	class StopThread implements Runnable {
		@Override
		public void run() {
			try {
				clearNetList();	
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	class StartThread implements Runnable {
		@Override
		public void run() {
			try {
				context.registerReceiver(mReceiver, mIntentFilter);
				while (isWorking) {
					if (!sendData(passWord,type)) return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Cleanup runs through the handler, on the looper of the thread that built this
				// object. Both flags are reset so a later start does not wait on a scan or fail on
				// an old error.
				handler.post(new StopThread());
				try {
					context.unregisterReceiver(mReceiver);
				} catch (Exception e) {
					e.printStackTrace();
				}
				property.errorId = 0;
				property.scanning = false;
			}
		}

		WifiManager wifiManager = null;
		public void setWifiManager(WifiManager wifiManager) {
			this.wifiManager = wifiManager;
		}

		String passWord = null;
		byte type = 1;

		public void setPassWord(String passWord) {
			this.passWord = passWord;
		}
		
		public void setType(byte type) {
			this.type = type;
		}
	}
	
	/**
	 * A second start is ignored while one is running.
	 */
	void startP(WifiManager wifiManager, String ssid, String passWord, byte type) {
		if (this.isWorking)
			return;
		param_ssid = ssid;
		this.isWorking = true;
		isFirst = true;
		StartThread t = new StartThread();
		t.setPassWord(passWord);
		t.setType(type);
		t.setWifiManager(wifiManager);
		new Thread(t).start();
	}
	
	void startP(WifiManager wifiManager, String passWord) {
		this.startP(wifiManager, null, passWord, (byte)1);
	}

	/**
	 * A false result or any exception calls stopConfig, which ends the StartThread loop.
	 * OneShotException is still passed up.
	 */
	private boolean sendData(String data, byte type) {
		boolean ret = true;
		this.isWorking = true;
		this.property.errorId = 0;
		try {
			ret = this.startConfigInner(data, type);
			if (ret == true)
				return true;	
		} catch(OneShotException one)
		{
			ret = false;
			throw one;
		}catch (Exception e) {
			ret = false;
		} finally {
			if (ret == false)  this.stopConfig();
		}
		return false;
	}

	@Override
	public boolean sendData(String data) {
		this.startP((WifiManager) context.getSystemService(Context.WIFI_SERVICE), null, data, (byte)8);
		return true;
	}

	public ConfigProperty getProperty() {
		return this.property;
	}
}
