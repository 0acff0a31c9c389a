package com.velvevo.src.helpers.util;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.ISrcServer;
import com.velvevo.src.NotAllowedException;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.feature.rights.IAccessRightsAspect;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Nœud frontal d'un serveur dont les droits sont restreints au masque fRightsAllowed : chaque
 * opération dont le droit manque lève {@link NotAllowedException}, et les nœuds et contenus atteints
 * à partir de lui portent la même restriction.
 * <br>Masque : 1 lire, 2 lister les enfants, 4 écrire, 8 supprimer, 0x20 créer un fichier, 0x40
 * créer un dossier ; 3 pour une lecture seule.
 */
public class SrcNodeFrontEndRestrictRights extends SrcNodeFrontEnd implements IAccessRightsAspect {

  protected int fRightsAllowed = 0;

  public SrcNodeFrontEndRestrictRights(ISrcServer pBackEndServer, String pUri, int pRightsAllowed) throws Exception {
    super(pBackEndServer, pUri);
    fRightsAllowed = pRightsAllowed;
  }

  @Override
  public Object getAspect(ISrcAspectDef pDefinition) throws Exception {
    // The node answers the rights aspect itself, so callers read the restricted mask and not the
    // back end's rights.
    if (pDefinition == IAccessRightsAspect.TYPE) return this;
    Object vAspect = super.getAspect(pDefinition);
    // Nothing to check here: null is no aspect, and this node already checks rights in each of its
    // methods.
    if (vAspect == null || vAspect == this) return vAspect;
    // Un aspect qui donne accès à d'autres contenus contournerait la restriction.
    if (pDefinition.canInstantiateSrcContent() || pDefinition.canInstantiateSrcNode()) return null;
    // Any other aspect is returned only if every right its definition asks for is in the mask.
    xCheckRights(pDefinition.rightsToCheck());
    return vAspect;
  }

  /**
   * @throws NotAllowedException si l'un des droits de pRights manque.
   */
  protected void xCheckRights(int pRights) throws NotAllowedException {
    // Every bit of pRights must be granted. With mask 3, checking 1 passes but checking 5 throws,
    // since 4 is missing.
    if ((fRightsAllowed & pRights) != pRights) throw new NotAllowedException();
  }

  public int getRights() throws Exception {
    return fRightsAllowed;
  }

  // -------------------------------------------
  // Navigation : les nœuds atteints gardent la restriction
  // -------------------------------------------
  @Override
  public ISrcContent findContentByUri(String pUri) throws Exception {
    // The content is wrapped so that reading or writing through it faces the same mask.
    return new SrcContentRestrictRights(super.findContentByUri(pUri), fRightsAllowed);
  }

  @Override
  public ISrcNode findNodeChild(String pChildName) throws Exception {
    // The child is built on the back-end server by its uri, so it carries fRightsAllowed.
    return new SrcNodeFrontEndRestrictRights(fBackEndServer, fUri + "/" + pChildName, fRightsAllowed);
  }

  @Override
  public ISrcNode findNodeByUri(String pUri) throws Exception {
    return new SrcNodeFrontEndRestrictRights(fBackEndServer, pUri, fRightsAllowed);
  }

  @Override
  public List<ISrcNode> listChildrenNodes(List<ISrcNode> pListToAppend) throws Exception {
    xCheckRights(2);
    return super.listChildrenNodes(pListToAppend);
  }

  // -------------------------------------------
  // Contenu
  // -------------------------------------------
  @Override
  public int getContentStatus() throws Exception {
    xCheckRights(1);
    return super.getContentStatus();
  }

  @Override
  public String getContentType() throws Exception {
    xCheckRights(1);
    return super.getContentType();
  }

  @Override
  public int getContentSize() throws Exception {
    xCheckRights(1);
    return super.getContentSize();
  }

  @Override
  public long getLastModif() throws Exception {
    xCheckRights(1);
    return super.getLastModif();
  }

  @Override
  public long getLastModifWithChildren() throws Exception {
    // La date couvre le nœud et ses enfants.
    xCheckRights(3);
    return super.getLastModifWithChildren();
  }

  @Override
  public List<String> listChildrenNames(List pListToAppend, int pStatusChildren) throws Exception {
    xCheckRights(2);
    return super.listChildrenNames(pListToAppend, pStatusChildren);
  }

  @Override
  public InputStream newInputStream(boolean pEnsureBuffered) throws Exception {
    xCheckRights(1);
    return super.newInputStream(pEnsureBuffered);
  }

  @Override
  public OutputStream newOutputStream(boolean pEnsureBuffered) throws Exception {
    xCheckRights(4);
    // Écrire un contenu inexistant revient à le créer
    if (fCachedSrcContent.getContentStatus() == -1) xCheckRights(0x20);
    return super.newOutputStream(pEnsureBuffered);
  }

  @Override
  public boolean createAsFile() throws Exception {
    xCheckRights(0x20);
    return super.createAsFile();
  }

  @Override
  public boolean createAsFolder() throws Exception {
    xCheckRights(0x40);
    return super.createAsFolder();
  }

  @Override
  public boolean removeSrc() throws Exception {
    xCheckRights(8);
    return super.removeSrc();
  }
}
