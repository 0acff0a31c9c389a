/*
 * Evaluates an OR over member expressions, built either from an Or expression or from a ready
 * member array. compile(mode) must run before match or search: it picks a mode for each member
 * from its matchable and searchable abilities, and match and search then rely on those modes. The
 * results are merged as iterators sorted by ISearchResultRow.COMPARATOR_RESULTROW, by union when a
 * row must satisfy one member and by intersection when it must fail all of them. Because an OR is
 * false only when every member is false, the complementary modes intersect where the direct modes
 * unite.
 */
package com.velvevo.src.search.impl.execexp;

import com.velvevo.src.search.ISearchContext.ISearchContextInternal;
import com.velvevo.src.search.ISearchExecutableExp;
import com.velvevo.src.search.ISearchExecutableExp.ExecMode;
import com.velvevo.src.search.ISearchExecutor;
import com.velvevo.src.search.ISearchExecutor.IMakeExecutableExpContext;
import com.velvevo.src.search.ISearchExp;
import com.velvevo.src.search.ISearchResultRow;
import com.velvevo.src.search.ISearchResultRow.ISearchResultRowInternal;
import com.velvevo.src.search.exp.Or;
import com.velvevo.src.search.helpers.base.ExecutableExpBase;
import com.velvevo.src.search.helpers.util.UnionFiltersIterator;

