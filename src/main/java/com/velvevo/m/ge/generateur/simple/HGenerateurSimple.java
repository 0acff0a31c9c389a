package com.velvevo.m.ge.generateur.simple;

import com.velvevo.s.co.source.fs.HSourceFs;
import com.velvevo.src.feature.alternateurl.SrcFeatureAlternateUrl;
import com.velvevo.m.co.agent.IWADialog;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.donnee.HDonneeUtils;
import com.velvevo.m.co.instance.IWInstFormation;
import com.velvevo.m.co.service.IWSDialog;
import com.velvevo.m.co.user.IWUser;
import com.velvevo.m.ge.agent.IWADialogExport;
import com.velvevo.m.ge.context.HContextGenerator;
import com.velvevo.m.ge.generateur.DynamicFile;
import com.velvevo.m.ge.generateur.IDynamicFile;
import com.velvevo.m.ge.generateur.IFileModel;
import com.velvevo.s.co.source.IHSource;
import com.velvevo.s.co.source.IHSourceElem;
import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.co.transform.HTransformerMgr;
import com.velvevo.s.co.transform.IHTransformer;
import com.velvevo.s.fw.chrono.HChrono;
import com.velvevo.s.fw.chrono.HChronoMgr;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.log.HTrace;
import com.velvevo.s.fw.log.HTraceMgr;
import com.velvevo.s.fw.utils.HUrl;
import com.velvevo.s.fw.utils.stream.IHStream;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.jelly.JellyContext;
import org.apache.commons.jelly.Script;
import org.apache.commons.jelly.XMLOutput;
import org.apache.commons.jelly.parser.XMLParser;
import org.webmacro.Broker;
import org.webmacro.Context;
import org.webmacro.FastWriter;
import org.webmacro.PropertyException;
import org.webmacro.Template;
import org.webmacro.engine.FileTemplate;
import org.webmacro.engine.StreamTemplate;

/**
 * <h1>But</h1>
 * Le générateur simple exporte le dossier "site" de la publication source vers le site de destination :
 * <ul>
 * <li>Les fichiers statiques sont copiés.</li>
 * <li>Les fichiers WebMacro (".wm") et Jelly (".jel") sont exécutés et leur résultat est écrit dans le fichier
 * de même nom sans l'extension.</li>
 * <li>Les fichiers Jelly ".sjel" sont exécutés sans produire de fichier.</li>
 * </ul>
 * Les fichiers et dossiers dont le nom débute par "_" ne sont pas exportés.
 * 
 * <p>Les pages produites par les dialogues sont écrites dans le dossier "co" du site de destination et
 * les ressources copiées ou transformées dans le dossier "re".</p>
 * 
 * <p>Par défaut, les pages sont regroupées dans le dossier "site" et les modèles sont contenus dans "site/_modeles".</p>
 */

public class HGenerateurSimple extends HGenerateurWeb {

  /**
   * Separator placed between a resource name and its uniqueness suffix in "re".
   */
  static public String sPrefixUniqueCode = "~";

  // Clé du fichier ini
  static public final String INIT_CONTEXTUEL_HIER = "contextuel.hier";
  static public final String INIT_URL_TASKS_FINAL = "url.tasks.final";
  static public final String INIT_EXPORT_PHASES = "export.phases";
  static public final String INIT_RES_URL_FORMAT = "export.ressource.url.format";
  
  static public final String RES_URL_FORMAT_LOCALPATH = "localPath";
  
  // Les phases d'export
  static public final String EXPORT_PHASES_ALL= "all";
  static public final String EXPORT_PHASES_STATICDYN = "static-dynamique";

  // Url défaut du site 
  static public String URL_SOURCE_SITE = "site/";

  // Url défaut de recherche des modèles 
  static public String URL_SOURCE_MODELES = "site/_modeles/";

  // Sous-dossiers du site de destination
  static public String URL_EXPORT_CO = "co";
  static public String URL_EXPORT_RE = "re";
  static public HChrono sChrono = HChronoMgr.hRegister(HGenerateurSimple.class);
  static public HTrace sTrace = HTraceMgr.hRegister(HGenerateurSimple.class.getName());
  
  // Hiérarchie contextuel par défaut
  protected boolean fDefautlContextuelHier = false;

  /**
   * Bit mask of EXPORTPHASE_STATICS (1) and EXPORTPHASE_DYNAMIC (2). A value of 3 exports both
   * kinds, and 0 exports nothing.
   */
  protected int fExportPhase = 0;
  
