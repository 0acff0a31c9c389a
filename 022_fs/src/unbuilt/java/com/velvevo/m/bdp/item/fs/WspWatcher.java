package com.velvevo.m.bdp.item.fs;

import com.velvevo.m.bdp.item.IWspWatcher;
import com.velvevo.s.fw.utils.HIntArrayList;

public class WspWatcher implements IWspWatcher{
  
  protected HRepositoryFsBase fRepos;
  protected String fCdWsp;
  protected WspHistory.StackMarker fStackMarker = null;
  
  public class DistinctUpdtIt implements IDistinctUpdtIterator{
    WspHistory fWspHisto;
    WspHistory.StackEntries fCurrentStack = null;
    int fCurrentEntryIdx;
    int fEntriesToTreat;
    byte fLastUpdtType;
    String fLastSp;
    String fLastCd;
    int fIdClientToExclude;
    HIntArrayList fEntriesToExclude = null;
    int fNextEntryToExclude = -1;
    
    public byte getUpdtType(){
      return fLastUpdtType;
    }
    public String getSpace(){
      return fLastSp;
    }
    public String getCode(){
      return fLastCd;
    }
    // Itère sur toutes les entrées de la stacks jusqu'à trouver toutes les valeurs distinctes
    public boolean nextUpdt(){
      nextEntry:
      while(true){
        // Il reste des entrées ? Sinon on termine l'itération.
        if (fEntriesToTreat == 0) return false;
        // L'index est il correct ? Sinon, hors du contenu remplie du stack
        if (! fWspHisto.isEntryFilled(fCurrentStack, fCurrentEntryIdx)) return false;

        int entryToTreat = fEntriesToTreat; // pour la suite de l'itération
        WspHistory.StackEntries stackEntriesToTreat = fCurrentStack; // pour la suite de l'itération
        int entryIdxToTreat = fCurrentEntryIdx; // pour la suite de l'itération
        String sp = fCurrentStack.fSp[fCurrentEntryIdx];
        String cd = fCurrentStack.fCd[fCurrentEntryIdx];
        this.fLastSp = sp;
        this.fLastCd = cd;
        int idClient = fCurrentStack.fClientId[fCurrentEntryIdx];
        this.fLastUpdtType = fCurrentStack.fUpdtType[fCurrentEntryIdx];
        
        // On passe à l'entrée suivante 
        fCurrentEntryIdx++;
        if (fCurrentEntryIdx == WspHistory.sStackSize){ // Changement de niveau ?
          fCurrentStack = fCurrentStack.fNextStack;
          fStackMarker.fPublicStackIdx++;
          fCurrentEntryIdx = 0;          
        }
        fStackMarker.fEntryIdx = fCurrentEntryIdx;
        fEntriesToTreat--;
                
        if (this.fNextEntryToExclude == entryToTreat){ // c'est une entrée à exclure
          // On charge la prochaine entrée à exclure (attention distinct + ordre croissant) sinon on se mettra sur une entrée non marquée pour exclusion c-a-d en plein dans le stack
          if (this.fEntriesToExclude != null && this.fEntriesToExclude.size()>0) this.fNextEntryToExclude = fEntriesToExclude.removeInt(0);
          else this.fNextEntryToExclude = -1;
        } else if (fIdClientToExclude != -1 && idClient == fIdClientToExclude){ // c'est une entrée du client actuel -> on la passe
          continue;
        } else {
          // On cherche dans la suite toutes les entrées qui ont les mêmes sp et cd
          while((entryToTreat > 0) && (fWspHisto.isEntryFilled(stackEntriesToTreat, entryIdxToTreat))){
            // On passe à l'entrée suivante 
            entryIdxToTreat++;
            if (entryIdxToTreat == WspHistory.sStackSize){ // Changement de niveau ?
              stackEntriesToTreat = stackEntriesToTreat.fNextStack;
              entryIdxToTreat = 0;          
            }
            entryToTreat--;
            // L'entrée courante est elle de même sp et cd
            if (sp == stackEntriesToTreat.fSp[entryIdxToTreat] && cd==stackEntriesToTreat.fCd[entryIdxToTreat]){
              // Entrée du client exclu -> on reprend l'itération principale
              if (fIdClientToExclude != -1 && stackEntriesToTreat.fClientId[entryIdxToTreat] == fIdClientToExclude) continue nextEntry;
              byte updtType = stackEntriesToTreat.fUpdtType[entryIdxToTreat];
              // Evaluation du type d'update par rapport à la précédente en date
              if (fLastUpdtType == 3){
                fLastUpdtType = updtType;
              } else {
                if (updtType == 3){
                } else {
                  fLastUpdtType = updtType;
                }
              }
              // c'est une entrée à exclure
              if (this.fNextEntryToExclude == -1) this.fNextEntryToExclude = entryToTreat;
              else {
                if (this.fEntriesToExclude==null) this.fEntriesToExclude = new HIntArrayList();
                this.fEntriesToExclude.insertDistinctInOrder(entryToTreat);
              }
            } 
          }
          return true;
        }
      }
    }
    
