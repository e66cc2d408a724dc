package stub;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import stub.StubServer.Rec;
import stub.StubServer.Reply;
import stub.StubServer.Req;

/**
 * Stand-in for the store's back-end, for tests and runs here: the member side (login, register,
 * certification codes, password reset, profile update, favourites, membership deletion, coupon
 * write-off, receipt satisfaction, e-wallet pay password and balance, card data, member lookup,
 * app parameters, online-shop token).
 */
class MemberOps {

    private final StubServer s;

    MemberOps(StubServer s) {
        this.s = s;
    }

    boolean handle(String op, Req r, Reply out) {
        if (op.equals("390001")) {
            member(r, out);
        } else if (op.equals("392022")) {
            payPassword(r, out);
        } else if (op.equals("250170")) {
            cardData(r, out);
        } else if (op.equals("250115")) {
            lookupByPhone(r, out);
        } else if (op.equals("207000")) {
            walletBalance(r, out);
        } else if (op.equals("920171")) {
            appData(r, out);
        } else if (op.equals("390018")) {
            shopToken(r, out);
        } else {
            return false;
        }
        return true;
    }

    // ---- shared ----

    /** The member a request names: card number T0200, else ID T0231, else phone T0203. */
    Rec member(Req r) {
        Rec m = null;
        if (r.get("0200").length() > 0) {
            m = s.first("member", "card", r.get("0200"));
        }
        if (m == null && r.get("0231").length() > 0) {
            m = s.first("member", "id", r.get("0231").toUpperCase());
        }
        if (m == null && r.get("0203").length() > 0) {
            m = s.first("member", "phone", r.get("0203"));
        }
        return m;
    }

    /** The member, or null after answering "unknown member". */
    Rec memberOrFail(Req r, Reply out) {
        Rec m = member(r);
        if (m == null) {
            out.fail("02", "查無會員資料");
        }
        return m;
    }

    /** The member when T0232 matches the login password, or null after answering the failure. */
    Rec checkedMember(Req r, Reply out) {
        Rec m = memberOrFail(r, out);
        if (m != null && !m.s("pw").equals(r.get("0232"))) {
            out.fail("01", "密碼錯誤");
            return null;
        }
        return m;
    }

    /** Checks T0221 against the code issued to the phone. */
    private boolean codeMatches(String phone, String code) {
        String issued = s.certCodes.get(phone);
        return issued != null && issued.equals(code);
    }

    private String issueCode(String phone) {
        String code = String.valueOf(100000 + s.random.nextInt(900000));
        s.certCodes.put(phone, code);
        return code;
    }

    /** The dynamic (time-limited) card number shown as barcode: card + hhmm. */
    static String dynamicCard(Rec m) {
        return m.s("card") + StubServer.nowTime().substring(0, 4);
    }

    // ---- 390001 ----

    private void member(Req r, Reply out) {
        String type = r.get("0230");
        if (type.equals("I")) {
            login(r, out);
        } else if (type.equals("A")) {
            String phone = r.get("0203");
            if (phone.length() == 0) {
                out.fail("03", "請輸入手機號碼");
                return;
            }
            out.put("0203", phone).put("0221", issueCode(phone));
        } else if (type.equals("B")) {
            register(r, out);
        } else if (type.equals("F")) {
            resetPassword(r, out);
        } else if (type.equals("J") || type.equals("L") || type.equals("K")) {
            favourites(type, r, out);
        } else if (type.equals("DM")) {
            Rec m = checkedMember(r, out);
            if (m != null) {
                m.put("deleteStatus", "1");
                out.put("0244", "1");
            }
        } else if (type.equals("M")) {
            modify(r, out);
        } else {
            out.fail("12", "unknown T0230 " + type);
        }
    }

