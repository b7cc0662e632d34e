/*
 * Carries one user's data, either the logged-in account or someone else shown in the app.
 * parseJson fills an existing instance from a server JSON object and changes only the fields whose
 * keys are present. writeToParcel and CREATOR turn the whole object into a Parcel and back for
 * intents and broadcasts. The two must read and write the same fields with the same types in the
 * same order, or every later field is read wrong.
 */
package cn.norbelix.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user: the logged-in account (ownOpenid, secretCode and the VoIP account sid/sidToken/subId/
 * subToken) or another user shown in lists, calls and the call history. Parcelable, since it is
 * sent in intents and broadcasts under "user".
 */
public class User implements Parcelable {

	/** 自己的openid，调用接口时作为open_id */
	private String ownOpenid;
	/** 第三方登录的openid，也用于黑名单 */
	private String openid;
	/**
	 * parseJson never sets this field; it changes only through setSecretCode or when an instance
	 * is rebuilt from a parcel.
	 */
	private String secretCode;
	/** VoIP账号及其凭证 */
	private String sid;
	private String sidToken;
	private String subId;
	private String subToken;

	/** 1 微信，4 手机号 */
	private int loginType;
	private String userName;
	private String password;
	private String accessToken;
	private String expiresIn;
	private String refreshToken;
	private String scope;

	/**
	 * id is a long and userId an int, but parseJson fills both from the same "userId" key, so
	 * after parsing they hold the same number.
	 */
	private long id;
	private int userId;
	/** 0 男，1 女 */
	private int gender;
	private int age;
	private String province;
	private String city;
	private String country;
	private String adress;
	private String defaultHeaderPhotoUrl;
	private String lastLoginIp;
	/** 毫秒 */
	private long lastLoginTime;
	/** yyyy-MM-dd */
	private String birthday;
	private String description;
	private String flag;
	private String voiceIntroduceSrc;
	private ArrayList<String> picUrlList;
	private ArrayList<SuperAbility> superAbilitys;

	/** 关注数、粉丝数、魅力值 */
	private String forceNum;
	private String fansNum;
	private String record;
	/** 每分钟通话价格（金币） */
	private int talkPrice;
	/** 金币 */
	private int money;
	/** 积分 */
	private int point;
	/** 1 不在线，0 在线 */
	private int isOnline;
	/** 1 对方已把我拉黑 */
	private int isOtherBlack;

	/** 通话记录：类型与通话时长 */
	private int callType;
	/**
	 * parseJson fills this from the "uTalkTime" key.
	 */
	private int holdingTime;

	/** 分享奖励，0 表示还未领取 */
	private int wechatShareGold;
	private int wechatCircleShareGold;
	private int sinaShareGold;
	private int qZoneShareGold;

	/**
	 * The empty constructor is what parseJson callers and CREATOR start from, so every field not
	 * filled later keeps its default: null, 0 or false.
	 */
	public User() {
	}

