/*
 * Loads and saves an instance definition as an XML "support" document that lists sub-instance URIs
 * and a prescription reference, and embeds one or more instances, each rooted at an "in" element.
 * xLoadStream parses with XInstDefSaxHandler. That handler fills the outer fields, binds the
 * prescription through the subclass, and either hands the selected "in" subtree to a new
 * WInstanceBdp or aborts early with a stop exception when the instance is not wanted. xWriteData
 * writes the header fields again and then picks one of several routes: copy the original data
 * through XInstDefCopySaxHandler while swapping in the current instance, serialize the in-memory
 * instance, or copy the raw original bytes from the first "<in" onward. The w-setters notify the
 * loaded instance, so fInst must be set before they are called.
 */
package com.velvevo.m.bdp.univers.support;

import com.velvevo.m.bdp.item.IHItemDef;
import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.itemtype.IHItemType;
import com.velvevo.m.bdp.module.genpresc.IHModuleGenPresc;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.instance.IWInstFormation;
import com.velvevo.m.co.prescription.IWPrescription;
import com.velvevo.m.co.univers.IWInstanceDef;
import com.velvevo.s.fw.util.xml.HPoolXmlReader;
import com.velvevo.serializer.simple.IXmlWriter;
import com.velvevo.serializer.simple.XmlWriterAppendable;

