package eu.velvevo.fw.util.collections;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Helpers for sorted iterators and for lists with null holes. The sorted iterators treat null,
 * whether read from a source or left as a buffered head, as the end of that source, so a null
 * element stops it. Each source must be ascending by the comparator, or by natural order when the
 * comparator is null.
 */
public class CollectionUtil {

  //----------------------Iterator------------------------------//

  public static final Iterator EMPTY_ITERATOR = new EmptyIterator();

  /**
   * Iterateur vide partage.
   */
  public static final Iterator emptyIterator() {
    return EMPTY_ITERATOR;
  }

  /**
   * On construit un iterator qui ne contient qu'un seul element.
   *
   * @return un iterator vide si pValue est null.
   */
  public static final <E> Iterator<E> newSingletonIterator(E pValue) {
    return new SingletonIterator(pValue);
  }

  /**
   * Construit un iterator qui fonction sur tableaux tries excluant les elements dans pItExclude de ceux defini dans pIt.
   */
  public static final <E> Iterator<E> newExcludeSortedIterator(Iterator<E> pIt, Iterator<E> pItExclude, Comparator<E> pComparator) {
    return new ExcludeSortedIterator(pIt, pItExclude, pComparator);
  }

  /**
   * Construit un iterator qui intersect les elements des tableaux.
   */
  public static final <E> Iterator<E> newIntersectSortedIterator(Iterator<E> pFirstIt, Iterator<E> pNextIt, Comparator<E> pComparator) {
    return new IntersectSortedIterator(pFirstIt, pNextIt, pComparator);
  }

  /**
   * Construit un iterator qui fait l'union des elements des tableaux.
   */
  public static final <E> Iterator<E> newUnionSortedIterator(Iterator<E> pFirstIt, Iterator<E> pNextIt, Comparator<E> pComparator) {
    return new UnionSortedIterator(pFirstIt, pNextIt, pComparator);
  }

  /**
   * Construit un iterator qui fait l'union des elements des tableaux.
   */
  public static final <E> Iterator<E> newUnionSortedIterator(List<Iterator<E>> pListSortedIterators, Comparator<E> pComparator) {
    int xCount = pListSortedIterators.size();
    // More than two sources use the N-way merge and exactly two use the pairwise merge.
    if (xCount > 2) {
      return new UnionSortedNIterator(pListSortedIterators, pComparator);
    }
    if (xCount == 2) {
      return new UnionSortedIterator(pListSortedIterators.get(0), pListSortedIterators.get(1), pComparator);
    }
    if (xCount == 1) {
      // A single source is returned as is, without a wrapper.
      return pListSortedIterators.get(0);
    }
    // An empty list gives the shared empty iterator.
    return emptyIterator();
  }

  //----------------------Liste---------------------------------//

  public static <E> int binarySearchWithHole(List<E> pList, E pKey) {
    // Binary search over a list sorted by natural order, where null entries are holes to skip, so
    // elements must be Comparable. Returns the index of an equal element, or -(insertion point +
    // 1) as Collections.binarySearch does. With [1, null, 3, 5] and key 3, mid 1 is a hole, the
    // scan moves to 2 and returns 2. Key 4 returns -4.
    int low = 0;
    int high = pList.size() - 1;
    int mid = 0;
    E midVal = null;

    // On avance les deux limites
    // pour ne pas etre dedans pour chercher
    while (high >= low && pList.get(high) == null) {
      high--;
    }
    while (high >= low && pList.get(low) == null) {
      low++;
    }

    while (low <= high) {
      mid = (low + high) >> 1;

      // On recherche la premiere non null
      int pos = mid;
      midVal = pList.get(pos);
      // Holes are skipped forward from mid. Passing high means mid..high are all holes, so the
      // upper part is dropped.
      while (midVal == null) {
        if (pos > high) {
          // Si on arrive au bout on reduit la liste
          high = mid - 1;
          break;
        }
        pos++;
        midVal = pList.get(pos);
      }

      if (midVal != null) {
        int cmp = ((Comparable) midVal).compareTo(pKey);
        // low moves past pos rather than mid, and high stays below mid, because the entries
        // between mid and pos are holes.
        if (cmp < 0) {
          low = pos + 1;
        } else if (cmp > 0) {
          high = mid - 1;
        } else {
          return pos;
        }
      }
    }
    return -(low + 1); // key not found.
  }

