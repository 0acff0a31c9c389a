package com.velvevo.src.system;

import com.velvevo.src.ISrcNode;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Handler SAX qui construit un {@link ISrcSystem} à partir de sa définition XML. Il se place comme
 * ContentHandler du XMLReader le temps de la définition (initSaxHandlerFor...) puis rend la main au
 * handler précédent.
 */
public interface ISrcSystemLoader extends ContentHandler {

  /**
   * Document (nœud source) qui contient la définition, base de résolution des chemins relatifs.
   */
  public void setSourceDefinition(ISrcNode pSourceDefinition);

  /**
   * Propriétaire transmis au système construit.
   */
  public void setOwner(Object pOwner);

  /**
   * @return le système construit ; il existe dès que l'élément racine de la définition a été lu.
   */
  public ISrcSystem getSrcSystem();

  /**
   * Le loader traite tout le document que le reader va parser.
   */
  public void initSaxHandlerForRoot(XMLReader pReader);

  /**
   * Le loader traite l'élément dont le startElement vient d'être reçu par le handler courant du
   * reader (la définition), puis ses descendants.
   */
  public void initSaxHandlerForElement(XMLReader pReader, String pUri, String pLocalName, String pQName, Attributes pAttributes) throws SAXException;

  /**
   * Le loader traite les enfants de l'élément en cours.
   */
  public void initSaxHandlerForChildren(XMLReader pReader);
}
