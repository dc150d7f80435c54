package com.ly.update;

/**
 * Receives hot-fix download progress values and a completion notice.
 */
public interface HotFixOnFinish {

	// 进度条

	void OnUpdateDownload(float val);
	
	// 完成
	void OnFinish();
}
