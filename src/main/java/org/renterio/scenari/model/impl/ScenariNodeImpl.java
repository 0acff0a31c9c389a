package org.renterio.scenari.model.impl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.renterio.ecm.core.api.ClientException;
import org.renterio.ecm.core.api.CoreSession;
import org.renterio.ecm.core.api.DocumentModel;
import org.renterio.ecm.core.api.IdRef;
import org.renterio.ecm.core.api.VersionModel;
import org.renterio.ecm.core.api.VersioningOption;
import org.renterio.ecm.core.api.model.PropertyException;
import org.renterio.runtime.api.Framework;
import org.renterio.scenari.event.ScenariVersioningEventListener;
import org.renterio.scenari.model.ScenariItem;
import org.renterio.scenari.model.ScenariLink;
import org.renterio.scenari.model.ScenariNode;
import org.renterio.scenari.model.ScenariWorkspace;
import org.renterio.scenari.service.ScenariStorageComponent;
import org.renterio.scenari.service.ScenariStorageService;

/**
 * Base wrapper for a Renterio DocumentModel as a Scenari node; all state is read from and written to
 * the wrapped document, so setters only take effect once save() or a session save runs.
 */
public abstract class ScenariNodeImpl implements ScenariNode
{

    
    // ------------ Constructor ------------------------------------------
    
    public ScenariNodeImpl(DocumentModel pDocument)
    {
        fDocument = pDocument;
    }
    
    // ------------ Public methods ---------------------------------------
    
    // ------------ ScenariNode interface ----------------------------------------
    
    @Override
    public DocumentModel getDocumentModel()
    {
        return fDocument;
    }
    
    public String getId()
    {
        return fDocument.getId();
    }
    
    public long getTimestamp() throws Exception
    {
        // The scCommon timestamp may be unset; -1 is returned in that case, so callers must treat
        // -1 as "no timestamp" rather than as a real time.
        Long vTs = (Long)fDocument.getProperty("scCommon", "timestamp");
        return (vTs != null)?vTs.longValue():-1;
    }
    
    public String getName()
    {
        return fDocument.getName();
    }
    
    public String getPath()
    {
        return fDocument.getPathAsString();
    }
    
    public String getTitle() throws Exception
    {
        return fDocument.getTitle();
    }
    
    public void setTitle(String pTitle) throws Exception
    {
        fDocument.setPropertyValue("dc:title", pTitle);
    }

    
    /**
     * Returns the timestamp actually stored, which is pTimestamp + 1 when pTimestamp equals the
     * current value; for example current 1000 and request 1000 stores 1001.
     */
    public long setTimestamp(long pTimestamp) throws Exception
    {
        long vTs = getTimestamp();
        // force timestamp to be different than current to make sure 
        // that there is a modification
        if (pTimestamp == vTs) pTimestamp = vTs + 1;
        fDocument.setProperty("scCommon", "timestamp", new Long(pTimestamp));
        return pTimestamp;
    }

    public void remove() throws Exception
    {
        // The session is taken before the transition so the lifecycle change can be persisted; the
        // node is only marked deleted, not removed, and restoreNode() can undo it.
        CoreSession vSession = fDocument.getCoreSession();
        fDocument.followTransition(DELETE_TRANSITION);
        vSession.save();
    }
    
    public void save() throws Exception
    {
        // saveDocument writes the document's pending changes, and the following session save
        // persists them; skipping the second call leaves them unsaved.
        fDocument.getCoreSession().saveDocument(fDocument);
        fDocument.getCoreSession().save();
    }
    
    
    public boolean isVisible() throws Exception 
    {
        // A document without a lifecycle state counts as visible; only the exact state "deleted"
        // hides it.
        String vState = fDocument.getCurrentLifeCycleState();
        return vState == null || !fDocument.getCurrentLifeCycleState().equals("deleted");
    }
    
    public String getLiveId()
    {
        return fDocument.getSourceId();
    }
    
    public boolean isVersion() throws Exception 
    {
        return fDocument.isVersion();
    }
    
