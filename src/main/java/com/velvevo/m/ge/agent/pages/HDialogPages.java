package com.velvevo.m.ge.agent.pages;

import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.donnee.HDonneeUtils;
import com.velvevo.m.co.donnee.IAgentData;
import com.velvevo.m.co.donnee.IComputedData;
import com.velvevo.m.co.donnee.IData;
import com.velvevo.m.ge.agent.HADialogExport;
import com.velvevo.m.ge.agent.IWADialogExport;
import com.velvevo.m.ge.composant.pages.WComposantPages;
import com.velvevo.m.ge.composant.pages.XPage;
import com.velvevo.m.ge.generateur.IDynamicFile;
import com.velvevo.m.ge.generateur.IFileModel;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.ge.javascript.HJavascriptUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.xalan.extensions.ExpressionContext;
import org.apache.xalan.transformer.TransformerImpl;
import org.xml.sax.Attributes;

public class HDialogPages extends HADialogExport {

  protected IDynamicFile fPageResultat= null;
  protected XPage fPageCourante= null;
  protected List fList= null;

  /** Cdaction d'éxécution. */
  public static final String CDACTION_EXE= "Exe";

  /** Cdaction d'affichage. */
  public static final String CDACTION_AFFICHER= "Afficher";

  public String generateId(String pProposedId) {
    if (fList == null) fList= new ArrayList();
    // Generated ids are "i" plus a counter starting at the number of ids already issued, raised
    // until unused; with "i0" and "i1" issued the result is "i2".
    if (pProposedId == null || pProposedId.length() <= 0) {
      int vCount= fList.size();
      String vId= ("i").concat(String.valueOf(vCount));
      while (fList.contains(vId)) {
        vId= ("i").concat(String.valueOf(vCount));
        vCount++;
      }
      fList.add(vId);
      return vId;
    }
    else {
      String vId= pProposedId;
      int vCount= fList.size();
      // A taken proposed id gets a numeric suffix starting at the list size: with three ids issued
      // and "nav" taken, "nav3" is tried next.
      while (fList.contains(vId)) {
        vId= pProposedId.concat(String.valueOf(vCount));
        vCount++;
      }
      fList.add(vId);
      return vId;
    }

  }

  public String generateId() {
    return generateId(null);
  }

  public String ensureIdOnCurrentResultElt(ExpressionContext pContext) throws Exception {
    return ensureIdOnCurrentResultElt(pContext, null);
  }

  public String ensureIdOnCurrentResultElt(ExpressionContext pContext, String pProposedId) throws Exception {
    final String ID= "id";
    // Reads the attributes of the element the Xalan serializer currently has open; an id is added
    // only when it is absent or empty, so an existing id is returned unchanged.
    Attributes vAtts= ((TransformerImpl) pContext.getXPathContext().getOwnerObject()).getSerializationHandler().getAttrOnCurrentElt();
    String vResult= vAtts.getValue(ID);
    if (vResult == null || vResult.length() == 0) {
      vResult= generateId(pProposedId);
      ((TransformerImpl) pContext.getXPathContext().getOwnerObject()).getSerializationHandler().addAttribute(null, ID, ID, "CDATA", vResult);
    }
    return vResult;
  }

  // ///////////////////////////////////////////////////////////////
  // Accesseurs sur les infos de la page
  // ///////////////////////////////////////////////////////////////

  public int hGetStep() throws Exception {
    // Le step retenu est le max de celui du composant et de celui du modèle de la page
    int vStep= 0;
    IAgentData vStepData= ((WComposantPages) fAgent.hGetComposant()).hGetStep();
    if (vStepData != IAgentData.NULL) {
      String vVal= vStepData.getString(this, fAgent, fParam1);
      if (vVal.length() > 0) {
        try {
          // An unparsable step is logged as a warning and counts as 0; an empty value also gives
          // 0.
          vStep= Integer.parseInt(vVal);
        } catch (Exception e) {
          HLogMgr.hPublishException("Step '" + vVal + "' not a number in dialog" + this, "Warning");
        }
      }
    }
    // Step max from page
    IDynamicFile vDynFile= hGetPageRes(); 
    if (vDynFile != null) {
      IFileModel vModel= hGetPageRes().getFileModel();
      if (vModel != null) {
        // Component step 2 and page model step 5 give 5.
        vStep= Math.max(vStep, vModel.getStep());
      }
    }
    return vStep;
  }

