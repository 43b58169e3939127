/*
 * Stand-in for the app's PHP backend (not part of the app): a small HTTPS server on 127.0.0.1:443 that
 * does the work of the *.php endpoints the app calls, the two payment pages and the update page, and
 * serves placeholder images and how-to videos. Pure JDK (com.sun.net.httpserver). Endpoints.java holds
 * the endpoints; this file holds the start/stop, the data and the Java API tests use to seed and read it.
 *
 * The app's URLs stay as they are: the test JVM maps every host the code names to 127.0.0.1 and trusts
 * this server's self-signed certificate:
 *   -Djdk.net.hosts.file=stubs/backend/hosts
 *   -Djavax.net.ssl.trustStore=stubs/backend/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit
 * The key store is read from stubs/backend/keystore.p12 under user.dir, else from -Dbackend.keystore=<path>.
 * The stores were made once with (run in stubs/backend, HOSTS = the names listed in the hosts file):
 *   keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 36500 -dname "CN=backend.example"
 *     -ext "SAN=dns:<each of HOSTS>,dns:localhost,ip:127.0.0.1" -keystore keystore.p12 -storetype PKCS12
 *     -storepass changeit -keypass changeit
 *   keytool -exportcert -rfc -alias backend -keystore keystore.p12 -storepass changeit -file backend.pem
 *   keytool -importcert -noprompt -alias backend -file backend.pem -keystore truststore.p12
 *     -storetype PKCS12 -storepass changeit
 *
 * Robolectric may load backend.* once per sandbox class loader. So that every copy sees one server and one
 * set of data, all state lives in a single HashMap of JDK types only (records are Map<String, String>)
 * kept in System.getProperties() under STATE; the running server is kept there as a Runnable that stops
 * it. A second start() from any copy finds it there and returns. Every access locks that map.
 */