  @SuppressWarnings("unchecked")
  public static <E> int binarySearchWithHole(List<E> pList, E pKey, Comparator<E> pComparator) {
    // Without a comparator the natural-order search is used, so the elements must then be
    // Comparable.
    if (pComparator == null) {
      return binarySearchWithHole(pList, pKey);
    } else {
      int low = 0;
      int high = pList.size() - 1;
      int mid = 0;
      E midVal = null;
      // On avance les deux limites
      // pour ne pas etre dedans pour chercher
      while (high >= low && pList.get(high) == null) {
        high--;
      }
      while (high >= low && pList.get(low) == null) {
        low++;
      }

      while (low <= high) {
        mid = (low + high) >> 1;
        // On recherche la premiere non null
        int pos = mid;
        midVal = pList.get(pos);
        while (midVal == null) {
          if (pos > high) {
            // Si on arrive au bout on reduit la liste
            high = mid - 1;
            break;
          }
          pos++;
          midVal = pList.get(pos);
        }

        if (midVal != null) {
          int cmp = pComparator.compare(midVal, pKey);
          if (cmp < 0) {
            low = pos + 1;
          } else if (cmp > 0) {
            high = mid - 1;
          } else {
            return pos; // True
          }
        }
      }
      return -(low + 1); // False
    }
  }

  //----------------------Iterator---------------------------------//

  public static class EmptyIterator<E> extends IteratorBufferedNextBase<E> {

    @Override
    public boolean hasNext() {
      return false;
    }
  }

  public static class SingletonIterator<E> extends IteratorBufferedNextBase<E> {

    public SingletonIterator(E pValue) {
      // The value is preloaded, and hasNext is true only while fNext holds it, so a null value
      // gives an empty iterator.
      fNext = pValue;
    }

    @Override
    public boolean hasNext() {
      return fNext != null;
    }
  }

  /**
   * Sorted difference: yields the elements of fIt1 that have no match in fIt2. Each fIt2 element
   * cancels at most one equal fIt1 element, so [1, 2, 2, 3] minus [2] gives 1, 2, 3. Once fIt2
   * runs out, the rest of fIt1 passes through.
   */
  public static class ExcludeSortedIterator<E> extends IteratorBufferedNextBase<E> {

    protected Comparator<E> fComparator = null;

    protected Iterator<E> fIt1 = null;

    protected Iterator<E> fIt2 = null;

    protected E fNextIt1 = null;

    protected E fNextIt2 = null;

    public ExcludeSortedIterator(Iterator<E> pIt, Iterator<E> pItExclude) {
      fIt1 = pIt;
      fIt2 = pItExclude;
    }

    public ExcludeSortedIterator(Iterator<E> pIt, Iterator<E> pItExclude, Comparator<E> pComparator) {
      fIt1 = pIt;
      fIt2 = pItExclude;
      fComparator = pComparator;
    }

    @Override
    public boolean hasNext() {
      // A buffered value is kept until consumed, so repeated calls do not advance the sources.
      if (fNext != null) {
        return true;
      }
      int xCmp;
      for (;;) {
        // A head is refilled only when empty, so the head that was not consumed stays for the next
        // comparison.
        if (fNextIt1 == null && fIt1.hasNext()) {
          fNextIt1 = fIt1.next();
        }
        if (fNextIt2 == null && fIt2.hasNext()) {
          fNextIt2 = fIt2.next();
        }
        if (fNextIt1 == null) {
          return false;
        } else if (fNextIt2 == null) {
          fNext = fNextIt1;
          fNextIt1 = null;
          return true;
        } else {
          if (fComparator != null) {
            xCmp = fComparator.compare(fNextIt1, fNextIt2);
          } else {
            xCmp = ((Comparable) fNextIt1).compareTo(fNextIt2);
          }
          if (xCmp == 0) { // Egalite
            fNextIt1 = null; // On vide les 2 car it2 lu, non retenu
            fNextIt2 = null;
          } else if (xCmp < 0) { // Dans it1 mais pas dans it2. Donc next
            fNext = fNextIt1;
            fNextIt1 = null;
            return true;
          } else { // dans it2. On jette.
            // This exclude head is below every remaining fIt1 element, so it can no longer match
            // and is discarded.
            fNextIt2 = null;
          }
        }
      }
    }
  }

