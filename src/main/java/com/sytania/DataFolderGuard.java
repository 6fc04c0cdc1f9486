/*
 * Process-wide gate between file writes and a data-folder move, built on one static read/write
 * lock. runIfWritable holds the read lock while it checks the blocker and runs the action.
 * setGuard and clearGuard swap the blocker under the write lock, so they wait for running writes
 * to finish and no write starts during the swap.
 */
package com.sytania;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Predicate;

/**
 * Impedisce di scrivere nella cartella dati mentre è in corso il suo spostamento.
 * Le scritture condividono un lock, lo spostamento lo prende in modo esclusivo:
 * lo spostamento aspetta chi sta scrivendo e viceversa.
 */
public final class DataFolderGuard {
	private static final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
	/**
	 * Both fields are read only under the read lock and written only under the write lock, which
	 * orders them between threads without volatile.
	 */
	private static File dataFolder;
	private static Predicate<File> blocker;

	private DataFolderGuard() {
	}

	/** Operazioni su file che possono lanciare {@link IOException} */
	@FunctionalInterface
	public static interface IoAction {
		void run() throws IOException;
	}

	/**
	 * Esegue l'operazione a condizione che il file indicato non sia bloccato
	 * dallo spostamento in corso della cartella dati.
	 *
	 * @throws IOException se lo spostamento della cartella dati è in corso
	 */
	public static void runIfWritable(final File writeFolder, final IoAction action) throws IOException {
		lock.readLock().lock();
		try {
			// The action runs with the read lock held, so it must not call setGuard or clearGuard:
			// a read lock cannot be upgraded, and the thread would wait on itself. Nested
			// runIfWritable calls work because read locks are reentrant.
			if (dataFolder != null && blocker.test(writeFolder)) {
				throw new IOException("Cartella dei dati " + DataFolderGuard.dataFolder.getAbsolutePath()
						+ " in spostamento: " + writeFolder.getAbsolutePath() + " non scritto");
			}
			action.run();
		} finally {
			lock.readLock().unlock();
		}
	}

	/** Inizio spostamento: da qui le scritture accettate da {@code blocker} sono bloccate */
	public static void setGuard(final File dataFolder, final Predicate<File> blocker) {
		lock.writeLock().lock();
		try {
			DataFolderGuard.dataFolder = dataFolder;
			DataFolderGuard.blocker = blocker;
		} finally {
			lock.writeLock().unlock();
		}
	}

	/** Fine spostamento: le scritture possono tornare */
	public static void clearGuard() {
		lock.writeLock().lock();
		try {
			DataFolderGuard.dataFolder = null;
			DataFolderGuard.blocker = null;
		} finally {
			lock.writeLock().unlock();
		}
	}
}
