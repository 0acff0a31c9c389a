/*
 * Runs a graph-navigation search over workspace items. init turns the NavigateGraph step tree into
 * a tree of INavExecStep objects. search resolves the start URI, runs the root step from that node
 * and collects every output node into a sorted set of result rows. Steps return lazy iterators: a
 * branch chains steps depth-first, feeding each output into the next step; a fork concatenates
 * alternatives from the same start; a repeat re-applies its branch with a cycle guard on source
 * URIs; parent and child steps read item-cache links while holding the workspace lock. init must
 * run before search or match.
 */
package com.velvevo.wsp.src.search;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.item.fs.HWorkspaceFs;
import com.velvevo.m.bdp.item.fs.WspSrcNodeItem;
import com.velvevo.m.bdp.item.fs.WspSrcNodeRes;
import com.velvevo.m.bdp.item.fs.XItemCache;
import com.velvevo.m.bdp.item.fs.XItemCache.XLink;
import com.velvevo.m.bdp.item.fs.XItemCache.XRef;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.ISrcServer;
import com.velvevo.src.search.ISearchContext.ISearchContextInternal;
import com.velvevo.src.search.ISearchExecutableExp;
import com.velvevo.src.search.ISearchExecutableExp.ExecMode;
import com.velvevo.src.search.ISearchExecutor;
import com.velvevo.src.search.ISearchFunction;
import com.velvevo.src.search.ISearchPredicate;
import com.velvevo.src.search.ISearchResultRow.ISearchResultRowInternal;
import com.velvevo.src.search.exp.NavigateGraph;
import com.velvevo.src.search.exp.NavigateGraph.Branch;
import com.velvevo.src.search.exp.NavigateGraph.ERepeatOutput;
import com.velvevo.src.search.exp.NavigateGraph.Fork;
import com.velvevo.src.search.exp.NavigateGraph.INavStep;
import com.velvevo.src.search.exp.NavigateGraph.Repeat;
import com.velvevo.src.search.exp.NavigateGraph.Self;
import com.velvevo.src.search.exp.NavigateGraph.StepLinkBase;
import com.velvevo.src.search.func.ImmutableFunc;
import com.velvevo.src.search.helpers.base.ExecutableExpBase;
import com.velvevo.src.search.helpers.util.ResultRow;
import com.velvevo.src.search.helpers.util.ResultRowSrcNode;
import com.velvevo.src.search.impl.RequestCompiled;
import com.velvevo.src.search.impl.execexp.PredicateFromSearch;
import com.velvevo.src.search.impl.execexp.PredicateNot;

import eu.velvevo.commons.util.coder.ObjectConverter;
import eu.velvevo.fw.util.collections.CollectionUtil;
import eu.velvevo.commons.util.collections.IPredicate;
import eu.velvevo.fw.util.collections.IteratorBufferedNextBase;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.fw.util.lang.TunneledException;
import eu.velvevo.wsp.item.IWspSrc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Pattern;

public class NavigateGraphExecExp extends ExecutableExpBase {

  /**
   * Evaluated in search to give the URI of the start node; stays the empty-string function until
   * init replaces it.
   */
  protected ISearchFunction fStartPath = ImmutableFunc.EMPTYSTRING;
  /**
   * Root of the executable step tree built by init; null until then.
   */
  protected INavExecStep fMainBranch;

  /**
   * Each implementation returns the nodes reached from pFrom; pIsFromWspImpl only selects the row
   * type used when node filters are evaluated.
   */
  public interface INavExecStep {
    Iterator<WspSrcNodeItem> navigate(WspSrcNodeItem pFrom, boolean pIsFromWspImpl, ISearchContextInternal pContext);
  }

  /**
   * Ordered steps chained together: every output of step k becomes the start node of step k+1, and
   * only the last step's outputs leave the branch.
   */
  public static class NavBranch extends ArrayList<INavExecStep> implements INavExecStep {
    @Override
    public Iterator<WspSrcNodeItem> navigate(WspSrcNodeItem pFrom, boolean pIsFromWspImpl, ISearchContextInternal pContext) {
      return new NavBranchIt(this, pFrom, pIsFromWspImpl, pContext);
    }
  }

