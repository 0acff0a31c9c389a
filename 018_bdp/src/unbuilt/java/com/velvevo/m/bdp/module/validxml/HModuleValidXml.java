package com.velvevo.m.bdp.module.validxml;

import com.velvevo.m.bdp.item.HItemDef;
import com.velvevo.m.bdp.item.HRes;
import com.velvevo.m.bdp.item.IHItem;
import com.velvevo.m.bdp.item.base.HProblem;
import com.velvevo.m.bdp.itemtype.IHItemType;
import com.velvevo.m.bdp.module.HModule;
import com.velvevo.m.bdp.module.genitem.IHModuleGenItem;
import com.velvevo.m.bdp.transaction.IHTransaction;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.util.xml.HXPathContextDyn;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.xerces.impl.XMLEntityManager;
import org.apache.xerces.impl.dtd.DTDGrammar;
import org.apache.xerces.impl.dtd.XMLDTDDescription;
import org.apache.xerces.impl.xs.SchemaGrammar;
import org.apache.xerces.xni.XMLResourceIdentifier;
import org.apache.xerces.xni.XNIException;
import org.apache.xerces.xni.parser.XMLEntityResolver;
import org.apache.xerces.xni.parser.XMLErrorHandler;
import org.apache.xerces.xni.parser.XMLInputSource;
import org.apache.xerces.xni.parser.XMLParseException;
import org.apache.xml.dtm.DTM;

/**
 * Fills an item by parsing its XML stream, validating against a DTD grammar that is built lazily
 * from the definition given to wSetDtdGrammar. While that grammar loads, this object is also the
 * entity resolver and error handler, so problems are added to the item type's compile problems
 * rather than to an item.
 */
public class HModuleValidXml extends HModule implements IHModuleGenItem, XMLEntityResolver, XMLErrorHandler {

	//Dfinitions des grammaires XML correspondant  lapplication
	protected String[] fDtdDefinition = null; // [fSpace,fCode,fUriRes,rootName]
	
	//Grammaires calcules
	protected DTDGrammar fDtdGrammar = null; 
	/**
	 * Captured from the same loader as fDtdGrammar and reset with it, then handed to every parser
	 * built in hFillItem.
	 */
	protected XMLEntityManager fXMLEntityManager = null;
	
	//grammaire XSD
	protected SchemaGrammar fXsdGrammar = null; 

	//Liste des contrles supplmentaires
	protected List fControls = new ArrayList(); 
	
	//Pool de parser
	protected ArrayList fPoolParsers = new ArrayList();
	
	//Variable denvironnement
	protected IHTransaction fTransaction = null; 
	/**
	 * Streams opened while the grammar loads, including the ones that includes open through
	 * HXMLInputSource. All are closed and the list is cleared in xGetDtdGrammar's finally.
	 */
	protected ArrayList fListStreamOpened = new ArrayList();
	/**
	 * Expanded system ids already resolved. A second request for one gets an empty source instead
	 * of being read again.
	 */
	protected ArrayList fListDtdAlreadyRead = null;
	
	//-------------------------
	//Classes internes
	//-------------------------
	
	public abstract static class XControl {
		/**
		 * When non-null, wAddControl replaces an existing control with the same key instead of
		 * appending.
		 */
		protected String fKey = null;
		protected String fTypeProblem = null;
		protected String fCodeProblem = null;
		protected String fMessageProblem = null;
		protected String fDetailProblem = null;
		
		/**
		 * 
		 * @param pTypeProblem Error, Warning
		 * @param pCodeProblem
		 * @param pMessageProblem
		 * @param pDetailsProblem
		 */
		public void hSetProblem(String pTypeProblem, String pCodeProblem, String pMessageProblem, String pDetailsProblem) {
			fTypeProblem = pTypeProblem;
			fCodeProblem = pCodeProblem;
			fMessageProblem = pMessageProblem;
			fDetailProblem = pDetailsProblem;
		}
		
