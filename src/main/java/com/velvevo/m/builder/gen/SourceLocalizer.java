/*
 * Wraps another source so that what is written to it can pass through a localizer, while reads,
 * metadata, rights and tree operations are forwarded unchanged to the wrapped source. Output
 * streams and writers come from the wrapped source and are replaced by the localizer's wrapper
 * when the format provider returns a format for the wrapped source's URI. Lookups that return
 * another source wrap their result in a new instance with the same localizer and format provider,
 * so descendants reached that way keep localizing their writes. Copy and move are implemented here
 * rather than delegated, so the data they write goes through the same wrapping.
 */
package com.velvevo.m.builder.gen;

import com.velvevo.l10n.IL10nFormat;
import com.velvevo.l10n.ILocalizer;
import com.velvevo.l10n.helpers.FormatProvider;
import com.velvevo.s.co.source.IHAliasResolver;
import com.velvevo.s.co.source.IHSource;
import com.velvevo.s.co.source.IHSourceElem;
import com.velvevo.s.co.source.IHSourceFilter;
import com.velvevo.s.co.source.IHSourceFilterName;
import com.velvevo.s.co.source.IHStockSpace;
import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.utils.stream.HStream;
import com.velvevo.s.fw.utils.stream.IHStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Wrapper d'une source qui applique une localisation, via un {@link ILocalizer}, aux flux d'écriture
 * lorsqu'un format est associé à l'URI de la source.
 */
public class SourceLocalizer implements IHSource {

   /**
    * The wrapped source receives every delegated call, and its URI is the key used to look up a
    * localization format.
    */
   protected IHSource fSubSource = null;
   /**
    * Localizer and format provider are handed as they are to every wrapper created by cloning or
    * lookup, so a whole tree of wrappers shares one of each.
    */
   protected ILocalizer fLocalizer = null;
   protected FormatProvider fFormatProvider = null;

   /**
    * No argument is checked here; a null format provider only fails once a non-null stream is
    * wrapped, and the localizer is only used when a format is found.
    */
   public SourceLocalizer(IHSource pSubSource, ILocalizer pLocalizer, FormatProvider pFormatProvider) {
      fSubSource = pSubSource;
      fLocalizer = pLocalizer;
      fFormatProvider = pFormatProvider;
   }

   @Override
   public IHSource hClone() throws Exception {
      // Only the wrapped source is cloned; the localizer and format provider stay shared with the
      // original.
      return new SourceLocalizer(fSubSource.hClone(), fLocalizer, fFormatProvider);
   }

   /**
    * Copies pFrom by hand instead of delegating, so file contents reach the wrapped source through
    * the possibly localized output stream; source statuses other than 1 and 2 leave the
    * destination untouched.
    */
   @Override
   public void hCopyFrom(IHSource pFrom) throws Exception {
      int vSrcStatus = pFrom.hGetStatus();
      if (vSrcStatus == 2) { // Copie depuis un dossier
         // Any destination whose status is not -1 is removed first, so the folder is then created
         // from scratch.
         if (hGetStatus() != -1) {
            if (!hRemove()) {
               throw HLogMgr.hNewException("Echec lors de la suppression de la destination de la copie : " + hGetUri());
            }
         }
         if (!hNewFolder()) {
            throw HLogMgr.hNewException("Echec lors de la création de la destination de la copie : " + hGetUri());
         }
         // Raw list filled by the source with its children; each entry is cast to IHSource below.
         List vList = new ArrayList();
         pFrom.hListSourceChilds(vList);
         for (int i = 0; i < vList.size(); i++) {
            IHSource vSrc = (IHSource) vList.get(i);
            // hFindSource returns a wrapped child, so each recursive copy also goes through
            // localization; for a folder holding a.txt and b.txt, two child copies run, each
            // writing through this class's hGetOutputStream with the format looked up for that
            // child's own URI.
            IHSource vDst = hFindSource(vSrc.hGetName());
            vDst.hCopyFrom(vSrc);
         }
      } else if (vSrcStatus == 1) { // Copie depuis un fichier.
         // Same removal as for folders, so the write below lands on a fresh destination.
         if (hGetStatus() != -1) {
            if (!hRemove()) {
               throw HLogMgr.hNewException("Echec lors de la suppression de la destination de la copie : " + hGetUri());
            }
         }
         // Obtained through this wrapper rather than the sub-source, so the copied bytes are
         // localized when a format matches the destination URI.
         OutputStream vStream = hGetOutputStream();
         try {
            HStream.hWrite(pFrom.hGetInputStream(), vStream);
         } finally {
            // Closes whatever hGetOutputStream returned, localizer wrapper or raw stream, even
            // when the write throws.
            vStream.close();
         }
      }
   }

