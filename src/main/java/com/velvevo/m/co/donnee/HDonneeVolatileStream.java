package com.velvevo.m.co.donnee;

import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.s.fw.utils.stream.HStream;

import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;

import org.w3c.dom.Node;

/**
 * Donnée basique qui encapsule un flux (Reader). Le contenu n'est pas statique,
 * il est récupéré au fil de l'eau à partir de l'objet Reader initialisé. Le
 * mime par défaut est "text/plain".
 */
public class HDonneeVolatileStream implements IData, IComputedData {

   /**
    * getString, writeValue and getNode all read from this same Reader, which does not rewind by
    * itself. Content already read is not produced again by a later call.
    */
   protected Reader fContent = null;
   protected String fMime = null;

   public HDonneeVolatileStream() {
   }

   /**
    * Le contenu (le flux) de la donnée ne sera pas statique, il sera passé au
    * fur et à mesure par l'objet Reader fourni.
    */
   public HDonneeVolatileStream(Reader pReader) {
      fContent = pReader;
   }

   /* ********* Interface IData ******************* */

   /**
    * Construit l'objet display de la donnée. Retourne l'instance courante comme
    * objet display, car le contenu est directement géré par la donnée courante.
    */
   public final IComputedData compute(IHDialog pDialog, Object pContext, Object pRequest, boolean pInplace) throws Exception {
      // The computed view is this same object, so it shares the Reader and the mime.
      return this;
   }

   /**
    * Le niveau est toujours 3.
    */
   public final int getLevel() throws Exception {
      return 3;
   }

   /**
    * Retourne le type mime de la donnée. Par défaut "text/plain".
    */
   public final String getMime(IHDialog pDialog, Object pContext, Object pRequest) throws Exception {
      // With no mime set, getNode returns the content as a single text node.
      return fMime == null ? "text/plain" : fMime;
   }

   /**
    * Retourne le type mime de la donnée. Par défaut "text/plain".
    */
   public final String getMime() throws Exception {
      return fMime == null ? "text/plain" : fMime;
   }

   /**
    * Non accessible : cette donnée n'est pas une ressource statique.
    */
   public final String getUrlRes(IHDialog pDialog, Object pContext, Object pRequest) throws Exception {
      // Callers must check isResRef first; this type always throws here.
      throw new Exception("Cette donn\u00e9e n'est pas une ressource statique.");
   }

   /**
    * Non accessible : cette donnée n'est pas une ressource statique.
    */
   public final String getUrlRes() throws Exception {
      throw new Exception("Cette donn\u00e9e n'est pas une ressource statique.");
   }

   /**
    * Lit le flux déposé dans l'objet IData et retourne son contenu sous forme
    * d'un String.<br />
    * Attention, si le flux est long, la lecture peut être longue, voire
    * irréalisable si pas assez de place.
    */
   public final String getString(IHDialog pDialog, Object pContext, Object pRequest) throws Exception {
      return HStream.hGetString(fContent);
   }

   /**
    * Lit le flux déposé dans l'objet IData et retourne son contenu sous forme
    * d'un String.<br />
    * Attention, si le flux est long, la lecture peut être longue, voire
    * irréalisable si pas assez de place.
    */
   public final String getString() throws Exception {
      return HStream.hGetString(fContent);
   }

   /**
    * Une donnée basée sur un flux n'est jamais une ressource statique.
    */
   public final boolean isResRef(IHDialog pDialog, Object pContext, Object pRequest) throws Exception {
      return false;
   }

   /**
    * Une donnée basée sur un flux n'est jamais une ressource statique.
    */
   public final boolean isResRef() throws Exception {
      return false;
   }

   /* ********** Interface spécifiques à cet agent ********************* */

   /**
    * Fixe le contenu du flux à partir d'une chaine.
    */
   public final void hSetContent(String pContent) {
      // The string is wrapped in a fresh Reader, which replaces any previous stream.
      fContent = new StringReader(pContent);
   }

   /**
    * Fixe le flux du contenu.
    */
   public final void hSetContent(Reader pContent) {
      fContent = pContent;
   }

   /**
    * Ecriture directe du flux sans encodage.
    */
   public final void writeValue(Writer Ww, IHDialog pDialog, Object pContext, Object pRequest) throws Exception {
      HStream.hWrite(fContent, Ww);
   }

   /**
    * Ecriture directe du flux sans encodage.
    */
   public final void writeValue(Writer Ww) throws Exception {
      HStream.hWrite(fContent, Ww);
   }

   /**
    * Fixe le mime du flux.
    * 
    * @param pMime
    *           Le type mime, ou null pour le mime par défaut
    */
   public final void hSetMime(String pMime) {
      // The mime is interned so that the reference comparisons in HDonneeUtils match it. Null
      // restores the "text/plain" default.
      fMime = (pMime == null ? null : pMime.intern());
   }

   public Node getNode() throws Exception {
      return HDonneeUtils.hGetNodeFromString(this);
   }

   public Node getNode(IHDialog pDialog, Object pContext, Object pRequest) throws Exception {
      // The content is parsed according to the mime, which reads through the Reader.
      return HDonneeUtils.hGetNodeFromString(this, pDialog, pContext, pRequest);
   }

}
