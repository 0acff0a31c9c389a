package com.velvevo.s.co.transform.jai;

import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.co.transform.HTransformer;
import com.velvevo.s.fw.log.HLogMgr;
import com.sun.media.jai.codec.SeekableStream;

import java.awt.RenderingHints;
import java.awt.image.renderable.ParameterBlock;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.media.jai.BorderExtender;
import javax.media.jai.Interpolation;
import javax.media.jai.JAI;
import javax.media.jai.RenderedOp;

/** Le transformer scale ou image vers image, redimensionne une image (jpg, png, ...) et l'encode
 * dans un format commun (jpg, png, gif, ...). Le paramètre "scale" (float, 1 par défaut) permet de
 * préciser le facteur de mise à l'échelle. 
 * <p>Les paramètres "minWidth" (float) et "maxWidth" (float) sont facultatifs et permettent de préciser
 *  une largeur minimale et/ou maximale de l'image résultat.
 * <p>Le paramètre "type" (string) permet de préciser l'encodage de l'image résultat 
 *    (BMP, GIF, PNG, PNM, JPEG), le défaut est JPEG.
 *   <p>Le paramètre "interpolation" (string) permet de préciser le type d'interpolation retenu :
 *   nearest, bilinear, bicubic ; le défaut est une interpolation bicubique (BICUBIC_2).
 *   <p>Les entrées des sources autorisées sont : java.io.File ou java.io.InputStream
 *   <p>Les sorties des sources autorisées sont : java.io.File ou java.io.OutputStream
 */
public class HTransformerScaleJai extends HTransformer {
	
	public static final String PARAM_ECH = "scale";
	public static final String PARAM_MINL = "minWidth";
	public static final String PARAM_MAXL = "maxWidth";
	public static final String PARAM_ENCOD = "type";
	public static final String PARAM_ALGO = "interpolation";
	