  /**
   * fCurrentIts[k] iterates the outputs of step k started from fCurrentFroms[k], and fOffset is
   * the current depth; a depth of -1 means the whole branch is exhausted.
   */
  public static class NavBranchIt extends IteratorBufferedNextBase<WspSrcNodeItem> {
    protected NavBranch fBranch;
    protected ISearchContextInternal fContext;
    protected Iterator<WspSrcNodeItem>[] fCurrentIts;
    protected WspSrcNodeItem[] fCurrentFroms;
    protected boolean fIsFromWspImpl;
    protected int fOffset;

    @SuppressWarnings("unchecked")
    public NavBranchIt(NavBranch pBranch, WspSrcNodeItem pFrom, boolean pIsFromWspImpl, ISearchContextInternal pContext) {
      fBranch = pBranch;
      fContext = pContext;
      fIsFromWspImpl = pIsFromWspImpl;
      fCurrentIts = new Iterator[fBranch.size()];
      fOffset = 0;
      // Only step 0 is started here; deeper iterators are created lazily in hasNext as outputs
      // arrive.
      fCurrentIts[fOffset] = pBranch.get(fOffset).navigate(pFrom, pIsFromWspImpl, pContext);
      fCurrentFroms = new WspSrcNodeItem[fBranch.size()];
      fCurrentFroms[fOffset] = pFrom;
    }

    @Override
    public boolean hasNext() {
      if (fNext != null)  return true;
      // Depth-first walk through the chained steps: only nodes output by the last step are returned.
      while (fOffset >= 0) {
        if (fCurrentIts[fOffset].hasNext()) {
          if (fOffset < fCurrentIts.length - 1) {
            fCurrentFroms[fOffset + 1] = fCurrentIts[fOffset].next();
            // ++fOffset on the left is evaluated before the right side, so both get(fOffset) and
            // fCurrentFroms[fOffset] use the new depth. For a branch children-then-parents from A
            // with children C1 and C2: step 1 runs from C1, and once it is exhausted the depth
            // drops back to 0 and C2 is fetched.
            fCurrentIts[++fOffset] = fBranch.get(fOffset).navigate(fCurrentFroms[fOffset], fIsFromWspImpl, fContext);
          } else {
            fNext = fCurrentIts[fOffset].next();
            return true;
          }
        } else {
          // Clearing and stepping back returns to the previous step's iterator; once step 0 runs
          // dry, fOffset reaches -1 and every later call returns false.
          fCurrentIts[fOffset--] = null;
        }
      }
      return false;
    }
  }

  /**
   * Yields the start node alone if it passes the node filter and nothing otherwise; a null filter
   * accepts every node.
   */
  public static class NavSelf implements INavExecStep {
    protected ISearchExecutableExp fNodeFilter;

    @Override
    public Iterator<WspSrcNodeItem> navigate(WspSrcNodeItem pFrom, boolean pIsFromWspImpl, ISearchContextInternal pContext) {
      if (matchNode(pFrom, pIsFromWspImpl, pContext)) {
        return CollectionUtil.newSingletonIterator(pFrom);
      } else {
        return Collections.emptyIterator();
      }
    }

    protected boolean matchNode(WspSrcNodeItem pNode, boolean pIsFromWspImpl, ISearchContextInternal pContext) {
      if (fNodeFilter == null)  return true;
      try {
        // The predicate is built from the context, then applied to a row made from the node;
        // checked exceptions are wrapped so they can pass through Iterator methods.
        return fNodeFilter.match(pContext).match(getRowFromNode(pNode, pIsFromWspImpl, pContext));
      } catch (Exception e) {
        throw TunneledException.wrap(e);
      }
    }
  }

