// Stand-in for the lottery shop's PHP backend, which can't be had here: serves the endpoints
// the app calls under /backend/ (e.g. /backend/get_users.php); all state is kept in memory.
// Run: java stubs/BackendStub.java [port]
package galletix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.*;
import java.util.*;
import static java.nio.charset.StandardCharsets.UTF_8;

public class BackendStub {
    record User(int id, int adminId, String name, String password, double rate, double comp, double tut) {}
    record Sub(int id, int parentId, String name, double rate) {}
    record Time(int id, int adminId, String time, double commission, double ratio, double tut) {}
    record Item(String number, double amount) {}
    record Voucher(int id, int subId, int no, String session, List<Item> items) {}
    static class Bad extends RuntimeException { Bad(String m) { super(m); } }

    final Map<Integer, User> users = new TreeMap<>();
    final Map<Integer, Sub> subs = new TreeMap<>();
    final Map<Integer, Time> times = new TreeMap<>();
    final Map<Integer, Voucher> vouchers = new TreeMap<>();
    final Set<Integer> inactive = new HashSet<>();
    int nextUser = 1, nextSub = 1, nextTime = 1, nextVoucher = 1;

    public static HttpServer start(int port) {
        try {
            BackendStub state = new BackendStub();
            HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
            s.createContext("/", state::handle); // no executor set: one dispatcher thread
            s.start();
            return s;
        } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    public static void main(String[] args) {
        HttpServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("backend stand-in on http://127.0.0.1:" + s.getAddress().getPort() + "/backend/");
    }

    void handle(HttpExchange ex) throws IOException {
        String out;
        try {
            Params p = new Params();
            p.form(ex.getRequestURI().getRawQuery());
            p.form(new String(ex.getRequestBody().readAllBytes(), UTF_8));
            String path = ex.getRequestURI().getPath();
            if (!path.startsWith("/backend/")) throw new Bad("unknown endpoint " + path);
            synchronized (this) { out = route(path.substring(9), p); }
        } catch (RuntimeException e) {
            out = json(m("status", "error", "message", e instanceof Bad ? e.getMessage() : "internal error: " + e));
        }
        byte[] b = out.getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, b.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(b); }
    }

