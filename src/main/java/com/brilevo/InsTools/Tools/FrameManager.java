/*
 * Converts between hex text, bytes and integers for the device frames, strips frame headers,
 * checks a CRC-16 carried in bytes 2 and 3, and logs frames as hex. No state is kept beyond the
 * shared singleton. Methods reach one another through getInstance: the display methods and
 * ErrorManager use byteArrayToHexString, isCRCValid uses transformCRC, and InSDateToString uses
 * bytesToInteger2.
 */
package com.brilevo.InsTools.Tools;

import android.renderscript.Byte2;
import android.util.Log;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Vector;

public class FrameManager {

	private static FrameManager INSTANCE = new FrameManager();

	private FrameManager() {
	}

	public static FrameManager getInstance() {
		return INSTANCE;
	}

	/**
	 * Parses each character pair as base 16; an odd trailing character is ignored and a non-hex
	 * pair throws NumberFormatException. Values above 7F wrap, so "FF" becomes -1.
	 */
	public byte[] hex_to_byte_ws_2(String s) {
		int longueur = s.length();
		byte[] out = new byte[longueur / 2];
		for (int i = 0; i < (longueur / 2); i++) {

			String s_hache = s.substring(i * 2, (i * 2) + 2);
			int convertit = Integer.parseInt(s_hache.trim(), 16);
			out[i] = new Integer(convertit).byteValue();
		}
		return out;
	}

	public byte[] HexStr2byte(String s) {
		// All whitespace is removed first, so "01 AB" gives {0x01, 0xAB}.
		s = s.replaceAll("\\s+", "");
		int longueur = s.length();
		byte[] out = new byte[longueur / 2];
		for (int i = 0; i < (longueur / 2); i++) {
			String s_hache = s.substring(i * 2, (i * 2) + 2);
			int convertit = Integer.parseInt(s_hache.trim(), 16);
			out[i] = new Integer(convertit).byteValue();
		}
		return out;
	}

	public byte hexToByte(String s) {
		int conversion = Integer.parseInt(s.trim(), 16);
		byte to_return = new Integer(conversion).byteValue();
		return to_return;
	}

	public String int_to_hex_string(int hex) {
		String result = Integer.toHexString(hex).toUpperCase();
		// Pads one-digit values to two, so 10 gives "0A" and 255 gives "FF".
		if (hex < 16)
			result = "0" + Integer.toHexString(hex).toUpperCase();

		return result;
	}

	public String byteArrayToHexString(byte[] bytes) {
		String toReturn = "";
		for (byte b : bytes) {
			// The 0xFF mask yields the unsigned value, so each byte becomes two lowercase digits:
			// 0x05 is padded to "05" and -1 gives "ff". An empty array gives "".
			String to_add = Integer.toHexString(b & 0xFF);
			if (b < 16 && b >= 0) {
				to_add = "0" + Integer.toHexString(b & 0xFF);
			}
			toReturn += to_add;
		}
		return toReturn;
	}

	public String byteToHexString(byte value) {
		String toReturn = Integer.toHexString(value & 0xFF);
		if (value < 16 && value >= 0) {
			toReturn = "0" + Integer.toHexString(value & 0xFF);
		}
		return toReturn.toUpperCase();
	}

	public Integer byteToInteger(byte value) {
		Integer integer = value & 0xFF;
		return integer;
	}

	public Integer bytesToInteger(byte[] value) {

		// Little-endian read of the first two bytes: {0x34, 0x12} gives 0x1234 = 4660.
		Integer toReturn = ((value[1] & 0xFF) << 8) | (value[0] & 0xFF);

		return toReturn;
	}

	public Integer bytesToInteger2(byte[] value) {

		int toReturn = 0;
		for (int i = 0; i < value.length; i++) {
			// Big-endian accumulation: {0x01, 0x02} gives 258. Past four bytes, the earliest bytes
			// shift out of the int.
			toReturn = (toReturn << 8) + (value[i] & 0xFF);
		}

		return toReturn;
	}

