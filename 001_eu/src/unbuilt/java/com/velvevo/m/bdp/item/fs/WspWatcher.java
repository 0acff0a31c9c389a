package com.velvevo.m.bdp.item.fs;

import com.velvevo.m.bdp.item.UriEventType;
import com.velvevo.s.fw.utils.HIntArrayList;

import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.wsp.repos.IRepository;
import eu.velvevo.wsp.repos.IWspWatcher;

public class WspWatcher implements IWspWatcher {

  protected IRepository  fRepos;
  protected String       fCdWsp;

  protected WspHistory.StackMarker       fStackMarker         = null;

  public class DistinctUpdtIt implements IDistinctUpdtIterator {
    protected WspHistory      fWspHisto;
    protected WspHistory.StackEntries    fCurrentStack        = null;
    protected String          fIdClientToExclude;
    protected int             fCurrentEntryIdx     = 0;
    protected int             fEntriesToTreat      = 0;
    protected UriEventType    fLastUpdtType;
    protected String          fLastUri;
    protected HIntArrayList   fEntriesToExclude    = null;
    protected int             fNextEntryToExclude  = -1;

    @Override
    public UriEventType getEventType() {
      return fLastUpdtType;
    }

    @Override
    public String getUri() {
      return fLastUri;
    }

    /**
     * Implementation : à partir du la liste courante des updts, extrait l'updt "parent" en cours de traitement, le traite pour des updts indépendant ou qui l'impacte. Se repère dans les updts parcourus
     * grâce à des suites d'indices.
     */
    @Override
    public boolean nextUpdt() {
      boolean vShiftExclusions = false;
      nextParentLoop: for(;;) {
        if(vShiftExclusions) {
          vShiftExclusions = false;
          // Deferred shift for a parent that was skipped on the iteration that crossed a stack
          // boundary.
          xShiftExclusions();
        }
        // Stops when the budget is used up or the next slot has not been written yet.
        if(fEntriesToTreat == 0) return false;
        if(!fWspHisto.isEntryFilled(fCurrentStack, fCurrentEntryIdx)) return false;
        int vEntriesToTreatTemp = fEntriesToTreat;
        WspHistory.StackEntries vStackTemp = fCurrentStack;
        int vEntryIdxTemp = fCurrentEntryIdx;
        String vUriTemp = fCurrentStack.fUri[vEntryIdxTemp];
        String vClientIdTemp = fCurrentStack.fClientId[vEntryIdxTemp];
        fLastUpdtType = fCurrentStack.fUpdtType[vEntryIdxTemp];
        fLastUri = fCurrentStack.fUri[vEntryIdxTemp];
        // Préparation du suivant.
        fCurrentEntryIdx++;
        if(fCurrentEntryIdx == WspHistory.sStackSize) {
          fCurrentStack = fCurrentStack.fNextStack;
          fStackMarker.fPublicStackIdx++;
          fCurrentEntryIdx = 0;
          vShiftExclusions = true;
        }
        // The watcher's shared marker moves with the iterator, so consumed entries are never
        // reported again by later calls, even if the iterator is dropped before the end.
        fStackMarker.fEntryIdx = fCurrentEntryIdx;
        fEntriesToTreat--;
        // This later entry was already merged into an earlier parent. It is consumed without being
        // reported, and the next pending exclusion becomes current.
        if(fNextEntryToExclude == vEntryIdxTemp) {
          if(fEntriesToExclude != null && fEntriesToExclude.size() > 0) {
            fNextEntryToExclude = fEntriesToExclude.removeInt(0);
          } else {
            fNextEntryToExclude = -1;
          }
          continue;
        }
        if(vClientIdTemp == fIdClientToExclude && fIdClientToExclude != "") continue;
        // L'updt n'a pas été exlu a priori. Voir s'il y a un updt le confirmant/l'invalidant sur la même uri ("m'ayant déclenché" comme parent d'un cascade).
        int vOffsetStackEntryIdx = 0;

        while(vEntriesToTreatTemp > 0) {
          vEntryIdxTemp++;
          if(!fWspHisto.isEntryFilled(vStackTemp, vEntryIdxTemp)) break;
          // Si changement de page, on s'assure de passer à la page suivante.
          if(vEntryIdxTemp == WspHistory.sStackSize) {
            vStackTemp = vStackTemp.fNextStack;
            vEntryIdxTemp = 0;
            // The offset keeps exclusion indices relative to the parent's stack when the lookahead
            // crosses into later stacks.
            vOffsetStackEntryIdx += WspHistory.sStackSize;
          }
          vEntriesToTreatTemp--;
          if(!vUriTemp.equals(vStackTemp.fUri[vEntryIdxTemp])) continue;
          UriEventType vNextEvtType = vStackTemp.fUpdtType[vEntryIdxTemp];
          boolean vClientIdNextEvent = vStackTemp.fClientId[vEntryIdxTemp] == fIdClientToExclude && fIdClientToExclude != "";
          // L'updt suivant peut etre un updt direct et confirmer ou invalider l'updt parent.
          if (vClientIdNextEvent) {
            switch(vNextEvtType.getOverrideRuleWithOlder(fLastUpdtType)) {
            case override:
              // A newer event from the excluded client overrides this parent, so the parent is
              // dropped. It stays consumed because the marker and budget have already moved past
              // it.
              continue nextParentLoop;
            case isOverriden:
            case isIndependent:
              // Pour cet updt pas de problème. L'updt parent est neutre si l'autre n'est pas le déclencheur
              // et sera traité dans une autre itération plus loin
              continue;
            default:
              break;
            }
          } else {
            switch(vNextEvtType.getOverrideRuleWithOlder(fLastUpdtType)) {
            case override:
              // A newer event from another client overrides this one. Report it under the parent's
              // URI and type it with the newer event type.
              fLastUpdtType = vNextEvtType;
              break;
            case isOverriden:
              // Pour cet updt pas de problème. L'updt parent est neutre si l'autre n'est pas le déclencheur
              // et sera traité dans une autre itération plus loin
              break;
            case isIndependent:
              continue;
            }
          }
          // Si on est dans cette section c'est que l'on a pas eu le cas independent, on l'exclura donc dans une itération suivante.
          if(fNextEntryToExclude == -1) {
            fNextEntryToExclude = vOffsetStackEntryIdx + vEntryIdxTemp;
          } else {
            if(fEntriesToExclude == null) {
              fEntriesToExclude = new HIntArrayList();
            }
            fEntriesToExclude.insertDistinctInOrder(vOffsetStackEntryIdx + vEntryIdxTemp);
          }
        }
        // Exclusions found in this pass were indexed from the stack the parent came from. Shifting
        // after adding them makes them relative to the new current stack, e.g. with a stack size
        // of 100, offset 103 becomes 3.
        if(vShiftExclusions) xShiftExclusions();
        return true;
      }
    }

