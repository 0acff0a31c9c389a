package com.velvevo.m.bdp.item.fs;

import com.velvevo.m.bdp.item.IWspSrc;
import com.velvevo.m.bdp.itemtype.IHItemType;
import com.velvevo.m.bdp.module.save.task.HModuleSaveTask;
import com.velvevo.m.co.user.IUser;
import com.velvevo.m.co.user.ThreadUser;
import com.velvevo.src.ISrcContent;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.act.IActTouchedContent;
import com.velvevo.src.feature.fields.FieldsCollectorBuilder;
import com.velvevo.src.feature.fields.IFieldsCollector;
import com.velvevo.src.feature.fields.IFieldsProviderAspect;
import com.velvevo.src.feature.ids.SrcFeatureIds;
import com.velvevo.src.feature.responsibility.IInvolvedUser;
import com.velvevo.src.feature.tasks.ISrcTask;
import com.velvevo.src.helpers.base.SrcContentWrapper;

import eu.velvevo.commons.util.coder.ObjectConverter;
import eu.velvevo.commons.util.collections.ArrayUtils;
import eu.velvevo.xml.parser.PoolXmlReader;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Tâche portée par un item de workspace : l'item dont le contenu est un document stk:task (espace de
 * noms velvevo.eu:task:1.0), celui du module de sauvegarde des tâches : des éléments stk:update (by,
 * date) de commandes (setTitle, setDeadline, setCompletedDt, putUser, removeUser, putTouchedContent,
 * removeTouchedContent, execTransition). L'état de la tâche est celui que donnent ses commandes rejouées
 * dans l'ordre ; une modification ajoute au contenu de l'item une update de sa commande, enregistrée
 * par le module de sauvegarde du type de l'item. L'étape de l'acte n'est gardée qu'avec la transition
 * qui la change (newActStage de execTransition).
 */
public class WspSrcTask extends SrcContentWrapper implements ISrcTask, IFieldsProviderAspect {

  public static final String NS_TASK = "velvevo.eu:task:1.0";

  public static final String DATAKEY_tkTitle = FieldsCollectorBuilder.declareDataKey("tkTi");
  public static final String DATAKEY_tkDeadline = FieldsCollectorBuilder.declareDataKey("tkDeadline");
  public static final String DATAKEY_tkCompletedDt = FieldsCollectorBuilder.declareDataKey("tkCompletedDt");
  public static final String DATAKEY_tkCompletedBy = FieldsCollectorBuilder.declareDataKey("tkCompletedBy");
  /** Les comptes impliqués : par compte, la liste de ses responsabilités. */
  public static final String DATAKEY_tkUsers = FieldsCollectorBuilder.declareDataKey("tkUsers");

  static {
    FieldsCollectorBuilder.declareAlias("task", DATAKEY_tkTitle, DATAKEY_tkDeadline, DATAKEY_tkCompletedDt, DATAKEY_tkCompletedBy, DATAKEY_tkUsers);
  }

  protected String fRootQName;
  protected String fTitle;
  protected long fDeadline;
  protected long fCompletedDt;
  protected String fCompletedBy;
  protected ActStage fStage;
  /**
   * Insertion order keeps accounts in the order of their first putUser, which is the order tkUsers
   * reports them in.
   */
  protected Map<String, IInvolvedUser> fUsers = new LinkedHashMap<String, IInvolvedUser>();
  protected Set<String> fTouched = new LinkedHashSet<String>();
  /** Tâche lue pendant son enregistrement : ses modifications ne sont appliquées qu'en mémoire. */
  protected boolean fInSave;

  protected WspSrcTask(WspSrcNodeItem pItem) {
    super(pItem);
  }

  /** La tâche de l'item, null si son contenu n'est pas un document stk:task. */
  public static WspSrcTask readTask(WspSrcNodeItem pItem) throws Exception {
    // Only a non-empty single file is parsed.
    if (pItem.getContentStatus() != 1 || pItem.getContentSize() <= 0) return null;
    WspSrcTask vTask = new WspSrcTask(pItem);
    return vTask.xLoad() ? vTask : null;
  }

  /** La tâche de l'item d'après le contenu pContent (fermé après lecture), null si ce n'est pas un document stk:task. */
  public static WspSrcTask readTask(WspSrcNodeItem pItem, InputStream pContent) throws Exception {
    WspSrcTask vTask = new WspSrcTask(pItem);
    return vTask.xLoad(pContent) ? vTask : null;
  }

