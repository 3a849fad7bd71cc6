/*
 * Lets the user look up a place by text and hands the found coordinates back to the screen that
 * opened it. Every edit of the search box asks AddressSearcher for suggestions and shows them in
 * the list. Pressing Search or tapping a suggestion runs AddressSearcher.search. Its callback puts
 * the resulting YWLatLng list under "YWLatLngList", sets RESULT_OK and finishes. Leaving through
 * the back button or key finishes without setting a result.
 */
package com.yw.yuntrack;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import app.utils.WebRequest;

import com.yw.maputils.AddressSearcher;
import com.yw.model.YWLatLng;
import com.yw.views.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchAddress extends BaseActivity implements View.OnClickListener, WebRequest.ResponseListener {

	private Activity activity;

	/**
	 * Request id that onResponse matches against; the constructor fixes it at 0.
	 */
	private final int initialCode;
	private EditText searchBox;
	private ListView listView;
	private AddressSearcher addressSearcher;
	private ArrayAdapter<String> adapter;


	public SearchAddress() {
		initialCode = 0;
	}

	@Override
	public void onResponse(String requestName, int requestId, String jsonString) {
		// Only a response tagged with initialCode is read; when its Code is anything but 1, the
		// server's Message text is toasted, and malformed JSON is only logged.
		try {
			JSONObject json = new JSONObject(jsonString);
			if (requestId == initialCode) {
				// 获取结果
				int result = json.getInt("Code");
				if (result != 1) {
					String message = json.getString("Message");
					ToastUtil.showText(message).show();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.AA_Button_Back:
			finish();
			break;
		case R.id.AA_Button_Search:
			String keyword = searchBox.getText().toString().trim();
			// A blank or whitespace-only keyword is ignored, so no search runs and the screen
			// stays open.
			if (!TextUtils.isEmpty(keyword)) {
				addressSearcher.search(keyword, new AddressSearcher.AddressResultListener() {
					@Override
					public void onResult(ArrayList<YWLatLng> ywLatLngs) {
						Intent data = new Intent();
						data.putParcelableArrayListExtra("YWLatLngList", ywLatLngs);
						setResult(RESULT_OK, data);
						finish();
					}
				});
			}
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_searchaddress);
		App.getInstance().addActivity(this);
		activity = this;

		findViewById(R.id.AA_Button_Back).setOnClickListener(this);
		findViewById(R.id.AA_Button_Search).setOnClickListener(this);

		searchBox = (EditText) findViewById(R.id.AA_EditText_Box);
		listView = (ListView) findViewById(R.id.AA_ListView);

		addressSearcher = new AddressSearcher(activity);

		searchBox.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Runs after every edit, including when the box has just been cleared, so the
				// keyword handed to suggest may be empty.
				String keyword = searchBox.getText().toString().trim();
				addressSearcher.suggest(keyword, new AddressSearcher.SuggestionListener() {
					@Override
					public void onSuggestions(List<String> keywords) {
						// A null list leaves the previous suggestions on screen. Otherwise a new
						// adapter replaces the old one, and that field is what the item-click
						// handler reads from.
						if (keywords != null) {
							adapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.tip_item, R.id.TI_TextView, keywords);
							listView.setAdapter(adapter);
							adapter.notifyDataSetChanged();
							listView.setVisibility(View.VISIBLE);
						}
					}
				});
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Reads from the adapter currently set on the list, so the tapped position maps to
				// the latest suggestion set.
				String keyword = adapter.getItem(position);
				addressSearcher.search(keyword, new AddressSearcher.AddressResultListener() {
					@Override
					public void onResult(ArrayList<YWLatLng> ywLatLngs) {
						Intent data = new Intent();
						data.putParcelableArrayListExtra("YWLatLngList", ywLatLngs);
						setResult(RESULT_OK, data);
						finish();
					}
				});
			}
		});
		applyTheme();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the back key's down event is handled here, closing without a result; every other
		// key or action goes to the default handling.
		if (keyCode != KeyEvent.KEYCODE_BACK || event.getAction() != KeyEvent.ACTION_DOWN) {
			return super.onKeyDown(keyCode, event);
		}
		finish();
		return true;
	}

	private void applyTheme() {
		findViewById(R.id.AA_LinearLayout_Top).setBackgroundResource(App.getInstance().getStyleConfig().getLevelTextRes());
	}
}
