/*
 * DoUpdate downloads the package on a worker thread into the cache dir, and Install unpacks this
 * device's library and the version into files/hotfix. Progress and the end are posted to the main
 * thread. OnFinish is posted after success and failure alike. GetLocalIl2Cpp reports what is
 * installed, and LoadIl2Cpp loads that library into the process.
 */
package com.ly.update;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Downloads, installs and loads the hot-fix package: a zip holding a "version" entry (the script version)
 * and "&lt;abi&gt;/libil2cpp.so" for each ABI, installed under the app's files dir.
 */
public class HotFixPlugin {

	/**
	 * The array is indexed by the E_CPU_ABI constants, with one slot for each of the four
	 * assignments below.
	 */
	private static final String[] ABI_NAMES = new String[4];

	static {
		ABI_NAMES[E_CPU_ABI.ARM] = "armeabi-v7a";
		ABI_NAMES[E_CPU_ABI.ARM64] = "arm64-v8a";
		ABI_NAMES[E_CPU_ABI.X86] = "x86";
		ABI_NAMES[E_CPU_ABI.X64] = "x86_64";
	}

	private final HotFixOnFinish m_onFinish;
	private final Activity m_activity;
	private final Handler m_handler = new Handler(Looper.getMainLooper());

	public HotFixPlugin(HotFixOnFinish onFinish, Activity activity) {
		m_onFinish = onFinish;
		m_activity = activity;
	}

	// 本机的 ABI: the first one the device supports that has an E_CPU_ABI id
	private static String GetAbiName() {
		// SUPPORTED_ABIS lists the most preferred ABI first, so a device listing arm64-v8a before
		// armeabi-v7a gets arm64-v8a; a device listing none of the four falls back to armeabi-v7a.
		for (String abi : Build.SUPPORTED_ABIS) {
			for (String name : ABI_NAMES) {
				if (name.equals(abi)) {
					return name;
				}
			}
		}
		return ABI_NAMES[E_CPU_ABI.ARM];
	}

	private File GetInstallDir() {
		return new File(m_activity.getFilesDir(), "hotfix");
	}

	/** {path of the installed libil2cpp.so for this ABI or null, Integer installed script version, 0 when none} */
	public Object[] GetLocalIl2Cpp() {
		File lib = new File(GetInstallDir(), GetAbiName() + "/libil2cpp.so");
		Integer version = 0;
		try {
			InputStream in = new FileInputStream(new File(GetInstallDir(), "version"));
			byte[] buf = new byte[32];
			int n = in.read(buf);
			in.close();
			// An empty version file reads -1, which is clamped to 0, so the string is empty and
			// Integer.valueOf throws; like a missing file, that leaves the version at 0.
			version = Integer.valueOf(new String(buf, 0, Math.max(n, 0), "UTF-8").trim());
		} catch (Exception e) {
			Log.d("yy", "no hot-fix version installed");
		}
		return new Object[] { lib.exists() ? lib.getAbsolutePath() : null, version };
	}

	public void DoUpdate(final String url) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				File zip = new File(m_activity.getCacheDir(), "hotfix.zip");
				try {
					Download(url, zip);
					Install(zip);
				} catch (Exception e) {
					e.printStackTrace();
					Log.e("yy", "hot-fix update error");
				}
				// This runs after both success and failure, so a partial download never stays in
				// the cache.
				zip.delete();
				m_handler.post(new Runnable() {
					@Override
					public void run() {
						m_onFinish.OnFinish();
					}
				});
			}
		}).start();
	}

	private void Download(String url, File file) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(30000);
		conn.setReadTimeout(30000);
		OutputStream out = null;
		try {
			InputStream in = conn.getInputStream();
			final long total = conn.getContentLength();
			out = new FileOutputStream(file);
			byte[] buf = new byte[8192];
			long done = 0;
			int lastPercent = 0;
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
				done += n;
				// With a total of 1,000,000 bytes, a read that brings done to 16,384 gives 1
				// percent. A post happens only when the percent rises, so there are at most 100
				// posts, and none when the server sends no length (total -1).
				final int percent = total > 0 ? (int) (done * 100 / total) : 0;
				if (percent > lastPercent) {
					lastPercent = percent;
					m_handler.post(new Runnable() {
						@Override
						public void run() {
							m_onFinish.OnUpdateDownload(percent);
						}
					});
				}
			}
		} finally {
			if (out != null) out.close();
			conn.disconnect();
		}
	}

	// Only this ABI's library and the version are taken; the version is written last, once the library is in place.
	private void Install(File zip) throws Exception {
		String libEntry = GetAbiName() + "/libil2cpp.so";
		ByteArrayOutputStream version = new ByteArrayOutputStream();
		ZipInputStream in = new ZipInputStream(new FileInputStream(zip));
		// getNextEntry skips the data of any entry that is not read here.
		for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
			if (entry.getName().equals(libEntry)) {
				File lib = new File(GetInstallDir(), libEntry);
				lib.getParentFile().mkdirs();
				OutputStream out = new FileOutputStream(lib);
				Copy(in, out);
				out.close();
			} else if (entry.getName().equals("version")) {
				Copy(in, version);
			}
		}
		in.close();
		// This throws after any library was already written, so DoUpdate logs the error and no
		// version file is written.
		if (version.size() == 0) {
			throw new Exception("hot-fix package has no version");
		}
		GetInstallDir().mkdirs();
		OutputStream out = new FileOutputStream(new File(GetInstallDir(), "version"));
		version.writeTo(out);
		out.close();
	}

	private static void Copy(InputStream in, OutputStream out) throws Exception {
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
	}

	public void LoadIl2Cpp() {
		String path = (String) GetLocalIl2Cpp()[0];
		// path is null when no library file exists for this ABI, and then nothing is loaded.
		if (path != null) {
			Log.d("yy", "load " + path);
			System.load(path);
		}
	}
}