	/**
	 * Fills user from a server user object. Every key is optional. uLastLoginTime is
	 * "yyyy-MM-dd HH:mm:ss" and is kept in milliseconds; a malformed one throws ParseException.
	 */
	public static void parseJson(User user, JSONObject json) throws ParseException, JSONException {
		// One server key sets both ids, so a freshly parsed user has ownOpenid equal to openid
		// until a caller changes one of them.
		if (json.has("uOpenId")) {
			user.setOwnOpenid(json.getString("uOpenId"));
			user.setOpenid(json.getString("uOpenId"));
		}
		if (json.has("uName")) {
			user.setUserName(json.getString("uName"));
		}
		if (json.has("uSex")) {
			// getInt also accepts a numeric string such as "1"; a value that cannot be turned into
			// a number throws JSONException and stops the parse part-way, leaving the fields set
			// so far in place.
			user.setGender(json.getInt("uSex"));
		}
		if (json.has("uPicUrl")) {
			user.setDefaultHeaderPhotoUrl(json.getString("uPicUrl"));
		}
		if (json.has("uCityName")) {
			user.setCity(json.getString("uCityName"));
		}
		if (json.has("age")) {
			user.setAge(json.getInt("age"));
		}
		if (json.has("uLastLoginTime")) {
			// A new formatter is made on each call and uses the device's default time zone, so the
			// same text gives a millisecond value 8 hours smaller on a UTC+8 device than on a UTC
			// one. Text after a valid date and time is ignored, while a bad start throws
			// ParseException.
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			user.setLastLoginTime(format.parse(json.getString("uLastLoginTime")).getTime());
		}
		if (json.has("uTalkPrice")) {
			user.setTalkPrice(json.getInt("uTalkPrice"));
		}
		if (json.has("uTalkTime")) {
			user.setHoldingTime(json.getInt("uTalkTime"));
		}
		if (json.has("uForceNum")) {
			user.setForceNum(json.getString("uForceNum"));
		}
		if (json.has("uFansNum")) {
			user.setFansNum(json.getString("uFansNum"));
		}
		if (json.has("uRecord")) {
			user.setRecord(json.getString("uRecord"));
		}
		if (json.has("uFlag")) {
			user.setFlag(json.getString("uFlag"));
		}
		if (json.has("uDescription")) {
			user.setDescription(json.getString("uDescription"));
		}
		if (json.has("uBirthday")) {
			user.setBirthday(json.getString("uBirthday"));
		}
		if (json.has("uVoiceIntroduceSrc")) {
			user.setVoiceIntroduceSrc(json.getString("uVoiceIntroduceSrc"));
		}
		if (json.has("sid")) {
			user.setSid(json.getString("sid"));
		}
		if (json.has("sidToken")) {
			user.setSidToken(json.getString("sidToken"));
		}
		if (json.has("subId")) {
			user.setSubId(json.getString("subId"));
		}
		if (json.has("subToken")) {
			user.setSubToken(json.getString("subToken"));
		}
		if (json.has("lastLoginIp")) {
			user.setLastLoginIp(json.getString("lastLoginIp"));
		}
		if (json.has("userId")) {
			// setId widens the int to long.
			user.setId(json.getInt("userId"));
			user.setUserId(json.getInt("userId"));
		}
		if (json.has("isOnline")) {
			user.setIsOnline(json.getInt("isOnline"));
		}
		if (json.has("isOtherBlack")) {
			user.setIsOtherBlack(json.getInt("isOtherBlack"));
		}
		// The parsed list replaces any earlier one as a whole. Each entry gets only typeId,
		// typeName and typePrice through opt calls, so a missing key gives 0 or an empty string,
		// and minPrice, maxPrice and have stay at 0 and false.
		if (json.has("superAbilitys")) {
			JSONArray array = json.getJSONArray("superAbilitys");
			ArrayList<SuperAbility> list = new ArrayList<SuperAbility>();
			// An empty JSON array gives an empty list rather than null.
			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = array.getJSONObject(i);
				SuperAbility ability = new SuperAbility();
				ability.setId(obj.optInt("typeId"));
				ability.setName(obj.optString("typeName"));
				ability.setPrice(obj.optInt("typePrice"));
				list.add(ability);
			}
			user.setSuperAbilitys(list);
		}
		if (json.has("money")) {
			user.setMoney(json.getInt("money"));
		}
		if (json.has("point")) {
			user.setPoint(json.getInt("point"));
		}
	}

	public String getOwnOpenid() {
		return ownOpenid;
	}

	public void setOwnOpenid(String ownOpenid) {
		this.ownOpenid = ownOpenid;
	}

	public String getOpenid() {
		return openid;
	}

	public void setOpenid(String openid) {
		this.openid = openid;
	}

	public String getSecretCode() {
		return secretCode;
	}

	public void setSecretCode(String secretCode) {
		this.secretCode = secretCode;
	}

	public String getSid() {
		return sid;
	}

	public void setSid(String sid) {
		this.sid = sid;
	}

	public String getSidToken() {
		return sidToken;
	}

	public void setSidToken(String sidToken) {
		this.sidToken = sidToken;
	}

	public String getSubId() {
		return subId;
	}

	public void setSubId(String subId) {
		this.subId = subId;
	}

	public String getSubToken() {
		return subToken;
	}

	public void setSubToken(String subToken) {
		this.subToken = subToken;
	}

	public int getLoginType() {
		return loginType;
	}

	public void setLoginType(int loginType) {
		this.loginType = loginType;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getExpiresIn() {
		return expiresIn;
	}

	public void setExpiresIn(String expiresIn) {
		this.expiresIn = expiresIn;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	public void setRefreshToken(String refreshToken) {
		this.refreshToken = refreshToken;
	}

	public String getScope() {
		return scope;
	}

	public void setScope(String scope) {
		this.scope = scope;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public int getGender() {
		return gender;
	}

	public void setGender(int gender) {
		this.gender = gender;
	}

	public int getAge() {
		return age;
	}

	public void setAge(int age) {
		this.age = age;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public void setAdress(String adress) {
		this.adress = adress;
	}

	public String getDefaultHeaderPhotoUrl() {
		return defaultHeaderPhotoUrl;
	}

	public void setDefaultHeaderPhotoUrl(String defaultHeaderPhotoUrl) {
		this.defaultHeaderPhotoUrl = defaultHeaderPhotoUrl;
	}

	public String getLastLoginIp() {
		return lastLoginIp;
	}

	public void setLastLoginIp(String lastLoginIp) {
		this.lastLoginIp = lastLoginIp;
	}

	public long getLastLoginTime() {
		return lastLoginTime;
	}

	public void setLastLoginTime(long lastLoginTime) {
		this.lastLoginTime = lastLoginTime;
	}

	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setFlag(String flag) {
		this.flag = flag;
	}

	public String getVoiceIntroduceSrc() {
		return voiceIntroduceSrc;
	}

	public void setVoiceIntroduceSrc(String voiceIntroduceSrc) {
		this.voiceIntroduceSrc = voiceIntroduceSrc;
	}

	public ArrayList<String> getPicUrlList() {
		return picUrlList;
	}

	public void setPicUrlList(ArrayList<String> picUrlList) {
		this.picUrlList = picUrlList;
	}

	public ArrayList<SuperAbility> getSuperAbilitys() {
		return superAbilitys;
	}

	public void setSuperAbilitys(ArrayList<SuperAbility> superAbilitys) {
		this.superAbilitys = superAbilitys;
	}

	public String getForceNum() {
		return forceNum;
	}

	public void setForceNum(String forceNum) {
		this.forceNum = forceNum;
	}

	public String getFansNum() {
		return fansNum;
	}

	public void setFansNum(String fansNum) {
		this.fansNum = fansNum;
	}

	public String getRecord() {
		return record;
	}

	public void setRecord(String record) {
		this.record = record;
	}

	public int getTalkPrice() {
		return talkPrice;
	}

	public void setTalkPrice(int talkPrice) {
		this.talkPrice = talkPrice;
	}

	public int getMoney() {
		return money;
	}

	public void setMoney(int money) {
		this.money = money;
	}

	public int getPoint() {
		return point;
	}

	public void setPoint(int point) {
		this.point = point;
	}

	public int getIsOnline() {
		return isOnline;
	}

	public void setIsOnline(int isOnline) {
		this.isOnline = isOnline;
	}

	public int getIsOtherBlack() {
		return isOtherBlack;
	}

	public void setIsOtherBlack(int isOtherBlack) {
		this.isOtherBlack = isOtherBlack;
	}

	public int getCallType() {
		return callType;
	}

	public void setCallType(int callType) {
		this.callType = callType;
	}

	public int getHoldingTime() {
		return holdingTime;
	}

	public void setHoldingTime(int holdingTime) {
		this.holdingTime = holdingTime;
	}

	public int getWechatShareGold() {
		return wechatShareGold;
	}

	public void setWechatShareGold(int wechatShareGold) {
		this.wechatShareGold = wechatShareGold;
	}

	public int getWechatCircleShareGold() {
		return wechatCircleShareGold;
	}

	public void setWechatCircleShareGold(int wechatCircleShareGold) {
		this.wechatCircleShareGold = wechatCircleShareGold;
	}

	public int getSinaShareGold() {
		return sinaShareGold;
	}

	public void setSinaShareGold(int sinaShareGold) {
		this.sinaShareGold = sinaShareGold;
	}

	public int getqZoneShareGold() {
		return qZoneShareGold;
	}

	public void setqZoneShareGold(int qZoneShareGold) {
		this.qZoneShareGold = qZoneShareGold;
	}

	/**
	 * 0, because none of the fields holds a file descriptor.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The order and type of these writes is the format that createFromParcel reads back. A new
	 * field must be added at the same position, with a matching read and write pair, in both
	 * places.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(ownOpenid);
		dest.writeString(openid);
		dest.writeString(secretCode);
		dest.writeString(sid);
		dest.writeString(sidToken);
		dest.writeString(subId);
		dest.writeString(subToken);
		dest.writeInt(loginType);
		dest.writeString(userName);
		dest.writeString(password);
		dest.writeString(accessToken);
		dest.writeString(expiresIn);
		dest.writeString(refreshToken);
		dest.writeString(scope);
		// Written as a long to match readLong in CREATOR; an int write here would shift every
		// value read after it.
		dest.writeLong(id);
		dest.writeInt(userId);
		dest.writeInt(gender);
		dest.writeInt(age);
		dest.writeString(province);
		dest.writeString(city);
		dest.writeString(country);
		dest.writeString(adress);
		dest.writeString(defaultHeaderPhotoUrl);
		dest.writeString(lastLoginIp);
		dest.writeLong(lastLoginTime);
		dest.writeString(birthday);
		dest.writeString(description);
		dest.writeString(flag);
		dest.writeString(voiceIntroduceSrc);
		// The lists use their own length-prefixed form, so they must be read with
		// createStringArrayList and createTypedArrayList at the same position.
		dest.writeStringList(picUrlList);
		// Each ability is written through SuperAbility.writeToParcel and read back at the matching
		// place through SuperAbility.CREATOR.
		dest.writeTypedList(superAbilitys);
		dest.writeString(forceNum);
		dest.writeString(fansNum);
		dest.writeString(record);
		dest.writeInt(talkPrice);
		dest.writeInt(money);
		dest.writeInt(point);
		dest.writeInt(isOnline);
		dest.writeInt(isOtherBlack);
		dest.writeInt(callType);
		dest.writeInt(holdingTime);
		dest.writeInt(wechatShareGold);
		dest.writeInt(wechatCircleShareGold);
		dest.writeInt(sinaShareGold);
		dest.writeInt(qZoneShareGold);
	}

	/**
	 * Reads the fields back in the order writeToParcel wrote them. Null lists stay null.
	 */
	public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {

		@Override
		public User createFromParcel(Parcel in) {
			// Fields are assigned directly, not through setters, so nothing beyond the parcel's
			// values is applied.
			User user = new User();
			user.ownOpenid = in.readString();
			user.openid = in.readString();
			user.secretCode = in.readString();
			user.sid = in.readString();
			user.sidToken = in.readString();
			user.subId = in.readString();
			user.subToken = in.readString();
			user.loginType = in.readInt();
			user.userName = in.readString();
			user.password = in.readString();
			user.accessToken = in.readString();
			user.expiresIn = in.readString();
			user.refreshToken = in.readString();
			user.scope = in.readString();
			user.id = in.readLong();
			user.userId = in.readInt();
			user.gender = in.readInt();
			user.age = in.readInt();
			user.province = in.readString();
			user.city = in.readString();
			user.country = in.readString();
			user.adress = in.readString();
			user.defaultHeaderPhotoUrl = in.readString();
			user.lastLoginIp = in.readString();
			user.lastLoginTime = in.readLong();
			user.birthday = in.readString();
			user.description = in.readString();
			user.flag = in.readString();
			user.voiceIntroduceSrc = in.readString();
			user.picUrlList = in.createStringArrayList();
			user.superAbilitys = in.createTypedArrayList(SuperAbility.CREATOR);
			user.forceNum = in.readString();
			user.fansNum = in.readString();
			user.record = in.readString();
			user.talkPrice = in.readInt();
			user.money = in.readInt();
			user.point = in.readInt();
			user.isOnline = in.readInt();
			user.isOtherBlack = in.readInt();
			user.callType = in.readInt();
			user.holdingTime = in.readInt();
			user.wechatShareGold = in.readInt();
			user.wechatCircleShareGold = in.readInt();
			user.sinaShareGold = in.readInt();
			user.qZoneShareGold = in.readInt();
			return user;
		}

		@Override
		public User[] newArray(int size) {
			// Returns an array of nulls of the given size, which Parcel then fills.
			return new User[size];
		}
	};
}
