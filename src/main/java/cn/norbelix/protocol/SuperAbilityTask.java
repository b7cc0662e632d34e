/*
 * Loads the list of ability types for a user, each with a price, a price range and whether the
 * user has it. request sends open_id and secret_code as a GET through McHttpClient.
 * SuperAbilityResponsePackage turns the reply's result array into SuperAbility objects and
 * attaches them to a SuperAbilityResponse. The caller reads them through getSuperAbilityList, and
 * the list is attached only if every element parses.
 */
package cn.norbelix.protocol;

import cn.norbelix.base.BaseRequestPackage;
import cn.norbelix.base.BaseResponsePackage;
import cn.norbelix.entity.SuperAbility;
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
 * 获取超能力类型
 * 
 */
public class SuperAbilityTask {
	/**
	 * 查询超能力类型
	 */
	public SuperAbilityResponse request(String open_id, String secret_code) throws AppException {
		// A null open_id or secret_code makes Hashtable.put throw NullPointerException before any
		// request.
		Hashtable<String, Object> params = new Hashtable<>();
		params.put("open_id", open_id);
		params.put("secret_code", secret_code);

		HttpRequestPackage requestPackage = new HttpRequestPackage();
		ResponsePackage responsePackage = new SuperAbilityResponsePackage();
		SuperAbilityResponse responseObj = new SuperAbilityResponse();

		requestPackage.setParams(params);
		McHttpClient.request(requestPackage, responsePackage);
		responsePackage.getResponseData(responseObj);
		return responseObj;
	}

	// *********************************************************************************
	// ******************************* 请求信息配置 *************************************
	// *********************************************************************************
	/**
	 * 请求地址配置
	 */
	private class HttpRequestPackage extends BaseRequestPackage {
		@Override
		public String getUrl() {
			return "https://app.backend.example/superAbilityPerson/getUserSuperAbilityTag?";
		}

		@Override
		public int getRequestType() {
			return TYPE_GET;
		}
	}

	// ****************************************************************************************
	// ********************************* 响应结果解析配置 **************************************
	// ****************************************************************************************
	private class SuperAbilityResponsePackage extends BaseResponsePackage<SuperAbilityResponse> {
		@Override
		protected void handleResponse(SuperAbilityResponse responseObj, String jsonStr) {
			LogUtil.e(SuperAbilityTask.class.getSimpleName(), "jsonStr：" + jsonStr);
			try {
				JSONObject jsonObj = new JSONObject(jsonStr);
				// 编码
				responseObj.setStatusCode(jsonObj.getInt("status_code"));
				// 信息
				responseObj.setMsg(jsonObj.getString("msg"));
				JSONObject json = new JSONObject(jsonStr);
				// A missing result key, or one that is not an array, throws JSONException after
				// the status code and message have been set.
				JSONArray array = json.getJSONArray("result");
				// An empty result array gives an empty list, not null.
				List<SuperAbility> list = new ArrayList<>();
				for (int i = 0; i < array.length(); i++) {
					JSONObject obj = array.getJSONObject(i);
					SuperAbility bean = new SuperAbility();
					// Each element must carry typeId, typeName, typePrice, minPrice, maxPrice and
					// isHave. One missing key throws and abandons the whole list.
					bean.setId(obj.getInt("typeId"));
					bean.setName(obj.getString("typeName"));
					bean.setPrice(obj.getInt("typePrice"));
					int minPrice = obj.getInt("minPrice");
					bean.setMinPrice(minPrice);
					int maxPrice = obj.getInt("maxPrice");
					bean.setMaxPrice(maxPrice);
					int isHave = obj.getInt("isHave");
					// isHave of 0 maps to have = true and any other value to false. For example,
					// an element with isHave 0 gives a bean with have true, and isHave 1 gives
					// false.
					if (isHave == 0)
						bean.setHave(true);
					else
						bean.setHave(false);
					list.add(bean);
				}
				// The list is attached only after the loop finishes, so a failure partway leaves
				// superAbilityList null and ok unset.
				responseObj.setSuperAbilityList(list);
				responseObj.setOk(true);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	// ****************************************************************************************
	// ******************************* 响应结果封装 *********************************************
	// ****************************************************************************************
	public static class SuperAbilityResponse extends HttpResponse {
		private static final long serialVersionUID = 3946402448890080750L;
		/**
		 * Null until a reply parses fully; after that it holds one entry per element of result, in
		 * array order.
		 */
		private List<SuperAbility> superAbilityList;

		public List<SuperAbility> getSuperAbilityList() {
			return superAbilityList;
		}

		public void setSuperAbilityList(List<SuperAbility> superAbilityList) {
			this.superAbilityList = superAbilityList;
		}

	}

}
