package com.velvevo.m.bdp.item.fs;

import com.velvevo.m.bdp.item.IWspWatcher;
import com.velvevo.s.fw.utils.HIntArrayList;

/**
 * Reports history updates past fStackMarker. The constructor places the marker at the current
 * position when the workspace is loaded, so only later updates are seen. Otherwise the marker is
 * created lazily from the start of the history.
 */
public class WspWatcher implements IWspWatcher {

  protected HRepositoryFsBase fRepos;
  protected String fCdWsp;
  protected WspHistory.StackMarker fStackMarker = null;
  
  /**
   * Reads at most pMaxEntries entries from the marker and moves the shared marker forward, so
   * consumed entries are not reported again. Repeats of the same space and code within the window
   * collapse into the first one.
   */
  public class DistinctUpdtIt implements IDistinctUpdtIterator {
    
    WspHistory fWspHisto;
    WspHistory.StackEntries fCurrentStack = null;
    int fIdClientToExclude;
    int fCurrentEntryIdx = 0;
    int fEntriesToTreat = 0;
    byte fLastUpdtType;
    String fLastSpace;
    String fLastCode;
    
    /**
     * Duplicates are identified by the value fEntriesToTreat has when they are reached; -1 means
     * none pending.
     */
    HIntArrayList fEntriesToExclude = null;
    int fNextEntryToExclude = -1;
    
    public byte getUpdtType() { return fLastUpdtType;}
    public String getSpace() { return fLastSpace; }
    public String getCode() { return fLastCode; }
    
    public boolean nextUpdt() {
      nextEntry:
      while(true) {
        if(fEntriesToTreat == 0) return false;
        // Stops at the first unfilled slot even if the budget is not used up.
        if(!fWspHisto.isEntryFilled(fCurrentStack, fCurrentEntryIdx)) return false;

        int vEntriesToTreatTemp = fEntriesToTreat;
        WspHistory.StackEntries vStackTemp = fCurrentStack;
        int vEntryIdxTemp = fCurrentEntryIdx;
        String vSpTemp = fCurrentStack.fSp[vEntryIdxTemp];
        String vCdTemp = fCurrentStack.fCd[vEntryIdxTemp];
        int vClientIdTemp = fCurrentStack.fClientId[vEntryIdxTemp];
        fLastUpdtType = fCurrentStack.fUpdtType[vEntryIdxTemp];
        fLastSpace = fCurrentStack.fSp[vEntryIdxTemp];
        fLastCode = fCurrentStack.fCd[vEntryIdxTemp];
        
        // increment idx current/next stack
        ++fCurrentEntryIdx;
        // Crossing the end of a stack moves to the next one and keeps the marker's public index in
        // step.
        if(fCurrentEntryIdx == WspHistory.sStackSize) {
          fCurrentStack = fCurrentStack.fNextStack;
          ++fStackMarker.fPublicStackIdx;
          fCurrentEntryIdx = 0;
        }
        fStackMarker.fEntryIdx = fCurrentEntryIdx;
        
        // Get next entry to exclude
        fEntriesToTreat--;
        // A duplicate already merged into an earlier entry is consumed without being reported.
        if(fNextEntryToExclude == vEntriesToTreatTemp) {
          if(fEntriesToExclude != null && fEntriesToExclude.size() > 0) fNextEntryToExclude = fEntriesToExclude.removeInt( 0 );
          else fNextEntryToExclude = -1;
        }
        else if(vClientIdTemp == fIdClientToExclude && fIdClientToExclude != -1) {
        }
        // New distinct update -> return true;
        else {
          // Detect unique duplicate (ie exclude them)
          while(vEntriesToTreatTemp > 0) {
            if(!fWspHisto.isEntryFilled(vStackTemp, vEntryIdxTemp)) break;
            vEntryIdxTemp++;
            if(vEntryIdxTemp == WspHistory.sStackSize) {
              vStackTemp = vStackTemp.fNextStack;
              vEntryIdxTemp = 0;
            }
            vEntriesToTreatTemp--;
            // Strings are compared by identity, so only entries sharing the same String instances
            // count as duplicates.
            if(vSpTemp == vStackTemp.fSp[vEntryIdxTemp] && vCdTemp == vStackTemp.fCd[vEntryIdxTemp]) {
              if(vStackTemp.fClientId[vEntryIdxTemp] == fIdClientToExclude && fIdClientToExclude != -1) {
                // If any repeat comes from the excluded client, the current entry is dropped
                // unreported.
                continue nextEntry;
              }
              else {
                byte vNewStatus = vStackTemp.fUpdtType[vEntryIdxTemp];
                // The last type other than 3 wins, and 3 stays only if all are 3. For 1, 3, 2 the
                // result is 2; for 1, 3 it is 1.
                if(fLastUpdtType == 3) fLastUpdtType = vNewStatus;
                else if(vNewStatus != 3) fLastUpdtType = vNewStatus;

                if(fNextEntryToExclude == -1) fNextEntryToExclude = vEntriesToTreatTemp;
                else {
                  if(fEntriesToExclude == null) fEntriesToExclude = new HIntArrayList();
                  fEntriesToExclude.insertDistinctInOrder( vEntriesToTreatTemp );
                }
              }
            }
          }
          return true;
        }
      }
    }
    
