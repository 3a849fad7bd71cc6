/*
 * Shows one tracked device on a map, refreshes its position from the server every 15 seconds and
 * renders a status panel, movement track, optional home-point distance line and camera locks.
 * RefreshTimer.onFinish calls fetchLocation, and the GetLocation reply reaches onResponse. There a
 * new Product is built, saved and drawn, and fetchAddress is started. The address comes back
 * either through onResponse with requestAddress or through addressHandler, and is appended to
 * infoText built by refreshInfoText. The device, address, infoText, track list and lock flags are
 * shared by the click handlers, map listeners and response handlers. fetchLocation does nothing
 * until onResume sets resumed, so onResume starts the first poll, not onCreate.
 */
package com.yw.yuntrack;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import app.db.DeviceDao;
import app.db.LocationDao;
import app.utils.FormatUtil;
import app.utils.PrefsHelper;
import app.utils.WebRequest;

import com.yw.maputils.YWMap;
import com.yw.model.Product;
import com.yw.model.VehicleInfo;
import com.yw.model.YWLatLng;
import com.yw.views.BottomMenuDialog;
import com.yw.views.BottomMessageDialog;
import com.yw.views.ToastUtil;
import com.yw.yuntrack.service.MService;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance handles view clicks, long clicks and every WebRequest reply. Replies are told apart
 * only by the request code each request was created with.
 */
public class MainDevice extends BaseFragmentActivity implements View.OnClickListener, WebRequest.ResponseListener, View.OnLongClickListener {
    /**
     * Request codes are handed to each WebRequest and come back in onResponse to pick a branch.
     * requestLogin replies are parsed as a plain integer; all others are parsed as JSON.
     */
    private final int requestDeviceInfo = 0;
    private final int requestAddress = 1;
    private final int requestCommand = 2;
    private final int requestShareLink = 3;
    private final int requestClearShare = 4;
    private final int requestLogin = 5;
    /**
     * Map fragment created in addMapFragment. onCreate installs all of its listeners right after
     * that call, so the field must be set first.
     */
    YWMap map;
    /**
     * Null until the first successful location reply. Each later reply replaces it with a fresh
     * Product, which is why most handlers check for null first.
     */
    private Product device;
    /**
     * Comes from the DeviceID intent extra, or from the saved SelectDeviceID preference when the
     * extra is missing (-1).
     */
    private int deviceId;
    private TextView infoView;
    /**
     * Time of the last back press that showed the exit toast; used by onKeyDown for the 2000 ms
     * double-press window.
     */
    private long lastBackPressTime;
    private TextView distanceView;
    /**
     * Set by a long press on the left button. While true, each map location callback moves the
     * camera to the pin, and the right button's one-shot centering is suppressed.
     */
    boolean isLockedToPoint;
    /**
     * Set by a long press on the right button. While true, each location reply recenters the
     * camera on the device, and the left button's one-shot centering is suppressed.
     */
    boolean isLockedToDevice;
    /**
     * Pin coordinates come from the map's location callback. They are meaningful only after
     * hasPinPoint turns true.
     */
    private double pinLat;
    private double pinLng;
    private boolean hasPinPoint = false;
    /**
     * Toggled by the middle button. While true, both pin updates and device updates redraw the
     * pin-to-device line and the distance label.
     */
    private boolean distanceShown = false;
    /**
     * True until the first location reply has moved the camera. It is also passed as moveCamera's
     * third argument on that first move.
     */
    private boolean centerOnFirstFix = true;
    private ImageButton settingButton;
    private RefreshTimer refreshTimer;
    private TextView countdownView;
    private Button historyButton;
    private TextView unreadBadge;
    private View infoPanel;
    private Button fenceButton;
    private TextView statusView;
    private CheckBox layerCheckBox;
    private Button moreButton;

    /**
     * Request code passed to requestPermissions; the callback does not compare against it.
     */
    private int permissionRequestCode = 1;
    Dialog shareDurationDialog;
    /**
     * Tracks whether the device info window should stay open. After every redraw or address update
     * the marker is reselected only while this is true.
     */
    private boolean infoWindowOpen = true;

    /**
     * Panel text without the address line. Address replies append their own address line to it, so
     * refreshInfoText must have run at least once before they arrive.
     */
    String infoText;
    /**
     * Last address text received. A reply at an unchanged position reuses it instead of fetching
     * again.
     */
    String address;
    BottomMenuDialog menuDialog;
    /**
     * Local device record from DeviceDao. Its getShowDw flag controls the distance button, and its
     * name goes into the share text.
     */
    private VehicleInfo deviceConfig;

