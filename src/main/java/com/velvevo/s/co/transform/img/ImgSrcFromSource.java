package com.velvevo.s.co.transform.img;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.alternateurl.SrcFeatureAlternateUrl;
import com.velvevo.src.feature.paths.SrcFeaturePaths;

import eu.velvevo.fw.log.LogMgr;

import java.io.File;
import java.io.InputStream;

/**
 * The node is either the image content itself (status 1) or a folder (status 2) that holds the
 * image and a properties file.
 */
public class ImgSrcFromSource extends ImgSrcFromStream {

	/** Contenu de l'image. */
	protected ISrcContent fImgSource = null;

	/** Dossier contenant l'image. */
	protected ISrcNode fImgFolder = null;

	public ImgSrcFromSource(ISrcNode pSourceImage) throws Exception {
		super();
		int status = pSourceImage.getContentStatus();
		if (status == 1) {
			// Un fichier direct
			fImgSource = pSourceImage;
		}
		if (status == 2) {
			// Un dossier
			fImgFolder = pSourceImage;
			// Inside a folder, the image is the child whose name equals the folder's own name.
			fImgSource = fImgFolder.findNodeChild(fImgFolder.getSrcName());
		}
		// The stream is opened at construction, so the status must be 1 or 2 for fImgSource to be
		// set.
		fInput = fImgSource.newInputStream(false);
	}

	@Override
	public float getLimitCharSize() throws Exception {
		xLoadImgProps();
		return super.getLimitCharSize();
	}

	@Override
	public float getStandardCharSize() throws Exception {
		xLoadImgProps();
		return super.getStandardCharSize();
	};

	@Override
	public boolean isRotateForbidden(boolean pImgRateForbidden) throws Exception {
		xLoadImgProps();
		return super.isRotateForbidden(pImgRateForbidden);
	}

	@Override
	public long getWeight() throws Exception {
		if (fWeight == -1) {
			fWeight = fImgSource.getContentSize();
		}
		return fWeight;
	}

	@Override
	public File getFile() throws Exception {
		if (fFile == null) {
			// If the content has no file path, fFile stays null and the lookup is repeated on the
			// next call.
			String filePath = SrcFeatureAlternateUrl.getFilePath(fImgSource);
			if (filePath != null) {
				fFile = new File(filePath);
			}
		}
		return fFile;
	}

	/**
	 * Chargement lazzy (basé sur dispo du content) des propriétés de cet objet.
	 * 
	 * @throws Exception
	 */
	protected void xLoadImgProps() throws Exception {
		// Loads at most once: fImgFolder is cleared only after success, so a failed read is
		// retried on the next call. If the properties file is absent, the -1 values stay. The
		// char-size getters and isRotateForbidden each run it first.
		if (fImgFolder != null) {
			ISrcContent content = SrcFeaturePaths.findContentByPath(fImgFolder, ExtraImgProps.sPropsImgFileName, false);
			try {
				if (content.getContentStatus() == 1) {
					ExtraImgProps imgProps = new ExtraImgProps();
					InputStream in = content.newInputStream(false);
					if (in != null) {
						try {
							imgProps.readXmlImgProps(in);
							this.fStandardCharSize = imgProps.getStandardCharSize();
							this.fLimitCharSize = imgProps.getLimitCharSize();
							this.fRotateForbidden = imgProps.isRotateForbidden();
							this.fRotateForbiddenDefined = imgProps.isRotateForbiddenDefined();
						} finally {
							in.close();
						}
					}
				}
			} catch (Exception e) {
				throw (Exception) LogMgr.addMessage(e, "Echec à la lecture des propriétés de l'image : " + content);
			}
			fImgFolder = null;
		}
	}

}
