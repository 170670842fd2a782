/*
 * Tests connectivity by opening a TCP socket to a fixed host on port 80 off the main thread, then
 * hands the result to a callback on the main thread. Constructing an instance starts the check at
 * once, so each instance runs exactly one check.
 */
package tj.agroinform.tomato;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

class InternetCheck extends AsyncTask<Void, Void, Boolean> {
    private Consumer mConsumer;
    public interface Consumer {
        Boolean accept(Boolean internet);
    }

    public InternetCheck(Consumer consumer) {
        mConsumer = consumer;
        execute();
    }

    @Override protected Boolean doInBackground(Void... voids) {
        try (Socket sock = new Socket()) {
            SocketAddress sockaddr = new InetSocketAddress("connectivity-check.example", 80);
            // Waits at most 10000 ms. Any IOException, including a timeout or an unresolved host,
            // yields false.
            sock.connect(sockaddr, 10000);
            return true;
        } catch (IOException e) { return false; }
    }

    @Override protected void onPostExecute(Boolean internet) {
        mConsumer.accept(internet);
    }
}
