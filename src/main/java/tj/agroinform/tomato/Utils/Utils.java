/*
 * Helpers for deleting a file tree and for telling whether the active network uses Wi-Fi or
 * cellular transport. The network check uses the capabilities API on Android M and later, and the
 * older NetworkInfo API before that.
 */
package tj.agroinform.tomato.Utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

import java.io.File;

public class Utils
{
    public void deleteRecursive(File fileOrDir)
    {
        // Children go first because a directory can only be removed once it is empty.
        if (fileOrDir.isDirectory())
        {
            for (File child : fileOrDir.listFiles())
            {
                deleteRecursive(child);
            }
        }

        fileOrDir.delete();
    }

    public boolean isConnectionOn(Context context)
    {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return postAndroidMInternetCheck(connectivity);
        }

        return preAndroidMInternetCheck(connectivity);
    }

    @SuppressWarnings("deprecation")
    private boolean preAndroidMInternetCheck(ConnectivityManager connectivity)
    {
        NetworkInfo info = connectivity.getActiveNetworkInfo();
        if (info != null)
        {
            // Any other network type, such as Ethernet, counts as offline here.
            return info.getType() == ConnectivityManager.TYPE_WIFI || info.getType() == ConnectivityManager.TYPE_MOBILE;
        }

        return false;
    }

    @TargetApi(Build.VERSION_CODES.M)
    private boolean postAndroidMInternetCheck(ConnectivityManager connectivity)
    {
        NetworkCapabilities networkCapabilities = connectivity.getNetworkCapabilities(connectivity.getActiveNetwork());

        // Null capabilities count as offline, and so does any transport other than Wi-Fi or
        // cellular.
        return networkCapabilities != null && (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR));
    }
}