    private void login(Req r, Reply out) {
        Rec m = null;
        if (r.get("0231").length() > 0) {
            m = s.first("member", "id", r.get("0231").toUpperCase());
        }
        if (m == null && r.get("0200").length() > 0) {
            m = s.first("member", "card", r.get("0200"));
        }
        if (m == null && r.get("0231").length() > 0) {
            // the login page sends the certified phone number as the account
            m = s.first("member", "phone", r.get("0231"));
        }
        if (m == null) {
            out.fail("02", "查無會員資料");
            return;
        }
        if (!m.s("pw").equals(r.get("0232"))) {
            out.fail("01", "帳號或密碼錯誤");
            return;
        }
        if (m.s("n3").equals("Y")) {
            out.setCode("N3");
        }
        int played = 0;
        for (Rec p : s.find("gameplay", "card", m.s("card"))) {
            if (p.s("date").equals(StubServer.today())) {
                played += p.i("count");
            }
        }
        out.put("0200", m.s("card"))
                .put("0202", "M" + Integer.toHexString(m.s("id").hashCode()).toUpperCase())
                .put("0203", m.s("phone"))
                .put("0204", m.s("birthday"))
                .put("0209", m.s("carrier"))
                .put("0210", m.s("carNo"))
                .put("0232", m.s("pw"))
                .put("0233", m.s("name"))
                .put("0234", m.s("gender"))
                .put("0235", m.s("marriage"))
                .put("0237", m.s("email"))
                .put("0239", m.s("address"))
                .put("0243", m.s("phone"))
                .put("0244", m.s("deleteStatus"))
                .put("0247", m.s("zip"))
                .put("0251", m.s("grade"))
                .put("0259", m.s("subscription"))
                .put("0277", m.s("netAmt"))
                .put("02C6", m.s("payPw").length() > 0 ? "1" : "0")
                .put("02D1", m.s("privacy"))
                .put("0422", String.valueOf(played))
                .put("1402", m.s("rightEnd"))
                .put("1403", m.s("rightStart"));
        int invited = 0;
        for (Rec o : s.table("member")) {
            if (o.s("recommend").equals(m.s("phone"))) {
                invited++;
            }
        }
        out.row("02F0", "02F001", StubServer.today().substring(0, 4), "02F002", String.valueOf(invited));
        // Login gifts waiting for the member go out once: points (T5532) and lucky numbers (T5573).
        for (Rec g : s.find("logingift", "card", m.s("card"))) {
            if (g.s("given").length() > 0) {
                continue;
            }
            g.put("given", StubServer.today());
            if (g.s("kind").equals("P")) {
                out.row("5532", "553202", g.s("points"), "553206", g.s("text"));
                // the answer is in hundredths; the member gets the points the dialog shows
                s.creditPoints(m.s("card"), g.i("points") / 100, "登入禮", g.s("text"), 0, s.nextId("G"));
            } else if (g.s("kind").equals("L")) {
                out.row("5573", "557302", g.s("campaign"), "557303", g.s("number"), "557304", StubServer.today());
            }
        }
    }

    private void register(Req r, Reply out) {
        String id = r.get("0202").toUpperCase();
        String phone = r.get("0203");
        if (!codeMatches(phone, r.get("0221"))) {
            out.fail("14", "驗證碼錯誤，請重新認證");
            return;
        }
        if (id.length() == 0 || r.get("0232").length() == 0) {
            out.fail("03", "資料不完整");
            return;
        }
        if (s.first("member", "id", id) != null || s.first("member", "phone", phone) != null) {
            out.fail("05", "此身分證字號或手機已是會員");
            return;
        }
        String card = "2" + String.format("%011d", 100000000L + s.table("member").size() * 7L + s.sequence++);
        Rec m = new Rec().with("card", card, "id", id, "pw", r.get("0232"), "phone", phone,
                "name", r.get("0233"), "gender", r.get("0234"), "birthday", r.get("0204"),
                "email", r.get("0237"), "address", r.get("0239"), "zip", r.get("0247"),
                "marriage", r.get("0235"), "subscription", r.get("0259"), "recommend", r.get("0243"),
                "grade", "N", "netAmt", "0", "rightStart", StubServer.today(), "rightEnd", StubServer.resolveDate("@Y+1"),
                "privacy", r.get("02D1").length() > 0 ? r.get("02D1") : "1", "n3", "N", "payPw", "", "deleteStatus", "0");
        s.table("member").add(m);
        s.table("wallet").add(new Rec().with("card", card, "balance", "0"));
        s.certCodes.remove(phone);
        out.put("0200", card);
    }

    private void resetPassword(Req r, Reply out) {
        String phone = r.get("0203");
        if (r.has("0221")) {
            // a code was issued before: check it and set the new password
            if (!codeMatches(phone, r.get("0221"))) {
                out.fail("14", "驗證碼錯誤，請重新認證");
                return;
            }
            Rec m = s.first("member", "phone", phone);
            if (m == null) {
                out.fail("02", "查無會員資料");
                return;
            }
            if (r.get("0248").length() == 0) {
                out.fail("03", "請輸入新密碼");
                return;
            }
            m.put("pw", r.get("0248"));
            s.certCodes.remove(phone);
            out.put("0200", m.s("card"));
        } else {
            // ID and phone must belong together; a code is then issued to the phone
            Rec m = s.first("member", "id", r.get("0231").toUpperCase());
            if (m == null || !m.s("phone").equals(phone)) {
                out.fail("02", "身分證字號與手機號碼不符");
                return;
            }
            out.put("0221", issueCode(phone));
        }
    }

