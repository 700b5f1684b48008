package util.logger;

/** The SDK's logger, writing to android.util.Log. */
public class Log {

	/**
	 * Logs at info level; tag and message pass through unchanged.
	 */
	public static void info(String tag, String message) {
		android.util.Log.i(tag, message);
	}
}
