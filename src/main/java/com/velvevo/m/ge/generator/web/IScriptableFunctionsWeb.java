package com.velvevo.m.ge.generator.web;

import com.velvevo.m.ge.generateur.IScriptableFunctions;

import java.io.IOException;

/**
 * Fonctions offertes aux modèles des publications web (variable vGeneratorUtils des modèles
 * WebMacro) : celles de tout générateur, et l'échappement des textes.
 */
public interface IScriptableFunctionsWeb extends IScriptableFunctions {

  /** Le texte échappé pour un contenu xml ; "" pour null. */
  public String escapeXml(String pText) throws IOException;

  /** Le texte échappé pour un contenu html ; "" pour null. */
  public String escapeHtml(String pText) throws IOException;
}