    /** Tags of the request head; what follows them in a favourites request is the item itself. */
    private static final Set<String> HEAD = new HashSet<String>(Arrays.asList(
            "0100", "0200", "0230", "0231", "0232", "0279", "0300", "1200", "1300", "4100", "4200", "5509"));

    private static String itemPart(Req r) {
        String x = r.xml.replace("<Trans>", "").replace("</Trans>", "");
        for (String t : HEAD) {
            for (String v : Req.tags(x, t)) {
                x = x.replace("<T" + t + ">" + v + "</T" + t + ">", "");
            }
        }
        return x.trim();
    }

    private void favourites(String type, Req r, Reply out) {
        Rec m = memberOrFail(r, out);
        if (m == null) {
            return;
        }
        String card = m.s("card");
        if (type.equals("J")) {
            StringBuilder sb = new StringBuilder();
            for (Rec f : s.find("favourite", "card", card)) {
                sb.append(f.s("tag"));
            }
            out.raw(sb.toString());
            return;
        }
        String item = itemPart(r);
        if (item.length() == 0) {
            out.fail("03", "沒有收藏項目");
            return;
        }
        Rec existing = null;
        for (Rec f : s.find("favourite", "card", card)) {
            if (f.s("tag").equals(item)) {
                existing = f;
            }
        }
        if (type.equals("L") && existing == null) {
            s.table("favourite").add(new Rec().with("card", card, "tag", item));
        } else if (type.equals("K")) {
            if (existing == null) {
                out.fail("04", "收藏項目不存在");
                return;
            }
            s.table("favourite").remove(existing);
        }
    }

    private void modify(Req r, Reply out) {
        if (r.has("02C7")) {
            // e-wallet pay password change: old one in T02C7, new one in T0248
            Rec m = checkedMember(r, out);
            if (m == null) {
                return;
            }
            if (!m.s("payPw").equals(r.get("02C7"))) {
                out.fail("P3", "原支付密碼錯誤");
                return;
            }
            if (r.get("0248").length() == 0) {
                out.fail("03", "請輸入新支付密碼");
                return;
            }
            m.put("payPw", r.get("0248"));
            out.put("0200", dynamicCard(m));
            return;
        }
        List<String> coupons = r.blocks("5549");
        if (!coupons.isEmpty()) {
            writeOff(r, coupons.get(0), out);
            return;
        }
        List<String> receipts = r.blocks("5542");
        if (!receipts.isEmpty()) {
            Rec m = memberOrFail(r, out);
            if (m == null) {
                return;
            }
            String no = Req.tag(receipts.get(0), "554209");
            for (Rec rc : s.find("receipt", "card", m.s("card"))) {
                if (rc.s("no").equals(no)) {
                    rc.put("sat", Req.tag(receipts.get(0), "554226"));
                    return;
                }
            }
            out.fail("R2", "查無此發票");
            return;
        }
        Rec m = checkedMember(r, out);
        if (m == null) {
            return;
        }
        String[][] fields = {{"0204", "birthday"}, {"0209", "carrier"}, {"0210", "carNo"}, {"0233", "name"},
                {"0234", "gender"}, {"0235", "marriage"}, {"0237", "email"}, {"0239", "address"},
                {"0243", "recommend"}, {"0247", "zip"}, {"0248", "pw"}, {"0259", "subscription"}, {"02D1", "privacy"}};
        for (String[] f : fields) {
            if (r.has(f[0]) && r.get(f[0]).length() > 0) {
                // the carrier and plate pages send "DELETE" to clear their value
                m.put(f[1], r.get(f[0]).equals("DELETE") ? "" : r.get(f[0]));
            }
        }
        if (m.s("n3").equals("Y") && m.s("name").length() > 0 && m.s("birthday").length() > 0) {
            m.put("n3", "N");
        }
        out.put("0200", m.s("card"));
    }

    /** Coupon write-off (T5549 block with the coupon id and the scanned code in T554952). */
    private void writeOff(Req r, String block, Reply out) {
        Rec m = memberOrFail(r, out);
        if (m == null) {
            return;
        }
        Rec c = s.first("coupon", "id", Req.tag(block, "554901"));
        if (c == null || !c.s("card").equals(m.s("card"))) {
            out.fail("C2", "查無此優惠券");
            return;
        }
        if (c.s("used").equals("Y")) {
            out.fail("C1", "此優惠券已使用");
            return;
        }
        if (c.s("end").compareTo(StubServer.today()) < 0) {
            out.fail("C3", "此優惠券已過期");
            return;
        }
        String code = Req.tag(block, "554952");
        if (c.s("store").length() > 0 && !c.s("store").equalsIgnoreCase(code)) {
            out.fail("C4", "櫃位代碼錯誤");
            return;
        }
        c.put("used", "Y");
        c.put("usedAt", StubServer.today() + StubServer.nowTime());
        c.put("place", code.length() > 0 ? code : c.s("counter"));
    }

