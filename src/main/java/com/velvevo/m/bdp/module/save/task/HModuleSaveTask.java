/*
 * Saves task items whose stored XML is an stk:task element holding a history of stk:update
 * elements. It does this by turning an incoming stk:updateTask command document into a new stored
 * document. hSaveItem walks the previously stored content, or a synthetic empty task, through a
 * TaskCommandAggregator, which at a set point replays the incoming commands with a
 * TaskCommandExecutor. The executor applies each command to the task object and forwards it to the
 * output serializer. With drop-history off, TaskCommandAppender copies the old history and appends
 * one update; with it on, TaskCommandMerger collapses everything into one update holding the last
 * values while keeping comments. The rewritten bytes replace the incoming stream before the parent
 * save runs, and executeAct reuses this path to fire a scheduler-triggered lifecycle transition.
 */
package com.velvevo.m.bdp.module.save.task;

import com.velvevo.m.bdp.item.HItemDef;
import com.velvevo.m.bdp.item.IHItem;
import com.velvevo.m.bdp.item.IHItemDef;
import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.item.IWspSrc;
import com.velvevo.m.bdp.item.fs.WspSrcNodeItem;
import com.velvevo.m.bdp.item.fs.WspSrcTask;
import com.velvevo.m.bdp.itemtype.IHItemType;
import com.velvevo.m.bdp.module.act.IModuleActExecutor;
import com.velvevo.m.bdp.module.save.HModuleSave;
import com.velvevo.m.bdp.module.save.HStreamHandler;
import com.velvevo.m.bdp.transaction.IHTransaction;
import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.act.IAct;
import com.velvevo.src.act.IActSchedulable;
import com.velvevo.src.act.IActTouchedContent;
import com.velvevo.src.feature.ids.SrcFeatureIds;
import com.velvevo.src.feature.lifecycle.ILifeCycleAspect;
import com.velvevo.src.feature.responsibility.IInvolvedUser;
import com.velvevo.src.feature.tasks.ISrcTask;

import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.fw.stream.bytes.OutputStreamBlob;
import com.velvevo.m.co.user.IUser;
import com.velvevo.m.co.user.ThreadUser;
import eu.velvevo.commons.util.coder.ObjectConverter;
import eu.velvevo.commons.util.collections.ArrayUtils;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.fw.util.lang.TunneledException;
import eu.velvevo.wsp.lifecycle.ILcTransition;
import eu.velvevo.xml.parser.PoolXmlReader;
import com.velvevo.serializer.ISerializerHandler;
import eu.velvevo.xml.serializer.xerces.impl.XMLSerializer;
import eu.velvevo.xml.utils.SaxAttributes;
import com.velvevo.xsldom.xalan.stree.DocumentImpl;
import com.velvevo.xsldom.xalan.stree.StreeDOMBuilder;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * Acts both as the save module for tasks and as the executor called for scheduled acts; the
 * lifecycle it owns is what the command executor uses to resolve transitions by code.
 */
public class HModuleSaveTask extends HModuleSave implements IModuleActExecutor {

  /**
   * L'alignment des uri, localName, prefixes et qName est crucial pour la maîtrise de la mémoire. Ces chaines étant non finale, elles doivent
   * être déclarées dans un enum. En effet le java assure que l'initialisation d'un enum n'est faite qu'une seule et unique fois, c'est à dire à
   * la première instance utilisée.
   */
  public enum STK {
    /**
     * Element names of the task vocabulary; every constant returns the same namespace and prefix,
     * so the code uses any constant's ns() or prefix() interchangeably, e.g. updateTask's prefix
     * with task's element.
     */
    updateTask, task, update, execTransition, setScheduledDt, setTitle, setDeadline, setCompletedDt, putUser, removeUser, putTouchedContent, removeTouchedContent, setDescription, addComment;

    protected String fQname;

    STK() {
      // The qualified name is prefix, colon, constant name, so setTitle gives stk:setTitle.
      fQname = (prefix() + ":" + toString()).intern(); // Intern pour utiliser '==' plutôt que '.equals' dans les comparaisons
    }

    /**
     * The local name is the constant's own identifier, so XML element names must match the
     * constant names letter for letter, case included.
     */
    public String lName() {
      return toString();
    }

    public String qName() {
      return fQname;
    }

    /**
     * Element and prefix checks in this class compare with ==, so they match only when the SAX
     * reader hands over the same String instances as these values; string literals are interned by
     * Java.
     */
    public String ns() {
      return "velvevo.eu:task:1.0";
    }

    public String prefix() {
      return "stk";
    }
  }

  /**
   * Command document sent by executeAct: a lone execTransition inside updateTask, with %s replaced
   * by the transition code.
   */
  protected static final String WAKEUP_TASK            = "<stk:updateTask xmlns:stk=\"velvevo.eu:task:1.0\"><stk:execTransition transition=\"%s\"/></stk:updateTask>";

  /**
   * Lifecycle of task items; its transitions are looked up by code when an execTransition command
   * runs and by event when the scheduler fires.
   */
  protected LifeCycleTask    fLifeCycle                    = new LifeCycleTask();
  /**
   * When true, saves go through TaskCommandMerger and old updates are collapsed; when false, the
   * default, TaskCommandAppender keeps every stored update.
   */
  protected boolean          fDropHistory;

