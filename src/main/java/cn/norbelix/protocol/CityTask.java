/*
 * Fetches the cities of one province as a list. request sends the ids and the province id as a GET
 * through McHttpClient, then has the inner response package fill a CityResponse. The package reads
 * the status, message and a required "result" array, building one City per element.
 */
package cn.norbelix.protocol;

import cn.norbelix.base.BaseRequestPackage;
import cn.norbelix.base.BaseResponsePackage;
import cn.norbelix.entity.City;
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

/*
 * 获得城市列表
 */
public class CityTask {

	public CityResponse request(String openid,String secretcode,int pid) throws AppException {

		Hashtable<String, Object> hashtable = new Hashtable<String, Object>();
		// openid and secretcode must be non-null, since Hashtable.put rejects null values; pid is
		// boxed to an Integer.
		hashtable.put("open_id", openid);
		hashtable.put("provinceId", pid);
		hashtable.put("secret_code", secretcode);
		HttpRequestPackage httpRequestPackage = new HttpRequestPackage();
		ResponsePackage responsePackage = new CityResponsePackage();
		CityResponse helpResponse = new CityResponse();

		httpRequestPackage.setParams(hashtable);
		McHttpClient.request(httpRequestPackage, responsePackage);
		responsePackage.getResponseData(helpResponse);

		return helpResponse;
	}

	private class HttpRequestPackage extends BaseRequestPackage {

		@Override
		public String getUrl() {
			return "https://app.service.example/city/listCity?";
		}

		@Override
		public int getRequestType() {
			return TYPE_GET;
		}

	}

	private class CityResponsePackage extends BaseResponsePackage<CityResponse> {

		@Override
		protected void handleResponse(CityResponse response, String jsonStr) {
			LogUtil.e(CityTask.class.getSimpleName(),"jsonStr：" + jsonStr);

			try {
				JSONObject json = new JSONObject(jsonStr);
				// Status and message are set first, so they survive a failure further down.
				response.setStatusCode(json.getInt("status_code"));
				response.setMsg(json.getString("msg"));

				// The body is parsed a second time here. A missing "result" array throws
				// JSONException, so neither the city list nor the ok flag gets set.
				JSONArray jsonArray = new JSONObject(jsonStr).getJSONArray("result");
				
				List<City> cityList = new ArrayList<City>();
				// An empty array yields an empty list and a response marked ok. Each element needs
				// "city_id", "city_name" and "province_id"; one missing key aborts the whole list.
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObj = jsonArray.getJSONObject(i);
					City city = new City();
					// 城市的编号
					city.setCid(jsonObj.getInt("city_id"));
					// 城市的名字
					city.setCname(jsonObj.getString("city_name"));
					//所属省份的编号
					city.setPid(jsonObj.getInt("province_id"));
					cityList.add(city);
				}
				response.setCityList(cityList);
				response.setOk(true);
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * Carries the parsed cities; cityList stays null unless parsing reached the end of the loop.
	 */
	public static class CityResponse extends HttpResponse {
		private static final long serialVersionUID = 3946402448890080750L;

		private List<City> cityList;

		public List<City> getCityList() {
			return cityList;
		}

		public void setCityList(List<City> cityList) {
			this.cityList = cityList;
		}

		
	}

}
