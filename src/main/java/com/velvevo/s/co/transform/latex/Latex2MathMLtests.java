/*
 * Reads LaTeX formulas one per line from the first argument's file and writes an XHTML comparison
 * page to the second argument's file. main builds a DOM whose head loads ASCIIMathML.js and whose
 * body holds one table. Each non-empty line becomes a row with a counter, the Latex2MathML result
 * or the exception text, a span of class "latex" holding the formula for the page script, and the
 * raw formula. The finished DOM is serialized only after the whole input has been read.
 */
package com.velvevo.s.co.transform.latex;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Builds an XHTML page comparing the Java and JS renderings of the LaTeX formulas read line by line from a file.
 */
public class Latex2MathMLtests {

	public static void main(String[] args) {
		try {
			File	inputFile			= new File(args[0]);
			File	outputFile		= new File(args[1]);
			Latex2MathML	conv					= new Latex2MathML();
			DocumentBuilderFactory domFactory=DocumentBuilderFactory.newInstance();
			DocumentBuilder domBuilder= domFactory.newDocumentBuilder();
			Document	resDom	= domBuilder.newDocument();
			// Every element is created in the XHTML namespace, so the serializer writes the XHTML
			// namespace declaration on the root.
			Element	html = (Element) resDom.appendChild(resDom.createElementNS("http://www.w3.org/1999/xhtml","html"));
			Element	head = (Element) html.appendChild(resDom.createElementNS("http://www.w3.org/1999/xhtml","head"));
			((Element) head.appendChild(resDom.createElementNS("http://www.w3.org/1999/xhtml","title"))).appendChild(resDom.createTextNode("Latex tests from "+inputFile.getCanonicalPath()));
			((Element) head.appendChild(resDom.createElementNS("http://www.w3.org/1999/xhtml","script"))).setAttribute("src","ASCIIMathML.js");
			Element	body = (Element) html.appendChild(resDom.createElementNS("http://www.w3.org/1999/xhtml","body"));
			Element	tab	 = (Element) body.appendChild(resDom.createElementNS("http://www.w3.org/1999/xhtml","table"));
			tab.setAttribute("border","2");
			Element row = (Element) tab.appendChild(resDom.createElementNS("http://www.w3.org/1999/xhtml","tr"));
			((Element) row.appendChild(resDom.createElementNS("http://www.w3.org/1999/xhtml","th"))).appendChild(resDom.createTextNode("N"));
			((Element) row.appendChild(resDom.createElementNS("http://www.w3.org/1999/xhtml","th"))).appendChild(resDom.createTextNode("Java ransformation"));
			((Element) row.appendChild(resDom.createElementNS("http://www.w3.org/1999/xhtml","th"))).appendChild(resDom.createTextNode("JS transformation"));
			((Element) row.appendChild(resDom.createElementNS("http://www.w3.org/1999/xhtml","th"))).appendChild(resDom.createTextNode("Latex equation"));
			// No charset is given here, so the input is decoded with the platform default
			// encoding, unlike the output, which is written as UTF-8.
			BufferedReader r=new BufferedReader(new InputStreamReader(new FileInputStream(inputFile)));
			try {
				String	formula	= r.readLine();
				int			n = 0;
				while (formula!=null) {
					if (formula.length()>0) {
						// Enclosing dollar signs are stripped so that every column works on the
						// bare formula: "$x^2$" becomes "x^2".
						if (formula.startsWith("$") && formula.endsWith("$")) formula=formula.substring(1,formula.length()-1) ;
						row=(Element) tab.appendChild(resDom.createElementNS("http://www.w3.org/1999/xhtml","tr"));
						Element	cell = (Element) row.appendChild(resDom.createElementNS("http://www.w3.org/1999/xhtml","td"));
						// n counts only non-empty lines, so blank lines in the input leave no gap
						// in the numbering.
						n++;
						cell.appendChild(resDom.createTextNode(Integer.toString(n, 10)));

						cell=(Element) row.appendChild(resDom.createElementNS("http://www.w3.org/1999/xhtml","td"));
						try {
							// resDom is passed so the returned node belongs to this document;
							// appendChild would throw otherwise, and the catch below would record
							// that.
							cell.appendChild(conv.transformAsDom(formula, resDom));
						} catch (Exception ex) {
							// A failed conversion is written into its own cell, so one bad formula
							// does not stop the remaining rows.
							cell.appendChild(resDom.createTextNode(ex.toString()));
						}

						cell=(Element) row.appendChild(resDom.createElementNS("http://www.w3.org/1999/xhtml","td"));
						Element	formula2= (Element) cell.appendChild(resDom.createElementNS("http://www.w3.org/1999/xhtml","span"));
						formula2.setAttribute("class","latex");
						// The three adjacent text nodes serialize as "$formula$", putting back the
						// delimiters stripped above.
						formula2.appendChild(resDom.createTextNode("$"));
						formula2.appendChild(resDom.createTextNode(formula));
						formula2.appendChild(resDom.createTextNode("$"));

						cell=(Element) row.appendChild(resDom.createElementNS("http://www.w3.org/1999/xhtml","td"));
						cell.appendChild(resDom.createTextNode(formula));
					}
					formula=r.readLine();
				}
			} finally {
				r.close();
			}
			BufferedWriter	outWriter		= new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outputFile), "UTF-8"));
			try {
				// A Transformer created without a stylesheet copies the DOM to the writer
				// unchanged.
				Transformer	transformer	= TransformerFactory.newInstance().newTransformer();
				transformer.transform(new DOMSource(resDom), new StreamResult(outWriter));
			} finally {
				outWriter.close();
			}
		} catch (Exception ex) {
			// Any failure in reading, converting setup or writing lands here and is printed with
			// its stack trace.
			System.err.println("Could not read file: "+args[0]);
			ex.printStackTrace();
		}
	}

}
