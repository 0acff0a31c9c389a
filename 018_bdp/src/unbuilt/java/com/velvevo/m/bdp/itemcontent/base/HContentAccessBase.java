/*
 * Reads, lists, writes and deletes binary resources stored per BDP id in an Oracle "sdr" schema,
 * through pkg_sdr PL/SQL calls and queries on sdr.dispatch and sdr.vew_res_info. Every method
 * takes its connection either from the given HTransactionJdbc or from fPoolJdbc, which wSetParam
 * must have set beforehand. On a pooled connection the method itself commits, rolls back and
 * releases it; on a transaction connection that work is left to the transaction's owner. Read
 * methods that return a stream on a pooled connection wrap it in XAutoReleaseConInputStream so the
 * connection is released when the caller closes the stream. When transform parameters are given
 * and nothing is stored under the transformed key, xCreateTransformation builds the content from
 * the raw resource, stores it, and the read is retried once.
 */
package com.velvevo.m.bdp.itemcontent.base;

import com.velvevo.m.bdp.item.HQCode;
import com.velvevo.m.bdp.itemcontent.IHContentAccess;
import com.velvevo.m.bdp.itemcontent.IHResource;
import com.velvevo.m.bdp.itemcontent.IHResourceDef;
import com.velvevo.m.bdp.itemcontent.IHResourceProps;
import com.velvevo.m.bdp.transaction.HTransactionJdbc;
import com.velvevo.m.bdp.transaction.IHTransaction;
import com.velvevo.m.bdp.transaction.XAutoReleaseConInputStream;
import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.co.transform.HTransformerMgr;
import com.velvevo.s.co.transform.IHTransformer;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.log.HTrace;
import com.velvevo.s.fw.log.HTraceMgr;
import com.velvevo.s.fw.pooljdbc.HPoolConnectionJdbcMgr;
import com.velvevo.s.fw.pooljdbc.IHPoolConnectionJdbc;
import com.velvevo.s.fw.utils.stream.HStream;

import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Savepoint;
import java.sql.Timestamp;
import java.util.List;

import javax.sql.DataSource;

import oracle.sql.BLOB;

public class HContentAccessBase implements IHContentAccess {
	public static HTrace sTrace = HTraceMgr.hRegister(HContentAccessBase.class.getName(), "Trace tous les accès au SDR.") ;
	/**
	 * Governs only the logging of transformation failures in xCreateTransformation, which are
	 * otherwise swallowed without a trace.
	 */
	public static HTrace sTraceTransform = HTraceMgr.hRegister(HContentAccessBase.class.getName() + ".transform", "Trace les erreurs de transformations.", true) ;

	/**
	 * Parameter code recognised by wSetParam; its value names the JDBC pool to use.
	 */
	public static final String PARAM_CODEPPOOLJDBC = "codePoolJdbc";

	/**
	 * Null until wSetParam receives PARAM_CODEPPOOLJDBC; any call made without a transaction
	 * dereferences it.
	 */
	protected IHPoolConnectionJdbc fPoolJdbc=null;

	/**
	 * Calls del_res with the id alone when pUriRes is null, otherwise with the id and the URI, and
	 * returns the integer the PL/SQL function returns.
	 */
	public final int hDeleteRes(int pId, String pFormat, String pUriRes, IHTransaction pTransaction) throws Exception {
		int vNbResult=0;
		Connection vConn=null;
		CallableStatement vCall=null;
		if(sTrace.hIsActive()) sTrace.hPublishDebug("hDeleteRes("+pId+", '"+pFormat+"', '"+pUriRes+"')");
		try{
			// A transaction connection belongs to the transaction; a pooled one is borrowed here
			// and must be committed and released by this method.
			vConn=(pTransaction!=null)?((HTransactionJdbc)pTransaction).xGetConnectionSdr():fPoolJdbc.hGetConnection();			
			if(pUriRes!=null){
				vCall=vConn.prepareCall("begin ? := sdr.pkg_sdr.del_res(?, ?); end;");				
				vCall.setInt(2, pId);					
				vCall.setString(3, pUriRes);
			}
			else{
				vCall=vConn.prepareCall("begin ? := sdr.pkg_sdr.del_res(?); end;");				
				vCall.setInt(2, pId);					
			}
			vCall.registerOutParameter(1, java.sql.Types.INTEGER);
			vCall.execute();		
			vNbResult=vCall.getInt(1);
			if(pTransaction==null) vConn.commit();
		}
		catch(Exception e){
			// Rollback is limited to the pooled connection so a failure never undoes other work in
			// the caller's transaction.
			if(pTransaction==null && vConn!=null) vConn.rollback();
			throw (Exception)HLogMgr.hAddMessage(e, "Echec à la suppression de la ressource '"+pUriRes+"' pour l'ID de la BDP '"+pId+"'.");
		}
		finally{
			if(vCall!=null) vCall.close();
			if(pTransaction==null) fPoolJdbc.hReleaseConnection(vConn);
		}
		return vNbResult;
	}
	
