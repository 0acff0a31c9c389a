package eu.velvevo.wsp.res.impl;

import com.velvevo.s.fw.utils.HCharSeqUtil;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.copymove.SrcFeatureCopyMove;
import com.velvevo.src.fs.mini.FsMiniFactory;

import eu.velvevo.fw.initapp.ScVersion;
import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.fw.util.collections.SecuredBag;
import eu.velvevo.fw.util.xml.IObjectLoader;
import eu.velvevo.wsp.res.IRes;
import eu.velvevo.wsp.res.IResListerner;
import eu.velvevo.wsp.res.IResListerner.LocalResEventType;
import eu.velvevo.wsp.res.IResMgr;

import java.io.File;
import java.util.Comparator;

/**
 * Gestionnaire des ressources d'un dépôt.
 * <br>
 * Le dossier d'une ressource est rangé sous la clé de la ressource puis par numéros de version (majeur, moyen, mineur).
 * <br>
 * Un sous-updtMgr peut être défini pour compléter ce gestionnaire.
 */
public class ResMgr extends ResMgrBase
{
  /** Le nom du dossier, dans le dossier d'une version, où est stocké le contenu de la ressource. */
  protected String fFileNameContent = "content";
  
  /** Le nom du dossier des données sous le dossier racine.<br>Si le nom est null, les données sont directement dans le dossier racine. */
  protected String fFileNameData = "data";
  
  /** Root folder des ressources de ce gestionnaire.*/
  protected File fRootUpdates = null;
  
  /** Root folder des ressources de ce gestionnaire (peut être différent de fRootUpdates si un fileNameData est défini). */
  protected File fRootUpdatesData = null;
  
  /**
   * fireLocalResEvent iterates a frozen list, so listeners can be added or removed during a
   * dispatch.
   */
  protected SecuredBag<IResListerner> fListeners = new SecuredBag<IResListerner>();
  
  /** Un sous UpdtMgr pour compléter ce gestionnaire. */
  protected IResMgr fSubUpdtMgr = null;
  
  /**
   * Initialise le gestionnaire.
   * @param pRootUpdates le dossier racine dans lequel sont stockés les ressources.
   * @throws Exception.
   */
  public void initMgr(File pRootUpdates) throws Exception
  {
    // The path is tried as given, then in canonical form. It is created only if nothing exists
    // there; an existing non-folder fails.
    fRootUpdates = pRootUpdates;
    if(!fRootUpdates.isDirectory())
    {
      fRootUpdates = pRootUpdates.getCanonicalFile();
      if(!fRootUpdates.isDirectory())
      {
        if(fRootUpdates.exists())
        {
          throw LogMgr.newException("Le root de l'UpdateMgr '"+pRootUpdates+"' n'est pas un dossier.");
        }
        else if(!fRootUpdates.mkdirs())
        {
          throw LogMgr.newException("Le dossier root de l'UpdateMgr '"+pRootUpdates+" - "+pRootUpdates.getCanonicalPath()+"' n'a pu être créé.");
        }
      }
    }
    // Créer (le cas échéant) le dossier des données du répertoire de stockage aussi
    if(fFileNameData != null)
    {
      fRootUpdatesData = new File(fRootUpdates, fFileNameData);
      fRootUpdatesData.mkdir(); // le retour n'est pas testé.
    }
    else
    {
      fRootUpdatesData = fRootUpdates;
    }
  }
  /** Définit un sous updtMgr pour remonter à des versions antérieures. */
  public void setSubUpdtMgr(IResMgr pSubUpdtMgr)
  {
    fSubUpdtMgr = pSubUpdtMgr;
  }

  @Override
  public void setSubResMgr(IResMgr pSubResMgr)
  {
    setSubUpdtMgr(pSubResMgr);
  }
  
  /**
   * The sub manager is searched only when nothing local matches, with the same bounds.
   */
  @Override
  public IRes searchLocalRes(String pKey, ScVersion pMaxVersion, ScVersion pMinVersion)
  {
    IRes vResult = xSearchRes(pKey, pMaxVersion, pMinVersion);
    if(vResult == null && fSubUpdtMgr != null)
    {
      vResult = fSubUpdtMgr.searchLocalRes(pKey, pMaxVersion, pMinVersion);
    }
    return vResult;
  }
  
  @Override
  public void addLocalResListener(IResListerner pListener)
  {
    fListeners.add(pListener);
  }
  
  @Override
  public void removeLocalResListener(IResListerner pListener)
  {
    fListeners.remove(pListener);
  }
  
  /**
   * {@inheritDoc}
   * <br>Construit un ResLoader sur ce gestionnaire.
   */
  @Override
  public IObjectLoader<IRes> createResLoader()
  {
    return new ResLoader(this);
  }
  
