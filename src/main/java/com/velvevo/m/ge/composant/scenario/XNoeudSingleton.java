package com.velvevo.m.ge.composant.scenario;

import com.velvevo.m.co.agent.IWADialog;
import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.ge.agent.IWADialogExport;
import com.velvevo.m.ge.agent.scenario.HDialogScenario;
import com.velvevo.s.fw.log.HLogMgr;

import java.util.List;

import org.xml.sax.Attributes;

/**
 * Un noeud composé d'une seule branche.
 * 
 */
public class XNoeudSingleton extends XNoeud{
  
  public XNoeudSingleton(String pCle){
    super(pCle);
  }
  
  public void hAddCodeAgentLie (List pList, IWAgent pAgt, IWADialog pDialog) throws Exception{
    // The single reference is added as is, even when empty.
    pList.add (fRef.getString (pDialog, pAgt, null));
  }

  public String hGetType() {
    return "singleton";
  }
  
  // PRESCRIPTION ================================================================================================================================================================
  
  
  @Override
  public boolean wScriptGoToNext (StringBuffer pBuffer, HDialogScenario pDialog) throws Exception{ // S'il y a encore une branche, on y saute
    // On vérifie si on a le droit de se remettre dans le noeud
    boolean autorise = false;
    IHDialog dPrec = pDialog.hGetDialogPrec();
    // The instanceof test guards the cast on the lines below. Any other previous dialog refuses
    // re-entry.
    if (dPrec instanceof IWADialog){
      // Re-entry requires the referenced dialog to have the same agent as the previous dialog,
      // compared by identity. The node is then left through wScriptGetNext.
      String idDialog = fRef.getString(pDialog, pDialog.hGetAgent(), null); // On récupère l'id du dialogue
      IHDialog dest = pDialog.hGoTo (idDialog); 
      if (dest != null && dest instanceof IWADialog && ((IWADialog)dest).hGetAgent() == ((IWADialog)dPrec).hGetAgent()) autorise = true;
    }
    if (autorise){
      wScriptGetNext(pBuffer, pDialog);
      return true;
    }
    return false;
  }

  @Override
  public boolean wScriptGoToNoeud (StringBuffer pBuffer, HDialogScenario pDialog, boolean pSens) throws Exception{ // Se diriger sur le premier composant lié au noeud
    String idDialog = fRef.getString(pDialog, pDialog.hGetAgent(), null); // On récupère l'id du dialogue
    // An empty id or an unresolved dialog gives false, and a resolved non-exportable dialog
    // throws. The action is set from pSens before the entry script is written.
    if (!idDialog.equals("")){
      
      IHDialog dest = pDialog.hGoTo (idDialog); 
      if (dest != null){
        if (dest instanceof IWADialogExport){
          // Ajout de l'action avant entrée
          pBuffer.append(this.fScriptAvantEntree.getString (pDialog, pDialog.hGetAgent(), null));
          if (pSens) dest.hSetCdAction ("GetNext");
          else dest.hSetCdAction ("GetPrec");
          ((IWADialogExport)dest).hWriteScriptEntree (pBuffer);
          return true;
        }
        else throw HLogMgr.hNewException (new StringBuffer ("Le dialogue ").append(dest).append(" ne peut être atteint dans une prescription générée (cette classe de composant n'est pas de type 'Export').").toString());
      }
      else return false;
    }
    else return false;
  }

  @Override
  public boolean wScriptGoToPrec (StringBuffer pBuffer, HDialogScenario pDialog) throws Exception{ // S'il y a encore une branche, on y saute
    // On vérifie si on a le droit de se remettre dans le noeud
    boolean autorise = false;

    IHDialog dPrec = pDialog.hGetDialogPrec();

    // Same check as wScriptGoToNext, but the node is left through wScriptGetPrec.
    if (dPrec instanceof IWADialog){
      String idDialog = fRef.getString(pDialog, pDialog.hGetAgent(), null); // On récupère l'id du dialogue
      IHDialog dest = pDialog.hGoTo (idDialog); 
      if (dest != null && dest instanceof IWADialog && ((IWADialog)dest).hGetAgent() == ((IWADialog)dPrec).hGetAgent()) autorise = true;
    }
    if (autorise){
      wScriptGetPrec (pBuffer, pDialog);
      return true;
    }
    return false;
  }

  @Override
  protected boolean xStartElement (HCompTypeLoaderScenario pLoader, String pUri, String pLocalName, String pQName, Attributes pAtts) throws Exception{
    boolean out = true;
    // "listeref" is reported, but out stays true and the tag is not passed on, so loading
    // continues.
    if ("listeref".equals (pLocalName)){
      HLogMgr.hPublishException (new StringBuffer ("Un noeud de type '").append (hGetType()).append ("' ne peut pas contenir de tag '").append("listeref").append("'. Le tag '").append("ref").append("' doit être utilisé à la place.").toString());
    }
    else out = out && super.xStartElement(pLoader, pUri, pLocalName, pQName, pAtts);
    return out;
  }
}
