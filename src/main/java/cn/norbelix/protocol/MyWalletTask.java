/*
 * Reads the user's gold coin balance. request sends the open id and secret code as a GET request
 * through McHttpClient. The response package then copies the status, message and coin count from
 * the JSON reply into a MyWalletResponse, which getResponseData fills before it is returned.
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
 * 我的钱包
 */
public class MyWalletTask {

    public MyWalletResponse request(String ownOpenid,String secretCode) throws AppException {
        // Hashtable rejects null values with NullPointerException, so both strings must be
        // non-null.
        Hashtable<String, Object> params = new Hashtable<String, Object>();
        params.put("open_id", ownOpenid);
        params.put("secret_code", secretCode);
        HttpRequestPackage requestPackage = new HttpRequestPackage();
        ResponsePackage responsePackage = new MyWalletResponsePackage();
        MyWalletResponse responseObj = new MyWalletResponse();
        requestPackage.setParams(params);
        McHttpClient.request(requestPackage, responsePackage);
        responsePackage.getResponseData(responseObj);
        return responseObj;
    }

    private class HttpRequestPackage extends BaseRequestPackage {

        @Override
        public String getUrl() {
            return "https://api.voiceapp.example/user/getUserGoldCoins?";
        }

        @Override
        public int getRequestType() {
            return TYPE_GET;
        }
    }

    private class MyWalletResponsePackage extends BaseResponsePackage<MyWalletResponse> {

        @Override
        protected void handleResponse(MyWalletResponse responseObj, String jsonStr) {
            LogUtil.e(MyWalletTask.class.getSimpleName(), "jsonStr：" + jsonStr);
            try {
                JSONObject jsonObj = new JSONObject(jsonStr);
                responseObj.setStatusCode(jsonObj.getInt("status_code"));
                responseObj.setMsg(jsonObj.getString("msg"));
                // org.json's getInt also coerces numeric strings and doubles, so a value of 12.7
                // becomes 12.
                int  money = jsonObj.getJSONObject("result").getInt("goldCoins");
                responseObj.setMoney(money);
                responseObj.setOk(true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public static class MyWalletResponse extends HttpResponse {
        private static final long serialVersionUID = 3946402448890080750L;
        /**
         * Stays at the int default of 0 until a reply containing result.goldCoins parses.
         */
        private int money;    //金币数

        public int getMoney() {
            return money;
        }

        public void setMoney(int money) {
            this.money = money;
        }
    }
    
}
