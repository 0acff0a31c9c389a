package com.velvevo.src;

import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.ISrcAspectable;
import com.velvevo.src.aspect.SrcAspectDef;

/**
 * Serveur de contenus : résout une uri ('/' séparateur, "" pour la racine) en contenu.
 */
public interface ISrcServer extends ISrcAspectable {

  /** Aspect identité : le serveur lui-même. */
  public static final ISrcAspectDef<ISrcServer> TYPE = new SrcAspectDef<ISrcServer>(ISrcServer.class).bijection();

  /** Serveur vide : toute uri y désigne un contenu inexistant. */
  public static final ISrcServer NULL = ISrcNode.NULL;

  /**
   * @return le contenu désigné par pUri ; jamais null, un contenu de statut -1 s'il n'existe pas.
   */
  public ISrcContent findContentByUri(String pUri) throws Exception;
}
