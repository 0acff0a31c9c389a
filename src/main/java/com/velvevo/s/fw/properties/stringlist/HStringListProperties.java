package com.velvevo.s.fw.properties.stringlist;

import com.velvevo.s.fw.properties.HPropertiesAbstract;
import com.velvevo.s.fw.property.HStringProperty;
import com.velvevo.s.fw.property.XPropertyNotFoundException;

import java.util.Hashtable;

/**
 * Classe élémentaire et générique permettant de gérer un liste de chaine.
 * Cette liste ainsi que celle de code associés doit être donné par une classe java
 * Cependant cette implantation permet de remplacer dynamiquement les
 * valeurs par appel à la classe java.
 * Fonctionne essentiellement comme un dictionnaire.
 * @see com.velvevo.s.fw.property.HStringProperty
 * @see com.velvevo.s.fw.properties.IHProperties
 */
public abstract class HStringListProperties extends HPropertiesAbstract
{
	// Liste ordonné des paramètres dans hGetValueWithParam()
	private static final String[] sParam={
			"^0^","^1^","^2^","^3^","^4^","^5^","^6^","^7^","^8^","^9^","^A^",
			"^B^","^C^","^D^","^E^","^F^","^G^","^H^","^I^","^J^","^K^","^L^","^M^",
			"^N^","^O^","^P^","^Q^","^R^","^S^","^T^","^U^","^V^","^W^","^X^","^Y^","^Z^"
	};
	
	private Hashtable fStringList = new Hashtable();
	public HStringListProperties(String aCode)
	{
		super(aCode);
		fStringList = new Hashtable();
	}
	/**
	 * Ajout d'une chaine de caractère dans la liste.
	 * @param aCode Code de la string mis en Key.
	 * @param aValue Valeur de la string mise en Value (dans HStringProperty).
	 * @param aLevel Level du code
	 */
	public final void hAddProperty(String aCode, String aValue, int aLevel)
	{
		// A new code creates a property. For an existing code, the result of hUpdate for the given
		// level replaces the stored entry.
		HStringProperty vProperty = null;
		// Test si CodeProperty dans notre liste
		if ((vProperty = (HStringProperty)fStringList.get(aCode))==null)
		{
			// CodeProperty non dans liste & enregistrement dans liste
			vProperty = new HStringProperty(aValue, aLevel);
			fStringList.put(aCode, vProperty);
		}
		else fStringList.put(aCode, HStringProperty.hUpdate(vProperty, aValue, aLevel));
	}
	/**
	 * @param aCode Se code sert à retrouver un texte "label" dans la liste de code
	 * @return String qui correspond au code .
	 * Si ne trouve pas, s'appui sur cette chaine.
	 * N'essai pas de décomposer cette chaine pour retrouver une sous valeur
	 */
	public final String hGetValue(String aCode)
	{
		// If the code is unknown or has no value, the exception is swallowed and the code itself
		// is returned, so hGetValue("x") gives "x".
		String retour = aCode;
		try{retour = HStringProperty.hGetValue((HStringProperty)fStringList.get(aCode));}
		catch(Exception e){};
		return retour; 
	}
	/**
	 * @param aCode Se code sert à retrouver un texte "label" dans la liste de code
	 * @param aLevel Niveau demandé
	 * @return String qui correspond au code pour le niveau demandé.
	 * @throws XPropertyNotFoundException
	 */
	public final String hGetValue(String aCode, int aLevel) throws XPropertyNotFoundException
	{
		return HStringProperty.hGetValue((HStringProperty)fStringList.get(aCode), aLevel);
	}
	
	/**
	 * @param aCode Se code sert à retrouver un texte "label" dans la liste de code
	 * @param params Rempli les paramètres dans le label qui ont été repéré par
	 * 		des ^n^ au n-ième param.
	 * @return String qui correspond au code . Avec les paramètres décrit.
	 * Si ne trouve pas, s'appui sur cette chaine.
	 * N'essai pas de décomposer cette chaine pour retrouver une sous valeur
	 */
	public final String hGetValueWithParam(String aCode, String[] params)
	{
		// Réordonnance s'il le faut des tableaux params + index
		String ordParams[] = new String[params.length];
		int index[] = new int[params.length];
		StringBuffer sb=null;
		int i,j;
		String retour;
		int l=0;
		int la=0;
		// Param i replaces the first occurrence of sParam[i] ("^0^" to "^9^", then "^A^" to
		// "^Z^"). For example, text "de ^1^ à ^0^" with params {"A","B"} gives "de B à A".
		retour=hGetValue(aCode);
		l=retour.length();
		j=0;
		for(i=0;i<ordParams.length;i++)
		{
			index[i]=retour.indexOf(sParam[i]);
			l=params[i].length();
			// Réordonnance des paramètres al bourrin
			for(j=i;j>0 &&index[j-1]>index[i];j--)
				{}
			if(j<i)
			{String inter=params[i];int k=index[i];
			for(int m=i;m>j;m--)
			{ordParams[m]=ordParams[m-1];index[m]=index[m-1];}
			ordParams[j]=inter;index[j]=k;}
			else ordParams[i]=params[i];
		}
		sb=new StringBuffer(l);
		for(i=0;i<ordParams.length;i++)
		{
			if(index[i]>=0)
			 {
			 	sb.append(retour.substring(la,index[i]));
				sb.append(ordParams[i]);
				// Every marker is three characters long, so copying resumes right after it.
				la=index[i]+3;
			 }
		}
		sb.append(retour.substring(la, retour.length()));
		if(params.length>sParam.length)
		   System.out.print("Attention plus de 37 paramètres non gérés dans une chaine");
		return sb.toString();
	}
	
	/**
	 * Version pour un seul paramètre du dessus.
	 * @see hGetValueWithParam
	 */
	public final String hGetValueWithParam(String aCode, String param1) 
	{
		return hGetValueWithParam(aCode, new String[]{param1});
	}
	/**
	 * Version pour deux paramètres du dessus.
	 * @see hGetValueWithParam
	 */
	public final String hGetValueWithParam(String aCode, String param1, String param2)
	{
		return hGetValueWithParam(aCode, new String[]{param1,param2});
	}
	/**
	 * Version pour trois paramètres du dessus.
	 * @see hGetValueWithParam
	 */
	public final String hGetValueWithParam(String aCode, String param1, String param2, String param3)
	{
		return hGetValueWithParam(aCode, new String[]{param1,param2,param3});
	}

	public final HStringProperty hScanProperty(String aCode)
	{
		// Hashtable.get gives null for an unknown code.
		return (HStringProperty)fStringList.get(aCode);
	}
	
	/**
	 * Returns the live table, not a copy, so changes made through it affect this object.
	 */
	public final Hashtable hScanPropertyList()
	{
		return fStringList;
	}

}
