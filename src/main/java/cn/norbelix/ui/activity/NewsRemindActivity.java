/*
 * Shows and edits per-user notification settings: shake and voice toggles kept through
 * PreferenceUtils, and an avoid-time period kept both locally and on the server. onCreate asks the
 * background thread to fetch the server period (GET_AVOID_TIME). That fetch answers on the UI
 * thread with GET_AVOID_TIME_SUC carrying an int[], or with GET_AVOID_TIME_FAIL. Picking a period
 * in TimePeriodPickerDialog, or switching the avoid toggle off, stores the period locally and
 * queues SET_AVOID_TIME to upload the current start and end fields. Each toggle's state is the
 * selected flag of an ImageView inside its row, read and flipped by the switch helpers.
 */
package cn.norbelix.ui.activity;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.norbelix.R;
import cn.norbelix.base.BaseCommonTitleFragmentActivity;
import cn.norbelix.core.UserManager;
import cn.norbelix.entity.User;
import cn.norbelix.http.HttpResponse;
import cn.norbelix.protocol.GetAvoidTimeTask;
import cn.norbelix.protocol.UploadAvoidTimeTask;
import cn.norbelix.ui.dialog.TimePeriodPickerDialog;
import cn.norbelix.utils.PreferenceUtils;

import com.wangpai.framework.base.AppException;

/**
 * 消息提醒
 */
