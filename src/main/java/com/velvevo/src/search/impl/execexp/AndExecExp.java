package com.velvevo.src.search.impl.execexp;

import com.velvevo.src.search.ISearchContext.ISearchContextInternal;
import com.velvevo.src.search.ISearchExecutableExp;
import com.velvevo.src.search.ISearchExecutableExp.ExecMode;
import com.velvevo.src.search.ISearchExecutor;
import com.velvevo.src.search.ISearchExecutor.IMakeExecutableExpContext;
import com.velvevo.src.search.ISearchExp;
import com.velvevo.src.search.ISearchResultRow;
import com.velvevo.src.search.ISearchResultRow.ISearchResultRowInternal;
import com.velvevo.src.search.exp.And;
import com.velvevo.src.search.helpers.base.ExecutableExpBase;
import com.velvevo.src.search.helpers.util.UnionFiltersIterator;

import eu.velvevo.fw.util.collections.CollectionUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Executable form of an And. The mode given to compile decides which members run as match filters
 * and which as searches, and how their iterators are combined.
 */
public class AndExecExp extends ExecutableExpBase {

  /**
   * Membres du And
   */
  protected ISearchExecutableExp[] fMembers = null;
  /**
   * Membre choisi pour la sélection initiale d'uris, si mode == search
   */
  protected ISearchExecutableExp fStartSearch = null;

  public AndExecExp(ISearchExecutor pExecutor) {
    super(pExecutor);
  }

  /**
   * The And is pushed on the make context while its members are built, so each member is made with
   * the And as its enclosing expression. It is popped afterwards.
   */
  public AndExecExp init(And pExp, IMakeExecutableExpContext pMakeContext) throws Exception {
    List<ISearchExp> vMembers = pExp.getMembers();
    fMembers = new ISearchExecutableExp[vMembers.size()];
    pMakeContext.pushExp(pExp);
    for (int i = 0; i < vMembers.size(); i++) {
      fMembers[i] = getExecutor().makeExecutableExp(vMembers.get(i), pMakeContext);
    }
    pMakeContext.popExp();
    return this;
  }

