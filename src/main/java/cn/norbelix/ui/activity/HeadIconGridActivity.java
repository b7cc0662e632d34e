/*
 * Shows the current user's head-icon URLs in a three-column grid and lets the user add a new
 * picture or choose a default one. The title-bar button opens a dialog that starts the camera or
 * the gallery. onActivityResult sends the chosen image to a crop screen, and the crop result
 * starts a background GET_TOKEN step that fetches an upload token and uploads the file with the
 * Qiniu UploadManager. After a successful upload, UPLOAD_HEADICON sends the new key to the server.
 * A long press sends UPDATE_DEFAULT_HEADICON, which tells the server and moves that URL to the
 * front of the list. Background handlers update the cached User in UserManager and post UI
 * messages that refill the adapter and show toasts.
 */
package cn.norbelix.ui.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import cn.norbelix.R;
import cn.norbelix.base.BaseGridAdapter;
import cn.norbelix.base.BaseGridFragmentActivity;
import cn.norbelix.core.UserManager;
import cn.norbelix.entity.User;
import cn.norbelix.http.HttpResponse;
import cn.norbelix.protocol.GetToken;
import cn.norbelix.protocol.UpdateUserInfoTask;
import cn.norbelix.protocol.UploadHeadIconTask;
import cn.norbelix.ui.adapter.HeadIconGridAdapter;
import cn.norbelix.ui.dialog.ChoiceHeaderPhotoDialog;
import cn.norbelix.ui.widgets.CustomProgressDialog;
import cn.norbelix.ui.widgets.ToastUtil;
import cn.norbelix.utils.AppUtil;
import cn.norbelix.utils.Constants;

import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.wangpai.framework.base.AppException;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 
 * 更换头像界面
 * 
 */
public class HeadIconGridActivity extends BaseGridFragmentActivity<String> {
	/**
	 * Cached current user. Background handlers change its picture list and store it back in
	 * UserManager, and the UI handlers refill the adapter from that same list.
	 */
	private User user;
	private ArrayList<String> list = new ArrayList<String>();
	private HeadIconGridAdapter adapter;
	public static final String IMAGE_UNSPECIFIED = "image/*";
	/**
	 * NONE equals Activity.RESULT_CANCELED (0), so onActivityResult compares resultCode against it
	 * to skip cancelled camera, gallery or crop screens.
	 */
	public static final int NONE = 0;
	public static final int PHOTOHRAPH = 1;// 拍照
	public static final int PHOTOZOOM = 2; // 相册
	public static final int PHOTORESOULT = 3;// 结果
	/**
	 * GET_TOKEN and UPLOAD_HEADICON go to handleBackgroundMessage, while SUC, FAIL and
	 * RESTORE_PHOTO go to handleUiMessage, so values only need to be distinct within each handler.
	 */
	public static final int GET_TOKEN = 5;
	public static final int UPLOAD_HEADICON = 4;
	public static final int SUC = 10;
	public static final int FAIL = 11;
	public static final int RESTORE_PHOTO = 12;

	/**
	 * Local path of the cropped image. onActivityResult sets it, and the GET_TOKEN handler later
	 * reads it as the file to upload.
	 */
	private String headImgPath;
	/**
	 * Makes loadDatas copy the user's URLs into list only once, so later calls return the same
	 * list without appending duplicates.
	 */
	private boolean firstTimeLoad = true;// 第一次获取数据的网络请求是否开始
	private CustomProgressDialog progressDialog;
	private ChoiceHeaderPhotoDialog headIconDialog;
	/**
	 * Codes for changing the default picture: 6 is handled in the background, 7 and 8 on the UI
	 * thread.
	 */
	private static final int UPDATE_DEFAULT_HEADICON_SUC = 7;
	private static final int UPDATE_DEFAULT_HEADICON = 6;
	private static final int UPDATE_DEFAULT_HEADICON_FAIL = 8;// 更改默认头像失败
	private Vibrator vibrator;

	@SuppressLint("UseSparseArrays")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		user = UserManager.getInstance().getCurrentUser();
		((TextView) findViewById(R.id.tv_common_title_bar_title)).setText("头像");