    /**
     * Any unread-message broadcast just recounts the badge from preferences. The intent content is
     * ignored.
     */
    private BroadcastReceiver unreadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateUnreadBadge();
        }
    };

    /**
     * Distinct consecutive positions received while this activity lives, drawn as the track
     * polyline. Nothing in this class clears it.
     */
    private List<YWLatLng> trackPoints = new ArrayList<YWLatLng>();
    String shareUrl;
    /**
     * True between onResume and onPause. fetchLocation checks it so that a paused screen, or
     * onCreate before resume, sends no poll.
     */
    private boolean resumed;

    private Activity activity;

    /**
     * Appends the device position unless it exactly equals the last stored point. For example,
     * with points (1.0,2.0) then (1.0,2.0) then (1.5,2.0), the list keeps two entries.
     */
    private void addTrackPoint(Product product) {
        if (trackPoints != null && trackPoints.size() > 0) {
            double lat = product.getLatitude();
            double lng = product.getLongitude();
            YWLatLng latLng = trackPoints.get(trackPoints.size() - 1);
            // Compares doubles exactly, so any change in the reported coordinates, however small,
            // adds a point.
            if (lat == latLng.latitude && lng == latLng.longitude) {
                // 无变动不记录
            } else {
                trackPoints.add(new YWLatLng(product.getLatitude(), product.getLongitude()));
            }
        } else {
            trackPoints.add(new YWLatLng(product.getLatitude(), product.getLongitude()));
        }
    }

    /**
     * Sends the stored ServerPath to ValidAppLogin. onResponse treats a reply of 0 as a lost login
     * and logs the user out.
     */
    private void validateLogin() {
        WebRequest request = new WebRequest(activity, "http://api.tracker.example/App.asmx", requestLogin, false, "ValidAppLogin");
        HashMap<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("URL", PrefsHelper.getInstance().getString("ServerPath"));
        request.setResponseListener(this);
        request.execute(parameters);
    }

    /**
     * A polyline needs at least two points, so nothing is drawn until the device has reported two
     * different positions.
     */
    private void drawTrack() {
        if (trackPoints != null && trackPoints.size() > 1) {
            map.drawPolyline(trackPoints, null);
        }
    }

    /**
     * Any "type" extra other than the default -1 opens the message center on top of this screen.
     * The value itself is not passed on.
     */
    private void openMsgFromIntent() {
        int type = getIntent().getIntExtra("type", -1);
        if (type != -1) {
            Intent intent = new Intent(activity, MsgCenter.class);
            startActivity(intent);
        }
    }

    /**
     * Picks a marker icon from the status and the course text. "Move" and "Stop" each have their
     * own eight-direction set, and any other status uses the neutral set. A course outside the
     * eight exact strings returns default_moved; for example ("Stop", "southeast") gives the
     * southeast stop icon, while ("Move", "east") falls through to default_moved.
     */
    private int getDirectionIcon(String status, String course) {
        if (status.equals("Move")) {
            if (course.equals("due north")) {
                return R.drawable.direction_trail_north_move;
            } else if (course.equals("northeast")) {
                return R.drawable.direction_trail_northeast_move;
            } else if (course.equals("due east")) {
                return R.drawable.direction_trail_east_move;
            } else if (course.equals("southeast")) {
                return R.drawable.direction_trail_southeast_move;
            } else if (course.equals("due south")) {
                return R.drawable.direction_trail_south_move;
            } else if (course.equals("southwest")) {
                return R.drawable.direction_trail_southwest_move;
            } else if (course.equals("due west")) {
                return R.drawable.direction_trail_west_move;
            } else if (course.equals("northwest")) {
                return R.drawable.direction_trail_northwest_move;
            }
        } else if (status.equals("Stop")) {
            if (course.equals("due north")) {
                return R.drawable.direction_trail_north_stop;
            } else if (course.equals("northeast")) {
                return R.drawable.direction_trail_northeast_stop;
            } else if (course.equals("due east")) {
                return R.drawable.direction_trail_east_stop;
            } else if (course.equals("southeast")) {
                return R.drawable.direction_trail_southeast_stop;
            } else if (course.equals("due south")) {
                return R.drawable.direction_trail_south_stop;
            } else if (course.equals("southwest")) {
                return R.drawable.direction_trail_southwest_stop;
            } else if (course.equals("due west")) {
                return R.drawable.direction_trail_west_stop;
            } else if (course.equals("northwest")) {
                return R.drawable.direction_trail_northwest_stop;
            }
        } else {
            if (course.equals("due north")) {
                return R.drawable.direction_trail_north;
            } else if (course.equals("northeast")) {
                return R.drawable.direction_trail_northeast;
            } else if (course.equals("due east")) {
                return R.drawable.direction_trail_east;
            } else if (course.equals("southeast")) {
                return R.drawable.direction_trail_southeast;
            } else if (course.equals("due south")) {
                return R.drawable.direction_trail_south;
            } else if (course.equals("southwest")) {
                return R.drawable.direction_trail_southwest;
            } else if (course.equals("due west")) {
                return R.drawable.direction_trail_west;
            } else if (course.equals("northwest")) {
                return R.drawable.direction_trail_northwest;
            }
        }
        return R.drawable.default_moved;
    }

    /**
     * Cancels any previous menu before building a new one, so only one stays on screen. Its three
     * buttons open the history, fence and more screens for deviceId.
     */
    private void showMenuDialog() {
        if (menuDialog != null) {
            menuDialog.cancel();
        }
        // Reads the device name, so it needs a non-null device. It is reached only from a marker
        // click, and markers exist only after a location reply.
        menuDialog = new BottomMenuDialog(activity, device.getDeviceName());
        menuDialog.show();
        // Labels and listeners are set after show(), on the button fields the dialog exposes.
        menuDialog.firstButton.setText(R.string.HistoryTrack);
        menuDialog.secondButton.setText(R.string.menuFence);
        menuDialog.closeButton.setText(R.string.menuMore);

        menuDialog.firstButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                menuDialog.cancel();
                Intent intent = new Intent(activity, HistoryTrack.class);
                intent.putExtra("DeviceID", deviceId);
                startActivity(intent);
            }
        });

        menuDialog.secondButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                menuDialog.cancel();
                Intent intent = new Intent(activity, Fence.class);
                intent.putExtra("DeviceID", deviceId);
                startActivity(intent);
            }
        });

        menuDialog.closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                menuDialog.cancel();
                Intent intent = new Intent(activity, More.class);
                intent.putExtra("DeviceID", deviceId);
                startActivity(intent);
            }
        });
    }

    /**
     * Inflates a new panel on every call, so infoView always points at the newest one. This is why
     * address text must be written after refreshInfoText, not before.
     */
    private void initInfoPanel() {
        infoPanel = activity.getLayoutInflater().inflate(R.layout.map_info_panel, null);
        infoView = (TextView) infoPanel.findViewById(R.id.msgTextView);
        historyButton = (Button) infoPanel.findViewById(R.id.historyButton);
        fenceButton = (Button) infoPanel.findViewById(R.id.fenceButton);
        moreButton = (Button) infoPanel.findViewById(R.id.moreButton);
        historyButton.setOnClickListener(this);
        fenceButton.setOnClickListener(this);
        moreButton.setOnClickListener(this);
        // LoginMode 2 hides the fence and more areas entirely (GONE). MapTypeInt 3 instead makes
        // the fence area INVISIBLE, which keeps its space, and shows the history layout.
        int loginMode = PrefsHelper.getInstance().getInt("LoginMode");
        if (loginMode == 2) {
            infoPanel.findViewById(R.id.fenceArea).setVisibility(View.GONE);
            infoPanel.findViewById(R.id.moreArea).setVisibility(View.GONE);
        } else {
            if (PrefsHelper.getInstance().getInt("MapTypeInt") == 3) {
                infoPanel.findViewById(R.id.fenceArea).setVisibility(View.INVISIBLE);
                infoPanel.findViewById(R.id.historyLayout).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Listens for the unread-message broadcast at priority 5. onDestroy unregisters it.
     */
    private void registerUnreadReceiver() {
        IntentFilter intentFilter = new IntentFilter("YunTrack.BrodcastForUnreadMsg");
        intentFilter.setPriority(5);
        this.registerReceiver(this.unreadReceiver, intentFilter);
    }

    /**
     * Order matters here: views and the map fragment come first because the map listeners below
     * use them. The fetchLocation call returns at once because resumed is still false; onResume
     * starts the real polling.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_main);
        App.getInstance().addActivity(this);
        activity = this;

        // -1 marks a missing extra, so the saved selection is used instead.
        deviceId = getIntent().getIntExtra("DeviceID", -1);
        if (deviceId == -1) {
            deviceId = PrefsHelper.getInstance().getInt("SelectDeviceID");
        }

        findViewById(R.id.settingButton).setOnClickListener(this);
        findViewById(R.id.msgButton).setOnClickListener(this);

        findViewById(R.id.leftButton).setOnClickListener(this);
        findViewById(R.id.midButton).setOnClickListener(this);
        findViewById(R.id.rightButton).setOnClickListener(this);

        findViewById(R.id.zoomInButton).setOnClickListener(this);
        findViewById(R.id.zoomOutButton).setOnClickListener(this);
        findViewById(R.id.openMapButton).setOnClickListener(this);
        findViewById(R.id.streetViewButton).setOnClickListener(this);
        findViewById(R.id.distanceButton).setOnClickListener(this);
        findViewById(R.id.leftButton).setOnLongClickListener(this);
        findViewById(R.id.rightButton).setOnLongClickListener(this);

        findViewById(R.id.refreshInfoButton).setOnClickListener(this);
        findViewById(R.id.shareButton).setOnClickListener(this);
        findViewById(R.id.shareButton2).setOnClickListener(this);

        settingButton = (ImageButton) findViewById(R.id.settingButton);
        distanceView = (TextView) findViewById(R.id.distanceView);
        countdownView = (TextView) findViewById(R.id.countdownView);
        countdownView.setOnClickListener(this);
        unreadBadge = (TextView) findViewById(R.id.unreadBadge);
        statusView = (TextView) findViewById(R.id.statusView);
        layerCheckBox = (CheckBox) findViewById(R.id.layerCheckBox);
        layerCheckBox.setOnClickListener(this);

        // Map type 1 has no street view, so that button is removed.
        if (PrefsHelper.getInstance().getInt("MapTypeInt") == 1) {
            findViewById(R.id.streetViewButton).setVisibility(View.GONE);
        }

        addMapFragment();
        fetchLocation();

        // Runs on each new pin position. It redraws the pin marker, follows it when locked, and
        // refreshes the distance line when the device is known and distanceShown is on.
        map.setOnLocationChangeListener(new YWMap.LocationChangeListener() {
            @Override
            public void onLocationChanged(double latitude, double longitude) {
                pinLat = latitude;
                pinLng = longitude;
                hasPinPoint = true;
                map.addLocationMarker(pinLat, pinLng, R.drawable.handbrake, getResources().getString(R.string.markertHomePoint), false);

                if (isLockedToPoint) {
                    map.moveCamera(pinLat, pinLng, false);
                }

                if (device != null) {
                    if (distanceShown) {
                        double deviceLat = device.getLatitude();
                        double deviceLng = device.getLongitude();
                        map.drawLineBetween(new YWLatLng(pinLat, pinLng), new YWLatLng(deviceLat, deviceLng));
                        double distance = map.calculateDistance(new YWLatLng(pinLat, pinLng), new YWLatLng(deviceLat, deviceLng));
                        distanceView.setVisibility(View.VISIBLE);
                        // Above 1000 m the distance is shown in whole kilometres rounded half up,
                        // so 2500 m becomes "3km" and 1499.6 m becomes "1km". At or below 1000 m
                        // it is cut to whole metres, so 850.7 m becomes "850m".
                        if (distance > 1000) {
                            // Builds the BigDecimal from the decimal string of the double, so
                            // rounding works on the printed value and not on its binary expansion.
                            BigDecimal bigDecimal = new BigDecimal(String.valueOf(distance / 1000));
                            String formattedDistance = bigDecimal.setScale(0, BigDecimal.ROUND_HALF_UP) + "km";
                            distanceView.setText(getResources().getString(R.string.distance) + getResources().getString(R.string.space) + formattedDistance);
                        } else {
                            String formattedDistance = (int) distance + "m";
                            distanceView.setText(getResources().getString(R.string.distance) + getResources().getString(R.string.space) + formattedDistance);
                        }
                    } else {
                        distanceView.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });

        map.setOnMapReadyListener(new YWMap.MapReadyListener() {
            @Override
            public void onCreate() {
                // The map's own location layer is turned off once the map is ready.
                map.setMyLocationEnabled(false);
            }
        });

        // Device markers are named with the numeric device id, and other markers have non-numeric
        // names. For a non-device marker, the current window state is kept; for a device marker,
        // the panel is refreshed and the window state is flipped.
        map.setMarkerSelectListener(new YWMap.MarkerSelectListener() {
            @Override
            public boolean onMarkerSelect(String markerName, boolean infoWindowShown) {
                // the marker name must parse as a device id
                if (!TextUtils.isDigitsOnly(markerName)) {
                    return infoWindowShown;
                }
                refreshInfoText();
                // Keeps infoWindowOpen in step with what is returned, so later refreshes reopen or
                // leave closed the window to match the user's last tap.
                infoWindowOpen = !infoWindowShown;
                return !infoWindowShown;
            }
        });

        // Returns the shared panel, rebuilt from the current device, for device markers. It
        // returns null for any other marker.
        map.setInfoWindowAdapter(new YWMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(String markerName) {
                // the marker name must parse as a device id
                if (!TextUtils.isDigitsOnly(markerName)) {
                    return null;
                }
                refreshInfoText();
                return infoPanel;
            }
        });

        // With map type 3, tapping a marker opens the bottom menu.
        if (PrefsHelper.getInstance().getInt("MapTypeInt") == 3) {
            map.setMarkerClickListener(new YWMap.MarkerClickListener() {

                @Override
                public void onMarkerClick(int id) {
                    showMenuDialog();
                }
            });
        }

        // 15000 ms countdown with a 1000 ms tick. onTick updates the countdown label, and onFinish
        // polls and restarts it.
        refreshTimer = new RefreshTimer(15000L, 1000L);

        // LoginMode 2 gets the reduced layout and skips login validation and the notification
        // service. Other modes validate the login and may start MService.
        int loginMode = PrefsHelper.getInstance().getInt("LoginMode");
        if (loginMode == 2) {
            statusView.setText(R.string.kid);
            settingButton.setImageResource(R.drawable.icon_car_tp);
            findViewById(R.id.leftLayout).setVisibility(View.GONE);
            findViewById(R.id.openMapButton).setVisibility(View.GONE);
        } else {
            validateLogin();
            // MService starts only when isXgEnabled() returns false and the IsNoti preference is
            // true.
            boolean isXg = PrefsHelper.getInstance().isXgEnabled();
            if (!isXg && PrefsHelper.getInstance().getBoolean("IsNoti")) {
                startService(new Intent(this, MService.class));
            }
            // Outside LoginMode 2, the second share button is the visible one.
            findViewById(R.id.shareButton).setVisibility(View.GONE);
            findViewById(R.id.shareButton2).setVisibility(View.VISIBLE);
        }

        registerUnreadReceiver();
        openMsgFromIntent();
        applyMapTheme();

        // Shows the distance button only when the local record's getShowDw() equals 1.
        deviceConfig = new DeviceDao().getDevice(deviceId);
        if (deviceConfig.getShowDw() == 1) {
            findViewById(R.id.distanceButton).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.distanceButton).setVisibility(View.GONE);
        }

        // Locales whose string does not contain "zh" lose both share buttons, whatever the login
        // mode set above.
        String lang = Locale.getDefault().toString();
        if (!lang.contains("zh")) {
            findViewById(R.id.shareButton).setVisibility(View.GONE);
            findViewById(R.id.shareButton2).setVisibility(View.GONE);
        }
        requestLocationPermissions();
    }

    private void applyMapTheme() {
        findViewById(R.id.titleArea).setBackgroundResource(App.getInstance().getStyleConfig().getLevelTextRes());
        findViewById(R.id.bodyArea).setBackgroundResource(App.getInstance().getStyleConfig().getLevelDrawableRes());
    }

    /**
     * Before API 23 permissions are granted at install, so this returns at once. Otherwise it
     * returns when all three are granted, and asks for all three together when any one is missing.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void requestLocationPermissions() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return;
        }
        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, permissionRequestCode);
    }

    /**
     * Clears resumed and unregisters the unread receiver. The unregister call tolerates a receiver
     * that is no longer registered.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        resumed = false;
        unregisterUnreadReceiver();
    }

    /**
     * Rebuilds the panel and fills it from the current device, so it needs a non-null device. Its
     * text lists, each on its own line, the name, status, the raw Status text when non-empty,
     * time, speed (only when moving at non-zero speed), direction and address.
     */
    private void refreshInfoText() {
        initInfoPanel();

        String directionString = "";
        // An unrecognised course leaves the direction empty and does not fail.
        if (device.getCourse().equals("due north")) {
            directionString = getResources().getText(R.string.N).toString();
        } else if (device.getCourse().equals("northeast")) {
            directionString = getResources().getText(R.string.NE).toString();
        } else if (device.getCourse().equals("due east")) {
            directionString = getResources().getText(R.string.E).toString();
        } else if (device.getCourse().equals("southeast")) {
            directionString = getResources().getText(R.string.SE).toString();
        } else if (device.getCourse().equals("due south")) {
            directionString = getResources().getText(R.string.S).toString();
        } else if (device.getCourse().equals("southwest")) {
            directionString = getResources().getText(R.string.SW).toString();
        } else if (device.getCourse().equals("due west")) {
            directionString = getResources().getText(R.string.W).toString();
        } else if (device.getCourse().equals("northwest")) {
            directionString = getResources().getText(R.string.NW).toString();
        }

        String statusString = "";
        // Offline and Stop add the stop duration in brackets when CarStopTime parses to a non-zero
        // number. The field must hold numeric text for Double.valueOf to parse it.
        if (device.getCarNowStatus().equals("Offline")) {
            statusString = getResources().getText(R.string.offline).toString();
            if (Double.valueOf(device.getCarStopTime()) != 0) {
                statusString += "(" + FormatUtil.formatDuration(Double.valueOf(device.getCarStopTime())) + ")";
            }
        } else if (device.getCarNowStatus().equals("Move")) {
            statusString = getResources().getText(R.string.moving).toString();
        } else if (device.getCarNowStatus().equals("Stop")) {
            statusString = getResources().getText(R.string.stopped).toString();
            if (Double.valueOf(device.getCarStopTime()) != 0) {
                statusString += "(" + FormatUtil.formatDuration(Double.valueOf(device.getCarStopTime())) + ")";
            }
        } else if (device.getCarNowStatus().equals("LoggedOff")) {
            statusString = getResources().getText(R.string.loggedoff).toString();
        } else if (device.getCarNowStatus().equals("Arrears")) {
            statusString = getResources().getText(R.string.arrears).toString();
        }

        infoText = device.getDeviceName() + "\n" + getResources().getString(R.string.status) + getResources().getString(R.string.space) + statusString + "\n";
        if (!TextUtils.isEmpty(device.getStatus())) {
            infoText += device.getStatus() + "\n";
        }
        infoText += getResources().getString(R.string.time) + getResources().getString(R.string.space) + FormatUtil.formatTime(device.getDeviceUtcDate()) + "\n";
        // Speed is shown only while the status is Move and the parsed speed is non-zero, so a
        // moving device reporting "0" shows no speed line.
        if (device.getCarNowStatus().equals("Move") && Float.valueOf(device.getSpeed()) != 0) {
            infoText += getResources().getString(R.string.speed) + getResources().getString(R.string.space) + device.getSpeed() + "km/h" + "\n";
        }
        infoText += getResources().getString(R.string.direction) + getResources().getString(R.string.space) + directionString + "\n";

        // Emptiness is tested on the device's address, but the text shown comes from the address
        // field, which the response handlers keep equal to it.
        if (TextUtils.isEmpty(device.getAddress())) {
            infoView.setText(infoText + getResources().getString(R.string.address) + getResources().getString(R.string.space) + getResources().getString(R.string.notGot));
        } else {
            infoView.setText(infoText + getResources().getString(R.string.address) + getResources().getString(R.string.space) + address);
        }

    }

    /**
     * In LoginMode 2 back simply closes this screen. Otherwise the first press shows a toast, and
     * a second press within 2000 ms closes the app. A press after that window shows the toast
     * again and restarts the window.
     */
    @Override
    //返回键
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        if (keyCode == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
            int loginMode = PrefsHelper.getInstance().getInt("LoginMode");
            if (loginMode == 2) {
                finish();
            } else {
                if ((System.currentTimeMillis() - lastBackPressTime) > 2000) {
                    ToastUtil.showResText(R.string.toastDoubleBackExitApp).show();
                    lastBackPressTime = System.currentTimeMillis();
                } else {
                    finishWithAnimation(R.anim.activity_close_enter, R.anim.activity_close_exit);
                    System.exit(0);
                    super.onBackPressed();
                }
            }
            return true;
        } else {
            return super.onKeyDown(keyCode, keyEvent);
        }
    }

    /**
     * Reads the per-device unread count for the current login mode. Counts above 99 show as "99+",
     * and zero or less hides the badge.
     */
    private void updateUnreadBadge() {
        int unreadCount = PrefsHelper.getInstance().getIntForLoginMode("UnReadMsg", deviceId);
        if (unreadCount > 0) {
            if (PrefsHelper.getInstance().getIntForLoginMode("UnReadMsg", deviceId) > 99) {
                unreadBadge.setText("99+");
            } else {
                unreadBadge.setText(String.valueOf(PrefsHelper.getInstance().getIntForLoginMode("UnReadMsg", deviceId)));
            }
            unreadBadge.setVisibility(View.VISIBLE);
        } else {
            unreadBadge.setVisibility(View.GONE);
        }
    }

    /**
     * Puts a new map fragment into the mapFragment container. The listeners are set on the object
     * straight after, while the transaction commits later.
     */
    private void addMapFragment() {
        map = new YWMap();
        Bundle bundle = new Bundle();
        bundle.putString("key", "");
        map.setArguments(bundle);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.mapFragment, map)
                .commit();
    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered.
     * That is caught here so onDestroy never fails on it.
     */
    private void unregisterUnreadReceiver() {
        try {
            unregisterReceiver(this.unreadReceiver);
        } catch (Exception e) {
        }
    }

    //清除分享
    private void clearShareUrl() {
        // Asks the share service to clear the device's share link. onResponse shows a success
        // toast when the reply's state is 0.
        WebRequest request = new WebRequest(activity, "http://share.tracker.example:8083/ajax/openapi.asmx", requestClearShare, true, "ClearShareURL");
        HashMap<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("DeviceID", deviceId);
        parameters.put("TypeID", 0);
        parameters.put("Key", "YOUR_SHARE_API_KEY");
        request.setResponseListener(this);
        request.execute(parameters);
    }

    /**
     * A locale containing "zh", or a device already flagged as looked up, gets the address from
     * the server's GetAddress call. Otherwise the map's reverse geocoder is used once, and the
     * current Product is flagged.
     */
    private void fetchAddress() {
        String language = Locale.getDefault().toString();
        //国内地址
        if (language.contains("zh") || device.isAddressLookedUp()) {

            WebRequest request = new WebRequest(activity, requestAddress, false, "GetAddress");
            HashMap<String, Object> parameters = new HashMap<String, Object>();
            parameters.put("loginName", PrefsHelper.getInstance().getString("LoginName"));
            parameters.put("password", PrefsHelper.getInstance().getString("LoginPwd"));
            parameters.put("loginType", PrefsHelper.getInstance().getInt("LoginMode"));
            parameters.put("deviceId", device.getDeviceId());
            parameters.put("lat", String.valueOf(device.getLatitude()));
            parameters.put("lng", String.valueOf(device.getLongitude()));
            parameters.put("mapType", PrefsHelper.getInstance().getString("MapType"));
            parameters.put("language", Locale.getDefault().toString());

            request.setResponseListener(this);
            request.execute(parameters);
        } else {
            // The geocoder callback trims and stores the address. It posts the screen update
            // through addressHandler only when the reply still belongs to this screen's device.
            map.reverseGeocode(device.getLatitude(), device.getLongitude(), Locale.getDefault().toString(), new YWMap.AddressCallback() {
                @Override
                public void onAddressResult(String address) {
                    device.setAddress(address.trim());
                    if (device.getDeviceId() == deviceId) {
                        Message message = new Message();
                        message.obj = address;
                        addressHandler.sendMessage(message);
                    }
                }
            });
            // The flag is set right after the call is made, not when the callback arrives.
            device.setAddressLookedUp(true);
        }
    }

    /**
     * Created with the no-argument constructor while the activity is built, so its messages are
     * handled on that thread's looper. It stores the address, appends it to infoText, and
     * reselects the marker when the window should stay open.
     */
    private Handler addressHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            try {
                super.handleMessage(message);
                if (!TextUtils.isEmpty(String.valueOf(message.obj))) {
                    address = String.valueOf(message.obj);
                    device.setAddress(address);
                    infoView.setText(infoText + getResources().getString(R.string.address) + getResources().getString(R.string.space) + address);
                } else {
                    infoView.setText(infoText + getResources().getString(R.string.address) + getResources().getString(R.string.space) + getResources().getString(R.string.notGot));
                }
                if (infoWindowOpen) {
                    map.selectMarker(deviceId);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Requests the latest position for deviceId with the stored credentials, login mode, map type
     * and locale. The reply comes back to onResponse as requestDeviceInfo.
     */
    private void fetchLocation() {
        if (!resumed) {
            return;
        }
        WebRequest request = new WebRequest(activity, requestDeviceInfo, false, "GetLocation");
        HashMap<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("loginName", PrefsHelper.getInstance().getString("LoginName"));
        parameters.put("password", PrefsHelper.getInstance().getString("LoginPwd"));
        parameters.put("deviceId", deviceId);
        parameters.put("loginType", PrefsHelper.getInstance().getInt("LoginMode"));
        parameters.put("mapType", PrefsHelper.getInstance().getString("MapType"));
        parameters.put("language", Locale.getDefault().toString());

        request.setResponseListener(this);
        request.execute(parameters);
    }

    /**
     * Opens an external map app at the OLat/OLng coordinates from the last reply. It shows a toast
     * when no app handles geo URIs and does nothing before the first reply.
     */
    private void openMapApp() {
        if (device == null) {
            return;
        }
        try {
            Uri uri = Uri.parse("geo:" + device.getOLatitude() + "," + device.getOLongitude());
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            ToastUtil.showResText(R.string.error_map_app_not_found).show();
        }
    }

    /**
     * Position at which the address was last requested. onResponse compares each new fix with it
     * to avoid repeated address lookups.
     */
    YWLatLng lastLatLng = new YWLatLng();

    /**
     * Stopping the countdown here, together with resumed = false, ends polling while the screen is
     * hidden.
     */
    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        refreshTimer.cancel();
    }

    /**
     * Calling onFinish directly polls at once and restarts the 15 s countdown, so the data is
     * fresh on every return to the screen.
     */
    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        refreshTimer.onFinish();
        applyMapTheme();

        updateUnreadBadge();
    }

    /**
     * Clears any previous link, then asks the share service for a new one with the given term. The
     * reply opens the share chooser in onResponse.
     */
    private void saveShareUrl(int term) {
        shareUrl = "";
        WebRequest request = new WebRequest(activity, "http://share.tracker.example:8083/ajax/openapi.asmx", requestShareLink, true, "SaveShareURL");
        HashMap<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("DeviceID", deviceId);
        parameters.put("TypeID", 0);
        parameters.put("StartTime", "");
        parameters.put("EndTime", "");
        parameters.put("Term", term);
        parameters.put("Key", "YOUR_SHARE_API_KEY");

        request.setResponseListener(this);
        request.execute(parameters);
    }

    /**
     * Dispatches on the request code. For every branch except login the reply is JSON, and a
     * JSONException abandons the rest of that branch.
     */
    @Override
    public void onResponse(String methodName, int requestCode, String result) {
        if (requestCode == requestLogin) {
            // The login reply must be an integer string. 0 means the session is no longer valid.
            if (Integer.parseInt(result) == 0) {
                // Clears all remembered credentials and server settings, so the next start cannot
                // log in automatically.
                PrefsHelper.getInstance().putBoolean("LoginAuto", false);
                PrefsHelper.getInstance().putBoolean("IMEIRemPwd", false);
                PrefsHelper.getInstance().putBoolean("CarPlateRemPwd", false);
                PrefsHelper.getInstance().putBoolean("UserRemPwd", false);
                PrefsHelper.getInstance().putString("LoginUser", "");
                PrefsHelper.getInstance().putString("LoginUserPwd", "");
                PrefsHelper.getInstance().putString("LoginIMEI", "");
                PrefsHelper.getInstance().putString("LoginIMEIPwd", "");
                PrefsHelper.getInstance().putString("LoginCarPlate", "");
                PrefsHelper.getInstance().putString("LoginCarPlatePwd", "");
                PrefsHelper.getInstance().putString("Server", "");
                PrefsHelper.getInstance().putString("ServerPath", "");

                // In LoginMode 2 the stored device selection for the current user is also cleared.
                if (PrefsHelper.getInstance().getInt("LoginMode") == 2) {
                    PrefsHelper.getInstance().putStringById("SelectDevices", PrefsHelper.getInstance().getInt("SelectUserID"), "");
                }

                // Every tracked activity is finished before Loading starts, which is why the new
                // intent needs FLAG_ACTIVITY_NEW_TASK.
                App.getInstance().finishAllActivities();
                App.clearUserList();

                // 关闭推送
                if (!PrefsHelper.getInstance().isXgEnabled()) {
                    stopService(new Intent(activity, MService.class));
                }

                Intent intent = new Intent(activity, Loading.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        } else {

            try {
                JSONObject jsonObject = new JSONObject(result);

                if (requestCode == requestDeviceInfo) {
                    // Only Code 1 is handled. Any other code leaves the previous device, map and
                    // panel as they were.
                    if (jsonObject.getInt("Code") == 1) {
                        device = new Product();
                        // Each getX call throws JSONException when its key is missing, which skips
                        // the saving and drawing below.
                        device.setDeviceId(jsonObject.getInt("DeviceID"));
                        device.setDeviceName(jsonObject.getString("DeviceName"));
                        device.setDeviceUtcDate(jsonObject.getString("DeviceUtcDate"));

                        device.setLatitude(jsonObject.getDouble("Latitude"));
                        device.setLongitude(jsonObject.getDouble("Longitude"));
                        device.setOLatitude(jsonObject.getDouble("OLat"));
                        device.setOLongitude(jsonObject.getDouble("OLng"));
                        device.setCourse(jsonObject.getString("Course"));
                        device.setSpeed(jsonObject.getString("Speed"));
                        device.setCarNowStatus(jsonObject.getString("CarNowStatus"));
                        device.setStatus(jsonObject.getString("Status"));
                        device.setCarStopTime(jsonObject.getString("CarStopTime"));

                        LocationDao dao = new LocationDao();
                        dao.saveLocation(device);

                        // A new position, or an unchanged one with no address yet, triggers
                        // fetchAddress and records the position. For example, a second fix at the
                        // same point with an address already known just copies that address onto
                        // the new Product.
                        if (lastLatLng.latitude != device.getLatitude() || lastLatLng.longitude != device.getLongitude()) {
                            lastLatLng.latitude = device.getLatitude();
                            lastLatLng.longitude = device.getLongitude();
                            fetchAddress();
                        } else {
                            if (TextUtils.isEmpty(address)) {
                                fetchAddress();
                                lastLatLng.latitude = device.getLatitude();
                                lastLatLng.longitude = device.getLongitude();
                            } else {
                                device.setAddress(address);
                            }
                        }
                        // Clearing overlays also removes the pin and distance line. The track,
                        // device marker and pin are therefore all redrawn afterwards, in that
                        // order.
                        addTrackPoint(device);
                        map.clearOverlays();
                        drawTrack();
                        // The marker is named with the numeric DeviceID so the marker listeners
                        // recognise it as the device.
                        map.addMarkerIcon(device.getLatitude(), device.getLongitude(), getDirectionIcon(device.getCarNowStatus(), device.getCourse()), String.valueOf(jsonObject.getInt("DeviceID")), false);
                        if (hasPinPoint) {
                            map.addLocationMarker(pinLat, pinLng, R.drawable.handbrake, getResources().getString(R.string.markertHomePoint), false);
                            if (device != null) {
                                if (distanceShown) {
                                    double latitude = device.getLatitude();
                                    double longitude = device.getLongitude();
                                    map.drawLineBetween(new YWLatLng(pinLat, pinLng), new YWLatLng(latitude, longitude));
                                    double distance = map.calculateDistance(new YWLatLng(pinLat, pinLng), new YWLatLng(latitude, longitude));
                                    distanceView.setVisibility(View.VISIBLE);
                                    if (distance > 1000) {
                                        BigDecimal bigDecimal = new BigDecimal(String.valueOf(distance / 1000));
                                        String formattedDistance = bigDecimal.setScale(0, BigDecimal.ROUND_HALF_UP) + "km";
                                        distanceView.setText(getResources().getString(R.string.distance) + getResources().getString(R.string.space) + formattedDistance);
                                    } else {
                                        String formattedDistance = (int) distance + "m";
                                        distanceView.setText(getResources().getString(R.string.distance) + getResources().getString(R.string.space) + formattedDistance);
                                    }
                                } else {
                                    distanceView.setVisibility(View.INVISIBLE);
                                }
                            }
                        }

                        // The first fix always centers the camera, with true as the third
                        // argument, and turns centerOnFirstFix off. Later fixes move the camera
                        // only while locked to the device.
                        if (centerOnFirstFix || isLockedToDevice) {
                            map.moveCamera(device.getLatitude(), device.getLongitude(), centerOnFirstFix);
                            centerOnFirstFix = false;
                        }

                        // Reselecting the redrawn marker brings the info window back after the
                        // overlays were cleared.
                        if (infoWindowOpen) {
                            map.selectMarker(deviceId);
                        }
                    }
                } else if (requestCode == requestAddress) {
                    // Shows the returned address, or the not-found text when the code is not 1 or
                    // the address is empty. refreshInfoText then rebuilds the panel, so the window
                    // ends up showing the address stored in the field.
                    if (jsonObject.getInt("Code") == 1) {
                        if (!TextUtils.isEmpty(jsonObject.getString("Address"))) {
                            address = jsonObject.getString("Address");
                            device.setAddress(address);
                            infoView.setText(infoText + getResources().getString(R.string.address) + getResources().getString(R.string.space) + device.getAddress());
                        } else {
                            infoView.setText(infoText + getResources().getString(R.string.address) + getResources().getString(R.string.space) + getResources().getString(R.string.notGot));
                        }
                    } else {
                        infoView.setText(infoText + getResources().getString(R.string.address) + getResources().getString(R.string.space) + getResources().getString(R.string.notGot));
                    }
                    refreshInfoText();
                    if (infoWindowOpen) {
                        map.selectMarker(deviceId);
                    }
                } else if (requestCode == requestCommand) {
                    // Code 1 means the command was accepted. Code 13 reports a bad number format,
                    // and every other code a general format error.
                    int code = jsonObject.getInt("Code");
                    if (code == 1) {
                        ToastUtil.showResText(R.string.msgCommandSuccess).show();
                    } else if (code == 13) {
                        ToastUtil.showResText(R.string.error_wrong_number_format).show();
                    } else {
                        ToastUtil.showResText(R.string.error_wrong_format).show();
                    }
                } else if (requestCode == requestShareLink) {
                    // State 0 carries the link. The share text replaces "$$" in SharePlateNumber
                    // with the local device name and appends the URL.
                    if (jsonObject.getInt("state") == 0) {
                        shareUrl = jsonObject.getString("url");
                        String plateNumber = deviceConfig.getDeviceName();
                        String shareText = getString(R.string.SharePlateNumber).replace("$$", plateNumber);
                        Intent shareIntent = new Intent();
                        shareIntent.setAction(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText + shareUrl);
                        startActivity(Intent.createChooser(shareIntent, getString(R.string.ShareTo)));
                    }
                } else if (requestCode == requestClearShare) {
                    // Only a state of 0 gives feedback; other states are silent.
                    if (jsonObject.getInt("state") == 0) {
                        ToastUtil.showResText(R.string.msgShareURLClearSuccess).show();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // When locked to the device, a tap unlocks, restores the three icons and re-enables
            // scrolling. Otherwise it centers once on the device, zooming as well when the zoom
            // level is below 12, unless the pin lock is on.
            case R.id.rightButton:
                if (device != null) {
                    if (isLockedToDevice) {
                        ((ImageButton) findViewById(R.id.midButton)).setImageResource(R.drawable.ic_locked_yellow);
                        ((ImageButton) findViewById(R.id.rightButton)).setImageResource(R.drawable.ic_locked_purple);
                        ((ImageButton) findViewById(R.id.leftButton)).setImageResource(R.drawable.ic_locked_red);
                        isLockedToDevice = false;
                        map.setScrollEnabled(true);
                    } else {
                        if (!isLockedToPoint) {
                            map.moveCamera(device.getLatitude(), device.getLongitude(), map.getZoomLevel() < 12);
                        }
                    }
                }
                break;
            case R.id.midButton:
                // Works only while neither lock is on. It toggles the distance line and label,
                // then fits the camera to the device, when known, and the pin.
                if (!isLockedToPoint && !isLockedToDevice) {
                    if (distanceShown) {
                        distanceShown = false;
                        map.clearDistanceLine();
                        distanceView.setVisibility(View.INVISIBLE);
                    } else {
                        if (device != null) {
                            distanceShown = true;
                            double latitude = device.getLatitude();
                            double longitude = device.getLongitude();
                            map.drawLineBetween(new YWLatLng(pinLat, pinLng), new YWLatLng(latitude, longitude));
                            double distance = map.calculateDistance(new YWLatLng(pinLat, pinLng), new YWLatLng(latitude, longitude));

                            distanceView.setVisibility(View.VISIBLE);
                            if (distance > 1000) {
                                BigDecimal bigDecimal = new BigDecimal(String.valueOf(distance / 1000));
                                String formattedDistance = bigDecimal.setScale(0, BigDecimal.ROUND_HALF_UP) + "km";
                                distanceView.setText(getResources().getString(R.string.distance) + getResources().getString(R.string.space) + formattedDistance);
                            } else {
                                String formattedDistance = (int) distance + "m";
                                distanceView.setText(getResources().getString(R.string.distance) + getResources().getString(R.string.space) + formattedDistance);
                            }
                        }
                    }
                    List<YWLatLng> latLngs = new ArrayList<YWLatLng>();
                    if (device != null) {
                        latLngs.add(new YWLatLng(device.getLatitude(), device.getLongitude()));
                    }
                    latLngs.add(new YWLatLng(pinLat, pinLng));
                    map.zoomToFit(latLngs);
                }
                break;
            case R.id.leftButton:
                // Mirrors the right button for the pin. It needs a received pin position, unlocks
                // when locked, and otherwise centers once unless the device lock is on.
                if (hasPinPoint) {
                    if (isLockedToPoint) {
                        ((ImageButton) findViewById(R.id.midButton)).setImageResource(R.drawable.ic_locked_yellow);
                        ((ImageButton) findViewById(R.id.rightButton)).setImageResource(R.drawable.ic_locked_purple);
                        ((ImageButton) findViewById(R.id.leftButton)).setImageResource(R.drawable.ic_locked_red);
                        isLockedToPoint = false;
                        map.setScrollEnabled(true);
                    } else {
                        if (!isLockedToDevice) {
                            map.moveCamera(pinLat, pinLng, map.getZoomLevel() < 12);
                        }
                    }
                }
                break;
            case R.id.zoomInButton:
                map.zoomIn();
                break;
            case R.id.zoomOutButton:
                map.zoomOut();
                break;
            case R.id.openMapButton:
                openMapApp();
                break;
            // Both the refresh button and the countdown label force an immediate poll and restart
            // the countdown.
            case R.id.refreshInfoButton:
                refreshTimer.onFinish();
                break;
            case R.id.countdownView:
                refreshTimer.onFinish();
                break;
            case R.id.settingButton:
                // In LoginMode 2 the settings button acts as a back button.
                if (PrefsHelper.getInstance().getInt("LoginMode") == 2) {
                    finish();
                } else {
                    Intent intent = new Intent(activity, Setting.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
                }
                break;
            case R.id.msgButton:
                // The unread count for this device is reset before the message center opens, so
                // the badge is already zero on return.
                PrefsHelper.getInstance().putIntForLoginMode("UnReadMsg", deviceId, 0);
                Intent intent = new Intent(activity, MsgCenter.class);
                intent.putExtra("DeviceID", deviceId);
                startActivity(intent);
                overridePendingTransition(R.anim.msg_open_enter, R.anim.msg_open_exit);
                break;
            case R.id.streetViewButton:
                if (device != null) {
                    Intent panoIntent = new Intent(activity, PanoViewNew.class);
                    panoIntent.putExtra("DeviceID", deviceId);
                    panoIntent.putExtra("lat", device.getLatitude());
                    panoIntent.putExtra("lng", device.getLongitude());
                    startActivity(panoIntent);
                }
                break;
            case R.id.distanceButton:
                // Sends the "CR" command with an empty parameter. The result comes back as
                // requestCommand.
                sendCommand("CR", "", 0);
                break;
            case R.id.fenceButton:
                intent = new Intent(activity, Fence.class);
                intent.putExtra("DeviceID", deviceId);
                startActivity(intent);
                break;
            case R.id.historyButton:
                intent = new Intent(activity, HistoryTrack.class);
                intent.putExtra("DeviceID", deviceId);
                startActivity(intent);
                break;
            case R.id.moreButton:
                intent = new Intent(activity, More.class);
                intent.putExtra("DeviceID", deviceId);
                startActivity(intent);
                break;
            case R.id.shareButton:
                showShareDialog();
                break;
            case R.id.shareButton2:
                showShareDialog();
                break;
            case R.id.layerCheckBox:
                // The traffic layer follows the checkbox state after the click.
                map.setTrafficVisible(layerCheckBox.isChecked());
                break;
        }
    }

    /**
     * Posts a command with the stored credentials and login mode. commandType and commandParam
     * carry the command, and messageId is not sent.
     */
    private void sendCommand(String command, String commandParam, int messageId) {
        WebRequest request = new WebRequest(activity, requestCommand, true, "SendCommand");
        HashMap<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("loginName", PrefsHelper.getInstance().getString("LoginName"));
        parameters.put("password", PrefsHelper.getInstance().getString("LoginPwd"));
        parameters.put("loginType", PrefsHelper.getInstance().getInt("LoginMode"));
        parameters.put("deviceId", deviceId);
        parameters.put("commandType", command);
        parameters.put("commandParam", commandParam);

        request.setResponseListener(this);
        request.execute(parameters);
    }

    /**
     * Builds the share-duration dialog. The two radio groups act as one choice, "all" is hidden,
     * and OK turns the selected button into a term for saveShareUrl.
     */
    private void showShareDialog() {
        if (shareDurationDialog != null) {
            shareDurationDialog.cancel();
        }
        View view = getLayoutInflater().inflate(R.layout.dialog_share_duration, null);
        shareDurationDialog = new Dialog(this, R.style.dialogCustomized);
        shareDurationDialog.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // These attributes are applied by onWindowAttributesChanged just before show, so the
        // dialog spans the full width.
        WindowManager.LayoutParams lp = shareDurationDialog.getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        final RadioGroup group1 = (RadioGroup) view.findViewById(R.id.group1);
        final RadioGroup group2 = (RadioGroup) view.findViewById(R.id.group2);
        view.findViewById(R.id.radioAll).setVisibility(View.GONE);
        RadioLinker checker = new RadioLinker(group1, group2);
        group1.setOnCheckedChangeListener(checker);
        group2.setOnCheckedChangeListener(checker);

        Button cancelButton = (Button) view.findViewById(R.id.cancelButton);
        Button okButton = (Button) view.findViewById(R.id.okButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareDurationDialog.cancel();
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // -1 means nothing is selected. OK then returns without closing the dialog or
                // sending anything.
                int term = -1;
                switch (group1.getCheckedRadioButtonId()) {
                    case R.id.radio1:
                        term = 1;
                        break;
                    case R.id.radio2:
                        term = 2;
                        break;
                    case R.id.radio3:
                        term = 3;
                        break;
                    case R.id.radio5:
                        term = 5;
                        break;
                    case R.id.radio10:
                        term = 10;
                        break;
                }
                // Group2 is read last and wins if both had a selection, although the linker keeps
                // only one checked.
                switch (group2.getCheckedRadioButtonId()) {
                    case R.id.radio24:
                        term = 24;
                        break;
                    case R.id.radio48:
                        term = 48;
                        break;
                    case R.id.radio72:
                        term = 72;
                        break;
                    case R.id.radioAll:
                        term = 0;
                        break;
                }
                if (term == -1) {
                    return;
                }
                saveShareUrl(term);
                shareDurationDialog.cancel();
            }
        });

        TextView cancelLink = (TextView) view.findViewById(R.id.cancelLink);
        // The confirmation dialog is shown and the share dialog closed at once. The link is
        // cleared only when the user confirms.
        cancelLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final BottomMessageDialog dialog = new BottomMessageDialog(activity, R.string.confirmCancelShareTip);
                dialog.show();
                dialog.confirmButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        clearShareUrl();
                        dialog.cancel();
                    }
                });
                shareDurationDialog.cancel();
            }
        });
        shareDurationDialog.onWindowAttributesChanged(lp);
        shareDurationDialog.setCanceledOnTouchOutside(true);
        shareDurationDialog.show();
    }

    /**
     * A long press turns on the matching lock, greys the other buttons, centers the camera and
     * disables scrolling. Returning true consumes the press, so onClick does not also fire and
     * unlock.
     */
    @Override
    public boolean onLongClick(View view) {
        switch (view.getId()) {
            case R.id.rightButton:
                if (device != null) {
                    isLockedToDevice = true;
                    ((ImageButton) findViewById(R.id.leftButton)).setImageResource(R.drawable.ic_locked_red_gray);
                    ((ImageButton) findViewById(R.id.rightButton)).setImageResource(R.drawable.ic_lock);
                    ((ImageButton) findViewById(R.id.midButton)).setImageResource(R.drawable.ic_locked_yellow_gray);
                    map.moveCamera(device.getLatitude(), device.getLongitude(), map.getZoomLevel() < 12);
                    map.setScrollEnabled(false);
                }
                break;
            case R.id.leftButton:
                if (hasPinPoint) {
                    isLockedToPoint = true;
                    ((ImageButton) findViewById(R.id.leftButton)).setImageResource(R.drawable.ic_lock);
                    ((ImageButton) findViewById(R.id.rightButton)).setImageResource(R.drawable.ic_locked_purple_gray);
                    ((ImageButton) findViewById(R.id.midButton)).setImageResource(R.drawable.ic_locked_yellow_gray);
                    map.moveCamera(pinLat, pinLng, map.getZoomLevel() < 12);
                    map.setScrollEnabled(false);
                }
                break;
        }
        return true;
    }

    /**
     * Links two radio groups so that checking one clears the other. clearCheck fires the other
     * group's listener; isOnChange makes that nested call do nothing instead of clearing back.
     */
    class RadioLinker implements RadioGroup.OnCheckedChangeListener {

        RadioGroup group1;
        RadioGroup group2;
        boolean isOnChange;

        public RadioLinker(RadioGroup r1, RadioGroup r2) {
            group1 = r1;
            group2 = r2;
        }

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            if (!isOnChange) {
                isOnChange = true;
                if (group == group1) {
                    group2.clearCheck();
                } else {
                    group1.clearCheck();
                }
                isOnChange = false;
            }
        }

    }

    /**
     * Self-restarting countdown. onFinish polls and then starts the timer again, so polling
     * repeats every 15 s until onPause cancels it.
     */
    class RefreshTimer extends CountDownTimer {

        public RefreshTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // fetchLocation does nothing while not resumed, so a finish that fires late cannot
            // poll a hidden screen.
            fetchLocation();
            refreshTimer.start();
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Shows whole seconds left with two digits; for example, 9400 ms becomes "09".
            DecimalFormat decimalFormat = new DecimalFormat("00");
            countdownView.setText(decimalFormat.format(millisUntilFinished / 1000));
        }
    }

    /**
     * 权限获取回调
     *
     * @param requestCode  请求code
     * @param permissions  权限
     * @param grantResults 结果
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (grantResults.length == 1) {
            int result = grantResults[0];
        }
    }
}
