package com.velvevo.m.co.user.fs;

import com.velvevo.m.co.univers.IWUnivers;
import com.velvevo.m.co.user.IUser;
import com.velvevo.m.co.user.IWUser;
import com.velvevo.s.fw.util.xml.HPoolXmlReader;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.paths.SrcFeaturePaths;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;

import eu.velvevo.commons.user.PasswordHasher;
import eu.velvevo.fw.log.LogMgr;

import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Implémentation par défaut de l'interface IUser.<br>
 * Chaque utilisateur est stocké dans le fichier 'ac/[compte]/acdef.xml' de l'espace acteurs de l'univers.<br>
 * Le mot de passe n'y est conservé que haché et salé, sous la forme exportée par {@link PasswordHasher} ;
 * l'ancien digest SHA d'un fichier existant reste vérifié.
 */
public class UserFs implements IWUser {

	/**
	 * Temps d'attente après chaque vérification de mot de passe.
	 */
	public static long sTimeSleepWhenValidatingPassword = 0;

	/**
	 * Format de date.<br>
	 * 
	 */
	protected static DateFormat sFormatDate = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

	/**
	 * Objet chargé de calculer les checksum pour les passwords.<br>
	 * Le traitement de calcul de checksum avec cette classe n'est jamais thread safe, de ce fait il va de soit que le
	 * calcul de checksum avec cette instance doit être synchronisée.<br>
	 */
	protected static MessageDigest sMsgDigest = null;

	/**
	 * Référence de la classe à l'univers associé à cet utilisateur.
	 */
	protected IWUnivers fUniverse = null;

	/**
	 * Nom de l'utilisateur 
	 */
	protected String fLastName = null;

	/**
	 * Prénom de l'utilisateur.
	 */
	protected String fFirstName = null;

	/**
	 * pseudo de l'utilisateur.
	 */
	protected String fDisplayName = null;

	/**
	 * ID de compte Utilisateur.
	 */
	protected String fAccount = null;

	/**
	 * Courier électronique de l'utilisateur.
	 */
	protected String fEmail = null;

	/**
	 * Digest du mot de passe.
	 */
	protected byte[] fDigestPassword = null;

	/**
	 * Mot de passe haché et salé, sous la forme exportée par PasswordHasher ("{PBKDF2}iterations$sel$hash").
	 */
	protected String fHashedPassword = null;

	/**
	 * lorsqu'un mot de passse est valide on conserve l'accès en clair afin d'eviter
	 * de recalculer le digest à chaque fois.
	 */
	protected String fPasswordChecked = null;

	/** Marqueur indiquant que l'utilisateur est un admin */
	protected boolean fIsSuperAdmin = false;

	/**
	 * Constructeur sans paramètre d'un UserFs.
	 */
	private UserFs() {}

	/**
	 * Retourne le résultat de la comparaison avec un autre objet.<br>
	 * Comparaison sur le compte utilisateur ignorant la casse.
	 * @return Négatif si le compte de cet utilisateur est avant (ignorant la casse) celui de l'objet à comparer,
	 *         positif s'il est après.
	 *         Et 0 si les comptes sont identiques ou si l'objet n'est pas un utilisateur.
	 */
	public int compareTo(Object obj) {
		int comp = 0;
		if (obj instanceof IUser) {
			IUser user = (IUser) obj;
			comp = getAccount().compareToIgnoreCase(user.getAccount());
		}
		return comp;
	}

	/**
	 * Indique si cet utilisateur est égal à celui en paramètre.
	 * @return <code>true</code> si l'objet en paramètre est un utilisateur de même compte.
	 */
	public boolean equals(Object obj) {
		boolean result = false;
		if (obj instanceof IUser) {
			IUser user = (IUser) obj;
			result = this.getAccount().equals(user.getAccount());
		}
		return result;
	}

	/**
	 * Récupère le compte de l'utilisateur.
	 */
	final public String getAccount() {
		return fAccount;
	}

	/**
	 * Récupère l'e-mail de l'utilisateur.
	 */
	final public String getEmail() {
		return fEmail;
	}

