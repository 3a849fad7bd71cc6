/*
 * Shows one device's recorded track for a single day on a map and plays it back point by point.
 * loadHistory requests the day, and onResponse turns the reply into the points list; it resets the
 * progress bar so its value is an index into that list, draws start, end and optional dot markers,
 * finds stops (gaps of over ten minutes) and stores cumulative distances. A background thread
 * sends ticks to playHandler at a pace set by the speed bar, and each tick advances the index,
 * moves the device marker and extends the line. Dialogs change and persist display filters or
 * request a share link, and the info text is rebuilt into popupView, which the map's info window
 * adapter returns.
 */
package com.yw.yuntrack;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import app.db.LocationDao;
import app.utils.FormatUtil;
import app.utils.PrefsHelper;
import app.utils.WebRequest;

import com.yw.maputils.YWMap;
import com.yw.model.Product;
import com.yw.model.TrackPoint;
import com.yw.model.YWLatLng;
import com.yw.views.BottomMessageDialog;
import com.yw.views.ToastUtil;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles its own header and footer button clicks, and receives all three web requests (history,
 * save share link, clear share link) through onResponse, told apart by the request id given to
 * each WebRequest.
 */
public class HistoryTrack extends BaseFragmentActivity implements OnClickListener,
        WebRequest.ResponseListener {
    /**
     * The current day's track in the order the server returned it. The progress bar's value
     * indexes into it. onResponse replaces it on a successful load and clears it when the server
     * reports no points.
     */
    private List<TrackPoint> points = new ArrayList<TrackPoint>();
    /**
     * Comes from the "DeviceID" intent extra, falling back to the stored selected device, and is
     * also the marker tag passed to showMarker.
     */
    private int deviceId;
    private Button dateButton;
    /**
     * Held in the yyyy/MM/dd form that addDays parses. It starts at FormatUtil.today() and changes
     * with the prev/next buttons or the calendar result.
     */
    private String selectedDate;
    private Activity activity;
    private CheckBox playCheckBox;
    private CheckBox drawLineBox;
    private SeekBar progressBar;
    private SeekBar speedBar;
    private LinearLayout infoPanel;
    private TextView infoText;
    YWMap map;
    private Thread playThread;
    /**
     * Indices i where the time from point i to point i+1 exceeds ten minutes, kept in ascending
     * order. It is rebuilt only after a successful load, and drawMidPoints relies on that order.
     */
    private List<Integer> gapIndexes;
    private double defaultLat = App.getInstance().latitude;
    private double defaultLng = App.getInstance().longitude;
    private TextView titleView;
    private RelativeLayout mapContainer;
    /**
     * Filled in onResponse with one entry per point, in step with points.
     */
    private List<YWLatLng> latLngs;
    /**
     * Set by onMarkerSelect to whether the last marker event was a selection rather than a cancel.
     * showPointInfo only reselects the device marker while it is true, so a closed info window
     * stays closed during playback.
     */
    private boolean infoWindowOpen = true;
    private String deviceName;
    boolean showLbs;
    boolean showWifi;
    Dialog dialog;
    /**
     * Becomes true when a stop marker is tapped, and then playback and dragging stop overwriting
     * the stop's text with per-point text. It becomes false again when any other marker is
     * selected.
     */
    boolean midPointMode;
    /**
     * The view that the info window adapter hands to the map. showPointInfo replaces it each time,
     * and an empty-day reply sets it to null.
     */
    private View popupView;
    /**
     * One colour per loaded point from speedColor, built in the same loop as points.
     */
    private List<Integer> speedColors;
    boolean followCamera = true;
    boolean drawLine = true;
    boolean showDots;
    /**
     * The device's last stored position from LocationDao, read when the map becomes ready. It is
     * redrawn when the chosen day has no points.
     */
    private Product lastLocation;
    /**
     * Cleared when a share request starts and set from the reply's url on success.
     */
    private String shareUrl;
    /**
     * The date of the last successful history load. The share text uses this rather than
     * selectedDate, because selectedDate may already have moved to a day that failed to load.
     */
    private String loadedDate;
    private final int statusZero = 0;
    /**
     * Stored values for the on/off display settings. settingUnset (0) means the setting was never
     * saved; IsFollow and IsDrawLine turn that into on, while the other settings read it as off.
     */
    private final int settingOn = 1;
    private final int settingOff = 2;
    private final int settingUnset = 0;
    private final int defaultZoom = 5650;
    /**
     * Runs on the main thread for each tick that playThread sends, so all map and view changes
     * happen here rather than on the background thread.
     */
    private Handler playHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                // Ticks keep arriving while playback is paused and are simply ignored until the
                // play box is checked again.
                if (playCheckBox.isChecked()) {
                    // The bar's max is points.size() - 1, so this advances only while a next point
                    // exists. Otherwise the else branch unchecks play at the last point.
                    if (progressBar.getProgress() < points.size() - 1) {
                        progressBar.setProgress(progressBar.getProgress() + 1);
                        if (progressBar.getProgress() == progressBar.getMax() + 1) {
                            return;
                        }
                        // If the point just reached starts a stop, a mid-dot marker is tagged
                        // "Midd" plus the index, which onMarkerSelect later parses back into a
                        // position.
                        if (gapIndexes
                                .contains(progressBar.getProgress())) {
                            map.addMarkerIcon(points.get(
                                    progressBar.getProgress()).getLatitude(),
                                    points.get(progressBar.getProgress())
                                            .getLongitude(),
                                    R.drawable.mid_dot,
                                    "Midd" + progressBar.getProgress(), false);
                        }
                        map.setDeviceId(deviceId);
                        map.showMarker(
                                points.get(progressBar.getProgress())
                                        .getLatitude(),
                                points.get(progressBar.getProgress())
                                        .getLongitude(),
                                getDirectionIcon(
                                        points.get(progressBar.getProgress())
                                                .getCarNowStatus(),
                                        points.get(progressBar.getProgress())
                                                .getCourse()),
                                deviceId + "", false);
                        // While a stop's info is shown, the popup is left alone so the stop
                        // details are not replaced on every tick.
                        if (!midPointMode)
                            showPointInfo(points.get(progressBar.getProgress()));
                        if (drawLine) {
                            // The segment runs from the previous point to the new one. The
                            // progress was just incremented from at least 0, so index - 1 is never
                            // negative.
                            map.drawSegment(
                                    points.get(progressBar.getProgress())
                                            .getLatitude(), points
                                            .get(progressBar.getProgress())
                                            .getLongitude(),
                                    points.get(progressBar.getProgress() - 1)
                                            .getLatitude(), points
                                            .get(progressBar.getProgress() - 1)
                                            .getLongitude());
                        }
                        // The camera is recentred only when the marker leaves the visible map
                        // area, not on every tick.
                        if (followCamera) {
                            if (!map.isVisibleOnMap(points.get(progressBar
                                    .getProgress()).getLatitude(), points.get(
                                    progressBar.getProgress()).getLongitude(), mapContainer))
                                map.moveCamera(
                                        points.get(progressBar.getProgress())
                                                .getLatitude(),
                                        points.get(progressBar.getProgress())
                                                .getLongitude(), false);
                        }
                    } else {
                        // Playback stops at the last point. The checked-change listener acts only
                        // on checking, so unchecking here triggers nothing else.
                        playCheckBox.setChecked(false);
                    }
                }
            } catch (Exception e) {
                // Any failure during a tick is printed and that tick is dropped. The next tick
                // tries again.
                e.printStackTrace();
            }
        };
    };

    /**
     * Puts a spot marker with an empty tag on every loaded point. It is used when the dots setting
     * is on, after overlays have been cleared.
     */
    private void drawAllPoints() {
        for (int i = 0; i < points.size(); i++) {
            map.addMarkerIcon(points.get(i).getLatitude(), points.get(i)
                    .getLongitude(), R.drawable.spot, "", true);
        }
    }

    /**
     * Redraws the stop markers already passed by playback, meaning gap indices below the current
     * progress. Because gapIndexes is ascending, it stops at the first index that has not been
     * reached. Example: gaps [3, 9, 20] with progress 10 draw markers at 3 and 9 and then break at
     * 20.
     */
    private void drawMidPoints() {
        for (int i = 0; i < gapIndexes.size(); i++) {
            if (gapIndexes.get(i) < progressBar.getProgress()) {
                map.addMarkerIcon(points.get(gapIndexes.get(i)).getLatitude(),
                        points.get(gapIndexes.get(i)).getLongitude(),
                        R.drawable.mid_dot,
                        "Midd" + String.valueOf(gapIndexes.get(i)), false);
            } else {
                break;
            }
        }
    }

    /**
     * Marks the first point with the start icon and the last with the end icon. With a single
     * point, both icons land on the same spot.
     */
    private void drawStartAndEnd() {
        if (points.size() > 0)
            map.addMarkerIcon(points.get(0).getLatitude(), points.get(0)
                    .getLongitude(), R.drawable.ic_playback_start, "", false);
        if (points.size() >= 1)
            map.addMarkerIcon(points.get(points.size() - 1).getLatitude(), points
                    .get(points.size() - 1).getLongitude(),
                    R.drawable.ic_playback_end, "", false);
    }

    /**
     * Chooses the device marker icon from the status text (Offline, Move, Stop) and one of eight
     * course strings. Any other combination, including an unknown status or course, falls through
     * to state_default. Example: "Move" with "southeast" gives state_1_135.
     */
    private int getDirectionIcon(String state, String direction) {
        if (state.equals("Offline")) {
            if (direction.equals("due north"))
                return R.drawable.state_0_0;
            if (direction.equals("northeast"))
                return R.drawable.state_0_45;
            if (direction.equals("due east"))
                return R.drawable.state_0_90;
            if (direction.equals("southeast"))
                return R.drawable.state_0_135;
            if (direction.equals("due south"))
                return R.drawable.state_0_180;
            if (direction.equals("southwest"))
                return R.drawable.state_0_225;
            if (direction.equals("due west"))
                return R.drawable.state_0_270;
            if (direction.equals("northwest"))
                return R.drawable.state_0_315;
        } else if (state.equals("Move")) {
            if (direction.equals("due north"))
                return R.drawable.state_1_0;
            if (direction.equals("northeast"))
                return R.drawable.state_1_45;
            if (direction.equals("due east"))
                return R.drawable.state_1_90;
            if (direction.equals("southeast"))
                return R.drawable.state_1_135;
            if (direction.equals("due south"))
                return R.drawable.state_1_180;
            if (direction.equals("southwest"))
                return R.drawable.state_1_225;
            if (direction.equals("due west"))
                return R.drawable.state_1_270;
            if (direction.equals("northwest"))
                return R.drawable.state_1_315;
        } else if (state.equals("Stop")) {
            if (direction.equals("due north"))
                return R.drawable.state_2_0;
            if (direction.equals("northeast"))
                return R.drawable.state_2_45;
            if (direction.equals("due east"))
                return R.drawable.state_2_90;
            if (direction.equals("southeast"))
                return R.drawable.state_2_135;
            if (direction.equals("due south"))
                return R.drawable.state_2_180;
            if (direction.equals("southwest"))
                return R.drawable.state_2_225;
            if (direction.equals("due west"))
                return R.drawable.state_2_270;
            if (direction.equals("northwest"))
                return R.drawable.state_2_315;
        }
        return R.drawable.state_default;
    }

    /**
     * Shifts a yyyy/MM/dd date by a signed number of days. Calendar carries the change across
     * month and year ends, so -1 from the first of a month gives the previous month's last day. If
     * parsing fails, the input is returned unchanged.
     */
    private String addDays(String date, int days) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(sdf.parse(date));
            calendar.add(Calendar.DAY_OF_YEAR, days);
            Date d = calendar.getTime();
            return sdf.format(d);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * Maps a speed to an opaque colour: 80 and above is red, 40 up to below 80 is yellow, and
     * everything lower, including negative values, is green. Example: 45 gives yellow.
     */
    private Integer speedColor(double speed) {
        if (speed >= 80) {
            return Color.argb(255, 255, 0, 0);
        } else if (speed >= 40 && speed < 80) {
            return Color.argb(255, 255, 255, 0);
        } else {
            return Color.argb(255, 0, 255, 0);
        }
    }

    /**
     * Builds a fresh popup view and rebinds infoText to it, hiding the panel and driver sections.
     * Because it replaces popupView, the next info window the map asks for gets the new view.
     */
    private void inflatePopup() {
        popupView = activity.getLayoutInflater().inflate(
                R.layout.simple_info_popup, null);
        infoText = (TextView) popupView.findViewById(R.id.info);
        popupView.findViewById(R.id.info_panel).setVisibility(View.GONE);
        popupView.findViewById(R.id.device_driver).setVisibility(View.GONE);
    }

    /**
     * Applies the app's current style resources to the header and footer bars.
     */
    private void applyTheme() {
        findViewById(R.id.header)
                .setBackgroundResource(
                        App.getInstance().getStyleConfig().getLevelTextRes());
        findViewById(R.id.footbar)
                .setBackgroundResource(
                        App.getInstance().getStyleConfig().getLevelDrawableRes());
    }

    /**
     * Fills a new popup with the device name, data source, status, time, speed when moving,
     * direction and cumulative distance for one point. The text comes from localized resources,
     * and the method reselects the device marker when the info window is meant to be open.
     */
    private void showPointInfo(TrackPoint tp) {
        inflatePopup();
        // A status or course string outside the known set leaves that part of the text blank
        // instead of failing.
        String state = "";
        if (tp.getCarNowStatus().equals("Offline")) {
            state = getResources().getText(R.string.offline_info).toString();
        } else if (tp.getCarNowStatus().equals("Move")) {
            state = getResources().getText(R.string.move_info).toString();
        } else if (tp.getCarNowStatus().equals("Stop")) {
            state = getResources().getText(R.string.stop_info).toString();
        }
        String direction = "";
        if (tp.getCourse().equals("due north"))
            direction = getResources().getText(R.string.due_north)
                    .toString();
        else if (tp.getCourse().equals("northeast"))
            direction = getResources().getText(R.string.north_east)
                    .toString();
        else if (tp.getCourse().equals("due east"))
            direction = getResources().getText(R.string.due_east).toString();
        else if (tp.getCourse().equals("southeast"))
            direction = getResources().getText(R.string.south_east)
                    .toString();
        else if (tp.getCourse().equals("due south"))
            direction = getResources().getText(R.string.due_south)
                    .toString();
        else if (tp.getCourse().equals("southwest"))
            direction = getResources().getText(R.string.south_west)
                    .toString();
        else if (tp.getCourse().equals("due west"))
            direction = getResources().getText(R.string.due_west).toString();
        else if (tp.getCourse().equals("northwest"))
            direction = getResources().getText(R.string.north_west)
                    .toString();
        // The distance is the running total from computeDistances. Anything over 1000 is shown in
        // km with two decimals, otherwise in m. Example: 1534.2 becomes "1.53km", while exactly
        // 1000 becomes "1000.00m".
        DecimalFormat format = new DecimalFormat("0.00");
        String distance = "";
        if (tp.getDistance() > 1000)
            distance = format.format(tp.getDistance() / 1000) + "km";
        else
            distance = format.format(tp.getDistance()) + "m";
        // Maps the numeric data type code to a label. Codes outside 1 to 5 keep the GPS label set
        // on this line.
        String datatype = getString(R.string.gps_info);
        if (tp.getDataType().equals("2"))
            datatype = "LBS";
        else if (tp.getDataType().equals("3"))
            datatype = "WIFI";
        else if (tp.getDataType().equals("1"))
            datatype = getString(R.string.gps_info);
        else if (tp.getDataType().equals("4"))
            datatype = getString(R.string.beidou_info);
        else if (tp.getDataType().equals("5"))
            datatype = "GLONASS";
        String content = deviceName
                + "\n"
                + datatype
                + "\n"
                + getResources().getString(R.string.time_info)
                + getResources().getString(R.string.colon) + state + "\n"
                + getResources().getString(R.string.gps_time)
                + getResources().getString(R.string.colon)
                + FormatUtil.formatTime(tp.getDeviceUtcDate()).split(" ")[1]
                + "\n";
        // The speed line is added only for a moving point whose speed parses to a non-zero value.
        // Stopped or offline points omit it.
        if (tp.getCarNowStatus().equals("Move")
                && Float.valueOf(tp.getSpeed()) != 0.0f)
            content += getResources().getString(R.string.speed_info)
                    + getResources().getString(R.string.colon)
                    + tp.getSpeed() + "km/h" + "\n";
        content += getResources().getString(R.string.direction_info)
                + getResources().getString(R.string.colon) + direction + "\n"
                + getResources().getString(R.string.day_mile_info)
                + getResources().getString(R.string.colon) + distance;
        infoText.setText(content);
        // Reselecting the device marker makes the map show the newly inflated popup. It is skipped
        // when the user closed the window.
        if (infoWindowOpen)
            map.selectMarker(deviceId);
    }

    /**
     * Writes stop details for the stop that begins at position. The method reads position + 1, so
     * position must be below points.size() - 1, which holds for every index put into gapIndexes.
     */
    private void showMidPointInfo(int position) {
        TrackPoint tp = points.get(position);
        String state = "";
        if (tp.getCarNowStatus().equals("Offline")) {
            state = getResources().getText(R.string.offline_info).toString();
        } else if (tp.getCarNowStatus().equals("Move")) {
            state = getResources().getText(R.string.move_info).toString();
        } else if (tp.getCarNowStatus().equals("Stop")) {
            state = getResources().getText(R.string.stop_info).toString();
        }
        // This method uses the literal "GPS" for code 1 and for unknown codes, while showPointInfo
        // uses a string resource.
        String datatype = "GPS";
        if (tp.getDataType().equals("2"))
            datatype = "LBS";
        else if (tp.getDataType().equals("3"))
            datatype = "WIFI";
        else if (tp.getDataType().equals("1"))
            datatype = "GPS";
        else if (tp.getDataType().equals("4"))
            datatype = getString(R.string.beidou_info);
        else if (tp.getDataType().equals("5"))
            datatype = "GLONASS";
        // Length of the stop: gap in minutes up to the next point
        String time1 = points.get(position + 1).getDeviceUtcDate();
        String time2 = tp.getDeviceUtcDate();
        // The difference is divided by 60000 and read as whole minutes, then split into days,
        // hours and minutes. Example: 1570 gives day 1, hour (1570 - 1440) / 60 = 2 and minute 10.
        // Hours appear whenever days do, even when they are zero, and minutes always appear.
        long delta = FormatUtil.timeDiff(time1, time2) / 60000;
        long day = delta / 1440;
        long hour = (delta - day * 60 * 24) / 60;
        long minute = (delta - day * 60 * 24 - hour * 60);
        String time = (day > 0 ? (day +
                getResources().getString(R.string.day)) : "") +
                (hour > 0 || day > 0 ? (hour +
                        getResources().getString(R.string.hour)) : "") +
                minute +
                getResources().getString(R.string.min);
        String content = deviceName
                + "\n"
                + datatype
                + "\n"
                + getResources().getString(R.string.stop_start_time)
                + getResources().getString(R.string.colon)
                + FormatUtil.formatTime(tp.getDeviceUtcDate()).split(" ")[1]
                + "\n"
                + getResources().getString(R.string.stop_end_time)
                + getResources().getString(R.string.colon)
                + FormatUtil
                        .formatTime(points.get(position + 1).getDeviceUtcDate())
                        .split(" ")[1]
                + "\n"
                + getResources().getString(R.string.stop_time)
                + getResources().getString(R.string.colon) + time;
        // Writes into the current infoText without inflating a new popup, so the stop text shows
        // in the view the map is already displaying.
        infoText.setText(content);
    }

    /**
     * Creates the map fragment and puts it in R.id.content. The map's listeners are registered
     * later in onCreate, on this same instance.
     */
    private void initMap() {
        map = new YWMap();
        Bundle args = new Bundle();
        args.putString("key", "");
        map.setArguments(args);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content, map).commit();
    }

    // Stores the cumulative track distance on every point
    private void computeDistances() {
        if (points.size() > 0) {
            // The first point starts the running total at zero.
            points.get(0).setDistance(0);
            for (int i = 1; i < points.size(); i++) {
                // Each point adds the map-computed distance from its predecessor to the
                // predecessor's total. Example: legs of 100 and 250 give totals of 0, 100 and 350.
                double distance = map.calculateDistance(new YWLatLng(points.get(i).getLatitude(),
                        points.get(i).getLongitude()),
                        new YWLatLng(points.get(i - 1).getLatitude(), points
                                .get(i - 1).getLongitude()));
                points.get(i).setDistance(
                        distance + points.get(i - 1).getDistance());
            }
        }
    }

    /**
     * Asks the share service to remove the device's share link. The request id 2 routes the reply
     * to the branch in onResponse that shows the cleared toast.
     */
    private void clearShareLink() {
        WebRequest webRes = new WebRequest(activity,
                "http://share.tracker.example:8083/ajax/openapi.asmx",
                2, true, "ClearShareURL");
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("DeviceID", deviceId);
        params.put("TypeID", 1);
        params.put("Key", "YOUR_API_KEY");
        webRes.setResponseListener(this);
        webRes.execute(params);
    }

    /**
     * Requests every stored point for the whole chosen day, from 00:00:00 to 23:59:59, with the
     * saved login, capped at 10000 points. The request id 0 routes the reply to the history branch
     * of onResponse, which redraws everything.
     */
    private void loadHistory(String date) {
        WebRequest webRes = new WebRequest(activity,
                0, true,
                "GetDevicesHistory");
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("loginName", PrefsHelper.getInstance().getString("LoginName"));
        params.put("password", PrefsHelper.getInstance().getString("LoginPwd"));
        params.put("deviceId", deviceId);
        params.put("loginType", PrefsHelper.getInstance().getInt("LoginMode"));
        params.put("startTime", FormatUtil.toApiTime(date + " " + "00:00:00"));
        params.put("endTime", FormatUtil.toApiTime(date + " " + "23:59:59"));
        // The device's short, non-daylight time zone name is sent along with the time range.
        params.put("timeZone", TimeZone.getDefault().getDisplayName(false,
                TimeZone.SHORT));
        // 1: LBS and WIFI, 2: WIFI only, 4: LBS only
        int lbsType = 0;
        // Encodes the two filters. Only WIFI gives 2, only LBS gives 4, both give 1, and neither
        // leaves 0.
        if (showLbs || showWifi) {
            if (!showLbs) {
                lbsType = 2;
            } else if (!showWifi) {
                lbsType = 4;
            } else {
                lbsType = 1;
            }
        }
        params.put("showLBS", lbsType);
        params.put("selectCount", 10000);
        params.put("mapType", PrefsHelper.getInstance().getString("MapType"));
        webRes.setResponseListener(this);
        webRes.execute(params);
    }

    /**
     * Opens the filter sheet with the current LBS, WIFI, follow, line and dots settings. Only one
     * dialog is kept in the shared dialog field, so any earlier one is cancelled first.
     */
    private void showFilterDialog() {
        if (dialog != null) {
            dialog.cancel();
        }
        View v = this.getLayoutInflater().inflate(R.layout.filter_dialog,
                null);
        dialog = new Dialog(this, R.style.YWShareDialog);
        dialog.setContentView(v, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        WindowManager.LayoutParams wl = dialog.getWindow().getAttributes();
        wl.width = ViewGroup.LayoutParams.FILL_PARENT;
        wl.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        final CheckBox lbs = (CheckBox) v.findViewById(R.id.lbs);
        final CheckBox wifi = (CheckBox) v.findViewById(R.id.wifi);
        final CheckBox follow = (CheckBox) v.findViewById(R.id.follow);
        final CheckBox line = (CheckBox) v.findViewById(R.id.line);
        final CheckBox dots = (CheckBox) v.findViewById(R.id.dots);
        lbs.setChecked(showLbs);
        wifi.setChecked(showWifi);
        follow.setChecked(followCamera);
        line.setChecked(drawLine);
        dots.setChecked(showDots);
        Button confirm = (Button) v.findViewById(R.id.btnOk);
        Button cancel = (Button) v.findViewById(R.id.btnCancel);
        cancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        confirm.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                boolean redraw = false;
                // A changed LBS or WIFI choice changes which points the server returns, so the day
                // is reloaded. The reply then redraws the map on its own.
                if (showLbs != lbs.isChecked() || showWifi != wifi.isChecked()) {
                    showLbs = lbs.isChecked();
                    showWifi = wifi.isChecked();
                    loadHistory(selectedDate);
                }
                followCamera = follow.isChecked();
                // A redraw is needed only when the line or dots choice changed. A follow change
                // takes effect on the next playback tick.
                redraw = drawLine != line.isChecked();
                drawLine = line.isChecked();
                redraw = redraw || showDots != dots.isChecked();
                showDots = dots.isChecked();
                // The redraw rebuilds the view for the current progress: segments up to the
                // current point, dots if enabled, start and end markers, passed stops and the
                // device marker.
                if (redraw && points != null && points.size() > 0) {
                    map.clearOverlays();
                    if (line.isChecked()) {
                        // Segment i joins point i to point i+1. The loop stops before the current
                        // index and never goes past the last point.
                        for (int i = 0; i < progressBar.getProgress(); i++) {
                            if (i < points.size() - 1)
                                map.drawSegment(
                                        points.get(i)
                                                .getLatitude(), points
                                                .get(i)
                                                .getLongitude(),
                                        points.get(
                                                i + 1)
                                                .getLatitude(),
                                        points.get(
                                                i + 1)
                                                .getLongitude());
                        }
                    }
                    if (dots.isChecked()) {
                        drawAllPoints();
                    }
                    drawStartAndEnd();
                    drawMidPoints();
                    map.setDeviceId(deviceId);
                    map.showMarker(
                            points.get(progressBar.getProgress())
                                    .getLatitude(),
                            points.get(progressBar.getProgress())
                                    .getLongitude(),
                            getDirectionIcon(
                                    points.get(progressBar.getProgress())
                                            .getCarNowStatus(),
                                    points.get(progressBar.getProgress())
                                            .getCourse()),
                            deviceId + "", false);
                }
                // Settings are saved per selected user when the login mode is 2, otherwise per
                // device. onCreate reads them back with the same keys.
                if (PrefsHelper.getInstance().getInt("LoginMode") == 2) {
                    PrefsHelper.getInstance()
                            .putIntForLoginMode(
                                    "IsLBS",
                                    PrefsHelper.getInstance().getInt(
                                            "SelectUserID"
                                    ),
                                    showLbs ? settingOn : settingOff
                            );
                    PrefsHelper.getInstance()
                            .putIntForLoginMode(
                                    "IsWIFI",
                                    PrefsHelper.getInstance().getInt(
                                            "SelectUserID"
                                    ),
                                    showWifi ? settingOn : settingOff
                            );
                    PrefsHelper.getInstance()
                            .putIntForLoginMode(
                                    "IsFollow",
                                    PrefsHelper.getInstance().getInt(
                                            "SelectUserID"
                                    ),
                                    followCamera ? settingOn : settingOff
                            );
                    PrefsHelper.getInstance()
                            .putIntForLoginMode(
                                    "IsDrawLine",
                                    PrefsHelper.getInstance().getInt(
                                            "SelectUserID"
                                    ),
                                    drawLine ? settingOn : settingOff
                            );
                    PrefsHelper.getInstance()
                            .putIntForLoginMode(
                                    "IsDrawDot",
                                    PrefsHelper.getInstance().getInt(
                                            "SelectUserID"
                                    ),
                                    showDots ? settingOn : settingOff
                            );
                } else {
                    PrefsHelper.getInstance().putIntForLoginMode(
                            "IsLBS",
                            deviceId,
                            showLbs ? settingOn : settingOff
                    );
                    PrefsHelper.getInstance()
                            .putIntForLoginMode(
                                    "IsWIFI",
                                    deviceId,
                                    showWifi ? settingOn : settingOff
                            );
                    PrefsHelper.getInstance()
                            .putIntForLoginMode(
                                    "IsFollow",
                                    deviceId,
                                    followCamera ? settingOn : settingOff
                            );
                    PrefsHelper.getInstance()
                            .putIntForLoginMode(
                                    "IsDrawLine",
                                    deviceId,
                                    drawLine ? settingOn : settingOff
                            );
                    PrefsHelper.getInstance()
                            .putIntForLoginMode(
                                    "IsDrawDot",
                                    deviceId,
                                    showDots ? settingOn : settingOff
                            );
                }
                // The dialog closes only after the settings are applied and stored.
                dialog.cancel();
            }
        });
        dialog.onWindowAttributesChanged(wl);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Asks the share service for a link covering the chosen day, with hour as the Term value. The
     * request id 1 routes the reply to the branch that opens the system share chooser.
     */
    private void saveShareLink(String date, int hour) {
        shareUrl = "";
        WebRequest webRes = new WebRequest(activity,
                "http://share.tracker.example:8083/ajax/openapi.asmx",
                1, true, "SaveShareURL");
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("DeviceID", deviceId);
        params.put("TypeID", 1);
        params.put("StartTime", FormatUtil.toApiTime(date + " " + "00:00:00"));
        params.put("EndTime", FormatUtil.toApiTime(date + " " + "23:59:59"));
        params.put("Term", hour);
        params.put("Key", "YOUR_API_KEY");
        webRes.setResponseListener(this);
        webRes.execute(params);
    }

    /**
     * Opens the share sheet, which has a row of hour options, a row of day options and a
     * clear-link action. The dialog replaces any dialog already open.
     */
    private void showShareDialog() {
        if (dialog != null) {
            dialog.cancel();
        }
        View v = this.getLayoutInflater().inflate(R.layout.share_dialog,
                null);
        dialog = new Dialog(this, R.style.YWShareDialog);
        dialog.setContentView(v, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        WindowManager.LayoutParams wl = dialog.getWindow().getAttributes();
        wl.width = ViewGroup.LayoutParams.FILL_PARENT;
        wl.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        final RadioGroup hoursGroup = (RadioGroup) v
                .findViewById(R.id.selectShareRange);
        final RadioGroup daysGroup = (RadioGroup) v
                .findViewById(R.id.selectBestTime);
        // Both groups share one linker, so checking an option in either group unchecks the other
        // group.
        RadioGroupLinker radioGroupLinker = new RadioGroupLinker(hoursGroup, daysGroup);
        hoursGroup.setOnCheckedChangeListener(radioGroupLinker);
        daysGroup.setOnCheckedChangeListener(radioGroupLinker);
        Button confirm = (Button) v.findViewById(R.id.btnOk);
        Button cancel = (Button) v.findViewById(R.id.btnCancel);
        cancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        confirm.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // -1 means nothing was picked, and the dialog then stays open without a request. A
                // checked day option overrides an hour option, and the selected_date option gives
                // 0.
                int hour = -1;
                switch (hoursGroup.getCheckedRadioButtonId()) {
                    case R.id.one_hour:
                        hour = 1;
                        break;
                    case R.id.two_hour:
                        hour = 2;
                        break;
                    case R.id.tree_hour:
                        hour = 3;
                        break;
                    case R.id.five_hour:
                        hour = 5;
                        break;
                    case R.id.ten_hour:
                        hour = 10;
                        break;
                    default:
                        break;
                }
                switch (daysGroup.getCheckedRadioButtonId()) {
                    case R.id.today:
                        hour = 24;
                        break;
                    case R.id.two_days:
                        hour = 48;
                        break;
                    case R.id.tree_days:
                        hour = 72;
                        break;
                    case R.id.selected_date:
                        hour = 0;
                        break;
                    default:
                        break;
                }
                if (hour == -1)
                    return;
                saveShareLink(selectedDate, hour);
                dialog.cancel();
            }
        });
        TextView clear = (TextView) v.findViewById(R.id.link_clear);
        clear.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // This local dialog hides the dialog field. The confirm handler cancels the
                // confirmation sheet, and the last line of this handler reaches the share dialog
                // through HistoryTrack.this.
                BottomMessageDialog dialog = new BottomMessageDialog(
                        activity, R.string.clear_confirm);
                dialog.show();
                dialog.confirmButton.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        clearShareLink();
                        dialog.cancel();
                    }
                });
                // The share dialog closes right away, leaving only the confirmation sheet on
                // screen.
                HistoryTrack.this.dialog.cancel();
            }
        });
        dialog.onWindowAttributesChanged(wl);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Parses every reply as a JSON object and branches on the request id. A JSON error is printed
     * and the reply is otherwise ignored.
     */
    @Override
    public void onResponse(String requestTag, int requestId, String json) {
        try {
            JSONObject root = new JSONObject(json);
            if (requestId == 0) {
                int code = root.getInt("Code");
                if (code == 1) {
                    // Only a successful load updates loadedDate, so the share text names the day
                    // actually on screen.
                    loadedDate = selectedDate;
                    JSONArray devices = root.getJSONArray("Devices");
                    latLngs = new ArrayList<YWLatLng>();
                    this.points = new ArrayList<TrackPoint>();
                    speedColors = new ArrayList<Integer>();
                    // Each element supplies one point, plus a parallel lat/lng entry and a speed
                    // colour. The Speed value is stored as text on the point but read as a number
                    // for the colour.
                    for (int i = 0; i < devices.length(); i++) {
                        JSONObject point = devices.getJSONObject(i);
                        TrackPoint tp = new TrackPoint();
                        tp.setLocationId(point.getInt("LocationID"));
                        tp.setDeviceUtcDate(point.getString("DeviceUtcDate"));
                        tp.setLatitude(point.getDouble("Lat"));
                        tp.setLongitude(point.getDouble("Lng"));
                        tp.setSpeed(point.getString("Speed"));
                        tp.setCourse(point.getString("Course"));
                        tp.setCarNowStatus(point.getString("CarNowStatus"));
                        tp.setStopTimeMinute(point.getString("StopTimeMinute"));
                        tp.setDataType(point.getString("DataType"));
                        this.points.add(tp);
                        YWLatLng latLng = new YWLatLng(
                                point.getDouble("Lat"), point
                                .getDouble("Lng"));
                        latLngs.add(latLng);
                        speedColors.add(speedColor(point.getDouble("Speed")));
                    }
                    deviceName = root.getString("DeviceName");
                    String lastLocationId = root.getString("LastLocationID");
                    String lastLocationDate = root
                            .getString("LastDeviceUtcDate");
                    // The position is reset before the max is set. With 120 points, max becomes
                    // 119, so every bar value is a valid index.
                    progressBar.setProgress(0);
                    progressBar.setMax(this.points.size() - 1);
                    // Loading a new day stops playback, and the handler then ignores ticks.
                    playCheckBox.setChecked(false);
                    infoPanel.setVisibility(View.VISIBLE);
                    // The old day's overlays are removed before the new static markers are drawn.
                    map.clearOverlays();
                    if (showDots)
                        drawAllPoints();
                    drawStartAndEnd();
                    // A gap of more than ten minutes to the next point marks a stop
                    gapIndexes = new ArrayList<Integer>();
                    if (this.points.size() >= 1) {
                        String time1 = "", time2 = "";
                        for (int i = 0; i < this.points.size() - 1; i++) {
                            time1 = this.points.get(i + 1).getDeviceUtcDate();
                            time2 = this.points.get(i).getDeviceUtcDate();
                            // Example: a gap of 14 minutes gives delta 14, so index i is recorded
                            // as a stop. A gap of exactly 10 minutes is not recorded.
                            long delta = FormatUtil.timeDiff(time1, time2) / 60000;
                            if (delta > 10) {
                                gapIndexes.add(i);
                            }
                        }
                    }
                    // This must run after points is filled, because showPointInfo below reads the
                    // stored distance.
                    computeDistances();
                    map.showMarker(points.get(0).getLatitude(), points.get(0)
                                    .getLongitude(),
                            getDirectionIcon(points.get(0).getCarNowStatus(), points
                                    .get(0).getCourse()), deviceId + "", false);
                    // The popup and camera start at the first point, matching progress 0.
                    showPointInfo(points.get(0));
                    map.moveCamera(points.get(0).getLatitude(), points.get(0)
                            .getLongitude(), true);
                } else if (code == 2) {
                    // A code 2 reply means the day has no points. The old track is dropped so the
                    // share button and the seek listener see an empty list, and the map falls back
                    // to the last known position.
                    if (latLngs != null)
                        latLngs.clear();
                    if (points != null) {
                        points.clear();
                    }
                    if (speedColors != null)
                        speedColors.clear();
                    popupView = null;
                    map.clearOverlays();
                    if (lastLocation != null) {
                        map.showMarker(lastLocation.getLatitude(),
                                lastLocation.getLongitude(),
                                getDirectionIcon(lastLocation.getCarNowStatus(),
                                        lastLocation.getCourse()), deviceId + "", false);
                    }
                    ToastUtil.showResText(R.string.no_points).show();
                } else {
                    ToastUtil.showResText(R.string.load_fail).show();
                }
            } else if (requestId == 1) {
                // state 0 means the link was created. Its url is appended to the share text and
                // offered through the system share chooser.
                if (root.getInt("state") == 0) {
                    shareUrl = root.getString("url");
                    // The share_content string has "$$" replaced by the device name and "##" by
                    // the loaded date.
                    String content = getString(R.string.share_content).replace("$$", deviceName).replace("##", loadedDate);
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, content + shareUrl);
                    startActivity(Intent.createChooser(intent,
                            getString(R.string.send_track)));
                }
            } else if (requestId == 2) {
                // state 0 means the link was removed, and only that case shows a confirmation.
                if (root.getInt("state") == 0) {
                    ToastUtil.showResText(R.string.clear_ok).show();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 is the calendar screen started from the date button. Its "Date" extra
        // becomes the selected day and is loaded at once.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            selectedDate = data.getStringExtra("Date");
            loadHistory(selectedDate);
            // Today is shown as its date plus the "today" label, and other days as the bare date.
            if (!selectedDate.equals(FormatUtil.today()))
                dateButton.setText(selectedDate);
            else
                dateButton.setText(FormatUtil.today()
                        + getResources().getString(R.string.today));
        }
        System.out.println("" + requestCode);
    }

    @Override
    public void onClick(View v) {
        // Routes header and footer buttons. Prev and next shift the day by one and hide the info
        // panel until the new reply shows it again.
        switch (v.getId()) {
            case R.id.btnBack:
                finish();
                break;
            case R.id.btnMore:
                showFilterDialog();
                break;
            case R.id.btnPrev:
                selectedDate = addDays(selectedDate, -1);
                loadHistory(selectedDate);
                infoPanel.setVisibility(View.GONE);
                if (!selectedDate.equals(FormatUtil.today()))
                    dateButton.setText(selectedDate);
                else
                    dateButton.setText(FormatUtil.today()
                            + getResources().getString(R.string.today));
                break;
            case R.id.btnNext:
                // The day never moves forward past today.
                if (selectedDate.equals(FormatUtil.today()))
                    return;
                selectedDate = addDays(selectedDate, 1);
                loadHistory(selectedDate);
                infoPanel.setVisibility(View.GONE);
                if (!selectedDate.equals(FormatUtil.today()))
                    dateButton.setText(selectedDate);
                else
                    dateButton.setText(FormatUtil.today()
                            + getResources().getString(R.string.today));
                break;
            case R.id.btnDate:
                // The chosen date comes back through onActivityResult with request code 0.
                Intent intent = new Intent(activity, CalendarView.class);
                startActivityForResult(intent, 0);
                break;
            case R.id.btnShare:
                // Sharing needs a loaded track, so an empty day shows the no-points toast instead.
                if (points != null && points.size() > 0) {
                    showShareDialog();
                } else {
                    ToastUtil.showResText(R.string.no_points).show();
                }
                break;
            case R.id.chkShowLine:
                // Toggles the drawn track's visibility on the map without clearing or redrawing
                // it.
                map.setTrackVisible(drawLineBox.isChecked());
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.history_track);
        App.getInstance().addActivity(this);
        activity = this;
        // -1 means the intent carried no device id, and then the stored selected device is used.
        deviceId = getIntent().getIntExtra("DeviceID", -1);
        if (deviceId == -1) {
            deviceId = PrefsHelper.getInstance().getInt("SelectDeviceID");
        }
        findViewById(R.id.btnBack).setOnClickListener(this);
        findViewById(R.id.btnMore).setOnClickListener(this);
        findViewById(R.id.btnPrev).setOnClickListener(this);
        findViewById(R.id.btnNext).setOnClickListener(this);
        findViewById(R.id.btnShare).setOnClickListener(this);
        dateButton = (Button) findViewById(R.id.btnDate);
        playCheckBox = (CheckBox) findViewById(R.id.chkPlay);
        drawLineBox = (CheckBox) findViewById(R.id.chkShowLine);
        progressBar = (SeekBar) findViewById(R.id.seekbarProgress);
        speedBar = (SeekBar) findViewById(R.id.seekbarSpeed);
        infoPanel = (LinearLayout) findViewById(R.id.info_panel);
        titleView = (TextView) findViewById(R.id.title);
        mapContainer = (RelativeLayout) findViewById(R.id.map_layout);

        drawLineBox.setOnClickListener(this);
        dateButton.setOnClickListener(this);
        // Every screen opens on today's track.
        selectedDate = FormatUtil.today();
        dateButton.setText(FormatUtil.today() + getResources().getString(R.string.today));
        initMap();
        speedBar.setMax(100);
        speedBar.setProgress(50);
        // Playback ticks; a higher speed bar value means a shorter pause
        playThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        playHandler.sendEmptyMessage(0);
                        // The pause is (110 - speed bar value) * 20 ms, from 2200 ms at value 0 to
                        // 200 ms at 100. Example: the starting value of 50 gives 1200 ms. An
                        // interrupt during sleep ends the loop.
                        Thread.sleep((100 - speedBar.getProgress() + 10) * 20);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        break;
                    }
                }
            }
        });
        playCheckBox
                .setOnCheckedChangeListener(new OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        // Checking play before the end starts the ticking thread if it is not
                        // already running. Checking it at the end rewinds to the start and clears
                        // the drawn line, keeping the box checked so the next tick plays from the
                        // first point.
                        if (isChecked) {
                            if (progressBar.getProgress() < progressBar
                                    .getMax()) {
                                if (!playThread.isAlive())
                                    playThread.start();
                            } else {
                                progressBar.setProgress(0);
                                playCheckBox.setChecked(true);
                                map.clearOverlays();
                                if (showDots)
                                    drawAllPoints();
                                drawStartAndEnd();
                                drawMidPoints();
                            }
                        }
                    }
                });
        // Redraws only when the user releases the bar, not on each change. The redraw rebuilds the
        // line up to the chosen index, the static markers and the device marker there.
        progressBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // With no loaded points there is nothing to index, so a release is ignored.
                if (points.size() == 0)
                    return;
                map.clearOverlays();
                if (showDots)
                    drawAllPoints();
                drawStartAndEnd();
                drawMidPoints();
                if (drawLine)
                    for (int i = 0; i < progressBar.getProgress(); i++) {
                        if (i < points.size() - 1)
                            map.drawSegment(points.get(i)
                                            .getLatitude(), points.get(i)
                                            .getLongitude(),
                                    points.get(i + 1).getLatitude(), points
                                            .get(i + 1).getLongitude());
                    }
                map.showMarker(
                        points.get(progressBar.getProgress()).getLatitude(),
                        points.get(progressBar.getProgress()).getLongitude(),
                        getDirectionIcon(
                                points.get(progressBar.getProgress())
                                        .getCarNowStatus(),
                                points.get(progressBar.getProgress())
                                        .getCourse()),
                        deviceId + "", false);
                if (!midPointMode)
                    showPointInfo(points.get(progressBar.getProgress()));
                if (followCamera) {
                    if (!map.isVisibleOnMap(points.get(progressBar.getProgress()).getLatitude(),
                            points.get(progressBar.getProgress()).getLongitude(), mapContainer))
                        map.moveCamera(
                                points.get(progressBar.getProgress()).getLatitude(),
                                points.get(progressBar.getProgress()).getLongitude(), false);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
            }
        });
        // The map reports the phone's position, which becomes the fallback camera target and is
        // drawn as a home marker in place of the previous temporary one.
        map.setOnLocationChangeListener(new YWMap.LocationChangeListener() {

            @Override
            public void onLocationChanged(double latitude, double longitude) {
                defaultLat = latitude;
                defaultLng = longitude;
                map.clearTempMarker();
                map.addLocationMarker(defaultLat, defaultLng, R.drawable.point,
                        getResources().getString(R.string.home_info), false);
            }
        });
        // Once the map is ready, the last stored device position is shown and centred. Without
        // one, the camera uses the app-wide default coordinates.
        map.setOnMapReadyListener(new YWMap.MapReadyListener() {

            @Override
            public void onCreate() {
                lastLocation = new LocationDao().getLocation(deviceId);
                if (lastLocation != null) {
                    map.showMarker(lastLocation.getLatitude(),
                            lastLocation.getLongitude(),
                            getDirectionIcon(lastLocation.getCarNowStatus(),
                                    lastLocation.getCourse()), deviceId + "", false);
                    map.moveCamera(lastLocation.getLatitude(),
                            lastLocation.getLongitude(), true);
                } else {
                    map.moveCamera(defaultLat, defaultLng, true);
                }
            }
        });
        // A tag containing "Midd" belongs to a stop marker, and the number after it is the stop's
        // start index. Any other selection shows the current point. Events are consumed only while
        // a track is loaded and the event is not a cancel.
        map.setMarkerSelectListener(new YWMap.MarkerSelectListener() {

            @Override
            public boolean onMarkerSelect(String tag, boolean isCancel) {
                infoWindowOpen = !isCancel;
                if (points != null && points.size() > 0) {
                    if (tag.contains("Midd")) {
                        midPointMode = true;
                        showMidPointInfo(Integer.valueOf(tag.replace("Midd", "")));
                    } else {
                        midPointMode = false;
                        showPointInfo(points.get(progressBar.getProgress()));
                    }
                    return !isCancel;
                }
                return false;
            }
        });
        // Whatever popup was last built is returned, whatever the tag.
        map.setInfoWindowAdapter(new YWMap.InfoWindowAdapter() {

            @Override
            public View getInfoWindow(String tag) {
                return popupView;
            }
        });
        applyTheme();
        // Restores the display settings with the same per-user or per-device keys that the filter
        // dialog saves. Follow and line are first written as on when never saved, so they default
        // to on, while LBS, WIFI and dots default to off.
        if (PrefsHelper.getInstance().getInt("LoginMode") == 2) {
            showLbs = PrefsHelper.getInstance().getIntForLoginMode("IsLBS",
                    PrefsHelper.getInstance().getInt("SelectUserID")) == settingOn;
            showWifi = PrefsHelper
                    .getInstance()
                    .getIntForLoginMode("IsWIFI",
                            PrefsHelper.getInstance().getInt("SelectUserID")
                    ) == settingOn;
            if (PrefsHelper.getInstance().getIntForLoginMode("IsFollow",
                    PrefsHelper.getInstance().getInt("SelectUserID")
            ) == settingUnset) {
                PrefsHelper.getInstance().putIntForLoginMode("IsFollow",
                        PrefsHelper.getInstance().getInt("SelectUserID"),
                        settingOn);
            }
            followCamera = PrefsHelper.getInstance().getIntForLoginMode(
                    "IsFollow",
                    PrefsHelper.getInstance().getInt("SelectUserID")
            ) == settingOn;
            if (PrefsHelper.getInstance().getIntForLoginMode("IsDrawLine",
                    PrefsHelper.getInstance().getInt("SelectUserID")
            ) == settingUnset) {
                PrefsHelper.getInstance().putIntForLoginMode("IsDrawLine",
                        PrefsHelper.getInstance().getInt("SelectUserID"),
                        settingOn);
            }
            drawLine = PrefsHelper.getInstance().getIntForLoginMode(
                    "IsDrawLine",
                    PrefsHelper.getInstance().getInt("SelectUserID")
            ) == settingOn;
            showDots = PrefsHelper.getInstance().getIntForLoginMode(
                    "IsDrawDot",
                    PrefsHelper.getInstance().getInt("SelectUserID")
            ) == settingOn;
        } else {
            showLbs = PrefsHelper.getInstance().getIntForLoginMode("IsLBS",
                    deviceId) == settingOn;
            showWifi = PrefsHelper.getInstance().getIntForLoginMode("IsWIFI",
                    deviceId) == settingOn;
            if (PrefsHelper.getInstance().getIntForLoginMode("IsFollow",
                    deviceId) == settingUnset) {
                PrefsHelper.getInstance().putIntForLoginMode("IsFollow",
                        deviceId, settingOn);
            }
            followCamera = PrefsHelper.getInstance().getIntForLoginMode(
                    "IsFollow", deviceId) == settingOn;
            if (PrefsHelper.getInstance().getIntForLoginMode("IsDrawLine",
                    deviceId) == settingUnset) {
                PrefsHelper.getInstance().putIntForLoginMode("IsDrawLine",
                        deviceId, settingOn);
            }
            drawLine = PrefsHelper.getInstance().getIntForLoginMode(
                    "IsDrawLine", deviceId) == settingOn;
            showDots = PrefsHelper.getInstance().getIntForLoginMode("IsDrawDot",
                    deviceId) == settingOn;
        }
        // The first load uses the restored LBS and WIFI filters, so they must be read before this
        // call.
        loadHistory(selectedDate);
        // The share button is hidden unless the default locale's string form contains "zh".
        if (!Locale.getDefault().toString().contains("zh")) {
            findViewById(R.id.btnShare).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Interrupting the play thread makes its sleep throw, which ends the loop and stops ticks
        // after the screen is gone.
        if (playThread != null)
            playThread.interrupt();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key closes this screen directly and consumes the event. Other keys get the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    // Keeps only one of the two radio groups checked at a time
    class RadioGroupLinker implements RadioGroup.OnCheckedChangeListener {
        RadioGroup group1;
        RadioGroup group2;
        /**
         * Set while one group is being cleared. Clearing a group fires its own checked-change
         * callback, and without this flag that callback would clear the first group in turn.
         */
        boolean updating;

        public RadioGroupLinker(RadioGroup group1, RadioGroup group2) {
            this.group1 = group1;
            this.group2 = group2;
        }

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Clearing the other group sends a callback back into this method while updating is
            // true, and that nested call does nothing.
            if (!updating) {
                updating = true;
                if (group == group1)
                    group2.clearCheck();
                else
                    group1.clearCheck();
                updating = false;
            }
        }
    }


}
