/*
 * Search expression restricting items by schema. The item's id_ss must be (Is) or must not be
 * (NIs) among the ids that repos.pkg_ss.idss_of returns for each (sp, cd) pair. Each <ss> element
 * read by startElement adds one pair to a flat list. hWriteSqlClause unions one select per pair
 * inside an in/not in list, and hWriteXmlExp writes the pairs back as <ss> elements.
 */
package com.velvevo.m.bdp.item.ora.search;

import com.velvevo.s.fw.util.xml.IHXmlWriter;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Recherche par type d'item (selon son schéma)
 */
public class HSearchExpOnItemType extends HSearchExpOn implements IWSearchExp{

	public static final String TAG_EXP_ATT_OPERATOR = "op";

  public static final String OPERATOR_IS   = "Is"   ;
  public static final String OPERATOR_NIS  = "NIs"  ;
  public static final String TAG_EXP_SS = "ss";
  public static final String TAG_EXP_SS_ATT_CD = "cd";
  public static final String TAG_EXP_SS_ATT_SP = "sp";
  
  /**
   * Is applies when the op attribute is missing.
   */
  protected String fOp   = OPERATOR_IS;
  // Paires successives (sp, cd)
  protected List   fList = new ArrayList();

	public final void hWriteSqlClause(StringBuffer pBuf){
  	// A reference comparison, which holds because startElement stores only the class constants.
  	if(fOp == OPERATOR_NIS){
      pBuf.append("i.xmldata.id_ss not in (");
  	}
  	else
      pBuf.append("i.xmldata.id_ss in (");
	  
	  // Each pass reads two entries, so i steps by two. With two pairs the result is
	  // "i.xmldata.id_ss in (select * from table(repos.pkg_ss.idss_of('a','b')) union select *
	  // from table(repos.pkg_ss.idss_of('c','d')))". With an empty list only "in ()" is written.
	  for(int i = 0 ; i < fList.size(); i++){
		  if(i > 0){
		    pBuf.append(" union ");
		  }
		  // The inner i++ moves to the cd entry of the pair; the loop's i++ then moves to the next
		  // pair's sp.
		  String vSp = (String) fList.get(i++); 
		  String vCd = (String) fList.get(i);
			pBuf.append("select * from table(repos.pkg_ss.idss_of('");
		  xEscapeSql(pBuf, vSp);
			pBuf.append("','");
		  xEscapeSql(pBuf, vCd);
		  pBuf.append("'))");
	  }
	  pBuf.append(")");
  }

	public final void hWriteXmlExp(IHXmlWriter pWriter) throws Exception{
	  //Ex. <exp type="itemType"> <ss sp="..EDUCATION.." cd="..SCORMIMS.."/> <ss sp="..EDUCATION.." cd="..LOM.."/></exp>
	  pWriter.hWriteStartTag("exp");
	  pWriter.hWriteAttribut("type", fType);
	  if(fOp != null){
	  	pWriter.hWriteAttribut(TAG_EXP_ATT_OPERATOR, fOp);
	  }
	  pWriter.hWriteEndOpenTag();
	  
	  // Same two-step walk over the flat list as in hWriteSqlClause.
	  for(int i = 0 ; i < fList.size(); i++){
		  String vSp = (String) fList.get(i++); 
		  String vCd = (String) fList.get(i);
	    pWriter.hWriteStartTag(TAG_EXP_SS);
	    pWriter.hWriteAttribut(TAG_EXP_SS_ATT_SP, vSp);
	    pWriter.hWriteAttribut(TAG_EXP_SS_ATT_CD, vCd);
	    pWriter.hWriteEndEmptyTag();
	  }
	  pWriter.hWriteCloseTag("exp");
	}
	
	public void startElement(String pNamespaceURI, String pLocalName, String pQName, Attributes pAtts) throws SAXException {
		if(pLocalName.equals("exp")){
	    fOp = pAtts.getValue(TAG_EXP_ATT_OPERATOR);
	    if(fOp == null){
	      fOp = OPERATOR_IS;
	    }
	    else{
	      if(fOp.equals(OPERATOR_IS)){
	        fOp = OPERATOR_IS;
	      }
	      else
	      if(fOp.equals(OPERATOR_NIS)){
	        fOp = OPERATOR_NIS;
	      }
	      else{
	        throw new SAXException("Le type d'opérateur '"+fOp+"' est inconnu pour une recherche sur le modèle d'un item. Valeurs autorisées : "+OPERATOR_IS+" (défaut), "+OPERATOR_NIS+".");
	      }
      }
		}
		else
		if(pLocalName.equals(TAG_EXP_SS)){
			// sp and cd are always added together, even when null, so the list size stays even and
			// the pairs stay aligned.
			fList.add(pAtts.getValue(TAG_EXP_SS_ATT_SP));
			fList.add(pAtts.getValue(TAG_EXP_SS_ATT_CD));
		}
	}
}
