package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the store's SOAP back-end (WSChiefPos.asmx, operation ChiefPosService), for tests
 * and runs here. It listens on 127.0.0.1 at a free port, keeps its state in memory, seeds it from
 * stubs/server/stub/seed.txt and points the app at itself through the system property
 * "dorsazo.server".
 *
 * <p>Wire format: the request's receiveData holds the URL-encoded {@code <Trans>...</Trans>}; the
 * reply holds the URL-encoded {@code <TransXML>...</TransXML>} in the envelope the tasks strip,
 * with the request's namespace echoed. The operations live in {@link MemberOps} and
 * {@link StoreOps}.
 */
public class StubServer {

    /** Path of the seed file, relative to the working directory (the project root in Maven). */
    public static final String SEED_FILE = "stubs/server/stub/seed.txt";

    private static StubServer instance;

    private HttpServer http;
    private int port;

    /** Tables of records by name, as read from the seed file and changed by the operations. */
    final Map<String, List<Rec>> db = new LinkedHashMap<String, List<Rec>>();
    /** Certification codes issued per phone number. */
    final Map<String, String> certCodes = new HashMap<String, String>();
    /** Failures set by failNext, by operation; each is used once. */
    final Map<String, String[]> failures = new HashMap<String, String[]>();
    Random random;
    int sequence;

    private final MemberOps memberOps = new MemberOps(this);
    private final StoreOps storeOps = new StoreOps(this);

    private StubServer() {
    }

