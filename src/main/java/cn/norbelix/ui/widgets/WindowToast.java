/*
 * Process-wide singleton that shows queued text messages one at a time in an overlay window added
 * directly to the WindowManager. showMsg, callable from any thread, appends to msgs and, when
 * nothing is showing, posts the first message to a main-looper handler. handleUiMessage sizes the
 * text, adds the overlay at percentOfHeight of the screen height, and schedules a hide after the
 * message's duration. The hide then shows the next queued message or clears isShowing.
 */
package cn.norbelix.ui.widgets;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Layout;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.norbelix.R;
import cn.norbelix.app.MCApplication;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class WindowToast {
	
	private static WindowToast instance;
	
	private Context context;
	private WindowManager wm;
	private RelativeLayout layoutToast;
	private TextView tv;
	private LayoutParams windowParams;
	private final int MSG_SHOW_MESSAGE_SHORT = 1;
	private final int MSG_HIDE_MESSAGE = 2;
	
	private boolean isShowing;
	
	private ArrayList<Message> msgs = new ArrayList<Message>();

	/**
	 * Because gravity is TOP, this fraction of display height is the overlay's top offset; 0.8 on
	 * a 1280 px screen places it at y = 1024.
	 */
	private float percentOfHeight=0.8f;//最高的占比
	
	public void setYPosition(float percentOfHeight) {
		this.percentOfHeight = percentOfHeight;
	}

	/**
	 * Bound to the main looper so adding and removing the overlay run on the UI thread whatever
	 * thread calls showMsg.
	 */
	private Handler mUiHandler = new UiHandler(Looper.getMainLooper(), this);
	
	static private class UiHandler extends Handler {

		/**
		 * A weak reference keeps the handler from holding the toast alive; messages arriving after
		 * it is collected are dropped.
		 */
		private final WeakReference<WindowToast> mToastReference;

		public UiHandler(Looper looper, WindowToast toast) {
			super(looper);
			mToastReference = new WeakReference<WindowToast>(toast);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			if (mToastReference.get() != null) {
				mToastReference.get().handleUiMessage(msg);
			}

		}
	}
	
	private WindowToast(){
		context = MCApplication.getContext();
		wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		layoutToast = (RelativeLayout)inflater.inflate(R.layout.view_window_toast, null);
		tv = (TextView)layoutToast.findViewById(R.id.tv_toast);
		
		windowParams = new LayoutParams();
		// A system overlay window type, shown independently of any activity.
		windowParams.type = LayoutParams.TYPE_SYSTEM_OVERLAY;
		windowParams.format = PixelFormat.RGBA_8888;
		windowParams.flags =  LayoutParams.FLAG_NOT_TOUCH_MODAL;
		windowParams.gravity= Gravity.TOP | Gravity.CENTER_HORIZONTAL;
	}
	
	/**
	 * Synchronized so concurrent first calls create a single instance.
	 */
	public synchronized static WindowToast getInstance(){
		if(instance==null)instance = new WindowToast();
		return instance;
	}
	
	public synchronized void showMsg(String msg){
		Message message = new Message();
		message.what = MSG_SHOW_MESSAGE_SHORT;
		message.obj = msg;
		// arg1 carries the display time in ms; this overload uses 3000.
		message.arg1 = 3000;
		msgs.add(message);
		// Only an idle toast posts at once; otherwise the message waits in msgs until the hide
		// step pulls it, so messages never overlap.
		if(!isShowing){isShowing = true;mUiHandler.sendMessage(msgs.remove(0));}
	}
	
	
	public synchronized void showMsg(int duration,String msg){
		Message message = new Message();
		message.what = MSG_SHOW_MESSAGE_SHORT;
		message.obj = msg;
		message.arg1 = duration;
		msgs.add(message);
		// Same queueing as above, with a caller-chosen duration in ms.
		if(!isShowing){isShowing = true;mUiHandler.sendMessage(msgs.remove(0));}
	}
	
	public void handleUiMessage(Message msg){
		
		switch(msg.what){
		case MSG_SHOW_MESSAGE_SHORT:
			isShowing = true;
			String text = (String)msg.obj;
			tv.setText(text);
			TextPaint pFont = tv.getPaint();
			int strwid = (int)Layout.getDesiredWidth(text, 0,text.length(), pFont);
			int padding = tv.getPaddingLeft()+tv.getPaddingRight();
			RelativeLayout.LayoutParams tvLp = (RelativeLayout.LayoutParams)tv.getLayoutParams();
			int margin = tvLp.leftMargin + tvLp.rightMargin;
			// Needed width is text width plus padding plus margins, e.g. 400 px text with 40 px
			// padding and 20 px margins gives 460 px.
			int tvWidth = strwid + padding + margin;
			
			DisplayMetrics dm = new DisplayMetrics();
			Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			display.getMetrics(dm);
			
			// Capped at eight tenths of display width: on a 720 px display anything wider than 576
			// px is set to 576 px and wraps.
			if((dm.widthPixels*8/10)<tvWidth){
				tv.setWidth((dm.widthPixels*8/10));
			}else{
				tv.setWidth(tvWidth);
			}
			
			windowParams.width = LayoutParams.WRAP_CONTENT; 
			windowParams.height = LayoutParams.WRAP_CONTENT; 
			windowParams.y =  (int)(dm.heightPixels*percentOfHeight);
			wm.addView(layoutToast, windowParams);
			
			// The hide is scheduled from the shown message's own duration.
			mUiHandler.sendEmptyMessageDelayed(MSG_HIDE_MESSAGE, msg.arg1);
			break;
		case MSG_HIDE_MESSAGE:
			wm.removeView(layoutToast);
			// The overlay is removed before the next message is posted, because that message adds
			// the same layoutToast view again; isShowing is cleared only once the queue is empty.
			if(msgs.size()>0)mUiHandler.sendMessage(msgs.remove(0));
			else isShowing = false;
			break;
		}
	}
	
}
