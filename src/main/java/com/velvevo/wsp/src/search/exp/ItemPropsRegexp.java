/*
 * Search expression over a named, possibly multi-valued property whose test is a regular
 * expression, read from XML either as a regexp attribute or from a nested regexp element.
 */
package com.velvevo.wsp.src.search.exp;

import com.velvevo.src.search.ISearchFunction;
import com.velvevo.src.search.func.ImmutableFunc;
import com.velvevo.src.search.helpers.base.ExpPropNameBase;
import com.velvevo.src.search.helpers.base.ExpPropNameMultiValBase;

import eu.velvevo.fw.util.xml.IFragmentSaxHandler;

import java.util.regex.Pattern;

import org.xml.sax.Attributes;

public class ItemPropsRegexp extends ExpPropNameMultiValBase{	
	public static String ID = "ItemPropsRegexp";
	
	/**
	 * Stays the NULL function until a pattern is set or parsed.
	 */
	protected ISearchFunction fRegexp = ImmutableFunc.NULL;
	
	public String getIdExp(){
		return ID;
	}
  
	public ISearchFunction getRegexp(){
		return fRegexp;
	}
  
	public ItemPropsRegexp setRegexp(Pattern pPattern){
		fRegexp = new ImmutableFunc(pPattern);
		return this;
	}

  public class RegexpSaxHandler extends ExpPropNameBase.PropNameSaxHandler{
    public RegexpSaxHandler() {
      super(ItemPropsRegexp.this);
    }
    
    @Override
    protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception{
      // A nested regexp element supplies the pattern, and every element is still passed to the
      // base handler for the property name.
      if(pLocalName == "regexp") {
        fRegexp = newFunc(pAttributes);
      }
      return super.xStartElement(pUri, pLocalName, pQName, pAttributes);
    }
  }
	
	public IFragmentSaxHandler initFromXml(Attributes pAtts) throws Exception{
	  boolean vPropNameOk = initPropName(pAtts);
    initMultiValued(pAtts);
		// An invalid pattern throws from compile and stops initialisation. With the attribute
		// present, a handler is returned only when initPropName reported false.
		String vRegexp = pAtts.getValue("regexp");
		if(vRegexp != null){
      fRegexp = new ImmutableFunc(java.util.regex.Pattern.compile(vRegexp));
      return vPropNameOk ? null : new ExpPropNameBase.PropNameSaxHandler(this);
		}
		return new RegexpSaxHandler();
	}
}
