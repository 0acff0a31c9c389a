/*
 * Holds one item's content in one of three forms: a source stream, a replayable cached copy of it,
 * or a parsed DOM wrapped as a lazily serialized blob. Streams, the DOM or a blob are handed out
 * from whichever form is current. getDom parses the cached stream, canonizes the result and stores
 * it in fFromDoc; from then on the stream getters read the serialized DOM instead of the source.
 * Mutators edit the DOM and call mutateStream, which records them (chaining repeats) and installs
 * the new document or stream. closeAndPurgeCache, substituteStream and asBlobAndClose release the
 * cached forms.
 */
package com.velvevo.m.bdp.module.save;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.module.identif.HTreatIdentif;
import com.velvevo.m.bdp.module.mut.IMutator;

import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.fw.stream.bytes.FullBufferedInputStream;
import eu.velvevo.fw.stream.bytes.IBlob;
import eu.velvevo.fw.stream.bytes.OutputStreamBlob;
import eu.velvevo.fw.util.lang.TunneledException;
import eu.velvevo.xml.parser.PoolXmlReader;
import eu.velvevo.xml.serializer.xerces.impl.DOMCanonizer;
import com.velvevo.xsldom.xalan.stree.DocumentXmlIdStatic;
import com.velvevo.xsldom.xalan.stree.StreeDOMBuilder;
import com.velvevo.xsldom.xml.utils.WrappedRuntimeException;
import com.velvevo.xsldom.xpath.XPathContext;

