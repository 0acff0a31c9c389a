package eu.velvevo.wsp.res.impl;

import eu.velvevo.fw.initapp.ScVersion;
import eu.velvevo.fw.initapp.SystemPropsParser;
import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.wsp.res.IRes;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

/**
 * Gestionnaire des ressources d'un dépôt. Situation : un dossier par ressource, différencier par un nom.
 * Le dossier d'une ressource peut être itou delocalisé en créant le fichier <b>rootFolder/delocalizedRes.properties</b>.
 * Les dossiers du fichier sont relatifs au dossier courant. La clé des properties est le représentation local de la ressource.
 * <br>
 */
public class ResMgrNoVersions extends ResMgr
{
  /**
   * Each resource is a single folder. Every lookup reports version 0.0.0 and ignores the max and
   * min bounds.
   */
  public static String sDelocalizedResExtension = ".properties";
  public static String sDelocalizedResPropsPath = "delocalizedRes.properties";
  protected static final ScVersion VERSION_0_0_0 = new ScVersion("0.0.0").lock();
  // Permet d'associer les delocalizedRes à un nom.
  protected Properties fDelocalizedRes = null;
  
  /**
   * Initialise le gestionnaire.
   * @param pRootUpdates le dossier racine dans lequel sont stockés les ressources.
   * @throws Exception.
   */
  @Override
  public void initMgr(File pRootUpdates) throws Exception
  {
    // Must be null before super.initMgr, so that fRootUpdatesData is the root itself and resources
    // sit directly under it.
    fFileNameData = null;
    // lire le fichier des properties sur des res DelocalizedRes
    InputStream vIn = null;
    try
    {
      // Mappings are read from the root as given, before super.initMgr canonicalises or creates
      // it. If the root does not exist yet, no mapping is loaded.
      if(pRootUpdates.canRead())
      {
        File vPropsFile = new File(pRootUpdates, sDelocalizedResPropsPath);
        // When this file is present, it is the only one read. A read failure leaves no mappings at
        // all.
        if(vPropsFile.canRead() && vPropsFile.isFile())
        {
          try
          {
            fDelocalizedRes = new Properties();
            vIn = new FileInputStream(vPropsFile);
            fDelocalizedRes.load(vIn);
          }
          catch(Exception e)
          {
            fDelocalizedRes = null;
            LogMgr.publishException(e, "Echec à la lecture du fichier " + vPropsFile);
          }
          finally
          {
            if(vIn != null)
            {
              try
              {
                vIn.close();
              }
              catch(Throwable e)
              {
                LogMgr.publishException(e);
              }
            }
          }
        }
        else
        {
          // Otherwise every readable .properties file in the root is merged. A duplicate key keeps
          // the value of the file loaded last, and listFiles gives no fixed order. A file that
          // fails to load adds nothing.
          File[] vList = pRootUpdates.listFiles();
          if(vList != null)
          {
            fDelocalizedRes = new Properties();
            for(int i = 0; i < vList.length; i++)
            {
              File vF = vList[i];
              if(vF.getName().endsWith(sDelocalizedResExtension) && vF.isFile() && vF.canRead())
              {
                try
                {
                  Properties vProps = new Properties();
                  vIn = new FileInputStream(vF);
                  vProps.load(vIn);
                  fDelocalizedRes.putAll(vProps);
                }
                catch(Exception e)
                {
                  LogMgr.publishException(e, "Echec à la lecture du fichier " + vF);
                }
                finally
                {
                  if(vIn != null)
                  {
                    try
                    {
                      vIn.close();
                    }
                    catch(Throwable e)
                    {
                      LogMgr.publishException(e);
                    }
                  }
                }
              }
            }
          }
        }
      }
    }
    catch(Exception e)
    {
      // Any other failure drops all mappings, but initialisation still continues.
      fDelocalizedRes = null;
      LogMgr.publishException(e, "Echec à la lecture du fichier / dossier :" + pRootUpdates);
    }
    
    super.initMgr(pRootUpdates);
  }
  
  /**
   * A mapped path, with system properties substituted, wins over root/key. The folder itself is
   * returned as the file, without a content subfolder, and the sub manager is never consulted.
   */
  @Override
  public IRes searchLocalRes(String pKey, ScVersion pMaxVersion, ScVersion pMinVersion)
  {
    File vFolderRes = null;
    // Lire la correspondance dans le fichier des properties sur des res DelocalizedRes
    if(fDelocalizedRes != null)
    {
      String vPath = fDelocalizedRes.getProperty(pKey);
      if(vPath != null)
      {
        vFolderRes = new File(SystemPropsParser.replaceProps(vPath));
      }
    }
    if(vFolderRes == null)
    {
      vFolderRes = new File(fRootUpdates, pKey);
    }
    
    if(vFolderRes.exists())
    {
      return new Res(this, pKey, VERSION_0_0_0, vFolderRes);
    }
    return null;
  }
  
  /**
   * Uses the same lookup as searchLocalRes but returns only the version: the shared 0.0.0
   * constant, or null.
   */
  public ScVersion searchLocalVersion(String pKey, ScVersion pMaxVersion, ScVersion pMinVersion)
  {
    File vFolderRes = null;
    // Lire la correspondance dans le fichier des properties sur des res DelocalizedRes
    if(fDelocalizedRes != null)
    {
      String vPath = fDelocalizedRes.getProperty(pKey);
      if(vPath != null)
      {
        vFolderRes = new File(SystemPropsParser.replaceProps(vPath));
      }
    }
    if(vFolderRes == null)
    {
      vFolderRes = new File(fRootUpdates, pKey);
    }
    
    if(vFolderRes.exists())
    {
      return VERSION_0_0_0;
    }
    else
    {
      return null;
    }
    
  }
  
  // Les properties des répertoires delocalisés. Permet de lister tous les répertoires delocalisés.
  public Properties getDelocalizedRes()
  {
    return fDelocalizedRes;
  }
  
  // Les properties des répertoires delocalisés. Permet de lister tous les répertoires delocalisés.
  public void setDelocalizedRes(Properties pDelocalizedRes)
  {
    fDelocalizedRes = pDelocalizedRes;
  }
  
  /**
   * The install destination is the mapped folder when one exists, so installRes writes outside the
   * root. The version is ignored.
   */
  @Override
  protected File xGetFolderContentVersion(String pKey, ScVersion pVersion)
  {
    // Lire la correspondance de delocalisation dans le fichier
    if(fDelocalizedRes != null)
    {
      String vPath = fDelocalizedRes.getProperty(pKey);
      if(vPath != null)
      {
        return new File(SystemPropsParser.replaceProps(vPath));
      }
    }
    return new File(fRootUpdatesData, pKey);
  }
  
}