	/**
	 * Appends the URIs stored under a prefix to pListToAppend and returns how many rows were
	 * appended.
	 */
	public final int hListUriRes(List pListToAppend, int pId, String pFormat, String pPrefixUri, boolean pDirectChildsOnly, IHTransaction pTransaction) throws Exception {
		int vNbResult=0;
		Connection vConn=null;
		PreparedStatement vPrep=null;
		if(sTrace.hIsActive()) sTrace.hPublishDebug("hListUriRes(list, "+pId+", '"+pFormat+"', '"+pPrefixUri+"', "+pDirectChildsOnly+")");
		try{
			vConn=(pTransaction!=null)?((HTransactionJdbc)pTransaction).xGetConnectionSdr():fPoolJdbc.hGetConnection();			
			// Normalises the prefix so the LIKE matches descendants only: null becomes "/", and
			// "a/b" becomes "a/b/", which excludes a sibling such as "a/bc".
			if(pPrefixUri==null) pPrefixUri="/";
			else if(!pPrefixUri.endsWith("/")) pPrefixUri=pPrefixUri.concat("/");
			if(pDirectChildsOnly){
				// For direct children, instr looks for the first '/' after the prefix and substr
				// cuts the URI there, so deeper paths collapse to their child folder and distinct
				// removes repeats. With prefix "/a/" (start 4), "/a/b/c" gives "/a/b/"; "/a/x" has
				// no later '/', substr returns null and nvl keeps "/a/x".
				vPrep=vConn.prepareStatement("select distinct nvl(substr(di.uri, 0, instr(di.uri, '/', ?)), di.uri) from sdr.dispatch di where di.uri like ? escape '\\' and di.id_bdp = ?");
				vPrep.setInt(1, pPrefixUri.length()+1);					
				vPrep.setString(2, HQCode.hEscapeCodeInSql(pPrefixUri, "_%"));
				vPrep.setInt(3, pId);
			}
			else{
				vPrep=vConn.prepareStatement("select di.uri from sdr.dispatch di where di.uri like ? escape '\\' and di.id_bdp = ?");
				vPrep.setString(1, HQCode.hEscapeCodeInSql(pPrefixUri, "_%"));
				vPrep.setInt(2, pId);
			}
			ResultSet vRes=vPrep.executeQuery();
			while(vRes.next()){
				pListToAppend.add(vRes.getString(1));
				vNbResult++;
			}
		}
		catch(Exception e){
			throw (Exception)HLogMgr.hAddMessage(e, "Echec à la récupération de la liste des URI de la ressource d'id '"+pId+"'.");
		}
		finally{
			if(vPrep!=null) vPrep.close();
			if(pTransaction==null) fPoolJdbc.hReleaseConnection(vConn);
		}
		return vNbResult;
	}

