/*
 * Dialog offering four share targets: WeChat chat, WeChat moments, Sina Weibo and QZone. A tap
 * closes the dialog, records a flag string, checks that the target app's package is installed, and
 * then either calls the matching SDK or shows a toast. WeChat shares send a webpage message with a
 * thumbnail made from the local share image. QZone shares pass a Bundle to Tencent with a listener
 * that forwards the result. The caller's OnShareListener reaches the WeChat path through
 * WXEntryActivity's static field and the QZone path through the inner listener, and getTag and
 * getTagId report the last tapped target after the dialog closes.
 */
package cn.norbelix.ui.dialog;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.norbelix.R;
import cn.norbelix.core.FolderManager;
import cn.norbelix.core.UserManager;
import cn.norbelix.entity.User;
import cn.norbelix.ui.widgets.ToastUtil;
import cn.norbelix.utils.AppUtil;
import cn.norbelix.utils.Constants;
import cn.norbelix.utils.SinaSSoShare;
import cn.norbelix.wxapi.WXEntryActivity;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.wangpai.framework.base.BaseDialog;

import java.util.ArrayList;

public class ShareUiDialog extends BaseDialog implements View.OnClickListener {
	
	private IWXAPI wxApi;
	/**
	 * Key of the last tapped target: "wechat", "wecatmoment", "sign" or "qq". It is null until the
	 * first tap, and it is set even when the target app turns out to be missing.
	 */
	private String flag;
	private Activity activity;
	WXEntryActivity.OnShareListener listener ;
	private Tencent mTencent;
	/**
	 * Read once when the dialog is built, so later user changes are not seen. If it is null,
	 * initShareGoldView leaves every label uncoloured.
	 */
	private User user = UserManager.getInstance().getCurrentUser();
	
	public ShareUiDialog(Activity activity){
        this(activity, R.style.MCTheme_Widget_Dialog);
    }

    public ShareUiDialog(Activity activity, int theme){
        super(activity, theme);

        this.activity = activity;
        setCanceledOnTouchOutside(true);
        setContentView(R.layout.dialog_share_ui);

        initView();
    }
    
    /**
     * A target whose share-gold value for the current user is 0 gets its label turned red. Every
     * other label keeps the colour from the layout.
     */
    private void initShareGoldView(){
    	TextView wechat = (TextView)findViewById(R.id.tv_wechat);
    	TextView wechatCicle = (TextView)findViewById(R.id.tv_wechatcircle);
    	TextView sina = (TextView)findViewById(R.id.tv_sina);
    	TextView qzone = (TextView)findViewById(R.id.tv_qzone);
    	if(user != null){
    		if(user.getSinaShareGold() == 0){
    			sina.setTextColor(getContext().getResources().getColor(R.color.common_red));
    		}
    		if(user.getWechatCircleShareGold() == 0){
    			wechatCicle.setTextColor(getContext().getResources().getColor(R.color.common_red));
    		}
    		if(user.getWechatShareGold() == 0){
    			wechat.setTextColor(getContext().getResources().getColor(R.color.common_red));
    		}
    		if(user.getqZoneShareGold() == 0){
    			qzone.setTextColor(getContext().getResources().getColor(R.color.common_red));
    		}
    		
    	}
    	
    }

    private void initView(){
    	initShareGoldView();
        findViewById(R.id.wechat).setOnClickListener(this);
        findViewById(R.id.wechatmoment).setOnClickListener(this);
        findViewById(R.id.sina).setOnClickListener(this);
        findViewById(R.id.qzone).setOnClickListener(this);
        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
       
    }

    @Override
    public void onClick(View v) {
        // Dismissal happens before the switch, so every target tap closes the dialog, including
        // one that ends in the not-installed toast.
        dismiss();
        switch (v.getId()) {
        case R.id.wechat:
        	flag="wechat";
        	// Shares only if the WeChat package is present. Otherwise the user gets a toast and no
        	// listener callback fires.
        	if(AppUtil.checkAppExistSimple(activity, "com.tencent.mm")){
        		shareToWechat("wechat");
        	}else{
        		ToastUtil.showMsg("您还没有安装微信，请安装后进行分享!");
        	}
        	break;
        case R.id.sina:
        	flag="sign";
        	if(AppUtil.checkAppExistSimple(activity, "com.sina.weibo")){
        		// The Sina path does not use the listener in this class, so this class reports no
        		// success or failure for it.
        		SinaSSoShare.getInstance(activity).shareToSina();
        	}else{
        		ToastUtil.showMsg("您还没有安装新浪微博，请安装后进行分享!");
        	}
        	break;
        case R.id.wechatmoment:
        	flag="wecatmoment";
        	if(AppUtil.checkAppExistSimple(activity, "com.tencent.mm")){
        		shareToWechat("wecatmoment");
        	}else{
        		ToastUtil.showMsg("您还没有安装微信，请安装后进行分享!");
        	}
        	break;
        case R.id.qzone:
        	flag = "qq";
        	if(AppUtil.checkAppExistSimple(activity, "com.tencent.mobileqq")){
        		shareToQZone();
        	}else{
        		ToastUtil.showMsg("您还没有安装手机QQ，请安装后进行分享!");
        	}
        	break;
        }
    }
    
