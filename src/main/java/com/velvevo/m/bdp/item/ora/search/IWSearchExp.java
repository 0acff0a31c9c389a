package com.velvevo.m.bdp.item.ora.search;

import com.velvevo.s.fw.util.xml.IHXmlWriter;

import org.xml.sax.ContentHandler;

/**
 * A search criterion that writes its own SQL condition and XML form and loads itself from SAX
 * events.
 */
public interface IWSearchExp {

  public static final String TAG_EXP = "exp";
  public static final String TAG_EXP_ATT_TYPE = "type";

  /**
   * Table aliases in the generated SQL. hNeedTable receives one of these, and the SQL clause must
   * use that same alias.
   */
  public static final String ALIAS_TABLE_ITEM = "i";
  public static final String ALIAS_TABLE_ATTRSTR = "istr";
  public static final String ALIAS_TABLE_ATTRTXT = "itxt";
  public static final String ALIAS_TABLE_ATTRREF = "iref";
  public static final String ALIAS_TABLE_ATTRLINK = "ilink";
  public static final String ALIAS_TABLE_ATTRXML = "ixml";
  public static final String ALIAS_TABLE_ATTRNUM = "inum";
  public static final String ALIAS_TABLE_ATTRDATE = "idate";
  public static final String ALIAS_TABLE_ATTRLSTR = "ilstr";
  /**
   * Alias of the str collection unnested from ilstr rows; it is only joined together with ilstr.
   */
  public static final String ALIAS_TABLE_ATTRLSTR_STR = "str";
  public static final String ALIAS_TABLE_VEWRES = "r";

  /**
   * Indique si la table indiquée est nécessaire pour l'expression
   */
  public boolean hNeedTable(String pTable);

  /**
   * Indique la clause a mettre dans le where
   */
  public void hWriteSqlClause(StringBuffer pBuf) throws Exception ;

  /**
   * Fournir le handler sax pour charger l'expression.
   */
  public ContentHandler hGetSaxHandlerForLoad();

  /**
   * Ecriture dans le writer de l'expression.
   */
  public void hWriteXmlExp(IHXmlWriter pWriter) throws Exception;

  /**
   * Change le type de cette expression.
   */
  public void wSetType(String pType);

}
