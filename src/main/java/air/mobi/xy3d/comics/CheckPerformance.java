/*
 * Rates the device at one of two performance levels from the GL renderer and vendor strings and
 * total RAM, stores the level in shared settings, and applies it to the RenderConst scale factors.
 * checkPerformance picks a handler for each recognised vendor string, and every path ends in
 * writeResoult. writeResoult saves the level and then calls setDevicePerformance, so the scales
 * change at once. setDevicePerformance can also be called alone to re-apply a stored level. RAM is
 * read in GB from ActivityManager when the SDK level is above 16, or from /proc/meminfo otherwise.
 */
package air.mobi.xy3d.comics;

import air.mobi.xy3d.comics.helper.SharedSettingUtil;
import air.mobi.xy3d.comics.log.LogHelper;
import air.mobi.xy3d.comics.render.RenderConst;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * 检查设备性能，应用设备性能参数
 */
public class CheckPerformance {

	private final String ARM = "arm";
	private final String PowerVR = "Imagination Technologies";
	private final String Qualcomm = "qualcomm";
	private final String Nvidia = "nvidia";
	private final String Vivante = "vivante";
	private final int PowerVR_Standard = 625;
	private final int Qualcomm_Standard = 305;
	private final int Vivante_Standard = 800;
	private final static String TAG = CheckPerformance.class.getSimpleName();
	public static final String PERFORMANCE_KEY = "device_performance";
	private static final int LEV_1 = 1;
	private static final int LEV_2 = 2;
	private static final int DEFAULT = 0;
	/**
	 * Set by setDevicePerformance: true for level 1, false for level 2, unchanged for any other
	 * stored value.
	 */
	public static boolean isPerformanceLow = false;
	/**
	 * Total RAM in GB, filled by checkPerformance before any handler reads it. The handlers treat
	 * anything below 1.6 as too little for level 2.
	 */
	private float mMemory;

	public CheckPerformance() {
	}

	public void checkPerformance(String gl_renderer, String gl_vendor) {

		LogHelper.d(TAG, "checkPerformance gl_renderer: " + gl_renderer);
		LogHelper.d(TAG, "checkPerformance gl_vendor: " + gl_vendor);

		// One device model is forced to level 1 before any GPU check. Vendors that are not
		// recognised also get level 1.
		if(Build.MODEL.equals("LG-D958")){
			writeResoult(LEV_1);
		} else {
			if (Build.VERSION.SDK_INT > 16) {			
				mMemory = getMemorySystem();
			} else {
				mMemory = getTotalMemory();
			}
					
			if (gl_vendor.equalsIgnoreCase(ARM)) {
				handlerARMGpu(gl_renderer);
			} else if (gl_vendor.equalsIgnoreCase(PowerVR)) {
				handlerPowerVRGpu(gl_renderer);
			} else if (gl_vendor.equalsIgnoreCase(Qualcomm)) {
				handlerQualcommGpu(gl_renderer);
			} else if (gl_vendor.equalsIgnoreCase(Nvidia)) {
				handlerNvidiaGpu(gl_renderer);
			} else if (gl_vendor.equalsIgnoreCase(Vivante)) {
				handlerVivanteGpu(gl_renderer);
			} else {
				writeResoult(LEV_1);
			}
		}
	}

	private void handlerARMGpu(String gl_renderer) {
		// Drops the first five characters of the trimmed renderer and treats the rest as the
		// model, so "abcdeXYZ" leaves "XYZ". A remainder of three characters or fewer is rated
		// level 1.
		String string = new String(gl_renderer.trim().substring(5));
		LogHelper.d(TAG, "handlerARMGpu gl_renderer: " + gl_renderer + " string: " + string);
		if (string.length() <= 3) {
			writeResoult(LEV_1);
			return;
		}
		if (string.equalsIgnoreCase("400MP") || string.equalsIgnoreCase("400 MP")) {
			writeResoult(LEV_1);
		} else if (mMemory < 1.6) {
			writeResoult(LEV_1);
		} else {
			writeResoult(LEV_2);
		}
	}

	private void handlerPowerVRGpu(String gl_renderer) {
		// Keeps the characters from index 8 up to one before the end. When that text has the fixed
		// prefix, the digits after it must be at most three characters long, at least
		// PowerVR_Standard, and paired with 1.6 GB or more to reach level 2.
		String string = new String(gl_renderer.trim().substring(8, gl_renderer.length() - 1));
		if (string.startsWith("Rogue GX")) {
			String intStr = new String(string.substring(8));
			if (intStr.length() > 3) {
				writeResoult(LEV_1);
				return;
			}
			int num = Integer.valueOf(intStr);
			if (num < PowerVR_Standard) {
				writeResoult(LEV_1);
				return;
			}
			if (mMemory < 1.6) {
				writeResoult(LEV_1);
			} else {
				writeResoult(LEV_2);
			}
		} else {
			writeResoult(LEV_1);
		}
	}

