/*
 * Asks the server whether the caller already follows another user, with the answer carried only in
 * the reply's status code and message. request places the nickname, the other user's open id and
 * the caller's open id and secret code in a table. It sends the table through McHttpClient.request
 * as a GET and lets the response package fill a plain HttpResponse. The parser logs the raw body,
 * reads status_code and msg, and sets ok once both are read.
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
 * 描述：检查是否已关注
 */
public class AttentionRelationCheckTask {

    /**
     * guestUOpenId is the user being checked (a_open_id), while openId and secretCode identify the
     * caller. Null arguments are rejected by Hashtable.put with NullPointerException.
     */
    public HttpResponse request(String openId, String secretCode,
            String uName, String guestUOpenId) throws AppException {
        Hashtable<String, Object> params = new Hashtable<String, Object>();
        params.put("uName", uName);
        params.put("a_open_id", guestUOpenId);
        params.put("open_id", openId);
        params.put("secret_code", secretCode);
        HttpRequestPackage requestHandler = new HttpRequestPackage();
        ResponsePackage responseHandler = new AttentionResponsePackage();
        // A plain HttpResponse is enough here, because the parser writes only the status code,
        // message and ok.
        HttpResponse response = new HttpResponse();
        requestHandler.setParams(params);
        McHttpClient.request(requestHandler, responseHandler);
        responseHandler.getResponseData(response);
        return response;
    }

    private class HttpRequestPackage extends BaseRequestPackage {

        @Override
        public String getUrl() {
            return "https://app.backend.example/userRelationship/checkUserForce?";
        }

        @Override
        public int getRequestType() {
            return TYPE_GET;
        }
    }

    private class AttentionResponsePackage
            extends
            BaseResponsePackage<HttpResponse> {

        @Override
        protected void handleResponse(HttpResponse response, String responseString) {
            LogUtil.e(AttentionRelationCheckTask.class.getSimpleName(),
                    "jsonStr：" + responseString);
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(responseString);

                // A missing status_code or msg throws JSONException, which is caught and printed.
                // request still returns normally, and only the unset ok flag shows the failure.
                response.setStatusCode(jsonObject.getInt("status_code"));
                response.setMsg(jsonObject.getString("msg"));
                response.setOk(true);
            }
            catch (JSONException e) {
                e.printStackTrace();
            }

        }

    }
}