  public String hGetInfo(String pCdInfo) throws Exception {
    return fPageCourante.hGetInfo(pCdInfo).getString(this, fAgent, fParam1);
  }

  public String hGetInfoInJs(String pCdInfo) throws Exception {
    return HJavascriptUtil.hGetJsString(fPageCourante.hGetInfo(pCdInfo).getString(this, fAgent, fParam1));
  }
  
  /**
   * Retourne la page courante du dialog
   * @return
   */
  public XPage hGetPageCourante() {
    return fPageCourante;
  }

  public String hGetZone(String pCdZone) throws Exception {
    return fPageCourante.hGetZone(pCdZone).getString(this, fAgent, fParam1);
  }

  public String hGetZoneInJs(String pCdZone) throws Exception {
    return HJavascriptUtil.hGetJsString(fPageCourante.hGetZone(pCdZone).getString(this, fAgent, fParam1));
  }
  
  public String hGetIntitule() throws Exception {
    return fAgent.hGetComposant().hGetIntitule().getString(this, fAgent, fParam1);
  }

  public String hGetIntituleInJs() throws Exception {
    return HJavascriptUtil.hGetJsString(fAgent.hGetComposant().hGetIntitule().getString(this, fAgent, fParam1));
  }
  // ///////////////////////////////////////////////////////////////
  // Comparaison des Dialog
  // ///////////////////////////////////////////////////////////////

  /**
   * Le param1 fait partie de la comparaison
   * 
   * @see com.velvevo.m.ge.agent.HADialogExport#hIsEqualExport(com.velvevo.m.ge.agent.IWADialogExport)
   */
  public final boolean hIsEqualExport(IWADialogExport pDialog) {
    if (!super.hIsEqualExport(pDialog)) return false;
    try {
      String vUrlPage= hGetUrlPageRes();
      String vUrlPage2= pDialog.hGetUrlPageRes();
      // The URL is compared only when this dialog has one; a failure reading either URL counts as
      // not equal.
      if (vUrlPage != null)
        if (vUrlPage2 == null || !vUrlPage.equals(vUrlPage2)) return false;
    } catch (Exception e) {
      return false;
    }
    // Param1 differs only when both sides are non-null, so a null param on either side matches
    // any.
    if (fParam1 != null && pDialog.hGetParam() != null && !fParam1.equals(pDialog.hGetParam())) return false;
    return true;
  }

  /**
   * Cdaction par défaut => affichage.
   */
  protected String wGetDefaultCdAction() {
    return CDACTION_AFFICHER;
  }

  /**
   * @return la page résultat
   */
  public IDynamicFile hGetPageRes() {
    return fPageResultat;
  }

  public Object hGetPageResultat() {
    return fPageResultat;
  }

  /**
   * Mise à jour de la page résultat.
   * 
   * @param pPageResultat
   */
  public void wSetPageRes(IDynamicFile pPageResultat) {
    fPageResultat= pPageResultat;
  }