		/**
		 * Only the exact type "Error" gives a content error. Anything else, null included, gives a
		 * warning.
		 */
		protected void xAddProblem(IHItem pItem) {
			if("Error".equals(fTypeProblem)) { //$NON-NLS-1$
				pItem.hAddContentError(fCodeProblem, fMessageProblem, fDetailProblem);
			}
			else {
				pItem.hAddContentWarning(fCodeProblem, fMessageProblem, fDetailProblem);
			}
		}
		
		/**
		 * Run only after a parse that did not throw, with the handler holding what that parse saw.
		 */
		public abstract void hValidateItem(HModuleValidXml pModule, HXniErrorHandler pErrorHandler, IHItem pItem);
	}
	
	public static class XControlNoDeclXml extends XControl{
		public XControlNoDeclXml() {
			super();
		}

		@Override	
		public void hValidateItem(HModuleValidXml pModule, HXniErrorHandler pErrorHandler, IHItem pItem) {
			// The problem is raised when the handler recorded no XML version.
			if(pErrorHandler.fVersionXml==null) {
				xAddProblem(pItem);
			}
		}
	}
	
	/**
	 * With EQ the problem is raised when the value is in the list; with DIFF, when it is not.
	 */
	public static class XControlInitialEncoding extends XControl{
		
		public static final String EQ = "egal"; //$NON-NLS-1$
		public static final String DIFF = "diff"; //$NON-NLS-1$
		public static final String VALUE_NULL = "null"; //$NON-NLS-1$
		
		protected String fOp = EQ;
		protected boolean fNullInList = false;
		protected List fValues = new ArrayList();
		
		public XControlInitialEncoding(String pOp, String pValues) {
			super();
			// Any op other than "diff" falls back to EQ. A null op throws here.
			if(pOp.equals(DIFF)) {
				fOp = DIFF;
			}
			// Tokens are trimmed, and "null" is a flag, not a value. Example: "UTF-8, null
			// ,ISO-8859-1" gives fValues [UTF-8, ISO-8859-1] and fNullInList true.
			StringTokenizer vSt = new StringTokenizer(pValues,","); //$NON-NLS-1$
			while(vSt.hasMoreTokens()) {
				String vVal = vSt.nextToken().trim();
				if(vVal.equals(VALUE_NULL)) {
					fNullInList = true;
				}
				else {
					fValues.add(vVal);
				}
			}
		}
		
		@Override	
		public void hValidateItem(HModuleValidXml pModule, HXniErrorHandler pErrorHandler, IHItem pItem) {
			xValidateItem(pErrorHandler.fInitialEncoding,pItem);
		}
		
		protected void xValidateItem(String pVal, IHItem pItem) {
			if(pVal!=null) { //L'encoding initial n'est pas nul
				boolean vIsInList = false;
				for(int i=0;i<fValues.size();i++) {
					if(((String)fValues.get(i)).equals(pVal)) {
						vIsInList = true;
						break;
					}
				}
				// Identity comparison holds because fOp only ever holds the EQ or DIFF constant.
				if(vIsInList && fOp==EQ) {
					xAddProblem(pItem);
				}
				else if(!vIsInList && fOp==DIFF) {
					xAddProblem(pItem);
				}
			}
			else { // L'encoding initial est nul (cela corresppond  une compatibilit descendante avec l'enc par dfaut UTF8)
				// An absent value is matched only against the "null" token. Example: EQ with
				// "null" reports every item whose value is null.
				if( fNullInList && fOp==EQ) {
					xAddProblem(pItem);
				}
				else if(!fNullInList && fOp==DIFF) {
					xAddProblem(pItem);
				}
			}
		}
	}
	
	/**
	 * Same rules as the parent, applied to the declared encoding instead of the initial one.
	 */
	public static class XControlDeclaredEncoding extends XControlInitialEncoding{
		public XControlDeclaredEncoding(String pOp, String pValues) {
			super(pOp,pValues);
		}
		
		@Override	
		public void hValidateItem(HModuleValidXml pModule, HXniErrorHandler pErrorHandler, IHItem pItem) {
			xValidateItem(pErrorHandler.fDeclaredEncoding,pItem);
		}
	}
	
	//-------------------------
	//Constructeurs
	//-------------------------
	public HModuleValidXml(IHItemType pItemType, String pCdModule) {
		super( pItemType, pCdModule);
		
	}

