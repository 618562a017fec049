/*
 * Checks the two ways exceptions reach disk. LogToFile.WriteLog appends one line per exception to
 * a file named after the current day in the exceptions folder. CustomExceptionHandler writes the
 * full stack trace to a file and then passes the exception on to the default handler that was set
 * before it.
 */
package com.fenmeza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.fenmeza.common.LocalStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class LogToFileTest {

	@Test
	public void writeLogAppendsTheExceptionToTheDaysFile() throws Exception {
		Exception first = new IllegalStateException("first failure");
		LogToFile.WriteLog(first);
		LogToFile.WriteLog(new Exception("second failure"));

		// Both writes land in the same file, named with the day in yyyy-MM-dd form plus
		// ".stacktrace".
		File log = new File(LocalStorage.getExceptionsPath(), new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".stacktrace");
		String text = new String(Files.readAllBytes(log.toPath()), "UTF-8");
		String[] lines = text.split("\n");
		assertEquals(2, lines.length);
		// Each line ends with "---", the top stack frame, "---" and the message; for the second
		// line only the message part is checked.
		assertTrue(lines[0].endsWith("---" + first.getStackTrace()[0] + "---first failure"));
		assertTrue(lines[1].endsWith("---second failure"));
	}

	@Test
	public void uncaughtExceptionIsWrittenThenHandedOn() throws Exception {
		final Throwable[] handedOn = new Throwable[1];
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		// A recording handler becomes the default first, so any handler that chains will pass the
		// crash to it.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn[0] = e);
		try {
			String folder = LocalStorage.getExceptionsPath();
			RuntimeException crash = new RuntimeException("crash in lesson");
			// The splash installs one on every start: the second must not chain onto the first.
			Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(folder));
			// A second instance is built while the first is the default; the message must appear
			// only once and reach the recorder, so the second did not chain through the first.
			new CustomExceptionHandler(folder).uncaughtException(Thread.currentThread(), crash);

			File[] files = new File(folder).listFiles();
			assertEquals(1, files.length);
			String trace = new String(Files.readAllBytes(files[0].toPath()), "UTF-8");
			assertTrue(trace.contains("java.lang.RuntimeException: crash in lesson"));
			assertEquals(trace.indexOf("crash in lesson"), trace.lastIndexOf("crash in lesson"));
			assertTrue(trace.contains("at com.fenmeza.app.LogToFileTest"));
			assertSame(crash, handedOn[0]);
		} finally {
			// Restores the earlier default handler so that other tests are not affected.
			Thread.setDefaultUncaughtExceptionHandler(previous);
		}
	}
}
