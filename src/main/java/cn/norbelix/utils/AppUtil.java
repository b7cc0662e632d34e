/*
 * Static helpers used across the app; only getImei keeps anything between calls, its fallback id
 * in preferences. They cover input checks, device and package info, soft keyboard and EditText
 * behaviour, bitmap decoding and shaping, time and age formatting, network type, notifications and
 * intents, and a blocking download into the voice cache.
 */
package cn.norbelix.utils;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import cn.norbelix.R;
import cn.norbelix.core.FolderManager;
import cn.norbelix.ui.widgets.ToastUtil;
import cn.norbelix.voice.core.VoiceUtil;

import com.wangpai.framework.utils.MD5Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.UUID;

/**
 * 常用的静态工具方法
 */
public class AppUtil {

	/**
	 * 手机号：1开头的11位数字
	 */
	public static boolean isPhoneNumber(String phone) {
		// The second digit must be 3 to 9, followed by nine more digits; the anchors reject any
		// extra characters, so a country prefix or spaces make it fail.
		return phone != null && phone.matches("^1[3-9]\\d{9}$");
	}

	/**
	 * The device id sent as imei: ANDROID_ID, or else an id generated once and kept in prefs, so
	 * the same device always sends the same value.
	 */
	public static String getImei(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// ANDROID_ID can be null or empty; only then is the stored fallback id used.
		if (!TextUtils.isEmpty(id)) {
			return id;
		}
		SharedPreferences preferences = context.getSharedPreferences("cn.imei", Context.MODE_PRIVATE);
		id = preferences.getString("imei", "");
		if (TextUtils.isEmpty(id)) {
			// A UUID without its dashes is 32 hex characters; commit writes it synchronously, so
			// later calls read the same value.
			id = UUID.randomUUID().toString().replace("-", "");
			preferences.edit().putString("imei", id).commit();
		}
		return id;
	}

	/**
	 * Adds the app version name as "versionNum" to a request's params.
	 */
	public static void putVersionParam(Hashtable<String, Object> params, Context context) {
		String versionName = getVerName(context);
		// getVerName returns "" when the package lookup fails, so the param is then sent empty; it
		// is skipped only when versionName itself is null.
		if (versionName != null) {
			params.put("versionNum", versionName);
		}
	}

	public static String getVerName(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return "";
	}

	public static int getVersionCode(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// 0 when the package lookup fails.
		return 0;
	}