  /**
   * Adds link filtering by name pattern and trait filter; when fOrSelf is set, the start node is
   * added first if it passes the node filter, with no link test.
   */
  public static abstract class NavLinkBase extends NavSelf {
    protected boolean fOrSelf;
    protected ISearchFunction fLinkNamePattern;
    protected ISearchFunction fLinkTraitFilter;

    /**
     * Caches are filled only when the function's cost hint is not above zero; otherwise the value
     * is recompiled on each call and never stored.
     */
    protected Pattern fLinkNameRe;
    protected IPredicate<String> fLinkTrait;

    protected boolean matchLink(String pLinkName, ISearchContextInternal pContext) {
      // ImmutableFunc.NULL is compared by identity and means "no filter", so a missing filter must
      // be that exact instance to be skipped.
      if (fLinkNamePattern != ImmutableFunc.NULL) {
        // matches() requires the whole link name to match: a pattern "ref" rejects the name
        // "myref".
        if (!getLinkNamePattern(pContext).matcher(pLinkName).matches()) return false;
      }
      if (fLinkTraitFilter != ImmutableFunc.NULL) {
        if (!getTraitFilter(pContext).match(pLinkName)) return false;
      }
      return true;
    }

    protected Pattern getLinkNamePattern(ISearchContextInternal pContext) {
      try {
      if (fLinkNameRe == null) {
        if (fLinkNamePattern.getCostFuncHint() > 0) {
          return ObjectConverter.getPattern(fLinkNamePattern.evaluate(pContext));
        } else {
          fLinkNameRe = ObjectConverter.getPattern(fLinkNamePattern.evaluate(pContext));
        }
      }
      } catch (Exception e) {
        throw TunneledException.wrap(e);
      }
      return fLinkNameRe;
    }

    protected IPredicate<String> getTraitFilter(ISearchContextInternal pContext) {
      if (fLinkTrait == null) {
        if (fLinkTraitFilter.getCostFuncHint() > 0) {
          // Same caching rule as the name pattern, with compilation delegated to LinkExecExpBase.
          return LinkExecExpBase.compileLinkTraitFilter(fLinkTraitFilter, pContext);
        } else {
          fLinkTrait = LinkExecExpBase.compileLinkTraitFilter(fLinkTraitFilter, pContext);
        }
      }
      return fLinkTrait;
    }
  }

  /**
   * Collects the items that point at pFrom by walking the pointer chain in pFrom's item cache; the
   * list is filled completely before its iterator is returned.
   */
  public static class NavParents extends NavLinkBase {
    @Override
    public Iterator<WspSrcNodeItem> navigate(WspSrcNodeItem pFrom, boolean pIsFromWspImpl, ISearchContextInternal pContext) {
      XItemCache vItemCache = pFrom.xGetItemCacheData().getItemCache();
      ArrayList<WspSrcNodeItem> vResult = new ArrayList<>();
      if (fOrSelf) {
        if (matchNode(pFrom, pIsFromWspImpl, pContext)) vResult.add(pFrom);
      }
      // The chain is read while holding the workspace object's monitor, so code that synchronizes
      // on the same object cannot interleave with the walk.
      synchronized (vItemCache.getWsp()) {
      try {
        XLink vPointer = vItemCache.getFirstPointer();
        // An aborted context ends the walk early, and the nodes matched so far are still returned.
        while (vPointer != null && !pContext.isAborted()) {
          // The node reached is the source of the item holding the pointer, not the pointed-at
          // item.
          WspSrcNodeItem vNode = vPointer.fItem.getSource();
          if (matchLink(vPointer.getRefName(), pContext)) {
            if (matchNode(vNode, pIsFromWspImpl, pContext)) vResult.add(vNode);
          }
          vPointer = vPointer.fNextPointer;
        }
      } catch (Exception e) {
        throw TunneledException.wrap(e);
      }
      }
      return vResult.iterator();
    }
  }

