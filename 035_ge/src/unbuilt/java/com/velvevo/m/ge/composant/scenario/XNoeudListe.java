/*
 * Generates script that moves through a "liste" scenario node, whose dialogs are listed as
 * <item>id</item> entries in the XML string that fRef yields. wScriptGoToNext and wScriptGoToPrec
 * find the listed dialog whose agent matches the previous dialog, then write the entry script of
 * the next or preceding resolvable dialog. When none is left, they hand over to wScriptGetNext or
 * wScriptGetPrec. wScriptGoToNoeud writes the entry script of the first dialog (going forward) or
 * the last one (going back). Items are read in place with indexOf and lastIndexOf, with no XML
 * parser.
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

/**
 * Un noeud composé de plusieurs branches (en série).
 * 
 */
public class XNoeudListe extends XNoeud{
  
  public XNoeudListe (String pCle){
    super(pCle);
  }
  
  /**
   * Each item id from fRef, evaluated for pDialog and pAgt, is added to pList by ZXPathListXml.
   */
  public void hAddCodeAgentLie (List pList, IWAgent pAgt, IWADialog pDialog) throws Exception{
    ZXPathListXml.parseList (fRef.getString (pDialog, pAgt, null), pList);
  }

  public String hGetType() {
    return "liste";
  }
  
  // PRESCRIPTION ================================================================================================================================================================
    
  @Override
  public boolean wScriptGoToNext(StringBuffer pBuffer, HDialogScenario pDialog) throws Exception { // S'il reste encore une branche, on y saute
    // On vérifie si on est dans une des branches du scénario
    boolean autorise = false;
    // Re-entry is allowed only if the previous dialog has the same agent object (compared with ==)
    // as one of the listed dialogs. A previous dialog that is not an IWADialog never matches.
    IHDialog dPrec = pDialog.hGetDialogPrec();
    IHDialog dDest = null;
    String referencesXml = fRef.getString(pDialog, pDialog.hGetAgent(), null); // On récupère les id des dialogues
    // Adding 6 (the length of "<item>") puts the start index on the id. If no tag is found, -1 + 6
    // gives 5, which fails the >= 6 test. For "<item>a</item><item>b</item>", the first id is at 6
    // and its end at 7, so "a" is read.
    int indexDebItem = referencesXml.indexOf ("<item>")+ 6;
    int indexFinItem = referencesXml.indexOf ("</item>", indexDebItem >0 ? indexDebItem : 0);
    // An empty item makes the end index equal the start index, so the loop stops there and later
    // items are not scanned.
    while (!autorise && indexDebItem >= 6 && indexFinItem > indexDebItem){
      IHDialog dest = pDialog.hGoTo (referencesXml.substring (indexDebItem, indexFinItem));
      if (dest != null && dest instanceof IWADialog && dPrec instanceof IWADialog && ((IWADialog)dest).hGetAgent() == ((IWADialog)dPrec).hGetAgent()) autorise = true;
      // The search resumes at end + 6, which is past the "</" of the closing tag. In the example
      // it searches from 13, finds "<item>" at 14, and moves the start to 20.
      indexDebItem = referencesXml.indexOf ("<item>", indexFinItem +6)+6;
      indexFinItem = referencesXml.indexOf ("</item>", indexDebItem >0 ? indexDebItem : 0);
    }
    // On saute si ok
    if (autorise){
      // On recherche s'il y a encore une branche disponible
      while (dDest == null && indexDebItem >= 6 && indexFinItem > indexDebItem){
        // The first loop has already moved the indices past the matching item, so this loop looks
        // only at later items. Items that hGoTo cannot resolve are passed over.
        dDest=pDialog.hGoTo (referencesXml.substring (indexDebItem, indexFinItem)); 
        indexDebItem = referencesXml.indexOf ("<item>", indexFinItem +6)+6;
        indexFinItem = referencesXml.indexOf ("</item>", indexDebItem >0 ? indexDebItem : 0);
      }
      if (dDest != null){
        // A resolved dialog that is not an IWADialogExport throws here instead of being skipped.
        if (dDest instanceof IWADialogExport){
          dDest.hSetCdAction ("GetNext");
          ((IWADialogExport)dDest).hWriteScriptEntree (pBuffer);
          return true;
        }
        else throw HLogMgr.hNewException (new StringBuffer ("Le dialogue ").append(dDest).append(" ne peut être atteint dans une prescription générée (cette classe de composant n'est pas de type 'Export').").toString());
      }
      else{
        // Once no later item resolves, the node is finished and control goes to the inherited next
        // step.
        wScriptGetNext(pBuffer, pDialog);
        return true;
      }
    }
    // False means the previous dialog does not belong to this node.
    return false;
  }
  //  gestion du lien vers un composant précis du noeud
  @Override
  public boolean wScriptGoToNoeud(StringBuffer pBuffer, HDialogScenario pDialog, boolean pSens) throws Exception { // Se diriger sur le premier composant lié au noeud
    String referencesXml = fRef.getString(pDialog, pDialog.hGetAgent(), null); // On récupère les id des dialogues
    if (pSens) { // aller en avant
      int indexDebItem = referencesXml.indexOf ("<item>")+ 6;
      int indexFinItem = referencesXml.indexOf ("</item>", indexDebItem >0 ? indexDebItem : 0);
      // Unlike the loops in wScriptGoToNext, this one skips unresolved and non-export dialogs
      // until one qualifies. fScriptAvantEntree is written before the entry script.
      while (indexDebItem >= 6 && indexFinItem > indexDebItem){
        IHDialog dDest = pDialog.hGoTo (referencesXml.substring (indexDebItem, indexFinItem));
        if (dDest != null && dDest instanceof IWADialogExport){
          // Ajout de l'action avant entrée
          pBuffer.append(this.fScriptAvantEntree.getString (pDialog, pDialog.hGetAgent(), null));
          dDest.hSetCdAction ("GetNext");
          ((IWADialogExport)dDest).hWriteScriptEntree (pBuffer);
          return true;
        }
        indexDebItem = referencesXml.indexOf ("<item>", indexFinItem +6)+6;
        indexFinItem = referencesXml.indexOf ("</item>", indexDebItem >0 ? indexDebItem : 0);
      }
    }
    else { // aller arrière
      // Going back starts at the last "<item>", so the last listed dialog is the one tried first.
      int indexDebItem = referencesXml.lastIndexOf ("<item>")+ 6;
      int indexFinItem = referencesXml.indexOf ("</item>", indexDebItem >0 ? indexDebItem : 0);
      while (indexDebItem >= 6 && indexFinItem > indexDebItem){
        IHDialog dDest = pDialog.hGoTo (referencesXml.substring (indexDebItem, indexFinItem));
        if (dDest != null && dDest instanceof IWADialogExport){
          // Ajout de l'action avant entrée
          pBuffer.append(this.fScriptAvantEntree.getString (pDialog, pDialog.hGetAgent(), null));
          dDest.hSetCdAction ("GetPrec");
          ((IWADialogExport)dDest).hWriteScriptEntree (pBuffer);
          return true;
        }
        // Searching backward from start - 7, just before the current "<item>", finds the previous
        // one. In the example, starting at 20 searches from 13 and finds 0, then from -1 finds
        // nothing, giving 5 and ending the loop.
        indexDebItem = referencesXml.lastIndexOf ("<item>", indexDebItem-7)+ 6;
        indexFinItem = referencesXml.indexOf ("</item>", indexDebItem >0 ? indexDebItem : 0);
      }
    }
    // False is returned when no listed dialog resolves to an IWADialogExport.
    return false;
  }
  //  fin gestion du lien vers composant précis du noeud
  

