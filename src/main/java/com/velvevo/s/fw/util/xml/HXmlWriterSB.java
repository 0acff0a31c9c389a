package com.velvevo.s.fw.util.xml;

/**
 * IHXmlWriter qui écrit dans un StringBuffer (hClose n'a rien à fermer).
 */
public class HXmlWriterSB extends HXmlWriterIO {

  public HXmlWriterSB(StringBuffer pBuf) {
    // The output stays in pBuf. hClose leaves it readable.
    super(pBuf);
  }

}
