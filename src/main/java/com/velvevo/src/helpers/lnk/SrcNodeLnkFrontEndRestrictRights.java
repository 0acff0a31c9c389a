/*
 * Adds a rights bitmask to a back-end link node. Each guarded operation tests its bits first and
 * throws NotAllowedException before delegating. Bit 1 guards reading content and metadata, 2
 * guards listing, 4 guards writing, 8 guards removing, 0x20 guards creating a file and 0x40 guards
 * creating a folder. Every aspect except the rights aspect must also pass
 * SrcFeatureRights.isAllowed for the rights it declares. Children created here inherit the same
 * mask.
 */
package com.velvevo.src.helpers.lnk;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.ISrcServer;
import com.velvevo.src.NotAllowedException;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.feature.rights.IAccessRightsAspect;
import com.velvevo.src.feature.rights.SrcFeatureRights;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class SrcNodeLnkFrontEndRestrictRights extends SrcNodeLnkFrontEnd implements IAccessRightsAspect {

  /**
   * The default 511 sets the nine lowest bits, which covers every bit tested in this class.
   */
  protected int fRightsAllowed = 511;

  public SrcNodeLnkFrontEndRestrictRights(final ISrcServer pBackEnd, final String pBackEndUri, final int pRightsAllowed) {
    super(pBackEnd, pBackEndUri);
    fRightsAllowed = pRightsAllowed;
  }

  @Override
  public Object getAspect(final ISrcAspectDef pAspectDef) throws Exception {
    // Ne passe pas respect de droit !
    if (pAspectDef == IAccessRightsAspect.TYPE) return this;
    // A missing aspect gives null without any rights check. A found one is returned only if the
    // rights it declares are allowed, and otherwise NotAllowedException is thrown.
    final Object lAspect = super.getAspect(pAspectDef);
    if (lAspect != null) {
      if (SrcFeatureRights.isAllowed(this, pAspectDef.rightsToCheck())) return lAspect;
      else throw new NotAllowedException();
    } else {
      return null;
    }
  }

  @Override
  protected ISrcNodeLnk findChild(final String pChild) throws Exception {
    final StringBuilder lBuilder = new StringBuilder(fBackEndUri.length() + 1 + pChild.length());
    // Children get the same mask, so a restriction applies to the whole subtree below this node.
    return new SrcNodeLnkFrontEndRestrictRights(fBackEnd, lBuilder.append(fBackEndUri).append('/').append(pChild).toString(), fRightsAllowed).setNodeLnkParent(this);
  }

  @Override
  public int getRights() throws Exception {
    return fRightsAllowed;
  }

  @Override
  public List<ISrcNode> listChildrenNodes(final List<ISrcNode> pRetour) throws Exception {
    // Listing children needs bit 2.
    if ((fRightsAllowed & 2) == 0) throw new NotAllowedException();
    return super.listChildrenNodes(pRetour);
  }

  @Override
  public InputStream newInputStream(final boolean pErrorIfDoesnotExisted) throws Exception {
    if ((fRightsAllowed & 1) == 0) throw new NotAllowedException();
    return super.newInputStream(pErrorIfDoesnotExisted);
  }

  @Override
  public long getLastModifWithChildren() throws Exception {
    // Needs both bits 1 and 2, because the result depends on this content and its children.
    if ((fRightsAllowed & 1) == 0 || (fRightsAllowed & 2) == 0) throw new NotAllowedException();
    return super.getLastModifWithChildren();
  }

  @Override
  public long getLastModif() throws Exception {
    if ((fRightsAllowed & 1) == 0) throw new NotAllowedException();
    return super.getLastModif();
  }

  @Override
  public int getContentSize() throws Exception {
    if ((fRightsAllowed & 1) == 0) throw new NotAllowedException();
    return super.getContentSize();
  }

  @Override
  public String getContentType() throws Exception {
    if ((fRightsAllowed & 1) == 0) throw new NotAllowedException();
    return super.getContentType();
  }

  @Override
  public int getContentStatus() throws Exception {
    if ((fRightsAllowed & 1) == 0) throw new NotAllowedException();
    return super.getContentStatus();
  }

  @Override
  public List listChildrenNames(final List pRetour, final int pDepth) throws Exception {
    if ((fRightsAllowed & 2) == 0) throw new NotAllowedException();
    return super.listChildrenNames(pRetour, pDepth);
  }

  @Override
  public OutputStream newOutputStream(final boolean pErrorIfAlreadyExists) throws Exception {
    // Writing needs bit 4. When the back-end status is -1, bit 0x20 is needed too: mask 0x04
    // writes only existing content, while 0x24 may also write new content.
    if ((fRightsAllowed & 4) == 0) throw new NotAllowedException();
    // Écrire un contenu inexistant revient à le créer
    if ((fRightsAllowed & 0x20) == 0 && fSrcContent.getContentStatus() == -1) throw new NotAllowedException();
    return super.newOutputStream(pErrorIfAlreadyExists);
  }

  @Override
  public boolean createAsFile() throws Exception {
    // Creating a file needs 0x20, the same bit checked for writing new content.
    if ((fRightsAllowed & 0x20) == 0) throw new NotAllowedException();
    return super.createAsFile();
  }

  @Override
  public boolean createAsFolder() throws Exception {
    // Creating a folder needs 0x40.
    if ((fRightsAllowed & 0x40) == 0) throw new NotAllowedException();
    return super.createAsFolder();
  }

  @Override
  public boolean removeSrc() throws Exception {
    // Removing needs bit 8.
    if ((fRightsAllowed & 8) == 0) throw new NotAllowedException();
    return super.removeSrc();
  }

}