  //****************************************************************
  // Installation de nouvelles ressources
  
  @Override
  public void dispatchStartInstallSession()
  {
    fireLocalResEvent(LocalResEventType.startSession, null, null);
  }
  
  @Override
  public void dispatchEndInstallSession()
  {
    fireLocalResEvent(LocalResEventType.endSession, null, null);
  }
  
  protected IRes installRes(Res pRes, ISrcNode pSrc) throws Exception
  {
    // A partially undefined version is copied, because the Res version is locked, and its
    // undefined numbers are set to zero so the destination path is complete.
    ScVersion vVersion = pRes.getVersion().isPartiallyUndefined() ? new ScVersion(pRes.getVersion()).setZeroToUndefinedNumbers() : pRes.getVersion();
    
    File vFile = xGetFolderContentVersion(pRes.getKey(), vVersion);
    ISrcNode vDest = FsMiniFactory.newNodeFromCanonicalFile(vFile, true);
    // Something already exists at the destination. Listeners may veto its removal, and then
    // nothing is copied and null is returned.
    if(vDest.getContentStatus() != -1)
    {
      // This event carries the version as requested, while addedLocalRes carries the zero-filled
      // one.
      if(!fireLocalResEvent(LocalResEventType.willRemoveLocalRes, pRes.getKey(), pRes.getVersion()))
        return null;
      vDest.removeSrc();
    }
    SrcFeatureCopyMove.copy(pSrc, vDest);
    fireLocalResEvent(LocalResEventType.addedLocalRes, pRes.getKey(), vVersion);
    // The new Res has the zero-filled version and the content folder as its file.
    return new Res(this, pRes.getKey(), vVersion, vFile);
  }
  
  /**
   * Returns false only when a listener vetoes willRemoveLocalRes. The first veto stops the loop,
   * so later listeners are not told. Exceptions are logged and the loop continues.
   */
  protected boolean fireLocalResEvent(LocalResEventType pLocalResEventType, String pResKey, ScVersion pResVersion)
  {
    for(IResListerner vListener : fListeners.asFrozenList())
    {
      try
      {
        if(!vListener.onLocalResUpdate(pLocalResEventType, pResKey, pResVersion) && pLocalResEventType == LocalResEventType.willRemoveLocalRes)
          return false;
      }
      catch(Exception e)
      {
        LogMgr.publishException(e);
      }
    }
    return true;
  }
  
  //****************************************************************
  // Gestion interne
  
  protected IRes xSearchRes(String pKey, ScVersion pMaxVersion, ScVersion pMinVersion)
  {
    File vFolderRes = new File(fRootUpdatesData, pKey);
    if(vFolderRes.isDirectory())
    {
      int vMajor = pMaxVersion != null ? pMaxVersion.getMajorVersion() : -1;
      int vMedium = pMaxVersion != null ? pMaxVersion.getMediumVersion() : -1;
      int vMinor = pMaxVersion != null ? pMaxVersion.getMinorVersion() : -1;
      int vMinMajor = pMinVersion != null ? Math.max(0, pMinVersion.getMajorVersion()) : 0;
      int vMinMedium = pMinVersion != null ? Math.max(0, pMinVersion.getMediumVersion()) : 0;
      int vMinMinor = pMinVersion != null ? Math.max(0, pMinVersion.getMinorVersion()) : 0;
      
      String vStrMajor = null;
      
      if(vMajor == -1)
      {
        vStrMajor = xLookForMaxSubFolder(vFolderRes);
        if(vStrMajor != null) vMajor = Integer.parseInt(vStrMajor);
        // A highest major below the min major leaves nothing to scan.
        if(vMajor < vMinMajor) vStrMajor = null;
      }
      else
      {
        vStrMajor = HCharSeqUtil.hGetIntToString(vMajor);
      }
      
      while(vStrMajor != null)
      {
        File vFolderMajor = new File(vFolderRes, vStrMajor);
        if(vFolderMajor.isDirectory())
        {
          String vStrMedium = null;
          if(vMedium == -1)
          {
            vStrMedium = xLookForMaxSubFolder(vFolderMajor);
            if(vStrMedium != null) vMedium = Integer.parseInt(vStrMedium);
            // The min medium only constrains the medium when the major equals the min major.
            if(vMajor == vMinMajor && vMedium < vMinMedium) vStrMedium = null;
          }
          else
          {
            vStrMedium = HCharSeqUtil.hGetIntToString(vMedium);
          }
          
          while(vStrMedium != null)
          {
            File vFolderMedium = new File(vFolderMajor, vStrMedium);
            if(vFolderMedium.isDirectory())
            {
              String vStrMinor = null;
              if(vMinor == -1)
              {
                vStrMinor = xLookForMaxSubFolder(vFolderMedium);
                if(vStrMinor != null) vMinor = Integer.parseInt(vStrMinor);
                if(vMajor == vMinMajor && vMedium == vMinMedium && vMinor < vMinMinor) vStrMinor = null;
              }
              else
              {
                vStrMinor = HCharSeqUtil.hGetIntToString(vMinor);
              }
              
              while(vStrMinor != null)
              {
                File vFolderMinor = new File(vFolderMedium, vStrMinor);
                // exists() is used, so a plain file at the minor level also counts as a match.
                if(vFolderMinor.exists())
                {
                  ScVersion vVersion = new ScVersion();
                  vVersion.setVersion(vMajor, vMedium, vMinor);
                  // The returned file is the content folder inside the version folder, whether or
                  // not it exists.
                  return new Res(this, pKey, vVersion, new File(vFolderMinor, fFileNameContent));
                }
                if(vMinor > (vMajor == vMinMajor && vMedium == vMinMedium ? vMinMinor : 0))
                {
                  --vMinor;
                  vStrMinor = HCharSeqUtil.hGetIntToString(vMinor);
                }
                else
                {
                  vStrMinor = null;
                }
              }
            }
            // Medium numbers are walked down to vMinMedium in the min major, and down to 0 in higher majors.
            if(vMedium > (vMajor == vMinMajor ? vMinMedium : 0))
            {
              --vMedium;
              vMinor = -1;
              vStrMedium = HCharSeqUtil.hGetIntToString(vMedium);
            }
            else
            {
              vStrMedium = null;
            }
          }
        }
        if(vMajor > vMinMajor)
        {
          --vMajor;
          vMedium = -1;
          vMinor = -1;
          vStrMajor = HCharSeqUtil.hGetIntToString(vMajor);
        }
        else
        {
          vStrMajor = null;
        }
      }
    }
    return null;
  }
  
