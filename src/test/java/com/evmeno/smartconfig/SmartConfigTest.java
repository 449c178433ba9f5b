package com.evmeno.smartconfig;

import static android.os.Looper.getMainLooper;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class SmartConfigTest {
	private static final String BSSID = "aa:bb:cc:dd:ee:01";

	private final Application app = RuntimeEnvironment.getApplication();
	private final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
	private final SmartConfigFactory factory = new SmartConfigFactory();
	private int office;
	private int scans = 0;
	/** The saved networks that a run leaves in place. */
	private final List<String> kept = new ArrayList<String>(Arrays.asList("\"HomeNet\"", "\"Office\""));

	@Before
	public void setUp() {
		save("\"HomeNet\"");
		office = save("\"Office\"");
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				++scans;
			}
		}, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		connect("HomeNet", BSSID, 2437);
	}

	private int save(String ssid) {
		WifiConfiguration conf = new WifiConfiguration();
		conf.SSID = ssid;
		return wifi.addNetwork(conf);
	}

	private void connect(String ssid, String bssid, int frequency, ScanResult... others) {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf(info).setBSSID(bssid);
		shadowOf(wifi).setConnectionInfo(info);
		List<ScanResult> results = new ArrayList<ScanResult>(Arrays.asList(others));
		results.add(0, ShadowScanResult.newInstance(ssid, bssid, "", -50, frequency));
		shadowOf(wifi).setScanResults(results);
	}

	private List<String> saved() {
		List<String> ssids = new ArrayList<String>();
		for (WifiConfiguration conf : wifi.getConfiguredNetworks())
			ssids.add(conf.SSID);
		ssids.sort(null);
		return ssids;
	}

	/** The frames this run added, unquoted, in frame order. */
	private List<String> frames() {
		List<String> frames = new ArrayList<String>();
		for (String ssid : saved())
			if (!kept.contains(ssid))
				frames.add(ssid.substring(1, ssid.length() - 1));
		frames.sort(Comparator.comparing(f -> f.charAt(0)));
		return frames;
	}

	/** Reads the stream back by the layout in PackManager's comment. */
	private byte[] decode() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		List<String> frames = frames();
		for (String frame : frames) {
			assertEquals(0x40 | frames.size(), frame.charAt(1));
			String data = frame.substring(5, 5 + (frame.charAt(4) & 0x3F));
			for (int i = 0; i < data.length(); i += 2)
				out.write((data.charAt(i) & 0x0F) << 4 | (data.charAt(i + 1) & 0x0F));
		}
		return out.toByteArray();
	}

	/** The stream of "pw", 0x01, the bytes of BSSID aa:bb:cc:dd:ee:last, 0x02, SSID, 0x04. */
	private static byte[] withBssid(int last, String ssid) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes("pw\u0001".getBytes(UTF_8));
		out.writeBytes(new byte[] { (byte) 0xaa, (byte) 0xbb, (byte) 0xcc, (byte) 0xdd, (byte) 0xee, (byte) last });
		out.writeBytes(("\u0002" + ssid + "\u0004").getBytes(UTF_8));
		return out.toByteArray();
	}

	private boolean registered() {
		return shadowOf(app).hasReceiverForIntent(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
	}

	/** Runs the main looper, where broadcasts and the cleanup land, until done holds. */
	private void waitFor(BooleanSupplier done, boolean idle) throws InterruptedException {
		for (int i = 0; i < 1000 && !done.getAsBoolean(); ++i) {
			if (idle)
				shadowOf(getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(done.getAsBoolean());
		shadowOf(getMainLooper()).idle();
	}

	private ISmartConfig start(String password, int scanCount) throws InterruptedException {
		ISmartConfig config = factory.createSmartConfig(ConfigType.UDP, app);
		assertTrue(config.startConfig(password));
		waitFor(() -> scans >= scanCount, true);
		return config;
	}

	/** Starts a run that a refusal ends at once, and waits for its end. */
	private void refused(ISmartConfig config) throws InterruptedException {
		config.startConfig("pw");
		waitFor(() -> !shadowOf(getMainLooper()).isIdle() && !registered(), false);
		assertEquals(kept, saved());
	}

	private void waitForEnd() throws InterruptedException {
		waitFor(() -> !registered(), true);
		kept.sort(null);
		assertEquals(kept, saved());
		assertTrue(shadowOf(wifi).isNetworkEnabled(office));
	}

	@Test(timeout = 60000)
	public void startSendsFramesUntilStopped() throws InterruptedException {
		// Two frames: the second is scanned after the first scan's broadcast, the third scan repeats.
		// The time limit catches a start that waits on the caller's thread for scans.
		ISmartConfig config = start("secret123", 3);
		assertArrayEquals("secret123\u0001HomeNet\u0004".getBytes(UTF_8), decode());
		assertFalse(shadowOf(wifi).isNetworkEnabled(office));

		config.stopConfig();
		waitForEnd();
	}

	@Test
	public void sendDataEndsWithMarker8() throws InterruptedException {
		ISmartConfig config = factory.createSmartConfig(ConfigType.UDP, app);
		config.sendData("hello");
		waitFor(() -> scans >= 1, true);
		assertArrayEquals("hello\u0008".getBytes(UTF_8), decode());
		config.stopConfig();
		waitForEnd();
	}

	@Test
	public void nonAsciiSsidAddsBssid() throws InterruptedException {
		connect("Café", BSSID, 2437);
		ISmartConfig config = start("pw", 1);
		assertArrayEquals(withBssid(0x01, "Café"), decode());
		config.stopConfig();
		waitForEnd();
	}

	@Test
	public void factoryGivesOneShotConfigOnlyForUdp() {
		assertNotNull(factory.createOneShotConfig(ConfigType.UDP));
		assertNull(factory.createOneShotConfig(null));
		assertNull(factory.createSmartConfig(null, app));
		assertEquals("1.0.10", factory.getVersion());
	}

	@Test
	public void refusalsAddNothing() throws InterruptedException {
		connect("HomeNet", null, 2437);
		refused(factory.createSmartConfig(ConfigType.UDP, app));

		connect("HomeNet", BSSID, 5180);
		refused(factory.createSmartConfig(ConfigType.UDP, app));
	}

	@Test
	public void wifiOffEndsRunAndLaterStartBeginsAnew() throws InterruptedException {
		wifi.setWifiEnabled(false);
		shadowOf(getMainLooper()).idle();
		ISmartConfig config = factory.createSmartConfig(ConfigType.UDP, app);
		refused(config);

		wifi.setWifiEnabled(true);
		config.startConfig("pw");
		waitFor(() -> scans >= 1, true);
		config.stopConfig();
		waitForEnd();
	}

	@Test
	public void fiveGhzUsesTwoFourGhzEntryOfSameSsid() throws InterruptedException {
		connect("Café", BSSID, 5180, ShadowScanResult.newInstance("Café", "aa:bb:cc:dd:ee:02", "", -60, 2412));
		ISmartConfig config = start("pw", 1);
		assertArrayEquals(withBssid(0x02, "Café"), decode());
		assertEquals(0x40 | 1, frames().get(0).charAt(2));
		config.stopConfig();
		waitForEnd();
	}

	@Test
	public void lostConnectionOrWifiDisabledEndsRun() throws InterruptedException {
		NetworkInfo lost = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED);
		Intent[] events = {
				new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, lost),
				new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE,
						WifiManager.WIFI_STATE_DISABLED) };
		for (Intent event : events) {
			scans = 0;
			start("pw", 1);
			app.sendBroadcast(event);
			waitForEnd();
		}
	}

	@Test
	public void leftoversAreSweptAtStartAndOnWifiEnabled() throws InterruptedException {
		String leftover = new PackManager(new ConfigProperty())
				.preparePacks(Arrays.asList("old".getBytes(UTF_8), new byte[] { 0x01 })).get(0);
		int crc = leftover.length() - 2;
		String badCrc = leftover.substring(0, crc) + (leftover.charAt(crc) == 'A' ? 'B' : 'A') + leftover.substring(crc + 1);
		kept.add("\"" + badCrc + "\"");
		save("\"" + badCrc + "\"");
		save("\"" + leftover + "\"");
		ISmartConfig config = start("pw", 1);
		assertFalse(saved().contains("\"" + leftover + "\""));

		save("\"" + leftover + "\"");
		app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE,
				WifiManager.WIFI_STATE_ENABLED));
		shadowOf(getMainLooper()).idle();
		assertFalse(saved().contains("\"" + leftover + "\""));
		config.stopConfig();
		waitForEnd();
	}
}
