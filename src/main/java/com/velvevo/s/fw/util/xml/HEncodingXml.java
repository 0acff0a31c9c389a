package com.velvevo.s.fw.util.xml;

import java.io.IOException;

/**
 * Static helpers that escape a character sequence for XML, HTML or JavaScript output, appending
 * one character or entity at a time to the given Appendable.
 */
public class HEncodingXml {
 
  /**
   * Ecrit dans le résultat la valeur d'un attribut correctement encodée en HTML
   */
  public static final void hWriteAttributHtmlValue(Appendable hResultat, CharSequence val) throws IOException {
  	// The apostrophe is kept as is, so the value must be written between double quotes. Newline
  	// and tab become a space, while CR and backspace are dropped: "a\r\nb" gives "a b".
  	int longVal = val.length();
  	for (int i = 0; i < longVal; i++) {
  		char c = val.charAt(i);
  		switch (c) {
  			case '<' :
  				hResultat.append("&lt;");
  				break;
  			case '>' :
  				hResultat.append("&gt;");
  				break;
  			case '&' :
  				hResultat.append("&amp;");
  				break;
  			case '"' :
  				hResultat.append("&quot;");
  				break;
  			case '\'' :
  				hResultat.append('\'');
  				break;
  			case '\n' :
  			case '\t' :
  				hResultat.append(" ");
  				break;
  			case '\r' :
  				break;
  			case '\b' :
  				break;
  			default :
  				hResultat.append(c);
  		}
  	}
  }
  
  
  /**
   * Ecrit dans le résultat la valeur d'une chaîne JavaScript correctement échappée
   */
  public static final void hWriteJsValue(Appendable hResultat, CharSequence val) throws IOException {
  	// Quotes and backslash get a backslash prefix. Newline is written as the \n escape, tab as a
  	// backslash followed by the raw character, and CR is dropped.
  	int longVal = val.length();
  	for (int i = 0; i < longVal; i++) {
  		char c = val.charAt(i);
  		switch (c) {
  			case '"' :
  				hResultat.append("\\\"");
  				break;
  			case '\'' :
  				hResultat.append("\\'");
  				break;
  			case '\\' :
  				hResultat.append("\\\\");
  				break;
  			case '\n' :
  				hResultat.append("\\n");
  				break;
  			case '\t' :
  				hResultat.append("\\\t");
  				break;
  			case '\r' :
  				break;
  			default :
  				hResultat.append(c);
  		}
  	}
  }
  
  /**
   * This is the only variant that returns silently on a null value or result. The apostrophe
   * becomes &apos;, so either quote can delimit the value.
   */
  public static final void hWriteAttributValue(Appendable hResultat, CharSequence val) throws IOException {
  	if (val == null || hResultat == null)
			return;
  	int longVal = val.length();
  	for (int i = 0; i < longVal; i++) {
  		char c = val.charAt(i);
  		switch (c) {
  			case '<' :
  				hResultat.append("&lt;");
  				break;
  			case '>' :
  				hResultat.append("&gt;");
  				break;
  			case '&' :
  				hResultat.append("&amp;");
  				break;
  			case '"' :
  				hResultat.append("&quot;");
  				break;
  			case '\'' :
  				hResultat.append("&apos;");
  				break;
  			case '\n' :
  			case '\t' :
  				hResultat.append(" ");
  				break;
  			case '\r' :
  				break;
  			case '\b' :
  				break;
  			default :
  				hResultat.append(c);
  		}
  	}
  }
  
  /**
   * Ecrit dans le résultat la valeur d'un texte correctement encodé en HTML
   */
  public static final void hWriteTextHtmlValue(Appendable hResultat, CharSequence val) throws IOException {
  	// Whitespace is kept unchanged, unlike in the attribute variants.
  	int longVal = val.length();
  	for (int i = 0; i < longVal; i++) {
  		char c = val.charAt(i);
  		switch (c) {
  			case '<' :
  				hResultat.append("&lt;");
  				break;
  			case '>' :
  				hResultat.append("&gt;");
  				break;
  			case '&' :
  				hResultat.append("&amp;");
  				break;
  			case '"' :
  				hResultat.append("&quot;");
  				break;
  			case '\'' :
  				hResultat.append('\'');
  				break;
  			default :
  				hResultat.append(c);
  		}
  	}
  }
  
  /**
   * Ecrit dans le résultat la valeur d'un texte correctement encodé en XML
   */
  public static final void hWriteTextValue(Appendable hResultat, char[]chars, int start, int length) throws IOException {
  	// Reads chars[start] up to chars[start+length-1]; out-of-range indexes fail on the array
  	// access.
  	int end = start + length;
  	for (int i = start; i < end; i++) {
  		switch (chars[i]) {
  			case '<' :
  				hResultat.append("&lt;");
  				break;
  			case '>' :
  				hResultat.append("&gt;");
  				break;
  			case '&' :
  				hResultat.append("&amp;");
  				break;
  			case '"' :
  				hResultat.append("&quot;");
  				break;
  			case '\'' :
  				hResultat.append("&apos;");
  				break;
  			default :
  				hResultat.append(chars[i]);
  		}
  	}
  }

  public static final void hWriteTextValue(Appendable hResultat, CharSequence s)  throws IOException {
  	int longVal = s.length();
  	for (int i = 0; i < longVal; i++) {
  		char c = s.charAt(i);
  		switch (c) {
  			case '<' :
  				hResultat.append("&lt;");
  				break;
  			case '>' :
  				hResultat.append("&gt;");
  				break;
  			case '&' :
  				hResultat.append("&amp;");
  				break;
  			case '"' :
  				hResultat.append("&quot;");
  				break;
  			case '\'' :
  				hResultat.append("&apos;");
  				break;
  			default :
  				hResultat.append(c);
  		}
  	}
  }
  
  /**
   * Ecrit dans le résultat la valeur d'un texte pour XML/Xpath
   */
  public static final String getTextValue(String val) {
  	// The extra capacity leaves room for a few entities, for example two "&amp;" add 8 chars.
  	// StringBuilder appends never throw IOException, so the catch is never reached.
  	StringBuilder b = new StringBuilder(val.length()+12);
  	try {
			hWriteTextValue(b, val);
		} catch (IOException e) {}
  	return b.toString();
  }
  
}
