/*
 * Loads, builds and writes Open Document zip archives through one in-memory map from archive path
 * to content. A folder path ends with '/' and maps to a media-type string; a file path maps to an
 * IHSourceElem. The map can be filled from an existing archive, from local sources, or by
 * embedding another document under a prefix. export then writes a new zip from the map with a
 * regenerated manifest. Zip files opened for reading stay open, because copied file entries read
 * from them only at export time, so close() must come after export.
 */
package com.velvevo.s.co.odstorage;

import com.bluecast.xml.Piccolo;
import com.velvevo.s.co.source.HSourceElemFile;
import com.velvevo.s.co.source.IHSource;
import com.velvevo.s.co.source.IHSourceElem;
import com.velvevo.s.fw.util.mime.HMimeMgr;
import com.velvevo.s.fw.util.xml.HXmlWriterIO;
import com.velvevo.s.fw.util.xml.IHXmlWriter;
import com.velvevo.s.fw.utils.HPoolBuffer;
import com.velvevo.s.fw.utils.stream.HBufferStream;
import com.velvevo.s.fw.utils.stream.HStream;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Lecture, construction et export d'un fichier Open Document (archive zip et son manifest).
 */
public class OdFile {

	/**
	 * Open Document media types. A main type given to initEmptyFile is what export writes into the
	 * mimetype entry and the manifest root entry.
	 */
	public static final String       MIME_ODT = "application/vnd.oasis.opendocument.text";
	public static final String       MIME_ODS = "application/vnd.oasis.opendocument.spreadsheet";
	public static final String       MIME_ODP = "application/vnd.oasis.opendocument.presentation";
	public static final String       MIME_ODG = "application/vnd.oasis.opendocument.graphics";
	public static final String       MIME_ODF = "application/vnd.oasis.opendocument.formula";
	public static final String       MIME_CONFIG_FOLDER = "application/vnd.sun.xml.ui.configuration";
	
	/**
	 * Archive paths are relative, with no leading slash, so they match the keys of fEntries;
	 * folder paths end with '/'.
	 */
	public static final String       ODPATH_METAINF = "META-INF/";
	public static final String       ODPATH_MANIFEST = "META-INF/manifest.xml";
	public static final String       ODPATH_THUMBNAILS = "Thumbnails/";
	public static final String       ODPATH_SETTINGS = "settings.xml";
	public static final String       ODPATH_MIMETYPE = "mimetype";
	public static final String       ODPATH_META = "meta.xml";
	       
 	/**
 	 * CRC given to stored folder entries, which hold zero bytes; the CRC-32 of empty input is 0.
 	 */
 	private static final long EMPTY_CRC = 0L;

 	/**
 	 * Export calls getBytes on this value, so it must be set by an init method before export.
 	 */
 	protected String fMainMime = null;
 	/**
 	 * Keys ending with '/' must map to a String media type (which may be null); all other keys
 	 * must map to an IHSourceElem, since export casts values according to the trailing slash.
 	 */
 	protected HashMap fEntries = new HashMap();
 	/**
 	 * Created on first use; every ZipFile opened by getZipFile is appended here until close().
 	 */
 	protected List fZipFilesToClose = null;

 	public void initEmptyFile(String pMainMime) throws Exception {
 		// Discards entries and open zips from any earlier load before the new document starts.
 		close();
 		fMainMime = pMainMime;
 	}

 	public void initFromOdFile(IHSourceElem from) throws Exception {
 		// Sources of any other status leave this object empty with no main media type.
 		close();
 		// Statut 1 : la source est un fichier
 		if(from.hGetStatus() == 1) initFromZip(getZipFile(from));
 	}

 	public void initFromOdFile(File from) throws Exception {
 		close();
 		if(from.isFile()) initFromZip(getZipFile(from));
 	}

