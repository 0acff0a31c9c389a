package com.velvevo.s.fw.properties.stringlist;

import com.velvevo.s.fw.properties.HLoaderFromStaticMethod;
import com.velvevo.s.fw.properties.HPropertiesMgr;

public final class HLabelsProperties extends HStringListProperties
{
	// Type Properties
	public static final String TYPE_CODE = "Labels";
	/**
	 * This type and its two loaders, "Static method" and "Text file", are registered with
	 * HPropertiesMgr when the class is initialized.
	 */
	static
	{
		HPropertiesMgr.hRegisterProperties(TYPE_CODE, HLabelsProperties.class);
		HPropertiesMgr.hRegisterPropertiesLoader(TYPE_CODE, "Static method", HLoaderFromStaticMethod.class);
		HPropertiesMgr.hRegisterPropertiesLoader(TYPE_CODE, "Text file", HStringListLoaderFromTextFile.class);
	}
	
	public HLabelsProperties(String code)
	{
		super(code);
	}
	/**
	 * Renvoie des properties déjà chargées grâce à la méthode
	 * statique zFillLabelsProperties de la classe indiquée,
	 * qui remplit le niveau 0.
	 * @param zeCode Code de la Properties.
	 * @param ClasseLabels Classe contenant les labels qui peuvent être traduits.
	 * 	      Les labels sont des texte dans une Propertie.
	 * @return L'objet également rangé dans le HPropertiesMgr.
	 * correspondant au code de la Properties et à la nature spécifique
	 * de la Properties.
	 * @throws Exception Si la méthode chargé n'existe pas
	 */
	public static final HLabelsProperties hCreateLevelDefault(String zeCode, Class ClasseLabels) throws Exception
	{
		HLabelsProperties zeLabel = null;
		// The instance comes from HPropertiesMgr for this code, so repeated calls share and refill
		// the same object.
		zeLabel = (HLabelsProperties) HPropertiesMgr.hGetOrCreateProperties(TYPE_CODE, zeCode);
		// Préparation et appel du chargeur	
		HLoaderFromStaticMethod zLoader = new HLoaderFromStaticMethod();
		// The loader is given the fully qualified class name followed by ".zFillLabelsProperties".
		// Level 0 is filled.
		zLoader.hSetParameters(ClasseLabels.getName()+".zFillLabelsProperties");
		zLoader.hLoad(zeLabel, 0);
		return zeLabel;
	}
	public final String hGetTypeCode()
	{
		return TYPE_CODE;
	}
}
