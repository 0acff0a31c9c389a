package com.velvevo.m.ge.composant.scenario;

import com.velvevo.m.co.agent.IWADialog;
import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.xpath.dom.ZXPathListXml;
import com.velvevo.m.ge.agent.IWADialogExport;
import com.velvevo.m.ge.agent.scenario.HDialogScenario;
import com.velvevo.s.fw.log.HLogMgr;

import java.util.List;

import org.xml.sax.Attributes;

public class XNoeudListe extends XNoeud {

  public XNoeudListe(String pCleComposant) {
    super(pCleComposant);
  }

  @Override
  public void hAddCodeAgentLie(List pPile, IWAgent pAgent, IWADialog pDialog) throws Exception {
    ZXPathListXml.parseList(this.fRef.hGetValue(pDialog, pAgent, null), pPile);
  }

  public String hGetType() {
    return "liste";
  }

  public boolean wScriptGoToNext(StringBuffer pWCode, HDialogScenario pWContexte) throws Exception {
    boolean zCoerent = false;
    IHDialog zDlgPrec = pWContexte.hGetDialogPrec();
    IHDialog zDlgAtteint = null;
    String zChaine;
    zChaine = this.fRef.hGetValue(pWContexte, pWContexte.hGetAgent(), null);
    // First pass: find the ref matching the agent of the previous dialog. zDeb/zFin are then left
    // on the item after it.
    int zDeb = zChaine.indexOf("<item>") + 6;
    int zFin = zChaine.indexOf("</item>", ((zDeb > 0) ? zDeb : 0));
    String zRef = null;
    // On cherche à trouver un dialogue correspondant
    while (!zCoerent && (zDeb >= 6) && (zFin > zDeb)) {
      zRef = zChaine.substring(zDeb, zFin);
      IHDialog zDlgTrouve = pWContexte.hGoTo(zRef);
      // Existe t'il dans le même agent que le dialogue précédent ?
      if ((zDlgTrouve != null) && (zDlgTrouve instanceof IWADialog) && (zDlgPrec instanceof IWADialog) && (((IWADialog) zDlgTrouve).hGetAgent() == ((IWADialog) zDlgPrec).hGetAgent())) {
        zCoerent = true;
      }
      // On continue
      zDeb = zChaine.indexOf("<item>", zFin + 6) + 6;
      zFin = zChaine.indexOf("</item>", ((zDeb > 0) ? zDeb : 0));
    }
    // Si oui, on récupère le prochain dialogue
    if (zCoerent) {
      // Pour chaque valeur du tag <item>
      while ((zDlgAtteint == null) && (zDeb >= 6) && (zFin > zDeb)) {
        zRef = zChaine.substring(zDeb, zFin);
        zDlgAtteint = pWContexte.hGoTo(zRef);
        // On prend le dialogue s'il existe
        // On continue
        zDeb = zChaine.indexOf("<item>", zFin + 6) + 6;
        zFin = zChaine.indexOf("</item>", ((zDeb > 0) ? zDeb : 0));
      }

    }
    // Si on a trouvé avec une valeur avant....
    if (zCoerent) {
      // On a trouvé une valeur après mais pas l'url elle même, on fait un
      // goto
      // pour
      // forcer le retour des dernieres valeurs de l'agent pour
      // le dialogue après la liste
      if (zDlgAtteint != null) {
        if (zDlgAtteint instanceof IWADialogExport) {
          zDlgAtteint.hSetCdAction("GetNext");
          ((IWADialogExport) zDlgAtteint).hWriteScriptEntree(pWCode);
          return true;
        }
        // Pas bon, le dialogue atteint n'est pas de type export
        throw HLogMgr.hNewException("Le dialogue " + zDlgAtteint + " ne peut être atteint dans une prescription générée (cette classe de composant n'est pas de type 'Export').");
        // Sinon, ca veut dire qu'il n'avais que la premiere valeur qui
        // existe
        // et meme si elle est coherente après, on ne peut atteindre
        // cette valeur non coherente
        // comme il n'y a pas d'autres cas, on sort de la liste
      } else {
        // GetNext classique pour sortir de la liste
        this.wScriptGetNext(pWCode, pWContexte);
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean wScriptGoToNoeud(StringBuffer pWCode, HDialogScenario pWContexte, boolean pGetNext) throws Exception {
    String zChaine = this.fRef.hGetValue(pWContexte, pWContexte.hGetAgent(), null);
    if (pGetNext) {
      int zDeb = zChaine.indexOf("<item>") + 6;
      int zFin = zChaine.indexOf("</item>", ((zDeb > 0) ? zDeb : 0));
      String zRef = null;
      // Pour chaque valeur du tag <item>
      while ((zDeb >= 6) && (zFin > zDeb)) {
        zRef = zChaine.substring(zDeb, zFin);
        IHDialog zDlg = pWContexte.hGoTo(zRef);
        // On prend le premier dialogue s'il existe
        if ((zDlg != null) && (zDlg instanceof IWADialogExport)) {
          pWCode.append(this.fScriptAvantEntree.hGetValue(pWContexte, pWContexte.hGetAgent(), null));
          zDlg.hSetCdAction("GetNext");
          ((IWADialogExport) zDlg).hWriteScriptEntree(pWCode);
          return true;
        }
        // On continue
        zDeb = zChaine.indexOf("<item>", zFin + 6) + 6;
        zFin = zChaine.indexOf("</item>", ((zDeb > 0) ? zDeb : 0));
      }
    } else {
      int zDeb = zChaine.lastIndexOf("<item>") + 6;
      int zFin = zChaine.indexOf("</item>", ((zDeb > 0) ? zDeb : 0));
      String zRef = null;
      // Pour chaque valeur du tag <item>
      while ((zDeb >= 6) && (zFin > zDeb)) {
        zRef = zChaine.substring(zDeb, zFin);
        IHDialog zDlg = pWContexte.hGoTo(zRef);
        // On prend le premier dialogue s'il existe
        if ((zDlg != null) && (zDlg instanceof IWADialogExport)) {

          pWCode.append(this.fScriptAvantEntree.hGetValue(pWContexte, pWContexte.hGetAgent(), null));
          zDlg.hSetCdAction("GetPrec");
          ((IWADialogExport) zDlg).hWriteScriptEntree(pWCode);
          return true;
        }
        // On continue
        zDeb = zChaine.lastIndexOf("<item>", zDeb - 7) + 6;
        zFin = zChaine.indexOf("</item>", ((zDeb > 0) ? zDeb : 0));
      }
    }
    return false;
  }

  public boolean wScriptGoToPrec(StringBuffer pWCode, HDialogScenario pWContexte) throws Exception {
    boolean zCoerent = false;
    IHDialog zDlgPrec = pWContexte.hGetDialogPrec();
    IHDialog zDlgAtteint = null;
    String zChaine;
    zChaine = this.fRef.hGetValue(pWContexte, pWContexte.hGetAgent(), null);
    // Mirror of wScriptGoToNext, walking the list from the end towards the start.
    int zDeb = zChaine.lastIndexOf("<item>") + 6;
    int zFin = zChaine.indexOf("</item>", ((zDeb > 0) ? zDeb : 0));
    String zRef = null;
    // On cherche à trouver un dialogue correspondant
    while (!zCoerent && (zDeb >= 6) && (zFin > zDeb)) {
      zRef = zChaine.substring(zDeb, zFin);
      IHDialog zDlgTrouve = pWContexte.hGoTo(zRef);
      // Existe t'il dans le même agent que le dialogue précédent ?
      if ((zDlgTrouve != null) && (zDlgTrouve instanceof IWADialog) && (zDlgPrec instanceof IWADialog) && (((IWADialog) zDlgTrouve).hGetAgent() == ((IWADialog) zDlgPrec).hGetAgent())) {
        zCoerent = true;
      }
      // On continue
      zDeb = zChaine.lastIndexOf("<item>", zDeb - 7) + 6;
      zFin = zChaine.indexOf("</item>", ((zDeb > 0) ? zDeb : 0));
    }
    // Si oui, on récupère le dialogue précédent
    if (zCoerent) {
      // Pour chaque valeur du tag <item>
      while ((zDlgAtteint == null) && (zDeb >= 6) && (zFin > zDeb)) {
        zRef = zChaine.substring(zDeb, zFin);
        zDlgAtteint = pWContexte.hGoTo(zRef);
        // On prend le dialogue s'il existe
        // On continue
        zDeb = zChaine.lastIndexOf("<item>", zDeb - 7) + 6;
        zFin = zChaine.indexOf("</item>", ((zDeb > 0) ? zDeb : 0));
      }

    }
    // Si on a trouvé avec une valeur après....
    if (zCoerent) {
      // On a trouvé une valeur avant mais pas l'url elle même, on fait un
      // goto
      // pour
      // forcer le retour des dernieres valeurs de l'agent pour
      // le dialogue avant la liste
      if (zDlgAtteint != null) {
        if (zDlgAtteint instanceof IWADialogExport) {
          zDlgAtteint.hSetCdAction("GetPrec");
          ((IWADialogExport) zDlgAtteint).hWriteScriptEntree(pWCode);
          return true;
        }
        // Pas bon, le dialogue atteint n'est pas de type export
        throw HLogMgr.hNewException("Le dialogue " + zDlgAtteint + " ne peut être atteint dans une prescription générée (cette classe de composant n'est pas de type 'Export').");
        // Sinon, ca veut dire qu'il n'avais que la derniere valeur qui
        // existe
        // et meme si elle est coherente avant, on ne peut atteindre
        // cette valeur non coherente
        // comme il n'y a pas d'autres cas, on sort de la liste
      } else {
        // GetPrec classique pour sortir de la liste
        this.wScriptGetPrec(pWCode, pWContexte);
        return true;
      }
    }
    return false;
  }

  @Override
  protected boolean xStartElement(HCompTypeLoaderScenario pLoader, String pURI, String pLocalName, String pQualName, Attributes pAttr) throws Exception {
    boolean zNext = true;
    if ("ref".equals(pLocalName)) {
      HLogMgr.hPublishException("Un noeud de type '" + this.hGetType() + "' ne peut pas contenir de tag '" + "ref" + "'. Le tag '" + "listeref" + "' doit être utilisé à la place.");
    } else {
      zNext = super.xStartElement(pLoader, pURI, pLocalName, pQualName, pAttr);
    }
    return zNext;
  }

  private static final long serialVersionUID = -7254853181291631057L;
}
