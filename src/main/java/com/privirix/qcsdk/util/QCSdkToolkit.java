/*
 * Static helpers used across the SDK: package and manifest info, JSON and URL-parameter
 * formatting, small UI actions, the request-body encoder and the activation report.
 * reportActivateData returns early when a device id is already persisted. Otherwise it gathers the
 * device identifiers allowed by the OS version and granted permissions, builds a JSON body and
 * posts it through HttpWrapper to three endpoints in turn. On success the server's uuid becomes
 * the device id in both DeviceInfo and PersistentUtil, and init reloads it on later starts. Both
 * paths need PersistentUtil to be initialised first.
 */
package com.privirix.qcsdk.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.privirix.android.channel.util.CtxUtil;
import com.privirix.android.channel.util.DeviceInfo;
import com.privirix.android.channel.util.HttpUtil;

import java.net.SocketTimeoutException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class QCSdkToolkit {

	public static synchronized String getDispatchId() {
		return DeviceInfo.getInstance().getDevId();
	}

	/**
	 * Codec that HttpUtil applies to message bodies. encode encrypts the body with AES-GCM,
	 * passing the current Unix time in seconds to EncryptUtil as well, and wraps both in
	 * {"timestamp":..., "message":...}. decode reads the same two fields back out.
	 */
	public static HttpUtil.EncodeFunction HttpEncFunc = new HttpUtil.EncodeFunction() {
		@Override
		public String encode(String source) {
			if (source == null)
				return null;

			// getTimeInMillis counts from the epoch, so the chosen time zone does not change the
			// timestamp.
			Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Etc/GMT+8"));
			String timestamp = String.valueOf(calendar.getTimeInMillis() / 1000);

			String encryptedMsg = EncryptUtil.encryptAesGcm(source, timestamp);

			try {
				JSONObject envelope = new JSONObject();
				envelope.put("timestamp", timestamp);
				envelope.put("message", encryptedMsg);
				return envelope.toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		public String decode(String encrypted) {
			// A body that is not JSON, or lacks either field, is logged and gives null.
			try {
				JSONObject envelope = new JSONObject(encrypted);
				return EncryptUtil.decryptAesGcm(envelope.getString("message"), envelope.getString("timestamp"));
			} catch (JSONException e) {
				e.printStackTrace();
				Log.e("HttpUtil", "decode: " + encrypted);
			}
			return null;
		}
	};

	public static void init() {
		// Loads the persisted device_id into DeviceInfo, or null if activation has not yet
		// succeeded.
		DeviceInfo.getInstance().setDevId(PersistentUtil.getInstance().getPersistentValue("device_id"));
	}

	public static String getSDKVersion() {
		return "4.1.12";
	}

	public static String getBundleIdentifier() {
		String bundleId = null;
		try {
			PackageManager pm = CtxUtil.getAppContext().getPackageManager();
			PackageInfo info = pm.getPackageInfo(CtxUtil.getAppContext().getPackageName(), 0);
			bundleId = info.packageName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		// Stays null if the package lookup fails.
		return bundleId;
	}

	public static String getBundleVersion() {
		String ret = "";
		try {
			PackageManager pm = CtxUtil.getAppContext().getPackageManager();
			PackageInfo info = pm.getPackageInfo(CtxUtil.getAppContext().getPackageName(), 0);
			ret = info.versionName;
		} catch (NameNotFoundException e) {
			ret = "";
		}
		return ret;
	}

	public static void printHttpError(String tag, int code, String msg, Exception ex) {
		if (ex != null) {
			ex.printStackTrace();
		}
		Log.d(tag, "Http code " + code + " msg " + msg);
	}

	public static String getManifestData(String key) {
		try {
			ApplicationInfo info = CtxUtil.getAppContext().getPackageManager()
				.getApplicationInfo(CtxUtil.getAppContext().getPackageName(), PackageManager.GET_META_DATA);
			// Also gives null when the app declares no meta-data at all, because the resulting
			// NullPointerException is caught.
			if (info.metaData.containsKey(key))
				return info.metaData.get(key).toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static String getApplicationName(Context context) {
		ApplicationInfo applicationInfo = context.getApplicationInfo();
		int labelRes = applicationInfo.labelRes;
		// A labelRes of 0 means the manifest label is a literal string, not a string resource.
		if (labelRes == 0)
			return applicationInfo.nonLocalizedLabel.toString();
		else
			return context.getString(labelRes);
	}

	public static JSONObject deserializeJson(String source) {
		if (null == source) {
			return null;
		}
		try {
			return new JSONObject(source);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static String serializeJson(JSONObject data) {
		return data.toString();
	}

	/**
	 * Joins entries as key=value separated by &, then drops the trailing &; {a=1, b=x} gives
	 * "a=1&b=x" in the map's iteration order, and an empty map gives "".
	 */
	public static String generateUrlParams(Map<String, Object> data) {
		StringBuilder retStr = new StringBuilder();
		for (String key : data.keySet()) {
			Object value = data.get(key);
			retStr.append(key).append("=").append(value).append("&");
		}

		if (retStr.length() > 0 && retStr.charAt(retStr.length() - 1) == '&') {
			retStr.deleteCharAt(retStr.length() - 1);
		}

		return retStr.toString();
	}

	public static void openUrl(Activity context, String url) {
		try {
			Intent browserIntent = new Intent(Intent.ACTION_VIEW);
			browserIntent.setData(Uri.parse(url));
			context.startActivity(browserIntent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void showMessage(final String text) {
		// Posts the toast to the main looper so it can be called from any thread; any failure
		// while showing it is ignored.
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					Toast toast = Toast.makeText(CtxUtil.getAppContext(), text, Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				} catch (Exception e) {
				}
			}
		});
	}

	public static String getChannelMark(Context ctx){
		// Reads channelMark from channels.properties in the app's assets.
		return com.privirix.android.channel.util.PropertiesUtil.getPropValue(
				com.privirix.android.channel.util.PropertiesUtil.loadAssetsPropFile(ctx, "channels.properties"), "channelMark");
	}
	
	public static void reportActivateData(final Context context, final String game_version) {
		Log.d("Toolkit", "reportActivateData");
		String prefDevId = PersistentUtil.getInstance().getPersistentValue("device_id");
		// A persisted device_id means an earlier activation succeeded, so the report is only sent
		// until the first success.
		if (!TextUtils.isEmpty(prefDevId)) {
			return;
		}

		String imei = null;
		String serialnumber = null;

		// Device identifiers need READ_PHONE_STATE from Android 6.0 on, serial number from Android 8.0 on
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			// Below Android M, the device id is read without any permission check.
			try {
				TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				imei = tm.getDeviceId();
			} catch (Exception e) {
				Log.e("Toolkit", "Get serial number failed");
			}
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// From Android O on, both the serial number and the device id are read, and only when
			// READ_PHONE_STATE is granted; otherwise both stay null and are left out of the body.
			try {
				if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
					serialnumber = Build.getSerial();
					TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
					imei = tm.getDeviceId();
				}
			} catch (Exception e) {
				Log.e("Toolkit", "Get serial number failed");
			}
		} else {
			// From Android M up to O, only the device id is read, again gated on READ_PHONE_STATE.
			try {
				if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
					TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
					imei = tm.getDeviceId();
				}
			} catch (Exception e) {
				Log.e("Toolkit", "Get device id failed");
			}
		}

		String strParams = null;

		try {
			JSONObject jParams = new JSONObject();
			jParams.put("game_id", PropertiesUtil.getPropertyValue("kGameId"));
			// The literal "null" keeps the field present when no game version is given.
			jParams.put("game_version", game_version == null ? "null" : game_version);

			String strChannelMark = QCSdkToolkit.getChannelMark(context);
			if(strChannelMark != null){
				jParams.put("channel", strChannelMark);
			}
			jParams.put("terminal", Build.MODEL);
			if(imei != null){
				jParams.put("imei", imei);
			}
			jParams.put("os_version", "android " + Build.VERSION.RELEASE);

			// Each advertising identifier is added only when DeviceInfo holds a non-empty value.
			if (!TextUtils.isEmpty(DeviceInfo.getInstance().getOaid())) {
				jParams.put("oaid", DeviceInfo.getInstance().getOaid());
			}
			if (!TextUtils.isEmpty(DeviceInfo.getInstance().getVaid())) {
				jParams.put("vaid", DeviceInfo.getInstance().getVaid());
			}
			if (!TextUtils.isEmpty(DeviceInfo.getInstance().getAaid())) {
				jParams.put("aaid", DeviceInfo.getInstance().getAaid());
			}

			// A failure reading the Android id is caught, so the rest of the body is still built.
			try {
			    String androidId = Settings.System.getString(CtxUtil.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
			    if (!TextUtils.isEmpty(androidId)) {
			        jParams.put("android_id", androidId);
                }
            } catch (Exception e) {
			    e.printStackTrace();
            }

			JSONObject extend = new JSONObject();
			if (serialnumber != null)
				extend.put("serial_number", serialnumber);

			extend.put("os_int", Build.VERSION.SDK_INT);
			extend.put("brand", Build.BRAND);
			extend.put("product", Build.PRODUCT);

			// extend is sent as a string holding JSON, not as a nested object, for example
			// "extend":"{\"os_int\":30,...}".
			jParams.put("extend", extend.toString());

			strParams = jParams.toString();
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure while building the body abandons the report without sending anything.
			return;
		}

        QCLog.i("QCSDKToolkit", strParams);

		String devId = getDispatchId();
		HashMap<String, String> header = null;
		// The X-Device-Id header is sent only when DeviceInfo already holds an id; otherwise
		// header stays null and HttpWrapper adds only its package headers.
		if (devId != null) {
			header = new HashMap<>();
			header.put("X-Device-Id", devId);
		}

		Log.i("Toolkit", "Send activate data");
		HttpWrapper wrapper = new HttpWrapper();
		wrapper.sendHttpReq(
				new String[] {
						"https://sdk-a.example/v3/log/activation",
						"https://sdk-b.example/v3/log/activation",
						"https://sdk-c.example/v3/log/activation"
				},
				header,
				strParams,
				HttpUtil.Method.POST,
				new HttpUtil.Callback() {
					@Override
					public void onSuccess(String msg) {
						if (null == msg) {
							Log.e("Toolkit", "Activate return empty message");
							return;
						}

						try {
							JSONObject jObj = new JSONObject(msg);

							// Success requires code 200 inside the response JSON and a data.uuid
							// field; any other code logs the message and stores no id.
							if (200 != jObj.getInt("code")) {
								Log.e("Toolkit", "Activate response error " + jObj.getString("message"));
								return;
							}

							String uuid = jObj.getJSONObject("data").getString("uuid");

							// The uuid is kept in memory and persisted, so later calls stop at the
							// early return.
							DeviceInfo.getInstance().setDevId(uuid);
							QCLog.i("Toolkit", jObj.toString());

							PersistentUtil.getInstance().setPersistentValue("device_id", uuid);
							Log.i("Toolkit", "Report activation successfully");
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onError(int code, String msg, Exception ex) {
						QCSdkToolkit.printHttpError("Toolkit", code, msg, ex);
						// Only a timeout, which reaches here only after every endpoint has failed,
						// restarts the whole report from the first url; all other errors give up.
						if (ex instanceof SocketTimeoutException) {
							reportActivateData(context, game_version);
						}
					}
				});
	}
}
