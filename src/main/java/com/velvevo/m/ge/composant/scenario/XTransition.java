/*
 * Models one scenario transition: the nodes it may be taken from, the node it leads to, a
 * condition and a passage script. xStartElement fills these fields from the child elements of a
 * transition definition, looking nodes up by key in the component type. wInit then gives a
 * component its own copy, re-pointed at that component's nodes and data. wScript writes the
 * JavaScript that takes the transition from a given node, either unconditionally or inside a
 * runtime if-block.
 */
package com.velvevo.m.ge.composant.scenario;

import com.velvevo.m.co.donnee.HDonneeUtils;
import com.velvevo.m.co.donnee.IAgentData;
import com.velvevo.m.co.donnee.IComputedData;
import com.velvevo.m.ge.agent.scenario.HDialogScenario;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.ge.javascript.HJavascriptUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public class XTransition implements Serializable, Cloneable{

  /**
   * Liste des noeuds d'où il est autorisé de sorti par cette transition.
   */
  protected List  fDeList         = new ArrayList();

  /**
   * Script de passage d'un noeud à l'autre.
   */
  protected IAgentData fScriptPassage       = IAgentData.NULL;

  /**
   * Condition Javascript à respecter pour autoriser l'utilisation de la transition.
   */
  protected IAgentData fCondition       = IAgentData.NULL;


  /**
   * Noeud sur lequel on accède.
   */
  protected XNoeud fVers          = null;

  /**
   * Object.clone is shallow, so every field holding shared state is reassigned. Nodes are matched
   * by their hGetCle key in pComp, so fVers must already be set. Binding failures are rethrown
   * with a message naming the failing attribute.
   */
  public final XTransition wInit(WComposantScenario pComp, XPathContext pXPC) throws Exception {
    XTransition newTrans = (XTransition) clone();
    newTrans.fVers = pComp.hGetNoeud(fVers.hGetCle());
    // A fresh list is needed because the clone still shares the original's fDeList; adding to it
    // would change the template transition.
    newTrans.fDeList = new ArrayList(fDeList.size());
    for (int i=0;i<fDeList.size(); i++) {
      newTrans.fDeList.add(pComp.hGetNoeud(((XNoeud)fDeList.get(i)).hGetCle()));
    }
    try {
      newTrans.fScriptPassage = fScriptPassage.wSetComposant(pComp, pXPC);
    } catch (Exception exc) {
      throw (Exception)HLogMgr.hAddMessage(exc, "Echec à l'initialisation de l'attribut 'scriptpassage' d'une transition.");
    }
    try {
      newTrans.fCondition = fCondition.wSetComposant(pComp, pXPC);
    } catch (Exception exc) {
      throw (Exception)HLogMgr.hAddMessage(exc, "Echec à l'initialisation de l'attribut 'condition' d'une transition.");
    }
    return newTrans;
  }

  /**
   * Returns true only when the transition fires at generation time; in that case the passage
   * script and the move to the target are already in pBuf. A false result tells the caller to keep
   * trying other transitions.
   */
  public boolean wScript(StringBuffer pBuf, XNoeud pNoeudFrom, HDialogScenario pDi, boolean pForward) throws Exception{
    boolean result = false;
    for (int i=0; i < fDeList.size(); i++) {
      // This compares by reference, so pNoeudFrom must be the same XNoeud instance that is stored
      // in fDeList, such as one re-pointed by wInit.
      if (pNoeudFrom == fDeList.get(i)) {
        result = true;
        break;
      }
    }
    if ( result ) {
      IComputedData cond = fCondition.compute(pDi, pDi.hGetAgent(), null, false);
      // An interactive condition can only be decided in the browser, so the move is wrapped in an
      // if-block and the transition is not treated as taken.
      if (HDonneeUtils.hIsLevelInteractif(cond.getMime())) {
        StringBuffer  buf = new StringBuffer();
        buf.append(fScriptPassage.getString(pDi, pDi.hGetAgent(), null));
        // When the target cannot be entered directly, the script goes on to the node after the
        // target when moving forward, or the node before it when moving backward.
        if (! fVers.wScriptGoToNoeud(buf, pDi, pForward)) {
          if (pForward) {
            fVers.wScriptGetNext(buf, pDi);
          } else {
            fVers.wScriptGetPrec(buf, pDi);
          }
        }
        // It ends the generated branch so that the script following the if-block does not run once
        // this transition has been taken.
        buf.append("return;");
        HJavascriptUtil.hWriteIf(pBuf, cond.getString(), cond.getMime(), buf.toString(), null);
        result = false; // Impose à wPrec ou à wNext de poursuivre la recherche.
      } else {
        // A non-interactive condition is evaluated now. Only a true result appends the script, and
        // it is appended straight into pBuf with no wrapping if-block.
        result = HDonneeUtils.hGetBooleanEvalFalse(cond.getString());
        if (result)  {
          pBuf.append(fScriptPassage.getString(pDi, pDi.hGetAgent(), null));
          if (! fVers.wScriptGoToNoeud(pBuf, pDi, pForward)) {
            if (pForward) {
              fVers.wScriptGetNext(pBuf, pDi);
            } else {
              fVers.wScriptGetPrec(pBuf, pDi);
            }
          }
        }
      }
    }
    return result;
  }

  /**
   * Returns false for element names it does not handle, so the caller can process them itself.
   * Each 'de' element appends a node, so repeated keys are added twice. A missing key or an
   * unknown node is reported, and the node is not recorded.
   */
  protected boolean xStartElement(HCompTypeLoaderScenario pHandler, String uri, String localName, String qName, Attributes attributes) throws Exception{
    boolean startTraite = true;
    if ("de".equals(localName)) {
      String cleNoeud = attributes.getValue("cle");
      if (cleNoeud == null) {
        HLogMgr.hPublishException("Un élément 'de' d'une transition ne possède pas d'attribut 'cle'.");
      } else {
        XNoeud noeud = ((HComposantTypeScenario)pHandler.hGetCompType()).hGetNoeud(cleNoeud);
        if (noeud == null) {
          HLogMgr.hPublishException("La clé '"+cleNoeud+"' d'un élément '"+"de"+"' d'une transition ne pointe sur aucun noeud existant.");
        } else {
          fDeList.add(noeud);
        }
      }
    } else if ("condition".equals(localName)) {
      fCondition = pHandler.xNewDonnee(attributes);
    } else if ("scriptpassage".equals(localName)) {
      fScriptPassage = pHandler.xNewDonnee(attributes);
    } else if ("vers".equals(localName)) {
      String cleNoeud = attributes.getValue("cle");
      if (cleNoeud == null) {
        HLogMgr.hPublishException("Un élément 'vers' d'une transition ne possède pas d'attribut 'cle'.");
      } else {
        XNoeud noeud = ((HComposantTypeScenario)pHandler.hGetCompType()).hGetNoeud(cleNoeud);
        if (noeud == null) {
          HLogMgr.hPublishException("La clé '"+cleNoeud+"' d'un élément '"+"vers"+"' d'une transition ne pointe sur aucun noeud existant.");
        } else {
          // A second 'vers' element replaces the first one, and a warning is published.
          if (fVers != null) {
            HLogMgr.hPublishException("Attention, plus d'un élément 'vers' a été déclaré dans d'une transition. Seule la dernière déclarartion a été prise en compte.");
          }
          fVers = noeud;
        }
      }
    } else {
      startTraite = false;
    }
    return startTraite;
  }
}