  // Les modèles pages déclarés
  protected Map fModelesPages = new HashMap();

  // Url de recherche des modèles
  protected String fUrlSourceModeles = URL_SOURCE_MODELES;
  
  // Url de recherche du "site"
  protected String fUrlSourceSite = URL_SOURCE_SITE;
  
  // Cache
  protected List fRessourcesKey = new ArrayList();   
  protected List fRessourcesUrlAbs = new ArrayList();
  
  //Les sous dossiers du site de destination
  protected IHSource fFolderCo = null;
  protected IHSource fFolderRe = null;


  public HGenerateurSimple() {
  }

  public Map hGetInitIhm() {
    return fPubProperties;
  }

  // **********************************
  // * Gestion des modèles de fichier * 
  // **********************************

  /** Un gestionnaire de modèles s'appuie sur l'urn du modèle pour le créer si besoin ou retourner le modèle existant */
  public IFileModel wGetFileModel(String pUrn) {
    // There is one model per URN. A model created here takes the default contextual hierarchy in
    // force at creation time and keeps it afterwards.
    XModelePage modele = (XModelePage) fModelesPages.get(pUrn);
    if (modele == null) {
      modele = new XModelePage();
      modele.wSetUrn(pUrn);
      modele.wSetContextuelHier(fDefautlContextuelHier);
      fModelesPages.put(pUrn, modele);
    }
    return modele;
  }

  // **********************
  // * Accès au site cible *  
  // **********************
  public void setDestRoot(IHSource roTarget) throws Exception {
    super.setDestRoot(roTarget);
    // "co" and "re" are resolved once per destination root and cleared again by reset().
    fFolderCo = fDestRoot.hFindSource(URL_EXPORT_CO);
    fFolderRe = fDestRoot.hFindSource(URL_EXPORT_RE);
  }

  public void setProperty(String pKey, Object pValue) throws Exception {
    // startsWith rejects both the default key and every per-model "contextuel.hier.*" key.
    if(pKey.startsWith(INIT_CONTEXTUEL_HIER))
      throw HLogMgr.hNewException("Les paramètres de type '"+INIT_CONTEXTUEL_HIER+"' d'une Interface graphique ne peuvent être modifiés dynamiquement.");
    super.setProperty(pKey, pValue);
  }
  
  
  
  // *********************************************************************************************************************** 
  // * HGeneratorBase                                                                                                      * 
  // *********************************************************************************************************************** 

  //** Résoud une uri et retourner une Uri complete permettant d'accèder à un contenu */
  public String hResolveAlias(String pAliasUrl) throws Exception {
    String url = pAliasUrl;
    if(pAliasUrl != null) {
      // The 5-character "reih:" prefix is removed. The rest is resolved to a publication path and
      // joined to the publication root URI with '/'.
      if (pAliasUrl.startsWith("reih:")) {
        // un préfixe "reih:"
        // c'est l'url de la ressource sur la hierarchy de la prescription source qui sera utilisé,
        pAliasUrl = resolvePubPath2PubUri(pAliasUrl.substring(5));
        String lUrlBase = fPubRoot.hGetUri();
        StringBuffer lBuf = new StringBuffer(lUrlBase.length() + 1 + pAliasUrl.length());
        lBuf.append(lUrlBase).append('/').append(pAliasUrl);
        url = lBuf.toString();
      }
      else {
        // Autre que "reih" :
        //   Si le dialogue est celui d'un service, on utilise la prescription du Service
        //   (ou à défaut l'univers) comme base de la résolution.
        Object vPrescription = null;
        // An IWADialog resolves against its agent. Any other dialog is cast to IWSDialog, and any
        // other dialog type fails that cast.
        if(fCurrentDialog instanceof IWADialog) { 
          vPrescription = ((IWADialog)fCurrentDialog).hGetAgent();
        } else {
          vPrescription = ((IWSDialog)fCurrentDialog).hGetService().hGetPrescription();
          // With no service prescription, the univers is used as the resolution base.
          if(vPrescription == null)
            vPrescription = fCurrentDialog.hGetUnivers();
        }
        url = fCurrentDialog.hGetUnivers().hGetContenuMgr().hResolveUrl(pAliasUrl, vPrescription);
      }
    }
    return url;
  }