  public HModuleSaveTask(IHItemType pType, String pCdModule) {
    super(pType, pCdModule);
  }

  @Override
  public LifeCycleTask getLifeCycle() {
    return fLifeCycle;
  }

  @Override
  public void wLinkModules() {
    super.wLinkModules();
    // The lifecycle is initialized only after the parent has linked the modules.
    getLifeCycle().initLifeCycle();
  }

  /**
   * C'est ici que se fait le merge des commandes sur la tâche . C'est une grosse masse de code avec une logique particulière qui transforme ce
   * qui est reçu (une suite de commandes) en un descriptif de tâche complet (non base sur les commandes).
   */
  @Override
  public IHItem hSaveItem(IHItemDef pPreviousItemDef, String pUriRes, HStreamHandler pStreamHandler, String pUser, int pMode, IHTransaction pTrans) throws Exception {
    // Collects the rewritten task document in memory; it becomes the stream the parent stores.
    OutputStreamBlob vOut = new OutputStreamBlob();
    XMLSerializer vSer = new XMLSerializer();
    // Needed because the filters below do not forward every prefix mapping; the executor, for one,
    // drops the stk mapping.
    vSer.autoDeclareNamespaces(true);
    vSer.setOutputByteStream(vOut);
    TaskCommandAggregator vCommandsAggregator;
    // Both aggregators read the incoming commands from the handler's cached stream only once the
    // stored content has been walked to its end.
    if (fDropHistory) {
      vCommandsAggregator = new TaskCommandMerger(this, pPreviousItemDef, pStreamHandler.hGetCachedInputStream());
    } else {
      vCommandsAggregator = new TaskCommandAppender(this, pPreviousItemDef, pStreamHandler.hGetCachedInputStream());
    }
    // The appender plugs the serializer in as its content handler so stored content passes
    // through; the merger keeps it aside and writes to it explicitly.
    vCommandsAggregator.setResultSerializer(vSer);
    InputStream vIn = null;
    // An empty stored node skips parsing and leaves vIn null, which sends control to the
    // synthetic-document branch below; the same happens when no stream can be opened.
    if (pPreviousItemDef.getSrcNode().getContentSize() > 0) {
      vIn = pPreviousItemDef.getSrcNode().newInputStream(false);
      if (vIn != null) {
        // The input is closed on the success path and on the failure path before the exception is
        // rethrown.
        try {
          // The reader comes from a shared pool and is returned in the finally block even when
          // parsing fails.
          XMLReader vSourceReader = PoolXmlReader.singleton().popXmlReader(true);
          InputSource vSaxSource = new InputSource();
          try {
            vSaxSource.setByteStream(vIn);
            // With the pooled reader as parent, the filter's parse drives it and registers the
            // filter as its handlers, so every event passes through the aggregator.
            vCommandsAggregator.setParent(vSourceReader);
            vCommandsAggregator.parse(vSaxSource);
          } finally {
            PoolXmlReader.singleton().freeXmlReader(vSourceReader);
          }
          vIn.close();
        } catch (Exception e) {
          vIn.close();
          throw e;
        }
      }
    }
    // No previous content : builds an empty task document
    if (vIn == null) {
      // These events mimic parsing an empty stk:task element with the stk namespace declared, so
      // the appender still reaches its end-of-task hook, the merger its endDocument hook, and the
      // new commands run against a fresh task.
      AttributesImpl vAtts = new AttributesImpl();
      vCommandsAggregator.startDocument();
      vCommandsAggregator.startPrefixMapping(STK.updateTask.prefix(), STK.updateTask.ns());
      vCommandsAggregator.startElement(STK.task.ns(), STK.task.lName(), STK.task.qName(), vAtts);
      vCommandsAggregator.endElement(STK.task.ns(), STK.task.lName(), STK.task.qName());
      vCommandsAggregator.endPrefixMapping(STK.updateTask.prefix());
      vCommandsAggregator.endDocument();
    }
    // Swapping in the rewritten bytes makes the parent store the aggregated document instead of
    // the raw command list.
    pStreamHandler.substituteStream(vOut.getInputStream(true));
    return super.hSaveItem(pPreviousItemDef, pUriRes, pStreamHandler, pUser, pMode, pTrans);
  }

  @Override
  public void xFillItem(IHItem pItem, IHItemDef pPreviousItemDef, String pUriRes, boolean pIsRemoveRes, HStreamHandler pStreamHandler) throws Exception {
    // The title comes from the task, its commands replayed from the content being saved.
    ISrcTask vTask = pStreamHandler != null ? WspSrcTask.readTask((WspSrcNodeItem) pPreviousItemDef.getSrcNode(), pStreamHandler.hGetCachedInputStream()) : null;
    // The title is only set when a stream handler was given and a task could be read; otherwise
    // the parent fills the item alone.
    if (vTask != null) ((HItemDef) pItem).fTitle = vTask.getActTitle();
    super.xFillItem(pItem, pPreviousItemDef, pUriRes, pIsRemoveRes, pStreamHandler);
  }