  /**
   * Sorted intersection: one element per pair of equal heads, and the smaller head is dropped
   * otherwise. It ends as soon as either source runs out. [1, 2, 2] with [2, 2, 5] gives 2, 2.
   */
  public static class IntersectSortedIterator<E> extends IteratorBufferedNextBase<E> {

    protected Comparator<E> fComparator = null;

    protected Iterator<E> fIt1 = null;

    protected Iterator<E> fIt2 = null;

    protected E fNextIt1 = null;

    protected E fNextIt2 = null;

    public IntersectSortedIterator(Iterator<E> pIt1, Iterator<E> pIt2) {
      fIt1 = pIt1;
      fIt2 = pIt2;
    }

    public IntersectSortedIterator(Iterator<E> pIt1, Iterator<E> pIt2, Comparator<E> pComparator) {
      fIt1 = pIt1;
      fIt2 = pIt2;
      fComparator = pComparator;
    }

    @Override
    public boolean hasNext() {
      if (fNext != null) {
        return true;
      }
      int xCmp;
      for (;;) {
        if (fNextIt1 == null && fIt1.hasNext()) {
          fNextIt1 = fIt1.next();
        }
        if (fNextIt2 == null && fIt2.hasNext()) {
          fNextIt2 = fIt2.next();
        }
        if (fNextIt1 == null || fNextIt2 == null) {
          return false;
        } else {
          if (fComparator != null) {
            xCmp = fComparator.compare(fNextIt1, fNextIt2);
          } else {
            xCmp = ((Comparable) fNextIt1).compareTo(fNextIt2);
          }
          if (xCmp == 0) { // Egalite
            fNext = fNextIt1;
            fNextIt1 = null; // On vide les 2 car traite
            fNextIt2 = null;
            return true;
          } else if (xCmp < 0) { // Dans it1 mais pas dans it2. On remplace it1.
            fNextIt1 = null;
          } else { // dans it2 mais pas it1. On remplace it2.
            fNextIt2 = null;
          }
        }
      }
    }
  }

  /**
   * N-way sorted union. fNexts holds each source's head, null once exhausted. fNextIdx is -1
   * before the first hasNext, -2 once everything is exhausted, and otherwise the index whose head
   * is fNext. fResults[k] is true when head k was the running minimum of heads 0..k, so the last
   * true index below a position gives that prefix's minimum without comparing again. A head equal
   * to the running minimum is advanced past, so a value held by several sources comes out once.
   * Sources must throw NoSuchElementException when exhausted, as the Iterator contract requires.
   */
  public static class UnionSortedNIterator<E> extends IteratorBufferedNextBase<E> {

    protected Comparator fComparator = null;

    protected List<Iterator<E>> fIterators = null;

    protected E[] fNexts = null;

    protected boolean[] fResults = null;

    protected int fNextIdx = -1;

    public UnionSortedNIterator(List<Iterator<E>> pNsItList) {
      fIterators = pNsItList;
      fComparator = null;
    }

    public UnionSortedNIterator(List<Iterator<E>> pNsItList, Comparator<E> pComparator) {
      fIterators = pNsItList;
      fComparator = pComparator;
    }

