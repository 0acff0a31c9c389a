/*
 * Serves comment requests on workspace items, where comment threads are stored as XML comments
 * inside each item's DOM. xExecuteDialog resolves the workspace and source nodes, then lists,
 * creates, updates, answers, closes or reopens, or deletes threads according to the cd action.
 * Each write locks the item's action list in the shared CommentActionsStack and gets the actions
 * since the client's timestamp from trackOripathEvolutions. It then edits the DOM through
 * OriPathWrapper, records a CommentAction, persists with writeDom and answers with
 * listNewComments. When the client cannot be synchronized, listComments rescans the whole DOM
 * instead, and results stay in fields for the sender to read.
 */
package eu.velvevo.wsp.service.comment;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.cachedobjects.SrcFeatureCachedObjects;
import com.velvevo.src.feature.ids.SrcFeatureIds;
import com.velvevo.src.feature.rights.SrcFeatureRights;

import eu.velvevo.fw.log.ILogMsg;
import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.fw.log.LogMsg;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.fw.util.xml.DomHelper;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.dialog.SafeCdAction;
import eu.velvevo.universe.execframe.IExecFrame;
import eu.velvevo.core.service.IService;
import eu.velvevo.core.service.SvcDialogBase;
import eu.velvevo.wsp.service.SvcWspBase;
import eu.velvevo.xml.parser.PoolXmlReader;
import eu.velvevo.xml.serializer.IDOMSerializer;
import eu.velvevo.xml.serializer.xerces.OutputFormat;
import eu.velvevo.xml.serializer.xerces.impl.XMLSerializer;
import com.velvevo.xsldom.xml.utils.PrefixResolver;

import java.io.OutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Inputs arrive through the setters before xExecuteDialog runs, and outputs are read back through
 * the getters afterwards. getParamsInitializer and getDialogResult name the default reader and
 * sender for that exchange.
 */
public class SvcCommentDialog extends SvcDialogBase {

  @SafeCdAction
  public static final String   CDACTION_LIST    = "List";
  public static final String   CDACTION_CREATE  = "Create";
  public static final String   CDACTION_UPDATE  = "Update";
  public static final String   CDACTION_RESPOND = "Respond";
  public static final String   CDACTION_CLOSE   = "Close";
  public static final String   CDACTION_DELETE  = "Delete";

  // SvcCommentDialog inputs
  protected List<String>       fParamRefUris         = null;
  /**
   * One timestamp per requested refUri, index-aligned with fSrcNodes; write actions read only
   * index 0, and a null list makes List do a full listing.
   */
  protected List<Long>         fParamTimeStamps      = null;
  protected String             fParamText            = null;
  /**
   * When set, initOripath parses it and its refUri is appended to the requested refUris before
   * findSrcs resolves the nodes.
   */
  protected String             fParamOriPath         = null;
  /**
   * Only the exact string "before" makes Create insert before the target; any other value,
   * including null, passes false.
   */
  protected String             fParamOriPos          = null;

  // SvcCommentDialog outputs
  protected OriPath            fOripath              = null;                                             // On peut renvoyer le comment order avec le OriPath
  protected IHWorkspace        fWorkspace            = null;
  protected List<ISrcNode>     fSrcNodes             = null;
  /**
   * Shared stack given to the constructor; its per-workspace, per-refUri action lists act both as
   * locks and as the history replayed to clients.
   */
  protected CommentActionsStack     fLastActionsTable     = null;
  /**
   * Maps refUri to the threads to send; created lazily by listNewComments or listComments.
   */
  protected Map<String, CommentThreadList> fComments             = null;                                             // Renvoyé à SvcCommentSender
  /**
   * Maps refUri to permission name to granted flag, filled by recordPerms during listing.
   */
  protected Map<String, Map<String, Boolean>> fPerms;
  protected ILogMsg            fError                = null;
  /**
   * True when the reply holds only changes since the client's timestamp; false after a full rescan
   * or when the stack does not know the item.
   */
  protected boolean            fSynchronizedReponse  = true;
  /**
   * Each permission check overwrites it, and the listing methods AND in the List permission, so it
   * ends false if either the action or the listing was refused.
   */
  protected boolean            fHasPerm              = true;

  protected PrefixResolver     fPrefixResolver;



  //////////////// Work function
  //////////

  public SvcCommentDialog(IService pService, CommentActionsStack pCommentActionsStack) {
    super(pService);
    fLastActionsTable = pCommentActionsStack;
  }

