/*
 * Tracks whether the device is in a sponsored hotzone. It sends the server the current Wi-Fi MAC,
 * the nearby access points that pass a downloaded Bloom filter, and the beacons in range, then
 * turns the answer into a Status pushed to StatusListener observers. The constructor downloads the
 * filter, and that download triggers the first reload. Network changes, catalog changes, the
 * server's call interval, beacon changes and subscribe all schedule reloads through handler
 * message 1, which reloads only while someone is subscribed. The first subscriber binds the beacon
 * scanner and the last unsubscribe unbinds it.
 */
package com.evsanor.pressreader.android.core.hotzone;

import android.database.Observable;
import android.net.wifi.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.sax.EndTextElementListener;
import android.sax.StartElementListener;
import android.text.TextUtils;

import com.evsanor.pressreader.android.PressReaderApp;
import com.evsanor.pressreader.android.core.AlertDialogs;
import com.evsanor.pressreader.android.core.HttpRequestHelper;
import com.evsanor.pressreader.android.core.Holder;
import com.evsanor.pressreader.android.core.LocalResourceChecker;
import com.evsanor.pressreader.android.core.NetworkMonitor;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceCatalogs;
import com.evsanor.pressreader.android.core.ServiceRegistry;
import com.evsanor.pressreader.android.core.Tasks;
import com.evsanor.pressreader.android.core.hotzone.bloom.BloomFilter;
import com.evsanor.pressreader.android.core.hotzone.bloom.Decoder;
import com.evsanor.pressreader.android.core.util.StringUtils;

