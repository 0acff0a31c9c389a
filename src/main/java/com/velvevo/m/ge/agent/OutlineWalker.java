/*
 * Walks a tree of agents as a cursor, built around a main axis taken from the current dialog's
 * hierarchy: its hGetHier list followed by hGetAgent. Setters fill a configuration. On the first
 * navigation call, xInitIfNeeded turns it into a starting point, the agents from it down to the
 * current one, and a URL prefix; a setter called after that discards this derived state so the
 * next call recomputes it. The cursor is a stack of agents with a position string per level and a
 * URL made of "/" plus each agent path. The goto methods push and pop that stack, pass through
 * skipped agents, drop rejected ones, and keep only candidates that xIsInScope accepts for their
 * position and depth.
 */
package com.velvevo.m.ge.agent;

import com.velvevo.m.co.agent.IWADialog;
import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.agent.IWAgentLinker;

import java.util.ArrayList;
import java.util.List;

public class OutlineWalker {

  /**
   * Default ending depth, used as the "no depth limit" value for the ancestor, parent and current
   * positions.
   */
  public static final int NO_LIMIT = 0x3FFFFFFF;

  /**
   * DIR_UP_DOWN counts from the top of the hierarchy as an absolute depth, DIR_DOWN_UP counts back
   * from the current agent, and DIR_NONE disables the uncle range. FROM_STARTINGPOINT makes a
   * depth absolute; any other value makes it relative to the current agent's depth.
   */
  public static final short DIR_NONE = 0, DIR_UP_DOWN = 1, DIR_DOWN_UP = 2, FROM_CURRENT = 4, FROM_STARTINGPOINT = 8;

  /**
   * Positions are compared with == throughout, so any position stored on the stack must be one of
   * these constant instances, never an equal string built elsewhere.
   */
  public static final String POS_ROOT = "root", POS_ANC = "ancestor", POS_PARENT = "parent", POS_UNCLE = "uncle", POS_COUSIN = "cousin", POS_CURRENT = "current", POS_SIBLING = "sibling", POS_CHILD = "child", POS_DESC = "descendant";

  /**
   * Marks a transparent stack level: the agent is on the URL and the stack, but it is not counted
   * in offsets and does not change the position of its children.
   */
  protected static final String POS_SKIPPED = "skipped";
  /**
   * Shared empty children array for agents that are not IWAgentLinker instances.
   */
  protected static final IWAgent[] NO_CHILD = new IWAgent[0];

  // Configuration
  protected boolean fRestrictToMaterializedNode = false;
  /**
   * Starting point: the direction and the number of visible agents that xInitIfNeeded counts, and
   * whether the starting agent itself is a visible level. When it is not, the agent is walked
   * through with position root.
   */
  protected short fStartingPointDir = DIR_UP_DOWN;
  protected int fStartingPointOffset = 0;
  protected boolean fStartingPointInclude = true;
  /**
   * Each stops list holds StopOnCompType entries matched against a component type code; null means
   * no stops.
   */
  protected List fStartingPointStops = null; // List de StopOnCompType

  /**
   * Depth limit for the ancestor, parent and current positions, either absolute or subtracted from
   * the current agent's depth.
   */
  protected int fEndingPointDepth = NO_LIMIT;
  protected short fEndingPointDepthFrom = FROM_STARTINGPOINT;
  protected List fEndingPointStops = null; // List de StopOnCompType

  /**
   * Lower and upper depth bounds for uncles and siblings. Both directions must differ from
   * DIR_NONE, or no uncle or sibling is ever accepted.
   */
  protected short fUncleFromDir = DIR_NONE;
  protected int fUncleFromOffset = 0;
  protected List fUncleFromStops = null; // List de StopOnCompType
  protected short fUncleToDir = DIR_NONE;
  protected int fUncleToOffset = 0;
  protected List fUncleToStops = null; // List de StopOnCompType

  /**
   * Depth limit for cousins. With the default of 0 from the starting point, every cousin is out of
   * scope, since cousins sit at depth 1 or more.
   */
  protected int fUncleDescDepth = 0;
  protected short fUncleDescDepthFrom = FROM_STARTINGPOINT;
  protected List fUncleDescStops = null; // List de StopOnCompType

  /**
   * Depth limit for children and descendants of the current agent. The default of 0 from current
   * puts the limit at the current depth, so no child is in scope until it is raised.
   */
  protected int fCurrDescDepth = 0;
  protected short fCurrDescDepthFrom = FROM_CURRENT;
  protected List fCurrDescStops = null; // List de StopOnCompType

  // Runtime (dialog et context)
  protected IWADialog fCurrentDialog = null;
  protected String fCurrentUrl = null;

  // Runtime (infos issues de la lecture du context)
  protected StringBuilder fXCursorUrl = new StringBuilder(128);
  /**
   * Cursor stack, indexed 0..fXCursorIdx, where -1 means the cursor is on root. The three arrays
   * are parallel and are grown together; fXCursorStackChildren caches each level's children once
   * they are read.
   */
  protected int fXCursorIdx = -1;
  protected IWAgent[] fXCursorStackAgent = new IWAgent[12];
  protected IWAgent[][] fXCursorStackChildren = new IWAgent[12][];
  protected String[] fXCursorStackPos = new String[12];
  /**
   * URL of the agents above the starting point, which gotoRoot restores.
   */
  protected String fXPrefixStartPUrl = null;
  protected boolean fXStartingPointIncluded = true;
  /**
   * Main axis: the hierarchy agents from the starting point (index 0) to the current agent (last
   * index). Stack depth i on the main axis holds fXAgentsStartP2Curr[i].
   */
  protected IWAgent[] fXAgentsStartP2Curr = null;
  /**
   * Number of visible main-axis agents, leaving out index 0 when the starting point is excluded.
   * It equals the current agent's depth when that agent is visible, and it is the reference for
   * every relative depth.
   */
  protected int fXOffsetCurrentFromStartP = 0;

  /**
   * Main-axis index of the nearest visible ancestor of the current agent, or -1 when there is
   * none; lower indexes are ancestors.
   */
  protected int fXIdxAgentParent = -1;