 	protected void initFromZip(ZipFile srcZip) throws IOException, SAXException, Exception, UnsupportedEncodingException {
 		ManifestSaxHandler srcManifest = getManifest(srcZip);
 		// The manifest handler never stores the one-character path "/", so this yields null and
 		// the mimetype entry below supplies the main type.
 		fMainMime = srcManifest.getMime("/");
 		Enumeration srcEntries = srcZip.entries();
 		String srcPath;
 		while(srcEntries.hasMoreElements()) {
 			ZipEntry srcEntry = (ZipEntry)srcEntries.nextElement();
 			srcPath = srcEntry.getName();
 			// Strips a leading slash so keys match manifest full-paths and the path constants.
 			if(srcPath.charAt(0) == '/') srcPath = srcPath.substring(1);
 			// The manifest and thumbnails are dropped because export rebuilds the manifest and
 			// only writes what is in fEntries.
 			if(srcPath.equals(ODPATH_MANIFEST) || srcPath.startsWith(ODPATH_THUMBNAILS)) continue;
 			if(srcPath.equals(ODPATH_MIMETYPE)) {
 				if(fMainMime == null || fMainMime.length() == 0) {
 					Reader r = new InputStreamReader(srcZip.getInputStream(srcEntry), "UTF-8");
 					fMainMime = HStream.hGetString(r, 50);
 				}
 			} else if(srcPath.charAt(srcPath.length() - 1) == '/') { // Si c'est dossier
 				// A folder that the manifest does not list maps to null, and export then writes an
 				// empty media-type for it.
 				String entryMime = srcManifest.getMime(srcPath);
 				fEntries.put(srcPath, entryMime);
 			} else { // Sinon c'est un fichier
 				String entryMime = srcManifest.getMime(srcPath);
 				// Content is not copied here; the wrapper reads from srcZip at export, so srcZip
 				// must stay open until then.
 				fEntries.put(srcPath, new FileFromOdZip(srcZip, srcEntry, entryMime));
 			}
 		}
 	}

 	/**
 	 * Both overloads register the opened zip so close() can release it later.
 	 */
 	protected ZipFile getZipFile(IHSourceElem from) throws IOException, Exception {
 		ZipFile fZipFile = new ZipFile(from.hGetUrlFileFormat());
 		if(fZipFilesToClose == null) fZipFilesToClose = new ArrayList();
 		fZipFilesToClose.add(fZipFile);
 		return fZipFile;
 	}

 	protected ZipFile getZipFile(File from) throws IOException, Exception {
 		ZipFile fZipFile = new ZipFile(from.getPath());
 		if(fZipFilesToClose == null) fZipFilesToClose = new ArrayList();
 		fZipFilesToClose.add(fZipFile);
 		return fZipFile;
 	}

 	/**
 	 * With no manifest entry, the returned handler is empty and getMime returns null for every
 	 * path.
 	 */
 	protected ManifestSaxHandler getManifest(ZipFile srcZip) throws IOException, SAXException {
 		ManifestSaxHandler srcManifest = new ManifestSaxHandler();
 		ZipEntry manEntry = srcZip.getEntry(ODPATH_MANIFEST);
 		if (manEntry != null) {
 			XMLReader parser = new Piccolo(); 
 			// Turns off DTD URI resolution and external entities, so a manifest DOCTYPE such as
 			// the one export writes is not fetched.
 			parser.setFeature("http://xml.org/sax/features/resolve-dtd-uris", false);
 			parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
 			parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
 			parser.setContentHandler(srcManifest);
 			parser.parse(new InputSource(srcZip.getInputStream(manEntry)));
 		}
 		return srcManifest;
 	}

 	public void addFile(String pPath, IHSourceElem pFile) throws Exception {
 		// A later call with the same path replaces the earlier entry; the path must not end with
 		// '/', or export would cast the source to a String.
 		if(pPath.startsWith("/")) pPath = pPath.substring(1);
 		fEntries.put(pPath, pFile);
 	}

