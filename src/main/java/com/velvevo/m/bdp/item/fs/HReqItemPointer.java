package com.velvevo.m.bdp.item.fs;

import com.velvevo.m.bdp.item.IHReqItemPointer;
import com.velvevo.src.ISrcNode;

import java.util.ArrayList;
import java.util.List;

/**
 * Iterates over the items holding a pointer of type fTypePointer (1 for XRef, 2 for XLink, exact
 * class) toward the targeted item, or toward every item under fSpace when fCode is null.
 */
public class HReqItemPointer implements IHReqItemPointer, IWReqItemFs{

  protected String fSpace = null;
  protected String fCode = null;
  protected int fTypePointer = 1;

  protected XItemCache fCurrentItemCache = null;
  protected XItemCache.XLink fCurrentPointer = null;
  protected List fCurrentStackSpaces = null;


  @Override
  public void hSetValues(int pType, String pSpace, String pCode) {
    fTypePointer = pType;
    fSpace = pSpace;
    fCode = pCode;
  }

  @Override
  public XItemCache wInitRequest(HWorkspaceFs pWsp) throws Exception {
    fCurrentItemCache = null;
    fCurrentStackSpaces = null;
    fCurrentPointer = null;
    // The stack is seeded with the items of the space folder and of its sub-folders (read again
    // at each request), the first one last.
    if(fCode==null){ //alimente portée
      fCurrentStackSpaces = new ArrayList();
      xStackItems(pWsp, pWsp.findNodeByUri(fSpace == null || fSpace.length() == 0 ? "" : "/" + fSpace));
      java.util.Collections.reverse(fCurrentStackSpaces);
    }else{ //1 seul item
      fCurrentItemCache = pWsp.xGetItemCache(fSpace, fCode);
      if(fCurrentItemCache!=null) fCurrentPointer = fCurrentItemCache.fFirstPointer;
    }
    return wGetNext();
  }

  @Override
  public XItemCache wGetNext() throws Exception {
    while(true){
      // Pops the next pending item of the space.
      if(fCurrentItemCache==null){ //on remonte d'un cran si possible
        if(fCurrentStackSpaces!=null && fCurrentStackSpaces.size()>0){
          fCurrentItemCache = (XItemCache)fCurrentStackSpaces.remove(fCurrentStackSpaces.size()-1);
          fCurrentPointer = fCurrentItemCache.fFirstPointer;
          continue;
        }else{
          return null;
        }
      }
      while(fCurrentPointer!=null){
        if( (fTypePointer==2 && (fCurrentPointer.getClass() == XItemCache.XLink.class))
            ||
            (fTypePointer==1 && (fCurrentPointer.getClass() == XItemCache.XRef.class))
        ){
          XItemCache item = fCurrentPointer.fItem;
          // The cursor advances before returning, so the next call resumes after this pointer.
          fCurrentPointer = fCurrentPointer.fNextPointer;
          item.refresh(true);
          return item;
        }else{
          fCurrentPointer = fCurrentPointer.fNextPointer;
        }
      }
      //On va voir si le portee comporte d'autres items (la pile), ou, avec un seul item, la pile vide
      // termine le parcours.
      fCurrentItemCache = null;
    }
  }

  /** Empile les items du dossier pFolder et de ses sous-dossiers (noms sans point). */
  protected void xStackItems(HWorkspaceFs pWsp, ISrcNode pFolder) throws Exception {
    if (pFolder == null) return;
    List<ISrcNode> vChildren = new ArrayList<>();
    pFolder.listChildrenNodes(vChildren);
    for (ISrcNode vChild : vChildren) {
      if (vChild.getSrcName().indexOf('.') < 0) {
        if (vChild.getContentStatus() == 2) xStackItems(pWsp, vChild);
      } else {
        XItemCache vItem = pWsp.xGetItemCache(vChild.getSrcUri());
        if (vItem != null) fCurrentStackSpaces.add(vItem);
      }
    }
  }
}