import java.io.InvalidObjectException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.CRC32;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.Region;
import org.xml.sax.Attributes;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public final class HotzoneController implements BeaconScanner.BeaconListener {

	public static enum Status {
		NotAvailable,
		Active,
		Disabled,
		Busy
	}
	
	private BeaconScanner beaconScanner;
	
	/**
	 * The network id seen at the last reload. subscribe compares it with the current one to decide
	 * whether the cached status is stale.
	 */
	volatile String networkId;	
	/**
	 * Set true when the status changed while nobody was subscribed. The next subscriber receives
	 * it as noListeners, and then it is reset.
	 */
	volatile boolean noObservers;
	final StatusObservable observers = new StatusObservable();	
	public volatile String currentCountry;
	/**
	 * Starts as NotAvailable and is replaced only when a reload's answer differs.
	 */
	public volatile Status status = Status.NotAvailable;
	/**
	 * Keeps its old value when the attribute is missing or not a number.
	 */
	volatile long radiantExpiration;
	volatile long lastUpdateTime;
	/**
	 * The server's call-interval in milliseconds. It is 0 until the first answer, so subscribe
	 * treats any elapsed time as stale.
	 */
	volatile int callIntervalMs;
	/**
	 * Lets only one reload task be queued at a time. It is cleared at the end of the task.
	 */
	volatile boolean reloading;

	/**
	 * Stays null until the download succeeds. While it is null, no access point addresses are
	 * sent.
	 */
	BloomFilter bloomFilter;

	/**
	 * Shared between beacon callbacks and the reload task, so both lock on this object.
	 */
	RangeTracker beaconRange = new RangeTracker();
	
	/**
	 * Runs on the main looper. Each sender removes pending message 1 before posting it again, so a
	 * burst of triggers becomes a single reload.
	 */
	final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 1 is the reload request
			case 1:
				// Scheduled reloads are dropped once there are no observers, which stops the
				// polling cycle.
				if (!observers.isIdle()) {
					reload();
				}
				break;
			default:
				break;
			}

			super.handleMessage(msg);
		}
	};

	/**
	 * Debounces catalog changes: three changes within 100 ms give one reload 250 ms after the last
	 * one.
	 */
	private final ServiceCatalogs.ServiceChangeListener networkChangeListener = new ServiceCatalogs.ServiceChangeListener() {
		@Override
		public void onServicesChanged() {
			if (!observers.isIdle()) {
				handler.removeMessages(1);
				handler.sendEmptyMessageDelayed(1, 250L);
			}
		}
	};

	public HotzoneController() {
		PressReaderApp.App.getServiceCatalogs().addListener(networkChangeListener);

		NetworkMonitor.addListener(new NetworkMonitor.NetworkConnectionListener() {

			@Override
			public void onConnectionChanged(boolean isConnected) {
				if (!observers.isIdle()) {
					handler.removeMessages(1);
					handler.sendEmptyMessageDelayed(1, 250L);
				}
			}
		});

		// The filter is fetched only when the config is not restricted. Otherwise bloomFilter
		// stays null.
		if (!PressReaderApp.App.getConfig().isRestricted()) {
			rx.Observable<BloomFilter> filter = rx.Observable.create(new rx.Observable.OnSubscribe<BloomFilter>() {

				@Override
				public void call(final Subscriber<? super BloomFilter> subscriber) {
					final HttpRequestHelper request = new HttpRequestHelper("get-bloom-filter");
					request.reportErrors = false;
					request.rootElement.getChild("bf").setEndTextElementListener(new EndTextElementListener() {

						@Override
						public void end(String body) {
							try {
								byte[] bloomData = Decoder.decode(body);
								ByteBuffer buff = ByteBuffer.wrap(bloomData);
								buff.order(ByteOrder.BIG_ENDIAN);

								// The big-endian header is a short checksum, a short multiplier
								// and an int count, 8 bytes in all. The rest of the bytes is the
								// payload.
								short checkSum1 = buff.getShort();
								short multiplier = buff.getShort();
								int count = buff.getInt();

								byte[] data = Arrays.copyOfRange(bloomData, buff.position(), bloomData.length);
								// The folded CRC32 of the payload must match the header checksum
								CRC32 crc = new CRC32();
								crc.update(data);
								long crc32 = crc.getValue();
								// Folds the 32-bit CRC into 16 bits by XOR-ing its high half into
								// its low half. For crc 0x12345678, 0x5678 ^ 0x1234 gives 0x444C.
								short checkSum2 = (short)(crc32 ^ ((crc32 >> 16) & 0xFFFF));
								if (checkSum2 != checkSum1) {
									throw new InvalidObjectException("Bad checksum");
								}

								// The third argument is 1.0 / multiplier, so a multiplier of 100
								// gives 0.01. Because this is double division, a multiplier of 0
								// gives Infinity instead of throwing.
								subscriber.onNext(new BloomFilter(data, count, 1.0 / multiplier));
							} catch (InvalidObjectException e) {
								subscriber.onError(e);
							}
						}
					});

					try {
						request.execute(ServiceRegistry.getDefaultService());
					} catch (Exception e) {
						subscriber.onError(e);
					}
					subscriber.onCompleted();
				}
			}).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());

			filter.subscribe(new Subscriber<BloomFilter>() {

				@Override
				public void onNext(BloomFilter loadedFilter) {
					// Storing the filter and then reloading lets the first request include
					// matching access points. On error the filter stays null.
					bloomFilter = loadedFilter;
					reload();
				}

				@Override
				public void onCompleted() {
					unsubscribe();
				}

				@Override
				public void onError(Throwable e) {
					e.printStackTrace();
				}
			});
		}
		
		// The scanner is built only when beacons are supported. Every later use checks it for
		// null.
		if (BeaconScanner.isSupported()) {
			beaconScanner = new BeaconScanner(PressReaderApp.App);
		}
	}

	/**
	 * Returns at once if a reload is already running or the config is restricted. The work runs on
	 * the app task queue.
	 */
	public final void reload() {
		if (!reloading && !PressReaderApp.App.getConfig().isRestricted()) {
			reloading = true;
			PressReaderApp.App.getTaskQueue().execute(new Tasks.NamedTask("HotzoneController RELOAD") {
			
				// Strips the colons and reads the rest as hex: "00:1A:2B:3C:4D:5E" gives
				// 112394521950. Empty, null or unparsable text gives 0.
				private BigInteger parseMac(String s) {
					if (!TextUtils.isEmpty(s)) {
						try {
							return new BigInteger(s.replace(":", ""), 16);
						} catch (Throwable e) {
							e.printStackTrace();
						}
					}

					return new BigInteger("0");
				}
				
				@Override
				public void run() {
					// Defaults to NotAvailable, so an answer without account-status, or a failed
					// request, yields NotAvailable.
					final Holder<Status> holder = new Holder<Status>(Status.NotAvailable);
	
					PressReaderApp.App.getServiceCatalogs();
					final Service service = ServiceRegistry.getCurrent();
					HttpRequestHelper hotspotStatus = null;

					// Both values are recorded before the request, so subscribe's staleness check
					// counts from when the reload began.
					networkId = NetworkMonitor.getNetworkId();
					lastUpdateTime = System.currentTimeMillis();
					
					StringBuilder parameters = new StringBuilder();
					final String mac = NetworkMonitor.getMacAddress();
					parameters.append("<CurrentMACAddress>").append(parseMac(mac)).append("</CurrentMACAddress>");
					
					StringBuilder macAddresses = new StringBuilder();
					for (ScanResult connection : NetworkMonitor.getScanResults()) {
						BigInteger address = parseMac(connection.BSSID);
						
						// Each address is tested as the bytes of its decimal text, e.g.
						// "112394521950", not in its colon form.
						boolean contains = bloomFilter != null && bloomFilter.mightContain(String.valueOf(address).getBytes());

						if (contains) {
							if (macAddresses.length() != 0) {
								macAddresses.append(",");
							}
							macAddresses.append(address);
						}
					}
					
					if (macAddresses.length() != 0) {
						parameters.append("<HotSpotMACAddresses>").append(macAddresses).append("</HotSpotMACAddresses>");
					}
					
					// Holding the lock keeps the beacon list from being replaced during the loop.
					synchronized (beaconRange) {
						for (Beacon beacon : beaconRange.beacons) {
							// Each beacon becomes one self-closing element holding its three ids
							// and its Bluetooth MAC in decimal.
							parameters.append(String.format("<Beacon uid=\"%s\" major=\"%s\" minor=\"%s\" mac=\"%s\" />", beacon.getId1(), beacon.getId2(), beacon.getId3(), parseMac(beacon.getBluetoothAddress())));
						}
					}
					
					hotspotStatus = new HttpRequestHelper("get-hotspot-status").withParameters(service, parameters.toString());
				
					hotspotStatus.rootElement.getChild("account-status").setStartElementListener(new StartElementListener() {
						
						@Override
						public void start(Attributes attributes) {
							// Codes 2 and 3 both map to Busy. A code outside 0 to 4 leaves the
							// holder unchanged.
							switch (Integer.parseInt(attributes.getValue("sponsorship"))) {
							case 0:
								holder.value = Status.NotAvailable;
								break;
							case 1:
								holder.value = Status.Active;
								break;
							case 2:
								holder.value = Status.Busy;
								break;
							case 3:
								holder.value = Status.Busy;
								break;
							case 4:
								holder.value = Status.Disabled;
								break;
							}
							
							currentCountry = attributes.getValue("current-country");
							try {
								radiantExpiration = Long.parseLong(attributes.getValue("radiant-expiration"));
							} catch (Exception ignored) {}
						}
					});
					
					hotspotStatus.rootElement.getChild("call-interval").setEndTextElementListener(new EndTextElementListener() {
						
						@Override
						public void end(String body) {
							// The value is in seconds: "300" schedules the next reload in 300000
							// ms and replaces any pending one.
							callIntervalMs = Integer.valueOf(body) * 1000;
							handler.removeMessages(1);
							handler.sendEmptyMessageDelayed(1, callIntervalMs);
						}
					});

					try {
						hotspotStatus.execute(service);
					} catch (Exception e) {
						e.printStackTrace();
						// A failed request brings no call-interval, so the next reload is asked for
						// after the last one the server gave.
						if (callIntervalMs > 0) {
							handler.removeMessages(1);
							handler.sendEmptyMessageDelayed(1, callIntervalMs);
						}
					}
					
					// Only a change notifies observers, so identical answers in a row are silent.
					final boolean changed = status != holder.value;
					
					if (changed) {
						LocalResourceChecker.check();
						
						status = holder.value;
						// Records whether the change happened with nobody listening, for the next
						// subscriber.
						noObservers = observers.isIdle();
						observers.notifyStatus(status);
						
						String errorMessage = "";
						if (!TextUtils.isEmpty(errorMessage) && observers.isIdle()) {
							PressReaderApp.App.bringToFront();
							AlertDialogs.show(PressReaderApp.App, null, "", errorMessage);
						}
					}
					
					// Cleared last so the next reload can start.
					reloading = false;
				}
			});
		}
	}
	
	/**
	 * The first observer re-adds the catalog listener and binds the scanner. Android's Observable
	 * throws IllegalStateException for a listener registered twice, and that exception is ignored
	 * here.
	 */
	public final void subscribe(StatusListener listener) {
		if (!PressReaderApp.App.getConfig().isRestricted()) {
			try {				
				if (observers.isIdle()) {
					PressReaderApp.App.getServiceCatalogs().addListener(networkChangeListener);

					if (beaconScanner != null) {
						beaconScanner.listener = this;
						beaconScanner.beaconManager.bind(beaconScanner);
					}
				}
				
				observers.registerObserver(listener);

				boolean updateNeeded = false;

				// A reload is needed when the network changed or the last update is older than the
				// interval. With a 60000 ms interval and a last update 90 s ago, a reload runs in
				// 250 ms, and the new listener hears from it only if the status changes.
				updateNeeded |= !StringUtils.isEqualOrBothEmpty(networkId, NetworkMonitor.getNetworkId());
				updateNeeded |= System.currentTimeMillis() - lastUpdateTime > callIntervalMs;
				
				if (!updateNeeded) {
					listener.onStatusChanged(status, noObservers);
					noObservers = false;
				} else {
					handler.removeMessages(1);
					handler.sendEmptyMessageDelayed(1, 250L);
				}
			} catch (IllegalStateException ignored) {}
		}
	}

	/**
	 * Unregistering an unknown listener throws IllegalStateException, which is ignored. After the
	 * last observer leaves, the catalog listener is removed and the scanner is unbound.
	 */
	public final void unsubscribe(StatusListener listener) {
		try {
			observers.unregisterObserver(listener);

			if (observers.isIdle()) {
				PressReaderApp.App.getServiceCatalogs().removeListener(networkChangeListener);

				if (beaconScanner != null) {
					beaconScanner.listener = null;
					beaconScanner.beaconManager.unbind(beaconScanner);
				}
			}
		} catch (IllegalStateException ignored) {}
	}
	
	/**
	 * Makes a blocking request on the caller's thread. It returns null on any exception, and
	 * fields stay 0 or null when their element is absent.
	 */
	public final HotzoneInfo fetchHotzoneInfo(Service service) {
		final HotzoneInfo info = new HotzoneInfo();
		HttpRequestHelper httpRequest = new HttpRequestHelper("get-hotzone-info");
		httpRequest.rootElement.getChild("sponsorship").setEndTextElementListener(new EndTextElementListener() {

			@Override
			public void end(String body) {
				info.sponsorship = Integer.valueOf(body);
			}
		});
		httpRequest.rootElement.getChild("hotzone-logo").setEndTextElementListener(new EndTextElementListener() {

			@Override
			public void end(String body) {
				info.hotzoneLogo = body;
			}
		});

		try {
			httpRequest.execute(service);
		} catch (Exception e) {
			return null;
		}

		return info;
	}
	
	/**
	 * A reload is requested only when the set of beacon ids or the region changes.
	 */
	@Override
	public void onBeaconsInRange(List<Beacon> beacons, Region region) {
		boolean updateNeeded = false;
		synchronized (beaconRange) {
			updateNeeded = beaconRange.updateBeacons(beacons, region);
		}
		
		if (updateNeeded) {
			reload();
		}
	}

	private final class StatusObservable extends Observable<StatusListener> {

		/**
		 * Every observer gets noListeners as true. An exception in one observer is printed and the
		 * others are still notified.
		 */
		public void notifyStatus(Status status) {
			synchronized (mObservers) {
				for (StatusListener observer : mObservers) {
					try {
						observer.onStatusChanged(status, true);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

		public boolean isIdle() {
			return mObservers.isEmpty();
		}
	}

	private final class RangeTracker {
		
		Region region;
		List<Beacon> beacons = new ArrayList<Beacon>();
		
		private String lastSignature = "";
		
		/**
		 * The signature is each beacon's "id1 id2 id3" plus the region id, sorted and joined.
		 * Order and signal strength do not affect it, so [A,B] and [B,A] are equal. The first call
		 * always reports a change, because lastSignature starts empty and the region entry keeps
		 * the signature non-empty.
		 */
		public boolean updateBeacons(List<Beacon> beacons, Region region) {
			this.beacons = beacons;
			this.region = region;
			
			boolean beaconsChanged = false;
			
			List<String> signatures = new ArrayList<String>();
			for (Beacon beacon : beacons) {
				signatures.add(beacon.getId1() + " " + beacon.getId2() + " " + beacon.getId3());
			}
			signatures.add(region == null ? "null region" : region.getUniqueId());
			
			Collections.sort(signatures);

			String signature = TextUtils.join(",", signatures);
			try {
				beaconsChanged = !signature.equals(lastSignature);
			} finally {
				lastSignature = signature;
			}

			return beaconsChanged;
		}
		
	}

	
	public interface StatusListener {
		void onStatusChanged(Status status, boolean noListeners);
	}
}
