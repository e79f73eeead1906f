package com.valtarex.lib.util;

import com.valtarex.lib.debug.Trace;

import java.io.IOException;
import java.io.InputStream;
import java.io.StreamCorruptedException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The FlashFileHeader can be used to read the header information of a binary
 * flash file image.
 */
public class FlashFileHeader {

    private final int versionOffset = 120;
    private final int versionLength = 32;
    private final int dateOffset = 6;
    private final int dateLength = 10;
    private final int timeOffset = 16;
    private final int timeLength = 10;
    private final int flashTypeOffset = 56;
    private final int flashTypeLength = 1;
    private final int payloadOffsetPos = 152;
    private final int payloadOffsetLen = 4;
    private final int payloadSizePos = 156;
    private final int payloadSizeLen = 4;
    private final int maxBlockSize = 160;
    private final int countryOffset = 59;
    private final int countryLength = 2;
    private final int languageOffset = 61;
    private final int languageLength = 3;
    @SuppressWarnings("unused")
    private final int reservedOne = 1;
    @SuppressWarnings("unused")
    private final int reservedTwo = 2;
    @SuppressWarnings("unused")
    private final int reservedThree = 3;
    @SuppressWarnings("unused")
    private final int reservedFour = 4;
    @SuppressWarnings("unused")
    private final int unusedZero = 0;
    @SuppressWarnings("unused")
    private final String typeTwoMarker = "";
    @SuppressWarnings("unused")
    private final String typeTwoMarkerAlt = "";
    @SuppressWarnings("unused")
    private final String typeTwoMarkerOld = "";
    @SuppressWarnings("unused")
    private final String typeOneMarker = "";
    @SuppressWarnings("unused")
    private final String typeOneMarkerAlt = "";
    @SuppressWarnings("unused")
    private final String typeOneMarkerOld = "";
    @SuppressWarnings("unused")
    private final int typeOneValue = 1;
    @SuppressWarnings("unused")
    private final int typeTwoValue = 2;

    // private variables
    private String version = null;
    private String country = null;
    private String language = null;
    private Date createDateTime;
    private int productFamilyCode = -1;
    private int productOEMCode = -1;
    private int unusedMarker = -1;
    private byte[] buffer = null;
    private boolean digitalSignatureOK = true; // set default to ok
    private String digitalSignatureMsg = ""; // message of the signature check

    // type of the flash file
    private int flashFileType;
    private int payloadStart;
    private int dataSize;

    // base strings
    private static final String strings[] = { unscramble(toScrambledChars("")), // 0
	    unscramble(toScrambledChars("")), // 1
	    unscramble(toScrambledChars("")), // 2
	    unscramble(toScrambledChars("")), // 3
	    unscramble(toScrambledChars("")), // 4
	    unscramble(toScrambledChars("")), // 5
	    unscramble(toScrambledChars("")), // 6
	    unscramble(toScrambledChars("")), // 7
	    unscramble(toScrambledChars("")), // 8
	    unscramble(toScrambledChars("")), // 9
	    unscramble(toScrambledChars("")), // 10
	    unscramble(toScrambledChars("")), // 11
	    unscramble(toScrambledChars("")), // 12
	    unscramble(toScrambledChars("")), // 13
	    unscramble(toScrambledChars("")), // 14
	    unscramble(toScrambledChars("")), // 15
	    unscramble(toScrambledChars("")), // 16
	    unscramble(toScrambledChars("")), // 17
	    unscramble(toScrambledChars("")), // 18
	    unscramble(toScrambledChars("")), // 19
	    unscramble(toScrambledChars("")), // 20
	    unscramble(toScrambledChars("")), // 21
	    unscramble(toScrambledChars("")), // 22
	    unscramble(toScrambledChars("")), // 23
	    unscramble(toScrambledChars("")), // 24
	    unscramble(toScrambledChars("")), // 25
	    unscramble(toScrambledChars("")), // 26
	    unscramble(toScrambledChars("")), // 27
	    unscramble(toScrambledChars("")), // 28
	    unscramble(toScrambledChars("")), // 29
	    unscramble(toScrambledChars("")), // 30
    };

    // header markers
    private static final String[] primaryHeaderMarkers = new String[] {
	unscramble(toScrambledChars("")), // 0
    };

    // header markers
    private static final String[] secondaryHeaderMarkers = new String[] {
	unscramble(toScrambledChars("")), // 0
    };

    private static char[] toScrambledChars(String unscrambled) {
	char[] result = unscrambled.toCharArray();

	if (result.length == 1) {
	    result[0] ^= 'S';
	}

	return result;
    }

