/*
 * A mutable window onto the range [start, end) of another CharSequence, stored as a start and a
 * length, with no characters copied. Reads go through to the underlying sequence, so changes to it
 * show through the segment. The setters move the window in place, so one instance can be reused
 * across many ranges. equals compares characters with any CharSequence, and hashCode uses the same
 * 31-multiplier formula as String, so a segment and an equal String hash alike.
 */
package com.velvevo.s.fw.utils;

public class CharSeqSegment implements CharSequence {

	protected CharSequence fSubCharSeq = null;
	protected int fStart = 0;
	protected int fLength = 0;

	public CharSeqSegment() {
	}

	public CharSeqSegment(CharSequence pSubCharArray, int pStart, int pEnd) {
		fSubCharSeq = pSubCharArray;
		fStart = pStart;
		fLength = pEnd - pStart;
	}

	/**
	 * The index is relative to the segment start: for start 4, charAt(0) reads underlying index 4.
	 */
	public char charAt(int pIndex) {
		return fSubCharSeq.charAt(fStart + pIndex);
	}

	public int length() {
		return fLength;
	}

	/**
	 * The new bounds are relative to this segment and are shifted by fStart onto the same
	 * underlying sequence.
	 */
	public CharSequence subSequence(int pStart, int pEnd) {
		return new CharSeqSegment(fSubCharSeq, fStart + pStart, fStart + pEnd);
	}

	public boolean equals(Object pObj) {
		if (this == pObj) return true;
		if (pObj instanceof CharSequence) {
			CharSequence seq = (CharSequence) pObj;
			if (fLength == seq.length()) {
				for (int i = 0; i < fLength; i++) {
					if (charAt(i) != seq.charAt(i)) return false;
				}
				return true;
			}
		}
		return false;
	}

	public int hashCode() {
		int h = 0;
		for (int i = fStart, e = fStart + fLength; i < e; i++)
			h = 31 * h + fSubCharSeq.charAt(i);
		return h;
	}

	public String toString() {
		return fSubCharSeq.subSequence(fStart, fStart + fLength).toString();
	}

	public CharSequence getSubCharSequence() {
		return fSubCharSeq;
	}

	public int getStart() {
		return fStart;
	}

	public int getEnd() {
		return fStart + fLength;
	}

	public void setStart(int pStart) {
		fStart = pStart;
	}

	/**
	 * The length is computed from the current start, so call setStart before setEnd when both
	 * change, or use setBounds.
	 */
	public void setEnd(int pEnd) {
		fLength = pEnd - fStart;
	}

	public void setLength(int pLength) {
		fLength = pLength;
	}

	public void setBounds(int pStart, int pEnd) {
		fStart = pStart;
		fLength = pEnd - fStart;
	}

	public void setSegment(int pStart, int pLength) {
		fStart = pStart;
		fLength = pLength;
	}

	public void reset(CharSequence pSubCharArray, int pStart, int pEnd) {
		fSubCharSeq = pSubCharArray;
		fStart = pStart;
		fLength = pEnd - pStart;
	}

}