    // ---- 392022 ----

    private void payPassword(Req r, Reply out) {
        String type = r.get("0230");
        if (type.equals("MP")) {
            Rec m = checkedMember(r, out);
            if (m == null) {
                return;
            }
            if (m.s("payPw").length() > 0) {
                out.fail("P4", "已設定支付密碼");
                return;
            }
            if (!r.get("02C7").matches("\\d{4,8}")) {
                out.fail("03", "支付密碼格式錯誤");
                return;
            }
            m.put("payPw", r.get("02C7"));
            out.put("0200", dynamicCard(m));
        } else if (type.equals("F")) {
            Rec m = memberOrFail(r, out);
            if (m == null) {
                return;
            }
            String phone = r.get("0203").length() > 0 ? r.get("0203") : m.s("phone");
            if (!phone.equals(m.s("phone")) || !codeMatches(phone, r.get("0221"))) {
                out.fail("14", "驗證碼錯誤，請重新認證");
                return;
            }
            if (!r.get("0248").matches("\\d{4,8}")) {
                out.fail("03", "支付密碼格式錯誤");
                return;
            }
            m.put("payPw", r.get("0248"));
            s.certCodes.remove(phone);
            out.put("0200", dynamicCard(m));
        } else {
            out.fail("12", "unknown T0230 " + type);
        }
    }

    // ---- cards, lookup, wallet ----

    private void cardData(Req r, Reply out) {
        Rec m = memberOrFail(r, out);
        if (m == null) {
            return;
        }
        out.put("0200", dynamicCard(m));
        out.row("0299", "029901", m.s("card"), "029902", "會員卡", "029903", m.s("name"),
                "029905", m.s("rightEnd"), "029908", m.s("birthday"));
    }

    private void lookupByPhone(Req r, Reply out) {
        Rec m = s.first("member", "phone", r.get("0203"));
        if (m == null || m.s("deleteStatus").equals("1")) {
            out.fail("02", "查無此手機號碼的會員");
            return;
        }
        out.row("0299", "029901", m.s("card"), "029902", m.s("phone"), "029903", m.s("name"), "029907", m.s("gender"));
    }

    private void walletBalance(Req r, Reply out) {
        Rec m = memberOrFail(r, out);
        if (m == null) {
            return;
        }
        // an empty T02C7 only asks for the balance; a pay request carries the pay password
        if (r.get("02C7").length() > 0 && m.s("payPw").length() == 0) {
            out.fail("P2", "尚未設定支付密碼");
            return;
        }
        if (r.get("02C7").length() > 0 && !m.s("payPw").equals(r.get("02C7"))) {
            out.fail("P3", "支付密碼錯誤");
            return;
        }
        Rec w = s.first("wallet", "card", m.s("card"));
        int balance = w == null ? 0 : w.i("balance");
        out.put("0200", dynamicCard(m));
        out.row("5537", "553701", m.s("card"), "553705", String.valueOf(balance * 100), "553711", "EW10");
        for (Rec c : s.find("cash", "card", m.s("card"))) {
            out.row("5538", "553801", m.s("card"), "553803", c.s("id"), "553804", c.s("name"),
                    "553807", String.valueOf(c.i("balance") * 100), "553808", c.s("end"), "553813", c.s("type"));
        }
    }

    // ---- app parameters and shop token ----

    private void appData(Req r, Reply out) {
        int seq = 1;
        for (Rec a : s.table("app")) {
            StringBuilder sb = new StringBuilder("<T5595>");
            sb.append("<T559501>").append(seq++).append("</T559501>");
            sb.append("<T559502>").append(a.s("key")).append("</T559502>");
            for (String v : a.s("v").split("\n", -1)) {
                sb.append("<T559503>").append(Reply.val(v)).append("</T559503>");
            }
            sb.append("<T559504>").append(Reply.val(a.s("v4"))).append("</T559504>");
            sb.append("<T559505>").append(Reply.val(a.s("v5"))).append("</T559505>");
            sb.append("</T5595>");
            out.raw(sb.toString());
        }
        Rec v = s.table("version").isEmpty() ? new Rec() : s.table("version").get(0);
        out.row("5588", "558801", "A", "558899", v.s("v"));
    }

    private void shopToken(Req r, Reply out) {
        Rec m = checkedMember(r, out);
        if (m == null) {
            return;
        }
        if (m.s("token").length() == 0) {
            m.put("token", "EC" + Long.toHexString(s.random.nextLong() & 0xffffffffffffL).toUpperCase());
        }
        out.put("3700", m.s("token")).put("4100", "EC" + m.s("card").substring(Math.max(0, m.s("card").length() - 6)));
    }
}
