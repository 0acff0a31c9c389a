package com.velvevo.m.ge.xpath.dom;

import com.velvevo.m.co.xpath.dom.ZXPath;
import com.velvevo.m.ge.agent.IWADialogExport;
import com.velvevo.s.co.source.IHSource;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.src.ISrcNode;
import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XNodeSet;
import com.velvevo.xsldom.xpath.objects.XObject;

import java.util.ArrayList;
import java.util.List;

import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Retourne un nodeSet résultat d'un parcours d'un dossier :
 * <pre>
 *   &lt;folder name=&quot;nomDuDossier&quot;&gt;
 *     &lt;folder name=&quot;nomDuSousDossier&quot;&gt;
 *       &lt;file name=&quot;fichier 1.ext&quot; /&gt;
 *     &lt;/folder&gt;
 *   &lt;/folder&gt;
 * </pre>
 */
public class ZXPathScanFolder extends ZXPath {
	
	protected Expression fArg = null;
	
	public ZXPathScanFolder() {
		super();
	}

	@Override
	public void checkNumberArgs(int pArgNum) throws WrongNumberArgsException {
		// Un chemin de dossier en paramètre
		if(pArgNum!=1) throw new WrongNumberArgsException("1");
	}

	@Override
	public void setArg(Expression pArg, int pArgNum) throws WrongNumberArgsException {
		if(0 == pArgNum) fArg = pArg;
		else throw new WrongNumberArgsException("1");
	}

  @Override
	public XObject xExecute(XPathContext pCtx) throws Exception {
  	// The path is trimmed, then resolved against the generator, the dialog and the current agent.
  	String vPathFolder = fArg.execute(pCtx).str().trim();
  	try {
  		// The context dialog must be an IWADialogExport; a failed cast is rethrown with the
  		// message below like any other failure.
  		IWADialogExport vDialog = (IWADialogExport)wGetDialogFromCtx(pCtx);
  		IHSource vSrc = vDialog.hGetGenerateur().getSourceFromXxxUri(vDialog.hGetGenerateur().resolveXxxPath(vPathFolder, vDialog, wGetAgentFromCtx(pCtx)),vDialog);
  		if(vSrc == null) return null;
  		// On en fait un nodeSet
  		Document vDoc = new DocumentImpl();
  		xPublishSource(vSrc, vDoc, vDoc);
  		return new XNodeSet(vDoc);
  	} catch (Exception e) {
			// Failures are not logged here but rethrown with an added message.
			throw (Exception)HLogMgr.hAddMessage(e, "Echec à la construction du contenu d'un dossier.");
		}
	}
  
  /**
   * Construit les noeuds XML correspondants à la source
   * @param pSrc source à publier
   * @param pDoc document servant à créer les noeuds
   * @param pParent noeud auquel rattacher le noeud créé
   * @throws Exception 
   */
  public static void xPublishSource(IHSource pSrc, Document pDoc, Node pParent) throws Exception{
  	// Status 1 is a file and 2 a folder, per the cases below; any other status adds no node.
  	int vSt = pSrc.hGetStatus();
  	switch(vSt){
  		case 1: // fichier
  			Element vFile = pDoc.createElement("file");
  			vFile.setAttribute("name", pSrc.hGetName());
  			pParent.appendChild(vFile);
  			break;
  		case 2: // dossier
  			Element vFolder = pDoc.createElement("folder");
  			vFolder.setAttribute("name", pSrc.hGetName());
  			List vList = new ArrayList();
  			pSrc.hListSourceChilds(vList);
  			IHSource vCh;
  			for(int i=0; i<vList.size(); i++){
  				vCh = (IHSource) vList.get(i);
  				xPublishSource(vCh, pDoc, vFolder);
  			}
  			// The folder is attached only after its children are built, in the order
  			// hListSourceChilds returns them.
  			pParent.appendChild(vFolder);
  			break;
  	}
  }
  
  /**
   * Même publication pour une source donnée comme noeud (ISrcNode, générateurs de com.velvevo.m.ge.generator) :
   * statut 1 un fichier, 2 un dossier et ses enfants.
   */
  public static void xPublishSource(ISrcNode pSrc, Document pDoc, Node pParent) throws Exception{
  	int vSt = pSrc.getContentStatus();
  	if (vSt != 1 && vSt != 2) return;
  	Element vElt = pDoc.createElement(vSt == 1 ? "file" : "folder");
  	vElt.setAttribute("name", pSrc.getSrcName());
  	if (vSt == 2) for (ISrcNode vCh : pSrc.listChildrenNodes(new ArrayList<ISrcNode>())) xPublishSource(vCh, pDoc, vElt);
  	pParent.appendChild(vElt);
  }
}
