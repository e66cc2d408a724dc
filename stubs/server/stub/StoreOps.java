package stub;

import java.util.ArrayList;
import java.util.List;

import stub.StubServer.Rec;
import stub.StubServer.Reply;
import stub.StubServer.Req;

/**
 * Stand-in for the store's back-end, for tests and runs here: the store side (balances and
 * coupons, histories, receipts, gift catalogue and exchange, giving to a friend, games, lucky
 * numbers, messages, events, restaurants, parking, e-newsletter, floor and food data, goods).
 * Amounts and points go out multiplied by 100, as the app divides them by 100.
 */
class StoreOps {

    private static final int PAGE = 10;

    private final StubServer s;
    private final MemberOps members;

    StoreOps(StubServer s) {
        this.s = s;
        this.members = new MemberOps(s);
    }

    boolean handle(String op, Req r, Reply out) {
        if (op.equals("207100")) balances(r, out);
        else if (op.equals("200171")) pointStatement(r, out);
        else if (op.equals("200173")) couponHistory(r, out, true);
        else if (op.equals("200174")) couponHistory(r, out, false);
        else if (op.equals("200176")) cashHistory(r, out, "U");
        else if (op.equals("200177")) cashHistory(r, out, "O");
        else if (op.equals("217600")) walletHistory(r, out, "U");
        else if (op.equals("217601")) walletHistory(r, out, "T");
        else if (op.equals("217100")) receipts(r, out);
        else if (op.equals("704371")) registerReceipt(r, out);
        else if (op.equals("249170")) catalogue(r, out, true);
        else if (op.equals("247100")) catalogue(r, out, false);
        else if (op.equals("247103")) intervals(r, out);
        else if (op.equals("249071")) giftHistory(r, out);
        else if (op.equals("249271")) play(r, out);
        else if (op.equals("279200")) games(r, out);
        else if (op.equals("515050")) give(r, out);
        else if (op.equals("607090")) exchange(r, out);
        else if (op.equals("275400")) newsletters(out);
        else if (op.equals("270152") || op.equals("270153")) places(op, r, out);
        else if (op.equals("270123")) messages(r, out);
        else if (op.equals("952301")) markMessages(r, out, "read");
        else if (op.equals("372301")) markMessages(r, out, "deleted");
        else if (op.equals("274100")) parking(r, out);
        else if (op.equals("274103")) parkingDiscount(r, out);
        else if (op.equals("279500")) restaurants(r, out);
        else if (op.equals("340000")) booking(r, out);
        else if (op.equals("260000")) goods(r, out);
        else if (op.equals("272500")) events(r, out);
        else return false;
        return true;
    }

    private static String x100(int n) {
        return String.valueOf(n * 100L);
    }

    private static String x100(String n) {
        try {
            return x100(Integer.parseInt(n.trim()));
        } catch (NumberFormatException e) {
            return "0";
        }
    }

    /** The yyyyMM a history request asks for (T1304 or T1301), or "" for all. */
    private static String month(Req r) {
        String m = r.get("1304").length() >= 6 ? r.get("1304") : r.get("1301");
        return m.length() >= 6 ? m.substring(0, 6) : "";
    }

    private static boolean inMonth(String date, String month) {
        return month.length() == 0 || date.startsWith(month);
    }

    // ---- rows ----

    /** yyyyMMddHHmmss as the app cuts it; a seeded date alone is taken at 10:00. */
    private static String stamp(String at) {
        return at.length() == 8 ? at + "100000" : at;
    }

    private void couponRow(Reply out, Rec c) {
        out.row("5549", "554901", c.s("id"), "554902", c.s("end"), "554903", x100(c.s("value")), "554904", "0", "554905", "0",
                "554906", c.s("brand"), "554907", c.s("kind"), "554908", c.s("desc"), "554909", c.s("img"),
                "554910", c.s("img"), "554911", c.s("start"), "554912", c.s("end"), "554913", c.s("name"),
                "554914", c.s(c.containsKey("batch") ? "batch" : "counter"), "554915", "", "554916", "1", "554917", c.s("owner"),
                "554918", c.s("start"), "554922", x100(c.s("points")), "554930", stamp(c.s("gotAt")),
                "554931", stamp(c.s("usedAt")), "554936", "", "554937", c.s("counter"), "554938", c.s("give"),
                "554940", c.s("online").length() > 0 ? c.s("online") : "N", "554941", c.s("url"), "554950", c.s("redeem"));
    }

    private void cashRow(Reply out, Rec c) {
        out.row("5538", "553801", c.s("card"), "553802", c.s("start"), "553803", c.s("id"), "553804", c.s("name"),
                "553805", x100(c.s("topup")), "553806", x100(c.i("topup") - c.i("balance")),
                "553807", x100(c.s("balance")), "553808", c.s("end"), "553809", c.s("code"),
                "553810", x100(c.s("givePoint")), "553811", x100(c.s("giveMoney")), "553812", c.s("detail"),
                "553813", c.s("type"), "553814", c.s("typeName"), "553816", c.s("start"),
                "553821", c.s("code"), "553822", "N");
    }

    private void pointRow(Reply out, Rec p) {
        out.row("5532", "553201", p.s("id"), "553202", x100(p.s("points")), "553203", "0",
                "553204", x100(p.s("points")), "553205", p.s("expiry"), "553206", p.s("desc"),
                "553207", p.s("type").length() > 0 ? p.s("type") : "70", "553208", "0", "553209", "", "553210", "");
    }