	/**
	 * The channel from the manifest meta-data "CHANNEL", "" when there is none.
	 */
	public static String getChannelId(Context context) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			// get is used instead of getString because a numeric meta-data value is stored as an
			// Integer; String.valueOf turns either kind into text.
			if (info.metaData != null && info.metaData.get("CHANNEL") != null) {
				return String.valueOf(info.metaData.get("CHANNEL"));
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * 点击view（通常是根布局）时隐藏软键盘。The touch is not consumed, so the view's own clicks
	 * still work.
	 */
	public static void clickHideSoftInput(final Activity activity, View view) {
		if (view == null) {
			return;
		}
		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					hideSoftInput(activity);
				}
				// Returning false lets the touch continue to the view's own handling.
				return false;
			}
		});
	}

	public static void hideSoftInput(Activity activity) {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		View focus = activity.getCurrentFocus();
		// The window token comes from the focused view, so with no focus nothing is hidden.
		if (imm != null && focus != null) {
			imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}
	}

	/**
	 * Called when the login screen resumes, except on return from a third-party sign-in app. Its
	 * gate would be the showAuthLogin preference (false after log-out, true after the home key, a
	 * forced re-login or any earlier resume), but nothing in the code says what it shows: no text,
	 * string or layout. So it shows nothing.
	 */
	public static void showAuthLogin(Activity activity) {
	}

	/**
	 * 返回键时把应用切到后台运行，不结束当前界面
	 */
	public static void runInBack(Activity activity) {
		// true moves the task back even when this activity is not the task's root.
		activity.moveTaskToBack(true);
	}

	/**
	 * Decodes a drawable resource as RGB_565 to keep large full-screen images small in memory.
	 */
	public static Bitmap dealBitmap(Context context, int resId) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Two bytes per pixel and no alpha, half the memory of ARGB_8888.
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		InputStream is = context.getResources().openRawResource(resId);
		Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
		try {
			// A close failure is only logged; the decoded bitmap is still returned.
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	public static void setPasswordVisible(EditText editText, boolean visible) {
		if (visible) {
			editText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
		} else {
			editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
		}
		// Changing the transformation method resets the cursor, so it is put back at the end of
		// the text.
		editText.setSelection(editText.getText().length());
	}

	public static int getSdkInt() {
		return Build.VERSION.SDK_INT;
	}

	/**
	 * The file path behind a file: or content: uri, null when it cannot be told.
	 */
	public static String getRealFilePath(Context context, Uri uri) {
		if (uri == null) {
			return null;
		}
		String scheme = uri.getScheme();
		String data = null;
		// A uri without a scheme is treated as a plain path.
		if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)) {
			data = uri.getPath();
		} else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
			Cursor cursor = context.getContentResolver().query(uri,
					new String[] { MediaStore.Images.ImageColumns.DATA }, null, null, null);
			// When the cursor is null, empty or lacks the column, data stays null.
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
					if (index > -1) {
						data = cursor.getString(index);
					}
				}
				cursor.close();
			}
		}
		return data;
	}

	/**
	 * 屏幕宽高，{宽, 高}，单位像素
	 */
	public static int[] getScreenSize(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return new int[] { dm.widthPixels, dm.heightPixels };
	}

	public static int dip2px(Context context, float dp) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds to the nearest pixel: 3dp at density 1.5 gives 4.5 +
		// 0.5 = 5.
		return (int) (dp * scale + 0.5f);
	}

	/**
	 * Reads only the size of an image file: outWidth/outHeight are set, no bitmap is decoded.
	 */
	public static BitmapFactory.Options getBitmapOptions(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// With inJustDecodeBounds the call returns no bitmap; only the options are filled.
		BitmapFactory.decodeFile(path, options);
		return options;
	}

	public static void gc() {
		// Only a request; the VM decides whether to collect.
		System.gc();
	}

	/**
	 * A Qiniu key is a bare file name such as "openid_1430000000000.jpg"; paths on the app server
	 * contain a "/".
	 */
	public static boolean isQiniu(String key) {
		// Null and empty keys count as false.
		return !TextUtils.isEmpty(key) && !key.contains("/");
	}

	/**
	 * 七牛图片的缩略图地址
	 */
	public static String getSmallUrl(String url) {
		// Appends the query that asks the image host for a 200 by 200 image.
		return url + "?imageView2/1/w/200/h/200";
	}

	public static void setFadeIn(Context context, View view, long duration) {
		// The duration set here overrides the one in the animation resource.
		Animation animation = AnimationUtils.loadAnimation(context, R.anim.fade_in);
		animation.setDuration(duration);
		view.startAnimation(animation);
	}

	/**
	 * Downloads a voice file into the voice cache folder, named after the MD5 of its url, and
	 * returns its path. A file already there is not fetched again. Blocking; returns "" on
	 * failure.
	 */
	public static String downloadFile(String url) {
		// The name comes from the url's MD5, so the same url always maps to the same file and
		// repeat calls hit the cache.
		File file = new File(FolderManager.IMAGE_VOICE_CACHE_FOLDER,
				VoiceUtil.createRecordFile(MD5Util.getMd5(url)));
		if (file.exists() && file.length() > 0) {
			return file.getPath();
		}
		// Downloads into a .tmp sibling and renames on success, so the exists check never sees a
		// partly written file.
		File temp = new File(file.getPath() + ".tmp");
		HttpURLConnection conn = null;
		try {
			file.getParentFile().mkdirs();
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			// Any status other than 200 returns "" after the finally block disconnects and removes
			// the temp file.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return "";
			}
			InputStream is = conn.getInputStream();
			FileOutputStream fos = new FileOutputStream(temp);
			byte[] buffer = new byte[4096];
			int len;
			while ((len = is.read(buffer)) != -1) {
				fos.write(buffer, 0, len);
			}
			fos.close();
			is.close();
			// After a successful rename the temp path is gone, so the delete in finally has
			// nothing to remove.
			if (temp.renameTo(file)) {
				return file.getPath();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
			// Removes a partial temp file after an error or a failed rename.
			temp.delete();
		}
		return "";
	}

	public static boolean checkAppExistSimple(Activity activity, String packageName) {
		try {
			// Throws when the package is not installed, which is the false case.
			activity.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static String getAppNameByPackageName(Context context, String packageName) {
		PackageManager pm = context.getPackageManager();
		try {
			return pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return "";
	}

	public static Drawable getApplicationIcon(Context context, String packageName) {
		try {
			return context.getPackageManager().getApplicationIcon(packageName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static Bitmap drawableToBitmap(Drawable drawable) {
		// A BitmapDrawable's own bitmap is returned as it is, not copied.
		if (drawable instanceof BitmapDrawable) {
			return ((BitmapDrawable) drawable).getBitmap();
		}
		// Drawables without an intrinsic size report -1, so at least 1 px is used to keep
		// createBitmap from getting zero or negative sizes.
		int w = Math.max(drawable.getIntrinsicWidth(), 1);
		int h = Math.max(drawable.getIntrinsicHeight(), 1);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, w, h);
		drawable.draw(canvas);
		return bitmap;
	}

	/**
	 * 圆形图片：取中间的正方形裁成圆
	 */
	public static Bitmap toRoundBitmap(Bitmap bitmap) {
		int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
		// Centres the square crop: a 300 by 200 bitmap gives size 200, left 50, top 0.
		int left = (bitmap.getWidth() - size) / 2;
		int top = (bitmap.getHeight() - size) / 2;
		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
		// SRC_IN keeps bitmap pixels only where the circle was drawn, leaving the corners
		// transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, new Rect(left, top, left + size, top + size),
				new Rect(0, 0, size, size), paint);
		return output;
	}

	/**
	 * 汉字的个数
	 */
	public static int hanziLen(String str) {
		int count = 0;
		// Null counts as no characters.
		if (str == null) {
			return count;
		}
		for (int i = 0; i < str.length(); i++) {
			if (RegexUtil.checkChinese(str.substring(i, i + 1))) {
				count++;
			}
		}
		return count;
	}

	/**
	 * detail true gives "yyyy-MM-dd HH:mm". false gives a relative time: 刚刚, N分钟前, N小时前,
	 * N天前, and "yyyy-MM-dd" beyond 30 days.
	 */
	public static String formatTime(long time, boolean detail) {
		return formatTime(new Date(time), detail);
	}

	public static String formatTime(Date date, boolean detail) {
		if (detail) {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(date);
		}
		// A future date gives a negative diff, which falls into the first branch.
		long diff = System.currentTimeMillis() - date.getTime();
		long minute = 60 * 1000L;
		if (diff < minute) {
			return "刚刚";
		} else if (diff < 60 * minute) {
			return diff / minute + "分钟前";
		} else if (diff < 24 * 60 * minute) {
			return diff / (60 * minute) + "小时前";
		} else if (diff < 30 * 24 * 60 * minute) {
			return diff / (24 * 60 * minute) + "天前";
		}
		// At 30 days or more only the date is shown.
		return new SimpleDateFormat("yyyy-MM-dd").format(date);
	}

	/**
	 * Accepts "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd" or milliseconds. Any other
	 * text is returned as it is.
	 */
	public static String formatTime(String time, boolean detail) {
		if (TextUtils.isEmpty(time)) {
			return "";
		}
		if (time.matches("\\d+")) {
			return formatTime(Long.parseLong(time), detail);
		}
		// Longest pattern first: SimpleDateFormat.parse ignores trailing text, so trying
		// "yyyy-MM-dd" first would accept a full timestamp and drop its time.
		String[] patterns = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd" };
		for (String pattern : patterns) {
			try {
				return formatTime(new SimpleDateFormat(pattern).parse(time), detail);
			} catch (Exception e) {
				// 尝试下一种格式
			}
		}
		// When no pattern parses, the text itself is shown.
		return time;
	}

	/**
	 * 根据生日计算周岁
	 */
	public static int parseDate2Age(Date birthday) {
		Calendar now = Calendar.getInstance();
		Calendar birth = Calendar.getInstance();
		birth.setTime(birthday);
		// Year difference, less one when this year's birthday has not come yet: born in June and
		// checked in May twenty years later gives 19.
		int age = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
		if (now.get(Calendar.MONTH) < birth.get(Calendar.MONTH) || now.get(Calendar.MONTH) == birth.get(Calendar.MONTH)
				&& now.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH)) {
			age--;
		}
		return age;
	}

	/**
	 * 个性签名只能包含文字、字母、数字、空格和常用符号
	 */
	public static boolean checkSign(String sign) {
		// Empty text passes because of the *, null fails; \p{Punct} covers ASCII punctuation, and
		// the common Chinese range and full-width marks are listed.
		return sign != null
				&& sign.matches("^[\\u4e00-\\u9fa5a-zA-Z0-9\\s\\p{Punct}，。！？、；：“”‘’（）《》【】…—～·]*$");
	}

	/**
	 * 禁止输入换行
	 */
	public static void forbidEditEnter(EditText editText) {
		InputFilter[] old = editText.getFilters();
		// Keeps any existing filters, such as a length limit, and appends this one instead of
		// replacing them.
		InputFilter[] filters = new InputFilter[old.length + 1];
		System.arraycopy(old, 0, filters, 0, old.length);
		filters[old.length] = new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
					int dstart, int dend) {
				// Only the inserted range is checked; returning null keeps the input unchanged,
				// while a string replaces it, so pasted text loses its line breaks but keeps the
				// rest.
				String text = source.subSequence(start, end).toString();
				if (text.contains("\n")) {
					return text.replace("\n", "");
				}
				return null;
			}
		};
		editText.setFilters(filters);
	}

	/**
	 * 0 无网络，1 2G，2 其他移动网络，3 WiFi
	 */
	public static int getNetworkType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network, or one not yet connected, counts as none.
		if (info == null || !info.isConnected()) {
			return 0;
		}
		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			return 3;
		}
		// The listed subtypes are 2G; any other mobile subtype, including unknown ones, counts as
		// 2.
		switch (info.getSubtype()) {
		case TelephonyManager.NETWORK_TYPE_GPRS:
		case TelephonyManager.NETWORK_TYPE_EDGE:
		case TelephonyManager.NETWORK_TYPE_CDMA:
		case TelephonyManager.NETWORK_TYPE_1xRTT:
		case TelephonyManager.NETWORK_TYPE_IDEN:
			return 1;
		default:
			return 2;
		}
	}

	/**
	 * A notification that opens cls when tapped and clears itself.
	 */
	public static Notification getNotificationComatBuilder(Context context, String title,
			String content, Class<?> cls) {
		Intent intent = new Intent(context, cls);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setSmallIcon(R.drawable.img_logo);
		builder.setContentTitle(title);
		builder.setContentText(content);
		builder.setTicker(content);
		builder.setWhen(System.currentTimeMillis());
		builder.setContentIntent(pendingIntent);
		builder.setAutoCancel(true);
		// Tapping starts cls, and auto-cancel removes the notification after the tap.
		return builder.getNotification();
	}

	/**
	 * 来电时在锁屏之上显示并点亮屏幕
	 */
	public static void disableKeyguard(Activity activity) {
		// Shows the window over the lock screen, dismisses a non-secure keyguard and turns the
		// screen on while this window is shown.
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
	}

	public static void installApk(Context context, String path) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
		// NEW_TASK lets this start from a non-activity context.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * 去应用市场评分
	 */
	public static void giveMark(Context context) {
		// The market: scheme needs an installed store app; without one, startActivity throws and a
		// message is shown instead.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			ToastUtil.showMsg("没有找到应用市场");
		}
	}
}
