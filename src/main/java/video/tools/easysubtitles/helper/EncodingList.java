/*
 * Builds a fixed list of text encodings, each entry a charset name, a colon and a description, and
 * turns a position in that list back into the bare name.
 */
package video.tools.easysubtitles.helper;

import java.util.ArrayList;
import java.util.List;

public class EncodingList {

	/**
	 * A new list is built on every call, so positions depend only on the order of these add calls.
	 */
	public static List<String> getEncodings() {
		List<String> encodings = new ArrayList<>();
		// This first entry, the default, keeps "UTF-8/UFT-16" before its colon, so that whole text
		// is what getEncodingName(0) returns.
		encodings.add(getUtf8Name() +
				"/UFT-16: Unicode");
		encodings.add(getUtf8Name() +
				": Unicode");
		encodings.add(getUtf16Name() +
				": Unicode");
		encodings.add("GB18030: Simplified Chinese, PRC standard");
		encodings.add("Big5-HKSCS: Big5 with Hong Kong extensions, Traditional Chinese");
		encodings.add("ISO-8859-1: Latin Alphabet No. 1");
		encodings.add("windows-1252: Windows Latin-1" +
				"windows-1252");
		encodings.add("ISO-8859-2: Latin Alphabet No. 2");
		encodings.add("ISO-8859-5: Latin/Cyrillic Alphabet");
		encodings.add("windows-1250: Windows Eastern European");
		encodings.add("ISO-8859-13: Latin Alphabet No. 7");
		encodings.add("ISO-8859-3: Latin Alphabet No. 3");
		encodings.add("windows-1251: Windows Cyrillic");
		encodings.add("windows-1257: Windows Baltic");
		encodings.add("EUC-JP: EUC encoding Japanese" +
				"euc-jp, JISX 0201, 0208 and 0212");
		encodings.add("EUC-KR: EUC encoding, Korean, KS C 5601");
		encodings.add("ISO-2022-JP: Japanese, JIS X 0201, 0208, in ISO 2022 form");
		encodings.add("ISO-8859-15: Latin Alphabet No. 9");
		encodings.add("ISO-8859-6: Latin/Arabic Alphabet");
		encodings.add("ISO-8859-7: Latin/Greek Alphabet");
		encodings.add("ISO-8859-8: Latin/Hebrew Alphabet");
		encodings.add("ISO-8859-9: Latin Alphabet No. 5");
		encodings.add("ISO-2022-KR: ISO 2022 Korean");
		encodings.add("KOI8-R: Russian");
		encodings.add("Shift_JIS: Japanese");
		encodings.add("windows-1254: Windows Turkish");
		encodings.add("windows-1253: Windows Greek");
		encodings.add("windows-1255: Windows Hebrew");
		encodings.add("windows-1256: Windows Arabic");
		encodings.add("windows-1258: Windows Vietnamese");
		encodings.add("windows-31j: Windows Japanese");
		return encodings;
	}

	/**
	 * Return a 'normalized' encoding name
	 * @param whichEncoding index of the encoding in the list
	 * @return An encoding name which can be used as CharsetProviderName
	 */
	public static String getEncodingName(int whichEncoding) {
		// The name is the text before the first colon: index 3 gives "GB18030" and index 6 gives
		// "windows-1252". An index outside 0 to 30 throws IndexOutOfBoundsException.
		String encodingString = getEncodings().get(whichEncoding);
		encodingString =
				encodingString.substring(0, encodingString.indexOf(":"));
		return encodingString;
	}

	/**
	 * Position 0 is the UTF-8 entry at the head of getEncodings().
	 */
	public static int getDefaultIndex() {
		return 0;
	}

	public static String getUtf16Name() {
		return "UTF-16";
	}

	public static String getUtf8Name() {
		return "UTF-8";
	}

}
