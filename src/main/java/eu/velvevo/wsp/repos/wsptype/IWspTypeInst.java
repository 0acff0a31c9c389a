package eu.velvevo.wsp.repos.wsptype;

import eu.velvevo.commons.stream.Utf8Writer;
import eu.velvevo.fw.stream.bytes.IBlob;
import eu.velvevo.fw.stream.bytes.OutputStreamBlob;
import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.fw.syntax.json.IJsonisable;
import com.velvevo.serializer.simple.IXmlWriter;
import com.velvevo.serializer.simple.XmlWriterAppendable;
import eu.velvevo.fw.util.lang.TunneledException;

import java.io.Writer;
import java.util.List;

/**
 * Définit un type de wsp.
 */
public interface IWspTypeInst extends IWspTypeRef, IJsonisable {

	/**
	 * Fournit les options. S'il n'y a pas d'options retourne null.
	 */
  public List<? extends IWspTypeRef> getOptions();
  
  
  @Override
  public default boolean isOption() {
    return false;
  }
  
  /**
   * Ecrit le wspType et ses options en xml.
   * @param pWriter
   */
  public default void writeXml(IXmlWriter pWriter) throws Exception {
  	// With options, refs are wrapped in a wspType element: the type attributes, then one entry per
  	// option. Without options, a single ref is written.
  	if(getOptions() != null) {
  		pWriter.writeStartTag("wspType");
  		WspTypeRef.writeXmlAtts(this, pWriter);
  		pWriter.writeEndOpenTag();
		  // getOptions() is called twice. The implementation must return the same list both times.
		  for(IWspTypeRef vOpt : getOptions()) {
			  WspTypeRef.writeXml(vOpt, pWriter);
		  }
  		pWriter.writeCloseTag("wspType");
  	} else {
  		WspTypeRef.writeXml(this, pWriter);
  	}
  }

	/**
	 * Pilote l'écriture du wspType en xml dans un IBlob. Drive {@link #writeXml(IXmlWriter)}
	 */
	public default IBlob getXmlAsBlob() {
		// Checked exceptions are rethrown wrapped in TunneledException, so callers see only
		// unchecked failures.
		try {
			OutputStreamBlob vStream = new OutputStreamBlob();
			Writer vWriter = new Utf8Writer(vStream);
			try {
				IXmlWriter vXmlWriter = new XmlWriterAppendable(vWriter);
				vXmlWriter.writeHeaderXml(null);
				this.writeXml(vXmlWriter);
			} finally {
				// The writer is closed even on failure, and before the blob is returned, so
				// buffered characters reach the blob.
				vWriter.close();
			}
			return vStream;
		} catch (Exception e) {
			throw TunneledException.wrap(e);
		}
	}
	
  /**
   * Retourne si deux config wsp sont les mêmes ou pas.
   * @param pOther
   */
  public default boolean isSameWspType(IWspTypeInst pOther) {
    // Null never matches.
    if(pOther == null) return false;
    // The other URI must not be null, or equals throws NullPointerException.
    if(!pOther.getUri().equals(getUri())) return false;
    List<? extends IWspTypeRef> v1 = getOptions();
    List<? extends IWspTypeRef> v2 = pOther.getOptions();
    // A null option list counts as empty, so null and [] compare as the same.
    if((v1 != null ? v1.size() : 0) != (v2 != null ? v2.size() : 0))
      return false;
    if(v1 != null && v2 != null) {
      // Order does not matter. Options match by URI only, so [a,b] and [b,a] are the same type.
      OPTS: for(IWspTypeRef vO1 : v1) {
        for(IWspTypeRef vO2 : v2) {
          if(vO1.getUri().equals(vO2.getUri())) continue OPTS;
        }
        return false;
      }
    } 
    return true;
  }

  
	/**
	 * Écrit le type et ses options en Json via {@link WspTypeRef#writeJson(IWspTypeRef, IJsonSerializer)}
	 */
  @Override
  public default void writeJson(IJsonSerializer pJson) {
    pJson.startObject();
    pJson.key("wspType");
    WspTypeRef.writeJson(this, pJson);
    // wspOptions is always written, as an empty array when there are no options. Null entries are
    // skipped.
    pJson.key("wspOptions").startArray();
    if(getOptions() != null) {
      for(IWspTypeRef vOption : getOptions()) {
        if(vOption != null) {
          WspTypeRef.writeJson(vOption, pJson);
        }
      }
    }
    pJson.endArray();
    pJson.endObject();
  }
}
