/*
 * Generates the navigation script for a scenario node whose destination dialog is chosen at run
 * time from a selection value, among dialogs listed as <item> entries in the inherited reference
 * data, with an optional default URL as fallback. The three extra data fields are filled by
 * xStartElement while the node definition is read, bound to the component by wInit, and then
 * evaluated against the scenario context by the script methods. wScriptGoToNext and
 * wScriptGoToPrec only check that some target shares the agent of the previous dialog before
 * delegating to the inherited step, whereas wScriptGoToNoeud writes the entry code itself.
 */
package com.velvevo.m.ge.composant.scenario;

import com.velvevo.m.co.agent.IWADialog;
import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.donnee.HDonneeUtils;
import com.velvevo.m.co.donnee.IHDonneeCalculate;
import com.velvevo.m.co.donnee.IWADonnee;
import com.velvevo.m.co.xpath.dom.ZXPathListXml;
import com.velvevo.m.ge.agent.IWADialogExport;
import com.velvevo.m.ge.agent.scenario.HDialogScenario;
import com.velvevo.s.co.source.IHSource;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.ge.javascript.HJavascriptUtil;

import java.util.List;

import org.w3c.dom.Element;
import org.xml.sax.Attributes;

public class XNoeudInteractif extends XNoeud {

  /** Donnée indiquant la clé de la ref sélectionnée par l'agent */
  protected IWADonnee fSel = IWADonnee.NULL;
  /** Listes des clé associés aux refs */
  protected IWADonnee fKeyRefs = IWADonnee.NULL;
  /** url par défaut utilisé lorsque la sélection n'est pas valide */
  protected IWADonnee fUrlDefaut = IWADonnee.NULL;

  public XNoeudInteractif(String pCleComposant) {
    super(pCleComposant);
  }

  /**
   * Pushes each reference parsed from the item list, then the default URL when it is non-empty;
   * the list is evaluated with the given agent but the default with the dialog's own agent.
   */
  public void hAddCodeAgentLie(List pPile, IWAgent pAgent, IWADialog pDialog) throws Exception {
    ZXPathListXml.parseList(this.fRef.hGetValue(pDialog, pAgent, null), pPile);
    String zDefaut = this.fUrlDefaut.hGetValue(pDialog, pDialog.hGetAgent(), null);
    if (zDefaut.length() > 0) {
      pPile.add(zDefaut);
    }
  }

  public String hGetType() {
    return "interactif";
  }

  @Override
  public XNoeud wInit(WComposantScenario pRacine, Element pElt, IHSource pSrc) throws Exception {
    // The cast assumes the base class returns an XNoeudInteractif; each field is bound from this
    // instance into the returned one, and a failure is rethrown naming the tag that declared it.
    XNoeudInteractif zNew = (XNoeudInteractif) super.wInit(pRacine, pElt, pSrc);
    try {
      zNew.fSel = this.fSel.wSetComposant(pRacine, pElt, pSrc);
    } catch (Exception e) {
      throw (Exception) HLogMgr.hAddMessage(e, "Echec à l'initialisation de l'élément '" + "selection" + "' du noeud '" + this.fCle + "'.");
    }
    try {
      zNew.fUrlDefaut = this.fUrlDefaut.wSetComposant(pRacine, pElt, pSrc);
    } catch (Exception e) {
      throw (Exception) HLogMgr.hAddMessage(e, "Echec à l'initialisation de l'élément '" + "defaut" + "' du noeud '" + this.fCle + "'.");
    }
    try {
      zNew.fKeyRefs = this.fKeyRefs.wSetComposant(pRacine, pElt, pSrc);
    } catch (Exception e) {
      throw (Exception) HLogMgr.hAddMessage(e, "Echec à l'initialisation de l'élément '" + "listecleref" + "' du noeud '" + this.fCle + "'.");
    }
    return zNew;
  }

