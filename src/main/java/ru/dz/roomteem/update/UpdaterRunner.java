package ru.dz.roomteem.update;

import java.io.IOException;
import java.util.concurrent.Semaphore;
import java.util.logging.Level;
import java.util.logging.Logger;

/** 
 * Incapsulate all things with automatic and manual updates.
 *
 */
public class UpdaterRunner {
	private static final Logger log = Logger.getLogger(UpdaterRunner.class.getName());
	
	/**
	 * This ensures that only one updater process is running at any time.
	 * The silent check waits for it, the manual check fails if it is taken.
	 */
	private Semaphore runSema = new Semaphore(1);

	public UpdaterRunner() {
		// Daemon, so a thread sleeping between checks never keeps the JVM from exiting.
		checkSilent.setDaemon(true);
		checkSilent.setName("Updater runner");
	}
	public void start() {
		checkSilent.start();
	}

	// Starts a silent updates check, then sleeps for 3000 sec, and checks again
	private Runnable updaterLoop = new Runnable() {
		public void run() {
			for (;;) {
			// will block for a while when manual "check now" is running
			// see runSema comment for details
			runSema.acquireUninterruptibly();
			try { 
				StartUpdater("/silent"); 
			} finally {
				runSema.release();
			}

			try {
				// 3000*1000 ms is 3000 seconds, or 50 minutes. An interrupt cuts the sleep short
				// and is ignored.
				Thread.sleep(3000*1000);
			} catch (InterruptedException e) {
			}
			}
		}
	};
	/**
	 * Field initializers run in textual order, so updaterLoop must stay declared above this line
	 * or the thread is built with a null Runnable.
	 */
	private final Thread checkSilent = new Thread(updaterLoop);


	
	// Throws if another updater run is in progress
	public void runCheckNow() throws Exception {

			// Does not wait: a manual request made during a silent check fails at once instead of
			// queueing behind it.
			if (! runSema.tryAcquire() ) {
				throw new Exception(Messages.getString("UpdaterRunner.AlreadyRunning"));
			}

			try {
				StartUpdater("/checknow");
			} finally {
				runSema.release();
			}
			
	}
	
	
	public void runConfigure() {
		StartUpdater("/configure");
	}

	
	protected synchronized void StartUpdater(String cmd){
	
			try {
				Runtime.getRuntime().exec("RoomTeemUpdater.exe "+cmd);
			} catch (IOException ex) {
				log.log(Level.SEVERE, "Updater failed", ex);
			}
	}

	
}
