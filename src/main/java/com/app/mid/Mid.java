/*
 * Produces and keeps a per-install identifier ("mid"), and counts outstanding work to decide when
 * to end the process. getMid reads the identifier from private preferences, then from a hidden
 * .dat file under the external Android directory, and only then generates one, copying it to
 * whichever store lacks it. When the running package is RBT_NAME, getMid defers to getOtherMid,
 * which tries PKG_NAME's world-readable preferences before getSelfMid. pushTask and popTask adjust
 * the shared counter mTasks, and clearTask exits the process once it is zero and isRunningTask
 * finds no activity or service of this package.
 */
package com.app.mid;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.apache.http.util.EncodingUtils;

public class Mid {
	/**
	 * Shared by all callers without synchronization; popTask can drive it below zero, which
	 * clearTask resets to zero.
	 */
	public static int mTasks = 0;//统计当前任务数量
	public final static String PKG_NAME ="com.adups.fota";
	public final static String PARAM_NAME ="adupsfota";
	private static final String RBT_NAME = "com.adups.fota.sysoper";
	
	public static void pushTask(Context context){
		mTasks++;
	}
	
	public static void popTask(Context context){
		mTasks--;
	}
	
	public static void clearTask(Context context){
		if (mTasks<0){
			mTasks = 0;
		}
		if(mTasks==0 && !isRunningTask(context)){
			// Ends the whole process, so it is reached only when no pushTask is left unmatched.
			System.exit(0);
		}
	}
	
	private static boolean isRunningTask(Context context) {
		boolean isLiveActivity = false;
        boolean isLiveService = false;
    	try {
			 // 获取后台运行的Activity
			ActivityManager am = (ActivityManager) context
					.getSystemService(Context.ACTIVITY_SERVICE);
			// Only the first 30 entries are checked; an exception, such as an entry without a
			// process or base activity, counts as running, so clearTask does not exit.
			List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(30);
			List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(30);
			for (ActivityManager.RunningServiceInfo runningService : services) {
				// RunningServiceInfo.process is a process name compared against the package name,
				// so a service running in a differently named process is not counted.
				if (runningService.process.equals(context.getPackageName())) {
					isLiveService = true;
					break;
				}
			}
			for (ActivityManager.RunningTaskInfo task : tasks) {
				if (task.baseActivity.getPackageName().equals(context.getPackageName())) {
					isLiveActivity = true;
					break;
				}
			}
			
		} catch (Exception e) {
			return true;
		}
    	// Returns false only when neither loop found an entry of this package.
    	if (!isLiveActivity && !isLiveService) {
    		return false;
    	}
    	return true;
       
	 }
	  
	/**
	 * 判断是否安装某个apk
	 * 
	 * @param pkgname
	 *            app的包名
	 */
	private static boolean appIsInstalled(Context context, String pkgname) {
		boolean installed = false;
		try {
			PackageManager pm = context.getPackageManager();
			// getPackageInfo throws NameNotFoundException for an unknown package, which is the
			// path that returns false.
			PackageInfo pkginfo = pm.getPackageInfo(pkgname,
					PackageManager.GET_ACTIVITIES);
			if (pkginfo != null) {
				installed = true;
			}
		} catch (PackageManager.NameNotFoundException e) {
			installed = false;
		}
		return installed;
	}
	
	public synchronized static String getOtherMid(Context context){
		 String mid = "";
		 try{
		 	if (appIsInstalled(context, PKG_NAME)) {
		 		// Any failure here or in the read below, such as a SecurityException, goes to the
		 		// catch and falls back to getSelfMid.
		 		Context otherApps = context.createPackageContext(PKG_NAME, 0);
		 		SharedPreferences sharedPreferences = otherApps.getSharedPreferences(
		 				PARAM_NAME, Context.MODE_WORLD_READABLE);
	    		mid = sharedPreferences.getString("mid", "");
	    		// An empty value means the other package has stored none, so this app's own
	    		// identifier is used.
	    		if (TextUtils.isEmpty(mid)){
	    			mid = getSelfMid(context);
	    		}
		    } else {
		    	mid = getSelfMid(context);
		    }
		 }catch(Exception e){
			 mid = getSelfMid(context);
		 }
		 return mid;
	}
	