  /**
   * La tâche de l'item pendant son enregistrement par le module de sauvegarde des tâches, qui écrit
   * les commandes dans le nouveau contenu : le contenu précédent rejoué (aucun pour un nouvel item),
   * ses modifications appliquées en mémoire seulement.
   */
  public static WspSrcTask readTaskInSave(WspSrcNodeItem pItem) throws Exception {
    WspSrcTask vTask = new WspSrcTask(pItem);
    vTask.fInSave = true;
    // An item without content starts as an empty task.
    if (pItem.getContentStatus() == 1 && pItem.getContentSize() > 0) vTask.xLoad();
    return vTask;
  }

  /**
   * Les tâches des items du workspace, par uri ; options : "account" suivi d'un compte, les tâches où
   * ce compte est impliqué.
   */
  public static Iterator<ISrcTask> scanTasks(HWorkspaceFs pWsp, Object... pOptions) throws Exception {
    String vAccount = null;
    // Options are read in pairs: an odd trailing option is ignored, and the last "account" wins.
    for (int i = 0; i + 1 < pOptions.length; i += 2) {
      if ("account".equals(pOptions[i])) vAccount = (String) pOptions[i + 1];
    }
    List<XItemCache> vItems;
    synchronized (pWsp) {
      // All items are loaded so the uri map is complete. The map is copied under the lock, and the
      // tasks are read outside it.
      if (pWsp.hGetStatusItemLoaded() != HWorkspaceFs.STATUS_ALL_ITEM_LOADED_OK) pWsp.enableModeAllItemsLoaded();
      vItems = new ArrayList<XItemCache>(pWsp.fItemsByUri.values());
    }
    // Sorting by uri gives a stable order across scans.
    vItems.sort((pA, pB) -> pA.getUri().compareTo(pB.getUri()));
    List<ISrcTask> vTasks = new ArrayList<ISrcTask>();
    for (XItemCache vItem : vItems) {
      ISrcTask vTask = vItem.getSource().getAspect(ISrcTask.TYPE);
      if (vTask != null && (vAccount == null || vTask.getInvolvedUser(vAccount) != null)) vTasks.add(vTask);
    }
    return vTasks.iterator();
  }

  public WspSrcNodeItem getItem() {
    return (WspSrcNodeItem) fSubSrcContent;
  }

  @Override
  protected Object getAspectForThis(ISrcAspectDef pType) throws Exception {
    if (pType == ISrcTask.TYPE || pType == ISrcContent.TYPE || pType == IFieldsProviderAspect.TYPE) return this;
    // Every other aspect is taken from the item.
    return getItem().getAspect(pType);
  }

  /** Rejoue les commandes du contenu de l'item ; faux si ce n'est pas un document stk:task. */
  protected boolean xLoad() throws Exception {
    return xLoad(getItem().newInputStream(false));
  }

  protected boolean xLoad(InputStream pContent) throws Exception {
    // State is reset before replay so a reload does not add onto the previous commands. fStage and
    // fRootQName are not reset here: fRootQName must be cleared by the caller, otherwise the root
    // is not checked and any document passes as a task.
    fTitle = null;
    fDeadline = fCompletedDt = 0;
    fCompletedBy = null;
    fUsers.clear();
    fTouched.clear();
    XMLReader vReader = PoolXmlReader.singleton().popXmlReader(true);
    try (InputStream vIn = pContent) {
      vReader.setContentHandler(new DefaultHandler() {
        protected String fBy;
        @Override
        public void startElement(String pUri, String pLocalName, String pQName, Attributes pAtts) throws SAXException {
          // The first element decides. Any root other than stk:task aborts the parse, and that is
          // reported as "not a task".
          if (fRootQName == null) {
            if (!NS_TASK.equals(pUri) || !"task".equals(pLocalName)) throw new SAXException("not a task");
            fRootQName = pQName;
          } else if (NS_TASK.equals(pUri)) {
            // Every element in the task namespace is passed to xApply. An update element matches
            // no command and only sets the author for the commands inside it.
            xApply(pLocalName, pAtts, fBy);
            if ("update".equals(pLocalName)) fBy = pAtts.getValue("by");
          }
        }
      });
      vReader.parse(new InputSource(vIn));
    } catch (Exception e) {
      // Contenu qui n'est pas du XML, ou dont la racine n'est pas stk:task : pas une tâche.
      if (fRootQName == null) return false;
      throw e;
    } finally {
      PoolXmlReader.singleton().freeXmlReader(vReader);
    }
    return fRootQName != null;
  }