    /** A history row of the T5567 group (points, cash coupon and e-wallet histories). */
    private void historyRow(Reply out, String amount, String date, String time, String id, String where,
                            String note, int used, int gained, int balance, String kind) {
        out.row("5567", "556701", x100(amount), "556702", date, "556703", time, "556704", id, "556705", where,
                "556706", note, "556707", x100(used), "556708", x100(gained), "556709", x100(balance),
                "556710", kind, "556720", "");
    }

    // ---- balances, points ----

    private void balances(Req r, Reply out) {
        Rec m = members.memberOrFail(r, out);
        if (m == null) {
            return;
        }
        String card = m.s("card");
        String today = StubServer.today();
        out.put("0200", MemberOps.dynamicCard(m));
        for (Rec c : s.find("cash", "card", card)) {
            cashRow(out, c);
        }
        for (Rec c : s.find("coupon", "card", card)) {
            if (!c.s("used").equals("Y") && c.s("end").compareTo(today) >= 0) {
                couponRow(out, c);
            }
        }
        for (Rec p : s.find("point", "card", card)) {
            pointRow(out, p);
        }
        for (Rec l : s.find("lucky", "card", card)) {
            // a row holds a range of numbers (first, last) and when it was given (yyyyMMddHHmmss)
            out.row("5573", "557301", l.s("campaign"), "557302", l.s("number"), "557303", l.s("number"),
                    "557304", l.s("status"), "557305", l.s("date") + "120000");
        }
        for (Rec c : s.table("campaign")) {
            out.row("5568", "556802", c.s("id"), "556803", c.s("name"), "556805", c.s("desc"), "556806", c.s("start") + c.s("period"));
        }
        for (Rec p : s.table("promotion")) {
            out.put("5572", p.s("text"));
        }
    }

    private void pointStatement(Req r, Reply out) {
        Rec m = members.memberOrFail(r, out);
        if (m == null) {
            return;
        }
        String month = month(r);
        for (Rec p : s.find("point", "card", m.s("card"))) {
            pointRow(out, p);
        }
        // the valid points, lot by lot (name, expiry date, points, note), for the detail page
        for (Rec p : s.find("point", "card", m.s("card"))) {
            out.row("5533", "553301", p.s("id"), "553302", p.s("desc"), "553303", p.s("expiry"),
                    "553306", x100(p.s("points")), "553309", "");
        }
        for (Rec l : s.find("pointlog", "card", m.s("card"))) {
            if (inMonth(l.s("date"), month)) {
                historyRow(out, l.s("amount"), l.s("date"), l.s("time"), l.s("no"), l.s("counter"), l.s("note"),
                        l.i("used"), l.i("gain"), 0, "P");
            }
        }
    }

    /** Takes points from the lots that expire first; false when there are not enough. */
    private boolean deductPoints(String card, int points, String where, String note) {
        List<Rec> lots = s.find("point", "card", card);
        int total = 0;
        for (Rec p : lots) {
            total += p.i("points");
        }
        if (total < points) {
            return false;
        }
        int left = points;
        while (left > 0) {
            Rec first = null;
            for (Rec p : lots) {
                if (p.i("points") > 0 && (first == null || p.s("expiry").compareTo(first.s("expiry")) < 0)) {
                    first = p;
                }
            }
            int take = Math.min(left, first.i("points"));
            first.put("points", String.valueOf(first.i("points") - take));
            left -= take;
        }
        s.table("pointlog").add(new Rec().with("card", card, "date", StubServer.today(), "time", StubServer.nowTime(),
                "no", s.nextId("X"), "counter", where, "note", note, "amount", "0", "gain", "0", "used", String.valueOf(points)));
        return true;
    }

    // ---- histories ----

    private void couponHistory(Req r, Reply out, boolean usage) {
        Rec m = members.memberOrFail(r, out);
        if (m == null) {
            return;
        }
        String month = month(r);
        for (Rec c : s.find("coupon", "card", m.s("card"))) {
            String at = usage ? c.s("usedAt") : c.s("gotAt");
            if ((!usage || c.s("used").equals("Y")) && at.length() > 0 && inMonth(at, month)) {
                couponRow(out, c);
            }
        }
    }

    private void cashHistory(Req r, Reply out, String kind) {
        Rec m = members.memberOrFail(r, out);
        if (m == null) {
            return;
        }
        String month = month(r);
        for (Rec l : s.find("cashlog", "card", m.s("card"))) {
            // T5531 names one cash coupon; empty asks for all of them
            if (l.s("kind").equals(kind) && inMonth(l.s("date"), month)
                    && (r.get("5531").length() == 0 || r.get("5531").equals(l.s("id")))) {
                historyRow(out, l.s("amount"), l.s("date"), l.s("time"), l.s("id"), l.s("counter"), l.s("name"),
                        kind.equals("U") ? l.i("amount") : 0, kind.equals("O") ? l.i("amount") : 0, 0, kind);
            }
        }
    }

    private void walletHistory(Req r, Reply out, String kind) {
        Rec m = members.memberOrFail(r, out);
        if (m == null) {
            return;
        }
        String month = month(r);
        for (Rec l : s.find("walletlog", "card", m.s("card"))) {
            if (l.s("kind").equals(kind) && inMonth(l.s("date"), month)) {
                // the top-up page reads the amount from T556707, the usage pages from T556708
                historyRow(out, l.s("amount"), l.s("date"), l.s("time"), l.s("no"), l.s("store"), l.s("note"),
                        kind.equals("T") ? l.i("amount") : 0, kind.equals("U") ? l.i("amount") : 0, l.i("balance"), kind);
            }
        }
    }

