/*
 * Carries one voice message and its sender's profile through plain getters and setters, whose
 * fields match LeaveMessageTable's columns except createAt. Three derived getters build on
 * voiceUrl: getVoiceFileDownloadUrl picks a base address by AppUtil.isQiniu, getSavePath names the
 * local cache file from the MD5 of that URL, and getVoiceFileHash hashes voiceUrl under one fixed
 * base. All three return an empty string when voiceUrl is null or empty.
 */
package cn.norbelix.entity;

import android.text.TextUtils;

import cn.norbelix.core.FolderManager;
import cn.norbelix.utils.AppUtil;
import cn.norbelix.voice.core.VoiceUtil;

import com.wangpai.framework.utils.MD5Util;

public class LeaveMessage {

	private int voiceId;
	private String voiceSendId;
	private String voiceAcceptId;
	private String voiceSendTime;
	private String voiceUrl;
	private String openId;
	private int age;
	private String headIconUrl;
	private int sex;
	private int status;
	private String name;
	private String ownerOpenId;

	public int getVoiceId() {
		return voiceId;
	}

	public void setVoiceId(int voiceId) {
		this.voiceId = voiceId;
	}

	public String getVoiceSendId() {
		return voiceSendId;
	}

	public void setVoiceSendId(String voiceSendId) {
		this.voiceSendId = voiceSendId;
	}

	public String getVoiceAcceptId() {
		return voiceAcceptId;
	}

	public void setVoiceAcceptId(String voiceAcceptId) {
		this.voiceAcceptId = voiceAcceptId;
	}

	public String getVoiceSendTime() {
		return voiceSendTime;
	}

	public void setVoiceSendTime(String voiceSendTime) {
		this.voiceSendTime = voiceSendTime;
	}

	public String getVoiceUrl() {
		return voiceUrl;
	}

	public void setVoiceUrl(String voiceUrl) {
		this.voiceUrl = voiceUrl;
	}

	/**
	 * Example: for voiceUrl "v1" the result is the chosen base followed by "v1"; which base is
	 * used depends only on AppUtil.isQiniu.
	 */
	public String getVoiceFileDownloadUrl() {
		if(!TextUtils.isEmpty(voiceUrl)){
			if(AppUtil.isQiniu(voiceUrl)){
				//如果是七牛文件
				return "http://voicecdn.example/" + voiceUrl;
			}else{
				return "http://app.chatservice.example/" + voiceUrl; 	
			}
		}
		return "";
	}

	public String getSavePath() {
		if (!TextUtils.isEmpty(voiceUrl)) {
			// The file name comes from VoiceUtil.createRecordFile given the MD5 of the download
			// URL, placed under FolderManager.IMAGE_VOICE_CACHE_FOLDER.
			return FolderManager.IMAGE_VOICE_CACHE_FOLDER
					+ VoiceUtil.createRecordFile(MD5Util
							.getMd5(getVoiceFileDownloadUrl()));
		}
		return "";
	}

	public String getVoiceFileHash() {
		if (!TextUtils.isEmpty(voiceUrl)) {
			// The base here is fixed, so when AppUtil.isQiniu accepts voiceUrl this hash differs
			// from the one getSavePath uses.
			return MD5Util.getMd5("http://app.chatservice.example/" + voiceUrl);
		}
		return "";
	}

	public String getOpenId() {
		return openId;
	}

	public void setOpenId(String openId) {
		this.openId = openId;
	}

	public int getAge() {
		return age;
	}

	public void setAge(int age) {
		this.age = age;
	}

	public String getHeadIconUrl() {
		return headIconUrl;
	}

	public void setHeadIconUrl(String headIconUrl) {
		this.headIconUrl = headIconUrl;
	}

	public int getSex() {
		return sex;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	private int voiceLength; 

	public int getVoiceLength() {
		return voiceLength;
	}

	public void setVoiceLength(int voiceLength) {
		this.voiceLength = voiceLength;
	}

	public String getOwnerOpenId() {
		return ownerOpenId;
	}

	public void setOwnerOpenId(String ownerOpenId) {
		this.ownerOpenId = ownerOpenId;
	}

}