  /**
   * Follows pFrom's reference attributes to their targets, holding the same workspace lock as
   * NavParents.
   */
  public static class NavChildren extends NavLinkBase {
    @Override
    public Iterator<WspSrcNodeItem> navigate(WspSrcNodeItem pFrom, boolean pIsFromWspImpl, ISearchContextInternal pContext) {
      XItemCache vItemCache = pFrom.xGetItemCacheData().getItemCache();
      ArrayList<WspSrcNodeItem> vResult = new ArrayList<>();
      if (fOrSelf) {
        if (matchNode(pFrom, pIsFromWspImpl, pContext)) vResult.add(pFrom);
      }
      synchronized (vItemCache.getWsp()) {
      try {
        Object[] vAttrs = vItemCache.hGetAttrs();
        if (vAttrs != null) {
          // Attributes are stored as quadruplets: type, space, name, value.
          for(int i = 0; i< vAttrs.length; i+=4) {
            String vType = (String)vAttrs[i];
              // Only "Ref" attributes are followed; the name at offset 2 is the link name and the
              // value at offset 3 holds the XRef.
              if (vType == "Ref" && matchLink(vAttrs[i+2].toString(), pContext)) {
                XRef vRef = (XRef)vAttrs[i+3];
                // Unresolved references (null fPtd) and targets without a source node are skipped.
                if (vRef.fPtd != null) {
                  if (pContext.isAborted()) break;
                  WspSrcNodeItem vNode = vRef.fPtd.getSource();
                  if (vNode != null && matchNode(vNode, pIsFromWspImpl, pContext)) vResult.add(vNode);
                }
              }
            }
          }
        } catch (Exception e) {
          throw TunneledException.wrap(e);
        }
        }
        return vResult.iterator();
     }
  }

  /**
   * Alternatives all start from the same node; their outputs are concatenated in list order, and
   * duplicates are not removed.
   */
  public static class NavFork extends ArrayList<INavExecStep> implements INavExecStep {
    @Override
    public Iterator<WspSrcNodeItem> navigate(WspSrcNodeItem pFrom, boolean pIsFromWspImpl, ISearchContextInternal pContext) {
      return new NavForkIt(this, pFrom, pIsFromWspImpl, pContext);
    }
  }

  public static class NavForkIt extends IteratorBufferedNextBase<WspSrcNodeItem> {
    protected NavFork fFork;
    protected ISearchContextInternal fContext;
    protected WspSrcNodeItem fFrom;
    protected boolean fIsFromWspImpl;
    protected Iterator<WspSrcNodeItem> fCurrentIt;
    protected int fOffset;

    @SuppressWarnings("unchecked")
    public NavForkIt(NavFork pFork, WspSrcNodeItem pFrom, boolean pIsFromWspImpl, ISearchContextInternal pContext) {
      fFork = pFork;
      fContext = pContext;
      fFrom = pFrom;
      fIsFromWspImpl = pIsFromWspImpl;
      // The first alternative starts eagerly; fOffset then indexes the next one to try.
      fCurrentIt = pFork.get(0).navigate(pFrom, pIsFromWspImpl, pContext);
      fOffset = 1;
    }

    @Override
    public boolean hasNext() {
      if (fNext != null)  return true;
      // fCurrentIt is set to null once all alternatives are exhausted, so later calls return false
      // at once.
      if (fCurrentIt == null)  return false;
      if (fCurrentIt.hasNext()) {
        fNext = fCurrentIt.next();
        return true;
      }
      // Alternatives that produce nothing are skipped until one yields a node or the list runs
      // out.
      while (fOffset < fFork.size()) {
        fCurrentIt = fFork.get(fOffset++).navigate(fFrom, fIsFromWspImpl, fContext);
        if (fCurrentIt.hasNext()) {
          fNext = fCurrentIt.next();
          return true;
        }
      }
      fCurrentIt = null;
      return false;
    }
  }

  /**
   * Re-applies fBranch from each output until it yields nothing, and outputs only the nodes where
   * navigation stops; the start node itself is never output.
   */
  public static class NavRepeatOutputLast implements INavExecStep {
    protected INavExecStep fBranch;

