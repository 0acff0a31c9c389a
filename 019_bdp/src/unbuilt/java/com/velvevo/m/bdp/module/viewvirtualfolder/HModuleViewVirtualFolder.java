/*
 * Module that turns each item version into an HVirtualFolder view source. fXsl holds the
 * stylesheet templates the loader compiles from the module definition; while it stays null,
 * HVirtualFolder parses the item content without transforming it.
 */
package com.velvevo.m.bdp.module.viewvirtualfolder;

import com.velvevo.m.bdp.item.HItemDefVers;
import com.velvevo.m.bdp.itemtype.IHItemType;
import com.velvevo.m.bdp.module.viewsource.HModuleViewSourceCache;
import com.velvevo.m.bdp.module.viewsource.WViewSourceCache;

import javax.xml.transform.Templates;

public class HModuleViewVirtualFolder extends HModuleViewSourceCache{

	protected Templates fXsl = null;
	
	public HModuleViewVirtualFolder(IHItemType pItemType, String pCodeInItemType){
		super(pItemType, pCodeInItemType);
	}
	
	@Override
	public WViewSourceCache wNewViewSource(HItemDefVers pItemViewSource){
		return new HVirtualFolder(pItemViewSource, this);
	}
}
