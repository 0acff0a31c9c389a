package com.velvevo.m.bdp.facet;

import com.velvevo.m.bdp.itemtype.IHItemType;
import com.velvevo.m.bdp.module.HModule;
import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.co.transform.HTransformerMgr;
import com.velvevo.s.co.transform.IHTransformMgr;
import com.velvevo.s.co.transform.IHTransformer;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.alternateurl.SrcFeatureAlternateUrl;

import eu.velvevo.fw.stream.StreamUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.regex.Pattern;

public abstract class Facet extends HModule implements IFacet {

	protected Pattern fRegExpSgn = null;
		
	/**
	 * A null or empty pattern leaves fRegExpSgn null, so every signature matches.
	 */
	public Facet(IHItemType pItemType, String pFacetName, String pRegExpSgn){
		super(pItemType, pFacetName);
		if(pRegExpSgn != null && pRegExpSgn.length() > 0){
			fRegExpSgn = Pattern.compile(pRegExpSgn);
		}
	}

	/**
	 * Returns Integer.MAX_VALUE when there is no pattern, the signature is null, or the whole
	 * signature matches. Otherwise it returns 0. matches() requires a full match, not a substring.
	 */
	@Override
	public int isMatchSgn(String pSgn) throws Exception{
		if(fRegExpSgn == null) return Integer.MAX_VALUE;
		if(pSgn == null) return Integer.MAX_VALUE;
		return fRegExpSgn.matcher(pSgn).matches() ? Integer.MAX_VALUE : 0;
	}

	
	
	/**
	 * Appelle successivement une séries d'exécuteur en chaines.
	 * <p>
	 * Si une série a été définie pour produire une facette, il appel successivement les transformeurs.
	 * Le noeud source est la source du premier, le fichier temporaire créé est la source du deuxième...
	 */
	protected void execNextTransforms(HTransformParams pTransformParams, File pSrc, File pRes) throws Exception{		
		// On enchaine les exec successivement.
		HTransformParams vCurrentParam=pTransformParams;
		// Each step except the last writes to a new temp file. The last writes pRes. With params
		// A→B→C: A writes tmp1, B reads tmp1 and writes tmp2, C reads tmp2 and writes pRes.
		HTransformParams vNext=vCurrentParam.hGetNextTransform();
		File vPreviousStep=pSrc;
		while(vNext!=null){
			File vNextStep=File.createTempFile("chain", "");
			execThisTransform(vCurrentParam,vPreviousStep,vNextStep);
			// pSrc is the caller's file and is never deleted. Only intermediate temp files are
			// removed.
			if(vPreviousStep!=pSrc){					
				vPreviousStep.delete();
			}
			vPreviousStep=vNextStep;
			vCurrentParam=vNext;
			vNext=vCurrentParam.hGetNextTransform();
		}			
		// Exec de base
		execThisTransform(vCurrentParam,vPreviousStep,pRes);	
		// Nettoyage des etapes intermediaires.
		if(vPreviousStep!=pSrc){					
			vPreviousStep.delete();
		}
	}
	
	
	/**
	 * Appelle successivement une séries d'exécuteur en chaines.
	 * <p>
	 * Si une série a été définie pour produire une facette, il appel successivement les transformeurs.
	 * Le noeud source est la source du premier, le fichier temporaire créé est la source du deuxième...
	 */
	protected void execNextTransforms(HTransformParams pTransformParams, ISrcNode pSrcNode, File pRes) throws Exception{	
		// A node backed by a real file goes through the File variant. Otherwise the first step
		// reads the node's own stream.
		String vFilePath=SrcFeatureAlternateUrl.getFilePath(pSrcNode);
		if(vFilePath!=null){
			execNextTransforms(pTransformParams, new File(vFilePath),pRes);
		}
		else{
			HTransformParams vCurrentParam=pTransformParams;
			HTransformParams vNext=vCurrentParam.hGetNextTransform();
			File vPreviousStep=null;	
			while(vNext!=null){
				File vNextStep=File.createTempFile("chain", "");
				if(vPreviousStep==null) {
					// The node stream is opened only for the first step and closed right after
					// that step, even on failure.
					InputStream vStream=pSrcNode.newInputStream(false);
					try{
						execThisTransform(vCurrentParam,vStream,vNextStep);
					}
					finally{
						vStream.close();
					}
				}
				else{
					execThisTransform(vCurrentParam,vPreviousStep,vNextStep);
				}
				if(vPreviousStep!=null&&vPreviousStep!=pSrcNode){					
					vPreviousStep.delete();
				}
				vPreviousStep=vNextStep;
				vCurrentParam=vNext;
				vNext=vCurrentParam.hGetNextTransform();
			}			
			// Exec de base
			if(vPreviousStep==null) {
				InputStream vStream=pSrcNode.newInputStream(false);
				try{
					execThisTransform(vCurrentParam,vStream,pRes);
				}
				finally{
					vStream.close();
				}
			}
			else{
				execThisTransform(vCurrentParam,vPreviousStep,pRes);
			}
			// Nettoyage des etapes intermediaires.
			if(vPreviousStep!=null&&vPreviousStep!=pSrcNode){					
				vPreviousStep.delete();
			}
		}
	}
	
