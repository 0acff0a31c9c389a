package com.velvevo.m.bdp.item;

/**
 * représente une ressource externe localisée par un uri.
 */
public class HRes
  extends HQCode
{
  /** Lien local sur la ressource à partir de la définition */
  protected String fUriRes = null;
  /** Idientifiant d'un sous item */
  protected String fIdSubItem = null;

  // Public methods //////////////////////////////////////////////////////////
  public HRes()
  {
  }

  public HRes(String pSpace, String pCode, String pUriRes, String pIdSubItem)
  {
    fSpace = pSpace;
    fCode = pCode;
    fUriRes = pUriRes;
    fIdSubItem = pIdSubItem;
  }

  public final String hGetUriRes()
  {
    return fUriRes;
  }

  public final String hGetIdSubItem()
  {
    return fIdSubItem;
  }

  /**
   * Crée une ressource à partir du contenu descriptif de cette dernière dans
   * l'énoncé Scénari. La source est ici une uri construite.
   * 
   * @param pString
   *          Chaine contenant l'uri de la ressource dans l'enoncé. L'uri doit
   *          être sous la forme Absolue (/espace/code/path/en/espace#id) ou
   *          locale (code/path/en/espace#id).
   */
  public HRes hParseUri(String pString) throws Exception {
	  return hParseUri(pString, 0);
  }
  public HRes hParseUri(String pString, int pStartChar) throws Exception
  {
    // All four fields are reset first, so a reused instance keeps nothing from an earlier parse,
    // such as a stale fUriRes.
    fSpace = null;
    fCode = null;
    fUriRes = null;
    fIdSubItem = null;
    int lPartCur, lPartEnd;

    // Début de l'espace : après le premier '/' trouvé à partir de pStartChar,
    // ou le début de la chaine pour une uri locale (sans '/' initial)
    int c = (pStartChar == 0 && pString.indexOf(HQCode.URI_SEPARATOR) != 0) ? 0
        : Math.max(pString.indexOf(HQCode.URI_SEPARATOR, pStartChar) + 1, pStartChar);

    // On cherche le point
    lPartEnd = pString.indexOf(HQCode.ITEM_POINT, c);
    // c is just past the first '/' at or after pStartChar, or pStartChar itself when there is
    // none, or 0 for a local uri. With no point, the rest is a space: "/a/b" gives space "a/b".
    if (lPartEnd < 0)
    {
    	// Pas de point, c'est l'url d'un espace
    	if (c == 0)
    		fSpace = pString;
    	else
    		fSpace = pString.substring(c);
    	return this;
    }
    // The space ends at the last '/' before the point. "/a/b/x.y/p/q#s" gives space "a/b", code
    // "x.y", fUriRes "/p/q" and fIdSubItem "s". With no '/' between c and the point, there is no
    // space and the code starts at c, e.g. for "/x.y" or the local "x.y/p/q#s".
    int lLastSlash = pString.lastIndexOf(HQCode.URI_SEPARATOR, lPartEnd);
    if (lLastSlash >= c)
    {
      fSpace = pString.substring(c, lLastSlash);
      lPartCur = lLastSlash + 1;
    }
    else
      lPartCur = c;
    
    int lEndCode = pString.indexOf(HQCode.URI_SEPARATOR, lPartCur);
    if (lEndCode > 0)
    {
      fCode = pString.substring(lPartCur, lEndCode);
      int lEndUriRes = pString.indexOf(HQCode.IDSUBITEM_SEPARATOR, lEndCode);
      if (lEndUriRes > 0)
      {
        fUriRes = pString.substring(lEndCode, lEndUriRes);
        // Only the id, and an fUriRes with no '#' after it, are trimmed. An fUriRes cut at '#'
        // keeps any surrounding spaces.
        fIdSubItem = pString.substring(lEndUriRes + 1).trim();
      }
      else
      {
        fUriRes = pString.substring(lEndCode).trim();
      }
    }
    else
    {
      // Recherche d'un souitem
      int lEndSubItem = pString.indexOf(HQCode.IDSUBITEM_SEPARATOR, lPartCur);
      if (lEndSubItem > 0)
      {
        fCode = pString.substring(lPartCur, lEndSubItem);
        fIdSubItem = pString.substring(lEndSubItem + 1).trim();
      }
      else
      {
        fCode = pString.substring(lPartCur).trim();
      }
    }
    return this;
  }
  
  /**
   * Crée une ressource à partir du contenu descriptif de cette dernière dans
   * l'énoncé Scénari. La source est ici une url construite.
   * 
   * @param pString
   *          Chaine contenant l'url de la ressource dans l'enoncé.
   */
  public HRes hParseUrl(String pString) throws Exception
  {
	// on saute le début de l'url jusqu'à avoir traversé le double point après le "file" ou le "http"
	// http://networkUrl:XX/wsp/espace/code/path/in/item#idSubItem
	// file:///d:/dossiers/fichier/localUrl
    int c = pString.indexOf(':') + 1; 
    
    // On recherche le premier caractère hors '/'
  	while (pString.charAt(c) == HQCode.URI_SEPARATOR)
  		c++;
    return hParseUri(pString, c);
  }

}
