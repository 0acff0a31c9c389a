/*
 * Link attribute that points at another item by namespace and code, with an optional parameter
 * string and a chain of errors and warnings. Setters normalize their input and flag the owning
 * item as modified. The problem methods prepend to a singly linked list that starts at
 * fFirstProblem. Both serializations write the same XML attributes. The save form adds only the
 * params, while hWriteXml also writes the problems.
 */
package com.velvevo.m.bdp.item.base;

import com.velvevo.m.bdp.item.HQCode;
import com.velvevo.m.bdp.item.IHProblem;
import com.velvevo.s.fw.util.xml.IHXmlWriter;
import com.velvevo.s.fw.utils.HCollections;

import java.util.Iterator;

public class XAttrLink extends XAttr {
	// -------------------
	// Attributs
	// -------------------
	public static String sCodeNull = "?";

	/**
	 * Starts as the sCodeNull placeholder rather than null. The setters put that placeholder back
	 * for null or empty input, so it is what marks a link with no target.
	 */
	protected String fCodeItem = XAttrLink.sCodeNull;
	protected String fSpaceItem = "";
	protected String fParams = null;
	/**
	 * Head of the problem chain. The newest problem comes first, and each problem points to the
	 * next through its fNext field.
	 */
	protected HProblem fFirstProblem = null;

	// -------------------
	// Constructeurs
	// -------------------
	public XAttrLink(HItem pItem, String pSpace, String pName) {
		super(pItem, pSpace, pName);
	}

	// -------------------
	// Getters / Setters
	// -------------------
	public String hGetTypeAttr() {
		return "Link";
	}

	public String hGetSpaceItemRel() throws Exception {
		return fSpaceItem;
	}

	public final String hGetCodeItemRel() throws Exception {
		return this.fCodeItem;
	}

	public final String hGetParamsRel() throws Exception {
		return this.fParams;
	}

	
	public final Iterator hGetProblems() throws Exception {
		// With no problem recorded, this returns an empty iterator, not null.
		return (this.fFirstProblem != null) ? (this.fFirstProblem.wIterator()) : (HCollections.<IHProblem> hEmptyIterator());
	}

	public final void hSetCodeItemRel(String pCodeItemChild) throws Exception {
		fItem.xSetModified();
		// Null and empty codes both become the placeholder.
		if (pCodeItemChild == null || pCodeItemChild.length() == 0) {
			this.fCodeItem = XAttrLink.sCodeNull;
		} else {
			this.fCodeItem = pCodeItemChild;
		}
	}

	public final void hSetParamsRel(String pParams) throws Exception {
		fItem.xSetModified();
		// Params longer than 3999 characters are cut to their first 3999, and a content warning
		// with the original length is added to the item. For example, 5000 characters keep 3999
		// and the warning reports 5000.
		if (pParams != null && pParams.length() > 3999) {
			fItem.hAddContentWarning("system.saveitem.attrPtdLimitExceed", "L'item a bien été stocké, mais la limite pour un attribut a été dépassée. Certaines fonctions, comme la recherche, sont probablement altérées.",
					"Type d'attribut : " + hGetTypeAttr() + "\nEspace de nom : " + fSpace + "\nNom : " + fName + "\nNombre initial de caractères : " + pParams.length());
			this.fParams = pParams.substring(0, 3999);
		} else {
			this.fParams = pParams;
		}
	}

	public final void hSetSpaceItemRel(String pSpaceItemChild) throws Exception {
		fItem.xSetModified();
		// A null namespace is stored as the empty string.
		fSpaceItem = (pSpaceItemChild != null) ? (pSpaceItemChild) : ("");
	}

	// -------------------
	// Sauvegarde
	// -------------------
	public void xWriteItemForSave(IHXmlWriter pWriter) throws Exception {
		pWriter.hWriteStartTag("attrLink");
		pWriter.hWriteAttribut("ns", hGetSpace());
		pWriter.hWriteAttribut("nm", hGetName());
		pWriter.hWriteAttribut("spPtd", hGetSpaceItemRel());
		pWriter.hWriteAttribut("cdPtd", hGetCodeItemRel());

		// Without params the element is closed as empty, so no child is written. Problems are
		// never part of the saved form.
		if (this.fParams != null) {
			pWriter.hWriteEndOpenTag();
			pWriter.hWriteTag("params", this.fParams);
			pWriter.hWriteCloseTag("attrLink");
		} else {
			pWriter.hWriteEndEmptyTag();
		}
	}

	public void hWriteXml(IHXmlWriter pWriter) throws Exception {
		pWriter.hWriteStartTag("attrLink");
		pWriter.hWriteAttribut("ns", hGetSpace());
		pWriter.hWriteAttribut("nm", hGetName());
		pWriter.hWriteAttribut("spPtd", hGetSpaceItemRel());
		pWriter.hWriteAttribut("cdPtd", hGetCodeItemRel());

		// The element gets a body only when there are params or problems. The problem loop follows
		// fNext from the head, so the most recently added problem is written first inside pbs.
		if (this.fParams != null || this.fFirstProblem != null) {
			pWriter.hWriteEndOpenTag();

			if (this.fParams != null) {
				pWriter.hWriteTag("params", this.fParams);
			}

			if (this.fFirstProblem != null) {
				pWriter.hWriteOpenTag("pbs");

				HProblem vPb = this.fFirstProblem;
				while (vPb != null) {
					vPb.hWriteXml(pWriter);
					vPb = vPb.fNext;
				}

				pWriter.hWriteCloseTag("pbs");
			}

			pWriter.hWriteCloseTag("attrLink");
		} else {
			pWriter.hWriteEndEmptyTag();
		}
	}

	public IHProblem hAddError(String pCodeError, String pMsgError, String pContent) throws Exception {
		HProblem vResult = new HProblem("Error", pCodeError, pMsgError, pContent);
		// Prepending makes each add take constant time and puts the newest problem at the head.
		// Setters never clear this chain.
		vResult.fNext = this.fFirstProblem;
		this.fFirstProblem = vResult;
		return vResult;
	}

	public IHProblem hAddWarning(String pCodeWarning, String pMsgWarning, String pContent) throws Exception {
		HProblem vResult = new HProblem("Warning", pCodeWarning, pMsgWarning, pContent);
		vResult.fNext = this.fFirstProblem;
		this.fFirstProblem = vResult;
		return vResult;
	}

	public final void hSetUiiRel(String pUii) throws Exception {
		fItem.xSetModified();
		// A null or empty identifier resets the link to an empty namespace and the placeholder
		// code. Otherwise HQCode splits the identifier into namespace and code.
		if (pUii == null || pUii.length() == 0) {
			fSpaceItem = "";
			this.fCodeItem = sCodeNull;
		} else {
			fSpaceItem = HQCode.hGetSpaceFromUii(pUii);
			this.fCodeItem = HQCode.hGetCodeFromUii(pUii);
		}
	}
}
