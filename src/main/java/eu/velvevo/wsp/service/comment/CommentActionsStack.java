package eu.velvevo.wsp.service.comment;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.item.IUriChange;
import com.velvevo.m.bdp.item.IUriChangeListener;
import com.velvevo.m.bdp.item.UriEventType;

import eu.velvevo.fw.mem.IMemoryOwner;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.wsp.repos.IWspHandlerListener;
import eu.velvevo.wsp.repos.WspHandlerEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Class to save comment actions since the last Data Exchange between loop and SCENARI.<br>
 * It permits to make a differential between the workspace's state in a specified point in time and the value get from Loop in this same point<br>
 * As a consequence we can propagate Loop data on SCENARI
 */
public class CommentActionsStack implements IMemoryOwner, IUriChangeListener, IWspHandlerListener {

  /**
   * 5 hours in milliseconds. The three periods are int, and the largest, 20 hours = 72,000,000 ms,
   * fits easily.
   */
  public static int sGlobalCleanUpInterlapse = 5 * 60 * 60 * 1000; // Period between two memory cleaning of this stack
  public static int sMapCleanUpInterlapse = 10 * 60 * 60 * 1000; // Period between two memory cleaning of each Map for stored commentActions
  public static int sEntryExpirationDuration = 20 * 60 * 60 * 1000; // Time duration for comment actions record expiration

  /**
   * This static class is an implementation of an ArrayList that keeps track of its last use.
   * It also have a flag to know if the data that wrapped has been updated in Scenari
   */
  protected static class CommentActionList extends ArrayList<CommentAction> {
    protected long fLastUsed;
    protected boolean fToBeUpdated = false;

    public CommentActionList() {
      fLastUsed = System.currentTimeMillis();
    }

    public void setToBeUpdated(boolean pToBeUpdated) {
      fToBeUpdated = pToBeUpdated;
    }
  }

  /**
   * This static class is a map that keeps track of its last cleaning operation.
   */
  protected static class CommentActionWorkspaceMap extends HashMap<String, CommentActionList> {
    protected long fLastCleanups = 0;

    public CommentActionWorkspaceMap() {
      fLastCleanups = System.currentTimeMillis();
    }
  }

  protected long fGlobalLastCleanUp;
  protected Map<String, CommentActionWorkspaceMap> fMaps = null;

  public CommentActionsStack() {
    fMaps = new HashMap<String, CommentActionWorkspaceMap>();
    fGlobalLastCleanUp = System.currentTimeMillis();
  }

  /**
   * Triggers a cleaning of useless Map if the last cleaning is older than the predefined cleaning interlapse parameter
   */
  protected void regularCleanUp() {
    long vCurrentTime = System.currentTimeMillis();
    if (vCurrentTime > fGlobalLastCleanUp + sGlobalCleanUpInterlapse) {
      fGlobalLastCleanUp = vCurrentTime;
      // Keys are copied under the lock and each map is looked up again, so fMaps is never locked
      // while a map is being cleaned. A workspace closed in between comes back as null, which is
      // why the null test is needed.
      Object[] vWspKeys = null;
      synchronized (fMaps) {
        vWspKeys = fMaps.keySet().toArray();
      }
      for (int i = 0; i < vWspKeys.length; i++) {
        CommentActionWorkspaceMap vCAWM;
        synchronized (fMaps) {
          vCAWM = fMaps.get(vWspKeys[i]);
        }
        if (vCAWM != null && vCurrentTime > vCAWM.fLastCleanups + sMapCleanUpInterlapse) {
          // Drops the lists of a workspace map that have not been used for
          // sEntryExpirationDuration, which is 20 hours.
          cleanupMap(vCAWM, vCurrentTime - sEntryExpirationDuration);
          vCAWM.fLastCleanups = vCurrentTime;
        }
      }
    }
  }

