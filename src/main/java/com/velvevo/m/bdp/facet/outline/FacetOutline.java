package com.velvevo.m.bdp.facet.outline;

import java.io.OutputStream;
import java.util.Properties;

import org.apache.xml.serializer.ToXMLStream;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Outils communs des facettes de plan (outline).
 */
public class FacetOutline {

	/**
	 * Sérialiseur XML d'un plan, qui fusionne les documents : les plans écrits par des facettes
	 * imbriquées (leurs startDocument / endDocument) sont versés dans le document en cours, seul
	 * le document le plus externe est ouvert et fermé.
	 */
	public static class SerializerMergeDoc extends DefaultHandler {

		protected ToXMLStream fSerializer = new ToXMLStream();

		/** Nombre de documents ouverts. */
		protected int fDepthDoc = 0;

		/**
		 * Le plan est écrit dans pOut selon les propriétés de sortie pOutputProps (method,
		 * encoding...).
		 */
		public void init(OutputStream pOut, Properties pOutputProps) {
			// Call before the first event; the output properties give method and encoding.
			fSerializer.setOutputFormat(pOutputProps);
			fSerializer.setOutputStream(pOut);
		}

		public void startDocument() throws SAXException {
			// Only the outermost start (count 0 to 1) reaches the serializer: outer start, nested
			// start, nested end, outer end give one startDocument and one endDocument.
			if (fDepthDoc++ == 0) fSerializer.startDocument();
		}

		public void endDocument() throws SAXException {
			// Only the end that brings the count back to 0 ends the document.
			if (--fDepthDoc == 0) fSerializer.endDocument();
		}

		public void startElement(String pUri, String pLocalName, String pQName, Attributes pAtts) throws SAXException {
			fSerializer.startElement(pUri, pLocalName, pQName, pAtts);
		}

		public void endElement(String pUri, String pLocalName, String pQName) throws SAXException {
			fSerializer.endElement(pUri, pLocalName, pQName);
		}

		public void characters(char[] pCh, int pStart, int pLength) throws SAXException {
			fSerializer.characters(pCh, pStart, pLength);
		}

		public void startPrefixMapping(String pPrefix, String pUri) throws SAXException {
			fSerializer.startPrefixMapping(pPrefix, pUri);
		}

		/**
		 * Ecrit ce qui reste en attente dans le sérialiseur (balise ouvrante non fermée...).
		 */
		public void flush() {
			// Writes pending markup only; flushWriter is needed to push it to the stream.
			fSerializer.flushPending();
		}

		/**
		 * Vide le writer de sortie dans le flux.
		 */
		public void flushWriter() throws SAXException {
			try {
				fSerializer.getWriter().flush();
			} catch (java.io.IOException e) {
				throw new SAXException(e);
			}
		}
	}
}