  protected void xApply(String pCmd, Attributes pAtts, String pBy) {
    String vDt = pAtts.getValue("newDt");
    // A missing or empty newDt means 0, which clears the date. A value that is not a number throws
    // and fails the whole load.
    long vNewDt = vDt == null || vDt.length() == 0 ? 0 : Long.parseLong(vDt);
    String vAccount = pAtts.getValue("account");
    String[] vResps = ObjectConverter.getStringList(pAtts.getValue("resp"));
    if (pCmd.equals("setTitle")) fTitle = pAtts.getValue("newTitle");
    else if (pCmd.equals("setDeadline")) fDeadline = vNewDt;
    else if (pCmd.equals("setCompletedDt")) {
      fCompletedDt = vNewDt;
      // Clearing the completion date also clears its author.
      fCompletedBy = vNewDt != 0 ? pBy : null;
    } else if (pCmd.equals("putUser") && vResps != null) xUpdateUser(vAccount, vResps, null);
    else if (pCmd.equals("removeUser") && vResps != null) xUpdateUser(vAccount, null, vResps);
    else if (pCmd.equals("putTouchedContent")) fTouched.add(pAtts.getValue("srcId"));
    else if (pCmd.equals("removeTouchedContent")) fTouched.remove(pAtts.getValue("srcId"));
    else if (pCmd.equals("execTransition") && pAtts.getValue("newActStage") != null) fStage = ActStage.valueOf(pAtts.getValue("newActStage"));
  }

  protected void xUpdateUser(String pAccount, String[] pToAdd, String[] pToRemove) {
    IInvolvedUser vUser = fUsers.get(pAccount);
    Set<String> vResps = new LinkedHashSet<String>();
    // Responsibilities are merged as a set. For example, {a,b} minus {a} gives {b}; removing b as
    // well drops the account.
    if (vUser != null) vResps.addAll(Arrays.asList(vUser.getUserResponsibilities()));
    if (pToAdd != null) vResps.addAll(Arrays.asList(pToAdd));
    if (pToRemove != null) vResps.removeAll(Arrays.asList(pToRemove));
    if (vResps.isEmpty()) fUsers.remove(pAccount);
    else fUsers.put(pAccount, new InvolvedUser(pAccount, vResps.toArray(new String[vResps.size()])));
  }