  /**
   * This method does 2 things at the same time :<br>
   * - track the modifications of an originPath `pOripath` between 2 events (`pTimeStamp` <--> System.currentTimeMillis())<br>
   * - compute the resulting list of CommentAction<br>
   * 
   * @param pCAL the List of commentAction to be applied to the originPath to track it
   * @param pTimeStamp the time limit used to filter the List of commentAction
   * @param pOripath the originPath to modifie
   * @return the list of comment actions increasing since the provided timestamp
   * @throws Exception
   */
  protected CommentActionList trackOripathEvolutions(CommentActionList pCAL, long pTimeStamp, OriPath pOripath) throws Exception {

    // Precondition: pCAL, when given, must not be empty, because its first element is read. Lists
    // made by initTables always start with a marker action.
    CommentActionList vLastCAL = new CommentActionList();

    // If there are no actions after the pTimeStamp date, the vLastCAL list will stay empty
    if (pCAL != null && pCAL.get(0).getTimeStamp() < pTimeStamp) {
      // Walks from newest to oldest. This relies on addCommentAction appending with increasing
      // timestamps. The returned list is therefore newest first.
      for (int i = pCAL.size() - 1; i >= 0; i--) {
        CommentAction vCA = pCAL.get(i);
        if (pTimeStamp >= vCA.getTimeStamp()) {
          break;
        } else if (vCA.getAction() == 0) {
          // A code 0 action newer than pTimeStamp means the history was restarted after that time,
          // so it cannot be replayed.
          return null; // [ERROR CASE : Item has been changed by Scenari]
        } else {
          // With no pOripath nothing is collected, so the result is empty even when newer actions
          // exist.
          if (pOripath != null) {
            // try to apply the commentAction to the pOripath
            if (pOripath.updatePath(vCA.getAction(), vCA.fOripath)) {
              // The operation has succeded, save the commentAction in the lastCAL list
              vLastCAL.add(vCA);
            } else {
              throw new ScException("This originpath point a previously deleted or updated SCENARI comment.");
            }
          }
        }
      }
      return vLastCAL;
    }

    // The timestamp does not exist yet (that means that this refUri was created a posteriori the corresponding Loop item)
    return null;
  }

  /**
   * Adds a commentAction to its associated commentActionList
   * 
   * @param pCAL the commentActionList associated
   * @param pAction the commentAction qualified but not timestampted
   * @throws Exception
   */
  protected void addCommentAction(CommentActionList pCAL, CommentAction pAction) throws Exception {

    // Check consistency 
    if (!pCAL.fToBeUpdated) {
      // fToBeUpdated must have been set with setToBeUpdated before actions are recorded.
      // onUriChanged clears it when the expected update arrives.
      throw new ScException("The item was modified in Scenari during commenting process. Unable to deal with its comments");
    }

    // Timestamp the action with the current time
    long pCurrentTimeStamp = System.currentTimeMillis();
    // The current time keeps the list in chronological order, which both backward scans depend on.
    pAction.setTimeStamp(pCurrentTimeStamp);

    // Add the action to the list
    pCAL.add(pAction);
    // Counts as a use, so cleanupMap will not expire a list that is still being written.
    pCAL.fLastUsed = pCurrentTimeStamp;

  }

  /**
   * @param pCAL the commentActionList associated
   * @param pTimeStamp the timestamp from which we want to extract the actions
   * @return a list of action since the timestamp
   */
  protected CommentActionList getCommentActionSinceTimeStamp(CommentActionList pCAL, long pTimeStamp) throws Exception {
    CommentActionList vResult = new CommentActionList();
    // If there are no actions after the pTimeStamp date, the vResult list will stay empty
    if (pCAL != null && pCAL.get(0).getTimeStamp() < pTimeStamp) {
      // The result is newest first and keeps only actions strictly after pTimeStamp. The scan
      // stops at the first older or equal one.
      for (int i = pCAL.size() - 1; i >= 0; i--) {
        if (pCAL.get(i).getTimeStamp() > pTimeStamp) {
          vResult.add(pCAL.get(i));
        } else {
          return vResult;
        }
      }
      return vResult;
    }

    // The timestamp does not exist yet (that means that this refUri was created a posteriori the corresponding Loop item)
    return null;
  }

  @Override
  public long freeMemory(int pPriority) throws Exception {
    long vSize = 0;
    // Priority 10 drops every record. The return is an estimate of 150 bytes per refUri list.
    if (pPriority == 10) {
      synchronized (fMaps) {
        for (CommentActionWorkspaceMap vTable : fMaps.values()) {
          vSize += vTable.size();
          vTable.clear();
        }
        fMaps.clear();
      }
      return vSize * 150;
    } else if (pPriority % 3 == 1) {
      synchronized (fMaps) {
        for (CommentActionWorkspaceMap vTable : fMaps.values()) {
          vSize += cleanupMap(vTable, System.currentTimeMillis() - (10 - pPriority) * 1000 * 60 * 30);
        }
      }
      return vSize;
    }
    return 0;
  }

  /**
   * delete entry in the specified Map that are older than the timestamp argument
   * 
   * @param pCAWM Map to be cleaned
   * @param pOlderThan selected entry must be older than this timestamp
   * @return size of deleted entry in Memory Usage Bytes
   */
  protected long cleanupMap(CommentActionWorkspaceMap pCAWM, long pOlderThan) {
    long vCount = 0;
    Object[] vRefUris;
    synchronized (pCAWM) {
      vRefUris = pCAWM.keySet().toArray();
    }
    for (int i = 0; i < vRefUris.length; i++) {
      CommentActionList vCAL;
      synchronized (pCAWM) {
        vCAL = pCAWM.get(vRefUris[i]);
      }
      if (vCAL != null) {
        // Lock order here is the list, then the map. fLastUsed is read under the list lock.
        synchronized (vCAL) {
          if (vCAL.fLastUsed <= pOlderThan) {
            // Estimated size: 60 bytes per list plus 30 per action. For example, 4 actions give
            // 180.
            vCount += 60 + vCAL.size() * 30;
            synchronized (pCAWM) {
              pCAWM.remove(vRefUris[i]);
            }
          }
        }
      }
    }
    return vCount;
  }

