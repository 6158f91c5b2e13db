/*
 * Checks that Robolectric starts the app as MainApp, that the start creates the APP_ROOT
 * directory, and that the first JPushInterface log line begins with init.
 */
package com.dalrerio.mobile.mall.app;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainAppTest {

	@Test
	public void startMakesAppRootAndStartsPush() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof MainApp);
		assertTrue(new File(MainApp.APP_ROOT).isDirectory());
		assertTrue(ShadowLog.getLogsForTag("JPushInterface").get(0).msg.startsWith("init"));
	}
}
