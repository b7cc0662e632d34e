/*
 * Fetches the signed-in user's system notification list. request builds a parameter table from the
 * open id and secret code and pairs it with two private packages: one fixes the endpoint and the
 * GET method, the other parses the reply. It hands both packages to McHttpClient, then passes a
 * fresh SysMessageResponse to the same parsing package through getResponseData and returns it. The
 * parsing package turns the JSON body into a status code, a message and a list of SysMessage
 * entries.
 */
package cn.norbelix.protocol;

import cn.norbelix.base.BaseRequestPackage;
import cn.norbelix.base.BaseResponsePackage;
import cn.norbelix.entity.SysMessage;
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
 * 消息中心通知列表
 */
public class ListSysMessageTask {
    
    public SysMessageResponse request(String ownOpenid,String secretCode) throws AppException{
        // Hashtable throws NullPointerException on a null value, so a null open id or secret code
        // fails here, before any request is sent.
        Hashtable<String, Object> params = new Hashtable<String, Object>();
        params.put("open_id", ownOpenid);
        params.put("secret_code", secretCode);
        HttpRequestPackage requestPackage=new HttpRequestPackage();
        ResponsePackage  responsePackage=new SysMessageResponsePackage();
        SysMessageResponse responseObj=new SysMessageResponse();
        requestPackage.setParams(params);
        McHttpClient.request(requestPackage, responsePackage);
        // This must be the same package instance that McHttpClient received, because the response
        // object is filled from that package after the call returns.
        responsePackage.getResponseData(responseObj);
        return responseObj;
    }
    
    
    private class  HttpRequestPackage extends BaseRequestPackage{

        @Override
        public String getUrl() {
            return "https://api.voiceapp.example/systemMessage/listSystemMessages?";
        }
        
        @Override
        public int getRequestType() {
            return TYPE_GET;
        }
    }
    
    
    private class  SysMessageResponsePackage extends BaseResponsePackage<SysMessageResponse>{

        @Override
        protected void handleResponse(SysMessageResponse responseObj,String jsonStr) {
            LogUtil.e(ListSysMessageTask.class.getSimpleName(), "jsonStr："+jsonStr);            
            try {
                JSONObject jsonObj = new JSONObject(jsonStr);
                responseObj.setStatusCode(jsonObj.getInt("status_code"));
                responseObj.setMsg(jsonObj.getString("msg"));
                JSONArray array = new JSONObject(jsonStr).getJSONArray("result");
                List<SysMessage> list =  new ArrayList<SysMessage>();
                // Each array entry becomes one SysMessage, kept in server order. A missing key in
                // any one entry throws JSONException and discards the whole list. An empty array
                // still gives an empty, non-null list.
                for (int i = 0; i < array.length(); i++) {
                    JSONObject json = array.getJSONObject(i);
                    SysMessage sysMessage = new SysMessage();
                    sysMessage.setContent(json.getString("MessageContent"));
                    sysMessage.setLastMofityTime(json.getString("MessageLastModifyTime"));
                    sysMessage.setTitle(json.getString("MessageTitle"));
                    sysMessage.setTitle(json.getString("MessageTitle"));
                    sysMessage.setId(json.getInt("MessageId"));
                    list.add(sysMessage);
                }
                responseObj.setSysMessageList(list);
                // ok only records that the whole body parsed; status_code is not checked, so a
                // non-zero status can still arrive with ok true.
                responseObj.setOk(true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            
        }
    }
    
    
    public static class SysMessageResponse extends HttpResponse{

        private static final long serialVersionUID = 3946402448890080750L;
        /**
         * Null until a reply parses completely; after that it holds every entry of the result
         * array.
         */
        private List<SysMessage> sysMessageList;

        public List<SysMessage> getSysMessageList() {
            return sysMessageList;
        }

        public void setSysMessageList(List<SysMessage> sysMessageList) {
            this.sysMessageList = sysMessageList;
        }
    }
}
