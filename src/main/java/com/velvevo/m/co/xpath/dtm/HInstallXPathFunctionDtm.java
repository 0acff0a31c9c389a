/*
 * Registers the custom XPath functions with Xalan from a static initializer, so the registration
 * runs once, when the class is first initialized, and callers only need to trigger that
 * initialization. Each line binds an XPath-visible name to a function class through
 * ZXPath.hInstallFunction. Before that, Xalan's stylesheet optimization flag is switched off.
 */
package com.velvevo.m.co.xpath.dtm;

import org.apache.xalan.processor.TransformerFactoryImpl;

public class HInstallXPathFunctionDtm {
  
  /**
   * m_optimize is a static field of Xalan's TransformerFactoryImpl, so the value applies to every
   * factory of that class in the JVM, not to a single instance.
   */
  public static final void setOptimzeXalan(boolean $optimize){
    TransformerFactoryImpl.m_optimize = $optimize;
  }
  
  static{
    setOptimzeXalan(false);
    // The instance passed is used only for its class name. The table entry becomes an XFuncLoader
    // that creates new instances by reflection, so each function class needs a public no-argument
    // constructor.
    ZXPath.hInstallFunction("min", new ZXPathMin());
    ZXPath.hInstallFunction("max", new ZXPathMax());
    ZXPath.hInstallFunction("si", new ZXPathSi());
    ZXPath.hInstallFunction("offset", new ZXPathOffset());
    ZXPath.hInstallFunction("somme", new ZXPathSomme());
    ZXPath.hInstallFunction("moyenne", new ZXPathMoyenne());
    ZXPath.hInstallFunction("parseXml", new ZXPathParseXml());
    ZXPath.hInstallFunction("listXml", new ZXPathListXml());
    ZXPath.hInstallFunction("listXmlExpr", new ZXPathListXmlExpr());
    ZXPath.hInstallFunction("chaineProtegeJs", new ZXPathChaineProtegeJs());
    ZXPath.hInstallFunction("chaineProtegeUrl", new ZXPathChaineProtegeUrl());
    ZXPath.hInstallFunction("chaineProtegeAttHtml", new ZXPathChaineProtegeAttHtml());
    ZXPath.hInstallFunction("chaineLargeur", new ZXPathChaineLargeur());
    ZXPath.hInstallFunction("chaineExtrait", new ZXPathChaineExtrait());
    
    ZXPath.hInstallFunction("dialog", new ZXPathDialog());
    ZXPath.hInstallFunction("agent", new ZXPathAgent());
    ZXPath.hInstallFunction("agentById", new ZXPathAgentById());
    ZXPath.hInstallFunction("codeAgent", new ZXPathCodeAgent());
    ZXPath.hInstallFunction("actifAgent", new ZXPathActifAgent());
    ZXPath.hInstallFunction("srcFileAgent", new ZXPathSrcFileAgent());
    ZXPath.hInstallFunction("typeAgent", new ZXPathTypeAgent());
    ZXPath.hInstallFunction("pathAgent", new ZXPathPathAgent());
    ZXPath.hInstallFunction("pathDialogAgent", new ZXPathPathDialogAgent());
    // The XPath name need not match the class name, as here and for descriptifAgent and
    // getIdFromPath; stylesheets use the quoted name.
    ZXPath.hInstallFunction("intituleAgent", new ZXPathIntitule());
    ZXPath.hInstallFunction("descriptifAgent", new ZXPathDescriptif());
    ZXPath.hInstallFunction("agentsLies", new ZXPathAgentsLies());
    ZXPath.hInstallFunction("agentsParType", new ZXPathAgentsParType());
    ZXPath.hInstallFunction("agentsHier", new ZXPathAgentsHier());

    ZXPath.hInstallFunction("resultat", new ZXPathResultat());
    ZXPath.hInstallFunction("resultatDialogue", new ZXPathResultatDialogue());
    ZXPath.hInstallFunction("resultatAgent", new ZXPathResultatAgent());
    ZXPath.hInstallFunction("resultatService", new ZXPathResultatService());
    ZXPath.hInstallFunction("computeNode", new ZXPathComputeNode());
    ZXPath.hInstallFunction("computeNodeAgent", new ZXPathComputeNodeAgent());

    ZXPath.hInstallFunction("extractFileNameFromPath", new ZXPathExtractFileNameFromPath());
    ZXPath.hInstallFunction("getIdFromPath", new ZXPathIdFromPath());
    
    ZXPath.hInstallFunction("context", new ZXPathContext());
    ZXPath.hInstallFunction("execute", new ZXPathExecute());
    
    ZXPath.hInstallFunction("getDialogVar", new ZXPathGetDialogVar());
    ZXPath.hInstallFunction("setDialogVar", new ZXPathSetDialogVar());
    ZXPath.hInstallFunction("removeDialogVar", new ZXPathRemoveDialogVar());
  }
  
}