  /**
   * Export de la page de l'ihm
   */
  public void wExportFileIhm() throws Exception {
    long vLastModifSrc = fCurrentPubFile.hGetLastModif();
    // A source with no modification date is skipped unless its status is 1 (a file).
    if (vLastModifSrc == -1 && fCurrentPubFile.hGetStatus() != 1)
      return;
    
    if (fCurrentDestUri.endsWith(".wm")) {
      // Web macro
      if ((this.fExportPhase & EXPORTPHASE_DYNAMIC) == 0)
        return;
      // Strips ".wm" (3 characters), so "page.html.wm" is written to "page.html".
      fCurrentDestUri = fCurrentDestUri.substring(0, fCurrentDestUri.length() - 3);
      // Dynamic outputs are always regenerated. The earlier export record is only flagged as
      // re-exported, and no new record is added.
      WFileIhmExported vFileExported = wIsFileAlreadyExported(fCurrentPubFile.hGetUri(), fCurrentDestUri);
      if (vFileExported != null) {
        vFileExported.fReexported = true;
      }
      if (fBroker == null) { // Lazy Instantiation
        fBroker = Broker.getBroker();
      }
      Context vContext = new Context(fBroker);
      vContext.put("vDialog", fCurrentDialog);
      // Dynamic files need an IWADialog; any other dialog type fails this cast.
      vContext.put("vAgent", ((IWADialog) fCurrentDialog).hGetAgent());
      vContext.put("vContext", this.wGetScriptableFunctions());

      // Compiled templates are cached by source URI and reused without checking the source's
      // modification date.
      Template vTemplate = (Template) fTemplates.get(fCurrentPubFile.hGetUri());
      if (vTemplate == null) {
        String vLocalPath = fCurrentPubFile.hGetUrlFileFormat();
        // A local file path is read through a FileTemplate with the generator encoding. Otherwise
        // a reader is used. If neither is available, nothing is written.
        if (vLocalPath == null) {
          Reader vReader = fCurrentPubFile.hGetReader();
          if (vReader != null) {
            vTemplate = new StreamTemplate(fBroker, vReader);
            vTemplate.setName(fCurrentPubFile.hGetUri());
            fTemplates.put(fCurrentPubFile.hGetUri(), vTemplate);
          }
        } else {
          vTemplate = new FileTemplate(fBroker, new File(vLocalPath), fEncoding);
          vTemplate.setName(fCurrentPubFile.hGetUri());
          fTemplates.put(fCurrentPubFile.hGetUri(), vTemplate);
        }
      }
      if (vTemplate != null) {
        FastWriter vFastWriter = fBroker.getFastWriter(fDestRoot.hFindElemByPath(fCurrentDestUri).hGetOutputStream(), fEncoding);
        try {
          vTemplate.write(vFastWriter, vContext);
        } catch (PropertyException pe) {
          // The cause is rethrown unwrapped, with the WebMacro message added to it. Causes that
          // are not Exceptions make the PropertyException itself propagate.
          if (pe.getCause() != null && pe.getCause() instanceof Exception) {
            // On alimente le message d'erreur, sans pour autant changer le type
            HLogMgr.hAddMessage(pe.getCause(), pe.getMessage());
            throw (Exception) pe.getCause();
          } else {
            throw pe;
          }
        } finally {
          vFastWriter.close();
        }
      }
    } else if (fCurrentDestUri.endsWith(".jel")) {
      // Un fichier Jelly typique 
      if ((this.fExportPhase & EXPORTPHASE_DYNAMIC) == 0)
        return;
      // Strips ".jel" (4 characters), so "menu.xml.jel" is written to "menu.xml".
      fCurrentDestUri = fCurrentDestUri.substring(0, fCurrentDestUri.length() - 4);
      WFileIhmExported vFileExported = wIsFileAlreadyExported(fCurrentPubFile.hGetUri(), fCurrentDestUri);
      if (vFileExported != null) {
        vFileExported.fReexported = true;
      }

      Script vScript = (Script) fTemplates.get(fCurrentPubFile.hGetUri());
      JellyContext vContext = wGetJellyContext();
      vContext.setVariable("vDialog", fCurrentDialog);
      vContext.setVariable("vAgent", ((IWADialog) fCurrentDialog).hGetAgent());
      vContext.setVariable("vFolderDest", fDestRoot.hGetUrlFileFormat());
      vContext.setVariable("vFileDest", fCurrentDestUri);

      if (vScript == null) {
        XMLParser parser = new XMLParser();
        parser.setContext(vContext);
        InputStream vIs = fCurrentPubFile.hGetInputStream();
        if (vIs != null) {
          try {
            vScript = parser.parse(vIs).compile();
            fTemplates.put(fCurrentPubFile.hGetUri(), vScript);
          } finally {
            vIs.close();
          }
        }
      }
      if (vScript != null) {
        XMLOutput output = XMLOutput.createXMLOutput(fDestRoot.hFindElemByPath(fCurrentDestUri).hGetOutputStream());
        try {
          vScript.run(vContext, output);
        } finally {
          output.close();
        }
      }
    } else if (fCurrentDestUri.endsWith(".sjel")) {
      // Un fichier Jelly qui ne produit pas de sortie
      if ((this.fExportPhase & EXPORTPHASE_DYNAMIC) == 0)
        return;

      Script vScript = (Script) fTemplates.get(fCurrentPubFile.hGetUri());
      JellyContext vContext = wGetJellyContext();
      vContext.setVariable("vDialog", fCurrentDialog);
      vContext.setVariable("vAgent", ((IWADialog) fCurrentDialog).hGetAgent());
      vContext.setVariable("vFolderDest", fDestRoot.hGetUrlFileFormat());

      if (vScript == null) {
        XMLParser parser = new XMLParser();
        parser.setContext(vContext);
        InputStream vIs = fCurrentPubFile.hGetInputStream();
        if (vIs != null) {
          try {
            vScript = parser.parse(vIs).compile();
            fTemplates.put(fCurrentPubFile.hGetUri(), vScript);
          } finally {
            vIs.close();
          }
        }
      }
      if (vScript != null) {
        // The script runs for its side effects only; its XML output is discarded.
        vScript.run(vContext, XMLOutput.createDummyXMLOutput());
      }

    // Un fichier statique, on se contente de le copier
    } else {
      if ((this.fExportPhase & EXPORTPHASE_STATICS) == 0)
        return;
      WFileIhmExported vFileExported = wIsFileAlreadyExported(fCurrentPubFile.hGetUri(), fCurrentDestUri);
      if (vFileExported == null) {
        fDestRoot.hFindSource(fCurrentDestUri).hCopyFrom(fCurrentPubFile);
      } else {
        // The file is copied again when the date is unknown or simply differs, not only when it is
        // newer.
        if (vLastModifSrc == -1 || vLastModifSrc != vFileExported.fLastModifSrc) {
         // Le fichier existait, la date de dernière modification est différente : On le copie à nouveau
         // (La date a pu jouée en arrière et on ne teste que les différences).
          fDestRoot.hFindSource(fCurrentDestUri).hCopyFrom(fCurrentPubFile);
        }
        vFileExported.fReexported = true;
      }
      wAddFileExported(fCurrentPubFile.hGetUri(), vLastModifSrc, fCurrentDestUri);
    }
  }