  @Override
  protected IDialog xExecuteDialog() throws Exception {
    try{
      // A failed lookup stores the error and returns before any action runs; a null workspace is
      // caught later by findSrcs.
      fWorkspace = ((SvcWspBase) fService).getRepository(this).getWsp(getParam(),true);
    }catch(Exception e){
      LogMgr.addMessage(e, "Fail to get workspace : "+getParam());
      fError=LogMgr.getMessage(e);
      return this;
    }
    IDialog vResult = this;
    String vCdAction = getCdAction();

    // Write actions address their target through the oripath, so its refUri is added to the nodes
    // to resolve.
    if(initOripath()){
        addParamRefUri(fOripath.getRefUri());
    }
       
    // Recuperation des SrcNode de chaque fichier a travailler a partir du Workspace
    findSrcs();
    // An unknown workspace or any unresolved refUri stops here with fError already set.
    if (fError != null) return this;
    // The workspace is registered with the shared stack before any per-item action list is looked
    // up, and regularCleanUp runs on every request.
    fLastActionsTable.addWorkspace(fParam, fWorkspace);

    fLastActionsTable.regularCleanUp();
    
    if (CDACTION_LIST.equals(vCdAction)) {
      try {
        if (fSrcNodes == null)
          throw new ScException("This refURI doesn't point an existing SCENARI node.");
        // Without timestamps the client has no state, so each item's action list is initialized
        // and its whole DOM scanned under that list's lock.
        if (fParamTimeStamps == null) {
          fSynchronizedReponse = false;
          for (ISrcNode vSrcNode : fSrcNodes) {
            String vRefUri = SrcFeatureIds.getRefUri(vSrcNode);
            CommentActionsStack.CommentActionList vCAL = fLastActionsTable.initTables(fParam, vRefUri);
            synchronized (vCAL) {
              listComments(vSrcNode);
            }
          }
        } else {
          // Timestamp i applies to node i; for example refUris [a, b] with timestamps [t1, t2]
          // list actions on b recorded since t2.
          for (int i = 0; i < fSrcNodes.size(); ++i ) {
            ISrcNode vSrcNode = fSrcNodes.get(i);
            String vRefUri = SrcFeatureIds.getRefUri(vSrcNode);
            CommentActionsStack.CommentActionList vCAL = fLastActionsTable.getCommentActionList(fParam, vRefUri);
            // An item the stack does not track adds nothing and flags the reply unsynchronized, so
            // the client has to ask for a full listing.
            if (vCAL == null) { // if unknown
              fSynchronizedReponse = false;
            } else {            
              // The wrapper addresses the item's root with an oripath of the form refUri + "#0".
              StringBuilder vSBOripath = new StringBuilder();
              vSBOripath.append(vRefUri);
              vSBOripath.append("#0");
              
              synchronized (vCAL) {
                OriPathWrapper vOripathWrapper = new OriPathWrapper(new OriPath(vSBOripath.toString()), fWorkspace);
                // Only actions after the client's timestamp are replayed, inside the same lock the
                // write actions take on this list.
                CommentActionsStack.CommentActionList vLastCAL = fLastActionsTable.getCommentActionSinceTimeStamp(vCAL, fParamTimeStamps.get(i).longValue());
                listNewComments(vSrcNode, vOripathWrapper, vLastCAL);
                vOripathWrapper = null;
              }
            }
          }
        }
      } catch (Exception e) {
        LogMgr.addMessage(e, "Fail to open comments");
        fError = LogMgr.getMessage(e);
      }
    } else if (CDACTION_CREATE.equals(vCdAction)) {
      try {
        // Write actions work on the first resolved node.
        ISrcNode vSrcNode = fSrcNodes.get(0);
        String vRefUri = SrcFeatureIds.getRefUri(vSrcNode);
        CommentActionsStack.CommentActionList vCAL = fLastActionsTable.getCommentActionList(fParam, vRefUri);        
        // A write to an item the stack does not track is dropped and the reply is flagged
        // unsynchronized.
        if (vCAL == null) { //unknown
          fSynchronizedReponse = false;
        } else {
          synchronized(vCAL){
            vCAL.setToBeUpdated(true);
            OriPathWrapper vOripathWrapper = new OriPathWrapper(fOripath, fWorkspace);

            // Look for the CommentActionList from the timestamp
            CommentActionsStack.CommentActionList vLastCAL = fLastActionsTable.trackOripathEvolutions(vCAL, fParamTimeStamps.get(0), fOripath);             
            // A null result means the client's timestamp cannot be reconciled with the history;
            // nothing is written and the whole item is relisted instead.
            if(vLastCAL != null){
              // When Create is refused nothing is written, but the client still receives the
              // pending changes and fHasPerm reports the refusal.
              fHasPerm = fWorkspace.hasPermission(SvcComment_Perms.Create, vSrcNode);
              if(fHasPerm){
                CommentThread vCommentThread = new CommentThread();
                // The new thread holds one comment by the current account, stamped with the
                // current time in milliseconds as a string.
                vCommentThread.add(new ScComment(getContextUser().getAccount(), String.valueOf(System.currentTimeMillis()), null, fParamText));
  
                // The thread's XML is inserted beside the oripath target, on the side chosen by
                // fParamOriPos.
                vOripathWrapper.insertComment(vCommentThread.toXml(), "before".equals(fParamOriPos));
                vCommentThread.setOriPath(fOripath.getRelativePathAsString());
  
                CommentAction vCA = new CommentAction(1, fOripath, vCommentThread);
                // The action goes into the stack's history for later requests and into vLastCAL so
                // this reply includes it.
                fLastActionsTable.addCommentAction(vCAL, vCA);
                vLastCAL.add(vCA);
                
                // The whole DOM is persisted only after the in-memory DOM and the history are
                // updated.
                writeDom(vOripathWrapper.getDocument(), vSrcNode);                
              }
              listNewComments(vSrcNode, vOripathWrapper, vLastCAL);
            }else{
              listComments(vSrcNode);// Reset the synchronisation with the client
            }
          }
        }
      } catch (Exception e) {
        LogMgr.addMessage(e, "Fail to create comment " + fParamText + " at path " + fOripath);
        fError = LogMgr.getMessage(e);
      }
    } else if (CDACTION_UPDATE.equals(vCdAction)) {
      try {
        ISrcNode vSrcNode = fSrcNodes.get(0);
        String vRefUri = SrcFeatureIds.getRefUri(vSrcNode);
        CommentActionsStack.CommentActionList vCAL = fLastActionsTable.getCommentActionList(fParam, vRefUri);
        if (vCAL == null) { //unknown
          fSynchronizedReponse = false;
        } else {
          synchronized(vCAL){
            vCAL.setToBeUpdated(true);
            OriPathWrapper vOripathWrapper = new OriPathWrapper(fOripath, fWorkspace);
            List<CommentThread> vThreads;
            // Look for the CommentActionList from the timestamp
            CommentActionsStack.CommentActionList vLastCAL = fLastActionsTable.trackOripathEvolutions(vCAL, fParamTimeStamps.get(0), fOripath);            
            if(vLastCAL != null){
              // Update needs the oripath to name one comment inside a thread; a thread-level path
              // (order -1) is rejected.
              if (fOripath.getRelativeCommentOrder() != -1) {

                // The search starts at the oripath's node, seeded with its relative path; exactly
                // one result means that node is a parsable comment thread.
                vThreads = recursiveCommentsSearch(vOripathWrapper.getComment(), new ArrayList<CommentThread>(), fOripath.getRelativePathAsString());
                if (vThreads.size() == 1) {
                  CommentThread vThread = vThreads.get(0);                  
                  // Update_AsCurrentUser covers only the caller's own comment, while Update covers
                  // any author.
                  boolean vSameOwner = getContextUser().getAccount().equals(vThread.get(fOripath.getRelativeCommentOrder()).getUser());
                  
                  fHasPerm = (vSameOwner && fWorkspace.hasPermission(SvcComment_Perms.Update_AsCurrentUser, vSrcNode))
                           || fWorkspace.hasPermission(SvcComment_Perms.Update, vSrcNode);
                  if( fHasPerm ){
                    if (vThread.size() > fOripath.getRelativeCommentOrder()) {
                      ScComment vCommentToUpdate = vThread.get(fOripath.getRelativeCommentOrder());
                      // The new text, update time and content are all set before the thread is
                      // re-serialized over its existing XML comment.
                      vCommentToUpdate.updateComment(fParamText, String.valueOf(System.currentTimeMillis()), getContextUser().getAccount());
                      vCommentToUpdate.setUpdateTime(String.valueOf(System.currentTimeMillis()));
                      vCommentToUpdate.initContent(fParamText); // store the new text
                      vOripathWrapper.updateComment(vThread.toXml());
                      // Code 3 is always reported to clients as an update.
                      CommentAction vCA = new CommentAction(3, fOripath, vThread);
                      fLastActionsTable.addCommentAction(vCAL, vCA);
                      vLastCAL.add(vCA);
                       
                      writeDom(vOripathWrapper.getDocument(), vSrcNode);
                    } else {
                      throw new ScException("This originpath points a comment outside a SCENARI thread.");
                    }
                  }
                } else {
                  throw new ScException("This originpath doesn't point a SCENARI comment but a standard XML comment. Unable to update");
                }
              } else {
                throw new ScException("This originpath doesn't point a SCENARI comment but a SCENARI thread. Unable to update");
              }
              // A refused permission still falls through to sending the pending changes.
              listNewComments(vSrcNode, vOripathWrapper, vLastCAL);
              }else{
                listComments(vSrcNode);// Reset the synchronization with the client
              }
          }
        }
      } catch (Exception e) {
        LogMgr.addMessage(e, "Fail to update comment");
        fError = LogMgr.getMessage(e);
      }
    } else if (CDACTION_RESPOND.equals(vCdAction)) {
      try {
        ISrcNode vSrcNode = fSrcNodes.get(0);
        String vRefUri = SrcFeatureIds.getRefUri(vSrcNode);
        CommentActionsStack.CommentActionList vCAL = fLastActionsTable.getCommentActionList(fParam, vRefUri);
        if (vCAL == null) { //unknown
          fSynchronizedReponse = false;
        } else {
          synchronized(vCAL){
            vCAL.setToBeUpdated(true);
            OriPathWrapper vOripathWrapper = new OriPathWrapper(fOripath, fWorkspace);
            List<CommentThread> vThreads;
            // Look for the CommentActionList from the timestamp
            CommentActionsStack.CommentActionList vLastCAL = fLastActionsTable.trackOripathEvolutions(vCAL, fParamTimeStamps.get(0), fOripath);            
            if(vLastCAL != null){
              // Answering needs only the Respond permission; no authorship is checked.
              fHasPerm = fWorkspace.hasPermission(SvcComment_Perms.Respond, vSrcNode);
              if(fHasPerm){
                vThreads = recursiveCommentsSearch(vOripathWrapper.getComment(), new ArrayList<CommentThread>(), fOripath.getRelativePathAsString());
                if (vThreads.size() == 1) { // Is there only one comment thread
                  CommentThread vThread = vThreads.get(0);
                  // The answer is added to the thread, which is then re-serialized in place of the
                  // existing XML comment.
                  vThread.add(new ScComment(getContextUser().getAccount(), String.valueOf(System.currentTimeMillis()), null, fParamText));
                  vOripathWrapper.updateComment(vThread.toXml());
                  
                  // listNewComments reports code 1 as an addition when the oripath's comment order
                  // is -1, and as an update otherwise.
                  CommentAction vCA = new CommentAction(1, fOripath, vThread);
                  vLastCAL.add(vCA);
                  fLastActionsTable.addCommentAction(vCAL, vCA);
                  
                  writeDom(vOripathWrapper.getDocument(), vSrcNode);
                  
                } else {
                  throw new ScException("This originpath doesn't point a SCENARI comment but a standard XML comment. Unable to respond");
                }
              }              
              listNewComments(vSrcNode, vOripathWrapper, vLastCAL);              
            } else
              listComments(vSrcNode); // Reset the synchronization with the client
            vOripathWrapper = null;
          }
        }
      } catch (Exception e) {
        LogMgr.addMessage(e, "Fail to respond to the comment");
        fError = LogMgr.getMessage(e);
      }
    } else if (CDACTION_CLOSE.equals(vCdAction)) {
      ISrcNode vSrcNode = fSrcNodes.get(0);
      try {
        String vRefUri = SrcFeatureIds.getRefUri(vSrcNode);
        CommentActionsStack.CommentActionList vCAL = fLastActionsTable.getCommentActionList(fParam, vRefUri);
        if (vCAL == null) {
          fSynchronizedReponse = false;
        } else {
          synchronized(vCAL){
            vCAL.setToBeUpdated(true);
            OriPathWrapper vOripathWrapper = new OriPathWrapper(fOripath, fWorkspace);
            List<CommentThread> vThreads;
            // Look for the CommentActionList from the timestamp
            CommentActionsStack.CommentActionList vLastCAL = fLastActionsTable.trackOripathEvolutions(vCAL, fParamTimeStamps.get(0), fOripath);            
            if(vLastCAL != null){
              fHasPerm = fWorkspace.hasPermission(SvcComment_Perms.Close, vSrcNode);
              if(fHasPerm){
                vThreads = recursiveCommentsSearch(vOripathWrapper.getComment(), new ArrayList<CommentThread>(), fOripath.getRelativePathAsString());
                if (vThreads.size() == 1) { // Is there only one comment thread
                  CommentThread vThread = vThreads.get(0);
                  // The same action closes or reopens a thread, as its error message states; the
                  // request text is handed to checkThread.
                  vThread.checkThread(fParamText);
                  vOripathWrapper.updateComment(vThread.toXml());

                  CommentAction vCA = new CommentAction(3, fOripath, vThread);
                  vLastCAL.add(vCA);
                  fLastActionsTable.addCommentAction(vCAL, vCA);
                  writeDom(vOripathWrapper.getDocument(), vSrcNode);
                  // Close sends pending changes only after a successful change; when permission is
                  // refused, the reply carries no comments for the item.
                  listNewComments(vSrcNode, vOripathWrapper, vLastCAL);                  
                } else {
                  throw new ScException("Unable to find a thread to close or open");
                }
              }
            } else{
              listComments(vSrcNode);// Reset the synchronization with the client
            }
            vOripathWrapper = null;
          }
        }
      } catch (Exception e) {
        LogMgr.addMessage(e, "Fail to close/open thread");
        fError = LogMgr.getMessage(e);
      }
    } else if (CDACTION_DELETE.equals(vCdAction)) {
      try {
        ISrcNode vSrcNode = fSrcNodes.get(0);
        String vRefUri = SrcFeatureIds.getRefUri(vSrcNode);
        CommentActionsStack.CommentActionList vCAL = fLastActionsTable.getCommentActionList(fParam, vRefUri);
        if (vCAL == null) { //unknown
          fSynchronizedReponse = false;        
        }else{
          synchronized(vCAL){
            vCAL.setToBeUpdated(true);
            OriPathWrapper vOripathWrapper = new OriPathWrapper(fOripath, fWorkspace);
            List<CommentThread> vThreads;
            // Look for the CommentActionList from the timestamp
            CommentActionsStack.CommentActionList vLastCAL = fLastActionsTable.trackOripathEvolutions(vCAL, fParamTimeStamps.get(0), fOripath);            
            if(vLastCAL != null){
                // Starts true, so a thread whose comments all belong to the caller keeps it true
                // through the loop.
                boolean vAllCommentsFromUser = true;           
                vThreads = recursiveCommentsSearch(vOripathWrapper.getComment(), new ArrayList<CommentThread>(), fOripath.getRelativePathAsString());
                CommentThread vThread = vThreads.get(0);                
                                                
                if (fOripath.getRelativeCommentOrder() == -1) {// If the OriPath doesn't contains the comment order -> remove the thread
                  // Delete_AsCurrentUser suffices only if every comment in the thread is the
                  // caller's; the loop stops at the first other author.
                  for(ScComment vScComment : vThread){
                    vAllCommentsFromUser = getContextUser().getAccount().equals(vScComment.getUser());
                    if(!vAllCommentsFromUser) break;
                  }
                  fHasPerm = (vAllCommentsFromUser && fWorkspace.hasPermission(SvcComment_Perms.Delete_AsCurrentUser, vSrcNode))
                  || fWorkspace.hasPermission(SvcComment_Perms.Delete, vSrcNode);
                      
                  if( fHasPerm ){
                    // The whole XML comment node holding the thread is removed from the DOM.
                    vOripathWrapper.removeComment();
                      
                    // Code 2 with comment order -1 is reported to clients as a thread removal.
                    CommentAction vCA = new CommentAction(2, fOripath, vThread);
                    fLastActionsTable.addCommentAction(vCAL, vCA);
                    vLastCAL.add(vCA);                    
                    writeDom(vOripathWrapper.getDocument(), vSrcNode);
                  }
                } else if (vThreads.size() == 1 && vThread.size() > fOripath.getRelativeCommentOrder()) {// Can we find the comment to delete
                  boolean vSameOwner = getContextUser().getAccount().equals(vThread.get(fOripath.getRelativeCommentOrder()).getUser());
                  fHasPerm = (vSameOwner && fWorkspace.hasPermission(SvcComment_Perms.Delete_AsCurrentUser, vSrcNode))
                  || fWorkspace.hasPermission(SvcComment_Perms.Delete, vSrcNode);
                  
                  if( fHasPerm ){
                    if (vThread.size() == 1) {// Only one comment
                      // Deleting the only comment removes the whole thread, so the order is reset
                      // to -1 first and the recorded action reports a removal rather than an
                      // update.
                      fOripath.setRelativeCommentOrder(-1);
                      vOripathWrapper.removeComment();                                            
                      CommentAction vCA = new CommentAction(2, fOripath, vThread);
                      fLastActionsTable.addCommentAction(vCAL, vCA); 
                      vLastCAL.add(vCA);
                      writeDom(vOripathWrapper.getDocument(), vSrcNode);
                    } else {// More than one comment						
                      // With several comments only the addressed one is removed and the rest
                      // rewritten, for example a 3-comment thread keeps 2; the action is reported
                      // as an update because the order is not -1.
                      vThread.remove(fOripath.getRelativeCommentOrder());
                      vOripathWrapper.updateComment(vThread.toXml());
                      
                      // Add in the saved table of actions
                      CommentAction vCA = new CommentAction(2, fOripath, vThread);                      
                      fLastActionsTable.addCommentAction(vCAL, vCA);
                      vLastCAL.add(vCA);
                      
                      writeDom(vOripathWrapper.getDocument(), vSrcNode);
                    }
                  }
                } else if (vThread.size() == 0) {// By default, a new doc has comment thread without a comment : that means we delete the thread
                  // An empty thread has no author to compare, so either delete permission is
                  // enough.
                  fHasPerm = fWorkspace.hasPermission(SvcComment_Perms.Delete_AsCurrentUser, vSrcNode)
                  || fWorkspace.hasPermission(SvcComment_Perms.Delete, vSrcNode);
                  
                  if( fHasPerm ){
                    vOripathWrapper.removeComment();
                    fOripath.setRelativeCommentOrder(-1);
                    
                    CommentAction vCA = new CommentAction(2, fOripath, vThread);
                    fLastActionsTable.addCommentAction(vCAL, vCA);
                    vLastCAL.add(vCA);
                    writeDom(vOripathWrapper.getDocument(), vSrcNode);
                  }
                } else {
                  throw new ScException("Unable to find a comment to delete. Check comment formating or number of comments in the thread");
                }
                
              // Send all the new comments ///////////////////////////////////////////////////////////////// 
                listNewComments(vSrcNode, vOripathWrapper, vLastCAL);
              }else{
                listComments(vSrcNode);// Reset the synchronisation with the client
              }
              vOripathWrapper = null;
          }
        }
      } catch (Exception e) {
        LogMgr.addMessage(e, "Fail to delete comment");
        fError = LogMgr.getMessage(e);
      }
    } else {
      vResult = super.xExecuteDialog();
    }
    return vResult;
  }

  
  /**
   * Turns recorded actions into thread statuses for the client and marks the reply synchronized.
   * Without List permission nothing is added and fHasPerm is cleared.
   */
  protected void listNewComments(ISrcNode pSrcNode, OriPathWrapper pWrapper, CommentActionsStack.CommentActionList pCAL){
   if(fComments == null) fComments = new HashMap<String, CommentThreadList>();
    if(fPerms == null) fPerms = new HashMap<String, Map<String, Boolean>>();

    fSynchronizedReponse = true;    
    boolean vListPerm = fWorkspace.hasPermission(SvcComment_Perms.List, pSrcNode);
    if(vListPerm){
      try {
        String vRefUri = SrcFeatureIds.getRefUri(pSrcNode);
        fPerms.put(vRefUri,  recordPerms(pSrcNode));
          
        // Status follows the action code and whether the oripath named one comment (order not -1):
        // code 1 gives update or add, code 2 update or remove, code 3 update, any other list.
        for (CommentAction vCommentAction : pCAL) {
          switch(vCommentAction.fAction){
            case 1: // create
              if (vCommentAction.getOripath().getRelativeCommentOrder() != -1){
                vCommentAction.getCommentThread().setStatut(CommentThread.sSTATUT_UPDATE);                
              }else{
                vCommentAction.getCommentThread().setStatut(CommentThread.sSTATUT_ADD);
              }
              break;
            case 2: // delete
              if (vCommentAction.getOripath().getRelativeCommentOrder() != -1){
                vCommentAction.getCommentThread().setStatut(CommentThread.sSTATUT_UPDATE);
              }else{
                vCommentAction.getCommentThread().setStatut(CommentThread.sSTATUT_REMOVE);
              }
              break;
            case 3: // update
              vCommentAction.getCommentThread().setStatut(CommentThread.sSTATUT_UPDATE);
              break;
            default:
              vCommentAction.getCommentThread().setStatut(CommentThread.sSTATUT_LIST);
          }
          
          // Each refUri's list is created on its first action and stamped with the current time,
          // so an empty action list leaves no entry for the item while its permissions are still
          // recorded.
          CommentThreadList vCTL = fComments.get(vRefUri);
          if( vCTL == null){
            vCTL = new CommentThreadList();
            vCTL.fTimeStamp = System.currentTimeMillis();
            fComments.put(vRefUri, vCTL);
          }
          vCTL.add(vCommentAction.getCommentThread());
        }
      } catch (Exception e) {
        LogMgr.addMessage(e, "Fail to find refUri : " + pSrcNode.getSrcUri());
        fError = LogMgr.getMessage(e);
      }
    }
    // The action's own permission result survives only if listing is also allowed.
    fHasPerm &= vListPerm;
  }

