/*
 * Stand-in for the shop's backend database: the in-memory records of the shop server stand-in
 * (ShopServer), loaded from seed.json beside this file (as a class path resource, or from
 * stubs/server/shopserver/ when the resources are not on the class path).
 */
package shopserver;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/** The records, field names as in seed.json. Mutable; ShopServer guards them with one lock. */
final class ShopData {

    static final class ComType { int comTypeId; String comTypeName, comTypeCon; }

    static final class Good {
        int comId, comTypeId, stock, countclick;
        String comName, comallname, comDescribe, city, brand, batch, inTime;
        BigDecimal truePrice, outPrice, inPrice;
        double discount;
        boolean isHot, isTop, isNew, isGift, prompt;
        List<String> comPic = new ArrayList<>();
    }

    static final class Adve { int aid; String title, hisurl, pictureid; }

    static final class User {
        int userId, rank, integral;
        String phone, pwd, userName, userPic;
        BigDecimal balance;
    }

    static final class Address {
        int readdressId, userId;
        String rname, phone, postcode, cityaddress, detailaddress;
    }

    static final class CartLine { int cartId, userId, comid, sum; }

    static final class OrderLine { int comid, sum; boolean commented; }

    static final class Order {
        String orderid, state, time;
        int userId, readdressId;
        BigDecimal totalfee;
        List<OrderLine> list = new ArrayList<>();
    }

    static final class Comment {
        int commentsId, comid, userId;
        String orderId, commentsCon, comTime;
    }

    static final class Message { int messageId, userId; String title, content, time; }

    static final class Feedback { int userId; String content, time; }

    String servicePhone;
    List<ComType> types = new ArrayList<>();
    List<Good> goods = new ArrayList<>();
    List<Adve> adverts = new ArrayList<>();
    List<User> users = new ArrayList<>();
    List<Address> addresses = new ArrayList<>();
    List<CartLine> carts = new ArrayList<>();
    List<Order> orders = new ArrayList<>();
    List<Comment> comments = new ArrayList<>();
    List<Message> messages = new ArrayList<>();
    List<Feedback> feedbacks = new ArrayList<>();

    /** Reads seed.json and fills in what the seed leaves to be computed (order totals). */
    static ShopData load() {
        byte[] bytes = resource("seed.json");
        if (bytes == null) {
            throw new IllegalStateException("seed.json not found (class path shopserver/ or stubs/server/shopserver/)");
        }
        ShopData d;
        try (Reader r = new InputStreamReader(new java.io.ByteArrayInputStream(bytes), StandardCharsets.UTF_8)) {
            d = new Gson().fromJson(r, ShopData.class);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        if (d.feedbacks == null) d.feedbacks = new ArrayList<>();
        for (Order o : d.orders) {
            if (o.totalfee == null) o.totalfee = d.total(o.list);
        }
        return d;
    }

    /** A file beside this class: class path resource first, then stubs/server/shopserver/ (or -Dshop.data). */
    static byte[] resource(String name) {
        try (InputStream in = ShopData.class.getResourceAsStream(name)) {
            if (in != null) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo(out);
                return out.toByteArray();
            }
        } catch (IOException ignored) {
            // fall through to the file system
        }
        String base = System.getProperty("shop.data", "stubs/server/shopserver");
        for (Path p : new Path[] {Paths.get(base, name), Paths.get("..", "stubs", "server", "shopserver", name)}) {
            try {
                if (Files.isRegularFile(p)) return Files.readAllBytes(p);
            } catch (IOException ignored) {
                // try the next place
            }
        }
        return null;
    }

    Good good(int comId) {
        for (Good g : goods) if (g.comId == comId) return g;
        return null;
    }

    User user(int userId) {
        for (User u : users) if (u.userId == userId) return u;
        return null;
    }

    User userByPhone(String phone) {
        for (User u : users) if (u.phone.equals(phone)) return u;
        return null;
    }

    Address address(int userId, int readdressId) {
        for (Address a : addresses) if (a.readdressId == readdressId && a.userId == userId) return a;
        return null;
    }

    Order order(int userId, String orderid) {
        for (Order o : orders) if (o.orderid.equals(orderid) && o.userId == userId) return o;
        return null;
    }

    CartLine cartLine(int userId, int comid) {
        for (CartLine c : carts) if (c.userId == userId && c.comid == comid) return c;
        return null;
    }

    /** Sum of price x quantity of the lines, two decimals. */
    BigDecimal total(List<OrderLine> lines) {
        BigDecimal t = BigDecimal.ZERO;
        for (OrderLine l : lines) {
            Good g = good(l.comid);
            if (g != null) t = t.add(g.truePrice.multiply(BigDecimal.valueOf(l.sum)));
        }
        return t.setScale(2, RoundingMode.HALF_UP);
    }

    int nextCartId() { int m = 0; for (CartLine c : carts) m = Math.max(m, c.cartId); return m + 1; }

    int nextUserId() { int m = 0; for (User u : users) m = Math.max(m, u.userId); return m + 1; }

    int nextAddressId() { int m = 0; for (Address a : addresses) m = Math.max(m, a.readdressId); return m + 1; }

    int nextCommentId() { int m = 0; for (Comment c : comments) m = Math.max(m, c.commentsId); return m + 1; }
}