    String route(String ep, Params p) {
        String sess = p.has("session_id") ? p.get("session_id") : null;
        boolean add = ep.startsWith("add_");
        List<Object> data = new ArrayList<>();
        switch (ep) {
            case "get_users.php" -> {
                Integer admin = p.optId("admin_id");
                Map<Integer, Integer> disp = new HashMap<>();
                for (User u : users.values()) {
                    int d = disp.merge(u.adminId, 1, Integer::sum);
                    if (admin == null || u.adminId == admin)
                        data.add(totals(m("id", u.id, "display_id", d, "username", u.name, "commission_rate", u.rate,
                                "compensation", u.comp, "tut_ratio", u.tut, "is_active", inactive.contains(u.id) ? 0 : 1,
                                "password", u.password), sales(u.id, 0, sess), u.rate));
                }
            }
            case "toggle_user_status.php" -> {
                int id = find(users, p.id("id"), "user").id;
                switch (p.str("status").trim()) {
                    case "1" -> inactive.remove(id);
                    case "0" -> inactive.add(id);
                    default -> throw new Bad("status must be 1 or 0");
                }
                return ok();
            }
            case "delete_user.php" -> {
                int id = find(users, p.id("id"), "user").id;
                users.remove(id);
                for (Sub s : List.copyOf(subs.values())) if (s.parentId == id) dropSub(s.id);
                return ok();
            }
            case "add_time.php", "update_time.php" -> {
                int id = add ? nextTime : find(times, p.id("id"), "time").id;
                times.put(id, new Time(id, p.id("admin_id"), p.str("time"), p.num("commission"), p.num("ratio"), p.num("tut_ratio")));
                if (add) nextTime++;
                return ok("id", id);
            }
            case "get_times.php" -> {
                Integer admin = p.optId("admin_id");
                for (Time t : times.values()) if (admin == null || t.adminId == admin)
                    data.add(m("id", t.id, "time", t.time, "commission", t.commission, "ratio", t.ratio, "tut_ratio", t.tut));
            }
            case "add_user.php", "update_user.php" -> { // new users are active (not in `inactive`)
                int id = add ? nextUser : find(users, p.id("id"), "user").id;
                users.put(id, new User(id, p.id("admin_id"), p.str("username"), p.str("password"),
                        p.num("commission_rate"), p.num("compensation"), p.num("tut_ratio")));
                if (add) nextUser++;
                return ok("id", id);
            }
            case "get_sub_users.php" -> {
                int parent = find(users, p.id("parent_user_id"), "user").id, d = 0;
                for (Sub s : subs.values()) if (s.parentId == parent)
                    data.add(totals(m("id", s.id, "parent_user_id", parent, "display_id", ++d, "username", s.name,
                            "commission_rate", s.rate, "is_active", 1), sales(0, s.id, sess), s.rate));
            }
            case "add_sub_user.php", "update_sub_user.php" -> {
                int id = add ? nextSub : find(subs, p.id("id"), "sub-user").id;
                subs.put(id, new Sub(id, find(users, p.id("parent_user_id"), "user").id, p.str("username"), p.num("commission_rate")));
                if (add) nextSub++;
                return ok("id", id);
            }
            case "delete_sub_user.php" -> {
                dropSub(find(subs, p.id("id"), "sub-user").id);
                return ok();
            }
            case "add_voucher.php" -> {
                Sub s = find(subs, p.id("sub_user_id"), "sub-user");
                int no = 1 + (int) vouchers.values().stream().filter(v -> v.subId == s.id).count();
                Voucher v = new Voucher(nextVoucher, s.id, no, sess, items(p.get("items")));
                vouchers.put(nextVoucher++, v);
                return ok("voucher_id", v.id, "voucher_no", no);
            }
            case "add_voucher_items.php" -> {
                Voucher v = find(vouchers, p.id("voucher_id"), "voucher");
                v.items.addAll(items(p.get("items")));
                return ok("voucher_id", v.id, "total_amount", total(v));
            }
            case "get_numbers.php" -> {
                Map<String, Double> sums = new TreeMap<>();
                for (Voucher v : scope(p, sess)) for (Item i : v.items) sums.merge(i.number, i.amount, Double::sum);
                sums.forEach((n, a) -> data.add(m("number", n, "amount", a)));
            }
            case "get_vouchers.php" -> {
                for (Voucher v : scope(p, sess)) data.add(m("id", v.id, "voucher_no", v.no, "sub_user_id", v.subId,
                        "username", subs.get(v.subId).name, "total_amount", total(v)));
            }
            default -> throw new Bad("unknown endpoint " + ep);
        }
        return ok("data", data);
    }

    // A sub-user's vouchers go with it, so no voucher is left without an owner.
    void dropSub(int id) { subs.remove(id); vouchers.values().removeIf(v -> v.subId == id); }

    // Vouchers of a sub-user (sub_user_id) or of all a user's sub-users (user_id).
    List<Voucher> scope(Params p, String sess) {
        if (p.has("sub_user_id")) return vouchersOf(0, find(subs, p.id("sub_user_id"), "sub-user").id, sess);
        return vouchersOf(find(users, p.id("user_id"), "user").id, 0, sess);
    }

    // One sub-user's (subId > 0) or one user's vouchers, within the session if one is given, in id order.
    List<Voucher> vouchersOf(int userId, int subId, String sess) {
        return vouchers.values().stream().filter(v -> (sess == null || sess.equals(v.session))
                && (subId > 0 ? v.subId == subId : subs.get(v.subId).parentId == userId)).toList();
    }

    double sales(int userId, int subId, String sess) {
        return vouchersOf(userId, subId, sess).stream().mapToDouble(BackendStub::total).sum();
    }

    static double total(Voucher v) { return v.items.stream().mapToDouble(Item::amount).sum(); }

    static Map<String, Object> totals(Map<String, Object> row, double sales, double rate) {
        double c = sales * rate / 100;
        row.put("total_sales", sales);
        row.put("commission_amount", c);
        row.put("net_amount", sales - c);
        return row;
    }

    static <T> T find(Map<Integer, T> map, int id, String what) {
        T t = map.get(id);
        if (t == null) throw new Bad("no " + what + " " + id);
        return t;
    }

    static double number(String s, String what) {
        try { double d = Double.parseDouble(s.trim()); if (Double.isFinite(d)) return d; } catch (RuntimeException e) { }
        throw new Bad("bad " + what);
    }

