/*
 * Builds an HModuleValidRelaxNg from the SAX events of a module definition. A "module" element
 * picks, by its code, the matching module already on fItemType, or creates and registers a new
 * one. A later "schema" element resolves its refUri attribute to a workspace item, reads that
 * resource and compiles it into the module's fSchema. "schema" uses fModule, so it must follow
 * "module". If the referenced item is missing or its status is not above 0, a compile problem is
 * added instead and fSchema is left unchanged.
 */
package com.velvevo.m.bdp.module.validng;

import com.velvevo.m.bdp.item.HRes;
import com.velvevo.m.bdp.item.IHItemDef;
import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.item.base.HProblem;
import com.velvevo.m.bdp.module.HModuleLoader;
import com.velvevo.m.bdp.module.IHModule;
import com.thaiopensource.util.PropertyMapBuilder;
import com.thaiopensource.validate.SchemaReader;
import com.thaiopensource.validate.ValidateProperty;
import com.thaiopensource.validate.rng.SAXSchemaReader;
import com.thaiopensource.xml.sax.Sax2XMLReaderCreator;

import java.io.InputStream;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;

public class HModuleValidRelaxNgLoader extends HModuleLoader {
  public static final String TAG_SCHEMA = "schema";

  /**
   * Module being configured; replaced on each "module" element and used by every later "schema"
   * element.
   */
  protected HModuleValidRelaxNg fModule = null;

  public boolean hIsActiveForRepository() {
    return false;
  }

  protected boolean xStartElement(String pURI, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if("module".equals(pLocalName)) {
      String codeModule = pAttributes.getValue("code");
      IHModule jmodule = fItemType.hGetModule(codeModule);
      // An existing module of this class is reused, so repeated definitions update one instance;
      // any other module under that code is replaced through wSetModule.
      if(jmodule instanceof HModuleValidRelaxNg) {
        fModule = (HModuleValidRelaxNg)jmodule;
      } else {
        fModule = new HModuleValidRelaxNg(fItemType, codeModule);
        fItemType.wSetModule(codeModule, fModule);
      }
    } else if(TAG_SCHEMA.equals(pLocalName)) {
      // The attribute is read in the given namespace only; a missing or empty refUri skips the
      // element without any problem recorded.
      String uri = pAttributes.getValue("http://www.utc.fr/ics/scenari/v3/core", "refUri");
      if(uri != null && uri.length() > 0) {
      HRes resRef = new HRes();
      // The parsed URI supplies the space and code used to find the item, and the resource URI
      // read inside it.
      resRef.hParseUri(uri);
      IHWorkspace workspace = fModule.hGetItemType().hGetWorkspace();
      IHItemDef itemDef = workspace.hGetItemDef(resRef.hGetSpace(), resRef.hGetCode(), null);
      // Only an item that exists and has a positive status is read.
      if(itemDef != null && itemDef.hGetStatus() > 0) {
        PropertyMapBuilder propbuilder = new PropertyMapBuilder();
        // The schema text is parsed with the SAX reader class named here, not the platform
        // default.
        propbuilder.put(ValidateProperty.XML_READER_CREATOR, new Sax2XMLReaderCreator("com.bluecast.xml.Piccolo"));
        SchemaReader sr = SAXSchemaReader.getInstance();
        InputStream is = workspace.hGetRepository().hGetContentAccess().hReadStream(itemDef.hGetId(), null, resRef.hGetResUri(), null,
            null);
        // Compilation errors thrown by createSchema propagate out of xStartElement, since it
        // declares Exception.
        fModule.fSchema = sr.createSchema(new InputSource(is), propbuilder.toPropertyMap());
      } else {
        fItemType.wAddCompilProblem(new HProblem("Error", "system.module.valid.relaxng.schemanotfound", "La ressource définissant le schema Relax NG '"
          + uri + "' n'existe pas pour le module '" + fModule.hGetCodeModule() + "'." , null));
      }
    }
  }
    // Every element is accepted, including ones this loader ignores.
    return true;
  }
  
  protected void xEndElement(String pUrl, String pLocalName, String pQName) throws Exception {
    super.xEndElement(pUrl, pLocalName, pQName);
  }
}