    public String getVersionLabel() throws Exception
    {
       if (!isVersion()) return null;
       return fDocument.getVersionLabel(); 
    }
    
    
    public String getVersionComment() throws Exception
    {
        VersionModel version = getVersionModel();
        return (version!=null)?version.getDescription():null;
    }
    
    public long getVersionTimestamp() throws Exception
    {
        VersionModel version = getVersionModel();
        // When no matching VersionModel is found, -1 is returned, as in getTimestamp().
        return (version!=null)?version.getCreated().getTimeInMillis():-1;        
    }

    
    public VersionOrigin getVersionOrigin() throws Exception
    {
        return getVersionOrigin(fDocument);
    }

    
    protected static VersionOrigin getVersionOrigin(DocumentModel pDocument) throws Exception
    {
        // The stored origin must be exactly the name of a VersionOrigin constant; any other string
        // gives null, and a missing property throws on equals.
        String rawVersionOrigin = (String) pDocument.getPropertyValue(VERSION_ORIGIN_PROPERTY);
        if (rawVersionOrigin.equals(ScenariNode.VersionOrigin.master.toString()))
            return ScenariNode.VersionOrigin.master;
        else if (rawVersionOrigin.equals(ScenariNode.VersionOrigin.slave.toString()))
            return ScenariNode.VersionOrigin.slave;
        else if (rawVersionOrigin.equals(ScenariNode.VersionOrigin.history.toString()))
            return ScenariNode.VersionOrigin.history;
        return null;
    }

    
    protected VersionModel getVersionModel() throws Exception
    {
        CoreSession session = fDocument.getCoreSession();
        // The version is matched by label against all versions of the live source document, so the
        // first version with an equal label wins; null is returned when none matches.
        List<VersionModel> versions = session.getVersionsForDocument(new IdRef(fDocument.getSourceId()));
        for (VersionModel version : versions)
        {
            if (version.getLabel().equals(fDocument.getVersionLabel()))
            { 
                return version;
            }
        }
        return null;
    }    
    
    public List<ScenariLink> getLinks() throws Exception
    {
        CoreSession session = fDocument.getCoreSession();
        List<Map<String, Serializable>> linkSet = getLinkSet(); 
        if (linkSet == null) return new ArrayList<ScenariLink>();
        ArrayList<ScenariLink> list = new ArrayList<ScenariLink>(linkSet.size());
        String targetId = null;
        for (Map<String, Serializable> link : linkSet)
        {
            // A version that is not a history snapshot points at versions of its targets, so each
            // stored live id is resolved to the matching scItem version node; an unresolved target
            // gets an empty string id.
            if (isVersion() && this.getVersionOrigin() != VersionOrigin.history)
            {
                // path to version target
            	// on recupere la version correspondante si elle existe. On peut la recuperer si : 
            	// 1. c'est la derniere version
            	// 2. c'est une ancienne version associee a une famille NetVersion qui a deja eu un autre chemin
                ScenariStorageService scStorage = (ScenariStorageService) Framework.getService(ScenariStorageService.class);
                ScenariNode targetNode = scStorage.getVersionNodeById(session, "scItem", (String)link.get(LINK_DOCID_PROPERTY));
                targetId = (targetNode!=null)?targetNode.getId():"";
            }
            else
            {
                // simple case: use linked Id
                targetId = link.get(LINK_DOCID_PROPERTY).toString();
            }
            // Each link is expected to carry both localRef and docId; a missing localRef throws on
            // toString.
            list.add(new ScenariLinkImpl(link.get(LINK_LOCALREF_PROPERTY).toString(), targetId));
        }
        return list;
    }

    public void setLinks(List<ScenariLink> pLinks) throws Exception
    {
        List<Map<String, Serializable>> linkSet = null;
        // A null or empty list stores null rather than an empty list, so getLinkSet() can then
        // return null.
        if (pLinks!=null && pLinks.size()!=0)
        {
            linkSet = new ArrayList<Map<String, Serializable>>(pLinks.size());
            for (ScenariLink scLink : pLinks)
            {
                HashMap<String, Serializable> vLink = new HashMap<String, Serializable>();
                vLink.put(LINK_LOCALREF_PROPERTY, scLink.getLocalRef());
                vLink.put(LINK_DOCID_PROPERTY, scLink.getTargetId());
                linkSet.add(vLink);
            }
        }
        fDocument.setPropertyValue(LINKS_PROPERTY, (Serializable)linkSet);
    }

    
    @SuppressWarnings("unchecked")
    protected List<Map<String, Serializable>> getLinkSet() throws PropertyException, ClientException
    {
        return (List<Map<String, Serializable>>)fDocument.getPropertyValue(LINKS_PROPERTY);        
    }
    