  /**
   * Full rescan: collects every comment thread of the cached DOM and flags the reply
   * unsynchronized, so the client replaces its state.
   */
  protected void listComments(ISrcNode pSrcNode){
    if(fComments == null) fComments = new HashMap<String, CommentThreadList>();
    if(fPerms == null) fPerms = new HashMap<String, Map<String, Boolean>>();

    fSynchronizedReponse = false;
    boolean vListPerm = fWorkspace.hasPermission(SvcComment_Perms.List, pSrcNode);
    if(vListPerm){
      try {
        String vRefUri = SrcFeatureIds.getRefUri(pSrcNode);        
        fPerms.put(vRefUri,  recordPerms(pSrcNode));
        
        Document vDoc = SrcFeatureCachedObjects.getDom(pSrcNode, true);
        CommentThreadList vDocCommentThreads = new CommentThreadList();
        vDocCommentThreads.fTimeStamp = System.currentTimeMillis();
        // A document without children leaves no fComments entry, though its permissions are still
        // recorded.
        if (vDoc.hasChildNodes()) {
          Node vRootNode = vDoc.getDocumentElement();
          // Oripaths of the found threads start from the root element's offset and grow with child
          // offsets.
          recursiveCommentsSearch(vRootNode, vDocCommentThreads, Integer.toString(OriPathWrapper.getOffset(vRootNode)));
          fComments.put(vRefUri, vDocCommentThreads);
        }
      } catch (Exception e) {
        LogMgr.addMessage(e, "Fail to find refUri : " + pSrcNode.getSrcUri());
        fError = LogMgr.getMessage(e);
      }
    }
    fHasPerm &= vListPerm;
  }
 
