package com.velvevo.m.bdp.itemcontent.base;

import com.velvevo.m.bdp.item.HQCode;
import com.velvevo.m.bdp.item.IHItem;
import com.velvevo.m.bdp.item.IHItemDef;
import com.velvevo.m.bdp.itemcontent.IHContentAccess;
import com.velvevo.m.bdp.itemcontent.IHResource;
import com.velvevo.m.bdp.itemcontent.IHResourceDef;
import com.velvevo.m.bdp.itemcontent.IHResourceProps;
import com.velvevo.m.bdp.itemtype.IHItemType;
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

public class HContentAccessBase implements IHContentAccess{

	public static HTrace sTrace = HTraceMgr.hRegister(HContentAccessBase.class.getName(), "Trace tous les accès au SDR.");
	public static HTrace sTraceTransform = HTraceMgr.hRegister(HContentAccessBase.class.getName() + ".transform", "Trace les erreurs de transformations.", true);
	
	public static final String PARAM_CODEPPOOLJDBC = "codePoolJdbc"; 
	
	/**
	 * Pool de connexion vers le SGBD contenant les resources des items
	 */
	protected IHPoolConnectionJdbc fPoolJdbc = null;

	/**
	 * {@inheritDoc}
	 */
	public final int hDeleteRes(int pIdItem, String pResKey, String pUriRes, IHTransaction pTransaction) throws Exception{
		int deleted = 0;
		
		Connection tConnection = null;
		CallableStatement tCStmt = null;
		
		if (sTrace.hIsActive()) sTrace.hPublishDebug("hDeleteRes("+pIdItem+", '"+pResKey+"', '"+pUriRes+"')" );
		try {
			if (pTransaction != null){
				tConnection = ((HTransactionJdbc)pTransaction).xGetConnectionSdr();
			}else{
				tConnection = fPoolJdbc.hGetConnection();
			}
			
			// Without a URI, del_res is called with the item id alone; the integer it returns is
			// passed back as the deleted count.
			if (pUriRes != null){
				tCStmt = tConnection.prepareCall("begin ? := sdr.pkg_sdr.del_res(?, ?); end;");
				tCStmt.setInt(2, pIdItem);
				tCStmt.setString(3, pUriRes);
			}else{
				tCStmt = tConnection.prepareCall("begin ? := sdr.pkg_sdr.del_res(?); end;");
				tCStmt.setInt(2, pIdItem);
			}
			
			tCStmt.registerOutParameter(1, java.sql.Types.INTEGER);
			tCStmt.execute();
			deleted = tCStmt.getInt(1);
			tCStmt.close();

			// si une transaction est encours c'est elle qui gère la validation des données.
			if (pTransaction == null) tConnection.commit();
			
			return deleted;
		}catch(Exception e){
			if (tCStmt != null) {tCStmt.close();}
			if (pTransaction==null && tConnection != null) tConnection.rollback();
			
			throw (Exception)HLogMgr.hAddMessage(e, "Echec à la suppression de la ressource '" + pUriRes + "' pour l'ID de la BDP '" + pIdItem + "'.");
		}finally{
			// si une transaction est en cours, c'est elle qui gère la libération de la connection
			if (pTransaction == null) {
				fPoolJdbc.hReleaseConnection(tConnection);
			}
		}
		
	}
	