    // creation d'un version Net en 2 phases : 
    // 1. calcul des versions a creer et de leur dependances (liens) sans passer avant le scenariVersionningListener
    // 2. creation des versions a proprement parler

    public void createNetVersion(String comment, Map<String, Object> pOptions) throws Exception
    {
        

        CoreSession session = fDocument.getCoreSession();
        ScenariStorageService scStorage = (ScenariStorageService) Framework.getService(ScenariStorageService.class);
        
        // -------------------------------------------------------
        // 1-1. creation de la VersioningTaskTree : 
        // on part de la master version, on deroule les Links et on construit les VersionTasks de master et 
        // des branches slave. On ajoute une VersionTask de type history pour chaque workspace de 
        // node que l'on Versionne.
        VersionTask versionTaskTree;
        // Phase 1 builds a flat list of tasks, starting with this node as master; taskMap indexes
        // tasks by node id so each node gets only one task even when several links reach it.
        versionTaskTree = new VersionTask(this, VersionOrigin.master);
        List<VersionTask> tasks = new ArrayList<VersionTask>();
        Map<String, VersionTask> taskMap = new HashMap<String, VersionTask>();
        tasks.add(versionTaskTree);
        taskMap.put(getId(), versionTaskTree);        
        
        // tasks grows while it is traversed, so the size is re-read on every pass; this makes the
        // loop a breadth-first walk over the link graph.
        for (int i=0; i<tasks.size(); i++)
        {
            // c'est une liste, pas un arbre. L'arbre est implicite grace aux parents.
            // la premiere tache est forcement de type master
            VersionTask task = tasks.get(i);
            // remarque: le node (UnrestrictedScenariNode) peut etre null (doc supprime)
            ScenariNodeImpl node = (ScenariNodeImpl)task.getNode(); 
            // A slave target can be a deleted document, giving a null node; such tasks take part
            // in no further processing and their links get a null version id.
            if (node!=null)
            {
                DocumentModel document = node.getDocumentModel();
                // 1-1-1 gestion du workspace
                // on ajoute un noeud history pour le workspace du node
                if (task.getVersionOrigin()==VersionOrigin.master || task.getVersionOrigin()==VersionOrigin.slave && ScenariStorageComponent.getWspOwnerOnSlaveVersion())
                {
                    ScenariWorkspace wspOwner = (ScenariWorkspace)scStorage.getNodeOwnerWorkspace(document.getCoreSession(), node);
                    String vWspOwnerVersId;
                    VersionTask vWspTask = taskMap.get(wspOwner.getId());
                    if (vWspTask==null)
                    {
                        DocumentModel vWspOwnerDoc = wspOwner.getDocumentModel();
                        VersionTask wspOwnerTask = new VersionTask(wspOwner, VersionOrigin.history);
                        tasks.add(wspOwnerTask);
                        taskMap.put(wspOwner.getId(), wspOwnerTask);
                        // 1-1-1-1 determination de la derniere version du workspace
                        if (session.isCheckedOut(vWspOwnerDoc.getRef())) {
                            wspOwnerTask.setAsNewVersion();
                            vWspOwnerVersId = wspOwnerTask.getVersionId();
                        }
                        else {
                            DocumentModel vLastVersionDoc = session.getLastDocumentVersion(vWspOwnerDoc.getRef());
                            vWspOwnerVersId = (String)vLastVersionDoc.getPropertyValue(VERSION_ID_PROPERTY);
                            wspOwnerTask.setAsLastVersion(vWspOwnerVersId);
                        }
                    } else {
                        // si le workspace a deja une VersionTask, elle a forcement deja ete traitee
                        vWspOwnerVersId = vWspTask.getVersionId();
                    }
                    // on affecte l'Id de version du workspace a la VersionTask
                    task.setWspOwnerVersId(vWspOwnerVersId);
                }

                // History tasks stop here: their links are not followed, so a workspace never
                // pulls in further nodes.
                if (task.getVersionOrigin()!=VersionOrigin.history)
                {
                    // on ne va pas plus loin si c'est une version pure (son Id est fige, son arbre aussi)
                    // 1-1-2 on recherche ses liens et on modifie ou on ajoute des VersionTask si necessaire
                    List<ScenariLink> liveLinks = ((ScenariNodeImpl)node).getLinks();
                    task.setLiveLinks(liveLinks);
                    VersionTask linkTargetTask;
                    for (ScenariLink liveLink : liveLinks)
                    {
                        // si elle existe deja, on va juste la mettre a jour
                        linkTargetTask = taskMap.get(liveLink.getTargetId());
                        if (linkTargetTask == null)
                        {
                            // sinon, on l'ajoute et on recupere le target node
                            ScenariNode targetNode = scStorage.getNodeById(session, liveLink.getTargetId(), false);
                            linkTargetTask = new VersionTask(targetNode, VersionOrigin.slave);
                            tasks.add(linkTargetTask);
                            taskMap.put(liveLink.getTargetId(), linkTargetTask);
                        }
                        // on enregistre la tache courante comme parent de la cible du lien
                        linkTargetTask.addParentTask(task);
                    }
                }
            }
        }

        
        // 2. phase de deroulement des versions a produire
        
        

        // -------------------------------------------------------
        // 2-1. determination des Ids et du type des versions a produire
        // 2-1-1. Analyse de l'arbre
        // on parcourt la liste a partir de la fin. 
        // Si elle contient une tache d'un type dont le parent est new
        // creer une nouvelle version sinon lastversion (on ne sait pas encore si c'est une slave)
        for (int i = tasks.size() - 1; i>=0; i--)
        {
            VersionTask task = tasks.get(i);
            // si le type est deja set, ca sert a rien (vu que le set remonte deja recursivement!) !!!
            if (task.getType()!=VersionTask.Type.newVersion)
            {
                ScenariNodeImpl node = (ScenariNodeImpl)task.getNode(); 
                if (node!=null)
                {
                    switch (task.getVersionOrigin())
                    {
                        case master:
                            task.setAsNewVersion();
                        break;
                        case slave:
                            DocumentModel document = node.getDocumentModel();
                            // en mode wspOwnerOnSlaveVersion, si le wspOwnerVersId n'a pas change, on peut reprendre la slave precedente (celle prise par le modele).
                            // on cree une nouvelle seulement si :
                            // - la derniere slave n'existe pas
                            // - on est en mode wspOwnerOnSlaveVersion et le lastSlave.wspOwnerVersId ne correspond pas au wspOwnerVersId de la tache en cour
                            // - le workspace a ete cheque out
                            
                            boolean vCheckWspOwnerOnSlaveVersion = ScenariStorageComponent.getWspOwnerOnSlaveVersion();
                            // Without wspOwnerOnSlaveVersion, a checked-out slave always gets a
                            // new version; otherwise its last version is inspected first.
                            if (!vCheckWspOwnerOnSlaveVersion && session.isCheckedOut(document.getRef()))
                                task.setAsNewVersion();
                            else {
                                DocumentModel vLastVersionDoc = session.getLastDocumentVersion(document.getRef());
                                // A new slave version is needed when none exists, when the last
                                // one is only a history snapshot, or when it was taken under a
                                // different workspace version id.
                                if (vLastVersionDoc==null 
                                    || vLastVersionDoc.getPropertyValue(VERSION_ORIGIN_PROPERTY).equals(VersionOrigin.history.toString())
                                    || (vCheckWspOwnerOnSlaveVersion && !vLastVersionDoc.getPropertyValue(WSP_OWNER_ID_PROPERTY).equals(task.getWspOwnerVersId())))
                                    task.setAsNewVersion();
                                else {
                                    String vLastVersionId = (String)vLastVersionDoc.getPropertyValue(VERSION_ID_PROPERTY);
                                    task.setAsLastVersion(vLastVersionId);
                                }
                            }
                        break;
                    }
                }
            }
        }

        // -------------------------------------------------------
        // 2-2. Creation des nouvelles versions de documents et commit des nouvelles versions de workspaces
        for (int i = tasks.size() - 1; i>=0; i--)
        {
            VersionTask task = tasks.get(i);
            ScenariNodeImpl node = (ScenariNodeImpl)task.getNode(); 
            if (node!=null)
            {
                DocumentModel document = node.getDocumentModel();

                if (task.getType()==VersionTask.Type.newVersion)
                {
                    if (task.getVersionOrigin()!=VersionOrigin.history)
                    {
                        // 2-2-1. Parcours des liens pour les modifier avec les nouveaux Id de version si necessaire
                        List<ScenariLink> liveLinks = task.getLiveLinks();
                        List<ScenariLink> versionLinks = new ArrayList<ScenariLink>(liveLinks.size());
                        for (ScenariLink liveLink : liveLinks)
                        {
                            // Every live link target was put into taskMap during phase 1, so
                            // targetTask is never null here; only its node may be null.
                            VersionTask targetTask = taskMap.get(liveLink.getTargetId());
                            String versionId = (targetTask.getNode() != null ? targetTask.getVersionId() : null);
                            ScenariLink versionLink = new ScenariLinkImpl(liveLink.getLocalRef(), versionId);
                            versionLinks.add(versionLink);
                        }
                        task.setVersionLinks(versionLinks);
                    }
                    // 2-2-2. Modif des liens et creation de la version via le standardCheckIn
                    // create the node version 
                    // on active le listener
                    // _ On check out si le doc va etre versione car on va le modifier (tracking events).
                        try
                        {
                            // Checkin requires a checked-out document, and checking out first also
                            // makes the versioning events fire on this document.
                            if (!session.isCheckedOut(document.getRef())) session.checkOut(document.getRef());
                            
                            // The listener reads this task while checkIn runs; the finally block
                            // clears it so a failed checkin does not leave a stale task for the
                            // next event.
                            ScenariVersioningEventListener.setVersionTask(task);
                            // The master root gets a major version and every slave or workspace a
                            // minor one.
                            VersioningOption option = (task.getVersionOrigin()==VersionOrigin.master)?VersioningOption.MAJOR:VersioningOption.MINOR;
                            session.checkIn(document.getRef(), option, comment);
                        }
                        finally
                        {
                            ScenariVersioningEventListener.setVersionTask(null);
                        }
                }
            }
        }

        fDocument.getCoreSession().save();
    }
    
    
    public List<ScenariItem> getNetVersions() throws Exception
    {
        List<DocumentModel> versions = fDocument.getCoreSession().getVersions(fDocument.getRef());
        List<ScenariItem> scVersions = new ArrayList<ScenariItem>(versions.size());
        for (DocumentModel version : versions)
        {
            // Only master versions are net versions; slave and history versions of the same
            // document are filtered out.
            if (getVersionOrigin(version) == ScenariNode.VersionOrigin.master)
            {
                scVersions.add(new ScenariItemImpl(version));
            }
        }
        return scVersions;
    }
    
