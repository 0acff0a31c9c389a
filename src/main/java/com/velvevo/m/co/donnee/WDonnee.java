package com.velvevo.m.co.donnee;

import com.velvevo.m.co.composant.IHComposantType;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.service.IWService;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.streams.SrcFeatureStreams;

import eu.velvevo.fw.stream.StreamUtils;
import eu.velvevo.fw.util.xml.FragmentSaxHandlerBase;

import org.w3c.dom.Node;

/**
 * Base for data used by both agents and services. It holds a static string content and an optional
 * mime.
 */
public abstract class WDonnee implements IAgentData, IServiceData {
  /** Contenu de la donnée. */
  protected String fContent = ""; // Cas pour éviter tous nul checks

  /** Permet de positionner le type mime de cette donnée. */
  protected String fMime = null;

  @Override
  public IComputedData compute(IHDialog pvDialog, Object pvContextNode, Object pvParameterNode, boolean pvDebug) throws Exception {
    // Each call builds a new computed wrapper and leaves this data unchanged.
    return new HDonneeCalculate(pvDialog, this, pvContextNode, pvParameterNode, pvDebug);
  }

  @Override
  public final String getMime(IHDialog pvContext, Object pvThis, Object pvA) throws Exception {
    // A null mime reads as text/plain.
    return fMime == null ? "text/plain" : fMime;
  }

  /**
   * Renvoie une description du contenu statique de la donnée.
   */
  @Override
  public String toString() {
    String rep = "";
    // Uses the simple class name: for example, a class com.x.WDonneeFixe gives type="WDonneeFixe".
    rep += "<donnee type=\"" + this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1) + "\">";
    // fContent can still become null through xSetStaticValue, despite its "" default.
    if (fContent != null) {
      rep += "<contenu><![CDATA[" + fContent + "]]></contenu>";
    }
    if (fMime != null) {
      rep += "<mime>" + fMime + "</mime>";
    }
    rep += "</donnee>";
    return rep;
  }


  /** Assure la prise en compte du mime donnée dans toutes les donnéees */
  public void wSetMime(String pvMime) {
    // Interné pour permettre les comparaisons de mime par référence
    fMime = pvMime == null ? null : pvMime.intern();
  }



  /** Set la valeur recu depuis le Type déclaré sur la donnée */
  @Override
  public void wSetValue(IHComposantType pvMetaComposant, String pvValeurNew, IHContextDonnee pvContext) throws Exception {
    // The value is stored before xInitDonneeFc runs, so subclasses can initialize from it.
    xSetStaticValue(pvMetaComposant, pvValeurNew);
    xInitDonneeFc(pvMetaComposant);

  }

  /** Set la valeur recu depuis le Type déclaré sur le noeud source */
  @Override
  public final void wSetValue(IWService pvService, String pvValeurNew, ISrcNode pvSource) throws Exception {
    // Final: service-side data never runs xInitDonneeFc.
    xSetStaticValue(pvService, pvValeurNew);
  }

  /** Set la valeur recu par réference depuis le Type déclaré sur la donnée */
  @Override
  public void wSetValueParRef(IHComposantType pvMetaComposant, ISrcNode pvRef) throws Exception {
    // The whole referenced source is read into memory as the static value.
    xSetStaticValue(pvMetaComposant, StreamUtils.buildString(SrcFeatureStreams.newReader(pvRef, (String) null)));
    xInitDonneeFc(pvMetaComposant);

  }

  /** Set la valeur recu par réference depuis le Type déclaré sur le noeud source */
  @Override
  public void wSetValueParRef(IWService pvService, ISrcNode pvRef) throws Exception {
    xSetStaticValue(pvService, StreamUtils.buildString(SrcFeatureStreams.newReader(pvRef, (String) null)));
  }

  /** Lecture par notification non supportée par défaut : renvoie false */
  @Override
  public boolean wSetValueParSaxHandler(IHComposantType pvMetaComposant, FragmentSaxHandlerBase pvSaxHandler, IHContextDonnee pvContext) throws Exception {
    return false;
  }

  /** Lecture par notification non supportée par défaut : renvoie false */
  @Override
  public boolean wSetValueParSaxHandler(IWService pvService, FragmentSaxHandlerBase pvSaxHandler, ISrcNode pvNode) throws Exception {
    return false;
  }

  /**
   * Initialisation de la donnée après affectation de sa valeur statique côté composant.
   * Ne fait rien par défaut.
   * 
   * @see #xSetStaticValue(IHComposantType, String)
   */
  protected void xInitDonneeFc(IHComposantType pvMetaComposant) throws Exception {
  }

  /**
   * Set la valeur recu depuis le Type déclaré sur la donnée. REM : ne provoque PAS le calcul éventuel,
   * qui est reservé à {@link #getString(IHDialog, Object, Object)}
   */
  protected void xSetStaticValue(IHComposantType pvMetaComposant, String pvValeurNew) throws Exception {
    // A plain assignment, so a null value is kept as it is.
    this.fContent = pvValeurNew;
  }

  /** Set la valeur recu depuis le Type déclaré sur le noeud source */
  protected void xSetStaticValue(IWService pvService, String pvValeurNew) throws Exception {
    this.fContent = pvValeurNew;
  }

  /**
   * Wrapper in order to call  {@link HDonneeUtils#hGetNodeFromString(IData, com.velvevo.m.co.dialog.IHDialog, Object, Object)}
   */
  @Override
  public Node getNode(IHDialog pvContext, Object pvThis, Object pvA) throws Exception {
    // Goes through getMime and getString of this object, so a subclass that overrides getString
    // changes the node.
    return HDonneeUtils.hGetNodeFromString(this, pvContext, pvThis, pvA);
  }



}
