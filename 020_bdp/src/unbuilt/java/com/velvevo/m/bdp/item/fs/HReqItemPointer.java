package com.velvevo.m.bdp.item.fs;

import com.velvevo.m.bdp.item.IHReqItemPointer;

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
    // The space is refreshed before its child lists are read. The stack is then seeded with the
    // chain of first child spaces, deepest last.
    if(fCode==null){ //alimente portée
      XSpace portee = pWsp.fSpaces.hGetOrCreateSpace(fSpace, 0);
      if(portee!=null){
        portee.hRefreshAll(fSpace, pWsp, false);
        fCurrentItemCache = portee.fFirstChildItem;
        if(fCurrentItemCache!=null) fCurrentPointer = fCurrentItemCache.fFirstPointer;
        XSpace actual = portee.fFirstChildSpace;
        if(actual!=null){
          fCurrentStackSpaces = new ArrayList();
          while(actual!=null){
            fCurrentStackSpaces.add(actual);
            actual = actual.fFirstChildSpace;
          }
        }
      }
    }else{ //1 seul item
      fCurrentItemCache = pWsp.xGetItemCache(fSpace, fCode);
      if(fCurrentItemCache!=null) fCurrentPointer = fCurrentItemCache.fFirstPointer;
    }
    return wGetNext();
  }

  @Override
  public XItemCache wGetNext() throws Exception {
    while(true){
      // Pops the deepest pending space. It then pushes that space's next sibling with its
      // first-child chain, so every descendant space is visited once.
      if(fCurrentItemCache==null){ //on remonte d'un cran si possible
        if(fCurrentStackSpaces!=null && fCurrentStackSpaces.size()>0){
          XSpace portee = (XSpace)fCurrentStackSpaces.remove(fCurrentStackSpaces.size()-1);
          fCurrentItemCache = portee.fFirstChildItem;
          if(fCurrentItemCache!=null) fCurrentPointer = fCurrentItemCache.fFirstPointer;
          portee = portee.fNextSpace;
          while(portee!=null){
            fCurrentStackSpaces.add(portee);
            portee = portee.fFirstChildSpace;
          }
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
          item.hRefresh();
          return item;
        }else{
          fCurrentPointer = fCurrentPointer.fNextPointer;
        }
      }
      //On va voir si le portee comporte d'autres items
      if(fCode==null){
        fCurrentItemCache = fCurrentItemCache.fNextItem;
        if(fCurrentItemCache!=null) fCurrentPointer = fCurrentItemCache.fFirstPointer;
      }else{
        // With a single item there is nothing further to visit, and the empty stack ends the
        // iteration.
        fCurrentItemCache = null;
      }
    }
  }
}
