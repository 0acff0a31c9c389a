/*
 * Search expression comparing an item's code with one value, ignoring case, under one of eight
 * operators (equal, begins, ends, contains and their negations). startElement reads op and val
 * from an <exp> element. hWriteSqlClause lowercases both sides and appends the comparison, and
 * hWriteXmlExp writes the expression back as an empty element.
 */
package com.velvevo.m.bdp.item.ora.search;

import com.velvevo.s.fw.util.xml.IHXmlWriter;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class HSearchExpOnCode extends HSearchExpOn implements IWSearchExp{

  public static final String TAG_EXP_ATT_VAL = "val";
  public static final String TAG_EXP_ATT_OPERATOR = "op";

  public static final String OPERATOR_EQ      = "Eq";
  public static final String OPERATOR_NEQ     = "NEq";
  public static final String OPERATOR_BEGIN   = "Begin";
  public static final String OPERATOR_NBEGIN  = "NBegin";
  public static final String OPERATOR_END     = "End";
  public static final String OPERATOR_NEND    = "NEnd";
  public static final String OPERATOR_CONTAIN = "Contain";
  public static final String OPERATOR_NCONTAIN= "NContain";
  
  /**
   * Begin applies when the op attribute is missing.
   */
  protected String fOp = OPERATOR_BEGIN;
  protected String fValue = null;


  /**
   * Eq/NEq use plain literal escaping. The LIKE operators use xEscapeSqlLikeStar, so a user '*'
   * acts as a wildcard. For example, Begin with "Ab*c" gives "lower(i.xmldata.cd) like
   * lower('Ab%c%') escape '\'". fValue must be non-null because the escaping dereferences it.
   */
  public final void hWriteSqlClause(StringBuffer pBuf){
		pBuf.append("lower(i.xmldata.cd) ");
    if(fOp.equals(OPERATOR_EQ)){
      pBuf.append(" = lower('");
      xEscapeSql(pBuf, fValue);
      pBuf.append("')");
    }
    else
    if(fOp.equals(OPERATOR_NEQ)){
      pBuf.append(" <> lower('");
      xEscapeSql(pBuf, fValue);
      pBuf.append("')");
    }
    else
    if(fOp.equals(OPERATOR_BEGIN)){
      pBuf.append("like lower('");
      xEscapeSqlLikeStar(pBuf, fValue);
      pBuf.append("%') escape '\\'");
    }
    else
    if(fOp.equals(OPERATOR_NBEGIN)){
      pBuf.append("not like lower('");
      xEscapeSqlLikeStar(pBuf, fValue);
      pBuf.append("%') escape '\\'");
    }
    else
    if(fOp.equals(OPERATOR_END)){
      // End puts '%' only in front; Contain puts it on both sides.
      pBuf.append("like lower('%");
      xEscapeSqlLikeStar(pBuf, fValue);
      pBuf.append("') escape '\\'");
    }
    else
    if(fOp.equals(OPERATOR_NEND)){
      pBuf.append("not like lower('%");
      xEscapeSqlLikeStar(pBuf, fValue);
      pBuf.append("') escape '\\'");
    }
    else
		if(fOp.equals(OPERATOR_CONTAIN)){
			pBuf.append("like lower('%");
      xEscapeSqlLikeStar(pBuf, fValue);
			pBuf.append("%') escape '\\'");
		}
		else
		if(fOp.equals(OPERATOR_NCONTAIN)){
			pBuf.append("not like lower('%");
      xEscapeSqlLikeStar(pBuf, fValue);
			pBuf.append("%') escape '\\'");
		}
  }

  public final void hWriteXmlExp(IHXmlWriter pWriter) throws Exception{
    // Ex. <exp type="code" op="OPERATOR_BEGIN/...(voir ci-dessus)" val="machin"/>
    pWriter.hWriteStartTag("exp");
    pWriter.hWriteAttribut("type", fType);
    if(fOp != null){
    	pWriter.hWriteAttribut(TAG_EXP_ATT_OPERATOR, fOp);
    }
    pWriter.hWriteAttribut(TAG_EXP_ATT_VAL, fValue);
    pWriter.hWriteEndEmptyTag();
  }

  /**
   * Accepts only the eight operator names, defaults to Begin, and throws SAXException for anything
   * else. val is stored raw and is null if absent.
   */
  public void startElement(String pNamespaceURI, String pLocalName, String pQName, Attributes pAtts) throws SAXException {
    if(pLocalName.equals("exp")){
      fOp = pAtts.getValue(TAG_EXP_ATT_OPERATOR);
      if(fOp == null){
        fOp = OPERATOR_BEGIN;
      }
      else{
        if(fOp.equals(OPERATOR_BEGIN)){
          fOp = OPERATOR_BEGIN;
        }
        else
        if(fOp.equals(OPERATOR_NBEGIN)){
          fOp = OPERATOR_NBEGIN;
        }
        else
	        if(fOp.equals(OPERATOR_EQ)){
	          fOp = OPERATOR_EQ;
	        }
	        else
		        if(fOp.equals(OPERATOR_NEQ)){
		          fOp = OPERATOR_NEQ;
		        }
		        else
			        if(fOp.equals(OPERATOR_END)){
			          fOp = OPERATOR_END;
			        }
			        else
				        if(fOp.equals(OPERATOR_NEND)){
				          fOp = OPERATOR_NEND;
				        }
				        else
					        if(fOp.equals(OPERATOR_CONTAIN)){
					          fOp = OPERATOR_CONTAIN;
					        }
					        else
						        if(fOp.equals(OPERATOR_NCONTAIN)){
						          fOp = OPERATOR_NCONTAIN;
						        }
        else{
          throw new SAXException("Le type d'opérateur '"+fOp+"' est inconnu pour une recherche sur le code d'un item. Valeurs autorisées : "+OPERATOR_BEGIN+" (défaut), "+OPERATOR_NBEGIN+", "+OPERATOR_EQ+", "+OPERATOR_NEQ+", "+OPERATOR_END+", "+OPERATOR_NEND+", "+OPERATOR_CONTAIN+", "+OPERATOR_NCONTAIN+".");
        }
      }
      fValue = pAtts.getValue(TAG_EXP_ATT_VAL);
    }
  }

}