    /** Starts the server once per JVM and returns the running instance. */
    public static synchronized StubServer start() {
        if (instance != null) {
            return instance;
        }
        try {
            StubServer s = new StubServer();
            s.reset();
            s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            s.http.createContext("/", s.new Handler());
            s.http.start();
            s.port = s.http.getAddress().getPort();
            System.setProperty("dorsazo.server", s.url());
            instance = s;
            return s;
        } catch (IOException e) {
            throw new IllegalStateException("stand-in server did not start", e);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + port + "/WSChiefPos.asmx";
    }

    /** Reloads the seed file, dropping every change made since. */
    public synchronized void reset() {
        db.clear();
        certCodes.clear();
        failures.clear();
        random = new Random(20240101L);
        sequence = 1000;
        File f = new File(SEED_FILE);
        try {
            String text = new String(Files.readAllBytes(f.toPath()), Charset.forName("UTF-8"));
            for (String line : text.split("\r?\n")) {
                line = line.trim();
                if (line.length() == 0 || line.startsWith("#")) {
                    continue;
                }
                List<String> parts = splitFields(line);
                Rec r = new Rec();
                for (int i = 1; i < parts.size(); i++) {
                    String p = parts.get(i);
                    int eq = p.indexOf('=');
                    if (eq < 0) {
                        continue;
                    }
                    String k = p.substring(0, eq);
                    String v = resolveDate(p.substring(eq + 1));
                    // A repeated key adds another value, one a line.
                    r.put(k, r.containsKey(k) ? r.get(k) + "\n" + v : v);
                }
                table(parts.get(0)).add(r);
            }
        } catch (IOException e) {
            throw new IllegalStateException("seed file not readable: " + f.getAbsolutePath(), e);
        }
    }

    /** Adds points to the member's newest lot (or a new lot) and logs them. */
    void creditPoints(String card, int points, String where, String note, int amount, String no) {
        Rec lot = null;
        for (Rec p : find("point", "card", card)) {
            if (lot == null || p.s("expiry").compareTo(lot.s("expiry")) > 0) {
                lot = p;
            }
        }
        if (lot == null) {
            lot = new Rec().with("card", card, "id", nextId("P"), "points", "0",
                    "expiry", resolveDate("@Y+1"), "desc", "購物紅利點數", "type", "70");
            table("point").add(lot);
        }
        lot.put("points", String.valueOf(lot.i("points") + points));
        table("pointlog").add(new Rec().with("card", card, "date", today(), "time", nowTime(),
                "no", no, "counter", where, "note", note, "amount", String.valueOf(amount),
                "gain", String.valueOf(Math.max(points, 0)), "used", String.valueOf(Math.max(-points, 0))));
    }

    // ---- accessors for tests ----

    /** The member's current shopping points (sum of the point lots). */
    public synchronized int points(String card) {
        int sum = 0;
        for (Rec p : find("point", "card", card)) {
            sum += p.i("points");
        }
        return sum;
    }

    /** The card number owning the coupon with this id, or null. */
    public synchronized String couponOwner(String couponId) {
        Rec c = first("coupon", "id", couponId);
        return c == null ? null : c.s("card");
    }

    /** Makes the next request of operation op fail with this code and message (error paths). */
    public synchronized void failNext(String op, String code, String message) {
        failures.put(op, new String[] {code, message});
    }

    /** Sets the app version the server announces (920171 T558899), e.g. a newer one. */
    public synchronized void setVersion(String v) {
        table("version").clear();
        table("version").add(new Rec().with("v", v));
    }

    /** The certification code last issued to this phone, or null. */
    public synchronized String certCode(String phone) {
        return certCodes.get(phone);
    }

    /** A copy of the records of one table (member, coupon, cash, message, event ...). */
    public synchronized List<Map<String, String>> records(String table) {
        List<Map<String, String>> out = new ArrayList<Map<String, String>>();
        for (Rec r : table(table)) {
            out.add(new LinkedHashMap<String, String>(r));
        }
        return out;
    }

    // ---- state helpers ----

    List<Rec> table(String name) {
        List<Rec> t = db.get(name);
        if (t == null) {
            t = new ArrayList<Rec>();
            db.put(name, t);
        }
        return t;
    }

    List<Rec> find(String table, String key, String value) {
        List<Rec> out = new ArrayList<Rec>();
        for (Rec r : table(table)) {
            if (r.s(key).equals(value)) {
                out.add(r);
            }
        }
        return out;
    }

    Rec first(String table, String key, String value) {
        for (Rec r : table(table)) {
            if (r.s(key).equals(value)) {
                return r;
            }
        }
        return null;
    }

    String nextId(String prefix) {
        sequence++;
        return prefix + sequence;
    }

    // ---- dates ----

    static String today() {
        return new SimpleDateFormat("yyyyMMdd").format(Calendar.getInstance().getTime());
    }

    static String nowTime() {
        return new SimpleDateFormat("HHmmss").format(Calendar.getInstance().getTime());
    }

    /**
     * Seed values may name dates relative to today: {@code @D+3} (days), {@code @M-1/05} (day 05
     * of last month), {@code @Y+1} (a year from today). Other values stay as written.
     */
    static String resolveDate(String v) {
        if (!v.startsWith("@") || v.length() < 3) {
            return v;
        }
        Calendar c = Calendar.getInstance();
        try {
            char unit = v.charAt(1);
            String rest = v.substring(2);
            String day = null;
            int slash = rest.indexOf('/');
            if (slash >= 0) {
                day = rest.substring(slash + 1);
                rest = rest.substring(0, slash);
            }
            int n = Integer.parseInt(rest.startsWith("+") ? rest.substring(1) : rest);
            if (unit == 'D') {
                c.add(Calendar.DAY_OF_MONTH, n);
            } else if (unit == 'M') {
                c.set(Calendar.DAY_OF_MONTH, 1);
                c.add(Calendar.MONTH, n);
                if (day != null) {
                    int d = Math.min(Integer.parseInt(day), c.getActualMaximum(Calendar.DAY_OF_MONTH));
                    c.set(Calendar.DAY_OF_MONTH, d);
                }
            } else if (unit == 'Y') {
                c.add(Calendar.YEAR, n);
            } else {
                return v;
            }
        } catch (NumberFormatException e) {
            return v;
        }
        return new SimpleDateFormat("yyyyMMdd").format(c.getTime());
    }

    /** Splits a seed line on '|'; "\|" stands for a literal '|'. */
    private static List<String> splitFields(String line) {
        List<String> out = new ArrayList<String>();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < line.length(); i++) {
            char ch = line.charAt(i);
            if (ch == '\\' && i + 1 < line.length() && line.charAt(i + 1) == '|') {
                sb.append('|');
                i++;
            } else if (ch == '|') {
                out.add(sb.toString().trim());
                sb.setLength(0);
            } else {
                sb.append(ch);
            }
        }
        out.add(sb.toString().trim());
        return out;
    }

    // ---- HTTP ----

    private static final Pattern NS = Pattern.compile("<ChiefPosService\\s+xmlns=\"([^\"]*)\"");
    private static final Pattern DATA = Pattern.compile("<receiveData>(.*?)</receiveData>", Pattern.DOTALL);

    private class Handler implements HttpHandler {
        public void handle(HttpExchange ex) throws IOException {
            String body = readAll(ex.getRequestBody());
            Matcher nm = NS.matcher(body);
            String ns = nm.find() ? nm.group(1) : "http://pay.example/";
            Matcher dm = DATA.matcher(body);
            String trans = dm.find() ? URLDecoder.decode(dm.group(1), "utf-8") : "";
            Req req = new Req(trans);
            Reply reply = new Reply(req);
            synchronized (StubServer.this) {
                try {
                    String op = req.get("0300");
                    String[] forced = failures.remove(op);
                    if (forced != null) {
                        reply.fail(forced[0], forced[1]);
                    } else if (!memberOps.handle(op, req, reply) && !storeOps.handle(op, req, reply)) {
                        reply.fail("12", "unknown operation " + op);
                    }
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    reply.fail("96", "stand-in error: " + e);
                }
            }
            String out = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\""
                    + ns + "\"><ChiefPosServiceResult>" + encode(reply.toXml())
                    + "</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>";
            byte[] bytes = out.getBytes("UTF-8");
            ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            ex.sendResponseHeaders(200, bytes.length);
            OutputStream os = ex.getResponseBody();
            os.write(bytes);
            os.close();
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            bo.write(buf, 0, n);
        }
        return new String(bo.toByteArray(), "UTF-8");
    }