  /**
   * Resolves every refUri against the workspace root. The first unknown node, or one with negative
   * content status, clears fSrcNodes and sets the error, so the result is all or nothing.
   */
  protected void findSrcs() throws Exception {
    if (fWorkspace == null) {
      fError = new LogMsg("Workspace '" + getParam() + "' unknown.");
      return;
    }

    if (fParamRefUris != null) {
      try {
        ISrcNode vRootWsp = fWorkspace.findNodeByUri("");
        fSrcNodes = new ArrayList<ISrcNode>(fParamRefUris.size());
        for (String vRefUri : fParamRefUris) {
          ISrcNode vSrcNode = SrcFeatureIds.findNodeByRefUri(vRootWsp, vRefUri);
          if (vSrcNode == null || vSrcNode.getContentStatus() < 0) {
            fSrcNodes = null;
            fError = new LogMsg("Item '" + vRefUri + "' unknown in workspace '" + getParam() + "'.");
            return;
          }
          fSrcNodes.add(vSrcNode);
        }
      } catch (Exception e) {
        LogMgr.addMessage(e, "Fail to get srcNode for refUris : " + Arrays.toString(fParamRefUris.toArray()));
        fError = LogMgr.getMessage(e);
        return;
      }
    }
  }

  /**
   * On utilise un parseur XML pour chaque commentaire SCENARI afin de traiter chaque objet CommentThread dans le xml
   */
  protected List<CommentThread> recursiveCommentsSearch(Node pCurrentNode, List<CommentThread> pCurrentCommentList, String pOriPath) {
    // Comment nodes are parsed as XML by CommentSaxHandler; text that fails to parse or yields no
    // thread is ignored, so ordinary XML comments are skipped.
    if (pCurrentNode.getNodeType() == Node.COMMENT_NODE) {
      try {
        CommentSaxHandler vHandler = new CommentSaxHandler();
        InputSource vInput = new InputSource(new StringReader(pCurrentNode.getNodeValue()));

        XMLReader vXmlReader = PoolXmlReader.singleton().popXmlReaderAutoPooling(true);
        vXmlReader.setContentHandler(vHandler);
        vXmlReader.parse(vInput);

        CommentThread vThread = vHandler.getCommentThread();
        if (vThread != null) {
          vThread.setOriPath(pOriPath);
          pCurrentCommentList.add(vThread);
        }
      } catch (Exception e) {// Normal que ce soit des sax exception : simplement ne pas afficher les erreur
        LogMgr.removeException(e);
      }
    } else if (pCurrentNode.getNodeType() == Node.ELEMENT_NODE) {
      // Offsets count every non-whitespace child, but only comments and elements are descended
      // into. For example children [text "a", whitespace, <b/>, comment] give <b/> offset 1 and
      // the comment offset 2, so its oripath is the parent's path + "/2".
      int vOffset = 0;
      for (Node vCh = pCurrentNode.getFirstChild(); vCh != null; vCh = vCh.getNextSibling()) {
        if (!DomHelper.isWhiteSpaceNode(vCh)) {
          if (vCh.getNodeType() != Node.COMMENT_NODE && vCh.getNodeType() != Node.ELEMENT_NODE) {
            vOffset++;
            continue;
          }
          recursiveCommentsSearch(vCh, pCurrentCommentList, pOriPath + "/" + vOffset);
          vOffset++;
        }
      }
    }
    return pCurrentCommentList;
  }
  
