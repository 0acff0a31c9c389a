/*
 * Fills unknown (-1) image metadata by probing the image header with ImageInfo. The first getter
 * that needs format, size or DPI wraps the base stream in a FullBufferedInputStream, reads the
 * header, then rewinds. From then on getInputStream serves data from that buffer, and close
 * destroys it after closing the base stream. The weight comes from the file length when a file is
 * set, otherwise from counting every byte of the buffered stream.
 */
package com.velvevo.s.co.transform.img;

import eu.velvevo.fw.stream.StreamUtils;
import org.devlib.schmidt.imageinfo.ImageInfo;
import eu.velvevo.fw.stream.bytes.FullBufferedInputStream;
import eu.velvevo.fw.stream.bytes.OutputStreamCounter;

import java.io.File;
import java.io.InputStream;
import java.io.SequenceInputStream;

public class ImgSrcFromStream extends ImgSrcBase {

	/**
	 * Stays null until xSearchProps runs. Once it is set, the header is never probed again.
	 */
	protected FullBufferedInputStream fInputMem = null;

	public ImgSrcFromStream() {
	}
	
	public ImgSrcFromStream(File pFile, InputStream pInput, int pWeight) {
		fInput = pInput;
		fFile = pFile;
		fWeight = pWeight;
	}
	
	
	
	/**
	 * Constructeur avec tout sauf le format.
	 * @param pFile
	 * @param pInput
	 * @param pWeight
	 * @param pStandardCharSize
	 * @param pLimitCharSize
	 * @param pRotateForbidden
	 */
	public ImgSrcFromStream(File pFile, InputStream pInput, int pWeight, float pStandardCharSize, float pLimitCharSize, boolean pRotateForbidden) {
		super();
		fFile = pFile;
		fInput = pInput;
		fWeight = pWeight;
		fStandardCharSize = pStandardCharSize;
		fLimitCharSize = pLimitCharSize;
		fRotateForbidden = pRotateForbidden;
		fRotateForbiddenDefined = true;
	}

	@Override
	public float getHeight() throws Exception {
		if (fHeight == -1) {
			xSearchProps();
		}
		return super.getHeight();
	}
	
	@Override
	public int getHeightDpi() throws Exception {
		if (fHeightDpi == -1) {
			xSearchProps();
		}
		return super.getHeightDpi();
	}

	@Override
	public InputStream getInputStream() throws Exception {
		if (fInputMem != null) {
			// If the buffer hands back a follow-on stream, that stream is read after fInputMem
			// through SequenceInputStream. Otherwise the buffer alone is returned.
			InputStream inputFollow = fInputMem.disconnectSubInputStream();
			if (inputFollow != null) {
				return new SequenceInputStream(fInputMem, inputFollow);
			} else {
				return fInputMem;
			}
		}
		return super.getInputStream();
	}
	
	@Override
	public void close() {
		super.close();
		if (fInputMem != null) {
			fInputMem.destroy();
 		}
	}

	@Override
	public long getWeight() throws Exception {
		if (fWeight == -1) {
			OutputStreamCounter outStreamCounter;
			if (fFile != null) {
				fWeight = fFile.length();
			} else {
				// xSearchProps ensures fInputMem exists before the copy. The rewind in finally
				// leaves the buffer at its start even if the copy fails.
				xSearchProps();
				outStreamCounter = new OutputStreamCounter();
				try {
					StreamUtils.write(fInputMem, outStreamCounter);
				} finally {
					fInputMem.rewind();
				}
				fWeight = outStreamCounter.getLength();
			}
		}
		return super.getWeight();
	}

	@Override
	public float getWidth() throws Exception {
		if (fWidth == -1) {
			xSearchProps();
		}
		return super.getWidth();
	}
	
	@Override
	public int getWidthDpi() throws Exception {
		if (fWidthDpi == -1) {
			xSearchProps();
		}
		return super.getWidthDpi();
	}

	@Override
	public int getFormat() throws Exception {
		if (fFormat == -1) {
			xSearchProps();
		}
		return super.getFormat();
	}
	
	/**
	 * AU click de l'accesseur
	 * @throws Exception
	 */
	protected void xSearchProps() throws Exception {
		// Wraps the stream the base class returns, which may have been opened from fFile, so the
		// header bytes are kept for later readers.
		if (fInputMem == null) {
			fInputMem = new FullBufferedInputStream(super.getInputStream());
			try {
				ImageInfo imgInfo = new ImageInfo();
				imgInfo.setCollectComments(false);
				imgInfo.setInput(fInputMem);
				imgInfo.check();
				fFormat = imgInfo.getFormat();
				fWidth = imgInfo.getWidth();
				fHeight = imgInfo.getHeight();
				fWidthDpi = imgInfo.getPhysicalWidthDpi();
				fHeightDpi = imgInfo.getPhysicalHeightDpi();
			} finally {
				// Rewinding after the probe means callers of getInputStream read the image from
				// its first byte.
				fInputMem.rewind();
			}
		}
	}
	
	
	
}
