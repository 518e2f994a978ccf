/*
 * A base for Robolectric tests that starts one BackOfficeServer per class. Before each test it
 * resets the app's static state and installs a ProxySelector. That selector records every request
 * URI, notes those made on the test thread, and can simulate having no network. After each test it
 * waits for AsyncTask's pool to drain, then restores the previous selector. waitFor runs the main
 * looper while it polls, whereas backgroundDone only watches the pool.
 */
package pilot.android.pilotscanner;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import backoffice.BackOfficeServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

/**
 * Runs the app in Robolectric against the back-office stand-in, which the JVM's proxy settings
 * (surefire's systemPropertyVariables) point the app's host names at. Conscrypt stays off, so
 * that the JDK's own TLS serves the stand-in's https.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class AppTestBase {
	static BackOfficeServer server;
	/** Every request the app makes, and those made on the main thread. */
	static final List<URI> requests = Collections.synchronizedList(new ArrayList<URI>());
	static final List<URI> onMainThread = Collections.synchronizedList(new ArrayList<URI>());
	/** No network: every request then fails to connect. */
	static volatile boolean offline;
	ProxySelector jvmProxies;
	SharedPreferences sp;

	@BeforeClass
	public static void startServer() {
		// The port and data directory come from the backoffice.port and backoffice.data system
		// properties.
		server = BackOfficeServer.start(Integer.getInteger("backoffice.port"), new File(System.getProperty("backoffice.data")));
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/**
	 * Robolectric gives each test a new application, preferences and files, but the app's statics
	 * live on: they are set as a process started now has them, with no background run pending.
	 */
	@Before
	public void freshProcess() throws Exception {
		// The pending Runnable is removed from the handler, or a run scheduled in an earlier test
		// could fire during this one.
		Runnable pending = (Runnable) field(BackgroundHandler.class, "task").get(null);
		if (pending != null) {
			((Handler) field(BackgroundHandler.class, "h").get(null)).removeCallbacks(pending);
		}
		field(BackgroundHandler.class, "task").set(null, null);
		// These reflected names must match the classes' private static fields, and a rename fails
		// here with NoSuchFieldException.
		field(BackgroundHandler.class, "lastRun").set(null, System.currentTimeMillis());
		field(Logger.class, "dbHelper").set(null, null);
		field(ScannedListDBHelper.class, "helper").set(null, null);
		Logger.init(RuntimeEnvironment.getApplication());
		sp = android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// No update check unless a test asks for one.
		Settings.nextUpdateDateMs = Long.MAX_VALUE;
		// Each request passes the JVM's proxy selector on the thread that makes it.
		requests.clear();
		onMainThread.clear();
		offline = false;
		jvmProxies = ProxySelector.getDefault();
		Thread main = Thread.currentThread();
		ProxySelector.setDefault(new ProxySelector() {
			public List<Proxy> select(URI uri) {
				requests.add(uri);
				// main is the test thread, which Robolectric also uses for the main looper, so
				// onMainThread collects the requests made outside the background pool.
				if (Thread.currentThread() == main) {
					onMainThread.add(uri);
				}
				// When offline, the request is routed through an HTTP proxy on port 1 of the
				// loopback address. Otherwise the saved selector decides.
				return offline ? Arrays.asList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1))) : jvmProxies.select(uri);
			}

			public void connectFailed(URI uri, SocketAddress sa, IOException e) {
			}
		});
	}

	/** Lets the test's background tasks end, so that none outlives it. */
	@After
	public void settle() throws Exception {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// waitFor runs the main looper too, so results that finishing tasks post back are handled
		// before the selector is restored.
		waitFor(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
		ProxySelector.setDefault(jvmProxies);
	}

	/**
	 * Waits, without running the main looper, until no background task has run or been queued for
	 * five checks in a row: a task just handed to a new worker thread shows only once it starts.
	 */
	static void backgroundDone() throws Exception {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		long end = System.currentTimeMillis() + 20000;
		// idle counts consecutive quiet checks and drops to 0 whenever a task is active or queued,
		// so five 20 ms checks mean roughly 100 ms of quiet, within a 20 second limit.
		for (int idle = 0; idle < 5; idle = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() ? idle + 1 : 0) {
			assertTrue("background tasks not done in time", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	static Field field(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** Station, user and a settings screen that was left valid, as after a finished setup. */
	void validSettings(String station, String user) {
		sp.edit().putString(string(R.string.stationListPrefStr), station)
				.putString(string(R.string.userNamePrefStr), user)
				.putBoolean("SETTINGS_VALID_B_SP", true).commit();
	}

	static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	static <T extends Activity> T start(Class<T> activity) {
		return Robolectric.buildActivity(activity).setup().get();
	}

	static <T extends Activity> T start(Class<T> activity, Intent intent) {
		return Robolectric.buildActivity(activity, intent).setup().get();
	}

	/** Runs the main looper until the condition holds, while background tasks do their work. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// Each pass idles the main looper before checking, so posted work such as
			// onPostExecute has run, and the 20 ms sleep gives the pool threads time.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			assertTrue("condition not met in time", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}
}
