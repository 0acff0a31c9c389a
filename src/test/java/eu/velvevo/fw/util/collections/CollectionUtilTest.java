/*
 * Checks CollectionUtil's sorted iterators, its singleton and empty iterators, a filter that is
 * its own predicate, and SecuredBag snapshots. The helpers turn values into an iterator and drain
 * an iterator into a list, so each case compares plain lists. Inputs to the sorted iterators are
 * given in ascending order.
 */
package eu.velvevo.fw.util.collections;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.junit.jupiter.api.Test;

/**
 * The sorted iterators of CollectionUtil (search results are merged with them) and the filtering
 * iterators built on IteratorBufferedNextBase.
 */
class CollectionUtilTest {

  /**
   * Calls hasNext before each next and consumes the iterator completely.
   */
  static <E> List<E> drain(Iterator<E> pIt) {
    List<E> vList = new ArrayList<>();
    while (pIt.hasNext()) {
      vList.add(pIt.next());
    }
    return vList;
  }

  static Iterator<Integer> it(Integer... pValues) {
    return Arrays.asList(pValues).iterator();
  }

  @Test
  void sortedIteratorsMergeExcludeAndIntersect() {
    // Union keeps one copy of a value found in several inputs: 1 is in both inputs but appears
    // once in [1, 2, 3].
    assertEquals(Arrays.asList(1, 2, 3), drain(CollectionUtil.newUnionSortedIterator(it(1, 3), it(1, 2), null)));
    assertEquals(Arrays.asList(1, 2, 3, 4), drain(CollectionUtil.newUnionSortedIterator(Arrays.asList(it(1, 4), it(1, 2), it(3)), null)));
    // Exclusion removes one occurrence per excluded value: from 1, 2, 2, 3 the single 2 removes
    // one 2, which leaves 1, 2, 3.
    assertEquals(Arrays.asList(1, 2, 3), drain(CollectionUtil.newExcludeSortedIterator(it(1, 2, 2, 3), it(2), null)));
    // Intersection pairs equal values: both inputs hold two 2s, so 2, 2 is kept, while 1 and 5
    // have no partner.
    assertEquals(Arrays.asList(2, 2), drain(CollectionUtil.newIntersectSortedIterator(it(1, 2, 2), it(2, 2, 5), null)));
  }

  @Test
  void bufferedIteratorsEndCleanly() {
    Iterator<String> vSingle = CollectionUtil.newSingletonIterator("a");
    assertEquals("a", vSingle.next());
    assertFalse(vSingle.hasNext());
    // Past the last element, next throws NoSuchElementException as the Iterator contract requires.
    assertThrows(NoSuchElementException.class, vSingle::next);
    // A null item gives an empty iterator, not one that returns null.
    assertFalse(CollectionUtil.newSingletonIterator(null).hasNext());
    assertFalse(CollectionUtil.emptyIterator().hasNext());
  }

  /** Shaped like the search filters: the iterator is its own predicate. */
  static class EvenFilter extends PredicateFilterIterator<Integer> implements Predicate<Integer> {
    EvenFilter(Iterator<Integer> pFrom) {
      super(pFrom);
    }

    /**
     * Becomes the filter's test once setPredicateAsSelf has been called.
     */
    @Override
    public boolean match(Integer pValue) {
      return pValue % 2 == 0;
    }
  }

  @Test
  void predicateFilterIteratorKeepsMatchesOnly() {
    // setPredicateAsSelf returns the iterator, which is drained directly; input made only of odd
    // numbers gives an empty list.
    assertEquals(Arrays.asList(2, 4), drain(new EvenFilter(it(1, 2, 3, 4, 5)).setPredicateAsSelf()));
    assertEquals(List.of(), drain(new EvenFilter(it(1, 3)).setPredicateAsSelf()));
  }

  @Test
  void securedBagSnapshotsDoNotSeeLaterChanges() {
    SecuredBag<String> vBag = new SecuredBag<>();
    vBag.add("a");
    vBag.add("b");
    // The frozen list is a snapshot: removing "a" afterwards leaves it holding "a" and "b".
    List<String> vFrozen = vBag.asFrozenList();
    vBag.remove("a");
    // addOnce returns false for a value already present and leaves the bag unchanged.
    assertFalse(vBag.addOnce("b"));
    assertEquals(Arrays.asList("a", "b"), vFrozen);
    assertEquals(List.of("b"), vBag.asFrozenList());
  }
}
