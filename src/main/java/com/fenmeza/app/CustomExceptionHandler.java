package com.fenmeza.app;

import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Writes an uncaught exception's stack trace into the given folder, then hands it on to the
 * handler that was in place before.
 */
public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {
	private final Thread.UncaughtExceptionHandler defaultHandler;
	private final String path;

	public CustomExceptionHandler(String path) {
		this.path = path;
		this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	@Override
	public void uncaughtException(Thread thread, Throwable exception) {
		String fileName = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date()) + ".stacktrace";
		try {
			PrintWriter writer = new PrintWriter(new FileWriter(path + fileName, true));
			exception.printStackTrace(writer);
			writer.close();
		} catch (Exception e) {
			LogToFile.WriteLog(e);
		}
		if (defaultHandler != null)
			defaultHandler.uncaughtException(thread, exception);
	}
}
