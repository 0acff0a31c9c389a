/*
 * Scenario node of type "init" with no entry of its own: leaving it, forward or backward, writes
 * its before-exit script and then the generic jump to the next or previous node, while a request
 * to go to it writes nothing and returns false.
 */
package com.velvevo.m.ge.composant.scenario;

import com.velvevo.m.ge.agent.scenario.HDialogScenario;
import com.velvevo.s.fw.log.HLogMgr;

import org.xml.sax.Attributes;

public class XNoeudInit extends XNoeud {

  private static final long serialVersionUID = -2582682423823045373L;

  /**
   * @category Constructeurs cle
   */
  public XNoeudInit(String pCle) {
    super(pCle);
  }

  @Override
  public String hGetType() {
    return "init";
  }

  @Override
  public boolean wScriptGoToPrec(StringBuffer pScript, HDialogScenario pDialog) throws Exception {
    // The before-exit script is appended first so it runs ahead of the jump written by
    // wScriptGetPrec; the method returns true whenever no exception occurs.
    pScript.append(fScriptAvantSortie.hGetValue(pDialog, pDialog.hGetAgent(), null));
    wScriptGetPrec(pScript, pDialog);
    return true;
  }

  
  @Override
  public boolean wScriptGoToNext(StringBuffer pScript, HDialogScenario pDialog) throws Exception {
    pScript.append(fScriptAvantSortie.hGetValue(pDialog, pDialog.hGetAgent(), null));
    wScriptGetNext(pScript, pDialog);
    return true;
  }

  @Override
  public boolean wScriptGoToNoeud(StringBuffer pScript, HDialogScenario pDialog, boolean pIsAllerVers) throws Exception {
    // Going to this node never produces a script, and false tells the caller that it cannot be
    // entered.
    return false;    
  }
  
  @Override
  protected boolean xStartElement(HCompTypeLoaderScenario pHandler, String uri, String localName, String qName, Attributes attributes) throws Exception {
    // The three rejected tags are only reported through HLogMgr: isStartParsing stays true for
    // them and they are not passed to the parent parser.
    boolean isStartParsing = true;
    if("ref".equals(localName)){
      HLogMgr.hPublishException("Un noeud de type '"+this.hGetType()+"' ne peut pas contenir de tag '"+"ref"+"'.");
    }else if("listeref".equals(localName)) {
      HLogMgr.hPublishException("Un noeud de type '"+this.hGetType()+"' ne peut pas contenir de tag '"+"listeref"+"'.");
    }else if("scriptavantentree".equals(localName)){
      HLogMgr.hPublishException("Un noeud de type '"+this.hGetType()+"' ne peut pas contenir de tag '"+"scriptavantentree"+"'.");
    }else{
      isStartParsing = super.xStartElement(pHandler, uri, localName, qName, attributes);
    }
    return isStartParsing;
  }
}
