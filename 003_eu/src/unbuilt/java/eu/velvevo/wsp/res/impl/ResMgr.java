/*
 * Stores installed resources as folders under the data root, laid out as
 * key/lang/major/medium/minor, with the payload under a fixed content name. initMgr must run
 * first, because both installRes and xSearchRes resolve against the data root it sets. installRes
 * copies a source tree into the folder for the resource's version, asking listeners before it
 * replaces an existing one. xSearchRes walks the version folders from the highest allowed number
 * downward and returns the first one it finds.
 */
package eu.velvevo.wsp.res.impl;

import com.velvevo.s.fw.utils.HCharSeqUtil;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.copymove.SrcFeatureCopyMove;

import eu.velvevo.fw.initapp.ScVersion;
import eu.velvevo.fw.util.lang.TunneledException;
import eu.velvevo.src.impl.path.mini.PathMiniFactory;
import eu.velvevo.wsp.res.IRes;
import eu.velvevo.wsp.res.IResListerner;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;

public class ResMgr extends ResMgrBase {

  /**
   * Name of the entry inside each minor-version folder that a found or installed Res points at.
   */
  protected String fFileNameContent = "content";
  /**
   * Subfolder of the update root that holds resources; when null, resources go directly into the
   * root.
   */
  protected String fFileNameData = "data";

  protected Path fRootUpdates = null;
  protected Path fRootUpdatesData = null;

  public void initMgr(File pRootUpdates) throws Exception {
    fRootUpdates = pRootUpdates.toPath();
    // The root is normalized and created only when it is not yet a directory.
    if(!Files.isDirectory(fRootUpdates)) {
      fRootUpdates = fRootUpdates.normalize();
      Files.createDirectories(fRootUpdates);
    }
    if(fFileNameData != null) {
      fRootUpdatesData = fRootUpdates.resolve(fFileNameData);
      if(!Files.isDirectory(fRootUpdatesData)) {
        Files.createDirectory(fRootUpdatesData);
      }
    }else {
      fRootUpdatesData = fRootUpdates;
    }
  }

  @Override
  protected IRes installRes(Res pRes, Path pSrc) {
    // A partially undefined version is replaced by a new ScVersion with setZeroToUndefinedNumbers
    // applied, and that version names the install folder, the added event and the returned Res.
    ScVersion vVersion = pRes.getVersion().isPartiallyUndefined() ?
        new ScVersion(pRes.getVersion()).setZeroToUndefinedNumbers() : pRes.getVersion();
        Path vFile = xGetFolderContentVersion(pRes.getKey(), pRes.getLang(), vVersion);
        ISrcNode vDest = PathMiniFactory.newNodeFromNormalizedPath(vFile, true);
        // -1: destination does not exist yet
        if(vDest.getContentStatus() != -1) {
          // A listener answering false vetoes the replacement: null is returned and nothing is
          // removed or copied.
          if(!fireLocalResEvent(IResListerner.LocalResEventType.willRemoveLocalRes, pRes.getKey(), pRes.getLang(), pRes.getVersion())) return null;
          vDest.removeSrc();
        }
        try {
          SrcFeatureCopyMove.copy(PathMiniFactory.newNodeFromNormalizedPath(pSrc, true), vDest, SrcFeatureCopyMove.ITEB_REPLACE);
        } catch (Exception e) {
          throw TunneledException.wrap(e);
        }
        fireLocalResEvent(IResListerner.LocalResEventType.addedLocalRes, pRes.getKey(), pRes.getLang(), vVersion);
        // Unlike pRes, the returned Res is bound to the installed file.
        return new Res(this, pRes.getKey(), pRes.getLang(), vVersion, vFile );
  }

