/*
 * Connects the game's SdkHelper requests to the OutFace SDK. onCreate starts the SDK launch,
 * registers mCallback and forwards the create event. The later lifecycle overrides pass each event
 * to OutFace with mActivity. SDK results come back through mCallback, which reports init and login
 * outcomes to SdkHelper. Login, LogPlayer, Pay and Quit turn game requests into OutFace calls, and
 * the exit-box flag set during launch decides how Quit behaves.
 */
package com.ly.common.sdk;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ly.common.LyActivity;
import com.ly.common.SdkHelper;
import com.ly.common.SdkType;

import fly.fish.aidl.CallBackListener;
import fly.fish.aidl.OutFace;

public class SdkHelperIntegration extends SdkHelper 
{
	private OutFace out;
	private String cpid     = "YOUR_CPID";  //cpid
	private String gameid   = "YOUR_GAMEID";  //正试包gameid
	private String gamekey  = "YOUR_GAMEKEY";   //gamekey
	private String gamename = "jlzxi";
	/**
	 * Set only by the outInitLaunch callback; until that runs it stays false, so Quit falls back
	 * to OnQuit.
	 */
	private boolean      	mHasExitBox = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState, LyActivity activity) {
		super.onCreate(savedInstanceState, activity);
		// out must be assigned here before any other override runs, because each of them forwards
		// through it.
		out = OutFace.getInstance(activity);
		out.setDebug(true);
		out.outInitLaunch(activity, true, new CallBackListener() {
			@Override
			public void callback(int resultCode, boolean hasExitBox) {
				mHasExitBox = hasExitBox;
				if (resultCode == 0) { //启动成功！
					System.out.println("outInitLaunch Success");
					// Credentials are sent only when launch reports code 0; any other code leaves
					// the SDK without init.
					out.init(cpid, gameid, gamekey, gamename);
				}
			}
		});

		// Registered after outInitLaunch is called and before outOnCreate, so init, login and pay
		// results reach mCallback.
		out.callBack(mCallback,gamekey);
		out.outOnCreate(activity);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		out.outDestroy(mActivity);
	}

	@Override
	protected SdkType GetSDKType() {
		return SdkType.SDK_A;
	}

	public void onNewIntent(Intent intent)
    {
		super.onNewIntent(intent);
    	out.outNewIntent(mActivity, intent);
    }

    public void onPause() {
		super.onPause();
		out.outOnPause(mActivity);
	}

	public void onResume() {
		super.onResume();
		out.outOnResume(mActivity);
	}

	@Override
	public void onStart() {
		super.onStart();
		out.outOnStart(mActivity);
	}

	@Override
	public void onRestart() {
		super.onRestart();
		out.outRestart(mActivity);
	}

	@Override
	public void onStop() {
		super.onStop();
		out.outOnStop(mActivity);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		out.outActivityResult(mActivity, requestCode, resultCode, data);
	}

    public OutFace.FlyFishSDK mCallback = new OutFace.FlyFishSDK() {

		@Override
		public void initback(String status) {
			System.out.println("initback ----> "+status);
            // Any status other than "0", including null, is reported as a failed init.
            if ("0".equals(status)) {
            	onInit(true);
            } else {
				onInit(false);
            }
		}

		@Override
		public void loginback(String first, String second, String status, String extra) {
			System.out.println("loginback ----> "+first+" = "+second+" = "+status+" = "+extra);
			// status "0" and "2" are forwarded; only "0" counts as success
			if ("0".equals(status) || "2".equals(status)) {
				// The login string joins the SDK type ordinal, first, second, gameid and extra
				// with "|"; for status "2" it is still sent, but with success false.
				SdkHelper.getInstance().onLogin("0".equals(status), GetSDKType().ordinal()+"|"+first+"|"+second+"|"+gameid+"|"+extra);
			}
		}

		@Override
		public void payback(String first, String status, String third, String fourth, String fifth, String sixth) {
			System.out.println("payback ----> "+first+" = "+status+" = "+third+"="+fourth+" = "+fifth+" = "+sixth);
			if ("0".equals(status)) {
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
					}
				});
			}
		}

		@Override
		public void queryback(String first, String second, String third, String fourth) {
			System.out.println("queryback ----> "+first+" = "+second+"="+third+" = "+fourth);
		}
    };

    Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 1:

				break;
			case 2:

				break;
			}
		}
    };

	@Override
	public void Login() 
	{
		out.login(mActivity, "myself", gamekey);
	}
	
	@Override
	public void  LogPlayer(String roleInfo)
	{
		try 
		{
			JsonObject json = (JsonObject) new JsonParser().parse(roleInfo);
			// Only sceneValue "0" to "3" is forwarded; a missing sceneValue throws, the catch
			// below absorbs it, and nothing is sent.
			if(json.get("sceneValue").getAsString().equals("0") || 
					json.get("sceneValue").getAsString().equals("1")|| 
					json.get("sceneValue").getAsString().equals("2") || 
					json.get("sceneValue").getAsString().equals("3"))
			{
				Log.i("YY","LogPlayer:"+roleInfo);
				out.outInGame(roleInfo);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void LogOut() 
	{
		Log.i("YY","LogOut");
		// Logout is reported to SdkHelper as a failed login with an empty string.
		SdkHelper.getInstance().onLogin(false, "");
	}
	
	@Override
	public void Pay(String param)
	{
		try 
		{
			Log.i("YY","Pay:"+param);
			JsonObject json = (JsonObject) new JsonParser().parse(param);
			// "/asdk" is appended to callbackUrl, so "cb" becomes "cb/asdk"; a missing field
			// throws before pay is called, and the catch drops the request.
			out.pay(mActivity, json.get("orderId").getAsString(), json.get("callbackUrl").getAsString()+"/asdk", json.get("payPrice").getAsString(), 
					json.get("productDes").getAsString(), json.get("productId").getAsString(), gamekey);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void Quit()
	{
		// The SDK's own exit flow is used only when launch reported an exit box.
		if (mHasExitBox) {
			out.outQuit(mActivity);
		} else {
			OnQuit();
		}
	}
}
