/*
 * Logs the user out on the server by sending the open id and secret code as a GET request through
 * McHttpClient. Only the reply's status code and message are read back into a plain HttpResponse.
 * The private request package supplies the endpoint and method, and the response package parses
 * the JSON body.
 */
package cn.norbelix.protocol;

import cn.norbelix.base.BaseRequestPackage;
import cn.norbelix.base.BaseResponsePackage;
import cn.norbelix.http.HttpResponse;
import cn.norbelix.http.McHttpClient;
import cn.norbelix.http.ResponsePackage;

import com.wangpai.framework.base.AppException;
import com.wangpai.framework.base.LogUtil;

import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注销登陆
 */
public class LoginOutTask {

    public HttpResponse request(String openId,String secretKey) throws AppException{
        // Both values go into a Hashtable, which throws NullPointerException on null, so callers
        // must pass non-null strings.
        Hashtable<String, Object> params = new Hashtable<String, Object>();
        params.put("open_id", openId);
        params.put("secret_code", secretKey);
        HttpRequestPackage requestPackage=new HttpRequestPackage();
        ResponsePackage  responsePackage=new LoginoutResponsePackage();
        HttpResponse responseObj=new HttpResponse();
        requestPackage.setParams(params);
        McHttpClient.request(requestPackage, responsePackage);
        responsePackage.getResponseData(responseObj);
        return responseObj;
    }
    
    private class  HttpRequestPackage extends BaseRequestPackage{

        @Override
        public String getUrl() {
            return "https://api.voiceapp.example/user/loginOut?";
        }
        @Override
        public int getRequestType() {
            return TYPE_GET;
        }
    }
    
    
    private class  LoginoutResponsePackage extends BaseResponsePackage<HttpResponse>{

        @Override
        protected void handleResponse(HttpResponse responseObj,String jsonStr) {
            LogUtil.e(LoginOutTask.class.getSimpleName(), "jsonStr："+jsonStr);
            try {
                JSONObject jsonObj = new JSONObject(jsonStr);
                responseObj.setStatusCode(jsonObj.getInt("status_code"));
                responseObj.setMsg(jsonObj.getString("msg"));
                responseObj.setOk(true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
