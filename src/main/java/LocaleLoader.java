/*
 * Fills the shared Strings.strings array from a resource "/<name>.lng" holding two UTF strings:
 * every text joined together, then 134 characters whose values are the texts' lengths. initLocale
 * tries, in order, the Force-Locale property, its first two characters, the microedition.locale
 * system property, its first two characters, and finally "en", stopping at the first that loads.
 */
import java.io.DataInputStream;
import java.io.InputStream;

public abstract class LocaleLoader extends Strings
{
	/**
	 * Joins text 115, the number, text 116 and text 117 with single spaces.
	 */
	public static final String levelText(final int n) {
		return new StringBuffer().append(Strings.strings[115]).append(" ").append(n).append(" ").append(Strings.strings[116]).append(" ").append(Strings.strings[117]).toString();
	}
	
	public static final String stageText(final int n) {
		return new StringBuffer().append(Strings.strings[124]).append(" ").append(n).append(" ").append(Strings.strings[125]).toString();
	}
	
	public static final boolean loadLocale(final String s, final int mode) {
		try {
			// A resource name beginning with "/" is looked up from the root of the jar, not
			// relative to the class.
			final Class class1 = Strings.strings.getClass();
			final StringBuffer sb = new StringBuffer();
			sb.append("/");
			sb.append(s);
			sb.append(".lng");
			final InputStream resourceAsStream = class1.getResourceAsStream(sb.toString());
			// A missing resource returns false and leaves the array untouched.
			if (resourceAsStream == null) {
				return false;
			}
			final DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
			String utf;
			String line;
			try {
				utf = dataInputStream.readUTF();
				line = dataInputStream.readUTF();
			} finally {
				dataInputStream.close();
			}
			// the first string holds all texts, each char of the second one the length of one text
			if (line.length() != 134) {
				return false;
			}
			int n = 0;
			// Each character gives the length of the next text, and n is the running start offset.
			// Lengths 5 then 3 give substrings [0,5) and [5,8). If a substring goes out of range,
			// the exception is caught and false is returned, but the texts already copied stay
			// replaced.
			for (int i = 0; i < 134; ++i) {
				final char char1 = line.charAt(i);
				Strings.strings[i] = utf.substring(n, n + (char1 & '\uffff'));
				n += (char1 & '\uffff');
			}
			final String appProperty = MIDletController.getInstance().getAppProperty("MIDlet-Version");
			if (appProperty != null) {
				// Appends the MIDlet-Version attribute to text 127.
				Strings.strings[127] = new StringBuffer().append(Strings.strings[127]).append(appProperty).toString();
			}
			return true;
		}
		catch (Exception ex) {
			return false;
		}
	}
	
	public static final void initLocale() {
		final String appProperty;
		if (loadLocale(appProperty = MIDletController.getInstance().getAppProperty("Force-Locale"), 0)) {
			return;
		}
		if (appProperty != null && loadLocale(appProperty.substring(0, 2), 0)) {
			return;
		}
		final String property;
		if (loadLocale(property = System.getProperty("microedition.locale"), 0)) {
			return;
		}
		if (property != null && loadLocale(property.substring(0, 2), 0)) {
			return;
		}
		loadLocale("en", 0);
	}
}