  @Override
  public void executeAct(IHItemDef pItemDef, Object... pOptions) {
    try {
      ISrcNode vSrc = pItemDef.getSrcNode();
      ISrcTask vTask = (ISrcTask) vSrc.getAspect(ISrcTask.TYPE);
      IActSchedulable vSchedulable = (IActSchedulable) vSrc.getAspect(IActSchedulable.TYPE);
      IAct.ActStage vStage = vTask.getActStage();
      if (vStage == IAct.ActStage.forthcoming) {
        ILcTransition vTransition = getLifeCycle().getTransitionOnEvent("triggerOnScheduler", pItemDef.getSrcNode(), null);
        if (vTransition != null) {
          // For a transition whose code is open, the command document becomes updateTask wrapping
          // execTransition with transition set to open.
          String vUpdate = WAKEUP_TASK.replace("%s", vTransition.getCodeTransition());
          HStreamHandler vStreamHandler = new HStreamHandler(new ByteArrayInputStream(vUpdate.getBytes()));
          IHWorkspace vWsp = pItemDef.hGetWorkspace();
          // The save runs in its own transaction: committed on success, rolled back on any
          // exception or error, which is then rethrown wrapped.
          IHTransaction vTrans = vWsp.hTransactionOpen();
          try {
            // The item is both the previous definition and the one saved; uri and user are null
            // and mode is -1, as this wakeup passes them to hSaveItem.
            hSaveItem(pItemDef, null, vStreamHandler, null, -1, vTrans);
            vWsp.hTransactionCommit(vTrans);
          } catch (Exception | Error e) {
            vWsp.hTransactionRollback(vTrans);
            throw TunneledException.wrap(e);
          }

        }
      }
      // Runs whether or not a transition fired: the scheduled date is kept, and false is the value
      // setScheduledDt derives from addToScheduler equal to false.
      vSchedulable.setScheduled(vSchedulable.getScheduledDt(), false);
    } catch (Exception e) {
      // Any exception, checked or unchecked, leaves wrapped in a TunneledException.
      throw TunneledException.wrap(e);
    }
  }

  public boolean isDropHistory() {
    return fDropHistory;
  }

  /**
   * Takes effect on the next hSaveItem, which picks the aggregator from this flag.
   */
  public void setDropHistory(boolean pDropHistory) {
    fDropHistory = pDropHistory;
  }

  /**
   * Consumes one stk:updateTask command document: each command element is applied to the task and
   * then forwarded to the given handler, so the output records the commands that ran. The root
   * element, the stk prefix mapping and the document start and end are not forwarded, so the
   * commands can be spliced into an element already open in another document.
   */
  protected static class TaskCommandExecutor extends XMLFilterImpl implements LexicalHandler {
    protected String fAttRefUriNs;
    protected String fAttRefUriLocalName;
    protected LexicalHandler fLexicalHandler;
    protected IHWorkspace fWsp;
    protected HModuleSaveTask fModuleSave;
    protected ISrcTask fTask;
    /**
     * Src ids referenced by the description; null until a setDescription is seen, which is how
     * updateTouchedContents knows to do nothing.
     */
    protected List<String> fSrcIdContentsToAdd;
    /**
     * fRootTagRead flips on the first element; fInDescription is true between the start and end of
     * setDescription and enables the reference scan on non-stk elements.
     */
    protected boolean fRootTagRead;
    protected boolean fInDescription;

    public TaskCommandExecutor(IHWorkspace pWsp, HModuleSaveTask pModuleSave, ISrcTask pTask, ContentHandler pSerializer) {
      // Attribute, namespace plus local name, that description elements use to reference content.
      fAttRefUriNs = "http://www.utc.fr/ics/scenari/v3/core";
      fAttRefUriLocalName = "refUri";
      fRootTagRead = false;
      fInDescription = false;
      fWsp = pWsp;
      fModuleSave = pModuleSave;
      fTask = pTask;
      setContentHandler(pSerializer);
      // The handler must also be a LexicalHandler, since it is cast here.
      fLexicalHandler = (LexicalHandler) pSerializer;
    }

