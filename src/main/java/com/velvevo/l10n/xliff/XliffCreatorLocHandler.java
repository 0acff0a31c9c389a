package com.velvevo.l10n.xliff;

import com.velvevo.l10n.IL10nCommand;
import com.velvevo.l10n.apps.L10nSourceCompiler;

import java.util.regex.Pattern;

/**
 * Export XLIFF où chaque commande est rangée sous l'uri que donne son paramètre uri (à défaut
 * l'uri de la source), celle sous laquelle le dictionnaire la cherche. Les uris que pExcludeUriRegexp
 * reconnaît ne sont pas exportées. Une note peut donner l'uri brute (rawUriSource) de chaque
 * source où le texte est utilisé, réécrite par une expression régulière.
 */
public class XliffCreatorLocHandler extends XliffExportBase {

  protected Pattern fExcludeUriRegexp;

  protected Pattern fAddNoteForUsedUrisRegexp;

  protected String fAddNoteForUsedUrisReplacement;

  public XliffCreatorLocHandler(Pattern pExcludeUriRegexp) {
    fExcludeUriRegexp = pExcludeUriRegexp;
  }

  /**
   * Sans expression, aucune note d'uri utilisée n'est ajoutée.
   */
  public void setAddNoteForUsedUris(Pattern pRegexp, String pReplacement) {
    fAddNoteForUsedUrisRegexp = pRegexp;
    fAddNoteForUsedUrisReplacement = pReplacement;
  }

  @Override
  protected String xGetUri(IL10nCommand pCommand) {
    String vUri = (String) pCommand.getParam("uri");
    // The uri parameter wins over the source uri.
    if (vUri == null) vUri = pCommand.getLocalizer().getUriSource();
    // The exclusion must match the whole uri; without a pattern nothing is excluded.
    if (vUri == null || (fExcludeUriRegexp != null && fExcludeUriRegexp.matcher(vUri).matches())) return null;
    return vUri;
  }

  @Override
  protected String xGetNote(IL10nCommand pCommand) {
    Object vRawUri = pCommand.getParam(L10nSourceCompiler.PARAM_URISOURCE_RAW);
    if (fAddNoteForUsedUrisRegexp == null || vRawUri == null) return null;
    // Without replacement, "$0" keeps each match, so the note is the raw uri unchanged. The
    // replacement may use group references such as $1.
    return fAddNoteForUsedUrisRegexp.matcher(vRawUri.toString()).replaceAll(fAddNoteForUsedUrisReplacement != null ? fAddNoteForUsedUrisReplacement : "$0");
  }

}
