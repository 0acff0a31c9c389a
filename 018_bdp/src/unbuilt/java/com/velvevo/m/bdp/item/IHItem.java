/*
 * Declares the full item: an IHItemDefVers extended with its item type, its named attributes, its
 * problems and its XML form. The TAG_ constants give the element and attribute names of that XML.
 * Problems come as content problems, which the item adds, looks up by code and clears, and as
 * global ones, and hGetAllProblems is declared to iterate over them.
 */
package com.velvevo.m.bdp.item;

import com.velvevo.m.bdp.itemtype.IHItemType;

import java.io.Writer;
import java.util.Iterator;

import org.xml.sax.ContentHandler;

public interface IHItem extends IHItemDefVers {

	public static final String TAG_ATTRREF = "attrRef";

	public static final String TAG_ATTRLINK = "attrLink";

	public static final String TAG_ATTRSTRING = "attrStr";

	public static final String TAG_ATTRNUM = "attrNum";

	public static final String TAG_ATTRDATE = "attrDate";

	public static final String TAG_ATTRXML = "attrXml";

	public static final String TAG_ATTRTXT = "attrTxt";

	public static final String TAG_ATTRLSTR = "attrLStr";

	public static final String TAG_ATTR_ATT_NAME = "nm";

	public static final String TAG_ATTR_ATT_NAMENS = "ns";

	public static final String TAG_ATTRREF_ATT_CODEREF = "cdPtd";

	public static final String TAG_ATTRREF_ATT_CODEREFNS = "spPtd";

	public static final String TAG_ATTRREF_ATT_VERSIONREF = "vrsPtd";

	/**
	 * These hold the same values as the attrRef attributes cdPtd and spPtd, so both element kinds
	 * name their target alike; only attrRef also has a version attribute, vrsPtd.
	 */
	public static final String TAG_ATTRLINK_ATT_CODELINK = "cdPtd";

	public static final String TAG_ATTRLINK_ATT_CODELINKNS = "spPtd";

	public static final String TAG_ATTRLSTR_STR = "str";

	public static final String TAG_PARAMS = "params";

	public static final String TAG_TITLE = "title";

	public static final String TAG_SIGNATURE = "signature";

	public static final String TAG_PROBLEMS = "pbs";

	public static final String TAG_CONTENTPROBLEMS = "cPbs";

	public static final String TAG_PROBLEM = "pb";

	public static final String TAG_PROBLEM_ATT_TYPE = "typ";

	public static final String TAG_PROBLEM_ATT_CODE = "cd";

	public static final String TAG_PROBLEM_ATT_MSG = "msg";


	/**
	 * Returns the  itemType
	 * @return IHItemType
	 */
	public IHItemType hGetItemType();

	/**
	 * Attributes are looked up by the pair of name and namespace, the same pair that hAddAttr and
	 * hRemoveAttr take.
	 */
	public IHAttr hGetAttr(String pName, String pNameSpace) throws Exception;

	public int hCountAttrs() throws Exception;

	public Iterator hGetAttrs() throws Exception;

	public Iterator hGetAllProblems() throws Exception;

	public IHProblem hGetContentProblemByCode(String pCode);

	public Iterator hGetContentProblems() throws Exception;

	public Iterator hGetGlobalProblems() throws Exception;

	public void hSetItemType(IHItemType pItemType) throws Exception;

	/**
	 * A n'utiliser que si on sait ce qu'on fait ...
	 * @param pUser
	 * @throws Exception
	 */
	public void hSetUser(String pUser) throws Exception;

	public IHAttr hAddAttr(String pName, String pNameSpace, String pValue) throws Exception;

	public int hRemoveAttr(String pName, String pNameSpace) throws Exception;

	/**
	 * Content problems are added as an error or as a warning, each with a type, a code and a
	 * message, the three values that the TAG_PROBLEM_ATT constants name. hGetContentProblemByCode
	 * finds one by its code.
	 */
	public IHProblem hAddContentError(String pType, String pCode, String pMsg);

	public IHProblem hAddContentWarning(String pType, String pCode, String pMsg);

	public void hRemoveContentProblems() throws Exception;


	public ContentHandler hCreateSaxContentHandler();

	public void hWriteItem(Writer pWriter) throws Exception;


}
