/*
 * Scenario node that walks through an ordered list of dialogs read from the ref list. Entering
 * picks the first exportable dialog going forward, or the last one going backward. Leaving first
 * finds the previous dialog in the list by its agent, then moves to the next (or preceding) item
 * that resolves to a dialog. Only when no such item is left does it hand over to the following or
 * preceding node. posi and posf carry the list position from the locating loop into the moving
 * loop.
 */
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

  /**
   * @category Constructeurs cle
   */
  public XNoeudListe(String pCle) {
    super(pCle);
  }

  
  @Override
  public void hAddCodeAgentLie(List pRet, IWAgent pAgent, IWADialog pDialog) throws Exception {
    // Every ref is a linked agent code; unlike the interactive node, no default URL is added.
    ZXPathListXml.parseList(fRef.hGetValue(pDialog, pAgent, null), pRet);
  }
  
  @Override
  public String hGetType() {
    return "liste";
  }

  
  @Override
  public boolean wScriptGoToNext(StringBuffer pScript, HDialogScenario pDialog) throws Exception {
    // vérifier si le dialogue précédent appartient à l'une des refs
    boolean ok = false;
    IHDialog dialogRef = pDialog.hGetDialogPrec();
    IHDialog dialogExp = null;
    // itérer sur les ref
    String refs = fRef.hGetValue(pDialog, pDialog.hGetAgent(), null);
    int posi = refs.indexOf("<item>") + 6;
    posi = posi>0 ? posi : 0;
    int posf = refs.indexOf("</item>", posi);
    // The first loop finds the ref whose dialog shares the previous dialog's agent. When it exits,
    // posi and posf already point to the item after that match, which is where the second loop
    // starts. Example: with refs a, b, c and the previous dialog in b's agent, the loop stops
    // after b and the next read is c.
    while(!ok && posi>=6 && posf>posi){
      dialogExp = pDialog.hGoTo(refs.substring(posi, posf));
      if(dialogExp!=null && dialogExp instanceof IWADialog && dialogRef instanceof IWADialog && ((IWADialog)dialogExp).hGetAgent()==((IWADialog)dialogRef).hGetAgent()){
        ok=true;
      }
      posi = refs.indexOf("<item>", posf + 6) + 6;
      posi = posi > 0 ? posi : 0;
      posf = refs.indexOf("</item>", posi);
    }
    if(ok){
      // NextRef ?
      ok=false;
      dialogExp = null;
      // The position moves on before the null test, and the first item that resolves to any dialog
      // ends the search, whether it is exportable or not.
      while(!ok && posi>=6 && posf>posi){
        dialogExp = pDialog.hGoTo(refs.substring(posi, posf));
        posi = refs.indexOf("<item>", posf + 6) + 6;
        posi = posi > 0 ? posi : 0;
        posf = refs.indexOf("</item>", posi);
        if(dialogExp!=null){
          ok=true;
        }
      }
      // A later item was found, so its entry is written with action GetNext and no before-exit
      // script, and a non-export dialog raises an error. With no later item, the node itself is
      // left through wScriptGetNext.
      if(ok && dialogExp!=null){
        if(dialogExp instanceof IWADialogExport){
          dialogExp.hSetCdAction("GetNext");
          ((IWADialogExport)dialogExp).hWriteScriptEntree(pScript);
          return true;
        }else{
          throw HLogMgr.hNewException("Le dialogue "+dialogExp+" ne peut être atteint dans une prescription générée (cette classe de composant n'est pas de type 'Export').");
        }
      }else{
        wScriptGetNext(pScript, pDialog);
        return true;
      }
    }
    // The previous dialog's agent is not in the list, so this node does not handle the move.
    return false;
  }

  @Override
  public boolean wScriptGoToPrec(StringBuffer pScript, HDialogScenario pDialog) throws Exception {
    // vérifier si le dialogue précédent appartient à l'une des refs
    boolean ok = false;
    IHDialog dialogRef = pDialog.hGetDialogPrec();
    IHDialog dialogExp = null;
    String refs = fRef.hGetValue(pDialog, pDialog.hGetAgent(), null);
    // Mirror of wScriptGoToNext, scanning from the last item toward the first; lastIndexOf from
    // posi-7 lands before the current <item> tag, which starts at posi-6.
    int posi = refs.lastIndexOf("<item>") + 6;
    posi = posi>0 ? posi : 0;
    int posf = refs.indexOf("</item>", posi);
    while(!ok && posi>=6 && posf>posi){
      dialogExp = pDialog.hGoTo(refs.substring(posi, posf));
      if(dialogExp!=null && dialogExp instanceof IWADialog && dialogRef instanceof IWADialog && ((IWADialog)dialogExp).hGetAgent()==((IWADialog)dialogRef).hGetAgent()){
        ok=true;
      }
      posi = refs.lastIndexOf("<item>", posi - 7) + 6;
      posi = posi > 0 ? posi : 0;
      posf = refs.indexOf("</item>", posi);
    }
    if(ok){
      // NextRef ?
      ok=false;
      dialogExp = null;
      while(!ok && posi>=6 && posf>posi){
        dialogExp = pDialog.hGoTo(refs.substring(posi, posf));
        // As when going forward, the position moves first, and the first non-null dialog is kept.
        posi = refs.lastIndexOf("<item>", posi - 7) + 6;
        posi = posi > 0 ? posi : 0;
        posf = refs.indexOf("</item>", posi);
        if(dialogExp!=null){
          ok=true;
        }
      }
      if(ok && dialogExp!=null){
        if(dialogExp instanceof IWADialogExport){
          dialogExp.hSetCdAction("GetPrec");
          ((IWADialogExport)dialogExp).hWriteScriptEntree(pScript);
          return true;
        }else{
          throw HLogMgr.hNewException("Le dialogue "+dialogExp+" ne peut être atteint dans une prescription générée (cette classe de composant n'est pas de type 'Export').");
        }
      }else{
        // No earlier item is left, so control passes to the previous node.
        wScriptGetPrec(pScript, pDialog);
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean wScriptGoToNoeud(StringBuffer pScript, HDialogScenario pDialog, boolean pIsAllerVers) throws Exception {
    IHDialog dialogExp;
    String refs = fRef.hGetValue(pDialog, pDialog.hGetAgent(), null);
    int posi, posf;
    //GoNext
    if(pIsAllerVers){
      posi = refs.indexOf("<item>") + 6;
      posi = posi>0 ? posi : 0;
      posf = refs.indexOf("</item>", posi);
      dialogExp = null;
      while(posi>=6 && posf>posi){
        dialogExp = pDialog.hGoTo(refs.substring(posi, posf));
        if(dialogExp!=null && dialogExp instanceof IWADialogExport){
          pScript.append(fScriptAvantEntree.hGetValue(pDialog, pDialog.hGetAgent(), null));
          dialogExp.hSetCdAction("GetNext");
          ((IWADialogExport)dialogExp).hWriteScriptEntree(pScript);
          return true;
        }
        posi = refs.indexOf("<item>", posf + 6) + 6;
        posi = posi > 0 ? posi : 0;
        posf = refs.indexOf("</item>", posi);
      }
    }else { //GoPrec
      posi = refs.lastIndexOf("<item>") + 6;
      posi = posi>0 ? posi : 0;
      posf = refs.indexOf("</item>", posi);
      dialogExp = null;
      while(posi>=6 && posf>posi){
        dialogExp = pDialog.hGoTo(refs.substring(posi, posf));
        if(dialogExp!=null && dialogExp instanceof IWADialogExport){
          pScript.append(fScriptAvantEntree.hGetValue(pDialog, pDialog.hGetAgent(), null));
          dialogExp.hSetCdAction("GetPrec");
          ((IWADialogExport)dialogExp).hWriteScriptEntree(pScript);
          return true;
        }
        posi = refs.lastIndexOf("<item>", posi - 7) + 6;
        posi = posi > 0 ? posi : 0;
        posf = refs.indexOf("</item>", posi);
      }
    }
    return false;
  }

  
  @Override
  protected boolean xStartElement(HCompTypeLoaderScenario pHandler, String uri, String localName, String qName, Attributes attributes) throws Exception {
    boolean isStartParsing = true;
    // Only the single ref tag is rejected, since this node reads its dialogs from listeref; every
    // other tag goes to the parent.
    if("ref".equals(localName)){
      HLogMgr.hPublishException("Un noeud de type '"+this.hGetType()+"' ne peut pas contenir de tag '"+"ref"+"'. " +
          "Le tag '"+"listeref"+"' doit être utilisé à la place.");
    }else{
      isStartParsing = super.xStartElement(pHandler, uri, localName, qName, attributes);
    }
    return isStartParsing;
  }
  
  private static final long serialVersionUID = -7254853181291631057L;
}