	/**
	 * Appelle une exécution de service.
	 * A ce niveau, on traite les source et res de type InputStream.
	 * Ce point d'entrée est appelé pour le noeud source (le première étape) et prend en entrée le InputStream du noeud.
	 * Les autres étape de transfo prenne en entrée, les res générées pare l'étape precedente.
	 */
	protected void execThisTransform(HTransformParams pTransformParams, InputStream pInputStream, File pRes) throws Exception{
		// If there is no manager or no transformer, nothing is done and pRes is left untouched,
		// with no error.
		final IHTransformMgr vTransformMgr=HTransformerMgr.hGetTransformerMgr(null);	
		if (vTransformMgr!=null){
			final IHTransformer vTransformer=vTransformMgr.hGetTransformer(pTransformParams);
			if (vTransformer!=null){
				Object vRes=null;
				// A transformer that accepts a File result gets pRes directly. Otherwise a
				// buffered stream on pRes is opened and closed below.
				if (vTransformer.hIsResAllowed(File.class, pTransformParams)){
					vRes=pRes;
				}
				else{
					vRes=new BufferedOutputStream(new FileOutputStream(pRes));
				}
				try{
					if (vTransformer.hIsSrcAllowed(InputStream.class, pTransformParams)){
						vTransformer.hTransform(pInputStream, vRes, pTransformParams);
					}
					else{
						// The transformer does not accept streams, so the input is copied to a
						// temp file first. That file is deleted even if the transform fails.
						File vTempFile=File.createTempFile("facetExec", "");
						try{
							OutputStream vOutStream=new FileOutputStream(vTempFile);
							try{
								StreamUtils.write(pInputStream, vOutStream);	
							}
							finally{
								vOutStream.close();
							}
							vTransformer.hTransform(vTempFile, vRes, pTransformParams);
						}
						finally{
							vTempFile.delete();
						}
					}
					if (vRes instanceof OutputStream) ((OutputStream)vRes).close();
				}
				finally{
					// Close errors are swallowed so they cannot hide an exception from the
					// transform itself.
					if (vRes!=null&&vRes instanceof OutputStream){
						try{
							((OutputStream)vRes).close();
						}
						catch(Exception ex){}
					}
				}
			}
		}
	}
	
	/**
	 * Appelle une exécution de service avec un fichier en entrée.
	 * A ce niveau, on traite les source et res de type File.
	 */
	protected void execThisTransform(HTransformParams pTransformParams, File pFileSrc, File pRes) throws Exception{
		final IHTransformMgr vTransformMgr=HTransformerMgr.hGetTransformerMgr(null);	
		if (vTransformMgr!=null){
			final IHTransformer vTransformer=vTransformMgr.hGetTransformer(pTransformParams);
			if (vTransformer!=null){
				Object vRes=null;
				if (vTransformer.hIsResAllowed(File.class, pTransformParams)){
					vRes=pRes;
				}
				else{
					vRes=new BufferedOutputStream(new FileOutputStream(pRes));
				}
				try{
					if (vTransformer.hIsSrcAllowed(File.class, pTransformParams)){
						vTransformer.hTransform(pFileSrc, vRes, pTransformParams);
					}
					else{
						InputStream vIn=new BufferedInputStream(new FileInputStream(pFileSrc));
						try{
							vTransformer.hTransform(vIn, vRes, pTransformParams);
						}
						finally{
							vIn.close();
						}
					}
					if (vRes instanceof OutputStream) ((OutputStream)vRes).close();
				}
				finally{
					if (vRes!=null&&vRes instanceof OutputStream){
						try{
							((OutputStream)vRes).close();
						}
						catch(Exception ex){}
					}
				}
			}
		}
	}
}
