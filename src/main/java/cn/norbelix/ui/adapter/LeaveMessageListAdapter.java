/*
 * Binds LeaveMessage entries into list rows and leaves playback, deletion and avatar taps to
 * subclasses through three abstract callbacks. For each row, getView asks the shared
 * AsyncVoiceFileLoader to load the message's voice data with this adapter as listener. It also
 * fills in the name, age, gender, send time, voice length and unread marker, then wires click
 * listeners that carry the row position. A LeavemsgAnimUtil built from R.dimen.message_max is
 * given the play view and voice length on every bind. The class is abstract, so the loader
 * callback and the three click handlers come from subclasses.
 */
package cn.norbelix.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.norbelix.R;
import cn.norbelix.base.BaseListAdapter;
import cn.norbelix.entity.LeaveMessage;
import cn.norbelix.utils.AppUtil;
import cn.norbelix.utils.AsyncVoiceFileLoader;
import cn.norbelix.utils.LeavemsgAnimUtil;
import cn.norbelix.utils.PicassoUtils;

public abstract class LeaveMessageListAdapter extends BaseListAdapter<LeaveMessage> implements AsyncVoiceFileLoader.OnVoiceFileLoadListener {
    private LeavemsgAnimUtil anim;
    private AsyncVoiceFileLoader loader;

    public LeaveMessageListAdapter(Context context, ViewGroup parent) {
        super(context, parent);
        // One animation helper and the loader singleton serve every row this adapter binds.
        anim = new LeavemsgAnimUtil(context, R.dimen.message_max);
        loader = AsyncVoiceFileLoader.getInstance();
    }

    @Override
    public int getCount() {
        return mDatas.size();
    }