public class NewsRemindActivity extends BaseCommonTitleFragmentActivity
		implements TimePeriodPickerDialog.OnSureListener {
	/**
	 * SET_AVOID_TIME and GET_AVOID_TIME are handled in handleBackgroundMessage and the other two
	 * in handleUiMessage, so the four values must stay distinct within this activity.
	 */
	private static final int SET_AVOID_TIME = 10;
	private static final int GET_AVOID_TIME = 11;
	private static final int GET_AVOID_TIME_SUC = 12;
	private static final int GET_AVOID_TIME_FAIL = 13;
	private TextView avoid;
	private View avoidView;
	/**
	 * Read once at construction; every preference key and request below uses its openid and secret
	 * code, so a null current user throws a NullPointerException in initTilte.
	 */
	private User user = UserManager.getInstance().getCurrentUser();
	/**
	 * Avoid period in whole hours. -1 means neither loaded nor chosen yet, and 25 means the avoid
	 * time is switched off; only 0..24 is shown. Written on the UI thread only.
	 */
	private int start = -1, end = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news_remind);
		avoid = (TextView) findViewById(R.id.tv_avoid);
		avoidView = findViewById(R.id.avoid);
		// The fetch runs off the UI thread, so its answer can arrive after the user has already
		// picked a period; the start == -1 check in handleUiMessage settles that.
		sendEmptyBackgroundMessage(GET_AVOID_TIME);
		initTilte();
		findViewById(R.id.tv_common_title_bar_right).setVisibility(View.INVISIBLE);
	}

	private void initTilte() {
		((TextView) findViewById(R.id.tv_common_title_bar_title))
				.setText("消息提醒");
		// The dialog has to exist before setCurrentItem applies the saved period below, and before
		// click can show it.
		periodPickerDialog = new TimePeriodPickerDialog(this);
		periodPickerDialog.setOnSureListener(this);
		// swithToggle flips whatever state the row has, so a saved true turns a row on only if the
		// layout starts it off.
		if (PreferenceUtils.readShakePre(this, user.getOwnOpenid()))
			swithToggle(findViewById(R.id.shake));
		if (PreferenceUtils.readVoicePre(this, user.getOwnOpenid()))
			swithToggle(findViewById(R.id.voice));
		Log.d("tag", "readVoicePre="+PreferenceUtils.readVoicePre(this, user.getOwnOpenid()));
		// Saved as "start:end", for example "22:7" gives start 22 and end 7. The empty value
		// written when the toggle is turned off skips this block. A malformed value throws, is
		// ignored, and the toggle stays off. The locals shadow the fields, which stay -1, so a
		// server period is still accepted later.
		String peroid=PreferenceUtils.readAvoidPre(this, user.getOwnOpenid());
		if(!TextUtils.isEmpty(peroid)){
			try {
				int start=Integer.parseInt(peroid.split(":")[0]);
				int end=Integer.parseInt(peroid.split(":")[1]);
				periodPickerDialog.setCurrentItem(start, end);
				swithToggle(findViewById(R.id.avoid));
			} catch (Exception e) {
			}
		}

	}

	public void click(View view) {
		// The new toggle state is computed first and is then stored or acted on according to the
		// row id.
		boolean select = swithToggle(view);
		switch (view.getId()) {
		case R.id.shake:
			PreferenceUtils.writeShakePre(this, select);
			break;
		case R.id.voice:
			PreferenceUtils.writeVoicePre(this, select);
			Log.d("tag", "onclick  readVoicePre="+PreferenceUtils.readVoicePre(this, user.getOwnOpenid())+",select="+select);
			break;
		case R.id.avoid:
			// Turning the toggle on only opens the picker; nothing is stored until OnSureClick
			// fires.
			if (select) {
				periodPickerDialog.show();
			} else {
				avoid.setVisibility(View.INVISIBLE);
				// 25 is the off marker outside 0..24: it is what SET_AVOID_TIME uploads, it hides
				// the label, and it stops handleUiMessage from switching the toggle back on.
				start = end = 25;
				avoid.setText("(" + start + ":00-" + end + ":00" + ")");
				PreferenceUtils.writeAvoidPre(this, "");
				sendEmptyBackgroundMessage(SET_AVOID_TIME);
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Returns the new state. A selected switch becomes unselected and false is returned, and the
	 * reverse.
	 */
	private boolean swithToggle(View view) {
		boolean select = getSwitchState(view);
		switchToggle(view, !select);
		return !select;
	}

	// 更改开关状态
	private void switchToggle(View view, boolean select) {
		// The switch image sits at child 1, or at child 2 in rows where child 1 is not an
		// ImageView; the failed cast is what selects the fallback.
		ImageView iv = null;
		try {
			iv = (ImageView) ((ViewGroup) view).getChildAt(1);
		} catch (Exception e) {
			iv = (ImageView) ((ViewGroup) view).getChildAt(2);
		}
		iv.setSelected(select);
	}

	/**
	 * Uses the same child lookup as switchToggle, so reading and writing touch the same view.
	 */
	private boolean getSwitchState(View view) {
		ImageView iv = null;
		try {
			iv = (ImageView) ((ViewGroup) view).getChildAt(1);
		} catch (Exception e) {
			iv = (ImageView) ((ViewGroup) view).getChildAt(2);
		}
		return iv.isSelected();
	}

	private TimePeriodPickerDialog periodPickerDialog;

	@Override
	public void OnSureClick(int start, int end) {
		// The fields are set before both messages are queued, so the UI refresh and the upload
		// both see the picked hours. The UI message carries no obj, so handleUiMessage only shows
		// these fields.
		this.start = start;
		this.end = end;
		PreferenceUtils.writeAvoidPre(this, start + ":" + end);
		sendEmptyUiMessage(GET_AVOID_TIME_SUC);
		sendEmptyBackgroundMessage(SET_AVOID_TIME);
	}

	@Override
	public void handleUiMessage(Message msg) {
		super.handleUiMessage(msg);
		switch (msg.what) {
		case GET_AVOID_TIME_SUC:
			// The server's period (from GET_AVOID_TIME, in msg.obj) is taken only while the user
			// has not chosen one here, so a pick made during the fetch is kept.
			if (msg.obj instanceof int[] && start == -1) {
				start = ((int[]) msg.obj)[0];
				end = ((int[]) msg.obj)[1];
			}
			avoid.setText("(" + start + ":00-" + end + ":00" + ")");
			// The label is shown only for real hours: -1 (nothing known) and 25 (off) hide it.
			if (start >= 0 && start <= 24 && end <= 24 && start >= 0) {
				avoid.setVisibility(View.VISIBLE);
			} else {
				avoid.setVisibility(View.INVISIBLE);
			}
 			// A valid period with the row off, as with a server period on first load, turns the
 			// toggle on. Start or end equal to 25 leaves it off.
 			if (!(getSwitchState(avoidView)) && (start != 25 && end != 25)) {
				swithToggle(avoidView);
			}
			break;
		case GET_AVOID_TIME_FAIL:
			// When the fetch fails and the user has not picked a period, a toggle turned on from
			// the saved preference is switched off, because start and end hold no period to show.
			if (start == -1 && getSwitchState(avoidView)) {
				swithToggle(avoidView);
			}
			if (start >= 0 && start <= 24 && end <= 24 && start >= 0) {
				avoid.setVisibility(View.VISIBLE);
			} else {
				avoid.setVisibility(View.INVISIBLE);
			}
			break;
		}
	}

	@Override
	public void handleBackgroundMessage(Message msg) {
		super.handleBackgroundMessage(msg);
		switch (msg.what) {
		case SET_AVOID_TIME:
			// Uploads the current fields. On success it reuses GET_AVOID_TIME_SUC to refresh the
			// label; on failure it only logs, and the local preference stays as written.
			UploadAvoidTimeTask task = new UploadAvoidTimeTask();
			HttpResponse response;
			try {
				response = task.request(user.getOwnOpenid(),
						user.getSecretCode(), start, end);
				if (response != null && response.isOk() && response.isUseful())
					sendEmptyUiMessage(GET_AVOID_TIME_SUC);
			} catch (AppException e) {
				e.printStackTrace();
			}
			break;
		case GET_AVOID_TIME:
			GetAvoidTimeTask task2 = new GetAvoidTimeTask();
			try {
				GetAvoidTimeTask.AvoidTimeResponse response2 = task2.request(user.getOwnOpenid(),
						user.getSecretCode());
				if (response2 != null && response2.isOk()
						&& response2.isUseful()) {
					// The period is packed as int[]{start, end} in obj, which handleUiMessage
					// detects with instanceof.
					Message message = new Message();
					message.what = GET_AVOID_TIME_SUC;
					message.obj = new int[] { response2.getStart(), response2.getEnd() };
					sendUiMessage(message);
				} else {
					// A null, not-ok or not-useful response and an AppException all end in
					// GET_AVOID_TIME_FAIL.
					sendEmptyUiMessage(GET_AVOID_TIME_FAIL);
				}
			} catch (AppException e) {
				e.printStackTrace();
				sendEmptyUiMessage(GET_AVOID_TIME_FAIL);
			}
			break;
		}
	}
}