    @Override
    public Iterator<WspSrcNodeItem> navigate(WspSrcNodeItem pFrom, boolean pIsFromWspImpl, ISearchContextInternal pContext) {
      return new NavRepeatOutputLastIt(this, pFrom, pIsFromWspImpl, pContext);
    }
  }

  /**
   * fStackStates is an explicit depth-first stack of branch iterators, and fCycleGuardSrcUri holds
   * the URIs of the nodes expanded on the current path.
   */
  public static class NavRepeatOutputLastIt extends IteratorBufferedNextBase<WspSrcNodeItem> {
    protected NavRepeatOutputLast fStep;
    protected ISearchContextInternal fContext;
    protected List<StepState> fStackStates;
    protected HashSet<String> fCycleGuardSrcUri;
    protected boolean fIsFromWspImpl;

    public NavRepeatOutputLastIt(NavRepeatOutputLast pStep, WspSrcNodeItem pFrom, boolean pIsFromWspImpl, ISearchContextInternal pContext) {
      fStep = pStep;
      fContext = pContext;
      fIsFromWspImpl = pIsFromWspImpl;
      fStackStates = new ArrayList<>();
      fStackStates.add(new StepState(pStep.fBranch.navigate(pFrom, pIsFromWspImpl, pContext), pFrom));
      fCycleGuardSrcUri = new HashSet<>();
   }

    @Override
    public boolean hasNext() {
      if (fNext != null)  return true;
      while(fStackStates.size() > 0) {
        StepState vLastState = fStackStates.get(fStackStates.size() - 1);
        while (vLastState.fIt.hasNext()) {
          WspSrcNodeItem vNext = vLastState.fIt.next();
          // Each output is probed by navigating once more; the probe iterator becomes the new
          // stack entry, so no output is navigated twice. With children links A→B→C where C has no
          // children, B is pushed and C is returned.
          Iterator<WspSrcNodeItem> vNextIt = fStep.fBranch.navigate(vNext, fIsFromWspImpl, fContext);
          if (!vNextIt.hasNext()) {
            fNext = vNext;
            return true;
          } else {
            // A node already on the current path is neither expanded nor output, so a cycle A→B→A
            // yields no leaf from the repeated A.
            if (fCycleGuardSrcUri.add(vNext.getSrcUri())) {
              vLastState = new StepState(vNextIt, vNext);
              fStackStates.add(vLastState);
            }
          }
        }
        // Releasing the URI on pop lets the same node be expanded again via another path, so a
        // leaf reachable by two paths is output twice.
        fCycleGuardSrcUri.remove(vLastState.fFrom.getSrcUri());
        fStackStates.remove(fStackStates.size() - 1);
      }
      return false;
    }
 }

  /**
   * Outputs every node reached at any depth in pre-order, not only the leaves: A→B→C yields B,
   * then C.
   */
  public static class NavRepeatOutputEach extends NavRepeatOutputLast implements INavExecStep {
    @Override
    public Iterator<WspSrcNodeItem> navigate(WspSrcNodeItem pFrom, boolean pIsFromWspImpl, ISearchContextInternal pContext) {
      return new NavRepeatOutputEachIt(this, pFrom, pIsFromWspImpl, pContext);
    }
  }

  public static class NavRepeatOutputEachIt extends IteratorBufferedNextBase<WspSrcNodeItem> {
    protected NavRepeatOutputEach fStep;
    protected ISearchContextInternal fContext;
    protected List<StepState> fStackStates;
    protected HashSet<String> fCycleGuardSrcUri;
    protected boolean fIsFromWspImpl;

    public NavRepeatOutputEachIt(NavRepeatOutputEach pStep, WspSrcNodeItem pFrom, boolean pIsFromWspImpl, ISearchContextInternal pContext) {
      fStep = pStep;
      fContext = pContext;
      fIsFromWspImpl = pIsFromWspImpl;
      fStackStates = new ArrayList<>();
      fStackStates.add(new StepState(pStep.fBranch.navigate(pFrom, pIsFromWspImpl, pContext), pFrom));
      fCycleGuardSrcUri = new HashSet<>();
   }