    @Override
    public void startElement(String pUri, String pLocalName, String pQName, Attributes pAtts) throws SAXException {
      // The first element must be updateTask in the task namespace, otherwise parsing stops; it is
      // swallowed so only its children reach the output.
      if (!fRootTagRead) {
        if ((pUri == STK.updateTask.ns()) && (pLocalName == STK.updateTask.lName())) {
          fRootTagRead = true;
          return;
        } else {
          throw new SAXException("Root tag unknown for updating task : " + pQName);
        }
      } else if (pLocalName == STK.execTransition.lName()) {
        try {
          IWspSrc vWspSrc = fTask.getAspect(IWspSrc.WSPSRC_ASPECT_TYPE);
          // The transition is resolved from the transition attribute; an unknown code aborts the
          // whole save.
          ILcTransition vTransition = fModuleSave.getLifeCycle().getTransition(vWspSrc, pAtts.getValue("transition"), null);
          if (vTransition == null) {
            throw LogMgr.newException("Life cycle transition '" + pAtts.getValue("transition") + "' not found for '" + fTask + "'.");
          }
          // The permission check runs before the transition executes.
          vTransition.checkPerms(vWspSrc);
          vTransition.executeTransition(vWspSrc, null);
          String vNewState = fTask.getAspect(ILifeCycleAspect.TYPE).getLcState();
          // The forwarded element gains the resulting lifecycle state and, when the task has one,
          // the act stage name.
          AttributesImpl vAtts = new AttributesImpl(pAtts);
          vAtts.addAttribute("", "newState", "newState", "CDATA", vNewState);
          if (fTask.getActStage() != null) vAtts.addAttribute("", "newActStage", "newActStage", "CDATA", fTask.getActStage().name());
          pAtts = vAtts;
        } catch (Exception e) {
          throw TunneledException.wrap(e);
        }
      } else if (pLocalName == STK.setScheduledDt.lName()) {
        String vDt = pAtts.getValue("newDt");
        String vAdd = pAtts.getValue("addToScheduler");
        // A missing or empty newDt gives 0, and other non-numeric text throws
        // NumberFormatException; setDeadline and setCompletedDt follow the same rule.
        long vNewDt = (vDt == null) || (vDt.length() == 0) ? 0 : Long.parseLong(vDt);
        // The task is added to the scheduler unless addToScheduler is exactly false: absent or any
        // other value counts as true.
        try {
          ((IActSchedulable) fTask.getAspect(IActSchedulable.TYPE)).setScheduled(vNewDt, (vAdd == null) || !vAdd.equals("false"));
        } catch (Exception e) {
          throw TunneledException.wrap(e);
        }
      } else if (pLocalName == STK.setTitle.lName()) {
        String vNewTile = pAtts.getValue("newTitle");
        fTask.setActTitle(vNewTile);
      } else if (pLocalName == STK.setDeadline.lName()) {
        String vDt = pAtts.getValue("newDt");
        long vNewDt = (vDt == null) || (vDt.length() == 0) ? 0 : Long.parseLong(vDt);
        fTask.setDeadline(vNewDt);
      } else if (pLocalName == STK.setCompletedDt.lName()) {
        String vDt = pAtts.getValue("newDt");
        long vNewDt = (vDt == null) || (vDt.length() == 0) ? 0 : Long.parseLong(vDt);
        fTask.setCompletedDt(vNewDt);
      } else if (pLocalName == STK.putUser.lName()) {
        // When resp yields null nothing happens; an unknown account aborts the save through
        // findUser.
        String[] vNewResps = ObjectConverter.getStringList(pAtts.getValue("resp"));
        String vAccount = pAtts.getValue("account");
        if (vNewResps != null) {
          fTask.updateInvolvedUser(findUser(vAccount), vNewResps, null);
        }
      } else if (pLocalName == STK.removeUser.lName()) {
        // Unlike putUser, an unknown account is silently ignored here.
        String[] vRespsToRemove = ObjectConverter.getStringList(pAtts.getValue("resp"));
        if (vRespsToRemove != null) {
          String vAccount = pAtts.getValue("account");
          try {
            IUser vUser = fWsp.hGetRepository().getUniverse().getUserMgr().getUser(vAccount);
            if (vUser != null) {
              fTask.updateInvolvedUser(vUser, null, vRespsToRemove);
            }
          } catch (Exception e) {
            throw TunneledException.wrap(e);
          }
        }
      } else if (pLocalName == STK.putTouchedContent.lName()) {
        // The content must exist, else the save fails with a message naming the src id.
        String vSrcId = pAtts.getValue("srcId");
        ISrcContent vContent;
        try {
          vContent = SrcFeatureIds.findContentById(fWsp.findNodeByUri(""), vSrcId);
          if (vContent == null) throw new ScException("Content not found.");
        } catch (Exception e) {
          throw TunneledException.wrap(LogMgr.addMessage(e, "Unable to find content id '" + vSrcId + "'."));
        }
        fTask.putActTouchedContent(vContent);
      } else if (pLocalName == STK.removeTouchedContent.lName()) {
        String vSrcId = pAtts.getValue("srcId");
        // Removal goes by src id alone, without resolving the content.
        fTask.removeActTouchedContent(vSrcId);
      } else if (pLocalName == STK.setDescription.lName()) {
        // Each setDescription starts a fresh reference list, so if several appear only the last
        // one's references drive updateTouchedContents.
        fSrcIdContentsToAdd = new ArrayList<String>();
        fInDescription = true;
      }

      // Forwarding happens after the command ran, so execTransition is written with its added
      // attributes.
      super.startElement(pUri, pLocalName, pQName, pAtts);
      // Only elements outside the stk namespace, the description's own markup, are scanned for
      // content references.
      if (pUri == STK.task.ns()) return;
      if (fInDescription) {
        String vValue = pAtts.getValue(fAttRefUriNs, fAttRefUriLocalName);
        if (vValue != null) {
          // Valid src ids are collected; non-empty values that are not src ids are only traced,
          // and empty ones ignored.
          if (SrcFeatureIds.isSrcId(vValue)) {
            fSrcIdContentsToAdd.add(vValue);
          } else if (vValue.length() > 0) {
            LogMgr.publishTrace("Invalid ref srcId to content in task : " + vValue);
          }
        }
      }
    }

    /**
     * Unlike the lookup in removeUser, a missing user is an error here.
     */
    protected IUser findUser(String pAccount) {
      try {
        IUser vUser = fWsp.hGetRepository().getUniverse().getUserMgr().getUser(pAccount);
        if (vUser == null) throw new ScException("User not found.");
        return vUser;
      } catch (Exception e) {
        throw TunneledException.wrap(LogMgr.addMessage(e, "Unable to find user '" + pAccount + "'."));
      }
    }