    protected void xInit() {
      // The size is read at the first hasNext, and sources added to the list afterwards are
      // ignored.
      fNexts = (E[]) new Object[fIterators.size()];
      fResults = new boolean[fNexts.length];
      fNext = null;

      if (fResults.length > 0) {
        for (int k = 0; k < fNexts.length; k++) {
          try {
            // next() is called without hasNext(), and the exception marks an empty source.
            fNexts[k] = fIterators.get(k).next();
          } catch (NoSuchElementException e) {
            fNexts[k] = null;
          }
        }
        int xCmp;
        int winner;
        if (fNexts[0] != null) {
          fResults[0] = true;
          winner = 0;
        } else {
          fResults[0] = false;
          winner = -1;
        }

        for (int k = 1; k < fNexts.length; k++) {
          // The first non-exhausted head becomes the winner.
          if (winner < 0 || fNexts[winner] == null) {
            winner = k;
            fResults[k] = fNexts[k] != null;
          } else if (fNexts[k] == null) {
            fResults[k] = false;
          } else {
            if (fComparator != null) {
              xCmp = fComparator.compare(fNexts[winner], fNexts[k]);
              // Source k is advanced past a value equal to the winner's. Running out ends the loop
              // with k marked as not smaller.
              while (xCmp == 0) { // Egalite
                try {
                  fNexts[k] = fIterators.get(k).next(); // On avance it k
                  xCmp = fComparator.compare(fNexts[winner], fNexts[k]);
                } catch (NoSuchElementException e) {
                  fNexts[k] = null;
                  xCmp = -1;
                }
              }
            } else {
              xCmp = ((Comparable) fNexts[winner]).compareTo(fNexts[k]);
              while (xCmp == 0) { // Egalite
                try {
                  fNexts[k] = fIterators.get(k).next(); // On avance it k
                  xCmp = ((Comparable) fNexts[winner]).compareTo(fNexts[k]);
                } catch (NoSuchElementException e) {
                  fNexts[k] = null;
                  xCmp = -1;
                }
              }
            }
            // A non-negative result here means head k is smaller, so k becomes the running
            // minimum.
            fResults[k] = (xCmp >= 0);
            if (fResults[k]) {
              winner = k;
            }
          }
        }
        if (winner >= 0) {
          fNextIdx = winner;
          fNext = fNexts[winner];
        } else {
          fNext = null;
        }
        // With no head left, -2 makes later calls return false at once.
        if (fNext == null) {
          fNextIdx = -2;
        }
      }
    }

