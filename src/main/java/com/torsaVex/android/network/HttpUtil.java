/*
 * Runs the app's HTTP work on a shared pool of five threads, and hands every result back to the
 * main thread through one Handler. Form requests (GET with a query string, or POST with a
 * url-encoded body) go through doRequest. It reads the whole body as text, sorts it into success
 * or a parsed error code, saves cookies and samples timing reports. downloadAsync resumes a
 * partial file with a Range header and renames it into place when done, and loadBitmapAsync
 * decodes one image. All three get their connection from openConnection, which prefixes relative
 * paths with the service host and adds per-URL headers from the shared config.
 */
package com.torsaVex.android.network;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.torsaVex.android.framework.UserSession;
import com.torsaVex.android.framework.ZAApplication;
import com.torsaVex.android.framework.report.ApiReporter;
import com.torsaVex.android.ui.callback.ImageListener;
import com.torsaVex.android.ui.callback.LoadListener;
import com.torsaVex.android.ui.callback.ResultCallback;
import com.torsaVex.android.api.config.ApiConfigHolder;
import com.torsaVex.android.device.util.JsonErrorParser;
import com.torsaVex.android.util.ToastUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class HttpUtil {

	/**
	 * Bound to the main looper, so every listener and callback call queued through postToMain runs
	 * on the UI thread, in the order the worker thread posted it.
	 */
	private static Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * At most five requests, downloads or image loads run at once, and later submissions wait in
	 * the pool's queue. Being static, the pool is shared by every caller for the life of the
	 * process.
	 */
	private static ExecutorService executor = Executors.newFixedThreadPool(5);
	public static ExecutorService getExecutor() {
		return executor;
	}


	/**
	 * Returns at once, and the request and all callbacks happen later on a pool thread. The
	 * parameters go into the query string.
	 */
	public static void getAsync(final String url, final HashMap<String, Object> params, final ResultCallback callback) {
		getExecutor().submit(new Runnable() {
			@Override
			public void run() {
				doRequest(url, false, params, callback);
			}
		});
	}

	/**
	 * Same as getAsync, except that the parameters are written as a url-encoded request body.
	 */
	public static void postAsync(final String url, final HashMap<String, Object> params, final ResultCallback callback) {
		getExecutor().submit(new Runnable() {
			@Override
			public void run() {
				doRequest(url, true, params, callback);
			}
		});
	}

	/**
	 * When tempFileStr is empty, the partial file is tagFileStr plus ".tmp". An existing partial
	 * file is resumed rather than restarted. Cancelling the returned task stops the download
	 * without a callback; the partial file stays for a resume.
	 */
	public static Future<?> downloadAsync(final String url, final String tagFileStr, final String tempFileStr, final LoadListener listener) {
		// The Future lets a caller cancel with interruption, which sets the flag that doDownload
		// checks between reads.
		return getExecutor().submit(new Runnable() {
			@Override
			public void run() {
				doDownload(url, tagFileStr, tempFileStr,listener);
			}
		});
	}
	
	public static void loadBitmapAsync(final String url, final ImageListener listener) {
		getExecutor().submit(new Runnable() {
			@Override
			public void run() {
				doLoadBitmap(url, listener);
			}
		});
	}

	/**
	 * Listener calls arrive on the main thread in this order: onStart, then onResult with the
	 * fresh-start flag, then onProgress, and finally onFinish(true, target path, null) on success
	 * or onFinish(false, message, exception) on failure.
	 */
	private static void doDownload(String urlStr, String tagFileStr, String tempFileStr, LoadListener listener) {
		HttpURLConnection connection = null;
		FileOutputStream fileOutput = null;
		InputStream inputStream = null;
		// True for a fresh start and false once a range request is made; each download has its own.
		boolean freshStart = true;
		long startTime = System.currentTimeMillis();
		try{
			if(listener != null){
				postToMain(new Runnable(){
					@Override
					public void run() {
						listener.onStart();
					}
				});
			}
			File tempFile;
			if(!TextUtils.isEmpty(tempFileStr)){
				tempFile = new File(tempFileStr);
			}else{
				tempFile = new File(tagFileStr + ".tmp");
			}
			// The Range header can still be added after opening, because the request is only sent
			// at getResponseCode.
			connection = openConnection(urlStr, false);
			if (null == connection) {
				throw new IOException("cannot open " + urlStr);
			}
			long currLength = 0;
			// 判断文件是否已经存在，断点续传做准备
			if (tempFile.exists()) {
				currLength = tempFile.length();// 设置续传的位置
				connection.setRequestProperty("Range",
						"bytes=" + tempFile.length() + "-");// 设置httphead，断点续传
				freshStart = false;
			}
			// The listener learns whether this is a fresh or resumed download before any response
			// arrives.
			if(listener != null){
				final boolean fresh = freshStart;
				postToMain(new Runnable() {
					@Override
					public void run() {
						listener.onResult(fresh);
					}
				});
			}
			// Restarted here so that reported times leave out setup and cover only the wait for
			// the response and the body.
			startTime = System.currentTimeMillis();
			int responseCode = connection.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK
					|| responseCode == HttpURLConnection.HTTP_PARTIAL) {
				// A 200 answer (a server that ignores Range) carries the whole file, which replaces
				// the partial one.
				if (responseCode == HttpURLConnection.HTTP_OK) {
					currLength = 0;
				}
				int totalLength = connection.getContentLength();
				// For 206 responses, Content-Length covers only the remaining bytes, so the bytes
				// already on disk are added. For example, 300 bytes on disk and a length of 700
				// give a total of 1000. An unknown length (-1, a chunked answer) stays unknown.
				if (totalLength >= 0) {
					totalLength = (int) (totalLength + currLength);
				}
				long downLength = currLength;
				inputStream = connection.getInputStream();
				byte[] bs = new byte[1024 * 100];
				int len = 0;
				// The stream opens in append mode for a 206 answer, so resumed bytes follow the
				// existing ones.
				fileOutput = new FileOutputStream(tempFile, responseCode == HttpURLConnection.HTTP_PARTIAL);
				int progress = 0;
				while ((len = inputStream.read(bs)) != -1) {
					// A cancelled task (a paused download) stops here; the temp file keeps its bytes.
					if (Thread.currentThread().isInterrupted()) {
						// The finally block still closes the streams and the connection, but no
						// onFinish is posted.
						return;
					}
					fileOutput.write(bs, 0, len);
					downLength += len;
					// The multiplication is done in long to avoid overflow. 450 of 1000 bytes
					// gives 45. A listener is notified only when the whole percent changes, and
					// never while the length is unknown.
					int percent = totalLength > 0 ? (int) (100L * downLength / totalLength) : 0;
					if (progress != percent) {
						if (listener != null) {
							progress = percent;
							postToMain(new Runnable() {
								@Override
								public void run() {
									listener.onProgress(percent);
								}
							});
						}
					}
				}
				// The rename runs on the main thread after all queued progress posts, even when
				// there is no listener. An older file at the target path is deleted first.
				postToMain(new Runnable(){

					@Override
					public void run() {
						File file = new File(tagFileStr);
						if (file.exists()) {
							file.delete();
						}
						tempFile.renameTo(new File(tagFileStr));
						if(listener != null){
							listener.onFinish(true, tagFileStr, null);
						}
					}
				});
				if(listener != null){
					long endTime = System.currentTimeMillis();
					long interval = (endTime-startTime);
					Random random = new Random();
					// About one successful download in a hundred is reported, and only when a
					// listener is given.
					if (random.nextInt(100) == 0) {
						ApiReporter.report(urlStr, 100, 1, interval, String.valueOf(responseCode), null);
					}
				}
			}else{
				//范围出错
				if (responseCode == 416){
					//删掉 文件，重头开始下载
						if(tempFile.delete()){
							// The fresh attempt is a new pool task with the same arguments. This
							// task ends without onFinish, and the new one posts its own onStart.
							downloadAsync(urlStr, tagFileStr, tempFileStr, listener);
						}else{
							throw new IOException("cannot delete " + tempFile);
						}
				}
				else {
					// Reported here with the status code. The catch block skips a second report
					// because the message contains the marker text; a 500, for example, ends in
					// onFinish(false, message, e).
					ApiReporter.report(urlStr, 1, 2, System.currentTimeMillis() - startTime, responseCode + "",
							"download response is non-normal, response code is " + responseCode);
					throw new Exception("download response is non-normal, response code is " + responseCode);
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
			if(listener != null){
				postToMain(new Runnable(){
					@Override
					public void run() {
						listener.onFinish(false, e.getMessage(),e);
					}
				});
			}
			// Exceptions with an empty or null message are not reported at all.
			if(!TextUtils.isEmpty(e.getMessage()) && !e.getMessage().contains("download response is non-normal")){
				ApiReporter.report(urlStr, 1, 2, System.currentTimeMillis()-startTime, null, e.getMessage());
			}
		}finally{
			if (fileOutput != null) {
				try {
					fileOutput.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (null != connection) {
				connection.disconnect();
			}
		}
	}
	/**
	 * Builds a configured connection without sending anything, with a 20-second connect timeout
	 * and a 10-second read timeout. If the URL cannot be built or opened, it returns null, which
	 * every caller turns into an IOException.
	 */
	private static HttpURLConnection openConnection(String urlStr,boolean isPost){
		HttpURLConnection connection = null;
		try {
			URL url;
			if(urlStr.startsWith("http")){
				url = new URL(urlStr);
			}else{
				url = new URL(buildUrl("api.service.example", true)+urlStr);
			}
			connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(20000);
			connection.setReadTimeout(10000);
			if (isPost) {
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
			}else{
				connection.setRequestMethod("GET");
			}
			connection.setDoInput(true);
			connection.setUseCaches(false);
			connection.setRequestProperty("Content-type",
					"application/x-www-form-urlencoded");

			// Headers are looked up per full URL. Entries with an empty key or value are skipped,
			// so they cannot overwrite the defaults set above.
			HashMap<String, String> headers = ApiConfigHolder.getConfig().getHeaders(url.toString());

			if(headers != null) {
				for(Map.Entry<String, String> entry : headers.entrySet()) {
					if(!TextUtils.isEmpty(entry.getKey()) && !TextUtils.isEmpty(entry.getValue())) {
						connection.setRequestProperty(entry.getKey(), entry.getValue());
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return connection;
	}
	/**
	 * A non-200 response, or an exception, produces onFailure. A null decode produces no call at all.
	 */
	private static void doLoadBitmap(String url, final ImageListener listener) {
		HttpURLConnection connection = null;
		InputStream inputStream = null;
		try {
			connection = openConnection(url, false);
			if(connection==null){
				throw new IOException("cannot open " + url);
			}
			if(connection.getResponseCode()==HttpURLConnection.HTTP_OK){	
				inputStream = connection.getInputStream();
				final Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
				if(listener!=null&&bitmap!=null){
					postToMain(new Runnable(){
						@Override
						public void run() {
							listener.onLoaded(bitmap);
						}
					});
				}
			}else{
				if(listener!=null){
					postToMain(new Runnable(){
						@Override
						public void run() {
							listener.onFailure();
						}
					});
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			if(listener!=null){
				postToMain(new Runnable(){
					@Override
					public void run() {
						listener.onFailure();
					}
				});
			}
		}finally{
			if(inputStream!=null){
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(connection!=null){
				connection.disconnect();
			}
		}
	}
	
	/**
	 * Every listener and callback call in this class goes through here, which keeps UI work off
	 * the pool threads.
	 */
	private static void postToMain(Runnable action){
		mainHandler.post(action);
	}
	
	/**
	 * Callback calls arrive on the main thread as onStart, then one of onSuccess, onResponse or
	 * onFailure, then onFinish. Cookies and reports are handled on the pool thread.
	 */
	private static void doRequest(final String url, boolean isPost, HashMap<String, Object> params, final ResultCallback callback) {
		// An empty URL ends the call with no callbacks at all, not even onStart or onFinish.
		if(TextUtils.isEmpty(url)){
			return;
		}
		String buildParamsUrl = url;
		String newUrl = url;
		HttpURLConnection connection = null;
		InputStreamReader reader = null;
		BufferedReader bufferedReader = null;
		long startTime = System.currentTimeMillis();
		try {
			if(callback != null){
				postToMain(new Runnable() {
					@Override
					public void run() {
						callback.onStart();
					}
				});
			}
			if(!isPost && params != null){
				if(params.size() > 0){
					Set<Entry<String, Object>> entries = params.entrySet();
					Iterator<Entry<String, Object>> iterator = entries.iterator();
					// Values are appended through toString without URL encoding, in HashMap
					// iteration order. For example, {a=1, b=2} on "list" gives "list?a=1&b=2" once
					// the substring drops the trailing "&".
					StringBuilder urlBuilder = new StringBuilder(url+"?");
					while (iterator.hasNext()) {
						Entry<String, Object> next = iterator.next();
						String key =next.getKey();
						Object value =next.getValue();
						urlBuilder.append(key).append("=").append(value)
								.append("&");
					}
					buildParamsUrl = urlBuilder.substring(0,
							urlBuilder.length() - 1);
				}
			}

			newUrl = buildParamsUrl;
			// Prefixing here makes the URL absolute, so openConnection uses it unchanged, and
			// cookies and reports get the full address.
			if(!newUrl.startsWith("http")){
				newUrl  = buildUrl("api.service.example", true)+newUrl;
			}
			connection = openConnection(newUrl, isPost);
			if(connection == null){
				throw new IOException("cannot open " + newUrl);
			}

			/**
			 *post请求把参数传入连接
			 */
			if (isPost) {
				OutputStream outputStream = connection.getOutputStream();
				if (params != null && params.size() > 0) {
					OutputStreamWriter outputWriter = new OutputStreamWriter(
							outputStream);
					Set<Entry<String, Object>> entries = params.entrySet();
					for(Entry<String, Object> entry : entries) {
						String key=entry.getKey();
						Object value=entry.getValue();
						// Keys and values are UTF-8 url-encoded. A null value is written as the
						// literal text "null", for example "k=null&".
						if(value!=null){
							outputWriter.write(URLEncoder.encode(
									key, "UTF-8")
									+ "="
									+ URLEncoder.encode(
											value.toString(), "UTF-8")
									+ "&");
						}else{
							outputWriter.write(URLEncoder.encode(
									key, "UTF-8")
									+ "="
									+value
									+"&");
						}
					}
					// The body keeps its trailing "&". Nothing is written when params is null or
					// empty.
					outputWriter.flush();
					outputWriter.close();
				}
			}
			
			
			/**
			 * 连接请求
			 */
			final int responseCode;
			long interval;
			startTime = System.currentTimeMillis();

			responseCode = connection.getResponseCode();

			if (responseCode == HttpURLConnection.HTTP_OK) {
				reader = new InputStreamReader(connection.getInputStream());
				// 对获取到的输入流进行读取
				bufferedReader = new BufferedReader(reader);
				//获取到的数据
				final StringBuilder jsonBuilder = new StringBuilder();
				String readLine = null;
				// readLine strips line breaks, so a multi-line body is joined into one line before
				// parsing.
				while ((readLine = bufferedReader.readLine()) != null) {
					jsonBuilder.append(new String(readLine.getBytes("UTF-8")));
				}
				interval = System.currentTimeMillis() - startTime;
				// 抽样率先默认
				int reportSampleRate = 100;
				// A positive logRate from the current session replaces the default rate of 100.
				if(UserSession.getInstance().getSession() != null){
					if(UserSession.getInstance().getSession().logRate > 0) {
						reportSampleRate = UserSession.getInstance().getSession().logRate;
					}
				}
				// Cookies are saved only when the body is non-empty, and before the success or
				// error branch is chosen.
				if(!TextUtils.isEmpty(jsonBuilder.toString())){
					Map<String, List<String>> headerFields = connection.getHeaderFields();
					if (headerFields != null) {
						List<String> list = headerFields.get("Set-Cookie");
						
						if (list != null) {
							ApiConfigHolder.getConfig().saveCookies(list, newUrl);
						}
					}
					if(!JsonErrorParser.isError(jsonBuilder.toString())){
						if(callback != null){
							postToMain(new Runnable(){
								@Override
								public void run() {
									callback.onSuccess(jsonBuilder.toString());
								}
							});
						}
						Random random = new Random();
						// nextInt(rate) == 0 reports about one success in rate. A rate of 100
						// gives about 1 percent, and a rate of 1 reports every success.
						if (random.nextInt(reportSampleRate) == 0) {
							ApiReporter.report(newUrl, reportSampleRate, 1, interval, String.valueOf(responseCode),
									null);
						}
					}else{
						if(callback != null){
							final String errorString = jsonBuilder.toString();
							final String errorCode = JsonErrorParser.getErrorCode(errorString);
							final String errorMessage = JsonErrorParser.getErrorMessage(errorString);
							postToMain(new Runnable(){
								@Override
								public void run() {
									// The three listed codes send a local broadcast before
									// onResponse is called. Any other code reaches only
									// onResponse.
									switch (errorCode){
										case "-00003":
										case "-00004":
											sendLoginInvalid(errorMessage);
											break;

										case "-00015":
											sendOtherDeviceLogin(errorMessage);
											break;
									}
									callback.onResponse(errorCode, errorMessage);
								}
							});

							// Error responses are reported only when a callback is given, since
							// this code runs inside the callback check.
							int reportType;
							if(errorCode.equals("-001")||errorCode.equals("-002")){
								//特殊处理-001和-002
								reportType = 2;
							}else{
								reportType = 3;
							}
							ApiReporter.report(newUrl, reportSampleRate, reportType, interval, errorCode, errorMessage);
						}
					}
					
				}else{
					// A 200 response with an empty body counts as a failure and shows the toast.
					notifyError(callback, new Exception("response is null"));
				}
			} else {
				interval = System.currentTimeMillis() - startTime;
				// Every non-200 status is reported, with a sample rate of 1.
				ApiReporter.report(newUrl, 1, 2, interval, String.valueOf(responseCode), null);
				notifyError(callback, new Exception("response code is non-normal ,status="+responseCode));
			}
			
		} catch (Exception e) {
			long interval = System.currentTimeMillis()-startTime;
			notifyError(callback, e);
			// A timeout is recognised by the exception's class name in its text, and is reported
			// with a fixed code instead of null.
			if(e.toString().contains("SocketTimeoutException")) {
				ApiReporter.report(newUrl, 1, 2, interval, "-00004", e.getMessage());
			}else{
				ApiReporter.report(newUrl, 1, 2, interval, null, e.getMessage());
			}
		}finally{
			// Posted from the finally block after any result post, so onFinish always reaches the
			// main thread last, even after an exception.
			if(callback != null){
				postToMain(new Runnable() {
					@Override
					public void run() {
						callback.onFinish();
					}
				});
			}
			if(bufferedReader != null){
				try {
					bufferedReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(reader != null){
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (connection != null) {
				connection.disconnect();
			}
		}
		
	}

	/**
	 * The toast appears only when a callback exists. It is shown just before onFailure, on the
	 * main thread.
	 */
	private static void notifyError(final ResultCallback callback,  final Exception error) {
		if(callback!=null){
			postToMain(new Runnable() {
				@Override
				public void run() {
					ToastUtil.showToast(ZAApplication.getContext(), "网络出问题了");
					callback.onFailure(error);
				}
			});
		}
	}

	/**
	 * 广播登录失效信息
	 */
	private static void sendLoginInvalid(String message){
		// It is called from a main-thread runnable, and the broadcast reaches only receivers
		// registered with LocalBroadcastManager in this process.
		Intent intent = new Intent();
		intent.putExtra("message", message);
		intent.setAction("login_invalid");
		LocalBroadcastManager.getInstance(ZAApplication.getContext()).sendBroadcast(intent);
	}

	/**
	 * 广播重复登录信息
	 */
	private static void sendOtherDeviceLogin(String message){
		Intent intent = new Intent();
		intent.putExtra("message", message);
		intent.setAction("other_device_login");
		LocalBroadcastManager.getInstance(ZAApplication.getContext()).sendBroadcast(intent);
	}

	private static String buildUrl(String host, boolean isHttps) {
		return isHttps ? "https://" + host + "/" : "http://" + host + "/";
	}
	
	
}