    protected void xShiftExclusions() {
      if(fNextEntryToExclude != -1) {
        fNextEntryToExclude -= WspHistory.sStackSize;
        if(fEntriesToExclude != null) {
          for(int i = 0; i < fEntriesToExclude.size(); i++) {
            fEntriesToExclude.setInt(i, fEntriesToExclude.getInt(i) - WspHistory.sStackSize);
          }
        }
      }
    }

    /**
     * The limit counts every scanned entry, including those looked ahead at to merge events, so
     * one call never reads more than pMaxEntries entries past the marker.
     */
    protected void xInit(String pIdClientToExclude, int pMaxEntries) throws OutOfWatchException {
      fWspHisto = xGetWspHisto();
      if(fWspHisto == null) return;
      WspHistory.StackMarker vMarker = xGetStackMarker(fWspHisto);
      fCurrentStack = fWspHisto.getStackEntries(vMarker);
      fCurrentEntryIdx = vMarker.fEntryIdx;
      fEntriesToTreat = pMaxEntries;
      fIdClientToExclude = pIdClientToExclude;
    }

  }

  public WspWatcher(IRepository pRepos, String pCdWsp) {
    super();
    this.fRepos = pRepos;
    this.fCdWsp = pCdWsp;
    try {
      // If the marker is created here, only updates after construction are counted. If creation
      // fails, the marker is created on first use instead.
      HWorkspaceFs vWsp = (HWorkspaceFs)fRepos.getWsp(fCdWsp, false);
      if(vWsp != null) {
        fStackMarker = vWsp.fWspHistory.createStackMarker();
      }
    } catch(Exception e) {
      LogMgr.publishException(e);
    }
  }

