/*
 * Yields the source entries that the filter iterator does not produce. The filter reads the source
 * through the wrapped iterator, which copies each entry into a ring buffer. Each entry the filter
 * returns is located in that buffer by identity; the entries buffered before it are handed out,
 * and the match itself is dropped. When the filter ends, the entries still buffered are handed
 * out. When the buffer is full, the filter is interrupted with a StopIterate owned by this
 * iterator.
 */
package com.velvevo.src.search.helpers.util;

import com.velvevo.src.search.StopIterate;

import eu.velvevo.fw.util.collections.IteratorBufferedNextBase;

import java.util.Iterator;

public class ExcludeFilterIterator<E> extends IteratorBufferedNextBase<E> {

  protected Iterator<? extends E> fSource;
  protected StorageSource fSourceIt = null;
  protected Iterator<E> fFilter;
  protected E[] fStorage = null;
  protected int fStorageFirstIdx = 0;
  protected int fStorageEndIdx = 0;
  protected int fStorageCount = 0;
  protected int fStorageCountMax;
  /**
   * -1 means no pending match and -2 means the filter has ended. Any other value is the buffer
   * slot of the entry the filter last returned, which is dropped once it reaches the front.
   */
  protected int fLastIdxFound = -1;

  protected StopIterate fStopIterate = null;

  public ExcludeFilterIterator(Iterator<? extends E> pSource, int pStorageCountMax) {
    fSource = pSource;
    fSourceIt = new StorageSource(fSource);
    fStorage = (E[]) new Object[pStorageCountMax + 1]; // le +1 permet d'eviter l'ambiguite de la couple fStorageFirstIdx et fStorageEndIdx quand il y a fStorageCountMax éléments.
    fStorageCountMax = pStorageCountMax;
  }

  public Iterator<E> getWrappedSourceIterator() {
    return fSourceIt;
  }

  /**
   * Must be set before hasNext. The filter must read from getWrappedSourceIterator and return the
   * same instances, otherwise getStorageIdxFromEntry throws.
   */
  public void setFilterIterator(Iterator<E> pFilterIt) {
    fFilter = pFilterIt;
  }

  @Override
  public boolean hasNext() {
    if (fNext != null)
      return true;
    while (true) {
      switch (fLastIdxFound) {
      case -2:
        if (fStorageCount > 0) { // si la boucle n'est pas terminée (au cas où StorageSource est grand jusqu'à close)
          fNext = fStorage[fStorageFirstIdx];
          cleanStorageFirstIdx();
          return true;
        } else
          return false;
      default:
        if (fLastIdxFound != -1) // toujours au début de loop
        {
          // Entries ahead of the match are returned one per call. Once the match is at the front
          // it is discarded, which also resets fLastIdxFound to -1, and the filter is asked again.
          if (fLastIdxFound != fStorageFirstIdx) {
            fNext = fStorage[fStorageFirstIdx];
            cleanStorageFirstIdx();
            return true;
          } else
            cleanStorageFirstIdx();
        }
        // The filter was stopped by a full buffer, so the oldest buffered entry is returned to free
        // a slot before the filter is asked again.
        if (searchNextEntry() == false) {
          if (fStorageCount > 0) {
            fNext = fStorage[fStorageFirstIdx];
            cleanStorageFirstIdx();
            return true;
          }
        }
      }
    }
  }

  /**
   * Advances the ring start with wraparound: with capacity 3 (array length 4), a start of 3
   * becomes 0. When the cleared slot held the pending match, fLastIdxFound goes back to -1.
   */
  protected void cleanStorageFirstIdx() {
    int storageFirstToClean = fStorageFirstIdx;
    fStorage[storageFirstToClean] = null;
    fStorageFirstIdx++;
    fStorageCount--;
    if (fStorageFirstIdx == fStorage.length)
      fStorageFirstIdx = 0;
    if (fLastIdxFound == storageFirstToClean)
      fLastIdxFound = -1;
  }

  protected boolean searchNextEntry() {
    try {
      if (fFilter.hasNext()) {
        E next = fFilter.next();
        fLastIdxFound = getStorageIdxFromEntry(next);
      } else
        fLastIdxFound = -2;
    } catch (StopIterate e) {
      // Only a StopIterate from this instance's own buffer means the buffer is full. One raised by
      // another iterator's buffer, such as a nested ExcludeFilterIterator, propagates.
      if (e.getOwner() == this) { // attention class imbriquées
        return false;
      }
      throw e;
    }
    return true;
  }

  /**
   * Searches in two runs because the live region may wrap. For example, with array length 4, start
   * 2, count 3 and end 1, it scans slots 2 and 3, then slot 0. It throws when the entry is absent.
   */
  protected int getStorageIdxFromEntry(E pEntry) {
    int idx = fStorageFirstIdx;
    int endIdx = Math.min(fStorageFirstIdx + fStorageCount, fStorage.length);
    while (idx < endIdx) {
      if (isEntriesEquals(pEntry, fStorage[idx]))
        return idx; // retourner l'entrée n'a pas d'intérêt, car l'ensemble de fStorage sera nettoyé.
      idx++;
    }
    if (fStorageCount > 0 && (fStorageEndIdx <= fStorageFirstIdx)) {
      idx = 0;
      endIdx = fStorageEndIdx;
      while (idx < endIdx) {
        if (isEntriesEquals(pEntry, fStorage[idx]))
          return idx; // retourner l'entrée n'a pas d'intérêt, car l'ensemble de fStorage sera nettoyé.
        idx++;
      }
    }
    throw new IndexOutOfBoundsException("Entry not found in StorageSource " + pEntry);

  }

  /**
   * Compares by identity; a subclass can override this to match entries another way.
   */
  protected boolean isEntriesEquals(E pEntry1, E pEntry2) {
    return pEntry1 == pEntry2;
  }

  protected class StorageSource implements Iterator<E> {

    public StorageSource(Iterator<? extends E> pSource) {
      fSource = pSource;
    }

    @Override
    public boolean hasNext() {
      checkSpace();
      return fSource.hasNext();
    }

    @Override
    public E next() {
      checkSpace();
      E nextEntry = fSource.next();
      // The entry is stored before it reaches the filter, so it is still buffered when the filter
      // returns or skips it. The end index wraps to 0 at the array length.
      fStorage[fStorageEndIdx++] = nextEntry;
      if (fStorageEndIdx == fStorage.length)
        fStorageEndIdx = 0;
      fStorageCount++;
      return nextEntry;
    }

    /**
     * Also runs on hasNext, so at full count even a probe by the filter is interrupted. A single
     * StopIterate instance is created lazily and then reused.
     */
    protected void checkSpace() {
      if (fStorageCount == fStorageCountMax) {
        if (fStopIterate == null)
          fStopIterate = new StopIterate(ExcludeFilterIterator.this);
        throw fStopIterate;
      }
    }

    @Override
    public void remove() {
      throw new UnsupportedOperationException("Remove operation not supported.");
    }

  }

}
