/*
 * Loads the list of provinces for the signed-in user. request sends the open id and secret code as
 * a GET request through McHttpClient. The response package turns the JSON reply's result array
 * into Province objects held by a ProvinceResponse. Both packages and the response are created
 * anew on every call, so the task keeps no state between calls.
 */
package cn.norbelix.protocol;

import cn.norbelix.base.BaseRequestPackage;
import cn.norbelix.base.BaseResponsePackage;
import cn.norbelix.entity.Province;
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

public class ProvinceTask {
    
    public ProvinceResponse request(String ownOpenid,String secretCode) throws AppException{
        // Hashtable throws NullPointerException on null, so both credentials must be non-null.
        Hashtable<String, Object> params = new Hashtable<String, Object>();
        params.put("open_id", ownOpenid);
        params.put("secret_code", secretCode);
        HttpRequestPackage requestPackage=new HttpRequestPackage();
        ResponsePackage  responsePackage=new ProvinceResponsePackage();
        ProvinceResponse responseObj=new ProvinceResponse();
        requestPackage.setParams(params);
        McHttpClient.request(requestPackage, responsePackage);
        // Fills responseObj from the package that McHttpClient just used, so this call must come
        // after the request.
        responsePackage.getResponseData(responseObj);
        return responseObj;
    }
    
    private class  HttpRequestPackage extends BaseRequestPackage{

        @Override
        public String getUrl() {
            return "https://api.voiceapp.example/province/listProvince?";
        }
        @Override
        public int getRequestType() {
            return TYPE_GET;
        }
    }
    
    private class  ProvinceResponsePackage extends BaseResponsePackage<ProvinceResponse>{

        @Override
        protected void handleResponse(ProvinceResponse responseObj,String jsonStr) {
            LogUtil.e(ProvinceTask.class.getSimpleName(), "jsonStr："+jsonStr);
            try {
                JSONObject jsonObj = new JSONObject(jsonStr);
                responseObj.setStatusCode(jsonObj.getInt("status_code"));
                responseObj.setMsg(jsonObj.getString("msg"));
                JSONArray array = new JSONObject(jsonStr).getJSONArray("result");
                List<Province> list =  new ArrayList<Province>();
                // Each entry gives province_id as pid and province_name as pname, in array order.
                // An entry missing either key aborts the whole list. An empty array gives an empty
                // list.
                for (int i = 0; i < array.length(); i++) {
                    JSONObject json = array.getJSONObject(i);
                    Province pro = new Province();
                    pro.setPid(json.getInt("province_id"));
                    pro.setPname(json.getString("province_name"));
                    list.add(pro);
                }
                responseObj.setProvinceList(list);
                responseObj.setOk(true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            
        }
    }
    
    
    public static class ProvinceResponse extends HttpResponse{

        private static final long serialVersionUID = 3946402448890080750L;
        /**
         * Null until a reply parses fully.
         */
        private List<Province> provinceList;

        public List<Province> getProvinceList() {
            return provinceList;
        }

        public void setProvinceList(List<Province> provinceList) {
            this.provinceList = provinceList;
        }
    }
}