import eu.velvevo.fw.util.collections.CollectionUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class OrExecExp extends ExecutableExpBase {

  /**
   * Membre du Or
   */
  protected ISearchExecutableExp[] fMembers = null;

  public OrExecExp(ISearchExecutor pExecutor) {
    super(pExecutor);
  }

  public OrExecExp init(Or pExp, IMakeExecutableExpContext pMakeContext) throws Exception {
    List<ISearchExp> vMembers = pExp.getMembers();
    fMembers = new ISearchExecutableExp[vMembers.size()];
    // The Or is pushed on the make context while its members are built, and popExp restores the
    // context before returning.
    pMakeContext.pushExp(pExp);
    for (int i = 0; i < vMembers.size(); i++) {
      fMembers[i] = getExecutor().makeExecutableExp(vMembers.get(i), pMakeContext);
    }
    pMakeContext.popExp();
    return this;
  }

  public void init(ISearchExecutableExp[] pMembers) throws Exception {
    fMembers = pMembers;
  }

  /**
   * @return true
   */
  @Override
  public boolean isMatchable() throws Exception {
    return true;
  }

  @Override
  public boolean isMatchableFalse() throws Exception {
    for (ISearchExecutableExp vMember : fMembers) {
      // A member blocks matchFalse when it can neither filter out its own false rows nor list them
      // by complementary search.
      if (!vMember.isMatchableFalse() && !vMember.isComplementarySearchable()) {
        return false;
      }
    }
    return true;
  }

  /**
   * En mode match : pour les membres compilés en match, on exécute le match sur une copie de l'itérateur source ; pour
   * les membres compilés en search, on exécute le search ; on fait l'union des résultats.
   * En mode matchFalse : on intersecte les recherches complémentaires puis on applique les match des autres membres.
   */
  @Override
  public Iterator<ISearchResultRowInternal> match(Iterator<ISearchResultRowInternal> pRows, ISearchContextInternal pContext) throws Exception {
    if (fMode == ExecMode.match) {
      // Each member compiled in match reads a wrapped view of pRows, and the iterator keeps a row
      // selected by any filter, with a buffer size of 512.
      UnionFiltersIterator<ISearchResultRowInternal> vResulIt = new UnionFiltersIterator<ISearchResultRowInternal>(pRows, 512,
          ISearchResultRow.COMPARATOR_RESULTROW);
      Iterator<ISearchResultRowInternal>[] vMatchableIt = new Iterator[fMembers.length];
      int vIdx = 0;
      for (ISearchExecutableExp vExecExp : fMembers) {
        if (vExecExp.getMode() == ExecMode.match) {
          vMatchableIt[vIdx++] = vExecExp.match(vResulIt.wrapSourceIterator(), pContext);
        } else {
          // Search iterators are kept at the front by shifting the stored entries one slot right.
          // With members [m, s], m gives [M]; s copies M to index 1 and puts S at 0, giving [S, M]
          // and vIdx 2.
          System.arraycopy(vMatchableIt, 0, vMatchableIt, 1, vIdx++);
          vMatchableIt[0] = vExecExp.search(pContext);
        }
      }
      // Every member increments vIdx, so all fMembers.length slots are filled here.
      vResulIt.setFiltersIterator(vMatchableIt, vIdx);
      return vResulIt;
    } else if (fMode == ExecMode.matchFalse) {
      Iterator<ISearchResultRowInternal> vItBase = pRows;
      for (ISearchExecutableExp vExecExp : fMembers) {
        if (vExecExp.getMode() == ExecMode.complementarySearch) {
          // A member compiled in complementarySearch yields the rows where it is false, so each
          // intersection keeps only rows where every member so far is false.
          vItBase = CollectionUtil.newIntersectSortedIterator(vItBase, vExecExp.search(pContext), ISearchResultRow.COMPARATOR_RESULTROW);
        } else if (vExecExp.getMode() != ExecMode.matchFalse) {
          throw new Exception("Wrong compile mode");
        }
      }
      // The matchFalse filters run after all intersections, so they read the already narrowed
      // stream.
      for (ISearchExecutableExp vExecExp : fMembers) {
        if (vExecExp.getMode() == ExecMode.matchFalse) {
          vItBase = vExecExp.match(vItBase, pContext);
        }
      }
      return vItBase;
    } else {
      throw new Exception("Wrong compile mode");
    }
  }

  /**
   * @return false si un des membres n'est pas searchable.
   */
  @Override
  public boolean isSearchable() throws Exception {
    for (ISearchExecutableExp vMember : fMembers) {
      // A union of searches needs a result set from every member, so one non-searchable member
      // makes the whole OR non-searchable.
      if (!vMember.isSearchable()) {
        return false;
      }
    }
    return true;
  }

  /**
   * Si tous les membres sont complementarySearchable, retourne true.
   * Sinon retourne false : dans ce cas une recherche complete de toutes les ressources est nécessaire
   */
  @Override
  public boolean isComplementarySearchable() throws Exception {
    for (ISearchExecutableExp vMember : fMembers) {
      if (!vMember.isComplementarySearchable()) {
        return false;
      }
    }
    return true;
  }

  /**
   * En mode search : on lance le search de chaque membre et on fait l'union des itérateurs.
   * En mode complementarySearch : on intersecte les recherches des membres.
   */
  @Override
  public Iterator<ISearchResultRowInternal> search(ISearchContextInternal pContext) throws Exception {
    if (fMode == ExecMode.search) {
      // Compilation forcément correcte
      List<Iterator<ISearchResultRowInternal>> vListUnion = new ArrayList(fMembers.length);
      for (ISearchExecutableExp vExecExp : fMembers) {
        vListUnion.add(vExecExp.search(pContext));
      }
      return CollectionUtil.newUnionSortedIterator(vListUnion, ISearchResultRow.COMPARATOR_RESULTROW);
    } else if (fMode == ExecMode.complementarySearch) {
      // The rows where the OR is false are the intersection of each member's false rows, starting
      // from the first member, so at least one member is required.
      Iterator<ISearchResultRowInternal> vItResult = fMembers[0].search(pContext);
      for (int i = 1; i < fMembers.length; i++) {
        vItResult = CollectionUtil.newIntersectSortedIterator(vItResult, fMembers[i].search(pContext), ISearchResultRow.COMPARATOR_RESULTROW);
      }
      return vItResult;
    } else {
      throw new Exception("Wrong compile mode");
    }
  }

  @Override
  public void compile(ExecMode pMode) throws Exception {
    super.compile(pMode);
    switch (pMode) {
    case match:
      for (ISearchExecutableExp vMember : fMembers) {
        // Members that cannot be matched are searched instead, which matches the split between
        // match and search handled in match().
        if (vMember.isMatchable()) {
          vMember.compile(ExecMode.match);
        } else {
          vMember.compile(ExecMode.search);
        }
      }
      break;
    case matchFalse:
      for (ISearchExecutableExp vMember : fMembers) {
        if (vMember.isMatchableFalse()) {
          vMember.compile(ExecMode.matchFalse);
        } else {
          vMember.compile(ExecMode.complementarySearch);
        }
      }
      break;
    case search:
      for (ISearchExecutableExp vMember : fMembers) {
        // Search mode is only valid when isSearchable was true, so every member can be compiled in
        // search.
        vMember.compile(ExecMode.search);
      }
      break;
    case complementarySearch:
      for (ISearchExecutableExp vMember : fMembers) {
        vMember.compile(ExecMode.complementarySearch);
      }
      break;
    }
  }

  @Override
  public boolean provideData(String pKey) {
    // Each member is queried without stopping early, and the result is true only if all of them
    // provide the key; an empty member array gives true.
    boolean vResult = true;
    for (ISearchExecutableExp vExp : fMembers) {
      if (!vExp.provideData(pKey)) {
        vResult = false;
      }
    }
    return vResult;
  }

}