 	/**
 	 * Status 2 recurses into children. For example, "/Pictures" holding a.png yields the key
 	 * "Pictures/" with folderMime and the key "Pictures/a.png". Subfolders get null, stored as "".
 	 * An empty path adds no folder entry, so children land at the top level. Other statuses add
 	 * nothing.
 	 */
 	public void addFileOrFolder(String pPath, IHSource pFile, String folderMime) throws Exception {
 		if(pPath.startsWith("/")) pPath = pPath.substring(1);
 		int status = pFile.hGetStatus();
 		// Statut 2 : dossier, statut 1 : fichier
 		if(status == 2) {
 			if(pPath.length() > 0) {
 				if(pPath.endsWith("/") == false) pPath = pPath.concat("/");
 				fEntries.put(pPath, (folderMime != null) ? folderMime : "");
 			}
 			ArrayList list = new ArrayList();
 			pFile.hListSourceChilds(list);
 			for(int i = 0; i < list.size(); i++) {
 				IHSource subFile = (IHSource)list.get(i);
 				addFileOrFolder(pPath.concat(subFile.hGetName()), subFile, null);
 			}
 		} else if(status == 1) {
 			// Drops a trailing slash so a file is not taken for a folder at export.
 			if(pPath.endsWith("/")) pPath = pPath.substring(0, pPath.length() - 1);
 			fEntries.put(pPath, pFile);
 		}
 	}

 	public void addEmptyFolder(String pPath, String folderMime) throws Exception {
 		// Unlike addFile, a leading slash is kept as given.
 		if(pPath.endsWith("/") == false) pPath = pPath.concat("/");
 		fEntries.put(pPath, (folderMime != null) ? folderMime : "");
 	}

 	/**
 	 * Copies another document under the prefix pPath. For example, "Object 1" plus content.xml
 	 * gives "Object 1/content.xml". The prefix folder itself gets the sub-document's main media
 	 * type. removeSettings must be non-null because it is unboxed.
 	 */
 	public void includeOd(String pPath, IHSourceElem from, Boolean removeSettings) throws Exception {
 		if(from.hGetStatus() == 1) {
 			if(pPath.endsWith("/") == false) pPath = pPath.concat("/");
 			ZipFile srcZip = getZipFile(from);
 			ManifestSaxHandler srcManifest = getManifest(srcZip);
 			String mainMime = srcManifest.getMime("/");

 			Enumeration srcEntries = srcZip.entries();
 			String srcPath;
 			while(srcEntries.hasMoreElements()) {
 				ZipEntry srcEntry = (ZipEntry)srcEntries.nextElement();
 				srcPath = srcEntry.getName();
 				if(srcPath.charAt(0) == '/') srcPath = srcPath.substring(1);
 				// The empty statement skips META-INF, thumbnails and, when asked, settings.xml.
 				if(srcPath.startsWith(ODPATH_METAINF) || srcPath.startsWith(ODPATH_THUMBNAILS) 
 										|| (removeSettings && srcPath.startsWith(ODPATH_SETTINGS)));
 				else if(srcPath.equals(ODPATH_MIMETYPE)) {
 					if(mainMime == null || mainMime.length() == 0) {
 						Reader r = new InputStreamReader(srcZip.getInputStream(srcEntry), "UTF-8");
 						mainMime = HStream.hGetString(r, 50);
 					}
 				} else if(srcPath.charAt(srcPath.length() - 1) == '/') { // Si c'est dossier
 					String entryMime = srcManifest.getMime(srcPath);
 					fEntries.put(pPath.concat(srcPath), entryMime);
 				} else { // Sinon c'est un fichier
 					String entryMime = srcManifest.getMime(srcPath);
 					fEntries.put(pPath.concat(srcPath), new FileFromOdZip(srcZip, srcEntry, entryMime));
 				}
 				// Walks up through the parent folders and adds each one that the manifest lists.
 				// For example, "Pictures/a/b.png" checks "Pictures/a/" and then "Pictures/"; the
 				// next step takes lastIndexOf in "Pictures", giving -1 + 1 = 0, so the path is ""
 				// and the loop ends. Parents with no manifest type are not added.
 				while(srcPath.indexOf('/') > 0) {
 					String parentMime;
 					if(srcPath.charAt(srcPath.length() - 1) == '/') {
 						parentMime = srcManifest.getMime(srcPath);
 						if(parentMime != null) fEntries.put(pPath.concat(srcPath), parentMime);
 						srcPath = srcPath.substring(0, srcPath.substring(0, srcPath.length() - 1).lastIndexOf('/') + 1);
 					} else srcPath = srcPath.substring(0, srcPath.lastIndexOf('/') + 1);
 				}
 			}
 			// With no main type, the prefix folder gets no entry of its own.
 			if(mainMime != null) fEntries.put(pPath, mainMime);
 		}
 	}

