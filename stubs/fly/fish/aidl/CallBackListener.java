// Stand-in for the login/pay SDK's launch listener (fly.fish.aidl), which can't be had here.
package fly.fish.aidl;

public interface CallBackListener {
	void callback(int resultCode, boolean hasExitBox);
}
