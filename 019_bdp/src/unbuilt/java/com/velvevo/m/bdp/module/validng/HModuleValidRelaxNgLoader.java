/*
 * Reads a module's XML configuration through the start-element callback and sets up the RELAX NG
 * validation module. A "module" element selects the module by its code, reusing the one already
 * registered on the item type when it is of this kind, or else creating and registering a new one.
 * A following "schema" element resolves its refUri attribute to a workspace resource, compiles it
 * and stores the result in the module's fSchema. A missing resource is reported as a compile
 * problem on the item type instead, leaving fSchema as it was. The "schema" branch relies on
 * fModule having been set by an earlier "module" element.
 */
package com.velvevo.m.bdp.module.validng;

import com.velvevo.m.bdp.item.HRes;
import com.velvevo.m.bdp.item.IHItemDef;
import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.item.base.HProblem;
import com.velvevo.m.bdp.module.HModuleLoader;
import com.velvevo.m.bdp.module.IHModule;
import com.thaiopensource.util.PropertyMapBuilder;
import com.thaiopensource.validate.Schema;
import com.thaiopensource.validate.SchemaReader;
import com.thaiopensource.validate.ValidateProperty;
import com.thaiopensource.validate.rng.SAXSchemaReader;
import com.thaiopensource.xml.sax.Sax2XMLReaderCreator;

import java.io.InputStream;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;

public class HModuleValidRelaxNgLoader extends HModuleLoader {

	public static final String TAG_SCHEMA = "schema";
	
	protected HModuleValidRelaxNg fModule = null;
	
	@Override
	protected boolean xStartElement(String pUri,String pLocalName,String pQName,Attributes pAtt)throws Exception {
    if("module".equals(pLocalName)) {
    	String codeModule = pAtt.getValue("code");
	  	IHModule module = fItemType.hGetModule(codeModule);
	  	// Reusing the instance the item type already holds means a schema loaded afterwards
	  	// updates the module actually in use.
	  	if(module instanceof HModuleValidRelaxNg) {
	  		fModule = (HModuleValidRelaxNg)module;
	  	}else {
	  		fModule = new HModuleValidRelaxNg(fItemType, codeModule);
	  		fItemType.wSetModule(codeModule, fModule);
	  	}
	}else if(TAG_SCHEMA.equals(pLocalName)){ 
    	String resRef = pAtt.getValue("http://www.utc.fr/ics/scenari/v3/core", "refUri");
    	// An absent or empty refUri is skipped silently, with no schema and no problem recorded.
    	if(resRef!=null && resRef.length()>0) {
    		HRes respRef = new HRes();
    		respRef.hParseUri(resRef);
    		IHWorkspace ws = fModule.hGetItemType().hGetWorkspace();
			IHItemDef schema = ws.hGetItemDef(respRef.hGetSpace(), respRef.hGetCode(), null);
			// Only a definition with status above zero is compiled; a status of zero or below
			// takes the same problem branch as a missing definition.
			if(schema != null && schema.hGetStatus()>0){
				PropertyMapBuilder builder = new PropertyMapBuilder();
				// The schema is parsed with an XML reader named by class, not with the default SAX
				// parser.
				builder.put(ValidateProperty.XML_READER_CREATOR, new Sax2XMLReaderCreator("com.bluecast.xml.Piccolo"));
				SchemaReader sr = SAXSchemaReader.getInstance();
				InputStream schemaStream = ws.hGetRepository().hGetContentAccess().hReadStream(schema.hGetId(), null, respRef.hGetUriRes(), null,null);
				Schema s = null;
				try {
					s = sr.createSchema(new InputSource(schemaStream),builder.toPropertyMap());
				} catch (Exception e) {
					try {
						schemaStream.close();
					} catch (Exception e2) {}
					throw e;
				}
		        fModule.fSchema = s;
			}else {
				fItemType.wAddCompilProblem(new HProblem("Error", "system.module.valid.relaxng.schemanotfound",
						"La ressource définissant le schema Relax NG '"+resRef+"' n'existe pas pour le module '"+fModule.hGetCodeModule()+"'.",null));
			}
    	}
    }
	  // Every element is reported as handled, including those that match neither branch.
	  return true;
  }

	@Override
	public boolean hIsActiveForRepository() {
		return false;
	}
  
  @Override
  protected void xEndElement(String pUri, String pLocalName, String pQName) throws Exception {
  	super.xEndElement(pUri, pLocalName, pQName);
  }

}
