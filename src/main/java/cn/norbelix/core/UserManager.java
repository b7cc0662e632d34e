/*
 * Keeps the logged-in User in memory and in preferences. setCurrentUser writes the User as a
 * Base64-encoded Parcel, with its secretCode in a separate entry. getCurrentUser rebuilds the User
 * from those entries on its first read in a process. Empty strings in preferences stand for
 * "logged out". Both public methods lock the single instance, so a read never runs in the middle
 * of a write.
 */
package cn.norbelix.core;

import android.content.Context;
import android.os.Parcel;
import android.text.TextUtils;
import android.util.Base64;

import cn.norbelix.app.MCApplication;
import cn.norbelix.entity.User;
import cn.norbelix.utils.PreferenceUtils;

/**
 * 当前登录用户。设置时存入偏好（用户信息经Parcel序列化后Base64，secretCode单独存），
 * 进程重启后第一次读取时从偏好恢复，所以已登录的用户启动后仍是登录状态。
 */
public class UserManager {

	private static UserManager mInstance;

	private User mCurrentUser;

	private UserManager() {
	}

	public static synchronized UserManager getInstance() {
		if (mInstance == null) {
			mInstance = new UserManager();
		}
		return mInstance;
	}

	/**
	 * 当前用户，没有登录时为null
	 */
	public synchronized User getCurrentUser() {
		// When nothing is saved, readUser returns null, so while logged out this rereads
		// preferences on every call.
		if (mCurrentUser == null) {
			mCurrentUser = readUser(MCApplication.getContext());
		}
		return mCurrentUser;
	}

	/**
	 * 设置并保存当前用户；null表示退出登录，同时清空保存的信息
	 */
	public synchronized void setCurrentUser(User user) {
		mCurrentUser = user;
		Context context = MCApplication.getContext();
		if (user == null) {
			// Logout is marked with empty strings rather than removed keys, and readUser treats an
			// empty info string as no user.
			PreferenceUtils.writeUserInfo(context, "");
			PreferenceUtils.writeUserSecretCode(context, "");
		} else {
			PreferenceUtils.writeUserInfo(context, marshall(user));
			PreferenceUtils.writeUserSecretCode(context,
					user.getSecretCode() == null ? "" : user.getSecretCode());
		}
	}

	private static User readUser(Context context) {
		String info = PreferenceUtils.readUserInfo(context);
		if (TextUtils.isEmpty(info)) {
			return null;
		}
		User user = unmarshall(info);
		if (user != null) {
			String secretCode = PreferenceUtils.readUserSecretCode(context);
			// A stored non-empty secretCode replaces whatever value was read from the Parcel; an
			// empty one leaves that value as it is.
			if (!TextUtils.isEmpty(secretCode)) {
				user.setSecretCode(secretCode);
			}
		}
		return user;
	}

	private static String marshall(User user) {
		Parcel parcel = Parcel.obtain();
		try {
			parcel.writeParcelable(user, 0);
			// NO_WRAP keeps the string on one line and matches the flag that unmarshall decodes
			// with.
			return Base64.encodeToString(parcel.marshall(), Base64.NO_WRAP);
		} finally {
			// recycle returns the Parcel to the pool, so it runs in finally even if marshalling
			// throws.
			parcel.recycle();
		}
	}

	/**
	 * 保存的内容无法还原（如旧版本的格式）时返回null，当作未登录。
	 */
	@SuppressWarnings("deprecation")
	private static User unmarshall(String info) {
		Parcel parcel = Parcel.obtain();
		try {
			byte[] data = Base64.decode(info, Base64.NO_WRAP);
			parcel.unmarshall(data, 0, data.length);
			// unmarshall leaves the read position at the end of the data, so it is moved back to 0
			// before reading.
			parcel.setDataPosition(0);
			return parcel.readParcelable(User.class.getClassLoader());
		} catch (RuntimeException e) {
			e.printStackTrace();
			return null;
		} finally {
			parcel.recycle();
		}
	}
}