	private void handlerQualcommGpu(String gl_renderer) {
		// Level 2 needs the trailing renderer number to be above the standard and at least 1.6 GB
		// of RAM; anything else is level 1.
		int num = trimToNumber(gl_renderer);

		if (num > Qualcomm_Standard && mMemory >= 1.6) {
			writeResoult(LEV_2);
		} else {
			writeResoult(LEV_1);
		}
	}

	private void handlerNvidiaGpu(String gl_renderer) {
		gl_renderer = gl_renderer.trim();
		if (gl_renderer.equalsIgnoreCase("tegra2geforceulv")) {
			writeResoult(LEV_1);
		} else if (mMemory < 1.6) {
			writeResoult(LEV_1);
		} else {
			writeResoult(LEV_2);
		}
	}

	private void handlerVivanteGpu(String gl_renderer) {
		int num = trimToNumber(gl_renderer);

		if (num > Vivante_Standard && mMemory >= 1.6) {
			writeResoult(LEV_2);
		} else {
			writeResoult(LEV_1);
		}
	}

	/**
	 * Scans backwards, collecting digits until the first non-digit, then reverses them. For
	 * example, "abc530" collects "035", which reverses to "530" and parses as 530. The scan stops
	 * before index 0.
	 */
	private int trimToNumber(String string) {
		int length = string.length();
		char[] chars = new char[length];
		String number = "";

		for (int i = length - 1; i > 0; i--) {
			char char1 = string.charAt(i);
			if (char1 >= 48 && char1 <= 57) {
				number += char1;
			} else {
				break;
			}
		}
		number = new StringBuffer(number).reverse().toString();

		LogHelper.d(TAG, "trimToNumber string: " + string + " **** " + number);
		return Integer.valueOf(number).intValue();
	}

	private void writeResoult(int resoult) {
		LogHelper.e(TAG, "writeResoult val: " + resoult);
		SharedSettingUtil.setInt(PERFORMANCE_KEY, resoult);
		setDevicePerformance();
		return;
	}

	public static int getDevicePerformance() {
		return SharedSettingUtil.getInt(PERFORMANCE_KEY);
	}

	/**
	 * 应用设备性能参数
	 * 
	 * @return 是否应用了已知的性能等级
	 */
	public static boolean setDevicePerformance() {
		// Returns true only when the stored level is 1 or 2. Any other value, such as 0, leaves
		// RenderConst as it was.
		boolean isChanged = false;
		int performance = getDevicePerformance();

		switch (performance) {
		case LEV_1:
			isPerformanceLow = true;
			// Level 1 sets the edit and comic scales to 1, and level 2 sets them to 2. The export
			// scale is 1.4 at both levels.
			RenderConst.setkEditScale(1);
			RenderConst.setkExportScale(1.4f);
			RenderConst.setkComicScale(1);
			isChanged = true;
			break;
		case LEV_2:
			isPerformanceLow = false;
			RenderConst.setkEditScale(2);
			RenderConst.setkExportScale(1.4f);
			RenderConst.setkComicScale(2);
			isChanged = true;
		default:
			break;
		}

		return isChanged;
	}
	
	/**
	 * Reads the first line of /proc/meminfo and takes its second whitespace-separated token, in
	 * kB. Dividing by 1024 twice gives GB, so 2097152 kB becomes 2.0. An IOException returns -1,
	 * which is below 1.6, so the handlers give level 1.
	 */
	public static float getTotalMemory() {  
	       String str1 = "/proc/meminfo";// 系统内存信息文件  
	       String str2;  
	       String[] arrayOfString;  
	       float initial_memory = -1.0f;  
	   
	       try {  
	           FileReader localFileReader = new FileReader(str1);  
	           BufferedReader localBufferedReader = new BufferedReader(  
	                   localFileReader, 8192);  
	           str2 = localBufferedReader.readLine();// 读取meminfo第一行，系统总内存大小  
	             
	           arrayOfString = str2.split("\\s+");  

	           initial_memory = Integer.valueOf(arrayOfString[1]).intValue() / 1024f / 1024f;// 系统总内存，单位是KB，换算为GB  
	           localBufferedReader.close();  
	        
	       } catch (IOException e) {  
	    	   return -1;
	       }  
	   
	       return initial_memory;
	   }
	
	@SuppressLint("NewApi")
	public static float getMemorySystem() {
		ActivityManager am = (ActivityManager) CommicApplication
				.getContext().getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(mi);
		// totalMem is in bytes and is divided by 1024 three times, so 3221225472 becomes 3.0. The
		// field needs API 16, which the caller's SDK check covers.
		float temp = (float) mi.totalMem / 1024 / 1024 / 1024;
		return temp;
	}
}
