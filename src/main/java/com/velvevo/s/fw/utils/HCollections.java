/*
 * Provides static helpers over raw Iterators and Lists: merge-style set operations on ascending
 * iterators (difference, intersection, union of two or of many), a shared empty iterator, a
 * one-element iterator, and a binary search that skips null slots in a sorted list. Each set
 * iterator keeps one lookahead head per source, orders heads with the given Comparator or else by
 * casting to Comparable, and buffers the element to return in fNext. hasNext does the work, while
 * next hands over and clears that buffer, calling hasNext first when it is empty. Null is the
 * no-element marker throughout, so sources must be ascending in one shared order and hold no
 * nulls.
 */
package com.velvevo.s.fw.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public class HCollections {

  /**
   * Shared instance handed out by hEmptyIterator; null until the first call.
   */
  private static Iterator sEmptyIterator = null;

  /**
   * Ajoute les valeurs d'un iterator dans une collection
   * @param pCollection La collection
   * @param pIterator
   */
  public final static void hAppendCollection(Collection pCollection, Iterator pIterator) {
    while (pIterator.hasNext()) {
      pCollection.add(pIterator.next());
    }
  }

  public static class HEmptyIterator implements Iterator {

    public boolean hasNext() {
      return false;
    }

    public Object next() {
      throw new NoSuchElementException();
    }

    public void remove() {
      throw new UnsupportedOperationException("Remove operation not supported in union Sorted Iterators");
    }
  }

  /**
   * Itérator vide statique
   * 
   * @return Un Iterator vide statique
   */
  public final static Iterator hEmptyIterator() {
    // The empty iterator has no state, so one lazily created instance serves every caller.
    if (sEmptyIterator == null)
      sEmptyIterator = new HEmptyIterator();
    return sEmptyIterator;
  }

  /**
   * Itérator sur i(itelt1) - i(itelt2)
   * 
   * @param pIteltRef
   * @param pIteltExclude
   * @return Une instance de ExcludeSortedIterator
   */
  public final static Iterator hExcludeSortedIterator(Iterator pIteltRef, Iterator pIteltExclude) {
    return new HExcludeSortedIterator(pIteltRef, pIteltExclude);
  }

  /**
   * Itérator sur i(pIteltRef) - i(pIteltExclude)
   * 
   * @param pIteltRef
   * @param pIteltExclude
   * @return Une instance de ExcludeSortedIterator
   */
  public final static Iterator hExcludeSortedIterator(Iterator pIteltRef, Iterator pIteltExclude, Comparator pComparator) {
    return new HExcludeSortedIterator(pIteltRef, pIteltExclude, pComparator);
  }

  /**
   * Itérator sur i(pIterator1) intersection i(pIterator2)
   * 
   * @param pIterator1 l'itérator 1
   * @param pIterator2 l'itérator 2
   * @return Une instance de IntersectSortedIterator
   */
  public final static Iterator hIntersectSortedIterator(Iterator pIterator1, Iterator pIterator2) {
    return new HIntersectSortedIterator(pIterator1, pIterator2);
  }

  /**
   * Itérator sur i(pIterator1) intersection i(pIterator2)
   * 
   * @param pIterator1 l'itérator 1
   * @param pIterator2 l'itérator 2
   * @return Une instance de IntersectSortedIterator
   */
  public final static Iterator hIntersectSortedIterator(Iterator pIterator1, Iterator pIterator2, Comparator pComparator) {
    return new HIntersectSortedIterator(pIterator1, pIterator2, pComparator);
  }

  /**
   * Itérator simulant une collection d'un seul élément
   * 
   * @param pObject L'élément unique
   * @return Une instance de SingletonIterator
   */
  public final static Iterator hSingletonIterator(Object pObject) {
    return new HSingletonIterator(pObject);
  }

  /**
   * @param pIterator1
   * @param pIterator2
   * @return une instance de UnionSortedIterator
   */
  public final static Iterator hUnionSortedIterator(Iterator pIterator1, Iterator pIterator2) {
    return new HUnionSortedIterator(pIterator1, pIterator2);
  }

  public final static Iterator hUnionSortedIterator(Iterator pIterator1, Iterator pIterator2, Comparator pComparator) {
    return new HUnionSortedIterator(pIterator1, pIterator2, pComparator);
  }

  /**
   * @param pIterators
   * @return une instance de UnionSortedIterator ou UnionSortedNIterator
   */
  final public static Iterator hUnionSortedIterator(List pIterators) {
    Iterator rIterator = null;
    // The list size picks the implementation: more than two sources go to the N-way union and
    // exactly two to the pairwise union. A single source is returned as is, without wrapping, so
    // its own duplicates are not collapsed. An empty list gives the shared empty iterator.
    if (pIterators.size() > 2)
      rIterator = new HUnionSortedNIterator(pIterators);
    else if (pIterators.size() == 1)
      rIterator = (Iterator) pIterators.get(0);
    else if (pIterators.size() == 2)
      rIterator = new HUnionSortedIterator((Iterator) pIterators.get(0), (Iterator) pIterators.get(1));
    else
      rIterator = hEmptyIterator();
    return rIterator;
  }

  /**
   * @param pIterators
   * @param pComparator
   * @return un instance de UnionSortedNIterator ou UnionSortedIterator
   */
  public final static Iterator hUnionSortedIterator(List pIterators, Comparator pComparator) {
    Iterator rIterator = null;
    // Same selection by size as the overload without a comparator, with pComparator passed on; a
    // single source is returned unchanged and the comparator is then not used.
    if (pIterators.size() > 2)
      rIterator = new HUnionSortedNIterator(pIterators, pComparator);
    else if (pIterators.size() == 1)
      rIterator = (Iterator) pIterators.get(0);
    else if (pIterators.size() == 2)
      rIterator = new HUnionSortedIterator((Iterator) pIterators.get(0), (Iterator) pIterators.get(1), pComparator);
    else
      rIterator = hEmptyIterator();
    return rIterator;
  }

  /**
   * La liste possède des "trou" (des cases null) et email on parle de trou, pas d'espace de taille 2 (taille * alpha) *
   * @param pAList
   * @param pKey un objet comparable (définissant donc compareTo)
   * @return la postion de index ou (-(position_possible)-1) si non trouvé
   */
  public static int hBinarySearchWithHole(List pAList, Object pKey) {
    // Returns the index of a matching non-null element, or -(insertion point)-1 as
    // Collections.binarySearch does. Elements must be ascending by compareTo and comparable with
    // pKey. An empty or all-null list returns -1.
    int lLow = 0;
    int lHigh = pAList.size() - 1;
    // Null slots at both ends are trimmed first, so the search starts with a non-null element at
    // lLow and at lHigh.
    while (lHigh >= lLow && pAList.get(lHigh) == null)
      lHigh--;
    while (lHigh >= lLow && pAList.get(lLow) == null)
      lLow++;
    // Example with [null,"b",null,null,"f",null]: the range trims to 1..4, and middle 2 is a hole,
    // so the probe steps to 4. For key "f" it finds "f" and returns 4. For key "c", "f" is
    // greater, so lHigh becomes 1; then "b" is smaller, so lLow becomes 2 and the result is -3.
    while (lLow <= lHigh) {
      int lMiddle = (lLow + lHigh) >> 1;
      int lPosMid = lMiddle;
      Object lMidVal = pAList.get(lPosMid);
      // A null midpoint is replaced by stepping right to the next non-null slot. If the probe runs
      // past lHigh while still on holes, lHigh drops below lMiddle and the outer loop tries again,
      // leaving lMidVal null so no comparison is made.
      while (lMidVal == null) {
        if (lPosMid > lHigh) {
          lHigh = lMiddle - 1;
          break;
        }
        lPosMid++;
        lMidVal = pAList.get(lPosMid);
      }
      if (lMidVal != null) {
        int lNum = ((Comparable) lMidVal).compareTo(pKey);
        // Moving lLow past lPosMid also skips the holes between lMiddle and lPosMid. On the upper
        // side lHigh drops below lMiddle rather than lPosMid, because those slots are holes or the
        // element just compared.
        if (lNum < 0) {
          lLow = lPosMid + 1;
        } else if (lNum > 0) {
          lHigh = lMiddle - 1;
        } else {
          return lPosMid; // key found
        }
      }
    }
    return -(lLow + 1); // key not found.
  }

  /**
   * La liste possède des "trou" (des cases null) et email on parle de trou, pas d'espace de taille 2 (taille * alpha) *
   * @param pAList
   * @param pKey un objet comparable (définissant donc compareTo)
   * @return la postion de index ou (-(position_possible)-1) si non trouvé
   */
  public static int hBinarySearchWithHole(List pAList, Object pKey, Comparator pComparator) {
    // A null comparator falls back to natural ordering. Otherwise the search is the same, with the
    // comparison done as pComparator.compare(element, pKey).
    if (pComparator == null) return hBinarySearchWithHole(pAList, pKey);
    int lLow = 0;
    int lHigh = pAList.size() - 1;
    while (lHigh >= lLow && pAList.get(lHigh) == null)
      lHigh--;
    while (lHigh >= lLow && pAList.get(lLow) == null)
      lLow++;
    while (lLow <= lHigh) {
      int lMiddle = (lLow + lHigh) >> 1;
      int lPosMid = lMiddle;
      Object lMidVal = pAList.get(lPosMid);
      while (lMidVal == null) {
        if (lPosMid > lHigh) {
          lHigh = lMiddle - 1;
          break;
        }
        lPosMid++;
        lMidVal = pAList.get(lPosMid);
      }
      if (lMidVal != null) {
        int lNum = pComparator.compare(lMidVal, pKey);
        if (lNum < 0) {
          lLow = lPosMid + 1;
        } else if (lNum > 0) {
          lHigh = lMiddle - 1;
        } else {
          return lPosMid; // key found
        }
      }
    }
    return -(lLow + 1); // key not found.
  }

  /**
   * Prints the difference, the intersection, the two-way union and the three-way union of sorted
   * string lists, each element followed by " - ".
   */
  public static void main(String[] args) {
    List lList1 = new ArrayList();
    for (int i = 0; i < 0; i++) {
      lList1.add("L-" + Integer.toString(i));
    }
    Collections.sort(lList1);
    List lList2 = new ArrayList();
    for (int i = 0; i < 0; i += 2) {
      lList2.add("L-" + Integer.toString(i));
      lList2.add("L2-" + Integer.toString(i));
    }
    Collections.sort(lList2);
    List lList3 = new ArrayList();
    for (int i = 0; i < 0; i += 3) {
      lList3.add("L-" + Integer.toString(i));
      lList3.add("L3-" + Integer.toString(i));
    }
    Collections.sort(lList3);
    Iterator lIterator = null;
    lIterator = HCollections.hExcludeSortedIterator(lList1.iterator(), lList2.iterator());
    System.out.print("L1 exclude L2 = ");
    while (lIterator.hasNext()) {
      System.out.print(lIterator.next());
      System.out.print(" - ");
    }
    System.out.print("\n\n");
    lIterator = HCollections.hIntersectSortedIterator(lList1.iterator(), lList2.iterator());
    System.out.print("L1 Intersect L2 = ");
    while (lIterator.hasNext()) {
      System.out.print(lIterator.next());
      System.out.print(" - ");
    }
    System.out.print("\n\n");
    lIterator = HCollections.hUnionSortedIterator(lList1.iterator(), lList2.iterator());
    System.out.print("L1 Union L2 = ");
    while (lIterator.hasNext()) {
      System.out.print(lIterator.next());
      System.out.print(" - ");
    }
    System.out.print("\n\n");
    List lIterators = new ArrayList();
    lIterators.add(lList1.iterator());
    lIterators.add(lList2.iterator());
    lIterators.add(lList3.iterator());
    lIterator = HCollections.hUnionSortedIterator(lIterators);
    System.out.print("L1 Union L2 Union L3 = ");
    while (lIterator.hasNext()) {
      System.out.print(lIterator.next());
      System.out.print(" - ");
    }
    System.out.print("\n\n");
  }

  public HCollections() {
  }

  /**
   * Yields each element of the reference iterator that is not cancelled by an equal element of the
   * exclude iterator. Both iterators must be ascending in the same order.
   */
  public static class HExcludeSortedIterator implements Iterator {

    Comparator fComparator = null;
    Iterator   fIt1        = null;
    Iterator   fIt2        = null;
    Object     fNextIt1    = null;
    Object     fNextIt2    = null;
    Object     fNext       = null;

    public HExcludeSortedIterator(Iterator pIteltRef, Iterator pIteltExclude) {
      fIt1 = pIteltRef;
      fIt2 = pIteltExclude;
    }

    public HExcludeSortedIterator(Iterator pIteltRef, Iterator pIteltExclude, Comparator pComparator) {
      fIt1 = pIteltRef;
      fIt2 = pIteltExclude;
      fComparator = pComparator;
    }

    /**
     * Loops until it finds an element to buffer or the reference side ends. Example: [1,2,3,5]
     * minus [2,4,5]: 1<2 is returned; 2=2 cancels; 3<4 is returned; 5>4 drops 4; 5=5 cancels; then
     * the reference side is empty, giving 1,3.
     */
    public boolean hasNext() {
      if (fNext != null)
        return true;
      while (true) {
        if (fNextIt1 == null) {
          if (fIt1.hasNext())
            fNextIt1 = fIt1.next();
        }
        if (fNextIt2 == null) {
          if (fIt2.hasNext())
            fNextIt2 = fIt2.next();
        }
        if (fNextIt1 == null)
          return false;
        // Once the exclude side is drained, reference elements pass through unchanged.
        if (fNextIt2 == null) {
          fNext = fNextIt1;
          fNextIt1 = null;
          return true;
        }
        int lResComp = 0;
        if (fComparator != null)
          lResComp = fComparator.compare(fNextIt1, fNextIt2);
        else
          lResComp = ((Comparable) fNextIt1).compareTo(fNextIt2);
        // Equal heads cancel each other, so each exclude element removes at most one matching
        // reference element: [2,2] minus [2] gives [2].
        if (lResComp == 0) {
          fNextIt1 = null;
          fNextIt2 = null;
          continue;
        }
        if (lResComp < 0) {
          fNext = fNextIt1;
          fNextIt1 = null;
          return true;
        }
        // A smaller exclude head cannot match any later reference element of an ascending source,
        // so only that head is discarded.
        fNextIt2 = null;
      }
    }

    /**
     * Returns the element buffered by hasNext, filling the buffer first if it is empty. Clearing
     * fNext afterwards lets the following hasNext move past the element, and an empty source
     * raises NoSuchElementException.
     */
    public Object next() {
      Object lResult = fNext;
      if (fNext == null) {
        if (hasNext())
          lResult = fNext;
        else
          throw new NoSuchElementException();
      }
      fNext = null;
      return lResult;
    }

    public void remove() {
      throw new UnsupportedOperationException("Remove operation not supported in Intersect Sorted Iterators");
    }
  }

  /**
   * Yields the elements found in both ascending iterators, pairing equal heads one to one: [2,2,3]
   * and [2,3,3] give 2,3.
   */
  public static class HIntersectSortedIterator implements Iterator {

    Comparator fComparator = null;
    Iterator   fIt1        = null;
    Iterator   fIt2        = null;
    Object     fNextIt1    = null;
    Object     fNextIt2    = null;
    Object     fNext       = null;

    public HIntersectSortedIterator(Iterator pIterator1, Iterator pIterator2) {
      fIt1 = pIterator1;
      fIt2 = pIterator2;
    }

    public HIntersectSortedIterator(Iterator pIterator1, Iterator pIterator2, Comparator pComparator) {
      fIt1 = pIterator1;
      fIt2 = pIterator2;
      fComparator = pComparator;
    }

    public boolean hasNext() {
      if (fNext != null)
        return true;
      while (true) {
        if (fNextIt1 == null) {
          if (fIt1.hasNext())
            fNextIt1 = fIt1.next();
        }
        if (fNextIt2 == null) {
          if (fIt2.hasNext())
            fNextIt2 = fIt2.next();
        }
        // The intersection ends as soon as either side is drained, even if the other side still
        // has elements.
        if (fNextIt1 == null || fNextIt2 == null)
          return false;
        int lResComp = 0;
        if (fComparator != null)
          lResComp = fComparator.compare(fNextIt1, fNextIt2);
        else
          lResComp = ((Comparable) fNextIt1).compareTo(fNextIt2);
        // The element from the first iterator is the one returned, and both heads are consumed.
        if (lResComp == 0) {
          fNext = fNextIt1;
          fNextIt1 = null;
          fNextIt2 = null;
          return true;
        }
        // The smaller head cannot match anything later in the other ascending source, so only that
        // head is discarded.
        if (lResComp < 0)
          fNextIt1 = null;
        else
          fNextIt2 = null;
      }
    }

    /**
     * Same buffering as the other iterators: the element from hasNext is handed over and fNext is
     * cleared.
     */
    public Object next() {
      Object lResult = fNext;
      if (fNext == null) {
        if (hasNext())
          lResult = fNext;
        else
          throw new NoSuchElementException();
      }
      fNext = null;
      return lResult;
    }

    public void remove() {
      throw new UnsupportedOperationException("Remove operation not supported in Intersect Sorted Iterators");
    }
  }

  /**
   * Passing null gives an iterator with no elements, since a null fNext marks the exhausted state.
   */
  public static class HSingletonIterator implements Iterator {

    Object fNext = null;

    public HSingletonIterator(Object pNext) {
      fNext = pNext;
    }

    public boolean hasNext() {
      return fNext != null;
    }

    public Object next() {
      Object lResult = fNext;
      if (fNext != null)
        fNext = null;
      else
        throw new NoSuchElementException();
      return lResult;
    }

    public void remove() {
      throw new UnsupportedOperationException("Remove operation not supported in union Sorted Iterators");
    }
  }

  /**
   * Merges two ascending iterators into one ascending stream, collapsing each pair of equal heads
   * into the first iterator's element. Duplicates within one source survive: [1,2,2] and [2,3]
   * give 1,2,2,3.
   */
  public static class HUnionSortedIterator implements Iterator {

    Comparator fComparator = null;
    Iterator fIt1 = null;
    Iterator fIt2 = null;
    Object fNextIt1 = null;
    Object fNextIt2 = null;
    Object fNext = null;
    
    public HUnionSortedIterator(Iterator pIterator1, Iterator pIterator2) {
      fIt1 = pIterator1;
      fIt2 = pIterator2;
    }

    public HUnionSortedIterator(Iterator pIterator1, Iterator pIterator2, Comparator pComparator) {
      fIt1 = pIterator1;
      fIt2 = pIterator2;
      fComparator = pComparator;
    }

    /**
     * Needs no loop, unlike the exclude and intersect iterators: each call with any head available
     * picks exactly one element. It returns false only when both sources are drained and no head
     * is held.
     */
    public boolean hasNext() {
      if (fNext != null) return true;
      if (fNextIt1 == null && fIt1.hasNext()) fNextIt1 = fIt1.next();
      if (fNextIt2 == null && fIt2.hasNext()) fNextIt2 = fIt2.next();
      if (fNextIt1 == null) {
        if (fNextIt2 == null)return false;
        else{
          fNext = fNextIt2;
          fNextIt2 = null;
        }
      }
      else if (fNextIt2 == null){
        fNext = fNextIt1;
        fNextIt1 = null;
      }
      else{
        // A negative result means the first head is smaller; with no comparator the first head is
        // cast to Comparable.
        int lResComp = fComparator != null ? fComparator.compare(fNextIt1, fNextIt2) : ((Comparable) fNextIt1).compareTo(fNextIt2);
        if (lResComp == 0) {
          fNext = fNextIt1;
          fNextIt1 = null;
          fNextIt2 = null;
        } 
        else if (lResComp<0) {
          fNext = fNextIt1;
          fNextIt1 = null;
        }
        else{ // (lResComp>0)
          fNext = fNextIt2;
          fNextIt2 = null;
        }
      }
      return true;
    }

    /**
     * Returns the buffered element, or asks hasNext for one, then clears the buffer.
     */
    public Object next() {
      Object lResult = fNext;
      if (fNext == null) {
        if (hasNext()) lResult = fNext;
        else throw new NoSuchElementException();
      }
      fNext = null;
      return lResult;
    }

    public void remove() {
      throw new UnsupportedOperationException("Remove operation not supported in union Sorted Iterators");
    }
  }

  /**
   * Union des itérators de notre Liste (toute les listes doivent etre trié sur le meme
   * critère que le comparator)
   */
  public static class HUnionSortedNIterator implements Iterator {

    /**
     * Comparateur sur les données des itérators
     */
    Comparator fComparator   = null;
    /**
     * Notre List d'itérators
     */
    List       fIterators    = null;
    /**
     * Les prochains objets de nos itérators
     */
    Object[]   fNexts        = null;
    /**
     * Les resultat de nos comparaisons
     */
    boolean[]  fResults      = null;
    /**
     * Le prochain itérator a consulter
     */
    int        fNextIdx      = -1;
    /**
     * Le prochain objet
     */
    Object     fNext         = null;

    /**
     * fNextIdx stays -1 until the first hasNext runs xInit, and -2 marks the end; any other value
     * names the source whose head is in fNext. hUnionSortedIterator builds this class only for
     * lists of more than two sources.
     */
    public HUnionSortedNIterator(List pIterators) {
      fIterators = pIterators;
      fComparator = null;
    }

    public HUnionSortedNIterator(List pIterators, Comparator pComparator) {
      fIterators = pIterators;
      fComparator = pComparator;
    }

    /**
     * Loads one head per source, then scans left to right, marking in fResults the running minima:
     * a slot is true when its head is smaller than every non-null head before it. A later source
     * whose head equals the current minimum is advanced past it, so equal heads across sources are
     * returned once. The final candidate becomes fNext.
     */
    private void xInit() {
      fNexts = new Object[fIterators.size()];
      fResults = new boolean[fNexts.length];
      fNext = null;
      if (fResults.length > 0) {
        for (int i = 0; i < fNexts.length; i++) {
          try {
            // Heads are pulled with next(), and an empty source is detected by its
            // NoSuchElementException, so each source must throw it when exhausted, as the Iterator
            // contract requires.
            fNexts[i] = ((Iterator) fIterators.get(i)).next();
          } catch (NoSuchElementException e) {
            fNexts[i] = null;
          }
        }
        int lix = -1;
        if (fNexts[0] != null) {         
          fResults[0] = true;
          lix = 0;
        } else fResults[0] = false;
        for (int i = 1; i < fNexts.length; i++) {
          // With no usable minimum yet (none found, or the candidate's head is null), this slot
          // becomes the candidate. It is marked true only if it has a head.
          if (lix < 0 || fNexts[lix]==null) {
            fResults[i] = fNexts[i] != null;
            lix = i;
          } else if (fNexts[i] == null) {
            fResults[i] = false;
          } else {
            int lResComp = -1;
            if (fComparator != null) {
              lResComp = fComparator.compare(fNexts[lix], fNexts[i]);
              while (lResComp == 0) {
                try {
                  fNexts[i] = ((Iterator) fIterators.get(i)).next();
                  lResComp = fComparator.compare(fNexts[lix], fNexts[i]);
                } catch (NoSuchElementException e) {
                  fNexts[i] = null;
                  lResComp = -1;
                }
              }
            } else {
              lResComp = ((Comparable) fNexts[lix]).compareTo(fNexts[i]);
              while (lResComp == 0) {
                try {
                  fNexts[i] = ((Iterator) fIterators.get(i)).next();
                  lResComp = ((Comparable) fNexts[lix]).compareTo(fNexts[i]);
                } catch (NoSuchElementException e) {
                  fNexts[i] = null;
                  lResComp = -1;
                }
              }
            }
            // After the skip loop the comparison is never 0, so a result of at least 0 means this
            // head is strictly smaller and becomes the new running minimum.
            if (lResComp >= 0) {
              fResults[i] = true;
              lix = i;
            } else fResults[i] = false; 
          }
        }
        if (lix >= 0) {
          fNextIdx = lix;
          fNext = fNexts[lix];
        } else fNext = null;
        if (fNext == null) fNextIdx = -2; 
      }
    }

    /**
     * Only the source that produced the last element is advanced. Slots before it are unchanged,
     * so their fResults marks still hold, and the nearest earlier true slot carries the minimum of
     * that prefix. The scan then runs again from the advanced source to the end.
     */
    public boolean hasNext() {
      if (fNextIdx < 0) {
        if (fNextIdx == -1) xInit();
        if (fNextIdx == -2) return false;
      }
      // A buffered fNext means next() has not consumed it yet, so no source is advanced.
      if (fNext != null) return true;
      // else fNext==null
      try {
        fNexts[fNextIdx] = ((Iterator) fIterators.get(fNextIdx)).next();
      } catch (NoSuchElementException e) {
        fNexts[fNextIdx] = null;
      }
      // Example with A=[1,4], B=[2,4], C=[1,3]: xInit keeps A's 1 and skips C's 1 to 3. Advancing
      // A gives 4, so B's 2 becomes the minimum. Advancing B meets 4, equal to A's head, so B is
      // skipped to its end, and C's 3 wins. Then A's 4 is returned, and the output is 1,2,3,4.
      int lix = fNextIdx - 1;
      while (lix >= 0 && !fResults[lix])
        lix--;
      // A null head, from exhaustion or a null element, leaves the slot false for good, since a
      // null slot is never pulled from again.
      if (fNexts[fNextIdx] == null) {
        fResults[fNextIdx] = false;
      }
      else if (lix<0) {
        fResults[fNextIdx] = true;
        lix = fNextIdx;
      }
      else // && lix>=0
      {
        int lResComp = -1;
        if (fComparator != null) {
          lResComp = fComparator.compare(fNexts[lix], fNexts[fNextIdx]);
          while (lResComp == 0) {
            try {
              fNexts[fNextIdx] = ((Iterator) fIterators.get(fNextIdx)).next();
              lResComp = fComparator.compare(fNexts[lix], fNexts[fNextIdx]);
            } catch (NoSuchElementException e) {
              fNexts[fNextIdx] = null;
              lResComp = -1;
            }
          }
        } else {
          lResComp = ((Comparable) fNexts[lix]).compareTo(fNexts[fNextIdx]);
          while (lResComp == 0) {
            try {
              fNexts[fNextIdx] = ((Iterator) fIterators.get(fNextIdx)).next();
              lResComp = ((Comparable) fNexts[lix]).compareTo(fNexts[fNextIdx]);
            } catch (NoSuchElementException e) {
              fNexts[fNextIdx] = null;
              lResComp = -1;
            }
          }
        }
        if (lResComp >= 0) {
          fResults[fNextIdx] = true;
          lix = fNextIdx;
        } else fResults[fNextIdx] = false;
      }
      // Later sources are compared again against the running minimum, because their heads may be
      // smaller than the new head or equal to it.
      for (int i = fNextIdx + 1; i < fNexts.length; i++) {
        if (lix < 0 || fNexts[lix]==null) {
          fResults[i] = fNexts[i] != null;
          lix = i;
        } else if (fNexts[i] == null) {
          fResults[i] = false;
        } else {
          int lResComp = -1;
          if (fComparator != null) {
            lResComp = fComparator.compare(fNexts[lix], fNexts[i]);
            while (lResComp == 0) {
              try {
                fNexts[i] = ((Iterator) fIterators.get(i)).next();
                lResComp = fComparator.compare(fNexts[lix], fNexts[i]);
              } catch (NoSuchElementException e) {
                fNexts[i] = null;
                lResComp = -1;
              }
            }
          } else {
            lResComp = ((Comparable) fNexts[lix]).compareTo(fNexts[i]);
            while (lResComp == 0) {
              try {
                fNexts[i] = ((Iterator) fIterators.get(i)).next();
                lResComp = ((Comparable) fNexts[lix]).compareTo(fNexts[i]);
              } catch (NoSuchElementException e) {
                fNexts[i] = null;
                lResComp = -1;
              }
            }
          }
          if (lResComp >= 0) {
            fResults[i] = true;
            lix = i;
          } else fResults[i] = false; 
        }
      }
      // The last candidate on the chain holds the smallest head of all sources.
      if (lix >= 0) {
        fNext = fNexts[lix];
        fNextIdx = lix;
      }
      else fNext = null;
      // A candidate with no head means every source is drained, and -2 makes later calls return
      // false without touching any source.
      if (fNext == null) fNextIdx = -2;
      return fNext != null;
    }

    /**
     * Hands over the element found by hasNext and clears fNext, so the following hasNext advances
     * the source in fNextIdx.
     */
    public Object next() {
      Object lResult = fNext;
      if (fNext == null) {
        if (hasNext()) lResult = fNext;
        else throw new NoSuchElementException();
      }
      fNext = null;
      return lResult;
    }

    public void remove() {
      throw new UnsupportedOperationException("Remove operation not supported in union Sorted Iterators");

    }
  }
}
