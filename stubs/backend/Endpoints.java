/*
 * Part of the backend stand-in (see BackendServer): the endpoints, dispatched on the last path segment
 * whatever the host or path. Every answer is HTTP 200 with Cache-Control: no-store; JSON answers carry the
 * fields the app's code reads, in the shape it reads them (objects or arrays, "error" codes as strings).
 */
package backend;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static backend.BackendServer.*;

final class Endpoints {
    static final String IMAGES = "https://backend.example/terminal/thunda/images/";
    static final String FINISH = "https://pay-backend.example/finish";
    static final String LATEST_VERSION = "3.0";
    static final SecureRandom RANDOM = new SecureRandom();
    /** A 16x16 solid indigo PNG, the placeholder for every image. */
    static final byte[] PNG = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAIAAACQkWg2AAAAHUlEQVR4XmOIyT5AEmLAFMKPRjUQg0Y1EINorwEAehqHEIP1WeQAAAAASUVORK5CYII=");
    /** An mp4 "ftyp" box only: a placeholder for the how-to videos. */
    static final byte[] MP4 = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm', 'm', 'p', '4', '1'};
    static final Map<String, List<String>> STATES = new LinkedHashMap<>();

    static {
        STATES.put("Nigeria", List.of("Abuja", "Enugu", "Kaduna", "Kano", "Lagos", "Ogun", "Oyo", "Rivers"));
        STATES.put("Ghana", List.of("Ashanti", "Central", "Northern", "Volta"));
        STATES.put("Kenya", List.of("Kisumu", "Mombasa", "Nairobi", "Nakuru"));
    }

    private Endpoints() {
    }

    /** One request: its path, last path segment, decoded query, raw query and body. */
    static final class Req {
        String path, name, rawQuery, body;
        Map<String, String> q = new HashMap<>();

        String q(String key) {
            return q.getOrDefault(key, "");
        }
    }

    /** A non-JSON answer. */
    static final class Out {
        final String type;
        final byte[] data;

        Out(String type, byte[] data) {
            this.type = type;
            this.data = data;
        }
    }

