/*
 * Robolectric tests for Mid's id handling and task counting. getMid is expected to keep one
 * 20-digit id in the "mid" prefs and in a dot-file on external storage, rebuilding either copy
 * from the other. getOtherMid reads the id from PKG_NAME's prefs, and a context reporting RBT_NAME
 * is served that id. clearTask should exit the process only when no pushed task, service or task
 * of this package remains. Mid.mTasks is static and is reset before each test.
 */
package com.app.mid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.Permission;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MidTest {
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// The counter is static, so it outlives one test; without the reset, pushes from an
		// earlier test would keep clearTask from exiting.
		Mid.mTasks = 0;
	}

	private File midFile(String pkg) {
		// For "com.app.mid" this is <external storage>/Android/.com.app.mid.dat.
		return new File(Environment.getExternalStorageDirectory(), "Android/." + pkg + ".dat");
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	/** Installs PKG_NAME's app, as it must be for MODE_WORLD_READABLE prefs, keeping the given mid. */
	private void installOther(String mid) throws Exception {
		PackageInfo pi = new PackageInfo();
		pi.packageName = Mid.PKG_NAME;
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = Mid.PKG_NAME;
		// The data dir lies under this app's files dir, so the other package's prefs have a
		// writable place.
		pi.applicationInfo.dataDir = new File(app.getFilesDir(), "other").getPath();
		pi.applicationInfo.targetSdkVersion = 23;
		shadowOf(app.getPackageManager()).installPackage(pi);
		// Writing through the other package's context puts the id where Mid looks for PKG_NAME's
		// prefs.
		app.createPackageContext(Mid.PKG_NAME, 0).getSharedPreferences(Mid.PARAM_NAME, 0)
				.edit().putString("mid", mid).commit();
	}

	@Test
	public void getMidKeepsPrefsAndSdcardCopy() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		SharedPreferences sp = app.getSharedPreferences("mid", 0);
		File file = midFile("com.app.mid");
		String mid = Mid.getMid(app);
		assertTrue(mid, mid.matches("\\d{20}"));
		assertEquals(mid, sp.getString("mid", ""));
		assertEquals(mid, read(file));

		// With the prefs wiped, the id must come back from the external file and be written to
		// prefs again.
		sp.edit().clear().commit();
		assertEquals(mid, Mid.getMid(app));
		assertEquals(mid, sp.getString("mid", ""));

		// With the file gone, the id in prefs must be rewritten to external storage.
		assertTrue(file.delete());
		assertEquals(mid, Mid.getMid(app));
		assertEquals(mid, read(file));

		// With storage unmounted and both copies gone, a fresh id is made, kept only in prefs, and
		// no file is written.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		sp.edit().clear().commit();
		assertTrue(file.delete());
		String other = Mid.getMid(app);
		assertNotEquals(mid, other);
		assertEquals(other, sp.getString("mid", ""));
		assertFalse(file.exists());
	}

	@Test
	public void getOtherMidReadsPkgNamePrefsOrFallsBackToSelfMid() throws Exception {
		String self = Mid.getSelfMid(app);
		assertEquals(self, Mid.getOtherMid(app));
		// An empty stored id counts as absent, so the self id is still returned.
		installOther("");
		assertEquals(self, Mid.getOtherMid(app));
		installOther("12345");
		assertEquals("12345", Mid.getOtherMid(app));
	}

	@Test
	public void getMidUnderRbtNameReturnsPkgNameMid() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// RBT_NAME is read by reflection because the test cannot reach it directly.
		Field f = Mid.class.getDeclaredField("RBT_NAME");
		f.setAccessible(true);
		final String rbt = (String) f.get(null);
		// Only the package name changes, so Mid treats this context as the RBT_NAME app.
		Context rbtContext = new ContextWrapper(app) {
			@Override
			public String getPackageName() {
				return rbt;
			}
		};
		installOther("12345");
		assertEquals("12345", Mid.getMid(rbtContext));
		// Under this name no copy is written to external storage.
		assertFalse(midFile(rbt).exists());
	}

	@Test
	public void getSelfMidMakesOneMidAndKeepsIt() {
		String mid = Mid.getSelfMid(app);
		assertTrue(mid, mid.matches("\\d{20}"));
		assertEquals(mid, Mid.getSelfMid(app));
	}

	@Test
	public void generateNewMidIsTimeThenFiveDigits() {
		// The pattern gives 2+2+2+2+2+2+3 = 15 digits; five more digits make the 20-digit id.
		SimpleDateFormat fmt = new SimpleDateFormat("yyMMddHHmmssSSS", Locale.US);
		String before = fmt.format(new Date());
		String mid = Mid.generateNewMid();
		String after = fmt.format(new Date());
		assertTrue(mid, mid.matches("\\d{20}"));
		String time = mid.substring(0, 15);
		// Fixed-width digit strings compare as text in time order, so the prefix must fall between
		// the two stamps.
		assertTrue(time.compareTo(before) >= 0 && time.compareTo(after) <= 0);
		int last = Integer.parseInt(mid.substring(15));
		assertTrue(last >= 10000 && last <= 99999);
	}

	/** Runs clearTask, returning the status it exits with, or -1 when it does not exit. */
	private int clearTaskExit() {
		// A one-element array lets the anonymous class record the exit code.
		final int[] status = {-1};
		SecurityManager sm = new SecurityManager() {
			// Every other permission check passes, which includes removing this manager in the
			// finally block.
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int code) {
				status[0] = code;
				// Throwing stops System.exit from ending the test run.
				throw new SecurityException("exit");
			}
		};
		System.setSecurityManager(sm);
		try {
			Mid.clearTask(app);
		} catch (SecurityException e) {
		} finally {
			System.setSecurityManager(null);
		}
		return status[0];
	}

	@Test
	public void clearTaskExitsOnlyWhenNothingRuns() {
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		// One pushed task counts as running, so clearTask must not exit.
		Mid.pushTask(app);
		assertEquals(-1, clearTaskExit());

		// After popping, a service whose process is this package still keeps clearTask from
		// exiting.
		Mid.popTask(app);
		ActivityManager.RunningServiceInfo service = new ActivityManager.RunningServiceInfo();
		service.process = app.getPackageName();
		shadowOf(am).setServices(Collections.singletonList(service));
		assertEquals(-1, clearTaskExit());

		shadowOf(am).setServices(Collections.emptyList());
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		// A running task whose base activity is in this package also blocks the exit.
		task.baseActivity = new ComponentName(app.getPackageName(), "Main");
		shadowOf(am).setTasks(Collections.singletonList(task));
		assertEquals(-1, clearTaskExit());

		// A task without a base activity leaves the query unsure, which counts as running.
		shadowOf(am).setTasks(Collections.singletonList(new ActivityManager.RunningTaskInfo()));
		assertEquals(-1, clearTaskExit());

		shadowOf(am).setTasks(Collections.emptyList());
		// One more pop than push, with no services or tasks, must lead to exit status 0 and leave
		// mTasks at 0.
		Mid.pushTask(app);
		Mid.popTask(app);
		Mid.popTask(app);
		assertEquals(0, clearTaskExit());
		assertEquals(0, Mid.mTasks);
	}
}