    @Override
    public void endElement(String pUri, String pLocalName, String pQName) throws SAXException {
      // Closing the root runs the touched-content reconciliation and is not forwarded, matching
      // the swallowed start tag.
      if (pUri == STK.updateTask.ns()) {
        if (pLocalName == STK.updateTask.lName()) {
          updateTouchedContents();
          return;
        } else if (pLocalName == STK.setDescription.lName()) {
          fInDescription = false;
        }
      }
      // Every other end tag, setDescription included, is forwarded.
      super.endElement(pUri, pLocalName, pQName);
    }

    /**
     * Makes the task's touched contents match the references of the last description. Each
     * reference is resolved and compared by src id against a copy of the current list; matches
     * leave the copy, unmatched ones are put on the task, and whatever remains in the copy is
     * removed from the task. Example: touched A and B, description refs B and C: C is put, A
     * removed, B kept.
     */
    protected void updateTouchedContents() {
      try {
        if (fSrcIdContentsToAdd == null) return;
        Collection<IActTouchedContent> vOldColl = fTask.getActTouchedContents();
        List<IActTouchedContent> vOldList = vOldColl != null ? new ArrayList<IActTouchedContent>(vOldColl) : Collections.emptyList();
        for (String vRef : fSrcIdContentsToAdd) {
          ISrcContent vNewContent = SrcFeatureIds.findContentById(fWsp.findNodeByUri(""), vRef);
          // A reference that resolves to no content or no src id aborts the save.
          if (vNewContent == null) throw new ScException("Content not found : " + vRef);
          String vSrcId = SrcFeatureIds.getSrcId(vNewContent);
          if (vSrcId == null) throw new ScException("Content not found : " + vRef);
          boolean vFound = false;
          for (int i = 0; i < vOldList.size(); i++) {
            IActTouchedContent vOldContent = vOldList.get(i);
            if (vOldContent.getActTouchedSrcId().equals(vSrcId)) {
              vFound = true;
              vOldList.remove(i);
              break;
            }
          }
          if (!vFound) {
            fTask.putActTouchedContent(vNewContent);
          }
        }
        for (IActTouchedContent vOldContent : vOldList) {
          fTask.removeActTouchedContent(vOldContent.getActTouchedSrcId());
        }
      } catch (Exception e) {
        throw TunneledException.wrap(e);
      }
    }

    @Override
    public void startPrefixMapping(String pPrefix, String pUri) throws SAXException {
      // The stk prefix mapping is not forwarded, like the root element it belongs to.
      if (pPrefix == STK.task.prefix()) return;
      super.startPrefixMapping(pPrefix, pUri);
    }

    @Override
    public void endPrefixMapping(String pPrefix) throws SAXException {
      if (pPrefix == STK.task.prefix()) return;
      super.endPrefixMapping(pPrefix);
    }

    @Override
    public void startDocument() throws SAXException {
    }

    @Override
    public void endDocument() throws SAXException {
    }

    @Override
    public void error(SAXParseException pE) throws SAXException {
      throw pE;
    }

    @Override
    public void fatalError(SAXParseException pE) throws SAXException {
      throw pE;
    }

    @Override
    public void startDTD(String pName, String pPublicId, String pSystemId) throws SAXException {
      if (fLexicalHandler != null) {
        fLexicalHandler.startDTD(pName, pPublicId, pSystemId);
      }
    }

    @Override
    public void endDTD() throws SAXException {
      if (fLexicalHandler != null) {
        fLexicalHandler.endDTD();
      }
    }

    @Override
    public void startEntity(String pName) throws SAXException {
      if (fLexicalHandler != null) {
        fLexicalHandler.startEntity(pName);
      }
    }

    @Override
    public void endEntity(String pName) throws SAXException {
      if (fLexicalHandler != null) {
        fLexicalHandler.endEntity(pName);
      }
    }

    @Override
    public void startCDATA() throws SAXException {
      if (fLexicalHandler != null) {
        fLexicalHandler.startCDATA();
      }
    }

    @Override
    public void endCDATA() throws SAXException {
      if (fLexicalHandler != null) {
        fLexicalHandler.endCDATA();
      }
    }

    @Override
    public void comment(char[] pCh, int pStart, int pLength) throws SAXException {
      if (fLexicalHandler != null) {
        fLexicalHandler.comment(pCh, pStart, pLength);
      }
    }

  }

  /**
   * Common base of the two rewriting strategies: it walks the stored task document as a SAX filter
   * and holds the incoming command stream. Subclasses decide where the serializer receives events
   * and when the executor runs.
   */
  protected static abstract class TaskCommandAggregator extends XMLFilterImpl implements LexicalHandler {
    protected IHItemDef fItem;
    protected HModuleSaveTask fModuleSave;
    /**
     * Incoming command stream, parsed once by the subclass hook.
     */
    protected InputStream fInputToAggreg;
    protected LexicalHandler fLexicalHandler;

    public TaskCommandAggregator(HModuleSaveTask pModuleSave, IHItemDef pItem, InputStream pInputToAggreg) {
      fItem = pItem;
      fModuleSave = pModuleSave;
      fInputToAggreg = pInputToAggreg;
    }

