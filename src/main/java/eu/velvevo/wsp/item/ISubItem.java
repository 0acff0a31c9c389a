/*
 * Models a sub-item: an id, an optional title and model, and its own nested sub-items,
 * serializable to JSON. The default writeJson always emits the id, then "mo" and "ti" only when
 * non-null. It nests "subItems" only when the list is non-empty, recursing through valArray.
 * SubItemAlone forwards each accessor to a wrapped sub-item but writes only that sub-item's own
 * fields, so one level can be sent without its subtree.
 */
package eu.velvevo.wsp.item;

import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.fw.syntax.json.IJsonisable;

import java.util.List;

public interface ISubItem extends ISubItemsHolder, IJsonisable{
  /**
   * JSON property names used by both writeJson versions.
   */
  public static final String PROP_ID = "id";
  public static final String PROP_TITLE = "ti";
  public static final String PROP_MODEL = "mo";
  
  /**
   * Récupère l'id du SubItem
   * @return
   */
  String getSid();
  String getTitle();
  String getModel();
  
  /**
   * Sérialisation sous forme JSON 
   * @param pJson serializer format JSON
   */
  default void writeJson(IJsonSerializer pJson){
    pJson.startObject();
    pJson.key(PROP_ID).val(getSid());
    String vModel = getModel();
    if(vModel != null){
      pJson.key(PROP_MODEL).val(vModel);
    }
    String vTi = getTitle();
    if(vTi != null){
      pJson.key(PROP_TITLE).val(vTi);
    }
    // sérialiser ces SubItems
    List<? extends ISubItem> vSub = getSubItems();
    if((vSub != null) && (!vSub.isEmpty())){
      // Uses the item's "subItems" tag so nested lists serialize the same way at every depth.
      pJson.key(IItem.TAG_subItems).valArray(vSub);
    }
    pJson.endObject();
  }
    
  public class SubItemAlone implements ISubItem{
    
    protected final ISubItem fWrapped;

    public SubItemAlone(ISubItem pWrapped){
      fWrapped = pWrapped;
    }

    @Override
    public List<? extends ISubItem> getSubItems(){
      return fWrapped.getSubItems();
    }

    @Override
    public ISubItem getSubItemById(String pId){
      return fWrapped.getSubItemById(pId);
    }

    @Override
    public String getSid(){
      return fWrapped.getSid();
    }

    @Override
    public String getTitle(){
      return fWrapped.getTitle();
    }

    @Override
    public String getModel(){
      return fWrapped.getModel();
    }

    @Override
    public String getSubItemSgn(String pId){
      return fWrapped.getSubItemSgn(pId);
    }

    @Override
    public boolean getSubItemAnc(String pSubItemId, List<ISubItem> pToFill){
      // The wrapped object's own lookups run, so the ancestor search and sub-item lookups still
      // see the full subtree.
      return fWrapped.getSubItemAnc(pSubItemId,pToFill);
    }
    
    /**
     * Sérialisation sous forme JSON, sans les SubItems
     * @param pJson
     */
    @Override
    public void writeJson(IJsonSerializer pJson){
      // Same output as the interface default, minus the nested sub-items.
      pJson.startObject();
      pJson.key(PROP_ID).val(getSid());
      String vModel = getModel();
      if(vModel != null){
        pJson.key(PROP_MODEL).val(vModel);
      }
      String vTi = getTitle();
      if(vTi != null){
        pJson.key(PROP_TITLE).val(vTi);
      }
      pJson.endObject();
    }

  }
  
}
