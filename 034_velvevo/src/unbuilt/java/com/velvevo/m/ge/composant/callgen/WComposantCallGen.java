/*
 * A "callGen" component that turns the five values of its type into its own copies when it is set
 * up, and creates an HAgentCallGen as its agent. wInit binds each type value to this component and
 * its element and source with wSetComposant, and keeps the result in the matching field. Until
 * wInit runs, every field holds IWADonnee.NULL; the getters return whatever wInit stored.
 */
package com.velvevo.m.ge.composant.callgen;

import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.composant.WComposant;
import com.velvevo.m.co.donnee.IWADonnee;
import com.velvevo.m.co.instance.IWInstFormation;
import com.velvevo.m.ge.agent.callgen.HAgentCallGen;
import com.velvevo.s.co.source.IHSource;
import com.velvevo.s.fw.log.HLogMgr;

import org.w3c.dom.Element;

public class WComposantCallGen extends WComposant {
  protected IWADonnee fBsPath = IWADonnee.NULL;
  protected IWADonnee fPubPath = IWADonnee.NULL;
  protected IWADonnee fClassGen = IWADonnee.NULL;
  protected IWADonnee fDestPath = IWADonnee.NULL;
  protected IWADonnee fProperties = IWADonnee.NULL;
  
  public IWADonnee hGetBsPath() {
    return fBsPath;
  }

  public IWADonnee hGetPubPath() {
    return fPubPath;
  }

  public IWADonnee hGetDestPath() {
    return fDestPath;
  }

  public IWADonnee hGetClassGenerator() {
    return fClassGen;
  }

  public IWADonnee hGetProperties() {
    return fProperties;
  }
  
  
  @Override
  public IWAgent hNewAgent(IWInstFormation pContexteInst) throws Exception {
    // Each call builds a new agent tied to this component and the given instance.
    return new HAgentCallGen(this, pContexteInst);
  }

  @Override
  protected void wInit(Element pElement, IHSource pSrcDir) throws Exception {
    try {
      // fComposantType must be an HComposantTypeCallGen here, or this cast throws
      // ClassCastException, which the catch below also wraps.
      fBsPath = ((HComposantTypeCallGen)fComposantType).hGetBsPath().wSetComposant(this, pElement, pSrcDir);
    } catch (Exception exWrap) {
      // The exception from hAddMessage is rethrown with a message naming the field, so the log
      // shows which value failed.
      throw (Exception) HLogMgr.hAddMessage(exWrap, "Echec à l'initialisation de 'bsPath'.");
    }
    try {
      fPubPath = ((HComposantTypeCallGen)fComposantType).hGetPubPath().wSetComposant(this, pElement, pSrcDir);
    } catch (Exception exWrap) {
      throw (Exception) HLogMgr.hAddMessage(exWrap, "Echec à l'initialisation de 'pubPath'.");
    }
    try {
      fClassGen = ((HComposantTypeCallGen)fComposantType).hGetClassGenerator().wSetComposant(this, pElement, pSrcDir);
    } catch (Exception exWrap) {
      throw (Exception) HLogMgr.hAddMessage(exWrap, "Echec à l'initialisation de 'classGen'.");
    }
    try {
      fDestPath = ((HComposantTypeCallGen)fComposantType).hGetDestPath().wSetComposant(this, pElement, pSrcDir);
    } catch (Exception exWrap) {
      throw (Exception) HLogMgr.hAddMessage(exWrap, "Echec à l'initialisation de 'destPath'.");
    }
    try {
      fProperties = ((HComposantTypeCallGen)fComposantType).hGetProperties().wSetComposant(this, pElement, pSrcDir);
    } catch (Exception exWrap) {
      throw (Exception) HLogMgr.hAddMessage(exWrap, "Echec à l'initialisation de 'properties'.");
    }    
  }
}
