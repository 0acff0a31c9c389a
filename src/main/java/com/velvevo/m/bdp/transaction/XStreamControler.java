package com.velvevo.m.bdp.transaction;

import com.velvevo.s.fw.log.HLogMgr;

import java.util.ArrayList;

public class XStreamControler extends Thread  {

	/**
	 * Three minutes: 1000 * 60 * 3 = 180000 ms.
	 */
	static public long sCheckInterval = 1000 * 60 * 3;
	protected ArrayList fStreams = new ArrayList();
	
	public XStreamControler() {
		super("StreamControler");
		setDaemon(true);
	}
	
	public void run() {
		while (true) {
			try {
				ArrayList cToClose = new ArrayList();
				synchronized (fStreams) {
					// The streams to close are collected here and closed once the lock is
					// released, because close() removes the stream from fStreams through hRemoveStream.
					for (int i = fStreams.size() - 1; i >= 0; i --) {
						XAutoReleaseConInputStream cIs = (XAutoReleaseConInputStream) fStreams.get(i);
						// A stream left untouched for a whole interval is closed, between one and
						// two intervals after its last access.
						if (! cIs.fAcceded) {
							cToClose.add(cIs);
						} else {
							cIs.fAcceded = false;
						}
					}
				}
				for (int i = 0; i < cToClose.size(); i ++) {
					XAutoReleaseConInputStream cIs = (XAutoReleaseConInputStream) cToClose.get(i);
					cIs.close();
					HLogMgr.hPublishException("Time out for open JDBC stream ("+sCheckInterval+" ms). The stream '"+cIs+"' has been closed and the connection released.");
				}
			} catch (Throwable th) {
				HLogMgr.hPublishException(th, "StreamControler failure.");
			} finally {
				// The sleep sits in finally so that a failed pass still waits before retrying.
				try {Thread.sleep(sCheckInterval);} catch (Throwable th) {}
			}
		}
	}
	
	public void hAddStream(XAutoReleaseConInputStream pStream) {
		synchronized (fStreams) {
			fStreams.add(pStream);
		}
	}
	// Attention à ne pas sychronizer car la méthode close est appelée dans la exploration de fStreams.remove
	public void hRemoveStream(XAutoReleaseConInputStream pStream) {
		synchronized (fStreams) {
			fStreams.remove(pStream);
		}
	}
}
