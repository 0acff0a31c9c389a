package com.velvevo.src.search.helpers.util;

import com.velvevo.src.search.StopIterate;

import eu.velvevo.fw.util.collections.IteratorBufferedNextBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Pour des gros volumes de données, l'algorithme récupère les éléments de la source uniquement lorsque c'est nécessaire, et pas d'un seul coup. Dans la
 * pratique, cela se passe dans deux cas
 * <ul>
 * <li>un des itérateur de filtre a besoin de scanner la source pour trouver une valeur</li>
 * <li>l'itérateur sur la source a besoin de faire avancer un des itérateur de filtre</li>
 * </ul>
 * Pour cela, on stocke les éléments lus de la source dans un tableau circulaire.
 */
public class UnionFiltersIterator<E> extends IteratorBufferedNextBase<E> {

  /**
   * Source read lazily; each element read is kept in fStorage until it reaches the head of the
   * buffer and is emitted or dropped.
   */
  protected Iterator<? extends E> fSource;
  protected Iterator<E>[] fFilters;
  /**
   * Per filter: -1 means still searching, -2 means exhausted, and >= 0 is the storage slot of its
   * last match. A filter does not advance again until that slot is cleaned.
   */
  protected int[] fLastIdxFound;

  protected E[] fStorage = null;
  protected int fStorageFirstIdx = 0;
  protected int fStorageEndIdx = 0;
  protected int fStorageCount = 0;
  protected int fStorageCountMax;

  protected boolean[] fFoundEntries = null;

  protected List<StorageSource> fListSourcesIt = new ArrayList<StorageSource>();

  protected Comparator<? super E> fComparator = null;

  protected StopIterate fStopIterate = null;

  /**
   * @param source la source des itérateurs
   * @param nbMaxFiltersRef nombre maximal d'éléments de la source conservés en mémoire ; au-delà, la lecture de la source est interrompue par un
   *          StopIterate.
   * @param comparator comparateur des entrées, ou null pour utiliser equals
   */
  public UnionFiltersIterator(Iterator<? extends E> source, int nbMaxFiltersRef, Comparator<? super E> comparator) {
    fComparator = comparator;
    fSource = source;
    // One slot more than the maximum count, so fStorageEndIdx equals fStorageFirstIdx only when
    // the buffer is empty. For example, nbMaxFiltersRef=3 gives an array of 4 that holds at most 3
    // entries.
    fStorage = (E[]) new Object[nbMaxFiltersRef + 1];
    fFoundEntries = new boolean[nbMaxFiltersRef + 1];
    fStorageCountMax = nbMaxFiltersRef;
  }

  public Iterator<E> wrapSourceIterator() {
    StorageSource storageSource = new StorageSource(fSource);
    fListSourcesIt.add(storageSource);
    return storageSource;
  }

  /**
   * @param nbEffectiveFilters le nombre de filtres effectivement consultés
   */
  public void setFiltersIterator(Iterator<E>[] filters, int nbEffectiveFilters) {
    fFilters = filters;
    fLastIdxFound = new int[nbEffectiveFilters];
    Arrays.fill(fLastIdxFound, -1); // -1 : aucune entrée trouvée pour ce filtre
  }

  @Override
  public boolean hasNext() {
    if (fNext != null) return true;
    for (;;) {
      // A matched entry at the head is emitted first, in source order.
      if (fFoundEntries[fStorageFirstIdx]) {
        fNext = fStorage[fStorageFirstIdx];
        cleanStorageFirstIdx();
        return true;
      }
      // Stays true when no filter is at -1, meaning every filter is either exhausted or waiting on
      // a match still in storage.
      boolean filterExhausted = true;
      for (int i = 0; i < fLastIdxFound.length; i++) {
        if (fLastIdxFound[i] == -1) {
          filterExhausted = false;
          break;
        }
      }
      if (filterExhausted) {
        // Aucun filtre ne peut plus avancer
        while (fStorageCount > 0 && !fFoundEntries[fStorageFirstIdx])
          cleanStorageFirstIdx();
        if (fStorageCount == 0) return false;
        fNext = fStorage[fStorageFirstIdx];
        cleanStorageFirstIdx();
        return true;
      }
      // When no filter made progress, unmatched head entries are dropped to free room, and the
      // first matched one is returned.
      if (!searchEntries()) {
        while (fStorageCount > 0 && !fFoundEntries[fStorageFirstIdx])
          cleanStorageFirstIdx();
        if (fStorageCount > 0) {
          fNext = fStorage[fStorageFirstIdx];
          cleanStorageFirstIdx();
          return true;
        }
      }
    }
  }