    /**
     * One planned version of a node in a net versioning run: whether it is new or reuses the last
     * version, the version id to link to, and the tasks that link to it.
     */
    public static class VersionTask {
        
        protected ScenariNode fNode;
        protected VersionOrigin fVersionOrigin;
        protected Type fType;
        protected String fVersionId;
        protected String fWspOwnerVersId;
        protected List<ScenariLink> fLiveLinks;
        protected List<ScenariLink> fVersionLinks;
        protected Set<VersionTask> fParentTasks;
        
        public static enum Type { newVersion, lastVersion };
        
        public VersionTask(ScenariNode pNode, VersionOrigin pVersionOrigin) {
            fNode = pNode;
            fVersionOrigin = pVersionOrigin;
            fParentTasks = new HashSet<VersionTask>();
            fLiveLinks = new ArrayList<ScenariLink>();
        }
        
        
        public void generateVersionId() {
            UUID uid = UUID.randomUUID();
            fVersionId = uid.toString();
        }
        
        
        /**
         * Marking a task new gives it a fresh random id and marks every parent new as well; the
         * early return ends the recursion on cycles and on already new tasks.
         */
        public void setAsNewVersion() {
            // si elle est deja a newVersion, on ne change rien
            if (fType==Type.newVersion) return;
            // sinon on set toutes les dependances
            fType = Type.newVersion;
            generateVersionId();
            for (VersionTask parentTask : fParentTasks) parentTask.setAsNewVersion();
        }
        
        
        /**
         * Does not propagate, and overwrites a new-version state with the given id.
         */
        public void setAsLastVersion(String pVersionId) {
            fType = Type.lastVersion;
            fVersionId = pVersionId;
        }
        
