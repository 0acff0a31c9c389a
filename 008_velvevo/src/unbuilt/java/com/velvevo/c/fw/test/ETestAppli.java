/*
 * Command-line entry point: main builds an ETestAppli and passes its arguments to hInit through
 * hGo.
 */
package com.velvevo.c.fw.test;

import com.velvevo.c.fw.main.EMainModelXml;

public class ETestAppli extends EMainModelXml {

  

	public void hGo(String[] args) {
    hInit(args);
  }
		
  public static void main(String[] args) {
  	new ETestAppli().hGo(args);
	}
}
