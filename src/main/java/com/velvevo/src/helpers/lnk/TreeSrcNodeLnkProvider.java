package com.velvevo.src.helpers.lnk;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectDef;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Arbre de nœuds chaînés construit en plaçant des sources (feuilles) à des uris choisies
 * (addLeaf) : les dossiers intermédiaires sont créés à la demande. Ce nœud est le dossier racine
 * (uri "") de l'arbre ; une feuille rend le contenu et les descendants de sa source sous le nom que
 * lui donne son uri dans l'arbre.
 * <br>Sert par exemple à exporter des sources sous un plan de renommage.
 */
public class TreeSrcNodeLnkProvider extends SrcNodeLnkBase {

	/** Enfants de ce dossier par nom, dans l'ordre de leur ajout. */
	protected Map<String, ISrcNodeLnk> fChildren = new LinkedHashMap<String, ISrcNodeLnk>();

	public TreeSrcNodeLnkProvider() {
	}

	/**
	 * Dossier intermédiaire de nom pName sous pParent.
	 */
	protected TreeSrcNodeLnkProvider(TreeSrcNodeLnkProvider pParent, String pName) {
		fParent = pParent;
		fName = pName;
		// The uri is built from the parent's, so fParent and fName must be set first.
		xBuildUri();
	}

	/**
	 * Place pNode à l'uri pUri de l'arbre (ex : "/img/a.png"), en créant les dossiers
	 * intermédiaires. Une feuille déjà à cette uri est remplacée.
	 */
	public void addLeaf(String pUri, ISrcNode pNode) {
		TreeSrcNodeLnkProvider vFolder = this;
		// A leading '/' is optional: "img/a.png" and "/img/a.png" place the same leaf.
		int vStart = pUri.startsWith("/") ? 1 : 0;
		int vEnd = pUri.indexOf('/', vStart);
		while (vEnd >= 0) {
			String vName = pUri.substring(vStart, vEnd);
			// Empty segments, as in "/img//a.png", are skipped rather than creating nameless
			// folders.
			if (vName.length() > 0) {
				ISrcNodeLnk vChild = vFolder.fChildren.get(vName);
				// Example: "/img/a.png" on an empty tree creates folder "img", then leaf "a.png"
				// in it.
				if (!(vChild instanceof TreeSrcNodeLnkProvider)) {
					// Une feuille sur le chemin laisse la place au dossier.
					vChild = new TreeSrcNodeLnkProvider(vFolder, vName);
					vFolder.fChildren.put(vName, vChild);
				}
				vFolder = (TreeSrcNodeLnkProvider) vChild;
			}
			vStart = vEnd + 1;
			vEnd = pUri.indexOf('/', vStart);
		}
		String vName = pUri.substring(vStart);
		// A trailing '/', as in "/img/", leaves no leaf name.
		if (vName.length() == 0) throw new IllegalArgumentException("Uri of a leaf without name : '" + pUri + "'.");
		// put replaces any child of that name, a folder and its whole subtree included.
		// LinkedHashMap keeps the replaced key at its first position.
		vFolder.fChildren.put(vName, new LeafLnk(vFolder, vName, pNode));
	}

	/**
	 * @return vrai si pUri est déjà prise dans l'arbre : par une feuille, un dossier, ou un
	 * descendant d'une feuille.
	 */
	public boolean isUriOccupied(String pUri) {
		TreeSrcNodeLnkProvider vFolder = this;
		int vStart = pUri.startsWith("/") ? 1 : 0;
		// "<=" lets the segment after the last '/' be checked; vStart then passes the length and
		// the loop stops.
		while (vStart <= pUri.length()) {
			int vEnd = pUri.indexOf('/', vStart);
			if (vEnd < 0) vEnd = pUri.length();
			String vName = pUri.substring(vStart, vEnd);
			if (vName.length() > 0) {
				ISrcNodeLnk vChild = vFolder.fChildren.get(vName);
				if (vChild == null) return false;
				// Sous une feuille, l'uri appartient à la source de la feuille.
				if (!(vChild instanceof TreeSrcNodeLnkProvider)) return true;
				vFolder = (TreeSrcNodeLnkProvider) vChild;
			}
			vStart = vEnd + 1;
		}
		// Every segment was a folder, so a folder uri, and "" for the root, counts as occupied.
		return true;
	}

	@Override
	protected ISrcNodeLnk findChild(String pChild) throws Exception {
		return fChildren.get(pChild);
	}

	@Override
	protected String getOriginalSrcName() {
		return fName;
	}

	@Override
	public int getContentStatus() throws Exception {
		// Folders report 2 whatever their children.
		return 2;
	}

