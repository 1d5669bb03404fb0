// Stand-in for the fleet's mobile API server (which can't be had here): a small HTTPS server on
// this machine that answers the app's POSTs to /GPS/mobileapi.aspx from state held in memory,
// loaded from mobileapi-data.txt. JDK only; run as one file:
//   java stubs/server/MobileApiStub.java [port] [keystore.p12] [host] [data file]
// It prints one line per request it handled.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Answers each POST by parsing its form or multipart body and then dispatching on the action
 * field, one request at a time under the instance's lock. Setup looks a phone up by its set-up
 * code. Every other action must match a phone by both phoneid and mabcode, and any action past
 * position, message and isDriverBiddingEnabled also needs that phone's driverbidding to be true.
 * Bid session end times count from the stub's own start, and declines and acceptances change its
 * in-memory state for the rest of the run. Each handled request adds one line to history and to
 * standard output.
 */
public class MobileApiStub {
    static final String[] PHONE_KEYS = {"setupcode", "phoneid", "mabcode", "devicename", "smpl", "vlv", "driverbidding"};
    static final String[] LOAD_KEYS = {"MABCode", "ProNumUK", "ProNum", "BidSessionID", "BidSessionStatus", "AwardedTo",
            "EndMinutes", "FromCityStr", "FromState", "ToCityStr", "ToState", "TotalMiles", "TotalHours",
            "OriginalPieces", "OriginalPiecesUoM", "OriginalWeight", "OriginalWeightUoMStr", "OriginalLength",
            "OriginalWidth", "OriginalHeight", "OriginalDimsUoMStr", "Stackable", "CommType", "CommDescription",
            "TargetRate", "BidRateDescription", "BidRateType", "BidRateTypeStr"};
    /** The load keys that belong to its bid session, not to the order. */
    static final List<String> SESSION_KEYS = List.of("BidSessionID", "BidSessionStatus", "AwardedTo", "EndMinutes",
            "TargetRate", "BidRateDescription", "BidRateType", "BidRateTypeStr");

    final List<Map<String, String>> phones = new ArrayList<>();
    final List<Map<String, String>> loads = new ArrayList<>();
    final Set<String> declined = new HashSet<>();
    /** What each request stored or answered, in order (positions, messages, bids...). */
    final List<String> history = new ArrayList<>();
    final long start = System.currentTimeMillis();
    /** Every load ships tomorrow at 12:30 and is delivered a day later. */
    final long ship = LocalDate.now().plusDays(1).atTime(12, 30).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    final String webUrl;

    MobileApiStub(String dataFile, String webUrl) throws Exception {
        this.webUrl = webUrl;
        for (String line : Files.readAllLines(Paths.get(dataFile))) {
            String[] f = line.split("\\|", -1);
            if (f[0].equals("phone")) phones.add(record(PHONE_KEYS, f));
            else if (f[0].equals("load")) loads.add(record(LOAD_KEYS, f));
        }
    }

    static Map<String, String> record(String[] keys, String[] fields) {
        Map<String, String> r = new LinkedHashMap<>();
        for (int i = 0; i < keys.length; i++) r.put(keys[i], fields[i + 1].trim());
        return r;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 443;
        String keystore = args.length > 1 ? args[1] : "target/stub.p12";
        String host = args.length > 2 ? args[2] : "www.fleetlink.example";
        String data = args.length > 3 ? args[3] : "stubs/server/mobileapi-data.txt";
        MobileApiStub stub = new MobileApiStub(data, port == 443 ? host : host + ":" + port);

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/GPS/mobileapi.aspx", stub::handle);
        server.start();
        System.out.println("listening on https://" + stub.webUrl + "/GPS/mobileapi.aspx");
    }

    void handle(HttpExchange exchange) {
        try {
            String reply;
            synchronized (this) {
                reply = answer(exchange);
            }
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } catch (Exception e) {
            e.printStackTrace();
            exchange.close();
        }
    }

