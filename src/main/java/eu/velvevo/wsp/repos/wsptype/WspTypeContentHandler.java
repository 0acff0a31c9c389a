/*
 * Builds a WspType tree from SAX events of a workspace-type description by copying attributes of
 * wspType, wspUpdate, systemSpace, editionSheet and wspOption elements into model objects. The
 * sub-trees under config, ssOverlay and source are captured as XML text by a shared
 * SaxHandlerToXmlAndSub. That serializer is given the namespace prefixes in scope, so each
 * captured fragment re-declares them. Nested wspOption elements use a stack: the start pushes the
 * current type and makes an option current, and the end pops the parent and attaches the option to
 * it. A systemSpace start sets context that later res and source elements read, so event order
 * matters.
 */
package eu.velvevo.wsp.repos.wsptype;

import com.velvevo.m.bdp.item.fs.HRepositoryFs2;
import com.velvevo.m.bdp.item.fs.XSsOverlay;
import com.velvevo.s.fw.util.xml.HExtraitSaxHandlerToXml;
import com.velvevo.src.system.ISrcSystemLoader;
import com.velvevo.src.system.SrcSystemFactory;

import eu.velvevo.fw.initapp.ScVersion;
import eu.velvevo.fw.log.ILogMsg;
import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.fw.log.LogMsg;
import eu.velvevo.fw.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.fw.util.xml.IObjectLoader;
import eu.velvevo.wsp.res.IRes;
import eu.velvevo.wsp.res.IResMgr;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

public class WspTypeContentHandler extends FragmentSaxHandlerBase {

  /**
   * Writes the events it receives to XML text in its StringBuilder. Each start, characters and end
   * event first goes to fSubHandler when one is set, so a loader can parse a fragment while the
   * same fragment is kept as text.
   */
  static public class SaxHandlerToXmlAndSub extends HExtraitSaxHandlerToXml {
    /**
     * Optional receiver of the same events; reset clears it so it does not carry over into the
     * next capture.
     */
    protected ContentHandler fSubHandler = null;

    /**
     * Flat list of pairs, with prefixes at even indexes and URIs at odd ones. initNs shares it by
     * reference with the outer handler rather than copying it.
     */
    protected List<String> fListPrefixesNs = null;

    /**
     * The 256-character buffer is emptied by reset and reused for each capture.
     */
    public SaxHandlerToXmlAndSub() {
      hSetStringBuilder(new StringBuilder(256));
    }

    @Override
    public void characters(char ch[], int start, int length) throws SAXException {
      if (fSubHandler != null) {
        fSubHandler.characters(ch, start, length);
      }
      super.characters(ch, start, length);
    }

    @Override
    public void endElement(String pNamespaceURI, String pLocalName, String pQName) throws SAXException {
      if (fSubHandler != null) {
        fSubHandler.endElement(pNamespaceURI, pLocalName, pQName);
      }
      super.endElement(pNamespaceURI, pLocalName, pQName);
      // When the inherited depth counter is back at zero, the captured root has closed, so the
      // prefixes declared for it in startElement are ended here.
      if (fDepthTag == 0) {
        if (fListPrefixesNs != null) {
          for (int i = 0; i < fListPrefixesNs.size(); i += 2) {
            endPrefixMapping(fListPrefixesNs.get(i));
          }
        }
      }
    }

    @Override
    public void startElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws SAXException {
      if (fSubHandler != null) {
        fSubHandler.startElement(pUri, pLocalName, pQName, pAttributes);
      }
      // Re-declares the inherited namespace prefixes on the root of the extracted fragment.
      if (fDepthTag == 0) {
        if (fListPrefixesNs != null) {
          for (int i = 0; i < fListPrefixesNs.size(); i += 2) {
            startPrefixMapping(fListPrefixesNs.get(i), fListPrefixesNs.get(i + 1));
          }
        }
      }
      super.startElement(pUri, pLocalName, pQName, pAttributes);
    }

    /**
     * Stores only the reference, so later prefix changes made by the outer handler are seen when
     * the next root starts.
     */
    public void initNs(List<String> pListPrefixesNs) throws SAXException {
      fListPrefixesNs = pListPrefixesNs;
    }

