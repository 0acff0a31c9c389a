/*
 * Exposes an output agent's result as computed data, readable as a string, as a DOM node or
 * written to a Writer. Each of the three read paths pushes the agent on the dialog's execution
 * stack and reads the component type's list of compiled stylesheets. When that list is null or
 * empty, it returns the component's source directly; otherwise it runs xApplyXsl, which chains the
 * stylesheets over the source text. The stack is popped in a finally block, so it stays balanced
 * when the source or a transform throws.
 */
package com.velvevo.m.co.agent.sortie;

import com.velvevo.m.co.composant.sortie.HComposantTypeSortie;
import com.velvevo.m.co.composant.sortie.WComposantSortie;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.donnee.HDonneeUtils;
import com.velvevo.m.co.donnee.IHDonneeCalculate;
import com.velvevo.s.fw.util.xml.HPoolXmlReader;
import com.velvevo.src.feature.paths.SrcFeaturePaths;
import com.velvevo.xsldom.xalan.stree.DocumentImpl;
import com.velvevo.xsldom.xalan.stree.StreeDOMBuilder;
import com.velvevo.xsldom.xpath.objects.XObject;

import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.fw.pools.PoolBuffers;
import eu.velvevo.fw.stream.chars.WriterClob;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.List;

import javax.xml.transform.Result;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;

/**
 * Donnée qui affiche le résultat d'un agent de sortie.
 */
public class XDonneeResultatSortie implements IHDonneeCalculate {

  /**
   * Agent whose component supplies the source and the stylesheets; it is pushed on the dialog's
   * execution stack during each computation and passed to every stylesheet as vAgent.
   */
  protected HAgentSortie fAgent = null;
  /**
   * Optional argument forwarded to the source and, only when not null, to each stylesheet as
   * vArguments.
   */
  protected Object fArgument = null;
  /**
   * Dialog handed to the source and to every stylesheet as vDialog; its execution stack is pushed
   * before and popped after each computation.
   */
  protected IHDialog fDialog = null;

  public XDonneeResultatSortie(HAgentSortie pAgent, IHDialog pDialog, Object pArg) {
    fAgent = pAgent;
    fArgument = pArg;
    fDialog = pDialog;
  }


  /**
   * Final alias of getString; the other h-prefixed methods below delegate in the same way to the
   * interface methods.
   */
  public final String hGetValue() throws Exception {
    return getString();
  }

  public final String hGetMime() throws Exception {
    return getMime();
  }

  public final String hGetUrlRessource() throws Exception {
    return getUrlRes();
  }

  public final boolean hIsRessourceRef() throws Exception {
    return isResRef();
  }

  public final void hWriteValue(Writer pOut) throws Exception {
    writeValue(pOut);
  }

  @Override
  public final String getMime() throws Exception {
    // The MIME type comes from the source alone, even when stylesheets will transform its output,
    // and the agent is not pushed on the execution stack for this call.
    return ((WComposantSortie) fAgent.hGetComposant()).hGetSource().getMime(fDialog, fAgent, fArgument);
  }

  @Override
  public final String getUrlRes() throws Exception {
    // Always throws; isResRef returns false, so callers read this value through getString, getNode
    // or writeValue instead.
    throw new Exception("Cette donnée n'est pas une ressource statique.");
  }

  @Override
  public final String getString() throws Exception {
    try {
      // The push sits inside the try, so the finally pop runs on every exit, including the early
      // return when there are no stylesheets.
      fDialog.hExecStackPush(fAgent);
      WComposantSortie composant = (WComposantSortie) fAgent.hGetComposant();
      HComposantTypeSortie type = (HComposantTypeSortie) composant.hGetComposantType();
      List<Templates> stylesheets = type.hGetTransformsList();
      if ((stylesheets == null) || (stylesheets.size() == 0)) {
        return composant.hGetSource().getString(fDialog, fAgent, fArgument);
      }
      // Lecture du résultat
      StringWriter out = PoolBuffers.popStringWriter();
      // The writer is borrowed from a shared pool and handed back in the finally block, so the
      // text is copied out with substring before the writer is freed.
      String result = "";
      try {
        // Applications des XSl
        xApplyXsl(stylesheets, composant, new StreamResult(out));
        result = out.getBuffer().substring(0);
      } finally {
        PoolBuffers.freeStringWriter(out);
      }
      return result;
    } finally {
      fDialog.hExecStackPop();
    }
  }

  @Override
  public Node getNode() throws Exception {
    try {
      fDialog.hExecStackPush(fAgent);
      WComposantSortie composant = (WComposantSortie) fAgent.hGetComposant();
      HComposantTypeSortie type = (HComposantTypeSortie) composant.hGetComposantType();
      List<Templates> stylesheets = type.hGetTransformsList();
      if ((stylesheets == null) || (stylesheets.size() == 0)) {
        return composant.hGetSource().getNode(fDialog, fAgent, fArgument);
      }
      // Lecture du résultat
      DocumentImpl res = new DocumentImpl(false);
      // Applications des XSl
      xApplyXsl(stylesheets, composant, new SAXResult(new StreeDOMBuilder(res)));
      // The transforms stream SAX events into StreeDOMBuilder, which fills res; setComplete marks
      // the document finished. If xApplyXsl returns early, the document has no children.
      res.setComplete(true);
      return res;
    } finally {
      fDialog.hExecStackPop();
    }
  }

  @Override
  public final boolean isResRef() throws Exception {
    return false;
  }