  /**
   * These values are combined with | and tested with & in wExportFileIhm, so each must stay a
   * distinct bit.
   */
  private static final int EXPORTPHASE_DYNAMIC = 2;
  private static final int EXPORTPHASE_STATICS = 1;


  /** Pour exporter dans la "sous-hiérarchie" pour respecter l'hiérarchie du site source 
   * (l'hiérarchie est respectée sauf pour les fichiers et dossiers commençant par "_" comme "_modeles")
   * @param pSequenceSource dossier source à exporter
   * @param pSequenceDestination uri du dossier de destination
   * @param pDialog dialogue courant de l'export
   */
  public void wExportFolderIhm(IHSource pSequenceSource, String pSequenceDestination, IWADialogExport pDialog) throws Exception {
    List lChapsDocs = new ArrayList();
    pSequenceSource.hListSourceChilds(lChapsDocs);
    for (int i = 0; i < lChapsDocs.size(); i++) {
      fCurrentPubFile = (IHSource) lChapsDocs.get(i);
      String vSrcUri = fCurrentPubFile.hGetUri();
      String vName = vSrcUri.substring(vSrcUri.lastIndexOf('/') + 1);
      // The destination is the parent URI + '/' + the child name. For example, "." and
      // "index.html.wm" give "./index.html.wm".
      fCurrentDestUri = new StringBuffer(pSequenceDestination.length() + 1 + vName.length()).append(pSequenceDestination).append(
        '/').append(vName).toString();
      // These shared fields are overwritten for each child, including inside recursive calls.
      // After a subfolder returns, they describe its last processed entry.
      fCurrentDialog = pDialog;
      // Names starting with '_' (files and folders, such as "_modeles") are not exported at any
      // depth.
      if (vName.charAt(0) == '_') {
        // Les fichiers ou dossier débutant par un "_" ne sont pas exportés.
      } else if (fCurrentPubFile.hGetStatus() == 2) {
        // Dossier
        wExportFolderIhm(fCurrentPubFile, fCurrentDestUri, pDialog);
      } else {
        wExportFileIhm();
      }
    }
  }

