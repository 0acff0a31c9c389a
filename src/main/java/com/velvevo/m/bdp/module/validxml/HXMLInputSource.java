package com.velvevo.m.bdp.module.validxml;

import com.velvevo.m.bdp.item.IHItemDef;
import com.velvevo.m.bdp.item.base.HProblem;
import com.velvevo.m.bdp.itemcontent.IHContentAccess;
import com.velvevo.m.bdp.itemtype.IHItemType;
import com.velvevo.m.bdp.transaction.IHTransaction;
import com.velvevo.s.fw.log.HLogMgr;

import java.io.InputStream;
import java.util.List;

import org.apache.xerces.xni.XMLResourceIdentifier;
import org.apache.xerces.xni.parser.XMLInputSource;

/**
 * Source Xml pour l'interprétation des contenus internes lus à l'aide du
 * protocole "intern://". Le flux n'est ouvert qu'à la demande.
 */
public class HXMLInputSource extends XMLInputSource {

  /**
   * Accès au contenu de l'item
   */
  protected IHContentAccess fContentAccess = null;

  /**
   * Transaction en cours
   */
  protected IHTransaction fTrans = null;

  /**
   * Id BDP de la ressources
   */
  protected IHItemDef fIdBdp = null;

  /**
   * Format du contenu de l'item
   */
  protected String fFormat = null;

  /**
   * Chemin de la ressource du flux dans l'item
   */
  protected String fUriRes = null;

  /**
   * Liste des streams retournés (pour fermeture ultérieure).
   */
  protected List fOpenStreams = null;

  /**
   * Itemtype pour envoyer des éventuels problèmes de compilation sur l'item si le flux est introuvable
   */
  protected IHItemType fItemTypeForErrors = null;

  public HXMLInputSource(String publicId, String systemId, String baseSystemId) {
    super(publicId, systemId, baseSystemId);
  }

  public HXMLInputSource(XMLResourceIdentifier identifier) {
    super(identifier);
  }

  /**
   * @see org.apache.xerces.xni.parser.XMLInputSource#getByteStream()
   */
  @Override
  public InputStream getByteStream() {
    // The stream is opened once and cached. A null result is not cached, so the next call tries to
    // open it again.
    if (fByteStream == null) {
      try {
        // If hSetValues was never called, the failure is caught below, logged, and null is
        // returned.
        fByteStream = fContentAccess.hReadStream(fIdBdp, fUriRes, null, fTrans);
        if (fByteStream == null && fItemTypeForErrors != null) {
            fItemTypeForErrors.wAddCompilProblem(new HProblem("Error", "system.module.validxml.includnotfound", "Le fichier '" + getSystemId() + "' correspondant à la ressource '" + fUriRes + "' d'un item multi-flux n'existe pas.", null));
          }
        if (fOpenStreams != null && fByteStream != null) {
          // Added to the list the module owns, so the module closes this stream after loading the
          // grammar, not the parser.
          fOpenStreams.add(fByteStream);
        }
      } catch (Throwable e) {
        fByteStream = null;
        HLogMgr.hPublishException(e);
      }
    }
    return (fByteStream);
  }

  /**
   * Must be called before the parser first asks for the stream.
   */
  public void hSetValues(IHContentAccess pContentAccess, IHTransaction pTrans, IHItemDef pIdBdp, String pFormat, String pUri, List pOpenStreams, IHItemType pItemTypeForErrors) {
    fContentAccess = pContentAccess;
    fTrans = pTrans;
    fIdBdp = pIdBdp;
    fFormat = pFormat;
    fUriRes = pUri;
    fOpenStreams = pOpenStreams;
    fItemTypeForErrors = pItemTypeForErrors;
  }

}
