/*
 * XPath extension function running a transformation chosen by HTransformerMgr and returning its
 * character output as a string. The first argument names the source kind: content uses the second
 * argument's string value as the data, file opens it as a path, and url opens it as a URL stream.
 * The third argument is parsed as a UTF-8 query string into HTransformParams, which both selects
 * the transformer and is passed to it. Failures are logged as warnings and yield null instead of
 * an exception.
 */
package com.velvevo.m.ge.xpath.dom;

import com.velvevo.m.co.xpath.dom.ZXPath;
import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.co.transform.HTransformerMgr;
import com.velvevo.s.co.transform.IHTransformer;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XObject;
import com.velvevo.xsldom.xpath.objects.XString;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URL;

public class ZXPathTransform extends ZXPath{

	protected Expression fTypeSrc=null;
	protected Expression fSrc=null;
	protected Expression fParams=null;
	
	@Override
	public void checkNumberArgs(int pArgNum) throws WrongNumberArgsException {
		if(pArgNum != 3) throw new WrongNumberArgsException("3");
	}
	
	@Override
	public void setArg(Expression pArg, int pArgNum) throws WrongNumberArgsException {
		if(pArgNum==0) fTypeSrc = pArg;
		else if (pArgNum==1) fSrc = pArg;
		else if (pArgNum==2) fParams = pArg;
		else throw new WrongNumberArgsException("3"); 
	}
	
  @Override
	public XObject xExecute(XPathContext pCtx) throws Exception {
  	// 3 arguments : Nature Source, Source, Query Params
  	// type, src, params
	String vTypeSrc = fTypeSrc.execute(pCtx).str();
  	XObject vObjSrc = fSrc.execute(pCtx);
  	XObject vStrParams = fParams.execute(pCtx);
  	HTransformParams vParams = HTransformParams.hNewParamsTransformByQueryString(vStrParams.str(),"UTF-8");
  	IHTransformer vTransformer=null;
	Object vRes=null,vSrc=null;
  	XObject vXRes=null;
  	try{
	  	if(vTypeSrc.equals("content")){	  		
	  		// On essaye d'abord avec un string
			 vTransformer = HTransformerMgr.hGetTransformerMgr(null).hGetTransformer(vParams);
			 if(vTransformer != null) vSrc = vObjSrc.str();
			 // On essaye secondairement avec un reader
			 else {
	  			vTransformer = HTransformerMgr.hGetTransformerMgr(null).hGetTransformer(vParams);
	  			if(vTransformer != null){
	  				// The source form follows what the transformer accepts: a String first, then a
	  				// Reader over the same text. If it accepts neither, the source stays null.
	  				if(vTransformer.hIsSrcAllowed(String.class, vParams)) vSrc = vObjSrc.str();
	  				else if(vTransformer.hIsSrcAllowed(Reader.class, vParams)) vSrc = new StringReader(vObjSrc.str());
	  			}
			}
			 // The result sink is a StringWriter when Writer output is allowed, otherwise a
			 // ByteArrayOutputStream.
			 if(vTransformer != null) vRes = vTransformer.hIsResAllowed(Writer.class,vParams) ? (Object)new StringWriter() : new ByteArrayOutputStream();
	  	} else {
	  		// On essaye d'abord avec un inputstream
  			if(vTypeSrc.equals("file")) vSrc = new FileInputStream(vObjSrc.str());
  			else if(vTypeSrc.equals("url")) vSrc = new URL(vObjSrc.str()).openStream();
  			// By this point a file or url source is already open. Any other kind besides content
  			// leaves the source null.
  			vTransformer = HTransformerMgr.hGetTransformerMgr(null).hGetTransformer(vParams);
  			if(vTransformer != null){
  				if(vTransformer.hIsResAllowed(Writer.class,vParams)){ 
      				vRes=new StringWriter(); 
  				} else {
					vRes= new ByteArrayOutputStream(); 
				}
  			}
  		}
	  	// A missing transformer is raised as an exception so the catch logs it with the
	  	// parameters, and the call returns null.
	  	if(vTransformer==null){
	  		throw new Exception("Impossible de trouver une transformation avec les paramètres :"+vStrParams);
	  	} else {
	  		vTransformer.hTransform(vSrc, vRes, vParams);
	  		// Only character output becomes a result; byte output throws, is logged below, and
	  		// leads to a null return.
	  		if(vRes instanceof ByteArrayOutputStream){
	  			throw new Exception("Transformation en flux de caractères à gérer.");
	  		}
	  		vXRes = new XString(((StringWriter)vRes).toString());
	  	}
  	}catch(Exception e) {
	  	HLogMgr.hPublishException(e,"Echec lors d'une transformation.","Warning");
  	}finally{
	  	// Closing runs on success and failure alike, for both Reader and InputStream sources; a
	  	// String source needs no closing.
	  	if(vSrc!=null){
	  		// Fermeture du flux
	  		if(vSrc instanceof Reader ) ((Reader)vSrc).close();
	  		else if(vSrc instanceof InputStream) ((InputStream)vSrc).close();
	  	}
  	}
  	// This is null whenever the transformation failed, because vXRes is assigned only after a
  	// successful character transform.
  	return vXRes;
	}
  

}
