/*
 * Persists app settings and account data as key/value entries in Android SharedPreferences. Each
 * read/write pair reopens the same named preference file on every call instead of caching it.
 * Readers return a fixed default when the key is absent, and every writer commits synchronously
 * with commit(), discarding its boolean result. The shake, voice and avoid readers share one gate:
 * they return the stored value only when the caller's OpenId equals the name saved by
 * writeVoiceName, so that name must be written for those settings to take effect. Several
 * unrelated keys live together in the "cn.headurl" file.
 */
package cn.norbelix.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;

/**
 * All members are static and keep no fields; the preference files are the only state shared
 * between calls.
 */
public class PreferenceUtils {

	// -----------shake-vocie-avoid------------
	public static boolean readShakePre(Context context, String OpenId) {
		// Opens the "cn.shake" file, but whether its value is used depends on the name kept in the
		// separate "cn.Name" file.
		SharedPreferences preferences = context.getSharedPreferences(
				"cn.shake", Context.MODE_APPEND);
		// Example: with "abc" saved as the name, OpenId "abc" returns the stored flag (true if
		// never written), and OpenId "xyz" returns true without reading it; TextUtils.equals also
		// treats two nulls as equal.
		if (TextUtils.equals(OpenId, PreferenceUtils.readVoiceName(context)))
			return preferences.getBoolean("shake", true);
		else
			return true;
	}

	public static void writeShakePre(Context context, boolean shake) {
		// There is a single shake slot, not one per OpenId, so saving a different name later makes
		// this flag apply to that name.
		SharedPreferences preferences = context.getSharedPreferences(
				"cn.shake", Context.MODE_APPEND);
		Editor editor = preferences.edit();
		editor.putBoolean("shake", shake);
		// commit() writes to disk before returning and blocks the calling thread meanwhile, so a
		// read right after sees the new value.
		editor.commit();
	}

	/**
	 * Returns "" when no name has been saved; the three gated readers compare their OpenId against
	 * this value.
	 */
	public static String readVoiceName(Context context){
		SharedPreferences preferences = context.getSharedPreferences(
				"cn.Name", Context.MODE_APPEND);
		return preferences.getString("Name", "");
	}
	
	public static void writeVoiceName(Context context,String Name){
		SharedPreferences preferences = context.getSharedPreferences(
				"cn.Name", Context.MODE_APPEND);
		Editor editor = preferences.edit();
		editor.putString("Name", Name);
		editor.commit();
	}
	
	/**
	 * Same gate as readShakePre, but both the missing-key default and the mismatch result are
	 * false, so voice stays off unless the name matches and true was stored.
	 */
	public static boolean readVoicePre(Context context, String OpenId) {
		SharedPreferences preferences = context.getSharedPreferences(
				"cn.Voice", Context.MODE_APPEND);
		if (TextUtils.equals(OpenId, PreferenceUtils.readVoiceName(context)))
			return preferences.getBoolean("Voice", false);
		else
			return false;
	}

	public static void writeVoicePre(Context context, boolean Voice) {
		SharedPreferences preferences = context.getSharedPreferences(
				"cn.Voice", Context.MODE_APPEND);
		Editor editor = preferences.edit();
		editor.putBoolean("Voice", Voice);
		editor.commit();
	}

	/**
	 * Returns the stored string only for a matching OpenId; both the absent case and a mismatch
	 * yield "".
	 */
	public static String readAvoidPre(Context context, String OpenId) {
		SharedPreferences preferences = context.getSharedPreferences(
				"cn.Avoid", Context.MODE_APPEND);
		if (TextUtils.equals(OpenId, PreferenceUtils.readVoiceName(context)))
			return preferences.getString("Avoid", "");
		else
			return "";
	}

	/**
	 * The string is stored verbatim; neither this writer nor readAvoidPre parses or checks it.
	 */
	public static void writeAvoidPre(Context context, String Time) {
		SharedPreferences preferences = context.getSharedPreferences(
				"cn.Avoid", Context.MODE_APPEND);
		Editor editor = preferences.edit();
		editor.putString("Avoid", Time);
		editor.commit();
	}
	// ---------------first-running--------------
	public static boolean isFirstRunning(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(
				"first.time", Context.MODE_APPEND);
		// Defaults to true, so a fresh install reports a first run until setFirstRunning(context,
		// false) has been committed.
		return preferences.getBoolean("running", true);
	}

	public static void setFirstRunning(Context context, boolean first) {
		SharedPreferences preferences = context.getSharedPreferences(
				"first.time", Context.MODE_APPEND);
		Editor editor = preferences.edit();
		editor.putBoolean("running", first);
		editor.commit();
	}

	/**
	 * Returns "" when nothing has been written; the password and last-login readers below follow
	 * the same absent-means-empty rule.
	 */
	public static String readPhone(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(
				"cn.phone", Context.MODE_APPEND);
		String phone = preferences.getString("phone", "");
		return phone;
	}

	public static void writePhone(Context context, String phone) {
		SharedPreferences preferences = context.getSharedPreferences(
				"cn.phone", Context.MODE_APPEND);
		Editor editor = preferences.edit();
		editor.putString("phone", phone);
		editor.commit();
	}

	public static String readPassword(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(
				"cn.Password", Context.MODE_APPEND);
		String password = preferences.getString("Password", "");
		return password;
	}

	public static void writePassword(Context context, String password) {
		SharedPreferences preferences = context.getSharedPreferences(
				"cn.Password", Context.MODE_APPEND);
		Editor editor = preferences.edit();
		editor.putString("Password", password);
		editor.commit();
	}

	public static String readLastLogin(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(
				"cn.login", Context.MODE_APPEND);
		String login = preferences.getString("login", "");
		return login;
	}