        public ScenariNode getNode() {
            return fNode;
        }
        
        public VersionOrigin getVersionOrigin() {
            return fVersionOrigin;
        }
        
        public Type getType() {
            return fType;
        }
        
        public String getVersionId() {
            return fVersionId;
        }
        
        public String getWspOwnerVersId() {
            return fWspOwnerVersId;
        }
        
        public void setWspOwnerVersId(String pWspOwnerVersId) {
            this.fWspOwnerVersId = pWspOwnerVersId;
        }
        
        public List<ScenariLink> getLiveLinks() {
            return fLiveLinks;
        }
        
        public void setLiveLinks(List<ScenariLink> pLiveLinks) {
            fLiveLinks = pLiveLinks;
        }
        
        public List<ScenariLink> getVersionsLinks() {
            return fVersionLinks;
        }
        
        public void setVersionLinks(List<ScenariLink> pVersionLinks) {
            fVersionLinks = pVersionLinks;
        }
        
        public void addParentTask(VersionTask pParentTask) {
            fParentTasks.add(pParentTask);
        }
    }


    public void restoreNode() throws Exception
    {
        CoreSession vSession = fDocument.getCoreSession();
        fDocument.followTransition(UNDELETE_TRANSITION);
        vSession.save();
    }
    
    
    // ------------ Object methods ------------------------------------------
    
    
    public boolean equals (Object pObj)
    {
        // Equality is by document id, so a version and its live document differ; hashCode is not
        // overridden to match.
        if (pObj == this)
            return true;
        if (pObj instanceof ScenariNode) {
            String id= ((ScenariNode)pObj).getId();
            if (id != null)
                return this.getId().equals(id);
        }
        return false;
    }
    
    
    
