/*
 * Stand-in for the platform's log factory: logs go through java.util.logging.
 */
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {

	public static Log getLog(Class<?> clazz) {
		return getLog(clazz.getName());
	}

	public static Log getLog(String name) {
		Logger logger = Logger.getLogger(name);
		return new Log() {
			@Override
			public void debug(String message) {
				logger.log(Level.FINE, message);
			}

			@Override
			public void info(String message) {
				logger.log(Level.INFO, message);
			}

			@Override
			public void warn(String message) {
				logger.log(Level.WARNING, message);
			}

			@Override
			public void error(String message) {
				logger.log(Level.SEVERE, message);
			}
		};
	}
}
