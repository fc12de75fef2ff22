/*
 * All members are static and share two fields. The service map is filled by runServices and
 * emptied by stopServices and reset. The ContentServer is opened by startServer and stopped by
 * reset. A test usually calls startServer before startMain so "server.host" points at the local
 * port, then runServices to let started services do their work, and reset in its @After. idleUntil
 * and nextActivity are how tests wait for work the app posts to the main looper.
 */
package org.drameria.puzzle;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.drameria.puzzle.custom.CustomProperties;
import org.drameria.puzzle.services.UpdatePuzzlesXmlService;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import stubs.ContentServer;

/**
 * The host's part that Android plays and Robolectric only records: started services and
 * activities are run, the main looper is turned, and the app's process-wide state is reset
 * between tests as a new process would have it.
 */
public final class Host
{
	/**
	 * Holds one controller per service class, so a second start of the same class reaches the
	 * existing instance rather than creating another.
	 */
	private static final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
	/**
	 * Null while no server is running; reset stops it and sets it back to null.
	 */
	private static ContentServer server;

	private Host()
	{
	}

	public static MyApp app()
	{
		return (MyApp) RuntimeEnvironment.getApplication();
	}

	/** Starts the content-server stand-in on this machine and points the app's setting at it. */
	public static ContentServer startServer() throws Exception
	{
		return startServer(0);
	}

	/** The same on a given port (0 = any free one). */
	public static ContentServer startServer(int port) throws Exception
	{
		server = ContentServer.start(port);
		// Uses the port actually bound, so the app's requests reach this server; it must be set
		// before the app reads "server.host".
		AppProperties.properties.setProperty("server.host", "127.0.0.1:" + server.port());
		return server;
	}

	/** Launches the launcher activity and waits until its menu shows, after the first-run install. */
	public static ActMain startMain()
	{
		ActMain main = Robolectric.buildActivity(ActMain.class).setup().get();
		idleUntil(() -> main.playButton.getVisibility() == View.VISIBLE);
		return main;
	}

	/** Turns the main looper until the condition holds; fails after 20 s. */
	public static void idleUntil(BooleanSupplier condition)
	{
		// Uses a wall-clock deadline because the app's background threads run in real time, and
		// the sleeps between turns give them that time.
		long end = System.currentTimeMillis() + 20000;
		while (true)
		{
			// The looper is idled before the check, so a condition that already holds returns
			// after exactly one turn; callers use an always-true condition for that.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
			{
				return;
			}
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("condition not reached in time");
			}
			try
			{
				Thread.sleep(20);
			}
			catch (InterruptedException e)
			{
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * Runs every service the app started, and those they start in turn, as Android would: an
	 * IntentService works off its queue and is destroyed once it stopped itself; other services
	 * stay created and get each further start.
	 */
	public static void runServices()
	{
		Application app = app();
		Intent intent;
		// Keeps going until no start is left, so services started by other services while running
		// are handled in the same call.
		while ((intent = shadowOf(app).getNextStartedService()) != null)
		{
			Class<? extends Service> cls = serviceClass(intent);
			ServiceController<? extends Service> controller = running.get(cls);
			if (controller == null)
			{
				controller = Robolectric.buildService(cls, intent).create();
				running.put(cls, controller);
			}
			// Every start goes to the same controller with flags 0 and start id 1.
			controller.withIntent(intent).startCommand(0, 1);
			Service service = controller.get();
			if (service instanceof IntentService)
			{
				// An IntentService works on its own looper, held in mServiceLooper; idling it runs
				// the queued intents here, and the main looper then delivers whatever they posted.
				Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
				shadowOf(looper).idle();
				shadowOf(Looper.getMainLooper()).idle();
				// Only a service that called stopSelf is destroyed and forgotten; otherwise it
				// stays in running and receives the next start.
				if (shadowOf(service).isStoppedBySelf())
				{
					controller.destroy();
					running.remove(cls);
				}
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Stops a service the app stopped, as Android would. */
	public static void stopServices()
	{
		Intent intent;
		while ((intent = shadowOf(app()).getNextStoppedService()) != null)
		{
			// A stop for a class that was never run here finds no controller and is skipped.
			ServiceController<? extends Service> controller = running.remove(serviceClass(intent));
			if (controller != null)
			{
				controller.destroy();
			}
		}
	}

	public static boolean isRunning(Class<? extends Service> cls)
	{
		return running.containsKey(cls);
	}

	/** Creates, starts and resumes the next activity the app started, or returns null. */
	public static Activity nextActivity()
	{
		Intent intent = shadowOf(app()).getNextStartedActivity();
		// Reading the intent consumes it even when null is returned, for example for an implicit
		// intent with no component.
		if (intent == null || intent.getComponent() == null)
		{
			return null;
		}
		try
		{
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName())
					.asSubclass(Activity.class);
			// Builds the activity with the started intent, so its extras reach getIntent.
			Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
			shadowOf(Looper.getMainLooper()).idle();
			return activity;
		}
		catch (ClassNotFoundException e)
		{
			throw new AssertionError(e);
		}
	}

	/** Draws the activity's window into a PNG file. */
	public static File screenshot(Activity activity, String name) throws Exception
	{
		// The window must already be laid out: a zero width or height makes createBitmap throw.
		shadowOf(Looper.getMainLooper()).idle();
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and the "target" directory must exist or
		// the stream cannot open.
		File file = new File("target", name);
		try (FileOutputStream out = new FileOutputStream(file))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	/** What a new process starts with: called after each test. */
	public static void reset()
	{
		// Each still-created service gets its destroy call before the map is emptied.
		for (ServiceController<? extends Service> controller : running.values())
		{
			controller.destroy();
		}
		running.clear();
		if (server != null)
		{
			server.stop();
			server = null;
		}
		// Static fields outlive a single test, so each is set back to its empty value here.
		AppProperties.properties.clear();
		CustomProperties.properties.clear();
		MyApp.setPackageCode(null);
		ReflectionHelpers.setStaticField(ActMain.class, "launchCount", 0);
		NewGameActivity.downloadPercent = 0;
		UpdatePuzzlesXmlService.newPackageCount = 0;
	}

	/**
	 * Resolves an explicit service intent to its class; a class that is not found fails the test
	 * as an AssertionError.
	 */
	private static Class<? extends Service> serviceClass(Intent intent)
	{
		try
		{
			return Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
		}
		catch (ClassNotFoundException e)
		{
			throw new AssertionError(e);
		}
	}
}
