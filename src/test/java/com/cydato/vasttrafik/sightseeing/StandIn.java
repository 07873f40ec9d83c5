/*
 * Starts the departure and price server as a separate Java process on a free loopback port, and
 * points the vtapi.url and prices.url system properties at it until stop puts the old values back.
 * Also reads private fields by reflection and builds gps locations whose times always increase.
 */
package com.cydato.vasttrafik.sightseeing;

import android.location.Location;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Test helpers: the stand-in departure board and price server on a free loopback port, and position
 * fixes.
 */
class StandIn {
	/**
	 * Shared by every location built here; each one is 1000 ms later than the last, so time
	 * comparisons always see it as newer.
	 */
	private static long sTime = 1000000;

	private final Process mProcess;
	/**
	 * Read before the constructor overwrites it, so stop can put it back.
	 */
	private final String mVtApi = System.getProperty("vtapi.url");
	private final String mPrices = System.getProperty("prices.url");

	StandIn() throws Exception {
		int port;
		// Port 0 lets the system pick a free port; the socket is closed at once so the child
		// process can bind that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		mProcess = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"stubs/standin/VtStandIn.java", Integer.toString(port)).inheritIO().start();
		// Tries to connect up to 100 times at 100 ms intervals, about ten seconds; if the server
		// never answers, construction still goes on without an error.
		for (int i = 0; i < 100; i++) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				break;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
		System.setProperty("vtapi.url", "http://127.0.0.1:" + port + "/bin/rest.exe/v1/");
		System.setProperty("prices.url", "http://127.0.0.1:" + port + "/");
	}

	/**
	 * Puts back the URLs seen at construction, then ends the server process.
	 */
	void stop() {
		System.setProperty("vtapi.url", mVtApi);
		System.setProperty("prices.url", mPrices);
		mProcess.destroy();
	}

	/** A private field of the code under test. */
	@SuppressWarnings("unchecked")
	static <T> T field(Object owner, String name) throws Exception {
		Class<?> type = owner.getClass();
		// Walks up the superclasses until one declares the name, so fields inherited from a base
		// class are found as well.
		while (!java.util.Arrays.stream(type.getDeclaredFields()).anyMatch(f -> f.getName().equals(name))) {
			type = type.getSuperclass();
		}
		java.lang.reflect.Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return (T) field.get(owner);
	}

	static Location fix(Location at) {
		return fix(at.getLatitude(), at.getLongitude());
	}

	static Location fix(double lat, double lon) {
		Location location = new Location("gps");
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setAccuracy(10);
		// The shared clock is advanced before use, so the first location carries 1001000 ms.
		location.setTime(sTime += 1000);
		// Elapsed time is read from SystemClock when the location is made.
		location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
		return location;
	}
}
