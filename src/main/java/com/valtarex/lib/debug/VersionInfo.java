/*
 * Loads key/value lines from one entry inside a jar file into a table and answers each getter by
 * looking up a fixed key in that table, logging every call. The constructor fills the table once,
 * and lookup serves every getter from it. Every key, entry name, log tag and fallback comes from
 * the strings array, built at class load. main builds an instance, starts logging, logs each field
 * and then stops logging.
 */
package com.valtarex.lib.debug;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class VersionInfo
{
	/**
	 * Written only by the constructor and read only by lookup; if reading fails it keeps whatever
	 * lines were stored before the failure.
	 */
	private Hashtable<String, String> properties;

	/**
	 * Each entry is its literal passed through toXorChars and then fromXorChars; getters and log
	 * calls reach them by fixed index, e.g. strings[8] is the first argument of every log call.
	 */
	private static final String[] strings = {
			fromXorChars(toXorChars("")),
			fromXorChars(toXorChars("")),
			fromXorChars(toXorChars("")),
			fromXorChars(toXorChars("")),
			fromXorChars(toXorChars("")),
			fromXorChars(toXorChars("")),
			fromXorChars(toXorChars("")),
			fromXorChars(toXorChars("")),
			fromXorChars(toXorChars("")),
			fromXorChars(toXorChars("")),
			fromXorChars(toXorChars("")),
			fromXorChars(toXorChars("")),
			fromXorChars(toXorChars("")),
			fromXorChars(toXorChars("")),
			fromXorChars(toXorChars("")),
			fromXorChars(toXorChars("")),
			fromXorChars(toXorChars("")),
			fromXorChars(toXorChars("")),
			fromXorChars(toXorChars("")),
			fromXorChars(toXorChars("")),
			fromXorChars(toXorChars("")),
			fromXorChars(toXorChars("")),
			fromXorChars(toXorChars("")),
			fromXorChars(toXorChars("")),
			fromXorChars(toXorChars("")) };

	public VersionInfo(String sJarFileName)
	{
		// When flag is 0 the loop reads until readLine returns null; any other value makes the
		// body run once.
		int flag = Assert.mode;

		InputStream is;
		BufferedReader reader;
		String sLine;
		int iEquals;
		String sKey;
		String sValue;
		properties = new Hashtable();

		try {
			JarFile jf = new JarFile(sJarFileName);

			JarEntry ze = jf.getJarEntry(strings[22]);

			is = jf.getInputStream(ze);

			reader = new BufferedReader(new InputStreamReader(is));

			do {
				sLine = reader.readLine();

				if (sLine == null && flag == 0) {
					return;
				}

				iEquals = sLine.indexOf("");

				// With flag 0, a line without the separator is skipped rather than stored.
				if (iEquals != -1 || flag != 0) {
					sKey = sLine.substring(0, iEquals).trim();

					sValue = sLine.substring(iEquals + 1).trim();

					properties.put(sKey, sValue);
				}
			}

			while (flag == 0);
		} catch (Exception e) {
			// Any failure while opening the jar, finding the entry or reading is caught here and
			// only logged, so the constructor never throws.
			Trace.logError(strings[8], e.getMessage());
		}
	}

	private String lookup(String sKey)
	{
		Trace.logInfo(strings[8], strings[10]);

		String sValue = properties.get(sKey);

		// A missing key yields the fallback strings[11] rather than null.
		if (sValue == null) {
			Trace.logError(strings[8], strings[9] + sKey);

			sValue = strings[11];
		}

		return sValue;
	}

	public String getCompanyName()
	{
		Trace.logInfo(strings[8], strings[15]);

		return lookup(strings[14]);
	}

	public String getArchiveName()
	{
		Trace.logInfo(strings[8], strings[20]);

		return lookup(strings[21]);
	}

	public String getPackage()
	{
		Trace.logInfo(strings[8], strings[12]);

		return lookup(strings[13]);
	}

	public String getFilename()
	{
		Trace.logInfo(strings[8], strings[24]);

		return lookup(strings[23]);
	}

	public String getVersion()
	{
		Trace.logInfo(strings[8], strings[18]);

		return lookup(strings[19]);
	}

	public String getDateBuilt()
	{
		Trace.logInfo(strings[8], strings[16]);

		return lookup(strings[17]);
	}

	/**
	 * 
	 * Logs the version information of this class's archive.
	 * 
	 */
	public static void main(String[] args)
	{
		VersionInfo verInfo = new VersionInfo(strings[1]);

		Trace.startLogging(null);

		Trace.logInfo(strings[8], strings[0] + verInfo.getCompanyName());

		Trace.logInfo(strings[8], strings[4] + verInfo.getArchiveName());

		Trace.logInfo(strings[8], strings[6] + verInfo.getPackage());

		Trace.logInfo(strings[8], strings[3] + verInfo.getFilename());

		Trace.logInfo(strings[8], strings[2] + verInfo.getVersion());

		// Uses lookup directly with strings[7] as the key, since no getter covers that key.
		Trace.logInfo(strings[8], strings[2]
				+ verInfo.lookup(strings[7]));

		Trace.logInfo(strings[8], strings[5] + verInfo.getDateBuilt());

		Trace.stopLogging();
	}

	// Decodes the obfuscated string constants.
	private static char[] toXorChars(String s)
	{
		char[] chars = s.toCharArray();
		int mask;

		// Only a one-char array is changed here; fromXorChars then applies mask 45 at index 0, so
		// char c ends as c^9^45 = c^36.
		if (chars.length == 1) {
			mask = (char) 9;
			chars[0] = (char) (chars[0] ^ mask);
		}

		return chars;
	}

	private static String fromXorChars(char[] chars)
	{
		int mask;
		char[] thisChars = chars;

		// The mask cycles with i % 5, e.g. i = 7 gives 7 % 5 = 2 and mask 43; the array is changed
		// in place.
		for (int i = 0, length = thisChars.length; i < length; i++) {
			switch (i % 5) {
			case 0:
				mask = (char) 45;
				break;
			case 1:
				mask = 19;
				break;
			case 2:
				mask = 43;
				break;
			case 3:
				mask = 66;
				break;
			default:
				mask = 9;
			}
			thisChars[i] = (char) (thisChars[i] ^ mask);
		}

		// intern makes equal results share one instance.
		return new String(thisChars).intern();
	}

}