  /**
   * Succeeds if the default URL, or failing that any listed reference in list order, resolves to a
   * dialog of the same agent as the previous dialog; only then is the inherited next-step script
   * written.
   */
  public boolean wScriptGoToNext(StringBuffer pWCode, HDialogScenario pWContexte) throws Exception {
    boolean zCoerent = false;
    IHDialog zDlgPrec = pWContexte.hGetDialogPrec();
    IHDialog zDlgAtteint;
    String zChaine;
    zChaine = this.fUrlDefaut.hGetValue(pWContexte, pWContexte.hGetAgent(), null);
    if (zChaine.length() > 0) {
      // On cherche à trouver un dialogue correspondant
      zDlgAtteint = pWContexte.hGoTo(zChaine);
      // Existe t'il dans le même agent que le dialogue précédent ?
      if ((zDlgAtteint != null) && (zDlgAtteint instanceof IWADialog) && (((IWADialog) zDlgAtteint).hGetAgent() == ((IWADialog) zDlgPrec).hGetAgent())) {
        zCoerent = true;
      }
    }
    if (!zCoerent) {
      zChaine = this.fRef.hGetValue(pWContexte, pWContexte.hGetAgent(), null);
      // Adding the tag length 6 gives the start of the item text, and a missing tag gives -1 + 6 =
      // 5, which the zDeb >= 6 test rejects; for "<item>a</item><item>b</item>" zDeb is 6 and zFin
      // 7, so the first reference is "a".
      int zDeb = zChaine.indexOf("<item>") + 6;
      int zFin = zChaine.indexOf("</item>", ((zDeb > 0) ? zDeb : 0));
      String zRef = null;
      while (!zCoerent && (zDeb >= 6) && (zFin > zDeb)) {
        zRef = zChaine.substring(zDeb, zFin);
        zDlgAtteint = pWContexte.hGoTo(zRef);
        // Existe t'il dans le même agent que le dialogue précédent ?
        if ((zDlgAtteint != null) && (zDlgAtteint instanceof IWADialog) && (((IWADialog) zDlgAtteint).hGetAgent() == ((IWADialog) zDlgPrec).hGetAgent())) {
          zCoerent = true;
        }
        // On continue
        zDeb = zChaine.indexOf("<item>", zFin + 6) + 6;
        zFin = zChaine.indexOf("</item>", ((zDeb > 0) ? zDeb : 0));
      }

    }
    if (zCoerent) {
      this.wScriptGetNext(pWCode, pWContexte);
      return true;
    }
    return false;
  }

