package video.tools.easysubtitles.helper;

public class ApiConfig {
	/**
	 * The server address comes from the system property "easysubtitles.server.url", else the written default.
	 */
	public static String getServerUrl() {
		return System.getProperty("easysubtitles.server.url", "http://192.168.56.111");
	}

	public static String getPublicKey() {
		return "YOUR_BASE64_ENCODED_PUBLIC_KEY";
	}

}
