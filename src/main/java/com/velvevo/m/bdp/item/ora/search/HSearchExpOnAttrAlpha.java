/*
 * Search expression on a string attribute identified by namespace (ns) and name (nm). The value is
 * stored in one of three kinds chosen by attr: attrStr, attrLStr or attrTxt. Parsing an <exp>
 * element with <w> children fills the fields, hWriteSqlClause renders a SQL condition on the table
 * alias for that kind, and hWriteXmlExp writes the same XML form back. startElement replaces every
 * accepted attr, op and op2 value with this class's own constants, because the rest of the class
 * compares them with == rather than equals. hNeedTable reports which aliases the generated clause
 * refers to.
 */
package com.velvevo.m.bdp.item.ora.search;

import com.velvevo.s.fw.util.xml.IHXmlWriter;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class HSearchExpOnAttrAlpha extends HSearchExpOn implements IWSearchExp{

	public static final String TAG_EXP_ATT_TYPE_ATTR = "attr";
	public static final String TAG_EXP_ATT_NS        = "ns";
	public static final String TAG_EXP_ATT_NM        = "nm";
	public static final String TAG_EXP_ATT_VAL       = "val";
	public static final String TAG_EXP_ATT_OPERATOR  = "op";
	public static final String TAG_EXP_ATT_OPERATOR2 = "op2";
	public static final String TAG_EXP_WORD          = "w";

  public static final String OPERATOR_ALL   = "All";
  public static final String OPERATOR_NALL  = "NAll";
  public static final String OPERATOR_ANY   = "Any";
  public static final String OPERATOR_NANY  = "NAny";
  public static final String OPERATOR2_EQ    = "Eq";
  public static final String OPERATOR2_BEGIN = "Begin";
  
  /**
   * The default is a string literal and therefore the same interned instance that the == tests
   * compare against.
   */
  protected String fAttr    = "attrStr";
  protected String fNs      = null;
  protected String fNm      = null;
  protected String fOp      = OPERATOR_ANY;  // Any par défaut
  /**
   * Set only when attr is attrStr or attrLStr. Otherwise it stays null, and the SQL for attrTxt
   * ignores it.
   */
  protected String fOp2     = null;
  /**
   * Words collected from <w> elements in document order; each becomes one comparison value.
   */
  protected List   fValues  = new ArrayList(2);
  /**
   * Text accumulated for the <w> element being parsed.
   */
  protected String fCurrentWord = null;


  /**
   * Comparisons are by reference, so callers must pass the literal alias strings. attrLStr needs
   * both "ilstr" (for ns/nm) and "str" (for the value), e.g. hNeedTable("str") is true only for
   * attrLStr.
   */
  public final boolean hNeedTable(String pAliasTable){
  	if(pAliasTable == "istr"){
  		return fAttr == "attrStr";
  	}
  	else
  	if(pAliasTable == "ilstr"){
  		return fAttr == "attrLStr";
  	}
  	else
  	if(pAliasTable == "str"){
  		return fAttr == "attrLStr";
  	}
  	else
  	if(pAliasTable == "itxt"){
  		return fAttr == "attrTxt";
  	}
  	return false;
  }

  /**
   * At least one word must be present and fNs/fNm must be non-null, because get(0) and xEscapeSql
   * dereference them. Each branch first constrains ns and nm, then appends the value test, ending
   * with a condition the caller can join.
   */
  public final void hWriteSqlClause(StringBuffer pBuf){
    if(fAttr == "attrStr"){
      pBuf.append("istr");
      pBuf.append(".");
      pBuf.append("ns");
      pBuf.append(" = '");
      xEscapeSql(pBuf, fNs);
      pBuf.append("' and ");
      
      pBuf.append("istr");
      pBuf.append(".");
      pBuf.append("nm");
      pBuf.append(" = '");
      xEscapeSql(pBuf, fNm);
      pBuf.append("' and ");
      
      // Eq compares whole values. Any/All keep "=", NAny/NAll use "!="; with several words,
      // Any uses "any" and the other operators use "all".
      if(fOp2 == OPERATOR2_EQ){
      	pBuf.append("istr");
        pBuf.append(".");
        pBuf.append("sys_xdbbody$");
      	pBuf.append(" ");
      	// One word, e.g. Any with "abc", gives "istr.sys_xdbbody$ = 'abc' ".
      	if(fValues.size() == 1){
      		pBuf.append((fOp == OPERATOR_ANY) || (fOp == OPERATOR_ALL) ? "= '" : "!= '");
          xEscapeSql(pBuf, (String)fValues.get(0));
          pBuf.append("' ");
        }
      	else{
      		// Several words, e.g. NAll with a,b, gives "!= all ('a','b')". NAny also uses "all",
      		// so it means "equals none of them".
      		pBuf.append((fOp == OPERATOR_ANY) || (fOp == OPERATOR_ALL) ? "= ": "!= ");
          pBuf.append((fOp == OPERATOR_ANY)   ? "any ('" : "all ('");
          xEscapeSql(pBuf, (String)fValues.get(0));
        	for(int i=1; i < fValues.size(); i++){
        		pBuf.append("','");
        		xEscapeSql(pBuf, (String)fValues.get(i));
        	}
        	pBuf.append("')");
        }
      }
      else{
	      // Begin mode: Any is wrapped in "(", NAny in "not(", while All and NAll get no
	      // parentheses.
	      if(fOp == OPERATOR_ANY){
	        pBuf.append("(");
	      }
	      else
	      if(fOp == OPERATOR_NANY){
	        pBuf.append("not(");
	      }
	      if(fValues.size() == 1){
	        pBuf.append("istr");
	        pBuf.append(".");
	        pBuf.append("sys_xdbbody$");
	        pBuf.append(" ");
	        // With a single word, NAll gives "not like 'word%'" and every other operator gives
	        // "like '%word%'".
	        pBuf.append((fOp == OPERATOR_NALL) ? "not like '" : "like '%");
	        xEscapeSqlLike(pBuf, (String)fValues.get(0));
	        pBuf.append("%' escape '\\'");
	      }
	      else{
	        pBuf.append("istr");
	        pBuf.append(".");
	        pBuf.append("sys_xdbbody$");
	        pBuf.append(" ");
	        // The first word gets no leading '%'. Each following word is preceded by the closing
	        // of the previous pattern and a connector.
	        pBuf.append((fOp == OPERATOR_NALL) ? "not like '" : "like '");
	        xEscapeSqlLike(pBuf, (String)fValues.get(0));
	      	for(int i=1; i < fValues.size(); i++){
	          // Any/NAny join the words with "or", All/NAll with "and". E.g. Any with x,y gives
	          // "(istr.sys_xdbbody$ like 'x%' escape '\' or istr.sys_xdbbody$ like '%y%' escape '\') ".
	          pBuf.append((fOp == OPERATOR_ANY) || (fOp == OPERATOR_NANY) ? "%' escape '\\' or " : "%' escape '\\' and ");
	      		pBuf.append("istr");
	          pBuf.append(".");
	          pBuf.append("sys_xdbbody$");
	          pBuf.append(" ");
		        pBuf.append((fOp == OPERATOR_NALL) ? "not like '" : "like '%");
	          xEscapeSqlLike(pBuf, (String)fValues.get(i));
	      	}
	        pBuf.append("%' escape '\\'");
	      }
	      // Closes the parenthesis opened only for Any/NAny; the trailing space separates the
	      // clause from what the caller appends next.
	      if((fOp == OPERATOR_ANY) || (fOp == OPERATOR_NANY)){
	        pBuf.append(") ");
	      }
      }
    }
    else
      if(fAttr == "attrLStr"){
        pBuf.append("ilstr");
        pBuf.append(".");
        pBuf.append("ns");
        pBuf.append(" = '");
        xEscapeSql(pBuf, fNs);
        pBuf.append("' and ");
        
        pBuf.append("ilstr");
        pBuf.append(".");
        pBuf.append("nm");
        pBuf.append(" = '");
        xEscapeSql(pBuf, fNm);
        pBuf.append("' and ");
        
      	// Same Eq/Begin rules as for attrStr, applied to str.sys_xdbbody$.
      	if(fOp2 == OPERATOR2_EQ){
        	pBuf.append("str");
          pBuf.append(".");
          pBuf.append("sys_xdbbody$");
        	pBuf.append(" ");
		      if(fValues.size() == 1){
		      	pBuf.append((fOp == OPERATOR_ANY) || (fOp == OPERATOR_ALL) ? "= '" : "!= '");
		        xEscapeSql(pBuf, (String)fValues.get(0));
		        pBuf.append("' ");
		      }
		      else{
		      	pBuf.append((fOp == OPERATOR_ANY) || (fOp == OPERATOR_ALL) ? "= ": "!= ");
		        pBuf.append((fOp == OPERATOR_ANY)   ? "any ('" : "all ('");
		        xEscapeSql(pBuf, (String)fValues.get(0));
		      	for(int i=1; i < fValues.size(); i++){
		      		pBuf.append("','");
		      		xEscapeSql(pBuf, (String)fValues.get(i));
		      	}
		      	pBuf.append("')");
		      }
        }
      	else{
	        if(fOp == OPERATOR_ANY){
	          pBuf.append("(");
	        }
	        else
	          if(fOp == OPERATOR_NANY){
	            pBuf.append("not(");
	          }
	        if(fValues.size() == 1){
	          pBuf.append("str");
	          pBuf.append(".");
	          pBuf.append("sys_xdbbody$");
	          pBuf.append(" ");
		        pBuf.append((fOp == OPERATOR_NALL) ? "not like '" : "like '%");
	          xEscapeSqlLike(pBuf, (String)fValues.get(0));
	          pBuf.append("%' escape '\\'");
	        }
	        else{
	          pBuf.append("str");
	          pBuf.append(".");
	          pBuf.append("sys_xdbbody$");
	          pBuf.append(" ");
		        pBuf.append((fOp == OPERATOR_NALL) ? "not like '" : "like '");
	          xEscapeSqlLike(pBuf, (String)fValues.get(0));
	          for(int i=1; i < fValues.size(); i++){
	            pBuf.append((fOp == OPERATOR_ANY) || (fOp == OPERATOR_NANY) ? "%' escape '\\' or " : "%' escape '\\' and ");
	            pBuf.append("str");
	            pBuf.append(".");
	            pBuf.append("sys_xdbbody$");
	            pBuf.append(" ");
		        pBuf.append((fOp == OPERATOR_NALL) ? "not like '" : "like '%");
	            xEscapeSqlLike(pBuf, (String)fValues.get(i));
	          }
	          pBuf.append("%' escape '\\'");
	        }
	        if((fOp == OPERATOR_ANY) || (fOp == OPERATOR_NANY)){
	          pBuf.append(") ");
	        }
        }
      }
      else{
        // attrTxt always uses LIKE patterns and ignores op2. Any other fAttr appends nothing, but
        // startElement stores only the three known constants.
        if(fAttr == "attrTxt"){
          pBuf.append("itxt");
          pBuf.append(".");
          pBuf.append("ns");
          pBuf.append(" = '");
          xEscapeSql(pBuf, fNs);
          pBuf.append("' and ");
          
          pBuf.append("itxt");
          pBuf.append(".");
          pBuf.append("nm");
          pBuf.append(" = '");
          xEscapeSql(pBuf, fNm);
          pBuf.append("' and ");
          
          if(fOp == OPERATOR_ANY){
            pBuf.append("(");
          }
          else
            if(fOp == OPERATOR_NANY){
              pBuf.append("not(");
            }
          if(fValues.size() == 1){
            pBuf.append("itxt");
            pBuf.append(".");
            pBuf.append("sys_xdbbody$");
            pBuf.append(" ");
		        pBuf.append((fOp == OPERATOR_NALL) ? "not like '" : "like '%");
            xEscapeSqlLike(pBuf, (String)fValues.get(0));
            pBuf.append("%' escape '\\'");
          }
          else{
            pBuf.append("itxt");
            pBuf.append(".");
            pBuf.append("sys_xdbbody$");
            pBuf.append(" ");
		        pBuf.append((fOp == OPERATOR_NALL) ? "not like '" : "like '");
            xEscapeSqlLike(pBuf, (String)fValues.get(0));
            for(int i=1; i < fValues.size(); i++){
              pBuf.append((fOp == OPERATOR_ANY) || (fOp == OPERATOR_NANY) ? "%' escape '\\' or " : "%' escape '\\' and ");
              pBuf.append("itxt");
              pBuf.append(".");
              pBuf.append("sys_xdbbody$");
              pBuf.append(" ");
		        pBuf.append((fOp == OPERATOR_NALL) ? "not like '" : "like '%");
              xEscapeSqlLike(pBuf, (String)fValues.get(i));
            }
            pBuf.append("%' escape '\\'");
          }
          if((fOp == OPERATOR_ANY) || (fOp == OPERATOR_NANY)){
            pBuf.append(") ");
          }
        }
      }
  }

  /**
   * Mirrors what startElement reads: op2 is written only when set, and every collected word
   * becomes a <w> child, so a reloaded expression gets the same fields.
   */
  public final void hWriteXmlExp(IHXmlWriter pWriter) throws Exception{
    //Ex. <exp type="..." attr="attrStr" ns="" nm="attr1&2" op="All/NAll/Any/NAny/" op2="Eq/Begin"> <w>xxx</w> <w>yyy</w> </exp>
    pWriter.hWriteStartTag("exp");
    pWriter.hWriteAttribut("type", fType);
    pWriter.hWriteAttribut(TAG_EXP_ATT_TYPE_ATTR, fAttr);
    pWriter.hWriteAttribut(TAG_EXP_ATT_NS, fNs);
    pWriter.hWriteAttribut(TAG_EXP_ATT_NM, fNm);
    pWriter.hWriteAttribut(TAG_EXP_ATT_OPERATOR, fOp);
  	if(fOp2 != null){
      pWriter.hWriteAttribut(TAG_EXP_ATT_OPERATOR2, fOp2);
  	}
    pWriter.hWriteEndOpenTag();
    for(int i=0; i< fValues.size(); i++){
      String vVal = (String) fValues.get(i);
      
      pWriter.hWriteOpenTag(TAG_EXP_WORD);
      pWriter.hWriteText(vVal);
      pWriter.hWriteCloseTag(TAG_EXP_WORD);
    }
    pWriter.hWriteCloseTag("exp");
  }

  /**
   * An <exp> element sets attr, op and op2 from its attributes, with defaults attrStr, Any and Eq.
   * Any other value throws SAXException. A <w> element starts a new word.
   */
  public void startElement(String pNamespaceURI, String pLocalName, String pQName, Attributes pAtts) throws SAXException {
    if(pLocalName.equals("exp")){
      fAttr = pAtts.getValue(TAG_EXP_ATT_TYPE_ATTR);
      if(fAttr == null){
        fAttr = "attrStr";
      }
      else{
        // Reassigning the literal swaps the parsed string for the interned constant that
        // hNeedTable and hWriteSqlClause compare by reference.
        if(fAttr.equals("attrStr")){
          fAttr = "attrStr";
        }
        else
        if(fAttr.equals("attrLStr")){
          fAttr = "attrLStr";
        }
        else
        if(fAttr.equals("attrTxt")){
          fAttr = "attrTxt";
        }
        else{
          throw new SAXException("Le type d'attribut '"+fAttr+"' est inconnu pour une recherche sur les attributs de chaines de caractères. Valeurs autorisées : "+"attrStr"+", "+"attrLStr"+", "+"attrTxt"+".");
        }
      }
      
      fOp = pAtts.getValue(TAG_EXP_ATT_OPERATOR);
      if(fOp == null){
        fOp = OPERATOR_ANY;
      }
      else{
        if(fOp.equals(OPERATOR_ANY)){
          fOp = OPERATOR_ANY;
        }
        else
          if(fOp.equals(OPERATOR_NANY)){
            fOp = OPERATOR_NANY;
          }
          else
            if(fOp.equals(OPERATOR_ALL)){
              fOp = OPERATOR_ALL;
            }
            else
              if(fOp.equals(OPERATOR_NALL)){
                fOp = OPERATOR_NALL;
              }
              else{
                throw new SAXException("Le type d'opérateur '"+fOp+"' est inconnu pour une recherche sur les attributs de chaines de caractères. Valeurs autorisées : "+ OPERATOR_ANY+" (défaut), "+OPERATOR_NANY+", "+OPERATOR_ALL+", "+OPERATOR_NALL+".");
              }
      }
      
      // op2 is only read for the two kinds whose SQL has an Eq/Begin choice. A missing op2 means
      // Eq.
      if( (fAttr == "attrStr") || (fAttr == "attrLStr") ){
      	fOp2 = pAtts.getValue(TAG_EXP_ATT_OPERATOR2);
        if(fOp2 == null){
        	fOp2 = OPERATOR2_EQ;
        }
        else{
          if(fOp2.equals(OPERATOR2_EQ)){
          	fOp2 = OPERATOR2_EQ;
          }
          else
            if(fOp2.equals(OPERATOR2_BEGIN)){
            	fOp2 = OPERATOR2_BEGIN;
            }
            else{
              throw new SAXException("Le type du 2ème opérateur '"+fOp2+"' est inconnu pour une recherche sur les attributs de chaines de caractères. Valeurs autorisées : "+OPERATOR2_EQ+", "+OPERATOR2_BEGIN+".");
            }
        }
      }
      
      // Stored as given; SAX getValue returns null when the attribute is absent.
      fNs = pAtts.getValue(TAG_EXP_ATT_NS);
      fNm = pAtts.getValue(TAG_EXP_ATT_NM);
    }
    else
    if(pLocalName.equals(TAG_EXP_WORD)){
      // The reset keeps text from outside or before this <w> out of the new word.
      fCurrentWord = null;
    }
  }

  /**
   * An empty <w/> leaves fCurrentWord null after the reset in startElement, so no value is added.
   */
  public void endElement(String pNamespaceURI, String pLocalName, String pQName) throws SAXException {
    if(pLocalName.equals(TAG_EXP_WORD)){
      if( fCurrentWord != null ){
        fValues.add(fCurrentWord);
      }
    }
  }

  /**
   * A parser may deliver one text node in several chunks, so the chunks are concatenated, e.g.
   * "ab" then "c" gives "abc".
   */
  public void characters(char[] pCh, int pStart, int pLength) throws SAXException {
    if(fCurrentWord != null){
      fCurrentWord = fCurrentWord.concat(new String(pCh, pStart, pLength));
    }
    else{
      fCurrentWord = new String(pCh, pStart, pLength);
    }
  }
}
