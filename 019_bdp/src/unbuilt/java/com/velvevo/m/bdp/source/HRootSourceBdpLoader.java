/*
 * Parses the XML description of a repository-backed root source into a WSourceBdpRoot and its
 * parameters. xStartElement first lets the base loader handle the element. On the root tag it then
 * checks that the space is an HEspaceUnivers and creates and initialises the root source; the four
 * known child tags are accepted with no action. xEndElement copies each child tag's buffered text
 * into the root source being built, so the root tag must come before its children.
 */
package com.velvevo.m.bdp.source;

import com.velvevo.m.co.univespace.HEspaceUnivers;
import com.velvevo.s.co.source.HRootSourceLoader;
import com.velvevo.s.fw.log.HLogMgr;

import org.xml.sax.Attributes;

public class HRootSourceBdpLoader extends HRootSourceLoader {
   public static final String TAG_CDSERVICEREPOS="codeServiceRepos";
   public static final String TAG_CDMODULEDELEG="codeModuleDeleg";
   public static final String TAG_REFRESHAUTO="rafraichissementAuto";
   public static final String TAG_SHOWIFMODULEDELEG="restreindreItemsAvecModuleDeleg";
   
   public static final String REFRESHAUTO_NO="Non";
   public static final String SHOWIFMODULEDELEG_YES="Oui";
   

   protected void xEndElement(String pUri, String pLocalName, String pName) throws Exception {
      if (pLocalName.equals(TAG_CDSERVICEREPOS)) {
         ((WSourceBdpRoot)fCurrentRootSource).fCdServiceRepos=fBuf.substring(0);
      }
      else if (pLocalName.equals(TAG_CDMODULEDELEG)) {
         ((WSourceBdpRoot)fCurrentRootSource).fParams.fCodeModuleDeleg=fBuf.substring(0);
      }
      else if (pLocalName.equals(TAG_SHOWIFMODULEDELEG)) {
         // Only the exact text "Oui" switches this flag on; any other text leaves the default set
         // by XSourceBdpParams.
         if(SHOWIFMODULEDELEG_YES.equals(fBuf.substring(0))){
            ((WSourceBdpRoot)fCurrentRootSource).fParams.fShowOnlyItemWithModuleDeleg=true;
         }
      }
      else if (pLocalName.equals(TAG_REFRESHAUTO)) {
         // Only the exact text "Non" turns automatic refresh off; any other value keeps the
         // default.
         if(REFRESHAUTO_NO.equals(fBuf.substring(0))){
            ((WSourceBdpRoot)fCurrentRootSource).fParams.fModeRefreshAuto=false;
         }
      }
   }
   
  
   protected boolean xStartElement(String pUri, String pLocalName,String pName, Attributes pAttributes) throws Exception {
      super.xStartElement(pUri, pLocalName, pName, pAttributes);
      if (fTagRoot.equals(pLocalName)) {
         // Checked before the root is created because the root later casts the stock space to
         // HEspaceUnivers to look up its repository service.
         if(!(fEspace instanceof HEspaceUnivers)) throw HLogMgr.hNewException("L'espace de type '"+getClass().getName()+"' ne peut être utilisé que dans le cadre d'un espace d'univers.");
         fCurrentRootSource=new WSourceBdpRoot("");
         ((WSourceBdpRoot)fCurrentRootSource).wInit(fEspace,null);
      } else if (pLocalName.equals(TAG_CDMODULEDELEG)) {
      } else if (pLocalName.equals(TAG_CDSERVICEREPOS)) {
      } else if (pLocalName.equals(TAG_REFRESHAUTO)) {
      } else if (pLocalName.equals(TAG_SHOWIFMODULEDELEG)) {
      } else return false;
      // Reached for the root and the four known tags; every other element returns false instead.
      return true;
   }
}