    @Override
    public boolean hasNext() {
      if (fNext != null)  return true;
      while(fStackStates.size() > 0) {
        StepState vLastState = fStackStates.get(fStackStates.size() - 1);
        while (vLastState.fIt.hasNext()) {
          WspSrcNodeItem vNext = vLastState.fIt.next();
          // A newly reached node is output immediately and its expansion is pushed, so the next
          // hasNext descends into it before its siblings.
          if (fCycleGuardSrcUri.add(vNext.getSrcUri())) {
            fStackStates.add(new StepState(fStep.fBranch.navigate(vNext, fIsFromWspImpl, fContext), vNext));
            fNext = vNext;
            return true;
          }
        }
        // Popping and then releasing the URI allows the node to be revisited on other paths.
        fStackStates.remove(fStackStates.size() - 1);
        fCycleGuardSrcUri.remove(vLastState.fFrom.getSrcUri());
      }
      return false;
    }
 }

  /**
   * One stack frame: the iterator of branch outputs and the node it was started from.
   */
  public static class StepState {
    protected Iterator<WspSrcNodeItem> fIt;
    protected WspSrcNodeItem fFrom;

    public StepState(Iterator<WspSrcNodeItem> pIt, WspSrcNodeItem pFrom) {
      fIt = pIt;
      fFrom = pFrom;
    }
  }

  /**
   * A workspace-implementation source gets a row backed by the node itself; any other source gets
   * a row keyed only by the node's source URI.
   */
  public static ISearchResultRowInternal getRowFromNode(WspSrcNodeItem pNode, boolean pIsFromWspImpl, ISearchContextInternal pContext) {
    return pIsFromWspImpl ? new ResultRowSrcNode(pNode,pContext) : new ResultRow(pNode.getSrcUri(), pContext);
  }

  public NavigateGraphExecExp(ISearchExecutor pExecutor) {
    super(pExecutor);
  }


  /**
   * Reads the start path and compiles the step tree once; the resulting objects are reused by
   * every search.
   */
  public NavigateGraphExecExp init(NavigateGraph pExp, ISearchExecutor.IMakeExecutableExpContext pMakeContext) {
    fStartPath = pExp.getPath();
    fMainBranch = newExecStep(pExp.getMainBranch(), pMakeContext);
    return this;
  }

  /**
   * Dispatches on exact classes, so a subclass of a known step type ends in the exception.
   * Single-child branches and forks are unwrapped to their child, and a repeat with several
   * children wraps them in a NavBranch.
   */
  protected INavExecStep newExecStep(INavStep pStep, ISearchExecutor.IMakeExecutableExpContext pMakeContext) {
    if (pStep.getClass() == NavigateGraph.Parents.class || pStep.getClass() == NavigateGraph.Children.class) {
      StepLinkBase vLink = (StepLinkBase)pStep;
      NavLinkBase vResult = pStep.getClass() == NavigateGraph.Parents.class ? new NavParents() : new NavChildren();
      vResult.fOrSelf = vLink.isOrSelf();
      initNodeFilter(vLink, vResult, pMakeContext);
      vResult.fLinkNamePattern = vLink.getLinkNamePattern();
      vResult.fLinkTraitFilter = vLink.getLinkTraitFilter();
      return vResult;

    } else if (pStep.getClass() == NavigateGraph.Self.class) {
      Self vSelf = (Self)pStep;
      NavSelf vResult = new NavSelf();
      initNodeFilter(vSelf, vResult, pMakeContext);
      return vResult;

    } else if (pStep.getClass() == NavigateGraph.Branch.class) {
      Branch vBranch = (Branch)pStep;
      if (vBranch.size() == 1) {
        return newExecStep(vBranch.get(0), pMakeContext);
      } else {
        NavBranch vResult = new NavBranch();
        for(INavStep vChild : vBranch) {
          vResult.add(newExecStep(vChild, pMakeContext));
        }
        return vResult;
      }
    } else if (pStep.getClass() == NavigateGraph.Fork.class) {
      Fork vFork = (Fork)pStep;
      if (vFork.size() == 1) {
        return newExecStep(vFork.get(0), pMakeContext);
      } else {
        NavFork vResult = new NavFork();
        for(INavStep vChild : vFork) {
          vResult.add(newExecStep(vChild, pMakeContext));
        }
        return vResult;
      }
    } else if (pStep.getClass() == NavigateGraph.Repeat.class) {
      Repeat vRepeat = (Repeat)pStep;
      // Output mode "each" selects NavRepeatOutputEach; every other mode gets the leaf-only
      // behaviour.
      NavRepeatOutputLast vResult = vRepeat.getOutput() == ERepeatOutput.each ? new NavRepeatOutputEach() :new NavRepeatOutputLast();
      if (vRepeat.size() == 1) {
        vResult.fBranch = newExecStep(vRepeat.get(0), pMakeContext);
      } else {
        NavBranch vBranch = new NavBranch();
        for(INavStep vChild : vRepeat) {
          vBranch.add(newExecStep(vChild, pMakeContext));
        }
        vResult.fBranch = vBranch;
      }
      return vResult;
    } else {
      throw new ScException("Step unknown: " + pStep);
    }
  }