   /**
    * Path lookups on the sub-source are re-wrapped so elements found here still localize their
    * writes.
    */
   @Override
   public IHSourceElem hFindElemByPath(String pPath) throws Exception {
      return new SourceLocalizer(fSubSource.hFindSource(pPath), fLocalizer, fFormatProvider);
   }

   @Override
   public IHSourceElem hFindElemByPathFromFile(String pPath) throws Exception {
      return new SourceLocalizer(fSubSource.hFindSourceFromFile(pPath), fLocalizer, fFormatProvider);
   }

   @Override
   public IHSourceElem hFindElemByUri(String pUri) throws Exception {
      // The URI is passed to the sub-source's hFindSource, the same call used for paths.
      return new SourceLocalizer(fSubSource.hFindSource(pUri), fLocalizer, fFormatProvider);
   }

   @Override
   public IHSource hFindRootSource(String pPath) throws Exception {
      return new SourceLocalizer(fSubSource.hFindRootSource(pPath), fLocalizer, fFormatProvider);
   }

   @Override
   public IHSource hFindSource(String pPath) throws Exception {
      return new SourceLocalizer(fSubSource.hFindSource(pPath), fLocalizer, fFormatProvider);
   }

   @Override
   public IHSource hFindSourceFromFile(String pPath) throws Exception {
      return new SourceLocalizer(fSubSource.hFindSourceFromFile(pPath), fLocalizer, fFormatProvider);
   }

   /**
    * Read-side and metadata calls from here on are plain delegations; only the output stream and
    * writer getters add behaviour.
    */
   @Override
   public IHAliasResolver hGetAliasResolver() {
      return fSubSource.hGetAliasResolver();
   }

   @Override
   public String hGetContentType() throws Exception {
      return fSubSource.hGetContentType();
   }

   @Override
   public InputStream hGetInputStream() throws Exception {
      return fSubSource.hGetInputStream();
   }

   @Override
   public long hGetLastModif() throws Exception {
      return fSubSource.hGetLastModif();
   }

   @Override
   public long hGetLastModifWithChilds() throws Exception {
      return fSubSource.hGetLastModifWithChilds();
   }

   @Override
   public String hGetName() {
      return fSubSource.hGetName();
   }

   @Override
   public List hGetNameChilds(int pStatusChilds, IHSourceFilterName pFilter) throws Exception {
      return fSubSource.hGetNameChilds(pStatusChilds, pFilter);
   }

   /**
    * Plain and append output streams both go through wrapOutputStream, so appending is localized
    * the same way as overwriting.
    */
   @Override
   public OutputStream hGetOutputStream() throws Exception {
      OutputStream vStream = fSubSource.hGetOutputStream();
      return wrapOutputStream(vStream);
   }

   @Override
   public OutputStream hGetOutputStreamAppend() throws Exception {
      OutputStream vStream = fSubSource.hGetOutputStreamAppend();
      return wrapOutputStream(vStream);
   }

   /**
    * Returns the localizer's output-stream wrapper bound to the sub-source's URI and its format
    * when the provider has one; otherwise, or when the sub-source gave null, returns the stream
    * unchanged.
    */
   protected OutputStream wrapOutputStream(OutputStream vStream) throws Exception, IOException {
      if (vStream != null) {
         // Nothing is cached: the URI and format are looked up again on each call.
         String vUri = fSubSource.hGetUri();
         IL10nFormat vFormat = fFormatProvider.getFormatForUriSource(vUri);
         if (vFormat != null) {
            return fLocalizer.initSource(vUri, vFormat, null, vStream).wrapLocalizerAsOutputStream();
         }
      }
      return vStream;
   }

   @Override
   public Reader hGetReader() throws Exception {
      return fSubSource.hGetReader();
   }

   @Override
   public Reader hGetReader(String pEncoding) throws Exception {
      return fSubSource.hGetReader(pEncoding);
   }

   @Override
   public int hGetRights() throws Exception {
      return fSubSource.hGetRights();
   }

   @Override
   public int hGetSize() throws Exception {
      return fSubSource.hGetSize();
   }

   @Override
   public int hGetStatus() throws Exception {
      return fSubSource.hGetStatus();
   }

   @Override
   public IHStockSpace hGetStockSpace() {
      return fSubSource.hGetStockSpace();
   }

   /**
    * Getting an IHStream is not supported by this wrapper and always throws instead of delegating.
    */
   @Override
   public IHStream hGetStream() throws Exception {
      throw new Exception("Not implemented");
   }

   @Override
   public String hGetSystemId() {
      return fSubSource.hGetSystemId();
   }

   @Override
   public String hGetUri() {
      return fSubSource.hGetUri();
   }

   @Override
   public String hGetUrlFileFormat() throws Exception {
      return fSubSource.hGetUrlFileFormat();
   }

