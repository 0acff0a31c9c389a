/*
 * Runs a precompiled XSL stylesheet on the DOM of the source URI and passes the resulting document
 * back to the stream handler. The loader sets the templates and reference URI.
 */
package com.velvevo.m.bdp.module.mut;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.module.save.StreamHandler;

import eu.velvevo.fw.util.lang.TunneledException;
import com.velvevo.xsldom.xalan.stree.DocumentImpl;

import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;

import org.w3c.dom.Document;

/**
 * Execute une xslt sur un flux xml
 */
public class XslMutator extends MutatorBase {

  /**
   * Compiled once and shared; a new Transformer is created on every mutate call.
   */
  protected Templates fXsl;
  protected String fRefUri;

  @Override
  public void mutate(String pSrcUri, StreamHandler pStream, IHWorkspace pWsp) {
    try {
      Transformer vTransf = fXsl.newTransformer();
      // The stylesheet can read the source URI through an xsl:param named vSrcUri.
      vTransf.setParameter("vSrcUri", pSrcUri);
      Document vResult = new DocumentImpl();
      vTransf.transform(new DOMSource(pStream.getDom(pSrcUri)), new DOMResult(vResult));
      pStream.mutateStream(this, null, vResult, pWsp);
    } catch (Exception e) {
      throw TunneledException.wrap(e);
    }
  }

  @Override
  public void toLogInfo(StringBuilder pBuf) {
    // fRefUri identifies which stylesheet ran in logs.
    pBuf.append("Xsl mutation: ").append(fRefUri);
  }

}