  /**
   * Ajoute au contenu de l'item une update de la commande pCmd (attributs nom, valeur...), par
   * l'utilisateur courant, l'enregistre, puis relit la tâche. Un item dont le type enregistre par le
   * module des tâches reçoit la commande seule (stk:updateTask), que ce module ajoute au contenu.
   */
  protected void xAddUpdate(String pCmd, String... pAtts) {
    IUser vUser = ThreadUser.getUser();
    // During save the command is applied in memory only, with the current user as author. Null
    // attribute values are skipped, as xAppendAtt does.
    if (fInSave) {
      AttributesImpl vAtts = new AttributesImpl();
      for (int i = 0; i + 1 < pAtts.length; i += 2) {
        if (pAtts[i + 1] != null) vAtts.addAttribute("", pAtts[i], pAtts[i], "CDATA", pAtts[i + 1]);
      }
      xApply(pCmd, vAtts, vUser != null ? vUser.getAccount() : null);
      return;
    }
    try {
      IHItemType vItemType = getItem().getAspect(IWspSrc.ITEMTYPE_ASPECT_TYPE);
      // Only the bare command is sent: the task save module adds the by and date of the update
      // itself.
      if (vItemType != null && vItemType.hGetModuleSave() instanceof HModuleSaveTask) {
        // Le module de sauvegarde des tâches ajoute lui-même la commande au contenu, dans une update.
        StringBuilder vCmd = new StringBuilder("<stk:updateTask xmlns:stk=\"").append(NS_TASK).append("\"><stk:").append(pCmd);
        for (int i = 0; i + 1 < pAtts.length; i += 2) xAppendAtt(vCmd, pAtts[i], pAtts[i + 1]);
        getItem().writeFrom(new ByteArrayInputStream(vCmd.append("/></stk:updateTask>").toString().getBytes(StandardCharsets.UTF_8)));
        // fRootQName must be cleared before xLoad so the reloaded root is checked again.
        fRootQName = null;
        xLoad();
        return;
      }
      // xmlns:stk is declared on the update itself so it stays valid whatever prefix the root
      // uses.
      StringBuilder vUpdate = new StringBuilder("<stk:update xmlns:stk=\"").append(NS_TASK).append('"');
      if (vUser != null) xAppendAtt(vUpdate, "by", vUser.getAccount());
      xAppendAtt(vUpdate, "date", Long.toString(System.currentTimeMillis()));
      vUpdate.append("><stk:").append(pCmd);
      for (int i = 0; i + 1 < pAtts.length; i += 2) xAppendAtt(vUpdate, pAtts[i], pAtts[i + 1]);
      vUpdate.append("/></stk:update>");
      String vXml;
      try (InputStream vIn = getItem().newInputStream(false)) {
        vXml = new String(vIn.readAllBytes(), StandardCharsets.UTF_8);
      }
      // The update goes before the last closing tag, which is the root's: "...</stk:task>" becomes
      // "...UPDATE</stk:task>".
      int vEnd = vXml.lastIndexOf("</");
      if (vEnd >= 0) vXml = vXml.substring(0, vEnd) + vUpdate + vXml.substring(vEnd);
      else {
        // Racine vide : <stk:task .../>
        vEnd = vXml.lastIndexOf("/>");
        // The root is closed with its own qualified name, e.g. "<t:task .../>" becomes "<t:task
        // ...>UPDATE</t:task>".
        vXml = vXml.substring(0, vEnd) + ">" + vUpdate + "</" + fRootQName + ">" + vXml.substring(vEnd + 2);
      }
      getItem().writeFrom(new ByteArrayInputStream(vXml.getBytes(StandardCharsets.UTF_8)));
      fRootQName = null;
      xLoad();
    } catch (Exception e) {
      // ISrcTask setters declare no checked exceptions, so failures are tunnelled.
      throw eu.velvevo.fw.util.lang.TunneledException.wrap(e);
    }
  }