   @Override
   public String hGetUrlHttpFormat() throws Exception {
      return fSubSource.hGetUrlHttpFormat();
   }

   /**
    * All four writer getters, with or without encoding and append, go through wrapWriter; the
    * encoding only affects the writer the sub-source builds.
    */
   @Override
   public Writer hGetWriter() throws Exception {
      Writer vStream = fSubSource.hGetWriter();
      return wrapWriter(vStream);
   }

   @Override
   public Writer hGetWriter(String pEncoding) throws Exception {
      Writer vStream = fSubSource.hGetWriter(pEncoding);
      return wrapWriter(vStream);
   }

   @Override
   public Writer hGetWriterAppend() throws Exception {
      Writer vStream = fSubSource.hGetWriterAppend();
      return wrapWriter(vStream);
   }

   @Override
   public Writer hGetWriterAppend(String pEncoding) throws Exception {
      Writer vStream = fSubSource.hGetWriterAppend(pEncoding);
      return wrapWriter(vStream);
   }

   /**
    * Same decision as wrapOutputStream but returns the localizer's writer wrapper, so byte and
    * character outputs for one URI use the same format.
    */
   protected Writer wrapWriter(Writer vStream) throws Exception, IOException {
      if (vStream != null) {
         String vUri = fSubSource.hGetUri();
         IL10nFormat vFormat = fFormatProvider.getFormatForUriSource(vUri);
         if (vFormat != null) {
            return fLocalizer.initSource(vUri, vFormat, null, vStream).wrapLocalizerAsWriter();
         }
      }
      return vStream;
   }

   @Override
   public boolean hIsAllowed(int pRights) throws Exception {
      return fSubSource.hIsAllowed(pRights);
   }

   @Override
   public int hIsUpdated() throws Exception {
      return fSubSource.hIsUpdated();
   }

   /**
    * Children appended to the list come straight from the sub-source and are not wrapped, unlike
    * sources returned by the find methods, so writes through them are not localized.
    */
   @Override
   public int hListSourceChilds(List pListToAppend, IHSourceFilter pFilter) throws Exception {
      return fSubSource.hListSourceChilds(pListToAppend, pFilter);
   }

   @Override
   public int hListSourceChilds(List pListToAppend) throws Exception {
      return fSubSource.hListSourceChilds(pListToAppend);
   }

   /**
    * Move is a copy into this source followed by removal of pFrom; the destination must have
    * status -1, otherwise nothing is copied or removed.
    */
   @Override
   public void hMoveFrom(IHSource pFrom) throws Exception {
      if (hGetStatus() != -1) {
         throw HLogMgr.hNewException("L'URI de destination '" + hGetUri() + "' n'est pas vierge pour le renommage de " + pFrom);
      }
      hCopyFrom(pFrom);
      // Reached only when hCopyFrom returns without throwing, so a failed copy leaves pFrom in
      // place.
      pFrom.hRemove();
   }

   @Override
   public boolean hNewFile() throws Exception {
      return fSubSource.hNewFile();
   }

   @Override
   public boolean hNewFolder() throws Exception {
      return fSubSource.hNewFolder();
   }

   @Override
   public String hNewRandomFile(String pPrefix, String pSuffix) throws Exception {
      return fSubSource.hNewRandomFile(pPrefix, pSuffix);
   }

   @Override
   public String hNewRandomFolder(String pPrefixUri) throws Exception {
      return fSubSource.hNewRandomFolder(pPrefixUri);
   }

   @Override
   public Object hReadObject() throws Exception {
      return fSubSource.hReadObject();
   }

   @Override
   public void hRefresh() throws Exception {
      fSubSource.hRefresh();
   }

   @Override
   public boolean hRemove() throws Exception {
      return fSubSource.hRemove();
   }

   @Override
   public void hSetAliasResolver(IHAliasResolver pAliasResolver) {
      fSubSource.hSetAliasResolver(pAliasResolver);
   }

   @Override
   public void hSetUsed() throws Exception {
      fSubSource.hSetUsed();
   }

   @Override
   public IHStream hTransform(HTransformParams pTransform) throws Exception {
      return fSubSource.hTransform(pTransform);
   }

   /**
    * Object writing is not supported here and always throws rather than reaching the sub-source.
    */
   @Override
   public void hWriteObject(Object pObject) throws Exception {
      throw new Exception("Not implemented");
   }

   /**
    * XML resolver callbacks are forwarded, so resolved sources and entities come from the
    * sub-source without any wrapping.
    */
   @Override
   public Source resolve(String pHref, String pBase) throws TransformerException {
      return fSubSource.resolve(pHref, pBase);
   }

   @Override
   public InputSource resolveEntity(String publicId, String pSystemId) throws SAXException, IOException {
      return fSubSource.resolveEntity(publicId, pSystemId);
   }
}
