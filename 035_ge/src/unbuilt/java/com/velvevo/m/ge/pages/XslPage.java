package com.velvevo.m.ge.pages;

import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.donnee.IData;
import com.velvevo.m.ge.agent.pages.HDialogPages;
import com.velvevo.m.ge.context.HContextGenerator;
import com.velvevo.m.ge.generateur.IGenerator;
import com.velvevo.s.fw.utils.stream.HBufferStreamChar;

import java.io.Writer;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;

/**
 * Wraps the output of "mainZone" in an xsl:stylesheet root element. Its namespace,
 * exclude-result-prefixes and extension-element-prefixes attributes come from buffers filled while
 * that zone is written.
 */
public class XslPage extends BasePage implements IInclResolver {
  public static final String BUFFER_XSL_EXCLUDE_PREFIX = "xslExcludePrefix";
  public static final String BUFFER_XSL_EXTENSION_PREFIX = "xslExtensionPrefix";
  HBufferStreamChar fWriterBuf = new HBufferStreamChar();
  boolean fXhtmlInc = false;
  boolean fHtmlInc = false;

  /**
   * Initialisation de la page. Active l'inclusion XHTML ou HTML selon l'Urn
   * de la page.
   * 
   * @param pUrn
   *          L'Urn de la page
   * @param pGenerator
   *          Le générateur en cours
   * @param pAttributs
   *          Les attributs de la page dans le fichier presentation.xml
   * @return null
   */
  @Override
  public ContentHandler init(String pUrn, IGenerator pGenerator, Attributes pAttributs) throws Exception {
    super.init(pUrn, pGenerator, pAttributs);
    // "xhtml" is tested first because it also contains "html". In the other order an XHTML urn
    // would select HTML inclusion.
    if (pUrn.indexOf("xhtml") >= 0) fXhtmlInc = true;
    else if (pUrn.indexOf("html") >= 0) fHtmlInc = true;
    // This page has no parameters to read.
    return null;
  }

