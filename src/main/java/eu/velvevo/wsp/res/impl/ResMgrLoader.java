/*
 * Builds a ResMgr from an XML fragment. The root element creates the manager and initialises it on
 * its root folder. A subUpdtMgr child element is parsed by another loader, and that loader's
 * result becomes the sub manager, which ResMgr.searchLocalRes asks when its own folders hold no
 * match.
 */
package eu.velvevo.wsp.res.impl;

import eu.velvevo.fw.initapp.SystemPropsParser;
import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.fw.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.fw.util.xml.IObjectLoader;
import eu.velvevo.wsp.res.IResMgr;

import java.io.File;

import org.xml.sax.Attributes;

public class ResMgrLoader extends FragmentSaxHandlerBase implements IObjectLoader<IResMgr>
{
  public final static String ATT_ROOTFOLDER = "rootFolder";
  
  public final static String TAG_SUBUPDTMGR = "subUpdtMgr";
  public final static String ATT_TYPE = "type";
  
  protected ResMgr fResMgr = null;
  
  @Override
  public IResMgr getLoadedObject()
  {
    return fResMgr;
  }
  
  //*****************************************************************
  // Handler SAX
  
  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception
  {
    if(isRootElt())
    {
      // Construire et mémoriser le gestionnaire d'update déclaré
      fResMgr = xNewUpdtMgr(pAttributes);
      String vRoot = pAttributes.getValue(ATT_ROOTFOLDER);
      // rootFolder is required. System properties in it are replaced by SystemPropsParser before
      // initMgr checks or creates the folder.
      if(vRoot == null || vRoot.length() == 0)
        throw LogMgr.newException("UpdtMgrLoader : No root folder defined in attribute '%s'.", ATT_ROOTFOLDER);
      File vRootFolder = new File(SystemPropsParser.replaceProps(vRoot));
      fResMgr.initMgr(vRootFolder);
    }
    else if(pLocalName == TAG_SUBUPDTMGR)
    {
      // type names an IObjectLoader class with a no-argument constructor. That loader gets this
      // reader so it can parse the subUpdtMgr element itself, and fResMgr must already exist from
      // the root element.
      String vType = pAttributes.getValue(ATT_TYPE);
      Class vClass = Class.forName(vType);
      IObjectLoader<IResMgr> vSubLoader = (IObjectLoader<IResMgr>) vClass.newInstance();
      vSubLoader.initSaxHandlerForElement(getXMLReader(), pUri, pLocalName, pQName, pAttributes);
      fResMgr.setSubUpdtMgr(vSubLoader.getLoadedObject());
    }
    return false;
  }
  
  /**
   * Renvoie une instance de votre classe UpdtMgr.
   */
  protected ResMgr xNewUpdtMgr(Attributes pAttributes)
  {
    // Subclasses override this to build a ResMgr subclass such as ResMgrNoVersions, and
    // pAttributes lets the choice depend on the root element.
    return new ResMgr();
  }
}
