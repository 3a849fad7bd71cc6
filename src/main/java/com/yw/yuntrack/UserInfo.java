/*
 * Shows and edits the signed-in user's profile. onCreate fills the views from the local UserDao
 * record for SelectUserID and sends a GetUserInfo request; onResponse handles its reply by
 * refreshing the model, the notification preferences, the local store and the views. Tapping a
 * field opens an InputDialog, and a changed non-empty value goes to updateUserInfo, which sends
 * the whole profile with that one field replaced; on success it updates the model, the view and
 * one database column. A head photo goes from the picker or the camera through the crop activity,
 * is PNG-compressed, hex-encoded and uploaded, and the reply swaps in the new image URL after
 * dropping cached copies of the old one.
 */
package com.yw.yuntrack;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.db.UserDao;
import app.utils.BitmapUtils;
import app.utils.FadeInImageListener;
import app.utils.PrefsHelper;
import app.utils.WebRequest;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.DiscCacheUtil;
import com.nostra13.universalimageloader.core.assist.MemoryCacheUtil;
import com.yw.model.UserProfile;
import com.yw.views.InputDialog;
import com.yw.views.ToastUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo extends BaseActivity implements View.OnClickListener, WebRequest.ResponseListener
{
	private Activity activity;
	/**
	 * Request types are given to WebRequest and come back as onResponse's type argument to tell
	 * replies apart; typeUpdateInfo replies go to a separate inline listener.
	 */
	private final int typeGetInfo = 0, typeUploadPhoto = 1, typeUpdateInfo = 2;
	
	//database
	private UserDao userStore;
	
	//user data
	private UserProfile userInfo;
	/**
	 * photoHex holds the hex text of the last cropped photo until an upload succeeds. photoName is
	 * a file name under external storage, read back for camera results and kept across recreation.
	 */
	private String photoHex, photoName;
	
	//view's logic
	private ImageView headImage;
	private TextView nameView, loginUserView, firstNameView, 
				 cellPhoneView, emailView, addressView;
	
	//functions about user photo
	public void cropImage(Uri uri) 
	{
		// Asks for a 1:1 crop at 128x128, returned inline as a Bitmap in the "data" extra; request
		// code 2 routes the result to handleCropResult.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 128);
		intent.putExtra("outputY", 128);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, 2);
	}
	private void uploadHeadPhoto() 
	{
		// Sends the stored credentials with the hex photo, and the reply reaches onResponse as
		// typeUploadPhoto.
		WebRequest webRequest = new WebRequest(activity, typeUploadPhoto, true, "UpdateUserHeadPhoto");
		HashMap<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("loginName", PrefsHelper.getInstance().getString("LoginName"));
		parameters.put("password", PrefsHelper.getInstance().getString("LoginPwd"));
		parameters.put("photo", photoHex);
		
		webRequest.setResponseListener(this);
		webRequest.execute(parameters);
	}
	public byte[] compressBitmap(Bitmap bitmap)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value 50 does not change the output.
		bitmap.compress(Bitmap.CompressFormat.PNG, 50, baos);
		return baos.toByteArray(); 
	}
	public static String toHexString(byte[] byteArray)
	{ 
	    StringBuilder hexString = new StringBuilder("");
	    // Returns null, not an empty string, for a null or empty array.
	    if (byteArray == null || byteArray.length <= 0)
	        return null;
	    for (int i = 0; i < byteArray.length; i++)
	    { 
	        // Masking turns a signed byte into 0..255; for example, byte -1 becomes 255 and prints
	        // as ff, not ffffffff.
	        int v = byteArray[i] & 0xFF;
	        String hex = Integer.toHexString(v);
	        // Pads single-digit values so each byte is two characters; for example, 10 gives "a",
	        // which becomes "0a". The result is always twice the array length.
	        if (hex.length() < 2)
	            hexString.append(0);
	        hexString.append(hex);
	    }
	    return hexString.toString();
	}
	private void handleCropResult(Intent data) 
	{
		 Bundle extras = data.getExtras();
		 // Without extras, nothing is shown or uploaded.
		 if (extras != null)
		 {  
			 Bitmap image = (Bitmap) extras.getParcelable("data");  
			 // The preview is set before the upload, so the new image shows even if the upload
			 // fails.
			 headImage.setImageBitmap(image);
			 byte[] photo = compressBitmap(image);
			 photoHex = toHexString(photo);
			 uploadHeadPhoto();
		 }
	}
	
	//functions about user information
	private void refreshViews(boolean needFetchUser)
	{
		// With false, the current userInfo is only redrawn; the GetUserInfo reply relies on this
		// after it has filled the model.
		if(needFetchUser)
			userInfo = userStore.getUser(PrefsHelper.getInstance().getInt("SelectUserID"));
		ImageLoader.getInstance().displayImage(userInfo.getHeadImg(), headImage, new FadeInImageListener());
		nameView.setText(userInfo.getUserName());
		// The login name comes from preferences, not from the profile.
		loginUserView.setText(PrefsHelper.getInstance().getString("LoginUser"));
		firstNameView.setText(userInfo.getFirstName());
		cellPhoneView.setText(userInfo.getCellPhone());
		emailView.setText(userInfo.getPrimaryEmail());
		addressView.setText(userInfo.getAddress());
	}
	private void loadUserInfo() 
	{
		// Credentials and login mode come from preferences, and the reply reaches onResponse as
		// typeGetInfo.
		WebRequest webRequest = new WebRequest(activity, typeGetInfo, false, "GetUserInfo");
		HashMap<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("loginName", PrefsHelper.getInstance().getString("LoginName"));
		parameters.put("password", PrefsHelper.getInstance().getString("LoginPwd"));
		parameters.put("loginType", PrefsHelper.getInstance().getInt("LoginMode"));
		
		webRequest.setResponseListener(this);
		webRequest.execute(parameters);
	}
	//tag is the string resource id of the edited field's title
	private void updateUserInfo(final int tag, final String value, String oldValue) 
	{
		// Sends nothing when the value is unchanged; for example, saving a name as the same text
		// makes no request.
		if(value.equals(oldValue))
			return;
		
		WebRequest webRequest = new WebRequest(activity, typeUpdateInfo, true, "UpdateUserInfo");
		HashMap<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("loginName", PrefsHelper.getInstance().getString("LoginName"));
		parameters.put("password", PrefsHelper.getInstance().getString("LoginPwd"));
		parameters.put("loginType", PrefsHelper.getInstance().getInt("LoginMode"));
		// The server gets every field each time: the edited one takes value and the rest come from
		// the current userInfo. The tag must equal one of these five ids, which are the same ones
		// used in onClick, or no field is replaced.
		if(tag == 2131427654)
			parameters.put("userName", value);
		else
			parameters.put("userName", userInfo.getUserName());
		if(tag == 2131427332)
			parameters.put("contact", value);
		else
			parameters.put("contact", userInfo.getFirstName());
		if(tag == 2131427361)
			parameters.put("cellPhone", value);
		else
			parameters.put("cellPhone", userInfo.getCellPhone());
		if(tag == 2131427487)
			parameters.put("primaryEmail", value);
		else
			parameters.put("primaryEmail", userInfo.getPrimaryEmail());
		if(tag == 2131427378)
			parameters.put("address1", value);
		else
			parameters.put("address1", userInfo.getAddress());
		
		webRequest.setResponseListener(new WebRequest.ResponseListener() 
		{
			// This listener only handles replies of type typeUpdateInfo. The WebRequest is built
			// with that same type.
			@Override
			public void onResponse(String url, int type, String response) 
			{
				try 
				{
					JSONObject result = new JSONObject(response);
					if (type == typeUpdateInfo)
					{
						// Code 1 means success; any other code shows the failure toast and leaves
						// the model, the views and the database unchanged.
						int code = result.getInt("Code");
						if (code == 1) 
						{
							// Only the column for the edited field goes into values, so the local
							// update touches just that column, keyed by userInfo.getUserId().
							ContentValues values = new ContentValues();
							if(tag == 2131427654)
							{
								values.put("UserName", value);
								userInfo.setUserName(value);
								nameView.setText(userInfo.getUserName());
							}
							if(tag == 2131427332)
							{
								values.put("FirstName", value);
								userInfo.setFirstName(value);
								firstNameView.setText(userInfo.getFirstName());
							}
							if(tag == 2131427361)
							{
								values.put("CellPhone", value);
								userInfo.setCellPhone(value);
								cellPhoneView.setText(userInfo.getCellPhone());
							}
							if(tag == 2131427487)
							{
								values.put("PrimaryEmail", value);
								userInfo.setPrimaryEmail(value);
								emailView.setText(userInfo.getPrimaryEmail());
							}
							if(tag == 2131427378)
							{
								values.put("Address", value);
								userInfo.setAddress(value);
								addressView.setText(userInfo.getAddress());
							}
							new UserDao().updateUserValues(userInfo.getUserId(), values);
						} 
						else 
							ToastUtil.showResText(R.string.updateUserInfoFailed).show();
					}
				} catch (JSONException e) 
				{
					// A malformed reply is only logged, and nothing is shown to the user.
					e.printStackTrace();
				}
			}
		});
		webRequest.execute(parameters);
	}

	//click event handling
	@Override
	public void onClick(View v) 
	{
		switch(v.getId())
		{
		case R.id.btnBack:
			finishWithAnimation(R.anim.activity_open, R.anim._close);
			break;
		case R.id.upload_header:
		case R.id.userImage:
			// Both the upload button and the photo open the gallery picker; request code 1 passes
			// the chosen URI on to cropping.
			startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 1);
			break;
		case R.id.userNameValue:
		{
			// The title id given to the dialog here must match the tag passed to updateUserInfo in
			// onInput, so that the right field is replaced.
			InputDialog inputDialog = new InputDialog(activity, 2131427654, InputType.TYPE_CLASS_TEXT);
			inputDialog.setDefaultText(userInfo.getUserName());
			inputDialog.setOnETClickListener(new InputDialog.InputListener() 
			{
				@Override
				public void onInput(String text) 
				{
					// Empty input is ignored, so a field cannot be cleared from this screen.
					if(!TextUtils.isEmpty(text))
					{
						updateUserInfo(2131427654, text, userInfo.getUserName());
					}
				}
			});
			inputDialog.show();
			// The 20-character limit goes on the dialog's input view after show(), and only this
			// field gets it.
			inputDialog.inputView.setFilters(new InputFilter[] { new InputFilter.LengthFilter(20) });
			break;
		}
		// Each remaining case repeats the dialog pattern for another field, pairing a clickable
		// view id with a title id, an input type and the matching userInfo getter.
		case 2131165381:
		{
			InputDialog inputDialog = new InputDialog(activity, 2131427332, InputType.TYPE_CLASS_TEXT);
			inputDialog.setDefaultText(userInfo.getFirstName());
			inputDialog.setOnETClickListener(new InputDialog.InputListener() 
			{
				@Override
				public void onInput(String text) 
				{
					if(!TextUtils.isEmpty(text))
					{
						updateUserInfo(2131427332, text, userInfo.getFirstName());
					}
				}
			});
			inputDialog.show();
			break;
		}
		case 2131165392:
		{
			InputDialog inputDialog = new InputDialog(activity, 2131427361, InputType.TYPE_CLASS_PHONE);
			inputDialog.setDefaultText(userInfo.getCellPhone());
			inputDialog.setOnETClickListener(new InputDialog.InputListener() 
			{
				@Override
				public void onInput(String text) 
				{
					if(!TextUtils.isEmpty(text))
					{
						updateUserInfo(2131427361, text, userInfo.getCellPhone());
					}
				}
			});
			inputDialog.show();
			break;
		}
		case 2131165383:
		{
			InputDialog inputDialog = new InputDialog(activity, 2131427487, InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			inputDialog.setDefaultText(userInfo.getPrimaryEmail());
			inputDialog.setOnETClickListener(new InputDialog.InputListener() 
			{
				@Override
				public void onInput(String text) 
				{
					if(!TextUtils.isEmpty(text))
					{
						updateUserInfo(2131427487, text, userInfo.getPrimaryEmail());
					}
				}
			});
			inputDialog.show();
			break;
		}
		case 2131165374:
		{
			InputDialog inputDialog = new InputDialog(activity, 2131427378, InputType.TYPE_CLASS_TEXT);
			inputDialog.setDefaultText(userInfo.getAddress());
			inputDialog.setOnETClickListener(new InputDialog.InputListener() 
			{
				@Override
				public void onInput(String text) 
				{
					if(!TextUtils.isEmpty(text))
					{
						updateUserInfo(2131427378, text, userInfo.getAddress());
					}
				}
			});
			inputDialog.show();
			break;
		}
		}
	}
	//request codes: 0 camera capture, 1 picked image, 2 cropped image
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// The camera branch reads the file named by photoName rather than data, which is why
		// photoName is saved in onSaveInstanceState; the file goes to cropping only if it exists.
		if(requestCode == 0)
		{
			BitmapUtils.saveRotatedCopy(photoName);
			File photoFile = new File(Environment.getExternalStorageDirectory() + "/" + photoName);
		    if(photoFile.exists())
		    	cropImage(Uri.fromFile(photoFile));
		}
		 
         // Picker and crop results need data, so a pick or crop that returns null data does
         // nothing.
         if (data != null)
         {
        	 if(requestCode == 1)
                 cropImage(data.getData());
        	 else if(requestCode == 2)
        		 handleCropResult(data);
         }
	}

	//activity create
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_info);
		// Restores the capture file name so that a camera result arriving after recreation can
		// still find its file.
		if (savedInstanceState != null) 
			photoName = savedInstanceState.getString("photoName");
		App.getInstance().addActivity(this);
		activity = this;
		userStore = new UserDao();
		findViewById(R.id.btnBack).setOnClickListener(this);
		findViewById(R.id.upload_header).setOnClickListener(this);
		findViewById(2131165381).setOnClickListener(this);
		findViewById(2131165392).setOnClickListener(this);
		findViewById(2131165383).setOnClickListener(this);
		findViewById(2131165374).setOnClickListener(this);
		headImage = (ImageView) findViewById(R.id.userImage);
		headImage.setOnClickListener(this);
		nameView = (TextView) findViewById(R.id.userNameValue);
		nameView.setOnClickListener(this);
		loginUserView = (TextView) findViewById(R.id.loginUserValue);
		firstNameView = (TextView) findViewById(R.id.firstNameValue);
		cellPhoneView = (TextView) findViewById(R.id.cellPhoneValue);
		emailView = (TextView) findViewById(R.id.emailValue);
		addressView = (TextView) findViewById(R.id.addressValue);
		
		// refreshViews(true) fills the views from the local record; they are refreshed again when
		// the web reply is handled in onResponse.
		loadUserInfo();
		refreshViews(true);
		applyBackgrounds();
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
	}
	@Override  
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{  
	    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) 
	    {
	    	finishWithAnimation(R.anim.activity_open, R.anim._close);
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);  
	}
	private void applyBackgrounds() 
	{
		findViewById(R.id.allText).setBackgroundResource(App.getInstance().getStyleConfig().getLevelTextRes());
		findViewById(R.id.defaultStyle).setBackgroundResource(App.getInstance().getStyleConfig().getLevelDrawableRes());
	}
	@Override  
	public void onSaveInstanceState(Bundle savedInstanceState) 
	{  
		// Stores photoName before calling super, so onCreate can read it back.
		savedInstanceState.putString("photoName", photoName);
		super.onSaveInstanceState(savedInstanceState);  
	} 
	
	//web response handling
	@Override
	public void onResponse(String url, int type, String response) 
	{
		try 
		{
			JSONObject result = new JSONObject(response);
			if (type == typeGetInfo)
			{
				// With code 1, every profile field is copied from the reply. A missing key throws
				// JSONException, which skips the rest, including the store update.
				int code = result.getInt("Code");
				if (code == 1) 
				{
					userInfo.setUserId(result.getInt("UserID"));
					userInfo.setUserName(result.getString("UserName"));
					userInfo.setLoginName(result.getString("LoginName"));
					userInfo.setHeadImg(result.getString("HeadImg"));
					userInfo.setFirstName(result.getString("FirstName"));
					userInfo.setCellPhone(result.getString("CellPhone"));
					userInfo.setPrimaryEmail(result.getString("PrimaryEmail"));
					userInfo.setAddress(result.getString("Address1"));
					userInfo.setIsSOS(result.getString("IsSOS"));
					userInfo.setIsVibrate(result.getString("IsVibrate"));
					userInfo.setIsOffLine(result.getString("IsOffLine"));								
					userInfo.setIsLowbat(result.getString("IsLowbat"));
					userInfo.setIsPowerOff(result.getString("IsPowerOff"));
					userInfo.setIsEnter(result.getString("IsEnter"));
					userInfo.setIsExit(result.getString("IsExit"));
					userInfo.setIsExpired(result.getString("IsExpired"));
					userInfo.setIsOpen(result.getString("IsOpen"));							
					userInfo.setIsSound(result.getString("IsSound"));						
					userInfo.setIsShake(result.getString("IsShake"));
					
					// A notification flag is stored as true only when the server string equals
					// "1"; any other value, for example "0", stores false.
					PrefsHelper.getInstance().putBoolean("IsNoti", userInfo.getIsOpen().equals("1"));
					PrefsHelper.getInstance().putBoolean("IsNotiSound", userInfo.getIsSound().equals("1"));
					PrefsHelper.getInstance().putBoolean("IsNotiVibrate", userInfo.getIsShake().equals("1"));
					// The store is keyed by SelectUserID here, while field edits are keyed by the
					// UserID stored through setUserId.
					userStore.updateUser(PrefsHelper.getInstance().getInt("SelectUserID"), userInfo);
					// Redraws without reloading from the store, so the values just copied from the
					// reply are shown.
					refreshViews(false);
				} 
				else
					ToastUtil.showResText(R.string.fetchUserInfoFailed).show();
			}
			else if (type == typeUploadPhoto)
			{
				int code = result.getInt("Code");
				if (code == 1) 
				{
					// Drops the old URL from both image caches before it is replaced, so a later
					// display of that URL fetches it again.
					MemoryCacheUtil.removeFromCache(userInfo.getHeadImg(), ImageLoader.getInstance().getMemoryCache());
					DiscCacheUtil.removeFromCache(userInfo.getHeadImg(), ImageLoader.getInstance().getDiscCache());
					userInfo.setHeadImg(result.getString("PhotoUrl"));
					userStore.updateUser(PrefsHelper.getInstance().getInt("SelectUserID"), userInfo);
					// The hex is cleared only after a successful upload; a failed one leaves it
					// set.
					photoHex = "";
				} 
				else 
					ToastUtil.showResText(R.string.updateUserInfoFailed).show();
			}
		} catch (JSONException e) 
		{
			e.printStackTrace();
		}
	}
}
