/*
 * Builds a list of per-country records and the key words derived from the chosen one. The
 * constructor reads the product code and extra flags from /info.txt. verify() then takes records
 * either from application properties, when the flags contain "JAD", or from /reg.txt after a
 * checksum check, which is also the fallback when the properties are incomplete. Parsed data goes
 * to the "registration" record store and becomes menu entries; once matchIndex is set,
 * generateKeyWords() fills the three key words.
 */
import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

public final class LicenseChecker {
	static {
		new Random();
	}
	/**
	 * Set to i + 2 for a record whose second field equals country, else 0.
	 */
	private int selectedIndex;
	public static int country;  //index of selected country in records
	public static boolean needUpdate;
	public static long lastUpdate;
	public static long infoTimestamp;
	public static String infoExtra;
	public static String productCode;
	/**
	 * parseRecords reads the [GameInfo] section only in mode 0, and mode 3 skips the ten-field
	 * minimum per record.
	 */
	public int checkMode;  //2= stored file, 3= JAD properties
	public static boolean persist= true; //will persist registration data (records) to record store
	public static Vector records;    //all countries
	public static String[] currentRecord;  //current entry in records
	public static int matchIndex= -1;
	public static String keyWordOne= "";
	public static String keyWordTwo= "";
	public static String keyWordThree= "";

	/**
	 * 14 consonants times 5 vowels give 70 letter pairs, one for each base-70 digit in
	 * encodeLetters.
	 */
	public static String[] consonants = { "b", "d", "f", "g", "h", "k", "l", "m", "n", "p", "s", "t", "v", "z" };
	public static String[] vowels = { "a", "e", "i", "o", "u" };

	public static MenuItem[] entries;

	public LicenseChecker() {
		loadInfo();
	}

	public final void verify() {
		if (infoExtra.indexOf("JAD") != -1) {
			verifyFromAppProperties();
		} else {
			verifyStored();
		}
		infoExtra.indexOf("NOR");
		infoExtra.indexOf("WNU");
		infoExtra.indexOf("WGU");
		// The "WOG" flag in infoExtra turns on CampaignMap.extraEnabled.
		if (infoExtra.indexOf("WOG") != -1) {
			CampaignMap.extraEnabled= true;
		}
		infoExtra.indexOf("WAP");
		infoExtra.indexOf("PAY");
		infoExtra.indexOf("SC2");
		infoExtra.indexOf("SC3");
		infoExtra.indexOf("SC4");
	}

	private String readRegistrationFile() {
		try {
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/reg.txt"));
			// available() is taken as the whole resource length; any failure, including an absent
			// resource, returns null.
			byte[] data = new byte[in.available()]; // nadjes kolko ti je klima
													// stream!
			in.read(data); // ucitavas sve podatke u taj niz
			String storedInfoData = new String(data, "UTF-8");// napravis string
																// od tog niza
			return storedInfoData;
		} catch (Exception e) {
			return null;
		}
	}

	private void verifyStored() {
		checkMode= 2;
		String storedInfoData;
		if ((storedInfoData= readRegistrationFile()) != null) {
			if (isValidChecksum(storedInfoData)) {
				if (parseRecords(storedInfoData)) {
					return;
				} else {
				}
			} else {
			}
		} else {
		}
	}

