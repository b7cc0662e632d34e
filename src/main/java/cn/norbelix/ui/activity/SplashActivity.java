package cn.norbelix.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.widget.ImageView;

import cn.norbelix.R;
import cn.norbelix.base.MCWorkerFragmentActivity;
import cn.norbelix.core.UserManager;
import cn.norbelix.entity.User;
import cn.norbelix.protocol.SplashTask;
import cn.norbelix.utils.AppUtil;
import cn.norbelix.utils.PicassoUtils;

import com.wangpai.framework.base.AppException;

/**
 * 启动页：显示服务器给的启动图片，2秒后进入主界面
 */
public class SplashActivity extends MCWorkerFragmentActivity {

	private static final int MSG_BACK_GET_PIC = 1;
	private static final int MSG_UI_SHOW_PIC = 2;
	private static final int MSG_UI_START_MAIN = 3;
	private static final long SHOW_TIME = 2000L;

	private ImageView ivLogo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		ivLogo = (ImageView) findViewById(R.id.iv_logo);
		sendEmptyBackgroundMessage(MSG_BACK_GET_PIC);
	}

	@Override
	public void handleBackgroundMessage(Message msg) {
		super.handleBackgroundMessage(msg);
		switch (msg.what) {
		case MSG_BACK_GET_PIC:
			User user = UserManager.getInstance().getCurrentUser();
			try {
				if (user != null) {
					SplashTask.SplashResponse response = new SplashTask().request(user.getOwnOpenid(),
							user.getSecretCode());
					if (response != null && response.isOk() && response.isUseful()
							&& !TextUtils.isEmpty(response.getUrl())) {
						Message uiMsg = obtainUiMessage();
						uiMsg.what = MSG_UI_SHOW_PIC;
						uiMsg.obj = response.getUrl();
						sendUiMessage(uiMsg);
					}
				}
			} catch (AppException e) {
				e.printStackTrace();
			}
			// Without a picture the default logo is shown for the same time.
			sendEmptyUiMessageDelayed(MSG_UI_START_MAIN, SHOW_TIME);
			break;
		}
	}

	@Override
	public void handleUiMessage(Message msg) {
		super.handleUiMessage(msg);
		switch (msg.what) {
		case MSG_UI_SHOW_PIC:
			// pic_src is a full url or a file key; keys load like head pictures do.
			String pic = (String) msg.obj;
			if (!pic.startsWith("http")) {
				pic = (AppUtil.isQiniu(pic) ? "http://img.example/" : "http://app.example/") + pic;
			}
			PicassoUtils.load(this, pic, ivLogo, R.drawable.img_splash_logo);
			break;
		case MSG_UI_START_MAIN:
			startActivity(new Intent(this, MainActivity.class));
			finish();
			break;
		}
	}
}
