package com.velvevo.s.fw.util.xsl;

import com.velvevo.s.fw.log.HLogMgr;

import java.io.File;
import java.util.Hashtable;
import java.util.Map;

import javax.xml.transform.Templates;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamSource;

/**
 * Pool de feuille de style xsl (voire xsd).
 * Facilite et simplifie leur utilisation ainsi que le rechargement.
 */
public class HPoolTemplatesXsl{

  /** Le nom unique du pool */
  protected String fPoolCode = null;
  /** Le répertoire racine associé au pool. Cela permet d'utiliser une feuille de style sans connaitre son emplacement exacte. null=n'utilise pas le répertoire, url doit donc être un fichier ou une Uri. */
  protected File fRootUrl = null;
  /** Indique si le pool doit contrôler si les templates n'ont pas été modifiés. Le travail de contrôle n'est effectué que sur les templates utilisés et déjà chargés. */
  protected boolean fCheckUpdt = false;
  /** L'usine à créer les templates. */
  protected TransformerFactory fFactory = null;
  /** La map décrivant les templates utilisés. */
  protected Map fMap = new Hashtable();

  /**
   * 
   * @param pPoolCode Le code associé au pool de templates
   */
  public HPoolTemplatesXsl(final String pPoolCode) {
    super();
    fPoolCode = pPoolCode;
  }

  /**
   * Récupère un templates
   * @param pUri Un chemin de fichier (absolu ou relatif au répertoire si indiqué).
   * @return Templates
   * @throws Exception On peut avoir des exceptions à la création des templates.
   */
  public Templates hGetTemplate(final String pUri) throws Exception {
    // This lookup runs without the lock, and xCreateTemplate checks the map again under it.
    // Entries are keyed by the raw Uri string, so two spellings of the same file are compiled and
    // cached separately.
    XTemplateHandler vTemplateHandler = (XTemplateHandler) fMap.get(pUri);
    // Le template n'a pas encore été créé
    if (vTemplateHandler == null) vTemplateHandler = xCreateTemplate(pUri); // Il est créé.
    // Le template a été créé mais le fichier source peut avoir été modifié? on regarde la date des updates
    else if (fCheckUpdt && vTemplateHandler.fFile.lastModified() != vTemplateHandler.fLastUpdates) {
      // The entry must be removed first, because xCreateTemplate returns any cached entry. Any
      // timestamp difference triggers a reload, including an older one. A deleted file reads as 0,
      // so it also reloads and then fails the file check.
      fMap.remove(pUri);
      vTemplateHandler = xCreateTemplate(pUri); // On décharge le précédent template et on le recharge.
    }
    return vTemplateHandler != null ? vTemplateHandler.fTemplate : null;
  }

  /**
   * Indique si le pool doit contrôler si les templates n'ont pas été modifiés. Le travail de contrôle n'est effectué que sur les templates utilisés et déjà chargés.
   */
  public void hSetCheckUpdates(final boolean pCheckUpdt) {
    fCheckUpdt = pCheckUpdt;
  }
  
  /**
   * Fixe l'usine à créer les templates.
   * @param pFactory
   */
  public void hSetFactoryXsl(final TransformerFactory pFactory) {
    fFactory = pFactory;
  }

  /**
   * Fixe l'url racine associé au pool. Cela permet d'utiliser une feuille de style sans connaitre son emplacement exacte.
   * @param pRootUrl L'url associé au pool. null=n'utilise pas le répertoire, mais l'url doit alors être un fichier
   */
  public void hSetRootUrl(final String pRootUrl){
    fRootUrl = pRootUrl != null ? new File(pRootUrl) : null;
  }

  /**
   * Construit un template associé à une Uri. 
   * @param pUri Le template à utiliser (peut déjà exister en cache).
   * @return Le gestionnaire de Uri contenant le templates.
   * @throws Exception Peut jeter une exception en cas d'échec de création.
   */
  synchronized public XTemplateHandler xCreateTemplate(final String pUri) throws Exception {
    // On vérifie si cela n'a pas été déjà créé entre temps
    XTemplateHandler lTemplateHandler = (XTemplateHandler) fMap.get(pUri);
    if (lTemplateHandler != null) return lTemplateHandler;
    // Permet de charger un fichier à partir du pool.
    File vFile = xGetFile(pUri);
    // A missing file or a directory fails before anything is cached, so a later call tries again.
    if (vFile.isFile() == false) throw new Exception("Le fichier '" + vFile.getAbsolutePath() + "' construit à partir de l'Uri '" + pUri + "' dans le pool de template Xsl '" + fPoolCode + "' est introuvable.");
    // Création du handler
    try {
      // The map receives the handler only after newTemplates succeeds, so a failed compilation is
      // not cached. The factory is created on first use, so calling hSetFactoryXsl afterwards only
      // affects templates compiled later.
      lTemplateHandler = new XTemplateHandler();
      lTemplateHandler.fFile = vFile;
      // On sauvegarde la date à laquelle le fichier a été modifié.
      lTemplateHandler.fLastUpdates = vFile.lastModified();
      // L'usine
      if (fFactory == null) fFactory = TransformerFactory.newInstance();
      // Le flux
      StreamSource lSrc = new StreamSource(vFile);
      // Le template
      lTemplateHandler.fTemplate = fFactory.newTemplates(lSrc);
      // On rajoute le gestionnaire.
      fMap.put(pUri, lTemplateHandler);
      // Tout est ok.
      return lTemplateHandler;
    } catch (Exception e) {
      throw (Exception) HLogMgr.hAddMessage(e, "La compilation du template Xsl d'Uri '" + pUri + "' issu du fichier '" + vFile.getAbsolutePath() + "' dans le pool de code '" + fPoolCode + "' a échoué.");
    }
  }
  
  /**
   * Permet de déterminer le fichier à utiliser à partir de l'Uri en paramètres. Par défaut, si un répertoire racine est défini, on l'utilise. Si c'est un fichier, alors on le retourne directement.
   * @param pUri Une Uri issue du code de la feuille de style.
   * @return File le fichier à utiliser (peut ne pas exister).
   */
  public File xGetFile(final String pUri){
    // For example, root "/xsl" with Uri "a/b.xsl" gives /xsl/a/b.xsl. Without a root, a relative
    // Uri resolves against the working directory.
    return fRootUrl != null ? new File(fRootUrl, pUri) : new File(pUri);
  }
  
  /**
   * Classe interne qui gère le template associé à une Uri
   */
  class XTemplateHandler {
    /** Le fichier associé à l'Uri. Peut être null. */
    protected File fFile = null;
    /** La date de sa dernière mise à jour s'il existe, sinon 0. */
    protected long fLastUpdates = 0;
    /** Le templates associé s'il existe, sinon null. */
    protected Templates fTemplate = null;
  }
}
