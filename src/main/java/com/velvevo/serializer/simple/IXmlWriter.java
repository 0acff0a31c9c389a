/*
 * Contract for writing XML either through direct tag, text and comment calls or, through
 * ISerializerHandler, as SAX-style events; XmlWriterAppendable writes to an Appendable and
 * XmlWriter2ContentHandler forwards to a ContentHandler.
 */
package com.velvevo.serializer.simple;

import com.velvevo.serializer.ISerializerHandler;

import java.io.Closeable;

public interface IXmlWriter extends ISerializerHandler, Closeable {

	public void writeHeaderXml(String pEncoding) throws Exception;

	public void writeAttribute(String name, String value) throws Exception;

	/**
	 * In both implementations here, a start tag begun this way takes writeAttribute calls and is
	 * then ended by writeEndOpenTag or writeEndEmptyTag.
	 */
	public void writeStartTag(String pTagName) throws Exception;
	
	public void writeEndOpenTag() throws Exception;
	
	public void writeEndEmptyTag() throws Exception;
	
	public void writeTag(String pTagName, String pContenu) throws Exception;
	
	public void writeEmptyTag(String pTagName) throws Exception;

	public void writeCloseTag(String pTagName) throws Exception;

	public void writeOpenTag(String pTagName) throws Exception;
	
	public void writeText(CharSequence pStr) throws Exception;
	
	public void writeText(char ch[], int start, int length) throws Exception;

	public void writeComment(CharSequence pStr) throws Exception;
	
	public void writeComment(char ch[], int start, int length) throws Exception;
	
	public void writeXmlFragment(CharSequence pStr) throws Exception;

}