	/**
	 * Récupère le nom de l'utilisateur.
	 */
	final public String getLastName() {
		return fLastName;
	}

	/**
	 * Récupère le prénom de l'utilisateur.
	 */
	final public String getFirstName() {
		return fFirstName;
	}

	/**
	 * Récupère le prénom + nom de l'utilisateur.
	 */
	final public String getName() {
		if (fDisplayName == null) {
			String firstName = getFirstName();
			if (!firstName.equals("")) {
				fDisplayName = firstName + " " + getLastName();
			} else {
				fDisplayName = getLastName();
			}
		}
		return fDisplayName;
	}

	/**
	 * Indique que cet utilisateur n'est pas anonyme.
	 */
	public boolean isAnonymous() {
		return false;
	}

	/**
	 * Indique que cet utilisateur est un super administrateur.
	 */
	public boolean isSuperAdmin() {
		return fIsSuperAdmin;
	}

	/**
	 * Vérifie le password en paramètres et le stockage interne.
	 * @param password le mot de passe à vérifier.
	 * @return <code>true</code> si le mot est correcte ou si aucun mot de passe n'est défini.
	 */
	public boolean checkPassword(String password){
		boolean result = (fDigestPassword == null && fHashedPassword == null);
		if (!result && password != null) {
			try {
				if (this.fPasswordChecked != null) {
					result = password.equals(this.fPasswordChecked);
				} else {
					result = (fHashedPassword != null) ? wCheckHashedPassword(fHashedPassword, password) : Arrays.equals(fDigestPassword, digestPassword(password));
					if (result)
						this.fPasswordChecked = password;
				}
			} catch (Exception ex) {
				LogMgr.publishException(ex);
			}
			if (sTimeSleepWhenValidatingPassword > 0) { try { Thread.sleep(sTimeSleepWhenValidatingPassword);} catch (Exception ex) {} }
		}
		return result;
	}

	/**
	 * Récupère l'univers associé à cet utilisateur.
	 */
	public IWUnivers getUniverse() {
		return fUniverse;
	}

	/**
	 * Calcul et retourne le digest SHA d'un mot de passe, l'ancienne forme stockée, qui n'est plus que vérifiée.<br>
	 * Pour chaque caractère, on digère l'octet bas complémenté puis l'octet haut.<br>
	 * 
	 * @param pwd le mot de passe à crypter.
	 * @return un tableau de bytes représentant le mot de passe.
	 * @throws java.lang.Exception si une problème survient lors du calcule.
	 */
	protected static synchronized byte[] digestPassword(String pwd) throws Exception {
		try {
			if (sMsgDigest == null)
				sMsgDigest = MessageDigest.getInstance("SHA");

			int len = pwd.length();
			for (int i = 0; i < len; ++i) {
				char c = pwd.charAt(i);
				sMsgDigest.update((byte) (~c));
				sMsgDigest.update((byte) (c >>> 8));
			}

			return sMsgDigest.digest();
		} catch (Exception ex) {
			throw (Exception) LogMgr.addMessage(ex, "Password digest failed");
		} finally {
			if (sMsgDigest != null)
				sMsgDigest.reset();
		}
	}

	/**
	 * Hache un mot de passe avec un sel tiré au hasard (PBKDF2).
	 * @return la forme exportée par PasswordHasher.
	 */
	protected static String wHashPassword(String pPassword) throws Exception {
		return PasswordHasher.HashMethod.PBKDF2.export(new PasswordHasher().digestPassword(pPassword, null, 0L));
	}

	/**
	 * Indique si un mot de passe stocké est sous une forme exportée par PasswordHasher.
	 */
	protected static boolean wIsHashedPassword(String pStored) {
		for (PasswordHasher.HashMethod vMethod : PasswordHasher.HashMethod.values()) {
			if (pStored.startsWith(vMethod.exportPrefix()))
				return true;
		}
		return false;
	}

