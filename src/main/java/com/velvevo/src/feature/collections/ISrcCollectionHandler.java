package com.velvevo.src.feature.collections;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;

/**
 * Arbre qui tient des collections nommées de contenus rangés hors de l'arborescence ordinaire (ex :
 * "air" pour les contenus sans emplacement, "air~trash" pour leur corbeille).
 */
public interface ISrcCollectionHandler {

  /**
   * Writes content and instantiates other contents and nodes. rightsToCheck gives 4, and wrappers
   * see that it reaches sources beyond this one.
   */
  public static final ISrcAspectDef<ISrcCollectionHandler> TYPE = new SrcAspectDef<ISrcCollectionHandler>(ISrcCollectionHandler.class).writeContent()
      .instantiateSrcContent().instantiateSrcNode();

  /**
   * @return les contenus de la collection, null si elle n'existe pas.
   */
  public Iterator<ISrcContent> scanCollection(String pCollectionName) throws Exception;

  /**
   * Crée une entrée de la collection à partir d'un contenu.
   * 
   * @param pOptions options de l'entrée propres à la collection, ou null.
   * @return le contenu créé.
   */
  public ISrcContent createEntry(String pCollectionName, InputStream pContent, Map<String, Object> pOptions) throws Exception;

  /**
   * Range un nœud existant dans la collection.
   * 
   * @return le nœud dans la collection.
   */
  public ISrcNode addEntry(String pCollectionName, ISrcNode pNode, Map<String, Object> pOptions) throws Exception;
}