	public static void writeLastLogin(Context context, String login) {
		SharedPreferences preferences = context.getSharedPreferences(
				"cn.login", Context.MODE_APPEND);
		Editor editor = preferences.edit();
		editor.putString("login", login);
		editor.commit();
	}

	public static boolean getBoolean(Context context, String key) {
		// Generic flag store: any caller-chosen key lives in the shared "pre.k" file and unknown
		// keys read as false, so separate features must not reuse a key.
		SharedPreferences preferences = context.getSharedPreferences("pre.k",
				Context.MODE_APPEND);
		return preferences.getBoolean(key, false);
	}

	public static void setBoolean(Context context, String key, boolean consume) {
		SharedPreferences preferences = context.getSharedPreferences("pre.k",
				Context.MODE_APPEND);
		Editor editor = preferences.edit();
		editor.putBoolean(key, consume);
		editor.commit();
	}

    public static boolean readShowAuthLogin(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("cn.show",
                Context.MODE_APPEND);
        // Reads false until writeShowAuthLogin stores true.
        return preferences.getBoolean("show", false);
    }

    public static void writeShowAuthLogin(Context context, boolean show) {
        SharedPreferences preferences = context.getSharedPreferences("cn.show",
                Context.MODE_APPEND);
        Editor editor = preferences.edit();
        editor.putBoolean("show", show);
        editor.commit();
    }
    
    public static boolean readSexUpdateSuccess(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("cn.sex",
                Context.MODE_APPEND);
        return preferences.getBoolean("sex", false);
    }
    
    /**
     * Takes no value and always writes true; no method in this class sets the flag back to false.
     */
    public static void writeSexUpdateSuccess(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("cn.sex",
                Context.MODE_APPEND);
        Editor editor = preferences.edit();
        editor.putBoolean("sex", true);
        editor.commit();
    }
    
    public static String readUserName(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("cn.username",
                Context.MODE_APPEND);
        return preferences.getString("username", "");
    }

    public static void writeUserName(Context context, String username) {
        SharedPreferences preferences = context.getSharedPreferences("cn.username",
                Context.MODE_APPEND);
        Editor editor = preferences.edit();
        editor.putString("username", username);
        editor.commit();
    }
    
    public static String readHeadUrl(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("cn.headurl",
                Context.MODE_APPEND);
        return preferences.getString("headurl", "");
    }

    public static void writeHeadUrl(Context context, String headurl) {
        SharedPreferences preferences = context.getSharedPreferences("cn.headurl",
                Context.MODE_APPEND);
        Editor editor = preferences.edit();
        editor.putString("headurl", headurl);
        editor.commit();
    }

    public static long readUpdateNoticeTime(Context context) {
        // Shares the "cn.headurl" file with the head URL, user info and secret code, each under
        // its own key, so these writers don't overwrite one another.
        SharedPreferences preferences = context.getSharedPreferences("cn.headurl",
                Context.MODE_APPEND);
        // Returns -1 when no time has been written, letting callers tell "never stored" apart from
        // any stored value other than -1.
        return preferences.getLong("UpdateNoticeTime", -1);
    }

    public static void writeUpdateNoticeTime(Context context, long UpdateNoticeTime) {
        SharedPreferences preferences = context.getSharedPreferences("cn.headurl",
                Context.MODE_APPEND);
        Editor editor = preferences.edit();
        editor.putLong("UpdateNoticeTime", UpdateNoticeTime);
        editor.commit();
    }
    
    public static String readUserInfo(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("cn.headurl",
                Context.MODE_APPEND);
        return preferences.getString("userInfo", "");
    }

    public static void writeUserInfo(Context context, String userInfo) {
        SharedPreferences preferences = context.getSharedPreferences("cn.headurl",
                Context.MODE_APPEND);
        Editor editor = preferences.edit();
        editor.putString("userInfo", userInfo);
        editor.commit();
    }
    
    public static String readUserSecretCode(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("cn.headurl", Context.MODE_APPEND);
        return preferences.getString("secretcode", "");
    }

    public static void writeUserSecretCode(Context context, String secretCode) {
        SharedPreferences preferences = context.getSharedPreferences("cn.headurl", Context.MODE_APPEND);
        Editor editor = preferences.edit();
        editor.putString("secretcode", secretCode);
        editor.commit();
    }
    
    public static String readClientId(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("cn.clientId", Context.MODE_APPEND);
        return preferences.getString("clientId", "");
    }

    /**
     * Pairs with readClientId: it writes the same file and key despite the shorter method name.
     */
    public static void writeClient(Context context, String clientId) {
        SharedPreferences preferences = context.getSharedPreferences("cn.clientId", Context.MODE_APPEND);
        Editor editor = preferences.edit();
        editor.putString("clientId", clientId);
        editor.commit();
    }
    
    public static String readTaskId(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("cn.taskId", Context.MODE_APPEND);
        return preferences.getString("taskId", "");
    }
    
    public static void writeTaskId(Context context, String taskId) {
        SharedPreferences preferences = context.getSharedPreferences("cn.taskId", Context.MODE_APPEND);
        Editor editor = preferences.edit();
        editor.putString("taskId", taskId);
        editor.commit();
    }
    
    public static boolean readFirstLogin(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("cn.firstLogin",
                Context.MODE_APPEND);
        // Defaults to false, unlike isFirstRunning, whose default is true.
        return preferences.getBoolean("firstLogin", false);
    }
    
    public static void writeFirstLogin(Context context, boolean firstLogin) {
        SharedPreferences preferences = context.getSharedPreferences("cn.firstLogin",
                Context.MODE_APPEND);
        Editor editor = preferences.edit();
        editor.putBoolean("firstLogin", firstLogin);
        editor.commit();
    }
}