  /**
   * Returns the greatest all-digit entry name, or null if the folder is empty, cannot be listed or
   * has no numeric entry.
   */
  protected String xLookForMaxSubFolder(File pFolder)
  {
    String[] vListStr = pFolder.list();
    if(vListStr != null && vListStr.length > 0)
    {
      int vNbNum = vListStr.length;
      String vMax = null;
      int i = 0;
      for(; i < vNbNum; i++)
      {
        if(isNumber(vListStr[i]))
        {
          // The index is incremented so the second loop starts after the first number found.
          vMax = vListStr[i++];
          break;
        }
      }
      for(; i < vNbNum; i++)
      {
        String vStr = vListStr[i];
        if(isNumber(vStr) && sStringNumberComparator.compare(vMax, vStr) < 0) vMax = vListStr[i];
      }
      return vMax;
    }
    return null;
  }
  
  /** Renvoie un comparateur de chaine numérique.La fonction compare accepte que les deux arguments soient des String contenant uniquement des entiers. */
  public final static Comparator sStringNumberComparator = new Comparator()
  {
    @Override
    public int compare(Object pStr1, Object pStr2)
    {
      String vStr1 = (String) pStr1;
      String vStr2 = (String) pStr2;
      int vLen1 = vStr1.length();
      int vLen2 = vStr2.length();
      if(vLen1 > vLen2) return 1;
      if(vLen1 < vLen2) return -1;
      // Sinon, ils ont la même longueur
      for(int i = 0; i < vLen1; i++)
      {
        int vNum1 = vStr1.charAt(i);
        int vNum2 = vStr2.charAt(i);
        if(vNum1 > vNum2) return 1;
        if(vNum1 < vNum2) return -1;
      }
      // Finalement ils sont égaux
      return 0;
    }
    
    /** Renvoie true si l'objet est ce comparateur. */
    @Override
    public boolean equals(Object pObj)
    {
      return (pObj == this);
    }
  };
  
  /** Etant donné la version et la clé de la ressource, le dossier où est stocké le contenu de la ressource. */
  protected File xGetFolderContentVersion(String pKey, ScVersion pVersion)
  {
    return new File(fRootUpdatesData, pVersion.toLocalPath(pKey, fFileNameContent));
  }
  
  protected static boolean isNumber(String pStr)
  {
    int vLen = pStr.length();
    // Empty names are rejected. A digit-only name beyond the int range passes here, but
    // Integer.parseInt in xSearchRes then throws.
    if(vLen == 0) return false;
    for(int i = 0; i < vLen; i++)
    {
      if(!Character.isDigit(pStr.charAt(i))) return false;
    }
    return true;
  }
}