	public short bytesToShort(byte[] value) {

		short toReturn = 0;
		for (int i = 0; i < value.length; i++) {
			// Truncating to 16 bits at each step keeps only the last two bytes, so {0xFF, 0xFF}
			// gives -1.
			toReturn = (short) ((toReturn << 8) + (value[i] & 0xFF));
		}

		return toReturn;
	}

	public Byte2 integerToByte2(int value) {
		// Keeps only the top two bytes: 0x12345678 gives Byte2(0x12, 0x34).
		byte[] toFill = { (byte) (value >> 24), (byte) (value >> 16) };
		Byte2 toReturn = new Byte2(toFill[0], toFill[1]);
		return toReturn;
	}

	public byte[] CompleteContent(byte[] content) {

		byte[] completeContent = new byte[content.length + 1];
		Integer missing = new Integer(content.length + 1);
		// The length prefix counts itself, so content c0 c1 c2 becomes {4, c0, c1, c2}; lengths
		// over 255 wrap in the byte.
		completeContent[0] = missing.byteValue();

		System.arraycopy(content, 0, completeContent, 1, content.length);

		return completeContent;
	}

	public byte[] cleanFrame(byte[] brutFrame) {
		byte[] lenghtAndPayload;
		try {
			// Drops the first 7 bytes and the last one. A frame under 8 bytes makes copyOfRange
			// throw IllegalArgumentException, which is logged, and null is returned; an 8-byte
			// frame gives an empty array.
			lenghtAndPayload = Arrays.copyOfRange(brutFrame, 7,
					brutFrame.length - 1);
		} catch (IllegalArgumentException e) {
			FrameManager.getInstance().displayFrame(brutFrame);
			ErrorManager.getInstance().DisplayError(e);
			return null;
		}
		return lenghtAndPayload;
	}

	public byte[] cutDynamicHeader(byte[] brutFrame) {
		byte[] cleanFrame;

		/* Clean */
		cleanFrame = Arrays.copyOfRange(brutFrame, 19, brutFrame.length);

		return cleanFrame;
	}
	
	public String cutFrameAndDisplay(String brutFrame) {
		String toReturn ;
		byte[] test = brutFrame.getBytes() ;
		
		// The length is measured in bytes of the platform encoding. When it reaches 52, the result
		// is the characters at 14..51 joined in order; a shorter frame is returned as it is.
		if(test.length < 52) {
			return brutFrame ;
		}
		
		String headerField = brutFrame.substring(14,20) ;
		String afirmwareNum = brutFrame.substring(20,24) ;
		String afirmwareVer= brutFrame.substring(24,32) ;
		String rfirmwareNum = brutFrame.substring(32,36) ;
		String rfirmwareVer = brutFrame.substring(36,44) ;
		String bootloaderVer = brutFrame.substring(44,52) ;
		toReturn = headerField+afirmwareNum+afirmwareVer+rfirmwareNum+rfirmwareVer+bootloaderVer ;
	
		return toReturn ;
	}
	

	public boolean isCRCValid(byte[] fullMessage) {

		if (fullMessage.length < 8)
			return false;
		byte[] lenghtAndPayload;
		try {
			// The CRC covers bytes 6 up to but excluding the last byte, so an 8-byte frame checks
			// byte 6 alone. The result must equal byte 2 (high) and byte 3 (low).
			lenghtAndPayload = Arrays.copyOfRange(fullMessage, 6,
					fullMessage.length - 1);
		} catch (IllegalArgumentException e) {
			ErrorManager.getInstance().DisplayError(e);
			return false;

		}
		byte[] checkCRC = transformCRC(lenghtAndPayload);

		if ((checkCRC[0] == fullMessage[2]) && (checkCRC[1] == fullMessage[3]))
			return true;
		return false;

	}

