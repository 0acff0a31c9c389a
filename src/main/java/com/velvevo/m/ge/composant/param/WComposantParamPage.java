/*
 * Runtime component for a parameter page. wInit binds the sub-pages and content data of its
 * HComposantTypeParamPage to this component and the XPath context, and hNewAgent creates an
 * HAgentParamPage for a given formation instance. The getters return IAgentData.NULL until wInit
 * assigns the bound data.
 */
package com.velvevo.m.ge.composant.param;

import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.composant.WComposant;
import com.velvevo.m.co.donnee.IAgentData;
import com.velvevo.m.co.instance.IWInstFormation;
import com.velvevo.m.ge.agent.param.HAgentParamPage;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.s.fw.log.HLogMgr;

import org.w3c.dom.Element;

public class WComposantParamPage extends WComposant{

  protected IAgentData fSubPages = IAgentData.NULL;
  protected IAgentData fContent = IAgentData.NULL;
  
  private static final long serialVersionUID = 24456648399446296L;

  public IAgentData hGetSubPages() {
    return fSubPages;
  }

  public IAgentData hGetContent() {
    return fContent;
  }

  public IWAgent hNewAgent(IWInstFormation instFormation) throws Exception {
    return new HAgentParamPage(this, instFormation);
  }
  
  @Override
  protected void wInit(XPathContext pContext) throws Exception {
    // Sub-pages are bound before content. A failure here is wrapped with a message and rethrown,
    // so fContent stays IAgentData.NULL.
    try {
      fSubPages = ((HComposantTypeParamPage)fComposantType).hGetSubPages().wSetComposant(this, pContext);
    } catch (Exception e) {
      throw (Exception)HLogMgr.hAddMessage(e, "Echec \u00e0 l'initialisation de la donn\u00e9e d\u00e9finissant les sous-pages de cette page de param\u00e8tres.");
    }
    try {
      fContent = ((HComposantTypeParamPage)fComposantType).hGetContent().wSetComposant(this, pContext);
    } catch (Exception e) {
      throw (Exception)HLogMgr.hAddMessage(e, "Echec \u00e0 l'initialisation de la donn\u00e9e d\u00e9finissant le contenu de cette page de param\u00e8tres.");
    }
  }
}