  /**
   * The given array is stored by reference and replaces any members set before.
   */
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
    // The And can be matched false only if every member can either match false or be searched
    // complementarily. With no members, this returns true.
    for (ISearchExecutableExp vMember : fMembers) {
      if (!vMember.isMatchableFalse() && !vMember.isComplementarySearchable()) {
        return false;
      }
    }
    return true;
  }

  /**
   * En mode match : pour les membres compilés en match, on exécute le match ; pour les membres compilés en search, on
   * intersecte les itérateurs de résultats.
   * En mode matchFalse : on fait l'union des filtres des membres.
   */
  @Override
  public Iterator<ISearchResultRowInternal> match(Iterator<ISearchResultRowInternal> pRows, ISearchContextInternal pContext) throws Exception {
    // Each member narrows the iterator left by the previous one. Search members are intersected as
    // sorted iterators, so pRows must be ordered by COMPARATOR_RESULTROW.
    if (fMode == ExecMode.match) {
      Iterator<ISearchResultRowInternal> vItBase = pRows;
      for (ISearchExecutableExp vExecExp : fMembers) {
        if (vExecExp.getMode() == ExecMode.match) {
          vItBase = vExecExp.match(vItBase, pContext);
        } else if (vExecExp.getMode() == ExecMode.search) {
          vItBase = CollectionUtil.newIntersectSortedIterator(vItBase, vExecExp.search(pContext), ISearchResultRow.COMPARATOR_RESULTROW);
        } else {
          // compile(match) only gives members match or search, so any other mode means the member
          // was not compiled through this And.
          throw new Exception("Wrong compile mode");
        }
      }
      return vItBase;
    } else if (fMode == ExecMode.matchFalse) {
      // L'iterateur résultat contient toutes les urls matchables de la liste, donc on utilise un UnionFiltersIterator
      UnionFiltersIterator<ISearchResultRowInternal> vResulIt = new UnionFiltersIterator<ISearchResultRowInternal>(pRows, 512,
          ISearchResultRow.COMPARATOR_RESULTROW);
      // Les itérateurs issus d'un search sont placés en tête, ceux issus d'un match à la suite
      Iterator<ISearchResultRowInternal>[] vMatchableIt = new Iterator[fMembers.length];
      int vIdx = 0;
      for (ISearchExecutableExp vExecExp : fMembers) {
        if (vExecExp.getMode() == ExecMode.matchFalse) {
          // Each matchFalse filter reads the shared source through vResulIt instead of consuming
          // pRows itself.
          vMatchableIt[vIdx++] = vExecExp.match(vResulIt.wrapSourceIterator(), pContext);
        } else {
          // This shifts the filled slots right by one and puts the search iterator first. For
          // members M1 (matchFalse), S1, M2, S2, the array ends as [S2, S1, M1, M2].
          System.arraycopy(vMatchableIt, 0, vMatchableIt, 1, vIdx++);
          vMatchableIt[0] = vExecExp.search(pContext);
        }
      }
      // Every member adds exactly one iterator, so vIdx equals fMembers.length here.
      vResulIt.setFiltersIterator(vMatchableIt, vIdx);
      return vResulIt;
    } else {
      throw new Exception("Wrong compile mode");
    }
  }

  /**
   * @return false si aucun membre n'est searchable.
   */
  @Override
  public boolean isSearchable() throws Exception {
    // One searchable member is enough, because it can supply the starting set that the other
    // members narrow. With no members, this returns false.
    for (ISearchExecutableExp vMember : fMembers) {
      if (vMember.isSearchable()) {
        return true;
      }
    }
    return false;
  }

  /**
   * Retourne true si tous les membres sont complementarySearchable, false sinon : dans ce cas une recherche complete de
   * toutes les ressources est nécessaire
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
   * En mode search : le membre fStartSearch fournit le premier ensemble d'uris, qu'on intersecte avec les autres membres
   * compilés en search, puis on applique le match des membres compilés en match.
   * En mode complementarySearch : on fait l'union des recherches des membres.
   */
  @Override
  public Iterator<ISearchResultRowInternal> search(ISearchContextInternal pContext) throws Exception {
    if (fMode == ExecMode.search) {
      // Requires compile(search) to have chosen fStartSearch.
      Iterator<ISearchResultRowInternal> vItBase = fStartSearch.search(pContext);
      // All searches are intersected before any match runs, so match filters only see rows that
      // passed every search.
      for (ISearchExecutableExp vExecExp : fMembers) {
        if (vExecExp != fStartSearch) {
          if (vExecExp.getMode() == ExecMode.search) {
            vItBase = CollectionUtil.newIntersectSortedIterator(vItBase, vExecExp.search(pContext), ISearchResultRow.COMPARATOR_RESULTROW);
          } else if (vExecExp.getMode() != ExecMode.match) {
            throw new Exception("Wrong compile mode");
          }
        }
      }
      for (ISearchExecutableExp vExecExp : fMembers) {
        if (vExecExp != fStartSearch && vExecExp.getMode() == ExecMode.match) {
          vItBase = vExecExp.match(vItBase, pContext);
        }
      }
      return vItBase;
    } else if (fMode == ExecMode.complementarySearch) {
      // The complement of an And is the union of its members' complements.
      List<Iterator<ISearchResultRowInternal>> vListUnion = new ArrayList(fMembers.length);
      for (ISearchExecutableExp vExecExp : fMembers) {
        vListUnion.add(vExecExp.search(pContext));
      }
      return CollectionUtil.newUnionSortedIterator(vListUnion, ISearchResultRow.COMPARATOR_RESULTROW);
    } else {
      throw new Exception("Wrong compile mode");
    }
  }

  /**
   * Compile tous les membres en search ou en match, suivant leurs propriétés searchable ou matchable, en fonction du mode
   * demandé. En mode search, le premier membre searchable est retenu pour la sélection initiale.
   */
  @Override
  public void compile(ExecMode pMode) throws Exception {
    super.compile(pMode);
    switch (pMode) {
    case match:
      for (ISearchExecutableExp vMember : fMembers) {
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
    // The first searchable member becomes fStartSearch. Members before it are compiled as match
    // because they are not searchable. Members after it prefer match when they are matchable.
    case search:
      for (ISearchExecutableExp vMember : fMembers) {
        if (fStartSearch == null) {
          if (vMember.isSearchable()) {
            fStartSearch = vMember;
            vMember.compile(ExecMode.search);
          } else {
            vMember.compile(ExecMode.match);
          }
        } else {
          if (vMember.isMatchable()) {
            vMember.compile(ExecMode.match);
          } else {
            vMember.compile(ExecMode.search);
          }
        }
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
    // The And provides the key if any member does.
    for (ISearchExecutableExp vExp : fMembers) {
      if (vExp.provideData(pKey)) {
        return true;
      }
    }
    return false;
  }

}
