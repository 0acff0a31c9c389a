package com.velvevo.s.co.transform.mml;

import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.utils.stream.HStream;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Transformer et transforme toute ressource Latex en MathML ou en image
 * <br/>Source ressource Latex : InputStream ou String représentant les balises math
 * <br/>target resultat : File ou OutputStream contenant : 
 * <br/>- soit l'image transformé (type en fonction du paramètre "format"
 * <br/>- soit le document MathMl définit par le latex (i.e. les balise math)
 */
public class HTransformerLatex extends HTransformerMml {

	//////////////////////////////////////////////
	// Paramètres de configuration
	// ttm.exe sous Windows, ttm (Debian) ailleurs
	public static String sUrlExe = System.getProperty("os.name").startsWith("Windows") ? "ttm.exe" : "ttm";
	public static String sUrlOptions = "-n0 -w0 -L";

	//////////////////////////////////////////////
	// Utilisé pour renvoyer l'expression MathML vers text/xml
	public static final String FORMAT_MML = "mml";
	/**
	 * DOTALL lets the match span line breaks, and the greedy ".*" runs from the first "<math" to
	 * the last "</math>", so several formulas in one page come back as a single match.
	 */
	public static Pattern sPattern = Pattern.compile("<math.*</math>", Pattern.DOTALL + Pattern.MULTILINE);

	public void hTransform(Object pSrc, Object pRes, HTransformParams pParams) throws Exception {
		File vLatexFile=null;
		boolean vIsLatexFileTemp=true;
		File vHtmlFile=null;
		File vShellFile=null;

		try {
			// on identifie ce qu'on attend comme formats (par défaut png)
			String vFormat = pParams.hGetValueParam(PARAM_FORMAT);
			if (vFormat == null) vFormat = FORMAT_PNG;

			// récupération de la source latex sous forme d'un fichier temporaire
			{
				// on génère un fichier temporaire .tex et on y écrit en entourant de $$... 
				String vExpLatex = pParams.hGetValueParam(PARAM_SRC);
				if (vExpLatex == null) {
					if (pSrc instanceof InputStream) {
						vLatexFile = File.createTempFile("latex", ".tex");
						OutputStream vOs = new BufferedOutputStream(new FileOutputStream(vLatexFile));
						InputStream vIs = (InputStream) pSrc;
						// analyse de ce qu'il y a à l'entrée
						// 0 -> pas de $ detecté
						// 1 -> 1 $ detecté
						// 2 -> 2 $ détectés
						int vFirst=vIs.read();
						// The input is always wrapped in display-math "$$": the leading pair is
						// always written, and any leading "$" or "$$" in the source is consumed so
						// it is not doubled.
						vOs.write((int)'$');
						vOs.write((int)'$');
						int vDollarsCpt=0;
						if(vFirst=='$') {
							vDollarsCpt=1;
							vFirst=vIs.read();
							if(vFirst=='$') {
								vFirst=vIs.read();
								vDollarsCpt=2;
							}
						}
						// vFirst is the first byte after any leading dollars; on an empty stream
						// it is -1, and write(-1) emits the byte 0xFF.
						vOs.write(vFirst);
						HStream.hWrite(vIs,vOs);
						// Closing dollars are added only for the opening ones the source lacked: 0
						// found gives "$$", 1 found gives "$", 2 found gives nothing, so the
						// source's own closing is trusted.
						if(vDollarsCpt <= 1) {
							vOs.write((int)'$');
							if(vDollarsCpt==0) vOs.write((int)'$');
						}
						vOs.write((int)'\r');
						vOs.write((int)'\n');					
						vOs.close();
					} else if (pSrc instanceof File) {
						vLatexFile = (File) pSrc;
						vIsLatexFileTemp=false;
					} else {
						throw new Exception("Type de source inconnue : " + pSrc);
					}
				} else {
					vLatexFile = File.createTempFile("latex", ".tex");
					Writer vWriter = new FileWriter(vLatexFile);
					// The "$$" check is done separately at each end, so an expression like "$$x"
					// only gets the closing pair added.
					if(!vExpLatex.startsWith("$$")) vWriter.write("$$");
					vWriter.write(vExpLatex);
					if(!vExpLatex.endsWith("$$")) vWriter.write("$$");
					vWriter.write('\r');
					vWriter.write('\n');
					vWriter.close();
				}
			}

			// on crée le fichier résultat, document html sous utilisation de mathml
			vHtmlFile = File.createTempFile("latex", ".html");
			{
				// on lance l'exécutable ttm.exe
				// via un script shell temporaire "ttm_transform"
				// qui contiendra la ligne qui lance ttm.exe avec les fichiers temporaires 
				{
					// génère l'exécutable en fonction de l'os
					if(System.getProperty("os.name").startsWith("Windows")) {
						// cas Windows 
						vShellFile = File.createTempFile("ttm_transform",".bat");
					} else {
						// cas Autres ...
						vShellFile = File.createTempFile("ttm_transform",".sh");
					}
					// On non-Windows the script is run through "sh" because a new temp file
					// carries no execute permission.
					String vCmd = vShellFile.getCanonicalPath();
					if(!System.getProperty("os.name").startsWith("Windows")) {
						// cas Autres ...
						vCmd = "sh " + vCmd;
					}
					OutputStream vOs = new FileOutputStream(vShellFile);
					String vExe = sUrlExe;
					// sUrlExe is resolved against the working directory, so a relative name such
					// as "ttm.exe" must sit in the current directory.
					// Absent du dossier courant, il est cherché dans le PATH.
					if (new File(vExe).exists()) vExe = new File(vExe).getCanonicalPath();					
					// The command line uses shell redirection to feed the .tex file on stdin and
					// capture stdout into the .html file, which is why it is written to a script
					// instead of passed to exec directly.
					vOs.write((new StringBuffer()
							.append("\"").append(vExe).append("\" ")
							.append(sUrlOptions).append(" ")
							.append("<\"").append(vLatexFile.getAbsolutePath()).append("\" ")
							.append(">\"").append(vHtmlFile.getAbsolutePath()).append("\"")
							.toString()).getBytes());
					vOs.close();
					// lance le shell
					try {
						Process vProcess = Runtime.getRuntime().exec(vCmd);
						// Only completion is awaited; the exit code is ignored, so a failed run is
						// detected later when no <math> element is found.
						vProcess.waitFor();
					} catch (Exception e) {
						throw (Exception) HLogMgr.hAddMessage(e, "La librairie 'TTM'(ressource LaTex) n'a pas été trouvée. Veuillez acheter une licence et l'installer.", "Error");
					}
				}
				
			}

			// on récupère l'expression MathML et on la traite si besoin
			String vExpMathMl;
			{
				// Lecture du MathMl dans le resultat
				// on charge toute la page Html sous forme d'une chaine
				// il n'y a alors plus qu'à trouver les globalités se trouvant dans les balises <math.. </math> inclues
				String vHtmlString;
				Reader vReader = new FileReader(vHtmlFile);
				try {
					vHtmlString = HStream.hGetString(vReader);				
				} finally {
					vReader.close();
				}
				
				Matcher vMatcher = sPattern.matcher(vHtmlString);
				// The exception message includes the whole HTML output, which helps diagnose ttm
				// errors.
				if(!vMatcher.find()) throw new Exception("Expression latex non valide ("+vHtmlFile.getAbsolutePath()+") : "+vHtmlString );
				vExpMathMl = vMatcher.group();
			}

			// indication du format souhaité
			if (vFormat.equals(FORMAT_MML)) {
				Writer vOs=null;
				try {
					if(pRes instanceof File) vOs= new OutputStreamWriter(new FileOutputStream((File)pRes), "ISO-8859-1");
					else if(pRes instanceof OutputStream) vOs= new OutputStreamWriter((OutputStream)pRes, "ISO-8859-1");
					// The writers use the iso-8859-1 encoding declared in the header.
					vOs.write("<?xml version=\"1.0\" encoding=\"iso-8859-1\"?>");
					vOs.write(vExpMathMl);
				} finally {
					vOs.close();
				}
			} else {
				// Image formats go through the parent's MathML rendering; the FORMAT_MML branch
				// above writes the raw match instead.
				xTransform(vExpMathMl, pRes, pParams);
			}

		} catch (Exception e) {
			throw (Exception) HLogMgr.hAddMessage(e, "Echec à la transformation d'une ressource (Latex).");
		} finally {
			// A File source belongs to the caller and is never deleted; only temp files created
			// here are removed.
			if(vIsLatexFileTemp) {
				if (vLatexFile != null) vLatexFile.delete();
			}
			if (vHtmlFile != null) vHtmlFile.delete();
			if (vShellFile != null) vShellFile.delete();
		}
	}

