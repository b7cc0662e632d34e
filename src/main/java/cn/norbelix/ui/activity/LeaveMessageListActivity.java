/*
 * Lists the current user's voice leave messages, read from the local database newest first, and
 * lets the user play, delete or open the sender's profile. Adapter callbacks on the UI thread post
 * messages to the background handler, which downloads and plays audio or calls the delete and
 * mark-read requests, then posts results back to handleUiMessage. The shared fields adapter,
 * beforeAnimation and user are set on the UI thread and read on the background one. Playback is
 * paused when the activity stops and stopped when it is destroyed.
 */
package cn.norbelix.ui.activity;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import cn.norbelix.R;
import cn.norbelix.base.BaseListAdapter;
import cn.norbelix.base.BaseListFragmentActivity;
import cn.norbelix.core.UserManager;
import cn.norbelix.db.helper.LeaveMessageOperator;
import cn.norbelix.entity.LeaveMessage;
import cn.norbelix.entity.User;
import cn.norbelix.http.HttpResponse;
import cn.norbelix.protocol.DelLeaveMessageTask;
import cn.norbelix.protocol.ReadLeaveMsgTask;
import cn.norbelix.ui.adapter.LeaveMessageListAdapter;
import cn.norbelix.ui.widgets.DelSlideListView;
import cn.norbelix.ui.widgets.ListViewonSingleTapUpListenner;
import cn.norbelix.ui.widgets.OnDeleteListioner;
import cn.norbelix.ui.widgets.ToastUtil;
import cn.norbelix.utils.AppUtil;
import cn.norbelix.voice.core.PlayOnlineAudio;

import com.wangpai.framework.base.AppException;

import java.util.ArrayList;

/**
 * 留言列表界面
 */