	@Override
	public int hGetParametersType() {
		return 1;
	}

	@Override
	public void hFillItem(IHItem pItem, InputStream pStream) throws Exception {
		//Cration du parser XML
		DTDGrammar vDtdGrammar = xGetDtdGrammar();
		// The grammar may be null after a failed or missing load; the parser then runs without
		// validation.
		HXmlValidator vValidator = xGetParser(vDtdGrammar,fXMLEntityManager);
		try {
			String vUri = HRes.hGetUri(pItem.hGetSpace(), pItem.hGetCode(), null);
			XMLInputSource vSource = new XMLInputSource("", vUri ,"intern://", pStream, null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			HXniErrorHandler vHandler = new HXniErrorHandler(pItem);
			vValidator.setDocumentHandler(vHandler);
			vValidator.setErrorHandler(vHandler);
			vValidator.parse(vSource);
			
			//Execution des controles custs qui peuvent tre prsent dans le module
			for(int i=0;i<fControls.size();i++) {
				XControl vControl = (XControl)fControls.get(i);
				// An exception from the parse skips every control.
				vControl.hValidateItem(this,vHandler,pItem);
			}
		}
		catch( org.apache.xerces.xni.XNIException e) {} //Rien on a dj pris soin dajouter les erreurs via lhandler
		catch( java.io.IOException e) {
			//Erreur de lecture du flux : Le fichier est probablement mal encod
			pItem.hAddContentError("system.parser.ioexception", "Ce fichier est probablement mal encod\u00e9.", e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
		}
		catch( Exception e) {
			// Matched on the exact message text; any other exception falls through to the generic
			// error.
			if("EXPECTED_SQUARE_BRACKET_TO_CLOSE_INTERNAL_SUBSET".equals(e.getMessage())) { //$NON-NLS-1$
				pItem.hAddContentError("system.parser.dtdsquarebracket", "Echec \u00e0 la lecture des sp\u00e9cifications du DOCTYPE d\u00e9finies entre les crochets ([...]).", null); //$NON-NLS-1$ //$NON-NLS-2$
			}
			else {
				pItem.hAddContentError("system.parser.exception", "Impossible de lire ce fichier XML.",e.toString()); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		finally {
			// Runs on every path so each parser is cleaned up once.
			xFreeParser(vValidator);
		}
	}
	
	@Override
	public void hFillItem(IHItem pItem, HXPathContextDyn pXpathCtx, DTM pDtm)	throws Exception {
	}


	//-------------------------
	//Builder des grammaires
	//-------------------------
	void wSetDtdGrammar(String pRootName, String pSpace, String pCode, String pUriRes){
		// Order [space, code, uriRes, rootName] is read back by index in xGetDtdGrammar.
		fDtdDefinition = new String[4];
		fDtdDefinition[0] = pSpace;
		fDtdDefinition[1] = pCode;
		fDtdDefinition[2] = pUriRes;
		fDtdDefinition[3] = pRootName;
	}
	
	/**
	 * Synchronized so the definition is consumed by a single caller. Returns null when no
	 * definition was ever set or the load failed. A failed load is not retried until
	 * wSetDtdGrammar is called again.
	 */
	protected synchronized DTDGrammar xGetDtdGrammar(){
		//Nous ne gnrons la grammaire que si les donnes de calculs ont t placs
		if(fDtdDefinition!=null) {
			//Personnalistion des variables
			String vSpace = fDtdDefinition[0];
			String vCode = fDtdDefinition[1];
			String vUriRes = fDtdDefinition[2];
			String vRootName = fDtdDefinition[3];
			fDtdDefinition = null; //Fin des calculs on consomme la dfinition
			// Cleared first so a failed load leaves no grammar or entity manager from an earlier
			// definition.
			fDtdGrammar=null;
			fXMLEntityManager=null;
			fListDtdAlreadyRead=null;
			//Lecture de la DTD et Construction de la grammaire associe.
			InputStream vStream = null;
			String vUri = HRes.hGetUri(vSpace, vCode, vUriRes);
			try {
				try {
					// Kept in a field so resolveEntity reads includes in this same transaction. It
					// is reset in the outer finally.
					fTransaction = fItemType.hGetWorkspace().hTransactionOpen();
					HItemDef vItemDef = fItemType.hGetWorkspace().hGetItemDef(vSpace, vCode, fTransaction);
					//VERIFIER LE ITEM status
					if(vItemDef==null) {
						fItemType.wAddCompilProblem(new HProblem("Error", "system.module.validxml.dtdnotfound", "La ressource d\u00e9finissant la DTD '"+vUri+"' n'existe pas pour le module '"+fCodeModule+"'.",null)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
						return null;
					}
					fItemType.wAddUsedItem(vItemDef.fId);
					// Only status 1 or 2 is accepted.
					if(!(vItemDef.fStatus==1 || vItemDef.fStatus==2)) {
						fItemType.wAddCompilProblem(new HProblem("Error", "system.module.validxml.dtdnotvalid", "L'item contenant la DTD '"+vUri+"' pour le module '"+fCodeModule+"' nest pas dans un \u00e9tat valide.",null)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
						return null;
					}
					vStream = fItemType.hGetRepository().hGetContentAccess().hReadStream(vItemDef.fId, fItemType.hGetWorkspace().hGetItemType(vItemDef.fIdSs).hGetContentFormat(), vUriRes, null, fTransaction);
				}
				catch(Exception e) {
					fItemType.wAddCompilProblem(new HProblem("Error", "system.module.validxml.dtdnotfound", "La ressource d\u00e9finissant la DTD '"+vUri+"' n'existe pas pour le module '"+fCodeModule+"'.",HLogMgr.hGetMessage(e).hGetString())); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					return null;
				}
				try {
					// Registered before parsing so the finally closes it even when loading throws.
					fListStreamOpened.add(vStream);
					XMLInputSource vSource = new XMLInputSource("", vUri, "intern://", vStream, null); //$NON-NLS-1$ //$NON-NLS-2$
					WDtdLoader vParserGrammar = new WDtdLoader();//Creer le parser qui utilisera le loader de dtd personnalis
					vParserGrammar.setFeature("http://xml.org/sax/features/validation", true); //$NON-NLS-1$
					vParserGrammar.setFeature("http://xml.org/sax/features/external-parameter-entities", true); //$NON-NLS-1$
					vParserGrammar.setFeature("http://xml.org/sax/features/external-general-entities", true); //$NON-NLS-1$
					// Includes declared by the DTD are resolved through resolveEntity below.
					vParserGrammar.setProperty("http://apache.org/xml/properties/internal/entity-resolver", this); //$NON-NLS-1$
					vParserGrammar.setErrorHandler(this);
					// Parse errors reach error/fatalError. A fatal one also lands in the catch, so
					// two problems are recorded.
					fDtdGrammar = (DTDGrammar)vParserGrammar.loadGrammar(vSource);
					fXMLEntityManager = vParserGrammar.hGetXMLEntityManager();
					((XMLDTDDescription)fDtdGrammar.getGrammarDescription()).setRootName(vRootName);
				}
				catch( Exception ex) {
					fItemType.wAddCompilProblem(new HProblem("Error", "system.module.validxml.loadgrammardtd", "Echec au chargement de la DTD.",HLogMgr.hGetMessage(ex).hGetString())); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				}
				finally {
					//Ferme les sources ouvertes pendant la lecture de la grammaire (normalement une seule : celle sur laquelle porte le prsent calcul)
					Iterator vIt = fListStreamOpened.iterator();
					while(vIt.hasNext()) {
						InputStream vOpenStream = (InputStream)vIt.next();
						try { vOpenStream.close(); } catch(Exception ex) {}
					}
					// Emptied after closing so the next load starts with no stale streams.
					fListStreamOpened.clear();
				}
			}
			finally {
				if(fTransaction!=null) {
					// A commit failure is swallowed, and the field is always reset.
					try { fItemType.hGetWorkspace().hTransactionCommit(fTransaction); } catch(Throwable e) {}
					fTransaction=null;
				}
			}
		}
		return fDtdGrammar;
	}
	
	
	void wSetXsdGrammar	(String pRootName, String pSpace, String pCode, String pUriRes) throws Exception{
	}
	
	
	//-------------------------
	//METHODES DE COMPILATION
	//-------------------------

	/**
	 * Deux possibilits sont gres dans cette mthode
	 * - La DTD rfrence une ressource item not include
	 * - La DTD rfrence une ressource non item not include
	 * Dans les deux cas on tente de rfrencer lItem.
	 * Dans le premier cas celui-ci pourra bien sr prendre place dans la liste des items rfrencs par le Ss
	 * Mais cest aussi le cas dans le deuxime sans quoi celui-ci ne pourrait pas tre lu l'excution.
	 * Note: on signale les warning, erreur ainsi que les cycles pour chacun des inclus en mme temps.
	 
	 * @see org.apache.xerces.xni.parser.XMLEntityResolver#resolveEntity(org.apache.xerces.xni.XMLResourceIdentifier)
	 */
	public XMLInputSource resolveEntity(XMLResourceIdentifier pResourceIdentifier) throws XNIException, IOException {
		// The expanded system id is the key for the already-read check.
		String vUrl = pResourceIdentifier.getExpandedSystemId();
		XMLInputSource vResult = null;
		try {
			HRes vRes = new HRes().hParseUrl(vUrl);
			HItemDef vItemDef = fItemType.hGetWorkspace().hGetItemDef(vRes.hGetSpace(), vRes.hGetCode(), fTransaction);
			if(vItemDef!=null) {
				//Vrification des cycles et ajout de la ressource dans la liste dj enregistre
				if(fListDtdAlreadyRead==null) {
					fListDtdAlreadyRead = new ArrayList();
				}
				// Only the first request for a URL registers the used item and checks its status.
				if(!fListDtdAlreadyRead.contains(vUrl)) {
					//AJOUT DES ERREURS SUR LITEM Pr par le contexte
					fListDtdAlreadyRead.add(vUrl);
					fItemType.wAddUsedItem(vItemDef.fId);
					//VERIFIER LE ITEM status			
					if(!(vItemDef.fStatus==1 || vItemDef.fStatus==2)) {
						fItemType.wAddCompilProblem(new HProblem("Error", "system.module.validxml.includnotvalid", "Le fichier '"+vUrl+"' inclus dans '"+pResourceIdentifier.getBaseSystemId()+"' pour le module '"+fCodeModule+"' n'est pas dans un \u00e9tat valide.",null)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
					}
					else { //Faudra t'il juste mettre un warning ???
						// Reading is deferred to HXMLInputSource. It gets fListStreamOpened so its
						// stream is closed when the grammar load ends.
						vResult = new HXMLInputSource(null,pResourceIdentifier.getLiteralSystemId(), pResourceIdentifier.getBaseSystemId());
						((HXMLInputSource)vResult).hSetValues(fItemType.hGetRepository().hGetContentAccess(),fTransaction,vItemDef.fId,fItemType.hGetWorkspace().hGetItemType(vItemDef.fIdSs).hGetContentFormat(),vRes.hGetResUri(), fListStreamOpened,fItemType);
					}
				}
				else {
					//On appel une chose dfinie ==> Xerces gre pour nous le cache : on retourne une source vide
					//On ne veut surtout pas de Warning ou dErreur (Ce qui semble tre le cas si la source est null).
					vResult = new XMLInputSource(pResourceIdentifier.getPublicId(), pResourceIdentifier.getLiteralSystemId(), pResourceIdentifier.getBaseSystemId(), new StringReader(""), "UTF-8"); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
			else {
				//Ajout de l'erreur sur l'itemtype
				fItemType.wAddCompilProblem(new HProblem("Error", "system.module.validxml.includnotfound", "Le fichier '"+vUrl+"' inclus dans '"+pResourceIdentifier.getBaseSystemId()+"' n'existe pas pour le module '"+fCodeModule+"'.",null)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			}
		}
		catch(Exception e) {
			fItemType.wAddCompilProblem(new HProblem("Error", "system.module.validxml.includfailed", "Le fichier '"+vUrl+"' inclus dans '"+pResourceIdentifier.getBaseSystemId()+"' n'existe pas pour le module '"+fCodeModule+"'.",HLogMgr.hGetMessage(e).hGetString())); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}
		// Null when the item is missing, invalid or failed to load; the problem is already
		// recorded.
		return vResult;
	}

	/* (non-Javadoc)
	 * @see org.apache.xerces.xni.parser.XMLErrorHandler#error(java.lang.String, java.lang.String, org.apache.xerces.xni.parser.XMLParseException)
	 */
	public void error(String pDomain, String pKey, XMLParseException pException) throws XNIException {
		// Example: domain "D" and key "K" give code "system.module.validxml.compil.D_K".
		fItemType.wAddCompilProblem(new HProblem("Error", "system.module.validxml.compil."+pDomain+"_"+pKey, pException.getLocalizedMessage(),"Ligne: "+pException.getLineNumber()+"\n" +"Colonne: "+pException.getColumnNumber())); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
	}

	/* (non-Javadoc)
	 * @see org.apache.xerces.xni.parser.XMLErrorHandler#fatalError(java.lang.String, java.lang.String, org.apache.xerces.xni.parser.XMLParseException)
	 */
	public void fatalError(String pDomain, String pKey, XMLParseException pException) throws XNIException {
		fItemType.wAddCompilProblem(new HProblem("Error", "system.module.validxml.compil."+pDomain+"_"+pKey, pException.getLocalizedMessage(),"Ligne: "+pException.getLineNumber()+"\n" +"Colonne: "+pException.getColumnNumber())); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
		// Rethrown so the parser stops at the first fatal error.
		throw pException;
	}

	/* (non-Javadoc)
	 * @see org.apache.xerces.xni.parser.XMLErrorHandler#warning(java.lang.String, java.lang.String, org.apache.xerces.xni.parser.XMLParseException)
	 */
	public void warning(String pDomain, String pKey, XMLParseException pException) throws XNIException {
		fItemType.wAddCompilProblem(new HProblem("Warning", "system.validxml.validdtd.compil."+pDomain+"_"+pKey, pException.getLocalizedMessage(),"Ligne: "+pException.getLineNumber()+"\n" +"Colonne: "+pException.getColumnNumber())); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
	}
	
	//-------------------------
	//Mthodes DACCES
	//-------------------------
	public void wCheckCompilProblems() {
		//CA DECLENCHE LAJOUT DES ENTRIES POUR LE SUIVI
		xGetDtdGrammar();
	}
	
	//-------------------------
	//Configuration
	//-------------------------
	
	public void wAddControl(XControl pControl, String pKey) {
		// A keyed control replaces the one with the same key at its position, keeping order. A
		// null key always appends.
		if(pKey!=null) {
			pControl.fKey=pKey;
			for(int i=0;i<fControls.size();i++) {
				XControl vControl = (XControl)fControls.get(i);
				if(vControl.fKey!=null && pKey.equals(vControl.fKey)) {
					fControls.set(i,pControl);
					return;
				}
			}
			fControls.add(pControl);
		}
		else {
			fControls.add(pControl);
		}
	}
	
	
	//-------------------------
	//METHODES PRIVEES DE TOOLS
	//-------------------------
	protected HXmlValidator xGetParser(DTDGrammar pDtd, XMLEntityManager pXMLEntityManager) {
		HXmlValidator vReader = HXmlValidator.hCreateXmlValidator(pDtd, pXMLEntityManager);
		if(pDtd!=null) { //Il y a une DTD active on peut donc tester la validit
			vReader.setFeature("http://xml.org/sax/features/validation", true); //$NON-NLS-1$
		}
		else {//Parser en validation dsactive
			// Without a grammar, no external DTD or entity is loaded, so only well-formedness is
			// checked.
			vReader.setFeature("http://xml.org/sax/features/validation", false); //$NON-NLS-1$
			vReader.setFeature("http://apache.org/xml/features/validation/dynamic", false); //$NON-NLS-1$
			vReader.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
			vReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
			vReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); //$NON-NLS-1$
		}
		return vReader;
	}
	
	protected void xFreeParser(HXmlValidator pReader) {
		// Called from hFillItem's finally for every parser it built.
		pReader.cleanup();
	}
}
