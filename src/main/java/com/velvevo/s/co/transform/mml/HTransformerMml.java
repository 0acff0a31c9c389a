package com.velvevo.s.co.transform.mml;

import com.velvevo.ext.mml2img.Mml2img;
import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.co.transform.HTransformer;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.utils.HPoolBuffer;
import com.velvevo.s.fw.utils.stream.HStream;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;

/**
 * Transformer et transforme toute ressource MathMl en Jpg, Png, Gif, ...
 * <br/>Source ressource MathMl : InputStream ou File (ou expression donnée par le paramètre "src")
 * <br/>Target resultat : File ou OutputStream contenant une image au format donnée en paramètre
 */
public class HTransformerMml extends HTransformer {

	public static final String PARAM_FORMAT = "format";
	public static final String FORMAT_PNG = "png";
	public static final String FORMAT_JPG = "jpg";
	public static final String FORMAT_GIF = "gif";
	/**
	 * When present, this parameter overrides pSrc entirely.
	 */
	public static final String PARAM_SRC = "src";                 // expression mathML contenu dans le parametre
	public static final String PARAM_PT   = "pt";                // taille en points, deuxième paramètre de mml2img
	public static final String PARAM_BG   = "bg";                // couleur de fond passée à mml2img

	public void hTransform(Object pSrc, Object pRes, HTransformParams pParams) throws Exception {
		try {
			String vExpression = pParams.hGetValueParam(PARAM_SRC);
			
			// on récupère le String qui contient un document MathML depuis le Stream
			if (vExpression == null) {
				if (pSrc instanceof InputStream) {
					vExpression = xGetString((InputStream) pSrc);
				} else if (pSrc instanceof File) {
					// xGetString closes the stream, including the FileInputStream opened here.
					vExpression = xGetString(new BufferedInputStream(new FileInputStream((File) pSrc)));
				} else {
					throw new Exception("Type de source inconnue : " + pSrc);
				}
			}
			
			// on poursuit le traitement avec le String MathMl
			xTransform(vExpression, pRes, pParams);

		} catch (Exception e) {
			throw (Exception) HLogMgr.hAddMessage(e, "Echec à la transformation d'une ressource (MML).");
		}
	}
	
	/**
	 * Ici la source contient déjà une expression en MathMl 
	 * @param pMathMl	Expression en MathMl à convertir
	 * @param pRes		objet destination du résultat (format en fonction de param "format" de pParams)
	 * @param pParams	paramètres de conversion (pt, bg, format)
	 * @throws Exception
	 */
	protected void xTransform(String pMathMl, Object pRes, HTransformParams pParams) throws Exception {
		// WebEQ is probed first so that its absence is reported as a licence message, not a deeper
		// linkage error.
		try {
			// Test préalable de la présence de la librairie WebEQ
			Class.forName("webeq3.app.Handler");
			
			// construction de la commande mml2img
			
			// couleur de fond
			String vBg = pParams.hGetValueParam(PARAM_BG);
			if(vBg == null) vBg = "#FFFFFF";
			
			// taille en points, deuxieme paramètre de mml2img
			int vPointSize = 12;
			String vPointSize_str = pParams.hGetValueParam(PARAM_PT);
			if(vPointSize_str != null) {
				try {
					// An unparsable "pt" value silently keeps 12 points.
					vPointSize = Integer.parseInt(vPointSize_str);
				} catch (Exception e) {
					// On reste avec la valeur par défaut
				}
			}
			
			// Le format de sortie produit par mml2img (par défaut png)
			String vFormatOut = pParams.hGetValueParam(PARAM_FORMAT);
			if(vFormatOut == null) vFormatOut= FORMAT_PNG;
			
			if(pRes instanceof File) {
				// indication du format souhaité
				String vFormat=vFormatOut;

				File vResFile = (File) pRes;

				// si le fichier res a déjà l'extension du format à générer on l'utilise directement,
				// sinon on passe par un fichier temporaire
				String vResFileLoc = vResFile.getName();
				File vTmpFile = vResFile;
				String vTmpFolder = null;
				String vTmp = null;
				
				// Mml2img takes a folder and a base name without the extension; for example
				// "eq.png" with format png gives base "eq" in the file's parent folder.
				if(vResFileLoc.endsWith("."+vFormat)) {
					// result a déjà la bonne extension, on l'utilise directement
					vTmpFolder= vTmpFile.getParentFile().getCanonicalPath().concat(File.separator);	
					vTmp = vResFileLoc.substring(0, vResFileLoc.length() - (1+vFormat.length()));
				} else {
					// When the extension differs, rendering goes to a temp file that is then
					// renamed over the result, because Mml2img appends the format extension
					// itself.
					vTmpFile = File.createTempFile("mml2img", "."+vFormat );
					vTmpFolder = vTmpFile.getParentFile().getCanonicalPath().concat(File.separator);
					vResFileLoc = vTmpFile.getName();
					vTmp = vResFileLoc.substring(0, vResFileLoc.length() - (1+vFormat.length()));
				}

				// exécution de la librairie
				Mml2img.process(pMathMl, vPointSize, vTmpFolder, vTmp, vFormat, vBg);
				
				// Compared by reference: the rename path runs only when a temp file was
				// substituted above.
				if(vTmpFile != vResFile) {
					vResFile.delete();
					// renameTo can fail across file systems, for example when the temp directory
					// is on another volume than the result.
					if (!vTmpFile.renameTo(vResFile)) {
						throw new Exception("Echec à la transformation mml lors de la copie vers " + vResFile);
					}
				}

			} else {
				// indication du format souhaité
				String vFormat=vFormatOut;

				// on crée un fichier temp afin de générer correctement l'image via mml2img (et OutputStream)
				String vBasename = "mml2img";
				// Mml2img writes to folder + base name + "." + format, so the unique temp file's
				// base name is passed to it.
				File vTempFile = File.createTempFile(vBasename, "."+vFormat);
				String vTempName = vTempFile.getName();
				
				try {
					// exécution de la librairie
					Mml2img.process(pMathMl, vPointSize, vTempFile.getParentFile().getCanonicalPath().concat(File.separator), vTempName.substring(0, vTempName.length() - (1+vFormat.length())), vFormat, vBg);
					
					// on copie le fichier temp dans OutputStream pRes
					FileInputStream vFileIS = new FileInputStream(vTempFile);
					// Copies the rendered image; pRes is not closed here.
					HStream.hWrite(vFileIS, (OutputStream)pRes);
					
				} finally {
					// dans tous les cas, on vire le fichier temp
					vTempFile.delete();
				}
			}
			
		} catch (NoClassDefFoundError e) {
			throw (Exception) HLogMgr.hAddMessage(e, "La librairie 'WebEQ' n'a pas été trouvée. Veuillez acheter une licence et l'installer.", "Error");
		} catch (ClassNotFoundException e) {
			throw (Exception) HLogMgr.hAddMessage(e, "La librairie 'WebEQ' n'a pas été trouvée. Veuillez acheter une licence et l'installer.", "Error");
		} catch (Exception e) {
			throw (Exception) HLogMgr.hAddMessage(e, "Echec à l'accés de WebEQ");
		}

	}