  /**
   * @param pWspCode code of the wrksp
   * @param pRefUri refUri to find in the map
   * @return the related CommentActionList only if refUri is found in the related map, null elsewhere
   */
  protected CommentActionList getCommentActionList(String pWspCode, String pRefUri) {
    CommentActionList vCAL = null;
    CommentActionWorkspaceMap vCAWM;
    synchronized (fMaps) {
      vCAWM = fMaps.get(pWspCode);
    }
    if (vCAWM != null) {
      synchronized (vCAWM) {
        vCAL = vCAWM.get(pRefUri);
      }
    }
    return vCAL;
  }

  @Override
  public void onUriChanged(IUriChange pEvent) {
    // Get the workspace code and the refUri
    String vWspKey = pEvent.getWsp().getWspDefinition().getWspCode();
    // The source id takes precedence over the URI as the map key.
    String vRefUri = pEvent.getSrcId() != null ? pEvent.getSrcId() : pEvent.getSrcUri();

    // If the event is an updt, the commentActionList has to whether updated from scenari "fToBeUpdated" or reset (deleted)
    if (pEvent.getTypeEvent() == UriEventType.TYPE_EVENT_UPDT) {
      CommentActionWorkspaceMap vCAWM;
      synchronized (fMaps) {
        vCAWM = fMaps.get(vWspKey);
      }
      if (vCAWM == null) {
        return;
      }
      CommentActionList vCAL;
      synchronized (vCAWM) {
        vCAL = vCAWM.get(vRefUri);
      }
      if (vCAL == null) {
        return;
      }
      // An update announced with setToBeUpdated is consumed once. Any other update makes the
      // recorded history unusable, so later lookups find no list.
      if (vCAL.fToBeUpdated) {
        // case 1/2 : The update was expected, just reset the flag
        vCAL.fToBeUpdated = false;
      } else {
        // case 2/2 : Unexpected update, drop the recorded actions
        synchronized (vCAWM) {
          vCAWM.remove(vRefUri);
        }
      }
    } else if (pEvent.getTypeEvent() == UriEventType.TYPE_EVENT_RM) {
      // If the event is a .rm event, we can reset the item from this Map without further check
      CommentActionWorkspaceMap vCAWM;
      synchronized (fMaps) {
        vCAWM = fMaps.get(vWspKey);
      }
      if (vCAWM == null) {
        return;
      }
      synchronized (vCAWM) {
        vCAWM.remove(vRefUri);
      }
    }
  }

  /**
   * Prepare data tables for workspaces and start a listener on this wsp
   */
  protected void addWorkspace(String pWspKey, IHWorkspace pWorspace) {
    boolean vInserted = false;
    synchronized (fMaps) {
      // Only the first insertion registers the listener, so a workspace opened again is not
      // listened to twice. Registration happens outside the fMaps lock.
      if (!fMaps.containsKey(pWspKey)) {
        fMaps.put(pWspKey, new CommentActionWorkspaceMap());
        vInserted = true;
      }
    }

    // Start lisen the ws if it's the first time ws has been opened
    if (vInserted) {
      pWorspace.addItemUpdatesListener(this, false);
    }
  }

  /**
   * Prepare a new table to keep track of the believed origin path for a refUri of a known workspace
   * 
   * @return the list for this refUri, or null if the workspace is not known
   */
  protected CommentActionList initTables(String pWspKey, String pRefUri) {
    CommentActionList vCAL = null;
    CommentActionWorkspaceMap vCAWM;
    synchronized (fMaps) {
      vCAWM = fMaps.get(pWspKey);
    }

    if (vCAWM != null) {
      synchronized (vCAWM) {
        vCAL = vCAWM.get(pRefUri);
        if (vCAL == null) {
          vCAL = new CommentActionList();
          // Initial marker action (action code 0)
          vCAL.add(new CommentAction(0, null, null));
          vCAWM.put(pRefUri, vCAL);
        } else {
          // Reusing an existing list refreshes it so cleanup does not expire it.
          vCAL.fLastUsed = System.currentTimeMillis();
        }
      }
    }
    return vCAL;
  }

  @Override
  public void onWspHandlerEvent(WspHandlerEvent pEvent) {
    if (pEvent.getEventType() == WspHandlerEvent.EWspHandlerEvent.closed) {

      // Stops listening and forgets the workspace. A later addWorkspace finds no key and registers
      // again.
      pEvent.getWspHandler().getWsp().removeItemUpdatesListener(this);

      // remove map from the global record tables
      synchronized (fMaps) {
        fMaps.remove(pEvent.getWspHandler().getCode());
      }

    }
  }

}
