/*
 * Resolves a URI against a stack of source servers, each mounted at a URI prefix, searching from
 * the last added entry back to the first. A file ends the search at once. Folders found under
 * several prefixes are merged into one view through Folder2Sources, and any other element is kept
 * only as a fallback.
 */
package com.velvevo.s.co.sourcerel;

import com.velvevo.s.co.source.HSourceElemFolder;
import com.velvevo.s.co.source.IHSourceElem;
import com.velvevo.s.co.source.IHSourceFilterName;
import com.velvevo.s.co.source.IHSourceServer;

import java.util.ArrayList;
import java.util.List;

public class ServerMultiSources implements IHSourceServer{
  /**
   * SourceEntry objects in the order they were added; lookup walks the list backwards, so later
   * entries take precedence.
   */
  protected List fOverlays = new ArrayList();
  
  /**
   * Ajoute la nouvelle source en surcharge de celles précédemment en place.
   * L'élément chargé à l'uri donnée depuis cette source s'ajoute en surcharge
   * des sources précédemment présentes.
   */
  public void addOverlay(String aUri, IHSourceServer aSource){
    // A null or empty URI mounts the source at the root, where it matches every lookup.
    if (aUri == null || aUri.length()==0) aUri = "";
    fOverlays.add(new SourceEntry(aUri,aSource));
  }

  public IHSourceElem hFindElemByUri(String aUri) throws Exception{
    IHSourceElem overlay = null;
    IHSourceElem result = null;
    for (int i = fOverlays.size()-1;i>=0;i--){
      SourceEntry se = (SourceEntry)fOverlays.get(i);
      // Case-insensitive prefix test; the next check requires the prefix to end on a segment
      // boundary, so entry "/a" serves "/a" and "/a/b" but not "/ab".
      if (aUri.regionMatches(true, 0, se.fUri, 0, se.fUri.length())){
        if (se.fUri.length()==aUri.length() || aUri.charAt(se.fUri.length())=='/'){
          // The server receives the URI with its prefix stripped, e.g. "/a/b" under "/a" becomes
          // "/b".
          IHSourceElem srcSource = se.fSource.hFindElemByUri(aUri.substring(se.fUri.length()));
          if (srcSource == null) continue;
          switch (srcSource.hGetStatus()){
            case 2: // dossier : fusionné avec les dossiers déjà trouvés
              if (result == null) result = srcSource;
              else result = new Folder2Sources(srcSource, result);
            break;
            case 1: // fichier existant
              return srcSource;
            default:
              // Each later pass overwrites this, so the fallback comes from the earliest-added
              // matching entry.
              overlay = srcSource;
            break;
          }
        }
      }
    }
    return result != null ? result : overlay != null ? overlay : IHSourceElem.NULL;
  }


  
  
  public void hRefresh() throws Exception{
  }

  
  public static class SourceEntry{
    protected String fUri = null;
    protected IHSourceServer fSource = null;
    public SourceEntry (String aUri, IHSourceServer aSource){
      fUri = aUri; fSource = aSource;
    }
  }
  
  public static class Folder2Sources extends HSourceElemFolder{
    protected IHSourceElem fBase = null;
    protected IHSourceElem fOverlay = null;
    
    public Folder2Sources(IHSourceElem aBase, IHSourceElem aSource){
      fBase = aBase; fOverlay = aSource;
    }

    public List hGetNameChilds(int aLevel, IHSourceFilterName aFilterName) throws Exception{
      List listBase = fBase.hGetNameChilds(aLevel, aFilterName);
      List listOvr = fOverlay.hGetNameChilds(aLevel, aFilterName);
      // Base names keep their order, and overlay names missing from the base list (exact,
      // case-sensitive match) are appended, e.g. [a,b] and [b,c] give [a,b,c].
      List result = new ArrayList(listBase);
      int count = listOvr.size();
      for (int i=0;i<count;i++){
        String name = (String)listOvr.get(i);
        int pos = listBase.indexOf(name);
        // Le dossier overlay s'ajoute à la listBase
        if (pos < 0){
          result.add(name);
        }
      }
      return result;
    }

    public long hGetLastModif() throws Exception{
      return Math.max(fBase.hGetLastModif(), fOverlay.hGetLastModif());
    }

    public long hGetLastModifWithChilds() throws Exception{
      return Math.max(fBase.hGetLastModifWithChilds(), fOverlay.hGetLastModifWithChilds());
    }

    public int hGetRights() throws Exception{
      // Fixed value, whatever rights the two merged folders report.
      return 131;
    }

    public String hGetContentType() throws Exception{
      // Content type and both URL formats come from the base folder only.
      return fBase.hGetContentType();
    }

    public String hGetUrlFileFormat() throws Exception{
      return fBase.hGetUrlFileFormat();
    }

    public String hGetUrlHttpFormat() throws Exception{
      return fBase.hGetUrlHttpFormat();
    }
  }

}
