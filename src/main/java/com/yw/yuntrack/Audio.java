/*
 * Voice message screen for one device. It loads message history from the server page by page,
 * polls for newer messages every five seconds, and sends recording commands. onCreate resolves the
 * device id (the intent extra, or else the selected-device preference), loads the device record
 * and requests the first page; pulling the list down requests the next older page. onResume starts
 * a thread that posts a handler message every 5 s; the handler calls requestNewVoice on the main
 * thread, which does nothing until the first list reply sets latestVoiceId. onPause stops that
 * thread and stops playback. Every reply arrives in onResponse and is routed by request code.
 */
package com.yw.yuntrack;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.db.DeviceDao;
import app.utils.PrefsHelper;
import app.utils.WebRequest;

import com.yw.audio.MListView;
import com.yw.audio.VoiceRecord;
import com.yw.audio.VoiceRecordAdapter;
import com.yw.model.VehicleInfo;
import com.yw.views.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Audio extends BaseActivity implements WebRequest.ResponseListener, View.OnClickListener {
    private Activity activity;
    private final int requestLoad = 0;
    private MListView listView;
    private VoiceRecordAdapter adapter;
    private List<VoiceRecord> items = new ArrayList<VoiceRecord>();
    private int deviceId;
    /**
     * -1 means no list reply has arrived yet. After that it holds the newest known voice id, which
     * GetVoiceNew sends so the server can return only newer messages.
     */
    private int latestVoiceId = -1;
    private Thread refreshThread = null;
    /**
     * Page number of the last history request; it starts at 1 and goes up by one on each pull to
     * refresh.
     */
    private int pageNo = 1;
    /**
     * True while a pull-to-refresh request is outstanding, so its reply ends the refresh animation
     * instead of scrolling to the bottom.
     */
    private boolean refreshing = false;
    private VehicleInfo deviceModel;
    private DeviceDao deviceRepo = new DeviceDao();
    /**
     * Request codes 0, 2 and 5 keep the three reply types apart in onResponse.
     */
    private final int requestNew = requestLoad + 2;
    private final int requestCommand = requestLoad + 5;

    private void requestVoiceList() {
        WebRequest request = new WebRequest(this, requestLoad, null, "GetVoiceList");
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("DeviceID", deviceId);
        params.put("PageNo", pageNo);
        // Each history page asks for 30 messages.
        params.put("PageCount", 30);
        request.setResponseListener(this);
        request.execute(params);
    }

    private void requestNewVoice() {
        if (latestVoiceId == -1) { // 语音列表尚未加载时不请求新语音
            return;
        }

        WebRequest request = new WebRequest(this, requestNew, false, "GetVoiceNew");
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("DeviceID", deviceId);
        params.put("VoiceId", latestVoiceId);
        request.setResponseListener(this);
        request.execute(params);
    }

    Dialog sizeDialog;

    private void showRecordLengthDialog() {
        // Cancels any earlier dialog so that only one is shown at a time.
        if (sizeDialog != null) {
            sizeDialog.cancel();
        }
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.size_dialog, null);
        sizeDialog = new Dialog(this, R.style.AlertActivity);
        sizeDialog.setContentView(dialogView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        WindowManager.LayoutParams windowLP = sizeDialog.getWindow().getAttributes();
        windowLP.width = ViewGroup.LayoutParams.MATCH_PARENT;
        windowLP.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        ((TextView) dialogView.findViewById(R.id.text_title)).setText(R.string.set_voice_record_len);
        LinearLayout container = (LinearLayout) dialogView.findViewById(R.id.container);
        // Offers 30 or 60 seconds; OK sends an SREC command with the matching number.
        String[] adapterStrings = new String[2];
        adapterStrings[0] = "30" + getString(R.string.seconds);
        adapterStrings[1] = "60" + getString(R.string.seconds);
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, adapterStrings);
        final Spinner spinner = new Spinner(this);
        spinner.setAdapter(spinnerArrayAdapter);
        container.addView(spinner);

        Button cancelBtn = (Button) dialogView.findViewById(R.id.cancel);
        Button okBtn = (Button) dialogView.findViewById(R.id.ok);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sizeDialog.cancel();
            }
        });
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = spinner.getSelectedItemPosition();
                // Any position other than 1 falls back to "30".
                String commandParam = "30";
                if (pos == 0) {
                    commandParam = "30";
                } else if (pos == 1) {
                    commandParam = "60";
                }
                sendCommand("SREC", commandParam);
                sizeDialog.cancel();
            }
        });
        sizeDialog.onWindowAttributesChanged(windowLP);
        sizeDialog.setCanceledOnTouchOutside(true);
        sizeDialog.show();
    }

    private void sendCommand(String commandType, String commandParam) {
        // The command is sent with the stored login credentials; its reply is handled under
        // requestCommand.
        WebRequest request = new WebRequest(activity, requestCommand, true, "SendCommand");
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("loginName", PrefsHelper.getInstance().getString("LoginName"));
        params.put("password", PrefsHelper.getInstance().getString("LoginPwd"));
        params.put("loginType", PrefsHelper.getInstance().getInt("LoginMode"));
        params.put("deviceId", deviceId);
        params.put("commandType", commandType);
        params.put("commandParam", commandParam);
        request.setResponseListener(this);
        request.execute(params);
    }

    @Override
    public void onResponse(String method, int requestCode, String response) {
        try {
            if (requestCode == requestLoad) {
                JSONObject jsonObject = new JSONObject(response);
                int state = jsonObject.getInt("state");
                // State 0 carries a page of messages in "arr".
                if (state == 0) { // OK
                    JSONArray voiceArray = jsonObject.getJSONArray("arr");

                    // Each item is inserted at index 0, so a page is reversed and placed above
                    // what is already shown. For example, ids 9, 8, 7 arriving on an empty list
                    // give latestVoiceId 9 and display 7, 8, 9. Only the first item parsed while
                    // the list is empty sets latestVoiceId, so older pages never change it.
                    for (int index = 0; index < voiceArray.length(); ++index) {
                        JSONObject itemObject = voiceArray.getJSONObject(index);
                        VoiceRecord item = new VoiceRecord();
                        item.setId(itemObject.getString("VoiceId"));
                        if (items.size() == 0) {
                            latestVoiceId = Integer.parseInt(item.getId());
                        }
                        item.setUrl(itemObject.getString("Path"));
                        item.setTitle(itemObject.getString("CreateTime"));
                        item.setDuration(itemObject.getString("Length"));

                        // Source "1" is shown on one side of the list; every other value is shown
                        // on the other.
                        if (itemObject.getString("Source").equals("1")) {
                            item.setRight(false);
                        } else {
                            item.setRight(true);
                        }

                        if (items.size() == 0) {
                            latestVoiceId = Integer.parseInt(item.getId());
                        }
                        items.add(0, item);
                    }

                    adapter.notifyDataSetChanged();

                    // After a pull refresh the position is kept; after the first load the list
                    // scrolls to the last item.
                    if (refreshing) {
                        listView.onRefreshComplete();
                        refreshing = false;
                    } else {
                        listView.setSelection(listView.getCount() - 1);
                    }
                } else if (state == 2002) { // 没有更多语音记录了
                    Toast.makeText(this, R.string.not_more_voice, 3000).show();
                    if (refreshing) {
                        listView.onRefreshComplete();
                        refreshing = false;
                    }
                    if (latestVoiceId == -1) {
                        latestVoiceId = 0;
                    }
                }
            } else if (requestCode == requestNew) { // 请求新录音文件
                JSONObject jsonObject = new JSONObject(response);
                int state = jsonObject.getInt("state");
                // New messages are appended at the bottom, and latestVoiceId becomes the id of the
                // last one; for example, ids 10 and 11 leave it at 11.
                if (state == 0) { // OK
                    JSONArray voiceArray = jsonObject.getJSONArray("arr");

                    for (int index = 0; index < voiceArray.length(); ++index) {
                        JSONObject itemObject = voiceArray.getJSONObject(index);
                        VoiceRecord item = new VoiceRecord();
                        item.setId(itemObject.getString("VoiceId"));

                        item.setUrl(itemObject.getString("Path"));
                        item.setTitle(itemObject.getString("CreateTime"));

                        if (itemObject.getString("Source").equals("1")) {
                            item.setRight(false);
                        } else {
                            item.setRight(true);
                        }
                        // The duration shown for polled messages is the fixed value "6", not a
                        // value read from the reply.
                        item.setDuration("6");
                        latestVoiceId = Integer.parseInt(item.getId());
                        items.add(item);
                    }

                    adapter.notifyDataSetChanged();
                    listView.setSelection(listView.getCount() - 1);
                }
            } else if (requestCode == requestCommand) {
                JSONObject jsonObject = new JSONObject(response);

                int state = jsonObject.getInt("Code");
                // Code 1 means sent, 13 shows the b1013 message, and any other code shows a
                // generic failure.
                if (state == 1) { // OK
                    ToastUtil.showResText(R.string.sent_successfully).show();
                } else if (state == 13) {
                    ToastUtil.showResText(R.string.b1013).show();
                } else {
                    ToastUtil.showResText(R.string.send_commnad_failed).show();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // A page reply that fails to parse still ends a pending refresh, so the list does not
            // stay in its refreshing state.
            if (refreshing && requestCode == requestLoad) {
                listView.onRefreshComplete();
                refreshing = false;
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.back) {
            finish();
        } else if (id == R.id.request) {
            // Models 5016 and 107 let the user choose a recording length, model 162 uses YSJSOUND,
            // and all others send REC with an empty parameter.
            if (deviceModel.getModel() == 5016 || deviceModel.getModel() == 107) {
                showRecordLengthDialog();
            } else if (deviceModel.getModel() == 162) {
                sendCommand("YSJSOUND", "");
            } else {
                sendCommand("REC", "");
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio);
        activity = this;
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.request).setOnClickListener(this);
        deviceId = getIntent().getIntExtra("DeviceID", -1);
        // -1 is the default for a missing extra, in which case the selected device from
        // preferences is used.
        if (deviceId == -1) {
            deviceId = PrefsHelper.getInstance().getInt("SelectDeviceID");
        }
        deviceModel = deviceRepo.getDevice(deviceId);

        requestVoiceList();

        listView = (MListView) findViewById(R.id.list_view);
        adapter = new VoiceRecordAdapter(this, items);
        listView.setAdapter(adapter);
        listView.setSelection(listView.getCount() - 1);
        listView.setOnRefreshListener(new MListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The page number goes up before the request so that the next older page is
                // fetched.
                pageNo++;
                requestVoiceList();
                refreshing = true;
            }
        });
    }

    // 每五秒刷新一次，实际上是发送一次消息
    private Handler handler = new Handler() {
        // Exceptions from a poll are printed and swallowed, so a failed poll does not stop later
        // ones.
        @Override
        public void handleMessage(Message msg) {
            try {
                super.handleMessage(msg);
                requestNewVoice();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Interrupting the thread breaks its sleep, and the InterruptedException ends its loop; an
        // interrupt that arrives between sleeps makes the next sleep throw at once.
        if (refreshThread != null) {
            refreshThread.interrupt();
        }
        adapter.stopPlayback();
        super.onPause();
    }

    @Override
    protected void onResume() {
        // A new thread is created on every resume. It sends one message at once and then one every
        // 5000 ms until it is interrupted.
        refreshThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        handler.sendEmptyMessage(0);
                        Thread.sleep(5000);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
        refreshThread.start();
        super.onResume();
    }
}