	private void verifyFromAppProperties() {
		checkMode= 3;
		boolean success= true;
		String linkValue= "";
		// Counts consecutive properties country1, country2 and so on, stopping at the first absent
		// number.
		if (getProperty("country1") != null) {
			int i;
			for (i= 0; getProperty("country" + (i + 1)) != null; i++) {
			}
			if (i == 0) {
				success= false;
			}
			for (int j= 0; j < i; j++) {
				String countryText;
				if ((countryText= getProperty("country" + (j + 1))) == null) {
					success= false;
					break;
				}
				int delimPos;
				if ((delimPos= countryText.indexOf(";")) == -1) {
					linkValue+= countryText.trim();
				} else {
					linkValue+= countryText.substring(0, delimPos).trim();
				}
				// Each record is: the name (text before the first ';'), index j, "1", text1,
				// text2, number1, number2, cost1, cost2 and "225", each followed by ';', with '\r'
				// ending the record. text1 and text2 keep a trailing space.
				linkValue+= ";" + j + ";" + "1" + ";";
				String text1;
				// A missing property for any country ends the loop, and success being false sends
				// control to verifyStored().
				if ((text1= getProperty("country" + (j + 1) + "_text1")) == null) {
					success= false;
					break;
				}
				linkValue+= text1.trim() + " ;";
				String text2;
				if ((text2= getProperty("country" + (j + 1) + "_text2")) == null) {
					success= false;
					break;
				}
				linkValue+= text2.trim() + " ;";
				String number1;
				if ((number1= getProperty("country" + (j + 1) + "_number1")) == null) {
					success= false;
					break;
				}
				linkValue+= number1.trim() + ";";
				String number2;
				if ((number2= getProperty("country" + (j + 1) + "_number2")) == null) {
					success= false;
					break;
				}
				linkValue+= number2.trim() + ";";
				String price;
				if ((price= getProperty("country" + (j + 1) + "_cost1")) == null) {
					success= false;
					break;
				}
				linkValue+= price.trim() + ";";
				String currency;
				if ((currency= getProperty("country" + (j + 1) + "_cost2")) == null) {
					success= false;
					break;
				}
				linkValue+= currency.trim() + ";";
				linkValue+= "225" + ";";
				linkValue+= '\r';
			}
		} else {
			success= false;
		}
		if (success) {
			String storedInfoData= "[Countries]" + '\r' + linkValue + "[end]" + '\r';
			if (parseRecords(storedInfoData)) {
			} else {
				verifyStored();
			}
		} else {
			verifyStored();
		}
	}

	private static String getProperty(String key) {
		return GameMidlet.inst.getAppProperty(key);
	}

	/**
	 * Joins every line containing ';' minus its last 10 characters. Each UTF-8 byte adds c + i +
	 * 719 % c, where i is its index in the whole array; e.g. a first byte 'A' (65) adds 65 + 0 + 4
	 * = 69. 479001599 is then reduced modulo the sum and modulo 987654321. The data is valid if
	 * any such line ends in those 10 digits. Short lines, a zero byte or a zero sum throw and give
	 * false.
	 */
	private static boolean isValidChecksum(String data) {
		long chk;
		try {
			if (data.equals("")) {
				return false;
			}
			String[] lines= split(data, '\r');
			chk= 479001599L;
			String infoTxt= "";
			for (int i= 0; i < lines.length; i++) {
				if (lines[i].indexOf(";") != -1) {
					infoTxt+= lines[i].substring(0, lines[i].length() - 10);
				}
			}
			byte[] bytes= infoTxt.getBytes("UTF-8"); // podesis koji
														// chareset koristis
			long sum= 0;
			for (int i= 0; i < bytes.length; i++) { // for po clanovima tog
													// niza. a ne po
													// karakterima stringa
				int c;
				if (bytes[i] < 0) {
					c= bytes[i] + 256;
				} else {
					c= bytes[i];
				}
				sum+= c + i + (719 % c);
			}
			chk%= sum;
			chk%= 987654321L;
			// compare astum keksum sa zadnjih 10 brojeva
			for (int i= 0; i < lines.length; i++) {
				if (lines[i].indexOf(";") != -1) {
					long lastNums= Long.parseLong(lines[i].substring(lines[i].length() - 10, lines[i].length()));
					if (chk == lastNums) {
						return true;
					}
				}
			}
			return false;
		} catch (Exception e) {
			return false;
		}
	}

	private static String firstField(String s, char splitChar) {
		String[] answer= split(s, splitChar);
		return answer[0];
	}

	/**
	 * Subtracts amount, capped at 32, from each char code; e.g. "b" shifted by 1 becomes "a".
	 */
	public static String shiftChars(String source, int amount) {
		String temp= "";

		if (amount > 32) {
			amount= 32;
		}

		for (int i= 0; i < source.length(); i++) {
			temp+= ((char) ((int) ((char) source.charAt(i)) - amount));
		}

		return temp;
	}

