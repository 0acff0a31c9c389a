/*
 * Reads the XML configuration of the public-workspace root source. The root element creates a
 * WSourcePubFs2Root with an empty name, owned by the current universe. Text collection starts when
 * a codeServiceRepos or checkUserWspRights element opens, and the collected text is stored on that
 * source when the element closes.
 */
package com.velvevo.m.bdp.source.pub.fs2;

import com.velvevo.m.co.univers.IWUnivers;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.src.system.SrcSystemLoaderBase;

import org.xml.sax.Attributes;

public class HRootSourcePubFs2Loader extends SrcSystemLoaderBase {
   
   public static final String TAG_CDSERVICEREPOS = "codeServiceRepos";
   public static final String TAG_CHECKUSERWSPRIGTHS = "checkUserWspRights";

   protected void xEndElement(String pNamespaceURI, String pLocalName, String pQName) throws Exception {
      // The collected text becomes the repository service code that wGetRepository later looks up.
      if (pLocalName == TAG_CDSERVICEREPOS) {
         ((WSourcePubFs2Root) fCurrentSystem).fCdServiceRepos = getCharacters();
      } else if (pLocalName == TAG_CHECKUSERWSPRIGTHS) {
         ((WSourcePubFs2Root) fCurrentSystem).fCheckUserWspRights = Boolean.parseBoolean(getCharacters());
      }
   }

   protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
      if (pLocalName == TAG_CDSERVICEREPOS || pLocalName == TAG_CHECKUSERWSPRIGTHS) saveCharacters();
      // Only the root element creates the source, and only under a universe owner; other elements
      // return false.
      if (isRootElt()) {
         if (fOwner instanceof IWUnivers) {
            fCurrentSystem = new WSourcePubFs2Root("");
            ((WSourcePubFs2Root) fCurrentSystem).setOwner(fOwner);
            return true;
         } else {
            throw HLogMgr.hNewException("L'espace de type '"+getClass().getName()+"' ne peut être utilisé que dans le cadre d'un espace d'univers.");
         }
      }
      return false;
   }
   
}
