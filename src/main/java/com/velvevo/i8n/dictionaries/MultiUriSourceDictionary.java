/*
 * Routes each lookup to a SimpleDictionary chosen by a source URI, taken from the command's "uri"
 * parameter or, failing that, from its localizer's getUriSource(). The URI-to-dictionary map is
 * exposed through the Map interface. The three lookup methods share a one-entry cache of the last
 * URI and dictionary found. Every method here that changes the map, or hands out a view of it,
 * clears that cache first.
 */
package com.velvevo.i8n.dictionaries;

import com.velvevo.i8n.II8nCommand;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Un dictionnaire qui dédie un sous dictionnaire par uri source.
 * Cela permet d'utiliser plusieurs fichiers de traduction dans un seul dictionnaire ayant tous des clés potentiellement identiques.
 */
public class MultiUriSourceDictionary extends _DictionaryBase implements Map<String, SimpleDictionary> {
  protected Map<String, SimpleDictionary> fMap = new HashMap<String, SimpleDictionary>();
  /**
   * Cache pair filled by the lookup methods. A hit needs the very same String object as before
   * (==), so an equal but distinct URI string goes through the map lookup, which yields the same
   * dictionary.
   */
  protected String fLastUriSourceUsed = null;
  protected SimpleDictionary fLastDitionaryUsed = null;

  @Override
  public CharSequence getLocalizedText(II8nCommand pCommand) throws IOException{
    // A "uri" parameter that is not a String throws ClassCastException here, and a null command
    // throws NullPointerException, unlike in getIsoLanguage.
    String vUriSource = (String)pCommand.getParam("uri");
    if(vUriSource == null) vUriSource = pCommand.getLocalizer().getUriSource();
    if(vUriSource == null) return null;
    if((vUriSource == fLastUriSourceUsed) && (fLastDitionaryUsed != null)){
      return fLastDitionaryUsed.getLocalizedText(pCommand);
    }else{
      // A miss stores the URI with a null dictionary. The null check above keeps the next call
      // from treating that as a hit, so misses are looked up again every time.
      fLastUriSourceUsed = vUriSource;
      fLastDitionaryUsed = fMap.get(vUriSource);
      return fLastDitionaryUsed != null ? fLastDitionaryUsed.getLocalizedText(pCommand) : null;
    }
  }

  @Override
  public CharSequence getStaticLocalizedText(II8nCommand pCommand) throws IOException{
    String vUriSource = (String)pCommand.getParam("uri");
    if(vUriSource == null) vUriSource = pCommand.getLocalizer().getUriSource();
    if(vUriSource == null) return null;
    if((vUriSource == fLastUriSourceUsed) && (fLastDitionaryUsed != null)){
      return fLastDitionaryUsed.getStaticLocalizedText(pCommand);
    }else{
      fLastUriSourceUsed = vUriSource;
      fLastDitionaryUsed = fMap.get(vUriSource);
      return fLastDitionaryUsed != null ? fLastDitionaryUsed.getStaticLocalizedText(pCommand) : null;
    }
  }

  @Override
  public String getIsoLanguage(II8nCommand pCommand) {
    // A default language set on this dictionary wins over every sub-dictionary and is returned
    // even for a null command.
    if(fDefaultIsoLanguage != null) return fDefaultIsoLanguage;
    if(pCommand == null) return null;
    // localise avec le command
    String vUriSource = (String)pCommand.getParam("uri");
    if(vUriSource == null) vUriSource = pCommand.getLocalizer().getUriSource();
    if(vUriSource == null) return null;
    if((vUriSource == fLastUriSourceUsed) && (fLastDitionaryUsed != null)){
      return fLastDitionaryUsed.getIsoLanguage(pCommand);
    }else{
      fLastUriSourceUsed = vUriSource;
      fLastDitionaryUsed = fMap.get(vUriSource);
      return fLastDitionaryUsed != null ? fLastDitionaryUsed.getIsoLanguage(pCommand) : null;
    }
  }

  /**
   * Crée ou retourne un dictionnaire simple associé à un URI
   */
  public SimpleDictionary createOrGetDictionary(String pUriSource){
    SimpleDictionary vDic = fMap.get(pUriSource);
    if(vDic != null) return vDic;
    vDic = new SimpleDictionary();
    // The new sub-dictionary copies this dictionary's default language and locale as they are at
    // creation.
    vDic.setDefaultIsoLanguage(this.fDefaultIsoLanguage);
    vDic.setLocale(this.fLocale);
    fLastUriSourceUsed = null;
    fLastDitionaryUsed = null;
    fMap.put(pUriSource, vDic);
    return vDic;
  }


  @Override
  public void clear(){
    fMap.clear();
    fLastUriSourceUsed = null;
    fLastDitionaryUsed = null;
  }

  @Override
  public boolean containsKey(Object pKey){
    return fMap.containsKey(pKey);
  }

  @Override
  public boolean containsValue(Object pValue){
    return fMap.containsValue(pValue);
  }

  /**
   * The returned view is backed by the map and can remove entries, so the cache is cleared here
   * like in the mutating methods.
   */
  @Override
  public Set<java.util.Map.Entry<String, SimpleDictionary>> entrySet(){
    fLastUriSourceUsed = null;
    fLastDitionaryUsed = null;
    return fMap.entrySet();
  }

  /**
   * Equality and hash code are those of the inner map alone, so the cache and inherited fields
   * play no part.
   */
  @Override
  public boolean equals(Object pO){
    return fMap.equals(pO);
  }

  @Override
  public SimpleDictionary get(Object pKey){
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
    fLastUriSourceUsed = null;
    fLastDitionaryUsed = null;
    return fMap.keySet();
  }

  @Override
  public SimpleDictionary put(String pKey, SimpleDictionary pValue){
    fLastUriSourceUsed = null;
    fLastDitionaryUsed = null;
    return fMap.put(pKey, pValue);
  }

  @Override
  public void putAll(Map<? extends String, ? extends SimpleDictionary> pT){
    fLastUriSourceUsed = null;
    fLastDitionaryUsed = null;
    fMap.putAll(pT);
  }

  @Override
  public SimpleDictionary remove(Object pKey){
    fLastUriSourceUsed = null;
    fLastDitionaryUsed = null;
    return fMap.remove(pKey);
  }

  @Override
  public int size(){
    return fMap.size();
  }

  @Override
  public Collection<SimpleDictionary> values(){
    fLastUriSourceUsed = null;
    fLastDitionaryUsed = null;
    return fMap.values();
  }


}
