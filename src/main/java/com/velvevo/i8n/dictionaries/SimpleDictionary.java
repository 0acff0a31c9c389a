/*
 * Looks up a translation string by key in an inner HashMap, which the class also exposes through
 * the Map interface. The key is the command's "key" parameter, or its natural text when that
 * parameter is null. getStaticLocalizedText returns the stored value as is, while getLocalizedText
 * passes it through I8nUtils.formatString with the command and this dictionary's locale.
 */
package com.velvevo.i8n.dictionaries;

import com.velvevo.i8n.II8nCommand;
import com.velvevo.i8n.core.I8nUtils;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Un dictionnaire simple doit être implanté comme une {@link HashMap}. La clé est :
 * <ul>
 * <li>Le paramètre <code>key</code> de la commande.
 * <li>À défaut, le texte contenu dans la commande.
 * </ul>
 */
public class SimpleDictionary extends _DictionaryBase implements Map<String, String> {
  protected HashMap<String,String> fMap = new  HashMap<String,String>();

  /**
   * Retourne le texte traduit et formaté, ou null si la clé est absente du dictionnaire.
   */
  @Override
  public CharSequence getLocalizedText(II8nCommand pCommand) throws IOException {
    String vKey =  (String)pCommand.getParam("key");
    // If both are null the lookup uses a null key, which HashMap accepts, so an entry stored under
    // null would be returned.
    if(vKey == null) vKey = pCommand.getNaturalText();
    String vValue = fMap.get(vKey);
    // A missing key gives null without formatting, which lets AgregatedDictionary move on to its
    // next dictionary.
    return vValue != null ?I8nUtils.formatString(pCommand, vValue, fLocale) : null;
  }

  @Override
  public CharSequence getStaticLocalizedText(II8nCommand pCommand) throws IOException {
    String vKey =  (String)pCommand.getParam("key");
    if(vKey == null) vKey = pCommand.getNaturalText();
    String vValue = fMap.get(vKey);
    return vValue;
  }

  @Override
  public void clear(){
    fMap.clear();
  }

  @Override
  public boolean containsKey(Object pKey){
    return fMap.containsKey(pKey);
  }

  @Override
  public boolean containsValue(Object pValue){
    return fMap.containsValue(pValue);
  }

  @Override
  public Set<java.util.Map.Entry<String, String>> entrySet(){
    return fMap.entrySet();
  }

  @Override
  public boolean equals(Object pO){
    // Compares the inner map with the argument, so a SimpleDictionary equals any Map holding the
    // same entries.
    return fMap.equals(pO);
  }

  @Override
  public String get(Object pKey){
    return fMap.get(pKey);
  }

  @Override
  public int hashCode(){
    return fMap.hashCode();
  }

  @Override
  public boolean isEmpty(){
    return fMap.isEmpty();
  }

  @Override
  public Set<String> keySet(){
    return fMap.keySet();
  }

  @Override
  public String put(String pKey, String pValue){
    return fMap.put(pKey, pValue);
  }

  @Override
  public void putAll(Map<? extends String, ? extends String> pM){
    fMap.putAll(pM);
  }

  @Override
  public String remove(Object pKey){
    return fMap.remove(pKey);
  }

  @Override
  public int size(){
    return fMap.size();
  }

  @Override
  public String toString(){
    return fMap.toString();
  }

  @Override
  public Collection<String> values(){
    return fMap.values();
  }
}
