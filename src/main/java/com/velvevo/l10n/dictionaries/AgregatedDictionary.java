package com.velvevo.l10n.dictionaries;

import com.velvevo.l10n.IL10nCommand;
import com.velvevo.l10n.IL10nDictionary;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Un dictionnaire composé de plusieurs dictionnaires, interrogés en partant de la <em>fin</em> de
 * la liste : un dictionnaire ajouté plus tard surcharge les précédents.
 */
public class AgregatedDictionary extends ArrayList<IL10nDictionary> implements IL10nDictionary {

  @Override
  public CharSequence getLocalizedText(IL10nCommand pCommand) throws IOException {
    // Walks from the last dictionary to the first, so a later-added dictionary wins. The first
    // non-null answer is returned, and an empty list yields null.
    for (int i = size() - 1; i >= 0; i--) {
      CharSequence vResult = get(i).getLocalizedText(pCommand);
      if (vResult != null) return vResult;
    }
    return null;
  }

  @Override
  public CharSequence getStaticLocalizedText(IL10nCommand pCommand) throws IOException {
    for (int i = size() - 1; i >= 0; i--) {
      CharSequence vResult = get(i).getStaticLocalizedText(pCommand);
      if (vResult != null) return vResult;
    }
    return null;
  }

  @Override
  public String getIsoLanguage(IL10nCommand pCommand) {
    for (int i = size() - 1; i >= 0; i--) {
      String vResult = get(i).getIsoLanguage(pCommand);
      if (vResult != null) return vResult;
    }
    return null;
  }

}