 	/**
 	 * The zip stream is closed in finally, which finishes the archive on the source's output
 	 * stream.
 	 */
 	public void export(IHSourceElem to) throws Exception {
 		ZipOutputStream dstZip = null;
 		try {
 			dstZip = new ZipOutputStream(to.hGetOutputStream());
 			export(dstZip);
 		} finally {
 			dstZip.close();
 		}
 	}

 	public void export(OutputStream to) throws Exception {
 		ZipOutputStream dstZip = null;
 		try {
 			dstZip = new ZipOutputStream(to);
 			export(dstZip);
 		} finally {
 			dstZip.close();
 		}
 	}

 	/**
 	 * Writes META-INF/, then mimetype, then meta.xml, then the remaining entries in HashMap order,
 	 * and the manifest last. Removing the reserved keys first keeps them from being written twice,
 	 * but it also means export consumes them, including the meta.xml source.
 	 */
 	public void export(ZipOutputStream dstZip) throws Exception {
 		try {
 			long curTime = System.currentTimeMillis();
 			//Construction du manifest dans un buffer
 			HBufferStream dstManifestBuffer = new HBufferStream();
 			//Ajout du manifest
 			IHXmlWriter dstManifestWriter = new HXmlWriterIO(new OutputStreamWriter(dstManifestBuffer, "UTF-8"));
 			dstManifestWriter.hWriteHeaderXml("UTF-8");
 			dstManifestWriter.hWriteXmlFragment("<!DOCTYPE " +
 					"manifest:manifest " +
 					"PUBLIC \"-//OpenOffice.org//DTD Manifest 1.0//EN\" " +
 					"\"Manifest.dtd\">\n");
 			dstManifestWriter.hWriteStartTag("manifest:manifest");
 			dstManifestWriter.hWriteAttribut("xmlns:manifest", "urn:oasis:names:tc:opendocument:xmlns:manifest:1.0");
 			dstManifestWriter.hWriteEndOpenTag();

 			//Ajout des META-INF/
 			fEntries.remove(ODPATH_METAINF);
 			addFolderInDstZip(dstZip, ODPATH_METAINF, curTime);
 			//Construction du Manifest
 			//---------------------------
 			fEntries.remove(ODPATH_MANIFEST);
 			
 			//Ajout du Mime principal
 			addManifestEntryInDst(dstManifestWriter, "/", fMainMime);
 			fEntries.remove(ODPATH_MIMETYPE);
 			// A stored entry needs its size and CRC before putNextEntry. So the CRC pass reads the
 			// stream to the end, and reset rewinds it to the mark for the copy.
 			byte[] mimeBytes = fMainMime.getBytes();
 			InputStream is = new ByteArrayInputStream(mimeBytes);
 			is.mark(mimeBytes.length);
 			long mimeCrc = getCrc(is);
 			is.reset();
 			addFileStoredInDstZip(dstZip, ODPATH_MIMETYPE, is, mimeBytes.length, curTime, mimeCrc);

 			// On écrit toujours le meta.xml juste après le mimetype
 			addManifestEntryInDst(dstManifestWriter, ODPATH_META, "text/xml");
 			IHSourceElem metafile = (IHSourceElem)fEntries.remove(ODPATH_META);
 			if(metafile != null) {
 				InputStream isMeta = metafile.hGetInputStream();
 				try {
 	 				int size = metafile.hGetSize();
 					// A buffer of size + 1 bytes keeps the mark valid over the whole CRC read, so
 					// reset can replay it. size must be the exact byte count, since the stored
 					// entry is checked against it.
 					if(isMeta.markSupported() == false) isMeta = new BufferedInputStream(isMeta, size + 1);
 					isMeta.mark(size + 1);
 					long crc = getCrc(isMeta);
					isMeta.reset();
 					addFileStoredInDstZip(dstZip, ODPATH_META, isMeta, size, curTime, crc);
 				} finally {
 					isMeta.close();
 				}
 			}

 			//Ajout des dossiers et fichiers restants
 			Map.Entry mapEntry;
 			// Folder values are written only to the manifest and as zip folders; file values are
 			// also streamed into the archive.
 			for (Iterator it = fEntries.entrySet().iterator(); it.hasNext();) {
 				mapEntry = (Map.Entry)it.next();
 				String mapEntryPath = (String)mapEntry.getKey();
 				if(mapEntryPath.charAt(mapEntryPath.length() - 1) == '/') { // on ajoute les dossiers
 					addManifestEntryInDst(dstManifestWriter, mapEntryPath, (String)mapEntry.getValue());
 					addFolderInDstZip(dstZip, mapEntryPath, curTime);
 				} else { // On ajoute les fichiers
 					IHSourceElem mapEntryFile = (IHSourceElem)mapEntry.getValue();
 					// Uses the source's content type first, which for FileFromOdZip is its
 					// manifest type; otherwise it guesses from the path's extension.
 					String mime = HMimeMgr.hGetMimeFromContentType(mapEntryFile.hGetContentType());
 					if(mime == null || mime.length() == 0) mime = HMimeMgr.hGetMimeMgr(null).hGetMimeFromUrl(mapEntryPath);
 					addManifestEntryInDst(dstManifestWriter, mapEntryPath, mime);
 					// Default DEFLATED method, so ZipOutputStream works out size and CRC itself.
 					addFileInDstZip(dstZip, mapEntryPath, mapEntryFile.hGetInputStream(), curTime);
 				}
 			}
 			// On ajoute le fichier manifest
 			dstManifestWriter.hWriteCloseTag("manifest:manifest");
 			dstManifestWriter.hClose();
 			addFileInDstZip(dstZip, ODPATH_MANIFEST, dstManifestBuffer.hGetInputStream(false), curTime);
 		} finally {
 			dstZip.close();
 		}
 	}
 	