public class LeaveMessageListActivity extends
		BaseListFragmentActivity<LeaveMessage> implements
		OnDeleteListioner, ListViewonSingleTapUpListenner {
	/**
	 * This is the base class's mListView cast to DelSlideListView; it only receives the delete and
	 * tap listeners once onCreate has run.
	 */
	DelSlideListView mDelSlideListView;
	private LeaveMessageListAdapter adapter;// 适配器
	private LeaveMessageOperator operator = LeaveMessageOperator.getInstance();
	private PlayOnlineAudio play;// 播放器
	/**
	 * This is set in playLeaveMessage before PLAY_AUDIO is posted and read later by the background
	 * handler, so a second tap before that message is handled replaces it.
	 */
	private AnimationDrawable beforeAnimation;// 动画
	private static final int PLAY_AUDIO = 10;
	private static final int PREPARE_AUDIO = 11;
	private static final int UPDATE_TIME = 12;
	private static final int DEL_LEAVE_MESSAG = 13;
	private static final int DEL_LEAVE_MESSAG_SUC = 14;
	private static final int DEL_LEAVE_MESSAG_FAIL = 15;
	private static final int READ_MESSAGE_SUC = 16;
	private User user;
	int i = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		findViewById(R.id.tv_common_title_bar_right).setVisibility(View.INVISIBLE);
		play = new PlayOnlineAudio(LeaveMessageListActivity.this);
		mDelSlideListView = (DelSlideListView) mListView;
		mDelSlideListView.setDeleteListioner(this);
		mDelSlideListView.setSingleTapUpListenner(this);
		// Cached once; its openid and secret code sign the mark-read and delete requests.
		user = UserManager.getInstance().getCurrentUser();
	}

	@Override
	protected String initTitle() {
		return "留言";
	}

	@Override
	protected int findLayoutId() {
		return R.layout.activity_leave_message;
	}

	@Override
	protected BaseListAdapter<LeaveMessage> createAdapter() {
		// Raised to Integer.MAX_VALUE before the adapter exists, so any count of loaded messages
		// stays under the page size.
		PAGE_SIZE = Integer.MAX_VALUE;
		adapter = new LeaveMessageListAdapter(this, mListView) {
			@Override
			public void beforeDownload(LeaveMessage info) {
			}

			@Override
			public void finishDownload(LeaveMessage info) {
			}

			@Override
			public void onError(LeaveMessage info) {
			}

			@Override
			public void playLeaveMessage(int position, ImageView iv,
					View unRead) {
				// The position rides on the unread marker view, so the background handler can
				// recover the row index from msg.obj alone.
				unRead.setTag(position);
				mDelSlideListView.onSingleTapUp(null);
				// The cast requires the icon's drawable to be an AnimationDrawable, or a
				// ClassCastException is thrown here.
				beforeAnimation = (AnimationDrawable) iv.getDrawable();// 获取该图片的动画资源
				Message msg = new Message();
				msg.obj = unRead;
				msg.what = PLAY_AUDIO;
				sendBackgroundMessage(msg);
			}

			@Override
			public void delLeaveMessage(int position) {
				Message msg = new Message();
				msg.what = DEL_LEAVE_MESSAG;
				// The position is boxed as an Integer; the background handler unboxes it with an
				// (int) cast.
				msg.obj = position;
				sendBackgroundMessage(msg);
			}

			@Override
			public void headIconClick(View view, LeaveMessage info) {
				// Builds a User from the message's sender fields for the profile screen and pauses
				// playback so audio stops under it; any exception is swallowed.
				try {
					User user =new User();
					user.setOwnOpenid(info.getOpenId());
					user.setUserName(info.getName());
					user.setAge(info.getAge());
					user.setGender(info.getSex());
					user.setDefaultHeaderPhotoUrl(info.getHeadIconUrl());
					startActivity(OtherHomePageActivity.createIntent(
							LeaveMessageListActivity.this,user));
					if (play != null) {
						play.pause();
						play.stopAnimation();
					}
				} catch (Exception e) {
				}

			}
		};
		return adapter;
	}

	@Override
	protected ArrayList<LeaveMessage> loadDatas() {
		ArrayList<LeaveMessage> datas;
		try {
			// This selects rows whose owneropenid is the current user's, newest voiceSendTime
			// first; any exception yields an empty list instead.
			datas = (ArrayList<LeaveMessage>) operator
					.query("owneropenid=?",
							new String[] { UserManager.getInstance()
									.getCurrentUser().getOwnOpenid() },
							"voiceSendTime DESC");
		} catch (Exception e) {
			datas = new ArrayList<LeaveMessage>();
		}
		return datas;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		super.onItemClick(parent, view, position, id);
	}

	@Override
	public void handleUiMessage(Message msg) {
		super.handleUiMessage(msg);
		switch (msg.what) {
		case DEL_LEAVE_MESSAG_SUC:
			// msg.obj is the deleted message; the adapter data changes only on the UI thread.
			adapter.getDatas().remove(msg.obj);
			mDelSlideListView.onSingleTapUp(null);
			adapter.notifyDataSetChanged();
			ToastUtil.showMsg("删除成功");
			break;
		case DEL_LEAVE_MESSAG_FAIL:
			ToastUtil.showMsg("删除失败");
			break;
		case READ_MESSAGE_SUC:
			// This hides the unread marker that PLAY_AUDIO passed on after marking the message
			// read.
			View unRead = (View) msg.obj;
			unRead.setVisibility(View.GONE);
			break;
		}
	}
	
	private void setLeaveMsgRead(int position){
		try {
			// The adapter's item id is sent as the server-side message id; an AppException is only
			// logged.
			new  ReadLeaveMsgTask().request(user.getOwnOpenid(), user.getSecretCode(), String.valueOf(adapter.getItemId(position)));
		} catch (AppException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void handleBackgroundMessage(Message msg) {
		super.handleBackgroundMessage(msg);
		switch (msg.what) {
		case PLAY_AUDIO:
			View unRead = (View) msg.obj;
			int pos = (Integer) unRead.getTag();
			String url;
			// When AppUtil.isQiniu accepts the stored voice URL it gets one host prefix, otherwise
			// the other.
			if (AppUtil.isQiniu(adapter.getItem(pos).getVoiceUrl())) {
				url = "http://voice-cdn.example/" + adapter.getItem(pos).getVoiceUrl();
			}else {
				 url = "http://app.chatservice.example/"+ adapter.getItem(pos).getVoiceUrl();
			}
			// The file is downloaded on this background thread and the returned local path is
			// played with the tapped icon's animation.
			String path = AppUtil.downloadFile(url);
			play.playUrl(path, beforeAnimation);
			// Only a status other than 1 runs this block. Status 0, for example, tells the server,
			// stores 1 locally and hides the marker, so replaying the same item skips it.
			if (adapter.getItem(pos).getStatus() !=1) {
				setLeaveMsgRead(pos);
				LeaveMessage lm = adapter.getDatas().get(pos);
				lm.setStatus(1);
				operator.updateToRead(lm);
				Message message=new Message();
				message.obj=unRead;
				message.what=READ_MESSAGE_SUC;
				sendUiMessage(message);
			}
			break;
		case DEL_LEAVE_MESSAG:
			try {

				// The request carries the openid, secret code, item id, voice URL and a fixed
				// string.
				HttpResponse response = new DelLeaveMessageTask().request(
						user.getOwnOpenid(), user.getSecretCode(), String
								.valueOf(adapter.getItemId((int) msg.obj)),
						adapter.getItem((int) msg.obj).getVoiceUrl(),"norbelix-voice");
				// When the response is not both ok and useful, no UI message is sent at all.
				if (response.isOk()&&response.isUseful()) {
					if (response.getStatusCode() == 0) {
						// The local row and the in-memory item go only after the server reports
						// status 0; the item's removal and the list refresh then run on the UI
						// thread.
						String whereClause = "voiceId = ? ";
						String[] whereArgs = { String
								.valueOf(adapter.getItemId((int) msg.obj)) };
						operator.delete(whereClause, whereArgs);
						Message message = new Message();
						message.what = DEL_LEAVE_MESSAG_SUC;
						// The item object is passed, not its index, so msg.obj being an Object
						// makes List.remove pick remove(Object) on the UI side.
						message.obj = adapter.getDatas().get((int) msg.obj);
						sendUiMessage(message);
					} else {
						sendEmptyUiMessage(DEL_LEAVE_MESSAG_FAIL);
					}
				}
			} catch (AppException e) {
				// The failure is only logged; the user gets no toast.
				e.printStackTrace();
				break;
			}
			break;
		}
	}

	@Override
	public void onSingleTapUp() {

	}

	/**
	 * Any row may be slid open for deletion.
	 */
	@Override
	public boolean isCandelete(int pos) {

		return true;
	}

	@Override
	public void onDelete(int index) {
	}

	@Override
	public void onBack() {
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Stopping pauses the audio and its animation; only onDestroy calls stop.
		if (play != null) {
			play.pause();
			play.stopAnimation();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (play != null) {
			play.stop();
		}
	}
}