    /**
     * Must run after each capture is read out; otherwise the next fragment is appended to the old
     * text and still feeds the old sub-handler.
     */
    public void reset() {
      fSubHandler = null;
      fStringBuilder.setLength(0);
    }
  }

  /**
   * Passed to each WspType and WspOption created here and used to create res loaders.
   */
  protected IResMgr fResMgr = null;
  /**
   * The type being filled. Inside a wspOption it is that option, while the enclosing type waits on
   * fStackWspType.
   */
  protected WspType fWspType = null;
  /**
   * Raw list of enclosing WspType objects used as a stack, with its top at the end.
   */
  protected List fStackWspType = null;
  /**
   * Non-null only between systemSpace start and end; it decides whether res and source go to the
   * space or to the type.
   */
  protected WspType.SystemSpace fCurrentSystemSpace = null;
  /**
   * Prefix and URI pairs in scope, kept by startPrefixMapping and endPrefixMapping.
   */
  protected List fListPrefixesNs = null;
  protected XSsOverlay fSsOverlay = null;
  /**
   * Created lazily and reused for config, ssOverlay and source captures.
   */
  protected SaxHandlerToXmlAndSub fSerilizerXml = null;

  public WspTypeContentHandler(IResMgr pResMgr) {
    fResMgr = pResMgr;
  }

  public WspType getWspType() {
    return fWspType;
  }

  @Override
  public void xEndElement(String pUri, String pLocalName, String pQName) throws SAXException {
    // After the space is left, later res and source elements go to the type itself.
    if (pLocalName == "systemSpace") {
      fCurrentSystemSpace = null;
    } else if ((fSsOverlay != null) && (pLocalName == "ssOverlay")) {
      fSsOverlay.fContentOverlay = fSerilizerXml.hGetStringBuilder().toString();
      fSerilizerXml.reset();
      // An overlay is kept only when both ssUri and the captured content are non-empty; otherwise
      // it is dropped and a warning naming the URI is logged.
      if (fSsOverlay.fSsUri != null && fSsOverlay.fSsUri.length() > 0 && fSsOverlay.fContentOverlay != null && fSsOverlay.fContentOverlay.length() > 0) {
        if (fWspType.fOverlaysSs == null) {
          fWspType.fOverlaysSs = new ArrayList<XSsOverlay>();
        }
        fWspType.fOverlaysSs.add(fSsOverlay);
      } else {
        LogMgr
            .publishMessage(new LogMsg("La surcharge dans le wspType de la feuille de stockage %s est mal d\u00e9finie.", ILogMsg.LogType.Warning, fSsOverlay.fSsUri));
      }

    } else if (pLocalName == "wspOption") {
      // For a wspType T holding an option O, T is popped, O is appended to T.fOptions and T
      // becomes current again. With an empty stack the option stays current.
      if (fStackWspType != null && fStackWspType.size() > 0) {
        WspType vParent = (WspType) fStackWspType.remove(fStackWspType.size() - 1);
        if (vParent.fOptions == null) {
          vParent.fOptions = new ArrayList<WspType>();
        }
        vParent.fOptions.add(fWspType);
        fWspType = vParent;
      }
    } else if (pLocalName == "config") {
      fWspType.fConfig = fSerilizerXml.hGetStringBuilder().toString();
      fSerilizerXml.reset();
    } else {
      if (pLocalName == "source") {
        if (fCurrentSystemSpace != null) {
          // Only a source inside a system space was captured; a content-root source has no text to
          // read here.
          fCurrentSystemSpace.fSourceXmlDef = fSerilizerXml.hGetStringBuilder().substring(0);
          fSerilizerXml.reset();
        }
      }
    }
  }

