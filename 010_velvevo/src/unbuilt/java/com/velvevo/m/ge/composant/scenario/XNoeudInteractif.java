/*
 * Scenario node whose entry target is chosen from a selection value. The selection picks one
 * dialog from the ref list, optionally through a parallel list of keys, and a default URL acts as
 * a fallback. On entry, wScriptGoToNoeud writes JavaScript that either switches on the selection
 * at run time or jumps straight to one dialog resolved now. On exit, wScriptGoToNext and
 * wScriptGoToPrec go on only if the previous dialog's agent matches the default dialog or one of
 * the refs. The three extra values are created by xStartElement while the XML loads, then bound to
 * the component in wInit.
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

  //attributs d'initialisation
  /** Données sélectionnant l'(uri de l')action à appeler dans la liste des refs... */
  protected IWADonnee fSel = IWADonnee.NULL;
  /**
   * Keys tested against the selection value in the generated switch, read as an <item> list and
   * walked in step with the ref list; when it is empty, the ref strings serve as keys.
   */
  protected IWADonnee fKeyRefs =  IWADonnee.NULL;
  /**
   * Dialog reference used as a fallback: it is added to the linked agent codes, accepted as a
   * valid predecessor when leaving, and entered after the switch.
   */
  protected IWADonnee fUrlDefaut =  IWADonnee.NULL;

  /**
   * @category Constructeurs cle
   */
  public XNoeudInteractif(String pCle) {
    super(pCle);
  }
  
  @Override
  public void hAddCodeAgentLie(List pRet, IWAgent pAgent, IWADialog pDialog) throws Exception {
    // Ref codes are parsed from the evaluated list first; the default URL is then appended only if
    // it is non-empty, with no check against the refs already added.
    ZXPathListXml.parseList(fRef.hGetValue(pDialog, pAgent, null), pRet);
    String urlDefaut = fUrlDefaut.hGetValue(pDialog, pDialog.hGetAgent(), null);
    if(urlDefaut.length()>0) pRet.add(urlDefaut);
  }

  @Override
  public String hGetType() {
    return "interactif";
  }

  @Override
  public XNoeud wInit(WComposantScenario pComposant, Element pElemInit, IHSource pSource) throws Exception {
    // The parent returns the copy to fill. Each data value is then bound to the component on that
    // copy, and any failure is rethrown with the XML tag name and the node key added to the
    // message.
    XNoeudInteractif result = (XNoeudInteractif)super.wInit(pComposant, pElemInit, pSource);
    try{
      result.fSel = fSel.wSetComposant(pComposant, pElemInit, pSource);
    }catch (Exception e) {
       throw (Exception)HLogMgr.hAddMessage(e, "Echec à l'initialisation de l'élément '"+"selection"+"' du noeud '"+fCle+"'.");
    }
    try{
      result.fUrlDefaut = fUrlDefaut.wSetComposant(pComposant, pElemInit, pSource);
    }catch (Exception e) {
      throw (Exception)HLogMgr.hAddMessage(e, "Echec à l'initialisation de l'élément '"+"defaut"+"' du noeud '"+fCle+"'.");
    }
    try{
      result.fKeyRefs = fKeyRefs.wSetComposant(pComposant, pElemInit, pSource);
    }catch (Exception e) {
      throw (Exception)HLogMgr.hAddMessage(e, "Echec à l'initialisation de l'élément '"+"listecleref"+"' du noeud '"+fCle+"'.");
    }
    return result;
  }

  @Override
  public boolean wScriptGoToNext(StringBuffer pScript, HDialogScenario pDialog) throws Exception {
    // vérifier si le dialogue précédent appartient à l'une des refs
    boolean ok = false;
    // Going on is allowed only when the previous dialog's agent is the same object as the agent of
    // the default dialog or of one of the refs; the default URL is tested first.
    IHDialog dialogRef = pDialog.hGetDialogPrec();
    IHDialog dialogExp;
    String urlDefaut = fUrlDefaut.hGetValue(pDialog, pDialog.hGetAgent(), null);
    if(urlDefaut.length()>0){
      dialogExp = pDialog.hGoTo(urlDefaut);
      if(dialogExp!=null && dialogExp instanceof IWADialog && ((IWADialog)dialogExp).hGetAgent()==((IWADialog)dialogRef).hGetAgent()){
        ok=true;
      }
    }
    // itérer sur les ref
    if(!ok){
      String refs = fRef.hGetValue(pDialog, pDialog.hGetAgent(), null);
      // Items are the text between <item> and </item>. With no <item>, indexOf gives -1 and posi
      // becomes 5, so the posi>=6 test ends the loop. Example: for
      // "<l><item>a</item><item>b</item></l>", posi is 9 and posf is 10, giving "a"; the next
      // search starts at posf+6=16 and finds <item> at 17, so posi becomes 23 and "b" is read.
      int posi = refs.indexOf("<item>") + 6;
      posi = posi>0 ? posi : 0;
      int posf = refs.indexOf("</item>", posi);
      dialogExp = null;
      while(!ok && posi>=6 && posf>posi){
        dialogExp = pDialog.hGoTo(refs.substring(posi, posf));
        if(dialogExp!=null && dialogExp instanceof IWADialog && ((IWADialog)dialogExp).hGetAgent()==((IWADialog)dialogRef).hGetAgent()){
          ok=true;
        }
        posi = refs.indexOf("<item>", posf + 6) + 6;
        posi = posi > 0 ? posi : 0;
        posf = refs.indexOf("</item>", posi);
      }
    }
    // La page précédente appartient à notre agent
    if(ok){
      // The agent matched, so the script that leaves towards the next node is written and true is
      // returned; otherwise nothing is appended.
      wScriptGetNext(pScript, pDialog);
      return true;
    }
    return false;
  }

  @Override
  public boolean wScriptGoToPrec(StringBuffer pScript, HDialogScenario pDialog) throws Exception {
    // vérifier si le dialogue précédent appartient à l'une des refs
    boolean ok = false;
    IHDialog dialogRef = pDialog.hGetDialogPrec();
    IHDialog dialogExp;
    String urlDefaut = fUrlDefaut.hGetValue(pDialog, pDialog.hGetAgent(), null);
    if(urlDefaut.length()>0){
      dialogExp = pDialog.hGoTo(urlDefaut);
      if(dialogExp!=null && dialogExp instanceof IWADialog && ((IWADialog)dialogExp).hGetAgent()==((IWADialog)dialogRef).hGetAgent()){
        ok=true;
      }
    }
    // itérer sur les ref
    if(!ok){
      String refs = fRef.hGetValue(pDialog, pDialog.hGetAgent(), null);
      // Same check as wScriptGoToNext, but the refs are scanned from the last item backwards.
      // lastIndexOf from posi-7 starts just before the current <item> tag, which begins at posi-6,
      // so it finds the previous item. Example: with posi 23, the search from 16 finds <item> at 3
      // and posi becomes 9.
      int posi = refs.lastIndexOf("<item>") + 6;
      posi = posi>0 ? posi : 0;
      int posf = refs.indexOf("</item>", posi);
      dialogExp = null;
      while(!ok && posi>=6 && posf>posi){
        dialogExp = pDialog.hGoTo(refs.substring(posi, posf));
        if(dialogExp!=null && dialogExp instanceof IWADialog && ((IWADialog)dialogExp).hGetAgent()==((IWADialog)dialogRef).hGetAgent()){
          ok=true;
        }
        posi = refs.lastIndexOf("<item>", posi - 7) + 6;
        posi = posi > 0 ? posi : 0;
        posf = refs.indexOf("</item>", posi);
      }
    }
    // La page précédente appartient à notre agent
    if(ok){
      wScriptGetPrec(pScript, pDialog);
      return true;
    }
    return false;
  }
  
  @Override
  public boolean wScriptGoToNoeud(StringBuffer pScript, HDialogScenario pDialog, boolean pIsAllerVers) throws Exception {
    // The selection is evaluated once, and its MIME type decides between a run-time switch and a
    // direct jump computed now.
    IHDonneeCalculate donneeCalculee = fSel.hCalculate(pDialog, pDialog.hGetAgent(), null);
    boolean finiOk;
    if(HDonneeUtils.hIsLevelInteractif(donneeCalculee.hGetMime())){
            // The generated shape is switch(expr){case'key':{beforeEntry entryScript return;} ...
            // case '':{return;}}, followed by the default dialog's entry script if one resolves.
            pScript.append("switch(");
            HJavascriptUtil.hWriteExpression(pScript, donneeCalculee.hGetValue(), donneeCalculee.hGetMime());
            pScript.append("){");
            String refs = fRef.hGetValue(pDialog, pDialog.hGetAgent(), null);
            String keyRefs = fKeyRefs.hGetValue(pDialog, pDialog.hGetAgent(), null);
            // An empty key list means each ref string is used as its own case key.
            if(keyRefs.length()==0) keyRefs=null;
            int posi = refs.indexOf("<item>") + 6;
            posi = posi>0 ? posi : 0;
            int posf = refs.indexOf("</item>", posi);
            int keyDebut=0;
            int keyFin=0;
            if(keyRefs!=null){
              keyDebut = keyRefs.indexOf("<item>") + 6;
              keyDebut = keyDebut>0 ? keyDebut : 0;
              keyFin = keyRefs.indexOf("</item>", keyDebut);
            }
            String refDialog = null;
            IHDialog dialogRef = null;
            try{
              // posf>=posi accepts an empty item: it gets no dialog and no case, but its key is
              // still consumed, so refs and keys stay aligned by position.
              while(posi>=6 && posf>=posi){
                refDialog = refs.substring(posi, posf);
                dialogRef = refDialog.length()>0 ? pDialog.hGoTo(refDialog): null;
                String key;
                if(keyRefs!=null){
                  key = keyRefs.substring(keyDebut, keyFin);
                }else{
                  key=refDialog;
                }
                // Only dialogs that implement IWADialogExport get a case; others are skipped
                // without error, unlike in the direct branch, which throws.
                if(dialogRef!=null && dialogRef instanceof IWADialogExport){
                  pScript.append("case'");
                  HJavascriptUtil.hWriteJsString(pScript, key);
                  pScript.append("':{");
                  pScript.append(fScriptAvantEntree.hGetValue(pDialog, pDialog.hGetAgent(), null));
                  if(pIsAllerVers){
                    // The action code set on the target tells its entry script whether it is
                    // reached moving forward or backward.
                    dialogRef.hSetCdAction("GetNext");
                  }else {
                    dialogRef.hSetCdAction("GetPrec");
                  }
                  ((IWADialogExport)dialogRef).hWriteScriptEntree(pScript);
                  pScript.append(" return;}");
                }
                posi = refs.indexOf("<item>", posf + 6) + 6;
                posi = posi > 0 ? posi : 0;
                posf = refs.indexOf("</item>", posi);
                if(keyRefs!=null){
                  keyDebut = keyRefs.indexOf("<item>", keyFin + 6) + 6;
                  keyDebut = keyDebut > 0 ? keyDebut : 0;
                  keyFin = keyRefs.indexOf("</item>", keyDebut);
                }
              }
            }catch (Exception e) {
              // Any failure while the cases are built is rethrown with the refs, the keys and the
              // script produced so far attached to the message.
              throw (Exception) HLogMgr.hAddMessage(e, "Echec à la création du script interactif. \nrefs='"+refs+"' \ncles='"+keyRefs+"' \nscript produit='"+pScript.toString()+"'.");
            }
            // The empty-key case closes the switch, and finiOk set to true leads to the default
            // URL step below.
            pScript.append("case '':{return;}}");
            finiOk = true;
    }else{
      // For a non-interactive selection, the value is the ref itself and is resolved now; an empty
      // value or an unresolved ref gives false.
      String refDialog = donneeCalculee.hGetValue();
      if(!refDialog.equals("")){
        IHDialog dialogRef = pDialog.hGoTo(refDialog);
        if(dialogRef!=null){
          if(dialogRef instanceof IWADialogExport){
            pScript.append(fScriptAvantEntree.hGetValue(pDialog, pDialog.hGetAgent(), null));
            if(pIsAllerVers){
              dialogRef.hSetCdAction("GetNext");
            }else {
              dialogRef.hSetCdAction("GetPrec");
            }
            ((IWADialogExport)dialogRef).hWriteScriptEntree(pScript);
            return true;
          }else{
            // A resolved dialog that cannot write an entry script is an error here, not something
            // to skip.
            throw HLogMgr.hNewException("Le dialogue "+dialogRef+" ne peut être atteint dans une prescription générée (cette classe de composant n'est pas de type 'Export').");
          }
        }else{
          finiOk=false;
        }
      }else{
        finiOk=false;
      }
    }
    
    // Only the switch branch gets here with finiOk true. The result then depends on the default
    // URL: if it is empty or not exportable, the method returns false, yet the switch text is
    // already in pScript.
    if(finiOk){//Vérifier si l'action par défaut est à appeler
      String urlDefaut = fUrlDefaut.hGetValue(pDialog, pDialog.hGetAgent(), null);
      if(urlDefaut.equals("")) {
        finiOk=false;
      }else{
        IHDialog dialogRef = pDialog.hGoTo(urlDefaut);
        if(dialogRef!=null && dialogRef instanceof IWADialogExport){
          pScript.append(fScriptAvantEntree.hGetValue(pDialog, pDialog.hGetAgent(), null));
          if(pIsAllerVers){
            dialogRef.hSetCdAction("GetNext");
          }else {
            dialogRef.hSetCdAction("GetPrec");
          }
          ((IWADialogExport)dialogRef).hWriteScriptEntree(pScript);
          finiOk=true;
        }else{
          finiOk=false;
        }
      }
    }
    return finiOk;
  }
  
  @Override
  protected boolean xStartElement(HCompTypeLoaderScenario pHandler, String uri, String localName, String qName, Attributes attributes) throws Exception {
    boolean isStartParsing = true;
    // A single ref tag is reported as an error and not parsed, since this node needs listeref; the
    // other three tags create the extra data values from their attributes.
    if("ref".equals(localName)){
      HLogMgr.hPublishException("Un noeud de type '"+this.hGetType()+"' ne peut pas contenir de tag '"+"ref"+"'. " +
      		"Le tag '"+"listeref"+"' doit être utilisé à la place.");
    }else if("selection".equals(localName)){
      fSel = pHandler.xNewDonnee(attributes);
    }else if("defaut".equals(localName)) {
      fUrlDefaut = pHandler.xNewDonnee(attributes);
    }else if("listecleref".equals(localName)) {
      fKeyRefs = pHandler.xNewDonnee(attributes);
    }else{
      isStartParsing = super.xStartElement(pHandler, uri, localName, qName, attributes);
    }
    return isStartParsing;
  }
  
  private static final long serialVersionUID = -7254853181291631057L;
}
