/*
 * Keeps two stacks of strokes, done and undone, plus a separate list of overlay objects. undo
 * moves the newest stroke onto the redo stack and redo moves the newest undone stroke back, so
 * they pair up in last-in, first-out order. executeAll paints strokes and then overlays in one
 * locked pass, so a frame never sees a list halfway through a change.
 */
package com.lorralin.android.funpaint.drawings;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;

/**
 * Holds the strokes, with their undo history, and the objects drawn over them. The UI thread adds
 * while the draw thread draws, so every method locks the manager.
 */
public class CommandManager {
	private final ArrayList<DrawingPath> commands = new ArrayList<DrawingPath>();
	private final ArrayList<DrawingPath> redoCommands = new ArrayList<DrawingPath>();
	private final ArrayList<DrawingObject> objCommands = new ArrayList<DrawingObject>();

	// A new stroke ends the redo history.
	public synchronized void addCommand(DrawingPath p) {
		commands.add(p);
		redoCommands.clear();
	}

	public synchronized void addObjCommand(DrawingObject obj) {
		objCommands.add(obj);
	}

	public synchronized void clearAllCommands() {
		// Overlay objects are kept; clearAllObjCommands removes them on its own.
		commands.clear();
		redoCommands.clear();
	}

	public synchronized void clearAllObjCommands() {
		objCommands.clear();
	}

	public synchronized boolean hasMoreUndo() {
		return !commands.isEmpty();
	}

	public synchronized boolean hasMoreRedo() {
		return !redoCommands.isEmpty();
	}

	public synchronized void undo() {
		// Calling the synchronized hasMoreUndo from here works because the lock is reentrant; with
		// nothing to undo the call does nothing.
		if (hasMoreUndo()) {
			// For example, strokes [A, B] with an empty redo stack become [A] and [B]; redo then
			// restores [A, B].
			redoCommands.add(commands.remove(commands.size() - 1));
		}
	}

	public synchronized void redo() {
		if (hasMoreRedo()) {
			commands.add(redoCommands.remove(redoCommands.size() - 1));
		}
	}

	// Strokes in the order drawn, then the objects over them.
	public synchronized void executeAll(Canvas canvas, Paint pagePaint) {
		for (DrawingPath p : commands) {
			p.draw(canvas, pagePaint);
		}
		for (DrawingObject obj : objCommands) {
			obj.draw(canvas);
		}
	}
}
