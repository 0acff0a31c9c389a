/*
 * Rebuilds one Res from a res element written by Res.writeXml, tied to the ResMgr given at
 * construction. getLoadedObject returns that Res once parsing has passed the root element.
 */
package eu.velvevo.wsp.res.impl;

import eu.velvevo.fw.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.fw.util.xml.IObjectLoader;
import eu.velvevo.wsp.res.IRes;

import org.xml.sax.Attributes;

public class ResLoader extends FragmentSaxHandlerBase implements IObjectLoader<IRes>
{
  public final static String TAG_RES = "res";
  public final static String TAG_RES_ATT_KEY = "key";
  public final static String TAG_RES_ATT_VERSION = "version";
  
  protected Res fRes = null;
  
  protected ResMgr fResMgr;
  
  public ResLoader(ResMgr pResMgr)
  {
    fResMgr = pResMgr;
  }
  
  @Override
  public IRes getLoadedObject()
  {
    return fRes;
  }
  
  //*****************************************************************
  // Handler SAX
  
  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception
  {
    if(isRootElt())
    {
      String vKey = pAttributes.getValue(TAG_RES_ATT_KEY);
      // With a missing or empty key, fRes stays null, so getLoadedObject returns null and the Res
      // constructor is never called with a bad key.
      if(vKey != null && vKey.length() > 0)
      {
        fRes = new Res(fResMgr, vKey, pAttributes.getValue(TAG_RES_ATT_VERSION));
      }
      return true;
    }
    return false;
  }
}
