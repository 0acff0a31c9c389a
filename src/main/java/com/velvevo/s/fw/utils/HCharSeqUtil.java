/*
 * Helpers for character sequences: an int-to-String conversion with cached results for values from
 * -200 to 200, a character-by-character equality test, and a converter that maps selected
 * non-ASCII characters to ASCII letters or digits and drops the rest.
 */
package com.velvevo.s.fw.utils;

public class HCharSeqUtil {

	/**
	 * Both arrays are indexed from 0 to 200. Negative values use their magnitude as the index, so
	 * slot 0 of the negative array is never used because 0 goes to the positive one.
	 */
	protected static final String[] sCacheIntStringPos = new String[200 + 1];
	protected static final String[] sCacheIntStringNeg = new String[200 + 1];

	/**
	 * Entries are filled on first use. Two threads racing on one slot can only store equal
	 * strings, so callers get the same text either way. Example: -5 reads sCacheIntStringNeg[5],
	 * while 201 or -201 skip the cache and allocate a new string.
	 */
	public final static String hGetIntToString(int pValue) {
		if (pValue >= 0) {
			if (pValue < 200 + 1) {
				String x = sCacheIntStringPos[pValue];
				if (x == null) {
					x = Integer.toString(pValue);
					sCacheIntStringPos[pValue] = x;
				}
				return x;
			}
		} else if (pValue > -(200 + 1)) {
			String x = sCacheIntStringNeg[-pValue];
			if (x == null) {
				x = Integer.toString(pValue);
				sCacheIntStringNeg[-pValue] = x;
			}
			return x;
		}
		return Integer.toString(pValue);
	}

	/**
	 * Lengths are compared first, so sequences of different length return false without scanning.
	 * A null argument throws NullPointerException.
	 */
	public static final boolean equals(CharSequence pCS1, CharSequence pCS2) {
		int length;
		if ((length = pCS1.length()) != pCS2.length()) return false;
		for (int i = 0; i < length; i++)
			if (pCS1.charAt(i) != pCS2.charAt(i)) return false;
		return true;
	}

	/**
	 * The first loop finds the first character above 127. If there is none, the input object
	 * itself is returned unchanged. Otherwise the ASCII prefix is copied, and the rest is rebuilt
	 * one character at a time.
	 */
	public static final CharSequence stringWithoutAccent(CharSequence pValue) {
		int index = 0;
		int length = pValue.length();
		for (; index < length; index++) {
			if (pValue.charAt(index) > 127) break;
		}
		if (index < length) {
			StringBuilder buffer = new StringBuilder(pValue.length());
			char car = 0;
			for (int i = 0; i < index; i++)
				buffer.append(pValue.charAt(i));
			// Example: for the input "caf" followed by 0xe9, the prefix "caf" is copied and 0xe9
			// becomes 'e', giving "cafe".
			for (int i = index; i < length; i++) {
				car = pValue.charAt(i);
				if (car <= 127) {
					buffer.append(car);
				} else {
					// Unmapped non-ASCII characters are dropped
					switch (car) {
					case 0xb2:
						buffer.append('2');
						break;
					case 0x20ac:
						buffer.append('e');
						break;
					case 0xc0:
					case 0xc1:
					case 0xc2:
					case 0xc3:
					case 0xc4:
					case 0xc5:
						buffer.append('A');
						break;
					case 0xc7:
						buffer.append('C');
						break;
					case 0xc8:
					case 0xc9:
					case 0xca:
					case 0xcb:
						buffer.append('E');
						break;
					case 0xcc:
					case 0xcd:
					case 0xce:
					case 0xcf:
						buffer.append('I');
						break;
					case 0xd1:
						buffer.append('N');
						break;
					case 0xd2:
					case 0xd3:
					case 0xd4:
					case 0xd5:
					case 0xd6:
						buffer.append('O');
						break;
					case 0xd9:
					case 0xda:
					case 0xdb:
					case 0xdc:
						buffer.append('U');
						break;
					case 0xe0:
					case 0xe1:
					case 0xe2:
					case 0xe3:
					case 0xe4:
					case 0xe5:
						buffer.append('a');
						break;
					case 0xe7:
						buffer.append('c');
						break;
					case 0xe8:
					case 0xe9:
					case 0xea:
					case 0xeb:
						buffer.append('e');
						break;
					case 0xec:
					case 0xed:
					case 0xee:
					case 0xef:
						buffer.append('i');
						break;
					case 0xf1:
						buffer.append('n');
						break;
					case 0xf2:
					case 0xf3:
					case 0xf4:
					case 0xf5:
					case 0xf6:
						buffer.append('o');
						break;
					case 0xf9:
					case 0xfa:
					case 0xfb:
					case 0xfc:
						buffer.append('u');
						break;
					}
				}
			}
			// An input that had non-ASCII characters but produced nothing, such as one made only
			// of 0xe6, returns "x" instead of an empty string. An empty input returns from the
			// else branch unchanged.
			if (buffer.length() == 0) buffer.append('x');
			return buffer.toString();
		} else
			return pValue;
	}

}
