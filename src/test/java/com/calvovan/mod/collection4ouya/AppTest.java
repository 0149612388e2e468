/*
 * Drives the app's pages through Robolectric and checks several effects: which module names Config
 * keeps, which files land under /data/Collection4Ouya and external storage, and which dialogs and
 * toasts appear. It also checks which commands reach su, read back from the log file named by the
 * SU_LOG environment variable. Each test starts from freshConsole and a newly built MainActivity.
 * Installs run on worker threads, so waitForSu polls the log and then drains the main looper, and
 * waitForDialog polls until the progress dialog gives way to the result dialog. ModuleTest reuses
 * the static helpers here.
 */
package com.calvovan.mod.collection4ouya;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;
import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.ToggleButton;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
	/**
	 * System.getenv returns null when SU_LOG is unset, and new File(null) then throws
	 * NullPointerException while the class loads.
	 */
	static final File SU_LOG = new File(System.getenv("SU_LOG"));
	MainActivity activity;

	/** A console as it comes: its /data partition, none of the app's files, an empty su log. */
	static void freshConsole() throws Exception {
		// Removes the app's /data directory, /data/local/tmp where the install commands staged
		// their tools, and the su log. This stops files or commands left by an earlier test from
		// satisfying a later assertion. waitFor keeps the test from starting before the shell is
		// done.
		new ProcessBuilder("sh", "-c", "rm -rf /data/Collection4Ouya /data/local/tmp " + SU_LOG + "; mkdir -p /data")
				.start().waitFor();
	}

	@Before
	public void start() throws Exception {
		freshConsole();
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	static String suLog() throws Exception {
		// A missing log reads as empty, so tests that expect no su command at all can still apply
		// not(containsString).
		return SU_LOG.exists() ? new String(Files.readAllBytes(SU_LOG.toPath())) : "";
	}

	/** Waits for a worker thread's su command, then runs what it posted to the UI thread. */
	static String waitForSu(String command) throws Exception {
		// Polls at most 100 times, 100 ms apart, which is about ten seconds. On timeout it does
		// not fail here but returns the log as it stands for the caller's assertion.
		for (int i = 0; i < 100 && !suLog().contains(command); i++)
			Thread.sleep(100);
		// Drains the main looper so that whatever the worker posted to the UI thread has run
		// before the log is returned.
		shadowOf(Looper.getMainLooper()).idle();
		return suLog();
	}

	void click(int id) {
		activity.findViewById(id).performClick();
	}

	static AlertDialog dialog() {
		// ProgressDialog extends AlertDialog, so while a worker is still running this can be its
		// progress dialog rather than the result.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Waits for the message that a worker thread shows once its progress dialog is up. */
	static String waitForDialog() throws Exception {
		// While the latest dialog is still the progress dialog the worker has not shown its result
		// yet. Each round sleeps and then idles the main looper so a result dialog posted by the
		// worker can appear. It gives up after about ten seconds.
		for (int i = 0; i < 100 && dialog() instanceof ProgressDialog; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// If the wait timed out, this reads the progress dialog's message instead of the result.
		return shadowOf(dialog()).getMessage().toString();
	}

	/** An asset that can't be extracted: its copy in the cache is in the way. */
	File blockExtraction(String asset) {
		// mkdirs puts a directory, not a file, at the path the asset would be written to, so
		// writing the asset there fails. The caller can delete the directory to lift the block.
		File blocked = new File(activity.getCacheDir(), asset);
		blocked.mkdirs();
		return blocked;
	}

	/** What the install behind this button shows when one of its assets can't be extracted. */
	String installWithout(String asset, int button) throws Exception {
		// The block is set before the click, so the install starts normally and fails only after
		// the confirm dialog's positive answer. The returned text is the final dialog's message.
		blockExtraction(asset);
		click(button);
		answer(DialogInterface.BUTTON_POSITIVE);
		return waitForDialog();
	}

	static void answer(int button) {
		// Clicks a button on the latest dialog, then idles so the click handler and anything it
		// posted have run before the test goes on.
		dialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static byte[] asset(String name) throws Exception {
		// The packaged asset is read as bytes so it can be compared byte for byte with what the
		// app wrote out.
		return RuntimeEnvironment.getApplication().getAssets().open(name).readAllBytes();
	}

	@Test
	public void togglesSaveTheModuleListAndTheNextStartShowsIt() {
		// From a fresh console, one click on each of these four toggles switches it on, and
		// Config.getPref must then hold exactly their four names.
		int[] ids = {R.id.toggleButtonPlayStore, R.id.toggleButtonDisableAutoUpdate,
				R.id.toggleButtonLaunchTaskHack, R.id.toggleButtonDebug};
		for (int id : ids)
			click(id);
		assertEquals(new HashSet<>(Arrays.asList("PlayStore", "DisableAutoUpdate", "LaunchTaskHack", "Debug")),
				Config.getPref());
		assertEquals("Changes will become active on reboot", ShadowToast.getTextOfLatestToast());

		// A second activity is built and recreated, and all four toggles must still show on there.
		// Clicking Debug once more must drop its name from the list.
		activity = Robolectric.buildActivity(MainActivity.class).setup().recreate().get();
		for (int id : ids)
			assertTrue(((ToggleButton) activity.findViewById(id)).isChecked());
		click(R.id.toggleButtonDebug);
		assertFalse(Config.getPref().contains("Debug"));
	}

	@Test
	public void preserverExtractsItsFiles() {
		// Switching Preserver on must extract all six of its files into /data/Collection4Ouya.
		click(R.id.toggleButtonPreserver);
		assertTrue(Config.getPref().contains("Preserver"));
		for (String name : new String[] {"7z", "busybox", "ouya_script.sh", "updater-script.post",
				"updater-script.pre", "post_script.sh"})
			assertTrue(name, new File("/data/Collection4Ouya", name).exists());
	}

	/**
	 * Makes a file of exactly size bytes in external storage's Download directory, with contents
	 * left to setLength. Only its size and presence matter to the checks in these tests.
	 */
	static File download(String name, long size) throws Exception {
		File zip = new File(Environment.getExternalStorageDirectory(), "Download/" + name);
		zip.getParentFile().mkdirs();
		try (RandomAccessFile f = new RandomAccessFile(zip, "rw")) {
			f.setLength(size);
		}
		return zip;
	}

	@Test
	public void installPlayStoreChecksItsZip() throws Exception {
		click(R.id.buttonInstallPS);
		// With no zip in Download, the button only reports it missing and asks nothing.
		assertThat(shadowOf(dialog()).getMessage().toString(), containsString("Cannot found ps4ouya.zip"));

		// A 1000-byte zip fails the size check and is deleted by the app.
		File zip = download("ps4ouya.zip", 1000);
		click(R.id.buttonInstallPS);
		assertThat(shadowOf(dialog()).getMessage().toString(), containsString("is not match"));
		assertFalse(zip.exists());

		// A zip of exactly 11528177 bytes passes, and the positive answer starts the install on a
		// worker. The test waits for the staged busybox's removal, then expects the unzip into
		// /system/app in the log.
		download("ps4ouya.zip", 11528177);
		click(R.id.buttonInstallPS);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertThat(waitForSu("rm -r /data/local/tmp/busybox"),
				containsString("/data/local/tmp/busybox unzip -o " + zip.getPath() + " -d /system/app"));
		assertEquals("Play Store installed, changes will become active on reboot", waitForDialog());

		// With busybox blocked from extraction, the same install ends in the failure message.
		assertEquals("Failed to install", installWithout("busybox", R.id.buttonInstallPS));
	}

	@Test
	public void installCwmChecksItsZip() throws Exception {
		click(R.id.buttonInstallCWM);
		assertThat(shadowOf(dialog()).getMessage().toString(), containsString("Cannot found OneClickOuyaRecovery.zip"));

		// CWM takes a 17047206-byte zip. The wait is for /system being remounted read-only, after
		// which the 7z extraction into /data/media and the flash script run must already be
		// logged.
		download("OneClickOuyaRecovery.zip", 17047206);
		click(R.id.buttonInstallCWM);
		answer(DialogInterface.BUTTON_POSITIVE);
		String log = waitForSu("mount -oro,remount /system");
		assertThat(log, containsString("/data/local/tmp/7z e -y -o/data/media"));
		assertThat(log, containsString("/data/local/tmp/CWMFlashScript.sh\n"));
		assertEquals("CWM Recovery installed", waitForDialog());

		assertEquals("Failed to install", installWithout("7z", R.id.buttonInstallCWM));
	}

	@Test
	public void hdmiResolutionNeedsAChoice() throws Exception {
		// With no resolution radio chosen, the toggle only shows a toast. build.prop gets its
		// persist.tegra.hdmi.resolution line only once a radio button is clicked, here 1080p.
		click(R.id.toggleButtonHDMIResolution);
		assertEquals("Please select a resolution", ShadowToast.getTextOfLatestToast());
		assertThat(suLog(), not(containsString("build.prop")));

		click(R.id.radio1080);
		assertThat(suLog(), containsString("echo -e \"\\npersist.tegra.hdmi.resolution=1080p\" >> /system/build.prop"));
	}

	@Test
	public void overscanRefusesBadValuesAndSetsAGoodOne() throws Exception {
		click(R.id.toggleButtonOverscan);
		// Switching the toggle sets overscan on at once, before any scale value is given.
		assertThat(suLog(), containsString("setprop persist.sys.hdmi.overscan 1"));

		EditText scale = (EditText) activity.findViewById(R.id.editTextScaleVal);
		// All three values are refused with the same toast: 0.5 is above the bound, abc is no
		// number, and 0.015 is refused even though it lies between the bounds. No overscan.val
		// command may reach su.
		for (String bad : new String[] {"0.5", "abc", "0.015"}) {
			scale.setText(bad);
			click(R.id.buttonSetVal);
			assertEquals("Enter the value between 0.00 and 0.02", ShadowToast.getTextOfLatestToast());
		}
		assertThat(suLog(), not(containsString("overscan.val")));

		// 0.02 is accepted: it checks radio00 and sets the overscan.val property.
		scale.setText("0.02");
		click(R.id.buttonSetVal);
		assertTrue(((RadioButton) activity.findViewById(R.id.radio00)).isChecked());
		assertThat(suLog(), containsString("setprop persist.sys.hdmi.overscan.val 0.02"));
	}

	@Test
	public void logAndRebootButtonsSendTheirCommands() throws Exception {
		// The two copy buttons run their commands at once, while the two reboot buttons wait for a
		// positive answer. The assertion expects all four commands as consecutive su lines in
		// click order, the recovery reboot going through adbd on TCP port 5555.
		click(R.id.buttonCopyDebug);
		click(R.id.buttonCopyLogcat);
		click(R.id.buttonReboot);
		answer(DialogInterface.BUTTON_POSITIVE);
		click(R.id.buttonRebootRecovery);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertThat(suLog(), containsString(
				"cat /data/data/de.robv.android.xposed.installer/log/debug.log > /sdcard/Collection4Ouya/debug.log\n"
				+ "logcat -d > /sdcard/Collection4Ouya/logcat.log\n"
				+ "reboot\n"
				+ "setprop service.adb.tcp.port 5555\nstop adbd\nstart adbd\nadb kill-server\nadb reboot recovery\n"));
	}

	@Test
	public void mogaToggleInstallsTheLibrary() throws Exception {
		// While libNativeInput.so cannot be extracted, the toggle must stay off and
		// MogaListenerHook must stay out of the module list. After the block is removed, a second
		// click saves the name and copies the library byte for byte into /data/Collection4Ouya.
		File blocked = blockExtraction("libNativeInput.so");
		click(R.id.toggleButtonMogaListenerHook);
		assertFalse(Config.getPref().contains("MogaListenerHook"));
		assertFalse(((ToggleButton) activity.findViewById(R.id.toggleButtonMogaListenerHook)).isChecked());
		blocked.delete();

		click(R.id.toggleButtonMogaListenerHook);
		assertTrue(Config.getPref().contains("MogaListenerHook"));
		assertArrayEquals(asset("libNativeInput.so"),
				Files.readAllBytes(new File("/data/Collection4Ouya/libNativeInput.so").toPath()));
	}

	@Test
	public void gameListWritesReplacesAndDeletesKeycodeFiles() throws Exception {
		// Registers an installed package with a launcher activity so the Game list dialog offers
		// it under its label.
		Context context = RuntimeEnvironment.getApplication();
		PackageInfo game = new PackageInfo();
		game.packageName = "com.example.game";
		game.applicationInfo = new ApplicationInfo();
		game.applicationInfo.packageName = game.packageName;
		game.applicationInfo.nonLocalizedLabel = "Example Game";
		shadowOf(context.getPackageManager()).installPackage(game);
		ResolveInfo launcher = new ResolveInfo();
		launcher.activityInfo = new ActivityInfo();
		launcher.activityInfo.packageName = game.packageName;
		launcher.activityInfo.name = "com.example.game.Main";
		shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
				.addCategory(Intent.CATEGORY_LAUNCHER).setPackage(game.packageName), launcher);

		click(R.id.buttonGameList);
		AlertDialog list = dialog();
		// The item is found by its label rather than by an assumed position in the list.
		int item = Arrays.asList(shadowOf(list).getItems()).indexOf("Example Game");
		File keycode = new File(Environment.getExternalStorageDirectory(), "Collection4Ouya/com.example.game.keycode");

		// While no file exists, one click writes the template keycode file with no question asked.
		shadowOf(list).clickOnItem(item);
		assertArrayEquals(asset("template.keycode"), Files.readAllBytes(keycode.toPath()));

		// Once a file exists, clicking asks first: the negative answer keeps the file and the
		// positive answer replaces its contents with the template.
		Files.write(keycode.toPath(), "old".getBytes());
		shadowOf(list).clickOnItem(item);
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(keycode.exists());
		shadowOf(list).clickOnItem(item);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertArrayEquals(asset("template.keycode"), Files.readAllBytes(keycode.toPath()));

		// The next click, answered positively, leaves no keycode file at all.
		shadowOf(list).clickOnItem(item);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertFalse(keycode.exists());
	}

	@Test
	public void installFakeSensors() throws Exception {
		// The positive answer starts the install on a worker. After the staged driver is removed,
		// the log must show it copied over /system/lib/hw/sensors.tegra.so, and the dialog must
		// report success.
		click(R.id.buttonInstallFakeSensors);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertThat(waitForSu("rm -r /data/local/tmp/sensors.tegra.so"),
				containsString("cat /data/local/tmp/sensors.tegra.so > /system/lib/hw/sensors.tegra.so"));
		assertEquals("Fake Motion Sensors driver installed", waitForDialog());

		assertEquals("Failed to install", installWithout("sensors.tegra.so", R.id.buttonInstallFakeSensors));
	}

	@Test
	public void suReturnsMoreOutputThanAPipeHolds() throws Exception {
		// Writes 256 KiB of 'x', more than the test's name says a pipe holds, and cats it through
		// Shell.SU on another thread. If the shell blocked on a full pipe, the 20-second get would
		// throw TimeoutException instead of hanging the suite. 262144 bytes in must come back as
		// 262145 characters.
		File big = new File(System.getProperty("java.io.tmpdir"), "big.txt");
		byte[] text = new byte[256 * 1024];
		Arrays.fill(text, (byte) 'x');
		Files.write(big.toPath(), text);
		String out = Executors.newSingleThreadExecutor().submit(() -> new Shell().SU("cat " + big))
				.get(20, TimeUnit.SECONDS);
		assertEquals(text.length + 1, out.length());
	}

	@Test
	public void everyIdOfRNamesItsResource() throws Exception {
		// Resources that are allowed to have no match in the app's resources.
		List<String> unused = Arrays.asList("menu/main", "id/action_settings", "string/action_settings",
				"string/app_nameXDA", "string/hello_world", "string/MogaPGP", "string/MogaPGPDes");
		Resources resources = RuntimeEnvironment.getApplication().getResources();
		// For each field of each nested R class, the id must resolve to a resource of the same
		// type and name in this package. For example, R.layout.activity_main must resolve to
		// com.calvovan.mod.collection4ouya:layout/activity_main. An id that resolves to nothing is
		// allowed only if it is listed in unused.
		for (Class<?> type : R.class.getDeclaredClasses()) {
			for (Field field : type.getFields()) {
				String name = type.getSimpleName() + "/" + field.getName();
				try {
					assertEquals("com.calvovan.mod.collection4ouya:" + name, resources.getResourceName(field.getInt(null)));
				} catch (Resources.NotFoundException e) {
					assertTrue(name, unused.contains(name));
				}
			}
		}
	}
}
