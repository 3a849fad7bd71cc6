/*
 * Runs as a foreground service that polls the server for new warning messages and turns each
 * returned message into a system notification. A worker thread built in onCreate and started in
 * onStartCommand posts an empty message to the handler at intervals; the handler reads the stored
 * MaxMsgID for the selected user (login mode 2) or device and calls fetchNewWarnings, whose
 * GetNewWarn reply arrives in onResponse. On code 1, onResponse shows the notifications, saves a
 * new MaxMsgID, raises the unread count and broadcasts; on code 4 it logs the user out and reopens
 * Loading. The notified flag lets only the first notification of each batch vibrate or sound.
 */
package com.yw.yuntrack.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;

import app.db.DeviceDao;
import app.utils.NotificationHelper;
import app.utils.PrefsHelper;
import app.utils.WebRequest;

import com.yw.views.ToastUtil;
import com.yw.yuntrack.App;
import com.yw.yuntrack.Loading;
import com.yw.yuntrack.MainDevice;
import com.yw.yuntrack.MainUser;
import com.yw.yuntrack.R;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MService extends Service implements WebRequest.ResponseListener {

    /**
     * Created in onCreate, started once in onStartCommand and interrupted in onDestroy.
     */
    private Thread workerThread = null;
    /**
     * Set to this in onCreate and used as the Context for requests and intents, so it is null
     * until onCreate has run.
     */
    private MService serviceContext;

    private DeviceDao deviceDao = new DeviceDao();
    /**
     * Reset to false at the start of each successful batch and set true after the first
     * notification in it.
     */
    private boolean notified;

    /**
     * The no-argument Handler binds to the Looper of the thread that creates it, which for a
     * service is the main thread, so every poll and its request start on the main thread.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            try {
                super.handleMessage(msg);
                // Mode 2 keys MaxMsgID by SelectUserID, any other mode by SelectDeviceID;
                // onResponse stores with the same choice, so the two must change together.
                if (PrefsHelper.getInstance().getInt("LoginMode") == 2) {
                    fetchNewWarnings(PrefsHelper.getInstance().getIntForLoginMode("MaxMsgID", PrefsHelper.getInstance().getInt("SelectUserID")));
                }else {
                    fetchNewWarnings(PrefsHelper.getInstance().getIntForLoginMode("MaxMsgID", PrefsHelper.getInstance().getInt("SelectDeviceID")));
                }
            }catch (Exception ex){
                // Any failure is printed and this poll is skipped; the next tick from the worker
                // thread tries again.
                ex.printStackTrace();
            }
        }
    };

    private void fetchNewWarnings(int maxMsgID){
        // onResponse acts only when requestType is 1, the same value passed here as the second
        // argument.
        WebRequest request = new WebRequest(serviceContext, 1, true, "GetNewWarn");
        //请求参数（用户登录参数）
        HashMap<String, Object> param = new HashMap<>();
        param.put("loginName", PrefsHelper.getInstance().getString("LoginName"));
        param.put("password", PrefsHelper.getInstance().getString("LoginPwd"));
        param.put("loginType", PrefsHelper.getInstance().getInt("LoginMode"));
        // The last stored message id, which onResponse replaces after each successful batch.
        param.put("maxMessageId", maxMsgID);
        param.put("pageSize", 1);
        // The reply is delivered to this service's onResponse.
        request.setResponseListener(this);
        request.execute(param);
    }

    /**
     * Builds the tap intent for MainUser or MainDevice depending on login mode, carrying the
     * message type as the type extra.
     */
    private void showNotification(int notificationId, String title, int notificationType, String text){
        Intent intent = new Intent();
        //判断是否是用户登录模式
        if(PrefsHelper.getInstance().getInt("LoginMode") == 2){
            intent.setClass(serviceContext, MainUser.class);
        }else{
            intent.setClass(serviceContext, MainDevice.class);
        }
        intent.putExtra("type", notificationType);
        // 清除目标activity之上的activity
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Only the first notification of a batch follows the vibrate and sound preferences; for a
        // batch of 3 messages the first may vibrate and sound, while the second and third are
        // shown silently.
        if (!notified) {
            NotificationHelper.showNotification(serviceContext, title, text, intent, notificationId,
                    PrefsHelper.getInstance().getBoolean("IsNotiVibrate"), PrefsHelper.getInstance().getBoolean("IsNotiSound"));
            notified = true;
        }else{
            NotificationHelper.showNotification(serviceContext, title, text, intent, notificationId, false, false);
        }
    }

    @Override
    public void onResponse(String tag, int requestType, String responseText) {
        try {
            // A reply that is not valid JSON, or lacks an expected field, throws JSONException,
            // which is caught below, so that batch is dropped with no state change.
            JSONObject json = new JSONObject(responseText);
            if(requestType == 1){
                int code = json.getInt("Code");
                if(code == 1){
                    JSONArray list = json.getJSONArray("MessageList");
                    // Cleared per batch so the first message of every new reply can alert again.
                    notified = false;
                    String msgText = "";
                    for (int i = 0; i < list.length(); i++) {
                        JSONObject item = list.getJSONObject(i);
                        int msgType = item.getInt("NotificationType");
                        // Each known NotificationType selects a fixed string resource as the
                        // notification text.
                        switch (msgType) {
                            case 1:
                                msgText = getResources().getString(2131427399);
                                break;
                            case 2:
                                msgText = getResources().getString(2131427400);
                                break;
                            case 3:
                                msgText = getResources().getString(2131427389);
                                break;
                            case 4:
                                msgText = getResources().getString(2131427364);
                                break;
                            case 5:
                                msgText = getResources().getString(2131427394);
                                break;
                            case 6:
                                msgText = getResources().getString(2131427383);
                                break;
                            case 7:
                                msgText = getResources().getString(2131427398);
                                break;
                            case 8:
                                msgText = getResources().getString(2131427384);
                                break;
                            case 9:
                                msgText = getResources().getString(2131427390);
                                break;
                            case 10:
                                msgText = getResources().getString(2131427387);
                                break;
                            case 11:
                                msgText = getResources().getString(2131427397);
                                break;
                            case 12:
                                msgText = getResources().getString(2131427391);
                                break;
                            case 13:
                                msgText = getResources().getString(2131427393);
                                break;
                            case 14:
                                msgText = getResources().getString(2131427388);
                                break;
                            case 15:
                                msgText = getResources().getString(2131427382);
                                break;
                            case 280:
                                msgText = getResources().getString(2131427374);
                                break;
                            case 281:
                                msgText = getResources().getString(2131427373);
                                break;
                            case 282:
                                msgText = getResources().getString(2131427418);
                                break;
                            case 283:
                                msgText = getResources().getString(2131427419);
                                break;
                            case 28:
                                msgText = getResources().getString(2131427606);
                                break;
                            case 29:
                                msgText = getResources().getString(2131427336);
                                break;
                            case 31:
                                msgText = getResources().getString(2131427386);
                                break;
                            case 32:
                                msgText = getResources().getString(2131427381);
                                break;
                            case 33:
                                msgText = getResources().getString(2131427396);
                                break;
                            case 34:
                                msgText = getResources().getString(2131427392);
                                break;
                            case 35:
                                msgText = getResources().getString(2131427368);
                                break;
                            case 51:
                                msgText = getResources().getString(2131427544);
                                break;
                            case 52:
                                msgText = getResources().getString(2131427518);
                                break;
                            case 220:
                                msgText = getResources().getString(2131427649);
                                break;
                            case 221:
                                msgText = getResources().getString(2131427532);
                                break;
                            case 222:
                                msgText = getResources().getString(2131427519);
                                break;
                            case 223:
                                msgText = getResources().getString(2131427629);
                                break;
                            case 224:
                                msgText = getResources().getString(2131427582);
                                break;
                            case 225:
                                msgText = getResources().getString(2131427631);
                                break;
                            default:
                                // Unknown types fall back to the server's own Message text for
                                // that item.
                                msgText = item.getString("Message");
                                break;
                        }
                        // The notification id is always taken from the DeviceID of the last item in
                        // the list, whatever item is being shown.
                        JSONObject lastItem = list.getJSONObject(list.length() - 1);
                        int notificationId = lastItem.getInt("DeviceID");
                        // The device name becomes the notification title and the type is forwarded
                        // as the intent's type extra.
                        showNotification(notificationId, item.getString("DeviceName"), msgType, msgText);
                    }
                    //记录消息ID，发送未读消息广播
                    if (PrefsHelper.getInstance().getInt("LoginMode") == 2) {
                        // The first item's ExceptionID becomes the MaxMsgID sent as maxMessageId
                        // on the next poll.
                        PrefsHelper.getInstance().putIntForLoginMode("MaxMsgID", PrefsHelper.getInstance().getInt("SelectUserID"), list.getJSONObject(0).getInt("ExceptionID"));
                        // Unread count grows by the batch size: stored 3 plus a list of 2 gives 5.
                        PrefsHelper.getInstance().putIntForLoginMode("UnReadMsg", PrefsHelper.getInstance().getInt("SelectUserID"), PrefsHelper.getInstance().getIntForLoginMode("UnReadMsg", PrefsHelper.getInstance().getInt("SelectUserID")) + list.length());
                    }else{
                        PrefsHelper.getInstance().putIntForLoginMode("MaxMsgID", PrefsHelper.getInstance().getInt("SelectDeviceID"), list.getJSONObject(0).getInt("ExceptionID"));
                        PrefsHelper.getInstance().putIntForLoginMode("UnReadMsg", PrefsHelper.getInstance().getInt("SelectDeviceID"), PrefsHelper.getInstance().getIntForLoginMode("UnReadMsg", PrefsHelper.getInstance().getInt("SelectDeviceID")) + list.length());
                    }

                    // Sent after the counters are saved, so receivers of this action read the
                    // updated UnReadMsg value.
                    Intent msgBroadcast =  new Intent ("YunTrack.BrodcastForUnreadMsg");
                    sendBroadcast(msgBroadcast);
                }else if (code == 4) {
                    // Code 4 turns off auto login, closes every activity, clears the user list,
                    // stops this service and opens Loading.
                    ToastUtil.showResText(R.string.login_accounthaschangedabnormal).show();
                    PrefsHelper.getInstance().putBoolean("LoginAuto", false);
                    App.getInstance().finishAllActivities();
                    App.clearUserList();
                    stopService(new Intent(serviceContext,MService.class));
                    Intent loadingIntent = new Intent(serviceContext, Loading.class);
                    //这里一定要加这个标志
                    loadingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) ;
                    // Starting an activity from a Service context without FLAG_ACTIVITY_NEW_TASK
                    // throws AndroidRuntimeException, which is why the flag is added first.
                    startActivity(loadingIntent);
                }
            }

        }catch (JSONException e) {
            e.printStackTrace();
        }catch (NullPointerException ex){
            // A null dereference anywhere in the handling is printed and the rest of the batch is
            // skipped.
            ex.printStackTrace();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; clients that call bindService get no binder.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        serviceContext = this;
        // The thread is built here but only started in onStartCommand; it posts one poll message,
        // then sleeps 45 s, or 10 s while a screen of the app is showing.
        workerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        handler.sendEmptyMessage(0);
                        if (!App.getInstance().isInForeground()) {
                            Thread.sleep(1000 * 45);
                        }else{
                            Thread.sleep(1000 * 10);
                        }
                    }
                }catch (InterruptedException ex){
                     // onDestroy's interrupt wakes the sleeping thread with this exception, which
                     // ends the while loop and the thread.
                     ex.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(workerThread != null){
            workerThread.interrupt();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Tapping the foreground notification opens the main screen for the current login mode.
        Intent appIntent = new Intent();
        //判断是否是用户登录模式
        if(PrefsHelper.getInstance().getInt("LoginMode") == 2){
            appIntent.setClass(serviceContext, MainUser.class);
        }else{
            appIntent.setClass(serviceContext, MainDevice.class);
        }

        PendingIntent mPendingIntent = PendingIntent.getActivity(MService.this, 0, appIntent, 0);
        Notification notification;
        // From Android O a notification must name a channel, so one is created with lights, badge,
        // vibration and sound turned off, using the same string resource as both id and name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel notificationChannel = new NotificationChannel(getString(2131427408), getString(2131427408), NotificationManager.IMPORTANCE_MAX);//最高级别
            notificationChannel.enableLights(false);//关闭指示灯
            notificationChannel.setShowBadge(false);//不显示通知标记
            notificationChannel.enableVibration(false);//不振动
            notificationChannel.setSound(null,null);//不播放声音
            mNotificationManager.createNotificationChannel(notificationChannel);
            notification = new Notification.Builder(MService.this).setChannelId(getString(2131427408))//与上面同一个channel
                    .setAutoCancel(true)//点击后通知消失
                    .setContentIntent(mPendingIntent)
                    .setWhen(System.currentTimeMillis())//创建推送时间
                    .build();
        }else{
            // Before Android O no channel exists, and the compat builder gives the same
            // auto-cancel, tap intent and timestamp.
            notification = new NotificationCompat.Builder(MService.this).setAutoCancel(true).setContentIntent(mPendingIntent).setWhen(System.currentTimeMillis()).getNotification();
        }
        // Set after building, so it applies on both branches.
        notification.defaults = Notification.DEFAULT_VIBRATE;
        // Keeps the service in the foreground under notification id 1 while it polls.
        startForeground(1, notification);

        try {
            // onStartCommand runs on every startService call; a second start throws
            // IllegalThreadStateException, which is caught, so only one polling thread ever runs.
            if (workerThread != null)
                workerThread.start();
        }catch (IllegalThreadStateException tex){
            tex.printStackTrace();
        }catch (Exception ex){
            ex.printStackTrace();
        }
        // Returns the default Service restart behaviour.
        return super.onStartCommand(intent, flags, startId);
    }
}