  /**
   * Serializes the whole DOM over the item's content as UTF-8 XML; the stream is closed even when
   * serialization throws.
   */
  protected void writeDom(Document pDom, ISrcContent pSrcContent) throws Exception{
    OutputFormat vOutputFormat = new OutputFormat("xml", "UTF-8", false);
    vOutputFormat.setPreserveSpace(true); // Prevent to interpret whites spaces in xml like indentation
    OutputStream vOutput = pSrcContent.newOutputStream(false);

    try {
      XMLSerializer vXMLSerializer = new XMLSerializer(vOutput, vOutputFormat);
      IDOMSerializer vDomSerializer = vXMLSerializer.asDOMSerializer();

      // Namespaces used in the DOM are declared automatically in the output.
      vXMLSerializer.autoDeclareNamespaces(true);
      vDomSerializer.serialize(pDom);
    } finally {
      vOutput.close();
    }
  }

  /**
   * Returns true only when an oripath parameter was given; a parse error from OriPath propagates
   * out of xExecuteDialog, since it is called outside any try.
   */
  protected boolean initOripath() throws Exception {
    if (fParamOriPath != null) {
      fOripath = new OriPath(fParamOriPath);
      return true;
    }
    return false;
  }
  
  /**
   * Used when the request names no action.
   */
  protected String getDefaultCdAction() {
    return CDACTION_LIST;
  }


