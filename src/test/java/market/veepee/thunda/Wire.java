package market.veepee.thunda;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The web addresses the app opens while a test watches: every HTTP(S) connection of the JVM (Volley's,
 *  Glide's) asks the default proxy selector first, with the whole address. */
public final class Wire extends ProxySelector implements AutoCloseable {

    public final List<String> opened = new CopyOnWriteArrayList<>();
    private final ProxySelector before = ProxySelector.getDefault();

    public Wire() {
        ProxySelector.setDefault(this);
    }

    @Override
    public List<Proxy> select(URI uri) {
        if (uri.getScheme().startsWith("http")) opened.add(uri.toString());
        return before != null ? before.select(uri) : List.of(Proxy.NO_PROXY);
    }

    @Override
    public void connectFailed(URI uri, SocketAddress address, IOException e) {
    }

    /** Whether an address opened so far shows this text. */
    public boolean showed(String text) {
        return opened.stream().anyMatch(url -> url.contains(text));
    }

    @Override
    public void close() {
        ProxySelector.setDefault(before);
    }
}