    /**
     * Called once, before parsing, to hand over the serializer.
     */
    public abstract void setResultSerializer(ISerializerHandler pSer);

    @Override
    public void setContentHandler(ContentHandler pHandler) {
      super.setContentHandler(pHandler);
      // Keeps the lexical target in step with the content handler; the handler must implement
      // LexicalHandler, and null disables lexical forwarding.
      fLexicalHandler = (LexicalHandler) pHandler;
    }

    @Override
    public void error(SAXParseException pE) throws SAXException {
      throw pE;
    }

    @Override
    public void fatalError(SAXParseException pE) throws SAXException {
      throw pE;
    }

    @Override
    public void startDTD(String pName, String pPublicId, String pSystemId) throws SAXException {
      if (fLexicalHandler != null) {
        fLexicalHandler.startDTD(pName, pPublicId, pSystemId);
      }
    }

    @Override
    public void endDTD() throws SAXException {
      if (fLexicalHandler != null) {
        fLexicalHandler.endDTD();
      }
    }

    @Override
    public void startEntity(String pName) throws SAXException {
      if (fLexicalHandler != null) {
        fLexicalHandler.startEntity(pName);
      }
    }

    @Override
    public void endEntity(String pName) throws SAXException {
      if (fLexicalHandler != null) {
        fLexicalHandler.endEntity(pName);
      }
    }

    @Override
    public void startCDATA() throws SAXException {
      if (fLexicalHandler != null) {
        fLexicalHandler.startCDATA();
      }
    }

    @Override
    public void endCDATA() throws SAXException {
      if (fLexicalHandler != null) {
        fLexicalHandler.endCDATA();
      }
    }

    @Override
    public void comment(char[] pCh, int pStart, int pLength) throws SAXException {
      if (fLexicalHandler != null) {
        fLexicalHandler.comment(pCh, pStart, pLength);
      }
    }
  }

  /**
   * Ajoute les commandes à la suite de la tâche
   */
  protected static class TaskCommandAppender extends TaskCommandAggregator {

    public TaskCommandAppender(HModuleSaveTask pModuleSave, IHItemDef pItem, InputStream pInputToAppend) {
      super(pModuleSave, pItem, pInputToAppend);
    }

    @Override
    public void setResultSerializer(ISerializerHandler pSer) {
      // Stored content is copied straight to the serializer.
      setContentHandler(pSer);
    }

    @Override
    public void endElement(String pUri, String pLocalName, String pQName) throws SAXException {
      // When the stored task element closes, a new update dated now and signed by the thread's
      // user, if any, is written before the task closes, and the executed commands land inside it,
      // after all the old updates.
      if ((pUri == STK.task.ns()) && (pLocalName == STK.task.lName())) {
        SaxAttributes vAtts = new SaxAttributes(2);
        IUser vUser = ThreadUser.getUser();
        if (vUser != null) {
          vAtts.add("by", vUser.getAccount());
        }
        vAtts.add("date", Long.toString(System.currentTimeMillis()));

        getContentHandler().startElement(STK.update.ns(), STK.update.lName(), STK.update.qName(), vAtts);
        XMLReader vXmlReader = PoolXmlReader.singleton().popXmlReader(true);
        try {
          // The task is read in save mode from the item's node, and the executor mutates it as the
          // commands are replayed.
          ISrcTask vTask = WspSrcTask.readTaskInSave((WspSrcNodeItem) fItem.getSrcNode());
          TaskCommandExecutor vCommandHandler = new TaskCommandExecutor(fItem.hGetWorkspace(), fModuleSave, vTask, getContentHandler());
          vXmlReader.setContentHandler(vCommandHandler);
          // Registering the executor as lexical handler carries the comments and CDATA of the
          // commands through.
          vXmlReader.setProperty("http://xml.org/sax/properties/lexical-handler", vCommandHandler);
          vXmlReader.parse(new InputSource(fInputToAggreg));
        } catch (Exception e) {
          throw TunneledException.wrap(e);
        } finally {
          PoolXmlReader.singleton().freeXmlReader(vXmlReader);
        }
        getContentHandler().endElement(STK.update.ns(), STK.update.lName(), STK.update.qName());
      }
      // The task end tag itself passes through after the new update.
      super.endElement(pUri, pLocalName, pQName);
    }

  }

  /**
   * Fusionne les éléments de la tâche et les commandes encore jouables en un XML standard. Pour ceci, la tâche et les commandes sont parsées.
   * Pour la tâche, les éléments sont relus et aiguillés vers le résultat à fusionner. Pour les commandes, un exécuteur est mis en place et on
   * fait les choses. Le sax filter est utilisé, comme quoi il a du bon...
   */
  protected static class TaskCommandMerger extends TaskCommandAggregator {
    /**
     * Serializer for the merged output; it is not the content handler, which is set only while a
     * comment or description subtree passes.
     */
    protected ISerializerHandler fMergedResult;
    /**
     * True while the incoming commands are replayed, so events reaching this filter then come from
     * the executor and not from the stored document.
     */
    protected boolean            fInCommandExecutor;

