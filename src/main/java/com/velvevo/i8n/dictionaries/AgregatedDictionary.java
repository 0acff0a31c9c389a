package com.velvevo.i8n.dictionaries;

import com.velvevo.i8n.II8nCommand;
import com.velvevo.i8n.II8nDictionary;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Un dictionnaire composé de plusieurs dictionnaires. Les test de chacuns des sous dictionnaires sont testés en partant de la <em>fin</em> de la liste.
 * (permet de gérer des overriding aisément en utilisant le mécanisme de l'héritage.
 */
public class AgregatedDictionary extends ArrayList<II8nDictionary> implements II8nDictionary {


  @Override
  public CharSequence getLocalizedText(II8nCommand pCommand) throws IOException{
    // Walks from the last element down, so a dictionary added later overrides earlier ones; the
    // first non-null answer wins and null means no element had one.
    for(int i=size()-1; i>=0; i--){
      CharSequence vResult = get(i).getLocalizedText(pCommand);
      if(vResult != null) return vResult;
    }
    return null;
  }

  @Override
  public CharSequence getStaticLocalizedText(II8nCommand pCommand) throws IOException{
    // Same last-to-first precedence as getLocalizedText; an empty list always yields null.
    for(int i=size()-1; i>=0; i--){
      CharSequence vResult = get(i).getStaticLocalizedText(pCommand);
      if(vResult != null) return vResult;
    }
    return null;
  }

  @Override
  public String getIsoLanguage(II8nCommand pCommand) {
    // Same precedence rule for the language: the most recently added dictionary that returns a
    // non-null language decides.
    for(int i=size()-1; i>=0; i--){
      String vResult = get(i).getIsoLanguage(pCommand);
      if(vResult != null) return vResult;
    }
    return null;
  }

}
