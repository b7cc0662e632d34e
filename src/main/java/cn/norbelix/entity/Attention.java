/*
 * Mutable holder for one person in a follow or fan list. Every setter stores its argument without
 * checks, so any value, including null, is kept exactly as given.
 */
package cn.norbelix.entity;

/**
 * A row of the follow and fan lists, as AttentionListTask and ListFansTask read it.
 */
public class Attention {

	private String openId;
	private String name;
	private String picUrl;
	/**
	 * age, sex and flag default to 0 when never set, so an unset sex reads as the 0 value and an
	 * unset flag as not 1.
	 */
	private int age;
	/** 0 男，1 女 */
	private int sex;
	private String city;
	private String decription;
	/** yyyy-MM-dd HH:mm:ss */
	private String lastLoginTime;
	/** 1 互相关注 */
	private int flag;

	public String getOpenId() {
		return openId;
	}

	public void setOpenId(String openId) {
		this.openId = openId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPicUrl() {
		return picUrl;
	}

	public void setPicUrl(String picUrl) {
		this.picUrl = picUrl;
	}

	public int getAge() {
		return age;
	}

	public void setAge(int age) {
		this.age = age;
	}

	public int getSex() {
		return sex;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getDecription() {
		return decription;
	}

	public void setDecription(String decription) {
		this.decription = decription;
	}

	/**
	 * Returned as the stored text; nothing in this class parses or checks the format.
	 */
	public String getLastLoginTime() {
		return lastLoginTime;
	}

	public void setLastLoginTime(String lastLoginTime) {
		this.lastLoginTime = lastLoginTime;
	}

	public int getFlag() {
		return flag;
	}

	public void setFlag(int flag) {
		this.flag = flag;
	}

}
