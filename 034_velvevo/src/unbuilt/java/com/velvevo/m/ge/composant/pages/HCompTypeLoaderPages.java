/*
 * Parses the "Pages" component-type XML through SAX callbacks and fills an HComposantTypePages
 * with the default page, page URL base, step and declared pages. A "page" start tag creates an
 * XPage, adds it to the type and makes it the current page. Later elements go to that page until
 * its end tag clears it. Elements it does not handle fall back to the parent loader.
 */
package com.velvevo.m.ge.composant.pages;

import com.velvevo.m.co.composant.HComposantTypeLoader;

import org.xml.sax.Attributes;

/**
 * Définition du chargeur de type du composant "Pages"
 *
 */
public class HCompTypeLoaderPages extends HComposantTypeLoader{
	public static final String TAG_PAGEDEFAUT = "pagedefaut";
	public static final String TAG_URLPAGE = "urlPage";
	public static final String TAG_STEP = "step";
	public static final String TAG_PAGE = "page";
	public static final String TAG_PAGE_MODELE = "modele";
	public static final String TAG_PAGE_ZONE = "zone";
	public static final String TAG_PAGE_ACTIF = "actif";
	public static final String TAG_PAGE_SCRIPTAVANTENTREE = "scriptavantentree";
	public static final String TAG_PAGE_SCRIPTAVANTSORTIE = "scriptavantsortie";
	public static final String TAG_PAGE_INFO = "info";
	
	
	public static final String TAG_XXX_ATT_CODE = "code";
	public static final String TAG_XXX_ATT_CLE = "cle";
	
	/**
	 * Page courante traité.
	 */
	protected XPage fCurrentPage = null;
	

	/**
	 * Constructeur du chargeur d'un type de composant.
	 */
	public HCompTypeLoaderPages(){
		super(TAG_PAGE);
	}
	
	
	/** {@inheritDoc} */
	protected void xEndElement(String pNamespaceURI, String pLocalName, String pQName) throws Exception {
		// Closing a "page" only drops the current page and skips the parent's end handling, so
		// following elements are no longer routed to that page.
		if(fCurrentPage!=null && pLocalName.equals(TAG_PAGE)){
			fCurrentPage= null;
		}else{
			super.xEndElement(pNamespaceURI, pLocalName, pQName);
		}
	}
	
	public Class xGetClassComposantType(){
		// The class is resolved by name on first call and cached in a static field, and a missing
		// class becomes a NoClassDefFoundError.
		return sComposantTypePagesClass == null ? (sComposantTypePagesClass = classForName("com.velvevo.m.ge.composant.pages.HComposantTypePages")) : sComposantTypePagesClass;
	}

	/** {@inheritDoc} */
	protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception{
		boolean vResult = true;
		// Without a component type under construction, every element goes straight to the parent
		// loader.
		if (fCurrentCompType != null) {
			HComposantTypePages vCompType = (HComposantTypePages)fCurrentCompType;
			if (TAG_PAGEDEFAUT.equals(pLocalName)) {
				vCompType.xSetPageDefaut(xNewDonnee(pAttributes));
			}else if (TAG_URLPAGE.equals(pLocalName)) {
				vCompType.xSetUrlPage(xNewDonnee(pAttributes));				
			}else if (TAG_STEP.equals(pLocalName)) {
				vCompType.xSetStep(xNewDonnee(pAttributes));
				
			}else if(TAG_PAGE.equals(pLocalName)){
				// XPage turns a missing or empty code into "defaut", and a duplicate code is
				// logged but still appended.
				fCurrentPage = new XPage(pAttributes.getValue(TAG_XXX_ATT_CODE));
				vCompType.xAddPage(fCurrentPage);
			}else if(fCurrentPage!=null){
				// Inside an open page, other elements such as zone, info, modele, actif and the
				// script tags are handled by the page itself.
				fCurrentPage.xStartElement(this,pUri, pLocalName, pQName, pAttributes);
			}else{
				vResult=super.xStartElement(pUri,pLocalName,pQName,pAttributes);
			}		
		}else{
			vResult=super.xStartElement(pUri,pLocalName,pQName,pAttributes);
		}			
		return vResult;
	}
	
	static private Class sComposantTypePagesClass;
	static Class classForName(String pClassName){
	  try {
	    return Class.forName(pClassName);
	  } catch (ClassNotFoundException pEx) {
	    throw new NoClassDefFoundError(pEx.getMessage());
	  }
	}
	
}