	/*
	 * Si la ressource n'existe pas, alors on renvoi null.
	 */
	public final InputStream hReadStream(int pId, String pFormat, String pUriRes, HTransformParams pTransforms, IHTransaction pTransaction) throws Exception {
		// Result stays null when get_res yields no row or a null BLOB, including after a failed
		// dynamic transformation.
		InputStream vResult=null;
		Connection vConn=null;
		PreparedStatement vPrep=null;
		if(sTrace.hIsActive()) sTrace.hPublishDebug("hReadStream("+pId+", '"+pFormat+"', '"+pUriRes+"', '"+pTransforms+"')");
		try{
			// With transforms the lookup key becomes a query string, so each transformed variant
			// is stored and found under its own key.
			String vUriResQs=xGetUriResQs(pUriRes, pTransforms);
			vConn=(pTransaction!=null)?((HTransactionJdbc)pTransaction).xGetConnectionSdr():fPoolJdbc.hGetConnection();
			if(vUriResQs!=null){
				vPrep=vConn.prepareStatement("select sdr.pkg_sdr.get_res(?, ?) from dual");
				vPrep.setInt(1, pId);
				vPrep.setString(2, vUriResQs);
			}
			else{
				vPrep=vConn.prepareStatement("select sdr.pkg_sdr.get_res(?) from dual");
				vPrep.setInt(1, pId);
			}
			ResultSet vRes=vPrep.executeQuery();
			if(vRes.next()){
				vResult=vRes.getBinaryStream(1);
			}
			// The prepared statement still holds its parameters, so after the transformation is
			// stored the same query is simply run again.
			if(vResult==null && pTransforms!=null){
				xCreateTransformation(pId, pFormat, pUriRes, pTransforms, vUriResQs, pTransaction);
				vRes=vPrep.executeQuery();
				if(vRes.next()){
					vResult=vRes.getBinaryStream(1);
				}
			}
			if(pTransaction==null){//la connexion est libérée à la fermeture du stream
				if(vResult!=null){
					vResult=new XAutoReleaseConInputStream(vResult, fPoolJdbc, vConn, vPrep, "hReadStream("+pId+", '"+pFormat+"', '"+pUriRes+"', '"+pTransforms+"')");
				}
				else{
					vPrep.close();
					fPoolJdbc.hReleaseConnection(vConn);
				}
			}
			else if(vResult==null) vPrep.close();
			return vResult;
		}
		catch(Exception e){	
			if(vPrep!=null) try{vPrep.close();}catch(Exception ee){}
			if(pTransaction==null) fPoolJdbc.hReleaseConnection(vConn);		
			throw (Exception)HLogMgr.hAddMessage(e, "Echec à la récupération de la ressource d'id '"+pId+"' avec l'uri de ressource '"+pUriRes+"' et les paramètres : "+pTransforms+".");				
		}
		catch(Throwable e){
			if(vPrep!=null) try{vPrep.close();}catch(Exception ee){}
			if(pTransaction==null) fPoolJdbc.hReleaseConnection(vConn);		
			HLogMgr.hAddMessage(e, "Echec à la récupération de la ressource d'id '"+pId+"' avec l'uri de ressource '"+pUriRes+"' et les paramètres : "+pTransforms+".");				
			throw HLogMgr.hNewException(HLogMgr.hGetMessage(e));			
		}
	}
	