  /** Réécriture de l'uri vers une Url "dest". Cette fonction permet de copier/transformer les ressources
   * contenu dans l'uri de source.
   */
  public String copyXxxPath2DestUri(String pRef, IHDialog pDialog, Object pAgent) throws Exception {
    String vResultUriDest = null;
    try {
      IHSource vResultSourceDest = null;
      String vIdent = null;
      String vUrlComplete = pDialog.hGetUnivers().hGetContenuMgr().hResolveUrl(pRef, pAgent);

      int idx;
      HUrl vHUrl = new HUrl(vUrlComplete);
      // Resources are cached by their full resolved URL, parameters included. fRessourcesKey and
      // fRessourcesUrlAbs are parallel lists: the destination URI for the key at index i is always
      // at index i of the other list, so entries must be added to both together.
      if ((idx = fRessourcesKey.indexOf(vHUrl)) >= 0) {
        // La resource existe déjà dans le cache
        vResultUriDest = (String) fRessourcesUrlAbs.get(idx);
      } else {
        // Recherche de la ressource source
        String vUrl = vHUrl.hGetUrlWithoutParams();
        IHSource vSourcePub = new HSourceFs(null, SrcFeatureAlternateUrl.getFilePath(pDialog.hGetUnivers().hGetEspaceSources()), "/").hFindSource(vUrl);
        long vLastModifSrc = vSourcePub.hGetLastModif();
        // The source has no date and a status of -1. Nothing is copied, and only the URI it would
        // have in "re" under its own name is returned.
        if(vLastModifSrc == -1 && vSourcePub.hGetStatus() == -1) {
          // On se contente de renvoyer l'Url de la ressource dans le dossier des ressources
          vResultUriDest = fFolderRe.hFindSource(vSourcePub.hGetName()).hGetUri();
        }
        else {
          WFileIhmExported vFileExported = wIsFileAlreadyExported(vUrlComplete);
          // A previous export is reused only when both modification dates are known and equal. A
          // -1 date always causes a new copy or transform.
          if (vFileExported != null && vLastModifSrc != -1 && vFileExported.fLastModifSrc == vLastModifSrc) {
            // Le fichier existait, la date de dernière modification correspond : la ressource cible est ok, on ajoute l'url du cache
            vResultUriDest = vFileExported.fUriDest;
            // The first reuse in this generation registers the file again and fills the cache.
            // Later references to the same URL are then answered at the cache lookup above.
            if (!vFileExported.fReexported) {
              vFileExported.fReexported = true;
              wAddFileExported(vUrlComplete, vLastModifSrc, vResultUriDest);
              fRessourcesKey.add(vHUrl);
              fRessourcesUrlAbs.add(vResultUriDest);
            }
          } else {
            HTransformParams vTransformParams = null;
            String vForceExtension = null;
            if (vHUrl.hCountParams() > 0) {
              vTransformParams = HTransformParams.hNewParamsTransformByUrl(vHUrl);
              IHTransformer t = HTransformerMgr.hGetTransformerMgr(null).hGetTransformer(vTransformParams);
              if (t != null) {
                vForceExtension = t.hGetFileExtension(vTransformParams);
                if (vForceExtension != null && vForceExtension.length() == 0) {
                  vForceExtension = null;
                }
              }
            }
            String vNameRefCanonique = vSourcePub.hGetName();
            // When a transformer forces an extension, the source extension is replaced. For
            // example, "photo.png" forced to ".jpg" becomes "photo.jpg". A name with no '.' or
            // with one only at index 0 (".cfg") keeps its full text and gets the extension
            // appended.
            if (vForceExtension != null && !vNameRefCanonique.endsWith(vForceExtension)) {
              idx = vNameRefCanonique.lastIndexOf('.');
              if (idx > 0) {
                vNameRefCanonique = vNameRefCanonique.substring(0, idx).concat(vForceExtension);
              } else {
                vNameRefCanonique = vNameRefCanonique.concat(vForceExtension);
              }
            }
            // Le fichier de destination qui existe déjà, on va le nommé d'un autre nom
            IHSource vFileCible = fFolderRe.hFindSource(vNameRefCanonique);
            // A status other than -1 means the name is already taken in "re". Suffixes are tried
            // with i = 1, 2, … until a free name is found, giving prefix + sPrefixUniqueCode +
            // xEncodeId(i) + suffix. The suffix starts at the last '.', so a "photo.jpg" target
            // becomes "photo~" + id + ".jpg".
            if (vFileCible.hGetStatus() != -1) {
              int i = 0;
              idx = vNameRefCanonique.lastIndexOf('.');
              String vPrefixe = vNameRefCanonique;
              String vSuffixe = "";
              if (idx >= 0) {
                vPrefixe = vNameRefCanonique.substring(0, idx);
                vSuffixe = vNameRefCanonique.substring(idx);
              }
              do {
                vIdent = xEncodeId(++i);
                vNameRefCanonique = new StringBuffer().append(vPrefixe).append(sPrefixUniqueCode).append(vIdent).append(vSuffixe).toString();
                vFileCible = fFolderRe.hFindSource(vNameRefCanonique);
              } while (vFileCible.hGetStatus() != -1);
            }
            vResultUriDest = vFileCible.hGetUri();
            // The cache entry is added before the copy or transform runs.
            fRessourcesKey.add(vHUrl);
            fRessourcesUrlAbs.add(vResultUriDest);
            // Without URL parameters the resource is copied as is; with parameters it is written
            // through the transformer's stream. A failure in either path is logged as a warning,
            // and the partial target is removed. Errors raised by that removal are ignored.
            if (vTransformParams == null) {
              try {
                vFileCible.hCopyFrom(vSourcePub);
                wAddFileExported(vUrlComplete, vLastModifSrc, vResultUriDest);
              } catch (Exception chex) {
                HLogMgr.hAddMessage(chex, "Echec à la copie de la ressource '" + pRef + "' d'Url '" + vUrl + "' dans " + pDialog);
                wAddTraceLogMessage("Warning", HLogMgr.hGetMessage(chex));
                try {
                  vFileCible.hRemove();
                } catch (Exception rex) {
                }
              }
            } else {
              try {
                IHStream vStream = vSourcePub.hTransform(vTransformParams);
                try {
                  OutputStream vOs = vFileCible.hGetOutputStream();
                  try {
                    vStream.hWriteIn(vOs);
                    wAddFileExported(vUrlComplete, vLastModifSrc, vResultUriDest);
                  } finally {
                    if (vOs != null)
                      vOs.close();
                  }
                } finally {
                  if (vStream != null)
                    vStream.hClose();
                }
              } catch (Exception chex) {
                HLogMgr.hAddMessage(chex, "Echec à la transformation de la ressource '" + pRef + "' d'Url '" + vUrl + "' dans " + pDialog + ".");
                wAddTraceLogMessage("Warning", HLogMgr.hGetMessage(chex));
                try {
                  vFileCible.hRemove();
                } catch (Exception rex) {
                }
              }
            }
          }
        }
      }
    } catch (Exception ex) {
      HLogMgr.hAddMessage(ex, "Echec à la transformation de la ressource '" + pRef + "' dans " + pDialog + ".");
      wAddTraceLogMessage("Warning", HLogMgr.hGetMessage(ex));
      return null;
    }
    return vResultUriDest;
  }

