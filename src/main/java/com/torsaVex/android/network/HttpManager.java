package com.torsaVex.android.network;

import com.torsaVex.android.ui.callback.ImageListener;
import com.torsaVex.android.ui.callback.LoadListener;
import com.torsaVex.android.ui.callback.ResultCallback;

import java.util.HashMap;
import java.util.concurrent.Future;

/**
 * Process-wide entry point that forwards to HttpUtil's asynchronous methods.
 */
public class HttpManager {
	private static HttpManager instance;

	private HttpManager() {
	}

	public static HttpManager getInstance() {
		if(instance==null){
			synchronized (HttpManager.class) {
				instance = new HttpManager();
			}
		}
		return instance;
	}

	public void get(final String url, final HashMap<String, Object> params,
					final ResultCallback callback) {
		HttpUtil.getAsync(url, params, callback);
	}

	public void post(final String url, final HashMap<String, Object> params,
					 final ResultCallback callback) {
		HttpUtil.postAsync(url, params, callback);
	}


	/**
	 * Runs on the HttpUtil pool. When tempPath is empty, toFilePath + ".tmp" is used. Cancelling
	 * the returned task stops the download and keeps the temp file for a resume.
	 */
	public Future<?> download(String downloadUrl,String toFilePath,String tempPath,final LoadListener listener){
		return HttpUtil.downloadAsync(downloadUrl, toFilePath, tempPath,listener);
	}
	
	/**
	 * Runs on the HttpUtil pool. A decoded bitmap is delivered on the main thread.
	 */
	public void loadBitmap(String url,final ImageListener listener){
		HttpUtil.loadBitmapAsync(url, listener);
	}
}