import java.io.CharConversionException;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Object which readS/mutateS/save a BDP item. <br/>
 * <br/>
 * It can be feed by a source stream and has multiple access methods to this stream :<br/>
 * <ul>
 * <li>{@link #getCachedInputStream()} : returns a new stream on the same data that
 * the source stream;</li>
 * </ul>
 * 
 */
public class StreamHandler {

  /**
   * Mode passed to every DOMCanonizerSc that this handler and its blobs create.
   */
  protected DOMCanonizer.ECanonizerMode fCanonizedMode;
  protected InputStream fStream;
  /**
   * Created on the first getCachedInputStream call so the source can be read more than once; null
   * until then and after closeStreams.
   */
  protected FullBufferedInputStream fCachedStream;
  /**
   * When non-null, the DOM form takes precedence over fStream and fCachedStream in both stream
   * getters.
   */
  protected OutputStreamBlobFromDoc fFromDoc;
  protected XPathContext fXPathCtx;
  /**
   * Set when a parse fails so getDom does not retry on the same stream; reset by substituteStream
   * and mutateStream.
   */
  protected boolean fLoadXmlFailed;
  /**
   * Null until the first mutateStream; becomes a ChainedMutator once a second mutator is recorded.
   */
  protected IMutator fMutator;

  /**
   * Blob whose bytes are produced from a DOM on first demand; fCanonized records whether fDom was
   * already canonized, so canonization is done at most once per document.
   */
  protected static class OutputStreamBlobFromDoc extends OutputStreamBlob {
    protected Document fDom;
    protected DOMCanonizer.ECanonizerMode fCanonizedMode;
    protected boolean fCanonized;

    public OutputStreamBlobFromDoc(Document pDom, DOMCanonizer.ECanonizerMode pCanonizedMode, boolean pAlreadyCanonized) {
      fDom = pDom;
      fCanonizedMode = pCanonizedMode;
      fCanonized = pAlreadyCanonized;
    }

    public Document getDom() {
      return fDom;
    }

    /**
     * Canonizes in place, so getDom afterwards returns this same, now canonized, document.
     */
    public Document getCanonizedDom() {
      if (fDom != null && !fCanonized) {
        new DOMCanonizerSc(fCanonizedMode).canonizeDoc(fDom);
        fCanonized = true;
      }
      return fDom;
    }

    @Override
    protected void fillLazyBlob() {
      try {
        // The canonizer is asked to canonize only if that was not done yet; the flag is then set
        // so getCanonizedDom skips it.
        new DOMCanonizerSc(fCanonizedMode).serializeDoc(fDom, !fCanonized, this);
        fCanonized = true;
      } catch (Exception e) {
        throw TunneledException.wrap(e);
      }
    }

    /**
     * Once filled, the blob's bytes reflect the old document, so a fresh uncanonized blob is
     * returned and the caller must replace its reference; otherwise this blob is reused with the
     * new document.
     */
    OutputStreamBlobFromDoc updateDoc(Document pDom) {
      if (isFilled()) {
        closeStream();
        return new OutputStreamBlobFromDoc(pDom, fCanonizedMode, false);
      } else {
        fDom = pDom;
        fCanonized = false;
      }
      return this;
    }
  }

  public StreamHandler(InputStream pStreamSrc, DOMCanonizer.ECanonizerMode pCanonizedMode) {
    fStream = pStreamSrc;
    fCanonizedMode = pCanonizedMode;
  }

  /**
   * Example: the first call wraps fStream; a second call rewinds the same wrapper so reading
   * restarts from the first byte. With a DOM present, the serialized DOM is read instead.
   */
  public InputStream getCachedInputStream() {
    if (fFromDoc != null) return fFromDoc.getInputStream(false);
    if (fCachedStream == null) {
      fCachedStream = new FullBufferedInputStream(fStream);
    } else {
      fCachedStream.rewind();
    }
    return fCachedStream;
  }

  /**
   * For the final read, the buffered bytes are replayed and then followed by the unread remainder
   * of the source when disconnectSubInputStream returns one.
   */
  public InputStream getLastInputStream() throws Exception {
    if (fFromDoc != null) return fFromDoc.getInputStream(true);
    InputStream vStream = fStream;
    if (fCachedStream != null) {
      InputStream vRest = fCachedStream.disconnectSubInputStream();
      fCachedStream.rewindForLastRead();
      if (vRest != null) {
        vStream = new SequenceInputStream(fCachedStream, vRest);
      } else {
        vStream = fCachedStream;
      }
    }
    return vStream;
  }

  /**
   * Also drops the DOM blob and the XPath context, unlike closeStreams, which mutateStream uses so
   * that the DOM survives.
   */
  public void closeAndPurgeCache() {
    closeStreams();
    if (fFromDoc != null) {
      fFromDoc.closeStream();
      fFromDoc = null;
    }
    fXPathCtx = null;
  }

  protected void closeStreams() {
    if (fCachedStream != null) {
      fCachedStream.destroy();
      fCachedStream = null;
    }
    // fStream is closed but not cleared; close errors are only logged.
    if (fStream != null) {
      try {
        fStream.close();
      } catch (Exception e) {
        LogMgr.publishException(e);
      }
    }
  }

  /**
   * Uses the richest form present: the DOM blob, else the buffered bytes, else a copy of the
   * source. Every branch then purges the handler. In the DOM branch fFromDoc is cleared first so
   * that closeAndPurgeCache does not close the blob being returned.
   */
  public IBlob asBlobAndClose() {
    IBlob vBlob;
    if (fFromDoc != null) {
      vBlob = fFromDoc;
      fFromDoc = null;
      closeAndPurgeCache();
    } else if (fCachedStream != null) {
      vBlob = fCachedStream.asBlobAndDestroy();
      closeAndPurgeCache();
    } else {
      OutputStreamBlob vOutBlob = new OutputStreamBlob();
      vOutBlob.writeFrom(fStream, false);
      vBlob = vOutBlob;
      closeAndPurgeCache();
    }
    return vBlob;
  }

  public boolean isDomAvailable() {
    return fFromDoc != null;
  }

  /**
   * Returns null when parsing failed, now or earlier. Parsing reads the cached stream, so the
   * bytes remain available to getCachedInputStream.
   */
  public Document getDom(String pSrcUri) {
    if (fFromDoc == null && !fLoadXmlFailed) {
      XMLReader vXmlReader = PoolXmlReader.singleton().popXmlReader(true);
      InputStream vInput = getCachedInputStream();
      try {
        InputSource vSaxSource = new InputSource();
        vSaxSource.setByteStream(vInput);
        // For a URI ending in .xsl, namespaces are forced on attributes and the canonizer keeps
        // unused namespace declarations.
        boolean vNsPreserved = pSrcUri.endsWith(".xsl");
        DocumentXmlIdStatic.DocumentXmlIdStaticSync sync = new DocumentXmlIdStatic.DocumentXmlIdStaticSync();
        StreeDOMBuilder vContentHandler = new StreeDOMBuilder(sync);
        if (vNsPreserved) vContentHandler.forceNsOnAttributes(true);
        vXmlReader.setContentHandler(vContentHandler);
        vXmlReader.setProperty("http://xml.org/sax/properties/lexical-handler", vContentHandler);
        vXmlReader.parse(vSaxSource);
        DOMCanonizerSc vCanonizer = new DOMCanonizerSc(fCanonizedMode);
        if (vNsPreserved) vCanonizer.setRemoveUnusedNs(false);
        // Stored as already canonized, so neither getCanonizedDom nor serialization canonizes it
        // again.
        fFromDoc = new OutputStreamBlobFromDoc(vCanonizer.canonizeDoc(sync), fCanonizedMode, true);
      } catch (Exception e) {
        // Wrapped exceptions are unwrapped so that the IOException test below sees the real cause.
        Exception vTargetExc = e instanceof WrappedRuntimeException ? ((WrappedRuntimeException)e).getException() : e;
        fLoadXmlFailed = true;
        if (vInput != null) {
          try {
            vInput.close();
          } catch (Exception ee) {
            LogMgr.publishException(ee);
          }
        }
        // An I/O failure other than an encoding problem purges the cache and is rethrown. Any
        // other failure, such as malformed XML, is logged only when tracing is on, and getDom
        // returns null.
        if (vTargetExc instanceof IOException && !(vTargetExc instanceof CharConversionException)) {
          closeAndPurgeCache();
          throw LogMgr.wrapMessage(e, "Echec à la récupération du stream complet de " + pSrcUri);
        } else if (HTreatIdentif.sTrace.isEnabled()) {
          LogMgr.publishException(e, "Echec au parsing XML du fichier " + pSrcUri);
        } else {
          LogMgr.removeException(e);
        }
        fFromDoc = null;
      } finally {
        // The reader goes back to the pool on every path.
        PoolXmlReader.singleton().freeXmlReader(vXmlReader);
      }
    }
    return fFromDoc != null ? fFromDoc.getDom() : null;
  }

  /**
   * Parses first if needed; returns null when parsing fails.
   */
  public Document getCanonizedDom(String pSrcUri) {
    if (fFromDoc == null) getDom(pSrcUri);
    return fFromDoc != null ? fFromDoc.getCanonizedDom() : null;
  }

  public XPathContext getXPathContext() {
    if (fXPathCtx == null) fXPathCtx = new XPathContext();
    return fXPathCtx;
  }

  public boolean isLoadXmlFailed() {
    return fLoadXmlFailed;
  }

  /**
   * Discards all cached forms and any earlier parse failure; the mutator history is kept.
   */
  public void substituteStream(InputStream pStream) {
    closeAndPurgeCache();
    fLoadXmlFailed = false;
    fStream = pStream;
  }

  public boolean isMutated() {
    return fMutator != null;
  }

  public IMutator getMutator() {
    return fMutator;
  }

  /**
   * Only the streams are closed, so an existing DOM blob can be updated instead of rebuilt.
   * pStream becomes the new source. When pDoc is given it becomes the current DOM; otherwise an
   * existing DOM blob stays and keeps precedence over pStream.
   */
  public void mutateStream(IMutator pMutator, InputStream pStream, Document pDoc, IHWorkspace pWsp) {
    closeStreams();
    fLoadXmlFailed = false;
    // Ajout du mutateur
    if (fMutator == null) {
      fMutator = pMutator;
    } else {
      if (fMutator instanceof ChainedMutator) {
        ((ChainedMutator) fMutator).add(pMutator);
      } else {
        fMutator = new ChainedMutator(fMutator, pMutator);
      }
    }
    fStream = pStream;
    if (pDoc != null) {
      if (fFromDoc == null) {
        fFromDoc = new OutputStreamBlobFromDoc(pDoc, fCanonizedMode, false);
      } else {
        // updateDoc may return a new blob, so its result must be reassigned.
        fFromDoc = fFromDoc.updateDoc(pDoc);
      }
    }
  }

  /**
   * Takes effect immediately: the mutator edits the DOM and records itself on this handler.
   */
  public void setItemVersion(String pSrcUri, int pVersion, IHWorkspace pWsp) {
    new SetVersionMutator(pVersion).mutate(pSrcUri, this, pWsp);
  }

  /**
   * Mutator de changement de la version
   */
  protected static class SetVersionMutator implements IMutator {

    protected int fVersion;

    SetVersionMutator(int pVersion) {
      fVersion = pVersion;
    }

    @Override
    public void mutate(String pSrcUri, StreamHandler pStream, IHWorkspace pWsp) {
      Document vDoc = pStream.getDom(pSrcUri);
      // Version 0 removes the attribute; any other value, such as 3, writes version="3" on the
      // root element.
      if (fVersion == 0) {
        vDoc.getDocumentElement().removeAttribute("version");
      } else {
        vDoc.getDocumentElement().setAttribute("version", Integer.toString(fVersion));
      }
      // No stream is passed, so the edited DOM becomes the content served afterwards.
      pStream.mutateStream(this, null, vDoc, pWsp);
    }

    @Override
    public void toLogInfo(StringBuilder pBuf) {
      pBuf.append("Set version: ").append(fVersion);
    }

  }

  /**
   * Mutateur multiple
   */
  protected static class ChainedMutator extends ArrayList<IMutator> implements IMutator {

    /**
     * Starts with room for three mutators; later ones are appended by mutateStream.
     */
    ChainedMutator(IMutator pFirst, IMutator pSecond) {
      super(3);
      add(pFirst);
      add(pSecond);
    }

    @Override
    public void mutate(String pSrcUri, StreamHandler pStream, IHWorkspace pWsp) {
      // Replays the mutators in the order they were recorded.
      for (IMutator vMutator : this) {
        vMutator.mutate(pSrcUri, pStream, pWsp);
      }
    }

    @Override
    public void toLogInfo(StringBuilder pBuf) {
      // Writes one line per mutator, each prefixed with a dash.
      for (IMutator vMutator : this) {
        pBuf.append("- ");
        vMutator.toLogInfo(pBuf);
        pBuf.append("\n");
      }
    }
  }

}
