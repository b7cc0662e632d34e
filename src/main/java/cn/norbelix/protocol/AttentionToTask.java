/*
 * Asks the server to make the caller follow another user through a GET request, and returns only
 * the reply's status code and message. request fills a table with the caller's nickname, open id
 * and secret code and the followed user's open id. It sends the table via McHttpClient.request and
 * then has the response package fill an AttentionListTask.AttentionResponse. The parser logs the
 * body, copies status_code and msg, and sets ok once both were read.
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
 * 描述：关注他人
 */
public class AttentionToTask {

    /**
     * uOpenId and secretCode identify the caller, and aOpenId is the user to follow. A null for
     * any of them throws NullPointerException from Hashtable.put.
     */
    public HttpResponse request(String uOpenId, String secretCode, String uName,
            String aOpenId) throws AppException {
        Hashtable<String, Object> params = new Hashtable<String, Object>();
        params.put("uName", uName);
        params.put("a_open_id", aOpenId);
        params.put("open_id", uOpenId);
        params.put("secret_code", secretCode);
        HttpRequestPackage requestHandler = new HttpRequestPackage();
        ResponsePackage responseHandler = new AttentionToResponsePackage();
        // Only the status part of this AttentionResponse is written, and its list remains null.
        AttentionListTask.AttentionResponse response = new AttentionListTask.AttentionResponse();
        requestHandler.setParams(params);
        McHttpClient.request(requestHandler, responseHandler);
        responseHandler.getResponseData(response);
        return response;
    }

    private class HttpRequestPackage extends BaseRequestPackage {

        @Override
        public String getUrl() {
            return "https://app.backend.example/userRelationship/addForce?";
        }

        @Override
        public int getRequestType() {
            return TYPE_GET;
        }
    }

    private class AttentionToResponsePackage
            extends
            BaseResponsePackage<HttpResponse> {

        @Override
        protected void handleResponse(HttpResponse response, String responseString) {
            LogUtil.e(AttentionToTask.class.getSimpleName(), "jsonStr："
                    + responseString);
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(responseString);

                // If status_code is missing the method stops before msg, and if msg is missing the
                // code is stored without a message. In both cases ok is not set.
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
