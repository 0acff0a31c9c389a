package com.velvevo.m.ge.composant.scenario;

import com.velvevo.m.co.agent.IWADialog;
import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.donnee.HDonneeUtils;
import com.velvevo.m.co.donnee.IAgentData;
import com.velvevo.m.co.donnee.IComputedData;
import com.velvevo.m.co.xpath.dom.ZXPathListXml;
import com.velvevo.m.ge.agent.IWADialogExport;
import com.velvevo.m.ge.agent.scenario.HDialogScenario;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.ge.javascript.HJavascriptUtil;

import java.util.List;

import org.xml.sax.Attributes;

/**
 * Un noeud dont la branche est choisie par une sélection.
 * 
 */
public class XNoeudInteractif extends XNoeud{
  /**
   * fSel, fKeyRefs and fUrlDefaut start as IAgentData.NULL. xStartElement replaces each one when
   * it reads the "selection", "listecleref" or "defaut" tag.
   */
  protected IAgentData fSel = IAgentData.NULL;
  protected IAgentData fKeyRefs = IAgentData.NULL;
  protected IAgentData fUrlDefaut = IAgentData.NULL;
  
  public XNoeudInteractif(String pCle){
    super(pCle);
  }
  
  public void hAddCodeAgentLie (List pList, IWAgent pAgt, IWADialog pDialog) throws Exception{
    // The default dialog id is appended after the listed dialogs, and only when it is not empty.
    ZXPathListXml.parseList (fRef.getString (pDialog, pAgt, null), pList);
    // Puis on ajoute la remontée sur le dialogue par défaut (si existe)
    String idD = fUrlDefaut.getString(pDialog, pDialog.hGetAgent(), null);
    if (idD.length () > 0) pList.add (idD);
  }

  public String hGetType() {
    return "interactif";
  }
  @Override
  public XNoeud wInit (WComposantScenario pComposant, XPathContext pXPC) throws Exception {
    // The node returned by super.wInit is cast back to this class. Each field is bound in its own
    // try so the error message names the element that failed.
    XNoeudInteractif noeudOut = (XNoeudInteractif)super.wInit (pComposant, pXPC);
    try{
      noeudOut.fSel = this.fSel.wSetComposant (pComposant, pXPC);
    }
    catch (Exception e){
      throw (Exception) HLogMgr.hAddMessage (e, new StringBuffer ("Echec à l'initialisation de l'élément 'selection' du noeud '").append(fCle).append("'.").toString());
    }
    try{
      noeudOut.fUrlDefaut = this.fUrlDefaut.wSetComposant (pComposant, pXPC);
    }
    catch (Exception e){
      throw (Exception) HLogMgr.hAddMessage (e, new StringBuffer ("Echec à l'initialisation de l'élément 'defaut' du noeud '").append(fCle).append("'.").toString());
    }
    try{
      noeudOut.fKeyRefs = this.fKeyRefs.wSetComposant (pComposant, pXPC);
    }
    catch (Exception e){
      throw (Exception) HLogMgr.hAddMessage (e, new StringBuffer ("Echec à l'initialisation de l'élément 'listecleref' du noeud '").append(fCle).append("'.").toString());
    }
    return noeudOut;
  }

  // PRESCRIPTION ================================================================================================================================================================

  @Override
  public boolean wScriptGoToNext (StringBuffer pBuffer, HDialogScenario pDialog) throws Exception{ // S'il y a encore une branche, on y saute
    // On vérifie si on a le droit de se remettre dans le noeud
    boolean autorise=false;
    // Re-entry is allowed when the previous dialog has the same agent as the default dialog or as
    // any listed dialog. Agents are compared by identity.
    IHDialog dPrec = pDialog.hGetDialogPrec();
    // On vérifie d'abord le dialogue par défaut
    String idD = fUrlDefaut.getString(pDialog, pDialog.hGetAgent(), null);
    if (idD.length () > 0){
      IHDialog dest = pDialog.hGoTo (idD);
      if (dest != null && dest instanceof IWADialog && ((IWADialog)dest).hGetAgent() == ((IWADialog)dPrec).hGetAgent()) autorise = true;
    }
    // Puis on vérifie si un des dialogues appartient au noeud
    if (!autorise){
      String referencesXml = fRef.getString(pDialog, pDialog.hGetAgent(), null); // On récupère les id des dialogues
      // The +6 skips "<item>". When no item exists, indexOf gives -1, the start becomes 5 and the
      // >= 6 test fails. Example: in "<item>a</item><item>b</item>" the first item spans 6..7
      // ("a"). The next search starts at 13, finds 14 and gives 20..21 ("b").
      int indexDebItem = referencesXml.indexOf ("<item>")+ 6;
      int indexFinItem = referencesXml.indexOf ("</item>", indexDebItem >0 ? indexDebItem : 0);
      IHDialog dest = null;
      // An empty item, whose end equals its start, stops this scan.
      while (!autorise && indexDebItem >= 6 && indexFinItem > indexDebItem){
        dest = pDialog.hGoTo (referencesXml.substring (indexDebItem, indexFinItem));
        if (dest != null && dest instanceof IWADialog && ((IWADialog)dest).hGetAgent() == ((IWADialog)dPrec).hGetAgent()) autorise = true;
        // Starting at indexFinItem+6 skips the current "</item>" tag.
        indexDebItem = referencesXml.indexOf ("<item>", indexFinItem +6)+6;
        indexFinItem = referencesXml.indexOf ("</item>", indexDebItem >0 ? indexDebItem : 0);
      }
    }
    if (autorise){
      wScriptGetNext (pBuffer, pDialog);
      return true;
    }
    return false;

  }