  @Override
  public boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    // Reuses an existing fWspType and overwrites its attributes; any absent attribute becomes
    // null.
    if (pLocalName == "wspType") {
      if (fWspType == null) {
        fWspType = new WspType(fResMgr);
      }
      fWspType.fUri = pAttributes.getValue("uri");
      fWspType.fKey = pAttributes.getValue("key");
      fWspType.fLang = pAttributes.getValue("lang");
      fWspType.fDefaultCode = pAttributes.getValue("defaultCode");
      fWspType.fTitle = pAttributes.getValue("title");
      fWspType.fDescription = pAttributes.getValue("description");
      String vVal = pAttributes.getValue("version");
      if (vVal != null && vVal.length() > 0) {
        fWspType.setWspVersion(new ScVersion(vVal).setZeroToUndefinedNumbers().lock());
      }

    } else if (pLocalName == "wspUpdate") {
      String vVal = pAttributes.getValue("localAutoUpdate");
      if (vVal != null && vVal.length() > 0) {
        fWspType.fLocalAutoUpdate = vVal;
      }
      // A currentVersion on wspUpdate replaces any version set from the wspType element.
      vVal = pAttributes.getValue("currentVersion");
      if (vVal != null && vVal.length() > 0) {
        fWspType.setWspVersion(new ScVersion(vVal).setZeroToUndefinedNumbers().lock());
      }

    } else if (pLocalName != "contentRoot") {
      if (pLocalName == "systemSpace") {
        fCurrentSystemSpace = new WspType.SystemSpace();
        fWspType.fSystemSpaces.add(fCurrentSystemSpace);
        fCurrentSystemSpace.fSpace = pAttributes.getValue("space");
        fCurrentSystemSpace.setCurrentVersion(fWspType, pAttributes.getValue("currentVersion"));
        String vVal = pAttributes.getValue("strictReload");
        // When an attribute is absent, strictReload, optional and overwrite default to false,
        // while autoDownload and readOnly default to true and are turned off only by a
        // case-insensitive "false".
        fCurrentSystemSpace.fStrictReload = (vVal != null && vVal.equalsIgnoreCase("true"));
        vVal = pAttributes.getValue("autoDownload");
        fCurrentSystemSpace.fAutoDownload = (vVal == null || !vVal.equalsIgnoreCase("false"));
        vVal = pAttributes.getValue("localAutoUpdate");
        if (vVal != null && vVal.length() > 0) {
          fCurrentSystemSpace.fLocalAutoUpdate = vVal;
        }
        vVal = pAttributes.getValue("readOnly");
        fCurrentSystemSpace.fReadOnly = (vVal == null || !vVal.equalsIgnoreCase("false"));
        vVal = pAttributes.getValue("optional");
        fCurrentSystemSpace.fOptional = (vVal != null && vVal.equalsIgnoreCase("true"));
        vVal = pAttributes.getValue("overwrite");
        fCurrentSystemSpace.fOverwrite = (vVal != null && vVal.equalsIgnoreCase("true"));

      } else if ((pLocalName == "ssOverlay")) {
        fSsOverlay = new XSsOverlay();
        fSsOverlay.fSsUri = pAttributes.getValue("ssUri");
        if (fSerilizerXml == null) {
          fSerilizerXml = new SaxHandlerToXmlAndSub();
        }
        // Unlike config and source, the ssOverlay start tag is not fed to the serializer, and
        // false is passed as the second argument.
        fSerilizerXml.hSetXmlReader(getXMLReader(), false);
        fSerilizerXml.initNs(fListPrefixesNs);

      } else if (pLocalName == "config") {
        if (fSerilizerXml == null) {
          fSerilizerXml = new SaxHandlerToXmlAndSub();
        }
        fSerilizerXml.hSetXmlReader(getXMLReader(), true);
        fSerilizerXml.initNs(fListPrefixesNs);
        // The config start tag is fed to the serializer, which at depth zero first re-declares the
        // in-scope prefixes on it.
        fSerilizerXml.startElement(pUri, pLocalName, pQName, pAttributes);

      } else if (pLocalName == "editionSheet") {
        WspType.EditionSheet vEditionSheet = new WspType.EditionSheet();
        fWspType.fEditionSheets.add(vEditionSheet);
        vEditionSheet.fPack = pAttributes.getValue("pack");
        vEditionSheet.fXpi = pAttributes.getValue("xpi");
        vEditionSheet.setVersion(fWspType, pAttributes.getValue("version"));

      } else if (pLocalName == "wspOption") {
        // The outer type is pushed only when there is one; without it the option is created with a
        // null parent.
        if (fWspType != null) {
          if (fStackWspType == null) {
            fStackWspType = new ArrayList();
          }
          fStackWspType.add(fWspType);
        }
        fWspType = new WspOption(fWspType, fResMgr);
        fWspType.fUri = pAttributes.getValue("uri");
        fWspType.fKey = pAttributes.getValue("key");
        fWspType.fTitle = pAttributes.getValue("title");
        fWspType.fDescription = pAttributes.getValue("description");
        String vVal = pAttributes.getValue("version");
        if (vVal != null && vVal.length() > 0) {
          fWspType.setWspVersion(new ScVersion(vVal).setZeroToUndefinedNumbers().lock());
        }

      } else if (pLocalName == "res") {
        IObjectLoader<IRes> vResLoader = fResMgr.createResLoader();
        vResLoader.initSaxHandlerForElement(getXMLReader(), pUri, pLocalName, pQName, pAttributes);
        // A res inside a system space goes to that space; otherwise it becomes the type's
        // wspUpdate resource.
        if (fCurrentSystemSpace != null) {
          fCurrentSystemSpace.fRes = vResLoader.getLoadedObject();
        } else {
          fWspType.fWspUpdateRes = vResLoader.getLoadedObject();
        }

      } else {
        if (pLocalName == "source") {
          // This check sits before the try, so the refusal stops parsing instead of being logged.
          if (!HRepositoryFs2.sAllowDynamicExternalSource) {
            throw new SAXException("<source> tag in the .wspmeta is not allowed in this sercurized server.");
          }
          try {
            ISrcSystemLoader vDocSrvLoader = SrcSystemFactory.getInstanceLoader(pAttributes.getValue("type"));
            vDocSrvLoader.setOwner(fWspType);
            // Outside a system space, the loader's source system becomes the content root.
            if (fCurrentSystemSpace == null) {
              vDocSrvLoader.initSaxHandlerForElement(getXMLReader(), pUri, pLocalName, pQName, pAttributes);
              fWspType.setContentRootSrcSystem(vDocSrvLoader.getSrcSystem());
            } else {
              vDocSrvLoader.initSaxHandlerForElement(getXMLReader(), pUri, pLocalName, pQName, pAttributes);
              if (fSerilizerXml == null) {
                fSerilizerXml = new SaxHandlerToXmlAndSub();
              }
              // Inside a system space, the loader receives the fragment's events through the
              // serializer, and the same fragment is stored as text into fSourceXmlDef at the
              // matching end.
              fSerilizerXml.fSubHandler = vDocSrvLoader;
              fSerilizerXml.hSetXmlReader(getXMLReader(), true);
              fSerilizerXml.initNs(fListPrefixesNs);
              fSerilizerXml.startElement(pUri, pLocalName, pQName, pAttributes);
              fCurrentSystemSpace.fSourceSystem = vDocSrvLoader.getSrcSystem();
            }
          } catch (Exception e) {
            // A loader failure is logged with the current space, and parsing goes on without that
            // source.
            LogMgr.publishException(e, "Echec \u00e0 l'initialisation de l'espace syst\u00e8me:" + fCurrentSystemSpace);
          }
        }
      }
    }
    return true;
  }

  @Override
  public void endPrefixMapping(String pPrefix) throws SAXException {
    if (fListPrefixesNs == null) {
      return;
    }
    // Scans prefix slots from the newest pair backward and removes the first match, prefix then
    // URI, comparing by reference. For example, with [a, u1, b, u2] and the end of b, i=2 matches
    // and two removals at index 2 leave [a, u1].
    for (int i = fListPrefixesNs.size() - 2; i >= 0; i -= 2) {
      if (fListPrefixesNs.get(i) == pPrefix) {
        fListPrefixesNs.remove(i);
        fListPrefixesNs.remove(i);
        return;
      }
    }
  }

  @Override
  public void startPrefixMapping(String pPrefix, String pUri) throws SAXException {
    if (fListPrefixesNs == null) {
      fListPrefixesNs = new ArrayList<String>();
    }
    // A prefix already in the list is ignored, so the first URI bound to it stays in force.
    for (int i = fListPrefixesNs.size() - 2; i >= 0; i -= 2) {
      if (fListPrefixesNs.get(i) == pPrefix) {
        return;
      }
    }
    fListPrefixesNs.add(pPrefix);
    fListPrefixesNs.add(pUri);
  }
}
