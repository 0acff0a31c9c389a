/*
 * Runs the user-administration actions for one dialog: display a user, create, update or drop one,
 * and show or update the signed-in user. Request fields arrive in the single HParamEntreeAdminUser
 * returned by hGetParamsInitializer. The target account comes from hGetParam(), and the universe's
 * user manager does the work. Each action leaves the user to show in fCurrentUser. Create, Update
 * and Drop act only when the signed-in user has the admin right; otherwise they change nothing.
 * Unknown actions go to the base HSDialog.
 */
package com.velvevo.m.bdp.service.adminuser;

import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.service.HSDialog;
import com.velvevo.m.co.user.IWUser;
import com.velvevo.m.co.user.IWUserMgr;

import java.util.List;

public class HSDialogAdminUser extends HSDialog {

	public static final String CDACTION_DISP = "Display";

	public static final String CDACTION_CREATE = "Create";

	public static final String CDACTION_UPDATE = "Update";

	public static final String CDACTION_DROP = "Drop";

	public static final String CDACTION_RIGHTCURRENTUSER = "RightsCurrentUser";

	public static final String CDACTION_CURRENTUSER = "CurrentUser";

	public static final String CDACTION_UPDATECURRENTUSER = "UpdateCurrentUser";

	public static final String RIGHT_ADMIN = "admin";

	public static String sPageResultat = "/serv/adminusers.jsp";

	protected String fPageResultat = sPageResultat;

	protected IWUser fCurrentUser = null;

	protected List fListUsers = null;

	protected HParamEntreeAdminUser fParamEntree = null;

	public HSDialogAdminUser(WServiceAdminUser pWAdminUser) {
		super(pWAdminUser);
		fParamEntree = new HParamEntreeAdminUser();
	}

	public final Object hGetPageResultat() {
		return fPageResultat;
	}

	public final IWUser hGetCurrentUser() {
		return fCurrentUser;
	}

	/**
	 * Loads the list from the user manager on the first call and keeps it for every later call
	 * from this dialog.
	 */
	public final List hGetListUsers() throws Exception {
		if (fListUsers == null) {
			IWUserMgr lUserMgr = hGetUnivers().hGetUserMgr();
			fListUsers = lUserMgr.hGetListActeurs();
		}
		return fListUsers;
	}

	protected final String wGetDefaultCdAction() {
		return CDACTION_DISP;
	}

	protected final IHDialog xExecute() throws Exception {
		IHDialog lResult = this;
		String lCdAction = hGetCdAction();
		if (CDACTION_RIGHTCURRENTUSER.equals(lCdAction) || CDACTION_CURRENTUSER.equals(lCdAction)) {
			fCurrentUser = (IWUser) hGetUser();
		} else if (CDACTION_DISP.equals(lCdAction)) {
			// Shows the account named by the parameter. When no account is given or the manager
			// returns null, it falls back to the first listed user, and fCurrentUser stays null if
			// the list is null or empty.
			String lAccount = hGetParam();
			if (lAccount != null && lAccount.length() > 0) {
				fCurrentUser = hGetUnivers().hGetUserMgr().hGetUser(lAccount);
			}
			if (fCurrentUser == null) {
				List lListUser = hGetListUsers();
				if (lListUser != null && lListUser.size() > 0) {
					fCurrentUser = (IWUser) lListUser.get(0);
				}
			}
		} else if (CDACTION_CREATE.equals(lCdAction)) {
			// hHasRight returns an int, and any non-zero value counts as having the right.
			if (((IWUser) hGetUser()).hHasRight(RIGHT_ADMIN) != 0) {
				IWUserMgr lUserMgr = hGetUnivers().hGetUserMgr();
				// An empty password field becomes null before hUpdateUser. A non-empty one is
				// passed unchanged, and an absent field is already null.
				String lNewPwd = "".equals(fParamEntree.fPasswrd) ? null : fParamEntree.fPasswrd;
				lUserMgr.hUpdateUser(hGetParam(), lNewPwd, fParamEntree.fLastname, fParamEntree.fFirstname, fParamEntree.fEmail, fParamEntree.fRights, null, null);
				fCurrentUser = hGetUnivers().hGetUserMgr().hGetUser(hGetParam());
			}
		} else if (CDACTION_UPDATECURRENTUSER.equals(lCdAction)) {
			// Acts on the signed-in user's own account and needs no admin right. It passes that
			// user's existing rights, so the rights field from the form is not used here.
			fCurrentUser = (IWUser) hGetUser();
			IWUserMgr lUserMgr = hGetUnivers().hGetUserMgr();
			String lNewPwd = "".equals(fParamEntree.fPasswrd) ? null : fParamEntree.fPasswrd;
			lUserMgr.hUpdateUser(fCurrentUser.hGetAccount(), lNewPwd, fParamEntree.fLastname, fParamEntree.fFirstname, fParamEntree.fEmail, fCurrentUser.hGetRights(), null, null);
		} else if (CDACTION_UPDATE.equals(lCdAction)) {
			if (((IWUser) hGetUser()).hHasRight(RIGHT_ADMIN) != 0) {
				IWUserMgr lUserMgr = hGetUnivers().hGetUserMgr();
				String lNewPwd = "".equals(fParamEntree.fPasswrd) ? null : fParamEntree.fPasswrd;
				lUserMgr.hUpdateUser(hGetParam(), lNewPwd, fParamEntree.fLastname, fParamEntree.fFirstname, fParamEntree.fEmail, fParamEntree.fRights, null, null);
				fCurrentUser = lUserMgr.hGetUser(hGetParam());
			}
		} else if (CDACTION_DROP.equals(lCdAction)) {
			// After the account named by the parameter is deleted, the first user returned by
			// hGetListUsers becomes the current one.
			if (((IWUser) hGetUser()).hHasRight(RIGHT_ADMIN) != 0) {
				hGetUnivers().hGetUserMgr().hDeleteUser(hGetParam());
				List lListUser = hGetListUsers();
				if (lListUser.size() > 0) {
					fCurrentUser = (IWUser) lListUser.get(0);
				}

			}
		} else {
			lResult = super.xExecute();
		}
		return lResult;
	}

	/**
	 * pParamObjectType is ignored. The holder built in the constructor is returned, and it is the
	 * one whose fields xExecute reads.
	 */
	public Object hGetParamsInitializer(Class pParamObjectType) {
		return fParamEntree;
	}

}
