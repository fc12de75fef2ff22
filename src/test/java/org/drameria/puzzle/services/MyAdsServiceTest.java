/*
 * Checks that the services, once the local content server is up, replace the ad unit id in
 * AppProperties with the served one. They must also write it to the properties file under the
 * storage directory.
 */
package org.drameria.puzzle.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

import org.aa.puzzle.cars.R;
import org.drameria.puzzle.AppProperties;
import org.drameria.puzzle.Host;
import org.drameria.puzzle.MyApp;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyAdsServiceTest
{
	@After
	public void tearDown()
	{
		Host.reset();
	}

	@Test
	public void theAdUnitIdFollowsTheServers() throws Exception
	{
		MyApp app = Host.app();
		String served = new String(Files.readAllBytes(Paths.get("stubs/server/files/ad_unit_id.txt")), "UTF-8").trim();
		// Precondition: the local id differs from the served one, so the later match proves the
		// service changed it.
		assertNotEquals(served, AppProperties.properties.getProperty("ad_unit_id"));

		// MyApp.onCreate started the service
		Host.startServer();
		Host.runServices();
		assertEquals(served, AppProperties.properties.getProperty("ad_unit_id"));
		Properties saved = new Properties();
		// The saved copy lives in a file named by a dot followed by the inner_package_code string.
		try (FileInputStream in = new FileInputStream(app.getStorageDirPath() + "." + app.getString(R.string.inner_package_code)))
		{
			saved.load(in);
		}
		assertEquals(served, saved.getProperty("ad_unit_id"));
	}
}
