/*
 * Provides the quit service: it creates quit dialogs, stops the servlet engine, and runs one
 * static auto-kill watchdog shared by every instance. The first positive wSetCycleAutoKill call
 * starts the watchdog thread. Later calls only change its period, and hKeepAlive restarts its
 * count.
 */
package com.velvevo.m.chain2.service.quit;

import com.velvevo.c.chain2.EChain2Main;
import com.velvevo.m.co.service.IWSDialog;
import com.velvevo.m.co.service.WService;

public class WServiceQuit extends WService {

	private static final long serialVersionUID = -34L;
	
	protected static XAutoKiller sAutoKiller = null;

	public final IWSDialog hNewDialog() {
		return new HSDialogQuit(this);
	}
	
	public void hQuitApp() {
		EChain2Main.sSingleton.fServletEngine.hStop();
	}
	
	public void hKeepAlive() {
		if (sAutoKiller != null) {
			sAutoKiller.hResetCountCycle();
		}
	}
	
	public void wSetCycleAutoKill(long pTimeSleep) {
		if(pTimeSleep>0) {
			if(sAutoKiller==null) {
				sAutoKiller = new XAutoKiller();
				sAutoKiller.fTimeSleep = pTimeSleep;
				Thread lThreadAutokill = new Thread(sAutoKiller, "ScenariAutoKill");
				// As a daemon, the watchdog thread does not keep the JVM running on its own.
				lThreadAutokill.setDaemon(true);
				lThreadAutokill.start();
			} else {
				sAutoKiller.fTimeSleep = pTimeSleep;
			}
		}
	}
	
	protected class XAutoKiller implements Runnable {
		long fTimeSleep=30000;
		int fCountCycle=0;
		public void run() {	
			boolean lContinue = true;
			while(true) {
				if(lContinue) {
					synchronized (this) {
						// The counter rises once per wake-up. After a reset the checks see 0, 1, 2
						// and then 3, so the engine stops three to four periods after the last
						// keep-alive. An interrupted sleep skips the next increment.
						if(fCountCycle>=3) {
							hQuitApp();
						}
						fCountCycle++;
					}
				}
				try {
					Thread.sleep(fTimeSleep);
					lContinue = true;
				} catch (Throwable t) {
					lContinue = false;
				}
			}
		}
		public synchronized void hResetCountCycle() {
			fCountCycle=0;
		}
	}

}
