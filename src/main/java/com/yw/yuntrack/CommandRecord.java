/*
 * Shows the commands sent to one device as a pull-to-refresh list, fetched page by page through
 * the GetSendCommands service. loadCommands picks the reply mode from its id argument. An id of 0
 * asks for an older page, and that reply is appended. A nonzero id asks for entries newer than
 * maxCommandId, and that reply is prepended. onResponse merges each reply into records, keeps
 * maxCommandId and pageIndex current, switches load-more on or off and ends in refreshList so the
 * list's indicators stop. RecordAdapter draws straight from records, so each change to it is
 * followed by notifyDataSetChanged.
 */
package com.yw.yuntrack;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.utils.FormatUtil;
import app.utils.PrefsHelper;
import app.utils.WebRequest;

import com.yw.model.Article;
import com.yw.views.LJListView;
import com.yw.views.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommandRecord extends BaseActivity implements View.OnClickListener, WebRequest.ResponseListener {
	private Activity activity;
	private LJListView listView;
	private RecordAdapter adapter;
	/**
	 * Newest first: pull-down results are inserted at index 0 and load-more pages are appended,
	 * which the id checks in onResponse rely on.
	 */
	private List<Article> records = new ArrayList<Article>();

	private int deviceId;
	/**
	 * Number of load-more pages merged so far; requests ask for pageIndex + 1, and the refresh
	 * button resets it to 0.
	 */
	private int pageIndex = 0;  //翻页控制
	/**
	 * Taken from records.get(0) after each merge and sent by a pull-down; it stays 0 until the
	 * first reply, so a pull-down before then goes out as a load-more of page 1.
	 */
	private int maxCommandId;   //已加载的最大指令ID
	/**
	 * Number of entries added by the latest pull-down reply; refreshList shows it and it is reset
	 * to 0 right after, so other replies show 0.
	 */
	int recordCount = 0;

	//region handle
	/**
	 * 数据处理
	 */
	private final int modeRefresh = 0; //下拉刷新
	private final int modeLoadMore = 1;  //加载更多
	//endregion

	/**
	 * 加载指令记录
	 */
	private void loadCommands(int commandId, int pageNo) {
		WebRequest wr;
		// The reply mode is chosen here, not by the caller: only a nonzero id yields modeRefresh,
		// so the first load and the refresh button, which both pass 0, take the append path.
		if (commandId == 0) {
			wr = new WebRequest(activity, modeLoadMore, true, "GetSendCommands");       //新建服务
		} else {
			wr = new WebRequest(activity, modeRefresh, true, "GetSendCommands");                //新建服务
		}
		HashMap<String, Object> values = new HashMap<String, Object>();
		values.put("loginName", PrefsHelper.getInstance().getString("LoginName"));
		values.put("password", PrefsHelper.getInstance().getString("LoginPwd"));
		values.put("deviceId", deviceId);
		values.put("loginType", PrefsHelper.getInstance().getInt("LoginMode")); //登录方式
		values.put("pageNo", pageNo);
		// The same 30 is used in onResponse to decide whether more pages may exist.
		values.put("pageSize", 30);
		values.put("maxCommandId", commandId);

		values.put("language", Locale.getDefault().toString()); //语言
		wr.setResponseListener(this);                     //响应监听
		wr.execute(values);
	}

	/**
	 * 根据主题改变布局风格
	 */
	private void applyTheme() {
		findViewById(R.id.toolbar).setBackgroundResource(App.getInstance().getStyleConfig().getLevelTextRes());
		findViewById(R.id.divider1).setBackgroundResource(App.getInstance().getStyleConfig().getLevelDrawableRes());
	}

	/**
	 * 刷新列表
	 */
	private void refreshList() {
		// Stops both the pull-down and the load-more indicators whatever the reply was, then shows
		// the stored refresh time.
		listView.setCount(String.valueOf(recordCount));
		listView.stopRefresh();
		listView.stopLoadMore();
		// Stores the current time only when none is stored yet, so the label always has a value;
		// replies that stamp the time in onResponse overwrite it.
		if (TextUtils.isEmpty(PrefsHelper.getInstance().getString("CommandRecordRefreshTime"))) {
			PrefsHelper.getInstance().putString("CommandRecordRefreshTime", FormatUtil.now());
		}
		listView.setRefreshTime(FormatUtil.formatRefreshTime(PrefsHelper.getInstance().getString("CommandRecordRefreshTime"), ""));
	}

	/**
	 * 服务响应返回
	 */
	@Override
	public void onResponse(String url, int what, String data) {
		try {
			JSONObject jo = new JSONObject(data);
			if (what == modeRefresh) {
				int code = jo.getInt("Code");
				if (code == 1) {
					PrefsHelper.getInstance().putString("CommandRecordRefreshTime", FormatUtil.now());
					JSONArray array = jo.getJSONArray("CmdQueueList");
					// Walks the array backwards and inserts each entry at index 0, which keeps the
					// server's order on top: a reply of [a, b, c] over an existing [x] gives [a,
					// b, c, x].
					for (int i = array.length() - 1; i >= 0; i--) {
						JSONObject jsonObject = array.getJSONObject(i);

						Article article = new Article();
						article.setCommandId(jsonObject.getInt("CommandID"));
						article.setCommandName(jsonObject.getString("CommandName"));
						article.setSendResult(jsonObject.getString("SendResult"));
						article.setSendTime(jsonObject.getString("SendTime"));
						article.setResultState(jsonObject.getString("ResultState"));
						article.setResponseTime(jsonObject.getString("ResponseTime"));

						records.add(0, article);
					}
					recordCount = array.length();

					// Checks the whole list size, not the page size: with 12 rows shown in total,
					// load-more stays off.
					if (records.size() < 30) {
						listView.setPullLoadEnable(false, "");    //没有更多了
					} else {
						listView.setPullLoadEnable(true, "");      //还有更多
					}
					// The first row holds the newest entry, so its id becomes the bound for the
					// next pull-down; the comparison keeps the bound from moving down.
					if (maxCommandId < records.get(0).getCommandId()) {
						maxCommandId = records.get(0).getCommandId();
					}

					adapter.notifyDataSetChanged();
				} else if (code == 2) {       //没有数据
					PrefsHelper.getInstance().putString("CommandRecordRefreshTime", FormatUtil.now());
				} else {
					ToastUtil.showResText(R.string.get_data_failed).show();  //显示失败
				}
				// The count is shown first and only then cleared.
				refreshList();
				recordCount = 0;
			} else if (what == modeLoadMore) {
				int code = jo.getInt("Code");
				if (code == 1) {
					JSONArray array = jo.getJSONArray("CmdQueueList");
					// Entries keep the server's order and are appended; for example, with 100 as
					// the last shown id, a page of 105, 101, 99 adds only 99.
					for (int i = 0; i < array.length(); i++) {
						JSONObject jsonObject = array.getJSONObject(i);
						// Pages shift down by what a pull-down added at the top, so ids already shown are skipped.
						if (records.size() > 0 && jsonObject.getInt("CommandID") >= records.get(records.size() - 1).getCommandId()) {
							continue;
						}

						Article article = new Article();
						article.setCommandId(jsonObject.getInt("CommandID"));
						article.setCommandName(jsonObject.getString("CommandName"));
						article.setSendResult(jsonObject.getString("SendResult"));
						article.setSendTime(jsonObject.getString("SendTime"));
						article.setResultState(jsonObject.getString("ResultState"));
						article.setResponseTime(jsonObject.getString("ResponseTime"));

						records.add(article);
					}

					// Here the page size decides: a page of 30 keeps load-more on even if some
					// entries were skipped, and fewer than 30 marks the end.
					if (array.length() < 30) {
						listView.setPullLoadEnable(false, "");    //没有更多了
					} else {
						listView.setPullLoadEnable(true, "");      //还有更多
					}
					if (maxCommandId < records.get(0).getCommandId()) {
						maxCommandId = records.get(0).getCommandId();
					}
					// Advanced only on code 1, so a failed or empty page is requested again on the
					// next load-more.
					pageIndex++;
					adapter.notifyDataSetChanged();
				} else if (code != 2) {       //2表示没有数据
					ToastUtil.showResText(R.string.get_data_failed).show();  //显示失败
				}
				refreshList();
			}
		} catch (JSONException e) {
			// A malformed reply still reaches refreshList so the indicators stop; the rows already
			// shown stay.
			e.printStackTrace();
			refreshList();
		}
	}

	/**
	 * 点击事件侦听处理
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_back:
				finishWithAnimation(R.anim.push_right_in, R.anim.push_right_out);
				break;
			case R.id.btn_refresh:
				// Restarts paging from page 1 in load-more mode; maxCommandId keeps its old value.
				records.clear();
				adapter.notifyDataSetChanged();
				pageIndex = 0;
				loadCommands(0, pageIndex + 1);
				break;
		}
	}

	/**
	 * 创建方法
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.command_record_layout);
		App.getInstance().addActivity(this);
		activity = this;
		// -1 means no extra was passed, so the stored selected device is used instead.
		deviceId = getIntent().getIntExtra("DeviceID", -1);
		if (deviceId == -1) {
			deviceId = PrefsHelper.getInstance().getInt("SelectDeviceID");
		}
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_refresh).setOnClickListener(this);

		//获取数据
		loadCommands(0, pageIndex + 1);

		// listView and adapter are assigned only after the first request is sent, and onResponse
		// uses both, so that reply must arrive after onCreate returns.
		listView = (LJListView) findViewById(R.id.list);
		listView.setPullLoadEnable(false, "");
		listView.setPullRefreshEnable(true);
		listView.setIsAnimation(true);

		listView.setXListViewListener(new LJListView.OnListViewListener() {
			@Override
			public void onLoadMore() {
				loadCommands(0, pageIndex + 1);
			}

			@Override
			public void onRefresh() {
				loadCommands(maxCommandId, 1);
			}
		});
		adapter = new RecordAdapter(activity);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			}
		});

		//根据主题改变布局风格
		applyTheme();
	}

	/**
	 * 按返回键处理
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			finishWithAnimation(R.anim.push_right_in, R.anim.push_right_out);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 列表适配器
	 */
	private class RecordAdapter extends BaseAdapter {
		private Context context;

		public RecordAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return records.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, not the Article; callers read records directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Inflates only when no recycled row is offered, and keeps the looked-up TextViews in
			// the row's tag so reused rows skip findViewById.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.item_command_record, parent, false);

				holder.nameText = 	(TextView)convertView.findViewById(R.id.txt_name);
				holder.timeText =	(TextView)convertView.findViewById(R.id.txt_time);
				holder.resultText =	(TextView)convertView.findViewById(R.id.txt_result);
				holder.responseText=(TextView)convertView.findViewById(R.id.txt_response);
				holder.stateText =	(TextView)convertView.findViewById(R.id.txt_state);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// The fields do not follow the view ids: txt_time shows the send result, txt_result
			// the result state, txt_response the send time and txt_state the response time.
			holder.nameText.setText(records.get(position).getCommandName());
			holder.timeText.setText(records.get(position).getSendResult());
			holder.resultText.setText(records.get(position).getResultState());

			// A null or empty time is shown blank instead of being passed to
			// FormatUtil.formatTime.
			if (records.get(position).getSendTime() != null && records.get(position).getSendTime().length() > 0) {
				holder.responseText.setText(FormatUtil.formatTime(records.get(position).getSendTime()));
			} else {
				holder.responseText.setText("");
			}
			if (records.get(position).getResponseTime() != null && records.get(position).getResponseTime().length() > 0) {
				holder.stateText.setText(FormatUtil.formatTime(records.get(position).getResponseTime()));
			} else {
				holder.stateText.setText("");
			}
			return convertView;
		}
	}

	class ViewHolder {
		TextView nameText;
		TextView timeText;
		TextView resultText;
		TextView responseText;
		TextView stateText;
	}
}
