package com.velvevo.l10n.helpers;

import com.velvevo.l10n.IL10nFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Choisit le format d'une source d'après son uri. Chaque format est enregistré avec le pattern des
 * uris qu'il traite et un rang : les rangs faibles sont essayés d'abord et, à rang égal, le dernier
 * format ajouté passe devant les précédents (il les surcharge).
 */
public class FormatProvider {

  protected static class FormatEntry {
    protected final IL10nFormat fFormat;
    protected final Pattern fPattern;
    protected final int fRank;

    protected FormatEntry(IL10nFormat pFormat, Pattern pPattern, int pRank) {
      fFormat = pFormat;
      fPattern = pPattern;
      fRank = pRank;
    }
  }

  protected List<FormatEntry> fEntries = new ArrayList<>();

  public void addFormat(IL10nFormat pFormat, Pattern pUriPattern, int pRank) {
    int i = 0;
    while (i < fEntries.size() && fEntries.get(i).fRank < pRank) i++;
    fEntries.add(i, new FormatEntry(pFormat, pUriPattern, pRank));
  }

  /**
   * @return le format de la source, null si aucun pattern ne reconnaît son uri.
   */
  public IL10nFormat getFormatForUriSource(String pUriSource) {
    // A null uri has no format.
    if (pUriSource == null) return null;
    for (FormatEntry vEntry : fEntries) {
      // The first match in list order wins. The pattern must match the whole uri.
      if (vEntry.fPattern.matcher(pUriSource).matches()) return vEntry.fFormat;
    }
    return null;
  }

}