  public boolean wScriptGoToNoeud(StringBuffer pWCode, HDialogScenario pWContexte, boolean pGetNext) throws Exception {
    // An interactive selection is only known at run time, so a JavaScript switch on it is
    // generated; any other selection is resolved below as a fixed URL.
    IHDonneeCalculate zSelection = this.fSel.hCalculate(pWContexte, pWContexte.hGetAgent(), null);
    String zChaine;
    if (HDonneeUtils.hIsLevelInteractif(zSelection.hGetMime())) {
      pWCode.append("switch(");
      HJavascriptUtil.hWriteExpression(pWCode, zSelection.hGetValue(), zSelection.hGetMime());
      pWCode.append("){");
      zChaine = this.fRef.hGetValue(pWContexte, pWContexte.hGetAgent(), null);
      String zChaCles = this.fKeyRefs.hGetValue(pWContexte, pWContexte.hGetAgent(), null);
      // Liste des clés. Si elle n'existe pas, on prend les url des
      // dialogues
      if (zChaCles.length() == 0) {
        zChaCles = null;
      }
      int zDeb = zChaine.indexOf("<item>") + 6;
      int zFin = zChaine.indexOf("</item>", ((zDeb > 0) ? zDeb : 0));
      int zDebK = 0;
      int zFinK = 0;
      // Keys are matched to references by position, the n-th key labelling the case of the n-th
      // reference, so both lists must keep the same order.
      if (zChaCles != null) {
        zDebK = zChaCles.indexOf("<item>") + 6;
        zFinK = zChaCles.indexOf("</item>", ((zDebK > 0) ? zDebK : 0));
      }
      try {
        String zRef = null;
        IHDialog zDlg = null;
        // Pour chaque valeur du tag <item> dans la liste des ref
        while ((zDeb >= 6) && (zFin >= zDeb)) {
          zRef = zChaine.substring(zDeb, zFin);
          // Récupération du dialogue associé à la ref
          zDlg = zRef.length() > 0 ? pWContexte.hGoTo(zRef) : null;
          // Si l'on a une liste de clé, on récupère la clé correspondante
          String zCle;
          if (zChaCles != null) {
            zCle = zChaCles.substring(zDebK, zFinK);
          } else {
            // Sinon clef=url => zCle==zRef
            zCle = zRef;
          }
          // Si on a un dialogue
          if ((zDlg != null) && (zDlg instanceof IWADialogExport)) {
            pWCode.append("case'");
            HJavascriptUtil.hWriteJsString(pWCode, zCle);
            pWCode.append("':{");
            pWCode.append(this.fScriptAvantEntree.hGetValue(pWContexte, pWContexte.hGetAgent(), null));
            if (pGetNext) {
              zDlg.hSetCdAction("GetNext");
            } else {
              zDlg.hSetCdAction("GetPrec");
            }
            ((IWADialogExport) zDlg).hWriteScriptEntree(pWCode);
            pWCode.append(" return;}");
          }
          zDeb = zChaine.indexOf("<item>", zFin + 6) + 6;
          zFin = zChaine.indexOf("</item>", ((zDeb > 0) ? zDeb : 0));
          if (zChaCles != null) {
            zDebK = zChaCles.indexOf("<item>", zFinK + 6) + 6;
            zFinK = zChaCles.indexOf("</item>", ((zDebK > 0) ? zDebK : 0));
          }
        }
      } catch (Exception e) {
        throw (Exception) HLogMgr.hAddMessage(e, "Echec à la création du script interactif. \nrefs='" + zChaine + "' \ncles='" + zChaCles + "' \nscript produit='" + pWCode.toString() + "'.");
      }
      // Closes the switch with an empty-selection case that does nothing; a value matching no case
      // falls through to the default dialog's code appended next.
      pWCode.append("case '':{return;}}");
      zChaine = this.fUrlDefaut.hGetValue(pWContexte, pWContexte.hGetAgent(), null);
      // Without a default URL false is returned, even though the switch is already in pWCode.
      if (zChaine.equals("")) {
        return false;
      }
      IHDialog zDlg = pWContexte.hGoTo(zChaine);
      // The default entry code is written after the switch, so it runs only when no case returned;
      // a default that is not exportable leaves no fallback and gives false.
      if ((zDlg != null) && (zDlg instanceof IWADialogExport)) {

        pWCode.append(this.fScriptAvantEntree.hGetValue(pWContexte, pWContexte.hGetAgent(), null));
        if (pGetNext) {
          zDlg.hSetCdAction("GetNext");
        } else {
          zDlg.hSetCdAction("GetPrec");
        }
        ((IWADialogExport) zDlg).hWriteScriptEntree(pWCode);
        return true;
      }
      return false;
    }
    // C'est donc une url
    String aUrl = zSelection.hGetValue();
    if (!aUrl.equals("")) {
      IHDialog zDlg = pWContexte.hGoTo(aUrl);
      if (zDlg != null) {
        if (zDlg instanceof IWADialogExport) {
          pWCode.append(this.fScriptAvantEntree.hGetValue(pWContexte, pWContexte.hGetAgent(), null));
          if (pGetNext) {
            zDlg.hSetCdAction("GetNext");
          } else {
            zDlg.hSetCdAction("GetPrec");
          }
          ((IWADialogExport) zDlg).hWriteScriptEntree(pWCode);
          return true;
        }
        // Pas bon, le dialogue atteint n'est pas de type export
        throw HLogMgr.hNewException("Le dialogue " + zDlg + " ne peut être atteint dans une prescription générée (cette classe de composant n'est pas de type 'Export').");
      }
      return false;
    }
    return false;
  }

