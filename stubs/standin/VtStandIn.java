// Stand-in for the operator's departure board and price services, which cannot be had here. It runs on its
// own on a loopback port: java stubs/standin/VtStandIn.java [port] (from the project's root; 8089 by default).
//   GET .../departureBoard?id=<vtid>&...  the next two departures of every line that the app's data stops at
//                                         that stop, from the current time in Europe/Stockholm and the line's
//                                         interval in timetable.properties, in the XML that VtApi reads.
//   GET .../GetSMSCodes?identifier=...    its own price list, in the form of src/main/assets/prices.xml.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VtStandIn {
	private static final String RAW = "src/main/res/raw/";
	private static final ZoneId ZONE = ZoneId.of("Europe/Stockholm");

	private final Map<String, TreeSet<Integer>> mLinesAtStop = new TreeMap<>();
	private final Map<String, String> mStopName = new TreeMap<>();
	private final Map<Integer, String> mDestination = new TreeMap<>();
	private final Properties mTimetable = new Properties();

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
		VtStandIn standIn = new VtStandIn();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", standIn::handle);
		server.start();
		System.out.println("VtStandIn listening on http://127.0.0.1:" + port + "/");
	}

	VtStandIn() throws IOException {
		try (InputStreamReader in = new InputStreamReader(new FileInputStream("stubs/standin/timetable.properties"), StandardCharsets.UTF_8)) {
			mTimetable.load(in);
		}
		String stations = Files.readString(Paths.get(RAW + "stations.json"));
		Map<Integer, String> vtid = new TreeMap<>();
		Matcher m = Pattern.compile("\"id\": (\\d+),\\s*\"name\": \"([^\"]*)\",\\s*\"vtid\": \"(\\d+)\"").matcher(stations);
		while (m.find()) {
			vtid.put(Integer.parseInt(m.group(1)), m.group(3));
			mStopName.put(m.group(3), m.group(2));
		}
		// A line stops at every station of every leg that it runs.
		m = Pattern.compile("\"stations\": \"\\[([\\d,]+)\\]\",\\s*\"tram\": \"\\[([\\d,]+)\\]\"").matcher(stations);
		while (m.find()) {
			for (String station : m.group(1).split(",")) {
				TreeSet<Integer> lines = mLinesAtStop.computeIfAbsent(vtid.get(Integer.parseInt(station)), k -> new TreeSet<>());
				for (String line : m.group(2).split(",")) {
					lines.add(Integer.parseInt(line));
				}
			}
		}
		m = Pattern.compile("\"number\": \"(\\d+)\",\\s*\"destination\": \"([^\"]*)\"")
				.matcher(Files.readString(Paths.get(RAW + "traminfo.json")));
		while (m.find()) {
			mDestination.put(Integer.parseInt(m.group(1)), m.group(2));
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getQuery();
		String body = null;
		if (path.endsWith("/departureBoard")) {
			Matcher id = Pattern.compile("(?:^|&)id=(\\d+)").matcher(query == null ? "" : query);
			if (id.find() && mLinesAtStop.containsKey(id.group(1))) {
				// Departures are always counted from the current Stockholm time, and date, time
				// and every query parameter other than id are ignored, whereas the operator's
				// departureBoard answers for the date and time it is asked.
				body = departureBoard(id.group(1), ZonedDateTime.now(ZONE));
			}
		} else if (path.endsWith("/GetSMSCodes")) {
			body = prices();
		}
		byte[] bytes = (body == null ? "not found" : body).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", body == null ? "text/plain" : "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/**
	 * A line leaves at the minutes of the day that are its first minute plus a whole number of intervals.
	 */
	String departureBoard(String stopId, ZonedDateTime now) {
		int minute = now.getHour() * 60 + now.getMinute();
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<DepartureBoard servertime=\"")
				.append(clock(minute)).append("\" serverdate=\"").append(now.toLocalDate()).append("\">\n");
		// Each line appears in one direction only, towards its destination in traminfo.json,
		// whereas the operator's board lists trams running both ways through a stop.
		for (int line : mLinesAtStop.get(stopId)) {
			String[] entry = mTimetable.getProperty(Integer.toString(line)).split(",");
			int first = Integer.parseInt(entry[0]);
			int interval = Integer.parseInt(entry[1]);
			int next = minute + Math.floorMod(first - minute, interval);
			for (int departure = next; departure < next + 2 * interval; departure += interval) {
				// rtTime always equals time, so no tram ever runs late here, unlike the operator's
				// real-time times.
				xml.append("<Departure name=\"Spårvagn ").append(line).append("\" sname=\"").append(line)
						.append("\" type=\"TRAM\" stop=\"").append(mStopName.get(stopId))
						.append("\" time=\"").append(clock(departure)).append("\" rtTime=\"").append(clock(departure))
						.append("\" track=\"").append(entry[2]).append("\" direction=\"").append(mDestination.get(line))
						.append("\"/>\n");
			}
		}
		return xml.append("</DepartureBoard>\n").toString();
	}

	/**
	 * The price list as escaped XML inside the root element.
	 */
	String prices() {
		StringBuilder list = new StringBuilder("&lt;smscodes&gt;");
		for (String code : new String[] { "GV", "GS", "G1D", "G3D" }) {
			list.append("&lt;item code=\"").append(code).append("\" price=\"")
					.append(mTimetable.getProperty("price." + code)).append("\" /&gt;");
		}
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<string xmlns=\"http://vasttrafik.se/\">" + list
				+ "&lt;/smscodes&gt;</string>\n";
	}

	private static String clock(int minuteOfDay) {
		int m = Math.floorMod(minuteOfDay, 24 * 60);
		return String.format("%02d:%02d", m / 60, m % 60);
	}
}