  @Override
  public boolean wScriptGoToPrec (StringBuffer pBuffer, HDialogScenario pDialog) throws Exception{ // S'il y a encore une branche, on y saute
    // On vérifie si on a le droit de se remettre dans le noeud
    boolean autorise=false;
    IHDialog dPrec = pDialog.hGetDialogPrec();
    // On vérifie d'abord le dialogue par défaut
    String idD = fUrlDefaut.getString(pDialog, pDialog.hGetAgent(), null);
    if (idD.length () > 0){
      IHDialog dest = pDialog.hGoTo (idD);
      if (dest != null && dest instanceof IWADialog && ((IWADialog)dest).hGetAgent() == ((IWADialog)dPrec).hGetAgent()) autorise = true;
    }
    // Puis on vérifie si un des dialogues appartient au noeud
    if (!autorise){
      String referencesXml = fRef.getString(pDialog, pDialog.hGetAgent(), null); // On récupère les id des dialogues
      // This scan runs from the last item back to the first. Any match authorises, so the order
      // does not change the result.
      int indexDebItem = referencesXml.lastIndexOf ("<item>")+ 6;
      int indexFinItem = referencesXml.indexOf ("</item>", indexDebItem >0 ? indexDebItem : 0);
      IHDialog dest = null;
      while (!autorise && indexDebItem >= 6 && indexFinItem > indexDebItem){
        dest = pDialog.hGoTo (referencesXml.substring (indexDebItem, indexFinItem));
        if (dest != null && dest instanceof IWADialog && ((IWADialog)dest).hGetAgent() == ((IWADialog)dPrec).hGetAgent()) autorise = true;
        // The current "<item>" starts at indexDebItem-6, so searching back from indexDebItem-7
        // finds the previous item. A result of -1 gives 5 and ends the loop.
        indexDebItem = referencesXml.lastIndexOf ("<item>", indexDebItem-7)+6;
        indexFinItem = referencesXml.indexOf ("</item>", indexDebItem >0 ? indexDebItem : 0);
      }
    }
    if (autorise){
      wScriptGetPrec (pBuffer, pDialog);
      return true;
    }
    return false;

  }