  /**
   * Frees the head slot and unblocks any filter whose match was there.
   */
  protected void cleanStorageFirstIdx() {
    int cleaningIdx = fStorageFirstIdx;
    fStorage[cleaningIdx] = null;
    fFoundEntries[cleaningIdx] = false;
    for (int i = 0; i < fLastIdxFound.length; i++) {
      if (fLastIdxFound[i] == cleaningIdx) {
        fLastIdxFound[i] = -1;
      }
    }
    fStorageFirstIdx++;
    fStorageCount--;
    if (fStorageFirstIdx == fStorage.length) {
      fStorageFirstIdx = 0;
    }
    // Cursors on the freed slot move to the new head so they never read a nulled slot.
    for (StorageSource ss : fListSourcesIt) {
      if (ss.fCurrentIdx == cleaningIdx) {
        ss.fCurrentIdx = fStorageFirstIdx;
      }
    }
  }

  protected boolean searchEntries() {
    boolean hasFoundEntry = false;
    for (int i = 0; i < fLastIdxFound.length; i++) {
      if (fLastIdxFound[i] == -1) {
        try {
          Iterator<E> itr = fFilters[i];
          if (itr.hasNext()) {
            E entry = itr.next();
            int existingStorageIdx = getStorageIdxFromEntry(entry);
            if (existingStorageIdx >= 0) {
              fFoundEntries[existingStorageIdx] = true;
              fLastIdxFound[i] = existingStorageIdx;
              if (!hasFoundEntry) hasFoundEntry = true;
            }
          } else {
            fLastIdxFound[i] = -2; // Etat indiquant que le filtre est épuisé
            if (!hasFoundEntry) hasFoundEntry = true;
          }
        } catch (StopIterate e) {
          // On n'a plus de place dans le stockage
          if (e.getOwner() != this) {
            throw e;
          }
        }
      }
    }
    return hasFoundEntry;
  }

  protected int getStorageIdxFromEntry(E entry) {
    int storageIdx = fStorageFirstIdx;
    // Scans first..array end, then wraps to 0..fStorageEndIdx when the buffer has wrapped. For
    // example, with length 4, first 2 and count 3, it scans slots 2, 3, then 0.
    int endIdx = Math.min(fStorageFirstIdx + fStorageCount, fStorage.length);
    for (; storageIdx < endIdx; ++storageIdx) {
      if (isEntriesEquals(entry, fStorage[storageIdx])) {
        return storageIdx;
      }
    }
    if (fStorageCount > 0 && fStorageEndIdx <= fStorageFirstIdx)
      for (int i = 0; i < fStorageEndIdx; i++) {
        if (isEntriesEquals(entry, fStorage[i])) {
          return i;
        }
      }
    return -1;
  }

  protected boolean isEntriesEquals(E entry1, E entry2) {
    // Without a comparator, entry1 must not be null.
    if (fComparator != null) return fComparator.compare(entry1, entry2) == 0;
    else return entry1.equals(entry2);
  }

  protected class StorageSource implements Iterator<E> {

    protected int fCurrentIdx = 0;

    public StorageSource(Iterator<? extends E> source) {
      fSource = source;
    }

    @Override
    public boolean hasNext() {
      // next() saute les entrées déjà trouvées par un filtre : elles ne comptent pas.
      while (fCurrentIdx != fStorageEndIdx && fFoundEntries[fCurrentIdx]) {
        if (++fCurrentIdx == fStorage.length) fCurrentIdx = 0;
      }
      if (fCurrentIdx == fStorageEndIdx) {
        checkSpace();
        return fSource.hasNext();
      } else {
        return true;
      }
    }

    @Override
    public E next() {
      for (;;) {
        if (fCurrentIdx == fStorageEndIdx) {
          checkSpace();
          E next = fSource.next();
          fStorage[fStorageEndIdx++] = next;
          ++fCurrentIdx;
          if (fStorageEndIdx == fStorage.length) {
            fStorageEndIdx = 0;
            fCurrentIdx = 0;
          }
          ++fStorageCount;
          return next;
        } else if (fFoundEntries[fCurrentIdx]) {
          if (++fCurrentIdx == fStorage.length) {
            fCurrentIdx = 0;
          }
        } else {
          E next = fStorage[fCurrentIdx++];
          if (fCurrentIdx == fStorage.length) {
            fCurrentIdx = 0;
          }
          return next;
        }
      }
    }

    protected void checkSpace() {
      // Checked before reading, so no source element is consumed when storage is full. One
      // StopIterate instance is reused.
      if (fStorageCount == fStorageCountMax) {
        if (fStopIterate == null) fStopIterate = new StopIterate(UnionFiltersIterator.this);
        throw fStopIterate;
      }
    }

    @Override
    public void remove() {
      throw new UnsupportedOperationException("Remove operation not supported.");
    }
  }
}
