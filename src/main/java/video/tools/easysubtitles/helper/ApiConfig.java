package video.tools.easysubtitles.helper;

public class ApiConfig {
	/**
	 * These values are compiled in, so every caller gets the same string.
	 */
	public static String getServerUrl() {
		return "http://192.168.56.111";
	}

	public static String getPublicKey() {
		return "YOUR_BASE64_ENCODED_PUBLIC_KEY";
	}

}
