/*
 * Schema-validates XML through Xerces while stripping the xsi:schemaLocation and
 * xsi:noNamespaceSchemaLocation attributes from every element, so the base validator never sees
 * the document's own schema location hints.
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
  public void startElement(QName element, XMLAttributes attributes, Augmentations augs) throws XNIException {
    int i = attributes.getIndex(SchemaSymbols.URI_XSI, SchemaSymbols.XSI_SCHEMALOCATION);
    if(i >= 0) {
      attributes.removeAttributeAt(i);
    }
    
    // Looked up only after the first removal, because removing an attribute can shift the indices
    // of those after it.
    int i2 = attributes.getIndex(SchemaSymbols.URI_XSI, SchemaSymbols.XSI_NONAMESPACESCHEMALOCATION);
    if(i2 >= 0) {
      attributes.removeAttributeAt(i2);
    }
  
    super.startElement(element, attributes, augs);
  
  }

}