	public boolean hIsSrcAllowed(Class pClass, HTransformParams pParams) {
		return (sFileClass==null ? (sFileClass=classForName("java.io.File")) : sFileClass).isAssignableFrom(pClass)
		|| (sInputStreamClass==null ? (sInputStreamClass=classForName("java.io.InputStream")) : sInputStreamClass).isAssignableFrom(pClass);
	}

	public boolean hIsResAllowed(Class pClass, HTransformParams pParams) {
		return (sFileClass==null ? (sFileClass=classForName("java.io.File")) : sFileClass).isAssignableFrom(pClass)
		|| (sOutputStreamClass==null ? (sOutputStreamClass=classForName("java.io.OutputStream")) : sOutputStreamClass).isAssignableFrom(pClass)
		;
	}

	/**
	 * Lit le document XML à partir du stream passé
	 * en renvoyant le texte à partir de la balise &lt;math
	 */
	protected String xGetString(InputStream pIn) throws Exception {
		// Returned when no "<math" appears in the first read block.
		String vResult = "<math/>";
		StringBuffer vSBuf = HPoolBuffer.get().hGetStringBuffer();
		byte[] vBuffer = HPoolBuffer.get().hGetBytes4096();
		char[] vBCharBuffer = HPoolBuffer.get().hGetChars4096();
		try {
			// read() commence par lire les n(=4096 octets) premiers char 
			// le XMl contenu dans ce stream dervrait avoir la forma <math....
			// on recherche l'encodage
			int vPos = pIn.read(vBuffer);
			int vStart=-1;
			int vState = -1;
			String vEncoding = "UTF-8";
			// The bound vPos-4 keeps the five-byte lookahead in range; an empty stream (-1) skips
			// the loop.
			for(int i=0; i<vPos-4; i++){
				// State -1 means no declaration seen yet, 0 means inside "<?xml ... ?>", and 1
				// means after it; "<math" is looked for only outside the declaration.
				if(vState != 0) {
					if(vState < 0 
						&& vBuffer[i]=='<'
							&& vBuffer[i+1]=='?'
							&& vBuffer[i+2]=='x'
							&& vBuffer[i+3]=='m'
							&& vBuffer[i+4]=='l'
							) vState = 0;
					if(vBuffer[i]=='<'
						&& vBuffer[i+1]=='m'
						&& vBuffer[i+2]=='a'
						&& vBuffer[i+3]=='t'
						&& vBuffer[i+4]=='h'){
						vStart=i;
						break;
					}
				} else if(vState == 0){
					if(vBuffer[i]=='?'
						&& vBuffer[i+1]=='>'){
						vState = 1;
						continue;
					}
					if(vBuffer[i]==' '
						&& vBuffer[i+1]=='e'
						&& vBuffer[i+2]=='n'
						&& vBuffer[i+3]=='c'
						&& vBuffer[i+4]=='o'){
						i+=5;
						if(i<vPos-6	&& vBuffer[i]=='d'
								&& vBuffer[i+1]=='i'
								&& vBuffer[i+2]=='n'
								&& vBuffer[i+3]=='g'
								){
							int j=i;
							while(j<vPos){
								if(vBuffer[j] == '=') break;
								j++;
							}
							int vS=-1;
							int vE = -1;
							if(j<vPos){
								while(j<vPos) {
									if(vBuffer[j] == '\'' || vBuffer[j] == '"' ){
										vS=j;
										j++;
										break;
									}
									j++;
								}
							}
							if(j<vPos){
								while(j<vPos) {
									if(vBuffer[j] == '\'' || vBuffer[j] == '"' ){
										vE=j;
										break;
									}
									j++;
								}
							}
							if(vS > 0 && vE > 0) {
								// The encoding name is the text between the two quotes.
								vEncoding = new String(vBuffer, vS+1, vE-vS-1);
							}
						}
					}
				}
			}
			
			// décodage du stream à partir de la balise math
			if(vStart >= 0) {
				// Decoding starts at "<math", so any prolog before it is dropped from the result.
				CharsetDecoder decoder = Charset.forName(vEncoding).newDecoder();
				ByteBuffer vByteBuff = ByteBuffer.wrap(vBuffer, vStart, vPos-vStart);
				CharBuffer vCharBuff = CharBuffer.wrap(vBCharBuffer);
				// endOfInput is false so multibyte sequences split across reads are kept for the
				// next chunk; the final call with true and flush drain the rest.
				decoder.decode(vByteBuff, vCharBuff, false);
				vSBuf.append(vBCharBuffer, 0, vCharBuff.position());
				vByteBuff.compact();
				vPos = pIn.read(vBuffer, vByteBuff.position(), vBuffer.length - vByteBuff.position());
				while(vPos > 0) {
					// The buffer wraps the same array; leftover bytes were moved to its start
					// and the freshly read bytes follow them.
					vByteBuff.position(vByteBuff.position() + vPos);
					vByteBuff.flip();
					vCharBuff.clear();
					decoder.decode(vByteBuff, vCharBuff, false);
					vSBuf.append(vBCharBuffer, 0, vCharBuff.position());
					vByteBuff.compact();
					vPos = pIn.read(vBuffer, vByteBuff.position(), vBuffer.length - vByteBuff.position());
				}
				vByteBuff.flip();
				vCharBuff.clear();
				decoder.decode(vByteBuff, vCharBuff, true);
				decoder.flush(vCharBuff);
				vSBuf.append(vBCharBuffer, 0, vCharBuff.position());
				vResult = vSBuf.substring(0);
			}
			return vResult ;
		} finally {
			// Pooled buffers go back to the pool on every path; the result was already copied out
			// by substring.
			HPoolBuffer.get().hFreeStringBuffer(vSBuf);
			HPoolBuffer.get().hFreeBytes(vBuffer);
			HPoolBuffer.get().hFreeChars(vBCharBuffer);
			try {pIn.close();}catch(Exception e){};
		}
	}

