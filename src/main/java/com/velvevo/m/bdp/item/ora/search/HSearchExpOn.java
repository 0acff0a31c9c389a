/*
 * Base class for search expressions that are also SAX handlers. The handler for loading is the
 * expression itself, so parsing its XML fills its fields, and a subclass then writes the matching
 * SQL condition. It also provides helpers that escape values for SQL string literals and LIKE
 * patterns. Two of those helpers use a backslash escape, so the generated LIKE clauses must carry
 * escape '\'.
 */
package com.velvevo.m.bdp.item.ora.search;

import org.xml.sax.ContentHandler;
import org.xml.sax.helpers.DefaultHandler;

public abstract class HSearchExpOn extends DefaultHandler implements IWSearchExp{

  protected String fType = null;
  
  @Override
  public ContentHandler hGetSaxHandlerForLoad() {
    // Returning this means SAX events go straight into the subclass's startElement, endElement and
    // characters overrides.
    return this;
  }

  /**
   * Default for expressions that reference no extra table alias; subclasses that need joined
   * aliases override it.
   */
  public boolean hNeedTable(String pAliasTable){
  	return false;
  }
  
  public final void wSetType(String pType){
  	fType = pType;
  }

  /**
   * Same escaping as xEscapeSqlLike, but a user '*' becomes the '%' wildcard, e.g. "a_b*" gives
   * "a\_b%".
   */
  protected void xEscapeSqlLikeStar(StringBuffer pBuf, String pValue){
  	char vChar;
  	int cpt = 0;
  	while(cpt < pValue.length()){
  		vChar = pValue.charAt(cpt);
      switch(vChar){
        case '_' : 
        	pBuf.append("\\_");  
        	break;
        case '%' : 
        	pBuf.append("\\%");  
        	break;
        case '\'' : 
          pBuf.append("''");  
          break;
        case '\\' : 
        	pBuf.append("\\\\");  
        	break;
        case '*' : 
        	pBuf.append("%");  
        	break;
        default : 
        	pBuf.append(vChar);  
        	break;
    	}
    	cpt++;
  	}
  }

  protected void xEscapeSql(StringBuffer pBuf, String pValue){
  	int cpt = 0;
  	char vChar;
  	// Fast path: a value with no quote is appended unchanged; otherwise each quote is doubled,
  	// e.g. "l'eau" gives "l''eau".
  	if(pValue.indexOf('\'') >= 0){
	  	while(cpt < pValue.length()){
	  		vChar = pValue.charAt(cpt);
	      if(vChar == '\''){
	        pBuf.append("''");  
	      }
	      else{
	      	pBuf.append(vChar);
	      }
	    	cpt++;
	  	}
  	}
  	else{
  		pBuf.append(pValue);
  	}
  }

  /**
   * Prefixes '_', '%' and '\' with a backslash and doubles quotes, so the value matches literally
   * under escape '\', e.g. "50%" gives "50\%".
   */
  protected void xEscapeSqlLike(StringBuffer pBuf, String pValue){
  	char vChar;
  	int cpt = 0;
  	while(cpt < pValue.length()){
  		vChar = pValue.charAt(cpt);
      switch(vChar){
        case '_' : 
        	pBuf.append("\\_");  
        	break;
        case '%' : 
        	pBuf.append("\\%");  
        	break;
        case '\'' : 
          pBuf.append("''");  
          break;
        case '\\' : 
        	pBuf.append("\\\\");  
        	break;
        default : 
        	pBuf.append(vChar);  
        	break;
    	}
    	cpt++;
  	}
  }
}
