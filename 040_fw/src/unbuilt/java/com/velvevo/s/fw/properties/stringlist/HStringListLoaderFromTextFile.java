/*
 * Loads and saves string-list properties as a text file of lines made of a code, a tab and a
 * value. hLoad reads past the header, adds each line to the properties at the given level, logs
 * lines it cannot split, then closes the file and records itself as the loader for that level.
 * hSave writes a header, then one line per code that has a value at the level.
 */
package com.velvevo.s.fw.properties.stringlist;

import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.log.HTrace;
import com.velvevo.s.fw.log.HTraceMgr;
import com.velvevo.s.fw.properties.HPropertiesLoaderTextFileAbstract;
import com.velvevo.s.fw.properties.HTextFileReader;
import com.velvevo.s.fw.properties.HTextFileWriter;
import com.velvevo.s.fw.properties.IHProperties;
import com.velvevo.s.fw.property.HStringProperty;
import com.velvevo.s.fw.property.XPropertyNotFoundException;

import java.util.Enumeration;

public final class HStringListLoaderFromTextFile
	extends HPropertiesLoaderTextFileAbstract
{
	
	/**
	 * While this trace is active, every loaded entry is gathered into a single trace message.
	 */
	public static HTrace sTrace = HTraceMgr.hRegister(HStringListLoaderFromTextFile.class.getName(),"");
	
	public final void hLoad(IHProperties aProperties, int level) throws Exception
	{
		HTextFileReader fichier = hOpenAndReadHeader(aProperties);
		HStringListProperties properties = (HStringListProperties) aProperties;
		String ligne = null;
		int ipos = -1;
		StringBuffer traceBuf = null;
		if (sTrace.hIsActive())
		{
			traceBuf = new StringBuffer();
			traceBuf.append("Read proerties : ");
			traceBuf.append(properties.hGetCode());
			traceBuf.append("\n");
		}
		
		while ((ligne=fichier.hReadLine())!=null)
		{
			// The split is made at the first tab only, so "title\tA\tB" gives code "title" and
			// value "A\tB".
			ipos = ligne.indexOf('\t');
			if (ipos>=0)
			{
				properties.hAddProperty(ligne.substring(0, ipos), ligne.substring(ipos+1), level);
				if (sTrace.hIsActive())
				{
					traceBuf.append(ligne.substring(0, ipos));
					traceBuf.append("=");
					traceBuf.append(ligne.substring(ipos+1));
					traceBuf.append("\n");
				}	
			} 
			else
			{
				// A line with no tab, an empty one included, is logged and skipped, and reading
				// goes on.
				HLogMgr.hPublishException("In properties '"+properties.hGetCode()+"' with "+level+" level , the line "+ligne+" has not been loaded");
			}
		}
		if (sTrace.hIsActive())
		{
			HLogMgr.hPublishTrace(traceBuf.toString());
		}	
		// These steps run only when every line was read without an exception.
		fichier.hClose();
		aProperties.hSetLoader(this, level);
	}

	public final void hSave(IHProperties properties, int level) throws Exception
	{
		HTextFileWriter fichier = hOpenAndWriteHeader(properties, "1");
		HStringListProperties stringListProperties = (HStringListProperties) properties;
		StringBuffer tab = new StringBuffer();
		// The two enumerations are walked in step to pair each key with its value, which relies on
		// both following the same order over an unchanged table.
		Enumeration iKey = stringListProperties.hScanPropertyList().keys();
		Enumeration iProp = stringListProperties.hScanPropertyList().elements();
		while (iKey.hasMoreElements())
		{
			tab.setLength(0);
			try
			{
				tab.append((String)iKey.nextElement());
				tab.append('\t');
				// nextElement runs before the lookup, so a level without a value throws but leaves
				// the two enumerations still aligned, and that code is simply not written.
				tab.append(HStringProperty.hGetValue((HStringProperty)iProp.nextElement(), level));
				fichier.hWriteLine(tab);
			}
			catch (XPropertyNotFoundException e)
			{
				// Prop non sauvée car pas de valeur pour ce niveau
			}
		
		}
		fichier.hClose();
	}
}
