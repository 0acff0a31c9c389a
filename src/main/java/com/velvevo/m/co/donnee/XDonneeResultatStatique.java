/*
 * Holds the fixed text result of a static parse, kept either in memory or in a publication
 * resource depending on its length. When the text is longer than the component's in-memory limit,
 * the constructor writes it to a new publication and keeps that path in fContent, with fRessource
 * set. The first hGetValue call then reads the resource back, replaces the path with the text, and
 * clears the flag. hWriteValue and hGetUrlRessource read the flag and content under the object
 * lock, so they see a matching pair. The IAgentData methods at the end delegate to the h-prefixed
 * methods.
 */
package com.velvevo.m.co.donnee;

import com.velvevo.m.co.composant.IHComposantType;
import com.velvevo.m.co.composant.IWComposant;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.s.co.source.IHSource;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.utils.stream.HStream;
import com.velvevo.src.feature.streams.SrcFeatureStreams;
import com.velvevo.xsldom.xpath.XPathContext;

import java.io.Reader;
import java.io.Writer;

import org.w3c.dom.Element;

/**<p>
 * Cette d'un résultat d'une parse statique. Si la taille du
 * contenue est suppérieure à la taille "max donnée en mémoire" le contenue
 * est stocké dans une publication.
 * 
 */
public class XDonneeResultatStatique  extends WDonnee implements IHDonneeCalculate {

   /** Le résultat est dans une publication, dont fContent est le chemin. */
   protected volatile boolean fRessource = false;

   /**
    * Initialise une donnée d'un résultat statique.
    * @param pComposant Composant contenant la donnée.
    * @param pResultat Résultat de la parse.
    */
   public XDonneeResultatStatique(IWComposant pComposant, String pResultat) throws Exception {
      String lValue =pResultat;
      // The comparison is strict. For example, with a limit of 1000, a 1500-character result goes
      // to a publication, while a result of exactly 1000 characters stays in memory.
      if (lValue.length() > pComposant.hGetUnivers().hGetContenuMgr().hGetMaxSizeDonneeInMem(pComposant)) {
         fRessource =true;
         String lPath =pComposant.wNewPublicationRessource(".htm");
         // The path from wNewPublicationRessource is resolved in the publication space and the
         // text is written there. fContent receives the path only after the write.
         Writer lWriter =SrcFeatureStreams.newWriter(pComposant.hGetUnivers().hGetEspacePublications().findNodeByUri(lPath), null);
         lWriter.write(lValue);
         lWriter.close();
         fContent =lPath;
      } else {
         fRessource =false;
         fContent =lValue;
      }
   }

   private static final long serialVersionUID = -4821838124249343284L;


   public IHDonneeCalculate hCalculate(IHDialog pDialog, Object pScope, Object pParams) throws Exception {
      if (fRessource) {
         // For a resource, the value is wrapped for later reading. Inline text is fixed, so the
         // data itself serves as the computed result.
         return new HDonneeCalculate(pDialog, this, pScope, pParams, false);
      } else {
         return this;
      }
   }

   public String hGetValue(IHDialog pDialog, Object pScope, Object pParams) throws Exception {
      // Double-checked loading. The unlocked volatile read avoids the lock once the text is
      // loaded, and the second check under the lock ensures only one thread reads the resource.
      if (fRessource) {
         synchronized (this) {
            if (fRessource) {
               fContent =HStream.hGetString(SrcFeatureStreams.newReader(pDialog.hGetUnivers().hGetEspacePublications().findNodeByUri(fContent), null));
               // fContent is assigned before the volatile flag is cleared, so a thread that sees
               // false also sees the text. From here on, hIsRessourceRef returns false and
               // hGetUrlRessource throws.
               fRessource =false;
            }
         }
      }
      return fContent;
   }

   public void hWriteValue(Writer pWriter, IHDialog pDialog, Object pScope, Object pParams) throws Exception {
      boolean lRessource;
      String lContent;
      // The flag and content are copied together. Otherwise a concurrent load could pair a true
      // flag with text already loaded in place of the path.
      synchronized (this) {
         lRessource =fRessource;
         lContent =fContent;
      }
      if (lRessource) {
         Reader lRd =SrcFeatureStreams.newReader(pDialog.hGetUnivers().hGetEspacePublications().findNodeByUri(lContent), null);
         // If no reader is obtained, nothing is written.
         if (lRd != null) {
            HStream.hWrite(lRd, pWriter);
         }
      } else {
         pWriter.write(lContent);
      }
   }

   public boolean hIsRessourceRef(IHDialog pDialog, Object pScope, Object pParams) throws Exception {
      return fRessource;
   }

   public final String hGetUrlRessource(IHDialog pDialog, Object pScope, Object pParams) throws Exception {
      // Under the lock, fContent is still the path whenever the flag is true.
      synchronized (this) {
         if (fRessource) {
            return fContent;
         }
      }
      throw new Exception("Cette donnée n'est pas une ressource statique.");
   }

   public final int hGetLevel() throws Exception {
      // The level is a fixed 2 for this kind of data.
      return 2;
   }

   public final IWADonnee wSetComposant(IWComposant pComposant, Element pElemDonnee, IHSource pSourceComposant) throws Exception {
      throw HLogMgr.hNewException("Méthode sans objet pour une donnée de renvoi.");
   }

   public final void wSetValue(IHComposantType pCompType, String pValue) throws Exception {
      throw HLogMgr.hNewException("Méthode sans objet pour une donnée de renvoi.");
   }

   public final void wSetValueParRef(IHComposantType pCompType, String pRef) throws Exception {
      throw HLogMgr.hNewException("Méthode sans objet pour une donnée de renvoi.");
   }

   public String hGetMime() throws Exception {
      return fMime;
   }

   public String hGetUrlRessource() throws Exception {
      throw new Exception("Cette donnée n'est pas une ressource statique.");
   }

   /**
    * These variants receive no dialog, so they read no publication and return fContent as it
    * stands.
    */
   public String hGetValue() throws Exception {
      return fContent;
   }

   public boolean hIsRessourceRef() throws Exception {
      return false;
   }

   public void hWriteValue(Writer pWriter) throws Exception {
      pWriter.write(fContent);
   }

   // Accès des agents et services (IAgentData) : les mêmes valeurs.

   public IAgentData wSetComposant(IWComposant pComposant, XPathContext pContext) throws Exception {
      // The same instance is returned; its content does not depend on the component.
      return this;
   }

   public int getLevel() throws Exception {
      return hGetLevel();
   }

   public String getString(IHDialog pDialog, Object pScope, Object pParams) throws Exception {
      return hGetValue(pDialog, pScope, pParams);
   }

   public void writeValue(Writer pWriter, IHDialog pDialog, Object pScope, Object pParams) throws Exception {
      hWriteValue(pWriter, pDialog, pScope, pParams);
   }

   public boolean isResRef(IHDialog pDialog, Object pScope, Object pParams) throws Exception {
      return hIsRessourceRef(pDialog, pScope, pParams);
   }

   public String getUrlRes(IHDialog pDialog, Object pScope, Object pParams) throws Exception {
      return hGetUrlRessource(pDialog, pScope, pParams);
   }
}