    protected void xInit(int clientIdToExclude, int entriesToTreat) throws OutOfWatchException{
      this.fWspHisto = xGetWspHisto();      
      WspHistory.StackMarker marker = xGetStackMarker(this.fWspHisto);
      this.fCurrentStack = this.fWspHisto.getStackEntries(marker);
      this.fCurrentEntryIdx = marker.fEntryIdx;
      this.fEntriesToTreat = entriesToTreat;
      this.fIdClientToExclude = clientIdToExclude;
    }

  }
  
  
  public WspWatcher(HRepositoryFsBase repos, String cdWsp){
    this.fRepos = repos;
    this.fCdWsp = cdWsp;
    try{
      HWorkspaceFs wsp = (HWorkspaceFs)this.fRepos.hGetWorkspace(this.fCdWsp, false);
      if (wsp != null) {
        this.fStackMarker = wsp.fWspHistory.createStackMarker();
      }
    } catch(Exception e){
      
    }
  }
  
  public String getWspCd(){ return this.fCdWsp;}
  
  public boolean hasNewUpdts(int idClient) throws OutOfWatchException {
    WspHistory wspHisto = xGetWspHisto();
    if (wspHisto == null) return false;
    WspHistory.StackMarker sm = xGetStackMarker(wspHisto);    
    if (sm != null){
      try{
        WspHistory.StackEntries stackEntries = wspHisto.getStackEntries(sm);
        int publicStackIdx = sm.fPublicStackIdx;
        int entryIdx= sm.fEntryIdx;
        while (stackEntries != null){
          int nbCurrentEntries = wspHisto.countEntriesInStack(stackEntries);
          for(int i = entryIdx; i < nbCurrentEntries; i++){
            // Une nouvelle update
            if (stackEntries.fClientId[i] != idClient) return true;
          }
          publicStackIdx++;
          stackEntries = wspHisto.getStackEntries(publicStackIdx);
          entryIdx=0;
        }
      } catch(OutOfWatchException eow) {
        this.fStackMarker = wspHisto.createStackMarker();
        throw eow;
      } 
    }
    // Aucune update
    return false;
  }
  
  public IDistinctUpdtIterator getNewDistinctUpdtSet(int idClientToExclude, int nbEntriesToTreat) throws OutOfWatchException {
    DistinctUpdtIt iterator = new DistinctUpdtIt();
    iterator.xInit(idClientToExclude, nbEntriesToTreat);
    return iterator;
  }


  protected WspHistory xGetWspHisto() throws OutOfWatchException{
    HWorkspaceFs wsp = null;
    try{
      wsp = (HWorkspaceFs)this.fRepos.hGetWorkspace(this.fCdWsp, false);
    } catch(Exception e){}
    if (wsp != null) {
      return wsp.fWspHistory;
    }
    if (this.fStackMarker != null){
      this.fStackMarker = null;
      throw OUTOFWATCH;
    }
    return null;
  }
  protected WspHistory.StackMarker xGetStackMarker(WspHistory wspHisto) throws OutOfWatchException{
    if (this.fStackMarker == null && wspHisto != null) {
      try{
        this.fStackMarker = wspHisto.createStackMarkerFromStart();
      } catch (OutOfWatchException eow){
        this.fStackMarker = wspHisto.createStackMarker();
        throw eow;
      }
    }
    return this.fStackMarker;
  }
  
}
