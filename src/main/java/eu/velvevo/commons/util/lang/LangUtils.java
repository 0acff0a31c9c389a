package eu.velvevo.commons.util.lang;

/**
 * Aides sur les codes de langue ("fr", "fr-FR", "en"...).
 */
public class LangUtils {

  /**
   * Score de correspondance d'une langue avec la langue preferee, pour choisir la meilleure parmi
   * plusieurs (le plus grand score gagne) : 300 pour la meme langue, puis une variante plus
   * precise (299 et moins) ou plus generale (199 et moins) de la langue preferee, puis l'anglais
   * (autour de 100) et le francais (autour de 90) par defaut, 0 sinon. Sans langue preferee, une
   * langue vide vaut 300. Meme bareme que PackMgr.matchLang.
   */
  public static int matchLang(String pPreferedLang, String pLangToMatch) {
    // A null language is treated as an empty one.
    if (pLangToMatch == null) pLangToMatch = "";
    if (pPreferedLang != null && pPreferedLang.length() > 0) {
      if (pLangToMatch.equals(pPreferedLang)) return 300;
      // The prefix test is on raw text. With "fr" preferred, "fr-FR" gives 299 - 3 = 296, and
      // "fra" also counts as a variant.
      if (pLangToMatch.startsWith(pPreferedLang)) return 299 - (pLangToMatch.length() - pPreferedLang.length());
      // With "fr-FR" preferred, "fr" gives 199 - 3 = 196. An empty language is a prefix of every
      // string, so with "fr" it gives 197.
      if (pPreferedLang.startsWith(pLangToMatch)) return 199 - (pPreferedLang.length() - pLangToMatch.length());
    } else if (pLangToMatch.length() == 0) return 300;
    // "en" gives 98 and "en-US" gives 95, while "fr" gives 88. A preferred language whose scores
    // fall through ends here too.
    if (pLangToMatch.startsWith("en")) return 100 - pLangToMatch.length();
    if (pLangToMatch.startsWith("fr")) return 90 - pLangToMatch.length();
    return 0;
  }
}
