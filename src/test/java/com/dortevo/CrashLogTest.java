/*
 * Checks that the application Robolectric builds from the manifest installs a crash logger: an
 * exception uncaught on a new thread, once joined, must appear in everytalk/log/exceptionLog.txt,
 * whose whole text is the failure message.
 */
package com.dortevo;

import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The application class from the manifest installs the crash logger. */
@RunWith(RobolectricTestRunner.class)
public class CrashLogTest {
	@Test
	public void uncaughtExceptionIsWrittenToTheLog() throws Exception {
		Thread thread = new Thread(() -> { throw new IllegalStateException("crash-log-test"); });
		thread.start();
		thread.join();
		File log = new File(Environment.getExternalStorageDirectory(), "everytalk/log/exceptionLog.txt");
		String text = new String(Files.readAllBytes(log.toPath()));
		assertTrue(text, text.contains("IllegalStateException: crash-log-test"));
	}
}
