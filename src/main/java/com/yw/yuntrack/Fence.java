/*
 * Lists a device's geofences from the server and lets the user open, add or delete them.
 * loadFences sends GetGeofenceList, and onResponse parses the result into the shared fences list
 * that FenceAdapter draws each row from. Tapping a row or the right icon starts FenceEdit for a
 * result, and RESULT_OK clears the list and reloads it. A long press stores the row index in
 * selectedPosition and asks for confirmation. deleteFence then sends that fence's id, and a
 * successful reply removes the same index from the list.
 */
package com.yw.yuntrack;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.utils.PrefsHelper;
import app.utils.WebRequest;

import com.yw.model.GeoFence;
import com.yw.views.BottomMessageDialog;
import com.yw.views.ToastUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Fence extends BaseActivity implements View.OnClickListener,
		WebRequest.ResponseListener {

    private int deviceId;
    
	/**
	 * Set by a long press and read both when the delete request is built and when its reply
	 * removes the row; it must still point at the same fence at both moments.
	 */
	private int selectedPosition;
	private ListView listView;
	private FenceAdapter adapter;
	private Activity activity;
	BottomMessageDialog dialog;

	/**
	 * Backs the adapter directly; every change to it is followed by notifyDataSetChanged.
	 */
	private List<GeoFence> fences = new ArrayList<GeoFence>();

	/**
	 * requestList and requestEdit are both 0, but they are checked in different callbacks: list
	 * replies in onResponse and FenceEdit results in onActivityResult.
	 */
	private final int requestList = 0;
	private final int requestDelete = 1;
	private final int requestEdit = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.fence);
        App.getInstance().addActivity(this);

		activity = this;
		deviceId = getIntent().getIntExtra("DeviceID", -1);
		if (deviceId == -1) {
			deviceId = PrefsHelper.getInstance().getInt("SelectDeviceID");
		}
		
		findViewById(R.id.back_arrow).setOnClickListener(this);
		findViewById(R.id.right_icon).setOnClickListener(this);

		listView = (ListView) findViewById(R.id.fence_list);
		adapter = new FenceAdapter(activity);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView,
					int position, long itemId) {
				Intent intent = new Intent(activity, FenceEdit.class);
                intent.putExtra("DeviceID", deviceId);
				// putExtra takes the GeoFence object, so GeoFence must be Serializable or
				// Parcelable.
				intent.putExtra("FenceModel", fences
						.get(position));
				startActivityForResult(intent, requestEdit);
			}
		});

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				selectedPosition = position;
				showDeleteDialog();
				// Returning true consumes the long press, so the item click does not also open
				// FenceEdit.
				return true;
			}
		});
		loadFences();
		applyTheme();
	}

	private void loadFences() {
		WebRequest request = new WebRequest(activity, requestList, true,
				"GetGeofenceList");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("loginName",
				PrefsHelper.getInstance().getString("LoginName"));
		params.put("password", PrefsHelper.getInstance().getString("LoginPwd"));
        // With LoginMode 2 the current device id is sent; otherwise the string "0" is sent.
        if (PrefsHelper.getInstance().getInt("LoginMode") == 2) {
            params.put("deviceId",
            		deviceId);
        } else {
        	params.put("deviceId", "0");
        }
		params.put("loginType", PrefsHelper.getInstance().getInt("LoginMode"));
		params.put("mapType", PrefsHelper.getInstance().getString("MapType"));
		request.setResponseListener(this);
		request.execute(params);
	}

	private void showDeleteDialog() {
		if (dialog != null) {
			dialog.cancel();
		}
		dialog = new BottomMessageDialog(activity, R.string.delete_fence_msg);
		dialog.show();
		dialog.confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
				deleteFence();
			}
		});
	}

	private void deleteFence() {
		WebRequest request = new WebRequest(activity, requestDelete, true,
				"DelGeoFence");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("loginName",
				PrefsHelper.getInstance().getString("LoginName"));
		params.put("password", PrefsHelper.getInstance().getString("LoginPwd"));
		params.put("loginType", PrefsHelper.getInstance().getInt("LoginMode"));
		// Reads the fence at the index stored by the long press.
		params.put("geoFenceId",
				fences.get(selectedPosition).getGeofenceID());
		request.setResponseListener(this);
		request.execute(params);
	}

	private void applyTheme() {
		findViewById(R.id.title_bar).setBackgroundResource(App.getInstance().getStyleConfig().getLevelTextRes());
		findViewById(R.id.borderLine).setBackgroundResource(App.getInstance().getStyleConfig().getLevelDrawableRes());
	}


	@Override
	public void onResponse(String tag, int requestCode, String responseText) {
		try {
			JSONObject response = new JSONObject(responseText);
			if (requestCode == requestList) {
				int resultCode = response.getInt("Code");
				switch (resultCode) {
				case 1:
					JSONArray fenceArray = response.getJSONArray("GeoFenceList");
					// Parsed fences are appended, not replaced; onActivityResult clears the list
					// before reloading so that entries are not duplicated.
					for (int i = 0; i < fenceArray.length(); i++) {
						JSONObject object = fenceArray.getJSONObject(i);
						GeoFence fence = new GeoFence();
						fence.setGeofenceID(object.getInt("GeofenceID"));
						fence.setFenceName(object.getString("FenceName"));
						fence.setGeoFenceType(object.getString("GeoFenceType"));
						fence.setLatitude(object.getDouble("Latitude"));
						fence.setLongitude(object.getDouble("Longitude"));
						fence.setRadius(object.getInt("Radius"));
						fence.setEntry(object.getString("Entry"));
						fence.setExit(object.getString("Exit"));
						fence.setCreatedTime(object.getString("CreatedTime"));
						fences.add(fence);
					}
					adapter.notifyDataSetChanged();
					break;
				// Code 2 leaves the list unchanged without a message; any code other than 1 and 2
				// shows the no_geofence toast.
				case 2:
					break;
				default:
					ToastUtil.showResText(R.string.no_geofence).show();
					break;
				}
			} else if (requestCode == requestDelete) {
				int resultCode = response.getInt("Code");
				if (resultCode == 1) {
					// The same index is removed locally only after the server confirms the delete
					// with Code 1.
					fences.remove(selectedPosition);
					adapter.notifyDataSetChanged();
					ToastUtil.showResText(R.string.delete_fence_success).show();
				} else {
					ToastUtil.showResText(R.string.delete_fence_failur).show();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// If parsing fails partway, the fences already appended before the bad entry are still
			// shown.
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == requestEdit) {
			if (resultCode == RESULT_OK) {
				// Cleared and redrawn first because the list response adds to whatever is already
				// in fences.
				fences.clear();
				adapter.notifyDataSetChanged();
				loadFences();
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_arrow:
			finish();
			break;

		case R.id.right_icon:
			Intent intent = new Intent(activity, FenceEdit.class);
			intent.putExtra("DeviceID", deviceId);
			startActivityForResult(intent, requestEdit);
			overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_close_exit);
			break;

		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			finishWithAnimation(R.anim.activity_close_enter,
					R.anim.activity_close_exit);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private class FenceAdapter extends BaseAdapter {

		private Context context;

		public FenceAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return fences.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the row index rather than the GeoFence; callers read fences directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Row views are inflated only when no recycled view is offered; otherwise the
			// ViewHolder stored in the tag is reused.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(
						R.layout.fence_list_item, parent, false);
				holder.nameText = (TextView) convertView
						.findViewById(R.id.fenceName);
				holder.latitudeText = (TextView) convertView
						.findViewById(R.id.lat);
				holder.longitudeText = (TextView) convertView
						.findViewById(R.id.lng);
				holder.radiusText = (TextView) convertView
						.findViewById(R.id.radius);
				holder.typeIcon = (ImageView) convertView
						.findViewById(R.id.typeIcon);
				holder.entryIcon = (ImageView) convertView
						.findViewById(R.id.entryIcon);
				holder.exitIcon = (ImageView) convertView
						.findViewById(R.id.exitIcon);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.nameText.setText(fences.get(pos).getFenceName());

			// Coordinates are shown with exactly four decimals, for example 22.54321 as "22.5432"
			// and 114 as "114.0000".
			DecimalFormat df = new DecimalFormat("0.0000");
			holder.latitudeText.setText(df.format(fences.get(pos).getLatitude()));
			holder.longitudeText.setText(df.format(fences.get(pos).getLongitude()));
			holder.radiusText.setText(String.valueOf(fences.get(pos).getRadius()));

			// Entry and Exit are strings; only "1" shows the enabled icon, and any other value
			// shows the disabled one.
			if (fences.get(pos).getEntry().equals("1")) {
				holder.entryIcon.setImageResource(R.drawable.entry_enable);
			} else {
				holder.entryIcon.setImageResource(R.drawable.entry_disable);
			}

			if (fences.get(pos).getExit().equals("1")) {
				holder.exitIcon.setImageResource(R.drawable.exit_enable);
			} else {
				holder.exitIcon.setImageResource(R.drawable.exit_disable);
			}

			// A type of "1" shows the circle icon and "2" the rectangle icon; any other value
			// falls back to the polygon icon.
			if (fences.get(pos).getGeoFenceType().equals("1")) {
				holder.typeIcon.setImageResource(R.drawable.fence_circle);
			} else if (fences.get(pos).getGeoFenceType().equals("2")) {
				holder.typeIcon.setImageResource(R.drawable.fence_rectangle);
			} else {
				holder.typeIcon.setImageResource(R.drawable.fence_polygon);
			}
			return convertView;
		}

		/**
		 * Holds one row's views so that getView does not call findViewById again when a row is
		 * recycled.
		 */
		class ViewHolder {
			TextView nameText;
			TextView latitudeText;
			TextView longitudeText;
			ImageView typeIcon;
			ImageView entryIcon;
			ImageView exitIcon;
			TextView radiusText;
		}
	}
}
