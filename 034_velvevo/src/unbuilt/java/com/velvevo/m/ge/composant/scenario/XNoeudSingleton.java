/*
 * Generates navigation script for a scenario node that points at one dialog, given by the
 * inherited reference data read as a single URL rather than an item list. wScriptGoToNext and
 * wScriptGoToPrec delegate to the inherited step only when that dialog has the same agent as the
 * previous one, while wScriptGoToNoeud writes the dialog's own entry code.
 */
package com.velvevo.m.ge.composant.scenario;

import com.velvevo.m.co.agent.IWADialog;
import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.ge.agent.IWADialogExport;
import com.velvevo.m.ge.agent.scenario.HDialogScenario;
import com.velvevo.s.fw.log.HLogMgr;

import java.util.List;

import org.xml.sax.Attributes;

public class XNoeudSingleton extends XNoeud {

  public XNoeudSingleton(String pCleComposant) {
    super(pCleComposant);
  }

  public void hAddCodeAgentLie(List pPile, IWAgent pAgent, IWADialog pDialog) throws Exception {
    // The reference value is pushed whole, without being parsed as a list of items.
    pPile.add(this.fRef.hGetValue(pDialog, pAgent, null));
  }

  public String hGetType() {
    return "singleton";
  }

  public boolean wScriptGoToNext(StringBuffer pWCode, HDialogScenario pWContexte) throws Exception {
    boolean zCoerent = false;
    IHDialog zDlgAtteint;
    IHDialog zDlgPrec = pWContexte.hGetDialogPrec();
    // A previous dialog that is not an IWADialog has no agent to compare, so the move is declined
    // and false returned.
    if (zDlgPrec instanceof IWADialog) {
      String zChaine = this.fRef.hGetValue(pWContexte, pWContexte.hGetAgent(), null);
      zDlgAtteint = pWContexte.hGoTo(zChaine);
      if ((zDlgAtteint != null) && (zDlgAtteint instanceof IWADialog) && (((IWADialog) zDlgAtteint).hGetAgent() == ((IWADialog) zDlgPrec).hGetAgent())) {
        zCoerent = true;
      }
    }
    if (zCoerent) {
      this.wScriptGetNext(pWCode, pWContexte);
      return true;
    }
    return false;
  }

  public boolean wScriptGoToNoeud(StringBuffer pWCode, HDialogScenario pWContexte, boolean pGetNext) throws Exception {
    String zChaine = this.fRef.hGetValue(pWContexte, pWContexte.hGetAgent(), null);
    // An empty reference or one naming no dialog gives false; a dialog that cannot be exported is
    // an error rather than a skip, as it is the node's only target.
    if (!zChaine.equals("")) {
      IHDialog zDlg = pWContexte.hGoTo(zChaine);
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
    IHDialog zDlgAtteint;
    IHDialog zDlgPrec = pWContexte.hGetDialogPrec();
    // Same agent check as wScriptGoToNext, but delegating to the inherited previous-step script.
    if (zDlgPrec instanceof IWADialog) {
      String zChaine = this.fRef.hGetValue(pWContexte, pWContexte.hGetAgent(), null);
      zDlgAtteint = pWContexte.hGoTo(zChaine);
      if ((zDlgAtteint != null) && (zDlgAtteint instanceof IWADialog) && (((IWADialog) zDlgAtteint).hGetAgent() == ((IWADialog) zDlgPrec).hGetAgent())) {
        zCoerent = true;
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
    // The list tag is refused here, the reverse of the list nodes; every other tag, including
    // 'ref', goes to the base class.
    if ("listeref".equals(pLocalName)) {
      HLogMgr.hPublishException("Un noeud de type '" + this.hGetType() + "' ne peut pas contenir de tag '" + "listeref" + "'. Le tag '" + "ref" + "' doit être utilisé à la place.");
    } else {
      zNext = super.xStartElement(pLoader, pURI, pLocalName, pQualName, pAttr);
    }
    return zNext;
  }

  private static final long serialVersionUID = 8572646393188103203L;
}
