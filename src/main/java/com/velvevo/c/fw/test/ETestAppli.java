/*
 * Standalone entry point: main creates an instance and hGo hands the command-line arguments to the
 * inherited hInit.
 */
package com.velvevo.c.fw.test;

import com.velvevo.c.fw.main.EMainModelXml;

/**
 * Application "stand alone" de base.
 */
public class ETestAppli extends EMainModelXml {
	public void hGo(String[] pParams) {
		super.hInit(pParams);
	}

	public static void main(String[] pParams) {
		ETestAppli vGo = new ETestAppli();
		vGo.hGo(pParams);
	}
}
