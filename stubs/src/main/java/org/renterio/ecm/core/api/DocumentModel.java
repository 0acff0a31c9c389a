/*
 * Stand-in for the ECM host's API type org.renterio.ecm.core.api.DocumentModel (a document of the ECM
 * host's repository, that a scenari node is stored as), which no registry serves. A plain
 * holder of the document's identity, lifecycle state and properties, the properties in a map keyed
 * "prefix:field" (e.g. "dc:title"); the repository (CoreSession) makes and stores it. Only the
 * members that the plug-in calls.
 */
package org.renterio.ecm.core.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.renterio.ecm.core.api.model.PropertyException;

public class DocumentModel implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Property prefix of a schema whose prefix is not its name; other schemas are prefixed with their name. */
	protected static final Map<String, String> sSchemaPrefixes = Map.of("dublincore", "dc");

	/**
	 * Fields that hold a list, read as an empty list while unset: those of the plug-in's schemas
	 * (resources of an item, links of a node), which the host would read from the schema files.
	 */
	protected static final Set<String> sListProperties = Set.of("scr:resources", "scl:links", "scl:linkedIds");

	/** Lifecycle state that each transition leads to. */
	protected static final Map<String, String> sTransitions = Map.of("delete", "deleted", "undelete", "project");

	protected final transient CoreSession fSession;
	protected final String fId;
	protected final String fParentPath;
	protected final String fName;
	protected final String fType;
	protected final String fSourceId;
	protected final String fVersionLabel;
	protected String fLifeCycleState = "project";
	protected final HashMap<String, Serializable> fProperties = new HashMap<String, Serializable>();
	protected final ScopedMap fContextData = new ScopedMap();

	/**
	 * A live document; pId is null until the repository stores it.
	 */
	public DocumentModel(CoreSession pSession, String pId, String pParentPath, String pName, String pType) {
		this(pSession, pId, pParentPath, pName, pType, pId, null);
	}

	/**
	 * A version pId of the live document pLive, holding a copy of its properties.
	 */
	public DocumentModel(String pId, DocumentModel pLive, String pVersionLabel) {
		this(pLive.fSession, pId, pLive.fParentPath, pLive.fName, pLive.fType, pLive.fId, pVersionLabel);
		fProperties.putAll(pLive.fProperties);
		fLifeCycleState = pLive.fLifeCycleState;
	}

	protected DocumentModel(CoreSession pSession, String pId, String pParentPath, String pName, String pType, String pSourceId, String pVersionLabel) {
		fSession = pSession;
		fId = pId;
		fParentPath = pParentPath;
		fName = pName;
		fType = pType;
		fSourceId = pSourceId;
		fVersionLabel = pVersionLabel;
	}

	public CoreSession getCoreSession() {
		return fSession;
	}

	public String getId() {
		return fId;
	}

	public DocumentRef getRef() {
		return (fId != null) ? new IdRef(fId) : new PathRef(getPathAsString());
	}

	public DocumentRef getParentRef() {
		return new PathRef(fParentPath);
	}

	public String getName() {
		return fName;
	}

	public String getPathAsString() {
		return new PathRef(fParentPath, fName).toString();
	}

	public String getType() {
		return fType;
	}

	public String getTitle() {
		return (String) fProperties.get("dc:title");
	}

	/** Id of the live document: its own for a live document, the one it was taken from for a version. */
	public String getSourceId() {
		return fSourceId;
	}

	public boolean isVersion() {
		return fVersionLabel != null;
	}

	public String getVersionLabel() {
		return fVersionLabel;
	}

	public String getCurrentLifeCycleState() {
		return fLifeCycleState;
	}

	public void followTransition(String pTransition) throws ClientException {
		String vState = sTransitions.get(pTransition);
		if (vState == null) throw new ClientException("Unknown lifecycle transition: " + pTransition);
		fLifeCycleState = vState;
	}

	/** @param pXPath "prefix:field", e.g. "dc:title" */
	public Serializable getPropertyValue(String pXPath) throws PropertyException {
		xCheckXPath(pXPath);
		Serializable vValue = fProperties.get(pXPath);
		return (vValue == null && sListProperties.contains(pXPath)) ? new ArrayList<Serializable>() : vValue;
	}

	public void setPropertyValue(String pXPath, Serializable pValue) throws PropertyException {
		xCheckXPath(pXPath);
		fProperties.put(pXPath, pValue);
	}

	/** The field pField of the schema pSchema, e.g. ("dublincore", "modified") for "dc:modified". */
	public Object getProperty(String pSchema, String pField) {
		return fProperties.get(xKey(pSchema, pField));
	}

	public void setProperty(String pSchema, String pField, Object pValue) {
		fProperties.put(xKey(pSchema, pField), (Serializable) pValue);
	}

	/** All the properties, keyed "prefix:field". */
	public Map<String, Serializable> getPrefetch() {
		return new HashMap<String, Serializable>(fProperties);
	}

	/** Takes the properties of pOther in place of its own. */
	public void copyContent(DocumentModel pOther) {
		fProperties.clear();
		fProperties.putAll(pOther.fProperties);
	}

	public ScopedMap getContextData() {
		return fContextData;
	}

	protected static void xCheckXPath(String pXPath) throws PropertyException {
		if (pXPath.indexOf(':') <= 0) throw new PropertyException("Property without a schema prefix: " + pXPath);
	}

	protected static String xKey(String pSchema, String pField) {
		return sSchemaPrefixes.getOrDefault(pSchema, pSchema) + ":" + pField;
	}
}