    static void handle(HttpExchange ex) throws IOException {
        Out out;
        try {
            Req r = new Req();
            r.path = ex.getRequestURI().getRawPath();
            r.name = r.path.substring(r.path.lastIndexOf('/') + 1);
            r.rawQuery = ex.getRequestURI().getRawQuery() == null ? "" : ex.getRequestURI().getRawQuery();
            for (String pair : r.rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) r.q.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
            }
            r.body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // A JSON body's string fields count as parameters too, where the query doesn't give them (a password
            // is sent this way, out of the URL).
            Matcher field = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"").matcher(r.body.startsWith("{") ? r.body : "");
            while (field.find()) r.q.putIfAbsent(field.group(1), jsonString(r.body, field.group(1)));
            Object answer;
            synchronized (state()) {
                answer = dispatch(r);
            }
            out = answer instanceof Out ? (Out) answer
                    : new Out("application/json; charset=utf-8", json(answer).getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            out = new Out("application/json; charset=utf-8",
                    json(m("error", "500", "message", "Server error", "title", "Error")).getBytes(StandardCharsets.UTF_8));
        }
        ex.getResponseHeaders().set("Content-Type", out.type);
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.sendResponseHeaders(200, -1);
            ex.close();
            return;
        }
        ex.sendResponseHeaders(200, out.data.length == 0 ? -1 : out.data.length);
        try (OutputStream body = ex.getResponseBody()) {
            body.write(out.data);
        }
    }

    static Object dispatch(Req r) {
        switch (r.name) {
            case "sign_up_user.php": return signUp(r);
            case "loginUser.php": return login(r);
            case "logout.php": return logout(r);
            case "verification.php": return verification(r);
            case "update_app_password.php": return updatePassword(r);
            case "get_user.php": return getUser(r);
            case "update_app_user.php": return updateUser(r);
            case "fetch_states_and_countries.php":
                return m("error", "0", "countries", new ArrayList<>(STATES.keySet()), "states", STATES.getOrDefault(r.q("country"), List.of()));
            case "get_card_info.php": return cardInfo(r);
            case "update_acc_info.php": return updateAccInfo(r);
            case "get_driver.php": return getDriver(r);
            case "update_driver.php": return updateDriver(r);
            case "update_location.php": return updateLocation(r);
            case "get_journeys.php": return getJourneys(r);
            case "fetch_passengers.php": return fetchPassengers(r);
            case "fetch_passenger.php": return fetchPassenger(r);
            case "fetch_products.php": return fetchProducts(r);
            case "fetch_product.php": return fetchProduct(r);
            case "accept_journey.php": return accept(r);
            case "cashout.php": return cashout(r);
            case "verify_card_payment.php": return cardPayment(r);
            case "refund.php": return refund(r);
            case "add_account.php": return addAccount(r);
            case "fetch_my_notifications.php": return fetchNotifications(r);
            case "seen_notification.php": return seen(r);
            case "empty_notifications.php": return emptyNotifications(r);
            case "fetch_original_image.php": {
                // item_id is a whole URL appended unencoded: take the raw rest of the query.
                int at = r.rawQuery.indexOf("item_id=");
                return List.of(m("image", at < 0 ? "" : r.rawQuery.substring(at + 8)));
            }
            case "index.php": return r.path.contains("/pay2/") ? fundsPage(r) : ridePage(r);
            case "": return updatePage(r);
            case "finish": return page("Done", "<p>You can close this page.</p>", null);
            default:
        }
        if (r.name.endsWith(".mp4")) return new Out("video/mp4", MP4);
        if (r.name.matches(".*\\.(png|jpg|jpeg|gif)")) {
            byte[] stored = images().get(r.name);
            return stored != null ? new Out("image/jpeg", stored) : new Out("image/png", PNG);
        }
        return m("error", "404", "message", "Unknown endpoint " + r.name, "title", "Error");
    }

    // ---- accounts ---------------------------------------------------------------------------------

    static Object signUp(Req r) {
        String name = r.q("name").trim(), phone = r.q("phone_number").trim(), password = r.q("password");
        if (name.isEmpty() || digits(phone).isEmpty() || password.isEmpty())
            return m("error", "1", "message", "Name, phone number and password are required");
        Map<String, String> u = byPhone(phone);
        if (u != null) {
            if (!u.get("password").equals(password))
                return m("error", "12", "message", "This phone number is already registered. Please log in");
            bind(r, u);
            return m("error", "504", "message", "You already have an account. Login successful", "user", userJson(u), "acc_bal", money(u.get("balance")));
        }
        if (password.length() <= 6) return m("error", "3", "message", "Your password must be longer than 6 characters");
        int space = name.indexOf(' ');
        u = newUser(phone, password, space < 0 ? name : name.substring(0, space), space < 0 ? "" : name.substring(space + 1).trim());
        u.put("email", r.q("email").trim());
        bind(r, u);
        return m("error", "0", "message", "Account created successfully", "user", userJson(u), "acc_bal", money(u.get("balance")));
    }

    static Object login(Req r) {
        Map<String, String> u = byPhone(r.q("phone_number"));
        if (u == null) return m("error", "6", "message", "No account uses this phone number. Please sign up");
        if (!u.get("password").equals(r.q("password"))) return m("error", "1", "message", "Incorrect phone number or password");
        bind(r, u);
        return m("error", "0", "message", "Login successful", "user", userJson(u), "acc_bal", money(u.get("balance")));
    }

    static Object logout(Req r) {
        bindings().remove(r.q("user_id"));
        resets().remove(r.q("user_id"));
        return m("error", "0", "message", "You have been logged out");
    }

    static Object verification(Req r) {
        String type = r.q("type"), phone = digits(r.q("phone_number"));
        if (!type.equals("verify") && !type.equals("forgot")) return m("error", 1, "message", "Unknown verification type");
        Map<String, String> u = byPhone(phone);
        if (u == null) return m("error", 6, "message", "No account uses this phone number");
        if (r.q("stage").equals("1")) {
            String code = String.format("%05d", RANDOM.nextInt(100000));
            codes().put(type + ":" + phone, code);
            codes().put(phone, code);
            return m("error", 0, "message", "A verification code was sent to " + r.q("phone_number").trim());
        }
        String code = codes().get(type + ":" + phone);
        if (code == null || !code.equals(r.q("code").trim())) return m("error", 2, "message", "Incorrect verification code");
        if (type.equals("forgot")) resets().put(r.q("user_id"), u.get("id"));
        else u.put("is_verified", "yes");
        return m("error", 0, "message", "Verification successful");
    }

    static Object updatePassword(Req r) {
        Map<String, String> u = users().get(resets().get(r.q("user_id")));
        if (u == null) return m("error", 1, "message", "Please verify your phone number first");
        if (r.q("password").length() <= 6) return m("error", 3, "message", "Your password must be longer than 6 characters");
        u.put("password", r.q("password"));
        resets().remove(r.q("user_id"));
        return m("error", 0, "message", "Password changed successfully");
    }

    static Object getUser(Req r) {
        Map<String, String> u = account(r);
        if (u == null) return notLoggedIn();
        return m("error", "0", "message", "", "result", userJson(u), "acc_bal", money(u.get("balance")));
    }

    static Object updateUser(Req r) {
        Map<String, String> u = account(r);
        if (u == null) return notLoggedIn();
        String phone = r.q("phone").trim(), name = r.q("name").trim();
        if (!digits(phone).isEmpty() && !digits(phone).equals(digits(u.get("phone")))) {
            if (byPhone(phone) != null) return m("error", "12", "message", "This phone number is already in use");
            u.put("phone", phone);
            u.put("is_verified", "no");
        }
        if (!name.isEmpty()) {
            int space = name.indexOf(' ');
            u.put("first_name", space < 0 ? name : name.substring(0, space));
            u.put("last_name", space < 0 ? "" : name.substring(space + 1).trim());
        }
        for (String key : new String[]{"email", "address", "lga", "state", "country", "region"}) u.put(key, r.q(key).trim());
        u.put("address_description", r.q("desc").trim());
        if (r.q("image").equals("true")) {
            try {
                byte[] jpeg = Base64.getMimeDecoder().decode(jsonString(r.body, "image"));
                if (jpeg.length > 0) {
                    String file = "avatar_" + u.get("id") + "_" + nextId() + ".jpg";
                    images().put(file, jpeg);
                    u.put("image", IMAGES + file);
                }
            } catch (IllegalArgumentException ignored) {
                // not Base64: the picture stays as it was
            }
        }
        return m("error", "0", "message", "User record updated successfully", "result", userJson(u), "acc_bal", money(u.get("balance")));
    }

    static Object cardInfo(Req r) {
        Map<String, String> u = account(r);
        if (u == null) return notLoggedIn();
        return m("error", "0", "message", "", "card_name", u.get("card_name"), "card_no", u.get("card_no"), "card_exp", u.get("card_exp"),
                "card_cvv", u.get("card_cvv"), "acc_no", u.get("acc_no"), "acc_name", u.get("acc_name"), "bank", u.get("bank"));
    }

    static Object updateAccInfo(Req r) {
        Map<String, String> u = account(r);
        if (u == null) return notLoggedIn();
        for (String key : new String[]{"acc_no", "acc_name", "bank"}) u.put(key, r.q(key).trim());
        return m("error", "0", "message", "Account details saved", "acc_no", u.get("acc_no"), "acc_name", u.get("acc_name"), "bank", u.get("bank"));
    }

    static Object getDriver(Req r) {
        Map<String, String> u = account(r);
        if (u == null) return notLoggedIn();
        Map<String, String> d = drivers().get(u.get("id"));
        if (d == null) return m("error", "4", "message", "You are not registered as a driver yet");
        Map<String, Object> answer = m("error", "0", "message", "", "result", d);
        answer.putAll(d);
        return answer;
    }

    static Object updateDriver(Req r) {
        Map<String, String> u = account(r);
        if (u == null) return notLoggedIn();
        saveDriver(u, r.q("manufacturer").trim(), r.q("plate_number").trim(), r.q("license_number").trim());
        return m("error", "0", "message", "Driver details saved");
    }

    static String saveDriver(Map<String, String> u, String manufacturer, String plate, String license) {
        Map<String, String> d = drivers().computeIfAbsent(u.get("id"), k -> record("id", nextId(), "blocked", "0"));
        d.put("manufacturer", manufacturer);
        d.put("plate_number", plate);
        d.put("license_number", license);
        u.put("is_a_driver", "yes");
        return d.get("id");
    }

    static Object updateLocation(Req r) {
        Map<String, String> u = account(r);
        if (u == null) return notLoggedIn();
        u.put("longitude", r.q("longitude"));
        u.put("latitude", r.q("latitude"));
        return m("error", "0", "message", "Location updated");
    }

    // ---- journeys, passengers, products -----------------------------------------------------------

    static Object getJourneys(Req r) {
        Map<String, String> u = account(r);
        List<Object> list = new ArrayList<>();
        if (u != null)
            for (Map<String, String> j : journeys().values())
                if (u.get("id").equals(j.get("rider")) || u.get("id").equals(j.get("driver"))) list.add(journeyJson(j, u));
        return list;
    }

    static Object fetchPassengers(Req r) {
        Map<String, String> u = account(r);
        List<Object> list = new ArrayList<>();
        if (u != null)
            for (Map<String, String> j : journeys().values())
                if (waiting(j) && !u.get("id").equals(j.get("rider"))) {
                    Map<String, String> rider = users().get(j.get("rider"));
                    list.add(m("id", j.get("id"), "name", fullName(rider), "location", j.get("address"),
                            "destination", j.get("dest"), "image", f(rider, "image")));
                }
        return list;
    }

    static Object fetchPassenger(Req r) {
        Map<String, String> u = account(r), j = journeys().get(r.q("passenger_id"));
        if (u == null) return notLoggedIn();
        if (j == null || !j.get("type").equals("passenger") || !(waiting(j) || u.get("id").equals(j.get("driver"))))
            return m("error", "3", "message", "This passenger is no longer waiting for a driver");
        Map<String, String> rider = users().get(j.get("rider"));
        return m("error", "0", "message", "", "name", fullName(rider), "distance", j.get("distance"), "time_left", minutes(amount(j.get("seconds")) * 1000),
                "location", j.get("address"), "destination", j.get("dest"), "going_alone", j.get("passenger_count"),
                "with_product", j.get("with_product"), "t_fare", money(j.get("amount")), "avatar", f(rider, "image"),
                "longitude", number(j.get("from_lng")), "latitude", number(j.get("from_lat")));
    }

    static Object fetchProducts(Req r) {
        List<Object> list = new ArrayList<>();
        if (account(r) != null)
            for (Map<String, String> p : products().values())
                if (p.get("journey").isEmpty())
                    list.add(m("id", p.get("id"), "name", p.get("name"), "location", p.get("location"),
                            "destination", p.get("destination"), "image", p.get("image")));
        return list;
    }

    static Object fetchProduct(Req r) {
        Map<String, String> u = account(r), p = products().get(r.q("product_id"));
        if (u == null) return notLoggedIn();
        if (p == null || !(p.get("journey").isEmpty() || u.get("id").equals(journeys().get(p.get("journey")).get("driver"))))
            return m("error", "3", "message", "This product is no longer available");
        return m("error", "0", "message", "", "name", p.get("name"), "distance", p.get("distance"), "time_left", minutes(amount(p.get("seconds")) * 1000),
                "location", p.get("location"), "destination", p.get("destination"), "quantity", p.get("quantity"),
                "t_fare", money(p.get("fare")), "avatar", p.get("image"), "longitude", number(p.get("longitude")),
                "latitude", number(p.get("latitude")));
    }

    static Object accept(Req r) {
        Map<String, String> u = account(r);
        if (u == null) return m("error", "5", "title", "Not logged in", "message", "Please log in first");
        String me = u.get("id"), id = r.q("id");
        if (!drivers().containsKey(me))
            return m("error", "4", "title", "Not a driver", "message", "Register as a driver in your account first");
        Map<String, String> j = journeys().get(id), p = products().get(id);
        if (j != null && j.get("type").equals("passenger")) {
            if (!me.equals(j.get("driver"))) {
                if (!waiting(j)) return m("error", "3", "title", "Not available", "message", "This passenger has already been taken");
                if (me.equals(j.get("rider"))) return m("error", "3", "title", "Not available", "message", "You cannot accept your own ride");
                j.put("driver", me);
                j.put("accepted", String.valueOf(System.currentTimeMillis()));
                addNote(j.get("rider"), "Driver found", fullName(u) + " accepted your ride to " + j.get("dest"), "j", id);
            }
            return m("error", "0", "title", "Journey accepted", "message", "Go and pick up the passenger at " + j.get("address"), "journey_id", id);
        }
        if (p == null) return m("error", "3", "title", "Not available", "message", "This request is no longer available");
        if (!p.get("journey").isEmpty()) {
            if (!me.equals(journeys().get(p.get("journey")).get("driver")))
                return m("error", "3", "title", "Not available", "message", "This product has already been taken");
        } else {
            long price = amount(p.get("price")), balance = amount(u.get("balance"));
            if (balance < price)
                return m("error", "800", "title", "Insufficient funds", "amount", String.valueOf(price - balance),
                        "message", "You need " + money(String.valueOf(price - balance)) + " more in your balance to take this delivery");
            u.put("balance", String.valueOf(balance - price));
            String jid = nextId();
            journeys().put(jid, record("id", jid, "type", "product", "rider", "", "driver", me, "product", p.get("id"),
                    "amount", p.get("fare"), "price", p.get("price"), "address", p.get("location"), "address_desc", "",
                    "dest", p.get("destination"), "dest_desc", "", "from_lng", p.get("longitude"), "from_lat", p.get("latitude"),
                    "to_lng", p.get("to_lng"), "to_lat", p.get("to_lat"), "seconds", p.get("seconds"), "distance", p.get("distance"),
                    "passenger_count", "", "with_product", "yes", "payment_code", paymentCode(),
                    "created", String.valueOf(System.currentTimeMillis()), "accepted", String.valueOf(System.currentTimeMillis()),
                    "arrived", "", "cancelled", "0", "completed", "0", "refunded_to", ""));
            p.put("journey", jid);
        }
        return m("error", "0", "title", "Delivery accepted", "message", "Go and pick up " + p.get("name") + " at " + p.get("location"),
                "journey_id", p.get("journey"));
    }

    /** A card charge the app made: the card payment stand-in says by its reference whether it was paid and how
     *  much; a paid one is credited to the caller's balance once. */
    static Object cardPayment(Req r) {
        Map<String, String> u = account(r);
        if (u == null) return notLoggedIn();
        String ref = r.q("reference"), paid = d.a.a.b_2.paidAmount(ref);
        if (paid == null) return m("error", "1", "message", "This card payment was not completed", "acc_bal", money(u.get("balance")));
        if (payments().putIfAbsent(ref, record("ref", ref, "kind", "card", "account", u.get("id"), "amount", paid)) == null)
            u.put("balance", String.valueOf(amount(u.get("balance")) + amount(paid)));
        return m("error", "0", "message", "Funds added", "acc_bal", money(u.get("balance")));
    }

    static Object cashout(Req r) {
        Map<String, String> u = account(r);
        if (u == null) return notLoggedIn();
        if (!u.get("password").equals(r.q("password"))) return m("error", "2", "message", "Incorrect password");
        for (Map<String, String> j : journeys().values())
            if (u.get("id").equals(j.get("driver")) && j.get("payment_code").equals(r.q("paycode").trim())
                    && j.get("completed").equals("0") && j.get("cancelled").equals("0")) {
                long earned = amount(j.get("amount")) + amount(j.get("price"));
                j.put("completed", "1");
                j.put("arrived", String.valueOf(System.currentTimeMillis()));
                u.put("balance", String.valueOf(amount(u.get("balance")) + earned));
                if (!j.get("rider").isEmpty())
                    addNote(j.get("rider"), "Journey completed", "Your journey to " + j.get("dest") + " is completed", "j", j.get("id"));
                return m("error", "0", "message", money(String.valueOf(earned)) + " has been added to your balance", "acc_bal", money(u.get("balance")));
            }
        return m("error", "3", "message", "Invalid payment code");
    }

    static Object refund(Req r) {
        Map<String, String> u = account(r), j = journeys().get(r.q("journey_id"));
        if (u == null) return notLoggedIn();
        if (j == null || !u.get("id").equals(j.get("rider"))) return m("error", "3", "message", "Journey not found");
        if (j.get("cancelled").equals("1")) return m("error", "0", "message", "This journey was already terminated. Your refund is on its way");
        if (j.get("completed").equals("1")) return m("error", "4", "message", "This journey is already completed");
        if (u.get("account_info").isEmpty())
            return m("error", "1", "message", "Please tell us where to send your refund of " + money(j.get("amount")));
        j.put("cancelled", "1");
        j.put("completed", "1");
        j.put("refunded_to", u.get("account_info"));
        if (!j.get("driver").isEmpty())
            addNote(j.get("driver"), "Journey terminated", "The passenger terminated the journey to " + j.get("dest"), "j", j.get("id"));
        return m("error", "0", "message", "Your refund of " + money(j.get("amount")) + " will be sent to " + u.get("account_info"));
    }

    static Object addAccount(Req r) {
        Map<String, String> u = account(r);
        if (u == null) return notLoggedIn();
        if (r.q("account_info").trim().isEmpty()) return m("error", "1", "message", "Account information is empty");
        u.put("account_info", r.q("account_info").trim());
        return m("error", "0", "message", "Account information saved");
    }

    /** A paid ride waiting for a driver; ride holds the pay page's parameters. Returns its id. */
    static String newRide(Map<String, String> rider, Map<String, String> ride) {
        String id = nextId();
        Map<String, String> j = record("id", id, "type", "passenger", "rider", rider.get("id"), "driver", "", "product", "",
                "price", "0", "payment_code", paymentCode(), "created", String.valueOf(System.currentTimeMillis()),
                "accepted", "", "arrived", "", "cancelled", "0", "completed", "0", "refunded_to", "");
        for (String key : new String[]{"amount", "address", "address_desc", "dest", "dest_desc", "from_lng", "from_lat",
                "to_lng", "to_lat", "seconds", "distance", "passenger_count", "with_product"})
            j.put(key, ride.getOrDefault(key, ""));
        j.put("amount", String.valueOf(amount(j.get("amount"))));
        journeys().put(id, j);
        return id;
    }

    static boolean waiting(Map<String, String> j) {
        return j.get("type").equals("passenger") && j.get("driver").isEmpty() && j.get("cancelled").equals("0");
    }

    static Map<String, Object> journeyJson(Map<String, String> j, Map<String, String> me) {
        boolean driving = me.get("id").equals(j.get("driver"));
        Map<String, String> rider = users().get(j.get("rider")), driver = users().get(j.get("driver"));
        Map<String, String> product = products().get(j.get("product")), car = drivers().get(j.get("driver"));
        long accepted = amount(j.get("accepted")), arrived = amount(j.get("arrived"));
        long elapsed = accepted == 0 ? 0 : (arrived == 0 ? System.currentTimeMillis() : arrived) - accepted;
        long remaining = Math.max(0, amount(j.get("seconds")) * 1000 - elapsed);
        String other = driving ? (product != null ? product.get("image") : f(rider, "image")) : f(driver, "image");
        if (other.isEmpty()) other = IMAGES + "default_avatar.png";
        return m("journey_id", j.get("id"), "you_are_driver", driving ? "yes" : "no", "driver_id", f(car, "id"),
                "driver_name", fullName(driver), "image", other,
                "real_time_started", accepted == 0 ? "" : String.valueOf(accepted), "real_time_elapsed", String.valueOf(elapsed),
                "real_time_remaining", String.valueOf(remaining), "real_time_arrived", arrived == 0 ? "" : String.valueOf(arrived),
                "time_started", time("HH:mm", accepted), "time_elapsed", minutes(elapsed), "time_remaining", minutes(remaining),
                "time_arrived", time("HH:mm", arrived), "date_scheduled", time("yyyy-MM-dd HH:mm", amount(j.get("created"))),
                "date_embarked", time("yyyy-MM-dd HH:mm", accepted), "date_arrived", time("yyyy-MM-dd HH:mm", arrived),
                "cancelled", Integer.parseInt(j.get("cancelled")), "completed", Integer.parseInt(j.get("completed")),
                "amount", j.get("amount"), "from_lng", number(j.get("from_lng")), "from_lat", number(j.get("from_lat")),
                "to_lng", number(j.get("to_lng")), "to_lat", number(j.get("to_lat")), "distance", j.get("distance"),
                "deliveree_type", j.get("type"), "deliveree_id", product != null ? product.get("id") : j.get("rider"),
                "address", j.get("address"), "address_desc", j.get("address_desc"), "dest", j.get("dest"), "dest_desc", j.get("dest_desc"),
                "driver_phone", f(driver, "phone"), "driver_email", f(driver, "email"),
                "drivee_phone", product != null ? product.get("seller_phone") : f(rider, "phone"),
                "drivee_email", f(rider, "email"), "drivee_name", product != null ? product.get("name") : fullName(rider),
                "payment_code", driving ? "" : j.get("payment_code"), "image2", f(driving ? driver : rider, "image"),
                "summary1", "From " + j.get("address") + " to " + j.get("dest"),
                "summary2", "Fare: " + money(j.get("amount")) + (product != null ? ", product price: " + money(j.get("price")) : ""));
    }

    // ---- notifications ----------------------------------------------------------------------------

    static String addNote(String accountId, String title, String text, String type, String extra) {
        String id = nextId();
        notes().put(id, record("id", id, "account", accountId, "title", title, "text", text, "image", IMAGES + "notification.png",
                "date_sent", time("yyyy-MM-dd HH:mm", System.currentTimeMillis()), "type", type, "extra", extra, "seen", "0"));
        return id;
    }

    static Object fetchNotifications(Req r) {
        Map<String, String> u = account(r);
        List<Object> list = new ArrayList<>();
        if (u != null)
            for (Map<String, String> n : notes().values())
                if (u.get("id").equals(n.get("account")))
                    list.add(m("id", n.get("id"), "title", n.get("title"), "text", n.get("text"), "image", n.get("image"),
                            "date_sent", n.get("date_sent"), "type", n.get("type"), "extra", n.get("extra"),
                            "seen", Integer.parseInt(n.get("seen"))));
        return list;
    }

    static Object seen(Req r) {
        Map<String, String> u = account(r);
        if (u == null) return notLoggedIn();
        String id = r.q("notif_id");
        for (Map<String, String> n : notes().values())
            if (u.get("id").equals(n.get("account")) && (id.equals(n.get("id")) || id.equals(n.get("extra")))) n.put("seen", "1");
        return m("error", "0", "message", "Seen");
    }

    static Object emptyNotifications(Req r) {
        Map<String, String> u = account(r);
        if (u == null) return m("error", 5, "message", "Please log in first");
        for (Iterator<Map<String, String>> it = notes().values().iterator(); it.hasNext(); )
            if (u.get("id").equals(it.next().get("account"))) it.remove();
        return m("error", 0, "message", "Cleared");
    }

    // ---- pages ------------------------------------------------------------------------------------

    /** Ride payment page: unpaid until a test's markPaid(token); then the ride is created and the page
     *  moves on to the finish URL WebActivity watches for. */
    static Object ridePage(Req r) {
        String token = r.q("token");
        if (token.isEmpty()) return page("Payment", "<p>Missing payment reference.</p>", null);
        if (!r.q("amount").matches("[0-9]+")) return page("Payment", "<p>Invalid amount.</p>", FINISH + "?token=" + token + "&status=cancelled");
        Map<String, String> p = payments().computeIfAbsent(token, k -> record("ref", k, "paid", "0"));
        if (!p.containsKey("kind")) {
            Map<String, String> u = account(r);
            p.put("kind", "ride");
            p.put("user_id", r.q("user_id"));
            p.put("account", u == null ? "" : u.get("id"));
            for (String key : new String[]{"amount", "address", "address_desc", "dest", "dest_desc", "from_lng", "from_lat",
                    "to_lng", "to_lat", "seconds", "distance", "passenger_count", "with_product"})
                p.put(key, r.q(key));
        }
        complete(p);
        if (p.get("account").isEmpty()) return page("Payment", "<p>Please log in first.</p>", FINISH + "?token=" + token + "&status=cancelled");
        if ("1".equals(p.get("paid")))
            return page("Payment", "<p>Payment received.</p><meta http-equiv=\"refresh\" content=\"0; url=" + FINISH + "?token=" + token
                    + "&amp;status=success\"><p><a href=\"" + FINISH + "?token=" + token + "&amp;status=success\">Continue</a></p>", null);
        return page("Payment", "<meta http-equiv=\"refresh\" content=\"5\"><p>Ride to " + escape(p.get("dest")) + ": "
                + money(p.get("amount")) + "</p><p>Waiting for your payment to be confirmed...</p>", FINISH + "?token=" + token + "&status=cancelled");
    }

    /** Add-funds page: asks for an amount, then waits unpaid until a test's markPaid(ref). */
    static Object fundsPage(Req r) {
        Map<String, String> u = account(r);
        String cancel = FINISH + "?status=cancelled";
        if (u == null) return page("Add funds", "<p>Please log in first.</p>", cancel);
        Map<String, String> p = payments().get(r.q("ref"));
        if (p == null && amount(r.q("amount")) > 0) {
            String ref = "F" + nextId();
            p = record("ref", ref, "paid", "0", "kind", "funds", "user_id", r.q("user_id"), "account", u.get("id"), "amount", String.valueOf(amount(r.q("amount"))));
            payments().put(ref, p);
        }
        if (p == null)
            return page("Add funds", "<form method=\"get\" action=\"index.php\"><input type=\"hidden\" name=\"user_id\" value=\""
                    + escape(r.q("user_id")) + "\"><p>Amount (&#8358;): <input name=\"amount\" type=\"number\" min=\"1\"></p>"
                    + "<p><button type=\"submit\">Pay</button></p></form>", cancel);
        complete(p);
        if ("1".equals(p.get("paid")))
            return page("Add funds", "<p>Payment received.</p><meta http-equiv=\"refresh\" content=\"0; url=" + FINISH
                    + "?status=success&amp;code=0\"><p><a href=\"" + FINISH + "?status=success&amp;code=0\">Continue</a></p>", null);
        return page("Add funds", "<meta http-equiv=\"refresh\" content=\"5; url=index.php?user_id=" + escape(r.q("user_id")) + "&amp;ref="
                + p.get("ref") + "\"><p>" + money(p.get("amount")) + "</p><p>Waiting for your payment to be confirmed...</p>", cancel);
    }

    /** Once a payment is both paid and seen on its page: create the ride, or credit the funds. */
    static void complete(Map<String, String> p) {
        if (!"1".equals(p.get("paid")) || "1".equals(p.get("done")) || !p.containsKey("kind")) return;
        Map<String, String> u = users().get(p.get("account"));
        if (u == null) return;
        p.put("done", "1");
        if (p.get("kind").equals("funds")) {
            u.put("balance", String.valueOf(amount(u.get("balance")) + amount(p.get("amount"))));
            return;
        }
        String id = newRide(u, p);
        p.put("journey", id);
        for (String driver : drivers().keySet())
            if (!driver.equals(u.get("id")))
                addNote(driver, "New passenger", fullName(u) + " needs a ride to " + p.get("dest"), "ps", id);
    }

    static Object updatePage(Req r) {
        String body = LATEST_VERSION.equals(r.q("current_version"))
                ? "<p>Your app is up to date (version " + LATEST_VERSION + ").</p>"
                : "<p>Version " + LATEST_VERSION + " is available.</p><p><a href=\"https://app.company.example\">Get it</a></p>";
        return page("Update", body + "<p><a href=\"https://company.example/finish\">Close</a></p>", null);
    }

    static Out page(String title, String body, String cancel) {
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h3>" + title
                + "</h3>" + body + (cancel == null ? "" : "<p><a href=\"" + cancel.replace("&", "&amp;") + "\">Cancel</a></p>") + "</body></html>";
        return new Out("text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    // ---- helpers ----------------------------------------------------------------------------------

    /** The account a request's user_id is bound to. The literal "null" (NotificationsActivity) stands for
     *  the account that made the last bound request. */
    static Map<String, String> account(Req r) {
        String userId = r.q("user_id");
        Map<String, String> last = part("last");
        if (userId.equals("null")) return users().get(last.get("account"));
        Map<String, String> u = users().get(bindings().get(userId));
        if (u != null) last.put("account", u.get("id"));
        return u;
    }

    static void bind(Req r, Map<String, String> u) {
        Map<String, String> last = part("last");
        bindings().put(r.q("user_id"), u.get("id"));
        last.put("account", u.get("id"));
    }

    static Map<String, Object> notLoggedIn() {
        return m("error", "5", "message", "Please log in first");
    }

    static Map<String, Object> userJson(Map<String, String> u) {
        Map<String, Object> json = new LinkedHashMap<>();
        for (String key : new String[]{"first_name", "last_name", "email", "is_a_driver", "image", "address", "lga", "region",
                "state", "country", "address_description", "is_blocked", "is_verified"})
            json.put(key, u.get(key));
        json.put("phone_number", u.get("phone"));
        json.put("acc_bal", money(u.get("balance")));
        return json;
    }

    static Map<String, Object> m(Object... kv) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) map.put((String) kv[i], kv[i + 1]);
        return map;
    }

    static String json(Object v) {
        StringBuilder b = new StringBuilder();
        if (v instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet())
                b.append(b.length() == 0 ? "{" : ",").append('"').append(e.getKey()).append("\":").append(json(e.getValue()));
            return b.length() == 0 ? "{}" : b.append('}').toString();
        }
        if (v instanceof Collection) {
            for (Object item : (Collection<?>) v) b.append(b.length() == 0 ? "[" : ",").append(json(item));
            return b.length() == 0 ? "[]" : b.append(']').toString();
        }
        if (v instanceof Number) return v.toString();
        // The app unescapes the response text and parses it again: keep quotes, backslashes and control
        // characters out of strings.
        return '"' + String.valueOf(v == null ? "" : v).replace('"', '\'').replace('\\', '/').replaceAll("[\\x00-\\x1f]", " ") + '"';
    }

    /** The string value of a key in a JSON body (enough for update_app_user.php's {"image": "..."}). */
    static String jsonString(String body, String key) {
        int at = body.indexOf('"' + key + '"');
        if (at < 0) return "";
        StringBuilder b = new StringBuilder();
        for (int i = body.indexOf('"', body.indexOf(':', at) + 1) + 1; i > 0 && i < body.length() && body.charAt(i) != '"'; i++) {
            char c = body.charAt(i);
            if (c == '\\' && i + 1 < body.length()) {
                c = body.charAt(++i);
                if (c == 'u') {
                    c = (char) Integer.parseInt(body.substring(i + 1, i + 5), 16);
                    i += 4;
                } else if (c == 'n' || c == 'r' || c == 't') c = '\n';
            }
            b.append(c);
        }
        return b.toString();
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    static String digits(String s) {
        return s == null ? "" : s.replaceAll("[^0-9]", "");
    }

    /** A whole number of naira from text such as "1500", "1500.0" or "₦1,500"; 0 when there is none. */
    static long amount(String s) {
        try {
            return Math.round(Double.parseDouble(s == null ? "" : s.replaceAll("[^0-9.]", "")));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static String money(String naira) {
        return String.format(Locale.US, "\u20a6%,d", amount(naira));
    }

    /** Coordinates go through Double.parseDouble in the app: anything else becomes "0". */
    static String number(String s) {
        try {
            Double.parseDouble(s);
            return s;
        } catch (RuntimeException e) {
            return "0";
        }
    }

    static String minutes(long millis) {
        return ((millis + 59_999) / 60_000) + " min";
    }

    static String time(String pattern, long millis) {
        return millis == 0 ? "" : new SimpleDateFormat(pattern, Locale.US).format(new Date(millis));
    }

    static String paymentCode() {
        return String.format("%06d", RANDOM.nextInt(1_000_000));
    }

    static String fullName(Map<String, String> u) {
        return u == null ? "" : (u.get("first_name") + " " + u.get("last_name")).trim();
    }

    static String f(Map<String, String> record, String key) {
        return record == null ? "" : record.getOrDefault(key, "");
    }

    static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