	@Override
	public int getContentSize() throws Exception {
		return 0;
	}

	/**
	 * @return la plus récente des dates des enfants, -1 si aucune n'est connue.
	 */
	@Override
	public long getLastModifWithChildren() throws Exception {
		// An empty folder, or one whose children all report -1, gives -1.
		long vLastModif = -1;
		for (ISrcNodeLnk vChild : fChildren.values()) {
			vLastModif = Math.max(vLastModif, vChild.getLastModifWithChildren());
		}
		return vLastModif;
	}

	@Override
	public List<String> listChildrenNames(List<String> pList, int pContentStatus) throws Exception {
		if (pList == null) pList = new ArrayList<String>(fChildren.size());
		for (Map.Entry<String, ISrcNodeLnk> vEntry : fChildren.entrySet()) {
			// Status 0 lists every child; otherwise only children reporting that status. The order
			// is the order of first addition.
			if (pContentStatus == 0 || vEntry.getValue().getContentStatus() == pContentStatus) pList.add(vEntry.getKey());
		}
		return pList;
	}

	@Override
	public InputStream newInputStream(boolean pBuffered) throws Exception {
		// Folders have no content: both streams are null, not an exception.
		return null;
	}

	@Override
	public OutputStream newOutputStream(boolean pBuffered) throws Exception {
		return null;
	}

	// L'arbre se construit par addLeaf seulement.
	@Override
	public boolean createAsFile() throws Exception {
		return false;
	}

	@Override
	public boolean createAsFolder() throws Exception {
		return false;
	}

	@Override
	public boolean removeSrc() throws Exception {
		return false;
	}

	/**
	 * Feuille de l'arbre, ou descendant d'une feuille : rend le contenu d'une source sous le nom
	 * qu'elle a dans l'arbre. Ses enfants sont ceux de la source, chaînés à leur tour.
	 */
	public static class LeafLnk extends SrcNodeLnkBase {

		protected ISrcNode fSrc;

		public LeafLnk(ISrcNodeLnk pParent, String pName, ISrcNode pSrc) {
			fParent = pParent;
			fName = pName;
			fSrc = pSrc;
			xBuildUri();
		}

		public ISrcNode getSrc() {
			return fSrc;
		}

		@Override
		public Object getAspect(ISrcAspectDef pAspectDef) throws Exception {
			// The link's own aspects come first; only the rest are asked of the source.
			Object vAspect = super.getAspect(pAspectDef);
			if (vAspect != null) return vAspect;
			// Un aspect identité désignerait la source, pas ce nœud.
			if (pAspectDef.isBijection()) return null;
			return fSrc.getAspect(pAspectDef);
		}

		@Override
		protected ISrcNodeLnk findChild(String pChild) throws Exception {
			ISrcNode vChild = fSrc.findNodeChild(pChild);
			// Children with a negative status are treated as absent, so a lookup through them
			// fails.
			if (vChild == null || vChild.getContentStatus() < 0) return null;
			// A new link is built on every lookup; nothing is cached.
			return new LeafLnk(this, pChild, vChild);
		}

		@Override
		protected String getOriginalSrcName() {
			// The source's own name, while fName holds the name given in the tree.
			return fSrc.getSrcName();
		}

		@Override
		public int getContentStatus() throws Exception {
			return fSrc.getContentStatus();
		}

		@Override
		public String getContentType() throws Exception {
			return fSrc.getContentType();
		}

		@Override
		public int getContentSize() throws Exception {
			return fSrc.getContentSize();
		}

		@Override
		public long getLastModif() throws Exception {
			return fSrc.getLastModif();
		}

		@Override
		public long getLastModifWithChildren() throws Exception {
			return fSrc.getLastModifWithChildren();
		}

		@Override
		public List<String> listChildrenNames(List<String> pList, int pContentStatus) throws Exception {
			// Names come from the source, as findChild does, so every listed name can be looked
			// up.
			return fSrc.listChildrenNames(pList, pContentStatus);
		}

		@Override
		public InputStream newInputStream(boolean pBuffered) throws Exception {
			return fSrc.newInputStream(pBuffered);
		}

		@Override
		public OutputStream newOutputStream(boolean pBuffered) throws Exception {
			// Writes, creation and removal reach the underlying source; only tree folders refuse
			// them.
			return fSrc.newOutputStream(pBuffered);
		}

		@Override
		public boolean createAsFile() throws Exception {
			return fSrc.createAsFile();
		}

		@Override
		public boolean createAsFolder() throws Exception {
			return fSrc.createAsFolder();
		}

		@Override
		public boolean removeSrc() throws Exception {
			return fSrc.removeSrc();
		}
	}
}