	/**
	 * Vérifie un mot de passe contre sa forme exportée par PasswordHasher : il est haché avec la méthode,
	 * les itérations et le sel de cette forme.
	 * @return <code>false</code> si le mot de passe diffère, est <code>null</code> ou si la forme est mal formée.
	 */
	protected static boolean wCheckHashedPassword(String pStored, String pPassword) {
		if (pPassword == null)
			return false;
		try {
			for (PasswordHasher.HashMethod vMethod : PasswordHasher.HashMethod.values()) {
				if (pStored.startsWith(vMethod.exportPrefix())) {
					String[] vParts = pStored.substring(vMethod.exportPrefix().length()).split("\\$");
					if (vParts.length != 3)
						return false;
					PasswordHasher vHasher = new PasswordHasher();
					vHasher.setMethodForDigest(vMethod);
					String vHashed = vMethod.export(vHasher.digestPassword(pPassword, Base64.getDecoder().decode(vParts[1]), Long.parseLong(vParts[0])));
					return MessageDigest.isEqual(vHashed.getBytes(StandardCharsets.UTF_8), pStored.getBytes(StandardCharsets.UTF_8));
				}
			}
		} catch (Exception ex) {
			LogMgr.publishException(ex, "Mot de passe haché mal formé.");
		}
		return false;
	}

	/**
	 * Mise à jour des propriétés de l'utilisateur, puis enregistrement.
	 * @param account code de compte
	 * @param password le mot de passe, inchangé si <code>null</code>
	 */
	public void hSet(String account, String password, String lastName, String firstName, String email, boolean isSuperAdmin) throws Exception {
		fAccount = account;
		if (password != null) {
			fPasswordChecked = password;
			fDigestPassword = null;
			fHashedPassword = wHashPassword(password);
		}
		fLastName = lastName;
		fFirstName = firstName;
		fEmail = email;
		fIsSuperAdmin = isSuperAdmin;
		fDisplayName = null;
		xSave();
	}

	/**
	 * Méthode de création d'un utilisateur.
	 * @return l'utilisateur créé.
	 * @throws Exception
	 */
	protected static IUser wCreate(IWUnivers univers, String account) throws Exception {
		UserFs user = new UserFs();
		user.fUniverse = univers;
		user.fAccount = account;
		user.fLastName = user.fFirstName = user.fEmail = "";
		user.xSave();
		return user;
	}

	/**
	 * Méthode de suppression d'un utilisateur.
	 */
	protected static void wDelete(IWUnivers univers, String account) {
		try {
			com.velvevo.src.ISrcContent content = SrcFeaturePaths.findContentByPath(univers.hGetEspace(UserMgrFs.ESPACE_USER), "ac/" + account, false);
			content.removeSrc();
		} catch (Exception ex) {
			LogMgr.publishException(ex, "Erreur lors de la suppression de l'acteur " + account);
		}
	}

	public static IUser wLoad(IWUnivers univers, String account) throws Exception {
		if (account == null)
			return null;
		UserFs user = null;
		ISrcNode espaceActeur = univers.hGetEspace(UserMgrFs.ESPACE_USER);
		String pathAccount = "ac/" + account + "/acdef.xml";
		ISrcNode fileAccount = SrcFeaturePaths.findNodeByPath(espaceActeur, pathAccount, false);
		InputStream userStream = fileAccount.newInputStream(false);
		if (userStream != null) {
			XMLReader parser = HPoolXmlReader.hGet().hGetXmlReader(true, false);
			try {
				user = new UserFs();
				user.fUniverse = univers;
				XUserSaxHandler h = new XUserSaxHandler();
				h.setUser(user);

				InputSource is = new InputSource(userStream);
				is.setSystemId(SrcFeaturePaths.getXmlSystemId(fileAccount));
				parser.setEntityResolver(SrcFeaturePaths.newSrcNodeResolver(fileAccount, null));
				parser.setContentHandler(h);
				parser.parse(is);
				
				if(user.fAccount == null || !user.fAccount.equals(account)) {
					user = null;
					throw LogMgr.newException("Le fichier Xml '"+pathAccount+"' dans l'espace 'acteurs' définissant le compte '"+account+"' est mal formé.");
				}
			} catch (SAXException e) {
				if (e.getException() != null) {
					throw (Exception) LogMgr.addMessage(e, LogMgr.getMessage(e.getException()));
				} else {
					throw e;
				}
			} finally {
				userStream.close();
				HPoolXmlReader.hGet().hFreeXmlReader(parser);
			}
		}
		return user;
	}