  /* Setter */
  //////////

  /**
   * Récupération d'une liste d'uri qui représente les identifiants de SCENARI.
   */
  public List<String> getParamRefUris() {
    return fParamRefUris;
  }

  /**
   * Input : refUris
   */
  public void setParamRefUris(List<String> pRefUris) {
    fParamRefUris = pRefUris;
  }

  /**
   * The list is created lazily, so refUris given by setParamRefUris and the oripath's refUri end
   * up in one list.
   */
  public void addParamRefUri(String pRefUri) {
    if (fParamRefUris == null) fParamRefUris = new ArrayList<String>();
    fParamRefUris.add(pRefUri);
  }

  /**
   * An initializer declared in the exec frame takes precedence; otherwise
   * SvcCommentReader.SINGLETON is returned.
   */
  public Object getParamsInitializer(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    return pDeclaredInExecFrame != null ? pDeclaredInExecFrame : SvcCommentReader.SINGLETON;
  }

  /**
   * A result handler declared in the exec frame takes precedence; otherwise
   * SvcCommentSender.SINGLETON is returned.
   */
  public Object getDialogResult(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    return pDeclaredInExecFrame != null ? pDeclaredInExecFrame : SvcCommentSender.SINGLETON;
  }

  /**
   * Null until listNewComments or listComments runs.
   */
  public Map<String, CommentThreadList> getComments() {
    return fComments;
  }