    static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- request and reply ----

    /** A record of the state: a map of strings with lenient readers. */
    static class Rec extends LinkedHashMap<String, String> {
        String s(String k) {
            String v = get(k);
            return v == null ? "" : v;
        }

        int i(String k) {
            try {
                return Integer.parseInt(s(k).trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        Rec with(String... kv) {
            for (int j = 0; j + 1 < kv.length; j += 2) {
                put(kv[j], kv[j + 1]);
            }
            return this;
        }
    }

    /** The decoded request, read leniently by tag name (values are not XML-escaped). */
    static class Req {
        final String xml;

        Req(String xml) {
            this.xml = xml;
        }

        String get(String code) {
            return tag(xml, code);
        }

        boolean has(String code) {
            return xml.contains("<T" + code + ">");
        }

        List<String> blocks(String code) {
            return tags(xml, code);
        }

        static String tag(String xml, String code) {
            List<String> all = tags(xml, code);
            return all.isEmpty() ? "" : all.get(0).trim();
        }

        static List<String> tags(String xml, String code) {
            List<String> out = new ArrayList<String>();
            String open = "<T" + code + ">";
            String close = "</T" + code + ">";
            int from = 0;
            while (true) {
                int a = xml.indexOf(open, from);
                if (a < 0) {
                    break;
                }
                int b = xml.indexOf(close, a + open.length());
                if (b < 0) {
                    break;
                }
                out.add(xml.substring(a + open.length(), b));
                from = b + close.length();
            }
            return out;
        }
    }

    /** The TransXML being built: result code, message, plain tags and repeated rows. */
    static class Reply {
        private final Req req;
        private String code = "00";
        private String message = "";
        private final StringBuilder body = new StringBuilder();

        Reply(Req req) {
            this.req = req;
        }

        void fail(String code, String message) {
            this.code = code;
            this.message = message;
            body.setLength(0);
        }

        boolean failed() {
            return !code.equals("00") && !code.equals("N3");
        }

        void setCode(String code) {
            this.code = code;
        }

        void setMessage(String message) {
            this.message = message;
        }

        Reply put(String code, String value) {
            body.append("<T").append(code).append('>').append(val(value)).append("</T").append(code).append('>');
            return this;
        }

        /** One repeated group: every child tag given is written, even when its value is empty. */
        Reply row(String code, String... kv) {
            body.append("<T").append(code).append('>');
            for (int j = 0; j + 1 < kv.length; j += 2) {
                body.append("<T").append(kv[j]).append('>').append(val(kv[j + 1])).append("</T").append(kv[j]).append('>');
            }
            body.append("</T").append(code).append('>');
            return this;
        }

        /** A group whose children repeat (kv pairs may name the same child more than once). */
        Reply raw(String xml) {
            body.append(xml);
            return this;
        }

        String toXml() {
            StringBuilder sb = new StringBuilder("<TransXML>");
            sb.append("<T0100>").append(val(respType(req.get("0100")))).append("</T0100>");
            sb.append("<T0300>").append(val(req.get("0300"))).append("</T0300>");
            sb.append("<T1200>").append(nowTime()).append("</T1200>");
            sb.append("<T1300>").append(today()).append("</T1300>");
            sb.append("<T3900>").append(code).append("</T3900>");
            if (message.length() > 0) {
                sb.append("<T3920>").append(val(message)).append("</T3920>");
            }
            sb.append(body);
            sb.append("</TransXML>");
            return sb.toString();
        }

        private static String respType(String t) {
            return t.length() == 4 ? t.substring(0, 2) + "1" + t.substring(3) : t;
        }

        /**
         * A value as the app's XMLParser reads it: it URL-decodes each value again unless it holds
         * a URL or '+', so '%' is written as %25, and '&' and '<' (which would break the XML) as
         * %26 and %3C. URLs keep their text; the app turns %26 back into '&' where it needs to.
         */
        static String val(String v) {
            if (v == null) {
                return "";
            }
            boolean url = v.contains("http://") || v.contains("https://") || v.contains("ftp://");
            if (!url && !v.contains("+")) {
                v = v.replace("%", "%25");
            }
            return v.replace("&", "%26").replace("<", "%3C");
        }
    }
}
