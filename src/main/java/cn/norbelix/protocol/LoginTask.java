/*
 * Signs a user in, either with an account and password or with a token plus profile fields, and
 * posts the parameters through McHttpClient. request builds the parameter table, adds the client
 * id stored in preferences and the version fields, then hands the request and response packages to
 * the client. The response package parses the JSON reply into a LoginResponse. On status 0 it
 * builds a User from the reply's open id, secret code and nested user object.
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
import com.wangpai.framework.utils.MD5Util;

import java.text.ParseException;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginTask {
    
    public LoginResponse request(Context context,String token,String account,int loginType,String password,
            String uSex,String uPicUrl,String uCity,String uName,String imei,String uBirthday)
            throws AppException {
        // Hashtable throws NullPointerException on a null value, so every argument that is put
        // below must be non-null. Only uCity is guarded against null.
        Hashtable<String, Object> params = new Hashtable<String, Object>();
        params.put("account", account);
        params.put("loginType", loginType);
        params.put("imei", imei);
        params.put("clientId", PreferenceUtils.readClientId(context));
       // loginType 4 sends only the password beyond the shared fields. Any other value sends the
       // token, the profile fields and an MD5 signature instead.
       if (loginType == 4) {//密码登录
            params.put("password", password);
        }else{//token登录
            params.put("token", token);
            params.put("uSex", uSex);
            params.put("uPicUrl", uPicUrl);
            // A null city is sent as an empty string, because Hashtable cannot hold null. The
            // other profile fields get no such guard.
            if(uCity == null){
                params.put("uCity", "");
            }else{
                params.put("uCity", uCity);
            }
            params.put("uName", uName);
            // The signature is the MD5 of account, imei and token joined in that order. For
            // example, account "u1", imei "99" and token "t" hash the string "u199t".
            params.put("Secret_code", MD5Util.getMd5(account+imei+token));
		}
       // Runs after the branch, so the version fields are sent for both kinds of login.
       AppUtil.putVersionParam(params, context);
        HttpRequestPackage requestPackage = new HttpRequestPackage();
        ResponsePackage responsePackage = new HttpResponsePackage();
        LoginResponse responseObj = new LoginResponse();
        requestPackage.setParams(params);
        McHttpClient.request(requestPackage, responsePackage);
        responsePackage.getResponseData(responseObj);
        return responseObj;
    }

    private class HttpRequestPackage extends BaseRequestPackage {
        @Override
        public String getUrl() {
            return "https://api.voiceapp.example/user/login?";
        };

        @Override
        public int getRequestType() {
            return TYPE_POST;
        }
    }

    private class HttpResponsePackage extends BaseResponsePackage<LoginResponse> {

        @Override
        protected void handleResponse(LoginResponse responseObj, String jsonStr) {
            LogUtil.e(getClass().getSimpleName(), "jsonStr received");
            try {
                JSONObject jsonObj = new JSONObject(jsonStr);
                responseObj.setStatusCode(jsonObj.getInt("status_code"));
                responseObj.setMsg(jsonObj.getString("msg"));
                // The User is built only when status_code is 0. On any other status user stays
                // null while ok still becomes true, so callers must judge success by the status
                // code.
                if (responseObj.getStatusCode() == 0) {//成功
                    User user=new User();
                    user.setOwnOpenid(jsonObj.getString("open_id"));
                    user.setSecretCode(jsonObj.getString("secret_code"));
                    //解析JsonObject
                    JSONObject userJson=jsonObj.getJSONObject("user");
                    // Fills the remaining User fields from the nested object. It can throw
                    // ParseException, which, like a JSONException, is caught below and skips
                    // setOk.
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

    public static class LoginResponse extends HttpResponse {

        private static final long serialVersionUID = 3946402448890080750L;
        /**
         * Null unless the server answered with status 0 and the whole body parsed.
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