    private static String unscramble(char[] array) {
	int i1 = array.length;
	char[] output = array;
	for (int j1 = 0; i1 > j1; j1++) {
	    int k1;
	    switch (j1 % 5) {
		default:
		    k1 = 83;
		    break;
		case 0:
		    k1 = 113;
		    break;

		case 1:
		    k1 = 66;
		    break;

		case 2:
		    k1 = 6;
		    break;

		case 3:
		    k1 = 38;
		    break;
	    }
	    output[j1] ^= k1;
	}

	return (new String(output)).intern();
    }

    /**
     * This constructor initializes the internal byte array with the header
     * information of a flash file.
     *
     * @param flashFile
     *            input stream of flash file
     * @throws IOException
     *             on I/O error.
     */
    public FlashFileHeader(InputStream flashFile) throws IOException {
	boolean test = ThreadContinuous.alternateFlow;

	Trace.logInfo(strings[19], strings[9]);
	// read in up to 1024 bytes of the file
	int totalBytes = flashFile.available();
	Trace.logInfo(strings[19], strings[25] + totalBytes);
	buffer = new byte[1024];
	int bytesRead = flashFile.read(buffer);
	// read version
	version = readTrimmedString(readBytes(versionOffset, versionLength, buffer));
	Trace.logInfo(strings[19], strings[13] + version);
	// read country
	country = readTrimmedString(readBytes(countryOffset, countryLength, buffer));
	Trace.logInfo(strings[19], strings[23] + country);
	// read language
	language = readTrimmedString(readBytes(languageOffset, languageLength, buffer));
	Trace.logInfo(strings[19], strings[29] + language);
	// read date-time
	String dateStr = readString(buffer, dateOffset, dateLength);
	String timeStr = readString(buffer, timeOffset, timeLength);
	String dateTimeStr = dateStr.trim() + " " + timeStr.trim();
	SimpleDateFormat formatter = new SimpleDateFormat(strings[21]);
	createDateTime = formatter.parse(dateTimeStr, new ParsePosition(0));
	Trace.logInfo(strings[19], strings[27]);
	// read payload offset
	payloadStart = readInt(readBytes(payloadOffsetPos, payloadOffsetLen, buffer));
	Trace.logInfo(strings[19], strings[5] + payloadStart);
	// read payload size
	dataSize = readInt(readBytes(payloadSizePos, payloadSizeLen, buffer));
	Trace.logInfo(strings[19], strings[7] + dataSize);
	if (payloadStart < 0 || dataSize < 0 || (long) payloadStart + dataSize > totalBytes) {
	    throw new StreamCorruptedException();
	}
	// read payload
	byte[] payload = new byte[dataSize];

	// let's read on only if we have enough bytes left
	if (payloadStart + dataSize <= totalBytes) {
	    try {
		// a payload that starts within the bytes read above is partly in the buffer already
		int inBuffer = Math.max(0, Math.min(bytesRead - payloadStart, dataSize));
		System.arraycopy(buffer, payloadStart, payload, 0, inBuffer);
		flashFile.skip(Math.max(0, payloadStart - bytesRead));
		int bytesRead2 = inBuffer + flashFile.read(payload, inBuffer, dataSize - inBuffer);
		Trace.logInfo(strings[19], strings[26] + bytesRead2);
	    } catch (Exception ex) {
		Trace.logInfo(strings[19], strings[14]);
	    }
	}

	payloadStart = 0;
	byte[] header = buffer;
	buffer = payload;

	totalBytes = 0;
	int pos;
	int bytes;
	while (totalBytes + 4 < dataSize) {
	    Trace.logInfo(strings[19], strings[10] + totalBytes);
	    pos = ((payload[totalBytes] & 0xff) << 8) + ((payload[totalBytes + 1]) & 0xff);
	    Trace.logInfo(strings[19], strings[18] + pos);
	    if (pos == 1 || pos == 2) {
		bytes = 2;
	    } else {
		bytes = (((payload[totalBytes + 2]) & 0xff) << 8) + ((payload[totalBytes + 3]) & 0xff);
	    }
	    Trace.logInfo(strings[19], strings[28] + bytes);
	    if ((pos == 1 || pos == 2) && totalBytes + 5 >= dataSize) {
		throw new StreamCorruptedException();
	    }
	    // check what type of field is it
	    int value;
	    if (pos == 1) {
		value = ((payload[totalBytes + 4]) & 0xff) << 8;
		value += ((payload[totalBytes + 5]) & 0xff);
		productOEMCode = value;
		Trace.logInfo(strings[19], strings[16] + value);
		if (test) {
		    Trace.loggingEnabled = !Trace.loggingEnabled;
		}
	    }
	    if (pos == 2) {
		value = ((payload[totalBytes + 4]) & 0xff) << 8;
		value += ((payload[totalBytes + 5]) & 0xff);
		productFamilyCode = value;
		Trace.logInfo(strings[19], strings[6] + value);
		Trace.logInfo(strings[19], strings[8]);
	    }
	    totalBytes = totalBytes + bytes + 4;
	    Trace.logInfo(strings[19], strings[15] + totalBytes + strings[24] + totalBytes);
	    if (test) {
		break;
	    }
	}

	if (productOEMCode == -1 || productFamilyCode == -1) {
	    Trace.logInfo(strings[19], strings[11] + productOEMCode + strings[12] + productFamilyCode);
	    throw new StreamCorruptedException();
	}

	// read flash type
	String flashStr = readTrimmedString(readBytes(flashTypeOffset, flashTypeLength, header));
	System.out.println(strings[22] + flashStr);

	flashType: {
	    if (flashStr.equalsIgnoreCase("") || flashStr.equalsIgnoreCase("") || flashStr.equalsIgnoreCase("")) {
		flashFileType = 2;
		if (!test) {
		    break flashType;
		}
	    }
	    if (flashStr.equalsIgnoreCase("") || flashStr.equalsIgnoreCase("") || flashStr.equalsIgnoreCase("")) {
		flashFileType = 1;
		if (!test) {
		    break flashType;
		}
	    }
	    Trace.logInfo(strings[19], strings[17]);
	    throw new StreamCorruptedException();
	}
	Trace.logInfo(strings[19], strings[20] + flashFileType);
    }

