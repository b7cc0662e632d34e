/*
 * Fetches a splash-screen picture address from a fixed HTTPS endpoint. request puts the optional
 * open_id and secret_code into a parameter table and hands it, with a request package that
 * supplies the URL and the GET method, to McHttpClient together with a response package. The
 * response package's handleResponse parses the returned JSON into a SplashResponse with status
 * code, message and picture URL. It marks the response ok only after every field has been read.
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

public class SplashTask {

    /**
     * 发送账号和密码到服务端
     *
     * @param openId     账号
     * @param secretCode 密码
     * @return 服务器端返回的response信息
     * @throws AppException
     */
    public SplashResponse request(String openId, String secretCode)
            throws AppException {
        // Hashtable rejects null keys and values, so each null argument is left out of the
        // parameters rather than put.
        Hashtable<String, Object> params = new Hashtable<String, Object>();
        if (openId != null) {
            params.put("open_id", openId);
        }
        if (secretCode != null) {
            params.put("secret_code", secretCode);
        }
        HttpRequestPackage requestPkg = new HttpRequestPackage();
        ResponsePackage responsePkg = new SplashResponsePackage();
        SplashResponse response = new SplashResponse();
        requestPkg.setParams(params);
        // Both packages go to the client here, and this call comes before the response data is
        // read into response on the next line.
        McHttpClient.request(requestPkg, responsePkg);
        responsePkg.getResponseData(response);
        return response;
    }

    /**
     * 启动页面服务器端返回的数据
     */
    public static class SplashResponse extends HttpResponse {

        private static final long serialVersionUID = 3946402448890080750L;

        private String url;

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }

    /**
     * 映像客户端请求参数的类
     *
     */
    private class HttpRequestPackage extends BaseRequestPackage {

        @Override
        public String getUrl() {
            String url = "https://app.splashhost.example/initPic/getInitPic?";
            return url;
        }

        @Override
        public int getRequestType() {
            return TYPE_GET;
        }

    }

    /**
     * 映像服务器端响应实体的类
     *
     */
    private class SplashResponsePackage extends
            BaseResponsePackage<SplashResponse> {

        @Override
        protected void handleResponse(SplashResponse responseType,
                                      String jsonStr) {
            LogUtil.e(SplashTask.class.getSimpleName(), "jsonStr：" + jsonStr);
            try {
                JSONObject jso = new JSONObject(jsonStr);
                // getInt, getString and getJSONObject throw JSONException when a key is missing.
                // For example, if "result" is absent, status code and msg are already set but
                // setOk(true) is skipped.
                int statusCode = jso.getInt("status_code");
                String msg = jso.getString("msg");
                responseType.setStatusCode(statusCode);
                responseType.setMsg(msg);
                JSONObject jso1 = new JSONObject(jsonStr);
                JSONObject result = jso1.getJSONObject("result");
                String url = result.getString("pic_src");
                responseType.setUrl(url);
                responseType.setOk(true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
