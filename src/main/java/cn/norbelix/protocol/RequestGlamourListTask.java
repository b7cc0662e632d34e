/*
 * Fetches a list of users from the glamour list endpoint for the signed-in user. request sends the
 * open id and secret code through McHttpClient. The response package then turns the reply's result
 * array into User objects stored on a GlamourListResponse. The request package overrides only the
 * URL, so the HTTP method comes from BaseRequestPackage.
 */
package cn.norbelix.protocol;

import cn.norbelix.base.BaseRequestPackage;
import cn.norbelix.base.BaseResponsePackage;
import cn.norbelix.entity.User;
import cn.norbelix.http.HttpResponse;
import cn.norbelix.http.McHttpClient;
import cn.norbelix.http.ResponsePackage;

import com.wangpai.framework.base.AppException;
import com.wangpai.framework.base.LogUtil;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestGlamourListTask {

    public GlamourListResponse request(String ownOpenid,String secretCode) throws AppException {
        // Hashtable throws NullPointerException on null values, so both credentials must be
        // non-null.
        Hashtable<String, Object> params = new Hashtable<String, Object>();
        params.put("open_id", ownOpenid);
        params.put("secret_code", secretCode);
        HttpRequestPackage requestPackage = new HttpRequestPackage();
        ResponsePackage responsePackage = new HttpResponsePackage();
        GlamourListResponse responseObj = new GlamourListResponse();
        requestPackage.setParams(params);
        McHttpClient.request(requestPackage, responsePackage);
        responsePackage.getResponseData(responseObj);
        return responseObj;
    }

    private class HttpRequestPackage extends BaseRequestPackage {
        @Override
        public String getUrl() {
            return "https://api.voiceapp.example/user/getGlamourList?";
        }
    }

    private class HttpResponsePackage extends BaseResponsePackage<GlamourListResponse> {

        @Override
        protected void handleResponse(GlamourListResponse responseObj, String jsonStr) {
            LogUtil.e(getClass().getSimpleName(), "jsonStr：" + jsonStr);
            try {
                JSONObject jsonObj = new JSONObject(jsonStr);
                responseObj.setStatusCode(jsonObj.getInt("status_code"));
                responseObj.setMsg(jsonObj.getString("msg"));
                // The array is read only on status 0. On any other status users stays null while
                // ok still becomes true.
                if (responseObj.getStatusCode() == 0) {// 成功
                    JSONArray jsonArray = jsonObj.getJSONArray("result");
                    ArrayList<User> users = new ArrayList<>();
                    // Each entry is parsed whole by User.parseJson, in server order. A
                    // JSONException or ParseException in any entry discards the list built so far
                    // and skips setOk. An empty array yields an empty, non-null list.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject info = jsonArray.getJSONObject(i);
                        User user = new User();
                        User.parseJson(user, info);
                        users.add(user);
                    }
                    responseObj.setUsers(users);
                }
                responseObj.setOk(true);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (ParseException e) {
                e.printStackTrace();
            }

        }
    }

    public static class GlamourListResponse extends HttpResponse {

        private static final long serialVersionUID = 5158543791275545194L;
        /**
         * Declared as ArrayList, so callers receive the concrete type. It stays null unless a
         * status 0 reply parsed fully.
         */
        private ArrayList<User> users;

        public ArrayList<User> getUsers() {
            return users;
        }

        public void setUsers(ArrayList<User> users) {
            this.users = users;
        }
    }

  

}