    static class Params extends HashMap<String, String> {
        void form(String s) {
            if (s != null && !s.isEmpty()) for (String kv : s.split("&")) {
                int e = kv.indexOf('=');
                try { put(URLDecoder.decode(e < 0 ? kv : kv.substring(0, e), UTF_8), e < 0 ? "" : URLDecoder.decode(kv.substring(e + 1), UTF_8)); }
                catch (IllegalArgumentException x) { throw new Bad("malformed form encoding"); }
            }
        }
        boolean has(String k) { return get(k) != null && !get(k).isBlank(); }
        String str(String k) { if (!has(k)) throw new Bad("missing " + k); return get(k); }
        int id(String k) { try { return Integer.parseInt(str(k).trim()); } catch (NumberFormatException e) { throw new Bad("bad " + k); } }
        Integer optId(String k) { return has(k) ? id(k) : null; }
        double num(String k) { return number(str(k), k); }
    }

    // Minimal parser for a flat JSON array of flat objects: [{"number":"123","amount":500}, ...]
    static List<Item> items(String s) {
        if (s == null || s.isBlank()) throw new Bad("missing items");
        List<Item> out = new ArrayList<>();
        Parser r = new Parser(s);
        try {
            r.expect('[');
            while (!r.eat(']')) {
                if (!out.isEmpty()) r.expect(',');
                Map<String, String> o = new HashMap<>();
                r.expect('{');
                while (!r.eat('}')) {
                    if (!o.isEmpty()) r.expect(',');
                    String k = r.string();
                    r.expect(':');
                    o.put(k, r.value());
                }
                String n = o.get("number");
                if (n == null || n.isBlank() || n.equals("null")) throw new Bad("an item has no number");
                out.add(new Item(n, number(o.get("amount"), "item amount")));
            }
            r.ws();
            if (r.i < s.length()) throw new Bad("trailing text");
        } catch (RuntimeException e) { throw new Bad("items is not a JSON array of {number, amount}: " + e.getMessage()); }
        if (out.isEmpty()) throw new Bad("items is empty");
        return out;
    }

    static class Parser {
        final String s; int i;
        Parser(String s) { this.s = s; }
        void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }
        boolean eat(char c) { ws(); if (i < s.length() && s.charAt(i) == c) { i++; return true; } return false; }
        void expect(char c) { if (!eat(c)) throw new Bad("expected " + c + " at " + i); }
        String string() {
            expect('"');
            StringBuilder b = new StringBuilder();
            for (char c; (c = s.charAt(i++)) != '"'; b.append(c)) if (c == '\\') switch (c = s.charAt(i++)) {
                case 'n' -> c = '\n'; case 't' -> c = '\t'; case 'r' -> c = '\r';
                case 'u' -> { c = (char) Integer.parseInt(s.substring(i, i + 4), 16); i += 4; }
                default -> { }
            }
            return b.toString();
        }
        String value() { // a string, or a bare number/literal as its text
            ws();
            if (i < s.length() && s.charAt(i) == '"') return string();
            int st = i;
            while (i < s.length() && ",}] \t\r\n".indexOf(s.charAt(i)) < 0) i++;
            if (st == i) throw new Bad("expected a value at " + i);
            return s.substring(st, i);
        }
    }

    static Map<String, Object> m(Object... kv) {
        Map<String, Object> o = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    static String ok(Object... kv) { Map<String, Object> o = m("status", "success"); o.putAll(m(kv)); return json(o); }

    static String json(Object o) {
        if (o instanceof String s) return quote(s);
        if (o instanceof Double d) return d == Math.rint(d) && Math.abs(d) < 1e15 ? Long.toString(d.longValue()) : d.toString();
        if (o instanceof Number n) return n.toString();
        boolean obj = o instanceof Map;
        StringJoiner j = new StringJoiner(",", obj ? "{" : "[", obj ? "}" : "]");
        if (o instanceof Map<?, ?> map) map.forEach((k, v) -> j.add(quote((String) k) + ":" + json(v)));
        else ((List<?>) o).forEach(v -> j.add(json(v)));
        return j.toString();
    }

    static String quote(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) switch (c) {
            case '"', '\\' -> b.append('\\').append(c);
            case '\n' -> b.append("\\n");
            case '\r' -> b.append("\\r");
            case '\t' -> b.append("\\t");
            default -> b.append(c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        }
        return b.append('"').toString();
    }
}
