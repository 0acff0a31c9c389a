/*
 * Declares access to the resources stored under an item: reading a resource as a stream, a URL
 * form, a definition or a resource object; listing resource URIs or definitions into a caller's
 * list; writing a stream; and hTransformItem2MultiRes. Each call takes the item and the
 * transaction it runs in, and reads also take transform parameters.
 */
package com.velvevo.m.bdp.itemcontent;

import com.velvevo.m.bdp.item.IHItem;
import com.velvevo.m.bdp.item.IHItemDef;
import com.velvevo.m.bdp.transaction.IHTransaction;
import com.velvevo.s.co.transform.HTransformParams;

import java.io.InputStream;
import java.util.List;

public interface IHContentAccess{
  
  public InputStream hReadStream(IHItemDef pItemRefe, String pUriRes, HTransformParams pTransform, IHTransaction pTrans) throws Exception;
  
  public String hGetUrlFileFormat(IHItemDef pItemRefe, String pUriRes, HTransformParams pTransform, IHTransaction pTrans) throws Exception;
  
  public IHResourceDef hGetResourceDef(IHItemDef pItem, String pUriRes, HTransformParams pTransform, IHTransaction pTrans) throws Exception;
  
  public IHResource hGetResource(IHItemDef pItem, String pUriRes, HTransformParams pTransform, IHTransaction pTrans) throws Exception;
 
  /**
   * As with hListResourceDef, results are added to the caller's pList rather than returned as the
   * value.
   */
  public int hListUriRes(List pList, IHItemDef pItem, String pScope, boolean pIsRecursive, IHTransaction pTx)throws Exception;

  /**
   * Ajoute à pList les définitions (IHResourceDef) des ressources de pItem sous pUriRes (null ou "/" : la racine de
   * l'item), ses enfants directs seulement si pImmediatChild, toute leur descendance sinon.
   */
  public int hListResourceDef(List pList, IHItemDef pItem, String pFormat, String pUriRes, boolean pImmediatChild, IHTransaction pTx) throws Exception;

  public void hWrite(IHItem pItem, String pUriRes, InputStream pIs, IHTransaction pTrans) throws Exception;
  
  public boolean hTransformItem2MultiRes(IHItemDef pItem, IHTransaction pTrans, String pRessourcesUri) throws Exception;
}
