/*
 * Publishes an outline model as XML, reading it through one OutlineWalker held per instance. The
 * definition sets the output mode through XSaxHandler, which stores it in fResult. That definition
 * is read either inside an enclosing parse or from its own source. getString and writeValue both
 * go through xGetValue. It either writes a nested tree of entry elements by recursing with
 * xPublishOutlineXml, or writes one progressStatus element with counts. The walker's cursor is
 * shared state moved on every read, so reads are serialized on the instance.
 */
package com.velvevo.m.ge.donnee;

import com.velvevo.m.co.agent.IWADialog;
import com.velvevo.m.co.composant.IHComposantType;
import com.velvevo.m.co.composant.IWComposant;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.donnee.HContextDonnee;
import com.velvevo.m.co.donnee.IAgentData;
import com.velvevo.m.co.donnee.IHContextDonnee;
import com.velvevo.m.co.donnee.WDonnee;
import com.velvevo.m.ge.agent.OutlineWalker;
import com.velvevo.s.co.source.IHAliasResolver;
import com.velvevo.s.co.source.IHSource;
import com.velvevo.s.fw.util.xml.HExtraitSaxHandler;
import com.velvevo.s.fw.util.xml.HPoolXmlReader;
import com.velvevo.s.fw.util.xml.HXmlWriterIO;
import com.velvevo.s.fw.util.xml.IHXmlWriter;
import com.velvevo.s.fw.utils.HPoolBuffer;
import com.velvevo.xsldom.xml.utils.PrefixResolverStatic;

import java.io.InputStream;
import java.io.StringWriter;
import java.io.Writer;

import org.w3c.dom.Element;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Donnée publiant le plan (outline) : arbre des pages ou état d'avancement.
 */
public class WDonneeOutline extends WDonnee implements Cloneable {

	/**
	 * En résultat de la clé on veux un arbre de toutes les pages.
	 */
	public static final String RESULT_TREECONTENT = "treeContent";

	/**
	 * En résultat de la clé on veux le status d'avancement (nombre et pourcentage).
	 */
	public static final String RESULT_PROGRESSSTATUS = "progressStatus";

	/**
	 * Le walker permmettant la lecture du modèle.
	 */
	protected OutlineWalker fWalker = new OutlineWalker();

	/**
	 * Le type de résultat en lecture recherché.
	 */
	protected String fResult = RESULT_TREECONTENT;

	/**
	 * Handler SAX lisant la définition xml de cette donnée.
	 * Seul le treeContent et le progressStatus sont pris en compte.
	 */
	public static class XSaxHandler extends ScopeSaxHandler {
		/**
		 * Owning data item whose fResult is set as result elements are met during the parse.
		 */
		private final WDonneeOutline outline;

		/**
		 * Tag racine de la définition.
		 */
		public static final String TAG_ROOT_DONNEE = "outlineDef";

		public XSaxHandler(WDonneeOutline outline, IHComposantType pCompType, OutlineWalker pWalker) {
			super(pCompType, pWalker);
			this.outline = outline;
		}

		@Override
		protected void xEndElement(String pNamespaceURI, String pLocalName, String pQName) throws Exception {
		}

