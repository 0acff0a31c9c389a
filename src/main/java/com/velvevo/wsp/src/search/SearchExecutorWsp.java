/*
 * Maps search expressions from the shared search layer and from this workspace package to
 * executable expression objects, each built with this executor as its owner. A caller constructs
 * the executor with a workspace, then passes each expression to makeExecutableExp. That method
 * compares the expression's runtime class against thirteen known classes and hands setup to the
 * matching executable's init. The executor declines coalescing and reports no boolean-expression
 * optimization, both as constant false.
 */
package com.velvevo.wsp.src.search;

import com.velvevo.m.bdp.item.fs.HWorkspaceFs;
import com.velvevo.src.search.ISearchExecutableExp;
import com.velvevo.src.search.ISearchExecutor;
import com.velvevo.src.search.ISearchExp;
import com.velvevo.src.search.exp.FullText;
import com.velvevo.src.search.exp.LinkAsc;
import com.velvevo.src.search.exp.LinkChildren;
import com.velvevo.src.search.exp.LinkDesc;
import com.velvevo.src.search.exp.LinkParents;
import com.velvevo.src.search.exp.LinkParentsOutOfFolder;
import com.velvevo.src.search.exp.NavigateGraph;
import com.velvevo.wsp.src.search.exp.ItemExternals;
import com.velvevo.wsp.src.search.exp.ItemOrphan;
import com.velvevo.wsp.src.search.exp.ItemSgnRegexp;
import com.velvevo.wsp.src.search.exp.ItemSrcType;
import com.velvevo.wsp.src.search.exp.ItemStatus;
import com.velvevo.wsp.src.search.exp.NodesInTrash;

public class SearchExecutorWsp implements ISearchExecutor{
  
  /**
   * Set only by the constructor; being protected, subclasses can read the workspace given at
   * construction.
   */
  protected HWorkspaceFs fWsp = null;
  
  public SearchExecutorWsp(HWorkspaceFs pWsp) {
    // The argument is stored without a null check, so a null workspace is kept as is.
    this.fWsp = pWsp;
  }

  /**
   * Expressions from this executor are never merged with those of another executor.
   */
  @Override
  public boolean isCoalescable(ISearchExecutor pCoalescedExecutor, ISearchExp pExp, IMakeExecutableExpContext pMakeContext) throws Exception {
    return false;
  }

  @Override
  public boolean isOptimizedForBooleanExp() {
    // Constant false; no part of this class handles boolean combinations specially.
    return false;
  }

  /**
   * Dispatch uses exact class equality, so subclasses of these expressions are not recognised.
   */
  @SuppressWarnings("unchecked")
  @Override
  public ISearchExecutableExp makeExecutableExp(ISearchExp pExp, IMakeExecutableExpContext pMakeContext) throws Exception {
    Class zClass = pExp.getClass();
    if(zClass == ItemSrcType.class) {
      // Each branch creates a fresh executable holding this executor, then returns whatever init
      // yields for the cast expression and context. For example, a FullText expression fails six
      // checks and returns from the seventh branch.
      return new ItemSrcTypeExecExp(this).init((ItemSrcType)pExp, pMakeContext);
    }
    else if(zClass == ItemSgnRegexp.class) {
      return new ItemSgnRegexpExecExp(this).init((ItemSgnRegexp)pExp, pMakeContext);
    }
    else if(zClass == ItemStatus.class) {
      return new ItemStatusExecExp(this).init((ItemStatus)pExp, pMakeContext);
    }
    else if(zClass == ItemOrphan.class) {
      return new ItemOrphanExecExp(this).init((ItemOrphan)pExp, pMakeContext);
    }
    else if(zClass == ItemExternals.class) {
      return new ItemExternalsExecExp(this).init((ItemExternals)pExp, pMakeContext);
    }
    else if(zClass == NodesInTrash.class) {
      return new NodesInTrashExecExp(this).init((NodesInTrash)pExp, pMakeContext);
    }
    else if(zClass == FullText.class) {
      return new FullTextExecExp(this).init((FullText)pExp, pMakeContext);
    }
    else if(zClass == LinkDesc.class) {
      return new LinkDescExecExp(this).init((LinkDesc)pExp, pMakeContext);
    }
    else if(zClass == LinkChildren.class) {
      return new LinkChildrenExecExp(this).init((LinkChildren)pExp, pMakeContext);
    }
    else if(zClass == LinkAsc.class) {
      return new LinkAscExecExp(this).init((LinkAsc)pExp, pMakeContext);
    }
    else if(zClass == LinkParents.class) {
      return new LinkParentsExecExp(this).init((LinkParents)pExp, pMakeContext);
    }
    else if(zClass == LinkParentsOutOfFolder.class) {
      return new LinkParentsOutOfFolderExecExp(this).init((LinkParentsOutOfFolder)pExp, pMakeContext);
    }
    else if(zClass == NavigateGraph.class) {
      // The thirteen classes are distinct and matching is on exact class, so at most one branch
      // can match and the order of checks does not change the result.
      return new NavigateGraphExecExp(this).init((NavigateGraph)pExp, pMakeContext);
    }
    // Unsupported expression types give null; callers must handle that.
    return null;
  }

}