  @Override
  public String getWspCd() {
    return fCdWsp;
  }

  @Override
  public boolean hasNewUpdts(String pIdClientToExclude) throws OutOfWatchException {
    WspHistory vHisto = xGetWspHisto();
    if(vHisto == null) return false;
    WspHistory.StackMarker vMarker = xGetStackMarker(vHisto);
    if(vMarker != null) {
      try {
        WspHistory.StackEntries vStack = vHisto.getStackEntries(vMarker);
        int vPublicIdxStack = vMarker.fPublicStackIdx;
        int vStartIndex = vMarker.fEntryIdx;
        while(vStack != null) {
          int vLen = vHisto.countEntriesInStack(vStack);
          for(int i = vStartIndex; i < vLen; i++) {
            if(vStack.fClientId[i] != pIdClientToExclude) return true;
          }
          vPublicIdxStack++;
          vStack = vHisto.getStackEntries(vPublicIdxStack);
          vStartIndex = 0;
        }
      } catch(OutOfWatchException e) {
        // On loss of watch, restart from the current end of history so the next call does not
        // throw again for the same gap.
        fStackMarker = vHisto.createStackMarker();
        throw e;
      }
    }
    return false;
  }

  @Override
  public int countNewUpdts(int pMaxCount, String pIdClientToExclude) throws OutOfWatchException {
    // A zero or negative limit is returned unchanged without touching the history.
    if(pMaxCount <= 0) return pMaxCount;
    WspHistory vHisto = xGetWspHisto();
    if(vHisto == null) return 0;
    WspHistory.StackMarker vMarker = xGetStackMarker(vHisto);
    int vCount = 0;
    if(vMarker != null) {
      try {
        WspHistory.StackEntries vStack = vHisto.getStackEntries(vMarker);
        int vPublicIdxStack = vMarker.fPublicStackIdx;
        int vStartIndex = vMarker.fEntryIdx;
        while(vStack != null) {
          int vLen = vHisto.countEntriesInStack(vStack);
          for(int i = vStartIndex; i < vLen; i++) {
            if(vStack.fClientId[i] != pIdClientToExclude) {
              vCount++;
              // The count is capped at pMaxCount and the scan stops there.
              if(vCount >= pMaxCount) return pMaxCount;
            }
          }
          vPublicIdxStack++;
          vStack = vHisto.getStackEntries(vPublicIdxStack);
          vStartIndex = 0;
        }
      } catch(OutOfWatchException e) {
        // Same reset as in hasNewUpdts.
        fStackMarker = vHisto.createStackMarker();
        throw e;
      }
    }
    return vCount;
  }

  @Override
  public IDistinctUpdtIterator getNewDistinctUpdtSet(String pIdClientToExclude, int pMaxEntries) throws OutOfWatchException {
    DistinctUpdtIt vIt = new DistinctUpdtIt();
    vIt.xInit(pIdClientToExclude, pMaxEntries);
    return vIt;
  }

  protected WspHistory xGetWspHisto() throws OutOfWatchException {
    HWorkspaceFs vWsp = null;
    try {
      vWsp = (HWorkspaceFs)fRepos.getWsp(fCdWsp, false);
    } catch(Exception e) {
      LogMgr.publishException(e);
    }
    if(vWsp != null) return vWsp.fWspHistory;
    // Throw only once. With the marker cleared, later calls return null and are not reported as
    // out of watch.
    if(fStackMarker != null) {
      fStackMarker = null; // Marque que la progression est perdue. On ne représentera plus de OUTOF, on passera directement par la suite.
      throw OUTOFWATCH_WSPLOST;
    }
    return null;
  }

  protected WspHistory.StackMarker xGetStackMarker(WspHistory pHisto) throws OutOfWatchException {
    if(fStackMarker == null && pHisto != null) {
      fStackMarker = pHisto.createStackMarker();
    }
    // Without a history there can be no marker.
    assert (pHisto != null || fStackMarker == null);
    return fStackMarker;
  }

}
