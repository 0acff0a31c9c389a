package com.velvevo.m.ge.pages;

import com.velvevo.m.ge.agent.IWADialogExport;
import com.velvevo.m.ge.generateur.IDynamicFile;
import com.velvevo.m.ge.generateur.IGenerator;
import com.velvevo.s.co.source.IHSource;
import com.velvevo.s.fw.log.HLogMgr;

import java.io.File;
import java.io.OutputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import org.webmacro.Broker;
import org.webmacro.Context;
import org.webmacro.FastWriter;
import org.webmacro.PropertyException;
import org.webmacro.Template;
import org.webmacro.engine.FileTemplate;
import org.webmacro.engine.StreamTemplate;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Produces a page by merging a WebMacro template with the current dialog, its agent and the
 * configured properties.
 */
public class WmPage extends BasePage {

	/*
	 * Lit les paramètres de la page (modèle, encodages, extension, propriétés)
	 */
	protected static class ParamsContentHandler extends DefaultHandler {
		private final WmPage page;

		/*
		 * @param page La page à paramétrer.
		 */
		protected ParamsContentHandler(final WmPage page) {
			this.page = page;
		}

		public void startElement(final String namespaceURI, final String localName, final String pQName, final Attributes attributs) throws SAXException {
			if (localName.equals("template")) {
				page.fTemplateUri = attributs.getValue("templateUri");
				final String textTemp = attributs.getValue("templateEncoding");
				// Empty or missing encodings keep the ISO-8859-1 default.
				if (textTemp != null && textTemp.length() > 0) {
					page.fTemplateEncoding = textTemp;
				}
				final String textRes = attributs.getValue("resultEncoding");
				if (textRes != null && textRes.length() > 0) {
					page.fResultEncoding = textRes;
				}
				page.fExtensionFile = attributs.getValue("resultExtension");
				// Adds a leading dot when missing, e.g. "html" becomes ".html". Null or empty
				// values are kept unchanged.
				if (page.fExtensionFile != null && page.fExtensionFile.length() > 0 && page.fExtensionFile.charAt(0) != '.') {
					page.fExtensionFile = "." + page.fExtensionFile;
				}
			} else if (localName.equals("property")) {
				if (page.fProperties == null) {
					page.fProperties = new ArrayList();
				}
				// Properties are stored as a flat list of alternating key and value, so a key is
				// always at an even index followed by its value.
				page.fProperties.add(attributs.getValue("key"));
				page.fProperties.add(attributs.getValue("value"));
			}
		}
	}

	/**
	 * Le chemin d'accès au modèle
	 */

	String fTemplateUri = null;

	/**
	 * la source correspondant au template. Elle est affectée lors du premier
	 * chargement du modèle
	 */

	IHSource fTemplateSource = null;

	/**
	 * L'encodage du modèle fourni par la PP, et potentiellement à utiliser pour
	 * lire le modèle
	 */

	String fTemplateEncoding = "ISO-8859-1";

	/**
	 * L'encodage à utiliser pour écrire le résultat
	 */

	String fResultEncoding = "ISO-8859-1";

	/**
	 * L'extension à utiliser pour le fichier de destination.
	 */
	String fExtensionFile = null;

	/**
	 * Le pool WebMacro
	 */
	Broker fBroker = null;

	/**
	 * Le modèle WebMacro
	 */
	Template fTemplate = null;

	/**
	 * une liste de propriété à placer dans le context WebMacro (si != null)
	 */
	List fProperties = null;

	/**
	 * Initialisation de la page. L'initialisation consiste à lire les
	 * paramètres de présent dans le fichier presentation.xml, récupérés grâce à
	 * un ParamsContentHandler.
	 */
	@Override
	public ContentHandler init(String pUrn, IGenerator pGenerator, Attributes pAttributs) throws Exception {
		super.init(pUrn, pGenerator, pAttributs);
		return new ParamsContentHandler(this);
	}

	/**
	 * Permet la génération d'une page en utilisant WebMacro
	 * 
	 * @param pGenDyn
	 *          le dialog permettant d'obtenir toute les informations...
	 */
	@Override
	public void producePage(IWADialogExport pGenDyn) throws Exception {
		// Dialogue courant
		fGenerator.wSetCurrentDialog(pGenDyn);

		if (fBroker == null) {
			// The broker is fetched on the first call and reused by later calls.
			fBroker = Broker.getBroker();
		}

		// Nom et choix de la destination
		IDynamicFile fichierSrc = (IDynamicFile) pGenDyn.hGetPageResultat();

		// Préparation modèle
		Context ctx = new Context(fBroker);
		ctx.put("vDialog", pGenDyn);
		ctx.put("vAgent", pGenDyn.hGetAgent());
		ctx.put("vGeneratorUtils", fGenerator.wGetScriptableFunctions());

		// Charge le bloc de propriété s'il existe
		if (fProperties != null) {
			for (int i = 0; i < fProperties.size(); i += 2) {
				ctx.put(fProperties.get(i), fProperties.get(i + 1));
			}
		}

		// Charge le modèle
		if (fTemplate == null) {
			fTemplateSource = fGenerator.getPubRoot().hFindSource(fTemplateUri);
			fGenerator.wSetCurrentPubFile(fTemplateSource);
			String urlFileFormat = fTemplateSource.hGetUrlFileFormat();
			// A source with a file path is loaded as a FileTemplate. Otherwise it is read as a
			// stream decoded with the template encoding.
			if (urlFileFormat == null) {
				Reader r1 = fTemplateSource.hGetReader(fTemplateEncoding);
				if (r1 == null) throw HLogMgr.hNewException("Le modele '" + hGetUrn() + " - " + fTemplateSource + "' est inconnu.");
				fTemplate = new StreamTemplate(fBroker, r1);
				fTemplate.setName(fTemplateSource.hGetUri());
			} else {
				File f1 = new File(urlFileFormat);
				if (!f1.isFile()) throw HLogMgr.hNewException("Le modele '" + hGetUrn() + " - " + fTemplateSource + "' est inconnu. Le fichier '" + f1.getAbsolutePath() + "' est introuvable.");
				fTemplate = new FileTemplate(fBroker, f1, fTemplateEncoding);
				fTemplate.setName(fTemplateSource.hGetUri());
			}
		} else {
			fGenerator.wSetCurrentPubFile(fTemplateSource);
		}

		// Génère le fichier
		OutputStream out1 = fichierSrc.getDestFile().hGetOutputStream();
		if (out1 != null) {
			FastWriter writer = fBroker.getFastWriter(out1, fResultEncoding);
			fGenerator.wSetCurrentDestUri(fichierSrc.getDestUri());
			try {
				fTemplate.write(writer, ctx);
			} catch (PropertyException e) {
				// Rethrows the underlying exception with the WebMacro message attached, so callers
				// see the real cause. A cause that is not an Exception leaves the
				// PropertyException as is.
				if (e.getCause() != null && e.getCause() instanceof Exception) {
					HLogMgr.hAddMessage(e.getCause(), e.getMessage());
					throw (Exception) e.getCause();
				} else {
					throw e;
				}
			} finally {
				// Closing in finally flushes and releases the output stream even when the template
				// fails.
				writer.close();
			}
		} else {
			throw HLogMgr.hNewException("L'écriture du fichier '" + fichierSrc.getDestUri() + "' est impossible.");
		}
	}

	@Override
	public String hGetExtension(IWADialogExport pGenDyn) {
		// Null when the parameters set no extension.
		return fExtensionFile;
	}
}
