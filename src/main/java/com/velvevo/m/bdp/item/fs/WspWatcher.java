package com.velvevo.m.bdp.item.fs;

import com.velvevo.m.bdp.item.fs.WspHistory.StackEntries;
import com.velvevo.m.bdp.item.fs.WspHistory.StackMarker;
import com.velvevo.s.fw.utils.HIntArrayList;

import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.wsp.repos.IRepository;
import com.velvevo.m.bdp.item.IWspWatcher;

/**
 * Watch une notion de changement sur un {@link IRepository} via {@link HWorkspaceFs}. Permet de connaitre les changements depuis dernière visite.
 * 
 */
public class WspWatcher implements IWspWatcher{

  protected IRepository fRepos;
  protected String fCdWsp;
  /**
   * Precise où la watch du repository est arrivée.<br>
   * Si null, le suivi n'a pas encore commencé (ou le workspace a été perdu).
   */
  protected StackMarker fStackMarker = null;

  public class DistinctUpdtIt implements IDistinctUpdtIterator{

    protected WspHistory fWspHisto;

    protected StackEntries fCurrentStack = null;
    protected int fIdClientToExclude;

    protected int fCurrentEntryIdx = 0;
    protected int fEntriesToTreat = 0;

    protected byte fLastUpdtType;
    protected String fLastUri;

    /** entries dans lesquelles il y a eu des changement liés à fLastUri. */
    protected HIntArrayList fEntriesToExclude = null;
    protected int fNextEntryToExclude = -1;

    public byte getUpdtType(){
      return fLastUpdtType;
    }

    public String getUri(){
      return fLastUri;
    }

    public boolean nextUpdt(){
      boolean vShiftExclusions = false;

      CONTINUE : while(true){
        if(vShiftExclusions){
          vShiftExclusions = false;
          xShiftExclusions();
        }

        // A zero budget ends the walk even if filled entries remain; a negative budget never
        // reaches zero here and is bounded only by the filled-entry check.
        if(fEntriesToTreat == 0) return false;
        // l'item à lire est-il valide ?
        if(!fWspHisto.isEntryFilled(fCurrentStack, fCurrentEntryIdx)) return false;

        // Mémorisé l'entry traité ainsi que le Uri
        int vEntriesToTreatTemp = fEntriesToTreat;
        StackEntries vStackTemp = fCurrentStack;
        int vEntryIdxTemp = fCurrentEntryIdx;

        // Uri and client id are read before the cursor moves, because the look-ahead below starts
        // from this same position.
        final String vUriTemp = fCurrentStack.fUri[vEntryIdxTemp];
        final int vClientIdTemp = fCurrentStack.fClientId[vEntryIdxTemp];

        fLastUpdtType = fCurrentStack.fUpdtType[vEntryIdxTemp];
        fLastUri = fCurrentStack.fUri[vEntryIdxTemp];
        fCurrentEntryIdx++;

        // plus d'entry dans le stack ?
        if(fCurrentEntryIdx == WspHistory.sStackSize){
          fCurrentStack = fCurrentStack.fNextStack;
          // The shared marker advances together with the cursor, so walking the iterator also
          // records the visit; a later hasNewUpdts or iterator starts after what was returned
          // here.
          fStackMarker.fPublicStackIdx++;
          fCurrentEntryIdx = 0;
          // Exclusion indexes are stored relative to the current stack; after the cursor moves to
          // the next stack they are shifted down by sStackSize, but only at the top of the next
          // pass so that the look-ahead below still uses the old base.
          vShiftExclusions = true;
        }
        fStackMarker.fEntryIdx = fCurrentEntryIdx;
        fEntriesToTreat--;

        // This entry was already folded into an earlier returned update for the same uri, so it is
        // skipped without being reported again.
        if(fNextEntryToExclude == vEntryIdxTemp){
          if(fEntriesToExclude != null && fEntriesToExclude.size() > 0){
            fNextEntryToExclude = fEntriesToExclude.removeInt(0);
          }else{
            fNextEntryToExclude = -1; // plus d'entry à exclure
          }
          // entry déjà consommée par un traitement précédent
          continue CONTINUE;
        }else
        // l'entry en cours a t'elle été touchée par l'utilisateur ?
        if(vClientIdTemp == fIdClientToExclude && fIdClientToExclude != -1){
          continue CONTINUE;
        }

        // mémorisé l'index depuis le stack courant
        int vOffsetStackEntryIdx = 0;
        // appliquer les éventuels updateUri suivant sur les précédents
        while(vEntriesToTreatTemp > 0 && fWspHisto.isEntryFilled(vStackTemp, vEntryIdxTemp)){
          vEntryIdxTemp++;
          if(vEntryIdxTemp == WspHistory.sStackSize){
            vStackTemp = vStackTemp.fNextStack;
            vEntryIdxTemp = 0;
            // The offset keeps look-ahead indexes relative to the stack where this entry started,
            // e.g. with sStackSize 10, index 2 of the following stack is recorded as 12.
            vOffsetStackEntryIdx += WspHistory.sStackSize;
          }
          vEntriesToTreatTemp--;

          // mémorisé la nouveauté (ds la pile des currentEntry)
          if(vUriTemp.equals(vStackTemp.fUri[vEntryIdxTemp])){
            // l'utilisateur modifie : cet entry n'est plus pris en compte pour l'update marker.
            if(vStackTemp.fClientId[vEntryIdxTemp] == fIdClientToExclude && fIdClientToExclude != -1){
              // If the excluding client touched this uri later, the whole entry is dropped from
              // the result, not just the later one.
              continue CONTINUE;
            }

            byte vNewStatus = vStackTemp.fUpdtType[vEntryIdxTemp];
            // Type 3 yields to any later type; other types are replaced by a later type only when
            // that one is not 3.
            if(fLastUpdtType == 3){
              // dernier update read sera le status du premier de cet Uri.
              fLastUpdtType = vNewStatus;
            }else if(vNewStatus != 3){
              // on le mémorise : le stack analysé est plus récent
              fLastUpdtType = vNewStatus;
            }

            // le Uri a été traité ici (pour ignorer successivement les suivant dans le stack courant).
            // Le changement est consommé à ce niveau.
            if(fNextEntryToExclude == -1){
              // The first exclusion is kept in fNextEntryToExclude and any further ones in a
              // sorted, duplicate-free list, so they are popped in index order.
              fNextEntryToExclude = vOffsetStackEntryIdx + vEntryIdxTemp;
            }else{
              if(fEntriesToExclude == null){
                fEntriesToExclude = new HIntArrayList();
              }
              int vIdxToExclude = vOffsetStackEntryIdx + vEntryIdxTemp;
              if(vIdxToExclude < fNextEntryToExclude){
                fEntriesToExclude.insertDistinctInOrder(fNextEntryToExclude);
                fNextEntryToExclude = vIdxToExclude;
              }else{
                fEntriesToExclude.insertDistinctInOrder(vIdxToExclude);
              }
            }
          }
        }
        // The shift is applied here before returning, because the loop top that would normally do
        // it is not reached.
        if(vShiftExclusions) xShiftExclusions();
        return true;
      }
    }

