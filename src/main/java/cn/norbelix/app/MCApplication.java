/*
 * Runs once per process before any activity. It stores the application Context in a static field
 * that UserManager and DatabaseHelper read, initialises SMSSDK and creates the app folders. It
 * then starts location updates and keeps the latest result statically.
 */
package cn.norbelix.app;

import android.app.Application;
import android.content.Context;

import cn.norbelix.core.FolderManager;
import cn.smssdk.SMSSDK;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;

/**
 * 应用入口：保存全局Context，初始化短信验证SDK、应用目录，并开始定位。
 */
public class MCApplication extends Application {

	private static final String SMSSDK_APP_KEY = "YOUR_SMSSDK_APP_KEY";
	private static final String SMSSDK_APP_SECRET = "YOUR_SMSSDK_APP_SECRET";

	private static Context sContext;
	/** 最近一次定位结果，定位完成前为null */
	private static BDLocation sLocation;

	private LocationClient mLocationClient;

	@Override
	public void onCreate() {
		super.onCreate();
		// This is set first in onCreate, so the steps after it and any later code in the process
		// see a non-null getContext.
		sContext = getApplicationContext();
		SMSSDK.initSDK(this, SMSSDK_APP_KEY, SMSSDK_APP_SECRET);
		FolderManager.initSystemFolder();

		mLocationClient = new LocationClient(this);
		mLocationClient.registerLocationListener(new BDLocationListener() {
			@Override
			public void onReceiveLocation(BDLocation location) {
				// A null callback is ignored, so getLocation keeps returning the last good fix
				// instead of dropping back to null.
				if (location != null) {
					sLocation = location;
				}
			}
		});
		mLocationClient.start();
	}

	public static Context getContext() {
		return sContext;
	}

	/**
	 * 最近一次定位结果，还没有定位到时为null
	 */
	public static BDLocation getLocation() {
		return sLocation;
	}
}
