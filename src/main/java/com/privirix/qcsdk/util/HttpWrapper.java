/*
 * Sends one HTTP request to a list of endpoints in order and falls back to the next endpoint
 * whenever an attempt fails. The caller's callback gets only the final success, or the last error
 * once the list runs out. Every attempt copies the caller's headers and adds the app package name
 * and its SHA-256 signing certificate fingerprint. Request bodies are passed through
 * QCSdkToolkit.HttpEncFunc. The url list and the cursor are instance state, so reportActivateData
 * creates a fresh wrapper for each report.
 */
package com.privirix.qcsdk.util;

import com.privirix.android.channel.util.CryptoUtil;
import com.privirix.android.channel.util.CtxUtil;
import com.privirix.android.channel.util.HttpUtil;

import java.util.HashMap;
import java.util.Map;

public class HttpWrapper {

	public interface HttpReqFailCb {
		public void onFail(String url, int code, Exception e);
	}

	/**
	 * Optional global hook, called on every failed attempt with the url that failed, including
	 * attempts that are followed by a fallback.
	 */
	public static HttpReqFailCb failCb = null;
	
	private String[] urls = null;
	private int urlIndex = 0;
	
	/**
	 * Returns urls[urlIndex] and advances the cursor, or null when no list is set or every entry
	 * is used; with three urls, the fourth call returns null. The method is synchronized so that
	 * two concurrent callers never receive the same entry.
	 */
	synchronized private String getNextUrl(){
		
		if(this.urls == null){
			return null;
		}
		
		if(this.urls.length - 1 < urlIndex ){
			return null;
		}
		
		String url = this.urls[urlIndex];
		urlIndex++;
		
		return url;
		
	}
	
	public void sendHttpReq(final String[] urls, final Map<String, String> headers, String data, final HttpUtil.Method method, final HttpUtil.Callback cb){
		
		this.urls = urls;
		
		// With a null or empty list nothing is sent and cb is never called.
		final String url = getNextUrl();
		if(url != null) {
			httpReq(url, headers, data, method, cb);
		}

	}
	
	private void httpReq(final String url, Map<String, String> headers, final String data, final HttpUtil.Method method, final HttpUtil.Callback cb){
		
		// A new map is built so the caller's map is left untouched; on fallback this already
		// extended map is passed back in and the two added headers are simply overwritten.
		final Map<String, String> modHeader = new HashMap<String, String>();
		if(headers != null){
			for(String key : headers.keySet()){
				modHeader.put(key, headers.get(key));
			}
		}

		modHeader.put("X-Package-Name", CtxUtil.getAppPackageName());
		modHeader.put("X-Package-Sign", CryptoUtil.getCertificateFingerprint(CtxUtil.getAppContext(), CtxUtil.getAppPackageName(), "SHA-256"));

		HttpUtil.sendHttpRequest(url, modHeader, data, method, QCSdkToolkit.HttpEncFunc, null, new HttpUtil.Callback(){
			@Override
			public void onSuccess(String msg) {
				cb.onSuccess(msg);

			}

			@Override
			public void onError(int code, String msg, Exception ex) {
				
				if(HttpWrapper.failCb != null){
					HttpWrapper.failCb.onFail(url, code, ex);
				}
				
				// Fall back to the next url in the list, if any
				String nextUrl = getNextUrl();
				if(nextUrl != null){
					// Each fallback re-enters httpReq with the same body and method, so cb still
					// hears only about the last attempt.
					httpReq(nextUrl, modHeader, data, method, cb);
				}else{
					cb.onError(code, msg, ex);
				}
			}
		});
	}
}