 	/**
 	 * A STORED entry needs size and CRC set before putNextEntry, so a folder is declared empty
 	 * with EMPTY_CRC.
 	 */
 	protected void addFolderInDstZip(ZipOutputStream dstZip, String pPath, long curTime) throws Exception {
 		ZipEntry se = new ZipEntry(pPath);
 		se.setTime(curTime);
 		se.setSize(0L);
 		se.setMethod(ZipEntry.STORED);
 		se.setCrc(EMPTY_CRC);
 		dstZip.putNextEntry(se);
 	}

 	/**
 	 * A null media type becomes an empty attribute, because the manifest schema expects the
 	 * attribute on every file-entry.
 	 */
 	protected void addManifestEntryInDst(IHXmlWriter dstManifestWriter, String fullpath, String mime) throws Exception {
 		dstManifestWriter.hWriteStartTag("manifest:file-entry");
 		dstManifestWriter.hWriteAttribut("manifest:media-type", (mime == null) ? "" : mime);
 		dstManifestWriter.hWriteAttribut("manifest:full-path", fullpath);
 		dstManifestWriter.hWriteEndEmptyTag();
 	}

 	/**
 	 * The input stream is closed only when writing fails, before the exception is rethrown; on
 	 * success the caller keeps it.
 	 */
 	protected void addFileInDstZip(ZipOutputStream dstZip, String pPath, InputStream is, long curTime) throws Exception  {
 		try {
	 		ZipEntry entry = new ZipEntry(pPath);
			entry.setTime(curTime);
			dstZip.putNextEntry(entry);
			HStream.hWrite(is, dstZip);
			dstZip.closeEntry();
 		} catch(Exception ex) {
 			is.close();
 			throw ex;
 		}
 	}

