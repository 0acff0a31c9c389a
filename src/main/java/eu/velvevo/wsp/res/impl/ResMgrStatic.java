package eu.velvevo.wsp.res.impl;

import eu.velvevo.fw.initapp.ScVersion;
import eu.velvevo.wsp.res.IRes;

import java.io.File;
import java.util.Map;

/**
 * Gestionnaire des ressources d'un dépôt. Situation : un dossier par ressource, différencier par un nom.
 * <br>
 */
public class ResMgrStatic extends ResMgr
{
  protected static final ScVersion VERSION_0_0_0 = new ScVersion("0.0.0").lock();
  protected Map fRes = null;
  
  /**
   * Initialise le gestionnaire.
   * @param pMap la table associant à chaque clé de ressource son dossier.
   * @throws Exception.
   */
  public void initMgr(Map pMap) throws Exception
  {
    fFileNameData = null;
    fRes = pMap;
  }
  
  @Override
  public IRes searchLocalRes(String pKey, ScVersion pMaxVersion, ScVersion pMinVersion)
  {
    // Only mapped folders that exist count. The version bounds are ignored and the result is
    // always 0.0.0.
    File vFolderRes = (File) fRes.get(pKey);
    
    if(vFolderRes != null && vFolderRes.isDirectory())
    {
      Res vRes = new Res(this, pKey, VERSION_0_0_0, vFolderRes);
      return vRes;
    }
    return null;
  }
  
  public ScVersion searchLocalVersion(String pKey, ScVersion pMaxVersion, ScVersion pMinVersion)
  {
    File vFolderRes = (File) fRes.get(pKey);
    if(vFolderRes != null && vFolderRes.isDirectory())
    {
      return VERSION_0_0_0;
    }
    else
    {
      return null;
    }
    
  }
  
  /** Le dossier associé à la clé de la ressource dans la table. */
  @Override
  protected File xGetFolderContentVersion(String pKey, ScVersion pVersion)
  {
    return (File) fRes.get(pKey);
  }
}