    /**
     * Both the pending index and every queued index move down by one stack; the list is only
     * shifted when a pending index exists.
     */
    protected void xShiftExclusions(){
      if(fNextEntryToExclude != -1){
        fNextEntryToExclude -= WspHistory.sStackSize;
        if(fEntriesToExclude != null){
          for(int i = 0; i < fEntriesToExclude.size(); i++){
            fEntriesToExclude.setInt(i, fEntriesToExclude.getInt(i) - WspHistory.sStackSize);
          }
        }
      }
    }

    /**
     * May throw OutOfWatchException when the workspace is lost; fEntriesToTreat is the maximum
     * number of entries read, including skipped ones.
     */
    protected void xInit(int pIdClientToExclude, int pMaxEntries) throws OutOfWatchException{
      fWspHisto = xGetWspHisto();
      if(fWspHisto == null) return;
      StackMarker vMarker = xGetStackMarker(fWspHisto);
      fCurrentStack = fWspHisto.getStackEntries(vMarker);
      fCurrentEntryIdx = vMarker.fEntryIdx;
      fEntriesToTreat = pMaxEntries;
      fIdClientToExclude = pIdClientToExclude;
    }

  }

  public WspWatcher(IRepository pRepos, String pCdWsp){
    fRepos = pRepos;
    fCdWsp = pCdWsp;

    HWorkspaceFs vWsp;
    // A failure here leaves fStackMarker null; xGetStackMarker then creates the marker on first
    // use.
    try{
      vWsp = (HWorkspaceFs)fRepos.getWsp(fCdWsp, false);
      if(vWsp != null) fStackMarker = vWsp.fWspHistory.createStackMarker();
    }catch(Exception e){
      // ignore un problème de creation... on la retentera ultérieurement
    }
  }