	public void hTransform(Object pSrc, Object pRes, HTransformParams pParams) throws Exception{
		OutputStream vOut = null;
		InputStream vIn;
		if(pSrc instanceof InputStream){
			vIn = (InputStream)pSrc;
		}else{
			File vFile = (File)pSrc;
			if (vFile.isDirectory()){
				// A directory source is read through the file of the same name inside it.
				vIn = new BufferedInputStream(new FileInputStream(new File(vFile, vFile.getName())));
			}else{
				vIn = new BufferedInputStream(new FileInputStream(vFile));
			}
		}
		try{
			// Récupérer les paramètres
			String vStrScale = pParams.hGetValueParam(PARAM_ECH);
			String vStrLissageAlgo = pParams.hGetValueParam(PARAM_ALGO);
			String vStrMinWidth = pParams.hGetValueParam(PARAM_MINL);
			String vStrMaxWidth = pParams.hGetValueParam(PARAM_MAXL);
			String vStrEncodeType = pParams.hGetValueParam(PARAM_ENCOD);
			if (vStrEncodeType == null || vStrEncodeType.length() == 0) vStrEncodeType = "JPEG";
			// Transformations des images avec JAI
			// Charger la source
			RenderedOp vSrcImage = JAI.create("stream", SeekableStream.wrapInputStream(vIn, false));
			// Until a scale is applied, the source image is encoded unchanged.
			RenderedOp vDestImage = vSrcImage;
			// Lire le facteur d'échelle et les limites de largeur
			float vScale = 1f;
			if (vStrScale != null && vStrScale.length() > 0) {
				try{
					vScale = Float.parseFloat(vStrScale);
				}catch(Exception ex){
					throw (Exception)HLogMgr.hAddMessage(ex, "Echec à la lecture de l'échelle '"+vStrScale+"' (de type float).");
				}
			}
			float vMinWidth = 0;
			if (vStrMinWidth != null && vStrMinWidth.length() > 0) {
				try{
					vMinWidth = Float.parseFloat(vStrMinWidth);
				}catch(Exception ex){
					throw (Exception)HLogMgr.hAddMessage(ex, "Echec à la lecture de la largeur minimum '"+vStrMinWidth+"' (de type float) de la ressource.");
				}
			}
			float vMaxWidth = 0;
			if (vStrMaxWidth != null && vStrMaxWidth.length() > 0) {
				try{
					vMaxWidth = Float.parseFloat(vStrMaxWidth);
				}catch(Exception ex){
					throw (Exception)HLogMgr.hAddMessage(ex, "Echec à la lecture de la largeur Maximum '"+vStrMaxWidth+"' (de type float) de la ressource.");
				} 
			}
			// Tester les limites, ajuster le vScale si appropriées
			int vWidth = vDestImage.getWidth();
			// Both bounds are tested against the width from the requested scale. If both trigger,
			// maxWidth wins. Example: width 800 and scale 0.5 give 400; minWidth 500 turns the
			// scale into 0.625.
			int vScaleWidth = (int)(vWidth * vScale);
			if (vMinWidth > 0 && vScaleWidth < vMinWidth) {
				vScale = (float)vMinWidth/(float)vWidth;
			}
			if (vMaxWidth > 0 && vScaleWidth > vMaxWidth) {
				vScale = (float)vMaxWidth/(float)vWidth;
			}
			// Redimensionner l'image
			if (vScale > 0) {
				ParameterBlock pb = new ParameterBlock();
				pb.addSource(vDestImage);
				pb.add(vScale);
				pb.add(vScale);
				pb.add(0.0f);
				pb.add(0.0f);
				// Names are matched ignoring case. A missing or unknown name keeps BICUBIC_2.
				Interpolation vNearest = Interpolation.getInstance(Interpolation.INTERP_BICUBIC_2);
				if (vStrLissageAlgo != null && vStrLissageAlgo.equalsIgnoreCase("bicubic")) {
					vNearest = Interpolation.getInstance(Interpolation.INTERP_BICUBIC);
				} else if (vStrLissageAlgo != null && vStrLissageAlgo.equalsIgnoreCase("bilinear")) {
					vNearest = Interpolation.getInstance(Interpolation.INTERP_BILINEAR);
				} else if (vStrLissageAlgo != null && vStrLissageAlgo.equalsIgnoreCase("nearest")) {
					vNearest = Interpolation.getInstance(Interpolation.INTERP_NEAREST);
				}
				pb.add(vNearest);
				// Reflecting the border gives the interpolation kernel pixels to sample past the
				// image edges.
				vDestImage = JAI.create("scale", pb, new RenderingHints(JAI.KEY_BORDER_EXTENDER, BorderExtender.createInstance(BorderExtender.BORDER_REFLECT)));
			}
			// Ecrire
			if(pRes instanceof OutputStream){
				vOut = (OutputStream)pRes;
			}else{
				vOut = new BufferedOutputStream(new FileOutputStream((File)pRes));
			}
			JAI.create("encode", vDestImage, vOut, vStrEncodeType, null);
		}catch(Exception ex){
			// Parameter errors already carry their own message, and this one is added on top.
			throw (Exception)HLogMgr.hAddMessage(ex, "Echec à la transformation d'une ressource.");
		}finally{
			// Caller-supplied streams are closed here too, for both the source and the result.
			vIn.close();
			if (vOut != null) vOut.close();
		}
	}
	
	public boolean hIsSrcAllowed(Class pSrcClass, HTransformParams pParams){
		return File.class.isAssignableFrom(pSrcClass) || InputStream.class.isAssignableFrom(pSrcClass);
	}
	public boolean hIsResAllowed(Class pResClass, HTransformParams pParams){
		return File.class.isAssignableFrom(pResClass) || OutputStream.class.isAssignableFrom(pResClass);
	}
	public String hGetMimeType(HTransformParams pParams) throws Exception{
		String vStrEncodeType = pParams.hGetValueParam(PARAM_ENCOD);
		if (vStrEncodeType == null || vStrEncodeType.length() == 0) vStrEncodeType = "JPEG";
		// The comparison is case sensitive, unlike the encoding step. For example, "png" gives
		// "image" here.
		if (vStrEncodeType.equals("JPEG")) return "image/jpeg";
		else if (vStrEncodeType.equals("PNG")) return "image/png";
		else if (vStrEncodeType.equals("GIF")) return "image/gif";
		else return "image";
	}
	public String hGetFileExtension(HTransformParams pParams) throws Exception{
		String vStrEncodeType = pParams.hGetValueParam(PARAM_ENCOD);
		if (vStrEncodeType == null || vStrEncodeType.length() == 0) vStrEncodeType = "JPEG";
		// Same case-sensitive mapping as the mime type. Unknown types get no extension.
		if (vStrEncodeType.equals("JPEG")) return ".jpg";
		else if (vStrEncodeType.equals("PNG")) return ".png";
		else if (vStrEncodeType.equals("GIF")) return ".gif";
		else return "";
	}
}
