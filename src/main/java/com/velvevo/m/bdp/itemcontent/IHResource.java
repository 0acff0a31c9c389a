package com.velvevo.m.bdp.itemcontent;

import java.io.InputStream;

/**
 * Represente une resource avec un corp. nb : Ne pas oublier de fermer le inputstream.
 */
public interface IHResource extends IHResourceDef {
	/**
	 * @return Null si aucun contenu.
	 */
	public InputStream hGetInputStream() throws Exception;

}