  @Override
  public String getWspCd(){
    return fCdWsp;
  }

  @Override
  public boolean hasNewUpdts(int pIdClientToExclude) throws OutOfWatchException{
    WspHistory vHisto = xGetWspHisto();
    if(vHisto == null){ return false; }

    StackMarker vMarker = xGetStackMarker(vHisto);
    if(vMarker != null){
      try{
        StackEntries vStack = vHisto.getStackEntries(vMarker);
        int vPublicIdxStack = vMarker.fPublicStackIdx;
        int vStartIndex = vMarker.fEntryIdx;

        // Y'a t-il une mise à jour ?
        while(vStack != null){
          // Only entries from the marker's offset to the filled count of each stack are examined;
          // later stacks start at 0.
          int vLen = vHisto.countEntriesInStack(vStack);
          // si c'est une mise à jour faite par un autre client que celui exclu => true
          for(int i = vStartIndex; i < vLen; i++){
            // Unlike the iterator, -1 is not treated as "no exclusion" here; it only matches
            // entries whose client id is -1.
            if(vStack.fClientId[i] != pIdClientToExclude) return true;
          }
          vPublicIdxStack++;
          vStack = vHisto.getStackEntries(vPublicIdxStack);
          vStartIndex = 0;
        }
        return false;
      }catch(OutOfWatchException e){
        // On a perdu la référence dans le stack !
        fStackMarker = vHisto.createStackMarker();
        throw e;
      }
    }else return false;
  }

  /**
   * Retourne les changements survenus depuis la dernière visite, un seul par uri,<br>
   * à l'exclusion de ceux du clientId.
   */
  @Override
  public IDistinctUpdtIterator getNewDistinctUpdtSet(int pIdClientToExclude, int pMaxEntries) throws OutOfWatchException{
    DistinctUpdtIt vIt = new DistinctUpdtIt();
    vIt.xInit(pIdClientToExclude, pMaxEntries);
    return vIt;
  }

  /**
   * Nombre de mises à jour depuis la dernière visite (limité à pMaxCount), à l'exclusion de celles
   * du client, sans avancer la visite.
   */
  public int countNewUpdts(int pMaxCount, int pIdClientToExclude) throws OutOfWatchException{
    if(pMaxCount <= 0) return pMaxCount;
    WspHistory vHisto = xGetWspHisto();
    if(vHisto == null) return 0;
    StackMarker vMarker = xGetStackMarker(vHisto);
    int vCount = 0;
    if(vMarker != null){
      try{
        StackEntries vStack = vHisto.getStackEntries(vMarker);
        int vPublicIdxStack = vMarker.fPublicStackIdx;
        int vStartIndex = vMarker.fEntryIdx;
        while(vStack != null){
          int vLen = vHisto.countEntriesInStack(vStack);
          for(int i = vStartIndex; i < vLen; i++){
            if(vStack.fClientId[i] != pIdClientToExclude && ++vCount >= pMaxCount) return pMaxCount;
          }
          vPublicIdxStack++;
          vStack = vHisto.getStackEntries(vPublicIdxStack);
          vStartIndex = 0;
        }
      }catch(OutOfWatchException e){
        fStackMarker = vHisto.createStackMarker();
        throw e;
      }
    }
    return vCount;
  }

  protected WspHistory xGetWspHisto() throws OutOfWatchException{
    HWorkspaceFs vWsp = null;
    try{
      vWsp = (HWorkspaceFs)fRepos.getWsp(fCdWsp, false);
    }catch(Exception e){
      LogMgr.publishException(e);
    }
    if(vWsp != null) return vWsp.fWspHistory;
    else{
      // si le workspace a pu exister mais qu'il a été supprimé.
      if(fStackMarker != null){
        fStackMarker = null;
        throw OUTOFWATCH_WSPLOST;
      }
      // si le workspace n'a pas encore été créé
      return null;
    }
  }

  protected StackMarker xGetStackMarker(WspHistory pHisto) throws OutOfWatchException{
    // The marker is created lazily, at the history's current position, the first time the
    // workspace is seen.
    if(fStackMarker == null){
      if(pHisto != null) fStackMarker = pHisto.createStackMarker();
    }
    // si on avait un stackMarker, pHisto == null ne peut pas être vrai.
    assert pHisto != null || fStackMarker == null;
    return fStackMarker;
  }
}
