/*
 * Builds a WServiceStat from the SAX events of its XML descriptor. The root element creates and
 * initialises the service, attached to the prescription when one is set and to the universe
 * otherwise. It then points the service's StatBuilder at the definitions file and at the results
 * and work folders. Nested authentification and fieldMgr elements configure that current service,
 * so they must come after the root element; any other tag is passed to the parent loader. Relative
 * paths are resolved against the folder of the source document.
 */
package com.velvevo.m.co.service.stat;

import com.velvevo.m.co.service.HServiceLoader;
import com.velvevo.m.co.service.IWService;
import com.velvevo.m.eventlog.stat.IFieldMgr;
import com.velvevo.m.eventlog.stat.IFieldMgrCreator;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.src.feature.alternateurl.SrcFeatureAlternateUrl;

import java.io.File;

import org.xml.sax.Attributes;

/**
 * ServiceLoader de WServiceStat.
 */
public class HServiceLoaderStat extends HServiceLoader {

  public static final String TAG_AUTHENTIFICATION = "authentification";

  public static final String TAG_ROOT_ATT_PATH_STATDEF = "filestatdefinitions";
  
  public static final String TAG_ROOT_ATT_FOLDER_RESULTS = "folderresults";
  
  public static final String TAG_ROOT_ATT_FOLDER_INTERNAL = "folderwork";

  public static final String TAG_FIELDMGR = "fieldMgr";
  
  public static final String TAG_FIELDMGR_ATT_CODE = "code";
  
  public static final String TAG_FIELDMGR_ATT_SERVICE = "service";
  
  public static final String TAG_FIELDMGR_ATT_OPTIONS = "options";

  // ////////////////////////////////////////////////////////////////////:
  // Fonctions de traitement des événements SAX 
  // ////////////////////////////////////////////////////////////////////:
  
  
  @Override
  protected final boolean xStartElement(String pNamespaceURI, String pSName, String pName, Attributes pAtt) throws Exception {
    boolean _agentResult = true;
    // The root element must carry a code attribute; without one no service is created,
    // fCurrentService is cleared, and the problem is logged rather than thrown.
    if (pSName.equals(fTagRoot)) { // C'est l'élément racine.
      String _code = pAtt.getValue("code");
      if (_code != null) {
        try {
          fCurrentService = new WServiceStat();
          if (fPrescription != null) {
            fCurrentService.wInit(fPrescription, _code);
          } else {
            fCurrentService.wInit(fUnivers, _code);
          }
        } catch (Exception _e) {
          // A failed wInit is logged and parsing continues rather than aborting the document.
          HLogMgr.hPublishException(_e, "Le chargement du service '" + _code + "' a échoué lors de la lecture de la source '" + fCurrentDocSource + "'.");
        }
      } else {
        fCurrentService = null;
        HLogMgr.hPublishException("Un tag '" + pSName + "' du document source [" + fCurrentDocSource + "] n'a pas pas d'attribut '" + "code" + "'.");
      }
      // Test si l'initialisation a échouée, si oui on la passe.
      if (fCurrentService != null) {
        // All three attributes are resolved the same way: for example, folderresults="results"
        // read from /conf/stat.xml becomes /conf/results.
        String _pathStatDef = xGetPath(pAtt.getValue(TAG_ROOT_ATT_PATH_STATDEF));
        String _folderResults = xGetPath(pAtt.getValue(TAG_ROOT_ATT_FOLDER_RESULTS));
        String _folderInternal = xGetPath(pAtt.getValue(TAG_ROOT_ATT_FOLDER_INTERNAL));
        ((WServiceStat)fCurrentService).xInitStatBuilder(_pathStatDef,_folderResults,_folderInternal);
      }
    } else if (TAG_AUTHENTIFICATION.equals(pSName)) { // C'est un authentification
      ((WServiceStat)fCurrentService).xSetNeedAuthentification(xNewDonnee(pAtt));
    } else if (TAG_FIELDMGR.equals(pSName)) { // C'est un fieldMgr
      // A field manager is created only when the service attribute names a universe service that
      // implements IFieldMgrCreator; otherwise the element is ignored without a log entry.
      String _codeService = pAtt.getValue(TAG_FIELDMGR_ATT_SERVICE);
      if (_codeService != null) {
        IWService _service = fUnivers.hGetService(_codeService);
        if (_service != null && _service instanceof IFieldMgrCreator ) {
          IFieldMgr _fieldMgr = ((IFieldMgrCreator)_service).createFieldMgr(pAtt.getValue(TAG_FIELDMGR_ATT_CODE), pAtt.getValue(TAG_FIELDMGR_ATT_OPTIONS));
          ((WServiceStat)fCurrentService).xAddFieldMgr(_fieldMgr);
        }
      }
    } else {
      // Unrecognised tags are delegated to the base loader, and its return value is passed through
      // unchanged.
      _agentResult = super.xStartElement(pNamespaceURI, pSName, pName, pAtt);
    }
    return _agentResult;
  }

  /**
   * Chemin d'un attribut, ses propriétés système ({velvevo.data}) remplacées ; un chemin relatif part
   * du dossier du document source.
   */
  protected String xGetPath(String pPath) throws Exception {
    String vPath = replaceSystemProps(pPath);
    // For a null path, an absolute path, or an unknown source document, the path is returned with
    // only property substitution applied.
    if (vPath == null || new File(vPath).isAbsolute() || fCurrentDocSource == null) return vPath;
    String vDocPath = SrcFeatureAlternateUrl.getFilePath(fCurrentDocSource);
    // A relative path is joined to the parent folder of the source file: stats/defs.xml read from
    // /etc/app/stat.xml gives /etc/app/stats/defs.xml; if the source has no file path, the
    // relative path is kept as is.
    return vDocPath != null ? new File(new File(vDocPath).getParentFile(), vPath).getPath() : vPath;
  }
}
