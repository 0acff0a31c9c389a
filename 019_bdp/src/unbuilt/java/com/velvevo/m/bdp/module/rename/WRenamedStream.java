/*
 * Produces the renamed form of an item's data as a stream written on demand. With a stylesheet,
 * hWriteIn parses the input into a DTM, runs the transform with the renaming plan as a parameter
 * and keeps the source doctype. Without one, the input is handed to HVirtualStream and copied as
 * is.
 */
package com.velvevo.m.bdp.module.rename;

import com.velvevo.s.fw.util.xml.HTransformerXalanDyn;
import com.velvevo.s.fw.util.xml.HXPathContextDyn;
import com.velvevo.s.fw.utils.stream.HVirtualStream;

import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Templates;
import javax.xml.transform.stream.StreamResult;

import org.apache.xalan.templates.StylesheetRoot;
import org.apache.xml.dtm.DTM;

public class WRenamedStream  extends HVirtualStream {
  
  protected InputStream     fInputData = null;
  protected Templates       fXsl = null;
  protected IHRenamingPlan  fRenamingPlan = null;
  protected String          fOldSpaceCurrentItem = null;
  protected String          fOldCodeCurrentItem = null; 

  /**
   * The plan and the old space and code are kept only when pXsl is non-null; otherwise pInputData
   * becomes fInputSrc for the inherited copy.
   */
  public WRenamedStream(Templates pXsl, InputStream pInputData, IHRenamingPlan pRenamingPlan, String pOldSpaceCurrentItem, String pOldCodeCurrentItem) {
    if(pXsl != null) {
      fXsl = pXsl;
      fInputData = pInputData;
      fRenamingPlan = pRenamingPlan;
      fOldSpaceCurrentItem = pOldSpaceCurrentItem;
      fOldCodeCurrentItem = pOldCodeCurrentItem;
    } else {
      fInputSrc = pInputData;
    }
  }

  /**
   * Applique la xsl de renommage aux données d'entrée en conservant le doctype ; sans xsl, recopie les données telles quelles.
   */
  public void hWriteIn(OutputStream pOut) throws Exception {
    if(fXsl != null) {
      HXPathContextDyn vContext = new HXPathContextDyn();
      DTM vDtm = vContext.hGetDtm(fInputData, null, true);
      HTransformerXalanDyn vTransfo = new HTransformerXalanDyn((StylesheetRoot)fXsl, vContext);
      vTransfo.setParameter(HModuleRenameXsl.NAME_PARAM_RENAMINGPLAN,fRenamingPlan);
      // The doctype values come from the parse just done, so hGetDtm must run before these reads;
      // a missing value leaves the output property unset.
      String vDocPublic = vContext.hGetDoctypePublic();
      if(vDocPublic != null) {
        vTransfo.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, vDocPublic);
      }
      String vDocSystem = vContext.hGetDoctypeSystem();
      if(vDocSystem != null) {
        vTransfo.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, vDocSystem);
      }
      vTransfo.transformNode(vDtm.getDocument(), new StreamResult(pOut));
    } else {
      super.hWriteIn(pOut);
    }
  }
}
