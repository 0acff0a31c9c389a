package com.velvevo.m.ge.agent.grouppages;

import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.agent.IWAgentComputor;
import com.velvevo.m.co.agent.IWAgentLinker;
import com.velvevo.m.co.composant.IWComposant;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.donnee.IAgentData;
import com.velvevo.m.co.instance.IWInstFormation;
import com.velvevo.m.ge.agent.HADialogExport;
import com.velvevo.m.ge.agent.HAgentExport;
import com.velvevo.m.ge.agent.IWADialogExport;
import com.velvevo.m.ge.composant.grouppages.WComposantGroupPages;
import com.velvevo.m.ge.generateur.IDynamicFile;

import java.util.ArrayList;
import java.util.List;

/**
 * Groupe de pages : l'agent lie les agents que désignent les liens de son composant (chaque lien
 * donne la référence d'un agent). Son dialogue n'a pas de page propre : il écrit à la suite les
 * scripts d'entrée des dialogues des agents liés, ce qui en produit les pages.
 */
public class HAgentGroupPages extends HAgentExport implements IWAgentComputor, IWAgentLinker {

  public HAgentGroupPages(IWComposant pComposant, IWInstFormation pInstance) {
    super(pComposant, pInstance);
  }

  /** Les agents liés, dans l'ordre des liens ; un lien vide ou inconnu est omis. */
  public IWAgent[] hGetAgentsLies(IHDialog pDialog, Object pArgument) throws Exception {
    IAgentData[] vLinks = ((WComposantGroupPages) fComposant).hGetLinks();
    // Without links, the shared empty array is returned rather than a new one.
    if (vLinks == null || vLinks.length == 0) return NOCHILDREN;
    List vAgents = new ArrayList();
    for (int i = 0; i < vLinks.length; i++) {
      String vRef = vLinks[i].getString(pDialog, this, pArgument);
      // An empty reference is skipped without a lookup. A null agent is dropped, and duplicates
      // and link order are kept.
      IWAgent vAgent = vRef != null && vRef.length() > 0 ? hGetAgentParRef(vRef) : null;
      if (vAgent != null) vAgents.add(vAgent);
    }
    return (IWAgent[]) vAgents.toArray(new IWAgent[vAgents.size()]);
  }

  protected Class xGetClassDialog() {
    return HDialogGroupPages.class;
  }

  /** Dialogue du groupe de pages. */
  public static class HDialogGroupPages extends HADialogExport {

    public static final String CDACTION_AFFICHER = "Afficher";

    protected String wGetDefaultCdAction() {
      return CDACTION_AFFICHER;
    }

    public IDynamicFile hGetPageRes() {
      // The group has no page of its own; the linked agents' dialogs produce the pages.
      return null;
    }

    /** Afficher : les scripts d'entrée des dialogues des agents liés, ouverts depuis celui-ci. */
    protected void wWriteScriptEntree(StringBuffer pBuf) throws Exception {
      if (CDACTION_AFFICHER.equals(hGetCdAction())) {
        // fParam1 is the argument used to evaluate each link.
        IWAgent[] vAgents = ((HAgentGroupPages) fAgent).hGetAgentsLies(this, fParam1);
        for (int i = 0; i < vAgents.length; i++) {
          // Each linked agent gets a new dialog opened from this one. Dialogs that are not
          // IWADialogExport write nothing.
          IHDialog vDialog = vAgents[i].hNewDialog(this);
          if (vDialog instanceof IWADialogExport) ((IWADialogExport) vDialog).hWriteScriptEntree(pBuf);
        }
      } else {
        super.wWriteScriptEntree(pBuf);
      }
    }
  }
}
