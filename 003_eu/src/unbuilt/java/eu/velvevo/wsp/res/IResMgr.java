package eu.velvevo.wsp.res;

import eu.velvevo.fw.initapp.ScVersion;
import eu.velvevo.fw.util.xml.IObjectLoader;

/**
 * Passing the same version as both min and max, as Res does, asks for exactly that version.
 */
public interface IResMgr {

  /**
   * Most suitable version of a resource, searched between pMinVersion and pMaxVersion.
   *
   * @param pKey
   *          ex: /tiny/dialog/byChoice/byChoice.bsx
   * @param pLang
   *          optional target language of the resource
   * @param pMaxVersion
   *          optional maximum version of the resource
   * @param pMinVersion
   *          optional minimum version of the resource
   * @return res or null
   */
  IRes searchLocalRes(String pKey, String pLang, ScVersion pMaxVersion, ScVersion pMinVersion);

  void addLocalResListener(IResListerner pLocalResListener);

  void removeLocalResListener(IResListerner pLocalResListener);

  /**
   * ResLoader builds an IRes from a root element with key, lang and version attributes.
   */
  IObjectLoader<IRes> createResLoader();

  void dispatchStartInstallSession();

  void dispatchEndInstallSession();

  void setInitPhase(boolean pIsInitPhase);

  IResMgr getSubResMgr();

  IClassLoaderMgr getClassLoaderMgr();
}
