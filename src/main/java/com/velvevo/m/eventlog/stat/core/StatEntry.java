/*
 * Holds one log entry while it is processed: its timestamp and an ordered list of code/value
 * fields. Field objects are kept between entries: reset only zeroes the count, and addField
 * refills existing slots before creating new ones, so one StatEntry can be reused for many
 * entries. Fields can be reached by index, by searching from a position, or by a code-filtered
 * enumeration.
 */
package com.velvevo.m.eventlog.stat.core;

/*
 * Cache les informations associées à une entrée du log : la date et les valeurs des champs.
 */
public class StatEntry {
	
	/**
	 * A code/value pair whose numeric value is parsed on demand and cached.
	 */
	public class Field {
		protected String fCode = null;
		protected String fValue = null;
		/**
		 * Double.MIN_VALUE marks the number as not yet parsed.
		 */
		protected double fDouble = Double.MIN_VALUE;
		
		public final void reset(){
			fCode = null;
			fValue = null;
			fDouble = Double.MIN_VALUE;
		}
		
		public final void set(String pCode, String pValue){
			fCode = pCode;
			fValue = pValue;
			fDouble = Double.MIN_VALUE;
		}
		
		public final String getCode(){
			return fCode;
		}
		
		public final String getValue(){
			return fValue;
		}
		
		/**
		 * Parses the value on first call; null or empty gives 0, and a non-numeric value throws
		 * NumberFormatException from Double.parseDouble.
		 */
		public final double getDouble() throws Exception{
			if(fDouble==Double.MIN_VALUE){
				if(fValue==null || fValue.length()==0){
					fDouble = 0;
				}else{
					fDouble = Double.parseDouble(fValue);
				}
			}
			return fDouble;
		}
	}

	protected String fTimeStampStr = null;
	protected long fTimeStamp = 0;
	/**
	 * Slots beyond fNbFields may still hold Field objects kept for reuse.
	 */
	protected Field[] fFields = new Field[12];
	protected int fNbFields = 0;
	/**
	 * Cursor and code of the enumeration started by enumFieldsByCode.
	 */
	protected int fEnumFieldPos = 0;
	protected String fEnumFieldCode = null;

	/**
	 * Nombre de champ dans l'entrée.
	 */
	public int getNbFields() {
		return fNbFields;
	}

	/**
	 * Nombre d'occurence du champ pCode dans l'entrée.
	 */
	public int getNbFields(String pCode) {
		int vRes = 0;
		for (int i = 0; i < fNbFields; i++) {
			if (fFields[i].fCode.equals(pCode)) {
				vRes++;
			}
		}
		return vRes;
	}

	/**
	 * Recherche à partir d'une position une occurence du champ.
	 */
	public int searchField(String pCdField, int pFromIdx) {
		// Returns the index of the first match at or after pFromIdx, or -1 if there is none or the
		// code is null; pass the returned index plus one to find the next.
		if (pCdField != null) {
			for (; pFromIdx < fNbFields; pFromIdx++) {
				if (fFields[pFromIdx].getCode().equals(pCdField)) {
					return pFromIdx;
				}
			}
		}
		return -1;
	}

	/**
	 * Valeur du champ à la position pIdx.
	 */
	public String getValue(int pIdx) {
		return fFields[pIdx].getValue();
	}

	public double getValueDouble(int pIdx) throws Exception {
		return fFields[pIdx].getDouble();
	}

	/**
	 * Le timeStamp unitaire de l'entrée.
	 */
	public long getTimeStamp() {
		return fTimeStamp;
	}

	/**
	 * Ajout d'un champ.
	 */
	public void addField(String pCode, String pValue) {
		// Example: with all 12 starting slots full, the 13th field grows the array to 44.
		if (fNbFields >= fFields.length) {
			Field[] vNew = new Field[fFields.length + 32];
			System.arraycopy(fFields, 0, vNew, 0, fFields.length);
			fFields = vNew;
		}
		Field vField = fFields[fNbFields];
		if (vField == null) {
			vField = new Field();
			fFields[fNbFields] = vField;
		}
		vField.set(pCode, pValue);
		fNbFields++;
	}

	public void reset() {
		fTimeStamp = 0;
		fTimeStampStr = null;
		fNbFields = 0;
	}
	
	/**
	 * Example: with fields a, b, a, enumerating a returns the field at 0, then the one at 2, then
	 * null.
	 */
	public void enumFieldsByCode(String pCode){
		fEnumFieldCode = pCode;
		fEnumFieldPos = 0;
	}

	public Field enumFieldsNext(){
		if(fEnumFieldCode!=null){
			while(fEnumFieldPos<fNbFields){
				if(fFields[fEnumFieldPos].getCode().equals(fEnumFieldCode)){
					return fFields[fEnumFieldPos++];
				}
				fEnumFieldPos++;
			}
		}
		return null;
	}

	/**
	 * The string is stored before parsing, so if Long.parseLong throws, getTimeStampStr already
	 * returns the new text while getTimeStamp keeps the old value.
	 */
	public void setTimeStamp(String pTs) {
		fTimeStampStr = pTs;
		fTimeStamp = Long.parseLong(fTimeStampStr);
	}

	public String getTimeStampStr() {
		return fTimeStampStr;
	}
}
