/*
 * Shows the command menu for one tracking device and sends the chosen commands to the web service.
 * It builds the menu from a command format stored in preferences, keyed by the device's model name
 * and the current locale. If nothing is stored, it fetches the formats once, stores them and
 * rebuilds the menu. Tapping an entry acts on its type: type 0 opens another screen or an SMS
 * dialog, type 1 asks for confirmation and sends, and type 2 opens a form whose rows are prefilled
 * from values the server returns. All three requests report to onResponse, which tells them apart
 * by their request-type tags. A broadcast receiver and onResume keep the unread badge current.
 */
package com.yw.yuntrack;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import app.db.DeviceDao;
import app.utils.FadeInImageListener;
import app.utils.IconResourceMap;
import app.utils.PrefsHelper;
import app.utils.WebRequest;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.yw.model.MessageInfo;
import com.yw.model.VehicleInfo;
import com.yw.views.ConfirmDialog;
import com.yw.views.FormBuilder;
import com.yw.views.InputDialog;
import com.yw.views.ToastUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Command extends BaseActivity implements View.OnClickListener, WebRequest.ResponseListener {
    /**
     * Request-type tags handed to each WebRequest; onResponse compares the returned requestType
     * with them to pick how to parse the reply.
     */
    private final int sendCommandType = 0;
    private final int getCommandSetType = 1;
    private final int getDeviceSetFormatType = 2;
    private int deviceId;
    private int unreadOwner;
    private VehicleInfo deviceInfo;
    private DeviceDao deviceManager = new DeviceDao();
    private ListView listView;
    private CommandAdapter adapter;
    private ConfirmDialog confirmDialog;
    private ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Command icons loaded from a URL fall back to the signpost drawable when the URI is empty or
     * loading fails, and are cached in memory and on disk.
     */
    private DisplayImageOptions displayOptions = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.img_default_signpost).showImageOnFail(R.drawable.img_default_signpost).cacheInMemory(true)
            .cacheOnDisc(true).build();
    private IconResourceMap iconMapper = new IconResourceMap();
    private Activity activity;
    /**
     * Backs the adapter, and its positions are the ones item clicks read; loadCommands only
     * appends to it and never clears it.
     */
    private List<MessageInfo> commands = new ArrayList<>();
    /**
     * At most one form dialog is kept here: showCommandDialog cancels the previous one, and
     * submitCommand or the Cancel button closes it.
     */
    private Dialog commandDialog;
    /**
     * Command string mapped to the last value the server reported for it, a "|"-joined string with
     * one segment per form row in row order; fillInputs reads it.
     */
    private Map<String, String> cachedValues = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_control);
        App.getInstance().addActivity(this);
        // The intent's DeviceID wins, and -1 (absent) falls back to the device last selected in
        // preferences.
        deviceId = getIntent().getIntExtra("DeviceID", -1);
        if (deviceId == -1)
            deviceId = PrefsHelper.getInstance().getInt("SelectDeviceID");
        // MService counts unread alarms by user in login mode 2 and by device otherwise, as MainDevice reads them.
        unreadOwner = PrefsHelper.getInstance().getInt("LoginMode") == 2 ? PrefsHelper.getInstance().getInt("SelectUserID") : deviceId;
        activity = this;
        this.findViewById(R.id.btnBack).setOnClickListener(this);
        this.findViewById(R.id.btnRecord).setOnClickListener(this);
        unreadBadge = (TextView) findViewById(R.id.tvUnReadMsg);
        listView = (ListView) findViewById(R.id.lvControl);
        applyTheme();
        // deviceInfo must be loaded before loadCommands, which reads both its model name
        // (preference key) and its model number (extra entries).
        deviceInfo = deviceManager.getDevice(deviceId);
        // Filled before the adapter is created so the list shows stored commands at once; true
        // allows a format request if nothing is stored.
        loadCommands(true);
        adapter = new CommandAdapter(activity);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, View view, final int position, long id) {
                // The entry type from the format decides the action; types other than 0, 1 and 2
                // do nothing on tap.
                switch (commands.get(position).getType()) {
                    case 0:
                        if (commands.get(position).getCommand().equals("long_audio")) {
                            Intent intent = new Intent(activity, Audio.class);
                            intent.putExtra("DeviceID",deviceId);
                            startActivity(intent);
                        }
                        else if (commands.get(position).getCommand().equals("offline_activation")) {
                            InputDialog inputDialog = new InputDialog(activity, R.string.offline_activation);
                            inputDialog.setOnETClickListener(new InputDialog.InputListener() {
                                @Override
                                public void onInput(String phone) {
                                    if(TextUtils.isEmpty(phone))
                                    {
                                        ToastUtil.showResText(R.string.empty_alaphone_number).show();
                                        return;
                                    }
                                    // The number is stored per device so the dialog can be
                                    // prefilled with it the next time.
                                    PrefsHelper.getInstance().putString("ALAPhone DeviceID" + String.valueOf(deviceId), phone);
                                    SmsManager manager = SmsManager.getDefault();
                                    // Sends a fixed text body straight from the phone without sent
                                    // or delivery intents, so no result is reported back here.
                                    manager.sendTextMessage(phone,null,"LMT,0#",null,null);
                                }
                            });
                            inputDialog.show();
                            // The input view is configured after show(), and the stored number for
                            // this device is put in as the starting text.
                            inputDialog.inputView.setInputType(InputType.TYPE_CLASS_PHONE);
                            inputDialog.inputView.setHint(R.string.tel_phone);
                            inputDialog.inputView.setText(PrefsHelper.getInstance().getString("ALAPhone DeviceID" + String.valueOf(deviceId)));
                        }
                        else {
                            // Any other type 0 entry treats its command string as a URL and opens
                            // it in CommandWeb.
                            Intent intent = new Intent(activity, CommandWeb.class);
                            intent.putExtra("url", commands.get(position).getCommand());
                            startActivity(intent);
                        }
                        break;
                    case 1:
                        confirmDialog = new ConfirmDialog(activity, commands.get(position).getName());
                        confirmDialog.setOnOKClickListener(new ConfirmDialog.OkListener() {

                            @Override
                            public void onOk() {
                                // position is captured as final, so the command sent is the one
                                // tapped, with an empty parameter string.
                                sendCommand(commands.get(position).getCommand(), "", commands.get(position).getRequest());
                            }
                        });
                        confirmDialog.show();
                        // The entry's config text is shown under the name as the confirmation
                        // detail.
                        confirmDialog.messageView.setText(commands.get(position).getConfig());
                        confirmDialog.messageView.setVisibility(View.VISIBLE);
                        break;
                    case 2:
                        showCommandDialog(commands.get(position));
                        break;
                }
            }
        });
        registerUnreadReceiver();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnBack:
                finishWithAnimation(R.anim.translate_left_to_right_exit, R.anim.translate_left_to_right_enter);
                break;
            case R.id.btnRecord:
                // Opening the record screen clears the unread count the badge shows.
                PrefsHelper.getInstance().putIntForLoginMode("UnReadMsg", unreadOwner, 0);
                startActivity(new Intent(activity, CommandRecord.class).putExtra("DeviceID", deviceId));
                overridePendingTransition(R.anim.translate_right_to_top_enter, R.anim.translate_top_to_right_exit);
                break;
        }
    }

    /**
     * Builds a form dialog for one type 2 entry: FormBuilder turns the model into rows, fillInputs
     * prefills them, and OK hands the rows to submitCommand.
     */
    private void showCommandDialog(MessageInfo model) {
        if (commandDialog != null) {
            commandDialog.cancel();
        }
        View panel = getLayoutInflater().inflate(R.layout.dialog_command, null);
        commandDialog = new Dialog(this, R.style.customDlgTheme);
        // The panel is added at full width with wrapped height, and the window attributes are then
        // widened to match the parent.
        commandDialog.setContentView(panel, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        WindowManager.LayoutParams attr = commandDialog.getWindow().getAttributes();
        attr.width = WindowManager.LayoutParams.MATCH_PARENT;
        attr.height = WindowManager.LayoutParams.WRAP_CONTENT;
        LinearLayout layout = (LinearLayout) panel.findViewById(R.id.layout_models);
        final FormBuilder formBuilder = new FormBuilder(activity, model);
        layout.addView(formBuilder.buildForm());
        // Rows stay at FormBuilder's defaults unless cachedValues holds an entry for this command.
        fillInputs(formBuilder);
        TextView titleView = (TextView) panel.findViewById(R.id.tvTitle);
        titleView.setText(model.getName());
        Button btnCancel = (Button) panel.findViewById(R.id.ibDialogCancel);
        Button btnOk = (Button) panel.findViewById(R.id.ibDialogOk);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commandDialog.cancel();
            }
        });
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitCommand(formBuilder);
            }
        });
        // Applies the widened attributes before show() so the dialog opens at full width.
        commandDialog.onWindowAttributesChanged(attr);
        commandDialog.setCanceledOnTouchOutside(true);
        commandDialog.show();
    }

    /**
     * Asks for the last saved value of each command for this device; a Code 1 reply fills
     * cachedValues. Credentials and login mode come from preferences.
     */
    private void requestCommandSet() {
        WebRequest webRequest = new WebRequest(this.activity, getCommandSetType, true, "GetCommandSet");
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("loginName", PrefsHelper.getInstance().getString("LoginName"));
        params.put("password", PrefsHelper.getInstance().getString("LoginPwd"));
        params.put("loginType", PrefsHelper.getInstance().getInt("LoginMode"));
        params.put("deviceId", deviceId);
        webRequest.setResponseListener(this);
        webRequest.execute(params);
    }

    /**
     * Asks for the command formats in the current locale; no device id is sent, and the reply can
     * hold several models, each stored under its own key.
     */
    private void requestDeviceSetFormat() {
        WebRequest webRequest = new WebRequest(this.activity, getDeviceSetFormatType, true, "GetDeviceSetFormat");
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("loginName", PrefsHelper.getInstance().getString("LoginName"));
        params.put("password", PrefsHelper.getInstance().getString("LoginPwd"));
        params.put("loginType", PrefsHelper.getInstance().getInt("LoginMode"));
        params.put("language", Locale.getDefault().toString());
        webRequest.setResponseListener(this);
        webRequest.execute(params);
    }

    /**
     * Sends one command with its "|"-joined parameter string for this device; the reply's Code
     * decides the toast in onResponse.
     */
    private void sendCommand(String command, String content, int request) {
        WebRequest webRequest = new WebRequest(this.activity, sendCommandType, true, "SendCommand");
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("loginName", PrefsHelper.getInstance().getString("LoginName"));
        params.put("password", PrefsHelper.getInstance().getString("LoginPwd"));
        params.put("loginType", PrefsHelper.getInstance().getInt("LoginMode"));
        params.put("deviceId", deviceId);
        params.put("commandType", command);
        params.put("commandParam", content);
        webRequest.setResponseListener(this);
        webRequest.execute(params);
    }

    /**
     * Parses the stored "set" array into commands. The name, pic, type, command, request and
     * config keys are required and msg is optional, so a missing key throws, which stops the loop
     * and also skips the extra audio and activation entries that follow.
     */
    private void loadCommands(boolean sendRequest) {
        try {
            JSONObject localCommands = new JSONObject(PrefsHelper.getInstance().getStringWithSuffix("DeviceSet", "Model" + deviceInfo.getModelName() + "Language" + Locale.getDefault().toString()));
            JSONArray commandArray = localCommands.getJSONArray("set");
            for (int i = 0; i < commandArray.length(); i++) {
                JSONObject entry = commandArray.getJSONObject(i);
                MessageInfo model = new MessageInfo();
                model.setModel(deviceInfo.getModel());
                model.setName(entry.getString("name"));
                model.setPic(entry.getString("pic"));
                model.setType(entry.getInt("type"));
                model.setCommand(entry.getString("command"));
                model.setRequest(entry.getInt("request"));
                model.setConfig(entry.getString("config"));
                if (entry.has("msg")) {
                    model.setMsg(entry.getString("msg"));
                }
                commands.add(model);
            }
            // These listed model numbers get an extra local entry that opens the Audio screen.
            if (deviceInfo.getModel() == 182||deviceInfo.getModel() == 5016
                    ||deviceInfo.getModel()==162||deviceInfo.getModel()==183||deviceInfo.getModel()==107
                    ||deviceInfo.getModel()==47||deviceInfo.getModel()==192||deviceInfo.getModel()==177) {
                MessageInfo model = new MessageInfo();
                model.setModel(deviceInfo.getModel());
                model.setName(getString(R.string.audio));
                model.setPic("audio_icon");
                model.setType(0);
                model.setCommand("long_audio");
                model.setRequest(0);
                model.setConfig("");
                commands.add(model);
            }
            // Model 182 also gets the SMS offline activation entry, which is listed after the
            // audio entry.
            if(deviceInfo.getModel() == 182) {
                MessageInfo model = new MessageInfo();
                model.setModel(deviceInfo.getModel());
                model.setName(getString(R.string.offline_activation));
                model.setPic("lxjh_icon");
                model.setType(0);
                model.setCommand("offline_activation");
                model.setRequest(0);
                model.setConfig("");
                commands.add(model);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // With any commands present, their saved values are fetched. With none, the formats are
        // fetched only when sendRequest is true; the reload after the format reply passes false,
        // so a model still missing from the reply does not start another request.
        if (commands.size() > 0) {
            requestCommandSet();
        } else if (sendRequest) {
            requestDeviceSetFormat();
        }
    }

    /**
     * Puts cached values back into the form rows by index. For example, "30|1|08:00" gives row 0
     * "30", row 1 "1" and row 2 "08:00"; rows past the last segment keep their defaults.
     */
    private void fillInputs(FormBuilder formBuilder) {
        if (!cachedValues.containsKey(formBuilder.model.getCommand()))
            return;
        // The pipe is escaped because split takes a regular expression.
        String[] values = cachedValues.get(formBuilder.model.getCommand()).split("\\|");
        System.out.println("size:" + formBuilder.types.size());
        for (int i = 0; i < formBuilder.types.size(); i++) {
            // A RadioGroup row (99) is recorded as type 1 like a Spinner; its button ids are the
            // option indexes.
            if (formBuilder.views.get(i) instanceof RadioGroup) {
                if (i < values.length)
                    ((RadioGroup) formBuilder.views.get(i)).check(Arrays.asList(formBuilder.configRows[i].split("-")[5].split(",")).indexOf(values[i]));
                continue;
            }
            switch (formBuilder.types.get(i)) {
                case 0:
                    EditText et = (EditText) formBuilder.views.get(i);
                    if (i < values.length)
                        et.setText(values[i]);
                    break;
                case 1:
                    Spinner sp = (Spinner) formBuilder.views.get(i);
                    if (i < values.length) {
                        // the sixth "-" field of a config row lists the spinner's values
                        String[] options = formBuilder.configRows[i].split("-")[5].split(",");
                        // The first option equal to the cached value is selected; if none match,
                        // the spinner keeps its current selection.
                        for (int j = 0; j < options.length; j++) {
                            if (options[j].equals(values[i])) {
                                sp.setSelection(j);
                                break;
                            }
                        }
                    }
                    break;
                case 2:
                    EditText timeInput = (EditText) formBuilder.views.get(i);
                    if (i < values.length)
                        timeInput.setText(values[i]);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Routes each reply by its request-type tag. A JSONException, such as a missing Code key or
     * malformed text, is only logged and leaves the screen unchanged.
     */
    @Override
    public void onResponse(String tag, int requestType, String response) {
        try {
            JSONObject result = new JSONObject(response);
            if (requestType == sendCommandType) {
                int code = result.getInt("Code");
                if (code == 1) {
                    ToastUtil.showResText(R.string.command_send_success).show();
                    // Refreshes cachedValues after a successful send so the next form opened shows
                    // the new values.
                    requestCommandSet();
                } else if (code == 13) {
                    ToastUtil.showResText(R.string.command_send_limit).show();
                } else {
                    ToastUtil.showResText(R.string.command_send_failure).show();
                }
            } else if (requestType == getCommandSetType) {
                int code = result.getInt("Code");
                if (code == 1) {
                    JSONArray valueArray = result.getJSONArray("List");
                    // A later entry with the same Command overwrites an earlier one.
                    for (int i = 0; i < valueArray.length(); i++) {
                        JSONObject entry = valueArray.getJSONObject(i);
                        cachedValues.put(entry.getString("Command"), entry.getString("Value"));
                    }
                }
            } else if (requestType == getDeviceSetFormatType) {
                int code = result.getInt("Code");
                if (code == 1) {
                    JSONArray formatArray = result.getJSONArray("list");
                    // Walks the list from last to first; if two entries share a model, the one
                    // with the lower index is stored last and wins.
                    for (int i = formatArray.length() - 1; i >= 0; i--) {
                        JSONObject format = formatArray.getJSONObject(i);
                        PrefsHelper.getInstance().putStringWithSuffix("DeviceSet", "Model" + format.getString("model") + "Language" + Locale.getDefault().toString(), format.toString());
                    }
                    // Rebuilds the menu from the newly stored formats without another format
                    // request, then redraws the list.
                    loadCommands(false);
                    adapter.notifyDataSetChanged();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Holds the icon and title views of one command row.
     */
    class ViewHolder {
        ImageView iconView;
        TextView titleView;
    }

    /**
     * Draws each command as an icon and a title. It reads the activity's commands list directly,
     * so notifyDataSetChanged is enough after the list grows.
     */
    private class CommandAdapter extends BaseAdapter {
        private Context context;

        public CommandAdapter(Context context) {
            this.context = context;
            // The shared ImageLoader is initialized with a default configuration before any row
            // asks it for an image.
            imageLoader.init(ImageLoaderConfiguration.createDefault(context));
        }

        @Override
        public int getCount() {
            return commands.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself rather than the command; the click handler reads
            // commands by position instead.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.template_command, parent, false);
            holder.iconView = (ImageView) convertView.findViewById(R.id.ivCommand);
            holder.titleView = (TextView) convertView.findViewById(R.id.tvCommand);
            // A pic containing "http" is loaded by the image loader with a fade-in; any other
            // value is a name that iconMapper maps to a drawable.
            if (commands.get(position).getPic().contains("http")) {
                imageLoader.displayImage(commands.get(position).getPic(), holder.iconView, displayOptions, new FadeInImageListener());
            } else
                holder.iconView.setImageResource(iconMapper.getIconResource(commands.get(position).getPic()));
            holder.titleView.setText(commands.get(position).getName());
            return convertView;
        }
    }

    private TextView unreadBadge;

    /**
     * Any broadcast matching the filter makes the badge re-read the stored unread count.
     */
    private BroadcastReceiver unreadReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            refreshUnreadBadge();
        }

    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterUnreadReceiver();
    }

    private void registerUnreadReceiver() {
        // Registered in onCreate and removed in onDestroy, so the badge updates only while this
        // activity exists.
        IntentFilter filter = new IntentFilter("YunTrack.BrodcastForUnreadMsg");
        filter.setPriority(5);
        registerReceiver(unreadReceiver, filter);
    }

    private void unregisterUnreadReceiver() {
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; that exception and any other are ignored so destruction goes on.
            unregisterReceiver(unreadReceiver);
        } catch (Exception ex) {
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key leaves with the same animation as the back button and reports the key as
        // handled.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            finishWithAnimation(R.anim.translate_left_to_right_exit, R.anim.translate_left_to_right_enter);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplies the style and re-reads the unread count on every resume, so changes made while
        // another screen was in front show here.
        applyTheme();
        refreshUnreadBadge();
    }

    /**
     * Sets both panel backgrounds from the app's current style configuration.
     */
    private void applyTheme() {
        this.findViewById(R.id.rlButtons).setBackgroundResource(App.getInstance().getStyleConfig().getLevelTextRes());
        this.findViewById(R.id.layoutContent).setBackgroundResource(App.getInstance().getStyleConfig().getLevelDrawableRes());
    }

    private void refreshUnreadBadge() {
        // Counts above 99 show "99+" (150 gives "99+"), counts from 1 to 99 show the number (5
        // gives "5"), and 0 or less hides the badge.
        if (PrefsHelper.getInstance().getIntForLoginMode("UnReadMsg", unreadOwner) > 0) {
            if (PrefsHelper.getInstance().getIntForLoginMode("UnReadMsg", unreadOwner) > 99) {
                unreadBadge.setText("99+");
            } else
                unreadBadge.setText(String.valueOf(PrefsHelper.getInstance().getIntForLoginMode("UnReadMsg", unreadOwner)));
            unreadBadge.setVisibility(View.VISIBLE);
        } else
            unreadBadge.setVisibility(View.GONE);
    }

    /**
     * Joins the row values in order with "|" and sends them. For example, an edit row "30", a
     * spinner on position 1 of options "0,1" and a time row "08:00" give "30|1|08:00". A failed
     * check shows a toast and returns without sending, leaving the dialog open.
     */
    private void submitCommand(FormBuilder formBuilder) {
        String content = "";
        for (int i = 0; i < formBuilder.types.size(); i++) {
            // A RadioGroup row (99) is recorded as type 1 like a Spinner; the checked button's id is
            // the index of the raw value sent.
            if (formBuilder.views.get(i) instanceof RadioGroup)
                content += formBuilder.configRows[i].split("-")[5].split(",")[((RadioGroup) formBuilder.views.get(i)).getCheckedRadioButtonId()];
            else
            switch (formBuilder.types.get(i)) {
                case 0:
                    EditText et = (EditText) formBuilder.views.get(i);
                    // validateRange checks the typed text against the row's config; an
                    // out-of-range value stops the whole submit.
                    if (!formBuilder.validateRange(formBuilder.configRows[i], et.getText().toString())) {
                        ToastUtil.showResText(R.string.set_value_error).show();
                        return;
                    }
                    content += et.getText().toString();
                    break;
                case 1:
                    Spinner sp = (Spinner) formBuilder.views.get(i);
                    // The spinner's selected position indexes the sixth "-" field's option list,
                    // so the raw option value is sent, not its display text.
                    content += formBuilder.configRows[i].split("-")[5].split(",")[sp.getSelectedItemPosition()];
                    break;
                case 2:
                    EditText timeInput = (EditText) formBuilder.views.get(i);
                    // A time row may be empty only when isEmptyAllowed accepts it for this config
                    // row.
                    if (!formBuilder.isEmptyAllowed(formBuilder.configRows[i], timeInput.getText().toString())) {
                        ToastUtil.showResText(R.string.set_value_empty).show();
                        return;
                    }
                    content += timeInput.getText().toString();
                    break;
                default:
                    break;
            }
            // No separator follows the last row, so the string has exactly one "|" fewer than it
            // has rows.
            if (i < formBuilder.types.size() - 1)
                content += "|";
        }
        // The dialog closes right after the request starts; success or failure is reported later
        // by onResponse.
        sendCommand(formBuilder.model.getCommand(), content, formBuilder.model.getRequest());
        commandDialog.cancel();
    }
}
