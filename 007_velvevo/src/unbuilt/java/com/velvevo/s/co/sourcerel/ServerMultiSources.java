/*
 * Serves source elements from several source servers, each mounted under a URI prefix, so that a
 * lookup passes through an ordered overlay list. hFindElemByUri scans the entries from last added
 * to first, strips the matching prefix and asks that entry's server for the rest of the URI. A
 * status-1 result ends the search at once, status-2 results are merged pairwise into
 * Folder2Sources, and any other status is kept only as a fallback. Folder2Sources answers for two
 * elements together: it merges their child names and modification times and takes its other
 * properties from its base.
 */
package com.velvevo.s.co.sourcerel;

import com.velvevo.s.co.source.HSourceElemFolder;
import com.velvevo.s.co.source.IHSourceElem;
import com.velvevo.s.co.source.IHSourceFilterName;
import com.velvevo.s.co.source.IHSourceServer;

import java.util.ArrayList;
import java.util.List;

/** Surcharge d'accès aux sources en utilisant plusieurs serveurs de sources. Le dernier ajouté est consulté en premier. On peut ajouter plusieurs sources au même endroit, et cela crée
 * des dossiers virtuels Folder2Sources.
 */
public class ServerMultiSources implements IHSourceServer {

  /**
   * SourceEntry items in insertion order; later entries take priority because the lookup walks
   * this list backwards.
   */
  protected List fOverlays = new ArrayList();

  public void addOverlay(String pUri, IHSourceServer pSource) {
    // A null prefix becomes the empty string, which then matches the empty URI and every URI that
    // starts with '/'.
    if(pUri==null || pUri.length()==0) pUri="";
    fOverlays.add(new SourceEntry(pUri, pSource));
  }
  
  @Override
  public IHSourceElem hFindElemByUri(String pUri) throws Exception {
    IHSourceElem elem = null;
    IHSourceElem firstFile = null;
    for(int i=fOverlays.size()-1; i>=0; --i) {
      SourceEntry e = (SourceEntry)fOverlays.get(i);
      // Case-insensitive prefix match that must end at a segment boundary: prefix "/a" matches
      // "/A" and "/a/x" but not "/ab", because charAt(2) there is 'b'.
      if(pUri.regionMatches(true, 0, e.fUri, 0, e.fUri.length()) && (e.fUri.length()==pUri.length() || pUri.charAt(e.fUri.length())=='/')) {
        IHSourceElem subElem = e.fSource.hFindElemByUri(pUri.substring(e.fUri.length()));
         if(subElem!=null) {
          // Statut 2 : les dossiers sont fusionnés ; statut 1 : trouvé, on s'arrête.
          switch(subElem.hGetStatus()) {
          case 2:
            // When a folder is already held, the folder just found becomes the base and the folder
            // merged so far becomes the overlay, so each further match nests one more level.
            if(elem==null)elem=subElem;
            else elem = new Folder2Sources(subElem, elem);
            break;
          case 1:
            return subElem;
          default:
            // This is overwritten on every later match, so the fallback kept is the one from the
            // earliest-added matching entry.
            firstFile = subElem;
          }
        }
      }
    }
    return elem!=null ? elem : firstFile!=null ? firstFile : IHSourceElem.NULL;
  }

  @Override
  public void hRefresh() throws Exception {
  }

  
  public static class Folder2Sources extends HSourceElemFolder {
    
    protected IHSourceElem fBase = null;
    protected IHSourceElem fOverlay = null;
    
    public Folder2Sources(IHSourceElem pBase, IHSourceElem pOverlay) {
      super();
      fBase = pBase;
      fOverlay = pOverlay;
    }

    @Override
    public List hGetNameChilds(int pOptionsInt, IHSourceFilterName pFilterName) throws Exception {
      // Base names come first, in their own order, followed by overlay names the base lacks, so a
      // name present in both appears once.
      List base = fBase.hGetNameChilds(pOptionsInt, pFilterName);
      List overlay = fOverlay.hGetNameChilds(pOptionsInt, pFilterName);
      List l = new ArrayList(base);
      for(int i=0, s=overlay.size(); i<s; ++i) {
        String name = (String)overlay.get(i);
        if(base.indexOf(name)<0) l.add(name);
      }
      return l;
    }
    @Override
    public long hGetLastModif() throws Exception {
      return Math.max(fBase.hGetLastModif(), fOverlay.hGetLastModif());
    }
    @Override
    public long hGetLastModifWithChilds() throws Exception {
      return Math.max(fBase.hGetLastModifWithChilds(), fOverlay.hGetLastModifWithChilds());
    }
    @Override
    public int hGetRights() throws Exception {
      int r = 131;
      return r;
    }
    
    @Override
    public String hGetContentType() throws Exception {
      return fBase.hGetContentType();
    }
    @Override
    public String hGetUrlFileFormat() throws Exception {
      return fBase.hGetUrlFileFormat();
    }
    @Override
    public String hGetUrlHttpFormat() throws Exception {
      return fBase.hGetUrlHttpFormat();
    }
  }
  
  public static class SourceEntry {
    protected String fUri = null;
    protected IHSourceServer fSource = null;
    public SourceEntry(String pUri, IHSourceServer pSource) {
      fUri = pUri;
      fSource = pSource;
    }
  }
  
}