  // ----------------------------------------------
  // Génération de fichiers
  // ----------------------------------------------  
  public String resolveDestUri2DestUrl(String pUri) throws Exception {
    String vUrlFormat = this.fPubProperties.getProperty(INIT_RES_URL_FORMAT);
    // With the "localPath" format, resource URLs are local file paths of the destination instead
    // of site URLs.
    if(vUrlFormat!=null && vUrlFormat.equals(RES_URL_FORMAT_LOCALPATH))
      return fDestRoot.hFindElemByPath(pUri).hGetUrlFileFormat();
    else
      return super.resolveDestUri2DestUrl(pUri);
  }
  

  // ----------------------------------------------
  // Génération de fichiers
  // ----------------------------------------------  
  public String wGetUrlTemplate(IFileModel pFileModel, IHDialog pDialog) throws Exception {
    // The model URL is a plain concatenation: "site/_modeles/" + "figure" gives
    // "site/_modeles/figure". A configured url.source.modeles must therefore end with '/'.
    return fUrlSourceModeles.concat(pFileModel.hGetUrn());
  }


  //** Défini les caractéristiques d'un nouveau fichier (modèle et url)*/
  public IDynamicFile wNewDynamicFile(IWADialogExport pDialog, IFileModel pFileModel) throws Exception {
    DynamicFile vDyn = new DynamicFile();
    String vUrlPageRes = pDialog.hGetUrlPageRes();

    // With no page URL from the dialog, a random file is created in "co". The returned URL is 'a'
    // + the random name + the model extension.
    if (vUrlPageRes == null) {
      String vNom = "a";
      String vExtension = pFileModel.hGetExtension(pDialog);
      vUrlPageRes = fFolderCo.hNewRandomFile(vNom, vExtension);
      //Par convention l'url retournée pour les objets produit "dynamiquement" est préfixé par "a"
      StringBuffer vBuffer = new StringBuffer(1 + vUrlPageRes.length() + vExtension.length());
      vBuffer.append('a').append(vUrlPageRes).append(vExtension);
      vUrlPageRes = vBuffer.toString();
    }
    vDyn.fFileModel = pFileModel;
    vDyn.fDocument = fFolderCo.hFindSource(vUrlPageRes);
    vDyn.fDestUrl = vDyn.fDocument.hGetUri();
    return vDyn;
  }