    /**
     * Reusable attribute buffer, reset before each element written.
     */
    protected SaxAttributes      fAtts = new SaxAttributes(2);
    /**
     * Author and date of the stored update being walked, copied onto rewrapped comments.
     */
    protected String             fCurrentUser;
    protected String             fCurrentDt;
    /**
     * The last transition, description, scheduled date with its flag, and the touched-content set
     * after applying put and remove in order, across stored and incoming commands.
     */
    protected String             fLastTransition;
    protected DocumentImpl       fLastDescDoc;
    protected String             fLastSched;
    protected String             fLastSchedAdded;
    protected Set<String>        fLastTouchedContents;

    public TaskCommandMerger(HModuleSaveTask pModuleSave, IHItemDef pItem, InputStream pInputToMerge) {
      super(pModuleSave, pItem, pInputToMerge);
    }

    @Override
    public void setResultSerializer(ISerializerHandler pSer) {
      fMergedResult = pSer;
    }

    @Override
    public void startDocument() throws SAXException {
      // Only the stored document's start writes the output root; the still empty attribute buffer
      // gives a bare stk:task.
      if (fInCommandExecutor) return;
      fMergedResult.startDocument();
      fMergedResult.startElement(STK.task.ns(), STK.task.lName(), STK.task.qName(), fAtts);
    }

    @Override
    public void endDocument() throws SAXException {
      // Everything merged is emitted here, once the stored document has been fully walked.
      if (fInCommandExecutor) return;
      try {
        // Démarrage du mode écriture réduit (pas d'aiguillage possible)
        fAtts.reset();
        IUser vUser = ThreadUser.getUser();
        if (vUser != null) {
          fAtts.add("by", vUser.getAccount());
        }
        fAtts.add("date", Long.toString(System.currentTimeMillis()));
        // Opens the single new update that receives incoming comments, then the consolidated state
        // and the description.
        fMergedResult.startElement(STK.update.ns(), STK.update.lName(), STK.update.qName(), fAtts);
        XMLReader vXmlReader = PoolXmlReader.singleton().popXmlReader(true);
        ISrcTask vTask = WspSrcTask.readTaskInSave((WspSrcNodeItem) fItem.getSrcNode());
        try {
          // Set before parsing so comment wrapping and the document hooks behave differently while
          // the executor forwards to this filter; reset in finally.
          fInCommandExecutor = true;
          // The executor forwards to this merger, so incoming commands are recorded in the same
          // fields as the stored ones.
          TaskCommandExecutor vCommandHandler = new TaskCommandExecutor(fItem.hGetWorkspace(), fModuleSave, vTask, this);
          vXmlReader.setContentHandler(vCommandHandler);
          vXmlReader.setProperty("http://xml.org/sax/properties/lexical-handler", vCommandHandler);
          vXmlReader.parse(new InputSource(fInputToAggreg));
        } catch (Exception e) {
          throw TunneledException.wrap(e);
        } finally {
          fInCommandExecutor = false;
          PoolXmlReader.singleton().freeXmlReader(vXmlReader);
        }

        // Execution en dur, puis description
        if (fLastTransition != null) {
          fAtts.reset();
          fAtts.add("transition", fLastTransition);
          fMergedResult.startElement(STK.execTransition.ns(), STK.execTransition.lName(), STK.execTransition.qName(), fAtts);
          fMergedResult.endElement(STK.execTransition.ns(), STK.execTransition.lName(), STK.execTransition.qName());
        }
        // Title, users, deadline and completed date come from the task after replay rather than
        // from recorded commands; zero dates are omitted.
        if (vTask.getActTitle() != null) {
          fAtts.reset();
          fAtts.add("newTitle", vTask.getActTitle());
          fMergedResult.startElement(STK.setTitle.ns(), STK.setTitle.lName(), STK.setTitle.qName(), fAtts);
          fMergedResult.endElement(STK.setTitle.ns(), STK.setTitle.lName(), STK.setTitle.qName());
        }
        for (IInvolvedUser vInvolvedUser : vTask.getInvolvedUsers()) {
          fAtts.reset();
          fAtts.add("account", vInvolvedUser.getInvolvedAccount());
          // Responsibilities are joined back into the single resp attribute that putUser reads.
          fAtts.add("resp", ArrayUtils.join(vInvolvedUser.getUserResponsibilities()));
          fMergedResult.startElement(STK.putUser.ns(), STK.putUser.lName(), STK.putUser.qName(), fAtts);
          fMergedResult.endElement(STK.putUser.ns(), STK.putUser.lName(), STK.putUser.qName());
        }
        if (vTask.getDeadline() != 0) {
          fAtts.reset();
          fAtts.add("newDt", Long.toString(vTask.getDeadline()));
          fMergedResult.startElement(STK.setDeadline.ns(), STK.setDeadline.lName(), STK.setDeadline.qName(), fAtts);
          fMergedResult.endElement(STK.setDeadline.ns(), STK.setDeadline.lName(), STK.setDeadline.qName());
        }
        if (vTask.getCompletedDt() != 0) {
          fAtts.reset();
          fAtts.add("newDt", Long.toString(vTask.getCompletedDt()));
          fMergedResult.startElement(STK.setCompletedDt.ns(), STK.setCompletedDt.lName(), STK.setCompletedDt.qName(), fAtts);
          fMergedResult.endElement(STK.setCompletedDt.ns(), STK.setCompletedDt.lName(), STK.setCompletedDt.qName());
        }
        if (fLastSched != null) { // addToScheduler ne peut exister qu'avec un setDt
          fAtts.reset();
          fAtts.add("newDt", fLastSched);
          // addToScheduler is written only if the last setScheduledDt carried it, so its
          // absent-means-true default survives.
          if (fLastSchedAdded != null) {
            fAtts.add("addToScheduler", fLastSchedAdded);
          }
          fMergedResult.startElement(STK.setScheduledDt.ns(), STK.setScheduledDt.lName(), STK.setScheduledDt.qName(), fAtts);
          fMergedResult.endElement(STK.setScheduledDt.ns(), STK.setScheduledDt.lName(), STK.setScheduledDt.qName());
        }
        // Stored put A and put B, then incoming remove A, leave just B, written as one
        // putTouchedContent; HashSet order leaves the output order unspecified.
        if (fLastTouchedContents != null) {
          for (String vSrcId : fLastTouchedContents) {
            fAtts.reset();
            fAtts.add("srcId", vSrcId);
            fMergedResult.startElement(STK.putTouchedContent.ns(), STK.putTouchedContent.lName(), STK.putTouchedContent.qName(), fAtts);
            fMergedResult.endElement(STK.putTouchedContent.ns(), STK.putTouchedContent.lName(), STK.putTouchedContent.qName());
          }
        }
        if (fLastDescDoc != null) {
          // The description DOM is written as a node, which requires the result serializer to be
          // the XMLSerializer that hSaveItem supplies.
          XMLSerializer vDomSer = (XMLSerializer) fMergedResult;
          try {
            vDomSer.serializeNode(fLastDescDoc.getDocumentElement());
          } catch (Exception e) {
            throw TunneledException.wrap(e);
          }
        }

        // Closes the new update, the task root and the document, in that order.
        fMergedResult.endElement(STK.update.ns(), STK.update.lName(), STK.update.qName());
        fMergedResult.endElement(STK.task.ns(), STK.task.lName(), STK.task.qName());
        fMergedResult.endDocument();
      } catch (Exception e) {
        throw TunneledException.wrap(e);
      }
    }