  /**
   * Ecrit la page en XSL
   * 
   * @param pDialog
   *          le dialog permettant d'obtenir toute les informations...
   * @param out
   *          le stream où écrire le résultat
   * @param encoding
   *          L'encodage à placer dans l'entête XML de la page XSL
   */
  @Override
  protected void xWritePage(HDialogPages pDialog, DynamicInclWriter out, String encoding) throws Exception {
    // Créer le buffer, si besoin
    Map nsbuffer = prepareNsBuffer(pDialog);

    // Créer le buffer, si besoin
    Collection exludePrefixBuffer = prepareXslExcludePrefixBuffer(pDialog);

    // Buffers are prepared before the body is written, because writing the body fills them.
    Collection extensionPrefixBuffer = prepareXslExtensionPrefixBuffer(pDialog);

    if (fXhtmlInc || fHtmlInc) {
      out.addInclResolver(this);
      // Création des collection de buffer pour l'inclusion XHTML/HTML
      if (fXhtmlInc) {
        prepareXhtmlBuffers(pDialog);
      } else if (fHtmlInc) {
        prepareHtmlBuffers(pDialog);
      }
    }

    // The buffer field is reused by every call. It is closed here and in finally so each call
    // starts from the same state.
    fWriterBuf.hClose();
    try {
      // The body goes to a buffer first. The stylesheet start tag can only be written once the
      // prefixes and namespaces it uses have been collected below.
      pDialog.hGetPageCourante().hGetZone("mainZone").writeValue(fWriterBuf, pDialog, pDialog.hGetAgent(), pDialog.hGetParam());

      addInfo2NsBuffer(pDialog);

      addInfo2XslExcludePrefixBuffer(pDialog);

      addInfo2XslExtensionPrefixBuffer(pDialog);

      // Récupération des données XHTML/HTML
      if (fXhtmlInc) {
        addInfo2XhtmlBuffers(pDialog);
      } else if (fHtmlInc) {
        addInfo2HtmlBuffers(pDialog);
      }

      // Création de l'entête XSL
      out.write("<?xml version=\"1.0\" encoding=\"");
      out.write(encoding);
      out.write("\"?>\n");
      out.write("<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\" ");

      // Ecrire la liste des namespaces.
      Iterator L = nsbuffer.entrySet().iterator();
      while (L.hasNext()) {
        Map.Entry ns = (Map.Entry) L.next();
        String lit = ns.getKey().toString();
        // "#default" stands for the default namespace, e.g. {"#default"="urn:a", "h"="urn:h"}
        // gives xmlns="urn:a" xmlns:h="urn:h".
        if (lit.equals("#default")) {
          lit = "";
        }
        if (lit.length() > 0) {
          out.write("xmlns:");
          out.write(lit);
        } else {
          out.write("xmlns");
        }
        out.write("=\"");
        out.write(ns.getValue().toString());
        out.write("\" ");
      }

      // Si lister les facultatifs preftix excludes

      if (!exludePrefixBuffer.isEmpty()) { // une liste des namespace exclus sera
                                            // constuite
        out.write("exclude-result-prefixes=\"");

        // Prefixes are written separated by spaces, with a trailing one, e.g. {a, b} gives "a b ".
        // Order follows the HashSet and is not fixed.
        Iterator i = exludePrefixBuffer.iterator();

        while (i.hasNext()) {
          String prefix = (String) i.next();
          out.write(prefix);
          out.write((byte) ' ');
        }
        out.write("\" ");
      }

      // Si lister les extensions prefixes
      if (!extensionPrefixBuffer.isEmpty()) { // une liste des préfixes d'extension
                                               // sera construite
        out.write("extension-element-prefixes=\"");

        Iterator i = extensionPrefixBuffer.iterator();

        while (i.hasNext()) {
          String prefix = (String) i.next();
          out.write(prefix);
          out.write((byte) ' ');
        }
        out.write("\" ");
      }

      out.write(">\n");
      // Body content is copied after the start tag, then the root is closed.
      fWriterBuf.hWriteIn(out);
      out.write("</xsl:stylesheet>");
    } finally {
      fWriterBuf.hClose();
    }
  }

  /**
   * Créée ou vide le buffer de stockage des préfixes exclus, ce buffer est
   * placé dans le contexte du dialogue courant et récupéré localement si valeur
   * non null .
   * 
   * @param pDialog
   *          le dialog permettant d'obtenir toute les informations...
   */

  public Collection prepareXslExcludePrefixBuffer(HDialogPages pDialog) {
    // The set is kept in the dialog context under a fixed key, so it is shared with code running
    // for the same dialog. An existing set is cleared so prefixes from a previous page do not
    // carry over. Being a HashSet, duplicates are stored once.
    HContextGenerator ctxt = (HContextGenerator) pDialog.hGetContext();
    Collection nsbuffer = (Collection) ctxt.getBuffer(BUFFER_XSL_EXCLUDE_PREFIX);
    if (nsbuffer == null) {
      nsbuffer = new HashSet();
      ctxt.putBuffer(BUFFER_XSL_EXCLUDE_PREFIX, nsbuffer);
    } else {

      nsbuffer.clear(); // vidage du buffer

    }

    return nsbuffer;
  }

  /**
   * Créée ou vide le buffer de stockage des préfixes d'extension, ce buffer
   * est placé dans le contexte du dialogue courant et récupéré localement si
   * valeur non null
   * 
   * @param pDialog
   *          le dialog permettant d'obtenir toute les informations...
   */

