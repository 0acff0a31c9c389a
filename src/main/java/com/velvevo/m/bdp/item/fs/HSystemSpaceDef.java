/*
 * Holds the settings of one system space: its name, the source server that supplies it, a
 * description and four behaviour flags. Each setting is read and written through plain getters and
 * setters, with no checks.
 */
package com.velvevo.m.bdp.item.fs;

import com.velvevo.src.ISrcServer;

public class HSystemSpaceDef {
	protected String fSpace = null;
	protected ISrcServer fSource = null;
	protected String fDesc = null;
	/**
	 * Unless changed, a space is preloaded and read-only, with no update checks and no overwrite
	 * mode.
	 */
	protected boolean fNeedPreload = true;
	protected boolean fReadOnly = true;
	protected boolean fCheckUpdates = false;
	protected boolean fOverwriteMode = false;

	public ISrcServer getSource() {
		return fSource;
	}
	public String getSpace() {
		return fSpace;
	}
	public String getDesc() {
		return fDesc;
	}
	public boolean isNeedPreload() {
		return fNeedPreload;
	}
	public boolean isReadOnly() {
		return fReadOnly;
	}
	public boolean isCheckUpdatesNeeded() {
		return fCheckUpdates;
	}
	public boolean isOverwriteMode() {
		return fOverwriteMode;
	}

	public void setNeedPreload(boolean pPreload) {
		fNeedPreload = pPreload;
	}
	public void setCheckUpdates(boolean pCheckUpdates) {
		this.fCheckUpdates = pCheckUpdates;
	}
	public void setReadOnly(boolean pReadOnly) {
		this.fReadOnly = pReadOnly;
	}
	public void setOverwriteMode(boolean pOverwriteMode) {
		this.fOverwriteMode = pOverwriteMode;
	}
	public void setDesc(String pString) {
		this.fDesc = pString;
	}
	public void setSource(ISrcServer pSrc) {
		this.fSource = pSrc;
	}
	public void setSpace(String pString) {
		this.fSpace = pString;
	}
}
