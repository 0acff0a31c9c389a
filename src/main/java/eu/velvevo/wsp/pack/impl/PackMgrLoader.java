package eu.velvevo.wsp.pack.impl;

import com.velvevo.s.fw.util.xml.HPoolXmlReader;

import eu.velvevo.fw.initapp.SystemPropsParser;
import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.fw.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.fw.util.xml.IObjectLoader;
import eu.velvevo.wsp.pack.IPack;
import eu.velvevo.wsp.pack.IPackMgr;

import java.io.File;
import java.io.FileInputStream;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Reads the pack manager configuration: root attributes give the user install folder and a system
 * pack description file, and each nested packdesc element becomes another system pack.
 */
public class PackMgrLoader extends FragmentSaxHandlerBase implements IObjectLoader<IPackMgr>{

  /** Root folder for user installations */
  public static final String ATT_ROOTFOLDER = "rootFolder";

  /** Paths of the predefined packs */
  public static final String ATT_SYSTEMPACKDESC = "systemPackDescPath";

  /** Loaded pack manager */
  protected PackMgr fPackMgr = null;

  /** Get Loaded object. */
  @Override
  public IPackMgr getLoadedObject() {
    return fPackMgr;
  }

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    // Loading packMgr
    if (isRootElt()) {
      // Creation of a new PackManager
      fPackMgr = xNewPackMgr(pAttributes);
      // Defining his root folder for updates
      String pathRoot = pAttributes.getValue(ATT_ROOTFOLDER);
      // The root folder is optional. Without it the manager stays in fixed mode and rejects
      // runtime installs.
      if (pathRoot != null && pathRoot.length() > 0) {
        pathRoot = SystemPropsParser.replaceProps(pathRoot);
        File rootFolder = new File(pathRoot);
        fPackMgr.setRootFolder(rootFolder);
      }
      // predefined path of the packs (pack system)
      String pathSystemPackDesc = pAttributes.getValue(ATT_SYSTEMPACKDESC);
      // A failure parsing the system pack file is only logged, so the manager still loads. The
      // pack was already registered by addSystemPack and keeps whatever was parsed.
      if (pathSystemPackDesc != null) {
        pathSystemPackDesc = SystemPropsParser.replaceProps(pathSystemPackDesc);
        // preparing startup packs
        IObjectLoader<IPack> systemPackList = fPackMgr.addSystemPack();
        // parsing the system pack description file
        XMLReader xmlReader = HPoolXmlReader.hGet().hGetXmlReader(true, false);
        try {
          systemPackList.initSaxHandlerForRoot(xmlReader);
          xmlReader.parse(new InputSource(new FileInputStream(new File(pathSystemPackDesc))));
        } catch (Exception e) {
          LogMgr.publishException(e, "Init packManager : parsing file '%s' failed.", pathSystemPackDesc);
        } finally {
          // This reader was taken without auto pooling, so it must be returned explicitly.
          HPoolXmlReader.hGet().hFreeXmlReader(xmlReader);
        }
      }
      return false;
    } else if (pLocalName == "packdesc") {
      // loading pack
      IObjectLoader<IPack> packContentHandler = fPackMgr.addSystemPack();
      // The nested element is parsed by the pack handler on the same reader, continuing the
      // current parse.
      packContentHandler.initSaxHandlerForElement(getXMLReader(), pUri, pLocalName, pQName, pAttributes);
    }
    return false;
  }

  /** Creation of a new PackMgr */
  protected PackMgr xNewPackMgr(Attributes pAttributes) {
    return new PackMgr();
  }
}
