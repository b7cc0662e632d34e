/*
 * Settings and help screen that links to other screens and runs the version check, the app update,
 * cache clearing and logout. When the screen opens, a background version check stores
 * haveNewVersion and version, which the version row's click uses to decide between a toast and the
 * update dialog. Confirming the update builds a notification and starts a thread that downloads
 * the APK. That thread posts progress messages back to the background handler, which updates the
 * notification and opens the installer when the download ends. Logout posts a server logout, logs
 * out of the voice SDK, clears the saved login data and opens the login screen.
 */
package cn.norbelix.ui.activity;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.app.Notification;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import cn.norbelix.R;
import cn.norbelix.base.BaseCommonTitleFragmentActivity;
import cn.norbelix.core.FolderManager;
import cn.norbelix.core.UserManager;
import cn.norbelix.entity.CheckVersion;
import cn.norbelix.entity.User;
import cn.norbelix.protocol.CheckVersionTask;
import cn.norbelix.protocol.LoginOutTask;
import cn.norbelix.ui.dialog.ExitAccoutDiaglog;
import cn.norbelix.ui.dialog.VersionUpdateDialog;
import cn.norbelix.ui.widgets.ToastUtil;
import cn.norbelix.utils.AppUtil;
import cn.norbelix.utils.PreferenceUtils;
import cn.norbelix.voice.mina.HuanxinConnectedManager;