	/**
	 * read_res fills three OUT parameters: the BLOB, its length and its last update time; a null
	 * timestamp is taken to mean the resource does not exist.
	 */
	public final IHResource hGetResource(int pId, String pFormat, String pUriRes, HTransformParams pTransforms, IHTransaction pTransaction) throws Exception {
		XResource vResult=null;
		Connection vConn=null;
		CallableStatement vCall=null;
		if(sTrace.hIsActive()) sTrace.hPublishDebug("hGetResource("+pId+", '"+pFormat+"', '"+pUriRes+"', '"+pTransforms+"')");
		try{
			String vUriResQs=xGetUriResQs(pUriRes, pTransforms);
			vConn=(pTransaction!=null)?((HTransactionJdbc)pTransaction).xGetConnectionSdr():fPoolJdbc.hGetConnection();
			{
				vCall=vConn.prepareCall("begin sdr.pkg_sdr.read_res(?, ?, ?, ?, ?); end;");				
				vCall.setInt(1, pId);
				// "." stands for "no URI" here, the same value xGetUriResQs treats as no URI.
				vCall.setString(2, (vUriResQs!=null)?vUriResQs:".");
				vCall.registerOutParameter(3, java.sql.Types.BLOB);				
				vCall.registerOutParameter(4, java.sql.Types.INTEGER);				
				vCall.registerOutParameter(5, java.sql.Types.TIMESTAMP);				
			}						
			vCall.execute();		
			Timestamp vDate = vCall.getTimestamp(5);
			if(vDate!=null){
				vResult=new XResource();
				vResult.fUriRes=pUriRes;
				vResult.fIdItem=pId;
				Blob vBlob = vCall.getBlob(3);
				if(vBlob!=null){
					vResult.fInputStream = vBlob.getBinaryStream();
				}
				vResult.fLength=vCall.getInt(4);
				vResult.fLastUpdt=vDate;
			}
			//Transfo DYNAMIQUE
			else if(pTransforms!=null){
				xCreateTransformation(pId, pFormat, pUriRes, pTransforms, vUriResQs, pTransaction);
				vCall.execute();
				vDate = vCall.getTimestamp(5);
				if(vDate!=null){
					vResult=new XResource();
					vResult.fUriRes=pUriRes;
					vResult.fIdItem=pId;
					Blob vBlob = vCall.getBlob(3);
					if(vBlob!=null){
						vResult.fInputStream = vBlob.getBinaryStream();
					}
					vResult.fLength=vCall.getInt(4);
					vResult.fLastUpdt=vDate;
				}
			}
			if(pTransaction==null){
				// Only a result carrying a stream keeps the call and connection open; a missing
				// resource or one without BLOB content releases them at once.
				if(vResult!=null&&vResult.fInputStream!=null){
					vResult.fInputStream=new XAutoReleaseConInputStream(vResult.fInputStream, fPoolJdbc, vConn, vCall, "hGetResource("+pId+", '"+pFormat+"', '"+pUriRes+"', '"+pTransforms+"')");
				}
				else{
					vCall.close();
					fPoolJdbc.hReleaseConnection(vConn);
				}
			}
			else if(vResult==null||vResult.fInputStream==null) vCall.close();
			return vResult;
		}
		catch(Exception e){
			if(vCall!=null) try{vCall.close();}catch(Exception ee){}
			if(pTransaction==null) fPoolJdbc.hReleaseConnection(vConn);			
			throw (Exception)HLogMgr.hAddMessage(e, "Echec à la récupération de la ressource d'id '"+pId+"' avec l'uri de ressource '"+pUriRes+"' et les paramètres : "+pTransforms+".");				
		}
		catch(Throwable e){
			if(vCall!=null) try{vCall.close();}catch(Exception ee){}
			if(pTransaction==null) fPoolJdbc.hReleaseConnection(vConn);			
			HLogMgr.hAddMessage(e, "Echec à la récupération de la ressource d'id '"+pId+"' avec l'uri de ressource '"+pUriRes+"' et les paramètres : "+pTransforms+".");				
			throw HLogMgr.hNewException(HLogMgr.hGetMessage(e));			
		}
	}

	/**
	 * info_res returns only length and timestamp, so no stream escapes and the call can be closed
	 * in finally on every path.
	 */
	public final IHResourceDef hGetResourceDef(int pId, String pFormat, String pUriRes, HTransformParams pTransforms, IHTransaction pTransaction) throws Exception {
		XResource vResult=null;
		Connection vConn=null;
		CallableStatement vCall=null;
		if(sTrace.hIsActive()) sTrace.hPublishDebug("hGetResourceDef("+pId+", '"+pFormat+"', '"+pUriRes+"', '"+pTransforms+"')");
		try{
			String vUriResQs=xGetUriResQs(pUriRes, pTransforms);
			vConn=(pTransaction!=null)?((HTransactionJdbc)pTransaction).xGetConnectionSdr():fPoolJdbc.hGetConnection();
			{
				vCall=vConn.prepareCall("begin sdr.pkg_sdr.info_res(?, ?, ?, ?); end;");				
				vCall.setInt(1, pId);
				vCall.setString(2, (vUriResQs!=null)?vUriResQs:".");
				vCall.registerOutParameter(3, java.sql.Types.INTEGER);				
				vCall.registerOutParameter(4, java.sql.Types.TIMESTAMP);				
			}						
			vCall.execute();		
			Timestamp vDate=vCall.getTimestamp(4);
			if(vDate!=null){
				vResult=new XResource();
				vResult.fUriRes=pUriRes;
				vResult.fIdItem=pId;
				vResult.fLength=vCall.getInt(3);
				vResult.fLastUpdt=vDate;
			}
			//Transfo DYNAMIQUE
			else if(pTransforms!=null){
				xCreateTransformation(pId, pFormat, pUriRes, pTransforms, vUriResQs, pTransaction);
				vCall.execute();
				vDate=vCall.getTimestamp(4);
				if(vDate!=null){
					vResult=new XResource();
					vResult.fUriRes=pUriRes;
					vResult.fIdItem=pId;
					vResult.fLength=vCall.getInt(3);
					vResult.fLastUpdt=vDate;
				}
			}
		}
		catch(Exception e){
			throw (Exception)HLogMgr.hAddMessage(e, "Echec à la récupération de la ressource d'id '"+pId+"' avec l'uri de ressource '"+pUriRes+"' et les paramètres : "+pTransforms+".");				
		}
		finally{
			if(vCall!=null) vCall.close();
			if(pTransaction==null) fPoolJdbc.hReleaseConnection(vConn);
		}
		return vResult;
	}
	