	/**
	 * The field count is the separator count plus one. A separator at index 0 does not advance,
	 * and '\n' is dropped, so "\r\n" endings give clean fields. E.g. split("a;b;", ';') gives
	 * ["a", "b", ""] and split(";a", ';') gives ["a", ""].
	 */
	private static String[] split(String text, char c) {
		if (text != null) {
			int n= 1; // broj polja
			for (int i= 0; i < text.length(); i++) {
				if (text.charAt(i) == c) {
					n++;
				}
			}
			String[] array= new String[n];
			for (int i= 0; i < array.length; i++) {
				array[i]= "";
			}
			int k= 0; // broj pozicije
			for (int i= 0; i < text.length(); i++) {
				if (text.charAt(i) == c) {
					if (i != 0) {
						k++;
					}
				} else if (text.charAt(i) == '\n') {
				} else {
					array[k]+= "" + text.charAt(i);
				}
			}
			return array;
		}
		return null;
	}

	/**
	 * Adds record 1 when the store is empty and otherwise overwrites it, so the store keeps one
	 * record; failures are ignored.
	 */
	private void saveToRecordStore(String data) {
		try {
			RecordStore r= RecordStore.openRecordStore("registration", true);
			byte[] bytes= data.getBytes("UTF-8");
			if (r.getNextRecordID() == 1) {
				r.addRecord(bytes, 0, bytes.length);
			} else {
				r.setRecord(1, bytes, 0, bytes.length);
			}
			r.closeRecordStore();
		} catch (Exception e1) {
		}
	}

