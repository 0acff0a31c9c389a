/*
 * Byte stream whose content is produced when written. With a stylesheet, writing parses the input
 * into a DTM, runs the stylesheet with the renaming plan as a parameter and the input's doctype,
 * and writes the result. Without a stylesheet, writing copies the input as it is. The input is not
 * read until writeIn runs.
 */
package com.velvevo.m.bdp.module.rename;

import com.velvevo.s.fw.util.xml.HTransformerXalanDyn;
import com.velvevo.s.fw.util.xml.HXPathContextDyn;
import com.velvevo.src.ISrcNode;
import org.apache.xalan.templates.StylesheetRoot;
import org.apache.xml.dtm.DTM;

import eu.velvevo.fw.stream.StreamUtils;
import eu.velvevo.fw.stream.bytes.OutputStreamByteStream;

import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Templates;
import javax.xml.transform.stream.StreamResult;

public class WRenamedStream extends OutputStreamByteStream {
  
  protected InputStream fInputData = null;
  protected Templates fXsl = null;
  protected IHRenamingPlan fRenamingPlan = null;
  protected ISrcNode fSrcFrom = null;
  protected ISrcNode fSrcTarget = null;
  
  public WRenamedStream(Templates pXsl, InputStream pInputData, IHRenamingPlan pRenamingPlan, ISrcNode pSrcFrom, ISrcNode pSrcTarget) {
    // With no stylesheet, the input goes to the inherited fInputSrc and the other fields stay
    // null, so writeIn takes the plain copy.
    if (pXsl != null) {
      fXsl = pXsl;
      fInputData = pInputData;
      fRenamingPlan = pRenamingPlan;
      fSrcFrom = pSrcFrom;
      fSrcTarget = pSrcTarget;
    } else
      fInputSrc = pInputData;
  }
  
  @Override
  public void writeIn(OutputStream pOut) throws Exception {
    if (fXsl != null) {
      HXPathContextDyn vDocContext = new HXPathContextDyn();
      DTM vDtm = vDocContext.hGetDtm(fInputData, null, true);
      // The cast requires the Templates to be a Xalan StylesheetRoot.
      HTransformerXalanDyn vDocTransformer = new HTransformerXalanDyn((StylesheetRoot) fXsl, vDocContext);
      vDocTransformer.setParameter(HModuleRenameXsl.NAME_PARAM_RENAMINGPLAN, fRenamingPlan);
      // On fixe le Doctype si necessaire
      if (vDocContext.hGetDoctypePublic() != null)
        vDocTransformer.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, vDocContext.hGetDoctypePublic());
      // The public and system doctype identifiers read from the input are copied so that the
      // output keeps the declaration; an XSLT output does not carry it over on its own.
      if (vDocContext.hGetDoctypeSystem() != null)
        vDocTransformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, vDocContext.hGetDoctypeSystem());
      // On lance la transformation du document
      vDocTransformer.transformNode(vDtm.getDocument(), new StreamResult(pOut));
    } else
      StreamUtils.write(fInputSrc, pOut);
  }
}