  /**
   * Ajout du script de génération de page (js).
   * 
   * @see com.velvevo.m.ge.agent.HADialogExport#hWriteScriptEntree(java.lang.StringBuffer)
   */
  protected void wWriteScriptEntree(StringBuffer pBuf) throws Exception {
    WComposantPages vComp= (WComposantPages) fAgent.hGetComposant();
    String vCdAction= hGetCdAction();
    if (CDACTION_AFFICHER.equals(vCdAction)) {
      if (fPageCourante == null) {
        // Page courante d'affichage non défini
        String vPageDefaut= vComp.hGetPageDefaut().getString(this, fAgent, fParam1);
        if (vPageDefaut.length() == 0) {
          // Pas de page par défaut
          xScriptGoToFirstActivePage(pBuf, 0);
        }
        else {
          // Page par defaut
          fPageCourante= vComp.hGetPage(vPageDefaut);
          // Re-entry renders the default page through the branch below, now that the current page
          // is set.
          wWriteScriptEntree(pBuf);
        }
      }
      else {
        // On affiche la page courante
        ((HAgentPages) fAgent).setPageResOnDialog(this, fPageCourante.hGetModele().getString(this, fAgent, fParam1));
        pBuf.append(fPageCourante.hGetScriptAvantEntree().getString(this, fAgent, fParam1));

        if ("exe".equals(fScriptMode)) {
          hGetGenerateur().wGetScripter().loadPage(pBuf, fPageResultat);
        }
        else {
          // Non-exe mode emits an object literal; with one plain-text info "title" set to Intro
          // the output is return {go:function(){...},title:"Intro"};
          pBuf.append("return {go:function(){");
          hGetGenerateur().wGetScripter().loadPage(pBuf, fPageResultat);
          pBuf.append("}");
          for (Iterator vIt= fPageCourante.hGetInfoEntries(); vIt.hasNext();) {
            Map.Entry vEntry= (Map.Entry) vIt.next();
            pBuf.append(",");
            pBuf.append(vEntry.getKey());
            pBuf.append(":");
            IComputedData vDonnee= ((IData) vEntry.getValue()).compute(this, fAgent, fParam1, false);
            // Compute result now depends on data mime type
            String vMime= vDonnee.getMime(); // test by reference, not by value  
            // Mime is compared by reference, so only the exact constant instances take the
            // function or expression branches; an equal string from another instance is written as
            // a quoted JS string.
            if ("text/javascript,function" == vMime) {
              pBuf.append("function(){");
              pBuf.append(vDonnee.getString());
              pBuf.append("}");
            }
            else if ("text/javascript,expression" == vMime) {
              pBuf.append("function(){return ");
              pBuf.append(vDonnee.getString());
              pBuf.append(";}");
            }
            else {
              pBuf.append("\"");
              HJavascriptUtil.hWriteJsString(pBuf, vDonnee.getString());
              pBuf.append("\"");
            }
          }
          pBuf.append("};");
        }
      }
    }
    else {
      super.wWriteScriptEntree(pBuf);
    }

  }

  /**
   * Ajout du script de sortie de la page courante.
   */
  protected void wWriteScriptSortie(StringBuffer pBuf, IHDialog pDialogSuivant) throws Exception {
    if (fPageCourante != null) {
      pBuf.append(fPageCourante.hGetScriptAvantSortie().getString(this, fAgent, fParam1));
    }
  }

  /**
   * Si la page d'offset pOffset est active, exécute le script de cette page
   * sinon tente la page d'offset pOffset+1.
   * 
   * @param pBuf le buffer des scripts pour écriture de l'update de la page
   *          résultat.
   * @param pOffset L'offset de la page à tester.
   * @throws Exception
   */
  public void xScriptGoToFirstActivePage(StringBuffer pBuf, int pOffset) throws Exception {
    XPage[] vPages= ((WComposantPages) fAgent.hGetComposant()).hGetPages();
    // With no pages declared, the result page URL is loaded directly; an offset past the last page
    // writes nothing.
    if (vPages.length == 0) {
      hGetGenerateur().wGetScripter().loadUrl(pBuf, hGetUrlPageRes());
    }
    else if (vPages.length <= pOffset || pOffset < 0)
      return;
    else {
      XPage vPage= vPages[pOffset];
      String vActif= vPage.hGetActif().getString(this, fAgent, fParam1);
      // Inactive pages are skipped by recursing on the next offset, so the first active page
      // becomes current and is rendered.
      if (HDonneeUtils.hGetBooleanEvalFalse(vActif)) {
        fPageCourante= vPage;
        wWriteScriptEntree(pBuf);
      }
      else
        xScriptGoToFirstActivePage(pBuf, pOffset + 1);
    }
  }

  /**
   * Url de la page initial de la lecture du modèle.
   * 
   * @return L'Url de la page initiale.
   * @throws Exception
   */
  public String hGetUrlPageRes() throws Exception {
    String vRes= ((WComposantPages) fAgent.hGetComposant()).hGetUrlPage().getString(this, fAgent, fParam1);
    // An empty URL is reported as null, which makes hIsEqualExport skip the URL comparison.
    return vRes.length() == 0 ? null : vRes;
  }

  /**
   * Si la cdaction est Afficher, effectue l'écriture des scripts de lancement. Si la cdaction est Exe, ne fait rien.<br>
   * Sinon défère à super.
   * 
   * @see com.velvevo.m.ge.agent.HADialogExport#xExecute()
   */
  protected IHDialog xExecute() throws Exception {
    // Exe returns this with no script work; Afficher writes the entry script; any other action
    // goes to super.
    if (!hGetCdAction().equals(CDACTION_EXE)) {
      if (!hGetCdAction().equals(CDACTION_AFFICHER)) {
        return super.xExecute();
      }
      else {
        StringBuffer vBuf= new StringBuffer();
        hWriteScriptEntree(vBuf);
      }
    }
    return this;
  }
}
