package com.velvevo.m.bdp.item;

import com.velvevo.m.bdp.transaction.IHTransaction;
import com.velvevo.s.fw.util.xml.IHXmlWriter;

import org.xml.sax.ContentHandler;

/**
 * Recherche d'items : elle est chargée depuis sa description xml (hGetSaxHandlerForLoad), avec les
 * expressions de sa bibliothèque (hSetExpLib), puis exécutée.
 */
public interface IHSearchItem {

  /**
   * ContentHandler qui charge la recherche depuis sa description xml.
   */
  public ContentHandler hGetSaxHandlerForLoad();

  /**
   * Library that supplies the expressions of this search, looked up by type through hGetExpByType.
   */
  public void hSetExpLib(IHSearchExpLib pExpLib) throws Exception;

  public int hGetMaxResults();

  public void hSetMaxResults(int pMaxResults) throws Exception;

  /**
   * Exécute la recherche.
   * @param pFormatResult Forme des items retournés par le curseur.
   * @param pAfterSpace Espace à partir duquel reprendre, null pour partir du début.
   * @param pAfterCode Code à partir duquel reprendre, null pour partir du début.
   */
  public IHSearchResultSet hSearchItems(short pFormatResult, String pAfterSpace, String pAfterCode, IHTransaction pTransaction) throws Exception;

  /**
   * Number of items the search matches, read within pTransaction.
   */
  public int hCountItems(IHTransaction pTransaction) throws Exception;

  /**
   * Ecrit la description xml de la recherche.
   */
  public void hWriteXmlSearch(IHXmlWriter pWriter) throws Exception;
}
