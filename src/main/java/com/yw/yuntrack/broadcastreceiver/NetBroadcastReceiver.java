/*
 * Receives the system connectivity-change broadcast, stores the current network type from
 * NetworkUtils in App.networkType, then calls onNetworkChanged on every listener in the shared
 * static list. Listeners register by adding themselves to that public list, and none may add or
 * remove entries from inside onNetworkChanged, since the for-each loop would then throw
 * ConcurrentModificationException.
 */
package com.yw.yuntrack.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.utils.NetworkUtils;

import com.yw.yuntrack.App;

import java.util.ArrayList;

/**
 * 监听网络状态变化的广播接收者
 */
public class NetBroadcastReceiver extends BroadcastReceiver {

    //网络状态变化监听队列，网络状态发生变化时通知队列中的所有监听器
    public static ArrayList<NetChangeListener> listeners = new ArrayList<>();

    /**
     * Same text as the platform's ConnectivityManager.CONNECTIVITY_ACTION.
     */
    private static String connectivityAction = "android.net.conn.CONNECTIVITY_CHANGE";

    @Override
    public void onReceive(Context context, Intent intent) {
        //监听网络变化的广播的唯一标识
        String action = intent.getAction();
        // Calling equals on the action means an intent with no action throws NullPointerException
        // here.
        if(action.equals(connectivityAction)) {
            int networkType = NetworkUtils.getNetworkType(context);
            // The network type from NetworkUtils is stored in App.networkType on every
            // connectivity change, before any listener runs.
            App.networkType = networkType;
            if(listeners.size()>0)//通知所有有效的监听器，网络发生了变化
            {
                for (NetChangeListener listener : listeners) {
                    listener.onNetworkChanged();
                }
            }
        }
    }

    //网络状态变化监听器的接口
    public interface NetChangeListener{
        void onNetworkChanged();
    }
}