    private void giftHistory(Req r, Reply out) {
        Rec m = members.memberOrFail(r, out);
        if (m == null) {
            return;
        }
        String month = month(r);
        for (Rec g : s.find("giftlog", "card", m.s("card"))) {
            if (inMonth(g.s("date"), month)) {
                // the page reads the quantity from T557903 and the exchange time (yyyyMMddHHmmss) from T557909
                out.row("5579", "557901", g.s("date"), "557902", g.s("time"), "557903", x100(g.s("qty")),
                        "557904", g.s("name"), "557905", g.s("counter"), "557906", g.s("cat"), "557907", g.s("coupon"),
                        "557908", g.s("status"), "557909", g.s("date") + g.s("time"), "557910", "", "557911", x100(g.s("points")),
                        "557912", "", "557913", "");
            }
        }
    }

    // ---- receipts ----

    /** Receipts of the two-month period starting at T1304 (yyyyMM), ten a page (T5596 paging). */
    private void receipts(Req r, Reply out) {
        Rec m = members.memberOrFail(r, out);
        if (m == null) {
            return;
        }
        String start = month(r);
        String end = start;
        if (start.length() == 6) {
            int y = Integer.parseInt(start.substring(0, 4));
            int mm = Integer.parseInt(start.substring(4, 6));
            if (mm % 2 == 0) {
                mm--;
            }
            start = String.format("%04d%02d", y, mm);
            end = String.format("%04d%02d", y, mm + 1);
        }
        List<Rec> found = new ArrayList<Rec>();
        for (Rec rc : s.find("receipt", "card", m.s("card"))) {
            String ym = rc.s("date").length() >= 6 ? rc.s("date").substring(0, 6) : "";
            if (start.length() == 0 || ym.equals(start) || ym.equals(end)) {
                found.add(rc);
            }
        }
        String paging = r.blocks("5596").isEmpty() ? "" : r.blocks("5596").get(0);
        int received = 0;
        try {
            received = Integer.parseInt(Req.tag(paging, "559603"));
        } catch (NumberFormatException e) {
            received = 0;
        }
        int to = Math.min(found.size(), received + PAGE);
        for (int i = received; i < to; i++) {
            receiptRow(out, found.get(i));
        }
        // T559602 counts the receipts sent so far (this batch included); the app stops at the total
        out.row("5596", "559601", String.valueOf(found.size()), "559602", String.valueOf(to),
                "559603", String.valueOf(to), "559604", String.valueOf(found.size() - to));
    }

    private void receiptRow(Reply out, Rec rc) {
        StringBuilder sb = new StringBuilder("<T5542>");
        String[][] singles = {{"554201", rc.s("date")}, {"554202", rc.s("date")}, {"554203", rc.s("time")},
                {"554204", rc.s("random")}, {"554205", rc.s("serial")}, {"554207", String.valueOf(items(rc).size())},
                {"554208", rc.s("carrier").length() > 0 ? "1" : "0"}, {"554209", rc.s("no")},
                {"554210", x100(rc.s("amount"))}};
        for (String[] kv : singles) {
            tag(sb, kv[0], kv[1]);
        }
        for (String[] t : split(rc.s("types"))) {
            tag(sb, "554211", String.format("%-10s%010d", t[0], parse(t[1])) + t[2]);
        }
        for (String[] it : items(rc)) {
            int price = parse(it[1]);
            int qty = parse(it[2]);
            String line = String.format("%-20s%010d%010d%05d", "ITEM", price, price * qty, qty);
            while (line.length() < 66) {
                line += " ";
            }
            tag(sb, "554212", line + it[0] + " ");
        }
        String[][] more = {{"554213", ""}, {"554214", ""}, {"554217", ""}, {"554219", ""}, {"554220", ""},
                {"554221", ""}, {"554222", ""}, {"554223", rc.s("carrierName")}, {"554224", rc.s("carrier")},
                {"554225", ""}, {"554226", rc.s("sat")}};
        for (String[] kv : more) {
            tag(sb, kv[0], kv[1]);
        }
        tag(sb, "554218", String.format("%-20s%010d%010d%010d", "POINT", rc.i("gain"), rc.i("used"), rc.i("total")));
        String[][] car = {{"554241", rc.s("carNo")}, {"554242", rc.s("enter")}, {"554243", "0"}, {"554244", "0"}};
        for (String[] kv : car) {
            tag(sb, kv[0], kv[1]);
        }
        sb.append("</T5542>");
        out.raw(sb.toString());
    }

    private static void tag(StringBuilder sb, String code, String value) {
        sb.append("<T").append(code).append('>').append(Reply.val(value)).append("</T").append(code).append('>');
    }

    /** Item lines of a receipt: "name~price~qty;..." */
    private static List<String[]> items(Rec rc) {
        return split(rc.s("items"));
    }

    private static List<String[]> split(String list) {
        List<String[]> out = new ArrayList<String[]>();
        for (String part : list.split(";")) {
            if (part.trim().length() > 0) {
                String[] f = part.split("~", -1);
                String[] padded = new String[Math.max(3, f.length)];
                for (int i = 0; i < padded.length; i++) {
                    padded[i] = i < f.length ? f[i].trim() : "";
                }
                out.add(padded);
            }
        }
        return out;
    }