	/**
	 * Enregistrement de l'utilisateur dans le fichier de l'espace acteurs.
	 * @throws Exception
	 */
	protected void xSave() throws Exception {
		String uriActeur = null;
		Writer writerTmp = null;
		try {
			uriActeur = "/ac/" + fAccount + "/acdef.xml";
			writerTmp = new OutputStreamWriter(fUniverse.hGetEspace(UserMgrFs.ESPACE_USER).findContentByUri(uriActeur).newOutputStream(false), "UTF-8");

			OutputFormat outFormat = new OutputFormat("xml", "UTF-8", false);
			XMLSerializer xmlSerial = new XMLSerializer(writerTmp, outFormat);
			AttributesImpl eltAtts = new AttributesImpl();

			xmlSerial.startDocument();

			eltAtts.addAttribute("", "compte", "", "CDATA", fAccount);
			eltAtts.addAttribute("", "version", "", "CDATA", "1.0");
			xmlSerial.startElement("","acteur", "", eltAtts);
			eltAtts.clear();

			xmlSerial.startElement("","identite", "", eltAtts) ;
			xmlSerial.startElement("", "nom", "", eltAtts) ;
			xmlSerial.characters(fLastName.toCharArray(), 0, fLastName.length());
			xmlSerial.endElement("", "nom", "") ;
			xmlSerial.startElement("", "prenom", "", eltAtts);
			xmlSerial.characters(fFirstName.toCharArray(), 0, fFirstName.length());
			xmlSerial.endElement("", "prenom", "") ;
			xmlSerial.startElement("", "email", "", eltAtts);
			xmlSerial.characters(fEmail.toCharArray(), 0, fEmail.length());
			xmlSerial.endElement("", "email", "") ;
			xmlSerial.endElement("","identite", "") ;
			xmlSerial.startElement("","acces", "", eltAtts) ;
			if (fHashedPassword != null) {
				xmlSerial.startElement("", "digestPwd", "", eltAtts);
				xmlSerial.characters(fHashedPassword.toCharArray(), 0, fHashedPassword.length());
				xmlSerial.endElement("", "digestPwd", "") ;
			} else if (fDigestPassword != null) {
				xmlSerial.startElement("", "digestPwd", "", eltAtts);
				// Each byte is written as two letters 'A'..'P': low nibble first, then high nibble.
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < fDigestPassword.length; i++) {
					byte b = fDigestPassword[i];
					int s = b & 0x0F;
					sb.append((char) (s + 65));
					s = (b >>> 4) & 0x0F;
					sb.append((char) (s + 65));
				}
				xmlSerial.characters(sb.toString().toCharArray(), 0, sb.length());
				xmlSerial.endElement("", "digestPwd", "") ;
			}
			if (fIsSuperAdmin) {
				eltAtts.addAttribute("", "type", "", "CDATA", "admin");
				xmlSerial.startElement("","role", "", eltAtts);
				eltAtts.clear();
				xmlSerial.endElement("","role", "") ;
			}
			xmlSerial.endElement("","acces", "") ;
			xmlSerial.endElement("","acteur", "") ;
			xmlSerial.endDocument() ;		
		} catch (Exception e) {
			throw (Exception) LogMgr.addMessage(e, "Erreur au stockage de l'acteur '" + fAccount + "' à l'url '" + uriActeur + "'.");
		} finally {
			if (writerTmp != null)
				writerTmp.close();
		}
	}

	/**
	 * Initialisation des droits de l'utilisateur.
	 * @param roles listes des roles ; 'admin' rend l'utilisateur super administrateur.
	 */
	protected void xSetRights(List roles) {
		if (roles == null || roles.size() == 0) {
			fIsSuperAdmin = false;
		} else {
			fIsSuperAdmin = (roles.indexOf("admin") >= 0);
		}
	}

}
