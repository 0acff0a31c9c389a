/*
 * Builds a virtual folder tree from the XML content of an item version and answers lookups through
 * it. wLoadTree reads the content once, optionally through the module's stylesheet, and each
 * ajoutItem element becomes a wAddItem call that creates the node at its url and binds a source
 * server to it. hFindElemByUri walks the tree as far as nodes exist and hands the rest of the path
 * to the deepest node, which asks its own servers and then its ancestors. Nodes with children act
 * as folders, and leaves forward to their bound element.
 */
package com.velvevo.m.bdp.module.viewvirtualfolder;

import com.velvevo.m.bdp.item.HItemDefVers;
import com.velvevo.m.bdp.item.HItemDefVersRes;
import com.velvevo.m.bdp.module.viewsource.HSourceItem;
import com.velvevo.m.bdp.module.viewsource.WViewSourceCache;
import com.velvevo.s.co.source.HSourceElem;
import com.velvevo.s.co.source.HSourceElemFolder;
import com.velvevo.s.co.source.HSourceElemTransform;
import com.velvevo.s.co.source.IHSourceElem;
import com.velvevo.s.co.source.IHSourceFilterName;
import com.velvevo.s.co.source.IHSourceServer;
import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.util.xml.HPoolXmlReader;
import com.velvevo.s.fw.utils.stream.IHStream;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.transform.Transformer;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class HVirtualFolder extends WViewSourceCache{

	protected static ArrayList sPoolSaxParsers = new ArrayList();
	
	/** Liste de XFolderRes */
	protected ArrayList fListRes = null;
	
	/**
	 * Root node, null until wLoadTree runs and again after wRemove; it has an empty name and no
	 * parent.
	 */
	protected XSource fSourceRoot = null;
	
	/**
	 * True only while wLoadTree builds the tree. Both methods lock this object, so only the
	 * loading thread can reach wRemove then, and that call is ignored so the half-built root
	 * survives.
	 */
	protected boolean fReload = false; 
	
	public HVirtualFolder(HItemDefVers pItemViewSource, HModuleViewVirtualFolder pModule){
		super(pItemViewSource, pModule);
	}
	
	//Gestion d'un pool de parseurs sax.
	protected final static XMLReader xGetXmlReader() throws Exception {
		return HPoolXmlReader.hGet().hGetXmlReader(false, false);
	}
	protected final static void xFreeXmlReader(XMLReader pXmlReader) {
		HPoolXmlReader.hGet().hFreeXmlReader(pXmlReader);
	}
	
	protected synchronized void wLoadTree() throws Exception{
		// The tree is built once; later calls return at once until wRemove clears fSourceRoot. The
		// root is assigned before parsing because wAddItem attaches nodes to it.
		if (fSourceRoot==null) {
			fReload = true;
			fSourceRoot = new XSource(this, null, "");
			InputStream in = null;
			try{
				in = fWsp.hGetRepository().hGetContentAccess().hReadStream(fItemViewSource.fId, null, null, null, null);
				if (((HModuleViewVirtualFolder)fModule).fXsl!=null) {
					// With a stylesheet, its output goes as SAX events straight to the handler, so
					// only ajoutItem elements in that output are acted on.
					Transformer aTransformer = ((HModuleViewVirtualFolder)fModule).fXsl.newTransformer();
					aTransformer.transform(new StreamSource(in), new SAXResult(new XVirtualFolderSaxHandler(this)));
				} else {
					// Without a stylesheet the raw content is parsed with a pooled reader, which
					// is given back in finally even when parsing fails.
					XMLReader aSaxParser = xGetXmlReader();
					try{
						aSaxParser.setContentHandler(new XVirtualFolderSaxHandler(this));
						aSaxParser.parse(new InputSource(in));
					} finally{
						xFreeXmlReader(aSaxParser);
					}
				}
			}catch (Exception e){
				// Load failures are logged, not thrown, so the view keeps whatever nodes were
				// added before the failure and is not reloaded until removed.
				HLogMgr.hPublishException(e, new StringBuffer().append("Echec au chargement du dossier virtuel : ").append(fItemViewSource).toString());
			} finally {
				if (in!=null) in.close();
			}
			fReload = false;
		}
	}
	
	@Override
	protected synchronized void wRemove(){
		if (!fReload) {
			super.wRemove();
			fListRes = null;
			fSourceRoot = null;
		}
	}
	
	/**
	 * Gère le traitement des balises 'ajoutItem'
	 *
	 */
	public static class XVirtualFolderSaxHandler extends DefaultHandler{
		
		public final static String TAG_ADDITEM = "ajoutItem";
		public final static String TAG_XXX_ATT_SPACE = "espace";
		public final static String TAG_XXX_ATT_CODE = "code";
		public final static String TAG_XXX_ATT_URIRES = "uriRes";
		public final static String TAG_XXX_ATT_TRANSFORM = "transform";
		public final static String TAG_XXX_ATT_URL = "url";

		
		private final HVirtualFolder owner;

		public XVirtualFolderSaxHandler(HVirtualFolder pSource){
			owner = pSource;
		}
		
		@Override
		public void startElement(String pUri, String pLocalName, String pQName, Attributes pAtts) throws SAXException{
			// Only ajoutItem elements are handled; absent attributes arrive as null, and wAddItem
			// decides what they mean.
			if (pLocalName.equals(TAG_ADDITEM)) {
				String xxxEspace = pAtts.getValue(TAG_XXX_ATT_SPACE);
				String xxxCode = pAtts.getValue(TAG_XXX_ATT_CODE);
				String xxxUriRes = pAtts.getValue(TAG_XXX_ATT_URIRES);
				String xxxTransform = pAtts.getValue(TAG_XXX_ATT_TRANSFORM);
				String xxxUrl = pAtts.getValue(TAG_XXX_ATT_URL);
				owner.wAddItem(xxxEspace, xxxCode, xxxUriRes, xxxTransform, xxxUrl);
			}
		}
	}
	
	/**
	 * Binds one entry to the node at pXxxUrl, which is created if needed. An empty space falls
	 * back to the view source's own space, and a non-empty transform is read as a UTF-8 query
	 * string of transform parameters. Errors are logged per entry, so one bad entry does not stop
	 * the others.
	 */
	public  void wAddItem(String pXxxEspace, String pXxxItem, String pXxxUriRes, String pXxxTransform, String pXxxUrl){
		try{
			XSource source = xGetOrCreateSource(pXxxUrl);
			if (pXxxEspace==null || pXxxEspace.length()==0) pXxxEspace = fItemViewSource.fSpace;
			HTransformParams params = (pXxxTransform==null || pXxxTransform.length()==0)?null:HTransformParams.hNewParamsTransformByQueryString(pXxxTransform, "UTF-8");
			// A missing space or item code clears every binding already on the node.
			if (pXxxEspace==null || pXxxItem==null) {
				source.wSetServer(null, null);
			} else if (pXxxUriRes==null && params==null){
				HItemDefVersRes itemVersRes = fWsp.hGetItemDefVersRes(pXxxEspace, pXxxItem, null); 
				if (itemVersRes!=null) {
					if (fViewSourceMain!=null) fViewSourceMain.wAddItemInUse(itemVersRes.fId);
					source.wSetServer(HSourceItem.hGetSubSourceServer(itemVersRes, fWsp, fCodeModuleDeleg, this),null);
				}
			}else{
				HItemDefVers itemVers = fWsp.hGetItemDefVers(pXxxEspace, pXxxItem, null); 
				if (itemVers!=null) {
					if (fViewSourceMain!=null) fViewSourceMain.wAddItemInUse(itemVers.fId);
					IHSourceServer server = HSourceItem.hGetSubSourceServer(itemVers, fWsp, fCodeModuleDeleg, this);
					// With a uri and no parameters, the server is bound with pXxxUriRes as the
					// prefix for later lookups. With parameters, the element at that uri is
					// wrapped in a transform and bound alone, with no prefix.
					if (params==null)
						source.wSetServer(server, pXxxUriRes);
					else
						source.wSetServer(new HSourceElemTransform(server.hFindElemByUri(pXxxUriRes), params), null);
				}
			}
		}catch (Exception e){
			HLogMgr.hPublishException(e, new StringBuffer().append("Echec à l'ajout d'un item dans le dossier virtuel pour l'url : ").append(pXxxUrl).toString());
		}
	}
	
	/**
	 * Creates one node per segment of pUri; the first character is skipped unconditionally, so
	 * pUri is expected to start with '/'. For example, "/a/b" ends on child b of child a, and
	 * "/a/" ends on a child of a with an empty name. A null or empty pUri returns the root.
	 */
	protected XSource xGetOrCreateSource(String pUri){
		if (pUri==null || pUri.length()==0) return fSourceRoot;
		XSource source = fSourceRoot;
		int i1 = 1;
		int i2 = pUri.indexOf('/', i1);
		while (i2>0) {
			source = source.wGetOrCreateChild(pUri.substring(i1,i2));
			i1=i2+1;
			i2 = pUri.indexOf('/', i1);
		}
		return source.wGetOrCreateChild(pUri.substring(i1));
	}
	
	/**
	 * Loads the tree first, then walks the nodes as far as the path matches. At the first missing
	 * segment, the rest of the uri, from the slash before that segment, is looked up by the
	 * deepest node found. With only /a in the tree, "/a/b/c" gives a.wFindElem("/b/c"), and a
	 * fully matched uri returns the node itself.
	 */
	public IHSourceElem hFindElemByUri(String pUri) throws Exception {
		wLoadTree();
		if (pUri==null || pUri.length()==0) return fSourceRoot;
		XSource source = fSourceRoot;
		int i1 = 1;
		int i2 = pUri.indexOf('/', i1);
		String uriRes = null;
		while (i2>0) {
			XSource source2 = source.wGetChild(pUri.substring(i1,i2));
			if (source2==null) {
				if (i1==1) uriRes = pUri;
				else uriRes = pUri.substring(i1-1);
				break;
			}
			source = source2;
			i1=i2+1;
			i2 = pUri.indexOf('/', i1);
		}
		if (uriRes==null) {
			XSource source2 = source.wGetChild(pUri.substring(i1));
			if (source2!=null) source = source2;
			else if (i1==1) uriRes = pUri;
			else uriRes = pUri.substring(i1-1);	
		}
		if (uriRes==null) return source;
		else return source.wFindElem(uriRes);
	}
	
	/**
	 * Folder listing, for each entry of the owner's fListRes, its fUriRootRes without the first
	 * character. A name is kept when the element there has a positive status equal to pStatusType
	 * (any positive status when pStatusType is 0) and the filter accepts it.
	 */
	public static class XSourceRoot extends HSourceElemFolder{
		
		private final HVirtualFolder owner;

		public XSourceRoot(HVirtualFolder pSource){
			owner = pSource;
		}
		
		@Override
		public List hGetNameChilds(int pStatusType, IHSourceFilterName pFilter) throws Exception{
			List res = new ArrayList();
			for(int i=0; i<owner.fListRes.size();i++){
				XFolderRes folderRes = (XFolderRes)owner.fListRes.get(i);
				IHSourceElem elem = folderRes.hFindSourceElem(folderRes.fUriRootRes);
				int status = elem.hGetStatus();
				if (status>0 && (status==pStatusType || pStatusType==0)){
					String name = folderRes.fUriRootRes.substring(1);
					if (pFilter==null || pFilter.hIsAccepted(this, name)) res.add(name);
				}
			}
			return res;
		}
		
		@Override
		public long hGetLastModifWithChilds() throws Exception {
			return owner.fLastUpdate;
		}
		
	}
	
	/**
	 * Node of the virtual tree, named by one path segment; a node with children behaves as a
	 * read-only folder, and a leaf forwards to the element its bound server returns.
	 */
	public static class XSource extends HSourceElem {

		XSource fParent;
		String fName;
		/**
		 * Holds either one IHSourceServer or an array of them; fUriRootRes matches it as one root
		 * uri String or an Object array at the same indexes. A null root uri searches the server
		 * from its own root.
		 */
		Object fServer;
		Object fUriRootRes;
		ArrayList fSourceChilds;
		
		private final HVirtualFolder owner;

		public XSource(HVirtualFolder pSource, XSource pParent, String pName){
			owner = pSource;
			fParent = null;
			fName = null;
			fServer = null;
			fUriRootRes = null;
			fSourceChilds = null;
			fParent = pParent;
			fName = pName;
		}
		
		protected XSource wGetChild(String pName){
			XSource result = null;
			if (fSourceChilds!=null)
				for (int i=0; i<fSourceChilds.size(); i++) {
					XSource child = (XSource)fSourceChilds.get(i);
					if (child.fName.equals(pName)) {
						result = child;
						break;
					}
				}
			return result;
		}
		
		protected XSource wGetOrCreateChild(String pName){
			XSource child = null;
			if (fSourceChilds!=null)
				for (int i=0; i<fSourceChilds.size(); i++) {
					child = (XSource)fSourceChilds.get(i);
					if (child.fName.equals(pName)) {
						break;
					} else child = null;
				}
			if (child==null) {
				child = new XSource(owner, this,pName);
				if (fSourceChilds==null) fSourceChilds = new ArrayList();
				fSourceChilds.add(child);
			}
			return child;
		}
		
		/**
		 * A null server clears every binding; otherwise the new server goes after the existing
		 * ones, turning a single binding into arrays. Three calls with s1, s2, s3 leave fServer as
		 * [s1, s2, s3], with their root uris at the same indexes.
		 */
		protected void wSetServer(IHSourceServer pServer, String pUriRootRes){
			if (pServer==null) {
				fServer = null;
				fUriRootRes = null;
			} else if (fServer==null) {
				fServer = pServer;
				fUriRootRes = pUriRootRes;
			} else {
				int ln = (fServer instanceof IHSourceServer)?1:((IHSourceServer[])fServer).length;
				IHSourceServer[] source = new IHSourceServer[ln+1];
				Object[] uriRoot = new Object[ln+1];
				if (ln==1) {
					source[0]=(IHSourceServer)fServer;
					uriRoot[0]=fUriRootRes;
				} else for (int i=0; i<((IHSourceServer[])fServer).length;i++){
					source[i]=((IHSourceServer[])fServer)[i];
					uriRoot[i]=((Object[])fUriRootRes)[i];
				}
				source[ln] = pServer;
				uriRoot[ln] = pUriRootRes;
				fServer=source;
				fUriRootRes = uriRoot;
			}
		}
		
		/**
		 * Recherche l'élément ciblé par l'uri dont la racine est l'élement courant (this)
		 * @param pUri
		 */
		protected IHSourceElem wFindElem(String pUri) throws Exception{
			// Each server is asked for its root uri followed by pUri, in binding order, and the
			// first result whose status is not -1 wins. If the status is still -1, the parent is
			// asked with this node's name prepended: node b under a, asked for "/x", asks a for
			// "/b/x", and so on up to the root.
			IHSourceElem res = IHSourceElem.NULL;
			if(fServer!=null){
				if (fServer instanceof IHSourceServer) {
					if (fUriRootRes==null) res = ((IHSourceServer)fServer).hFindElemByUri(pUri);
					else {
						StringBuffer newUri = new StringBuffer(((String)fUriRootRes).length()+pUri.length()).append(fUriRootRes).append(pUri);
						res = ((IHSourceServer)fServer).hFindElemByUri(newUri.toString());
					}
				} else {
					IHSourceServer[] source = (IHSourceServer[])fServer;
					for (int i=0; i<source.length;i++){
						String uri = (String)((Object[])fUriRootRes)[i];
						StringBuffer newUri;
						if (uri!=null) newUri = new StringBuffer(uri.length()+pUri.length()).append(uri).append(pUri);
						else newUri = new StringBuffer(pUri.length()).append(pUri);
						
						res = source[i].hFindElemByUri(newUri.toString());	
						if(res.hGetStatus()!= -1)
							return res;
					}
				}
			}
			if (res.hGetStatus()==-1 && fParent!=null) {
				StringBuffer newUri = new StringBuffer(fName.length() +1 +pUri.length()).append('/').append(fName).append(pUri);
				res = fParent.wFindElem(newUri.toString());
			}
			return res;
		}
		
		/** Elem associé directement à l'élement courant de l'arborescence */
		protected IHSourceElem wGetElem() throws Exception{
			// With several bindings, only the last one added answers, at its root uri.
			if (fServer==null) return IHSourceElem.NULL;
			else if (!fServer.getClass().isArray()) return ((IHSourceServer)fServer).hFindElemByUri((String)fUriRootRes);
			else {
				int index = Array.getLength(fServer)-1;
				return ((IHSourceServer)Array.get(fServer, index)).hFindElemByUri((String)Array.get(fUriRootRes, index));
			}
		}
		
		@Override
		public InputStream hGetInputStream() throws Exception{
			// A node with children acts as a folder: it has no stream here, and likewise size 0,
			// status 2, no urls and no transform below; its modification time is the owner's
			// fLastUpdate.
			return fSourceChilds!=null?null:wGetElem().hGetInputStream();
		}
		
		@Override
		public long hGetLastModifWithChilds() throws Exception {
			return fSourceChilds!=null?owner.fLastUpdate:wGetElem().hGetLastModifWithChilds();
		}
		
		@Override
		public List hGetNameChilds(int pStatusType, IHSourceFilterName pFilter) throws Exception{
			// Names come first from child nodes whose status equals pStatusType (or is positive
			// when pStatusType is 0) and that the filter accepts. Then, going up from this node to
			// the root, every bound server is asked for the children at the same position in its
			// own content.
			List res = null;
			if (fSourceChilds!=null)
				for (int i=0; i<fSourceChilds.size(); i++) {
					XSource child = (XSource)fSourceChilds.get(i);
					int status = child.hGetStatus();
					if ((status==pStatusType || pStatusType==0 && status>0) && (pFilter==null || pFilter.hIsAccepted(this, child.fName))) {
						 if (res==null) res = new ArrayList();
						 res.add(child.fName);
					}
				}
			// currentUri is this node's path relative to the ancestor being visited, appended to
			// that ancestor's root uri; for node b under a, it is "/b" at a and "/a/b" at the
			// root.
			String currentUri = null;
			XSource source = this;
			while (source != null) {
				if (source.fServer!=null) {
					if (source.fServer instanceof IHSourceServer) {
						String uri = (String)source.fUriRootRes;
						if(currentUri!=null) uri = uri!=null?uri.concat(currentUri):currentUri;
						List list = ((IHSourceServer)source.fServer).hFindElemByUri(uri).hGetNameChilds(pStatusType, pFilter);
						res = xAddList(res,list);
					} else {
						IHSourceServer[] server = (IHSourceServer[])source.fServer;
						// Several servers are read from the last bound to the first, and xAddList
						// keeps only the first occurrence of each name.
						for (int i=server.length-1; i>=0;i--){
							String uri = (String)((Object[])source.fUriRootRes)[i];
							if(currentUri!=null) uri = uri!=null?uri.concat(currentUri):currentUri;
							List list = server[i].hFindElemByUri(uri).hGetNameChilds(pStatusType, pFilter);
							res = xAddList(res,list);
						}
					}
				}
				if (source.fParent!=null) {
					if(currentUri!=null)  currentUri = new StringBuffer(1+source.fName.length() +currentUri.length()).append('/').append(source.fName).append(currentUri).toString();
					else currentUri = "/".concat(source.fName);
				}
				source = source.fParent;
			}
			return res==null?Collections.EMPTY_LIST:res;
		}
		
		/**
		 * Appends the names not already present, creating the list when it is null; a null list to
		 * add changes nothing.
		 */
		protected List xAddList(List pList, List pListToAdd){
			List list = pList;
			if (list==null) list = new ArrayList();
			if(pListToAdd!=null){
				for(int i=0; i<pListToAdd.size();i++){
					String alias =(String)pListToAdd.get(i);
					if(!list.contains(alias))
						list.add(alias);
				}
			}
			return list;
		}
		
		@Override
		public OutputStream hGetOutputStream() throws Exception{
			// Writing, creating and removing are refused at every node.
			return null;
		}
		@Override
		public OutputStream hGetOutputStreamAppend() throws Exception{
			return null;
		}
		@Override
		public int hGetSize() throws Exception{
			return fSourceChilds!=null?0:wGetElem().hGetSize();
		}
		@Override
		public int hGetStatus() throws Exception{
			return fSourceChilds!=null?2:wGetElem().hGetStatus();
		}
		@Override
		public String hGetUrlFileFormat() throws Exception{
			return fSourceChilds!=null?null:wGetElem().hGetUrlFileFormat();
		}
		@Override
		public String hGetUrlHttpFormat() throws Exception{
			return fSourceChilds!=null?null:wGetElem().hGetUrlHttpFormat();
		}
		@Override
		public int hGetRights() throws Exception{
			return 131;
		}
		@Override
		public boolean hNewFile() throws Exception{
			return false;
		}
		@Override
		public boolean hNewFolder() throws Exception{
			return false;
		}
		@Override
		public boolean hRemove() throws Exception{
			return false;
		}
		@Override
		public IHStream hTransform(HTransformParams pTransformParams) throws Exception{
			return fSourceChilds!=null?null:wGetElem().hTransform(pTransformParams);
		}
	}
}