	/**
	 * Unlike getMid, this never looks at the sdcard copy; the first call stores a fresh value and
	 * later calls return that stored value.
	 */
	public static String getSelfMid(Context context){
		SharedPreferences sp = context.getSharedPreferences("mid", Context.MODE_PRIVATE);
		String mid = sp.getString("mid", "");
		if (TextUtils.isEmpty(mid)) {//不存在自己生成一个
			mid = generateNewMid();
			Editor e = sp.edit();
			e.putString("mid", mid).commit();
		}
		return mid;
	}

	/**
	 * 获取mid，优先读取本地配置，其次读取sdcard中的备份文件
	 */
	public synchronized static String getMid(Context context) {
		if (RBT_NAME.equals(context.getPackageName())){
			return getOtherMid(context);
		}
		String mid = null;
		SharedPreferences sp = context.getSharedPreferences("mid", Context.MODE_PRIVATE);
		String sdcardPath = getSdCardPath() + "/Android/";
		String midDatFile = sdcardPath + "." + context.getPackageName()
				+ ".dat";
		try {
			// Assigns and tests in one step; the empty string is the default and means no
			// identifier has been stored yet.
			if ((mid = sp.getString("mid", "")).equals("")) {
				if (isSdcardExist()) {
					createDirFile(sdcardPath);
					mid = readSDFile(midDatFile);
					if (TextUtils.isEmpty(mid)) {
						mid = generateNewMid();
						// Only a newly generated value is written to the file; a value read from
						// the file is copied into preferences below.
						writeSDFile(midDatFile, mid);
					}
				} else {
					mid = generateNewMid();
				}
				Editor e = sp.edit();
				e.putString("mid", mid).commit();

			} else {
				// Restores the file copy when preferences still hold the identifier but the file
				// has been removed.
				if (isSdcardExist()) {
					if (!fileIsExists(midDatFile)) {
						createDirFile(sdcardPath);
						writeSDFile(midDatFile, mid);
					}
				}
			}
		} catch (Exception e) {
		}
		// Stays null only if the preferences read itself throws; a later failure returns whatever
		// value was assigned by then.
		return mid;
	}

	/**
	 * 生成新的mid
	 */
	public static String generateNewMid() {
		Random random = new Random();
		// nextInt(90000) gives 0 to 89999, so after adding 10000 the suffix is always five digits,
		// from 10000 to 99999.
		String last = "" + (random.nextInt(90000) + 10000);
		String date = new SimpleDateFormat("yyMMddHHmmssSSS", Locale.US)
				.format(new Date());
		// Fifteen timestamp digits plus five random digits make a 20-digit string; two calls in
		// the same millisecond differ only in the random suffix.
		return date + last;
	}

	// 判断sdcard是否存在
	private static boolean isSdcardExist() {
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			return true;
		}
		return false;
	}

	// 获取sdcard路径
	private static String getSdCardPath() {
		return Environment.getExternalStorageDirectory().toString();
	}

	// 判断文件是否存在
	private static boolean fileIsExists(String pathfileName) {
		File f = new File(pathfileName);
		if (!f.exists()) {
			return false;
		}
		return true;
	}

	// 创建文件夹
	private static void createDirFile(String createpath) {
		File f = new File(createpath);
		if (!f.exists()) {
			f.mkdirs();
		}
	}

	/**
	 * 读SD中的文件
	 */
	private static String readSDFile(String fileName) {
		String res = "";
		try {
			FileInputStream fin = new FileInputStream(fileName);

			try {
				// available() is taken as the whole file size and a single read fills the buffer,
				// so a short read leaves trailing zero bytes.
				int length = fin.available();

				byte[] buffer = new byte[length];
				fin.read(buffer);

				// Any failure, including a missing file, leaves res as "", which getMid treats as
				// no stored identifier.
				res = EncodingUtils.getString(buffer, "UTF-8");
			} finally {
				fin.close();
			}
		} catch (Exception e) {
		}
		return res;
	}

	/**
	 * 写数据到SD中的文件
	 */
	private static void writeSDFile(String fileName, String write_str) {
		try {
			File file = new File(fileName);
			FileOutputStream fos = new FileOutputStream(file);

			// getBytes uses the platform default charset while readSDFile decodes UTF-8; ASCII
			// digits encode the same way in both.
			byte[] bytes = write_str.getBytes();

			try {
				fos.write(bytes);
			} finally {
				fos.close();
			}
		} catch (Exception e) {
		}
	}

}