    // ------------ Internal methods ---------------------------------------
    
    @Override
    public String toString()
    {
        StringBuilder buf = new StringBuilder();
        buf.append(getClass().getSimpleName());
        // Getters can throw; the partial text built so far is returned so toString never fails.
        try {
            buf.append(" {");
            buf.append(" path: ");
            buf.append(getPath());
            if (isVersion()) {
                buf.append(", versionLabel: ");
                buf.append(getVersionLabel());
            }
            buf.append(", id: ");
            buf.append(getId());
            buf.append(", title: ");
            buf.append(getTitle());
            buf.append(", timestamp: ");
            buf.append(getTimestamp());
        } catch (Exception exc) {
            // eat
        }
        return buf.toString();
    }
    
    // ------------ Fields -------------------------------------------------
    
    protected DocumentModel fDocument;
    
    // ------------ Static elements definition -----------------------------
    
    public static final String MODIF_DATE_PROPERTY_XPATH = "dc:modified";
    
    public final static String DELETE_TRANSITION = "delete";
    public final static String UNDELETE_TRANSITION = "undelete";
    
    public final static String LINKS_PROPERTY = "scl:links";
    public final static String LINK_LOCALREF_PROPERTY = "localRef";
    public final static String LINK_DOCID_PROPERTY = "docId";
    public final static String LINKED_IDS_PROPERTY = "scl:linkedIds";
    
    public final static String VERSION_ORIGIN_PROPERTY = "scv:versionOrigin";
    public final static String VERSION_ID_PROPERTY = "scv:versionId";
    public final static String WSP_OWNER_ID_PROPERTY = "scv:wspOwnerId";

    public final static String NET_VERSIONING_LISTENER = "scenariNetVersioning";
    
}