  @Override
  protected IRes xSearchRes(String pKey, String pLang, ScVersion pMaxVersion, ScVersion pMinVersion) {
    long vChrono = sSearchLocalRes.begin();
    Path vFolderRes = fRootUpdatesData.resolve(pKey);
    if(Files.isDirectory(vFolderRes)) {
      Path vFolderLang = vFolderRes.resolve(xGetLang(pLang));
      if(Files.isDirectory(vFolderLang)) {
        // A -1 component, also used when pMaxVersion is null, makes the search scan for the
        // highest numeric subfolder; minimum components are clamped to at least 0.
        int vMajor = pMaxVersion != null ? pMaxVersion.getMajorVersion() : -1;
        int vMedium = pMaxVersion != null ? pMaxVersion.getMediumVersion() : -1;
        int vMinor = pMaxVersion != null ? pMaxVersion.getMinorVersion() : -1;
        int vMinMajor = pMinVersion != null ? Math.max(0,  pMinVersion.getMajorVersion()) : 0;
        int vMinMedium = pMinVersion != null ? Math.max(0,  pMinVersion.getMediumVersion()) : 0;
        int vMinMinor = pMinVersion != null ? Math.max( 0,  pMinVersion.getMinorVersion()) : 0;

        String vStrMajor;
        if(vMajor == -1) {
          vStrMajor = xLookForMaxSubFolder(vFolderLang);
          if(vStrMajor != null) vMajor = Integer.parseInt(vStrMajor);
          if(vMajor < vMinMajor) vStrMajor = null;
        }else{
          vStrMajor = HCharSeqUtil.hGetIntToString(vMajor);
        }
        // Descending search: with max 2.1.3 and only 2.0.4 on disk, major 2 and medium 1 are taken
        // as given and folder 2/1 is missing, so medium drops to 0 with minor reset to -1, the
        // scan of 2/0 finds 4, and 2.0.4 is returned.
        while(vStrMajor != null) {
          Path vFolderMajor = vFolderLang.resolve(vStrMajor);
          if(Files.isDirectory(vFolderMajor)) {
            String vStrMedium;
            if(vMedium == -1) {
              vStrMedium = xLookForMaxSubFolder(vFolderMajor);
              if(vStrMedium != null) vMedium = Integer.parseInt(vStrMedium);
              // The minimum cuts a scanned number only while the higher components sit exactly at
              // their minimum.
              if(vMajor == vMinMajor && vMedium < vMinMedium) vStrMedium = null;
            }else {
              vStrMedium = HCharSeqUtil.hGetIntToString(vMedium);
            }
            while(vStrMedium != null) {
              Path vFolderMedium = vFolderMajor.resolve(vStrMedium);
              if(Files.isDirectory(vFolderMedium)) {
                String vStrMinor;
                if(vMinor == -1) {
                  vStrMinor = xLookForMaxSubFolder(vFolderMedium);
                  if(vStrMinor != null) vMinor = Integer.parseInt(vStrMinor);
                  if(vMajor == vMinMajor && vMedium == vMinMedium && vMinor<vMinMinor) vStrMinor = null;
                }else {
                  vStrMinor = HCharSeqUtil.hGetIntToString(vMinor);
                }
                while(vStrMinor != null) {
                  Path vFolderMinor = vFolderMedium.resolve(vStrMinor);
                  // Checked with exists rather than isDirectory, so any entry under the minor
                  // number counts as an installed version.
                  if(Files.exists(vFolderMinor)) {
                    ScVersion vVersion = new ScVersion();
                    vVersion.setVersion(vMajor, vMedium, vMinor);
                    sSearchLocalRes.end(vChrono);
                    return new Res(this, pKey, pLang, vVersion, vFolderMinor.resolve(fFileNameContent));
                  }
                  // Minor numbers count down to vMinMinor before the search moves to the next
                  // lower medium.
                  if(vMinor > vMinMinor) {
                    vStrMinor = HCharSeqUtil.hGetIntToString(--vMinor);
                  }else {
                    vStrMinor = null;
                  }
                }
              }
              // Medium numbers are walked down to vMinMedium in the min major, and down to 0 in higher majors.
              if(vMedium > (vMajor == vMinMajor ? vMinMedium : 0)) {
                vStrMedium = HCharSeqUtil.hGetIntToString(--vMedium);
                vMinor = -1;
              }else {
                vStrMedium = null;
              }
            }
          }
          // Moving to a lower major resets medium and minor to -1, so they are scanned again.
          if(vMajor>vMinMajor) {
            vStrMajor = HCharSeqUtil.hGetIntToString(--vMajor);
            vMedium = -1;
            vMinor = -1;
          }else {
            vStrMajor = null;
          }
        }
      }
    }
    sSearchLocalRes.end(vChrono);
    return null;
  }

  protected  String xGetLang(String pLang) {
    if(pLang == null || pLang.length()<= 0) {
      // Folder name used when no language is given, for both search and install paths.
      return "zxx"; // default value
    }
    return pLang;
  }

  protected String xLookForMaxSubFolder(Path pFolder) {
    try(DirectoryStream<Path> vDir = Files.newDirectoryStream(pFolder)){
      String vMax = null;
      for(Path vCh: vDir) {
        String vName = vCh.getFileName().toString();
        if(isNumber(vName)) {
          // sStringNumberComparator orders the numeric names, so the highest number wins; the
          // result is null when no entry has a numeric name.
          if(vMax == null || sStringNumberComparator.compare(vMax, vName) < 0) vMax = vName;
        }
      }
      return vMax;
    }catch(IOException e) {
      throw TunneledException.wrap(e);
    }
  }

  protected Path xGetFolderContentVersion(String pKey, String pLang, ScVersion pVersion) {
    return fRootUpdatesData.resolve(pVersion.toLocalPath(pKey + '/' + xGetLang(pLang), fFileNameContent));
  }

}