    /**
     * Stored and incoming elements both pass here; only stk-namespace elements are inspected, and
     * any element reaches the output only while a subtree handler is set.
     */
    @Override
    public void startElement(String pUri, String pLocalName, String pQName, Attributes pAtts) throws SAXException {
      if (pUri == STK.task.ns()) {
        if (pLocalName == STK.update.lName()) {
          // Each stored update's author and date are remembered for the comments inside it.
          fCurrentUser = pAtts.getValue("by");
          fCurrentDt = pAtts.getValue("date");
        } else if (pLocalName == STK.addComment.lName()) {
          // A stored comment gets its own update with the original author and date; an incoming
          // one already sits in the open new update.
          if (!fInCommandExecutor) {
            fAtts.reset();
            fAtts.add("by", fCurrentUser);
            fAtts.add("date", fCurrentDt);
            fMergedResult.startElement(STK.update.ns(), STK.update.lName(), STK.update.qName(), fAtts);
          }
          // Routes the comment and its content straight to the result until its end tag.
          setContentHandler(fMergedResult);
        } else if (pLocalName == STK.setDescription.lName()) {
          // A description is captured as a DOM with setDescription as its root, replacing any
          // earlier one, so only the last survives.
          fLastDescDoc = new DocumentImpl();
          StreeDOMBuilder vDomBuilder = new StreeDOMBuilder(fLastDescDoc);
          vDomBuilder.startDocument();
          setContentHandler(vDomBuilder);
        } else if (pLocalName == STK.execTransition.lName()) {
          fLastTransition = pAtts.getValue("transition");
        } else if (pLocalName == STK.setScheduledDt.lName()) {
          fLastSched = pAtts.getValue("newDt");
          fLastSchedAdded = pAtts.getValue("addToScheduler");
        } else if (pLocalName == STK.putTouchedContent.lName()) {
          if (fLastTouchedContents == null) fLastTouchedContents = new HashSet<String>();
          fLastTouchedContents.add(pAtts.getValue("srcId"));
        } else if (pLocalName == STK.removeTouchedContent.lName()) {
          if (fLastTouchedContents != null) {
            fLastTouchedContents.remove(pAtts.getValue("srcId"));
          }
        }
      }
      // Forwards to whatever handler is current; with none set the event is dropped, which is how
      // stored commands other than comments and descriptions vanish.
      super.startElement(pUri, pLocalName, pQName, pAtts);
    }

    @Override
    public void endElement(String pUri, String pLocalName, String pQName) throws SAXException {
      if (pUri == STK.task.ns()) {
        // The end tag is written directly and the handler then cleared, so the super call below
        // does not write it twice.
        if (pLocalName == STK.addComment.lName()) {
          fMergedResult.endElement(pUri, pLocalName, pQName);
          if (!fInCommandExecutor) {
            fMergedResult.endElement(STK.update.ns(), STK.update.lName(), STK.update.qName());
          }
          setContentHandler(null);
        } else if (pLocalName == STK.setDescription.lName()) {
          // Finishes the DOM build; the handler is then cleared so the super call drops the event.
          getContentHandler().endElement(pUri, pLocalName, pQName);
          getContentHandler().endDocument();
          setContentHandler(null);
        }
      }
      super.endElement(pUri, pLocalName, pQName);
    }

  }

}