  protected static void xAppendAtt(StringBuilder pBuf, String pName, String pValue) {
    if (pValue == null) return;
    // & is replaced first so the entities added next are not escaped twice. Values are written
    // inside double quotes.
    pBuf.append(' ').append(pName).append("=\"").append(pValue.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;")).append('"');
  }

  @Override
  public void fillFields(IFieldsCollector pCollector) throws Exception {
    pCollector.startIterate();
    for (String vKey = pCollector.nextUnfilledDataKey(); vKey != null; vKey = pCollector.nextUnfilledDataKey()) {
      if (vKey == DATAKEY_tkTitle) pCollector.setData(vKey, fTitle);
      else if (vKey == DATAKEY_tkDeadline && fDeadline != 0) pCollector.setData(vKey, fDeadline);
      else if (vKey == DATAKEY_tkCompletedDt && fCompletedDt != 0) pCollector.setData(vKey, fCompletedDt);
      else if (vKey == DATAKEY_tkCompletedBy) pCollector.setData(vKey, fCompletedBy);
      else if (vKey == DATAKEY_tkUsers) {
        Map<String, List<String>> vUsers = new LinkedHashMap<String, List<String>>();
        for (IInvolvedUser vUser : fUsers.values()) vUsers.put(vUser.getInvolvedAccount(), Arrays.asList(vUser.getUserResponsibilities()));
        pCollector.setData(vKey, vUsers);
      }
    }
    // The item then receives the same collector for its own fields.
    getItem().fillFields(pCollector);
  }

  @Override
  public String getActId() {
    try {
      String vId = SrcFeatureIds.getSrcId(getItem());
      // Falls back to the uri when the item has no id or the lookup fails.
      return vId != null ? vId : getItem().getSrcUri();
    } catch (Exception e) {
      return getItem().getSrcUri();
    }
  }

  @Override
  public String getActTitle() {
    return fTitle;
  }

  @Override
  public void setActTitle(String pTitle) {
    xAddUpdate("setTitle", "newTitle", pTitle);
  }

  @Override
  public ActStage getActStage() {
    return fStage;
  }

  @Override
  public void setActStage(ActStage pStage) {
    // The stage is held in memory only and no update is written, so another reading of the item
    // will not show it.
    fStage = pStage;
  }

  /** L'échéance, à défaut la date de l'item. */
  @Override
  public long getActSortingDt() {
    try {
      return fDeadline != 0 ? fDeadline : getItem().getLastModif();
    } catch (Exception e) {
      return 0;
    }
  }

  @Override
  public Collection<IActTouchedContent> getActTouchedContents() {
    List<IActTouchedContent> vList = new ArrayList<IActTouchedContent>();
    // Each touched content carries only its id.
    for (String vSrcId : fTouched) vList.add(() -> vSrcId);
    return vList;
  }

  @Override
  public IActTouchedContent getActTouchedContent(String pSrcId) {
    return fTouched.contains(pSrcId) ? () -> pSrcId : null;
  }

  @Override
  public void putActTouchedContent(ISrcContent pContent) {
    try {
      xAddUpdate("putTouchedContent", "srcId", SrcFeatureIds.getSrcId(pContent));
    } catch (Exception e) {
      throw eu.velvevo.fw.util.lang.TunneledException.wrap(e);
    }
  }

  @Override
  public void removeActTouchedContent(String pSrcId) {
    xAddUpdate("removeTouchedContent", "srcId", pSrcId);
  }

  @Override
  public long getDeadline() {
    return fDeadline;
  }

  @Override
  public void setDeadline(long pDt) {
    xAddUpdate("setDeadline", "newDt", Long.toString(pDt));
  }

  @Override
  public long getCompletedDt() {
    return fCompletedDt;
  }

  /** La date est enregistrée avec l'utilisateur courant, qui devient l'auteur de l'achèvement. */
  @Override
  public void setCompletedDt(long pDt) {
    xAddUpdate("setCompletedDt", "newDt", Long.toString(pDt));
  }

  @Override
  public String getCompletedBy() {
    return fCompletedBy;
  }

  /** Jusqu'à la relecture de la tâche : l'auteur enregistré est celui de l'update de la date d'achèvement. */
  @Override
  public void setCompletedBy(String pBy) {
    // The value is held in memory only; the next reload sets it back to the author of the
    // completion update.
    fCompletedBy = pBy;
  }

  @Override
  public Collection<IInvolvedUser> getInvolvedUsers() {
    return new ArrayList<IInvolvedUser>(fUsers.values());
  }

  @Override
  public IInvolvedUser getInvolvedUser(String pAccount) {
    return fUsers.get(pAccount);
  }

  @Override
  public void updateInvolvedUser(IUser pUser, String[] pRespToAdd, String[] pRespToRemove) {
    // Additions and removals are written as two separate updates, each saved and reloaded.
    if (pRespToAdd != null) xAddUpdate("putUser", "account", pUser.getAccount(), "resp", ArrayUtils.join(pRespToAdd));
    if (pRespToRemove != null) xAddUpdate("removeUser", "account", pUser.getAccount(), "resp", ArrayUtils.join(pRespToRemove));
  }

  @Override
  public void removeInvolvedUser(String pAccount) {
    IInvolvedUser vUser = fUsers.get(pAccount);
    // All current responsibilities are removed, which drops the account. An unknown account does
    // nothing.
    if (vUser != null) xAddUpdate("removeUser", "account", pAccount, "resp", ArrayUtils.join(vUser.getUserResponsibilities()));
  }

  @Override
  public String getContentName() {
    return getItem().getContentName();
  }

  @Override
  public String toString() {
    return "<wspSrcTask uri='" + getItem().getSrcUri() + "'/>";
  }

  protected static class InvolvedUser implements IInvolvedUser {
    protected String fAccount;
    protected String[] fResps;

    protected InvolvedUser(String pAccount, String[] pResps) {
      fAccount = pAccount;
      fResps = pResps;
    }

    @Override
    public String getInvolvedAccount() {
      return fAccount;
    }

    @Override
    public String[] getUserResponsibilities() {
      return fResps;
    }

    @Override
    public void setUserResponsibilities(String[] pResponsibilities) {
      fResps = pResponsibilities;
    }
  }
}
