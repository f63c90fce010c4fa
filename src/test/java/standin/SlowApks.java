package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;

/**
 * For tests on Wi-Fi: a slow link in front of the stand-in for its APK files (a ProxySelector sends those
 * requests through it), so that a download shows its progress and can be paused half-way.
 */
public final class SlowApks {

    private final ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    /**
     * Captured when the object is built, before the constructor replaces the default, so it is the
     * selector that stop restores and that other URIs fall back to.
     */
    private final ProxySelector before = ProxySelector.getDefault();

    public SlowApks(final MarketServer server, final int chunk, final int delayMs) throws IOException {
        final int port = URI.create(server.url()).getPort();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Only requests to the server's port under /standin/apk/ whose query lacks "iv="
                // go to the relay. With no query, String.valueOf gives "null", so those requests
                // go to the relay too.
                return uri.getPort() == port && uri.getPath().startsWith("/standin/apk/") && !String.valueOf(uri.getQuery()).contains("iv=")
                        ? Collections.singletonList(new Proxy(Proxy.Type.HTTP, socket.getLocalSocketAddress())) : before.select(uri);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        });
        new Thread() {
            @Override
            public void run() {
                try {
                    while (true) {
                        Socket in = socket.accept();
                        Socket out = new Socket(InetAddress.getLoopbackAddress(), port);
                        pipe(in.getInputStream(), out.getOutputStream(), 4096, 0);
                        // Each read of the response writes at most chunk bytes and then waits
                        // delayMs. With chunk 1024 and delayMs 50, a 100 KB APK takes at least 100
                        // rounds, about 5 s.
                        pipe(out.getInputStream(), in.getOutputStream(), chunk, delayMs);
                    }
                } catch (IOException closed) {
                    // stopped
                }
            }
        }.start();
    }

    private static void pipe(final InputStream from, final OutputStream to, final int chunk, final int delayMs) {
        new Thread() {
            @Override
            public void run() {
                byte[] b = new byte[chunk];
                try {
                    // The sleep sits in the loop's update part, so it follows each write. At end
                    // of stream the target is closed so the far side sees the end too.
                    for (int n; (n = from.read(b)) != -1; Thread.sleep(delayMs)) {
                        to.write(b, 0, n);
                        to.flush();
                    }
                    to.close();
                } catch (IOException e) {
                    // the other side closed
                } catch (InterruptedException e) {
                    // stopped
                }
            }
        }.start();
    }

    public void stop() throws IOException {
        ProxySelector.setDefault(before);
        socket.close();
    }
}
