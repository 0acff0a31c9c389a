/*
 * Builds a WService from XML as a SAX handler. xStartElement turns intitule, icone and descriptif
 * elements into data objects attached to the service being loaded, and xEndElement hands any text
 * gathered meanwhile to the pending data object. An import element parses another file with this
 * same handler in a fresh parser, so its elements feed the same service, and fSousDocument
 * suppresses that file's document start and end. The document source must be set through
 * hSetDocSource before parsing, since each href is resolved against it.
 */
package com.velvevo.m.co.service;

import com.velvevo.m.co.donnee.HSDonneeMgr;
import com.velvevo.m.co.donnee.IWSDonnee;
import com.velvevo.m.co.prescription.IWPrescription;
import com.velvevo.m.co.univers.IWUnivers;
import com.velvevo.s.co.source.IHSource;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.util.xml.HExtraitSaxHandler;
import com.velvevo.s.fw.util.xml.HExtraitSaxHandlerToText;

import java.io.InputStream;

import org.apache.xerces.parsers.SAXParser;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Unmarshaller XML > WService
 */
public abstract class HServiceLoader extends HExtraitSaxHandler implements IWServiceLoader {
  
 	/**
 	 * Element names compared with the SAX local name in xStartElement.
 	 */
 	protected static final String TAG_IMPORT						= "import"; 

  protected static final String TAG_DESCRIPTIF							= "descriptif";
  protected static final String TAG_INTITULE								= "intitule";
  protected static final String TAG_ICONE								= "icone";
  

 	protected static final String TAG_ROOT_ATT_CODE = "code";
  protected static final String TAG_ROOT_ATT_RACINE_XPATH						= "racine";

 	/**
 	 * Attribute names: type selects the kind of data object, and href points to an external file.
 	 */
 	protected static final String TAG_XXX_ATT_HREF			= "href";
 	protected static final String TAG_XXX_ATT_TYPE			= "type";
 	protected static final String TAG_XXX_ATT_LANGAGE		= "langage";
 	
  protected   IWUnivers  fUnivers = null;
  protected   IWPrescription fPrescription = null;
  
	/**
	 * Parse state: the service being filled, the data object waiting for its text, the source used
	 * to resolve href, and whether an imported file is being read.
	 */
	protected WService fCurrentService = null;
	protected HExtraitSaxHandlerToText fSaxHandlerToText = null;
	protected IWSDonnee fCurrentDonnee = null;
	protected IHSource fCurrentDocSource = null;
	protected boolean fSousDocument = false;

  /**
   *  Execute la methode de la classe mere seulement si n'est pas un document  importé
   */
  public void endDocument() throws SAXException {
    // An imported file shares this handler, so its endDocument must not end the outer document.
    if(!fSousDocument) super.endDocument();
  }

  public void hSetDocSource(IHSource pDocSource){
    fCurrentDocSource = pDocSource;
  }
  
  /**
   * Initialise la prescription de chargement
   */
  public void hSetPrescription(IWPrescription pPrescription){
    fPrescription = pPrescription;
    // A null prescription leaves the universe unchanged.
    if(fPrescription !=null){
      fUnivers = fPrescription.hGetUnivers();
    }
  }
  
  /**
   * Initialise l'univers de chargement
   */
  public void hSetUnivers(IWUnivers pUnivers){
    fUnivers = pUnivers;
  }
  
  /**
   *  Execute la methode de la classe mere seulement si n'est pas un document importé
   */
  public void startDocument() throws SAXException {
    if(!fSousDocument) super.startDocument();
  }
  
  
  
  /**
   * Affecte le texte accumulé à la donnée en cours de chargement, s'il y en a une.
   */
  protected void xEndElement(String pNamespaceURI, String pLocalName,String pQName) throws Exception {
    if(fCurrentDonnee!=null){
    	// Text gathered since the data element started; an element with no text gets the empty
    	// string rather than no value.
    	if(fSaxHandlerToText.hGetStringBuffer().length()>0){
    		try{
          fCurrentDonnee.wSetValue(fCurrentService, fSaxHandlerToText.hGetStringBuffer().substring(0), fCurrentDocSource);
        }catch(Exception e){
          HLogMgr.hPublishException(e, "Echec lors de l'affectation du contenu d'une donnée de type "+fCurrentDonnee.getClass().getName());
        }
      }else{
        try{
          fCurrentDonnee.wSetValue(fCurrentService, "", fCurrentDocSource);
        }catch(Exception ee){
          HLogMgr.hPublishException(ee, "Echec lors de l'affectation d'une chaine vide ('') dans une donnée de type "+fCurrentDonnee.getClass().getName());
        }
      }
      // Cleared so that later element ends, such as the parent's, do not assign the value again.
      fCurrentDonnee = null;
    }
  }