		// The RESTORE_PHOTO message shows this spinner when the token request starts, and SUC or
		// FAIL dismisses it.
		progressDialog = new CustomProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);// 设置进度条的形式,这里是转圈
		progressDialog.setCancelable(true);// 设置是否能点取消
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setTitle("提示");
		progressDialog.setMessage("正在上传...");
		mFooterView.setVisibility(View.GONE);
		ToastUtil.showMsg("长按照片，可以设置为默认头像");
		vibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
	}
	@Override
	protected int findLayoutId() {
		return R.layout.activity_headicon;
	}
	@Override
	protected BaseGridAdapter<String> createGrideAdapter() {
		adapter = new HeadIconGridAdapter(HeadIconGridActivity.this, gridView);
		return adapter;
	}
	@Override
	protected int createGridNumColumns() {
		return 3;
	}
	/**
	 * 加载头像
	 */
	@Override
	protected ArrayList<String> loadDatas() {
		// PAGE_SIZE is raised to Integer.MAX_VALUE because every URL comes from the cached user at
		// once rather than page by page.
		PAGE_SIZE = Integer.MAX_VALUE;
		if (firstTimeLoad) {
			firstTimeLoad = false;
			// Reads the user again in case onCreate found none.
			if (user == null) {
				user = UserManager.getInstance().getCurrentUser();
			}
			if (user != null && user.getPicUrlList() != null) {
				this.list.addAll(user.getPicUrlList());
			}
		}
		return list;
	}
	public void click(View view) {
		switch (view.getId()) {
		case R.id.tv_common_title_bar_right_iv:
			headIconDialog = new ChoiceHeaderPhotoDialog(this);
			headIconDialog.setOnTakePhotoListener(this.onTakePhotoListener);
			headIconDialog.setOnAlbumListener(this.onAlbumListener);
			headIconDialog.show();
			break;
		}
	}
	private android.view.View.OnClickListener onTakePhotoListener = new android.view.View.OnClickListener() {
		@Override
		public void onClick(View v) {
			headIconDialog.dismiss();
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// The camera writes the photo to temp.jpg in the external storage root, and
			// onActivityResult reads the same path back, so both file names must match.
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment
					.getExternalStorageDirectory(), "temp" + ".jpg")));
			startActivityForResult(intent, PHOTOHRAPH);
		}
	};
	/**
	 * 选择本地相册
	 */
	private android.view.View.OnClickListener onAlbumListener = new android.view.View.OnClickListener() {
		@Override
		public void onClick(View v) {
			headIconDialog.dismiss();
			Intent intent = new Intent(Intent.ACTION_PICK, null);
			intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
			startActivityForResult(intent, PHOTOZOOM);
		}
	};
	/**
	 * 点击进入大图之后，返回时更新
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 101 is the request code that onItemClick uses for ScanHeadIconActivity. The shared flag
		// Constants.REFRESH_HEAD_ICON is reset after refreshing, so a later return does not reload
		// the grid again.
		if (requestCode == 101) {// 从大头像界面返回的头像更新
			if (Constants.REFRESH_HEAD_ICON) {// 需要更新
				adapter.getDatas().clear();
				user = UserManager.getInstance().getCurrentUser();
				adapter.getDatas().addAll(user.getPicUrlList());
				adapter.notifyDataSetChanged();
				Constants.REFRESH_HEAD_ICON = false;
			}

		} else {
			if (resultCode != NONE) {
				// The camera result is read from the known file, so this branch comes before the
				// null check on data.
				if (requestCode == PHOTOHRAPH) {
					// 设置文件保存路径这里放在跟目录下
					File picture = new File(Environment.getExternalStorageDirectory() + "/temp.jpg");
					Uri uri = Uri.fromFile(picture);
					readLocalImage(uri);
				}
				if (data != null) {
					if (requestCode == PHOTOZOOM) {
						readLocalImage(data.getData());
					}
					// The crop screen returns its output under "crop_image_uri". A non-empty real
					// path starts the upload on the background thread; otherwise the path is
					// cleared and nothing is sent.
					if (requestCode == PHOTORESOULT) {
						Uri uri = data.getParcelableExtra("crop_image_uri");
						headImgPath = AppUtil.getRealFilePath(mContext, uri);
						if (!TextUtils.isEmpty(headImgPath)) {
							this.sendEmptyBackgroundMessage(GET_TOKEN);
						} else {
							headImgPath = "";
						}
					}

				}
			}
		}
	}
	/**
	 * 读取本地图片
	 * 
	 * @param uri
	 */
	private void readLocalImage(Uri uri) {
		if (uri != null) {
			/** 裁剪照片 */
			startPhotoCrop(uri, null, PHOTORESOULT);
		}
	}
	/**
	 * 裁剪照片
	 */
	private void startPhotoCrop(Uri imageUri, String duplicatePath, int reqCode) {
		// The crop screen is started through a custom action, with the source image under the
		// extra "iamge_uri". Its result comes back with request code PHOTORESOULT.
		Intent intent = new Intent("android.intent.action.WC_CROP");
		intent.putExtra("iamge_uri", imageUri);
		startActivityForResult(intent, reqCode);
	}
	/**
	 * 结果处理
	 */
	@Override
	public void handleUiMessage(Message msg) {
		super.handleUiMessage(msg);
		switch (msg.what) {
		case RESTORE_PHOTO:
			progressDialog.show();
			break;
		// Refills the grid from user.getPicUrlList(), where UPLOAD_HEADICON has already put the
		// new key at index 0.
		case SUC:// 显示刷新数据
			adapter.getDatas().clear();
			adapter.getDatas().addAll(user.getPicUrlList());
			adapter.notifyDataSetChanged();
			ToastUtil.showMsg("上传成功");
			progressDialog.dismiss();
			break;
		case FAIL:
			ToastUtil.showMsg("上传失败");
			progressDialog.dismiss();
			break;
		// Refills the grid from the list that UPDATE_DEFAULT_HEADICON reordered, so the chosen
		// picture now appears first.
		case UPDATE_DEFAULT_HEADICON_SUC:// 更改默认头像成功
			adapter.getDatas().clear();
			adapter.getDatas().addAll(user.getPicUrlList());
			adapter.notifyDataSetChanged();
			user = UserManager.getInstance().getCurrentUser();
			ToastUtil.showMsg("更改默认头像成功");
			break;
		case UPDATE_DEFAULT_HEADICON_FAIL:
			ToastUtil.showMsg("更改默认头像失败");
			break;
		}
	}
	/**
	 * 网络请求处理
	 */
	@Override
	public void handleBackgroundMessage(Message msg) {
		super.handleBackgroundMessage(msg);
		// 上传重设头像的图片，并请求重设图片
		if (msg.what == UPLOAD_HEADICON) {
			try {
				if (user == null) {
					return;
				}
				// msg.obj holds the storage key that the upload callback set.
				UploadHeadIconTask.UploadHeadIconResponse responde = new UploadHeadIconTask().request(user.getOwnOpenid(), user.getSecretCode(),
						msg.obj.toString());
				// Success needs a non-null response that passes isOk and isUseful and has status
				// code 0. Any other outcome falls through to FAIL below.
				if (responde != null && responde.isOk() && responde.isUseful() && responde.getStatusCode() == 0) {
					ArrayList<String> list = user.getPicUrlList();
					if (list == null) {
						list = new ArrayList<String>();
						// The new key goes in at index 0, matching the default photo URL set just
						// after, so the first grid cell is always the default.
						list.add(0, msg.obj.toString());
						user.setPicUrlList(list);
						Log.d("tag", "图片地址=====" + list.toString());
					} else {
						list.add(0, msg.obj.toString());
					}
					user.setDefaultHeaderPhotoUrl(msg.obj.toString());// 更新用户数据的缓存
					UserManager.getInstance().setCurrentUser(user);
					// The SUC message replaces the adapter data and calls notifyDataSetChanged on
					// the UI thread.
					this.sendEmptyUiMessage(SUC);
					return;
				}
			} catch (AppException e) {
				e.printStackTrace();
			}
			this.sendEmptyUiMessage(FAIL);
		} else
		// 获取token
		if (msg.what == GET_TOKEN) {
			try {
				// Posts RESTORE_PHOTO before the token request, so the spinner stays up through
				// both the token request and the upload.
				sendEmptyUiMessage(RESTORE_PHOTO);
				GetToken.TokenResponse res = new GetToken().request(this, "norbelix-photo", user.getOwnOpenid(), user.getSecretCode());
				if (res != null && res.isOk() && res.isUseful()) {
					UploadManager uploadManager = new UploadManager();
					// Key is the openid, an underscore, the current millisecond time and ".jpg".
					// For example, openid "abc" at 12345 ms gives "abc_12345.jpg", so uploads in
					// different milliseconds get different keys.
					String key = user.getOwnOpenid() + "_" + System.currentTimeMillis() + ".jpg";
					uploadManager.put(headImgPath, key, res.getToken(), new UpCompletionHandler() {
						@Override
						public void complete(String key, ResponseInfo info, JSONObject response) {
							// Only an HTTP 200 from storage goes on to register the key with the
							// server through UPLOAD_HEADICON; anything else shows FAIL.
							if (info != null && info.statusCode == 200) {
								// The callback re-posts to the background handler instead of
								// calling the server task directly, so the server request runs
								// through handleBackgroundMessage.
								Message message = new Message();
								message.obj = key;
								message.what = UPLOAD_HEADICON;
								sendBackgroundMessage(message);
							} else {
								sendEmptyUiMessage(FAIL);
							}
						}
					}, null);
					// The upload runs asynchronously, so this returns at once. FAIL here covers
					// only a failed or rejected token request; the callback covers the upload.
					return;
				}
			} catch (AppException e) {
				e.printStackTrace();
			}
			this.sendEmptyUiMessage(FAIL);
		} else
		// 更改默认头像
		if (msg.what == UPDATE_DEFAULT_HEADICON) {
			try {
				if (user == null) {
					return;
				}
				String key = "u_pic_url";
				// msg.arg1 is the grid position from onItemLongClick. Its URL is sent as the new
				// value of "u_pic_url".
				String value = adapter.getDatas().get(msg.arg1);
				Log.d("tag", "要更改的图像地址=" + adapter.getDatas().get(msg.arg1));
				UpdateUserInfoTask updateUserinfo = new UpdateUserInfoTask();
				HttpResponse responde = updateUserinfo.request(user.getOwnOpenid(), user.getSecretCode(), key, value);

				// If responde were null, the NullPointerException would be caught by the Exception
				// handler below, leading to UPDATE_DEFAULT_HEADICON_FAIL.
				if (responde.getStatusCode() == 0) {
					ArrayList<String> list = user.getPicUrlList();
					// Moves the chosen URL to the front. For example, with [a, b, c] and arg1 2,
					// remove returns c and the list becomes [c, a, b], so c becomes the default.
					list.add(0, list.remove(msg.arg1));// 移动数据
					user.setPicUrlList(list);
					user.setDefaultHeaderPhotoUrl(list.get(0));
					UserManager.getInstance().setCurrentUser(user);// 更新现有数据的缓存
					this.sendEmptyUiMessage(UPDATE_DEFAULT_HEADICON_SUC);
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			this.sendEmptyUiMessage(UPDATE_DEFAULT_HEADICON_FAIL);
		}

	}
	/**
	 * 点击图片，放大查看
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		super.onItemClick(parent, view, position, id);
		if (view != mFooterView) {
			try {
				if (position < this.adapter.getDatas().size()) {// 判断position不越界，
					if (this.adapter.getItem(position) != null) {
						Intent intent = new Intent(this, ScanHeadIconActivity.class);
						// "index" tells ScanHeadIconActivity which picture to show. Request code
						// 101 makes onActivityResult check for a refresh on return.
						intent.putExtra("index", position);
						startActivityForResult(intent, 101);
					}
				}
			} catch (Exception e) {
			}
		}
	}
	@Override
	protected void onStop() {
		// Stops any vibration still running from a long press when the screen leaves view.
		vibrator.cancel();
		super.onStop();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	/**
	 * 长按图片，更改默认头像
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		if (view != mFooterView) {
			try {
				if (position < this.adapter.getDatas().size()) {// 判断position不越界，
					if (this.adapter.getItem(position) != null) {
						// Position 0 is already the default, since the list keeps the default
						// first, so nothing is sent.
						if (position == 0) {// 如果点默认的，不作操作
							return true;
						}
						Message message = new Message();
						message.arg1 = position;
						message.what = UPDATE_DEFAULT_HEADICON;
						sendBackgroundMessage(message);
						// A 200 ms vibration gives feedback as soon as the request is queued; the
						// server result arrives later through a UI message.
						vibrator.vibrate(200);
					}
				}
			} catch (Exception e) {
			}
		}
		// Returning true consumes the long press, so onItemClick does not also open the viewer.
		return true;
	}

}