  @Override
  public boolean wScriptGoToNoeud (StringBuffer pBuffer, HDialogScenario pDialog, boolean pSens) throws Exception{ // Se diriger sur le premier composant lié au noeud
    // A selection at interactive level is written as a JavaScript switch evaluated at run time.
    // Any other selection is read now as a dialog id (else branch).
    IComputedData data = this.fSel.compute (pDialog, pDialog.hGetAgent(), null, false);
    if (HDonneeUtils.hIsLevelInteractif (data.getMime())){
      pBuffer.append ("switch(");
      HJavascriptUtil.hWriteExpression (pBuffer, data.getString(), data.getMime());
      pBuffer.append ("){");
      String referencesXml = this.fRef.getString(pDialog, pDialog.hGetAgent(), null); // On récupère les id des dialogues
      String clesRefsXml = this.fKeyRefs.getString(pDialog, pDialog.hGetAgent(), null); // On récupère les clés des dialogues
      // An empty key list makes the dialog ids themselves the switch keys.
      if (clesRefsXml.length () == 0) clesRefsXml = null;
      int indexDebItem = referencesXml.indexOf ("<item>")+ 6;
      int indexFinItem = referencesXml.indexOf ("</item>", indexDebItem >0 ? indexDebItem : 0);
      int indexDebCle=0, indexFinCle=0;
      if (clesRefsXml != null){
        indexDebCle = clesRefsXml.indexOf ("<item>")+ 6;
        indexFinCle = clesRefsXml.indexOf ("</item>", indexDebCle >0 ? indexDebCle : 0);
      }
      IHDialog dest = null;
      String cle = null;
      try{
        // Unlike the other scans, >= keeps empty items. The key still advances with the ref, so
        // keys and refs stay paired by position, but no case is written because dest is null.
        while (indexDebItem >= 6 && indexFinItem >= indexDebItem){
          String idDest = referencesXml.substring (indexDebItem, indexFinItem);
          dest = idDest.length() > 0 ? pDialog.hGoTo (idDest) : null; 
          if (clesRefsXml != null) cle = clesRefsXml.substring (indexDebCle, indexFinCle); // Déclaration d'une clé et donc ajoutée à la référence dans le champ interactif
          else cle = idDest;
          // Only exportable dialogs get a case. Each case writes the pre-entry script, sets the
          // action from pSens before the entry script, and ends with return so cases never fall
          // through.
          if (dest != null && dest instanceof IWADialogExport){
            pBuffer.append ("case'");
            HJavascriptUtil.hWriteJsString (pBuffer, cle);
            pBuffer.append ("':{");
            // Ajout de l'action avant entrée
            pBuffer.append(this.fScriptAvantEntree.getString (pDialog, pDialog.hGetAgent(), null));
            // Génération du script d'entrée du dialogue
            if (pSens) dest.hSetCdAction ("GetNext");
            else dest.hSetCdAction ("GetPrec");
            ((IWADialogExport)dest).hWriteScriptEntree (pBuffer);
            pBuffer.append (" return;}");
          }
          indexDebItem = referencesXml.indexOf ("<item>", indexFinItem +6)+6;
          indexFinItem = referencesXml.indexOf ("</item>", indexDebItem >0 ? indexDebItem : 0);
          if (clesRefsXml != null){
            indexDebCle = clesRefsXml.indexOf ("<item>", indexFinCle +6)+6;
            indexFinCle = clesRefsXml.indexOf ("</item>", indexDebCle >0 ? indexDebCle : 0);
          }
        }
      }
      catch(Exception e){
        throw (Exception) HLogMgr.hAddMessage (e, new StringBuffer ("Echec à la création du script interactif. \nrefs='").append(referencesXml).append ("' \ncles='").append(clesRefsXml).append ("' \nscript produit='").append(pBuffer.toString()).append ("'.").toString());
      }
      // The empty-value case closes the switch. A value matched by no case runs past the switch
      // into the default dialog script written below.
      pBuffer.append("case '':{return;}}"); // On ajoute le default vide qui renvoi au noeud lui meme (il faut sortir)

      // True only when the default dialog resolves and is exportable. Otherwise the switch has
      // been written but false is returned.
      String idD = this.fUrlDefaut.getString(pDialog, pDialog.hGetAgent(), null); // Ajout du cas 'pour tous les autres' si défini
      if (!idD.equals("")){
        dest = pDialog.hGoTo (idD);
        if (dest != null && dest instanceof IWADialogExport){
          // Ajout de l'action avant entrée
          pBuffer.append(this.fScriptAvantEntree.getString (pDialog, pDialog.hGetAgent(), null));
          // Génération du script d'entrée du dialogue
          if (pSens) dest.hSetCdAction ("GetNext");
          else dest.hSetCdAction ("GetPrec");
          ((IWADialogExport)dest).hWriteScriptEntree (pBuffer);
          return true;
        }
        return false;
      }
      else return false;
    }
    else { //Si le sélecteur a été instancié comme du texte...
      // An empty id or an unresolved dialog gives false. A resolved dialog that is not exportable
      // throws.
      String idDialog = data.getString(); // On récupère l'id du dialogue
      if (!idDialog.equals("")){
        IHDialog dest = pDialog.hGoTo (idDialog); 
        if (dest != null){
          if (dest instanceof IWADialogExport){
            // Ajout de l'action avant entrée
            pBuffer.append(this.fScriptAvantEntree.getString (pDialog, pDialog.hGetAgent(), null));
            // Génération du script d'entrée du dialogue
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
  }

  @Override
  protected boolean xStartElement (HCompTypeLoaderScenario pLoader, String pUri, String pLocalName, String pQName, Attributes pAtts) throws Exception{
    boolean out = true;
    // A "ref" tag is reported, but out stays true and the tag is not passed to the superclass, so
    // loading continues.
    if ("ref".equals (pLocalName)){
      HLogMgr.hPublishException (new StringBuffer ("Un noeud de type '").append (hGetType()).append ("' ne peut pas contenir de tag '").append("ref").append("'. Le tag '").append("listeref").append("' doit être utilisé à la place.").toString());
    }
    else if ("selection".equals (pLocalName)){
      this.fSel = pLoader.xNewDonnee (pAtts);
    }
    else if ("defaut".equals (pLocalName)){
      this.fUrlDefaut = pLoader.xNewDonnee (pAtts);
    }
    else if ("listecleref".equals (pLocalName)){
      this.fKeyRefs = pLoader.xNewDonnee (pAtts);
    }
    else out = out && super.xStartElement(pLoader, pUri, pLocalName, pQName, pAtts);
    return out;
  }
}
