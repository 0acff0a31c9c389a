package com.velvevo.m.bdp.module.genitem;

import com.velvevo.m.bdp.item.IHItem;
import com.velvevo.m.bdp.itemtype.IHItemType;
import com.velvevo.m.bdp.module.HModule;

import java.io.InputStream;

import javax.xml.transform.Templates;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamSource;

/**
 * Module de génération d'item par une XSL : à l'enregistrement, la XSL (fXsl, compilée par
 * HModuleGenItemXslLoader) transforme le contenu de la ressource en XML d'item (title, attrStr...,
 * pb, celui qu'écrit HItem.hWriteItem), qui remplit l'item.
 */
public class HModuleGenItemXsl extends HModule implements IHModuleGenItem {

  /** XSL du module, null tant qu'elle n'est pas définie : l'item n'est alors pas rempli. */
  protected Templates fXsl = null;

  public HModuleGenItemXsl(IHItemType pItemType, String pCodeModule) {
    super(pItemType, pCodeModule);
  }

  /** Le contenu brut est donné à la XSL. */
  public int hGetParametersType() {
    // Type 1 of IHModuleGenItem: the module receives the raw content stream, not a DTM.
    return 1;
  }

  public void hFillItem(IHItem pItem, InputStream pStream) throws Exception {
    // Without an XSL, or without content, the item is left unfilled and no error is raised.
    if (fXsl == null || pStream == null) return;
    // A new Transformer on each call: a compiled Templates can be shared, but a Transformer is not
    // meant for use by two threads.
    fXsl.newTransformer().transform(new StreamSource(pStream), new SAXResult(pItem.hCreateSaxContentHandler()));
  }
}
