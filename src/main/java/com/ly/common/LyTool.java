/*
 * Static helpers shared by the launcher and game activities: a battery receiver that keeps the
 * last charge percentage, config.json parsed from assets, the splash image and the device's
 * Android ID. The asset and ID reads use whichever activity is live, so InitConfig must run after
 * one exists and before getConfigJson is read.
 */
package com.ly.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.BatteryManager;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONObject;

public class LyTool {

	// 电量百分比, read by the game
	public static int mBatteryLevel = -1;

	public static BroadcastReceiver mBatteryReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Level 21 on scale 50 gives 21 * 100 / 50 = 42. A missing level (-1) or a zero scale
			// keeps the previous value, so -1 means no usable broadcast yet.
			int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
			if (level >= 0 && scale > 0) {
				mBatteryLevel = level * 100 / scale;
			}
		}
	};

	private static JSONObject m_configJson;

	private static Context GetContext() {
		if (DownloadActivity.mActivity != null) {
			return DownloadActivity.mActivity;
		}
		return LyActivity.currentActivity;
	}

	public static void InitConfig() {
		try {
			InputStream in = GetContext().getAssets().open("config.json");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			in.close();
			// Any read or parse error skips this assignment, so m_configJson stays null until a
			// later call succeeds.
			m_configJson = new JSONObject(out.toString("UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static JSONObject getConfigJson() {
		return m_configJson;
	}

	public static Bitmap GetSplashBitmap() {
		try {
			InputStream in = GetContext().getAssets().open("splash.png");
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			return bitmap;
		} catch (Exception e) {
			return null;
		}
	}

	public static String GetDeviceId() {
		return Settings.Secure.getString(GetContext().getContentResolver(), Settings.Secure.ANDROID_ID);
	}
}