    /**
     * Set this before a WeChat tap, because shareToWechat copies the value into WXEntryActivity at
     * send time. The QZone listener reads the field later, at callback time.
     */
    public void setOnShareListener(WXEntryActivity.OnShareListener listener){
    	this.listener = listener;
    }
    
    private void shareToQZone() {
    	// A new Tencent instance is created for each share. The Bundle uses req_type 1 with a
    	// title, summary, target URL, this app's name and a one-element imageUrl list holding the
    	// local share image path.
    	mTencent = Tencent.createInstance(Constants.QQ_APP_ID, getContext());
		Bundle params = new Bundle();
		params.putInt("req_type", 1);
		params.putString("title", "暖心电话");
		params.putString("summary","在你需要的时候，总能找到一个人陪你聊天");
		params.putString("targetUrl","http://share.example");
		params.putString("appName",AppUtil.getAppNameByPackageName(getContext(), getContext().getPackageName()));
		ArrayList<String>  list = new ArrayList<String>();
		list.add(FolderManager.getShareImagePath(getContext()));
		params.putStringArrayList("imageUrl",list);
		mTencent.shareToQzone(activity, params, new MyQQShareUIListener());
	}
    
    /**
     * Non-static inner class, so it reads the dialog's current listener when the callback arrives.
     * It maps onComplete to onSuccess, onCancel to onCancel and onError to onFail, and does
     * nothing when no listener is set.
     */
    class MyQQShareUIListener implements IUiListener{

		@Override
		public void onCancel() {
			if(listener != null){
	    		listener.onCancel();
	    	}
		}

		@Override
		public void onComplete(Object response) {
			if(listener != null){
	    		listener.onSuccess();
	        }
		}

		@Override
		public void onError(UiError error) {
			if(listener != null){
	    		listener.onFail();
	    	}
		}
    	
    }
    
    private void shareToWechat(String flag){
		wxApi = WXAPIFactory.createWXAPI(getContext(), "YOUR_WECHAT_APP_ID", false);
		
		// Static hand-off: the listener present right now is the one stored, and a later
		// setOnShareListener call does not update it.
		WXEntryActivity.listener = listener;
		
		WXMediaMessage msg = new WXMediaMessage();
		msg.title = "暖心电话";
		msg.description = "在你需要的时候，总能找到一个人陪你聊天";
		String imagePath = FolderManager.getShareImagePath(getContext());
		Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
		// The width is fixed at 150 px and the height keeps the aspect ratio, so a 600x400 image
		// gives 150x100. The full-size bitmap is recycled once scaled, since only the thumbnail is
		// attached.
		Bitmap bmpThum = Bitmap.createScaledBitmap(bitmap, 150, 150 * bitmap.getHeight() / bitmap.getWidth(), true);
		bitmap.recycle();
		msg.setThumbImage(bmpThum);
		
		WXWebpageObject pageObject = new WXWebpageObject();
		pageObject.webpageUrl = "http://share.example";
		msg.mediaObject = pageObject;
		
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("morechat");
		req.message = msg;
		// The parameter picks the WeChat scene. A value other than "wechat" or "wecatmoment"
		// leaves the Req's default scene.
		if(TextUtils.equals(flag, "wechat")){
			req.scene = SendMessageToWX.Req.WXSceneSession;
		}else if(TextUtils.equals(flag, "wecatmoment")){
			req.scene = SendMessageToWX.Req.WXSceneTimeline;
		}
		
		wxApi.sendReq(req);
	}
	
	private String buildTransaction(final String type) { //用于唯一标识一个请求  
		// For example, "morechat" yields "morechat" followed by the current epoch milliseconds,
		// and a null type yields the milliseconds alone.
		return type == null ? String.valueOf(System.currentTimeMillis()) : type
				+ System.currentTimeMillis();
	}
	
    public String getTag() {
    	return flag;
    }
    
    public int getTagId() {
    	// Maps the flag to a number: wechat gives 1, wecatmoment 2, sign 3 and qq 5. Anything
    	// else, including null before any tap, gives 0.
    	return TextUtils.equals(flag, "wechat") ? 1 : TextUtils.equals(flag, "wecatmoment") ? 2 : TextUtils.equals(flag, "sign") ? 3: TextUtils.equals(flag, "qq") ? 5 : 0;
    }
	
}