    private static int parse(String n) {
        try {
            return Integer.parseInt(n.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * A scanned e-invoice (T5546): invoice number (10), ROC date (7), random code (4), then the
     * untaxed and total amounts as 8 hex digits each. One point per 100 of the total.
     */
    private void registerReceipt(Req r, Reply out) {
        Rec m = members.memberOrFail(r, out);
        if (m == null) {
            return;
        }
        String text = r.get("5546").trim();
        if (text.length() < 10 || !text.substring(0, 10).matches("[A-Z]{2}\\d{8}")) {
            out.fail("R1", "無法辨識的發票");
            return;
        }
        String no = text.substring(0, 10);
        for (Rec rc : s.table("receipt")) {
            if (rc.s("no").equals(no)) {
                out.fail("R3", "此發票已登錄");
                return;
            }
        }
        String date = StubServer.today();
        if (text.length() >= 17 && text.substring(10, 17).matches("\\d{7}")) {
            date = (Integer.parseInt(text.substring(10, 13)) + 1911) + text.substring(13, 17);
        }
        int amount = 1000;
        if (text.length() >= 37) {
            try {
                amount = Integer.parseInt(text.substring(29, 37), 16);
            } catch (NumberFormatException e) {
                amount = 1000;
            }
        }
        int gain = amount / 100;
        s.creditPoints(m.s("card"), gain, "發票登錄", no, amount, no);
        int total = s.points(m.s("card"));
        s.table("receipt").add(new Rec().with("card", m.s("card"), "no", no, "date", date, "time", StubServer.nowTime(),
                "random", text.length() >= 21 ? text.substring(17, 21) : "", "serial", s.nextId(""),
                "amount", String.valueOf(amount), "gain", String.valueOf(gain), "used", "0", "total", String.valueOf(total),
                "items", "掃描登錄~" + amount + "~1", "types", "SCAN~" + amount + "~發票登錄", "sat", ""));
        out.row("5532", "553201", no, "553202", x100(gain), "553203", "0", "553204", x100(total),
                "553205", "", "553206", "發票登錄 " + no, "553207", "70", "553208", "0", "553209", "", "553210", "");
    }

    // ---- catalogue, exchange, giving ----

    /** 249170 birthday gifts or 247100 the exchange catalogue (point range T0483..T0484 x100). */
    private void catalogue(Req r, Reply out, boolean birthday) {
        Rec m = members.memberOrFail(r, out);
        if (m == null) {
            return;
        }
        int min = -1;
        int max = Integer.MAX_VALUE;
        if (!birthday && r.has("0483") && r.has("0484")) {
            min = parse(r.get("0483")) / 100;
            max = parse(r.get("0484")) / 100;
            if (max < min) {
                max = Integer.MAX_VALUE;
            }
        }
        String group = r.blocks("5549").isEmpty() ? "" : Req.tag(r.blocks("5549").get(0), "554907");
        List<Rec> found = new ArrayList<Rec>();
        for (Rec c : s.table("catalog")) {
            boolean isBirthday = c.s("birthday").equals("Y");
            if (isBirthday != birthday || c.s("end").compareTo(StubServer.today()) < 0) {
                continue;
            }
            if (c.i("points") < min || c.i("points") > max) {
                continue;
            }
            if (group.length() > 0 && !group.equals(c.s("kind"))) {
                continue;
            }
            found.add(c);
        }
        String paging = r.blocks("5596").isEmpty() ? "" : r.blocks("5596").get(0);
        int received = parse(Req.tag(paging, "559603"));
        int to = Math.min(found.size(), received + PAGE);
        for (int i = received; i < to; i++) {
            Rec c = found.get(i);
            Rec row = new Rec();
            row.putAll(c);
            row.put("give", "0");
            if (birthday) {
                // T554914 names a birthday gift's batch, whose head row is the one whose own id (T554917) is that name;
                // a plain gift has none
                row.put("batch", c.s("batch"));
                row.put("owner", c.s("id"));
            }
            couponRow(out, row);
        }
        // T559602 counts the items sent so far (this batch included), as for the receipts
        out.row("5596", "559601", String.valueOf(found.size()), "559602", String.valueOf(to),
                "559603", String.valueOf(to), "559604", String.valueOf(found.size() - to));
    }

    /** Point intervals of the catalogue: one row per 50-point bucket that holds items. */
    private void intervals(Req r, Reply out) {
        Rec m = members.memberOrFail(r, out);
        if (m == null) {
            return;
        }
        // the first item of a bucket gives the cell its expiry (T554902), image and place (T554937)
        java.util.TreeMap<Integer, Rec> buckets = new java.util.TreeMap<Integer, Rec>();
        for (Rec c : s.table("catalog")) {
            if (!c.s("birthday").equals("Y") && c.i("points") > 0 && !buckets.containsKey(c.i("points") / 50 * 50)) {
                buckets.put(c.i("points") / 50 * 50, c);
            }
        }
        for (java.util.Map.Entry<Integer, Rec> e : buckets.entrySet()) {
            int low = Math.max(1, e.getKey());
            int high = e.getKey() + 49;
            out.row("5549", "554902", e.getValue().s("end"), "554910", e.getValue().s("img"), "554913", low + " ~ " + high + " 點",
                    "554922", x100(low), "554937", e.getValue().s("counter"));
        }
    }

    /** 607090: the T5549 block names a catalogue item; its points are deducted and a coupon added. */
    private void exchange(Req r, Reply out) {
        Rec m = members.checkedMember(r, out);
        if (m == null) {
            return;
        }
        String block = r.blocks("5549").isEmpty() ? "" : r.blocks("5549").get(0);
        Rec item = s.first("catalog", "id", Req.tag(block, "554901"));
        if (item == null) {
            out.fail("G2", "查無此兌換商品");
            return;
        }
        // T554903 carries the quantity x100 ("200" for two); none means one
        int qty = Math.max(1, parse(Req.tag(block, "554903")) / 100);
        int cost = item.i("points") * qty;
        if (!deductPoints(m.s("card"), cost, "兌換", item.s("name"))) {
            out.fail("51", "點數不足");
            return;
        }
        Rec c = addCoupon(m.s("card"), item);
        for (int i = 1; i < qty; i++) {
            addCoupon(m.s("card"), item);
        }
        s.table("giftlog").add(new Rec().with("card", m.s("card"), "date", StubServer.today(), "time", StubServer.nowTime(),
                "points", String.valueOf(cost), "name", item.s("name"), "counter", item.s("counter"),
                "cat", item.s("id"), "coupon", c.s("id"), "status", "1", "qty", String.valueOf(qty)));
        out.put("3700", c.s("id"));
        couponRow(out, c);
        pointRow(out, new Rec().with("id", "", "points", String.valueOf(s.points(m.s("card"))), "desc", "剩餘點數", "type", "70"));
    }

    private Rec addCoupon(String card, Rec item) {
        Rec c = new Rec();
        for (String k : new String[]{"name", "img", "desc", "kind", "counter", "points", "brand", "online", "url", "value", "redeem", "store"}) {
            c.put(k, item.s(k));
        }
        c.with("card", card, "id", s.nextId("C"), "cat", item.s("id"), "start", StubServer.today(),
                "end", item.s("end"), "give", "1", "used", "N", "gotAt", StubServer.today() + StubServer.nowTime(),
                "usedAt", "", "place", "");
        s.table("coupon").add(c);
        return c;
    }

    /** 515050: a T5549 block moves a coupon, a T5538 block moves cash value to the friend's card. */
    private void give(Req r, Reply out) {
        Rec m = members.memberOrFail(r, out);
        if (m == null) {
            return;
        }
        if (!r.blocks("5549").isEmpty()) {
            String block = r.blocks("5549").get(0);
            Rec friend = s.first("member", "card", Req.tag(block, "554929"));
            Rec c = s.first("coupon", "id", Req.tag(block, "554901"));
            if (friend == null) {
                out.fail("02", "查無受贈會員");
            } else if (c == null || !c.s("card").equals(m.s("card")) || c.s("used").equals("Y")) {
                out.fail("C2", "查無可贈送的優惠券");
            } else if (friend.s("card").equals(m.s("card"))) {
                out.fail("06", "不可贈送給自己");
            } else if (parse(Req.tag(block, "554903")) != c.i("value") * 100) {
                out.fail("C5", "優惠券面額不符");
            } else {
                c.put("card", friend.s("card"));
                c.put("owner", m.s("name"));
                c.put("give", "0");
                c.put("gotAt", StubServer.today() + StubServer.nowTime());
            }
            return;
        }
        if (!r.blocks("5538").isEmpty()) {
            String block = r.blocks("5538").get(0);
            Rec friend = s.first("member", "card", Req.tag(block, "553801"));
            Rec c = s.first("cash", "id", Req.tag(block, "553803"));
            // T553805 is the amount in points; T553811 money gives T553810 points
            int rp = parse(Req.tag(block, "553810")), rm = parse(Req.tag(block, "553811"));
            int amount = rp > 0 && rm > 0 ? (int) (parse(Req.tag(block, "553805")) * (long) rm / rp / 100)
                    : parse(Req.tag(block, "553805")) / 100;
            if (friend == null) {
                out.fail("02", "查無受贈會員");
            } else if (c == null || !c.s("card").equals(m.s("card"))) {
                out.fail("C2", "查無此抵用券");
            } else if (friend.s("card").equals(m.s("card"))) {
                out.fail("06", "不可贈送給自己");
            } else if (amount <= 0 || amount > c.i("balance")) {
                out.fail("52", "抵用券餘額不足");
            } else {
                c.put("balance", String.valueOf(c.i("balance") - amount));
                Rec to = null;
                for (Rec f : s.find("cash", "card", friend.s("card"))) {
                    if (f.s("name").equals(c.s("name")) && f.s("end").equals(c.s("end"))) {
                        to = f;
                    }
                }
                if (to == null) {
                    to = new Rec();
                    to.putAll(c);
                    to.with("card", friend.s("card"), "id", s.nextId("V"), "topup", "0", "balance", "0");
                    s.table("cash").add(to);
                }
                to.put("topup", String.valueOf(to.i("topup") + amount));
                to.put("balance", String.valueOf(to.i("balance") + amount));
                String d = StubServer.today();
                String t = StubServer.nowTime();
                s.table("cashlog").add(new Rec().with("card", m.s("card"), "kind", "U", "date", d, "time", t,
                        "amount", String.valueOf(amount), "id", c.s("id"), "name", c.s("name"), "counter", "贈送 " + friend.s("name")));
                s.table("cashlog").add(new Rec().with("card", friend.s("card"), "kind", "O", "date", d, "time", t,
                        "amount", String.valueOf(amount), "id", to.s("id"), "name", to.s("name"), "counter", "受贈 " + m.s("name")));
            }
            return;
        }
        out.fail("03", "沒有贈送項目");
    }

    // ---- games ----

    private int playsToday(String card, String game) {
        for (Rec p : s.find("gameplay", "card", card)) {
            if (p.s("game").equals(game) && p.s("date").equals(StubServer.today())) {
                return p.i("count");
            }
        }
        return 0;
    }

    private void games(Req r, Reply out) {
        Rec m = members.memberOrFail(r, out);
        if (m == null) {
            return;
        }
        for (Rec g : s.table("game")) {
            out.row("55B6", "55B601", g.s("id"), "55B602", g.s("name"), "55B603", g.s("type"),
                    "55B604", g.s("daily"), "55B605", String.valueOf(playsToday(m.s("card"), g.s("id"))),
                    "55B606", g.s("cost"), "55B607", g.s("img"), "55B608", g.s("desc"));
        }
    }

    /**
     * 249271: a game play (T5575 game id) uses a daily play, or the extra-play point cost when
     * T5599 is Y, then draws a prize; with T5503 the T5575 value is a scanned prize QR code.
     */
    private void play(Req r, Reply out) {
        Rec m = members.memberOrFail(r, out);
        if (m == null) {
            return;
        }
        String card = m.s("card");
        String key = r.get("5575");
        if (r.has("5503")) {
            Rec qr = s.first("qrprize", "key", key);
            if (qr == null) {
                out.fail("Q1", "無效的兌獎條碼");
                return;
            }
            if (qr.s("used").equals("Y")) {
                out.fail("Q2", "此條碼已兌換");
                return;
            }
            qr.put("used", "Y");
            credit(card, qr.s("prize"), out);
            return;
        }
        Rec g = key.length() > 0 ? s.first("game", "id", key) : (s.table("game").isEmpty() ? null : s.table("game").get(0));
        if (g == null) {
            out.fail("G3", "查無此遊戲");
            return;
        }
        int played = playsToday(card, g.s("id"));
        if (played >= g.i("daily")) {
            if (!r.get("5599").equals("Y")) {
                out.fail("G1", "今日遊戲次數已用完");
                return;
            }
            if (!deductPoints(card, g.i("cost"), "遊戲", g.s("name"))) {
                out.fail("51", "點數不足");
                return;
            }
        }
        Rec p = null;
        for (Rec x : s.find("gameplay", "card", card)) {
            if (x.s("game").equals(g.s("id")) && x.s("date").equals(StubServer.today())) {
                p = x;
            }
        }
        if (p == null) {
            p = new Rec().with("card", card, "game", g.s("id"), "date", StubServer.today(), "count", "0", "draws", "0");
            s.table("gameplay").add(p);
        }
        p.put("count", String.valueOf(p.i("count") + 1));
        List<String[]> prizes = split(g.s("prizes"));
        if (prizes.isEmpty()) {
            out.put("5574", "銘謝惠顧");
            out.setMessage("銘謝惠顧");
            return;
        }
        // prizes are drawn in turn, so a run knows what the next play gives
        int draw = 0;
        for (Rec x : s.find("gameplay", "card", card)) {
            if (x.s("game").equals(g.s("id"))) {
                draw += x.i("draws");
            }
        }
        p.put("draws", String.valueOf(p.i("draws") + 1));
        String[] prize = prizes.get(draw % prizes.size());
        credit(card, prize[0] + "~" + prize[1] + "~" + prize[2], out);
    }

    /** Credits a prize "kind~value~label" (P points, C cash value, K catalogue coupon, N nothing). */
    private void credit(String card, String prize, Reply out) {
        String[] p = split(prize).get(0);
        String kind = p[0];
        String label = p[2];
        if (kind.equals("P")) {
            s.creditPoints(card, parse(p[1]), "遊戲獎項", label, 0, s.nextId("G"));
            out.row("5532", "553202", x100(p[1]), "553206", label, "553207", "70");
        } else if (kind.equals("C")) {
            int amount = parse(p[1]);
            Rec c = new Rec().with("card", card, "id", s.nextId("V"), "name", label, "topup", String.valueOf(amount),
                    "balance", String.valueOf(amount), "start", StubServer.today(), "end", StubServer.resolveDate("@D+90"),
                    "type", "60", "typeName", "抵用券", "code", s.nextId("Q"), "detail", label);
            s.table("cash").add(c);
            s.table("cashlog").add(new Rec().with("card", card, "kind", "O", "date", StubServer.today(),
                    "time", StubServer.nowTime(), "amount", String.valueOf(amount), "id", c.s("id"), "name", label, "counter", "遊戲獎項"));
            out.row("5538", "553805", x100(amount), "553809", c.s("code"), "553810", "0", "553811", x100(amount), "553814", label);
        } else if (kind.equals("K")) {
            Rec item = s.first("catalog", "id", p[1]);
            if (item == null) {
                item = new Rec().with("id", p[1], "name", label, "end", StubServer.resolveDate("@D+30"), "kind", "N");
            }
            Rec c = addCoupon(card, item);
            out.row("5549", "554901", c.s("id"), "554913", label.length() > 0 ? label : c.s("name"));
        }
        out.put("5574", label.length() > 0 ? "恭喜獲得 " + label : "銘謝惠顧");
        if (label.length() == 0) {
            // the play pages show T3920 when nothing was won
            out.setMessage("銘謝惠顧");
        }
    }

    // ---- messages ----

    private void messages(Req r, Reply out) {
        String card = r.get("0200");
        for (Rec msg : s.table("message")) {
            if ((msg.s("card").equals(card) || msg.s("card").length() == 0) && !deleted(msg, card)) {
                out.row("5562", "556201", msg.s("id"), "556202", flagged(msg, "read", card) ? "1" : "0",
                        "556203", msg.s("title"), "556204", msg.s("msg"), "556205", msg.s("date"),
                        "556206", msg.s("type"), "556207", msg.s("link"), "556208", msg.s("extra"));
            }
        }
    }

    /** Messages for everyone keep read/deleted per card ("read" holds the cards, comma-separated). */
    private static boolean flagged(Rec msg, String flag, String card) {
        return ("," + msg.s(flag) + ",").contains("," + card + ",") || msg.s(flag).equals("Y");
    }

    private static boolean deleted(Rec msg, String card) {
        return flagged(msg, "deleted", card);
    }

    private void markMessages(Req r, Reply out, String flag) {
        String card = r.get("0200");
        if (s.first("member", "card", card) == null) {
            out.fail("02", "查無會員資料");
            return;
        }
        int n = 0;
        for (String block : r.blocks("5562")) {
            Rec msg = s.first("message", "id", Req.tag(block, "556201"));
            if (msg != null && !flagged(msg, flag, card)) {
                msg.put(flag, msg.s(flag).length() == 0 ? card : msg.s(flag) + "," + card);
                n++;
            } else if (msg != null) {
                n++;
            }
        }
        if (n == 0) {
            out.fail("M1", "查無此訊息");
        }
    }

    // ---- events ----

    private void events(Req r, Reply out) {
        Rec m = members.memberOrFail(r, out);
        if (m == null) {
            return;
        }
        String type = r.get("0230");
        String card = m.s("card");
        if (type.equals("T")) {
            List<String> seen = new ArrayList<String>();
            for (Rec e : s.table("event")) {
                if (!seen.contains(e.s("type"))) {
                    seen.add(e.s("type"));
                    out.row("5568", "556803", e.s("typeName"), "556818", e.s("type"));
                }
            }
        } else if (type.equals("I")) {
            String wanted = r.blocks("5568").isEmpty() ? "" : Req.tag(r.blocks("5568").get(0), "556818");
            for (Rec e : s.table("event")) {
                boolean signed = s.first("signup", "key", card + "/" + e.s("id")) != null;
                // with a type: the events of that type; without: the member's sign-ups, where
                // T556818 carries the sign-up deadline
                if (wanted.length() > 0 ? e.s("type").equals(wanted) : signed) {
                    eventRow(out, e, signed, wanted.length() > 0 ? e.s("type") : e.s("deadline"), wanted.length() == 0);
                }
            }
        } else if (type.equals("A")) {
            String block = r.blocks("5568").isEmpty() ? "" : r.blocks("5568").get(0);
            Rec e = s.first("event", "id", Req.tag(block, "556801"));
            if (e == null) {
                e = s.first("event", "id", Req.tag(block, "556802"));
            }
            if (e == null) {
                out.fail("E2", "查無此活動");
                return;
            }
            if (s.first("signup", "key", card + "/" + e.s("id")) != null) {
                out.fail("E3", "您已報名此活動");
                return;
            }
            if (e.i("taken") >= e.i("seats")) {
                out.fail("E1", "活動名額已滿");
                return;
            }
            e.put("taken", String.valueOf(e.i("taken") + 1));
            String order = s.nextId("");
            s.table("signup").add(new Rec().with("key", card + "/" + e.s("id"), "card", card, "event", e.s("id"),
                    "order", order, "date", StubServer.today()));
            out.put("3700", order);
            eventRow(out, e, true, e.s("type"), false);
        } else {
            out.fail("12", "unknown T0230 " + type);
        }
    }

    /** A sign-up record (mine) carries status "C" in T556806 instead of the place. */
    private void eventRow(Reply out, Rec e, boolean signed, String t556818, boolean mine) {
        int left = Math.max(0, e.i("seats") - e.i("taken"));
        out.row("5568", "556801", e.s("id"), "556802", e.s("id"), "556803", e.s("name"), "556804", e.s("date"),
                "556805", e.s("desc"), "556806", mine ? "C" : e.s("place"), "556807", "000", "556808", e.i("fee") == 0 ? "000" : x100(e.s("fee")),
                "556809", e.s("seats"), "556810", String.valueOf(left), "556811", signed ? "Y" : "N",
                "556812", e.s("img"), "556816", String.valueOf(left), "556818", t556818,
                "556819", signed ? "Y" : "", "556820", e.s("fee"));
    }

    // ---- restaurants ----

    private void restaurants(Req r, Reply out) {
        String block = r.blocks("4237").isEmpty() ? "" : r.blocks("4237").get(0);
        String id = Req.tag(block, "423702");
        String slotBlock = r.blocks("5563").isEmpty() ? "" : r.blocks("5563").get(0);
        String date = Req.tag(slotBlock, "556308");
        for (Rec rs : s.table("restaurant")) {
            // A query for one restaurant's date answers only its free time slots.
            if ((id.length() > 0 && !rs.s("id").equals(id)) || (id.length() > 0 && date.length() > 0)) {
                continue;
            }
            int queue = s.find("queue", "restaurant", rs.s("id")).size() + rs.i("queue");
            out.row("4237", "423702", rs.s("id"), "423703", rs.s("name"), "423704", rs.s("phone"),
                    "423706", rs.s("address"), "423709", rs.s("img"), "423710", rs.s("booking"),
                    "423711", rs.s("waiting"), "423716", rs.s("brand"), "423718", rs.s("logo"),
                    "423719", String.valueOf(queue * rs.i("waitMin")), "423720", String.valueOf(queue),
                    "423723", rs.s("menu"));
        }
        if (id.length() > 0 && date.length() > 0) {
            Rec rs = s.first("restaurant", "id", id);
            if (rs != null) {
                StringBuilder free = new StringBuilder();
                for (String[] slot : slots(rs)) {
                    if (booked(id, date, slot[0]) < parse(slot[1])) {
                        free.append(free.length() > 0 ? "," : "").append(slot[0]);
                    }
                }
                out.row("5563", "556302", rs.s("brand"), "556303", free.toString(), "556308", date);
            }
        }
    }

    /** Slots "time~capacity,..." of a restaurant. */
    private static List<String[]> slots(Rec rs) {
        return split(rs.s("slots").replace(",", ";"));
    }

    private int booked(String restaurant, String date, String slot) {
        int n = 0;
        for (Rec b : s.find("booking", "restaurant", restaurant)) {
            if (b.s("date").equals(date) && b.s("slot").equals(slot)) {
                n++;
            }
        }
        return n;
    }

    /** 340000: T556301 R = booking (takes a slot), W = a waiting-list entry. */
    private void booking(Req r, Reply out) {
        Rec m = members.memberOrFail(r, out);
        if (m == null) {
            return;
        }
        String block = r.blocks("5563").isEmpty() ? "" : r.blocks("5563").get(0);
        String rb = r.blocks("4237").isEmpty() ? "" : r.blocks("4237").get(0);
        Rec rs = s.first("restaurant", "id", Req.tag(rb, "423702"));
        if (rs == null) {
            out.fail("F1", "查無此餐廳");
            return;
        }
        String type = Req.tag(block, "556301");
        String people = Req.tag(block, "556308");
        String no = s.nextId("");
        if (type.equals("R")) {
            String date = Req.tag(block, "556302");
            String slot = Req.tag(block, "556303");
            int capacity = -1;
            for (String[] sl : slots(rs)) {
                if (sl[0].equals(slot)) {
                    capacity = parse(sl[1]);
                }
            }
            if (capacity < 0) {
                out.fail("F2", "無此用餐時段");
                return;
            }
            if (booked(rs.s("id"), date, slot) >= capacity) {
                out.fail("F3", "此時段已額滿");
                return;
            }
            s.table("booking").add(new Rec().with("card", m.s("card"), "restaurant", rs.s("id"), "date", date,
                    "slot", slot, "adults", people, "children", Req.tag(block, "556309"),
                    "name", Req.tag(block, "556310"), "phone", Req.tag(block, "556312"), "no", no));
            out.row("5563", "556301", type, "556302", date, "556303", slot, "556304", no, "556305", "0");
        } else {
            if (!rs.s("waiting").equals("Y")) {
                out.fail("F4", "此餐廳未開放網路候位");
                return;
            }
            int ahead = s.find("queue", "restaurant", rs.s("id")).size() + rs.i("queue");
            s.table("queue").add(new Rec().with("card", m.s("card"), "restaurant", rs.s("id"), "no", no,
                    "people", people, "name", Req.tag(block, "556310"), "phone", Req.tag(block, "556312")));
            out.row("5563", "556301", type, "556302", StubServer.today(), "556303", "", "556304", no,
                    "556305", String.valueOf(ahead));
        }
    }

    // ---- parking ----

    /**
     * 274100: the parking lots as both parking pages read them: T421203 the lot's name, T421208 and
     * T421209 free car and motorcycle spaces (x100), T421211 "lat,lng", T421224 the fee text,
     * T421207 the lot's page and T421214 its discount page; T1206 the last update.
     */
    private void parking(Req r, Reply out) {
        Rec m = members.memberOrFail(r, out);
        if (m == null) {
            return;
        }
        out.put("1206", StubServer.today() + StubServer.nowTime());
        for (Rec p : s.table("parking")) {
            out.row("4212", "421201", p.s("lotId"), "421202", p.s("area"), "421203", p.s("lot"), "421204", "",
                    "421205", "", "421206", "", "421207", p.s("page"), "421208", x100(p.s("car")),
                    "421209", x100(p.s("moto")), "421210", "", "421211", p.s("lat") + "," + p.s("lng"),
                    "421212", p.s("status"), "421214", p.s("discount"), "421224", p.s("fee"));
        }
    }

    /** Free parking hours earned by today's receipts: 1 hour per 1000 spent (T0461 x100). */
    private void parkingDiscount(Req r, Reply out) {
        Rec m = members.memberOrFail(r, out);
        if (m == null) {
            return;
        }
        int spent = 0;
        for (Rec rc : s.find("receipt", "card", m.s("card"))) {
            if (rc.s("date").equals(StubServer.today())) {
                spent += rc.i("amount");
            }
        }
        int hours = spent / 1000 + (m.s("grade").equals("G") ? 2 : m.s("grade").equals("B") ? 1 : 0);
        out.put("0461", x100(hours)).put("0468", x100(spent)).put("0469", x100(1000)).put("0470", x100(hours * 60));
    }

    // ---- newsletters, places, goods ----

    private void newsletters(Reply out) {
        for (Rec e : s.table("edm")) {
            StringBuilder sb = new StringBuilder("<T5553>");
            // 555301 cover image, 555302 pages (page code + image[,shop link]), 555306 start + end.
            tag(sb, "555301", e.s("cover"));
            for (String p : e.s("pages").split("\n")) {
                tag(sb, "555302", p);
            }
            tag(sb, "555303", e.s("title"));
            tag(sb, "555304", e.s("id"));
            tag(sb, "555305", e.s("end"));
            tag(sb, "555306", e.s("start") + e.s("end"));
            sb.append("</T5553>");
            out.raw(sb.toString());
        }
    }

    /** 270152 all floors; 270153 places filtered by type T421304 and brand or keyword T421305. */
    private void places(String op, Req r, Reply out) {
        String type = Req.tag(r.xml, "421304");
        String brand = Req.tag(r.xml, "421305");
        String floor = Req.tag(r.xml, "421303");
        for (Rec p : s.table("place")) {
            if (op.equals("270153")) {
                if (type.length() > 0 && !p.s("type").equals(type)) {
                    continue;
                }
                if (brand.length() > 0 && !(p.s("code").equals(brand) || p.s("name").contains(brand) || p.s("brand").contains(brand))) {
                    continue;
                }
                if (floor.length() > 0 && !p.s("floor").equals(floor)) {
                    continue;
                }
            }
            out.row("4213", "421301", p.s("code"), "421302", p.s("name"), "421303", p.s("floor"), "421304", p.s("type"),
                    "421305", p.s("brand"), "421306", p.s("phone"), "421307", p.s("img"), "421308", p.s("desc"));
        }
    }

    private void goods(Req r, Reply out) {
        out.put("1465", StubServer.resolveDate("@D+1") + "000000");
        for (Rec g : s.table("goods")) {
            out.row("5571", "557101", g.s("id"), "557103", x100(g.s("price")), "557107", g.s("name"),
                    "557133", g.s("img"), "557134", g.s("url"), "557135", g.s("desc"), "557136", g.s("tag"));
        }
    }
}
