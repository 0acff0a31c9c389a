package com.velvevo.m.bdp.item.fs;

import com.velvevo.m.bdp.item.IWspWatcher;
import com.velvevo.m.bdp.item.IWspWatcher.OutOfWatchException;

/**
 * Historique des mises à jour des items d'un workspace : une suite de piles d'entrées (uri, type de
 * mise à jour, client) de taille fixe, chaînées de la plus ancienne à la plus récente. Chaque pile a
 * un index public croissant ; seules les sMaxStacks piles les plus récentes sont gardées.
 * <p>
 * Les surveillants (WspWatcher) retiennent leur position par un StackMarker (index public de la pile
 * et index d'entrée dans cette pile) et relisent les entrées ajoutées depuis.
 */
public class WspHistory {

  /**
   * Nombre d'entrées d'une pile.
   */
  public static int sStackSize = 256;

  /**
   * Nombre de piles gardées en mémoire.
   */
  public static int sMaxStacks = 16;

  /**
   * Une pile d'entrées, remplie dans l'ordre. Une pile pleine a toujours une pile suivante.
   */
  public static class StackEntries {
    public final String[] fUri;
    public final byte[] fUpdtType;
    public final int[] fClientId;
    /** Nombre d'entrées remplies. */
    protected volatile int fCount = 0;
    public volatile StackEntries fNextStack = null;

    protected StackEntries(int pSize) {
      fUri = new String[pSize];
      fUpdtType = new byte[pSize];
      fClientId = new int[pSize];
    }
  }

  /**
   * Position dans l'historique : la prochaine entrée à lire est l'entrée fEntryIdx de la pile
   * d'index public fPublicStackIdx.
   */
  public static class StackMarker {
    public int fPublicStackIdx;
    public int fEntryIdx;

    protected StackMarker(int pPublicStackIdx, int pEntryIdx) {
      fPublicStackIdx = pPublicStackIdx;
      fEntryIdx = pEntryIdx;
    }
  }

  protected StackEntries fFirstStack;
  protected int fFirstPublicIdx = 0;
  protected StackEntries fLastStack;
  protected int fLastPublicIdx = 0;

  public WspHistory() {
    fFirstStack = fLastStack = new StackEntries(sStackSize);
  }

  /**
   * Ajoute une mise à jour.
   * @param pUri L'uri de l'item.
   * @param pUpdtType 1 : mise à jour, 2 : suppression, 3 : changement de status.
   * @param pClientId Le client à l'origine de la mise à jour, -1 si aucun.
   */
  public synchronized void pushEntry(String pUri, byte pUpdtType, int pClientId) {
    StackEntries vStack = fLastStack;
    // fCount is also the index of the next free slot. The stack is never full here, because a
    // stack that fills up is replaced below.
    int vIdx = vStack.fCount;
    vStack.fUri[vIdx] = pUri;
    vStack.fUpdtType[vIdx] = pUpdtType;
    vStack.fClientId[vIdx] = pClientId;
    // The entry is written before it is counted, so readers never see a half-filled entry.
    vStack.fCount = vIdx + 1;
    // Stack just filled: fNextStack is linked before fLastStack moves, so a reader at the end of a
    // full stack always finds the next one.
    if (vIdx + 1 == vStack.fUri.length) {
      StackEntries vNew = new StackEntries(sStackSize);
      vStack.fNextStack = vNew;
      fLastStack = vNew;
      fLastPublicIdx++;
      // With sMaxStacks at 16, creating stack 16 drops stack 0, which keeps stacks 1 to 16.
      // Markers on a dropped stack then get OUTOFWATCH_CONNLOST.
      if (fLastPublicIdx - fFirstPublicIdx >= sMaxStacks) {
        fFirstStack = fFirstStack.fNextStack;
        fFirstPublicIdx++;
      }
    }
  }

  /**
   * Position actuelle : les entrées ajoutées après cet appel seront lues à partir du marqueur.
   */
  public synchronized StackMarker createStackMarker() {
    // Marker on the next free slot: entries already pushed are not read from it.
    return new StackMarker(fLastPublicIdx, fLastStack.fCount);
  }

  /**
   * Position de la plus ancienne entrée gardée.
   */
  public synchronized StackMarker createStackMarkerFromStart() {
    // Reads every entry still kept, from the oldest stack.
    return new StackMarker(fFirstPublicIdx, 0);
  }

  /**
   * La pile du marqueur.
   * @throws OutOfWatchException si cette pile n'est plus gardée.
   */
  public StackEntries getStackEntries(StackMarker pMarker) throws OutOfWatchException {
    return getStackEntries(pMarker.fPublicStackIdx);
  }

  /**
   * La pile de cet index public, null si elle n'existe pas encore.
   * @throws OutOfWatchException si cette pile n'est plus gardée.
   */
  public synchronized StackEntries getStackEntries(int pPublicStackIdx) throws OutOfWatchException {
    // The marker's stack was dropped by pushEntry, so entries were lost for this watcher.
    if (pPublicStackIdx < fFirstPublicIdx) throw IWspWatcher.OUTOFWATCH_CONNLOST;
    StackEntries vStack = fFirstStack;
    // Walks at most pPublicStackIdx - fFirstPublicIdx links. An index past the last stack ends on
    // null.
    for (int i = fFirstPublicIdx; i < pPublicStackIdx && vStack != null; i++) {
      vStack = vStack.fNextStack;
    }
    return vStack;
  }

  /**
   * Vrai si l'entrée pIdx de la pile est remplie.
   */
  public boolean isEntryFilled(StackEntries pStack, int pIdx) {
    // Not synchronized: fCount is volatile and written after the entry, so a true result means the
    // entry's fields are visible. A null stack gives false.
    return pStack != null && pIdx < pStack.fCount;
  }

  /**
   * Nombre d'entrées remplies de la pile.
   */
  public int countEntriesInStack(StackEntries pStack) {
    return pStack.fCount;
  }
}