	/**
	 * The cast succeeds only when the object from hGetResourceDef implements IHResourceProps; a
	 * null result passes through unchanged.
	 */
	public final IHResourceProps hGetResourceProps(int pId, String pFormat, String pUriRes, HTransformParams pTransforms, IHTransaction pTransaction) throws Exception{
		return (IHResourceProps) hGetResourceDef(pId, pFormat, pUriRes, pTransforms, pTransaction);
	}

	/**
	 * Appends one resource object per row, ordered by URI, and returns the count appended.
	 */
	public final int hListResourceDef(List pListToAppend, int pId, String pFormat, String pPrefixUri, boolean pDirectChildsOnly, IHTransaction pTransaction) throws Exception {
		int vNb=0;		
		Connection vConn=null;
		PreparedStatement vPrep=null;
		if(sTrace.hIsActive()) sTrace.hPublishDebug("hListResourceDef(list, "+pId+", '"+pFormat+"', '"+pPrefixUri+"', "+pDirectChildsOnly+")");
		try{
			vConn=(pTransaction!=null)?((HTransactionJdbc)pTransaction).xGetConnectionSdr():fPoolJdbc.hGetConnection();
			// A null or empty prefix lists every resource of the item.
			if(pPrefixUri!=null && pPrefixUri.length()>0){
				if(pDirectChildsOnly){
					// instr(uri, '/', -2) searches backward from the second-to-last character, so
					// a folder's trailing slash is ignored; requiring that position to equal the
					// prefix's own final slash keeps direct children only. With prefix "/a/" (3):
					// "/a/b" and "/a/b/" both give 3 and are kept, "/a/b/c" gives 5 and is
					// dropped.
					vPrep=vConn.prepareStatement("select vri.uri, vri.length, vri.last_updt from sdr.vew_res_info vri where instr(vri.uri, '/', -2)=? and vri.uri like ?  escape '\\' and vri.id_bdp = ? order by vri.uri");
					if(pPrefixUri.endsWith("/")){
						vPrep.setInt(1, pPrefixUri.length());
						vPrep.setString(2, HQCode.hEscapeCodeInSql(pPrefixUri, "%"));
					}
					else{
						// Without a trailing slash, the slash expected after the prefix sits at
						// length+1; for "/a" that is 3, the same test as for "/a/".
						vPrep.setInt(1, pPrefixUri.length()+1);
						vPrep.setString(2, HQCode.hEscapeCodeInSql(pPrefixUri, "/%"));
					}
					vPrep.setInt(3, pId);
				}
				else{
					vPrep=vConn.prepareStatement("select vri.uri, vri.length, vri.last_updt from sdr.vew_res_info vri where vri.uri like ?  escape '\\' and vri.id_bdp = ? order by vri.uri");
					if(pPrefixUri.endsWith("/")){
						vPrep.setString(1, HQCode.hEscapeCodeInSql(pPrefixUri, "%"));
					}
					else{
						vPrep.setString(1, HQCode.hEscapeCodeInSql(pPrefixUri, "/%"));
					}
					vPrep.setInt(2, pId);
				}
			}
			else{
				vPrep=vConn.prepareStatement("select vri.uri, vri.length, vri.last_updt from sdr.vew_res_info vri where vri.id_bdp = ? order by vri.uri");
				vPrep.setInt(1, pId);
			}
			ResultSet vResSet=vPrep.executeQuery();							
			while(vResSet.next()){
				XResource vRes=new XResource();
				vRes.fUriRes=vResSet.getString(1);
				vRes.fIdItem=pId;
				vRes.fLength=vResSet.getInt(2);
				vRes.fLastUpdt=vResSet.getTimestamp(3);
				pListToAppend.add(vRes);
				vNb++;
			}
		}
		catch(Exception e){
			throw (Exception)HLogMgr.hAddMessage(e, "Echec à la récupération des ressources de l'item d'id '"+pId+".");				
		}
		finally{
			if(vPrep!=null) vPrep.close();
			if(pTransaction==null) fPoolJdbc.hReleaseConnection(vConn);
		}
		return vNb;
	}
	
