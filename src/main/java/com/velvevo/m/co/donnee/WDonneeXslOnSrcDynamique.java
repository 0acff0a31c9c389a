package com.velvevo.m.co.donnee;

import com.velvevo.m.co.composant.IHComposantType;
import com.velvevo.m.co.composant.IWComposant;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.s.co.source.IHSource;
import com.velvevo.s.fw.log.HLogMgr;

import java.io.Writer;

import org.w3c.dom.Element;

/**
 * Implémentation de {@link IWDonnee} retournant le résultat d'une transformation appliquée sur un arbre XML.<br/>
 * {@inheritDoc}.
 */
public class WDonneeXslOnSrcDynamique extends WDonneeXsl implements Cloneable {

  private static final long  serialVersionUID = 51616639970828373L;

  /*
   * (non-Javadoc)
   * 
   * @see com.velvevo.m.co.donnee.IWDonnee#hGetLevel()
   */

  @Override
  public final int hGetLevel() {
    return 3;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.velvevo.m.co.donnee.IWDonnee#hGetValue(com.velvevo.m.co.dialog.IHDialog, java.lang.Object, java.lang.Object)
   */

  @Override
  public final String hGetValue(final IHDialog xiProperties, final Object xiAgent, final Object xiArguments) throws Exception {
    // This object only describes the data. Values come from the WDonneeXslOnSrcDynamique2 returned
    // by wSetComposant.
    throw HLogMgr.hNewException("Méthode sans objet : voire la classe WDonneeXslOnSrcDynamique2.");
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.velvevo.m.co.donnee.IWDonnee#hWriteValue(java.io.Writer, com.velvevo.m.co.dialog.IHDialog, java.lang.Object, java.lang.Object)
   */

  @Override
  public final void hWriteValue(final Writer xiPrintWriter, final IHDialog xiProperties, final Object xiAgent, final Object xiArguments) throws Exception {
    throw HLogMgr.hNewException("Méthode sans objet : voire la classe WDonneeXslOnSrcDynamique2.");
    
  }

  //Pas de getValue sur ce composant.
  /*
   * (non-Javadoc)
   * 
   * @see com.velvevo.m.co.donnee.IWDonnee#wSetComposant(com.velvevo.m.co.composant.IWComposant, org.w3c.dom.Element, com.velvevo.s.co.source.IHSource)
   */

  @Override
  public final IAgentData wSetComposant(final IWComposant xiFxComposant, final Element xiFxNoeudDonnee, final IHSource xpContexteXmlSource) throws Exception {
    // Binding transforms nothing. The compiled template is shared by reference and the data
    // element is kept as is, so each evaluation reads the node's current content.
    final WDonneeXslOnSrcDynamique2 wRes = new WDonneeXslOnSrcDynamique2();
    wRes.fMime = fMime;
    wRes.fTemplate = fTemplate;
    wRes.fSrcRoot = xiFxNoeudDonnee;
    wRes.fSource = xpContexteXmlSource;
    return wRes;
  }
  
  /* (non-Javadoc)
   * @see com.velvevo.m.co.donnee.WDonneeXsl#xInitDonneeFc(com.velvevo.m.co.composant.IHComposantType)
   */
  @Override
  protected final void xInitDonneeFc(final IHComposantType xiFxComposant) throws Exception {
    //Référence la donnée auprès du type si ses composants sont sérialisables.
    if (xiFxComposant.hGetUnivers().hGetContenuMgr().hIsComposantsSerializable(xiFxComposant)) {
      // The data is registered with the type only when its components are serializable.
      xiFxComposant.wGetRefDonnee(this);
    }
  }
}