	public String hGetMimeType(HTransformParams pParams) throws Exception {
		String vFormat = pParams.hGetValueParam(PARAM_FORMAT);
		String vMime="text/xml";
		if (vFormat != null) {
			if (vFormat.equals(FORMAT_GIF)) {
				vMime = "image/gif";
			} else if (vFormat.equals(FORMAT_JPG)) {
				vMime = "image/jpeg";
			} else if (vFormat.equals(FORMAT_PNG)) {
				vMime = "image/png";
			}
		}
		return vMime;
	}

	public String hGetFileExtension(HTransformParams pParams) throws Exception {
		String vFormat = pParams.hGetValueParam(PARAM_FORMAT);
		String vExt="";
		// Any unknown non-null format maps to ".png", while hGetMimeType maps it to text/xml.
		if (vFormat != null) {
			if (vFormat.equals(FORMAT_GIF)) {
				vExt = ".gif";
			} else if (vFormat.equals(FORMAT_JPG)) {
				vExt = ".jpg";
			} else {
				vExt = ".png";
			}
		}
		return vExt;
	}	

	// utilisée pour accéder aux classes ci dessous :
	static Class sInputStreamClass;
	static Class sFileClass;
	static Class sOutputStreamClass;

	static Class classForName(String pClassName) {
		try {
			return Class.forName(pClassName);
		} catch (ClassNotFoundException e) {
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
		}
	}

}
