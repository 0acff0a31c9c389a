/*
 * Declares, once at class load, the data keys and key prefixes under which item fields are
 * collected through FieldsCollectorBuilder. It also registers an "item" alias grouping the title,
 * status, signature, model and sub-item keys.
 */
package eu.velvevo.wsp.item;

import com.velvevo.src.feature.fields.FieldsCollectorBuilder;

public class IItemDataKeys{

  public static final String  DATAKEY_TITLE                       = FieldsCollectorBuilder.declareDataKey("itTi");
  public static final String  DATAKEY_ITEMSTATUS                  = FieldsCollectorBuilder.declareDataKey("itSt");
  public static final String  DATAKEY_ITEMCONTENTTYPE             = FieldsCollectorBuilder.declareDataKey("itTy");
  public static final String  DATAKEY_ITEMSGN                     = FieldsCollectorBuilder.declareDataKey("itSgn");
  public static final String  DATAKEY_itModel                     = FieldsCollectorBuilder.declareDataKey("itModel");
  public static final String  DATAKEY_ITEMOBJECT                  = FieldsCollectorBuilder.declareDataKey("itItemObject");
  public static final String  DATAKEY_ITFULLURIINOWNERWSP         = FieldsCollectorBuilder.declareDataKey("itFullUriInOwnerWsp");
  public static final String  DATAKEY_itSubItem                   = FieldsCollectorBuilder.declareDataKey("itSubItem");
  public static final String  DATAKEY_itSubItemAnc                   = FieldsCollectorBuilder.declareDataKey("itSubItemAnc");
  public static final String  DATAKEY_itSubItems                  = FieldsCollectorBuilder.declareDataKey("itSubItems");
  /**
   * Prefixes rather than single keys, meant to be completed with an attribute name per attribute.
   */
  public static final String  DATAKEYPREFIX_ITATTR                = FieldsCollectorBuilder.declareDataKeyPrefix("itAttr_");
  public static final String  DATAKEYPREFIX_ITATTRLIST            = FieldsCollectorBuilder.declareDataKeyPrefix("itAttrList_");

  static{
    // The static block runs after the field initializers above, so every key it passes is already
    // declared. Content type, item object, full URI, sub-item ancestors, sub-item list and both
    // prefixes stay out of the alias.
    FieldsCollectorBuilder.declareAlias("item", DATAKEY_TITLE, DATAKEY_ITEMSTATUS, DATAKEY_ITEMSGN, DATAKEY_itModel,DATAKEY_itSubItem );
  }

}
