/*
 * Reports the current connection kind as an int code, checking Wi-Fi before mobile so a device
 * with both reports Wi-Fi.
 */
package app.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {
    /**
     * 获取当前网络类型， none    3
     *              wifi    1
     *              mobile  2
     */
    public static int getNetworkType( Context context ){
        ConnectivityManager cManager = (ConnectivityManager)context.getSystemService( Context.CONNECTIVITY_SERVICE );
        NetworkInfo.State wifiState = cManager.getNetworkInfo( ConnectivityManager.TYPE_WIFI ).getState();
        // CONNECTING counts as connected, so a network that is still coming up already reports its
        // type.
        if( wifiState == NetworkInfo.State.CONNECTED || wifiState == NetworkInfo.State.CONNECTING ){
            return 1;
        }
        NetworkInfo.State mobileState = cManager.getNetworkInfo( ConnectivityManager.TYPE_MOBILE ).getState();
        if( mobileState == NetworkInfo.State.CONNECTED || mobileState == NetworkInfo.State.CONNECTING ){
            return 2;
        }
        // Returned for every other state of both networks, such as DISCONNECTED or SUSPENDED.
        return 3;
    }
}