    @Override
    public LeaveMessage getItem(int position) {
        if (position >= 0 && position < mDatas.size()) {
            return mDatas.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        if (position >= 0 && position < mDatas.size()) {
            // The row id is the message's voice id; out-of-range positions give -1.
            return mDatas.get(position).getVoiceId();
        }
        return -1;
    }

    @Override
	@SuppressLint("SimpleDateFormat")
	public View getView(final int position, View convertView, ViewGroup parent) {
        View view = null;
        CacheHodler cache = null;
        if (convertView == null) { 
            view = mInflater.inflate(R.layout.item_leave_message, null);
            cache = new CacheHodler();
            cache.headIcon = (ImageView)view.findViewById(R.id.headicon);
            cache.sex = (ImageView)view.findViewById(R.id.sex);
            cache.name = (TextView)view.findViewById(R.id.name);
            cache.age = (TextView)view.findViewById(R.id.age);
            cache.time = (TextView)view.findViewById(R.id.time);
            cache.voiceTime = (TextView)view.findViewById(R.id.voice_size);
            cache.play = view.findViewById(R.id.play);
            cache.unread = view.findViewById(R.id.unread);
            cache.delete = view.findViewById(R.id.delete);
            view.setTag(R.id.tag_item_cache,cache);
        } else {
            view = convertView;
            cache = (CacheHodler) view.getTag(R.id.tag_item_cache);
        }
        final LeaveMessage leaveMessage = mDatas.get(position);
        if (leaveMessage != null) {
            if (leaveMessage != null) {
            	// Runs on every bind, including when a recycled row is bound again to the same or
            	// another message.
            	loader.downloadScript(mContext, leaveMessage, this);
                // The name is shortened by parseName so it fits a display weight of 12.
                cache.name.setText(parseName(leaveMessage.getName()));
                cache.age.setText(leaveMessage.getAge() + "");
                // The length is followed by two apostrophes, so 15 is shown as 15''.
                cache.voiceTime.setText(leaveMessage.getVoiceLength() + "''");
                cache.time.setText(AppUtil.formatTime(leaveMessage.getVoiceSendTime(), false));
                if (leaveMessage.getSex() == 0) {
                    cache.sex.setImageResource(R.drawable.img_male);
                    ((ViewGroup)cache.sex.getParent()).setBackgroundResource(R.drawable.img_bg_male);
                } else {
                    cache.sex.setImageResource(R.drawable.img_female);
                    ((ViewGroup)cache.sex.getParent()).setBackgroundResource(R.drawable.bg_female);
                }

                // Status 1 hides the unread marker; any other status shows it, which also resets
                // recycled rows.
                if (leaveMessage.getStatus() == 1) {
                    cache.unread.setVisibility(View.INVISIBLE);
                } else {
                    cache.unread.setVisibility(View.VISIBLE);
                }

                // The play container's first child must be an ImageView whose drawable is an
                // AnimationDrawable; stopping it keeps a recycled row from carrying on another
                // message's playback animation.
                AnimationDrawable animationDrawable = (AnimationDrawable)
                        ((ImageView)((ViewGroup)cache.play).getChildAt(0)).getDrawable();
                animationDrawable.stop();
                /**　播放留言 */
                final CacheHodler hodler = cache;
                cache.play.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The subclass receives the play container's first child and the unread
                        // marker, so it can animate playback and clear the marker.
                        playLeaveMessage(position, (ImageView)((ViewGroup)view).getChildAt(0), hodler.unread);
                    }
                });

                /**　删除留言 */
                cache.delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    	// Only the position is passed on; removing the entry from the data is left
                    	// to the subclass.
                    	delLeaveMessage(position);
                    }
                });

                // The helper is given the play container and the voice length, which it can use to
                // set the container's size for this message.
                anim.start(cache.play, leaveMessage.getVoiceLength());
                /**　头像 */
				String url;
				if (AppUtil.isQiniu(leaveMessage.getHeadIconUrl())) {
					// Uses the same two-base-address rule as the grid adapter, with a
					// leave-message placeholder image.
					url = AppUtil.getSmallUrl("http://cdn.example/" + leaveMessage.getHeadIconUrl());
				} else {
					url = "http://app.example/" + leaveMessage.getHeadIconUrl();
				}
				PicassoUtils.load(mContext, url,
						cache.headIcon, R.drawable.img_default_leave_mesage);
            }
        }

        ((ViewGroup)cache.headIcon.getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	// Passes the message captured when this row was bound, which may be null if the
            	// entry was null.
            	headIconClick(view, leaveMessage);
            }
        });
        return view;
	}

    public abstract void headIconClick(View view, LeaveMessage message);

    public abstract void delLeaveMessage(int position);

    /**
     * position is the row index; imageView is the play container's first child and unread is the
     * row's unread marker.
     */
    public abstract void playLeaveMessage(int position, ImageView imageView, View unread);

    /**
     * Shortens a name by weight: each character that AppUtil.hanziLen counts as Chinese weighs 2,
     * and every other character weighs 1. A trimmed name that weighs more than 12 is copied
     * character by character until the running weight reaches 12, and then "..." is added. For
     * example, 14 Latin letters become the first 12 plus "...", and 7 Chinese characters become
     * the first 6 plus "...".
     */
    private String parseName(String name) {
        String str = name.trim();
        int hanziLen = AppUtil.hanziLen(str);
        // 中文+2，英文、数字+1 最大字符长度为12
        if (hanziLen * 2 + str.length() - hanziLen > 12) {
            StringBuffer stringBuffer = new StringBuffer();
            int len = 0;
            for (int i = 0; i < str.length(); i++) {
                String item = str.substring(i, i + 1);
                if (AppUtil.hanziLen(item) > 0) {
                    len += 2;
                } else if (TextUtils.equals(item, "")) {
                    continue;
                } else {
                    len += 1;
                }

                stringBuffer.append(item);
                // The check comes after appending, so a Chinese character that takes the weight
                // from 11 to 13 is still kept.
                if (len >= 12) {
                    stringBuffer.append("...");
                    str = stringBuffer.toString();
                    return str;
                }
            }
        }

        return str;
    }

    final class CacheHodler {
        ImageView headIcon;
        ImageView sex;
        TextView name;
        TextView age;
        TextView voiceTime;
        TextView time;
        View play;
        View unread;
        View delete;
    }
}