	/**
	 * Delegates, so the list receives the same resource objects as hListResourceDef.
	 */
	public final int hListResourceProps(List pListToAppend, int pId, String pFormat, String pPrefixUri, boolean pDirectChildsOnly, IHTransaction pTransaction) throws Exception{
		return hListResourceDef(pListToAppend, pId, pFormat, pPrefixUri, pDirectChildsOnly, pTransaction);
	}
	
	/**
	 * A transaction is mandatory because content is copied into the BLOB locator after set_res
	 * returns, and nothing here commits; the caller's transaction must do so.
	 */
	public final void hWrite(int pId, String pFormat, String pUriRes, InputStream pContent, IHTransaction pTransaction) throws Exception {
		Connection vConn=null;
		CallableStatement vCall=null;
		if(pTransaction==null){
			throw HLogMgr.hNewException("Une transaction est obligatoire pour envoyer un stream.");
		}
		if(sTrace.hIsActive()){
			sTrace.hPublishDebug("hWrite("+pId+", '"+pFormat+"', '"+pUriRes+"')");
		}		

		try{
			vConn=((HTransactionJdbc)pTransaction).xGetConnectionSdr();
			
			// The third literal argument of set_res is 1 when content follows and 0 otherwise,
			// with the URI passed only when one is given.
			if(pUriRes!=null){
				if(pContent==null) {
					vCall=vConn.prepareCall("begin ? := sdr.pkg_sdr.set_res(?, ?, 0, ?); end;");
				}
				else{
					vCall=vConn.prepareCall("begin ? := sdr.pkg_sdr.set_res(?, ?, 1, ?); end;");
				}					
				vCall.setInt(2, pId);
				vCall.setString(3, pFormat);
				vCall.setString(4, pUriRes);
			}
			else{
				if(pContent==null) {
					vCall=vConn.prepareCall("begin ? := sdr.pkg_sdr.set_res(?, ?, 0); end;");
				}
				else{
					vCall=vConn.prepareCall("begin ? := sdr.pkg_sdr.set_res(?, ?, 1); end;");
				}					
				vCall.setInt(2, pId);
				vCall.setString(3, pFormat);						
			}
			vCall.registerOutParameter(1, java.sql.Types.BLOB);
			vCall.execute();
			
			// The output stream is closed in finally so the BLOB stream is closed even when the
			// copy from pContent fails.
			if(pContent!=null){
				 BLOB vBlob = (BLOB) vCall.getBlob(1);
				 OutputStream vOutputStream = vBlob.getBinaryOutputStream();
				try{
					HStream.hWrite(pContent, vOutputStream);
				}
				finally{
					vOutputStream.close();
				}
			}
		}
		catch(Exception e){
			throw (Exception)HLogMgr.hAddMessage(e, "Echec lors de l'écriture de la ressource '"+pUriRes+"' pour l'ID de la BDP '"+pId+"'.");
		}
		finally{
			// Only the call is closed; the connection stays with the transaction.
			if(vCall!=null) vCall.close();		
		}
	}
	
	/**
	 * Codes other than PARAM_CODEPPOOLJDBC are ignored without error.
	 */
	public final void wSetParam(String pCode, String pValue) throws Exception {
		if(PARAM_CODEPPOOLJDBC.equals(pCode)){
			fPoolJdbc=HPoolConnectionJdbcMgr.hGet().hGetPool(pValue);
		}
	}
	
	public final void wSetPoolConnection(DataSource pPoolConnection) throws Exception {
	}
	
	public final String hGetUrlFileFormat(int pId, String pFormat, String pUriRes, HTransformParams pTransforms, IHTransaction pTransaction) throws Exception {
		return null;
	}

	/**
	 * True only for the formats "folder" and "videomp7".
	 */
	public final boolean hIsMultiStream(String pFormat) throws Exception {
		return "folder".equals(pFormat) || "videomp7".equals(pFormat);
	}
	
