package eu.velvevo.gen;

import com.velvevo.m.ge.generator.ISkin;
import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;

import eu.velvevo.core.dialog.IContext;

import java.util.Map;

/**
 * Générateur dynamique : produit à la demande le fichier d'une url de la publication.
 */
public interface IGenDynamic extends IGen {

  /** Skins disponibles, par code ; la propriété "skin" choisit celui de la génération. */
  public void setMapSkins(Map<String, ? extends ISkin> pMapSkins) throws Exception;

  /**
   * Produit le fichier d'url pDestUrl (et de query string pQueryString) à partir des sources de
   * pSrcContentRoot ; null si l'url ne désigne rien.
   */
  public ISrcContent execute(IContext pContext, ISrcNode pSrcContentRoot, String pDestUrl, String pQueryString) throws Exception;

  /** Vrai si le résultat de pPathPage peut être gardé en cache. */
  public boolean isCacheAllowed(String pPathPage, String pQueryString);
}