import com.speedtong.sdk.ECDevice;
import com.speedtong.sdk.ECInitialize;
import com.wangpai.framework.base.AppException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class SettingActivity extends BaseCommonTitleFragmentActivity{
	/**是否有新版本*/
	private boolean haveNewVersion = false;
	/**检查版本*/
	private static final int CHECK_VERSION = 1;
	/**已是最新版本*/
	private static final int VERSION_NEWS = 2;
	/**有新版本*/
	private static final int VERSION_TO_UPDATE = 3;
	/**清空缓存*/
	private static final int CACHE_CLEAR = 4;
	/**清空缓存完成*/
	private static final int CACHE_CLEAR_FINISH = 5;
	/**
	 * Posted when the update dialog is confirmed; buildNotification then runs on the background
	 * handler.
	 */
	private static final int BUILD_NOTIFICATION = 6;
	/**注销*/
	private static final int LOGIN_OUT = 7;
	/**更新下载进度*/
	private static final int UPDATE_NOTIFICATION = 201;
	/**下载完成*/
	private static final int FINISH_NOTIFICATION = 202;
	/**缓存*/
	private TextView cache;
	/**
	 * Shows the current version name, or a notice that a new version was found.
	 */
	private TextView versonTip;
	private User user;
	private ExitAccoutDiaglog exitAccoutDiaglog;
	// 自定义view的id
	private static final int CUSTOM_VIEW_ID = 1;
	
    /**
     * Set by the version check when the status is 0; the download thread reads its URL.
     */
    CheckVersion version;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		initTilte();
		FolderManager.initSystemFolder();
		// The check runs when the screen opens, so the update dialog is offered only after a
		// response with status 0.
		sendEmptyBackgroundMessage(CHECK_VERSION);
	}
	/**
	 * Besides the title, also sets up the cache size label and the logout dialog.
	 */
	private void initTilte() {
		((TextView)findViewById(R.id.tv_common_title_bar_title)).setText("设置 & 帮助");
		findViewById(R.id.tv_common_title_bar_right).setVisibility(View.INVISIBLE);
		user = UserManager.getInstance().getCurrentUser();
		FolderManager.initSystemFolder();
		cache = (TextView) findViewById(R.id.cache);
		cache.setText(FolderManager.getCacheSize());
		versonTip = (TextView) findViewById(R.id.versonTip);
		exitAccoutDiaglog = new ExitAccoutDiaglog(this);
		exitAccoutDiaglog.setOnSureListener(new ExitAccoutDiaglog.OnSureListener() {
			@Override
			public void OnSureClick() {
				// Queued while user still holds the credentials captured in initTilte, so the
				// server logout can use them after the current user is cleared below.
				sendEmptyBackgroundMessage(LOGIN_OUT);
				// The SDK logout callback clears the initialize params held statically by four
				// activities and then closes this screen.
				ECDevice.logout(new ECDevice.OnLogoutListener() {
					//注销回调
					@Override
					public void onLogout() {
						Log.d("tag", "注销成功");
						//对象的清空
						ECInitialize parem = LoginActivity.params;
						if(parem != null && parem.getInitializeParams() != null){
							parem.getInitializeParams().clear();
						}
						ECInitialize parem1 = HuanxinConnectedManager.params;
						if(parem1 != null && parem1.getInitializeParams() != null){
							parem1.getInitializeParams().clear();
						}
						ECInitialize parem2 = GetPasswordActivity.params;
						if(parem2 != null && parem2.getInitializeParams() != null){
							parem2.getInitializeParams().clear();
						}
						ECInitialize parem3 = RegisterSecondActivity.params;
						if(parem3 != null && parem3.getInitializeParams() != null){
							parem3.getInitializeParams().clear();
						}
						finish();
					}
				});
				if(ECDevice.isInitialized()){
					ECDevice.unInitial();
					
				}
				// Clears the auto-login flag, the stored user info and the secret code.
				PreferenceUtils.writeShowAuthLogin(SettingActivity.this, false);
				PreferenceUtils.writeUserInfo(SettingActivity.this, "");
				PreferenceUtils.writeUserSecretCode(SettingActivity.this, "");
				UserManager.getInstance().setCurrentUser(null);
				// The login screen is started right away, without waiting for the logout callback.
				startActivity(new Intent(SettingActivity.this, LoginActivity.class));
			}
		});
	}
	public void click(View view) {
		switch (view.getId()) {
		//关注我的
		case R.id.news:
			startActivity(new Intent(this,NewsRemindActivity.class));
			break;
		//黑名单
		case R.id.blacklist:
			startActivity(new Intent(this,BlacksListActivity.class));
			break;
		//建议与反馈
		case R.id.feedback:
			startActivity(new Intent(this,FeedbackActivity.class));
			break;
		//鼓励一下
		case R.id.mark:
			AppUtil.giveMark(this);
			break;
		//检查版本更新
		case R.id.checkversion:
			// haveNewVersion stays false until a check returns status 0 with version details, so a
			// tap before then only shows the up-to-date toast.
			if(!haveNewVersion){
				ToastUtil.showMsg("已经是最新的");
				break;
			}
           VersionUpdateDialog dialog = new VersionUpdateDialog(this, version);
           dialog.setOnSureListener(new VersionUpdateDialog.OnSureListener() {
			@Override
			public void OnSureClick() {
				sendEmptyBackgroundMessage(BUILD_NOTIFICATION);
			}
	     });
           dialog.show();
			break;
		//清空缓存
		case R.id.clearCache:
			// Clearing runs on the background handler, and the size label is refreshed after the
			// finish message.
			sendEmptyBackgroundMessage(CACHE_CLEAR);
			break;	
		//功能介绍
		case R.id.introduce:
			startActivity(new Intent(this,FucInstroduceActivity.class));
			break;
		//问答
		case R.id.question:
			startActivity(new Intent(this,QuestionActivity.class));
			break;
		//退出登录
		case R.id.exitaccount:
			exitAccoutDiaglog.show();
			break;
		default:
			break;
		}
	}
	@Override
	public void handleUiMessage(Message msg) {
		super.handleUiMessage(msg);
		switch (msg.what) {
		case VERSION_NEWS:
			// Status 1 from the check means the app is current, so the installed version name is
			// shown.
			versonTip.setText("v" + AppUtil.getVerName(this));
			break;
		case VERSION_TO_UPDATE:
			versonTip.setText("发现新版本");
			break;
		case CACHE_CLEAR_FINISH:
			cache.setText(FolderManager.getCacheSize());
			ToastUtil.showMsg("清空缓存):");
			break;
		default:
			break;
		}
	}
	/**
	 * manager, builder and progress are shared by the download thread and the background handler;
	 * buildNotification sets the first two before the thread starts.
	 */
	NotificationManager manager;
	Notification.Builder builder;
	int progress = 0;
	@Override
	public void handleBackgroundMessage(Message msg) {
		super.handleBackgroundMessage(msg);
		switch (msg.what) {
		case CHECK_VERSION:
				try {
					  // With no user, no check is made and haveNewVersion stays false.
					  if(user != null){
						  CheckVersionTask.CheckVersionResponse response =  new CheckVersionTask().request(user.getOwnOpenid(),user.getSecretCode(),AppUtil.getVerName(this));
						  // Status 1 means up to date and 0 means a newer version; any other code
						  // leaves the state unchanged.
						  if(response.getStatusCode() == 1){
							  haveNewVersion = false;
							  sendEmptyUiMessage(VERSION_NEWS);
						  }else if(response.getStatusCode() == 0){
							   version = response.getCheckVersion();
							  if(version != null){
								  sendEmptyUiMessage(VERSION_TO_UPDATE);
								  haveNewVersion = true;
							  }
						  }
					  }
				} catch (AppException e) {
					e.printStackTrace();
				}
			break;
		case CACHE_CLEAR:
			FolderManager.clearCache();
			sendEmptyUiMessage(CACHE_CLEAR_FINISH);
			break;
		//构建通知
		case BUILD_NOTIFICATION:
			buildNotification();
			break;
		case LOGIN_OUT:
			try {
				  // Runs on the background handler; any AppException is only printed, and the
				  // local logout still goes ahead.
				  new LoginOutTask().request(user.getOwnOpenid(), user.getSecretCode());
			} catch (AppException e) {
				e.printStackTrace();
			}
			break;
		//更新下载进度
		case UPDATE_NOTIFICATION:
			// The text is set after notify, so each posted notification shows the percentage from
			// the previous update.
			builder.setProgress(100, progress, false);
			manager.notify(1, builder.build());
			builder.setContentText(progress + "%");
			break;
		//下载完成
		case FINISH_NOTIFICATION:
			builder.setContentTitle("下载完成").setProgress(0, 0, false);
			builder.setContentText("点击安装");
			manager.notify(1, builder.build());
			// The finished notification is posted and then cancelled at once, before the installer
			// is opened on the downloaded file.
			manager.cancel(1);
			//打开安装程序
			AppUtil.installApk(this,FolderManager.APK);
			break;
		default:
			break;
		}
	}
	//显示通知栏
	private void buildNotification() {
		//创建notification管理器
		manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		builder = new Notification.Builder(this);
		builder.setSmallIcon(R.drawable.img_logo).setOngoing(true).setTicker("正在后台下载最新版本...").setOngoing(true)
		.setContentTitle("正在下载...").setContentText("0%");
		// The download runs on its own thread, and manager and builder are already set when its
		// first message arrives.
		new Thread(mdownApkRunnable).start();
	}
	/**
	 * Streams the new APK to FolderManager.APK in 1024-byte chunks and posts a progress message
	 * after each read.
	 */
	private Runnable mdownApkRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				// 创建下载url
				URL url = new URL("http://app.chatapp.example/" + version.getVersionUrl());
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.connect();
				int length = conn.getContentLength();
				//获取文件流
				InputStream is = conn.getInputStream();
				File file = new File(FolderManager.CACHE_FOLDER);
				// mkdir creates only the last folder in the path.
				if (!file.exists()) {
					file.mkdir();
				}
				//下载文件
				String apkPath = FolderManager.APK;
				File apkFile = new File(apkPath);
				FileOutputStream fos = new FileOutputStream(apkFile);
				int count = 0;
				byte[] buf = new byte[1024];
				while (true) {
					int numread = is.read(buf);
					count += numread;
					// 计算进度条位置
					progress = (int) (((float) count / length) * 100);
					// 更新进度
					sendEmptyBackgroundMessage(UPDATE_NOTIFICATION);
					// read returns -1 at the end of the stream, so the finish message is posted
					// and both streams are closed.
					if (numread <= 0) {
						// 下载完成
						sendEmptyBackgroundMessage(FINISH_NOTIFICATION);
						fos.close();
					    is.close();
						break;
					}
					fos.write(buf, 0, numread);
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	};
}