	/* CRC-16 with polynomial 0x1021, initial value 0, MSB first */
	public byte[] transformCRC(byte[] content) {
		int poly = 4129;
		long c15, bit;
		int byteCtr, bitCtr;
		int sum = 0;
		long crc = 0;
		for (byteCtr = 0; byteCtr < content.length; ++byteCtr) {
			// The char cast of a negative byte sets bits above 7, but only bits 7..0 are read,
			// highest first.
			sum = (char) content[byteCtr];
			for (bitCtr = 0; bitCtr < 8; ++bitCtr) {
				bit = ((sum >> (7 - bitCtr) & 1) == 1) ? 1 : 0;
				c15 = ((crc >> 15 & 1) == 1) ? 1 : 0;
				crc <<= 1;
				// When the bit leaving position 15 differs from the input bit, the polynomial is
				// XORed in.
				if ((c15 ^ bit) != 0)
					crc ^= poly;
			}
		}
		crc = crc & 0xffff;

		/* to byte */
		byte[] array = ByteBuffer.allocate(4).putInt((int) crc).array();
		/* take the right ones */
		byte[] byteCRC = Arrays.copyOfRange(array, 2, 4);

		return byteCRC;
	}

	/********************************************************************************/
	/***********************************
	 ********* Display Methods
	 **************************************/
	/********************************************************************************/

	public void displayFrame(byte[] toDisplayFrame) {
		String out = "";
		out += "FRAME = {";
		if (toDisplayFrame == null) {
			out += " IS NULL } ";
			System.out.println(out);
			return;
		}
		// Each byte is logged as two uppercase digits and a space, so {1, -1} gives "FRAME = {01
		// FF } "; a null frame goes to standard output instead.
		for (byte i : toDisplayFrame) {
			out += FrameManager
					.getInstance()
					.byteArrayToHexString(new byte[] { (byte) (i & 0xFF) })
					.toUpperCase() + " ";
		}
		out += "} ";
		Log.i("#### QRT DEBUG ####", out);
	}

	public void displayRxFrame(byte[] toDisplayFrame) {
		String out = "";
		out += "RX FRAME = {";
		if (toDisplayFrame == null) {
			out += " IS NULL } ";
			System.out.println(out);
			return;
		}
		for (byte i : toDisplayFrame) {
			out += FrameManager
					.getInstance()
					.byteArrayToHexString(new byte[] { (byte) (i & 0xFF) })
					.toUpperCase() + " ";
		}
		out += "} ";
		Log.i("#### QRT DEBUG ####", out);
	}

	public void displayTxFrame(byte[] toDisplayFrame) {
		String out = "";
		out += "TX FRAME = {";
		if (toDisplayFrame == null) {
			out += " IS NULL } ";
			System.out.println(out);
			return;
		}
		for (byte i : toDisplayFrame) {
			out += FrameManager
					.getInstance()
					.byteArrayToHexString(new byte[] { (byte) (i & 0xFF) })
					.toUpperCase() + " ";
		}
		out += "} ";
		Log.i("#### QRT DEBUG ####", out);
	}

	public String InSDateToString(byte[] InSTime) {

		int unix = FrameManager.getInstance().bytesToInteger2(InSTime);

		// The bytes are read as big-endian seconds, offset by 1262304000, then widened to long
		// before the multiply by 1000. The result is formatted in the default time zone.
		Date date = new Date((unix + 1262304000) * (long) 1000);

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		return sdf.format(date);
	}

	public byte[] stringFrameToByteArray(String frame) {

		byte[] byteArray = new byte[frame.length() / 2];

		return byteArray;
	}

	public byte[] convertVectorToArray(Vector<Byte> vector) {
		byte[] array = new byte[vector.size()];
		// A null element throws NullPointerException when it is unboxed.
		for (int i = 0; i < vector.size(); i++) {
			array[i] = vector.get(i);
		}

		return array;
	}

}