  /**
   * Set by xInitIfNeeded and cleared by xResetIfNeeded; the derived fX state is only valid while
   * this is true.
   */
  protected boolean fXIsInitialized = false;

  public OutlineWalker() {
  }

  /**
   * Changing the dialog discards the derived state, so the next navigation call reads the new
   * dialog's hierarchy. A dialog must be set before any goto or getter, because xInitIfNeeded
   * dereferences it.
   */
  public void setCurrentDialog(IWADialog pDialog) throws Exception {
    xResetIfNeeded();
    fCurrentDialog = pDialog;
  }

  public IWADialog getCurrentDialog() {
    return fCurrentDialog;
  }

  /**
   * pOffset counts visible agents in the direction pDir, and pIncludStart chooses whether the
   * starting agent counts as a visible level.
   */
  public void setStartingPoint(short pDir, int pOffset, boolean pIncludStart) throws Exception {
    xResetIfNeeded();
    fStartingPointDir = pDir;
    fStartingPointOffset = pOffset;
    fStartingPointInclude = pIncludStart;
  }

  /**
   * Adds a component type that ends the starting-point search at the first hierarchy agent having
   * it; pIncludeInScope then decides whether that agent is included. Stops are tried in insertion
   * order and the first matching code wins.
   */
  public void addStartingPointStopOnCompType(final String pCodeCompType, final boolean pIncludeInScope) throws Exception {
    xResetIfNeeded();
    if (fStartingPointStops == null) {
      fStartingPointStops = new ArrayList(3);
    }
    fStartingPointStops.add(new StopOnCompType(pCodeCompType, pIncludeInScope));
  }

  public void setEndingPoint(int pEndingPointDepth, short pEndingPointDepthFrom) {
    xResetIfNeeded();
    fEndingPointDepthFrom = pEndingPointDepthFrom;
    fEndingPointDepth = pEndingPointDepth;
  }

  /**
   * Stops for ancestor, parent and current candidates. An included stop type is accepted itself
   * but ends the scope below it; an excluded stop type rejects the agent itself.
   */
  public void addEndingPointStopOnCompType(final String pCodeCompType, final boolean pIncludeInScope) throws Exception {
    xResetIfNeeded();
    if (fEndingPointStops == null) {
      fEndingPointStops = new ArrayList(3);
    }
    fEndingPointStops.add(new StopOnCompType(pCodeCompType, pIncludeInScope));
  }

  /**
   * pUncleFromOffset is an absolute depth when pUncleFromDir is DIR_UP_DOWN, and is otherwise
   * subtracted from the current agent's depth. The result is the shallowest depth at which an
   * uncle or sibling is accepted.
   */
  public void setUncleFrom(short pUncleFromDir, int pUncleFromOffset) {
    xResetIfNeeded();
    fUncleFromDir = pUncleFromDir;
    fUncleFromOffset = pUncleFromOffset;
  }

  public void addUncleFromStopOnCompType(final String pCodeCompType, final boolean pIncludeInScope) throws Exception {
    xResetIfNeeded();
    if (fUncleFromStops == null) {
      fUncleFromStops = new ArrayList(3);
    }
    fUncleFromStops.add(new StopOnCompType(pCodeCompType, pIncludeInScope));
  }

  /**
   * Deepest depth for uncles and siblings, computed the same way as in setUncleFrom.
   */
  public void setUncleTo(short pUncleToDir, int pUncleToOffset) {
    xResetIfNeeded();
    fUncleToDir = pUncleToDir;
    fUncleToOffset = pUncleToOffset;
  }

  public void addUncleToStopOnCompType(final String pCodeCompType, final boolean pIncludeInScope) throws Exception {
    xResetIfNeeded();
    if (fUncleToStops == null) {
      fUncleToStops = new ArrayList(3);
    }
    fUncleToStops.add(new StopOnCompType(pCodeCompType, pIncludeInScope));
  }

  public void setUncleDesc(int pUncleDescDepth, short pUncleDescDepthFrom) {
    xResetIfNeeded();
    fUncleDescDepthFrom = pUncleDescDepthFrom;
    fUncleDescDepth = pUncleDescDepth;
  }

  /**
   * Stops applied to cousins, with the same include and exclude meaning as the other stops lists.
   */
  public void addUncleDescStopOnCompType(final String pCodeCompType, final boolean pIncludeInScope) throws Exception {
    xResetIfNeeded();
    if (fUncleDescStops == null) {
      fUncleDescStops = new ArrayList(3);
    }
    fUncleDescStops.add(new StopOnCompType(pCodeCompType, pIncludeInScope));
  }

  public void setCurrDesc(int pCurrDescDepth, short pCurrDescDepthFrom) {
    xResetIfNeeded();
    fCurrDescDepthFrom = pCurrDescDepthFrom;
    fCurrDescDepth = pCurrDescDepth;
  }

  public void addCurrDescStopOnCompType(final String pCodeCompType, final boolean pIncludeInScope) throws Exception {
    xResetIfNeeded();
    if (fCurrDescStops == null) {
      fCurrDescStops = new ArrayList(3);
    }
    fCurrDescStops.add(new StopOnCompType(pCodeCompType, pIncludeInScope));
  }

  /**
   * Puts the cursor on root by emptying the stack and setting the URL back to the starting-point
   * prefix.
   */
  public void gotoRoot() throws Exception {
    xInitIfNeeded();
    xResetCursorStack();
    fXCursorUrl.append(fXPrefixStartPUrl);
  }

  /**
   * Puts the cursor on the current agent by pushing the whole main axis, with skipped agents
   * stored as POS_SKIPPED, so each stack depth matches its main-axis index. The URL becomes the
   * full current URL, which equals the prefix followed by the main-axis segments.
   */
  public void gotoCurrent() throws Exception {
    xInitIfNeeded();
    xResetCursorStack();
    // Guarantees that indexes 0..length-1 exist, because the loop writes the slots directly
    // without xPush.
    xEnsureStackSize(fXAgentsStartP2Curr.length);
    fXCursorUrl.append(fCurrentUrl);
    // Push all
    for (int i = fXAgentsStartP2Curr.length - 1; i >= 0; i--) {
      fXCursorStackAgent[i] = fXAgentsStartP2Curr[i];
      fXCursorStackPos[i] = xGetPosMainAxis(i);
    }
    fXCursorIdx = fXAgentsStartP2Curr.length - 1;
  }

