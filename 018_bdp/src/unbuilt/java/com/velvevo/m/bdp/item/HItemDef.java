/*
 * Carries the identity of an item (space, external code, numeric id, subsystem id) plus its
 * status, title and signature, in public fields that callers set directly and that the final
 * IHItemDef getters return unchanged. A shared comparator sorts such definitions by space, then by
 * code.
 */
package com.velvevo.m.bdp.item;

import java.util.Comparator;

public class HItemDef implements IHItemDef {

	/** Espace */
	public String fSpace = null;

	/** Code externe de l'item */
	public String fCode = null;

	/**
	 * Id de l'item, -1 si non positionné.
	 */
	public int fId = -1; // id unique de l'item

	/** id du sous système */
	public int fIdSs = -1;

	public HItemDef() {
	}

	public HItemDef(String pSpace, String pCode) {
		fSpace = pSpace;
		fCode = pCode;
	}

	public String toString() {
		// Gives space$code(id): space "a.b", code "x" and an unset id print as a.b$x(-1).
		return new StringBuffer().append(fSpace).append(HQCode.SEPARATOR_SPACE_CODE).append(fCode).append('(').append(fId).append(')').toString();
	}

	/** status de l'item */
	public short fStatus = -99;

	/** titre de l'item */
	public String fTitle = null;

	/**
	 * Signature de l'item.
	 */
	public String fSignature = null;

	public static Comparator sComparSpaceCode = new HComparSpaceCode();


	public static class HComparSpaceCode  implements Comparator {
		public int compare(Object pO1, Object pO2) {
			int vRes = 0;
			// If either argument is not an HItemDef, the result is 0, so it ranks equal to
			// everything. fSpace and fCode must be non-null, or compareTo throws.
			if (pO1 instanceof HItemDef && pO2 instanceof HItemDef) {
				vRes = ((HItemDef)pO1).fSpace.compareTo(((HItemDef)pO2).fSpace);
				if (vRes == 0) vRes = ((HItemDef)pO1).fCode.compareTo(((HItemDef)pO2).fCode);
			}
			return vRes;
		}
	}

	@Override
    public final String hGetCode() {
		return fCode;
	}

	@Override
    public final int hGetId() {
		return fId;
	}

	@Override
    public final int hGetIdSs() {
		return fIdSs;
	}

	@Override
    public final String hGetSpace() {
		return fSpace;
	}

	@Override
    public final int hGetStatus() {
		return fStatus;
	}

	@Override
    public final String hGetTitle() {
		return fTitle;
	}

	@Override
    public final String hGetSignature() {
		return fSignature;
	}

}
