/*
 * Shares a fixed image and text to Weibo through the Weibo SDK, authorizing by SSO first when no
 * usable token is saved. shareToSina reads the token from the "com_weibo_sdk_android" preference
 * file; a valid one leads straight to doSSOShare, otherwise authorization runs. On authorization
 * success AuthDialogListener parses the token into the accessToken field and requests the user's
 * profile. When that profile request returns a non-empty response, UserRequstListener saves the
 * same field to preferences and then shares, so the field must already be set by then.
 */
package cn.norbelix.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;

import cn.norbelix.core.FolderManager;

import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMessage;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.openapi.UsersAPI;
import com.wangpai.framework.base.LogUtil;

public class SinaSSoShare {
    private Activity activity;

    // IWeiboShareAPI 的实例
    private IWeiboShareAPI iWeiboShareAPI;

    /** 微博 Web 授权类，提供登陆等功能  */
    private AuthInfo mAuthInfo ;
    private SsoHandler mSsoHandler ;
    /**
     * Holds the most recently created instance; it is replaced whenever a different activity asks
     * for one.
     */
    private static SinaSSoShare instance;

    /**
     * Activities are compared by reference, so repeat calls from one activity reuse its instance
     * and SDK objects, while any other activity gets a fresh one.
     */
    public static SinaSSoShare getInstance(Activity activity){
        // 每个activity用自己的实例，不沿用已关闭的activity
        if(instance == null || instance.activity != activity){
            instance = new SinaSSoShare(activity);
        }
        return instance;
    }

    /**
     * Registers the app with the Weibo client each time an instance is built, which happens on
     * every switch of activity, then binds the SSO handler to this activity.
     */
    private SinaSSoShare(Activity act){
        //创建微博分享对象
        iWeiboShareAPI = WeiboShareSDK.createWeiboAPI(act, "YOUR_WEIBO_APP_KEY");
        //注册第三方应用到微博客户端中
        iWeiboShareAPI.registerApp();

        this.activity = act;

        // 创建微博实例
        mAuthInfo = new AuthInfo(act, "YOUR_WEIBO_APP_KEY", "http://app.example",
                "email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");
        mSsoHandler = new SsoHandler(act, mAuthInfo);
    }

    public void shareToSina(){
        Oauth2AccessToken accessToken = readAccessToken(activity);
        // A token saved by an earlier authorization is reused; with nothing saved, the reader's
        // defaults give an empty token with expiry 0, and authorization runs instead.
        if (accessToken.isSessionValid()) {
            doSSOShare();
        }else{
            sinaSSOAuth();
        }
    }

    private void doSSOShare(){
        //支持客户端的版本
        int supportVersion = iWeiboShareAPI.getWeiboAppSupportAPI();
        // Clients reporting 10351 or higher receive image plus text in one multi-message; any
        // lower value falls back to an image-only single message.
        if (supportVersion >= 10351) {
            sendMultiMessage();

        } else {
            sendSingleMessage();

        }
    }

    public SsoHandler getSsoHandler() {
        return mSsoHandler;
    }

    /***sso授权 ***/
    private void sinaSSOAuth() {
        mSsoHandler.authorizeClientSso(new AuthDialogListener());
    }

    /**发送单一消息*/
    private boolean sendSingleMessage() {

        WeiboMessage weiboMessage = new WeiboMessage();
        weiboMessage.mediaObject = getImageObj();
        SendMessageToWeiboRequest request = new SendMessageToWeiboRequest();
        // The current time in milliseconds, as a decimal string, becomes the request's transaction
        // id.
        request.transaction = String.valueOf(System.currentTimeMillis());
        request.message = weiboMessage;
        return iWeiboShareAPI.sendRequest(activity, request);
    }

    /**发送多消息*/
    private void sendMultiMessage() {

        WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
        weiboMessage.imageObject = getImageObj();
        weiboMessage.textObject = getTextObject();

        SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
        request.transaction = String.valueOf(System.currentTimeMillis());
        request.multiMessage = weiboMessage;
        iWeiboShareAPI.sendRequest(activity, request);
    }

