/*
 * Fetches one page of the users the caller follows and turns the reply into a list of Attention
 * entities. request sends the nickname, page size, page count, open id and secret code as GET
 * parameters via McHttpClient.request, then has AttentionResponsePackage fill an
 * AttentionResponse. The parser copies status_code and msg and builds one Attention per element of
 * an optional result array. It sets the list and the ok flag only after every element was read.
 * AttentionResponse is public and static, and the other attention tasks also create it as their
 * result object.
 */
package cn.norbelix.protocol;

import cn.norbelix.base.BaseRequestPackage;
import cn.norbelix.base.BaseResponsePackage;
import cn.norbelix.entity.Attention;
import cn.norbelix.http.HttpResponse;
import cn.norbelix.http.McHttpClient;
import cn.norbelix.http.ResponsePackage;

import com.wangpai.framework.base.AppException;
import com.wangpai.framework.base.LogUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 描述：关注的列表
 */
public class AttentionListTask {

    /**
     * pageSize and pageCount are boxed Integer values. A null for either of them, or for any
     * string, makes Hashtable.put throw NullPointerException before the request is sent.
     */
    public AttentionResponse request(String uOpenId, String secretCode,
            String uName, Integer pageSize, Integer pageCount)
            throws AppException {
        Hashtable<String, Object> params = new Hashtable<String, Object>();
        params.put("uName", uName);
        params.put("pageCount", pageCount);
        params.put("pageSize", pageSize);
        params.put("open_id", uOpenId);
        params.put("secret_code", secretCode);
        HttpRequestPackage requestHandler = new HttpRequestPackage();
        ResponsePackage responseHandler = new AttentionResponsePackage();
        AttentionResponse response = new AttentionResponse();
        requestHandler.setParams(params);
        McHttpClient.request(requestHandler, responseHandler);
        responseHandler.getResponseData(response);
        return response;
    }

    /**
     * HttpResponse subclass that adds the parsed attention list. The list stays null until a reply
     * has been parsed in full.
     */
    public static class AttentionResponse extends HttpResponse {
        private static final long serialVersionUID = 3946402448890080750L;
        private List<Attention> attentionList;

        public List<Attention> getAttentionList() {
            return attentionList;
        }

        public void setAttentionList(List<Attention> attentionList) {
            this.attentionList = attentionList;
        }
    }

    private class HttpRequestPackage extends BaseRequestPackage {

        @Override
        public String getUrl() {
            return "https://app.backend.example/userRelationship/getAllForceName?";
        }

        @Override
        public int getRequestType() {
            return TYPE_GET;
        }
    }

    private class AttentionResponsePackage
            extends
            BaseResponsePackage<AttentionResponse> {

        @Override
        protected void handleResponse(AttentionResponse response,
                String responseString) {
            LogUtil.e(AttentionListTask.class.getSimpleName(), "jsonStr："
                    + responseString);
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(responseString);

                response.setStatusCode(jsonObject.getInt("status_code"));
                response.setMsg(jsonObject.getString("msg"));
                JSONArray jsonArr = null;
                JSONObject jsonObj = null;
                // The list is built locally and attached only at the end, so a failing element
                // never leaves a half-filled list on the response.
                List<Attention> list = new ArrayList<Attention>();
                JSONObject attentionJSONObject = new JSONObject(responseString);
                // A reply without result still yields an empty list and counts as ok. A result
                // that is present but is not an array makes getJSONArray throw.
                if (attentionJSONObject.has("result")) {
                    jsonArr = attentionJSONObject.getJSONArray("result");
                    for (int i = 0; i < jsonArr.length(); i++) {
                        jsonObj = jsonArr.getJSONObject(i);
                        Attention attention = new Attention();
                        // uName, age, uOpenId, uSex and uLastLoginTime are required. For example,
                        // if the second of two elements lacks age, getInt throws at i = 1 and the
                        // list is dropped. ok stays unset, but the status code and message have
                        // already been copied.
                        attention.setName(jsonObj.getString("uName"));
                        // uPicUrl, uCityName, uDescription and flag are optional, and when one is
                        // absent the entity keeps whatever value Attention starts with for that
                        // field.
                        if (jsonObj.has("uPicUrl")) {
                            attention.setPicUrl(jsonObj.getString("uPicUrl"));
                        }
                        attention.setAge(jsonObj.getInt("age"));
                        if (jsonObj.has("uCityName")) {
                            attention.setCity(jsonObj.getString("uCityName"));
                        }
                        if (jsonObj.has("uDescription")) {
                            attention.setDecription(jsonObj
                                    .getString("uDescription"));
                        }
                        attention.setOpenId(jsonObj.getString("uOpenId"));
                        attention.setSex(jsonObj.getInt("uSex"));
                        attention.setLastLoginTime(jsonObj
                                .getString("uLastLoginTime"));
                        if (jsonObj.has("flag")) {
                            attention.setFlag(jsonObj.getInt("flag"));
                        }
                        list.add(attention);
                    }
                }
                response.setAttentionList(list);
                response.setOk(true);
            }
            catch (JSONException e) {
                e.printStackTrace();
            }

        }

    }
}
