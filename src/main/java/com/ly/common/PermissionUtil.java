/*
 * Runs a permission request in stages. request checks every permission and may first show a
 * colored explanation dialog. RequestSystem then adds a headless RequestFragment and asks the
 * system, and the fragment hands the answer to OnRequestResult. That method reports success,
 * offers the app's settings page when a permission was denied with "don't ask again", or reports
 * failure. Refusals reach the listener either directly or through a dialog's cancel handler. The
 * Builder must have an activity set before request is called.
 */
package com.ly.common;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

/**
 * Asks for runtime permissions: an explanation dialog, then the system request, whose answer comes back
 * through a headless fragment; permissions denied for good lead to the app's settings page.
 */
public class PermissionUtil {

	/**
	 * isAllRequestedPermissionGranted is true only when every permission is granted; alwaysDenied
	 * is true when at least one refused permission can no longer be asked for.
	 */
	public interface RequestPermissionListener {
		void callback(boolean isAllRequestedPermissionGranted, boolean alwaysDenied);
	}

	/**
	 * A holder of options only. Colors left unset stay 0, which as an ARGB value is fully
	 * transparent text.
	 */
	public static class Builder {
		private FragmentActivity activity;
		private String titleText, ensureBtnText, cancelBtnText, settingEnsureText, settingCancelText, settingMsg, installAppMsg;
		private boolean showRequest, showSetting, showInstall, requestCancelable, settingCancelable, installCancelable;
		private int titleColor, msgColor, ensureBtnColor, cancelBtnColor;

		public Builder with(FragmentActivity activity) { this.activity = activity; return this; }
		public Builder setTitleText(String text) { titleText = text; return this; }
		public Builder setEnsureBtnText(String text) { ensureBtnText = text; return this; }
		public Builder setCancelBtnText(String text) { cancelBtnText = text; return this; }
		public Builder setSettingEnsureText(String text) { settingEnsureText = text; return this; }
		public Builder setSettingCancelText(String text) { settingCancelText = text; return this; }
		public Builder setSettingMsg(String text) { settingMsg = text; return this; }
		public Builder setInstallAppMsg(String text) { installAppMsg = text; return this; }
		public Builder setShowRequest(boolean show) { showRequest = show; return this; }
		public Builder setShowSetting(boolean show) { showSetting = show; return this; }
		public Builder setShowInstall(boolean show) { showInstall = show; return this; }
		public Builder setRequestCancelable(boolean cancelable) { requestCancelable = cancelable; return this; }
		public Builder setSettingCancelable(boolean cancelable) { settingCancelable = cancelable; return this; }
		public Builder setInstallCancelable(boolean cancelable) { installCancelable = cancelable; return this; }
		public Builder setTitleColor(int color) { titleColor = color; return this; }
		public Builder setMsgColor(int color) { msgColor = color; return this; }
		public Builder setEnsureBtnColor(int color) { ensureBtnColor = color; return this; }
		public Builder setCancelBtnColor(int color) { cancelBtnColor = color; return this; }
		public PermissionUtil build() { return new PermissionUtil(this); }
	}

	/** Receives the system's answer to the permission request for PermissionUtil. */
	public static class RequestFragment extends Fragment {
		private PermissionUtil m_util;
		private RequestPermissionListener m_listener;

		@Override
		public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
			// The fragment removes itself first, so each request leaves no fragment behind;
			// commitAllowingStateLoss lets this run even after the activity has saved its state.
			getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
			m_util.OnRequestResult(permissions, grantResults, m_listener);
		}
	}

	private final Builder m_builder;

	private PermissionUtil(Builder builder) {
		m_builder = builder;
	}

	public static String[] asArray(String... permissions) {
		return permissions;
	}

	/**
	 * The results are ANDed, so one missing permission is enough to go on asking; an empty array
	 * counts as granted and calls back at once.
	 */
	public void request(String msg, final String[] permissions, final RequestPermissionListener listener) {
		boolean granted = true;
		for (String permission : permissions) {
			granted &= ActivityCompat.checkSelfPermission(m_builder.activity, permission) == PackageManager.PERMISSION_GRANTED;
		}
		if (granted) {
			listener.callback(true, false);
		} else if (m_builder.showRequest) {
			// The positive button runs the system request; the negative button or a cancel reports
			// (false, false) through the dialog's cancel listener.
			ShowDialog(msg, m_builder.ensureBtnText, m_builder.cancelBtnText, m_builder.requestCancelable, new Runnable() {
				@Override
				public void run() {
					RequestSystem(permissions, listener);
				}
			}, listener, false);
		} else {
			RequestSystem(permissions, listener);
		}
	}

	private void RequestSystem(String[] permissions, RequestPermissionListener listener) {
		RequestFragment fragment = new RequestFragment();
		fragment.m_util = this;
		fragment.m_listener = listener;
		// commitNow attaches the fragment synchronously, so requestPermissions can be called on it
		// on the next line; the fixed request code 1 is enough because each request gets its own
		// fragment.
		m_builder.activity.getSupportFragmentManager().beginTransaction().add(fragment, "PermissionUtil").commitNow();
		fragment.requestPermissions(permissions, 1);
	}

	private void OnRequestResult(String[] permissions, int[] grantResults, RequestPermissionListener listener) {
		boolean granted = true;
		boolean alwaysDenied = false;
		for (int i = 0; i < permissions.length; i++) {
			// Results {-1, 0}, where the first permission still allows a rationale, give granted
			// false and alwaysDenied false, so the listener gets (false, false). Results {-1, -1}
			// with no rationale for either give alwaysDenied true.
			if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
				granted = false;
				// 勾选了不再提示
				alwaysDenied |= !ActivityCompat.shouldShowRequestPermissionRationale(m_builder.activity, permissions[i]);
			}
		}
		if (granted) {
			listener.callback(true, false);
		} else if (alwaysDenied && m_builder.showSetting) {
			ShowDialog(m_builder.settingMsg, m_builder.settingEnsureText, m_builder.settingCancelText, m_builder.settingCancelable, new Runnable() {
				@Override
				public void run() {
					Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
							Uri.fromParts("package", m_builder.activity.getPackageName(), null));
					m_builder.activity.startActivity(intent);
				}
			}, listener, true);
		} else {
			listener.callback(false, alwaysDenied);
		}
	}

	private void ShowDialog(String msg, String ensure, String cancel, boolean cancelable, final Runnable onEnsure,
			final RequestPermissionListener listener, final boolean alwaysDenied) {
		DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Any other button cancels the dialog, which fires the OnCancelListener below, so
				// the negative button and, when cancelable, the back key report through one place.
				if (which == DialogInterface.BUTTON_POSITIVE) {
					onEnsure.run();
				} else {
					dialog.cancel();
				}
			}
		};
		AlertDialog dialog = new AlertDialog.Builder(m_builder.activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
				.setTitle(Colored(m_builder.titleText, m_builder.titleColor))
				.setMessage(Colored(msg, m_builder.msgColor))
				.setPositiveButton(ensure, onClick)
				.setNegativeButton(cancel, onClick)
				.setCancelable(cancelable)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						listener.callback(false, alwaysDenied);
					}
				})
				.show();
		// The buttons exist only after show(), so their colors are set here and not on the
		// builder.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(m_builder.ensureBtnColor);
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(m_builder.cancelBtnColor);
	}

	private static SpannableString Colored(String text, int color) {
		SpannableString span = new SpannableString(text);
		span.setSpan(new ForegroundColorSpan(color), 0, text.length(), 0);
		return span;
	}
}
