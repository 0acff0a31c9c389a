package com.velvevo.m.bdp.service.viewobject;

import com.velvevo.i.co.pages.IHPageResultatServlet;
import com.velvevo.m.bdp.context.IContextBdp;
import com.velvevo.m.bdp.facet.IFacet;
import com.velvevo.m.bdp.item.HItemDef;
import com.velvevo.m.bdp.item.HItemDefVersNet;
import com.velvevo.m.bdp.item.HQCode;
import com.velvevo.m.bdp.item.IHItem;
import com.velvevo.m.bdp.item.IHItemDef;
import com.velvevo.m.bdp.item.IHReqItNet;
import com.velvevo.m.bdp.item.IHReqItNetBase;
import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.itemcontent.IHContentAccess;
import com.velvevo.m.bdp.itemcontent.IHResource;
import com.velvevo.m.bdp.itemcontent.IHResourceDef;
import com.velvevo.m.bdp.itemtype.IHItemType;
import com.velvevo.m.bdp.module.ISgnModule;
import com.velvevo.m.bdp.module.identif.HTreatIdentif;
import com.velvevo.m.bdp.module.pres.IHModulePres;
import com.velvevo.m.bdp.module.save.HStreamHandler;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.dialog.webdav.WResultatError;
import com.velvevo.m.co.service.HSDialog;
import com.velvevo.s.co.source.IHSource;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.alternateurl.SrcFeatureAlternateUrl;
import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.log.IHLogMessage;
import com.velvevo.s.fw.util.xml.HXmlWriterIO;
import com.velvevo.s.fw.utils.HCharSeqUtil;
import com.velvevo.s.fw.utils.HParamsQueryString;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class HSDialogViewObject extends HSDialog {

  public static final String CDACTION_GETITEM = "GetItem";
  public static final String CDACTION_GETITEMDEF = "GetItemDef";
  public static final String CDACTION_DOWNLOAD = "Download";
  public static final String CDACTION_SHOWCONTENT = "ShowContent";
  public static final String CDACTION_FILEPATH = "GetFilePath";
  public static final String CDACTION_REVALIDATE = "Revalidate";
  public static final String CDACTION_GETITEMNET = "GetItemNet";

  /**
   * La page résultat a utiliser pout un service 'action=GetItem'.
   */
  public static String sPageResultatGetItem = "/serv/viewobject_getitem.jsp";
  /**
   * La page résultat a utiliser pout un service 'action=GetItemDef'.
   */
  public static String sPageResultatGetItemDef = "/serv/viewobject_getitemdef.jsp";
  /**
   * La page résultat a utiliser pout un service 'action=GetItemNet'.
   */
  public static String sPageResultatGetItemNet = "/serv/viewobject_getitemnet.jsp";
  /**
   * La page résultat a utiliser si une erreur se produit
   */
  public static String sPageResultatError = "/serv/viewobject_error.jsp";

  /**
   * Pattern shared by hFormatDate and the "updt" attributes, with a two-digit year, e.g. "05/03/24
   * 14:07:09".
   */
  public static SimpleDateFormat sFormatDate = new SimpleDateFormat("dd/MM/yy HH:mm:ss");

  /**
   * When false, GetFilePath answers 401 instead of returning the file location.
   */
  public static boolean sAllowSendFilePath = true;

  /** Le workspace sur lequel on agit */
  protected IHWorkspace fWorkspace = null;
  /** L'URI complète passée dans le paramètre de requête 'uri' */
  protected String fUri = null;
  /** La partie esapce de l'uri */
  protected String fSpace = null;
  protected String fUriPrefix = null;
  /** Le code de l'item décrit dans l'URI. */
  protected String fCodeItem = null;
  /** L'uri de la ressource associée à l'item et qu'on aura à afficher ou télécharger */
  protected String fUriRes = null;
  /** L'idSubItem de la facette demandée*/
  protected String fIdSubItem = null;
  /**
   * The part of the 'uri' parameter after the '?'; null when there is none.
   */
  protected String fQS = null;
  /** L'item objet métier ssiocié à l'URI */
  protected IHItemDef fItem = null;
  /** Le réseau de l'item associé à l'URI */
  protected HItemDefVersNet fItemDefVersNet = null;
  /** La resource de type stream décrite dans l'uri */
  protected IHPageResultatServlet fResultatStream = null;
  /** La page résultat emplyé dans le cas d'un réultat placé dans req */
  protected String fPageResultat = sPageResultatError;
  /** En cas d'erreur */
  protected IHLogMessage fErrorMessage = null;

  public HSDialogViewObject(WServiceViewObject pService) {
    super(pService);
  }

  /**
   * A stream result, once set, takes precedence over the page path. The page stays the error page
   * until an action picks another one.
   */
  public final Object hGetPageResultat() {
    return fResultatStream != null ? fResultatStream : fPageResultat;
  }

  public final String hGetUriPrefix() {
    return fUriPrefix;
  }

  /**
   * Once an item is loaded, its own space and code win over the values parsed from the URI.
   */
  public final String hGetSpace() {
    return fItem != null ? fItem.hGetSpace() : fSpace;
  }

  public final String hGetCodeItem() {
    return fItem != null ? fItem.hGetCode() : fCodeItem;
  }

  public final String hGetUriRes() {
    return fUriRes;
  }

  public final String hGetIdSubItem() {
    return fIdSubItem;
  }

  public final String hGetUri() {
    return fUri;
  }

  /**
   *
   * @return IHItem
   * @throws Exception
   */
  public IHItem hGetItem() throws Exception {
    return (IHItem) fItem;
  }

  /**
   *
   * @return HItemDefVersNet
   * @throws Exception
   */
  public HItemDefVersNet hGetItemDefVersNet() throws Exception {
    return fItemDefVersNet;
  }

  /**
   *
   * @return fItemDef
   * @throws Exception
   */
  public IHItemDef hGetItemDef() throws Exception {
    return fItem;
  }

  /**
   *
   * @return HLogMessage
   * @throws Exception
   */
  public IHLogMessage hGetErrorMessage() throws Exception {
    return fErrorMessage;
  }

  /**
   *
   * @return format de la date passée en paramètre
   * @throws Exception
   */
  public String hFormatDate(Date date) throws Exception {
    return xFormatDate(date);
  }

  protected static String xFormatDate(Date date) {
    synchronized (sFormatDate) {
      return sFormatDate.format(date);
    }
  }

  /**
   *
   * @return l'id de l'item défini par service
   * @throws Exception
   */
  public int hGetIdItem() throws Exception {
    // Requires fItem to be set; a null item throws NullPointerException.
    return fItem.hGetId();
  }

  /**
   * @return Returns the fWorkspace.
   */
  public final IHWorkspace hGetWorkspace() {
    return fWorkspace;
  }

  /**
   *
   * @return true si l'historique est activé
   * @throws Exception
   */
  public boolean hIsHistoryActivated() throws Exception {
    IHWorkspace wsp = hGetWorkspace();
    return wsp.hGetUseHistory();
  }

  /**
   * Une fonction pour écrire dans le flux out la partie data du flux XML de réponse d'un appels a viewobject_getItemDef.
   * @param out le flux d'écriture du document de réponse
   */
  public void hWriteDataItem(Writer out) throws Exception {
    // Evaluated before the null-item check, so the workspace must already be set even when no item
    // is loaded.
    IHContentAccess fs = hGetWorkspace().hGetRepository().hGetContentAccess();
    IHItem item = hGetItem();
    // Returns before writing anything, so the caller gets no data element at all.
    if (item == null) {
      return;
    }
    int idItem = hGetIdItem();
    int status = item.hGetStatus();
    HXmlWriterIO xml = new HXmlWriterIO(out);
    xml.hWriteOpenTag("data");
    // Ecriture
    item.hWriteItem(out);
    // On ne s'occupe du flux que si l'item existe
    if (status != -1) {
      // Récupérer l'object de type IItemType
      IHItemType itemType = item.hGetItemType();
      // Without an item type, a zero-length resource is reported.
      if (itemType == null) {
        xml.hWriteStartTag("res");
        xml.hWriteAttribut("len", "0");
        xml.hWriteEndEmptyTag();
      } else {
        IHModulePres modPres = itemType.hGetModulePres();
        if (modPres != null) {
          String title = modPres.hGetTitleItemType();
          if (title != null) {
            xml.hWriteStartTag("ss");
            xml.hWriteAttribut("title", title);
            xml.hWriteEndEmptyTag();
          }
        }
        // Format de contenu associé à l'item
        String format = itemType != null ? itemType.hGetContentFormat() : null;
        // Ecrire la torche à propos de la resource associée à l'item
        if (fs.hGetResourceDef(item, null, null, null).hIsFolder()) {
          // Multi-stream formats list the resources under the requested folder, defaulting to the
          // root "/" when the URI names none.
          ArrayList listRes = new ArrayList();
          String uri = hGetUriRes();
          if (uri == null) {
            uri = "/";
          }
          int nb = fs.hListUriRes(listRes, item, uri, true, null);
          // The folder is listed when it has entries or when uri is the "/" default set above, so
          // an empty root still gives a listing with nb="0". Otherwise the URI is read as a single
          // resource.
          if ((nb > 0) || (uri == "/")) {
            // Liste de fichier
            xml.hWriteStartTag("listeRes");
            xml.hWriteAttribut("nb", HCharSeqUtil.hGetIntToString(listRes.size()));
            xml.hWriteAttribut("folder", uri);
            xml.hWriteEndOpenTag();
            for (int i = 0; i < listRes.size(); i++) {
              IHResourceDef res = fs.hGetResourceDef(item, (String) listRes.get(i), null, null);
              xml.hWriteStartTag("res");
              xml.hWriteAttribut("uri", res.hGetUriRes());
              xml.hWriteAttribut("len", Integer.toString(res.hGetLength()));
              xml.hWriteAttribut("updt", xFormatDate(res.hGetLastModif()));
              xml.hWriteEndEmptyTag();
            }
            xml.hWriteCloseTag("listeRes");
          } else {
            IHResourceDef res = fs.hGetResourceDef(item, hGetUriRes(), null, null);
            xml.hWriteStartTag("res");
            xml.hWriteAttribut("uri", res.hGetUriRes());
            xml.hWriteAttribut("len", Integer.toString(res.hGetLength()));
            xml.hWriteAttribut("updt", xFormatDate(res.hGetLastModif()));
            xml.hWriteEndEmptyTag();
          }
        } else {
          // Single-stream formats report one resource, with only its size and date and no uri
          // attribute.
          IHResourceDef res = fs.hGetResourceDef(item, null, null, null);
          xml.hWriteStartTag("res");
          xml.hWriteAttribut("len", Integer.toString(res.hGetLength()));
          xml.hWriteAttribut("updt", xFormatDate(res.hGetLastModif()));
          xml.hWriteEndEmptyTag();
        }
      }
    }
    xml.hWriteCloseTag("data");
  }

  // --------------- Tâche ---------------//

  protected final String wGetDefaultCdAction() {
    return CDACTION_GETITEMDEF;
  }

  /**
   * Every action parses the URI first. Outside the download branch, a failure there, such as an
   * unknown workspace, propagates to the caller. Unlisted actions go to the base dialog.
   */
  protected IHDialog xExecute() throws Exception {
    String act = hGetCdAction();
    // C'est une demande getItem
    if (act.equals(CDACTION_GETITEM)) {
      xParseUri();
      if (fCodeItem != null) {
        // When a code is given and no stored item matches, fItem falls back to the object returned
        // by hCreateItem.
        fItem = fWorkspace.hGetItem(fSpace, fCodeItem, null);
        if (fItem == null) {
          fItem = fWorkspace.hCreateItem(null, fSpace, fCodeItem);
        }
      }
      fPageResultat = sPageResultatGetItem;
    } else if (CDACTION_DOWNLOAD.equals(act) || act.equals(CDACTION_SHOWCONTENT) || act.equals(CDACTION_FILEPATH)) {
      // Errors here are logged and kept in fErrorMessage rather than thrown. The finally block
      // makes sure there is always a result: Download gets a 404 stream carrying the message, and
      // the other two actions get the error page.
      try {
        xParseUri();
        if (fCodeItem == null) {
          throw HLogMgr.hNewException("L'uri définissant cet item est incorrecte.");
        }
        // On charge la définition de l'item depuis le workspace
        HItemDef item = fWorkspace.hGetItemDef(fSpace, fCodeItem, null);
        // Only items with a positive status are served. A missing item, or one with status 0 or
        // less, gives a 404.
        if ((item != null) && (item.hGetStatus() > 0)) {
          // Les paramètres de la requête
          HParamsQueryString param = null;
          // param stays null for an absent or empty query string, so neither a facet nor transform
          // parameters apply.
          if ((fQS != null) && (fQS.length() > 0)) {
            param = new HParamsQueryString(fQS);
          }
          // S'il y a une facette à aller chercher
          if ((param != null) && (param.hGetValue("facet") != null)) {
            // Récupérer son type afin d'immédiatement vérifier que c'est une facette et de récupérer son code d'affichage
            IHItemType itemType = fWorkspace.hGetItemType(item.getUriSs());
            if (itemType != null) {
              // On récupère le module de description de facette via le descriptif de la signature enregistré dans le sub item
              ISgnModule mod = itemType.hGetSgnModule(param.hGetValue("facet"), fIdSubItem != null ? fWorkspace.hGetItem(fSpace, fCodeItem, null).hGetSubItemSgn(fIdSubItem) : item.hGetSignature());
              // On demande au module de retourner un link vers notre source
              if ((mod != null) && (mod instanceof IFacet)) {
                ISrcNode src = ((IFacet) mod).getFacet(item.getSrcNode(), fIdSubItem, HTransformParams.hNewParamsTransformByQueryString(param));
                // On valide la source
                if ((src != null) && (src.getContentStatus() == 1)) {
                  // Cela concerne la demande d'infos seulement
                  if (act.equals(CDACTION_FILEPATH)) {
                    // Verifier que le filepath est autorisé
                    if (sAllowSendFilePath) {
                      // Récupérer l'url vers la source
                      String urlSrcFile = SrcFeatureAlternateUrl.getFilePath(src);
                      byte[] bytesUrl = urlSrcFile != null ? urlSrcFile.getBytes("utf8") : new byte[0];
                      // The body is the UTF-8 bytes of the URL, so the declared length is a byte
                      // count, not a character count. A null URL gives an empty text/plain body
                      // rather than an error.
                      fResultatStream = new HResultatStream(new ByteArrayInputStream(bytesUrl), bytesUrl.length, src.getLastModifWithChildren(), null);
                      ((HResultatStream) fResultatStream).hSetContentType("text/plain");
                    } else {
                      fResultatStream = new WResultatError(401);
                    }
                  } else {// Récupérer le nom du fichier
                    String fileName = xGetFileNameForDownload(act);
                    // The file name is set only for Download; ShowContent passes null.
                    fResultatStream = new HResultatStream(src.newInputStream(false), src.getContentSize(), src.getLastModif(), fileName);
                    ((HResultatStream) fResultatStream).hSetContentType(src.getContentType());
                  }
                }
              }
            }
            // Any facet step that fails ends here as a 404: no item type, a module that is not an
            // IFacet, or a source whose status is not 1.
            if (fResultatStream == null) {
              fResultatStream = new WResultatError(404);
            }
          }
          // Il n'y a pas de facette demandée
          else {
            // Demande du chemin du fichier
            if (act.equals(CDACTION_FILEPATH)) {
              // Vérifier que le filename est autorisé
              if (sAllowSendFilePath) {
                // Récupérer le fileName
                String urlSrcFile = fWorkspace.hGetRepository().hGetContentAccess().hGetUrlFileFormat(item, hGetUriRes(),
                    (param != null ? HTransformParams.hNewParamsTransformByQueryString(param) : null), null);
                byte[] bytesUrl = urlSrcFile != null ? urlSrcFile.getBytes("utf8") : new byte[0];
                // This path has no modification date, so the current time is used.
                fResultatStream = new HResultatStream(new ByteArrayInputStream(bytesUrl), bytesUrl.length, System.currentTimeMillis(), null);
                ((HResultatStream) fResultatStream).hSetContentType("text/plain");
              } else {
                fResultatStream = new WResultatError(401);
              }
            } else {// Récupérer la resource associé à un item via les chaines passées en paramètre
              IHResource res = fWorkspace.hGetRepository().hGetContentAccess().hGetResource(item,
                  hGetUriRes(),
                  (param != null ? HTransformParams.hNewParamsTransformByQueryString(param) : null), null);
              if (res != null) {
                String fileName = xGetFileNameForDownload(act);
                fResultatStream = new HResultatStream(res.hGetInputStream(), res.hGetLength(), res.hGetLastModif().getTime(), fileName);
              } else {
                fResultatStream = new WResultatError(404);
              }
            }
          }
          // Sinon l'item est introuvable ou n'a pas encore de contenu
        } else {
          fResultatStream = new WResultatError(404);
        }
      } catch (Exception e) {
        HLogMgr.hAddMessage(e, "Echec à la récupération du contenu de l'item d'uri : " + hGetParam());
        fErrorMessage = HLogMgr.hGetMessage(e);
      } finally {
        if (fResultatStream == null) {
          if (CDACTION_DOWNLOAD.equals(act)) {
            // Only Download gets a 404 stream. ShowContent and GetFilePath fall back to the error
            // page, which can read fErrorMessage.
            fResultatStream = new WResultatError(404, fErrorMessage);
          } else {
            fPageResultat = sPageResultatError;
          }
        }
      }
    } else if (CDACTION_GETITEMDEF.equals(act)) {
      xParseUri();
      if (fCodeItem != null) {
        // May be null when no such item exists; unlike GetItem, nothing is created here.
        fItem = fWorkspace.hGetItemDef(fSpace, fCodeItem, null);
      } else {
        fItem = new HItemDef(fWorkspace, fSpace, fCodeItem);
      }
      fPageResultat = sPageResultatGetItemDef;
    } else if (CDACTION_GETITEMNET.equals(act)) {
      xParseUri();
      // Without a code nothing is loaded, and the page stays the error page.
      if (fCodeItem != null) {
        IHReqItNet[] requesNet = null;
        int depth = 0;
        if (fQS != null) {
          HParamsQueryString param = new HParamsQueryString(fQS);
          List liste = new ArrayList();
          // Relation codes: RefDesc is 1, RefAsc is -1, LinkDesc is 2 and LinkAsc is -2. Each
          // parameter may be repeated.
          xFillListReqItemNet(liste, param, "RefDesc", 1);
          xFillListReqItemNet(liste, param, "RefAsc", -1);
          xFillListReqItemNet(liste, param, "LinkDesc", 2);
          xFillListReqItemNet(liste, param, "LinkAsc", -2);
          if (liste.size() > 0) {
            requesNet = new IHReqItNet[liste.size()];
            liste.toArray(requesNet);
          }
          String sdepth = param.hGetValue("Depth");
          if ((sdepth != null) && !sdepth.equals("")) {
            try {
              // A malformed Depth is published and ignored, which leaves depth at 0.
              depth = Integer.parseInt(sdepth);
            } catch (Exception e) {
              HLogMgr.hPublishException(e);
            }
          }
        }
        // On crée les requetNet par défaut
        if (requesNet == null) {
          // With no relation parameters, the defaults are codes 1 and 2, with no relation and no
          // key filter.
          requesNet = new IHReqItNet[2];
          requesNet[0] = fWorkspace.hGetRepository().hCreateReqItemNet(IHReqItNetBase.class);
          ((IHReqItNetBase) requesNet[0]).hSetValues(1, null, null);
          requesNet[1] = fWorkspace.hGetRepository().hCreateReqItemNet(IHReqItNetBase.class);
          ((IHReqItNetBase) requesNet[1]).hSetValues(2, null, null);
        }
        fItemDefVersNet = fWorkspace.hGetItemDefVersNet(fSpace, fCodeItem, requesNet, depth, null);
        fPageResultat = sPageResultatGetItemNet;
      }
    } else if (CDACTION_REVALIDATE.equals(act)) {
      xParseUri();
      // The item page renders once validated; the error page, showing fErrorMessage, when
      // validation failed.
      if (fCodeItem != null) {
        IHContentAccess fs = fWorkspace.hGetRepository().hGetContentAccess();
        HItemDef itemDb = fWorkspace.hGetItemDef(fSpace, fCodeItem, null);
        if (itemDb != null) {
          // Stays null when the item has no stored content; the type lookup and the validation
          // then receive null.
          HStreamHandler cchStrm = null;
          try {
            InputStream strm = fs.hReadStream(itemDb, null, null, null);
            if (strm != null) {
              cchStrm = new HStreamHandler(strm);
            }
            IHItemType itemtype = HTreatIdentif.findItemType(fWorkspace, itemDb.getUri(), null, cchStrm);
            if (itemtype != null) {
              itemtype.hGetModuleSave().hValidateItem(itemDb, cchStrm, hGetUser().getAccount(), ((IContextBdp) hGetContext()).getClientId(), null);
            }
          } catch (Throwable e) {
            fErrorMessage = HLogMgr.hGetMessage(e);
            HLogMgr.hPublishMessage(fErrorMessage);
          } finally {
            if (cchStrm != null) {
              // Done in finally so the cached stream is released even when validation throws.
              cchStrm.hCloseAndPurgeCache();
            }
          }

        }
      }
      fItem = fWorkspace.hGetItem(fSpace, fCodeItem, null);
      if (fItem == null) {
        fItem = fWorkspace.hCreateItem(null, fSpace, fCodeItem);
      }
      if (fErrorMessage == null) fPageResultat = sPageResultatGetItem;
    } else {
      return super.xExecute();
    }
    return this;
  }

  private String xGetFileNameForDownload(String act) {
    String fileName = null;
    // Only Download gets a name; other actions return null.
    if (act.equals(CDACTION_DOWNLOAD)) {
      if (fUriRes == null) {
        fileName = fCodeItem;
      } else {
        int slashIndex = fUriRes.lastIndexOf('/');
        // Keeps the last path segment, so "img/a.png" gives "a.png". Because the test is
        // slashIndex > 0, "/a.png" is kept whole.
        if (slashIndex > 0) {
          fileName = fUriRes.substring(slashIndex + 1);
        } else {
          fileName = fUriRes;
        }
      }
    }
    return fileName;
  }

  /**
   * Parser le paramètre de requête uri afin de scinder l'uri.
   *
   * @throws Exception
   */
  protected void xParseUri() throws Exception {
    // L'uri est passée dans le paramètre de requête 'uri'
    String uri = hGetParam();
    fUri = uri;
    // La suite éventuelle de ce param est le QueryString
    int qMarkIndex = uri.indexOf('?');
    // Splits only when the index is above 0, so a '?' in first position stays in fUri. For
    // example, "ws/x?facet=pdf" gives fUri "ws/x" and fQS "facet=pdf".
    if (qMarkIndex > 0) {
      fUri = uri.substring(0, qMarkIndex);
      fQS = uri.substring(qMarkIndex + 1);
    }
    fUriPrefix = HQCode.hGetWspCdFromUri(fUri);
    // Throws when no workspace matches, so code run after xParseUri can rely on fWorkspace being
    // set.
    fWorkspace = ((WServiceViewObject) fService).hGetRepository(this).hGetWorkspace(fUriPrefix, true);
    if (fWorkspace == null) {
      throw HLogMgr.hNewException("Le workspace '" + fUriPrefix + "' est inconnu.");
    }
    // La partie espace de l'uri
    fSpace = HQCode.hGetSpaceFromUri(fUri);
    fCodeItem = HQCode.hGetCodeFromUri(fUri);
    fUriRes = HQCode.hGetUriResFromUri(fUri);
    fIdSubItem = HQCode.hGetIdSubItemFromUri(fUri);
  }

  /**
   * Construire et compléter une liste de IHReqItNet.
   *
   * @param liste la liste résultat à remplir.
   * @param param le queryString des param passés en paramètre de requêtte.
   * @param code le code du paramètre de requêtte en question.
   * @param cd le CD correspnedant au requetNet demandé.
   */
  protected void xFillListReqItemNet(List liste, HParamsQueryString param, String code, int cd) throws Exception {
    // A parameter code with no values adds nothing to the list.
    String[] listeParam = param.hGetValues(code);
    if (listeParam != null) {
      for (int i = 0; i < listeParam.length; i++) {
        String key = listeParam[i];
        String idRelation = null;
        // Each value has the form "key$idRelation" and is split at the first '$', so "k$r" gives
        // key "k" and relation "r". Without a '$' the whole value is the key and the relation is
        // null.
        int ind = listeParam[i].indexOf('$');
        if (ind >= 0) {
          idRelation = key.substring(ind + 1);
          key = key.substring(0, ind);
        }
        IHReqItNetBase br = (IHReqItNetBase) fWorkspace.hGetRepository().hCreateReqItemNet(IHReqItNetBase.class);
        br.hSetValues(cd, idRelation, key);
        liste.add(br);
      }
    }
  }

}