    @Override
    public boolean hasNext() {
      if (fNextIdx < 0) {
        if(fNextIdx == -1) {
          xInit();
        }
        if (fNextIdx == -2) {
          return false;
        }
      }
      if (fNext != null) {
        return true;
      }
      try {
        // Only the source just emitted is advanced. With sources [1, 4], [1, 2], [3], the first
        // call emits 1 from source 0 and moves source 1 to 2. The next call advances source 0 to 4
        // and emits 2 from source 1.
        fNexts[fNextIdx] = fIterators.get(fNextIdx).next(); // On avance
      } catch (NoSuchElementException e) {
        fNexts[fNextIdx] = null;
      }

      int xCmp;
      // Heads below fNextIdx are unchanged, so the last marked index below it holds their minimum.
      int winner = fNextIdx - 1;
      while (winner >= 0 && fResults[winner] == false) { // On demarre avec le premier qui fonctionne.
        winner--;
      }

      if (fNexts[fNextIdx] == null) {
        fResults[fNextIdx] = false;
      } else if (winner < 0) {
        fResults[fNextIdx] = true;
        winner = fNextIdx;
      } else {
        if (fComparator != null) {
          xCmp = fComparator.compare(fNexts[winner], fNexts[fNextIdx]);
          while (xCmp == 0) { // Egalite
            try {
              fNexts[fNextIdx] = fIterators.get(fNextIdx).next(); // On avance it
              xCmp = fComparator.compare(fNexts[winner], fNexts[fNextIdx]);
            } catch (NoSuchElementException e) {
              fNexts[fNextIdx] = null;
              xCmp = -1;
            }
          }
        } else {
          xCmp = ((Comparable) fNexts[winner]).compareTo(fNexts[fNextIdx]);
          while (xCmp == 0) { // Egalite
            try {
              fNexts[fNextIdx] = fIterators.get(fNextIdx).next(); // On avance it
              xCmp = ((Comparable) fNexts[winner]).compareTo(fNexts[fNextIdx]);
            } catch (NoSuchElementException e) {
              fNexts[fNextIdx] = null;
              xCmp = -1;
            }
          }
        }
        fResults[fNextIdx] = (xCmp >= 0);
        if (fResults[fNextIdx]) {
          winner = fNextIdx;
        }
      }

      // Later sources are compared again, since their marks were relative to the old minimum.
      for (int k = fNextIdx + 1; k < fNexts.length; k++) {
        if (winner < 0 || fNexts[winner] == null) {
          winner = k;
          fResults[k] = fNexts[k] != null;
        } else if (fNexts[k] == null) {
          fResults[k] = false;
        } else {
          if (fComparator != null) {
            xCmp = fComparator.compare(fNexts[winner], fNexts[k]);
            while (xCmp == 0) { // Egalite
              try {
                fNexts[k] = fIterators.get(k).next(); // On avance it k
                xCmp = fComparator.compare(fNexts[winner], fNexts[k]);
              } catch (NoSuchElementException e) {
                fNexts[k] = null;
                xCmp = -1;
              }
            }
          } else {
            xCmp = ((Comparable) fNexts[winner]).compareTo(fNexts[k]);
            while (xCmp == 0) { // Egalite
              try {
                fNexts[k] = fIterators.get(k).next(); // On avance it k
                xCmp = ((Comparable) fNexts[winner]).compareTo(fNexts[k]);
              } catch (NoSuchElementException e) {
                fNexts[k] = null;
                xCmp = -1;
              }
            }
          }
          fResults[k] = (xCmp >= 0);
          if (fResults[k]) {
            winner = k;
          }
        }
      }
      if (winner >= 0) {
        fNextIdx = winner;
        fNext = fNexts[winner];
      } else {
        fNext = null;
      }
      if (fNext == null) {
        fNextIdx = -2;
      }
      return fNext != null;
    }
  }

  /**
   * Two-way sorted union where equal heads give one element and both are consumed. [1, 3] with [1,
   * 2] gives 1, 2, 3.
   */
  public static class UnionSortedIterator<E> extends IteratorBufferedNextBase<E> {

    protected Comparator fComparator = null;

    protected Iterator<E> fIt1 = null;

    protected Iterator<E> fIt2 = null;

    protected E fNextIt1 = null;

    protected E fNextIt2 = null;

    public UnionSortedIterator(Iterator pIt1, Iterator pIt2) {
      fIt1 = pIt1;
      fIt2 = pIt2;
    }

    public UnionSortedIterator(Iterator pIt1, Iterator pIt2, Comparator<E> pComparator) {
      fIt1 = pIt1;
      fIt2 = pIt2;
      fComparator = pComparator;
    }

    @Override
    public boolean hasNext() {
      if (fNext != null) {
        return true;
      }
      if (fNextIt1 == null && fIt1.hasNext()) {
        fNextIt1 = fIt1.next();
      }
      if (fNextIt2 == null && fIt2.hasNext()) {
        fNextIt2 = fIt2.next();
      }
      if (fNextIt1 == null) {
        if (fNextIt2 == null) {
          return false;
        } else {
          fNext = fNextIt2;
          fNextIt2 = null;
        }
      } else if (fNextIt2 == null) {
        fNext = fNextIt1;
        fNextIt1 = null;
      } else {
        int xCmp = (fComparator != null) ? fComparator.compare(fNextIt1, fNextIt2) : ((Comparable) fNextIt1).compareTo(fNextIt2);
        if (xCmp == 0) { // Egalite
          fNext = fNextIt1;
          fNextIt1 = null; // On vide les 2 car traite
          fNextIt2 = null;
        } else if (xCmp < 0) { // Dans it1 mais pas dans it2.
          fNext = fNextIt1;
          fNextIt1 = null;
        } else { // Dans it2 mais pas dans it1.
          fNext = fNextIt2;
          fNextIt2 = null;
        }
      }
      // Every branch reaching here has set fNext to a non-null head.
      return true;
    }
  }
}
