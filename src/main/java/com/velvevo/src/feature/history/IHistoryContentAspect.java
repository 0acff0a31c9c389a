package com.velvevo.src.feature.history;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

import java.util.List;

/**
 * Aspect giving the earlier versions of a content. The list order and the rule on nulls are given
 * on getHistoryContents.
 */
public interface IHistoryContentAspect {
	
	ISrcAspectDef<IHistoryContentAspect> TYPE = new SrcAspectDef<IHistoryContentAspect>(IHistoryContentAspect.class).instantiateSrcContent();
	
	/**
	 * Retourne les contenus qui composent l'histoire de l'un des contenus constituant le contenu courant, en commençant par l'avant dernier.
	 * <br>Seul le dernier élément peut être null.
	 * */
	List<ISrcContent> getHistoryContents() throws Exception;
	
}