  @Override
  public final void writeValue(Writer pOut) throws Exception {
    try {
      fDialog.hExecStackPush(fAgent);
      WComposantSortie composant = (WComposantSortie) fAgent.hGetComposant();
      HComposantTypeSortie type = (HComposantTypeSortie) composant.hGetComposantType();
      List<Templates> stylesheets = type.hGetTransformsList();
      if ((stylesheets == null) || (stylesheets.size() == 0)) {
        // With tracing on, the whole source text is built as a string so it can be logged before
        // being written; otherwise the source writes straight into pOut with no intermediate
        // string.
        if (HAgentSortie.sTrace.isEnabled()) {
          String str = composant.hGetSource().getString(fDialog, fAgent, fArgument);
          HAgentSortie.sTrace.publishDebug(str);
          pOut.write(str);
        } else {
          composant.hGetSource().writeValue(pOut, fDialog, fAgent, fArgument);
        }
      } else {
        // Applications des XSl
        xApplyXsl(stylesheets, composant, new StreamResult(pOut));
      }
    } finally {
      fDialog.hExecStackPop();
    }
  }

  /**
   * Applique successivement les XSL à la source de la sortie, la dernière écrivant dans pRes.
   */
  protected void xApplyXsl(List<Templates> stylesheets, WComposantSortie pComposant, Result pRes) throws Exception {
    try {
      // The source is read as text and reparsed into a DOM; a null, empty or whitespace-only text
      // ends the method without writing anything to pRes, as does a string that yields no
      // document.
      String strRes = pComposant.hGetSource().getString(fDialog, fAgent, fArgument);
      if (strRes != null) {
        strRes = strRes.trim();
      }
      if (strRes == null || strRes.length() == 0) {
        return;
      }
      Node docRes = HDonneeUtils.hGetDocumentFromString(strRes);
      if (docRes == null) {
        return;
      }
      // One resolver and one system id serve every stylesheet in the chain, so each transform
      // resolves URIs against the component's source document.
      SrcFeaturePaths.SrcNodeResolver resolver = SrcFeaturePaths.newSrcNodeResolver(fAgent.hGetComposant().hGetDocSource(), fAgent);
      String sysId = SrcFeaturePaths.getXmlSystemId(resolver);
      // Every stylesheet but the last writes into a fresh in-memory DOM that becomes the next
      // one's input; with three stylesheets, indexes 0 and 1 run in the loop and index 2 writes to
      // pRes. A list of one skips the loop, and the three callers only pass a non-empty list.
      int dernier = stylesheets.size() - 1;
      for (int i = 0; i < dernier; i++) {
        Transformer transformer = stylesheets.get(i).newTransformer();
        // Ajout des paramètres à la transfo
        pComposant.hGetUnivers().hGetContenuMgr().hSetAliasPublic(transformer, fAgent);
        // Every transformer gets the same parameters: the content manager's public aliases, the
        // dialog, the agent wrapped in an XObject and the argument when present.
        transformer.setParameter("vDialog", fDialog);
        transformer.setParameter("vAgent", new XObject(fAgent));
        if (fArgument != null) {
          transformer.setParameter("vArguments", fArgument);
        }
        // Resolver de Src
        transformer.setURIResolver(resolver);
        DOMResult dest = new DOMResult(new DocumentImpl(false));
        // Applications des XSl
        transformer.transform(new DOMSource(docRes, sysId), dest);
        docRes = dest.getNode();
      }
      // The last stylesheet is set up exactly like the loop body, but it writes to the caller's
      // result instead of an intermediate DOM.
      Transformer transformer = stylesheets.get(dernier).newTransformer();
      // Ajout des paramètres à la transfo
      pComposant.hGetUnivers().hGetContenuMgr().hSetAliasPublic(transformer, fAgent);
      transformer.setParameter("vDialog", fDialog);
      transformer.setParameter("vAgent", new XObject(fAgent));
      if (fArgument != null) {
        transformer.setParameter("vArguments", fArgument);
      }
      // Resolver de Src
      transformer.setURIResolver(resolver);
      // Applications des XSl
      transformer.transform(new DOMSource(docRes, sysId), pRes);
      return;
    } catch (Exception e) {
      // Any failure, whether reading the source, parsing or transforming, is rethrown with the
      // agent's path added to its message.
      throw (Exception) LogMgr.addMessage(e, "Echec à la transformation de l'agent : " + fAgent.hGetAgentPath());
    }
  }

  /**
   * Lecture d'un document dans un Buffer, en utilisant un reader pour l'encodage de la source
   */
  public static final Document hGetDocumentFromBuf(WriterClob pBuffer) throws Exception, SAXNotRecognizedException, SAXNotSupportedException,
  IOException, SAXException {
    // The text is parsed through the buffer's own reader, as the doc comment says, and the builder
    // is also registered as lexical handler, so comments and CDATA events reach it too.
    DocumentImpl res = new DocumentImpl(false);
    XMLReader reader = HPoolXmlReader.hGet().hGetXmlReader(true, false);
    try {
      StreeDOMBuilder build = new StreeDOMBuilder(res);
      reader.setContentHandler(build);
      reader.setProperty("http://xml.org/sax/properties/lexical-handler", build);
      reader.parse(new InputSource(pBuffer.getReader(true)));
    } finally {
      // The pooled reader is handed back even when parsing fails.
      HPoolXmlReader.hGet().hFreeXmlReader(reader);
    }
    return res;
  }
}
