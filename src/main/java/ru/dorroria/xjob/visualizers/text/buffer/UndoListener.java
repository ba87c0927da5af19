/*
 * Singleton that registers with the undo manager and reports whether an undo is in progress, from
 * BeforeUndo until AfterUndo.
 */
package ru.dorroria.xjob.visualizers.text.buffer;

import ru.dorroria.xjob.job.undo.JobUndoEvent;
import ru.dorroria.xjob.job.undo.JobUndoListener;
import ru.dorroria.xjob.job.undo.JobUndoManager;

class UndoListener implements JobUndoListener {

	private static UndoListener instance = null;
	private boolean undo = false;

	@Override
	public void undoActionPerformed(JobUndoEvent undoEvent) {
		switch (undoEvent.getType()) {
			case BeforeUndo:
				undo = true;
				break;
			case AfterUndo:
				undo = false;
				break;
			default:
				break;
		}
	}

	boolean isUndo() {
		return undo;
	}

	static UndoListener getInstance() {
		// Returns null until init has been called.
		return instance;
	}

	static void init() {
		// Repeated calls keep the first instance, so the listener is registered only once.
		if (instance != null) {
			return;
		}
		instance = new UndoListener();
	}

	private UndoListener() {
		JobUndoManager.getInstance().addListener(this);
	}
}