import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.fw.pools.PoolBuffers;
import eu.velvevo.fw.stream.bytes.OutputStreamBlob;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public abstract class HInstanceDefBase implements IWInstanceDef, Serializable {

  public static final String TAG_SUPPORT = "support";
  public static final String TAG_SUBINSTDEF = "subInstDef";
  public static final String TAG_SUBINST = "subInst";
  public static final String TAG_SUBINST_ATT_URI = "uri";
  public static final String TAG_PRESC = "presc";
  public static final String TAG_PRESC_ATT_CD = "cd";
  public static final String TAG_PRESC_ATT_SP = "sp";
  public static final String TAG_XXX_ATT_CDGEN = "cdGen";
  public static final String TAG_USER = "user";
  public static final String TAG_USER_ATT_LOGIN = "login";
  public static final String TAG_USER_ATT_ROLE = "role";

  /**
   * Shared empty defaults; sVide2 holds a single empty row so callers of hGetActeursId get an
   * array, not null.
   */
  private static String[] sVide = new String[0];
  private static String[][] sVide2 = new String[][] {sVide};

  private static final long serialVersionUID = 846766141178812226L;

  /**
   * The prefix decides the subclass: "D*abc" gives HInstanceDefDataInItem, any other id gives
   * HInstanceDefNoData; a null id throws NullPointerException from startsWith.
   */
  public static HInstanceDefBase createInstanceFromId(WInstancesMgrBdp pInstMgr, String pDefId) throws Exception {
    if (pDefId.startsWith("D*")) {
      return new HInstanceDefDataInItem(pInstMgr, pDefId);
    } else {
      return new HInstanceDefNoData(pInstMgr, pDefId);
    }
  }

  /**
   * Returns the text after the last '_': "a_b_12" gives "12"; with no '_' lastIndexOf is -1, so
   * the whole string comes back.
   */
  public static String getCdGenFromUriSubInst(String uri) {
    if (uri != null) {
      return uri.substring(uri.lastIndexOf('_') + 1);
    }
    return null;
  }

  protected String fIdInst = null;
  protected IHWorkspace fWsp = null;
  protected String fIcone = null;
  protected String fIntitule = null;
  protected String fSpPresc = null;
  protected String fCdPresc = null;
  protected String fCdGenPresc = null;
  protected transient IHItemDef fItemDefPresc = null;
  /**
   * Parallel to fActeursId: row i of fActeursId lists the actor ids holding role fRolesCodes[i].
   */
  protected String[] fRolesCodes = sVide;
  protected String[][] fActeursId = sVide2;
  /**
   * Transient fields are not serialized with this object.
   */
  protected transient WInstancesMgrBdp fInstancesMgr = null;

  protected IWPrescription fPresc = null;
  protected transient WInstanceBdp fInst = null;
  protected transient IHModuleGenPresc fModuleGen = null;

  /**
   * cdGen attribute read from the support root and written back unchanged by xWriteData.
   */
  protected String fCdGenSupport = null;
  /**
   * When set, only the "in" inside the subInst with this URI is loaded into fInst; when null, an
   * "in" outside any subInst is loaded.
   */
  protected String fUriSubInst = null;
  /**
   * URIs gathered from subInstDef tags during loading, in document order.
   */
  protected List fListSubInst = null;

  /**
   * Set when loading stopped before parsing the embedded instance, so saving must copy those bytes
   * from the original data.
   */
  protected boolean fContentWithInstance = false;

  public HInstanceDefBase(WInstancesMgrBdp pInstanceMgr) {
    fInstancesMgr = pInstanceMgr;
  }

  /**
   * xSetIdInst runs from this constructor, before the subclass's own field initializers have run.
   */
  public HInstanceDefBase(WInstancesMgrBdp pInstanceMgr, String pIdInst) throws Exception {
    fInstancesMgr = pInstanceMgr;
    xSetIdInst(pIdInst);
  }

  @Override
public final String[][] hGetActeursId() {
    return fActeursId == null ? sVide2 : fActeursId;
  }

  @Override
public final String[] hGetActeursIdByRole(String pCodeRole) {
    // Returns the row for the first matching role; e.g. roles {"a","b"} with actors {{"x"}}: "a"
    // gives {"x"}, "b" gives an empty array, "c" gives null.
    if (fActeursId != null) {
      int idxRole = -1;
      for (int i = 0; i < fRolesCodes.length; i++) {
        if (fRolesCodes[i].equals(pCodeRole)) {
          idxRole = i;
          if (idxRole >= fActeursId.length) {
            return sVide;
          }
          String[] acteurs = fActeursId[idxRole];
          return acteurs == null ? sVide : acteurs;
        }
      }
    }
    return null;
  }

  @Override
public final String hGetIcone() {
    return fIcone;
  }

  @Override
public final String hGetID() throws Exception {
    return fIdInst;
  }

  @Override
public final String hGetIntitule() {
    // With no explicit title and a generator module set, the title is built on each call as "code
    // : generator title" and is not stored.
    if (fIntitule == null) {
      if (fModuleGen != null) {
        return fModuleGen.hGetCodeModule() + " : " + fModuleGen.getGeneratorTitle();
      }
    }
    return fIntitule;
  }

  @Override
public final String hGetPrescriptionId() {
    // Always null here, and wSetPrescriptionId always throws.
    return null;
  }

  @Override
public final String[] hGetRolesCodes() {
    return fRolesCodes == null ? sVide : fRolesCodes;
  }

  public final IHModuleGenPresc hGetModuleGenPresc() {
    return fModuleGen;
  }

  public final String hGetSpPresc() {
    return fSpPresc;
  }

  public final String hGetCdPresc() {
    return fCdPresc;
  }


  @Override
  public final List hListModuleGenPresc() throws Exception {
    // Resolves the item type of the prescription item through the workspace and collects its
    // IHModuleGenPresc modules; the list is empty when the workspace, item def or type is missing.
    ArrayList res = new ArrayList();
    if (fWsp != null && fItemDefPresc != null) {
      IHItemType itemTypePresc = fWsp.hGetItemType(fItemDefPresc.getUriSs());
      if (itemTypePresc != null) {
        itemTypePresc.hListModulesByClass(res, IHModuleGenPresc.class);
      }
    }
    return res;
  }

  @Override
public final boolean hIsUserRole(String pCodeRole, String pIdActeur) {
    // A null actor, or a role not listed (null array from hGetActeursIdByRole), gives false.
    if (pIdActeur != null) {
      String[] acteurs = hGetActeursIdByRole(pCodeRole);
      for (int j = 0; acteurs != null && j < acteurs.length; j++) {
        if (pIdActeur.equals(acteurs[j])) {
          return true;
        }
      }
    }
    return false;
  }

  @Override
public final IWInstFormation hGetInstance() throws Exception {
    return fInst;
  }

  public final void wSetActeursId(String[][] pActeursId) throws Exception {
    // Each setter stores the value and then tells the instance its definition changed; fInst is
    // dereferenced directly.
    fActeursId = pActeursId;
    fInst.wDefinitionUpdated(this);
  }

  public final void wSetIcone(String pIcone) throws Exception {
    fIcone = pIcone;
    fInst.wDefinitionUpdated(this);
  }

  public final void wSetIntitule(String pIntitule) throws Exception {
    fIntitule = pIntitule;
    hGetInstance().wDefinitionUpdated(this);
  }

  public final void wSetPrescriptionId(String pIdPresc) throws Exception {
    throw LogMgr.newException("Méthode non implémentée pour cet InstanceDef de type " + this.getClass().getName());
  }

  public final void wSetRolesCodes(String[] pCodesRole) throws Exception {
    fRolesCodes = pCodesRole;
    fInst.wDefinitionUpdated(this);
  }

  public final String hGetUriSubInst() {
    return fUriSubInst;
  }

  public void hSave(IHDialog pCtx) throws Exception {
  }

  public final void hResetInstance() throws Exception {
    // Discards any loaded content and binds a new empty instance to the current prescription.
    fInst = new WInstanceBdp(this, fPresc, true);
  }

  protected void xUnload() {
  }

  protected final void xLoadStream(InputStream pStm, boolean pLoadInstance) throws Exception {
    try {
      if (pStm != null) {
        InputSource source = new InputSource(pStm);
        // Reader taken from the shared pool; the finally block hands it back even when parsing
        // fails.
        XMLReader xr = HPoolXmlReader.hGet().hGetXmlReader(true, false);
        try {
          ContentHandler instanceDefSaxHandler = new XInstDefSaxHandler(pLoadInstance);
          xr.setContentHandler(instanceDefSaxHandler);
          xr.parse(source);

        } catch (SAXException e) {
          // Le handler a levé une exception pour s'arrêter le plus tôt possible lorsque l'instance n'est pas à charger
          if (pLoadInstance || e.getMessage() != XInstDefSaxHandler.MESSAGE_STOP) {
            throw e;
          } else {
            // Parsing stopped at the "in" element, so the data holds an instance that was not
            // read.
            fContentWithInstance = true;
          }
        } finally {
          HPoolXmlReader.hGet().hFreeXmlReader(xr);
        }
      }
      // Si l'instance n'a pas pu être chargée on la crée a vide si nécessaire
      if (pLoadInstance && fInst == null) {
        fInst = new WInstanceBdp(this, fPresc, true);
      }
    } catch (SAXException e) {
      // Unwraps the cause the handler wrapped in a SAXException, so the caller sees the original
      // exception with the parse message added.
      if (e.getException() != null && e.getException() != e) {
        Exception cause = e.getException();
        LogMgr.removeException(e);
        throw (Exception) LogMgr.addMessage(cause, "Echec à la génération : " + e.getMessage());
      }
      throw (Exception) LogMgr.addMessage(e, "Echec à la génération.");
    } catch (Exception e) {
      throw (Exception) LogMgr.addMessage(e, "Echec à la génération.");
    } finally {
      // The input stream is always closed here; a failure while closing is ignored.
      if (pStm != null) {
        try {
          pStm.close();
        } catch (Exception e1) {
        }
      }
    }
  }

  protected abstract void xSetIdInst(String define) throws Exception;

  /**
   * Stored XML of this definition, read again while saving; null means nothing is stored.
   */
  protected abstract InputStream xGetOriginalData() throws Exception;

  /**
   * Called by the parser with sp dots already turned into slashes; the third argument is the presc
   * tag's cdGen.
   */
  public abstract void wSetPrescription(String sp, String cd, String cdgen) throws Exception;

  protected void xSerializeInst(IXmlWriter pTarget) throws Exception {
    // Writes fInst as XML; the copy handler calls this to put the current instance in place of the
    // stored one.
    HInstanceSaxHandlerWsp.hSerialize(fInst, pTarget);
  }

  protected void xWriteData(OutputStreamBlob pStm) throws UnsupportedEncodingException, Exception, IOException, SAXException {
    OutputStreamWriter osw = new OutputStreamWriter(pStm, "UTF-8");
    XmlWriterAppendable writer = new XmlWriterAppendable(osw);
    writer.writeHeaderXml("UTF-8");
    writer.writeStartTag(TAG_SUPPORT);
    // cdGen is written only if it was read or set, so a document without it stays without it.
    if (fCdGenSupport != null) writer.writeAttribute(TAG_XXX_ATT_CDGEN, fCdGenSupport);
    writer.writeEndOpenTag();
    // The current sub-instance is listed first, and only when an instance is loaded; the loop
    // below skips that URI to avoid a duplicate.
    if (fUriSubInst != null && fInst != null) {
      writer.writeStartTag(TAG_SUBINSTDEF);
      writer.writeAttribute(TAG_SUBINST_ATT_URI, fUriSubInst);
      writer.writeEndEmptyTag();
    }
    if (fListSubInst != null) {
      for (int i = 0; i < fListSubInst.size(); i++) {
        String uri = (String) fListSubInst.get(i);
        if (fUriSubInst == null || !fUriSubInst.equals(uri)) {
          writer.writeStartTag(TAG_SUBINSTDEF);
          writer.writeAttribute(TAG_SUBINST_ATT_URI, uri);
          writer.writeEndEmptyTag();
        }
      }
    }
    if (fSpPresc != null) {
      writer.writeStartTag(TAG_PRESC);
      // The sp check repeats the enclosing condition; cd is optional.
      if (fSpPresc != null) writer.writeAttribute(TAG_PRESC_ATT_SP, fSpPresc);
      if (fCdPresc != null) writer.writeAttribute(TAG_PRESC_ATT_CD, fCdPresc);
      writer.writeEndEmptyTag();
    }
    // With sub-instances, the original data is replayed so the other sub-instances survive and the
    // current one is replaced by fInst.
    if (fListSubInst != null || (fUriSubInst != null && fInst != null)) {
      InputStream instanceDefStream = xGetOriginalData();
      if (instanceDefStream != null) {
        InputSource source = new InputSource(instanceDefStream);
        XMLReader xmlr = HPoolXmlReader.hGet().hGetXmlReader(true, false);
        try {
          ContentHandler instantiateurSaxHandler = new XInstDefCopySaxHandler(writer);
          xmlr.setContentHandler(instantiateurSaxHandler);
          xmlr.parse(source);
        } finally {
          HPoolXmlReader.hGet().hFreeXmlReader(xmlr);
        }
      } else {
        // With no original data, fInst is written alone inside a subInst tag for fUriSubInst.
        writer.writeStartTag(TAG_SUBINST);
        writer.writeAttribute(TAG_SUBINST_ATT_URI, fUriSubInst);
        writer.writeEndOpenTag();
        xSerializeInst(writer);
        writer.writeCloseTag(TAG_SUBINST);
      }
      // The copy handler never writes the support close tag, so it is written here.
      writer.writeCloseTag(TAG_SUPPORT);
    } else if (fInst != null) {
      xSerializeInst(writer);
      writer.writeCloseTag(TAG_SUPPORT);
    } else if (fContentWithInstance) {
      // Flushes the header and support start tag into pStm before raw bytes are written to pStm
      // directly.
      osw.flush();
      byte[] buffer = PoolBuffers.popBytes4096();
      InputStream instanceDefStream = xGetOriginalData();
      try {
        if (instanceDefStream != null) {
          // Scans for the first '<' followed by "in"; state 1 means a '<' was seen and state 2
          // means "<i". State lives outside the read loop, so a match split across buffers, "<i"
          // at one buffer end and "n" at the next start, is still found.
          int read = instanceDefStream.read(buffer);
          int state = 0;
          boolean endTestInstance = false;
          while (read >= 0) {
            if (!endTestInstance) {
              for (int i = 0; i < read; i++) {
                switch (buffer[i]) {
                case '<':
                  state = 1;
                  break;
                case 'i':
                  if (state == 1)
                    state = 2;
                  else
                    state = 0;
                  break;
                case 'n':
                  if (state == 2) {
                    // Writes "<in" and then the rest of this buffer after the 'n'; later buffers
                    // are copied whole, so the original closing tags, support included, come from
                    // the source.
                    pStm.write('<');
                    pStm.write('i');
                    pStm.write('n');
                    endTestInstance = true;
                    i++;
                    if (i < read) {
                      pStm.write(buffer, i, read - i);
                    }
                    break;
                  } else
                    state = 0;
                  break;
                default:
                  state = 0;
                }
                if (endTestInstance) break;
              }
            } else {
              pStm.write(buffer, 0, read);
            }
            read = instanceDefStream.read(buffer);
          }
          // Without any "<in" nothing was copied, so support is closed here.
          if (!endTestInstance) {
            writer.writeCloseTag(TAG_SUPPORT);
          }
        } else {
          writer.writeCloseTag(TAG_SUPPORT);
        }
      } finally {
        if (instanceDefStream != null) {
          instanceDefStream.close();
        }
        // The buffer returns to the pool even when reading fails.
        PoolBuffers.freeBytes(buffer);
      }

    } else {
      writer.writeCloseTag(TAG_SUPPORT);
    }
    // The byte writer is closed before the XML writer.
    osw.close();
    writer.close();
  }

  /**
   * Inner class: it writes the parsed values into the enclosing definition's fields.
   */
  public class XInstDefSaxHandler extends DefaultHandler {

    protected static final String MESSAGE_STOP = "stop";

    protected ContentHandler fInstanceSaxHandler;
    /**
     * Nesting depth inside the current "in" subtree; 0 means the handler is at support level.
     */
    protected int fDepthSaxChild;
    protected boolean fLoadInstance;
    /**
     * URI of the subInst being read, compared with fUriSubInst when its "in" starts.
     */
    protected String fUriSubInstToLoad;

    public XInstDefSaxHandler(boolean pLoadInstance) {
      fInstanceSaxHandler = null;
      fDepthSaxChild = 0;
      fLoadInstance = true;
      fUriSubInstToLoad = null;
      fLoadInstance = pLoadInstance;
    }

    @Override
    public void startElement(String pUri, String pLocalName, String pQName, Attributes pAtts) throws SAXException {
      // Inside an "in" subtree, every element raises the depth and is forwarded only while an
      // instance handler is delegated to.
      if (fDepthSaxChild > 0) {
        fDepthSaxChild++;
        if (fInstanceSaxHandler != null) fInstanceSaxHandler.startElement(pUri, pLocalName, pQName, pAtts);
      } else {
        try {
          if (TAG_SUPPORT.equals(pLocalName)) {
            fCdGenSupport = pAtts.getValue(TAG_XXX_ATT_CDGEN);
          }
          // Plain if rather than else-if: support is checked on its own, then the other tags.
          if (TAG_SUBINSTDEF.equals(pLocalName)) {
            if (fListSubInst == null) fListSubInst = new ArrayList();
            fListSubInst.add(pAtts.getValue(TAG_SUBINST_ATT_URI));
          } else if (TAG_PRESC.equals(pLocalName)) {
            String spPresc = pAtts.getValue(TAG_PRESC_ATT_SP);
            // Dots become slashes, e.g. "a.b.c" becomes "a/b/c".
            if (spPresc != null) spPresc = spPresc.replace('.', '/');
            wSetPrescription(spPresc, pAtts.getValue(TAG_PRESC_ATT_CD), pAtts.getValue(TAG_XXX_ATT_CDGEN));
            // The prescription object is fetched only when the instance will be loaded and
            // wSetPrescription has set a generator module.
            if (fLoadInstance) {
              if (fModuleGen != null) {
                fPresc = fModuleGen.hGetPrescription(fItemDefPresc);
              }
            }
          } else if (TAG_USER.equals(pLocalName)) {
              // Wrapped below into a SAXException, which xLoadStream unwraps.
              throw LogMgr.newException("Gestion des roles non implémenté dans " + this.getClass().getName());
          } else if (TAG_SUBINST.equals(pLocalName)) {
            fUriSubInstToLoad = pAtts.getValue(TAG_SUBINST_ATT_URI);
          } else if ("in".equals(pLocalName)) {
            if (!fLoadInstance) {
              // Aborts parsing at the first "in" with the message xLoadStream recognises.
              throw new SAXException(MESSAGE_STOP);
            }
            // A different sub-instance is skipped: depth 1 keeps counting its elements, and a null
            // handler means nothing is forwarded.
            if (fUriSubInst != null && (fUriSubInstToLoad == null || !fUriSubInst.equals(fUriSubInstToLoad))) {
              fDepthSaxChild = 1;
              fInstanceSaxHandler = null;
            } else {
              // The new instance's handler also receives this "in" start, so it sees its own root
              // element.
              fInst = new WInstanceBdp(HInstanceDefBase.this, fPresc, true);
              fInstanceSaxHandler = fInst.wGetSaxHandlerForLoadInstance();
              fDepthSaxChild = 1;
              fInstanceSaxHandler.startElement(pUri, pLocalName, pQName, pAtts);
            }
          }
        } catch (SAXException e) {
          // Rethrown unchanged so the stop message keeps its identity.
          throw e;
        } catch (Exception e) {
          throw new SAXException("Echec au parsing de l'instanceDef", e);
        }
      }
    }

    @Override
    public void endElement(String pUri, String pLocalName, String pQName) throws SAXException {
      if (fDepthSaxChild > 0) {
        // The closing "in" is forwarded too; when the depth reaches 0, delegation stops.
        fDepthSaxChild--;
        if (fInstanceSaxHandler != null) {
          fInstanceSaxHandler.endElement(pUri, pLocalName, pQName);
        }
        if (fDepthSaxChild == 0) {
          fInstanceSaxHandler = null;
        }
      }
    }

    @Override
    public void endPrefixMapping(String pPrefix) throws SAXException {
      // The remaining callbacks are forwarded only while an instance subtree is being delegated.
      if (fInstanceSaxHandler != null) fInstanceSaxHandler.endPrefixMapping(pPrefix);
    }

    @Override
    public void ignorableWhitespace(char ac[], int i, int j) throws SAXException {
      if (fInstanceSaxHandler != null) fInstanceSaxHandler.ignorableWhitespace(ac, i, j);
    }

    @Override
    public void setDocumentLocator(Locator pLocator) {
      if (fInstanceSaxHandler != null) fInstanceSaxHandler.setDocumentLocator(pLocator);
    }

    @Override
    public void skippedEntity(String pName) throws SAXException {
      if (fInstanceSaxHandler != null) fInstanceSaxHandler.skippedEntity(pName);
    }

    @Override
    public void startPrefixMapping(String pPrefix, String pUri) throws SAXException {
      if (fInstanceSaxHandler != null) fInstanceSaxHandler.startPrefixMapping(pPrefix, pUri);
    }

    @Override
    public void characters(char[] pChar, int pStart, int pLength) throws SAXException {
      if (fInstanceSaxHandler != null) fInstanceSaxHandler.characters(pChar, pStart, pLength);
    }
  }

  /**
   * Replays the stored document into the writer, keeping subInst wrappers and "in" subtrees and
   * replacing the current instance with fInst.
   */
  public class XInstDefCopySaxHandler extends DefaultHandler {

    protected IXmlWriter fWriter = null;
    protected int fDepthSaxChild = 0;
    /**
     * Per depth, whether the element there has children or text, which decides between a close tag
     * and an empty-tag end.
     */
    protected boolean fContentInTag[] = new boolean[10];
    protected String fUriSubInstToLoad = null;
    /**
     * True while copying an original "in" subtree; false while skipping one that was replaced.
     */
    protected boolean fCopy = false;
    /**
     * Set once fInst is written, so it is not appended again at the end of support.
     */
    protected boolean fCurrentInstSerialized = false;

    public XInstDefCopySaxHandler(IXmlWriter pWriter) {
      fWriter = pWriter;
    }

    protected void setContent(boolean pContent) throws Exception {
      // Grows the array by ten past the current depth so any nesting depth fits.
      if (fDepthSaxChild >= fContentInTag.length) {
        boolean[] tmp = new boolean[fDepthSaxChild + 10];
        System.arraycopy(fContentInTag, 0, tmp, 0, fContentInTag.length);
        fContentInTag = tmp;
      }

      fContentInTag[fDepthSaxChild] = pContent;
      if (pContent) {
        // Marking a parent as having content finishes its open start tag; depth 1 is left out
        // because "in" was opened with writeOpenTag.
        if (fDepthSaxChild > 1) {
          fWriter.writeEndOpenTag();
        }
      }
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
     */
    @Override
    public void startElement(String pUri, String pLocalName, String pQName, Attributes pAtts) throws SAXException {
      try {
        if (fDepthSaxChild > 0) {
          if (fCopy) {
            // Marks the parent as non-empty before the child is written, then the child starts at
            // depth+1 as empty.
            setContent(true);
            fDepthSaxChild++;
            fWriter.writeStartTag(pQName);
            for (int i = 0; i < pAtts.getLength(); i++) {
              fWriter.writeAttribute(pAtts.getQName(i), pAtts.getValue(i));
            }
            setContent(false);
          } else {
            fDepthSaxChild++;
          }
        } else if (TAG_SUBINST.equals(pLocalName)) {
          fUriSubInstToLoad = pAtts.getValue(TAG_SUBINST_ATT_URI);
          fWriter.writeStartTag(TAG_SUBINST);
          fWriter.writeAttribute(TAG_SUBINST_ATT_URI, fUriSubInstToLoad);
          fWriter.writeEndOpenTag();
        } else if ("in".equals(pLocalName)) {
          // The stored instance is copied unless fInst is loaded and this is its slot: both URIs
          // null, or equal. E.g. fUriSubInst "u1": inside subInst "u2" it is copied, inside "u1"
          // it is replaced.
          boolean copyInstance = true;
          if (fInst != null) {
            if (fUriSubInst == null && fUriSubInstToLoad == null) {
              copyInstance = false;
            }
            if (fUriSubInst != null && fUriSubInstToLoad != null && fUriSubInst.equals(fUriSubInstToLoad))
              copyInstance = false;
          }
          if (copyInstance) { // Copie de l'instance depuis l'input source
            fDepthSaxChild = 1;
            fCopy = true;
            fWriter.writeOpenTag(pQName);
            setContent(false);
          } else { // Copie de l'instance à partir de la nouvelle instance
            // fInst is written in place of this subtree, whose elements are then only counted, not
            // copied.
            xSerializeInst(fWriter);
            fCurrentInstSerialized = true;
            fDepthSaxChild = 1;
            fCopy = false;
          }
        }
      } catch (SAXException e) {
        throw e;
      } catch (Exception e) {
        throw new SAXException(e);
      }
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
     */
    @Override
    public void endElement(String pUri, String pLocalName, String pQName) throws SAXException {
      try {
        if (fDepthSaxChild > 0) {
          if (fCopy) {
            // Elements that got content close with a named tag; the others end as empty tags.
            if (fContentInTag[fDepthSaxChild]) {
              fWriter.writeCloseTag(pQName);
            } else {
              fWriter.writeEndEmptyTag();
            }
          }
          fDepthSaxChild--;
          if (fDepthSaxChild == 0) {
            // Leaving the "in" subtree forgets the subInst URI.
            fUriSubInstToLoad = null;
          }
        } else if (TAG_SUBINST.equals(pLocalName)) {
          fWriter.writeCloseTag(TAG_SUBINST);
        } else if (pLocalName.equals(TAG_SUPPORT) && !fCurrentInstSerialized && fInst != null) {
          if (fUriSubInst != null) {
            fWriter.writeStartTag(TAG_SUBINST);
            fWriter.writeAttribute(TAG_SUBINST_ATT_URI, fUriSubInst);
            fWriter.writeEndOpenTag();
            xSerializeInst(fWriter);
            fWriter.writeCloseTag(TAG_SUBINST);
          } else {
            xSerializeInst(fWriter);
          }
        }
      } catch (SAXException e) {
        throw e;
      } catch (Exception e) {
        throw new SAXException(e);
      }
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.xml.sax.helpers.DefaultHandler#characters(char[], int, int)
     */
    @Override
    public void characters(char[] pChar, int pStart, int pLength) throws SAXException {
      try {
        // Text is copied only in copy mode and marks the current element as having content.
        if (fCopy) {
          setContent(true);
          fWriter.writeText(pChar, pStart, pLength);
        }
      } catch (SAXException e) {
        throw e;
      } catch (Exception e) {
        throw new SAXException(e);
      }
    }

  }
}
