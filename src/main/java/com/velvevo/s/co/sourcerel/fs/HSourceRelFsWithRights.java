/*
 * Adds a permission mask to the file-system relative source. Each guarded operation tests one or
 * more bits of fRightsAllowed and throws WNotAllowedException before delegating when a needed bit
 * is cleared. The mask starts fully open, can be set, widened or narrowed later, and is copied
 * into each child when it is built, so a subtree gets its parent's rights at that moment. Writes
 * to missing paths also need the create-file bit, and removing or moving a non-empty status-2
 * source also needs the delete-content bit.
 */
package com.velvevo.s.co.sourcerel.fs;

import com.velvevo.s.co.source.IHAliasResolver;
import com.velvevo.s.co.source.IHSource;
import com.velvevo.s.co.source.IHSourceFilter;
import com.velvevo.s.co.source.IHSourceFilterName;
import com.velvevo.s.co.source.WNotAllowedException;
import com.velvevo.s.co.source.fs.WSourceElemFs;
import com.velvevo.s.co.sourcerel.IWSourceRel;
import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.fw.utils.stream.IHStream;

import java.io.Reader;
import java.io.Writer;
import java.util.List;

public class HSourceRelFsWithRights extends HSourceRelFs {

  /**
   * Masque des droits : 0x01 lire, 0x02 lister, 0x04 écrire, 0x08 supprimer un contenu,
   * 0x10 supprimer un dossier, 0x20 créer un fichier, 0x40 créer un dossier, 0x80 lire les propriétés.
   */
  protected int fRightsAllowed = 0xFF;

  HSourceRelFsWithRights () {
    super ();
  }

  public HSourceRelFsWithRights (String pPhysicalPath, IHAliasResolver pAlias) {
    super (pPhysicalPath, pAlias);
  }

  public HSourceRelFsWithRights (String pPhysicalPath, String pLogicalName, IHAliasResolver pAlias) {
    super (pPhysicalPath, pLogicalName, pAlias);
  }

  /**
   * Used for children, so they receive the parent's mask instead of the 0xFF default.
   */
  protected HSourceRelFsWithRights (String pName, WSourceElemFs pElem, IHAliasResolver pAlias, int pRights) {
    super (pName, pElem, pAlias);
    fRightsAllowed = pRights;
  }

  public HSourceRelFsWithRights (String pPhysicalPath, String pLogicalName, IHAliasResolver pAlias, int pRights) {
    super (pPhysicalPath, pLogicalName, pAlias);
    fRightsAllowed = pRights;
  }

  public int hGetRihgtsAllowed () {
    return fRightsAllowed;
  }

  public void hSetRihgtsAllowed (int pRights) {
    fRightsAllowed = pRights;
  }

  public void hAddRightsAllowed (int pRights) {
    // Sets the given bits without touching the others; for example, 0x01 | 0x04 gives 0x05.
    fRightsAllowed = fRightsAllowed | pRights;
  }

  public void hRemoveRightsAllowed (int pRights) {
    // Clears only the given bits; for example, 0xFF & ~0x04 gives 0xFB, which removes write
    // access.
    fRightsAllowed = fRightsAllowed & (~pRights);
  }

  @Override
  protected IWSourceRel wGetChild (String pChildName) throws Exception {
    // The mask is an int copied at creation, so later changes to this source do not reach children
    // that are already built.
    return new HSourceRelFsWithRights (pChildName, new WSourceElemFs (fElem, pChildName), fAliasResolver, fRightsAllowed).wInit (fStockSpace, this);
  }
  
  @Override
  public void hCopyFrom (IHSource pFrom) throws Exception {
    // Copying adds no rights check of its own.
    super.hCopyFrom (pFrom);
  }

