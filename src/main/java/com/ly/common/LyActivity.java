/*
 * Hosts the Unity player after DownloadActivity hands off. It forwards every lifecycle and system
 * callback to the SdkHelper singleton and registers a battery-change receiver for its lifetime. It
 * lays a splash ImageView over the player until HideSplash removes it, and keeps a static pointer
 * to the running instance.
 */
package com.ly.common;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import com.unity3d.player.UnityPlayerActivity;

public class LyActivity extends UnityPlayerActivity{

	public static LyActivity currentActivity;

	private ImageView m_bgView;
	 @Override public void onCreate(Bundle b){
	  	 // If the inherited player field is already set when creation starts, that player is quit
	  	 // and the field cleared before super.onCreate runs.
	  	 if(mUnityPlayer!=null)
		 {
			 mUnityPlayer.quit();
			 mUnityPlayer = null;
		 }
	 
		super.onCreate(b);
		currentActivity = this;
		//监听电量变化
		registerReceiver(LyTool.mBatteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		SdkHelper.getInstance().onCreate(b, this);

		ShowSplash();
	 }

	 private void ShowSplash() {
		 Log.d("yy", "Show Splash");
		 m_bgView = new ImageView(this);
		 // The composed name is only logged; the image itself comes from LyTool.GetSplashBitmap.
		 String splashName = "splash" + "_" + "zjjh";
		 Log.d("yy", "Splash Name:"+ splashName);
		 Bitmap bitmap = LyTool.GetSplashBitmap();
		 if(bitmap!=null) {
			 m_bgView.setImageBitmap(bitmap);
		 }
		 // The view is added even without a bitmap, and it needs mUnityPlayer to have been set by
		 // super.onCreate.
		 mUnityPlayer.addView(m_bgView);
	 }

	 public void HideSplash() {
		 // Posting to the main looper lets callers on any thread use this method. The null check
		 // makes a second call do nothing.
		 Handler mainHandler = new Handler(Looper.getMainLooper());
		 mainHandler.post(new Runnable() {
			 @Override
			 public void run() {
				 Log.d("yy", "HideSplash Run");
				 if(m_bgView != null) {
					 Log.d("yy", "Hide Splash in lyActivity");
					 mUnityPlayer.removeView(m_bgView);
					 m_bgView = null;
				 }
			 }
		 });
	 }

	 @Override
	 public void onDestroy() {
		 super.onDestroy();
		 unregisterReceiver(LyTool.mBatteryReceiver);
		 SdkHelper.getInstance().onDestroy();
		 currentActivity = null;
	 }

	 @Override
	 protected void onNewIntent(Intent intent) {
		 super.onNewIntent(intent);
		 SdkHelper.getInstance().onNewIntent(intent);
	 }

	 @Override
	 protected void onPause() {
		 super.onPause();
		 SdkHelper.getInstance().onPause();
	 }

	 @Override
	 protected void onResume() {
		 super.onResume();
		 SdkHelper.getInstance().onResume();
	 }

	 @Override
	 protected void onStart() {
		 super.onStart();
		 SdkHelper.getInstance().onStart();
	 }

	 @Override
	 protected void onRestart() {
		 super.onRestart();
		 SdkHelper.getInstance().onRestart();
	 }

	 @Override
	 protected void onStop() {
		 super.onStop();
		 SdkHelper.getInstance().onStop();
	 }

	 @Override
	 protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		 super.onActivityResult(requestCode, resultCode, data);
		 SdkHelper.getInstance().onActivityResult(requestCode, resultCode, data);
	 }

	 @Override
	 public void onBackPressed() {
		 // For back presses and configuration changes the SDK is told before super runs; the other
		 // lifecycle hooks call super first.
		 SdkHelper.getInstance().onBackPressed();
		 super.onBackPressed();
	 }

	 @Override
	 public void onConfigurationChanged(Configuration newConfig) {
		 SdkHelper.getInstance().onConfigurationChanged(newConfig);
		 super.onConfigurationChanged(newConfig);
	 }

	 @Override
	 public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		 // Only SdkHelper receives permission results; super is not called.
		 SdkHelper.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
	 }
}
