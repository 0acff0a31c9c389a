/*
 * Produces the text output of an output-type agent. The component's source data is either copied
 * unchanged or run through the component type's compiled XSLT templates. hGetValue and hWriteValue
 * share one path, and the number of templates selects it: none, one Transformer, or a SAX chain of
 * handlers. Each path uses the agent, dialog and argument given to the constructor. When
 * HAgentSortie.sTrace is active, input and output are held as strings so they can be published to
 * that trace before being written.
 */
package com.velvevo.m.co.agent.sortie;

import com.velvevo.m.co.composant.sortie.HComposantTypeSortie;
import com.velvevo.m.co.composant.sortie.WComposantSortie;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.donnee.IHDonnee;
import com.velvevo.m.co.donnee.IHDonneeCalculate;
import com.velvevo.m.co.xpath.dtm.XAgent;
import com.velvevo.s.co.source.IHSource;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.utils.HPoolBuffer;

import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.List;

import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.xalan.processor.TransformerFactoryImpl;
import org.apache.xerces.parsers.SAXParser;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class XDonneeResultatSortie implements IHDonneeCalculate
{

	HAgentSortie fAgent = null;
	Object fArgument = null;

	IHDialog fDialog = null;

	protected String fMime = null;

	/**
	 * @param pASortie
	 * @param pDialog
	 * @param pParams 
	 */
	public XDonneeResultatSortie(HAgentSortie pASortie, IHDialog pDialog, Object pParams)
	{
		fAgent = pASortie;
		fArgument = pParams;
		fDialog = pDialog;
	}
	
	/**
	 * Always throws, because this value is computed and is not a static resource URL.
	 */
	public final String hGetUrlRessource() throws Exception
	{
		throw new Exception("Cette donn\u00e9e n'est pas une ressource statique.");
	}

	public final String hGetValue() throws Exception
	{
		// The writer comes from a shared pool. Its buffer is copied into a String before the
		// finally block releases it.
		StringWriter vSw = HPoolBuffer.get().hGetStringWriter();
		String vRet = "";
		try{
			hWriteValue(vSw);
			vRet = vSw.getBuffer().substring(0);
		}
		finally{
			HPoolBuffer.get().hFreeStringWriter(vSw);
		}
		return vRet;
	}

	public final String hGetMime() throws Exception
	{
		WComposantSortie cp = (WComposantSortie) fAgent.hGetComposant();
		return cp.hGetSource().hGetMime(fDialog, fAgent, fArgument);
	}

	public final boolean hIsRessourceRef() throws Exception
	{
		return false;
	}

	public final void hWriteValue(Writer pOut) throws Exception
	{
		try {
			WComposantSortie vCompoCourant = (WComposantSortie) fAgent.hGetComposant();
			HComposantTypeSortie vTypeCompo = (HComposantTypeSortie) vCompoCourant.hGetComposantType();
			List vTransfos = vTypeCompo.hGetTransformsList();
			IHDonnee vDataSrc = vCompoCourant.hGetSource();
			// With no templates the source is written unchanged. Only while tracing is its value
			// first built as a string so that it can be published.
			if (vTransfos == null || vTransfos.size() == 0){
				if(HAgentSortie.sTrace.hIsActive()){
					//Contenu statique de la ressource, pas de transfo -> on écrit directement le contenu
					String r = vDataSrc.hGetValue(fDialog, fAgent, fArgument);
					HAgentSortie.sTrace.hPublishDebug(r);
					pOut.write(r);
				}
				else
					vDataSrc.hWriteValue(pOut, fDialog, fAgent, fArgument);
			}
			else if (vTransfos.size() == 1){
				// s'il n'y a qu'une feuille, on la charge en mémoire, car plus simple à manipuler (ex: domwrapper avec liens)
				String vContenuXML = vDataSrc.hGetValue(fDialog, fAgent, fArgument).trim();
				// A source that is empty or only whitespace writes nothing, and no transformer is
				// created.
				if (vContenuXML.length()==0) return;
				Writer w = pOut;
				if(HAgentSortie.sTrace.hIsActive()){
					HAgentSortie.sTrace.hPublishDebug(vContenuXML);
					// While tracing, the result goes to a temporary buffer, which is logged and
					// then copied to pOut.
					w = new StringWriter();
				}
				Transformer vXTrans = ((Templates) vTransfos.get(0)).newTransformer();
				vTypeCompo.hGetUnivers().hGetContenuMgr().hSetAliasPublic(vXTrans, fAgent);
				// The stylesheet receives the dialog, the agent wrapped as XAgent and, only when
				// non-null, the argument, as vDialog, vAgent and vArguments.
				vXTrans.setParameter("vDialog", fDialog);
				vXTrans.setParameter("vAgent", new XAgent(fAgent));
				if(fArgument != null)
					vXTrans.setParameter("vArguments", fArgument);
				// The publication source also serves as URI resolver. It is bound to this agent
				// first, so aliases resolve in the agent's context.
				IHSource vSource = vCompoCourant.hGetUnivers().hGetEspacePublications().hFindSource(null);
				((IHSource)vSource).hSetAliasResolver(fAgent);
				vXTrans.setURIResolver(vSource);
				Source vSrc = new StreamSource(new StringReader(vContenuXML));
		
				// The system id gives relative URIs in the input a base to resolve against.
				vSrc.setSystemId(vSource.hGetSystemId());
				vXTrans.transform(vSrc, new StreamResult(w));
				if(w != pOut){
					String r = ((StringWriter)w).getBuffer().toString();
					HAgentSortie.sTrace.hPublishDebug(r);
					pOut.write(r);
				}
			}
			else {
				// Xalan's factory is a SAXTransformerFactory, which is needed to build
				// TransformerHandlers.
				TransformerFactory tf = new TransformerFactoryImpl();
				SAXTransformerFactory sf = (SAXTransformerFactory) tf;
		
				String vContenuXML = vDataSrc.hGetValue(fDialog, fAgent, fArgument).trim();
				if (vContenuXML.length()==0) return;
				Writer w = pOut;
				if(HAgentSortie.sTrace.hIsActive()){
					HAgentSortie.sTrace.hPublishDebug(vContenuXML);
					w = new StringWriter();
				}
				
				//Créé les handlers pour chaque transfo XSLT
				TransformerHandler[] vTHs = new TransformerHandler[vTransfos.size()];
				IHSource vSource = vCompoCourant.hGetUnivers().hGetEspacePublications().hFindSource(null);
				((IHSource)vSource).hSetAliasResolver(fAgent);
				for (int i = 0; i < vTHs.length; i++)
				{
					vTHs[i] = sf.newTransformerHandler((Templates) vTransfos.get(i));
					vTypeCompo.hGetUnivers().hGetContenuMgr().hSetAliasPublic(vTHs[i].getTransformer(), fAgent);
					Transformer trans = vTHs[i].getTransformer();
					trans.setParameter("vDialog", fDialog);
					trans.setParameter("vAgent", new XAgent(fAgent));
					if(fArgument != null)
						trans.setParameter("vArguments", fArgument);
					trans.setURIResolver(vSource);
				}
		
				//Le parseur alimente le premier handler, chaque handler alimente le suivant
				XMLReader vXmlReader = new SAXParser();
				vXmlReader.setContentHandler(vTHs[0]);
				// Registering the first handler as lexical handler too passes comments and CDATA
				// boundaries into the chain.
				vXmlReader.setProperty("http://xml.org/sax/properties/lexical-handler", vTHs[0]);
				// Handlers are linked in list order. With three templates, the parser feeds
				// handler 0, 0 feeds 1, 1 feeds 2, and only handler 2 writes to the stream.
				for (int i = 1; i < vTHs.length; i++){
					vTHs[i-1].setResult(new SAXResult(vTHs[i]));
				}
				vTHs[vTHs.length-1].setResult(new StreamResult(w));
		
				StringReader vSr = new StringReader(vContenuXML);
				vXmlReader.parse(new InputSource(vSr));
				if(w != pOut){
					String r = ((StringWriter)w).getBuffer().toString();
					HAgentSortie.sTrace.hPublishDebug(r);
					pOut.write(r);
				}
			}
		} catch (Exception e){
			// Any failure is rethrown with a message naming the agent path.
			throw (Exception)HLogMgr.hAddMessage(e, "Echec \u00e0 la transformation de l'agent : "+fAgent.hGetAgentPath());
		}
	}
}