	//pUriResQS = "?<transformQS>" ou "?<transformQS>&urires=<urires>"
	protected final String xGetUriResQs(String pUriRes, HTransformParams pTransforms){
		// Example: if the transforms write "w=100", URI "img.png" gives "?w=100&urires=img.png",
		// URI null or "." gives "?w=100", and with no transforms the URI is returned unchanged.
		if(pTransforms!=null){
			StringBuffer vBuf=new StringBuffer(256);
			vBuf.append('?');
			pTransforms.hGetQueryStringBuffer(vBuf);
			if(pUriRes!=null && !pUriRes.equals(".")) {
				vBuf.append('&');
				vBuf.append("urires");
				vBuf.append('=');
				vBuf.append(pUriRes);
			}
			return vBuf.toString();
		}
		else{
			return pUriRes;
		}
	}
	
	
	/**
	 * Computes a transformed copy of a resource and stores it under pUriResQS so that the caller's
	 * retried read finds it.
	 */
	protected final void xCreateTransformation(int pId, String pFormat, String pUriRes, HTransformParams pTransforms, String pUriResQS, IHTransaction pTransaction)throws Exception{
		CallableStatement vCall=null;
		InputStream vInput=null;
		OutputStream vOutputStream=null;
		Connection vConn=null;
		// Without a matching transformer nothing is stored and the caller's retry returns null.
		IHTransformer vTransformer=HTransformerMgr.hGetTransformerMgr(null).hGetTransformer(pTransforms);
		if(vTransformer!=null){
			Savepoint vSavePoint=null;
    		if(pTransaction!=null){
    			vConn=((HTransactionJdbc)pTransaction).xGetConnectionSdr();
    			// A savepoint limits a failure to the rows written here, leaving earlier work in
    			// the caller's transaction intact.
    			vSavePoint=vConn.setSavepoint();
    		}
    		else{
    			vConn=fPoolJdbc.hGetConnection();
    		}
			try{
				// set_transform is called with the format "transform" and returns a BLOB locator
				// that receives the transformer's output.
				vCall=vConn.prepareCall("begin ? := sdr.pkg_sdr.set_transform(?, ?, 1, ?); end;");
				vCall.setInt(2, pId);
				vCall.setString(3, "transform");
				vCall.setString(4, pUriResQS);
				vCall.registerOutParameter(1, java.sql.Types.BLOB);
				
				vCall.execute();
				 BLOB vBlob = (BLOB) vCall.getBlob(1);
				 vOutputStream = vBlob.getBinaryOutputStream(); 
				// The source is read with null transforms, so this read cannot trigger another
				// transformation, and it runs on the same transaction.
				vInput=hReadStream(pId, pFormat, pUriRes, null, pTransaction);
				vTransformer.hTransform(vInput, vOutputStream, pTransforms);
				
				vInput.close();
				vOutputStream.close();
				vCall.close();
				
				// Releasing the savepoint keeps the stored result inside the caller's transaction;
				// only a pooled connection is committed here.
				if(vSavePoint!=null){
					vConn.releaseSavepoint(vSavePoint);
				}
			    else{
			    	vConn.commit();
			    }
			}
			catch(Exception e){
				if(vOutputStream!=null) try{vOutputStream.close();}catch(Exception ee){}
				if(vInput!=null) try{vInput.close();}catch(Exception ee){}
				if(vSavePoint!=null){
					vConn.rollback(vSavePoint);
				}
			    else{
			    	vConn.rollback();
			    }
				
				if(sTraceTransform.hIsActive()) HLogMgr.hPublishException(e, "Echec au calcul de la transformation : "+pTransforms);				
			}
			finally{
	    		// A pooled connection is released here whatever the outcome; a transaction
	    		// connection is left open.
	    		if(pTransaction==null) fPoolJdbc.hReleaseConnection(vConn);
			}
		}
		else{
			if(sTraceTransform.hIsActive()) HLogMgr.hPublishException("Type de transformation inconnue : "+pTransforms);
		}
	}
	
	

	public boolean hTransformItem2MultiRes(int pId, IHTransaction pTransaction, String pUriResCurrentStream)throws Exception{
		throw new Exception("Not implemented");
	}
}
