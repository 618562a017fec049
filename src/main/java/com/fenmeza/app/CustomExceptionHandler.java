/*
 * Records each uncaught exception in its own time-stamped file under the given folder, then passes
 * the exception on to the handler that was the process default when this one was built. The
 * constructor reads that default at construction time, so it must be built before it is installed
 * with Thread.setDefaultUncaughtExceptionHandler.
 */
package com.fenmeza.app;

import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Writes an uncaught exception's stack trace into the given folder, then hands it on to the
 * handler that was in place before; one made over an earlier CustomExceptionHandler hands on to
 * that one's handler instead, so a trace is written once however often the splash installs one.
 */
public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {
	private final Thread.UncaughtExceptionHandler defaultHandler;
	private final String path;

	public CustomExceptionHandler(String path) {
		this.path = path;
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		this.defaultHandler = current instanceof CustomExceptionHandler
				? ((CustomExceptionHandler) current).defaultHandler : current;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable exception) {
		// The stamp has one-second resolution, so two crashes in the same second share a name;
		// opening with append set to true adds the second trace after the first instead of
		// overwriting it.
		String fileName = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date()) + ".stacktrace";
		try {
			PrintWriter writer = new PrintWriter(new FileWriter(path + fileName, true));
			exception.printStackTrace(writer);
			writer.close();
		} catch (Exception e) {
			// A failure to write is only logged, so the handler chain below still runs.
			LogToFile.WriteLog(e);
		}
		if (defaultHandler != null)
			defaultHandler.uncaughtException(thread, exception);
	}
}