package backend;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class BackendServer {
    static final String STATE = "backend.BackendServer.state";
    static final String PASSWORD = "changeit";

    private BackendServer() {
    }

    /** Starts the server and blocks (the README's start command). */
    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("Backend stand-in listening on https://127.0.0.1:443");
        Thread.currentThread().join();
    }

    /** Starts the server on 127.0.0.1:443 unless it already runs in this JVM. */
    public static void start() {
        synchronized (state()) {
            if (state().get("server") != null) return;
            try {
                KeyStore keys = KeyStore.getInstance("PKCS12", "SUN");
                File file = new File(System.getProperty("user.dir"), "stubs/backend/keystore.p12");
                if (!file.isFile()) file = new File(System.getProperty("backend.keystore", "keystore.p12"));
                try (InputStream in = new FileInputStream(file)) {
                    keys.load(in, PASSWORD.toCharArray());
                }
                KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
                kmf.init(keys, PASSWORD.toCharArray());
                SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
                ssl.init(kmf.getKeyManagers(), null, null);
                HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
                server.setHttpsConfigurator(new HttpsConfigurator(ssl));
                server.createContext("/", Endpoints::handle);
                ExecutorService pool = Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "backend-stand-in");
                    t.setDaemon(true);
                    return t;
                });
                server.setExecutor(pool);
                server.start();
                Runnable stopper = () -> {
                    server.stop(0);
                    pool.shutdownNow();
                };
                state().put("server", stopper);
            } catch (Exception e) {
                throw new IllegalStateException("The backend stand-in could not start on 127.0.0.1:443", e);
            }
        }
    }

    /** Stops the server; the data stays until reset(). */
    public static void stop() {
        synchronized (state()) {
            Object stopper = state().remove("server");
            if (stopper != null) ((Runnable) stopper).run();
        }
    }

    /** Forgets all data (users, bindings, journeys, products, notifications, payments, codes). */
    public static void reset() {
        synchronized (state()) {
            state().keySet().removeIf(k -> !k.equals("server"));
        }
    }

    // ---- seeding ----------------------------------------------------------------------------------

    /** Adds a verified account with a zero balance; returns its account id. */
    public static String addUser(String phone, String password, String firstName, String lastName) {
        synchronized (state()) {
            Map<String, String> u = newUser(phone, password, firstName, lastName);
            u.put("is_verified", "yes");
            return u.get("id");
        }
    }

    /** Sets one field of an account: first_name, last_name, email, image, address, lga, region, state,
     *  country, address_description, is_a_driver, is_blocked, is_verified, password, card_name, card_no,
     *  card_exp, card_cvv, acc_no, acc_name, bank, account_info, balance. */
    public static void setUser(String phone, String field, String value) {
        synchronized (state()) {
            require(byPhone(phone), phone).put(field, value);
        }
    }

    public static void setBalance(String phone, long naira) {
        setUser(phone, "balance", String.valueOf(naira));
    }

    /** Binds a device's user_id (the app's App_ID / profile User_id) to an account, as a login does. */
    public static void bindDevice(String userId, String phone) {
        synchronized (state()) {
            bindings().put(userId, require(byPhone(phone), phone).get("id"));
        }
    }

    /** Gives an account a driver record (as update_driver.php does); returns the driver id. */
    public static String addDriver(String phone, String manufacturer, String plateNumber, String licenseNumber) {
        synchronized (state()) {
            return Endpoints.saveDriver(require(byPhone(phone), phone), manufacturer, plateNumber, licenseNumber);
        }
    }

    /** Adds a paid ride that waits for a driver (what a paid ride page creates); returns its id, which is
     *  both the passenger id of fetch_passengers.php and the journey id. */
    public static String addRideRequest(String riderPhone, String address, String dest, long amount,
                                        double fromLng, double fromLat, double toLng, double toLat) {
        synchronized (state()) {
            Map<String, String> ride = record("address", address, "address_desc", "", "dest", dest, "dest_desc", "",
                    "amount", String.valueOf(amount), "from_lng", String.valueOf(fromLng), "from_lat", String.valueOf(fromLat),
                    "to_lng", String.valueOf(toLng), "to_lat", String.valueOf(toLat), "seconds", "600", "distance", "5000",
                    "passenger_count", "1", "with_product", "no");
            return Endpoints.newRide(require(byPhone(riderPhone), riderPhone), ride);
        }
    }

    /** Adds a ride already accepted by a driver (who needs a driver record); returns the journey id. */
    public static String addJourney(String riderPhone, String driverPhone, String address, String dest, long amount) {
        synchronized (state()) {
            String id = addRideRequest(riderPhone, address, dest, amount, 3.3792, 6.5244, 3.4219, 6.4281);
            Map<String, String> j = journeys().get(id);
            j.put("driver", require(byPhone(driverPhone), driverPhone).get("id"));
            j.put("accepted", String.valueOf(System.currentTimeMillis()));
            return id;
        }
    }

    /** Adds a product to deliver; price is what the driver must hold to take it, fare what he earns. */
    public static String addProduct(String name, String location, String destination, String quantity, long price,
                                    long fare, double lng, double lat, double toLng, double toLat, String sellerPhone) {
        synchronized (state()) {
            String id = nextId();
            products().put(id, record("id", id, "name", name, "location", location, "destination", destination,
                    "quantity", quantity, "price", String.valueOf(price), "fare", String.valueOf(fare),
                    "longitude", String.valueOf(lng), "latitude", String.valueOf(lat), "to_lng", String.valueOf(toLng),
                    "to_lat", String.valueOf(toLat), "seller_phone", sellerPhone, "distance", "5000", "seconds", "900",
                    "image", Endpoints.IMAGES + "product_" + id + ".png", "journey", ""));
            return id;
        }
    }

    public static String addProduct(String name, String location, String destination, long price, long fare) {
        return addProduct(name, location, destination, "1", price, fare, 3.3792, 6.5244, 3.4219, 6.4281, "08000000000");
    }

    /** Adds a notification for an account; returns its id. */
    public static String addNotification(String phone, String title, String text, String type, String extra) {
        synchronized (state()) {
            return Endpoints.addNote(require(byPhone(phone), phone).get("id"), title, text, type, extra);
        }
    }

    // ---- payments ---------------------------------------------------------------------------------

    /** Marks a payment paid: a ride page's token, or the ref of an add-funds page (lastPaymentRef). A ride
     *  paid so creates its journey, funds paid so reach the balance, as soon as the page has been seen. */
    public static void markPaid(String ref) {
        synchronized (state()) {
            Map<String, String> p = payments().computeIfAbsent(ref, k -> record("ref", k));
            p.put("paid", "1");
            Endpoints.complete(p);
        }
    }

    public static boolean isPaid(String ref) {
        synchronized (state()) {
            Map<String, String> p = payments().get(ref);
            return p != null && "1".equals(p.get("paid"));
        }
    }

    /** The ref of the last payment page (ride or add-funds) a device opened, or null. */
    public static String lastPaymentRef(String userId) {
        synchronized (state()) {
            String last = null;
            for (Map<String, String> p : payments().values())
                if (userId.equals(p.get("user_id"))) last = p.get("ref");
            return last;
        }
    }

    // ---- readers (copies) -------------------------------------------------------------------------

    /** The last verification code sent to a phone (either type), or null. */
    public static String codeSentTo(String phone) {
        synchronized (state()) {
            return codes().get(Endpoints.digits(phone));
        }
    }

    public static long balance(String phone) {
        synchronized (state()) {
            return Endpoints.amount(require(byPhone(phone), phone).get("balance"));
        }
    }

    /** The account record of a phone (see setUser for its fields, plus id and phone), or null. */
    public static Map<String, String> user(String phone) {
        synchronized (state()) {
            Map<String, String> u = byPhone(phone);
            return u == null ? null : new LinkedHashMap<>(u);
        }
    }

    /** The phone of the account a device's user_id is bound to, or null. */
    public static String accountOf(String userId) {
        synchronized (state()) {
            Map<String, String> u = users().get(bindings().get(userId));
            return u == null ? null : u.get("phone");
        }
    }

    /** A journey record: id, type (passenger/product), rider and driver (account ids), product,
     *  payment_code, amount, cancelled, completed, refunded_to and the ride's fields; or null. */
    public static Map<String, String> journey(String id) {
        synchronized (state()) {
            Map<String, String> j = journeys().get(id);
            return j == null ? null : new LinkedHashMap<>(j);
        }
    }

    /** Ids of the journeys an account rides or drives, oldest first. */
    public static List<String> journeyIds(String phone) {
        synchronized (state()) {
            String me = require(byPhone(phone), phone).get("id");
            List<String> ids = new ArrayList<>();
            for (Map<String, String> j : journeys().values())
                if (me.equals(j.get("rider")) || me.equals(j.get("driver"))) ids.add(j.get("id"));
            return ids;
        }
    }

    public static Map<String, String> product(String id) {
        synchronized (state()) {
            Map<String, String> p = products().get(id);
            return p == null ? null : new LinkedHashMap<>(p);
        }
    }

    /** The driver record of an account (id, manufacturer, plate_number, license_number, blocked), or null. */
    public static Map<String, String> driver(String phone) {
        synchronized (state()) {
            Map<String, String> d = drivers().get(require(byPhone(phone), phone).get("id"));
            return d == null ? null : new LinkedHashMap<>(d);
        }
    }

    /** An account's notifications (id, title, text, image, date_sent, type, extra, seen), oldest first. */
    public static List<Map<String, String>> notifications(String phone) {
        synchronized (state()) {
            String me = require(byPhone(phone), phone).get("id");
            List<Map<String, String>> list = new ArrayList<>();
            for (Map<String, String> n : notes().values())
                if (me.equals(n.get("account"))) list.add(new LinkedHashMap<>(n));
            return list;
        }
    }

    // ---- state (package) --------------------------------------------------------------------------

    @SuppressWarnings("unchecked")
    static Map<String, Object> state() {
        Object s = System.getProperties().get(STATE);
        if (s == null) {
            Map<String, Object> fresh = new HashMap<>();
            s = System.getProperties().putIfAbsent(STATE, fresh);
            if (s == null) s = fresh;
        }
        return (Map<String, Object>) s;
    }

    @SuppressWarnings("unchecked")
    static <T> T part(String name) {
        return (T) state().computeIfAbsent(name, k -> new LinkedHashMap<>());
    }

    static Map<String, Map<String, String>> users() { return part("users"); }
    static Map<String, Map<String, String>> drivers() { return part("drivers"); }
    static Map<String, Map<String, String>> journeys() { return part("journeys"); }
    static Map<String, Map<String, String>> products() { return part("products"); }
    static Map<String, Map<String, String>> notes() { return part("notifications"); }
    static Map<String, Map<String, String>> payments() { return part("payments"); }
    /** device user_id -> account id */
    static Map<String, String> bindings() { return part("bindings"); }
    /** "type:phone digits" and "phone digits" -> last code sent */
    static Map<String, String> codes() { return part("codes"); }
    /** device user_id -> account id whose password may be reset (after forgot, stage 2) */
    static Map<String, String> resets() { return part("resets"); }
    static Map<String, byte[]> images() { return part("images"); }

    static String nextId() {
        Map<String, String> seq = part("seq");
        String id = String.valueOf(Long.parseLong(seq.getOrDefault("n", "1000")) + 1);
        seq.put("n", id);
        return id;
    }

    static Map<String, String> record(String... kv) {
        Map<String, String> r = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) r.put(kv[i], kv[i + 1]);
        return r;
    }

    static Map<String, String> byPhone(String phone) {
        String d = Endpoints.digits(phone);
        if (d.isEmpty()) return null;
        for (Map<String, String> u : users().values())
            if (Endpoints.digits(u.get("phone")).equals(d)) return u;
        return null;
    }

    static Map<String, String> newUser(String phone, String password, String firstName, String lastName) {
        if (byPhone(phone) != null) throw new IllegalArgumentException("phone already registered: " + phone);
        String id = nextId();
        Map<String, String> u = record("id", id, "phone", phone, "password", password, "first_name", firstName,
                "last_name", lastName, "email", "", "image", Endpoints.IMAGES + "default_avatar.png", "address", "",
                "lga", "", "region", "", "state", "", "country", "", "address_description", "", "is_a_driver", "no",
                "is_blocked", "0", "is_verified", "no", "balance", "0", "card_name", "", "card_no", "", "card_exp", "",
                "card_cvv", "", "acc_no", "", "acc_name", "", "bank", "", "account_info", "", "longitude", "",
                "latitude", "");
        users().put(id, u);
        return u;
    }

    private static Map<String, String> require(Map<String, String> u, String phone) {
        if (u == null) throw new IllegalArgumentException("no account with phone " + phone);
        return u;
    }
}
