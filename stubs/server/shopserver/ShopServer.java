/*
 * Stand-in for the shop's backend server, which this repository does not have: a small in-memory
 * HTTP server on 127.0.0.1 under the context path /shop/, seeded from seed.json, with the picture
 * files of pics/. Every reply is computed from the request and the data. The SMS gateway behind
 * getCode is a stand-in too: the code is printed to System.out and kept for khadduser (and for
 * tests, through lastCode(phone)).
 *
 * Start: java shopserver.ShopServer [port]   (or -Dshop.port=...; default 8080)
 */
package shopserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class ShopServer {

    /** Goods per page of every list: three rows of the two-column grids. */
    public static final int PAGE_SIZE = 6;
    static final String LOGIN_INFO = "请先登录！";
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final int requestedPort;
    private final Object lock = new Object();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Integer> sessions = new HashMap<>();   // sid -> userId
    private final Map<String, String> codes = new HashMap<>();       // phone -> last SMS code
    private final Map<String, byte[]> pictures = new HashMap<>();
    private ShopData data = ShopData.load();
    private int orderSeq;
    private HttpServer server;
    private ExecutorService pool;

    public ShopServer(int port) {
        this.requestedPort = port;
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("shop.port", "8080"));
        ShopServer s = new ShopServer(port);
        s.start();
        System.out.println("Shop server stand-in listening on http://127.0.0.1:" + s.getPort() + "/shop/");
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", requestedPort), 0);
        pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "shop-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/shop/", this::handle);
        server.start();
    }

    public void stop() {
        if (server != null) server.stop(0);
        if (pool != null) pool.shutdownNow();
        server = null;
    }

    public int getPort() {
        return server == null ? requestedPort : server.getAddress().getPort();
    }

    /** The last auth code the SMS stand-in issued for that phone, or null. */
    public String lastCode(String phone) {
        synchronized (lock) {
            return codes.get(phone == null ? "" : phone.trim());
        }
    }

    /** Back to the seed data: sessions, codes, carts, orders and users as at start. */
    public void reset() {
        synchronized (lock) {
            data = ShopData.load();
            sessions.clear();
            codes.clear();
            orderSeq = 0;
        }
    }

    // ---------------------------------------------------------------- HTTP

    private record Reply(int status, String type, byte[] body) {
        static Reply json(JsonObject o) {
            return new Reply(200, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            String path = URLDecoder.decode(ex.getRequestURI().getRawPath(), StandardCharsets.UTF_8);
            String name = path.substring(path.indexOf("/shop/") + "/shop/".length()).replace("/", "").trim();
            Map<String, JsonElement> p = params(ex);
            synchronized (lock) {
                reply = dispatch(name, p);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = Reply.json(fail("服务器异常：" + e));
            reply = new Reply(500, reply.type(), reply.body());
        }
        ex.getResponseHeaders().set("Content-Type", reply.type());
        ex.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body());
        }
    }

    /** Query parameters merged with the JSON (or form) body; the body wins on a clash. */
    private static Map<String, JsonElement> params(HttpExchange ex) throws IOException {
        Map<String, JsonElement> p = new HashMap<>();
        parseForm(ex.getRequestURI().getRawQuery(), p);
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        if (body.startsWith("{")) {
            try {
                p.putAll(fields(JsonParser.parseString(body).getAsJsonObject()));
            } catch (RuntimeException ignored) {
                // not JSON after all: nothing from the body
            }
        } else if (!body.isEmpty()) {
            parseForm(body, p);
        }
        return p;
    }

    private static Map<String, JsonElement> fields(JsonObject o) {
        Map<String, JsonElement> m = new HashMap<>();
        for (Map.Entry<String, JsonElement> e : o.entrySet()) m.put(e.getKey(), e.getValue());
        return m;
    }

    private static void parseForm(String raw, Map<String, JsonElement> p) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            p.put(k, new JsonPrimitive(v));
        }
    }

    private Reply dispatch(String name, Map<String, JsonElement> p) {
        switch (name) {
            case "getloadPic": return picture(p);
            case "client": return clientPage(p);
            default: break;
        }
        JsonObject o;
        switch (name) {
            case "selectByHot": o = goodsPage(p, g -> g.isHot, byCountDesc()); break;
            case "selectByNew": o = goodsPage(p, g -> g.isNew, Comparator.comparing((ShopData.Good g) -> g.inTime).reversed().thenComparingInt(g -> g.comId)); break;
            case "selectTop": o = goodsPage(p, g -> g.isTop, byCountDesc()); break;
            case "selectCom": o = goodsPage(p, g -> true, Comparator.comparingInt(g -> g.comId)); break;
            case "selectBy": o = selectBy(p); break;
            case "selectAllFComtypes": o = comTypes(); break;
            case "getMyAdve": o = adverts(p); break;
            case "selectMyPhone": o = ok("查询成功"); o.addProperty("phone", data.servicePhone); break;
            case "selectWEBCommentsBy": o = comments(p); break;
            case "getCode": o = getCode(p); break;
            case "khadduser": o = register(p); break;
            case "getLogin": o = login(p); break;
            case "getUserByKHId": o = authed(p, this::userInfo); break;
            case "updateUserName": o = authed(p, u -> updateUserName(u, p)); break;
            case "getAllCart": o = authed(p, this::cart); break;
            case "addcart": o = authed(p, u -> addCart(u, p)); break;
            case "deleteCart": o = authed(p, u -> deleteCart(u, p)); break;
            case "selectReaddress": o = authed(p, this::addressList); break;
            case "addreaddress": o = authed(p, u -> saveAddress(u, p, false)); break;
            case "updatereaddress": o = authed(p, u -> saveAddress(u, p, true)); break;
            case "deleteReaddress": o = authed(p, u -> deleteAddress(u, p)); break;
            case "getUserOrdersByUid": o = authed(p, u -> orders(u, p)); break;
            case "addOrder": o = authed(p, u -> addOrder(u, p)); break;
            case "payOrder": o = authed(p, u -> payOrder(u, p)); break;
            case "confirmOrder": o = authed(p, u -> confirmOrder(u, p)); break;
            case "addComment": o = authed(p, u -> addComment(u, p)); break;
            case "selectMyMessage": o = authed(p, this::messages); break;
            case "addFeedback": o = authed(p, u -> addFeedback(u, p)); break;
            default:
                Reply r = Reply.json(fail("没有这个接口：" + name));
                return new Reply(404, r.type(), r.body());
        }
        return Reply.json(o);
    }

    // ---------------------------------------------------------------- helpers

    private static JsonObject ok(String info) {
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        o.addProperty("info", info);
        return o;
    }

    private static JsonObject fail(String info) {
        JsonObject o = new JsonObject();
        o.addProperty("success", false);
        o.addProperty("info", info);
        return o;
    }

    private static String str(Map<String, JsonElement> p, String key) {
        JsonElement e = p.get(key);
        if (e == null || e instanceof JsonNull) return "";
        return e.isJsonPrimitive() ? e.getAsString().trim() : e.toString();
    }

    /** Untrimmed (passwords). */
    private static String raw(Map<String, JsonElement> p, String key) {
        JsonElement e = p.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : "";
    }

    private static int num(Map<String, JsonElement> p, String key, int dflt) {
        try {
            return new BigDecimal(str(p, key)).intValueExact();
        } catch (RuntimeException e) {
            return dflt;
        }
    }

    private static BigDecimal money(Map<String, JsonElement> p, String key) {
        try {
            return new BigDecimal(str(p, key));
        } catch (RuntimeException e) {
            return BigDecimal.ZERO;
        }
    }

    private static String now() { return LocalDateTime.now().format(TIME); }

    private static boolean isMobile(String s) { return s.matches("1[3-9]\\d{9}"); }

    /** The signed-in user for userid + sid, else the login refusal. */
    private JsonObject authed(Map<String, JsonElement> p, Function<ShopData.User, JsonObject> f) {
        Integer uid = sessions.get(str(p, "sid"));
        if (uid == null || !String.valueOf(uid).equals(str(p, "userid")) || data.user(uid) == null) {
            return fail(LOGIN_INFO);
        }
        return f.apply(data.user(uid));
    }

    /** A good as the lists send it: comPic a string holding a JSON array, or (in orders, cart) a real array. */
    private static JsonObject goodJson(ShopData.Good g, boolean picAsString) {
        JsonObject o = new JsonObject();
        o.addProperty("comId", g.comId);
        o.addProperty("comName", g.comName);
        o.addProperty("comallname", g.comallname);
        o.addProperty("comDescribe", g.comDescribe);
        JsonArray pics = new JsonArray();
        g.comPic.forEach(pics::add);
        if (picAsString) o.addProperty("comPic", pics.toString()); else o.add("comPic", pics);
        o.addProperty("city", g.city);
        o.addProperty("stock", g.stock);
        o.addProperty("countclick", g.countclick);
        o.addProperty("isHot", g.isHot);
        o.addProperty("isTop", g.isTop);
        o.addProperty("isNew", g.isNew);
        o.addProperty("isGift", g.isGift);
        o.addProperty("prompt", g.prompt);
        o.addProperty("batch", g.batch);
        o.addProperty("brand", g.brand);
        o.addProperty("inTime", g.inTime);
        o.addProperty("inPrice", g.inPrice);
        o.addProperty("outPrice", g.outPrice);
        o.addProperty("truePrice", g.truePrice);
        o.addProperty("discount", g.discount);
        o.addProperty("comTypeId", g.comTypeId);
        return o;
    }

    private static <T> JsonObject page(List<T> all, int page, Function<T, JsonElement> toJson) {
        int pages = (all.size() + PAGE_SIZE - 1) / PAGE_SIZE;
        int p = Math.max(page, 1);
        JsonArray list = new JsonArray();
        for (int i = (p - 1) * PAGE_SIZE; i < Math.min(all.size(), p * PAGE_SIZE); i++) {
            list.add(toJson.apply(all.get(i)));
        }
        JsonObject o = ok("查询成功");
        o.addProperty("page", pages);
        o.addProperty("total", all.size());
        o.add("list", list);
        return o;
    }

    /** "北京市" and "北京" are the same city. */
    private static String cityKey(String c) {
        c = c == null ? "" : c.trim();
        return c.endsWith("市") ? c.substring(0, c.length() - 1) : c;
    }

    /** A city no good is in (empty, "——", or one the shop doesn't serve) filters nothing. */
    private Predicate<ShopData.Good> cityFilter(String city) {
        String key = cityKey(city);
        boolean served = data.goods.stream().anyMatch(g -> cityKey(g.city).equals(key));
        if (!served) return g -> true;
        return g -> cityKey(g.city).equals(key);
    }

    private static Comparator<ShopData.Good> byCountDesc() {
        return Comparator.comparingInt((ShopData.Good g) -> -g.countclick).thenComparingInt(g -> g.comId);
    }

    // ---------------------------------------------------------------- goods

    private JsonObject goodsPage(Map<String, JsonElement> p, Predicate<ShopData.Good> kind, Comparator<ShopData.Good> order) {
        List<ShopData.Good> list = data.goods.stream().filter(kind).filter(cityFilter(str(p, "city")))
                .sorted(order).collect(Collectors.toList());
        return page(list, num(p, "page", 1), g -> goodJson(g, true));
    }

    /** null = no order by that key; "desc"/"true"/"1" descending; "asc"/"false"/"0" ascending. */
    private static Boolean descending(String v) {
        switch (v.toLowerCase(Locale.ROOT)) {
            case "desc": case "true": case "1": return true;
            case "asc": case "false": case "0": return false;
            default: return null;
        }
    }

    private JsonObject selectBy(Map<String, JsonElement> p) {
        int ctid = num(p, "ctid", 0);
        BigDecimal top = money(p, "topprice"), down = money(p, "downprice");
        boolean ranged = top.signum() != 0 || down.signum() != 0;
        BigDecimal lo = top.min(down), hi = top.max(down);
        String brand = str(p, "brand").toLowerCase(Locale.ROOT);
        String key = str(p, "comname").toLowerCase(Locale.ROOT);
        Predicate<ShopData.Good> f = cityFilter(str(p, "city"));
        f = f.and(g -> ctid == 0 || g.comTypeId == ctid);
        f = f.and(g -> !ranged || (g.truePrice.compareTo(lo) >= 0 && g.truePrice.compareTo(hi) <= 0));
        f = f.and(g -> brand.isEmpty() || g.brand.toLowerCase(Locale.ROOT).contains(brand));
        f = f.and(g -> key.isEmpty() || (g.comName + " " + g.comallname + " " + g.brand + " " + g.comDescribe)
                .toLowerCase(Locale.ROOT).contains(key));
        Comparator<ShopData.Good> order = (a, b) -> 0;
        Boolean priceDesc = descending(str(p, "isdesc"));
        if (priceDesc != null) {
            Comparator<ShopData.Good> c = Comparator.comparing(g -> g.truePrice);
            order = order.thenComparing(priceDesc ? c.reversed() : c);
        }
        Boolean countDesc = descending(str(p, "countclick"));
        if (countDesc != null) {
            Comparator<ShopData.Good> c = Comparator.comparingInt(g -> g.countclick);
            order = order.thenComparing(countDesc ? c.reversed() : c);
        }
        order = order.thenComparingInt(g -> g.comId);
        List<ShopData.Good> list = data.goods.stream().filter(f).sorted(order).collect(Collectors.toList());
        return page(list, num(p, "page", 1), g -> goodJson(g, true));
    }

    private JsonObject comTypes() {
        JsonArray list = new JsonArray();
        for (ShopData.ComType t : data.types) {
            JsonObject o = new JsonObject();
            o.addProperty("comTypeId", t.comTypeId);
            o.addProperty("comTypeName", t.comTypeName);
            o.addProperty("comTypeCon", t.comTypeCon);
            list.add(o);
        }
        JsonObject o = ok("查询成功");
        o.add("list", list);
        return o;
    }

    private JsonObject adverts(Map<String, JsonElement> p) {
        return page(data.adverts, num(p, "page", 1), a -> {
            JsonObject o = new JsonObject();
            o.addProperty("aid", a.aid);
            o.addProperty("title", a.title);
            o.addProperty("hisurl", a.hisurl);
            o.addProperty("pictureid", a.pictureid);
            return o;
        });
    }

    private Reply picture(Map<String, JsonElement> p) {
        String id = str(p, "picid");
        if (id.endsWith(".png")) id = id.substring(0, id.length() - 4);
        byte[] png = null;
        if (id.matches("[A-Za-z0-9_-]+")) {
            png = pictures.get(id);
            if (png == null) {
                png = ShopData.resource("pics/" + id + ".png");
                if (png != null) pictures.put(id, png);
            }
        }
        if (png == null) {
            Reply r = Reply.json(fail("图片不存在：" + id));
            return new Reply(404, r.type(), r.body());
        }
        return new Reply(200, "image/png", png);
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** The web details page of one good. */
    private Reply clientPage(Map<String, JsonElement> p) {
        ShopData.Good g = data.good(num(p, "comid", -1));
        StringBuilder b = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width\"><title>");
        if (g == null) {
            b.append("商品不存在</title></head><body><p>商品不存在</p></body></html>\n");
            return new Reply(404, "text/html; charset=utf-8", b.toString().getBytes(StandardCharsets.UTF_8));
        }
        String type = data.types.stream().filter(t -> t.comTypeId == g.comTypeId).map(t -> t.comTypeName).findFirst().orElse("");
        b.append(html(g.comName)).append("</title></head><body>\n<h1>").append(html(g.comallname)).append("</h1>\n")
                .append("<p>").append(html(g.comDescribe)).append("</p>\n<ul>\n")
                .append("<li>品牌：").append(html(g.brand)).append("</li>\n")
                .append("<li>分类：").append(html(type)).append("</li>\n")
                .append("<li>产地：").append(html(g.city)).append("</li>\n")
                .append("<li>价格：￥").append(g.truePrice).append("（原价￥").append(g.outPrice).append("）</li>\n")
                .append("<li>库存：").append(g.stock).append("</li>\n")
                .append("<li>").append(g.prompt ? "支持7天无理由退货" : "不支持7天无理由退货").append("</li>\n</ul>\n");
        for (String pic : g.comPic) {
            b.append("<img src=\"getloadPic?picid=").append(html(pic)).append("&amp;type=com\" alt=\"")
                    .append(html(g.comName)).append("\" style=\"width:100%\">\n");
        }
        b.append("</body></html>\n");
        return new Reply(200, "text/html; charset=utf-8", b.toString().getBytes(StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------- comments

    private JsonObject userJson(ShopData.User u, boolean wallet) {
        JsonObject o = new JsonObject();
        o.addProperty("userId", String.valueOf(u.userId));
        o.addProperty("userName", u.userName);
        o.addProperty("userPic", u.userPic);
        o.addProperty("phone", u.phone);
        o.addProperty("rank", u.rank);
        if (wallet) {
            o.addProperty("integral", u.integral);
            o.addProperty("balance", u.balance);
        }
        return o;
    }

    private JsonObject comments(Map<String, JsonElement> p) {
        int comid = num(p, "comid", 0), userid = num(p, "userid", 0);
        String orderid = str(p, "orderid");
        List<ShopData.Comment> list = data.comments.stream()
                .filter(c -> comid == 0 || c.comid == comid)
                .filter(c -> userid == 0 || c.userId == userid)
                .filter(c -> orderid.isEmpty() || c.orderId.equals(orderid))
                .sorted(Comparator.comparing((ShopData.Comment c) -> c.comTime).thenComparingInt(c -> c.commentsId).reversed())
                .collect(Collectors.toList());
        return page(list, num(p, "page", 1), c -> {
            JsonObject o = new JsonObject();
            o.addProperty("commentsId", c.commentsId);
            o.addProperty("commentsCon", c.commentsCon);
            o.addProperty("orderId", c.orderId);
            o.addProperty("comTime", c.comTime);
            o.addProperty("comid", c.comid);
            ShopData.User u = data.user(c.userId);
            o.add("user", u == null ? new JsonObject() : userJson(u, false));
            return o;
        });
    }

    private JsonObject addComment(ShopData.User u, Map<String, JsonElement> p) {
        String con = str(p, "commentscon");
        ShopData.Order o = data.order(u.userId, str(p, "orderid"));
        int comid = num(p, "comid", 0);
        if (con.isEmpty()) return fail("请输入评价内容！");
        if (o == null) return fail("订单不存在！");
        if (!"待评价".equals(o.state)) return fail("该订单当前不能评价！");
        ShopData.OrderLine line = o.list.stream().filter(l -> l.comid == comid).findFirst().orElse(null);
        if (line == null) return fail("该订单中没有此商品！");
        if (line.commented) return fail("该商品已评价！");
        ShopData.Comment c = new ShopData.Comment();
        c.commentsId = data.nextCommentId();
        c.comid = comid;
        c.userId = u.userId;
        c.orderId = o.orderid;
        c.commentsCon = con;
        c.comTime = LocalDate.now().format(DAY);
        data.comments.add(c);
        line.commented = true;
        if (o.list.stream().allMatch(l -> l.commented)) o.state = "已完成";
        JsonObject r = ok("评价成功！");
        r.addProperty("commentsId", c.commentsId);
        r.addProperty("state", o.state);
        return r;
    }

    // ---------------------------------------------------------------- account

    private JsonObject getCode(Map<String, JsonElement> p) {
        String phone = str(p, "tele").isEmpty() ? str(p, "phone") : str(p, "tele");
        if (!isMobile(phone)) return fail("请输入正确的手机号！");
        String code = String.format("%06d", random.nextInt(1_000_000));
        codes.put(phone, code);
        System.out.println("[shop SMS stand-in] auth code for " + phone + ": " + code);
        return ok("验证码已发送！");
    }

    private JsonObject register(Map<String, JsonElement> p) {
        String phone = str(p, "phone"), pwd = raw(p, "pwd");
        if (!isMobile(phone)) return fail("请输入正确的手机号！");
        if (pwd.length() < 6) return fail("密码长度不得少于6位！");
        if (data.userByPhone(phone) != null) return fail("该手机号已注册！");
        String code = codes.get(phone);
        if (code == null || !code.equals(str(p, "code"))) return fail("验证码错误！");
        codes.remove(phone);
        ShopData.User u = new ShopData.User();
        u.userId = data.nextUserId();
        u.phone = phone;
        u.pwd = pwd;
        u.userName = "用户" + phone.substring(7);
        u.userPic = "user0";
        u.rank = 1;
        u.integral = 0;
        u.balance = new BigDecimal("0.00");
        data.users.add(u);
        JsonObject r = ok("注册成功！");
        r.addProperty("uid", String.valueOf(u.userId));
        return r;
    }

    private JsonObject login(Map<String, JsonElement> p) {
        ShopData.User u = data.userByPhone(str(p, "phone"));
        String pwd = raw(p, "pwd");
        if (u == null || !u.pwd.equals(pwd)) return fail("手机号或密码错误！");
        String sid = UUID.randomUUID().toString().replace("-", "");
        sessions.put(sid, u.userId);
        JsonObject r = ok("登录成功！");
        r.addProperty("uid", String.valueOf(u.userId));
        r.addProperty("sid", sid);
        return r;
    }

    private JsonObject userInfo(ShopData.User u) {
        JsonObject r = ok("查询成功");
        r.add("user", userJson(u, true));
        return r;
    }

    private JsonObject updateUserName(ShopData.User u, Map<String, JsonElement> p) {
        String name = str(p, "username");
        if (name.isEmpty()) return fail("请输入用户名！");
        if (name.length() > 20) return fail("用户名不能超过20个字！");
        u.userName = name;
        JsonObject r = ok("修改成功！");
        r.addProperty("userName", name);
        return r;
    }

    private JsonObject messages(ShopData.User u) {
        JsonArray list = new JsonArray();
        data.messages.stream().filter(m -> m.userId == u.userId)
                .sorted(Comparator.comparing((ShopData.Message m) -> m.time).reversed())
                .forEach(m -> {
                    JsonObject o = new JsonObject();
                    o.addProperty("messageId", m.messageId);
                    o.addProperty("title", m.title);
                    o.addProperty("content", m.content);
                    o.addProperty("time", m.time);
                    list.add(o);
                });
        JsonObject r = ok("查询成功");
        r.add("list", list);
        return r;
    }

    private JsonObject addFeedback(ShopData.User u, Map<String, JsonElement> p) {
        String content = str(p, "content");
        if (content.isEmpty()) return fail("请输入反馈内容！");
        if (content.length() > 500) return fail("反馈内容不能超过500个字！");
        ShopData.Feedback f = new ShopData.Feedback();
        f.userId = u.userId;
        f.content = content;
        f.time = now();
        data.feedbacks.add(f);
        System.out.println("[shop feedback] user " + u.userId + ": " + content);
        JsonObject r = ok("感谢您的反馈！");
        r.addProperty("count", data.feedbacks.size());
        return r;
    }

    // ---------------------------------------------------------------- cart

    private JsonObject cart(ShopData.User u) {
        JsonArray list = new JsonArray();
        for (ShopData.CartLine c : data.carts) {
            ShopData.Good g = data.good(c.comid);
            if (c.userId != u.userId || g == null) continue;
            JsonObject o = new JsonObject();
            o.addProperty("cartId", c.cartId);
            o.addProperty("comid", c.comid);
            o.addProperty("sum", c.sum);
            o.add("commodity", goodJson(g, false));
            list.add(o);
        }
        JsonObject r = ok("查询成功");
        r.add("list", list);
        return r;
    }

    private JsonObject addCart(ShopData.User u, Map<String, JsonElement> p) {
        ShopData.Good g = data.good(num(p, "comid", -1));
        int sum = num(p, "sum", 1);
        if (g == null) return fail("商品不存在！");
        if (sum < 1) return fail("商品数量不正确！");
        ShopData.CartLine c = data.cartLine(u.userId, g.comId);
        int now = (c == null ? 0 : c.sum) + sum;
        if (now > g.stock) return fail("库存不足！");
        if (c == null) {
            c = new ShopData.CartLine();
            c.cartId = data.nextCartId();
            c.userId = u.userId;
            c.comid = g.comId;
            data.carts.add(c);
        }
        c.sum = now;
        JsonObject r = ok("添加购物车成功！");
        r.addProperty("sum", c.sum);
        r.addProperty("count", data.carts.stream().filter(l -> l.userId == u.userId).count());
        return r;
    }

    private JsonObject deleteCart(ShopData.User u, Map<String, JsonElement> p) {
        ShopData.CartLine c = data.cartLine(u.userId, num(p, "comid", -1));
        if (c == null) return fail("购物车中没有该商品！");
        data.carts.remove(c);
        JsonObject r = ok("删除成功！");
        r.addProperty("count", data.carts.stream().filter(l -> l.userId == u.userId).count());
        return r;
    }

    // ---------------------------------------------------------------- addresses

    private static JsonObject addressJson(ShopData.Address a) {
        JsonObject o = new JsonObject();
        o.addProperty("readdressId", a.readdressId);
        o.addProperty("rname", a.rname);
        o.addProperty("phone", a.phone);
        o.addProperty("postcode", a.postcode);
        o.addProperty("cityaddress", a.cityaddress);
        o.addProperty("detailaddress", a.detailaddress);
        return o;
    }

    private JsonObject addressList(ShopData.User u) {
        JsonArray list = new JsonArray();
        data.addresses.stream().filter(a -> a.userId == u.userId).forEach(a -> list.add(addressJson(a)));
        JsonObject r = ok("查询成功");
        r.add("list", list);
        return r;
    }

    /** addreaddress (update false) and updatereaddress (update true, the address must be the user's). */
    private JsonObject saveAddress(ShopData.User u, Map<String, JsonElement> p, boolean update) {
        ShopData.Address a = update ? data.address(u.userId, num(p, "readdressId", -1)) : new ShopData.Address();
        if (a == null) return fail("地址不存在！");
        String rname = str(p, "rname"), phone = str(p, "phone"), postcode = str(p, "postcode");
        String city = str(p, "cityaddress"), detail = str(p, "detailaddress");
        if (rname.isEmpty() || phone.isEmpty() || postcode.isEmpty() || city.isEmpty() || detail.isEmpty()) {
            return fail("请填写完整的收货信息！");
        }
        if (!isMobile(phone)) return fail("请输入正确的手机号！");
        if (!postcode.matches("\\d{6}")) return fail("请输入正确的邮政编码！");
        a.rname = rname;
        a.phone = phone;
        a.postcode = postcode;
        a.cityaddress = city;
        a.detailaddress = detail;
        if (!update) {
            a.readdressId = data.nextAddressId();
            a.userId = u.userId;
            data.addresses.add(a);
        }
        JsonObject r = ok(update ? "修改成功！" : "添加成功！");
        r.addProperty("readdressId", a.readdressId);
        return r;
    }

    private JsonObject deleteAddress(ShopData.User u, Map<String, JsonElement> p) {
        ShopData.Address a = data.address(u.userId, num(p, "readdressId", -1));
        if (a == null) return fail("地址不存在！");
        data.addresses.remove(a);
        return ok("删除成功！");
    }

    // ---------------------------------------------------------------- orders

    private JsonObject orderJson(ShopData.Order o) {
        JsonObject r = new JsonObject();
        r.addProperty("orderid", o.orderid);
        r.addProperty("totalfee", o.totalfee);
        r.addProperty("state", o.state);
        r.addProperty("time", o.time);
        r.addProperty("readdressId", o.readdressId);
        JsonArray list = new JsonArray();
        for (ShopData.OrderLine l : o.list) {
            ShopData.Good g = data.good(l.comid);
            if (g == null) continue;
            JsonObject line = new JsonObject();
            line.addProperty("sum", l.sum);
            line.addProperty("commented", l.commented);
            line.add("commodity", goodJson(g, false));
            list.add(line);
        }
        r.add("list", list);
        return r;
    }

    private JsonObject orders(ShopData.User u, Map<String, JsonElement> p) {
        String state = str(p, "state");
        JsonArray list = new JsonArray();
        data.orders.stream().filter(o -> o.userId == u.userId)
                .filter(o -> state.isEmpty() || state.equals(o.state))
                .sorted(Comparator.comparing((ShopData.Order o) -> o.time).reversed())
                .forEach(o -> list.add(orderJson(o)));
        JsonObject r = ok("查询成功");
        r.add("listob", list);
        return r;
    }

    private JsonObject addOrder(ShopData.User u, Map<String, JsonElement> p) {
        ShopData.Address a = data.address(u.userId, num(p, "readdressId", -1));
        if (a == null) return fail("请选择收货地址！");
        JsonElement items = p.get("list");
        if (items != null && items.isJsonPrimitive()) {
            try {
                items = JsonParser.parseString(items.getAsString());
            } catch (RuntimeException e) {
                items = null;
            }
        }
        if (items == null || !items.isJsonArray() || items.getAsJsonArray().size() == 0) return fail("请选择商品！");
        List<ShopData.OrderLine> lines = new ArrayList<>();
        for (JsonElement e : items.getAsJsonArray()) {
            if (!e.isJsonObject()) return fail("商品信息不正确！");
            Map<String, JsonElement> item = fields(e.getAsJsonObject());
            ShopData.Good g = data.good(num(item, "comid", -1));
            int sum = num(item, "sum", 0);
            if (g == null) return fail("商品不存在！");
            if (sum < 1) return fail("商品数量不正确！");
            ShopData.OrderLine same = lines.stream().filter(l -> l.comid == g.comId).findFirst().orElse(null);
            if (same != null) {
                same.sum += sum;
            } else {
                ShopData.OrderLine l = new ShopData.OrderLine();
                l.comid = g.comId;
                l.sum = sum;
                lines.add(l);
            }
        }
        for (ShopData.OrderLine l : lines) {
            if (l.sum > data.good(l.comid).stock) return fail(data.good(l.comid).comName + "库存不足！");
        }
        ShopData.Order o = new ShopData.Order();
        String day = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);
        do {
            o.orderid = day + String.format("%04d", ++orderSeq);
        } while (data.orders.stream().anyMatch(x -> x.orderid.equals(o.orderid)));
        o.userId = u.userId;
        o.readdressId = a.readdressId;
        o.state = "待付款";
        o.time = now();
        o.list = lines;
        o.totalfee = data.total(lines);
        data.orders.add(o);
        String fromcart = str(p, "fromcart");
        if ("true".equalsIgnoreCase(fromcart) || "1".equals(fromcart)) {
            data.carts.removeIf(c -> c.userId == u.userId && lines.stream().anyMatch(l -> l.comid == c.comid));
        }
        JsonObject r = ok("下单成功！");
        r.addProperty("orderid", o.orderid);
        r.addProperty("totalfee", o.totalfee);
        r.addProperty("state", o.state);
        return r;
    }

    private JsonObject payOrder(ShopData.User u, Map<String, JsonElement> p) {
        ShopData.Order o = data.order(u.userId, str(p, "orderid"));
        if (o == null) return fail("订单不存在！");
        JsonObject r;
        if (!"待付款".equals(o.state)) {
            r = fail("该订单已支付！");
        } else if (u.balance.compareTo(o.totalfee) < 0) {
            r = fail("余额不足！");
        } else {
            for (ShopData.OrderLine l : o.list) {
                ShopData.Good g = data.good(l.comid);
                if (g != null && l.sum > g.stock) return fail(g.comName + "库存不足！");
            }
            for (ShopData.OrderLine l : o.list) {
                ShopData.Good g = data.good(l.comid);
                if (g == null) continue;
                g.stock -= l.sum;
                g.countclick += l.sum;
            }
            u.balance = u.balance.subtract(o.totalfee);
            u.integral += o.totalfee.intValue();
            o.state = "待发货";
            r = ok("支付成功！");
        }
        r.addProperty("orderid", o.orderid);
        r.addProperty("totalfee", o.totalfee);
        r.addProperty("balance", u.balance);
        r.addProperty("state", o.state);
        return r;
    }

    private JsonObject confirmOrder(ShopData.User u, Map<String, JsonElement> p) {
        ShopData.Order o = data.order(u.userId, str(p, "orderid"));
        if (o == null) return fail("订单不存在！");
        if (!"待收货".equals(o.state)) return fail("该订单当前不能确认收货！");
        o.state = "待评价";
        JsonObject r = ok("确认收货成功！");
        r.addProperty("state", o.state);
        return r;
    }
}