	/**
	 * Replaces records on each call. Returns false when no record line is found or on any
	 * exception, such as a non-numeric second field.
	 */
	private boolean parseRecords(String data) {
		String[] lines= split(data, '\r');
		int currentSection= -1;
		records= new Vector();
		try {
			for (int i= 0; i < lines.length; i++) {
				String line= lines[i];
				if (line.equals("")) {
				} else {
					if (currentSection == -1) {
						if (line.indexOf("[GameInfo]") != -1) {
							currentSection= 0;
						} else if (line.indexOf("[Countries]") != -1) {
							currentSection= 1;
						}
					} else if (line.indexOf("[end]") != -1) {
						currentSection= -1;
					} else if (currentSection == 0) {
						if (checkMode == 0) {
							if (line.indexOf("no") != -1) {
								needUpdate= false;
							} else if (line.indexOf("yes") != -1) {
								needUpdate= true;
							}
						}
					} else if (currentSection == 1) {
						records.addElement(line);
					}
				}
			}
			if (records.size() == 0)
			{
				return false;
			}
			selectedIndex= 0;
			for (int i= 0; i < records.size(); i++) {
				String record= (String) records.elementAt(i);
				String[] temp;
				// Records with fewer than ten fields are dropped unless in mode 3; i-- rechecks
				// the element shifted into this index.
				if ((temp= split(record, (";").charAt(0))) != null && (temp.length >= 10 || checkMode == 3)) {
					if (Integer.parseInt(temp[1]) == country) {
						selectedIndex= i + 2;
					}
				} else {
					records.removeElementAt(i);
					i--;
				}
			}
			// If every record was dropped, elementAt(0) throws and the method returns false.
			if (persist) {
				saveToRecordStore(data);
				String record= (String) records.elementAt(0);
				currentRecord= split(record, (";").charAt(0));

				buildEntries();
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Normalises the product code to exactly 5 characters, e.g. "123" becomes "00123" and
	 * "1234567" becomes "12345". Key word 1 then encodes "0012301", which parses as 12301.
	 * productCode and GameState.phoneId must be numeric, or NumberFormatException escapes to the
	 * caller.
	 */
	private static String buildKeyString(int keyWordNo) {
		String productCodeFive= productCode;

		if (productCodeFive.length() > 5) {
			productCodeFive= productCodeFive.substring(0, 5);
		}
		while (productCodeFive.length() < 5) {
			productCodeFive= "0" + productCodeFive;
		}

		String keyWord= productCodeFive + "0" + keyWordNo;

		keyWord= encodeLetters(keyWord);

		// A null or empty GameState.phoneId encodes to "" and adds nothing after "r ".
		keyWord= "rbdef a" + keyWord + "r " + encodeLetters(GameState.phoneId);

		return keyWord;
	}

	/**
	 * Reads the decimal string as a number and writes each base-70 digit d as consonants[d / 5] +
	 * vowels[d % 5]. E.g. "12301" gives digits 2, 35 and 51, so the result is "bimase". A value of
	 * 0 or below gives "".
	 */
	public static String encodeLetters(String data) {
		if (data == null || data.equals("")) {
			return "";
		}

		StringBuffer result= new StringBuffer();
		int[] base10Digits= toBaseDigits(data, consonants.length * vowels.length);

		// Write the encoded values.
		for (int x= 0; x < base10Digits.length; x++) {
			result.append(consonants[(base10Digits[x] / vowels.length)]);
			result.append(vowels[(base10Digits[x] % vowels.length)]);
		}
		return result.toString();
	}

	/**
	 * Collects remainders least significant first, then reverses them so the array starts with the
	 * most significant digit.
	 */
	private static int[] toBaseDigits(String data, int base) {
		Vector result= new Vector();
		long value= Long.parseLong(data);

		while (value > 0) {
			long digit= value % base;
			value= value / base;

			// Reverse it for later
			result.addElement(new Integer((int) digit));
		}

		int[] array= new int[result.size()];

		for (int _i= 0; _i < result.size(); _i++) {
			array[_i]= ((Integer) result.elementAt((result.size() - _i) - 1)).intValue();
		}

		return array;
	}

	/**
	 * One MenuItem per record, labelled with its first field, so entries and records share
	 * indexes.
	 */
	private void buildEntries() {
		entries= new MenuItem[records.size()];

		for (int i= 0; i < records.size(); i++) {
			String temp= firstField((String) records.elementAt(i), (";").charAt(0));
			entries[i]= new MenuItem(temp, 60);
		}
	}

	/**
	 * matchIndex must be valid for both entries and records. For records built from application
	 * properties, fields 3 and 4 end in a space, so joining with " " leaves a double space that
	 * replaceFirst reduces to one. Key words two and three share field 4 and differ only in the
	 * key number.
	 */
	public static void generateKeyWords() {
		GameState.displayName= entries[matchIndex].text;

		String record= (String) records.elementAt(matchIndex);
		currentRecord= split(record, (";").charAt(0));

		keyWordOne= currentRecord[3] + " " + buildKeyString(1);
		keyWordTwo= currentRecord[4] + " " + buildKeyString(2);
		keyWordThree= currentRecord[4] + " " + buildKeyString(3);

		keyWordOne= replaceFirst("  ", keyWordOne, " ");
		keyWordTwo= replaceFirst("  ", keyWordTwo, " ");
		keyWordThree= replaceFirst("  ", keyWordThree, " ");

		String str= "Key word generated = " + keyWordOne;
		GameState.licenseKey= keyWordOne;
	}

	/**
	 * Replaces only the first literal match of _str in _orig, and returns _orig when there is
	 * none.
	 */
	private static String replaceFirst(String _str, String _orig, String _new) {
		int pos;

		pos= _orig.indexOf(_str);

		if (pos >= 0) {
			return _orig.substring(0, pos) + _new + _orig.substring(pos + _str.length());
		}

		return _orig;
	}

	private void loadInfo() {
		String buffer= "";
		DataInputStream in= null;
		try {
			in= new DataInputStream(getClass().getResourceAsStream("/info.txt"));
			byte[] data= new byte[in.available()]; // nadjes kolko ti je klima
													// stream!
			in.read(data); // ucitavas sve podatke u taj niz
			buffer= new String(data, "UTF-8");// napravis string od tog niza
			// Fields of info.txt: 0 is the product code, 4 a millisecond timestamp, 5 the extra
			// flags; any failure leaves the earlier values.
			String[] productCodeInfo= split(buffer, (";").charAt(0));
			productCode= productCodeInfo[0];
			infoTimestamp= Long.parseLong(productCodeInfo[4]);
			infoExtra= productCodeInfo[5];
		} catch (Exception e) {
		}
		long updateDate;
		if (lastUpdate > infoTimestamp) {
			updateDate= lastUpdate;
		} else {
			updateDate= infoTimestamp;
		}
		// 30 days is 2,592,000,000 ms, counted from the later of lastUpdate and infoTimestamp.
		// lastUpdate is only taken into account if loadSettings runs before construction.
		if (System.currentTimeMillis() - updateDate > 30l * 24l * 60l * 60l * 1000l) {
			needUpdate= true;
		}
		try {
			in.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Defaults are set first, so a failed read leaves country -1, needUpdate false and lastUpdate
	 * 0, which are then written on a new thread.
	 */
	public static void loadSettings() {
		resetSettings();
		SaveData s= new SaveData("settings", true);
		try {
			country= s.getInt("country");
			needUpdate= s.getBoolean("need update");
			lastUpdate= s.getLong("last update");

			s.clear();
		} catch (Exception e) {
			resetSettings();
			startSaveThread();
		}
	}

	private static void resetSettings() {
		country= -1;
		needUpdate= false;
		lastUpdate= 0;
	}

	private static void startSaveThread() {
		new Thread() {
			public final void run() {
				persistSettingsNow();
			}
		}.start();
	}

	private static void saveSettings() {
		SaveData s= new SaveData("settings", false);

		s.putLong("country", country);
		s.putBoolean("need update", needUpdate);
		s.putLong("last update", lastUpdate);

		s.save();
		s.clear();
	}

	public static final String getImei() {
		String imei= null;

		// A stored id is returned at once, so later calls give the first id derived.
		byte[] buffer= SaveData.readStore("IMEI");
		if (buffer != null) { // prva provera da li je vec uradjen
			imei= new String(buffer);
			return imei;
		}

		try {
			imei= System.getProperty("IMEI");
		} catch (Exception ex) {
			imei= null;
		}
		if (imei == null || imei.equals("")) {
			if (imei == null) {
				try {
					imei= System.getProperty("com.sonyericsson.imei"); // !SonyErricson
				} catch (Exception ex) {
					imei= null;
				}
			}
			if (imei == null) {
				try {
					imei= System.getProperty("com.samsung.imei"); // !Samsung
				} catch (Exception ex) {
					imei= null;
				}
			}
			if (imei == null) {
				try {
					imei= System.getProperty("com.motorola.IMEI"); // !Motorola
				} catch (Exception ex) {
					imei= null;
				}
			}
			if (imei == null) {
				try {
					imei= System.getProperty("phone.imei");
				} catch (Exception ex) {
					imei= null;
				}
			}
			if (imei == null) {
				try {
					imei= System.getProperty("com.nokia.IMEI"); // !Nokia
				} catch (Exception ex) {
					imei= null;
				}
			}
			if (imei == null) {
				try {
					imei= System.getProperty("com.nokia.mid.imei"); // !Nokia
				} catch (Exception ex) {
					imei= null;
				}
			}
			if (imei == null) {
				try {
					imei= System.getProperty("com.siemens.imei"); // !Siemens
				} catch (Exception ex) {
					imei= null;
				}
			}
		}
		if (imei == null) {
			imei= "";
		}

		if (!imei.equals("")) {
			String temp= "";
			for (int i= 0; i < imei.length(); i++) {
				char c= imei.charAt(i);
				if (c >= '0' && c <= '9')
					temp+= c;
			}
			imei= temp;
		}

		if (imei == null) {
			imei= "";
		}

		if (!imei.equals("")) {
			String temp= "";
			for (int i= 0; i < imei.length(); i++) {
				char c= ("0").charAt(0);
				char d= ("9").charAt(0);
				char e= imei.charAt(i);
				if (imei.charAt(i) >= c && imei.charAt(i) <= d)
					temp+= e;
			}
			imei= temp;
		}

		// With no digits, the current time in milliseconds is used. The result is then cut to its
		// last 15 digits or left-padded with zeros; e.g. "35-1234" becomes "000000000351234".
		if (imei.equals("")) {
			imei= (System.currentTimeMillis() + "");
		}
		if (imei.length() > 15) {
			imei= imei.substring(imei.length() - 15, imei.length());
		}
		while (imei.length() < 15) {
			imei= "0" + imei;
		}
		if (imei == null) {
			imei= "";
		}
		if (imei.equals("")) {
			imei= "123412341234123";
		}

		SaveData.writeStore("IMEI", imei.getBytes());

		return imei;
	}

	/**
	 * Two 32-bit hashes run over the characters: an odd char code doubles h5 (triples h2) before a
	 * constant shifted by the char minus '0' is XORed in. Both are folded to 16 bits, with h2
	 * using h5's low half. h4 XORs h2's four nibbles (0..15), h3 folds h5 + h4 to a byte (0..255)
	 * and h1 folds h5 * h3 + h4 to a nibble. Values 11 to 14 return h5, h3, h4 or h1; any other
	 * returns 0.
	 */
	public static int parseImei(String imei, int value) {
		long h6= 0;
		{
			long h5= 0;
			for (int i= 0; i < imei.length(); i++) {
				char c= imei.charAt(i);
				if ((c & 1) != 0) {
					h5= (h5 * 2) & 0xFFFFFFFFL;
				}
				h5= (h5 ^ (0xED8BC3A0L << (c - '0'))) & 0xFFFFFFFFL;
			}
			h5= (h5 >> 16) ^ (h5 & 0xFFFF);

			{
				long h2= 0;
				for (int i= 0; i < imei.length(); i++) {
					char c= imei.charAt(i);
					if ((c & 1) != 0) {
						h2= (h2 * 3) & 0xFFFFFFFFL;
					}
					h2= (h2 ^ (0xED8BC3A5L << (c - '0'))) & 0xFFFFFFFFL;
				}
				h2= (h2 >> 16) ^ (h5 & 0xFFFF);

				{
					long h4= (h2 & 0xF) ^ ((h2 >> 4) & 0xF) ^ ((h2 >> 8) & 0xF) ^ (h2 >> 12);

					{
						long h3= ((h5 + h4) & 0xFFFF);
						h3= (h3 & 0xFF) ^ (h3 >> 8);

						{
							long h1= ((h5 * h3 + h4) & 0xFFFF);
							h1= (h1 & 0xF) ^ ((h1 >> 4) & 0xF) ^ ((h1 >> 8) & 0xF) ^ (h1 >> 12);

							switch (value) {
							case 11:
								h6= h5;
								break;
							case 12:
								h6= h3;
								break;
							case 13:
								h6= h4;
								break;
							case 14:
								h6= h1;
								break;
							default:
								System.out.println("ERROR: parseIMEI invalid value.");
								break;
							}
						}
					}
				}
			}
		}

		return (int) h6;
	}

	/**
	 * After upper-casing, up to six leading characters are read as hex into int1 and the rest into
	 * int2, skipping non-hex characters. Values 15 to 18 return int1 without its low byte, that
	 * byte, int2 without its low nibble, or that nibble; e.g. "12ab34c5" gives 4779, 52, 12 and 5.
	 */
	public static int parseKey(String key, int value) {
		key= key.toUpperCase();

		long int1= 0;
		long int2= 0;

		int limit= 6;
		if (limit > key.length()) {
			limit= key.length();
		}

		for (int i= 0; i < limit; i++) {
			char c= key.charAt(i);
			if (c >= '0' && c <= '9') {
				int1= ((int1 << 4) + c - '0');
			} else if (c >= 'A' && c <= 'F') {
				int1= ((int1 << 4) + c - 'A' + 0xA);
			}
		}
		for (int i= limit; i < key.length(); i++) {
			char c= key.charAt(i);
			if (c >= '0' && c <= '9') {
				int2= ((int2 << 4) + c - '0');
			} else if (c >= 'A' && c <= 'F') {
				int2= ((int2 << 4) + c - 'A' + 0xA);
			}
		}

		long h13;

		switch (value) {
		case 15:
			h13= int1 >> 8;
			break;
		case 16:
			h13= int1 & 0xFF;
			break;
		case 17:
			h13= int2 >> 4;
			break;
		case 18:
			h13= int2 & 0x0F;
			break;
		default:
			System.out.println("ERROR: parseKEY invalid value.");
			h13= 0;
			break;
		}

		return (int) h13;
	}

	/**
	 * Saves on the calling thread; startSaveThread runs the same save on a new thread.
	 */
	public static void persistSettingsNow() {
		saveSettings();
	}
}