    protected void xInit(int pIdClientToExclude, int pMaxEntries) throws OutOfWatchException {
      fWspHisto = xGetWspHisto();
      WspHistory.StackMarker vMarker = xGetStackMarker( fWspHisto );
      fCurrentStack = fWspHisto.getStackEntries( vMarker ); 
      fCurrentEntryIdx = vMarker.fEntryIdx;
      fEntriesToTreat = pMaxEntries;
      fIdClientToExclude = pIdClientToExclude;
    }
  }
  
  public WspWatcher(HRepositoryFsBase pRepos, String pCdWsp) {
    fRepos = pRepos;
    fCdWsp = pCdWsp;
    try {
      HWorkspaceFs vWsp = (HWorkspaceFs) fRepos.hGetWorkspace( fCdWsp, false );
      if(vWsp != null) {
        fStackMarker = vWsp.fWspHistory.createStackMarker();
      }
    }
    catch (Exception e) {}
  }

  @Override
  public String getWspCd() {
    return fCdWsp;
  }

  @Override
  public boolean hasNewUpdts(int pIdClientToExclude) throws OutOfWatchException {
    WspHistory vHisto = xGetWspHisto();
    if(vHisto == null) return false;
    WspHistory.StackMarker vMarker = xGetStackMarker( vHisto );
    // Si on a un marker, demande s'il y a un update.
    if(vMarker != null) {
      try {
        WspHistory.StackEntries vStack = vHisto.getStackEntries( vMarker );
        int vPublicIdxStack = vMarker.fPublicStackIdx;
        int vStartIndex = vMarker.fEntryIdx;
        // Boucle sur les stack (toutes remplies sauf la dernière si elle concerne l'entryIdx) 
        while(vStack != null) {
          // Pour chaque stack
          int vLen = vHisto.countEntriesInStack(vStack);
          // Boucle sur les updates
          for(int i=vStartIndex;i<vLen;i++) {
            // Un update d'un autre client que celui exclu : il y a notification
            if(vStack.fClientId[i] != pIdClientToExclude) return true;
          }
          vStack = vHisto.getStackEntries( ++vPublicIdxStack );
          vStartIndex = 0;
        }
        return false;
      } catch (OutOfWatchException e) {
        fStackMarker = vHisto.createStackMarker();
        throw e;
      }
    }
    return false;
  }
  
  public IDistinctUpdtIterator getNewDistinctUpdtSet(int pIdClientToExclude, int pMaxEntries) throws OutOfWatchException {
    DistinctUpdtIt vIt = new DistinctUpdtIt();
    vIt.xInit( pIdClientToExclude, pMaxEntries );
    return vIt;
  }

  /**
   * When the workspace is gone, a watcher holding a marker drops it and throws OUTOFWATCH once;
   * later calls return null. Lookup exceptions count as gone.
   */
  protected WspHistory xGetWspHisto() throws OutOfWatchException {
    HWorkspaceFs vWsp = null;
    try {
      vWsp = (HWorkspaceFs) fRepos.hGetWorkspace( fCdWsp, false );
    }
    catch (Exception e) {}
    if(vWsp != null) {
      return vWsp.fWspHistory;
    }
    else if(fStackMarker != null) {
      fStackMarker = null;
      throw OUTOFWATCH;
    }
    return null;
  }
  
  /**
   * Falls back to the current position when the start of the history is out of watch, then
   * rethrows.
   */
  protected WspHistory.StackMarker xGetStackMarker(WspHistory pHisto) throws OutOfWatchException {
    if(fStackMarker == null) {
      if(pHisto != null) {
        try {
          // Sinon on prend le marqueur sur le premier stack.
          fStackMarker = pHisto.createStackMarkerFromStart();
        } catch (OutOfWatchException e) {
          fStackMarker = pHisto.createStackMarker();
          throw e;
        }
      }
    }
    return fStackMarker;
  }
}
