/*
 * A mutable double holder that callers can share and change in place, for example as a counter.
 * The increment and decrement methods return the new value, and the public field can also be read
 * or written directly.
 */
package com.velvevo.s.fw.utils;

public class HDouble {
	public double fDouble = 0;

	public HDouble() {
		fDouble = 0;
	}

	public HDouble(double pN) {
		fDouble = pN;
	}

	/**
	 * Unboxes at once, so a null Double throws NullPointerException here, as a null Number does in
	 * hSet(Number).
	 */
	public HDouble(Double pN) {
		fDouble = pN.doubleValue();
	}

	public final double hDecreaseOne() {
		return fDouble -= 1;
	}

	public final double hGet() {
		return fDouble;
	}

	public final Double hGetDouble() {
		return new Double(fDouble);
	}

	public final double hIncreaseOne() {
		return fDouble += 1;
	}

	public final void hSet(double pNb) {
		fDouble = pNb;
	}

	public final void hSet(int pNb) {
		fDouble = pNb;
	}

	public final void hSet(Number pVal) {
		fDouble = pVal.doubleValue();
	}

	public final void hSetZero() {
		fDouble = 0;
	}

	public String toString() {
		return Double.toString(this.fDouble);
	}
}