 	/**
 	 * ZipOutputStream checks pSize and crc32 against the bytes written and throws on closeEntry if
 	 * they differ.
 	 */
 	protected void addFileStoredInDstZip(ZipOutputStream dstZip, String pPath, InputStream is, long pSize, long curTime, long crc32) throws Exception, IOException {
 		try {
	 		ZipEntry entry = new ZipEntry(pPath);
			entry.setTime(curTime);
			entry.setMethod(ZipEntry.STORED);
			entry.setSize(pSize);
			entry.setCrc(crc32);
			dstZip.putNextEntry(entry);
			HStream.hWrite(is, dstZip);
			dstZip.closeEntry();
 		} catch(Exception ex) {
 			is.close();
 			throw ex;
 		}
 	}

 	/**
 	 * Consumes the stream to its end, so callers must reset it before reading it again. The pooled
 	 * 4096-byte buffer goes back in finally, and reads of zero bytes are skipped.
 	 */
 	protected long getCrc(InputStream is) throws Exception {
 		CRC32 crc = new CRC32();
		byte[] mystream = HPoolBuffer.get().hGetBytes4096();
		try {
			int i;
			while((i = is.read(mystream, 0, 4096)) >= 0) {
				if(i > 0) crc.update(mystream, 0, i);
			}
		} finally {
			HPoolBuffer.get().hFreeBytes(mystream);
		}
		return crc.getValue();
 	}

 	/**
 	 * Also closes every zip that copied entries read from, so calling it before export would make
 	 * those entries unreadable.
 	 */
 	public void close() throws Exception {
 		fEntries.clear();
 		if(fZipFilesToClose != null) {
 			for(int i = 0; i < fZipFilesToClose.size(); i++) ((ZipFile)fZipFilesToClose.get(i)).close();
 			fZipFilesToClose = null;
 		}
 	}

 	/**
 	 * Collects manifest:file-entry full-path to media-type pairs. An entry is kept only if both
 	 * values exist, the path has more than one character and the type is not empty.
 	 */
 	public static class ManifestSaxHandler extends DefaultHandler {
 		HashMap fMap = new HashMap();
 		public void startElement(String uri, String localName, String rawName, Attributes attributes) throws SAXException {
 			// Matching on localName relies on the parser reporting namespace local names.
 			if (localName.equals("file-entry")) {
 				String path = attributes.getValue("urn:oasis:names:tc:opendocument:xmlns:manifest:1.0", "full-path");
 				String mime = attributes.getValue("urn:oasis:names:tc:opendocument:xmlns:manifest:1.0", "media-type");
 				if(path != null && mime != null && path.length() > 1 && mime.length() > 0) fMap.put(path, mime);
 			}
 		}
 		public String getMime(String pPath) {
 			return (String)fMap.get(pPath);
 		} 
 	}

 	/**
 	 * Zip-backed source: reads the entry on demand from a ZipFile that must still be open, and
 	 * reports the manifest media type as its content type.
 	 */
 	public static class FileFromOdZip extends HSourceElemFile {
 		protected ZipFile fZipFile = null;
 		protected ZipEntry fZipEntry = null;
 		protected String fMimeType = null;

 		public FileFromOdZip(ZipFile pZipFile, ZipEntry pZipEntry, String pMimeType) {
 			fZipFile = pZipFile;
 			fZipEntry = pZipEntry;
 			fMimeType = pMimeType;
 		}

 		public InputStream hGetInputStream() throws Exception {
 			return fZipFile.getInputStream(fZipEntry);
 		}

 	    public int hGetSize() throws Exception {
 	    	// The uncompressed size from the zip entry, narrowed to int.
 	    	return (int)fZipEntry.getSize();
 	    }

 	    public String hGetContentType() throws Exception {
 	    	return fMimeType;
 	    }
 	}
}
