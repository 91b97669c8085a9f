/*
 * Wraps the igexin PushManager SDK. Immediate calls turn push on or off and set tags, while the
 * delayed variants schedule the same work through AlarmManager. A stored "IsPushServiceOn" setting
 * becomes true the first time either start method runs, and the immediate startPush turns push on
 * only while that setting is true. Both delayed methods use one PendingIntent request code with
 * FLAG_CANCEL_CURRENT, and md5Hex supplies the verify code for the delayed turn-off.
 */
package air.mobi.xy3d.comics;

import air.mobi.xy3d.comics.helper.SharedSettingUtil;
import air.mobi.xy3d.comics.log.LogHelper;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.igexin.sdk.PushManager;
import com.igexin.sdk.PushService;
import com.igexin.sdk.Tag;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * class used to manage the push service
 */

public class PushMgr {
	private static final String TAG = PushMgr.class.getSimpleName();
	private static PushMgr instance;
	
	/**
	 * Lazily creates the single shared instance. It is synchronized so that concurrent first calls
	 * get the same object.
	 */
	public static synchronized PushMgr getInstance() {
		if (instance == null)
			instance = new PushMgr();
		return instance;
	}
	
	public void initial() {
		PushManager.getInstance()
				.initialize(CommicApplication.getContext());
	}
	
	public void startPush() {
		// The first run stores true, so push stays on by default until the setting is set to
		// false.
		if (!SharedSettingUtil.contains("IsPushServiceOn")) {
			SharedSettingUtil.setBoolean("IsPushServiceOn", true);
		}
		if (SharedSettingUtil.getBoolean("IsPushServiceOn")) {
			PushManager.getInstance().turnOnPush(
					CommicApplication.getContext());
			LogHelper.e(TAG + "PushService", "turnOnPush ");
		
		}
		// get the client id
		String clientid = PushManager.getInstance().getClientid(CommicApplication.getContext());
		LogHelper.e(TAG + "PushService", "client exist: "
				+ (clientid == null ? false : true) + clientid);
	}


	/**
	 * Schedules the push service to be initialized after the given delay.
	 * @param delay delay in milliseconds
	 */
	public void startPush(int delay) {
		if (!SharedSettingUtil.contains("IsPushServiceOn")) {
			SharedSettingUtil.setBoolean("IsPushServiceOn", true);
		}
		// Builds an intent that starts the SDK's PushService with the slave-initialize action,
		// this package as op_app and isSlave true. Unlike startPush(), this method does not check
		// the stored setting.
		String packageName = CommicApplication.getContext().getPackageName();
		Intent intent = new Intent(CommicApplication.getContext(),
				PushService.class);
		intent.putExtra("action", "com.igexin.action.initialize.slave");
		intent.putExtra("op_app", packageName);
		intent.putExtra("isSlave", true);
		// Uses the same request code as stopPush(int). FLAG_CANCEL_CURRENT cancels any earlier
		// matching PendingIntent, so only the latest one stays scheduled.
		int pandingIntentId = 123456;
		PendingIntent pendingIntent = PendingIntent.getService(
				CommicApplication.getContext(), pandingIntentId, intent,
				PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager alarmManager = (AlarmManager) CommicApplication.getContext()
				.getSystemService(Context.ALARM_SERVICE);
		// RTC counts in wall-clock time and does not wake a sleeping device. A delay of 5000 fires
		// 5 s after now, or at the next wake-up if that comes later.
		alarmManager.set(AlarmManager.RTC, System.currentTimeMillis()
				+ delay, pendingIntent);
	}

	public void stopPush() {
		PushManager.getInstance().turnOffPush(
				CommicApplication.getContext());
	}


	/**
	 * Schedules a broadcast turning the push service off after the given delay.
	 * @param delay delay in milliseconds
	 */
	public void stopPush(int delay) {
		String packageName = CommicApplication.getContext().getPackageName();
		// Hashes the package name plus the current time, which gives a different verify code on
		// each call. If MD5 is unavailable, the plain time string is used instead.
		String verifyKey = md5Hex(packageName + System.currentTimeMillis());
		if (verifyKey == null) {
			// use the time as the key
			verifyKey = String.valueOf(System.currentTimeMillis());
		}
		Intent intent = new Intent(
				"com.igexin.sdk.action.pushmanager");
		intent.putExtra("verifyCode", verifyKey);
		intent.putExtra("action", "turnoff");
		int pandingIntentId = 123456;
		PendingIntent pendingIntent = PendingIntent.getBroadcast(
				CommicApplication.getContext(), pandingIntentId, intent,
				PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager alarmManager = (AlarmManager) CommicApplication.getContext()
				.getSystemService(Context.ALARM_SERVICE);
		alarmManager.set(AlarmManager.RTC, System.currentTimeMillis()
				+ delay, pendingIntent);
	}

	/**
	 * Returns the lowercase hex MD5 digest of the given string, or null if
	 * MD5 is unavailable.
	 */
	public static String md5Hex(String src) {
		// getBytes uses the platform default charset, and a null src throws NullPointerException
		// here.
		byte[] b = src.getBytes();
		char[] hexArray = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
				'a', 'b', 'c', 'd', 'e', 'f' };
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
		}
		if (md != null) {
			md.update(b);
			byte[] bt = md.digest();
			char[] hexChars = new char[bt.length * 2];
			int idx = 0;
			for (int i = 0; i < bt.length; i++) {
				// Masking turns the signed byte into 0-255 so both nibbles can index the table.
				// For example, byte -85 becomes 171 (0xAB), which gives 'a' and then 'b'. A
				// 16-byte MD5 digest yields 32 characters.
				int b10 = bt[i] & 0xFF;
				hexChars[idx++] = hexArray[b10 >>> 4 & 0xf];
				hexChars[idx++] = hexArray[b10 & 0xf];
			}
			return new String(hexChars);
		} else {
			return null;
		}

	}
	
	/**
	 * Passes the SDK a one-element array holding a default-constructed Tag.
	 */
	public void setTag(){
	    PushManager.getInstance().setTag(CommicApplication.getContext(), 
	           new Tag[]{new Tag()});
	}

}