    String answer(HttpExchange exchange) throws Exception {
        if (!"POST".equals(exchange.getRequestMethod())) return log("-", "-", "not a POST", error("POST only"));
        Map<String, String> in = new LinkedHashMap<>();
        Map<String, Integer> files = new LinkedHashMap<>();
        readBody(exchange, in, files);
        String action = in.getOrDefault("action", "");

        if (action.equals("setup")) {
            Map<String, String> phone = find(phones, "setupcode", in.get("setupcode"));
            if (phone == null) return log(action, "-", "unknown code " + in.get("setupcode"), error("Unknown set-up code"));
            StringBuilder s = new StringBuilder("<sylectusmobile><setup>");
            for (String key : PHONE_KEYS) {
                if (!key.equals("setupcode")) s.append(tag(key, phone.get(key)));
            }
            s.append(tag("weburl", webUrl)).append("</setup></sylectusmobile>");
            return log(action, phone.get("phoneid"), "set up", s.toString());
        }

        Map<String, String> phone = find(phones, "phoneid", in.get("phoneid"));
        if (phone == null || !phone.get("mabcode").equals(in.get("mabcode"))) {
            return log(action, in.get("phoneid"), "unknown phone", error("UNAUTHORIZED"));
        }
        String id = phone.get("phoneid");
        boolean bidding = Boolean.parseBoolean(phone.get("driverbidding"));

        switch (action) {
            case "position":
                return log(action, id, "stored lat=" + in.get("lat") + " lng=" + in.get("lng") + " speed=" + in.get("speed")
                        + " timestamp=" + in.get("timestamp") + " resend=" + in.containsKey("resend"), success("Position stored"));
            case "message":
                return message(id, in, files);
            case "isDriverBiddingEnabled":
                return log(action, id, "bidding " + bidding, bidding ? "Driver Bidding Enabled" : "Driver Bidding Not Enabled");
        }
        if (!bidding) return log(action, id, "bidding off", "Driver Bidding Not Enabled");

        switch (action) {
            case "requestactiveorders": {
                StringBuilder awarded = new StringBuilder();
                StringBuilder active = new StringBuilder();
                for (Map<String, String> load : loads) {
                    if (!load.get("MABCode").equals(phone.get("mabcode"))) continue;
                    String status = load.get("BidSessionStatus");
                    if (status.equals("Awarded") && load.get("AwardedTo").equals(id)) awarded.append(session(load));
                    if (status.equals("Open") && secondsLeft(load) > 0 && !declined.contains(id + ":" + load.get("BidSessionID"))) {
                        active.append(session(load));
                    }
                }
                return log(action, id, "listed", "<sylectusmobile><awardedorders>" + awarded + "</awardedorders><activeorders>"
                        + active + "</activeorders></sylectusmobile>");
            }
            case "requestorderdetails": {
                Map<String, String> load = find(loads, "ProNumUK", in.get("pronumuk"));
                if (load == null || !load.get("MABCode").equals(phone.get("mabcode"))) {
                    return log(action, id, "unknown load " + in.get("pronumuk"), error("Unknown load"));
                }
                StringBuilder s = new StringBuilder("<sylectusmobile><Order>");
                for (String key : LOAD_KEYS) {
                    if (!SESSION_KEYS.contains(key)) s.append(tag(key, load.get(key)));
                }
                s.append(tag("ShipDateTime", date(ship))).append(tag("DeliveryDateTime", date(ship + 86400_000L)));
                return log(action, id, "load " + load.get("ProNumUK"), s.append(session(load)).append("</Order></sylectusmobile>").toString());
            }
            case "submitBid": {
                Map<String, String> load = openSession(phone, in.get("bidSessionID"));
                double amount;
                try {
                    amount = Double.parseDouble(in.getOrDefault("bidAmount", ""));
                } catch (NumberFormatException e) {
                    amount = 0;
                }
                if (load == null) return log(action, id, "refused: session not open " + in.get("bidSessionID"), error("Bid session is not open"));
                if (!(amount > 0)) return log(action, id, "refused: amount " + in.get("bidAmount"), error("Bid amount must be a positive number"));
                return log(action, id, "bid " + amount + " on session " + load.get("BidSessionID"), "Successfully Submitted Bid");
            }
            case "declineBid": {
                Map<String, String> load = openSession(phone, in.get("bidSessionID"));
                if (load == null) return log(action, id, "refused: session not open " + in.get("bidSessionID"), error("Bid session is not open"));
                declined.add(id + ":" + load.get("BidSessionID"));
                return log(action, id, "declined session " + load.get("BidSessionID"), "Successfully Declined Bid");
            }
            case "acceptBid": {
                Map<String, String> load = find(loads, "BidSessionID", in.get("bidSessionID"));
                if (load == null || !load.get("BidSessionStatus").equals("Awarded") || !load.get("AwardedTo").equals(id)) {
                    return log(action, id, "refused: not awarded " + in.get("bidSessionID"), error("Load is not awarded to this phone"));
                }
                load.put("BidSessionStatus", "Accepted");
                return log(action, id, "accepted session " + load.get("BidSessionID"), "Successfully Accepted Award");
            }
            default:
                return log(action, id, "unknown action", error("Unknown action"));
        }
    }

    String message(String id, Map<String, String> in, Map<String, Integer> files) {
        StringBuilder text = new StringBuilder();
        if (in.containsKey("doctype")) {
            text.append("Document received: type ").append(in.get("doctype")).append(", pro number ")
                    .append(in.get("pronum").isEmpty() ? "active load" : in.get("pronum"))
                    .append(", ").append(files.getOrDefault("image", 0)).append(" bytes");
        } else if (in.containsKey("macro")) {
            text.append("Macro ").append(in.get("macro")).append(" received");
            Map<Integer, String> inputs = new TreeMap<>();
            in.forEach((k, v) -> {
                if (k.matches("input\\d+")) inputs.put(Integer.parseInt(k.substring(5)), v);
            });
            inputs.forEach((n, v) -> text.append("\ninput").append(n).append(": ").append(v));
            if (files.containsKey("image")) {
                text.append("\nimage: ").append(in.get("image.filename")).append(", ").append(files.get("image")).append(" bytes");
            }
        } else {
            return log("message", id, "refused: no macro or document", error("Message has neither a macro nor a document"));
        }
        return log("message", id, text.toString().replace("\n", "; "), success(text.toString()));
    }