  /**
   * Moves to the first in-scope child of the cursor and returns false when there is none. From
   * root, the only candidate is the starting agent itself. If the starting agent is excluded, it
   * is pushed first as an invisible root level and its children become the candidates.
   */
  public boolean gotoFirstChild() throws Exception {
    xInitIfNeeded();
    IWAgent[] children;
    if (fXCursorIdx == -1) {
      // On est en root
      if (fXAgentsStartP2Curr.length > 0) {
        if (fXStartingPointIncluded) {
          children = new IWAgent[1];
          children[0] = fXAgentsStartP2Curr[0];
        } else {
          xPush(fXAgentsStartP2Curr[0], xGetPosMainAxis(0));
          children = xGetCursorChildren();
        }
      } else {
        return false;
      }
    } else {
      children = xGetCursorChildren();
    }
    return xSearchFirstChild(children);
  }

  /**
   * Scans children in order. A skipped child is pushed as POS_SKIPPED and its own children are
   * searched in its place; it is popped again if none qualifies, so a skipped agent never becomes
   * the cursor. Depth and position come from the nearest visible stack level, so children of a
   * skipped agent are judged at the same depth as that agent.
   */
  protected boolean xSearchFirstChild(final IWAgent[] children) throws Exception {
    // Recherche la première position descendante in scope parmi
    // les enfants
    IWAgent lAgentCurseurVisible = xGetCursorVisibleAgent();
    final int lOffset = getOffsetFromStartingPoint();
    final String lCurrentPos = xGetCursorVisiblePos();
    for (int i = 0; i < children.length; i++) {
      IWAgent child = children[i];
      if (child != null) {
        if (child instanceof IWAgentOutline) {
          IWAgentOutline _child = (IWAgentOutline) child;
          // A rejected child is dropped together with its whole subtree.
          if (_child.isRejected(fCurrentDialog)) {
            continue;
          } else if (_child.isSkipped(fCurrentDialog)) {
            // A skipped agent is only entered if the position it would have is itself in scope.
            if (xIsInScope(child, xGetNewPos(lCurrentPos, child, fXCursorIdx + 1), lOffset + 1, lAgentCurseurVisible)) {
              xPush(child, POS_SKIPPED);
              if (xSearchFirstChild(xGetCursorChildren())) {
                return true;
              } else
                xPop();
            }
            continue;
          }
        }
        // Teste si ok pour scope
        String lPos = xGetNewPos(lCurrentPos, child, fXCursorIdx + 1);
        if (xIsInScope(child, lPos, lOffset + 1, lAgentCurseurVisible)) {
          xPush(child, lPos);
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Mirror of gotoFirstChild that picks the last in-scope child; gotoPrevious calls it repeatedly
   * to reach the deepest last descendant.
   */
  public boolean gotoLastChild() throws Exception {
    xInitIfNeeded();
    IWAgent[] children;
    if (fXCursorIdx == -1) {
      // On est en root
      if (fXAgentsStartP2Curr.length > 0) {
        if (fXStartingPointIncluded) {
          children = new IWAgent[1];
          children[0] = fXAgentsStartP2Curr[0];
        } else {
          xPush(fXAgentsStartP2Curr[0], xGetPosMainAxis(0));
          children = xGetCursorChildren();
        }
      } else {
        return false;
      }
    } else {
      children = xGetCursorChildren();
    }
    return xSearchLastChild(children);
  }

  /**
   * Same rules as xSearchFirstChild, scanning from the last child to the first; inside a skipped
   * child the search also starts from its last child.
   */
  protected boolean xSearchLastChild(final IWAgent[] children) throws Exception {
    // Recherche la dernière position descendante in scope parmi
    // les enfants
    IWAgent lAgentCurseurVisible = xGetCursorVisibleAgent();
    final int lOffset = getOffsetFromStartingPoint();
    final String lCurrentPos = xGetCursorVisiblePos();
    for (int i = children.length - 1; i >= 0; i--) {
      IWAgent child = children[i];
      if (child != null) {
        if (child instanceof IWAgentOutline) {
          IWAgentOutline _child = (IWAgentOutline) child;
          if (_child.isRejected(fCurrentDialog)) {
            continue;
          } else if (_child.isSkipped(fCurrentDialog)) {
            if (xIsInScope(child, xGetNewPos(lCurrentPos, child, fXCursorIdx + 1), lOffset + 1, lAgentCurseurVisible)) {
              xPush(child, POS_SKIPPED);
              if (xSearchLastChild(xGetCursorChildren())) {
                return true;
              } else
                xPop();
            }
            continue;
          }
        }
        // Teste si ok pour scope
        String lPos = xGetNewPos(lCurrentPos, child, fXCursorIdx + 1);
        if (xIsInScope(child, lPos, lOffset + 1, lAgentCurseurVisible)) {
          xPush(child, lPos);
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Pops the cursor, then looks among the parent's children for the next in-scope agent after it.
   * On failure the cursor stays popped on the parent, which lets gotoNext climb one level per
   * call. When the parent is skipped, the search continues among the parent's own siblings. From a
   * depth-0 cursor, the pop leaves it on root and the call returns false.
   */
  public boolean gotoNextSibling() throws Exception {
    xInitIfNeeded();
    if (fXCursorIdx < 0) {
      return false;
    } else {
      // Cherche l'enfant du parent
      IWAgent lAgentCursor = fXCursorStackAgent[fXCursorIdx];
      xPop();

      if (fXCursorIdx < 0) {
        return false;
      } else {
        IWAgent[] children = xGetCursorChildren();
        // Integer.MAX_VALUE when the agent is not found by identity, so the search scans nothing;
        // otherwise the scan starts just after it. Because the loop scans from the end, the last
        // occurrence of a repeated instance is the one used.
        int idx = Integer.MAX_VALUE;
        for (int i = children.length - 1; i >= 0; i--) {
          if (lAgentCursor == children[i]) {
            idx = i + 1;
            break;
          }
        }
        // After the pop, getAgent() is the parent, so the skip test applies to the parent level.
        if (xSearchNextSibling(children, idx)) {
          return true;
        } else if (xIsSkipped(getAgent()))
          return gotoNextSibling();
        else
          return false;
      }
    }
  }

  /**
   * Scans from pIdxMin onward with the same skip and scope rules as xSearchFirstChild; inside a
   * skipped child the scan restarts at that child's first child.
   */
  protected boolean xSearchNextSibling(final IWAgent[] children, final int pIdxMin) throws Exception {
    // Recherche la position suivante in scope parmi
    // les enfants à partir de pIdxMin
    IWAgent lAgentCurseurVisible = xGetCursorVisibleAgent();
    final int lOffset = getOffsetFromStartingPoint();
    final String lCurrentPos = xGetCursorVisiblePos();
    for (int i = pIdxMin; i < children.length; i++) {
      IWAgent child = children[i];
      if (child != null) {
        if (child instanceof IWAgentOutline) {
          IWAgentOutline _child = (IWAgentOutline) child;
          if (_child.isRejected(fCurrentDialog)) {
            continue;
          } else if (_child.isSkipped(fCurrentDialog)) {
            if (xIsInScope(child, xGetNewPos(lCurrentPos, child, fXCursorIdx + 1), lOffset + 1, lAgentCurseurVisible)) {
              xPush(child, POS_SKIPPED);
              if (xSearchNextSibling(xGetCursorChildren(), 0)) {
                return true;
              } else
                xPop();
            }
            continue;
          }
        }
        // Teste si ok pour scope
        String lPos = xGetNewPos(lCurrentPos, child, fXCursorIdx + 1);
        if (xIsInScope(child, lPos, lOffset + 1, lAgentCurseurVisible)) {
          xPush(child, lPos);
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Mirror of gotoNextSibling searching backward. On failure the cursor likewise stays on the
   * parent, or higher through skipped parents, and gotoPrevious treats that as the previous
   * position.
   */
  public boolean gotoPreviousSibling() throws Exception {
    xInitIfNeeded();
    if (fXCursorIdx < 0) {
      return false;
    } else {
      // Cherche l'enfant du parent
      IWAgent lAgentCursor = fXCursorStackAgent[fXCursorIdx];
      xPop();

      if (fXCursorIdx < 0) {
        return false;
      } else {
        IWAgent[] children = xGetCursorChildren();
        // -2 when the agent is not found, and -1 when it was the first child; both make the
        // backward scan do nothing.
        int idx = -2;
        for (int i = 0; i < children.length; i++) {
          if (lAgentCursor == children[i]) {
            idx = i - 1;
            break;
          }
        }
        if (xSearchPreviousSibling(children, idx)) {
          return true;
        } else if (xIsSkipped(getAgent()))
          return gotoPreviousSibling();
        else
          return false;
      }
    }
  }

  /**
   * Scans from pIdxMax down to 0; inside a skipped child the scan starts from its last child.
   */
  protected boolean xSearchPreviousSibling(final IWAgent[] children, final int pIdxMax) throws Exception {
    // Recherche la position précédente in scope parmi
    // les enfants à partir de pIdxMax
    IWAgent lAgentCurseurVisible = xGetCursorVisibleAgent();
    final int lOffset = getOffsetFromStartingPoint();
    final String lCurrentPos = xGetCursorVisiblePos();
    for (int i = pIdxMax; i >= 0; i--) {
      IWAgent child = children[i];
      if (child != null) {
        if (child instanceof IWAgentOutline) {
          IWAgentOutline _child = (IWAgentOutline) child;
          if (_child.isRejected(fCurrentDialog)) {
            continue;
          } else if (_child.isSkipped(fCurrentDialog)) {
            if (xIsInScope(child, xGetNewPos(lCurrentPos, child, fXCursorIdx + 1), lOffset + 1, lAgentCurseurVisible)) {
              xPush(child, POS_SKIPPED);
              IWAgent[] childrenCh = xGetCursorChildren();
              if (xSearchPreviousSibling(childrenCh, childrenCh.length - 1)) {
                return true;
              } else
                xPop();
            }
            continue;
          }
        }
        // Teste si ok pour scope
        String lPos = xGetNewPos(lCurrentPos, child, fXCursorIdx + 1);
        if (xIsInScope(child, lPos, lOffset + 1, lAgentCurseurVisible)) {
          xPush(child, lPos);
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Pops exactly one stack level, so the new cursor may be a skipped agent.
   */
  public boolean gotoParent() throws Exception {
    xInitIfNeeded();
    if (fXCursorIdx < 0) { // on est en root
      return false;
    } else {
      xPop();
      return true;
    }
  }

  /**
   * Pre-order successor: the first in-scope child, otherwise the next sibling of the cursor or of
   * the nearest ancestor that has one. Each failed gotoNextSibling leaves the cursor one level
   * higher. Returns false, with the cursor on root, when the walk is exhausted.
   */
  public boolean gotoNext() throws Exception {
    if (gotoFirstChild()) {
      return true;
    } else {
      // == works because getPosition returns the POS_ROOT constant itself.
      while (getPosition() != POS_ROOT)
        if (gotoNextSibling())
          return true;
      return false;
    }
  }

  /**
   * Pre-order predecessor: the deepest last descendant of the previous sibling. Failing that, it
   * is the parent where the failed gotoPreviousSibling left the cursor, and the call returns false
   * once that parent is root.
   */
  public boolean gotoPrevious() throws Exception {
    if (gotoPreviousSibling()) {
      while (gotoLastChild()) {
      }
      return true;
    } else
      return getPosition() != POS_ROOT;
  }

  /**
   * Steps one level down the main axis toward the current agent, but never past the parent index,
   * so it moves from an ancestor to the next ancestor or to the parent. The cursor must be the
   * main-axis agent at its depth; skipped main-axis agents on the way are pushed as POS_SKIPPED.
   */
  public boolean gotoChildAncestor() throws Exception {
    xInitIfNeeded();
    if (fXCursorIdx < 0 || fXCursorIdx >= fXIdxAgentParent) {
      return false;
    }
    if (!xIsInMainAxis(fXCursorStackAgent[fXCursorIdx], fXCursorIdx)) {
      return false;
    }

    // Computed once, since pushing skipped agents does not change the nearest visible position.
    String lCurrentPos = xGetCursorVisiblePos();
    while (fXCursorIdx < fXIdxAgentParent) {
      IWAgent agent = fXAgentsStartP2Curr[fXCursorIdx + 1];
      if (agent instanceof IWAgentOutline && ((IWAgentOutline) agent).isSkipped(fCurrentDialog))
        xPush(agent, POS_SKIPPED);
      else {
        xPush(agent, xGetNewPos(lCurrentPos, agent, fXCursorIdx + 1));
        return true;
      }
    }
    return false;
  }

  public String getPosition() throws Exception {
    xInitIfNeeded();
    return fXCursorIdx >= 0 ? fXCursorStackPos[fXCursorIdx] : POS_ROOT;
  }

  public IWAgent getAgent() throws Exception {
    xInitIfNeeded();
    return fXCursorIdx >= 0 ? fXCursorStackAgent[fXCursorIdx] : null;
  }

  public String getDialogUrl() throws Exception {
    xInitIfNeeded();
    // Returns a snapshot of the URL.
    return fXCursorUrl.substring(0, fXCursorUrl.length());
  }

  public CharSequence getDialogUrlAsCharSeq() throws Exception {
    xInitIfNeeded();
    // Returns the live builder, whose content changes with every later move.
    return fXCursorUrl;
  }

  /**
   * Depth of the cursor in visible levels: every stack level except POS_SKIPPED ones, and except
   * level 0 when the starting point is excluded. Example: the stack [A, B(skipped), C] with the
   * starting point included gives 2.
   */
  public int getOffsetFromStartingPoint() throws Exception {
    xInitIfNeeded();
    if (fXCursorIdx < 0)
      return 0;
    else {
      int offset = 0;
      for (int i = fXStartingPointIncluded ? 0 : 1; i <= fXCursorIdx; i++) {
        if (fXCursorStackPos[i] != POS_SKIPPED)
          offset++;
      }
      return offset;
    }
  }

  /**
   * Depth relative to the current agent: negative on ancestors, 0 at the current depth, positive
   * below it. Example: with a visible main axis [A, B, C], fXOffsetCurrentFromStartP is 3, so A
   * gives 1 - 3 = -2 and a child of C gives 4 - 3 = 1.
   */
  public int getOffsetFromCurrent() throws Exception {
    xInitIfNeeded();
    return getOffsetFromStartingPoint() - fXOffsetCurrentFromStartP;
  }

  // **************************
  // Internals
  // **************************
  protected void xResetIfNeeded() {
    // Acts only once derived state exists. fXOffsetCurrentFromStartP must return to 0 because
    // xInitIfNeeded only ever increments it.
    if (fXIsInitialized) {
      xResetCursorStack();
      fXPrefixStartPUrl = null;
      fXStartingPointIncluded = true;
      fXAgentsStartP2Curr = null;
      fXIsInitialized = false;
      fXOffsetCurrentFromStartP = 0;
    }
  }

  /**
   * Empties the URL and every stack slot, cached children included, leaving the cursor on root.
   */
  protected void xResetCursorStack() {
    fXCursorUrl.setLength(0);
    fXCursorIdx = -1;
    for (int i = 0; i < fXCursorStackAgent.length; i++) {
      fXCursorStackAgent[i] = null;
      fXCursorStackChildren[i] = null;
      fXCursorStackPos[i] = null;
    }
  }

  /**
   * Reads the dialog hierarchy, fixes the starting point and the main axis, and leaves the cursor
   * on root with the URL set to the prefix. Trailing rejected agents are removed first, so the
   * current agent is the deepest agent that is not rejected.
   */
  protected void xInitIfNeeded() throws Exception {
    if (!fXIsInitialized) {
      fXPrefixStartPUrl = null;
      fXIdxAgentParent = -1;
      fXStartingPointIncluded = fStartingPointInclude;

      // Calcule hier d'agents
      List h = fCurrentDialog.hGetHier();
      List hierAgentNode = new ArrayList(h.size() + 1);
      for (int i = 0, size = h.size(); i < size; i++) {
        hierAgentNode.add(h.get(i));
      }
      hierAgentNode.add(fCurrentDialog.hGetAgent());
      while (hierAgentNode.size() > 0 && xIsRejected((IWAgent) hierAgentNode.get(hierAgentNode.size() - 1))) {
        hierAgentNode.remove(hierAgentNode.size() - 1);
      }
      // fXCursorUrl is used as a scratch buffer to build fCurrentUrl and is cleared right after.
      for (int i = 0; i < hierAgentNode.size(); i++) {
        fXCursorUrl.append('/');
        fXCursorUrl.append(((IWAgent) hierAgentNode.get(i)).hGetAgentPath());
      }
      fCurrentUrl = fXCursorUrl.substring(0);
      fXCursorUrl.setLength(0);

      // Analyse du fStartingPointDir
      if (fStartingPointDir == DIR_UP_DOWN) {
        int offsetNb = 0;
        int iPnext = 0;
        int ifrom = 0;
        int ito = hierAgentNode.size() - 1;
        StopOnCompType stop;
        // Example: with hierarchy [A, B(skipped), C, D] and offset 2, A counts 1, B is passed
        // without counting, and C counts 2 and ends the loop. That gives ifrom 2 and the main axis
        // [C, D].
        if (offsetNb < fStartingPointOffset) {
          for (; ifrom <= ito; ifrom++) {
            final IWAgent child = (IWAgent) hierAgentNode.get(ifrom);
            boolean pSkipped = xIsSkipped(child);
            if (!pSkipped) {
              offsetNb++;
              if (offsetNb >= fStartingPointOffset) {
                break;
              }
            }
            // teste si un aurait été stoppant
            stop = xSearchStop(child.hGetComposant().hGetComposantPrincipal().hGetComposantType().hGetCode(), fStartingPointStops);
            if (stop != null) {
              fXStartingPointIncluded = stop.fIncludeInScope;
              break;
            }
            iPnext = fCurrentUrl.indexOf("/@", iPnext + 2);
          }
        }
        // calcule des composantes de strat point
        if (ifrom < ito) {
          // iPnext 0 means the starting point is the first hierarchy agent, so there is no prefix.
          fXPrefixStartPUrl = iPnext == 0 ? "" : fCurrentUrl.substring(0, iPnext);
          fXAgentsStartP2Curr = new IWAgent[hierAgentNode.size() - ifrom];
          int idxParent = -1; // Index de l'ancêtre (le plus proche du current)
          for (int i = fXAgentsStartP2Curr.length - 1; i >= 0; i--) {
            fXAgentsStartP2Curr[i] = (IWAgent) hierAgentNode.get(i + ifrom);

            // Le parent est le premier élément visible en remontant
            if ((fXStartingPointIncluded || i > 0) && !xIsSkipped(fXAgentsStartP2Curr[i])) {
              if (idxParent < 0)
                if (i < fXAgentsStartP2Curr.length - 1)
                  idxParent = i;// Pas current, parent (mais attention un
              // skipped)
              fXOffsetCurrentFromStartP++;
            }
          }
          fXIdxAgentParent = idxParent;
        }
      } else if (fStartingPointDir == DIR_DOWN_UP && hierAgentNode.size() > 0) {
        int iPnext = fCurrentUrl.lastIndexOf("/@");
        int ifrom = hierAgentNode.size() - 1;
        int offsetNb = 0;
        StopOnCompType stop;
        if (offsetNb < fStartingPointOffset) {
          for (; ifrom > 0; ifrom--) {
            final IWAgent child = (IWAgent) hierAgentNode.get(ifrom);
            boolean pSkipped = xIsSkipped(child);
            if (!pSkipped) {
              offsetNb++;
              if (offsetNb >= fStartingPointOffset) {
                break;
              }
            }
            // teste si un aurait été stoppant
            stop = xSearchStop(child.hGetComposant().hGetComposantPrincipal().hGetComposantType().hGetCode(), fStartingPointStops);
            if (stop != null) {
              fXStartingPointIncluded = stop.fIncludeInScope;
              break;
            }
            iPnext = fCurrentUrl.lastIndexOf("/@", iPnext - 1);
          }
        }
        // calcule des composantes de strat point
        {
          fXPrefixStartPUrl = iPnext == 0 ? "" : fCurrentUrl.substring(0, iPnext);
          fXAgentsStartP2Curr = new IWAgent[hierAgentNode.size() - ifrom];
          int idxParent = -1; // Index de l'ancêtre (le plus proche du current)
          for (int i = fXAgentsStartP2Curr.length - 1; i >= 0; i--) {
            fXAgentsStartP2Curr[i] = (IWAgent) hierAgentNode.get(i + ifrom);
            // Le parent est le premier élément visible en remontant
            if ((fXStartingPointIncluded || i > 0) && !xIsSkipped(fXAgentsStartP2Curr[i])) {
              if (idxParent < 0)
                if (i < fXAgentsStartP2Curr.length - 1)
                  idxParent = i;// Pas current, parent
              fXOffsetCurrentFromStartP++;
            }
          }
          fXIdxAgentParent = idxParent;
        }
      }
      // Fallback, reached with DIR_NONE or with a top-down starting point that is not above the
      // current agent. The main axis is the current agent alone, and the prefix is the URL before
      // its segment.
      if (fXPrefixStartPUrl == null) {
        fXPrefixStartPUrl = fCurrentUrl.substring(0, fCurrentUrl.lastIndexOf("/@"));
        fXAgentsStartP2Curr = new IWAgent[1];
        fXAgentsStartP2Curr[0] = (IWAgent) hierAgentNode.get(hierAgentNode.size() - 1);
        if (fXStartingPointIncluded && !xIsSkipped(fXAgentsStartP2Curr[0])) {
          fXOffsetCurrentFromStartP++;
        }
      }
      fXCursorUrl.append(fXPrefixStartPUrl);

      fXIsInitialized = true;
    }
  }

  /**
   * Returns the first stop whose code equals pCodeCompType, or null when none matches or pStops is
   * null.
   */
  protected StopOnCompType xSearchStop(final String pCodeCompType, final List pStops) {
    if (pStops != null) {
      // recherche si un stoppe est dans cette direction.
      StopOnCompType stop;
      for (int j = 0; j < pStops.size(); j++) {
        stop = (StopOnCompType) pStops.get(j);
        if (pCodeCompType.equals(stop.fCodeCompType)) {
          return stop;
        }
      }
    }
    return null;
  }

  /**
   * A stop with fIncludeInScope true matches on the visible cursor's type, so an agent of that
   * type is still accepted but nothing below it is. A stop with false matches on the candidate's
   * own type and rejects it. With the cursor on root (null), included stops never match.
   */
  protected boolean xIsStopped(final IWAgent pAgent, final IWAgent pCursor, final List pStops) {
    if (pStops != null) {
      String lCodecompType = pAgent.hGetComposant().hGetComposantPrincipal().hGetComposantType().hGetCode();
      String lCodeCompTypeCur = pCursor != null ? pCursor.hGetComposant().hGetComposantPrincipal().hGetComposantType().hGetCode() : null;
      // recherche si un stoppe
      for (int j = 0; j < pStops.size(); j++) {
        StopOnCompType stop = (StopOnCompType) pStops.get(j);
        if (stop.fIncludeInScope) {
          if (lCodeCompTypeCur != null && lCodeCompTypeCur.equals(stop.fCodeCompType)) {
            return true;
          }
        } else if (lCodecompType.equals(stop.fCodeCompType)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Grows all three parallel arrays together to pSize + 12 when index pSize would be out of range,
   * keeping the existing entries.
   */
  protected void xEnsureStackSize(int pSize) {
    if (pSize >= fXCursorStackAgent.length) {
      int lNewSize = pSize + 12;
      IWAgent[] newAgent = new IWAgent[lNewSize];
      System.arraycopy(fXCursorStackAgent, 0, newAgent, 0, fXCursorStackAgent.length);
      fXCursorStackAgent = newAgent;
      String[] newPosition = new String[lNewSize];
      System.arraycopy(fXCursorStackPos, 0, newPosition, 0, fXCursorStackPos.length);
      fXCursorStackPos = newPosition;
      IWAgent[][] newChildren = new IWAgent[lNewSize][];
      System.arraycopy(fXCursorStackChildren, 0, newChildren, 0, fXCursorStackChildren.length);
      fXCursorStackChildren = newChildren;
    }
  }

  /**
   * Stack depth and URL move together: each push appends one segment and each xPop removes one.
   * The children slot is left as xPop or xResetCursorStack nulled it, so children are read fresh.
   */
  protected void xPush(IWAgent pAgent, String pPos) {
    fXCursorIdx++;
    xEnsureStackSize(fXCursorIdx);
    fXCursorStackAgent[fXCursorIdx] = pAgent;
    fXCursorStackPos[fXCursorIdx] = pPos;
    fXCursorUrl.append('/');
    fXCursorUrl.append(pAgent.hGetAgentPath());
  }

  /**
   * Truncating at the last "/@" removes exactly the popped segment only if agent paths begin with
   * '@' and contain no further "/@". Calling this on root would index -1.
   */
  protected void xPop() {
    fXCursorStackAgent[fXCursorIdx] = null;
    fXCursorStackPos[fXCursorIdx] = null;
    fXCursorStackChildren[fXCursorIdx] = null;
    fXCursorIdx--;
    fXCursorUrl.setLength(fXCursorUrl.lastIndexOf("/@"));
  }

  /**
   * Reads the cursor agent's children once per stack level and caches them; the cursor must not be
   * on root.
   */
  protected IWAgent[] xGetCursorChildren() throws Exception {
    IWAgent[] children = fXCursorStackChildren[fXCursorIdx];
    if (children == null) {
      IWAgent agent = fXCursorStackAgent[fXCursorIdx];
      if (agent instanceof IWAgentOutline) {
        IWAgentOutline aOutline = (IWAgentOutline) agent;
        if (!aOutline.isRejected(fCurrentDialog) && !aOutline.isSkipped(fCurrentDialog)) {
          // Agent déjà présent plus haut dans la pile : boucle, pas d'enfants
          for (int i = 0; i < fXCursorIdx; i++) {
            if (fXCursorStackAgent[i] == agent) {
              children = IWAgentLinker.NOCHILDREN;
              fXCursorStackChildren[fXCursorIdx] = children;
              return children;
            }
          }
        }
      }
      // Only IWAgentLinker agents have children; they are fetched for the current dialog with a
      // null second argument.
      children = agent instanceof IWAgentLinker ? ((IWAgentLinker) agent).hGetAgentsLies(fCurrentDialog, null) : NO_CHILD;
      fXCursorStackChildren[fXCursorIdx] = children;
    }
    return children;
  }

  /**
   * An agent is skipped when it says so, or, with fRestrictToMaterializedNode set, when it is not
   * materialized for the dialog. Non-outline agents are never skipped.
   */
  protected boolean xIsSkipped(final IWAgent pAgent) throws Exception {
    if (pAgent instanceof IWAgentOutline) {
      return ((IWAgentOutline) pAgent).isSkipped(fCurrentDialog) || (fRestrictToMaterializedNode && !((IWAgentOutline) pAgent).isMaterialized(fCurrentDialog));
    }
    return false;
  }

  /**
   * Non-outline agents are never rejected.
   */
  protected boolean xIsRejected(final IWAgent pAgent) throws Exception {
    return pAgent instanceof IWAgentOutline ? ((IWAgentOutline) pAgent).isRejected(fCurrentDialog) : false;
  }

  /**
   * Accepts a candidate from its position and its visible depth pOffset, each position group
   * having its own bound and stops; any other position, such as root, is always in scope. Example
   * with fXOffsetCurrentFromStartP 4: setEndingPoint(1, FROM_CURRENT) limits ancestor, parent and
   * current to depth 3, which excludes the current agent at depth 4.
   */
  protected boolean xIsInScope(final IWAgent pAgent, final String pPos, final int pOffset, final IWAgent pCurseur) throws Exception {
    if (pPos == POS_ANC || pPos == POS_PARENT || pPos == POS_CURRENT) {
      if (pOffset > (fEndingPointDepthFrom == FROM_STARTINGPOINT ? fEndingPointDepth : fXOffsetCurrentFromStartP - fEndingPointDepth)) {
        return false;
      } else {
        return !xIsStopped(pAgent, pCurseur, fEndingPointStops);
      }
    } else if (pPos == POS_UNCLE || pPos == POS_SIBLING) {
      if (fUncleFromDir == DIR_NONE || fUncleToDir == DIR_NONE) {
        return false;
      } else if (pOffset < (fUncleFromDir == DIR_UP_DOWN ? fUncleFromOffset : fXOffsetCurrentFromStartP - fUncleFromOffset)) {
        return false;
      } else if (pOffset > (fUncleToDir == DIR_UP_DOWN ? fUncleToOffset : fXOffsetCurrentFromStartP - fUncleToOffset)) {
        return false;
      } else {
        return !xIsStopped(pAgent, pCurseur, fUncleFromStops) && !xIsStopped(pAgent, pCurseur, fUncleToStops);
      }
    } else if (pPos == POS_CHILD || pPos == POS_DESC) {
      // Relative descendant limits are added to the current depth: setCurrDesc(2, FROM_CURRENT)
      // with current at 4 accepts children at 5 and grandchildren at 6.
      if (pOffset > (fCurrDescDepthFrom == FROM_STARTINGPOINT ? fCurrDescDepth : fXOffsetCurrentFromStartP + fCurrDescDepth)) {
        return false;
      } else {
        return !xIsStopped(pAgent, pCurseur, fCurrDescStops);
      }
    } else if (pPos == POS_COUSIN) {
      if (pOffset > (fUncleDescDepthFrom == FROM_STARTINGPOINT ? fUncleDescDepth : fXOffsetCurrentFromStartP + fUncleDescDepth)) {
        return false;
      } else {
        return !xIsStopped(pAgent, pCurseur, fUncleDescStops);
      }
    }
    return true;
  }

  /**
   * Skipped agents get POS_SKIPPED and an excluded starting point gets POS_ROOT. Otherwise indexes
   * below fXIdxAgentParent are ancestors, that index is the parent, and higher indexes are
   * current. Example: the axis [A, B, C] with parent index 1 gives ancestor, parent, current; with
   * no parent (-1), every visible index is current.
   */
  protected String xGetPosMainAxis(final int pIdx) throws Exception {
    if (xIsSkipped(fXAgentsStartP2Curr[pIdx]))
      return POS_SKIPPED;
    else if (!fXStartingPointIncluded && pIdx == 0) {
      return POS_ROOT;
    } else {
      return fXIdxAgentParent > pIdx ? POS_ANC : fXIdxAgentParent == pIdx ? POS_PARENT : POS_CURRENT;
    }
  }

  /**
   * Position of the nearest stack level that is not POS_SKIPPED, or root when every level down to
   * the bottom is skipped.
   */
  protected String xGetCursorVisiblePos() {
    int idx = fXCursorIdx;
    String lPosition = idx >= 0 ? fXCursorStackPos[idx] : POS_ROOT;
    while (lPosition == POS_SKIPPED) {
      lPosition = idx > 0 ? fXCursorStackPos[--idx] : POS_ROOT;
    }
    return lPosition;
  }

  /**
   * Agent at the level xGetCursorVisiblePos finds, or null when that position is root, including a
   * level-0 starting point stored as root.
   */
  protected IWAgent xGetCursorVisibleAgent() {
    int idx = fXCursorIdx;
    String lPosition = idx >= 0 ? fXCursorStackPos[idx] : POS_ROOT;
    while (lPosition == POS_SKIPPED) {
      lPosition = idx > 0 ? fXCursorStackPos[--idx] : POS_ROOT;
    }
    return lPosition == POS_ROOT ? null : fXCursorStackAgent[idx];
  }

  /**
   * Identity test against the main-axis agent at the same depth; returns false below the current
   * agent's depth.
   */
  protected boolean xIsInMainAxis(final IWAgent pAgent, final int pIdx) {
    if (pIdx >= fXAgentsStartP2Curr.length) return false;
    return pAgent == fXAgentsStartP2Curr[pIdx];
  }
  
  /**
   * Position a child takes from its parent's visible position. Main-axis agents keep the ancestor,
   * parent and current positions; an off-axis child of an ancestor is an uncle, of the parent a
   * sibling, and of the current agent a child. Anything below a child is a descendant, and
   * anything below an uncle, sibling or cousin is a cousin. Under root, an off-axis agent is an
   * uncle when a parent exists, a sibling when not, and a child when the main axis has no visible
   * agent.
   */
  protected String xGetNewPos(final String pCurrentPos, final IWAgent pAgent, final int pIdx) throws Exception {
    String lNewPos;
    if (pCurrentPos == POS_ANC) {
      lNewPos = xIsInMainAxis(pAgent, pIdx) ? xGetPosMainAxis(pIdx) : POS_UNCLE;
    } else if (pCurrentPos == POS_CHILD) {
      lNewPos = POS_DESC;
    } else if (pCurrentPos == POS_COUSIN) {
      lNewPos = POS_COUSIN;
    } else if (pCurrentPos == POS_CURRENT) {
      lNewPos = POS_CHILD;
    } else if (pCurrentPos == POS_DESC) {
      lNewPos = POS_DESC;
    } else if (pCurrentPos == POS_PARENT) {
      lNewPos = xIsInMainAxis(pAgent, pIdx) ? POS_CURRENT : POS_SIBLING;
    } else if (pCurrentPos == POS_ROOT) {      
      if (xIsInMainAxis(pAgent, pIdx)) {
        lNewPos = xGetPosMainAxis(pIdx);
      } else {
        if (fXOffsetCurrentFromStartP == 0) {// le point de départ n'est pas current
          lNewPos = POS_CHILD;
        } else {
          lNewPos = fXIdxAgentParent >=0 ? POS_UNCLE : POS_SIBLING;
        }
      }
    } else if (pCurrentPos == POS_SIBLING) {
      lNewPos = POS_COUSIN;
    } else {
      lNewPos = POS_COUSIN;
    }
    return lNewPos;
  }

  // **************************
  // Getters / Setters
  // **************************
  public boolean isRestrictToMaterializedNode() {
    return fRestrictToMaterializedNode;
  }

  /**
   * Not preceded by xResetIfNeeded, so a main axis that is already computed keeps its skip
   * decisions until another setter or setCurrentDialog resets it.
   */
  public void setRestrictToMaterializedNode(boolean pRestrictMaterializedNode) {
    fRestrictToMaterializedNode = pRestrictMaterializedNode;
  }
  
  // **************************
  // Inner classes
  // **************************
  protected static class StopOnCompType {

    /**
     * Compared with equals against the code of an agent's main component type.
     */
    protected String fCodeCompType;

    /**
     * When true, an agent of this type stays in scope and bounds the scope below it; when false,
     * the agent itself is excluded. For starting-point stops, the value becomes
     * fXStartingPointIncluded.
     */
    protected boolean fIncludeInScope = true;

    public StopOnCompType(String pCodecomptype, boolean pIncludescope) {
      super();
      fCodeCompType = pCodecomptype;
      fIncludeInScope = pIncludescope;
    }
  }

}
