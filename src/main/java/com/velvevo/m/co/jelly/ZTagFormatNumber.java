/*
 * A Jelly tag that writes a non-negative number as letters in bijective base 26. The format "a"
 * gives lowercase letters; anything else gives uppercase.
 */
package com.velvevo.m.co.jelly;

import com.velvevo.s.fw.log.HLogMgr;

import org.apache.commons.jelly.XMLOutput;

public class ZTagFormatNumber extends ZTag {
	protected String fValue = null;
	protected String fFormat = null;
	
	/**
	 * Ecrit un nombre sous forme :
	 * - De caractères alphabétique "a" "b" ... "z" "aa" ...
	 * - De caractères alphabétique "A" "B" ... "Z" "AA" ...
	 * 
	 */
	public ZTagFormatNumber(){
		super();
	}
	
	protected void xDoTag(XMLOutput pParentOutput) throws Exception {
		String vAlpa = null;
		if("a".equals(fFormat)){ vAlpa = "abcdefghijklmnopqrstuvwxyz";
		} else {vAlpa = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";}
		Integer vNombre = null;
		// A value that does not parse as an integer, null included, is reported as "nombre
		// invalide".
		try{ vNombre = new Integer(fValue);
		}catch(Exception e){
			throw HLogMgr.hNewException("nombre invalide");
		}
		int vN = vNombre.intValue();
		String vResult = "";
		do{
			// Each pass takes a remainder and then subtracts one after dividing. For 27: 27%26=1
			// gives "b", then 27/26-1=0 gives "a", so the result is "ab". 0 gives "a", 25 gives
			// "z" and 26 gives "aa".
			int vLettre = vN%vAlpa.length();
			vResult = vAlpa.charAt(vLettre) + vResult;
			vN=vN/vAlpa.length()-1;
		}while(vN>=0);
		pParentOutput.characters(vResult.toCharArray(),0, vResult.length());
	}

	public String getValue() {
		return fValue;
	}

	public void setValue(String pValue) {
		fValue = pValue;
	}

	public String getFormat() {
		return fFormat;
	}
	public void setFormat(String pFormat) {
		fFormat = pFormat;
	}
}