    Map<String, String> openSession(Map<String, String> phone, String sessionID) {
        Map<String, String> load = find(loads, "BidSessionID", sessionID);
        boolean open = load != null && load.get("MABCode").equals(phone.get("mabcode"))
                && load.get("BidSessionStatus").equals("Open") && secondsLeft(load) > 0;
        return open ? load : null;
    }

    long secondsLeft(Map<String, String> load) {
        long end = start + Long.parseLong(load.get("EndMinutes")) * 60_000L;
        return Math.max(0, (end - System.currentTimeMillis()) / 1000);
    }

    String session(Map<String, String> load) {
        long left = secondsLeft(load);
        String leftStr = left > 3600 ? left / 3600 + " hrs" : left > 60 ? left / 60 + " mins" : left + " secs";
        String status = load.get("BidSessionStatus");
        return "<DriverBidSession>" + tag("BidSessionID", load.get("BidSessionID")) + tag("MABCode", load.get("MABCode"))
                + tag("ProNumUK", load.get("ProNumUK")) + tag("ProNum", load.get("ProNum")) + tag("BidSessionStatus", status)
                + tag("BidSessionEnd", date(start + Long.parseLong(load.get("EndMinutes")) * 60_000L))
                + tag("TimeToBid", String.valueOf(left)) + tag("TimeToBidStr", leftStr)
                + tag("TargetRate", load.get("TargetRate")) + tag("BidRateDescription", load.get("BidRateDescription"))
                + tag("BidRateType", load.get("BidRateType")) + tag("BidRateTypeStr", load.get("BidRateTypeStr"))
                + tag("OriginCity", load.get("FromCityStr")) + tag("OriginState", load.get("FromState"))
                + tag("DestinationCity", load.get("ToCityStr")) + tag("DestinationState", load.get("ToState"))
                + tag("ShipDateTime", date(ship)) + tag("DeliverDateTime", date(ship + 86400_000L))
                + tag("ConfirmedBidRate", status.equals("Open") ? "0.0" : load.get("TargetRate"))
                + tag("Type", "Bid") + tag("OverMaxAllowed", "false") + "</DriverBidSession>";
    }

    static Map<String, String> find(List<Map<String, String>> records, String key, String value) {
        for (Map<String, String> r : records) {
            if (r.get(key).equals(value)) return r;
        }
        return null;
    }

    static String date(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date(millis));
    }

    static String tag(String name, String value) {
        return "<" + name + ">" + value.replace("&", "&amp;").replace("<", "&lt;") + "</" + name + ">";
    }

    static String success(String text) {
        return "<sylectusmobile>" + tag("success", text) + "</sylectusmobile>";
    }

    static String error(String text) {
        return "<sylectusmobile>" + tag("error", text) + "</sylectusmobile>";
    }

    String log(String action, String phone, String what, String reply) {
        history.add(action + " phone=" + phone + " " + what);
        System.out.println(history.get(history.size() - 1));
        System.out.flush();
        return reply;
    }

    /** Reads a form-urlencoded or multipart/form-data body: fields and file names into in, file sizes into files. */
    static void readBody(HttpExchange exchange, Map<String, String> in, Map<String, Integer> files) throws Exception {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        exchange.getRequestBody().transferTo(buffer);
        byte[] body = buffer.toByteArray();
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));

        if (!type.startsWith("multipart/form-data")) {
            for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    in.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
            return;
        }

        String boundary = type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int partStart = at + delimiter.length + 2; // past the delimiter and its CRLF
            int next = indexOf(body, delimiter, partStart);
            if (next < 0) break;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), partStart);
            String headers = new String(body, partStart, headersEnd - partStart, StandardCharsets.UTF_8);
            int contentStart = headersEnd + 4;
            int contentLength = next - 2 - contentStart; // the CRLF before the next delimiter
            String name = attribute(headers, "name");
            if (name != null) {
                if (attribute(headers, "filename") != null) {
                    files.put(name, contentLength);
                    in.put(name + ".filename", attribute(headers, "filename"));
                } else {
                    in.putIfAbsent(name, new String(body, contentStart, contentLength, StandardCharsets.UTF_8));
                }
            }
            at = next;
        }
    }

    static String attribute(String headers, String key) {
        int i = headers.indexOf(" " + key + "=\"");
        if (i < 0) i = headers.indexOf(";" + key + "=\"");
        if (i < 0) return null;
        int from = i + key.length() + 3;
        return headers.substring(from, headers.indexOf('"', from));
    }

    static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
