/*
 * Checks whether the app is online on a background thread and passes the answer to a callback on
 * the main thread. A device network check comes first, then a short TCP connect to the server.
 * Construction starts the task at once, so each instance runs only once.
 */
package tj.agroinform.tomato.Utils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class CheckConnection extends AsyncTask<Void, Void, Boolean>
{
    Context mContext;
    private Consumer mConsumer;

    public interface Consumer
    {
        void accept(Boolean isOnline);
    }

    public CheckConnection(Context context, Consumer consumer)
    {
        mContext = context;
        mConsumer = consumer;
        // Both fields are set before this call so the task never sees them unset.
        execute();
    }

    @Override
    protected Boolean doInBackground(Void... voids)
    {
        try
        {
            if (new Utils().isConnectionOn(mContext))
            {
                // An active network alone is not enough; make sure the server is actually reachable
                Socket sock = new Socket();

                // Waits at most 5000 ms. A timeout or a refused connection throws IOException,
                // which gives false.
                sock.connect(new InetSocketAddress("app-server.example", 80), 5000);
                sock.close();

                return true;
            }

            return false;
        }
        catch (IOException e)
        {
            Log.d("CheckConnection", "doInBackground: " + e.getLocalizedMessage());
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean isOnline)
    {
        // Runs on the UI thread, so the consumer may update views directly.
        mConsumer.accept(isOnline);
    }
}
