/*
 * Robolectric tests that start the app against the local content server, run its queued services
 * and check the update path. A served version newer than the installed one shows the update button
 * and a prompt; accepting the prompt downloads the APK, opens the package installer and ends the
 * process. An equal version leaves both the button and the prompt hidden.
 */
package org.drameria.puzzle.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Process;
import android.view.View;

import java.io.File;
import java.nio.file.Files;

import org.aa.puzzle.cars.R;
import org.drameria.puzzle.ActMain;
import org.drameria.puzzle.AppProperties;
import org.drameria.puzzle.Host;
import org.drameria.puzzle.MyApp;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

/**
 * The app version on the content-server stand-in (version.txt, dreampuzzle.apk) against the
 * installed one (the manifest's versionCode 1).
 */
@RunWith(RobolectricTestRunner.class)
public class ApkUpdateTest
{
	@After
	public void tearDown()
	{
		// Runs after every test, so each one starts from whatever state Host.reset leaves behind.
		Host.reset();
	}

	// the first start with its services run: the main menu
	private static ActMain start() throws Exception
	{
		// The server goes up before the main screen, so the services run right after can reach it.
		Host.startServer();
		ActMain main = Host.startMain();
		Host.runServices();
		return main;
	}

	@Test
	public void aNewerVersionShowsTheUpdateAndUpdateDownloadsItAndOpensTheInstaller() throws Exception
	{
		MyApp app = Host.app();
		ActMain main = start();
		assertEquals(View.VISIBLE, main.findViewById(R.id.mainBtnApkupdate).getVisibility());
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(prompt.isShowing());

		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Lets the click's queued work run once, then runs the service it started, then waits
		// until the installer start is recorded.
		Host.idleUntil(() -> true);
		Host.runServices();
		Host.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
		byte[] served = Files.readAllBytes(new File("stubs/server/files/dreampuzzle.apk").toPath());
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		// Both values are kept in whole KB by integer division: a 5000-byte file gives 4 for each,
		// so the bar ends full.
		assertEquals(served.length / 1024, progress.getMax());
		assertEquals(served.length / 1024, progress.getProgress());
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(app.getStorageDirPath() + "dreampuzzle.apk", install.getData().getPath());
		assertArrayEquals(served, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
		// The app is expected to end its own process after handing the APK to the installer.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void noNewerVersionLeavesTheButtonHidden() throws Exception
	{
		MyApp app = Host.app();
		// Raising the installed versionCode to 2 before the start makes the served version equal
		// to it rather than newer.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
		ActMain main = start();
		// The served code is still recorded even though no update is offered.
		assertEquals("2", AppProperties.properties.getProperty("apk.newversion.code"));
		assertEquals(View.INVISIBLE, main.findViewById(R.id.mainBtnApkupdate).getVisibility());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
