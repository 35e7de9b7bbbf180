package de.welvalor.ssh;

import com.jcraft.jsch.Logger;

/**
 * Passes JSch's warnings and errors to the error log.
 */
public class JSchLogger implements Logger {

	@Override
	public boolean isEnabled(int level) {
		return level >= Logger.WARN;
	}

	@Override
	public void log(int level, String message) {
		System.err.println("JSch: " + message);
	}
}
