/*
 * Validates against XML Schema while ignoring any schema location hints that the document itself
 * declares.
 */
package com.velvevo.m.bdp.module.validxml;

import org.apache.xerces.impl.xs.SchemaSymbols;
import org.apache.xerces.impl.xs.XMLSchemaValidator;
import org.apache.xerces.xni.Augmentations;
import org.apache.xerces.xni.QName;
import org.apache.xerces.xni.XMLAttributes;
import org.apache.xerces.xni.XNIException;

public class WXsdValidator extends XMLSchemaValidator {
  @Override
  public void startElement(QName pQName, XMLAttributes pAttrs, Augmentations pAugs) throws XNIException {
    //Supprime les attributs xsi:schemaLocation et xsi:noNamespaceSchemaLocation
    int vIdx = pAttrs.getIndex(SchemaSymbols.URI_XSI, SchemaSymbols.XSI_SCHEMALOCATION);
    if(vIdx>=0)
      pAttrs.removeAttributeAt(vIdx);
    // The index is looked up again after the first removal, so a shifted position cannot remove
    // the wrong attribute.
    vIdx = pAttrs.getIndex(SchemaSymbols.URI_XSI, SchemaSymbols.XSI_NONAMESPACESCHEMALOCATION);
    if(vIdx>=0)
      pAttrs.removeAttributeAt(vIdx);
    super.startElement(pQName, pAttrs, pAugs);
  }
}
