/*
 * Registers a new account. request sends the caller's profile, phone, password and other fields,
 * plus the client id stored in preferences and the version fields, to the server through
 * McHttpClient. The response package reads the status and message. On status 0 it builds the new
 * User from the returned open id, secret code and nested user object, parsed the same way as in
 * LoginTask.
 */
package cn.norbelix.protocol;

import android.content.Context;

import cn.norbelix.base.BaseRequestPackage;
import cn.norbelix.base.BaseResponsePackage;
import cn.norbelix.entity.User;
import cn.norbelix.http.HttpResponse;
import cn.norbelix.http.McHttpClient;
import cn.norbelix.http.ResponsePackage;
import cn.norbelix.utils.AppUtil;
import cn.norbelix.utils.PreferenceUtils;

import com.wangpai.framework.base.AppException;
import com.wangpai.framework.base.LogUtil;

import java.text.ParseException;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册
 */
public class RegisterTask {
    
    public RegisterResponse request(Context context,String uName,String uMobilePhone,String password,String uBirthday,String sex,
            String imei,String ccd,String code,String city,String prefix,String headerPath) throws AppException {
        // All eleven string arguments are put directly, and Hashtable throws NullPointerException
        // on a null value, so each one must be non-null.
        Hashtable<String, Object> params = new Hashtable<String, Object>();
        params.put("uName", uName);
        params.put("uMobilePhone", uMobilePhone);
        params.put("password", password);
        params.put("uBirthday", uBirthday);
        params.put("sex", sex);
        params.put("imei", imei);
        params.put("ccd", ccd);
        params.put("code", code);
        params.put("city", city);
        params.put("prefix", prefix);
        params.put("headerPath", headerPath);
        params.put("clientId", PreferenceUtils.readClientId(context));
        // The version fields are added last, after the client id read from preferences.
        AppUtil.putVersionParam(params, context);
        HttpRequestPackage requestPackage=new HttpRequestPackage();
        ResponsePackage  responsePackage=new HttpResponsePackage();
        RegisterResponse responseObj=new RegisterResponse();
        requestPackage.setParams(params);
        McHttpClient.request(requestPackage, responsePackage);
        responsePackage.getResponseData(responseObj);
        return responseObj;
    }

    
    private class  HttpRequestPackage extends BaseRequestPackage{

        @Override
        public String getUrl() {
            return "https://api.voiceapp.example/user/registerUser?";
        }
        @Override
        public int getRequestType() {
            return TYPE_GET;
        }
    }
    
    private class  HttpResponsePackage extends BaseResponsePackage<RegisterResponse>{

        @Override
        protected void handleResponse(RegisterResponse responseObj,String jsonStr) {
            LogUtil.e(getClass().getSimpleName(), "jsonStr received");
            try {
                JSONObject jsonObj = new JSONObject(jsonStr);
                responseObj.setStatusCode(jsonObj.getInt("status_code"));
                responseObj.setMsg(jsonObj.getString("msg"));
                // The User is built only on status 0. Any other status leaves user null with ok
                // still true, so success is judged by the status code.
                if (responseObj.getStatusCode() == 0) {//成功
                    User user=new User();
                    user.setOwnOpenid(jsonObj.getString("open_id"));
                    user.setSecretCode(jsonObj.getString("secret_code"));
                    //解析JsonObject
                    JSONObject userJson=jsonObj.getJSONObject("user");
                    // parseJson can throw ParseException, which is caught below. Either exception
                    // skips both setUser and setOk.
                    User.parseJson(user, userJson);
                    responseObj.setUser(user);
                }
                responseObj.setOk(true);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (ParseException e) {
                e.printStackTrace();
            }
            
            
        }
    }
    
    public static class RegisterResponse extends HttpResponse {

        private static final long serialVersionUID = 2494950827968201527L;
        /**
         * Null unless the server returned status 0 and parsing finished.
         */
        private User user;
        

        public User getUser() {
            return user;
        }

        public void setUser(User user) {
            this.user = user;
        }

    }
}