  public boolean wScriptGoToPrec(StringBuffer pWCode, HDialogScenario pWContexte) throws Exception {
    boolean zCoerent = false;
    IHDialog zDlgPrec = pWContexte.hGetDialogPrec();
    IHDialog zDlgAtteint;
    String zChaine = this.fUrlDefaut.hGetValue(pWContexte, pWContexte.hGetAgent(), null);
    if (zChaine.length() > 0) {
      // On cherche à trouver un dialogue correspondant
      zDlgAtteint = pWContexte.hGoTo(zChaine);
      // Existe t'il dans le même agent que le dialogue précédent ?
      if ((zDlgAtteint != null) && (zDlgAtteint instanceof IWADialog) && (((IWADialog) zDlgAtteint).hGetAgent() == ((IWADialog) zDlgPrec).hGetAgent())) {
        zCoerent = true;
      }
    }
    if (!zCoerent) {
      zChaine = this.fRef.hGetValue(pWContexte, pWContexte.hGetAgent(), null);
      // Mirror of the forward scan, walking items from last to first; for
      // "<item>a</item><item>b</item>" lastIndexOf returns 14, so the first reference checked is
      // "b".
      int zDeb = zChaine.lastIndexOf("<item>") + 6;
      int zFin = zChaine.indexOf("</item>", ((zDeb > 0) ? zDeb : 0));
      String zRef = null;
      while (!zCoerent && (zDeb >= 6) && (zFin > zDeb)) {
        zRef = zChaine.substring(zDeb, zFin);
        zDlgAtteint = pWContexte.hGoTo(zRef);
        // Existe t'il dans le même agent que le dialogue précédent ?
        if ((zDlgAtteint != null) && (zDlgAtteint instanceof IWADialog) && (((IWADialog) zDlgAtteint).hGetAgent() == ((IWADialog) zDlgPrec).hGetAgent())) {
          zCoerent = true;
        }
        // On continue
        zDeb = zChaine.lastIndexOf("<item>", zDeb - 7) + 6;
        zFin = zChaine.indexOf("</item>", ((zDeb > 0) ? zDeb : 0));
      }

    }
    if (zCoerent) {
      this.wScriptGetPrec(pWCode, pWContexte);
      return true;
    }
    return false;
  }

  @Override
  protected boolean xStartElement(HCompTypeLoaderScenario pLoader, String pURI, String pLocalName, String pQualName, Attributes pAttr) throws Exception {
    boolean zNext = true;
    // A single 'ref' tag is reported through the log manager rather than passed to the base class,
    // since this node reads its targets as an item list.
    if ("ref".equals(pLocalName)) {
      HLogMgr.hPublishException("Un noeud de type '" + this.hGetType() + "' ne peut pas contenir de tag '" + "ref" + "'. Le tag '" + "listeref" + "' doit être utilisé à la place.");
    } else if ("selection".equals(pLocalName)) {
      // Each extra tag builds a data value from its attributes and replaces the field's NULL
      // default; other tags go to the base class.
      this.fSel = pLoader.xNewDonnee(pAttr);
    } else if ("defaut".equals(pLocalName)) {
      this.fUrlDefaut = pLoader.xNewDonnee(pAttr);
    } else if ("listecleref".equals(pLocalName)) {
      this.fKeyRefs = pLoader.xNewDonnee(pAttr);
    } else {
      zNext = super.xStartElement(pLoader, pURI, pLocalName, pQualName, pAttr);
    }
    return zNext;
  }

  private static final long serialVersionUID = -7254853181291631057L;
}
