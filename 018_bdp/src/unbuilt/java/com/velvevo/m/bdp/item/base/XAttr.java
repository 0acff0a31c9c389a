/*
 * Base of the typed attributes of an item. It holds the namespace, the name and the owning item.
 * For every value, link and problem accessor it supplies a default that throws. Each subclass
 * overrides only the accessors that fit its kind of value and writes its own save element. Calling
 * an accessor that a subclass does not override fails with a message that quotes that subclass's
 * hGetTypeAttr() label.
 */
package com.velvevo.m.bdp.item.base;

import com.velvevo.m.bdp.item.IHAttr;
import com.velvevo.m.bdp.item.IHProblem;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.util.xml.IHXmlWriter;

import java.util.Date;
import java.util.Iterator;

public abstract class XAttr implements IHAttr {
	// -------------------
	// Attributs
	// -------------------
	protected HItem fItem = null;
	/**
	 * Name and namespace are never null once the constructor has run, so serializers can write
	 * them as XML attributes without checking.
	 */
	protected String fName = "";
	protected String fSpace = "";

	// -------------------
	// Constructeurs
	// -------------------
	/**
	 * Constructeur commun à tous les attributs. Doit être appelé explicitement par les classes dérivées.
	 */
	public XAttr(HItem pItem, String pSpace, String pName) {
		// A null argument is stored as the empty string: for example, (item, null, "title") gives
		// fSpace "" and fName "title".
		fName = (pName != null) ? (pName) : ("");
		fSpace = (pSpace != null) ? (pSpace) : ("");
		// The item is stored as given, without a null check. Subclass setters call xSetModified on
		// it, so an attribute whose value will be set needs a non-null item.
		fItem = pItem;
	}

	// -------------------
	// Getters / Setters
	// -------------------

	public String hGetName() {
		return this.fName;
	}

	public String hGetSpace() {
		return this.fSpace;
	}

	/**
	 * Each unsupported default below throws the exception built by HLogMgr.hNewException, and its
	 * message names hGetTypeAttr(). For example, asking a number attribute for its linked code
	 * fails with a message naming 'Number'.
	 */
	public String hGetCodeItemRel() throws Exception {
		throw HLogMgr.hNewException("Cette méthode n'est pas supportée pour un attribut de type '" + hGetTypeAttr() + "'.");
	}

	public String hGetSpaceItemRel() throws Exception {
		throw HLogMgr.hNewException("Cette méthode n'est pas supportée pour un attribut de type '" + hGetTypeAttr() + "'.");
	}

	public String hGetVersionItemRef() throws Exception {
		throw HLogMgr.hNewException("Cette méthode n'est pas supportée pour un attribut de type '" + hGetTypeAttr() + "'.");
	}

	public String hGetParamsRel() throws Exception {
		throw HLogMgr.hNewException("Cette méthode n'est pas supportée pour un attribut de type '" + hGetTypeAttr() + "'.");
	}

	public String hGetStringValue() throws Exception {
		throw HLogMgr.hNewException("Cette méthode n'est pas supportée pour un attribut de type '" + hGetTypeAttr() + "'.");
	}

	public Date hGetDateValue() throws Exception {
		throw HLogMgr.hNewException("Cette méthode n'est pas supportée pour un attribut de type '" + hGetTypeAttr() + "'.");
	}

	public double hGetDoubleValue() throws Exception {
		throw HLogMgr.hNewException("Cette méthode n'est pas supportée pour un attribut de type '" + hGetTypeAttr() + "'.");
	}

	public void hSetCodeItemRel(String pCodeItemChild) throws Exception {
		throw HLogMgr.hNewException("Cette méthode n'est pas supportée pour un attribut de type '" + hGetTypeAttr() + "'.");
	}

	public void hSetDateValue(Date pDate) throws Exception {
		throw HLogMgr.hNewException("Cette méthode n'est pas supportée pour un attribut de type '" + hGetTypeAttr() + "'.");
	}

	public void hSetDoubleValue(double pDouble) throws Exception {
		throw HLogMgr.hNewException("Cette méthode n'est pas supportée pour un attribut de type '" + hGetTypeAttr() + "'.");
	}

	public void hSetParamsRel(String pParams) throws Exception {
		throw HLogMgr.hNewException("Cette méthode n'est pas supportée pour un attribut de type '" + hGetTypeAttr() + "'.");
	}

	public void hSetSpaceItemRel(String pSpaceItemChild) throws Exception {
		throw HLogMgr.hNewException("Cette méthode n'est pas supportée pour un attribut de type '" + hGetTypeAttr() + "'.");
	}

	public void hSetStringValue(String pString) throws Exception {
		throw HLogMgr.hNewException("Cette méthode n'est pas supportée pour un attribut de type '" + hGetTypeAttr() + "'.");
	}

	/**
	 * Together with hAddError and hAddWarning, this keeps problems only where a subclass overrides
	 * it; among the subclasses here, only the link attribute does.
	 */
	public Iterator hGetProblems() throws Exception {
		throw HLogMgr.hNewException("Cette méthode n'est pas supportée pour un attribut de type '" + hGetTypeAttr() + "'.");
	}

	/**
	 * Writes the element stored when the item is saved. Each subclass picks its element name and
	 * body, and most also reuse this method for hWriteXml.
	 */
	public abstract void xWriteItemForSave(IHXmlWriter pWriter) throws Exception;

	public IHProblem hAddError(String pCodeError, String pMsgError, String pContent) throws Exception {
		throw HLogMgr.hNewException("Cette méthode n'est pas supportée pour un attribut de type '" + hGetTypeAttr() + "'.");
	}

	public IHProblem hAddWarning(String pCodeWarning, String pMsgWarning, String pContent) throws Exception {
		throw HLogMgr.hNewException("Cette méthode n'est pas supportée pour un attribut de type '" + hGetTypeAttr() + "'.");
	}

}