  public Collection prepareXslExtensionPrefixBuffer(HDialogPages pDialog) {
    HContextGenerator ctxt = (HContextGenerator) pDialog.hGetContext();
    Collection nsbuffer = (Collection) ctxt.getBuffer(BUFFER_XSL_EXTENSION_PREFIX);
    if (nsbuffer == null) {
      nsbuffer = new HashSet();
      ctxt.putBuffer(BUFFER_XSL_EXTENSION_PREFIX, nsbuffer);
    } else {

      nsbuffer.clear(); // vidage du buffer

    }

    return nsbuffer;
  }

  /**
   * Ajoute au buffer des préfixes exclus les valeurs des infos de la page
   * courante dont la clé commence par "xslExcludePrefix:".
   * 
   * @param pDialog
   *          le dialog permettant d'obtenir toute les informations...
   * @throws Exception
   */
  public void addInfo2XslExcludePrefixBuffer(HDialogPages pDialog) throws Exception {
    HContextGenerator ctxt = (HContextGenerator) pDialog.hGetContext();
    Collection nsBuffer = (Collection) ctxt.getBuffer(BUFFER_XSL_EXCLUDE_PREFIX);

    Iterator i = pDialog.hGetPageCourante().hGetInfoEntries();
    while (i.hasNext()) {
      Map.Entry entry = (Map.Entry) i.next();

      String key = (String) entry.getKey();

      // Ajout de la valeur dans le buffer si clé = xslExcludePrefix:...

      if (key.length() > BUFFER_XSL_EXCLUDE_PREFIX.length() && key.charAt(BUFFER_XSL_EXCLUDE_PREFIX.length()) == ':' && key.startsWith(BUFFER_XSL_EXCLUDE_PREFIX)) {
        IData data = (IData) entry.getValue();
        // The prefix is the info value evaluated for the current dialog and agent.
        String prefix = data.getString(pDialog, pDialog.hGetAgent(), null);
        nsBuffer.add(prefix);
      }

    }
  }

  /**
   * Ajoute au buffer des préfixes d'extension les valeurs des infos de la page
   * courante dont la clé commence par "xslExtensionPrefix:".
   * 
   * @param pDialog
   *          le dialog permettant d'obtenir toute les informations...
   * @throws Exception
   */
  public void addInfo2XslExtensionPrefixBuffer(HDialogPages pDialog) throws Exception {
    HContextGenerator ctxt = (HContextGenerator) pDialog.hGetContext();
    Collection nsBuffer = (Collection) ctxt.getBuffer(BUFFER_XSL_EXTENSION_PREFIX);

    Iterator i = pDialog.hGetPageCourante().hGetInfoEntries();

    while (i.hasNext()) {
      Map.Entry entry = (Map.Entry) i.next();

      String key = (String) entry.getKey();

      // Ajout de la valeur dans le buffer si clé = xslExtensionPrefix:...

      if (key.length() > BUFFER_XSL_EXTENSION_PREFIX.length() && key.charAt(BUFFER_XSL_EXTENSION_PREFIX.length()) == ':' && key.startsWith(BUFFER_XSL_EXTENSION_PREFIX)) {
        IData data = (IData) entry.getValue();

        String prefix = data.getString(pDialog, pDialog.hGetAgent(), null);
        nsBuffer.add(prefix);
      }

    }
  }

  /**
   * Résout les inclusions "inc=" en mode XHTML ou HTML selon la page.
   * 
   * @param pSrc
   *          le src de l'include
   * @param pOut
   *          Le writer ou placer le résultat
   * @param pDialog
   *          le dialog permettant d'obtenir toute les informations...
   */
  @Override
  public boolean resolveIncl(final String pSrc, final Writer pOut, final IHDialog pDialog) throws Exception {
    // Only sources starting with "inc=" are handled, and only when XHTML or HTML mode was selected
    // in init. Any other source returns false.
    if (pSrc.startsWith("inc=")) {
      if (fXhtmlInc) {
        return resolveXhtmlInc(pSrc, pOut, pDialog);
      } else if (fHtmlInc) {
        return resolveHtmlInc(pSrc, pOut, pDialog);
      }
    }
    return false;
  }
}