  @Override
  public void hMoveFrom (IHSource pFrom) throws Exception {
    // Le déplacement exige les droits de suppression selon le type de la source from
    int vStatus = pFrom.hGetStatus ();
    if (vStatus == 1 && (this.fRightsAllowed & 0x08) == 0) {
      throw new WNotAllowedException ();
    } else if (vStatus == 2) {
      if ((this.fRightsAllowed & 0x10) == 0) {
        throw new WNotAllowedException ();
      }
      // Un dossier non vide exige aussi le droit de supprimer les contenus
      if ((this.fRightsAllowed & 0x08) == 0 && pFrom.hGetNameChilds (0, null).size() > 0) {
        throw new WNotAllowedException ();
      }
    }

    super.hMoveFrom (pFrom);
  }

  @Override
  public int hListSourceChilds (List pListToAppend) throws Exception {
    // Both list overloads need the list bit 0x02, as does hGetNameChilds below.
    if ((fRightsAllowed & 0x02) == 0) {
      throw new WNotAllowedException ();
    }
    return super.hListSourceChilds (pListToAppend);
  }

  @Override
  public int hListSourceChilds (List pListToAppend, IHSourceFilter pFilter) throws Exception {
    if ((fRightsAllowed & 0x02) == 0) {
      throw new WNotAllowedException ();
    }
    return super.hListSourceChilds (pListToAppend, pFilter);
  }

  @Override
  public String hNewRandomFile (String pPrefix, String pSuffix) throws Exception {
    // Random files need the create-file bit 0x20 and random folders the create-folder bit 0x40,
    // matching hNewFile and hNewFolder.
    if ((fRightsAllowed & 0x20) == 0) {
      throw new WNotAllowedException ();
    }
    return super.hNewRandomFile (pPrefix, pSuffix);
  }

  @Override
  public String hNewRandomFolder (String pPrefixUri) throws Exception {
    if ((fRightsAllowed & 0x40) == 0) {
      throw new WNotAllowedException ();
    }
    return super.hNewRandomFolder (pPrefixUri);
  }

  @Override
  public java.io.InputStream hGetInputStream () throws Exception {
    // Reading content needs 0x01, as do hGetReader, hTransform and hReadObject.
    if ((fRightsAllowed & 0x01) == 0) {
      throw new WNotAllowedException ();
    }
    return super.hGetInputStream ();
  }

  @Override
  public Reader hGetReader () throws Exception {
    if ((fRightsAllowed & 0x01) == 0) {
      throw new WNotAllowedException ();
    }
    return super.hGetReader ();
  }

  @Override
  public long hGetLastModifWithChilds () throws Exception {
    // Both the properties bit and the list bit are needed: a mask of 0x80 alone throws, while 0x82
    // succeeds.
    if ((fRightsAllowed & 0x80) != 0 && (fRightsAllowed & 0x02) != 0) {
      return super.hGetLastModifWithChilds ();
    }
    throw new WNotAllowedException ();
  }

  @Override
  public long hGetLastModif () throws Exception {
    if ((fRightsAllowed & 0x80) == 0) {
      throw new WNotAllowedException ();
    }
    return super.hGetLastModif ();
  }

  @Override
  public int hGetSize () throws Exception {
    if ((fRightsAllowed & 0x80) == 0) {
      throw new WNotAllowedException ();
    }
    return super.hGetSize ();
  }

  @Override
  public int hGetStatus () throws Exception {
    // Status reads need 0x80 here, while hRemove reads the status from fElem directly and so still
    // works without it.
    if ((fRightsAllowed & 0x80) == 0) {
      throw new WNotAllowedException ();
    }
    return super.hGetStatus ();
  }

  @Override
  public IHStream hTransform (HTransformParams pTransform) throws Exception {
    if ((fRightsAllowed & 0x01) == 0) {
      throw new WNotAllowedException ();
    }
    return super.hTransform (pTransform);
  }