	/**
	 * {@inheritDoc}
	 */
	public final int hListUriRes(List pReturnList, int pIdItem, String pResKey, String pUriRes, boolean pImmediatChild, IHTransaction pTransaction) throws Exception {
		int returnNb = 0;
		
		Connection tConnection = null;
		PreparedStatement tStmt = null;

		if (sTrace.hIsActive()) sTrace.hPublishDebug("hListUriRes(list, "+pIdItem+", '"+pResKey+"', '"+pUriRes+"', "+pImmediatChild+")");
		try {
			// on récupère la connection courante, ou si elle n'existe pas on l'instancie via le pool défini.
			if (pTransaction != null){
				tConnection = ((HTransactionJdbc)pTransaction).xGetConnectionSdr();
			}else{
				tConnection = fPoolJdbc.hGetConnection();
			}
			
			// The prefix always ends with '/', so "/a" does not also match "/ab..."; a null URI
			// lists from the root "/".
			if (pUriRes == null){
				pUriRes="/";
			}else if (!pUriRes.endsWith("/")){
				pUriRes=pUriRes+"/";
			}
			
			if (pImmediatChild){
				// instr searches for the next '/' starting just after the prefix, and substr keeps
				// the URI up to and including it, so deeper entries collapse to their first
				// sub-folder. With no further slash, instr gives 0, substr yields null (Oracle's
				// empty string) and nvl falls back to the whole URI. Example: prefix "/a/" gives
				// start 4; "/a/b/c" becomes "/a/b/" and "/a/x" stays "/a/x". The distinct keyword
				// merges the duplicates.
				tStmt = tConnection.prepareStatement("select distinct nvl(substr(di.uri, 0, instr(di.uri, '/', ?)), di.uri) from sdr.dispatch di where di.uri like ? escape '\\' and di.id_bdp = ?");
				tStmt.setInt(1, pUriRes.length()+1);
				tStmt.setString(2, HQCode.hEscapeCodeInSql(pUriRes, "_%"));
				tStmt.setInt(3, pIdItem);
			}else{
				tStmt = tConnection.prepareStatement("select di.uri from sdr.dispatch di where di.uri like ? escape '\\' and di.id_bdp = ?");
				tStmt.setString(1, HQCode.hEscapeCodeInSql(pUriRes, "_%"));
				tStmt.setInt(2, pIdItem);
				
			}
			ResultSet rsUriRes = tStmt.executeQuery();
			while(rsUriRes.next()){
				pReturnList.add(rsUriRes.getString(1));
				returnNb++;
			}

		}catch(Exception e){
			throw (Exception)HLogMgr.hAddMessage(e, "Echec à la récupération de la liste des URI de la ressource d'id '" + pIdItem + "'.");
		}finally{
			// si cette connection ne provient pas d'une transaction fermera la connection systématiquement, 
			// sinon (connection de la transaction) la fermeture se fait voie commit(), rollback()
			
			if (tStmt != null) tStmt.close();
			// Connections belonging to a transaction are not released here; the transaction frees
			// them on commit or rollback.
			if (pTransaction == null) fPoolJdbc.hReleaseConnection(tConnection);
		}
	
		return returnNb;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public final InputStream hReadStream(int pIdItem, String pResKey, String pUriRes, HTransformParams pParams, IHTransaction pTransaction) throws Exception {

		InputStream result = null;
		Connection tConnection = null;
		PreparedStatement tStmt = null;
		
		if (sTrace.hIsActive()) sTrace.hPublishDebug("hReadStream(" + pIdItem +", '" + pResKey + "', '" + pUriRes + "', '" + pParams + "')");

		try{ 
			// With params the lookup key is "?" plus the params' query string plus
			// "&urires=<uri>", e.g. "?<qs>&urires=/img/a.png". Without params the plain URI is the
			// key.
			String tuUriResQs = xGetUriResQs(pUriRes, pParams);
			
			// on récupère la connection courante, ou si elle n'existe pas on l'instancie via le pool défini.
			if (pTransaction != null){
				tConnection = ((HTransactionJdbc)pTransaction).xGetConnectionSdr();
			}else{
				tConnection = fPoolJdbc.hGetConnection();
			}
			
			if (tuUriResQs!= null){
				tStmt = tConnection.prepareStatement("select sdr.pkg_sdr.get_res(?, ?) from dual");
				tStmt.setInt(1, pIdItem);
				tStmt.setString(2, tuUriResQs);
				
			}else{
				tStmt = tConnection.prepareStatement("select sdr.pkg_sdr.get_res(?) from dual");
				tStmt.setInt(1, pIdItem);
			}
			
			// récupere la ressource si une transforamtion est demandé mais on la trouve pas, on doit la créer
			ResultSet tResultSet = tStmt.executeQuery();
			if (tResultSet.next()){
				// TODO: utiliser getBlob si possible avec un MoyenDetenuRessource
				result = tResultSet.getBinaryStream(1);
			}
			
			// A missing resource is only regenerated when params are given. The same prepared
			// statement is then re-executed with its bound values, so the key must not change in
			// between.
			if (result == null && pParams != null){

				xCreateTransformation(pIdItem, pResKey, pUriRes, pParams, tuUriResQs, pTransaction);
				tResultSet = tStmt.executeQuery();
				if (tResultSet.next()){
					// TODO: utiliser getBlob si possible avec un MoyenDetenuRessource
					result = tResultSet.getBinaryStream(1);
				}
			}
			
			// si la connection ne provient pas d'une transaction alors c'est au flux de gérer la connection
			if (result == null) tStmt.close();
			if (pTransaction == null){
				// si le flux est null alors libères la connection, sinon on ajoute un retour à la méthode XAutoReleaseConInputStream.close() pour libéré la connection
				if (result != null){
					result = new XAutoReleaseConInputStream(result, fPoolJdbc, tConnection, tStmt, "hReadStream(" + pIdItem +", '" + pResKey + "', '" + pUriRes + "', '" + pParams + "')");
				}else{
					fPoolJdbc.hReleaseConnection(tConnection);
				}
			}
		}catch(Exception e){
			if (tStmt != null) try{tStmt.close();}catch(Exception e2){}
			// si la connection ne provient pas d'une transaction, on la libère immédiatement.
			if (pTransaction == null) {
				fPoolJdbc.hReleaseConnection(tConnection);
			}
			
			throw (Exception)HLogMgr.hAddMessage(e, "Echec à la récupération de la ressource d'id '" + pIdItem + "' avec l'uri de ressource '" + pUriRes + "' et les paramètres : " + pParams + ".");
			
		}catch(Throwable e){
			if (tStmt != null) try{tStmt.close();}catch(Exception e2){}
			// si la connection ne provient pas d'une transaction, on la libère immédiatement.
			if (pTransaction == null) {
				fPoolJdbc.hReleaseConnection(tConnection);
			}
			HLogMgr.hAddMessage(e, "Echec à la récupération de la ressource d'id '" + pIdItem + "' avec l'uri de ressource '" + pUriRes + "' et les paramètres : " + pParams + ".");
			throw HLogMgr.hNewException(HLogMgr.hGetMessage(e));
		}
		
		return result;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public final IHResource hGetResource(int pIdItem, String pResKey, String pUriRes, HTransformParams pParams, IHTransaction pTransaction) throws Exception {

		XResource tResource = null;
		Connection tConnection = null;
		CallableStatement tCStmt = null;
		
		if (sTrace.hIsActive()) sTrace.hPublishDebug("hGetResource(" + pIdItem +", '" + pResKey + "', '" + pUriRes + "', '" + pParams + "')");

		try{ 
			String tuUriResQs = xGetUriResQs(pUriRes, pParams);
			
			// on récupère la connection courante, ou, si elle n'existe pas, on l'instancie via le pool défini.
			if (pTransaction != null){
				tConnection = ((HTransactionJdbc)pTransaction).xGetConnectionSdr();
			}else{
				tConnection = fPoolJdbc.hGetConnection();
			}
			
			tCStmt = tConnection.prepareCall("begin sdr.pkg_sdr.read_res(?, ?, ?, ?, ?); end;");
			tCStmt.setInt(1, pIdItem);
			// The procedure receives "." instead of null when there is neither a URI nor params.
			tCStmt.setString(2, (tuUriResQs==null)?".":tuUriResQs);

			tCStmt.registerOutParameter(3, java.sql.Types.BLOB);
			tCStmt.registerOutParameter(4, java.sql.Types.INTEGER);
			tCStmt.registerOutParameter(5, java.sql.Types.TIMESTAMP);
			tCStmt.execute();
			
			// A null last-update timestamp is taken to mean the resource does not exist.
			Timestamp lLastUpdt = tCStmt.getTimestamp(5);

			// récupere la ressource si une transforamtion est demandé mais on la trouve pas, on doit la créer
			if (lLastUpdt != null){
				tResource = new XResource();
				tResource.fUriRes = pUriRes;
				tResource.fIdItem = pIdItem;

				Blob tBlob = tCStmt.getBlob(3);
				if (tBlob != null){
					tResource.fInputStream = tBlob.getBinaryStream();
				}
				
				tResource.fLength = tCStmt.getInt(4);

				tResource.fLastUpdt = lLastUpdt;
			}else if (pParams != null){
				xCreateTransformation(pIdItem, pResKey, pUriRes, pParams, tuUriResQs, pTransaction);
				// The callable is re-executed with the parameters and OUT registrations already
				// bound, after the transformation has stored its row.
				tCStmt.execute();
				
				lLastUpdt = tCStmt.getTimestamp(5);
				
				if (lLastUpdt != null){
					tResource = new XResource();
					tResource.fUriRes = pUriRes;
					tResource.fIdItem = pIdItem;

					Blob tBlob = tCStmt.getBlob(3);
					if (tBlob != null){
						tResource.fInputStream = tBlob.getBinaryStream();
					}
					
					tResource.fLength = tCStmt.getInt(4);

					tResource.fLastUpdt = lLastUpdt;
				}
			}
			
			// si la connection ne provient pas d'une transaction alors c'est au flux de gérer la connection
			tCStmt.close();
			if (pTransaction == null){
				// si le flux est null alors libères la connection, sinon on ajoute un retour à la méthode XAutoReleaseConInputStream.close() pour libéré la connection
				if (tResource != null && tResource.fInputStream != null){
					// The BLOB stream is wrapped so that closing it releases the pooled
					// connection; only the wrapped stream holds the connection past this method.
					tResource.fInputStream = new XAutoReleaseConInputStream(tResource.fInputStream, fPoolJdbc, tConnection, null, "hGetResource(" + pIdItem +", '" + pResKey + "', '" + pUriRes + "', '" + pParams + "')");
				}else{
					fPoolJdbc.hReleaseConnection(tConnection);
				}
			}
			return tResource;
		}catch(Exception e){
			if (tCStmt != null) try{tCStmt.close();}catch(Exception e2){}
			// si la connection ne provient pas d'une transaction, on la libère immédiatement.
			if (pTransaction == null) {
				fPoolJdbc.hReleaseConnection(tConnection);
			}
			
			throw (Exception)HLogMgr.hAddMessage(e, "Echec à la récupération de la ressource d'id '" + pIdItem + "' avec l'uri de ressource '" + pUriRes + "' et les paramètres : " + pParams + ".");
			
		}catch(Throwable e){
			if (tCStmt != null) try{tCStmt.close();}catch(Exception e2){}
			// si la connection ne provient pas d'une transaction, on la libère immédiatement.
			if (pTransaction == null) {
				fPoolJdbc.hReleaseConnection(tConnection);
			}

			HLogMgr.hAddMessage(e, "Echec à la récupération de la ressource d'id '" + pIdItem + "' avec l'uri de ressource '" + pUriRes + "' et les paramètres : " + pParams + ".");
			throw HLogMgr.hNewException(HLogMgr.hGetMessage(e));
		}
		
	}

	/**
	 * {@inheritDoc}
	 */
	public final IHResourceDef hGetResourceDef(int pIdItem, String pResKey, String pUriRes, HTransformParams pParams, IHTransaction pTransaction) throws Exception {

		// The result is null when the resource is missing and no transformation produced it. The
		// connection is released in finally because no stream is returned.
		XResource tResource = null;
		Connection tConnection = null;
		CallableStatement tCStmt = null;

		if (sTrace.hIsActive()) sTrace.hPublishDebug("hGetResourceDef(" + pIdItem +", '" + pResKey + "', '" + pUriRes + "', '" + pParams + "')");

		try{ 
			String tuUriResQs = xGetUriResQs(pUriRes, pParams);
			
			// on récupère la connection courante, ou, si elle n'existe pas, on l'instancie via le pool défini.
			if (pTransaction != null){
				tConnection = ((HTransactionJdbc)pTransaction).xGetConnectionSdr();
			}else{
				tConnection = fPoolJdbc.hGetConnection();
			}
			
			tCStmt = tConnection.prepareCall("begin sdr.pkg_sdr.info_res(?, ?, ?, ?); end;");
			tCStmt.setInt(1, pIdItem);
			tCStmt.setString(2, (tuUriResQs==null)?".":tuUriResQs);

			tCStmt.registerOutParameter(3, java.sql.Types.INTEGER);
			tCStmt.registerOutParameter(4, java.sql.Types.TIMESTAMP);
			tCStmt.execute();
			
			Timestamp lLastUpdt = tCStmt.getTimestamp(4);

			// récupere la ressource si une transforamtion est demandé mais on la trouve pas, on doit la créer
			if (lLastUpdt != null){
				tResource = new XResource();
				tResource.fUriRes = pUriRes;
				tResource.fIdItem = pIdItem;
				tResource.fLength = tCStmt.getInt(3);

				tResource.fLastUpdt = lLastUpdt;
			}else if (pParams != null){

				xCreateTransformation(pIdItem, pResKey, pUriRes, pParams, tuUriResQs, pTransaction);
				tCStmt.execute();
				
				lLastUpdt = tCStmt.getTimestamp(4);
				
				if (lLastUpdt != null){
					tResource = new XResource();
					tResource.fUriRes = pUriRes;
					tResource.fIdItem = pIdItem;
					tResource.fLength = tCStmt.getInt(3);

					tResource.fLastUpdt = lLastUpdt;
				}
			}
			
		}catch(Exception e){
			throw (Exception)HLogMgr.hAddMessage(e, "Echec à la récupération de la ressource d'id '" + pIdItem + "' avec l'uri de ressource '" + pUriRes + "' et les paramètres : " + pParams + ".");
			
		}finally{
			if (tCStmt != null) tCStmt.close();
			// si la connection ne provient pas d'une transaction, on la libère.
			if (pTransaction == null) {
				fPoolJdbc.hReleaseConnection(tConnection);
			}
		}
		
		return tResource;
	}

	/**
	 * {@inheritDoc}
	 */
	public final IHResourceProps hGetResourceProps(int pIdItem, String pResKey, String pUriRes, HTransformParams pParams, IHTransaction pTransaction) throws Exception {
		// par defaut cette méthode est identique à la méthode hGetResourceDef, 
		// car aussi bien pour les traitements avec objet ou sans
		// les traitemetns se font par l'objet générique ResourceDef  
		return (IHResourceProps) hGetResourceDef(pIdItem, pResKey, pUriRes, pParams, pTransaction);
	}

	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("unchecked")
	public final int hListResourceDef(List pReturnList, IHItemDef pItem, String pResKey, String pUriRes, boolean pImmediatChild, IHTransaction pTransaction) throws Exception {
		return hListResourceDef(pReturnList, pItem.hGetId(), pResKey, pUriRes, pImmediatChild, pTransaction);
	}

	public final int hListResourceDef(List pReturnList, int pIdItem, String pResKey, String pUriRes, boolean pImmediatChild, IHTransaction pTransaction) throws Exception {
		int returnNb = 0;
		
		Connection tConnection = null;
		PreparedStatement tStmt = null;

		if (sTrace.hIsActive()) sTrace.hPublishDebug("hListResourceDef(list, "+pIdItem+", '"+pResKey+"', '"+pUriRes+"', "+pImmediatChild+")");
		try {
			// on récupère la connection courante, ou, si elle n'existe pas, on l'instancie via le pool défini.
			if (pTransaction != null){
				tConnection = ((HTransactionJdbc)pTransaction).xGetConnectionSdr();
			}else{
				tConnection = fPoolJdbc.hGetConnection();
			}
			
			// A null or empty URI lists every resource of the item, ordered by URI like the
			// filtered queries.
			if (pUriRes != null && pUriRes.length()>0){
				if (pImmediatChild){
					// instr(uri, '/', -2) finds the last '/' searching backward from the
					// second-to-last character, so a folder's own trailing slash is ignored.
					// Requiring that position to equal the prefix length keeps only direct
					// children. Example: "/a" gives position 3; "/a/b" and "/a/b/" match, "/a/b/c"
					// (last slash at 5) does not.
					tStmt = tConnection.prepareStatement("select vri.uri, vri.length, vri.last_updt from sdr.vew_res_info vri where instr(vri.uri, '/', -2)=? and vri.uri like ?  escape '\\' and vri.id_bdp = ? order by vri.uri");
					// A URI already ending in '/' is used as is; otherwise the slash is added and
					// the position shifts by one, so "/a" and "/a/" select the same rows.
					if (pUriRes.endsWith("/")){
						tStmt.setInt(1, pUriRes.length());
						tStmt.setString(2, HQCode.hEscapeCodeInSql(pUriRes, "%"));
					}else{
						tStmt.setInt(1, pUriRes.length()+1);
						tStmt.setString(2, HQCode.hEscapeCodeInSql(pUriRes, "/%"));
					}
					tStmt.setInt(3, pIdItem);
				}else{
					tStmt = tConnection.prepareStatement("select vri.uri, vri.length, vri.last_updt from sdr.vew_res_info vri where vri.uri like ?  escape '\\' and vri.id_bdp = ? order by vri.uri");
					if (pUriRes.endsWith("/")){
						tStmt.setString(1, HQCode.hEscapeCodeInSql(pUriRes, "%"));
					}else{
						tStmt.setString(1, HQCode.hEscapeCodeInSql(pUriRes, "/%"));
					}
					tStmt.setInt(2, pIdItem);
				}
			}else{
				tStmt = tConnection.prepareStatement("select vri.uri, vri.length, vri.last_updt from sdr.vew_res_info vri where vri.id_bdp = ? order by vri.uri");
				tStmt.setInt(1, pIdItem);
			}
			
			ResultSet rsResInfo = tStmt.executeQuery();
			while(rsResInfo.next()){
				XResource tResInfo = new XResource();
				tResInfo.fUriRes = rsResInfo.getString(1);
				tResInfo.fIdItem = pIdItem;
				
				tResInfo.fLength =rsResInfo.getInt(2);
				tResInfo.fLastUpdt = rsResInfo.getTimestamp(3);
				
				pReturnList.add(tResInfo);
				returnNb++;
			}

		}catch(Exception e){
			throw (Exception)HLogMgr.hAddMessage(e, "Echec à la récupération des ressources de l'item d'id '" + pIdItem + ".");
			
		}finally{
			if (tStmt != null) tStmt.close();
			// si la connection ne provient pas d'une transaction, on la libère.
			if (pTransaction == null) {
				fPoolJdbc.hReleaseConnection(tConnection);
			}
		}
	
		return returnNb;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public final int hListResourceProps(List pReturnList, int pIdItem, String pResKind, String pUriRes, boolean pImmediatChild, IHTransaction pTransaction)  throws Exception {
		// The resource kind is passed on as the key, so both lists return the same XResource
		// entries.
		return hListResourceDef(pReturnList, pIdItem, pResKind, pUriRes, pImmediatChild, pTransaction);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public final void hWrite(int pIdItem, String pResKind, String pUriRes, InputStream pInputStream, IHTransaction pTransaction) throws Exception{

		CallableStatement tCStmt = null;
		
		// The BLOB returned by set_res is filled after the call, on the same connection, so a
		// transaction is needed to keep that connection and to commit the write.
		if (pTransaction == null){
			throw HLogMgr.hNewException("Une transaction est obligatoire pour envoyer un stream.");
		}else{
			
			if (sTrace.hIsActive()) sTrace.hPublishDebug("hWrite(" + pIdItem +", '" + pResKind + "', '" + pUriRes + "')");

			try{ 

				Connection tConnection = ((HTransactionJdbc)pTransaction).xGetConnectionSdr();

				// Flag 1 asks set_res for a BLOB to fill and 0 for none, depending on whether a
				// stream was given. The URI argument is omitted entirely when it is null.
				if (pUriRes != null){
					if (pInputStream == null){
						tCStmt = tConnection.prepareCall("begin ? := sdr.pkg_sdr.set_res(?, ?, 0, ?); end;");
					}else{
						tCStmt = tConnection.prepareCall("begin ? := sdr.pkg_sdr.set_res(?, ?, 1, ?); end;");
					}
					
					tCStmt.setInt(2, pIdItem);
					tCStmt.setString(3, pResKind);
					tCStmt.setString(4, pUriRes);
					
				}else{
					if (pInputStream == null){
						tCStmt = tConnection.prepareCall("begin ? := sdr.pkg_sdr.set_res(?, ?, 0); end;");
					}else{
						tCStmt = tConnection.prepareCall("begin ? := sdr.pkg_sdr.set_res(?, ?, 1); end;");
					}
					
					tCStmt.setInt(2, pIdItem);
					tCStmt.setString(3, pResKind);
				}
				tCStmt.registerOutParameter(1, java.sql.Types.BLOB);
				tCStmt.execute();

				if (pInputStream != null){
					// The cast requires the Oracle JDBC driver's BLOB, whose getBinaryOutputStream
					// writes into the returned locator.
					OutputStream tOutputStream = ((oracle.sql.BLOB)tCStmt.getBlob(1)).getBinaryOutputStream();
					try {
						HStream.hWrite(pInputStream, tOutputStream);
						
					}finally{
						// Closing the output stream flushes the written bytes into the BLOB and
						// happens even if the copy fails.
						tOutputStream.close();
					}
				}
				
			}catch(Exception e){
				throw (Exception)HLogMgr.hAddMessage(e, "Echec lors de l'écriture de la ressource '" + pUriRes + "' pour l'ID de la BDP '" + pIdItem + "'.");
				
			}finally{
				if (tCStmt != null) tCStmt.close();
			}
		}
		
	}
	
	
	/**
	 * {@inheritDoc}
	 */
	public final void wSetPoolConnection(DataSource pDataSource) throws Exception{
		//un pool est injecté mais il n'est pas utilisé, 
		//le pool utilisé est celui défini par le paramètre codePoolJdbc
	}

	/**
	 * {@inheritDoc}
	 */
	public final void wSetParam(String pName, String pValue) throws Exception{
		if (PARAM_CODEPPOOLJDBC.equals(pName)){
			// fPoolJdbc stays null until this parameter is set, and every call made without a
			// transaction draws its connection from it.
			fPoolJdbc = HPoolConnectionJdbcMgr.hGet().hGetPool(pValue);
		}
	}
	
	
	/**
	 * {@inheritDoc}
	 */
	public final boolean hIsMultiStream(String pResKey) throws Exception {
		// Only these two resource keys are reported as multi-stream; any other key, including
		// null, gives false.
		return "folder".equals(pResKey) || "videomp7".equals(pResKey);
	}

	/**
	 * Génère l'uri de ressource avec les paramètres de transformation
	 */
	protected final String xGetUriResQs(String pUriRes, HTransformParams pParams) {
		String tuUriResQs = null;
		if (pParams != null){
			StringBuffer tSb = new StringBuffer(256);
			tSb.append('?');
			pParams.hGetQueryStringBuffer(tSb);
			// A "." URI is left out of the key, the same as a null one.
			if (pUriRes != null && !pUriRes.equals(".")){
				tSb.append('&').append("urires").append('=').append(pUriRes);
			}
			tuUriResQs = tSb.toString();
		}else{
			tuUriResQs = pUriRes ;
		}
		return tuUriResQs;
	}

	/**
	 * Calcule la transformation de la ressource et l'enregistre dans le SDR.
	 */
	protected final void xCreateTransformation(int pIdItem, String pResKey, String pUriRes, HTransformParams pParams, String pUriResQs, IHTransaction pTransaction) throws Exception {
		CallableStatement tCStmt = null;
		OutputStream tOutputStream = null;
		InputStream tInputStream = null;
		Savepoint tTransFormSP = null;
		
		// An unknown transformer writes nothing and is only logged when tracing is on. The
		// caller's re-query then finds no resource.
		IHTransformer tTransformer = HTransformerMgr.hGetTransformerMgr(null).hGetTransformer(pParams);
		if (tTransformer != null){
			// si une transaction est en cours, on pose un savepoint pour pouvoir faire une rollback partielle dans le catch.
			Connection tConnection;
			if (pTransaction != null){
				tConnection = ((HTransactionJdbc)pTransaction).xGetConnectionSdr();
				// The savepoint lets a failed transformation undo only its own row in the catch,
				// leaving the caller's transaction intact. Without a transaction the connection is
				// our own and is committed or rolled back whole.
				tTransFormSP = tConnection.setSavepoint();
			}else{
				tConnection = fPoolJdbc.hGetConnection();
			}
			try{
				// création de la ligne dans la table transformation et un Blob null
				tCStmt = tConnection.prepareCall("begin ? := sdr.pkg_sdr.set_transform(?, ?, 1, ?); end;");
				tCStmt.setInt(2, pIdItem);
				tCStmt.setString(3, "transform");
				tCStmt.setString(4, pUriResQs);
				tCStmt.registerOutParameter(1, java.sql.Types.BLOB);
				tCStmt.execute();
				// création du stream et transformation de la ressource
				tOutputStream = ((oracle.sql.BLOB)tCStmt.getBlob(1)).getBinaryOutputStream();
				// The source is read with null params, so hReadStream never starts another
				// transformation here and the call cannot recurse. Without a transaction it takes
				// its own pooled connection, which closing the stream at the next step gives back.
				tInputStream = hReadStream(pIdItem, pResKey, pUriRes, null, pTransaction);
				tTransformer.hTransform(tInputStream, tOutputStream, pParams);
				tInputStream.close();
				tOutputStream.close();
				tCStmt.close();
				
				if (tTransFormSP != null){
					tConnection.releaseSavepoint(tTransFormSP);
				}else{
					// The commit is required here: the caller re-queries on a different pooled
					// connection and would not see an uncommitted row.
					tConnection.commit();
				}
			}catch(Exception e){
				// on ferme le flux de manière safe
				if (tOutputStream != null) try{tOutputStream.close();}catch(Exception e2){}
				if (tInputStream != null) try{tInputStream.close();}catch(Exception e2){}
				// rollback partiel si dans une transaction
				if (tTransFormSP != null){
					tConnection.rollback(tTransFormSP);
				}else{
					tConnection.rollback();
				}

				if (sTraceTransform.hIsActive()) HLogMgr.hPublishException(e, "Echec au calcul de la transformation : " + pParams);
			}finally{
				if (pTransaction == null) {
					fPoolJdbc.hReleaseConnection(tConnection);
				}
			}
		}else{
			if (sTraceTransform.hIsActive()) HLogMgr.hPublishException("Type de transformation inconnue : " + pParams);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public final String hGetUrlFileFormat(int pIdItem, String pResKind,String pUriRes, HTransformParams pParams,IHTransaction pTransaction) throws Exception{
		return null;
	}

	public boolean hTransformItem2MultiRes(int iId, IHTransaction pTransaction, String pParams) throws Exception {
		throw new Exception("Not implemented");
	}

	// Accès par la définition de l'item (IHContentAccess) : l'id de l'item et, pour clé des ressources,
	// le format de contenu de son type.

	protected static String xGetResKey(IHItemDef pItem) throws Exception {
		IHItemType vItemType = pItem.hGetWorkspace() != null ? pItem.hGetWorkspace().hGetItemType(pItem.getUriSs()) : null;
		return vItemType != null ? vItemType.hGetContentFormat() : null;
	}

	public final InputStream hReadStream(IHItemDef pItem, String pUriRes, HTransformParams pTransform, IHTransaction pTrans) throws Exception {
		return hReadStream(pItem.hGetId(), xGetResKey(pItem), pUriRes, pTransform, pTrans);
	}

	public final String hGetUrlFileFormat(IHItemDef pItem, String pUriRes, HTransformParams pTransform, IHTransaction pTrans) throws Exception {
		return hGetUrlFileFormat(pItem.hGetId(), xGetResKey(pItem), pUriRes, pTransform, pTrans);
	}

	public final IHResourceDef hGetResourceDef(IHItemDef pItem, String pUriRes, HTransformParams pTransform, IHTransaction pTrans) throws Exception {
		return hGetResourceDef(pItem.hGetId(), xGetResKey(pItem), pUriRes, pTransform, pTrans);
	}

	public final IHResource hGetResource(IHItemDef pItem, String pUriRes, HTransformParams pTransform, IHTransaction pTrans) throws Exception {
		return hGetResource(pItem.hGetId(), xGetResKey(pItem), pUriRes, pTransform, pTrans);
	}

	public final int hListUriRes(List pList, IHItemDef pItem, String pScope, boolean pIsRecursive, IHTransaction pTx) throws Exception {
		return hListUriRes(pList, pItem.hGetId(), xGetResKey(pItem), pScope, !pIsRecursive, pTx);
	}

	public final void hWrite(IHItem pItem, String pUriRes, InputStream pIs, IHTransaction pTrans) throws Exception {
		hWrite(pItem.hGetId(), xGetResKey(pItem), pUriRes, pIs, pTrans);
	}

	public final boolean hTransformItem2MultiRes(IHItemDef pItem, IHTransaction pTrans, String pRessourcesUri) throws Exception {
		return hTransformItem2MultiRes(pItem.hGetId(), pTrans, pRessourcesUri);
	}
}
