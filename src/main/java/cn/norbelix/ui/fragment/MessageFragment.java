/*
 * Shows the message tab with two entries, leave messages and notifications, each with its own
 * read-tag view. onCreateView inflates and wires the layout once. onResume asks
 * LeaveMessageOperator and NotificationOperator whether the current user's openid has unread
 * items, sets each tag, and clears MainActivity's unread indicator when neither has any. Tapping
 * an entry opens its list activity and hides that entry's tag at once; the next onResume
 * recomputes both tags from the operators.
 */
package cn.norbelix.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.norbelix.R;
import cn.norbelix.base.MCWorkerFragment;
import cn.norbelix.core.UserManager;
import cn.norbelix.db.helper.LeaveMessageOperator;
import cn.norbelix.db.helper.NotificationOperator;
import cn.norbelix.entity.User;
import cn.norbelix.ui.activity.LeaveMessageListActivity;
import cn.norbelix.ui.activity.MainActivity;
import cn.norbelix.ui.activity.NotificationListActivity;

public class MessageFragment extends MCWorkerFragment implements View.OnClickListener{
	
	private View view;
	private MainActivity activity;
	private ViewGroup notification;
	private ViewGroup leaveMessage;
	private User user;
	private View notificationReadTag;
	private View leavemessageReadTag;
	private NotificationOperator notificationOperator;

	{
		// Runs at construction, so the fragment keeps the user that was current then, and every
		// unread query in onResume uses that user's openid.
		user = UserManager.getInstance().getCurrentUser();
		notificationOperator = NotificationOperator.getInstance();
	}
	
	public static MessageFragment newInstance() {
		MessageFragment mFragment = new MessageFragment();
		return mFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The inflated view is cached for the fragment's lifetime; on a later call the same view
		// is detached from its old parent before it is returned, because a view can have only one
		// parent.
		if (view == null) {
			view = inflater.inflate(R.layout.fragment_message, container, false);
			activity = (MainActivity) getActivity();
			setRootView(view);
			
			leaveMessage = (ViewGroup) findViewById(R.id.leavemessage);
			notification = (ViewGroup) findViewById(R.id.notification);
			notificationReadTag = findViewById(R.id.notification_read_tag);
			leavemessageReadTag = findViewById(R.id.leavemessage_read_tag);
			
			leaveMessage.setOnClickListener(this);
			notification.setOnClickListener(this);
			findViewById(R.id.iv_common_right).setVisibility(View.INVISIBLE);
			findViewById(R.id.iv_common_other).setVisibility(View.INVISIBLE);
			((TextView)findViewById(R.id.tv_common_title)).setText("消息");
		} else {
			ViewGroup parent = (ViewGroup) view.getParent();
			parent.removeView(view);
		}
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		haveNewVoiceMessage(LeaveMessageOperator.getInstance().haveUnRead(user.getOwnOpenid()));
		haveNewNotification(notificationOperator.haveUnRead(user.getOwnOpenid()));
		// This only clears the activity's indicator; nothing in this class turns it back on.
		if (!LeaveMessageOperator.getInstance().haveUnRead(user.getOwnOpenid()) && !notificationOperator.haveUnRead(user.getOwnOpenid())) {
			activity.showUnread(false);
		}
	}
	
	@Override
	public void onClick(View v) {
		if (v == leaveMessage) {
			startActivity(new Intent(getActivity(), LeaveMessageListActivity.class));
			haveNewVoiceMessage(false);
		} else if (v == notification) {
			startActivity(new Intent(getActivity(), NotificationListActivity.class));
			haveNewNotification(false);
		}
	}
	
	@Override
	public void handleUiMessage(Message msg) {
		super.handleUiMessage(msg);
	}
	
	public void haveNewVoiceMessage(boolean haveNewMessage) {
		// The tags stay null until onCreateView has run, so calls made before then are ignored;
		// INVISIBLE keeps the tag's space in the layout.
		if (leavemessageReadTag != null) {
			if (haveNewMessage) {
				leavemessageReadTag.setVisibility(View.VISIBLE);
			} else {
				leavemessageReadTag.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	public void haveNewNotification(boolean haveNewNotification) {
		if (notificationReadTag != null) {
			if (haveNewNotification) {
				notificationReadTag.setVisibility(View.VISIBLE);
			} else {
				notificationReadTag.setVisibility(View.INVISIBLE);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