  @Override
  public List hGetNameChilds (int pStatusChilds, IHSourceFilterName pFilter) throws Exception {
    if ((fRightsAllowed & 0x02) == 0) {
      throw new WNotAllowedException ();
    }
    return super.hGetNameChilds (pStatusChilds, pFilter);
  }

  @Override
  public java.io.OutputStream hGetOutputStream () throws Exception {
    // Writing needs 0x04 and, when the element does not exist yet, also 0x20. With mask 0x04 an
    // existing file opens but a new path is refused, while 0x24 allows both. The append, writer
    // and object-writing methods below apply the same pair of checks.
    if ((fRightsAllowed & 0x04) == 0) {
      throw new WNotAllowedException ();
    }
    // Écrire un fichier inexistant exige le droit de création de fichier
    if ((fRightsAllowed & 0x20) == 0 && !fElem.exists ()) {
      throw new WNotAllowedException ();
    }
    return super.hGetOutputStream ();
  }

  @Override
  public java.io.OutputStream hGetOutputStreamAppend () throws Exception {
    if ((fRightsAllowed & 0x04) == 0) {
      throw new WNotAllowedException ();
    }
    if ((fRightsAllowed & 0x20) == 0 && !fElem.exists ()) {
      throw new WNotAllowedException ();
    }
    return super.hGetOutputStreamAppend ();
  }

  @Override
  public Writer hGetWriter () throws Exception {
    if ((fRightsAllowed & 0x04) == 0) {
      throw new WNotAllowedException ();
    }
    if ((fRightsAllowed & 0x20) == 0 && !fElem.exists ()) {
      throw new WNotAllowedException ();
    }
    return super.hGetWriter ();
  }

  @Override
  public Writer hGetWriterAppend () throws Exception {
    if ((fRightsAllowed & 0x04) == 0) {
      throw new WNotAllowedException ();
    }
    if ((fRightsAllowed & 0x20) == 0 && !fElem.exists ()) {
      throw new WNotAllowedException ();
    }
    return super.hGetWriterAppend ();
  }

  @Override
  public Object hReadObject () throws Exception {
    if ((fRightsAllowed & 0x01) == 0) {
      throw new WNotAllowedException ();
    }
    return super.hReadObject ();
  }

  @Override
  public void hWriteObject (Object pObject) throws Exception {
    if ((fRightsAllowed & 0x04) == 0) {
      throw new WNotAllowedException ();
    }
    if ((fRightsAllowed & 0x20) == 0 && !fElem.exists ()) {
      throw new WNotAllowedException ();
    }
    super.hWriteObject (pObject);
  }

  @Override
  public boolean hNewFile () throws Exception {
    if ((fRightsAllowed & 0x20) == 0) {
      throw new WNotAllowedException ();
    }
    return super.hNewFile ();
  }

  @Override
  public boolean hNewFolder () throws Exception {
    if ((fRightsAllowed & 0x40) == 0) {
      throw new WNotAllowedException ();
    }
    return super.hNewFolder ();
  }

  @Override
  public boolean hRemove () throws Exception {
    // Status 1 needs the delete-content bit. Status 2 needs the delete-folder bit and, if fElem
    // lists any entry, the delete-content bit too; for example, 0x10 removes an empty status-2
    // element but not a non-empty one.
    int vStatus = fElem.hGetStatus ();
    if (vStatus == 1 && (fRightsAllowed & 0x08) == 0) {
      throw new WNotAllowedException ();
    } else if (vStatus == 2) {
      if ((fRightsAllowed & 0x10) == 0) {
        throw new WNotAllowedException ();
      }
      // Un dossier non vide exige aussi le droit de supprimer les contenus
      if ((fRightsAllowed & 0x08) == 0 && fElem.list ().length > 0) {
        throw new WNotAllowedException ();
      }
    }
    return super.hRemove ();
  }

  @Override
  public int hGetRights () throws Exception {
    // Returns the mask itself rather than the rights reported by fElem, as the parent class does.
    return fRightsAllowed;
  }
}