  // ----------------------------------------------
  // Génération
  // ----------------------------------------------

  protected void xGenerate(IWInstFormation pAgentRacine, IWUser pUser, String pRolesUser, String pUrlCatalog, String pContext) throws Exception {
    xInit();
    HContextGenerator vContext = new HContextGenerator();
    vContext.wSetUser(pUser);
    vContext.wSetSupport(pUrlCatalog);
    vContext.wSetGenerator(this);
    
    if(pAgentRacine.hGetAgentRoot() == null)
      throw HLogMgr.hNewException("Le composant racine de la prescription '"+pAgentRacine.hGetPrescription().hGetIdNoeudDepart()+"' est introuvable.");
    IWADialogExport vDialog = (IWADialogExport) pAgentRacine.hGetAgentRoot().hNewDialog();
    vDialog.hSetHier(new ArrayList());
    vDialog.hSetContext(vContext);

    // Phase d'export du site (fichiers statiques et dynamiques)
    if(sTrace.hIsActive())
      sTrace.hPublishDebug("Start Copy IHM");
    if (sChrono != null)
      sChrono.hBegin("Copy IHM");
    String vExportPhases = (String)this.fPubProperties.get(INIT_EXPORT_PHASES);
    // In "static-dynamique" mode the site tree is walked twice: every static file is copied first,
    // then dynamic files run in a second pass. Otherwise a single pass handles both kinds in
    // listing order.
    if(vExportPhases != null && vExportPhases.equals(EXPORT_PHASES_STATICDYN)) {
      fExportPhase = EXPORTPHASE_STATICS;
      wExportFolderIhm(fPubRoot.hFindSource(fUrlSourceSite), ".", vDialog);
      fExportPhase = EXPORTPHASE_DYNAMIC;
      wExportFolderIhm(fPubRoot.hFindSource(fUrlSourceSite), ".", vDialog);
    } else {
      fExportPhase = EXPORTPHASE_STATICS | EXPORTPHASE_DYNAMIC;
      wExportFolderIhm(fPubRoot.hFindSource(fUrlSourceSite), ".", vDialog);
    }
    if (sChrono != null)
      sChrono.hEnd("Copy IHM");
    if(sTrace.hIsActive()) {
      sTrace.hPublishDebug("End Copy IHM");
      // Garbage collection is requested only when tracing is active.
      System.gc();
    }
    
    // Création des pages web (transformation des Pages Res)
    if (sChrono != null)
      sChrono.hBegin("Create pages");
    // Queued page dialogs are processed in FIFO order until the queue is empty.
    while (!fDialogStack.isEmpty()) {
      IWADialog vDialogPageRes = (IWADialog) fDialogStack.removeFirst();
      wTraiterPage(vDialogPageRes.hExecuteRetourUser());
    }

    // Post traitement
    String vUrlTasksFinal= (String)this.fPubProperties.get(INIT_URL_TASKS_FINAL);
    if(vUrlTasksFinal != null) {
      // Final tasks run in the dynamic phase only, so static files under that path are skipped.
      fExportPhase = EXPORTPHASE_DYNAMIC;
      IHSource vSourceTasks = fPubRoot.hFindSource(vUrlTasksFinal);
      int vStatus = vSourceTasks.hGetStatus();
      if(vStatus == 1) {
        // Fichier
        fCurrentPubFile = vSourceTasks;
        fCurrentDestUri = vSourceTasks.hGetUri();
        fCurrentDialog = vDialog;
        wExportFileIhm();
      } else if(vStatus == 2) {
        // Dossier
        wExportFolderIhm(vSourceTasks, ".", vDialog);
      }
    }
    if (sChrono != null)
      sChrono.hEnd("Create pages");
    if(sTrace.hIsActive())
      sTrace.hPublishDebug("End Create pages");
  }

