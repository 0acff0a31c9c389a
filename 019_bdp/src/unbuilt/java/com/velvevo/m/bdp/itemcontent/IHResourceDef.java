package com.velvevo.m.bdp.itemcontent;

import java.util.Date;

/**
 * Resource metadata without a body; IHResource adds the input stream.
 */
public interface IHResourceDef {

	public int hGetIdItem() throws Exception;

	/**
	 * @return NULL en cas d'absence
	 */
	public String hGetUriRes() throws Exception;

	/**
	 * @return a taille mini 0
	 */
	public int hGetLength() throws Exception;
	/**
	 * @return NULL si absent
	 */
	public Date hGetLastModif() throws Exception;
	
	/**
	 * @return true si le contenu n'est pas un fichier mais plutot un objet structure (dossier par exemple, si le protocole supporte cela)
	 */
	public boolean hIsFolder() throws Exception;
}