	public IWSDonnee xNewDonnee(String pType, Attributes pAttribs) throws Exception{
		IWSDonnee vDonnee = null;
		String vHref  = null;
		vHref = pAttribs.getValue(TAG_XXX_ATT_HREF);
		// An empty href counts as absent, and the value is then read inline.
		if(vHref!=null && !vHref.equals("")){
			try{
				vDonnee = HSDonneeMgr.hNewDonneeParRef(pType, fCurrentService, fCurrentDocSource.hFindSourceFromFile(vHref));
			}catch(Exception e){
				throw (Exception)HLogMgr.hAddMessage(e, "Echec à l'ajout d'une donnée de type '" + pType + "' et de ref externe '" +vHref +"'.");
			}
		}else{
			try{
				vDonnee = HSDonneeMgr.hNewDonnee(pType, fCurrentService,fCurrentDocSource);
        // A false result means the data object does not read its own content, so the text goes
        // into a shared buffer that is created once with room for 256 chars, emptied for each new
        // data element and attached to the current reader.
        if(!vDonnee.wSetValueParSaxHandler(fCurrentService,this,fCurrentDocSource)){
          fCurrentDonnee = vDonnee;
          if(fSaxHandlerToText==null){
            fSaxHandlerToText = new HExtraitSaxHandlerToText();
            fSaxHandlerToText.hSetStringBuffer(new StringBuffer(256));
          }
          fSaxHandlerToText.hGetStringBuffer().setLength(0);
          fSaxHandlerToText.hSetXmlReader(fXMLReader);
        }
			}catch(Exception e){
				throw (Exception)HLogMgr.hAddMessage(e, "Echec à l'ajout d'une donnée de type '" + pType + "'.");
			}
		}
		return vDonnee;
	}
  
  public IWSDonnee xNewDonnee(Attributes pAttribs) throws Exception{
    return xNewDonnee(pAttribs.getValue(TAG_XXX_ATT_TYPE), pAttribs);
  }
  
	protected boolean xStartElement(String pNamespaceURI, String pLocalName, String pQName,Attributes pAttribs) throws Exception {
    boolean vOk = false;

    // These three tags count only while a service is being loaded.
    if(fCurrentService!=null){
      if(pLocalName.equals(TAG_INTITULE)){
       fCurrentService.xSetIntitule(xNewDonnee(pAttribs));
        vOk = true;
      }else if(pLocalName.equals(TAG_ICONE)){
        fCurrentService.xSetIcone(xNewDonnee(pAttribs));
         vOk = true;
       }else if(pLocalName.equals(TAG_DESCRIPTIF)){
        fCurrentService.xSetDescriptif(xNewDonnee(pAttribs));
         vOk = true;
       }
    }

    if(pLocalName.equals(TAG_IMPORT)){
      String vHref  = null;
      vHref = pAttribs.getValue(TAG_XXX_ATT_HREF);
      // Source, sub-document flag and reader are saved here and restored in finally, so the outer
      // parse resumes with its own state even when the import fails.
      IHSource vPreviousSource = fCurrentDocSource;
      boolean vPreviousSousDocument = fSousDocument;
      XMLReader vPreviousXmlReader = fXMLReader;
      InputStream vInputStream = null;
      try{
        fCurrentDocSource = fCurrentDocSource.hFindSourceFromFile(vHref);
        vInputStream = fCurrentDocSource.hGetInputStream();
        if(vInputStream==null) throw HLogMgr.hNewException( "Le fichier '"+vHref+"' ("+fCurrentDocSource+") est introuvable.");
        InputSource vIS = new InputSource(vInputStream);
        // The system id lets relative references inside the imported file resolve from its own
        // location.
        vIS.setSystemId(fCurrentDocSource.hGetSystemId());
        fXMLReader = new SAXParser();
        // Set before parsing so that the imported file's startDocument and endDocument are
        // skipped.
        fSousDocument = true;
        fXMLReader.setContentHandler(this);
        fXMLReader.setEntityResolver(fCurrentDocSource);
        fXMLReader.parse(vIS);
        vIS.getByteStream().close();
        fCurrentDocSource.hSetUsed();
      }catch(Throwable ee){
        HLogMgr.hPublishException(ee, "Echec à l'import du fichier '"+vHref+".");
        if(vInputStream!=null)vInputStream.close();
      }finally{
        fCurrentDocSource = vPreviousSource;
        fSousDocument = vPreviousSousDocument;
        fXMLReader = vPreviousXmlReader;
      }
      // An import counts as handled even when it failed.
      vOk = true;
    }
    return vOk;
  }
}
