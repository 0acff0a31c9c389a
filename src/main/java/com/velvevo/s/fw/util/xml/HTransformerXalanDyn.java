/*
 * A Xalan TransformerImpl that can run with an HXPathContextDyn. The second constructor registers
 * itself as that context's owner, installs the context, and then sets the stylesheet root as its
 * namespace context.
 */
package com.velvevo.s.fw.util.xml;

import org.apache.xalan.templates.StylesheetRoot;
import org.apache.xalan.transformer.TransformerImpl;

/**
 * Implementation d'un Transformer Xalan
 */
public class HTransformerXalanDyn extends TransformerImpl {

  /*-------------------------------------------------------------*/
  public HTransformerXalanDyn(StylesheetRoot theRoot) {
    super(theRoot);
  }
  
  public HTransformerXalanDyn(StylesheetRoot theRoot, HXPathContextDyn aXPathContextDyn) {
    super(theRoot);
    aXPathContextDyn.hSetOwnerObject(this);
    setXPathContext(aXPathContextDyn);
    getXPathContext().setNamespaceContext(theRoot);
  }

  
}