  public void xInit() {
    // The resource cache is emptied at the start of each generation so earlier URL mappings are
    // not reused.
    fRessourcesKey.clear();   
    fRessourcesUrlAbs.clear();
  }

  
  /** Supprime le dossier "co" du site de destination et vérifie qu'il ne reste aucun fichier.
   */
  public void wPurgePages(IWInstFormation pAgentRacine, IWUser pUser, String pRolesUser, String pUrlCatalog, String pContext) throws Exception {
    IHSourceElem vFolderCo = fDestRoot.hFindElemByPath(URL_EXPORT_CO);
    // The removal is checked afterwards. Generation stops with an exception if any file is still
    // listed under "co".
    vFolderCo.hRemove();
    // Vérification qu'il ne reste rien
    List lStillFiles = vFolderCo.hGetNameChilds(0, null);
    if(lStillFiles != null && lStillFiles.size() > 0) {
      throw HLogMgr.hNewException("Tous les fichiers n'ont pu être supprimés avant la génération dans le dossier de destination (dossier '"+URL_EXPORT_CO+"') : "+fDestRoot);
    }
  }

  // ----------------------------------------------
  // Reset Générateur
  // ----------------------------------------------
  protected void wPurgeAfterGenerate() {
    super.wPurgeAfterGenerate();
    fRessourcesKey.clear();   
    fRessourcesUrlAbs.clear();      
  }

  public void reset() throws Exception {
    super.reset();
    fFolderCo = null;
    fFolderRe = null; 
  }

  // **************************************
  // * Chargement des propriétés pub       *  
  // **************************************

  protected void wInitBeforeIhmSource() throws Exception {
    super.wInitBeforeIhmSource();
    // This default is set before the site's properties are loaded.
    fPubProperties.put("destination.root.filepath", "index.html");
    fDefautlContextuelHier = false;
    fModelesPages.clear();
  }

  /** Après le chargement du properties du site, les variables spécifiques du générateur
   * statique sont chargé : Chargement des modèles déclarés :
   * Chaque variable commençant par le l'index "contextuel.hier" suivi du nom du modèle
   * déclare les propriétés de ce modèle :
   * exemple : contextuel.hier.figure = false
   * Les urls de recherche des modèles et du site sont aussi lues.
   */
  protected boolean wInitAfterIhmSource() throws Exception {
    boolean result = super.wInitAfterIhmSource();
    for (Iterator lIterEntry = fPubProperties.entrySet().iterator(); lIterEntry.hasNext();) {
      Map.Entry lEntry = (Map.Entry) lIterEntry.next();
      String lKey = (String) lEntry.getKey();
      String lValue = (String) lEntry.getValue();
      if (lKey.equals(INIT_CONTEXTUEL_HIER)) {
        fDefautlContextuelHier = HDonneeUtils.hGetBooleanEvalTrue(lValue);
      } else if (lKey.startsWith(INIT_CONTEXTUEL_HIER)) {
        // The model name is the text after "contextuel.hier."; for example,
        // "contextuel.hier.figure" declares model "figure".
        XModelePage lModelePage = (XModelePage) wGetFileModel(lKey.substring(INIT_CONTEXTUEL_HIER.length() + 1));
        lModelePage.wSetContextuelHier(HDonneeUtils.hGetBooleanEvalTrue(lValue));
      } else if (lKey.equals("url.source.modeles")) {
        this.fUrlSourceModeles = lValue;
      } else if (lKey.equals("url.source.site")) {
        this.fUrlSourceSite = lValue;
      }

    }
    return result;
  }
  
}
