/*
 * Keeps update settings in static fields, loading them from a settings record store and writing
 * back the same four keys. Loading starts from defaults, and an unreadable store or empty game key
 * resets them and saves from a new thread. Creating an instance reads a build time from a bundled
 * info file and sets needUpdate when neither it nor the last update is recent.
 */
import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

/**
 * Keeps the update settings and flags an update once the build info is
 * older than 30 days.
 */
public final class UpdateChecker {

	static {
		new Random();
		String[] consonants = {"b", "d", "f", "g", "h", "k", "l", "m", "n", "p", "s", "t", "v", "z"};
		String[] vowels = {"a", "e", "i", "o", "u"};
	}

	public static Vector listeners;

	public static boolean needUpdate;

	public static long lastUpdate;
	public static long infoTime;

	public static String gameKey;

	public static int countryCode;

	public static String[] nameParts;

	public static MenuItem[] levels;



	/**
	 * Splits on separator and drops newline characters; the array has one more field than
	 * separators, but a separator at position 0 does not advance the field, so ";a;b" gives "a",
	 * "b" and an empty last field.
	 */
	private static String[] splitFields(String s, char separator) {
		if (s == null) {
			return null;
		}
		int count = 1;
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) == separator) {
				count++;
			}
		}
		String[] fields = new String[count];
		for (int c = 0; c < fields.length; c++) {
			fields[c] = "";
		}
		char ch;
		int field = 0;
		for (int i = 0; i < s.length(); i++) {
			if ((ch = s.charAt(i)) == separator) {
				if (i != 0) {
					field++;
				}
			} else {
				if (ch != '\n') {
					fields[field] += "" + ch;
				}
			}
		}
		return fields;
	}

	private void readInfo() {
		DataInputStream is = null;
		String content;
		byte[] dst;
		try {
			is = new DataInputStream(getClass().getResourceAsStream("/info.txt"));
			// Reads the whole resource in one call sized by available(); field 4 of the
			// semicolon-separated text is parsed as a millisecond time, and any failure leaves
			// infoTime unchanged.
			dst = new byte[is.available()];
			is.read(dst);
			content = new String(dst, "UTF-8");
			String[] parts = splitFields(content, ";".charAt(0));
			infoTime = Long.parseLong(parts[4]);
		} catch (Exception e) {
		}

		long latest;
		if (lastUpdate > infoTime) {
			latest = lastUpdate;
		} else {
			latest = infoTime;
		}

		long date = System.currentTimeMillis();
		// 30 days is 2,592,000,000 ms, beyond int range, so the 1000L factor keeps the product in
		// long arithmetic.
		long TIME_UPDATE = 30 * 24 * 60 * 60 * 1000L;
		if (date - latest > TIME_UPDATE) {
			needUpdate = true;
		}
		try {
			is.close();
		} catch (Exception e) {
		}

	}

	public UpdateChecker() {
		readInfo();
	}

	public static void loadSettings() {
		// Defaults are set first; any read failure resets them and saves on a background thread,
		// as does a game key that is null or empty after reading.
		resetSettings();
		RecordStorage rs = new RecordStorage("settings", true);
		try {
			countryCode = rs.getInt("country");
			needUpdate = rs.getBoolean("need update");
			lastUpdate = rs.getLong("last update");
			gameKey = rs.getString("gk");
			rs.close();
		} catch (Exception e) {
			resetSettings();
			startBackgroundUpdate();
		}
		if (gameKey == null) {
			gameKey =  "";
		}
		if (gameKey.equals("")) {
			resetSettings();
			startBackgroundUpdate();
		}

	}

	private static void resetSettings() {
		countryCode = -1;
		needUpdate = false;
		lastUpdate = 0;
		gameKey =  RecordStorage.getPrefix();
	}

	private static void startBackgroundUpdate() {
		new Thread() {

			public final void run() {
				UpdateChecker.saveSettingsNow();
			}
		}.start();
	}

	private static void saveSettingsData() {
		// Writes the same four keys, under the same names, that loadSettings reads.
		RecordStorage rs = new RecordStorage("settings", false);
		rs.setInt("country", countryCode);
		rs.setBoolean("need update", needUpdate);
		rs.setLong("last update", lastUpdate);
		rs.setString("gk", gameKey);
		rs.save();
		rs.close();
	}

	public static void saveSettingsNow() {
		saveSettingsData();
	}

}