  @Override
  public boolean wScriptGoToPrec (StringBuffer pBuffer, HDialogScenario pDialog) throws Exception{ // S'il reste encore une branche, on y saute
    // On vérifie si on est dans une des branches du scénario
    boolean autorise = false;
    // Mirrors wScriptGoToNext but scans from the last item toward the first. After a match it
    // takes the nearest earlier resolvable dialog, and falls back to wScriptGetPrec when none is
    // left.
    IHDialog dPrec = pDialog.hGetDialogPrec();
    IHDialog dDest=null;
    String referencesXml = fRef.getString(pDialog, pDialog.hGetAgent(), null); // On récupère les id des dialogues
    int indexDebItem = referencesXml.lastIndexOf ("<item>")+ 6;
    int indexFinItem = referencesXml.indexOf ("</item>", indexDebItem >0 ? indexDebItem : 0);
    while (!autorise && indexDebItem >= 6 && indexFinItem > indexDebItem){
      IHDialog dest = pDialog.hGoTo (referencesXml.substring (indexDebItem, indexFinItem));
      if (dest != null && dest instanceof IWADialog && dPrec instanceof IWADialog && ((IWADialog)dest).hGetAgent() == ((IWADialog)dPrec).hGetAgent()) autorise = true;
      indexDebItem = referencesXml.lastIndexOf ("<item>", indexDebItem-7)+6;
      indexFinItem = referencesXml.indexOf ("</item>", indexDebItem >0 ? indexDebItem : 0);
    }
    // On saute si ok
    if (autorise){
      // On recherche s'il y a encore une branche disponible
      while (dDest == null && indexDebItem >= 6 && indexFinItem > indexDebItem){
        dDest=pDialog.hGoTo (referencesXml.substring (indexDebItem, indexFinItem)); 
        indexDebItem = referencesXml.lastIndexOf ("<item>", indexDebItem-7)+ 6;
        indexFinItem = referencesXml.indexOf ("</item>", indexDebItem >0 ? indexDebItem : 0);
      }
      if (dDest != null){
        if (dDest instanceof IWADialogExport){
          dDest.hSetCdAction ("GetPrec");
          ((IWADialogExport)dDest).hWriteScriptEntree (pBuffer);
          return true;
        }
        else throw HLogMgr.hNewException (new StringBuffer ("Le dialogue ").append(dDest).append(" ne peut être atteint dans une prescription générée (cette classe de composant n'est pas de type 'Export').").toString());
      }
      else{
        wScriptGetPrec (pBuffer, pDialog);
        return true;
      }
    }
    return false;
    
  }

  /**
   * A "ref" tag is reported through hPublishException and not handed to the parent class, and the
   * method still returns true. Every other tag goes to XNoeud.xStartElement.
   */
  protected boolean xStartElement (HCompTypeLoaderScenario pLoader, String pUri, String pLocalName, String pQName, Attributes pAtts) throws Exception{
    boolean out = true;
    if ("ref".equals (pLocalName)){
      HLogMgr.hPublishException (new StringBuffer ("Un noeud de type '").append (hGetType()).append ("' ne peut pas contenir de tag '").append("ref").append("'. Le tag '").append("listeref").append("' doit être utilisé à la place.").toString());
    }
    else out = out && super.xStartElement(pLoader, pUri, pLocalName, pQName, pAtts);
    return out;
  }
}