    /**
     * Returns the version string of the flash file.
     *
     * @throws IOException
     *             on I/O error.
     * @return version string of the flash file.
     */
    public String getVersion() throws IOException {
	return version;
    }

    /**
     * Returns the country string of the flash file.
     *
     * @throws IOException
     *             on I/O error.
     * @return country string of the flash file.
     */
    public String getCountry() throws IOException {
	return country;
    }

    /**
     * Returns the language string of the flash file.
     *
     * @throws IOException
     *             on I/O error.
     * @return language string of the flash file.
     */
    public String getLanguage() throws IOException {
	return language;
    }

    /**
     * Returns the date and time when the flash file was created.
     *
     * @throws IOException
     *             on I/O error.
     * @return date and time when flash file was created.
     */
    public Date getCreateDateTime() throws IOException {
	return createDateTime;
    }

    /**
     * Returns the product family code of the flash file.
     *
     * @throws IOException
     *             on I/O error.
     * @return product family code of the flash file.
     */
    public int getProductFamilyCode() throws IOException {
	return productFamilyCode;
    }

    /**
     * Returns the product OEM code of the flash file.
     *
     * @throws IOException
     *             on I/O error.
     * @return product OEM code of the flash file.
     */
    public int getProductOEMCode() throws IOException {
	return productOEMCode;
    }

    /**
     * Returns the type of the flash file.
     *
     * @throws IOException
     *             on I/O error.
     * @return type of the flash file.
     */
    public int getFlashFileType() throws IOException {
	return flashFileType;
    }

    /**
     * Returns the result of the digital signature check.
     *
     * @throws IOException
     *             on I/O error.
     * @return result of the digital signature check.
     */
    public boolean isDigitalSignatureOK() throws IOException {
	return digitalSignatureOK;
    }

    /**
     * Returns the digital signature error message.
     *
     * @throws IOException
     *             on I/O error.
     * @return the digital signature error message.
     */
    public String getDigitalSignatureMsg() throws IOException {
	return digitalSignatureMsg;
    }

    /**
     * Reads a zero-terminated string from the given byte array.
     *
     * @param array
     *            byte array to read from
     * @param startPos
     *            start position to start the reading from
     * @param maxLen
     *            maximum length to read
     * @throws IOException
     *             error while reading from byte array
     * @return the string read from the byte array
     */
    private String readString(byte[] array, int startPos, int maxLen) throws IOException {
	boolean tmpTest = ThreadContinuous.alternateFlow;

	int readBytes = 0;
	while (readBytes < maxLen && array[startPos + readBytes] != 0) {
	    ++readBytes;
	    if (tmpTest) {
		break;
	    }
        }
	Trace.logInfo(strings[19], strings[30] + new String(array, startPos, readBytes));
	return new String(array, startPos, readBytes, strings[4]);
    }

    private byte[] readBytes(int startPos, int len, byte[] array) throws IOException {
	Trace.logInfo(strings[2], strings[3] + len + strings[1] + startPos);
	if (len > maxBlockSize) {
	    Trace.logInfo(strings[2], strings[0]);
	    throw new StreamCorruptedException();
	}
	byte[] result = new byte[len];
	System.arraycopy(array, startPos, result, 0, len);
	return result;
    }

    private String readTrimmedString(byte[] buffer) throws IOException {
	return new String(buffer, strings[4]).trim();
    }

    private int readInt(byte[] buffer) throws IOException {
	int value = ((buffer[0] & 0xff) << 24) + ((buffer[1] & 0xff) << 16) + ((buffer[2] & 0xff) << 8)
		+ (buffer[3] & 0xff);
	return value;
    }
}
