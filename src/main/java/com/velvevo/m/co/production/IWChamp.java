package com.velvevo.m.co.production;

import com.velvevo.m.co.agent.IWAgent;

import org.xml.sax.ContentHandler;

/**
 * Champ d'une production d'agent : un élément du DOM de l'agent, nommé par son code, qui porte une
 * valeur d'un format donné (Text, Xml ou Group) et se recharge par les événements SAX de son Xml.
 */
public interface IWChamp {

  /** Code du champ (nom de son élément). */
  public String hGetCode();

  /** Format du champ : "Text", "Xml" ou "Group". */
  public String hGetFormat();

  /** Agent dont la production contient ce champ, null si le champ n'y est pas rattaché. */
  public IWAgent hGetAgent();

  /** Contenu du champ sous forme de chaîne. */
  public String hGetStringValue();

  /** Affecte le contenu du champ à partir d'une chaîne. */
  public void hSetStringValue(String pValue) throws Exception;

  /** Libère les ressources du champ (et de ses fils). */
  public void hRemoveRessources();

  /** Handler SAX qui reconstruit le contenu du champ lors de la relecture de son Xml. */
  public ContentHandler wGetSaxHandler();
}
