// Stand-in for the login/pay SDK (fly.fish.aidl.OutFace), which can't be had here. It answers later on the
// main thread, as the SDK does: launch result 0 with no exit box, init "0", login signs in a guest account,
// pay answers unpaid (status "1") unless a test has called setPaid(true); the lifecycle calls do nothing.
package fly.fish.aidl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class OutFace {

	public interface FlyFishSDK {
		void initback(String status);

		void loginback(String first, String second, String status, String extra);

		void payback(String first, String status, String third, String fourth, String fifth, String sixth);

		void queryback(String first, String second, String third, String fourth);
	}

	private static OutFace instance;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private FlyFishSDK callback;
	private boolean paid;
	/** What the game handed in last: the role of outInGame, the order of pay. */
	public String roleInfo;
	public String[] order;

	public static OutFace getInstance(Context context) {
		if (instance == null) {
			instance = new OutFace();
		}
		return instance;
	}

	public void setDebug(boolean debug) {}

	public void setPaid(boolean paid) {
		this.paid = paid;
	}

	public void outInitLaunch(Activity activity, boolean landscape, final CallBackListener listener) {
		handler.post(new Runnable() {
			public void run() {
				listener.callback(0, false);
			}
		});
	}

	public void init(String cpid, String gameid, String gamekey, String gamename) {
		handler.post(new Runnable() {
			public void run() {
				callback.initback("0");
			}
		});
	}

	public void callBack(FlyFishSDK callback, String gamekey) {
		this.callback = callback;
	}

	public void login(Activity activity, String account, String gamekey) {
		final String uid = "guest" + Math.abs(UUID.randomUUID().getMostSignificantBits() % 100000);
		final String token = UUID.randomUUID().toString();
		handler.post(new Runnable() {
			public void run() {
				callback.loginback(uid, token, "0", "guest");
			}
		});
	}

	public void outInGame(String roleInfo) {
		this.roleInfo = roleInfo;
	}

	public void pay(Activity activity, final String orderId, String callbackUrl, final String price, String desc,
			String productId, String gamekey) {
		order = new String[] { orderId, callbackUrl, price, desc, productId };
		handler.post(new Runnable() {
			public void run() {
				callback.payback(orderId, paid ? "0" : "1", price, "", "", "");
			}
		});
	}

	public void outQuit(Activity activity) {
		activity.finish();
	}

	public void outOnCreate(Activity activity) {}

	public void outDestroy(Activity activity) {}

	public void outNewIntent(Activity activity, Intent intent) {}

	public void outOnPause(Activity activity) {}

	public void outOnResume(Activity activity) {}

	public void outOnStart(Activity activity) {}

	public void outRestart(Activity activity) {}

	public void outOnStop(Activity activity) {}

	public void outActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {}
}
