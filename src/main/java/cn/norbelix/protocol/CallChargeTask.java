/*
 * Downloads the full price list and turns it into CallCharge entities. request sends only the
 * caller's open id and secret code as GET parameters through McHttpClient.request. It then has
 * CallChargeResponsePackage fill a CallChargeResponse. The parser copies status_code and msg,
 * walks the required result array, and builds one CallCharge per element. It attaches the list and
 * sets ok only when every element was read.
 */
package cn.norbelix.protocol;

import cn.norbelix.base.BaseRequestPackage;
import cn.norbelix.base.BaseResponsePackage;
import cn.norbelix.entity.CallCharge;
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
 * 获取收费列表
 */
public class CallChargeTask {

    /**
     * No paging parameters are sent, so one call returns the whole list. A null openId or
     * secretCode throws NullPointerException from Hashtable.put.
     */
    public CallChargeResponse request(String openId, String secretCode)
            throws AppException {
        Hashtable<String, Object> params = new Hashtable<String, Object>();
        params.put("open_id", openId);
        params.put("secret_code", secretCode);
        HttpRequestPackage requestHandler = new HttpRequestPackage();
        ResponsePackage responseHandler = new CallChargeResponsePackage();
        CallChargeResponse response = new CallChargeResponse();
        requestHandler.setParams(params);
        McHttpClient.request(requestHandler, responseHandler);
        responseHandler.getResponseData(response);
        return response;
    }

    /**
     * Carries the parsed price list, which stays null if parsing stops early.
     */
    public static class CallChargeResponse extends HttpResponse {
        private static final long serialVersionUID = 3946402448890080750L;
        private List<CallCharge> callChargeList;

        public List<CallCharge> getCallChargeList() {
            return callChargeList;
        }

        public void setCallChargeList(List<CallCharge> callChargeList) {
            this.callChargeList = callChargeList;
        }
    }

    private class HttpRequestPackage extends BaseRequestPackage {

        @Override
        public String getUrl() {
            return "https://app.backend.example/priceList/getAllPriceList?";
        }

        @Override
        public int getRequestType() {
            return TYPE_GET;
        }
    }

    private class CallChargeResponsePackage
            extends
            BaseResponsePackage<CallChargeResponse> {

        @Override
        protected void handleResponse(CallChargeResponse response,
                String responseString) {
            LogUtil.e(CallChargeTask.class.getSimpleName(), "jsonStr："
                    + responseString);
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(responseString);

                response.setStatusCode(jsonObject.getInt("status_code"));
                response.setMsg(jsonObject.getString("msg"));
                JSONArray jsonArr = null;
                JSONObject jsonObj = null;
                // The list is collected locally and attached after the loop, so a bad element
                // never leaves a partial list on the response.
                List<CallCharge> charges = new ArrayList<CallCharge>();
                jsonObject = new JSONObject(responseString);
                // Unlike the attention list parser, this one requires result. A reply without it
                // throws, which leaves the list null and ok unset, even though the status code and
                // message were already copied.
                jsonArr = jsonObject.getJSONArray("result");
                for (int i = 0; i < jsonArr.length(); i++) {
                    jsonObj = jsonArr.getJSONObject(i);
                    CallCharge callCharge = new CallCharge();
                    // All four keys are required in each element. For example, with two elements
                    // where the second has a price_money that is not a number, getInt throws at i
                    // = 1 and neither element reaches the response.
                    callCharge.setId(jsonObj.getInt("priceId"));
                    callCharge.setModifyTime(jsonObj
                            .getString("price_last_modify_time"));
                    // price_money is read with getInt, so a fractional amount is truncated to its
                    // whole part.
                    callCharge.setMoney(jsonObj.getInt("price_money"));
                    callCharge.setRemark(jsonObj.getString("priceRemark"));
                    charges.add(callCharge);
                }
                response.setCallChargeList(charges);
                response.setOk(true);
            }
            catch (JSONException e) {
                e.printStackTrace();
            }

        }

    }
}
