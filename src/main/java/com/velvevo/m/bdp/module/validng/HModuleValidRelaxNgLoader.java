/*
 * Reads the module configuration for RelaxNG validation. A module tag reuses the module already
 * registered under its code if it is a HModuleValidRelaxNg, and otherwise creates one and
 * registers it under that code. A schema tag then resolves its refUri attribute to a workspace
 * resource, compiles it into a RelaxNG schema with Piccolo as the XML reader and stores it on that
 * module. The module tag must come first, since the schema branch reads fModule.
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

/**
 * tag <module> :  paramètre(s) requis : @code
 * <br>Le module rattache une ressource de l'atelier definissnat le schema RelaxNG
 * tag <schema> : paramètre(s) requis : @scenari:refUri
 * <br>Charger le schema à partir d'une ressource de l'atelier
 */
public class HModuleValidRelaxNgLoader extends HModuleLoader {

  public static final String TAG_SCHEMA = "schema";
  
  protected HModuleValidRelaxNg fModule = null;
  
  @Override
  public boolean hIsActiveForRepository() {
    return false;
  }
  
  @Override
  protected boolean xStartElement(String uri, String localName, String qName, Attributes attributes) throws Exception {
    if("module".equals(localName)){
      String lModuleCode = attributes.getValue("code");
      IHModule lModule = fItemType.hGetModule(lModuleCode);
      if(lModule instanceof HModuleValidRelaxNg){
        fModule = (HModuleValidRelaxNg)lModule;
      } else {
        fModule = new HModuleValidRelaxNg(fItemType, lModuleCode);
        fItemType.wSetModule(lModuleCode, fModule);
      }
    } else if(TAG_SCHEMA.equals(localName)){
      String lUri = attributes.getValue("http://www.utc.fr/ics/scenari/v3/core", "refUri");
      // An absent or empty refUri is ignored without any message, and fModule.fSchema stays as it
      // was.
      if(lUri !=null && lUri.length() > 0){
        HRes lRes = new HRes();
        lRes.hParseUri(lUri);
        IHWorkspace lWSQuery = fModule.hGetItemType().hGetWorkspace();
        IHItemDef lItemDefQuery = lWSQuery.hGetItemDef(lRes.getUri(), null);
        // A missing definition, or one whose status is not positive, is not compiled. Instead an
        // error compile problem naming the URI and the module code is added to the item type.
        if(lItemDefQuery !=null && (lItemDefQuery.hGetStatus() > 0)){
          PropertyMapBuilder pBuilder = new PropertyMapBuilder();
          Sax2XMLReaderCreator xmlReaderCreator =  new Sax2XMLReaderCreator("com.bluecast.xml.Piccolo");
          pBuilder.put(ValidateProperty.XML_READER_CREATOR, xmlReaderCreator);
          SchemaReader lSchemaReader = SAXSchemaReader.getInstance();
          InputStream lStreamQuery = lWSQuery.hGetContentAccess().hReadStream(lItemDefQuery, lRes.hGetUriRes(), null, null);
          InputSource lInputSource = new InputSource(lStreamQuery);
          // On a compile failure the stream is closed, any close failure is ignored, and the
          // original exception is rethrown so loading fails.
          try{
            fModule.fSchema = lSchemaReader.createSchema(lInputSource, pBuilder.toPropertyMap());
          } catch(Exception e){
            try{
              lStreamQuery.close();
            }catch(Exception e2){}
            throw e;
          }
        } else {
          fItemType.wAddCompilProblem(new HProblem("Error"
              , "system.module.valid.relaxng.schemanotfound", "La ressource définissant le schema Relax NG '"+lUri+"' n'existe pas pour le module '"+fModule.hGetCodeModule()+"'.", null));
        }
      }
      
    }
    // Every element is reported as handled, including ones this loader does not recognise.
    return true;
  }
  
  protected void xEndElement(String uri, String localName, String qName) throws Exception {
    super.xEndElement(uri, localName, qName);
  }
}