  /**
   * Carriage returns become newlines, so "a\r\nb" is stored as "a\n\nb"; a null text leaves the
   * previous value.
   */
  public void setParamText(String pParamText) {
    if (pParamText != null)
      fParamText = pParamText.replace('\r', '\n');
  }

  public void setParamOriPath(String pString) {
    fParamOriPath = pString;
  }

  public void setParamOriPos(String pParamOriPos) {
    fParamOriPos = pParamOriPos;
  }

  public List<ISrcNode> getSrcNodes() {
    return fSrcNodes;
  }


  /* Les erreurs eventuelles seront renvoyé par SvcCommentSender, la meme methode est utilisé pour retourner une erreur*/
  public ILogMsg getError() {
    return fError;
  }

  public void setError(ILogMsg pError) {
    fError = pError;
  }

  public boolean getSynchronizedReponse() {
    return fSynchronizedReponse;
  }

  /**
   * False when the action's permission or the List permission was refused.
   */
  public boolean getHasPerm() {
    return fHasPerm;
  }

  /**
   * Null until a listing method runs; it has an entry only for items whose List permission was
   * granted.
   */
  public Map<String, Map<String, Boolean>> getPermissions(){
    return fPerms;
  }

  /**
   * Maps the seven action permissions (not List) to flags for the client; each is false unless
   * SrcFeatureRights.isAllowed with the value 4 passes for the node.
   */
  protected Map<String, Boolean> recordPerms(ISrcNode pSrcNode) throws Exception {
    boolean vCanWrite = SrcFeatureRights.isAllowed(pSrcNode, 4);
    Map<String, Boolean> vResult = new HashMap<String, Boolean>();
    
    vResult.put(SvcComment_Perms.Create.getName(), vCanWrite && fWorkspace.hasPermission(SvcComment_Perms.Create, pSrcNode));
    vResult.put(SvcComment_Perms.Close.getName(), vCanWrite && fWorkspace.hasPermission(SvcComment_Perms.Close, pSrcNode));
    vResult.put(SvcComment_Perms.Delete.getName(), vCanWrite && fWorkspace.hasPermission(SvcComment_Perms.Delete, pSrcNode));
    vResult.put(SvcComment_Perms.Delete_AsCurrentUser.getName(), vCanWrite && fWorkspace.hasPermission(SvcComment_Perms.Delete_AsCurrentUser, pSrcNode));
    vResult.put(SvcComment_Perms.Respond.getName(), vCanWrite && fWorkspace.hasPermission(SvcComment_Perms.Respond, pSrcNode));
    vResult.put(SvcComment_Perms.Update.getName(), vCanWrite && fWorkspace.hasPermission(SvcComment_Perms.Update, pSrcNode));
    vResult.put(SvcComment_Perms.Update_AsCurrentUser.getName(), vCanWrite && fWorkspace.hasPermission(SvcComment_Perms.Update_AsCurrentUser, pSrcNode));
    
    return vResult;
  }

  /**
   * Expected in the same order as the refUris; write actions use only the first value.
   */
  public void setParamTimeStamp(List<Long> pLongList) {
    fParamTimeStamps = pLongList;
  }
}
