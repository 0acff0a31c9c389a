/*
 * Reads an XML request description through SAX into a RequestEditable. The select element sets the
 * result type and the limit, and each column element adds a column fed by a DataFunc on its
 * dataKey. Every other element that reaches this handler between the start and end of where
 * becomes a condition, and several conditions are joined into one And. The fInWhere flag, set on
 * where and cleared at its end, is the state shared by the two callbacks.
 */
package com.velvevo.src.search.impl;

import com.velvevo.src.search.ISearchExp;
import com.velvevo.src.search.ISearchRequest;
import com.velvevo.src.search.exp.And;
import com.velvevo.src.search.func.DataFunc;
import com.velvevo.src.search.helpers.base.SaxHandlerExpBase;

import org.xml.sax.Attributes;

public class RequestSaxHandler extends SaxHandlerExpBase {

	protected RequestEditable fRequest = new RequestEditable();
	protected boolean fInWhere = false;

	public RequestEditable getRequest() {
		return fRequest;
	}

	@Override
	protected boolean xStartElement(String uri, String localName, String pQName, Attributes pAtts) throws Exception {

		if (localName == "request") {

		} else if (localName == "select") {
			String v = pAtts.getValue("resultType");
			if (v != null)
				fRequest.setResultType(ISearchRequest.ResultType.valueOf(v));
			v = pAtts.getValue("max");
			if (v != null)
				fRequest.setMaxResults(Integer.parseInt(v));

		} else if (localName == "column") {
			String name = pAtts.getValue("name");
			String key = pAtts.getValue("dataKey");
			// A column with no name is named after its dataKey.
			if (name == null)
				name = key;
			fRequest.addColumn(name, new DataFunc(key));

		} else if (localName == "where") {
			fInWhere = true;

		} else {
			// Elements outside where that match none of the names above are refused by returning
			// false.
			if (!fInWhere)
				return false;
			ISearchExp mainExp = fRequest.getMainExpression();
			if (mainExp == null) {
				fRequest.setMainExpression(newExp(uri, localName, pQName, pAtts));
			} else {
				// Example: conditions c1, c2 and c3 give And(c1, c2), then And(c1, c2, c3); if c1
				// was itself an And, c2 and c3 are added to it as members.
				if (mainExp.getClass() == And.class) {
					((And) mainExp).addMember(newExp(uri, localName, pQName, pAtts));
				} else {
					And and = new And();
					and.addMember(mainExp);
					and.addMember(newExp(uri, localName, pQName, pAtts));
					fRequest.setMainExpression(and);
				}
			}
		}

		return true;
	}

	@Override
	protected void xEndElement(String uri, String localName, String name) throws Exception {
		if (localName == "where") {
			fInWhere = false;
		}
	}
}
