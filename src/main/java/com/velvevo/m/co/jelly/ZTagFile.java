/*
 * A Jelly tag that serializes its body as an XML document to a destination. The destination may be
 * a path string, a File, or an IHSourceElem's output stream. The encoding attribute is used when
 * it is a string; otherwise UTF-8 is used.
 */
package com.velvevo.m.co.jelly;

import com.velvevo.s.co.source.IHSourceElem;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.apache.commons.jelly.XMLOutput;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;

public class ZTagFile extends ZTag {
	
	protected Object fDst=null;
	protected Object fEncoding=null;
	
	public ZTagFile(){
		super();
	}
	
	protected void xDoTag(XMLOutput pParentOutput) throws Exception {
		OutputStream vOs=null;
		if(fDst!=null){
			if(fDst instanceof String){
				File vDir=new File((String)fDst);
				// Creates the missing parent directories of a path first, so the FileOutputStream
				// does not fail on a new folder.
				if(vDir.getParentFile()!=null) vDir.getParentFile().mkdirs();
				vOs=new BufferedOutputStream(new FileOutputStream(vDir));
			}else{
    			if(fDst instanceof File){
    				vOs=new BufferedOutputStream(new FileOutputStream((File)fDst));
    			}else{
    				if(fDst instanceof IHSourceElem){
    					vOs=((IHSourceElem)fDst).hGetOutputStream();
    				}
    			}
			}
		}
		OutputFormat vOutputFormat=null;
		// An encoding that is not a String is ignored, and the default UTF-8 is used.
		if(fEncoding!=null && fEncoding instanceof String){
			vOutputFormat=new OutputFormat("xml", (String)fEncoding, false);
		}else{
			vOutputFormat=new OutputFormat("xml","UTF-8",false);
		}
		// D'autre paramètre d'OutputFormat intéressant : setPreserveSpace(...)
		XMLSerializer vSer=new XMLSerializer(vOs, vOutputFormat);
    	vSer.startDocument();
		XMLOutput vOutput=new XMLOutput(vSer);
		try{
		    invokeBody(vOutput);
		    // endDocument runs only after the body succeeds, while the stream is closed in every
		    // case.
		    vSer.endDocument();
		}finally{
			vOs.close();
		}
	}

	public Object getDst() {
		return fDst;
	}

	public void setDst(Object pDst) {
		fDst = pDst;
	}

	public Object getEncoding() {
		return fEncoding;
	}

	public void setEncoding(Object pEncoding) {
		fEncoding = pEncoding;
	}
}
