package com.velvevo.src.helpers.util;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.NotAllowedException;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.feature.rights.IAccessRightsAspect;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Restreint les droits sur un contenu : chaque opération dont le droit n'est pas dans le masque
 * fRights lève {@link NotAllowedException}.
 * <br>Masque : 1 lire, 2 lister les enfants, 4 écrire, 8 supprimer, 0x20 créer un fichier, 0x40
 * créer un dossier.
 */
public class SrcContentRestrictRights implements ISrcContent, IAccessRightsAspect {

  protected ISrcContent fSubSource = null;

  protected int fRights = 0;

  public SrcContentRestrictRights(ISrcContent pSubSource, int pRights) {
    fSubSource = pSubSource;
    fRights = pRights;
  }

  /**
   * Les aspects de la sous-source sont rendus si les droits les permettent. Ceux qui sont l'identité
   * de la sous-source ou qui donnent accès à d'autres contenus ne sont pas rendus : ils
   * contourneraient la restriction.
   */
  public Object getAspect(ISrcAspectDef pAspectDef) throws Exception {
    // These two return the wrapper itself, so callers see the restricted rights and never the
    // sub-source.
    if (pAspectDef == ISrcContent.TYPE) return this;
    if (pAspectDef == IAccessRightsAspect.TYPE) return this;
    if (pAspectDef.isBijection() || pAspectDef.canInstantiateSrcContent() || pAspectDef.canInstantiateSrcNode()) return null;
    Object vAspect = fSubSource.getAspect(pAspectDef);
    // A missing aspect returns null without a rights check.
    if (vAspect == null) return null;
    // Checked only once the aspect exists; a missing right throws instead of returning null.
    xCheckRights(pAspectDef.rightsToCheck());
    return vAspect;
  }

  /**
   * @throws NotAllowedException si l'un des droits de pRights manque.
   */
  protected void xCheckRights(int pRights) throws NotAllowedException {
    // Every requested bit is needed: a mask of 1 checked against 3 fails, since 1 & 3 = 1.
    if ((fRights & pRights) != pRights) throw new NotAllowedException();
  }

  // -------------------------------------------
  // Implémentation IAccessRightsAspect
  // -------------------------------------------
  public int getRights() throws Exception {
    return fRights;
  }

  // -------------------------------------------
  // Implémentation ISrcContent
  // -------------------------------------------
  public int getContentStatus() throws Exception {
    // Even the status requires the read right.
    xCheckRights(1);
    return fSubSource.getContentStatus();
  }

  public String getContentType() throws Exception {
    xCheckRights(1);
    return fSubSource.getContentType();
  }

  public int getContentSize() throws Exception {
    xCheckRights(1);
    return fSubSource.getContentSize();
  }

  public long getLastModif() throws Exception {
    xCheckRights(1);
    return fSubSource.getLastModif();
  }

  public long getLastModifWithChildren() throws Exception {
    // La date couvre le contenu et ses enfants.
    xCheckRights(3);
    return fSubSource.getLastModifWithChildren();
  }

  public List<String> listChildrenNames(List<String> pList, int pContentStatus) throws Exception {
    xCheckRights(2);
    return fSubSource.listChildrenNames(pList, pContentStatus);
  }

  public InputStream newInputStream(boolean pBuffered) throws Exception {
    xCheckRights(1);
    return fSubSource.newInputStream(pBuffered);
  }

  public OutputStream newOutputStream(boolean pBuffered) throws Exception {
    // The write right is always needed. On absent content the create-file right is needed too, so
    // a mask of 4 alone fails and 0x24 passes.
    xCheckRights(4);
    // Écrire un contenu inexistant revient à le créer
    if (fSubSource.getContentStatus() == -1) xCheckRights(0x20);
    return fSubSource.newOutputStream(pBuffered);
  }

  public boolean createAsFile() throws Exception {
    xCheckRights(0x20);
    return fSubSource.createAsFile();
  }

  public boolean createAsFolder() throws Exception {
    // Creating a folder needs its own right, 0x40, distinct from creating a file.
    xCheckRights(0x40);
    return fSubSource.createAsFolder();
  }

  public boolean removeSrc() throws Exception {
    // Removal needs right 8 only; write and read are not required.
    xCheckRights(8);
    return fSubSource.removeSrc();
  }
}