  /**
   * The filter is compiled once in match mode when the tree is built, then reused for every node
   * tested.
   */
  protected void initNodeFilter(NavigateGraph.Self pStep, NavSelf pResult, ISearchExecutor.IMakeExecutableExpContext pMakeContext) {
    if (pStep.getNodeFilter() != null) {
      try {
        pResult.fNodeFilter = RequestCompiled.makeExecExp(pStep.getNodeFilter(), pMakeContext.getExecutors());
        pResult.fNodeFilter.compile(ExecMode.match);
      } catch (Exception e) {
        throw TunneledException.wrap(e);
      }
    }
  }


  /**
   * Exposes the search as a predicate; in matchFalse mode the result is inverted through
   * PredicateNot.
   */
  @Override
  public ISearchPredicate match(ISearchContextInternal pContext) {
    ISearchPredicate vPredicate = new PredicateFromSearch(this, pContext);
    if (fMode == ExecMode.matchFalse) {
      vPredicate = new PredicateNot(vPredicate);
    }
    return vPredicate;
  }

  public boolean isSearchable() {
    return true;
  }


  public Iterator<ISearchResultRowInternal> search(ISearchContextInternal pContext) throws Exception {
    // Rows are ordered by the context's natural-order comparator, and rows that compare equal are
    // kept only once.
    SortedSet<ISearchResultRowInternal> vListResult = new TreeSet<>(getNaturalOrder(pContext));
    String vUri = fStartPath.evaluate(pContext).toString();
    ISrcServer vSrcFrom = pContext.getSrcFrom();
    boolean vIsFromWspImpl = vSrcFrom instanceof IWspSrc;
    IHWorkspace vWsp = (IHWorkspace) vSrcFrom.getAspect(IWspSrc.WORKSPACE_ASPECT_TYPE);
    ((HWorkspaceFs)vWsp).enableModeAllItemsLoaded();
    ISrcNode vStartNode = vWsp.findNodeByUri(vUri);
    // Only item nodes that are not resources are navigated; any other start node, including one
    // that is not found, gives an empty result.
    if (vStartNode instanceof WspSrcNodeItem && !(vStartNode instanceof WspSrcNodeRes)) {
      Iterator<WspSrcNodeItem> vIt = fMainBranch.navigate((WspSrcNodeItem)vStartNode, vIsFromWspImpl, pContext);
      while(vIt.hasNext()) {
        vListResult.add(vIsFromWspImpl ? new ResultRowSrcNode(vIt.next(),pContext) : new ResultRow(vIt.next().getSrcUri(), pContext));
      }
    }
    return vListResult.iterator();
  }

}
