/*
 * Builds or updates an HModuleSaveAutoMultiRes for one item type from SAX configuration events. A
 * module element selects the module by code and sets its default-file flag. It reuses a module
 * already registered on the item type when that module has this class; otherwise it creates and
 * registers a new one. The genItem and genItemSuppr elements that follow then add or remove
 * entries on that module.
 */
package com.velvevo.m.bdp.module.save.automultires;

import com.velvevo.m.bdp.module.HModuleLoader;
import com.velvevo.m.bdp.module.IHModule;

import org.xml.sax.Attributes;

public class HModuleSaveAutoMultiResLoader extends HModuleLoader {
	public static final String TAG_MODULE_ATT_CREATEFILE = "defaultFileAsFolderName";
	public static final String TAG_MODULE_ATT_CREATEFILE_NO = "no";
	
	public static final String TAG_GENITEM = "genItem";
	public static final String TAG_GENITEMDEL = "genItemSuppr";
	public static final String TAG_GENITEM_ATT_URIRES = "uriRes";
	public static final String TAG_GENITEM_ATT_ERRNULL = "errorIfNotExist";
	public static final String TAG_GENITEM_ATT_WARNULL = "warningIfNotExist";
	public static final String TAG_GENITEM_ATT_ERRLEN0 = "errorIfLength0";
	public static final String TAG_GENITEM_ATT_WARLEN0 = "warningIfLength0";

	
	protected HModuleSaveAutoMultiRes fModule = null;
		
	/**
	 * @see com.velvevo.m.bdp.module.HModuleLoader#hIsActiveForRepository()
	 */
	@Override
	public boolean hIsActiveForRepository() {
		return false;
	}
	
	/**
	 * @see com.velvevo.m.bdp.module.HModuleLoader#xStartElement(java.lang.String,
	 *      java.lang.String, java.lang.String, org.xml.sax.Attributes)
	 */
	@Override
	protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
		if("module".equals(pLocalName)){
			String	vCodeModule	= pAttributes.getValue("code");
			IHModule vModule = fItemType.hGetModule(vCodeModule);
			if(vModule instanceof HModuleSaveAutoMultiRes){
				fModule = (HModuleSaveAutoMultiRes)vModule;
			}else{
				fModule	= new HModuleSaveAutoMultiRes(fItemType, vCodeModule);
				fItemType.wSetModule(vCodeModule, fModule);
			}
			String vCreateFile = pAttributes.getValue(TAG_MODULE_ATT_CREATEFILE);
			// The flag turns off only for the exact value no; a missing attribute or any other
			// value leaves it on.
			fModule.setCreateDefaultFile((vCreateFile == null) || !vCreateFile.equals(TAG_MODULE_ATT_CREATEFILE_NO));
		} else if(TAG_GENITEM.equals(pLocalName)){
			// Relies on fModule being set by an earlier module element. The attributes are passed
			// in xAddModuleGenItem's parameter order, with the length messages before the
			// missing-file ones.
			fModule.xAddModuleGenItem(pAttributes.getValue("codeModule"), pAttributes.getValue(TAG_GENITEM_ATT_URIRES), pAttributes.getValue(TAG_GENITEM_ATT_ERRLEN0), pAttributes.getValue(TAG_GENITEM_ATT_WARLEN0), pAttributes.getValue(TAG_GENITEM_ATT_ERRNULL), pAttributes.getValue(TAG_GENITEM_ATT_WARNULL));
		} else if(TAG_GENITEMDEL.equals(pLocalName)){
			fModule.xRemoveModuleGenItem(pAttributes.getValue("codeModule"));
		}
		// Returns true for every element, including names it does not handle.
		return true;
	}

}
