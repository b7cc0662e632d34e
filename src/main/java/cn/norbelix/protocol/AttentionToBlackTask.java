/*
 * Asks the server to add another user to the caller's blacklist through a GET request, and returns
 * the status code and message of the reply. request puts the caller's nickname, open id and secret
 * code and the other user's open id in a table, and attaches it to the request package. It calls
 * McHttpClient.request with both packages and then has the response package fill an
 * AttentionListTask.AttentionResponse. The parser logs the body, reads status_code and msg, and
 * sets ok after both.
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
 * 描述：将关注人加入黑名单
 */
public class AttentionToBlackTask {

    /**
     * The keys are the same as in AttentionRemoveBlackTask and AttentionCancelTask. guestOpenId is
     * the user to block, sent as a_open_id, and nulls are rejected by Hashtable with
     * NullPointerException.
     */
    public HttpResponse request(String selfOpenId, String selfSecretCode,
            String selfNickName, String guestOpenId) throws AppException {
        Hashtable<String, Object> params = new Hashtable<String, Object>();
        params.put("uName", selfNickName);
        params.put("a_open_id", guestOpenId);
        params.put("open_id", selfOpenId);
        params.put("secret_code", selfSecretCode);
        HttpRequestPackage requestHandler = new HttpRequestPackage();
        ResponsePackage responseHandler = new AttentionToResponsePackage();
        // No list is parsed for this call, so the returned AttentionResponse keeps a null
        // attention list.
        AttentionListTask.AttentionResponse response = new AttentionListTask.AttentionResponse();
        requestHandler.setParams(params);
        McHttpClient.request(requestHandler, responseHandler);
        responseHandler.getResponseData(response);
        return response;
    }

    private class HttpRequestPackage extends BaseRequestPackage {

        @Override
        public String getUrl() {
            return "https://app.backend.example/userRelationship/addUserToBlacklist?";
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
            LogUtil.e(AttentionToBlackTask.class.getSimpleName(), "jsonStr："
                    + responseString);
            JSONObject jsonObject = null;
            try {
                // A body that fails to parse, or lacks either key, is only printed. The result
                // then carries no status from this reply, and ok is not set here.
                jsonObject = new JSONObject(responseString);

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