	public boolean hIsSrcAllowed(Class pClass, HTransformParams pParams) {
		// Unlike the parent, a File source is not advertised here, although hTransform accepts
		// one.
		return (sInputStreamClass==null ? (sInputStreamClass=classForName("java.io.InputStream")) : sInputStreamClass).isAssignableFrom(pClass);
	}

	public boolean hIsResAllowed(Class pClass, HTransformParams pParams) {
		return (sFileClass==null ? (sFileClass=classForName("java.io.File")) : sFileClass).isAssignableFrom(pClass)
		|| (sOutputStreamClass==null ? (sOutputStreamClass=classForName("java.io.OutputStream")) : sOutputStreamClass).isAssignableFrom(pClass)
		;
	}

	public String hGetMimeType(HTransformParams pParams) throws Exception {
		String vFormat = pParams.hGetValueParam(PARAM_FORMAT);
		String vMime="text/xml";
		if (vFormat != null) {
			if (vFormat.equals(FORMAT_GIF)) {
				vMime = "image/gif";
			} else if (vFormat.equals(FORMAT_JPG)) {
				vMime = "image/jpeg";
			} else if (vFormat.equals(FORMAT_MML)) {
				vMime = "text/xml";
			} else if (vFormat.equals(FORMAT_PNG)) {
				vMime = "image/png";
			}
		}
		return vMime;
	}

	/**
	 * Returns "" when no format is set, even though hTransform renders PNG by default.
	 */
	public String hGetFileExtension(HTransformParams pParams) throws Exception {
		String vFormat = pParams.hGetValueParam(PARAM_FORMAT);
		String vExt="";
		if (vFormat != null) {
			if (vFormat.equals(FORMAT_GIF)) {
				vExt = ".gif";
			} else if (vFormat.equals(FORMAT_JPG)) {
				vExt = ".jpg";
			} else if (vFormat.equals(FORMAT_MML)) {
				vExt = ".mml";
			} else {
				vExt = ".png";
			}
		}
		return vExt;
	}	

	// utilisée pour accéder aux classes ci dessous :
	static Class sInputStreamClass;
	static Class sOutputStreamClass;
	static Class sFileClass;

	/**
	 * Lazy class lookup for the isAssignableFrom checks; a missing class becomes an Error.
	 */
	static Class classForName(String pClassName) {
		try {
			return Class.forName(pClassName);
		} catch (ClassNotFoundException e) {
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
		}
	}
}