    /**创建文本消息*/
    private TextObject getTextObject() {
        TextObject textObject = new TextObject();

        textObject.title = "暖心电话";
        String text = "在你需要的时候，总能找到一个人陪你聊天";

        // Caps long text: a 150-character string would become its first 109 characters plus "...",
        // 112 in all, before the link is appended; the fixed text here is shorter and passes
        // unchanged.
        if (text.length()> 110) {
            text = text.substring(0, 109);
            text =  text + "...";
        }
        text += "http://www.app.example";
        textObject.text = text;
        textObject.actionUrl = "http://www.app.example";

        return textObject;
    }

    /**创建图片消息*/
    private ImageObject getImageObj() {
        ImageObject imageObject = new ImageObject();
        // decodeFile returns null when the file at the share image path is missing or can't be
        // decoded.
        Bitmap bitmap = BitmapFactory.decodeFile(FolderManager.getShareImagePath(activity));
        imageObject.setImageObject(bitmap);
        imageObject.actionUrl = "http://www.app.example";
        imageObject.description = "在你需要的时候，总能找到一个人陪你聊天";
        return imageObject;
    }

    public IWeiboShareAPI getIWeiboShareAPI(){
        return iWeiboShareAPI;
    }

    /**读取Access_token，uid*/
    private Oauth2AccessToken readAccessToken(Context context){
        Oauth2AccessToken token = null;
        // With a null context no token is built and null is returned.
        if (context != null) {
            token = new Oauth2AccessToken();
            SharedPreferences pref = context.getSharedPreferences(
                    PREFERENCES_NAME, Context.MODE_APPEND);
            token.setUid(pref.getString(KEY_UID, ""));
            token.setToken(pref.getString(KEY_ACCESS_TOKEN, ""));
            token.setExpiresTime(pref.getLong(KEY_EXPIRES_IN, 0));
        }
        return token;
    }

    /**
     * writeAccessToken saves and readAccessToken loads the token under these same file and key
     * names.
     */
    private static final String PREFERENCES_NAME = "com_weibo_sdk_android";

    private static final String KEY_UID           = "uid";
    private static final String KEY_ACCESS_TOKEN  = "access_token";
    private static final String KEY_EXPIRES_IN    = "expires_in";

    /**写Access_token，uid*/
    private void writeAccessToken(Oauth2AccessToken token){
        // A null token is skipped, leaving any previously saved token in place.
        if (token != null) {
            SharedPreferences pref = activity.getSharedPreferences(
                    PREFERENCES_NAME, Context.MODE_APPEND);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString(KEY_UID, token.getUid());
            editor.putString(KEY_ACCESS_TOKEN, token.getToken());
            editor.putLong(KEY_EXPIRES_IN, token.getExpiresTime());
            editor.commit();
        }
    }

    /**
     * Set by AuthDialogListener.onComplete and read by UserRequstListener, whose callback receives
     * only the response text and not the token.
     */
    Oauth2AccessToken accessToken;
    // SSO 授权回调
    class AuthDialogListener implements WeiboAuthListener {


        /**
         * Cancelling and errors are ignored, so in those cases nothing is shared and no token is
         * saved.
         */
        @Override
        public void onCancel() {
        }

        @Override
        public void onComplete(Bundle values) {
            accessToken = Oauth2AccessToken.parseAccessToken(values);
            if (accessToken != null && accessToken.isSessionValid()) {
                UsersAPI usersAPI = new UsersAPI(activity,
                        "YOUR_WEIBO_APP_KEY", accessToken);

                // The uid is parsed as a long, so a non-numeric uid makes parseLong throw
                // NumberFormatException inside this callback.
                usersAPI.show(Long.parseLong(accessToken.getUid()),
                        new UserRequstListener());
            }
        }

        @Override
        public void onWeiboException(WeiboException e) {
        }
    }

    private class UserRequstListener implements RequestListener {

        @Override
        public void onComplete(String response) {
            // An empty response ends the flow: the token isn't saved and nothing is shared.
            if (!TextUtils.isEmpty(response)) {
                LogUtil.e("Log","微博response:" + response);
                // Saving before sharing lets the next shareToSina find a valid token and skip
                // authorization.
                writeAccessToken(accessToken);

                doSSOShare();
            }
        }


        @Override
        public void onWeiboException(WeiboException e) {
        }

    }

}