		@Override
		protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
			boolean vResult = true;
			// Only elements the scope handler does not consume are checked here. When both result
			// elements appear, the last one met decides fResult. Any other name leaves fResult
			// unchanged, at its default treeContent if never set.
			if (!super.xStartElement(pUri, pLocalName, pQName, pAttributes)) {
				if (pLocalName == RESULT_TREECONTENT) {
					outline.fResult = RESULT_TREECONTENT;
				} else if (pLocalName == RESULT_PROGRESSSTATUS) {
					outline.fResult = RESULT_PROGRESSSTATUS;
				}
			}
			// Always true, so every start element is reported as handled.
			return vResult;
		}
	}

	@Override
	public int getLevel() throws Exception {
		return 3;
	}

	@Override
	public final String getString(IHDialog pDialog, Object pOwner, Object pArguments) throws Exception {
		// Borrowed from a pool and handed back in the finally block even when the read throws.
		StringWriter vWriter = HPoolBuffer.get().hGetStringWriter();
		String vResult = "";
		try {
			xGetValue(pDialog, pOwner, pArguments, vWriter);
			// Copies the buffer contents into a String before the writer goes back to the pool and
			// can be reused.
			vResult = vWriter.getBuffer().substring(0);
		} finally {
			HPoolBuffer.get().hFreeStringWriter(vWriter);
		}
		return vResult;
	}

	@Override
	public final boolean isResRef(IHDialog pDialog, Object pOwner, Object pArguments) throws Exception {
		return false;
	}

	@Override
	public final String getUrlRes(IHDialog pDialog, Object pOwner, Object pArguments) throws Exception {
		// Matches isResRef returning false: the value is produced on demand and never served by
		// URL.
		throw new Exception("Cette donnée n'est pas une ressource statique.");
	}

	@Override
	public final void writeValue(Writer pWriter, IHDialog pDialog, Object pOwner, Object pArguments) throws Exception {
		xGetValue(pDialog, pOwner, pArguments, pWriter);
	}

	@Override
	public boolean wSetValueParSaxHandler(IHComposantType pCompType, HExtraitSaxHandler pParentHandler, IHContextDonnee pContextDonnee) throws Exception {
		// Reuses the parent handler's XML reader, so the outlineDef element is read as part of the
		// enclosing document's parse; returning true reports the value as taken.
		XSaxHandler vHandler = new XSaxHandler(this, pCompType, fWalker);
		vHandler.hSetTagRoot(XSaxHandler.TAG_ROOT_DONNEE);
		vHandler.hSetXmlReader(pParentHandler.hGetXMLReader(), false);
		vHandler.hSetContextDonnee(pContextDonnee);
		return true;
	}

	@Override
	protected final void xInitDonneeFc(IHComposantType pCompType) throws Exception {
	}

	@Override
	public void wSetValueParRef(IHComposantType pCompType, IHSource pDocSource) throws Exception {
		// Pooled reader, returned in the finally block after the stream is closed.
		XMLReader vXmlReader = HPoolXmlReader.hGet().hGetXmlReader(true, false);
		InputSource vInputSource = null;
		InputStream vStream = pDocSource.hGetInputStream();
		try {
			// The component type must also implement IHAliasResolver, otherwise this cast throws
			// before parsing starts.
			pDocSource.hSetAliasResolver((IHAliasResolver) pCompType);
			vXmlReader.setEntityResolver(pDocSource);
			vInputSource = new InputSource(vStream);
			// The system id lets relative entity references resolve against the source's location.
			vInputSource.setSystemId(pDocSource.hGetSystemId());
			XSaxHandler vHandler = new XSaxHandler(this, pCompType, fWalker);
			vHandler.hSetTagRoot(XSaxHandler.TAG_ROOT_DONNEE);
			vHandler.hSetXmlReader(vXmlReader);
			vHandler.hSetContextDonnee(new HContextDonnee(pDocSource, new PrefixResolverStatic(null)));

			vXmlReader.setContentHandler(vHandler);

			vXmlReader.parse(vInputSource);
		} finally {
			if (vStream != null) {
				vStream.close();
			}
			HPoolXmlReader.hGet().hFreeXmlReader(vXmlReader);
		}
	}

	@Override
	public final IAgentData wSetComposant(IWComposant pComposant, Element pNodeRoot, IHSource pSource) throws Exception {
		// Returns the same instance for every component, so all of them share its walker and
		// result mode.
		return this;
	}

	/**
	 * Effectue la lecture de la donnée en fonction du résultat demandé.
	 */
	protected final synchronized void xGetValue(IHDialog pDialog, Object pOwner, Object pArguments, Writer pWriter) throws Exception {
		// Points the walker at the requesting dialog before any move; the cast requires an
		// IWADialog.
		fWalker.setCurrentDialog((IWADialog) pDialog);
		IHXmlWriter vWriter = new HXmlWriterIO(pWriter);
		if (fResult == RESULT_TREECONTENT) {
			vWriter.hWriteOpenTag(RESULT_TREECONTENT);
			// Each child of the walker's starting node is published with its whole subtree; with
			// no child only an empty treeContent element is written.
			if (fWalker.gotoFirstChild()) {
				do {
					xPublishOutlineXml(vWriter);
				} while (fWalker.gotoNextSibling());
			}
			vWriter.hWriteCloseTag(RESULT_TREECONTENT);
		} else if (fResult == RESULT_PROGRESSSTATUS) {
			vWriter.hWriteStartTag(RESULT_PROGRESSSTATUS);
			int vSeen = 0;
			int vNotSeen = 0;
			// Walks every node after the root in walk order. Nodes up to and including the one
			// whose position is current count as seen, later ones as not seen. Example: five nodes
			// with the third current give seen 3, notSeen 2, total 5, ratio 0.6, percent 60. With
			// no current node, all nodes count as seen.
			fWalker.gotoRoot();
			boolean vCurrentPassed = false;
			while (fWalker.gotoNext()) {
				if (vCurrentPassed) {
					vNotSeen++;
				} else {
					if (fWalker.getPosition() == "current") {
						vCurrentPassed = true;
					}
					vSeen++;
				}
			}
			// With no nodes both counts are zero, so the float division gives NaN and percent
			// rounds to 0.
			float vRatio = (float) vSeen / (float) (vSeen + vNotSeen);
			vWriter.hWriteAttribut("seen", Integer.toString(vSeen));
			vWriter.hWriteAttribut("notSeen", Integer.toString(vNotSeen));
			vWriter.hWriteAttribut("total", Integer.toString(vSeen + vNotSeen));
			vWriter.hWriteAttribut("ratio", Float.toString(vRatio));
			vWriter.hWriteAttribut("percent", Integer.toString(Math.round(vRatio * 100f)));
			vWriter.hWriteEndEmptyTag();
		}
	}

	/**
	 * Publie les entrées du modèle en xml pour le résultat treeContent.
	 */
	protected void xPublishOutlineXml(IHXmlWriter pWriter) throws Exception {
		// Writes dialog, title and position as attributes and the description fragment as content.
		// It then writes the child entries depth first before closing the element.
		pWriter.hWriteStartTag("entry");
		pWriter.hWriteAttribut("dialog", fWalker.getDialogUrl());
		pWriter.hWriteAttribut("title", fWalker.getAgent().hGetIntitule(fWalker.getCurrentDialog()));
		pWriter.hWriteAttribut("position", fWalker.getPosition());
		pWriter.hWriteEndOpenTag();
		pWriter.hWriteXmlFragment(fWalker.getAgent().hGetDescriptif(fWalker.getCurrentDialog()));
		if (fWalker.gotoFirstChild()) {
			xPublishOutlineXml(pWriter);
			while (fWalker.gotoNextSibling()) {
				xPublishOutlineXml(pWriter);
			}
		}
		pWriter.hWriteCloseTag("entry");
	}

}
