package eu.velvevo.wsp.repos.wsptype;

import com.velvevo.src.system.ISrcSystem;

import java.util.List;
import java.util.Map;

public interface IWspTypeFull extends IWspTypeInst {
  
  /**
   * File name of the type descriptor inside its resources.
   */
  static public final String FILENAMEINRES_WSPTYPE = "wsptype.xml";

  /**
   * Narrows the option list to full options, whose properties fillWspDefProperties merges.
   */
  @Override
  public List<? extends IWspOptionFull> getOptions();
  
  /**
   * True when the type could not be resolved to usable content (see WspTypeFull).
   */
  public boolean isUnknown();
  
  /**
   * Fournit les propriétés du {@link IWspDefinition} du wsp.
   * Les propriétés du wsptype, puis celles des options sont fusionnées, les propriétés des dernières options écrasent les précédentes.
   * @param pProps si {@literal null}, une Map sera instanciée à la demande. 
   * @return une map vide si aucune propriété. Si fournie, la même map est retournée. 
   */
  public Map<String,Object> fillWspDefProperties(Map<String,Object> pProps);
  

  /**
   * @return Le {@link ISrcSystem} de la racine contentRoot.
   */
  public ISrcSystem getContentRootSrcSystem();

}
