package com.lorralin.android.funpaint.drawings;

import android.graphics.Canvas;
import android.os.Vibrator;

/**
 * A group of puzzle blocks moved as one. matrix places each block at its row and col in a numRows
 * x numCols grid.
 */
public class Figure {
	/**
	 * The shared counter gives each figure a distinct id, used by isEqual and isOverlapped.
	 */
	private static int ID = 0;
	/**
	 * Dimensions are read only when a figure is built. Call setDimensions before constructing
	 * figures.
	 */
	private static int maxNumBlocks = 1;
	
	private static int numRows = 1;
	private static int numCols = 1;

	private static Vibrator vib;

	
	private int id;
	private Block [] blocksArr;
	private Block [][] matrix;
	private int numBlocks;
	private int lastTouchX = 0;
	private int lastTouchY = 0;

	private int top;
	private int left;
	
 	public Figure() {
		Init();
	}

	public Figure(Block b) {
		Init();		

		addBlock(b);
		
		int r = b.getRow();
		int c = b.getCol();

		int l = (b.getCenterX() - (b.getWidth() / 2));
		int t = (b.getCenterY() - (b.getHeight() / 2));
		// Example: a 100x100 block centred at (150,250) in row 2, col 1 gives l=100, t=200,
		// left=0, top=0. That is the corner of cell (0,0) when the block is in place.
		left = (l - (b.getWidth() * c));
		top = (t - (b.getHeight() * r));
	}

 	private void Init() {
 		blocksArr = new Block[maxNumBlocks];

		matrix = new Block[numRows][numCols];
		
 		numBlocks = 0;
 		
 		id = ID++;
 	}
	
 	// Sets matrix dimensions
 	static public void setDimensions(int r, int c) {
 		maxNumBlocks = (r * c);
 		numRows = r;
 		numCols = c;
 	}

 	static public void setVibrator(Vibrator v) {
 		vib = v;
 	}
 	
 	// Get Figure id
 	public int getId()
 	{
 		return id;
 	}
 	
 	// Compare two figures using id
 	public boolean isEqual(Figure f)
 	{
 		return (id == f.id);
 	}
	
	// Add a block to Figure if number of blocks is lower than the max number of blocks
 	// (figure blocks are contiguous)
	public int addBlock(Block b) {
 		// The first block is always accepted. Later blocks are rejected if full, already present
 		// or not adjacent to a current block.
 		if (maxNumBlocks == numBlocks) {
 			return -1;
 		}
 		
 		int ngbs = 0;
 		
 		for (int i = 0; i < numBlocks; i++) {
 			if (blocksArr[i].isEqual(b)) {
 				return -1;
 			}
 			
 			if (blocksArr[i].isNeighbor(b)) {
 				ngbs++;
 			}
 		}

 		if (ngbs == 0) {
 			if (numBlocks > 0)
 				return -1;
 		}
 		
 		blocksArr[numBlocks] = b;
 		numBlocks++;
 		
 		// row and col must lie inside the setDimensions grid.
 		matrix[b.getRow()][b.getCol()] = b;
 		
 		return numBlocks;
 	}
 	
	// Returns number of blocks that composes the Figure
 	public int getNumBlocks()
 	{
 		return numBlocks;
 	}
 	
 	// Remove a block from Figure if exists
 	public int removeBlock(Block b)
 	{
 		int ret = -1;
 		
 		if (numBlocks == 0) {
 			return ret;
 		}
 		
 		int lastIdx = numBlocks - 1;
 		
 		for (int i = 0; i < numBlocks; i++) {
 			if (blocksArr[i].isEqual(b)) {
 				// The last block fills the hole, so block order is not kept.
 				blocksArr[i] = blocksArr[lastIdx];
 				blocksArr[lastIdx] = null;
 				numBlocks--;

 				matrix[b.getRow()][b.getCol()] = null;
 				
 				return numBlocks;
 			}
 		}
 	
 		if (blocksArr[lastIdx].isEqual(b))
 		{
 			blocksArr[lastIdx] = null;
 			numBlocks--;
 			
 			matrix[b.getRow()][b.getCol()] = null;
 			
 			ret = numBlocks;
 		}
 		
 		return ret;
 	}

 	// Check if a figure is overlapped to other
 	public boolean isOverlapped(Figure f) {
 		if (f.getId() == id)
 		{
 			return false;
 		}
 		
 		for (int i = 0; i < numBlocks; i++) {
 			for (int j = 0; j < f.numBlocks; j++) {
 				if (blocksArr[i].isBlockOverlapped(f.blocksArr[j])) {
 					return true;
 				}
 			}
 		}
 		
 		return false;
 	}

 	// Check if Figure is touched in coord x, y
 	public boolean isTouched(int x, int y)
 	{
 		boolean ret = false;
 		
 		for (int i = 0; i < numBlocks; i++)
 		{
 			if (blocksArr[i].isTouched(x, y))
 			{
 				ret = true;
 				break;
 			}
 		}
 		
 		return ret;
 	}
 	
 	// Move a figure to coord. x,y
 	public void moveTo(int x, int y) {
 		// Takes absolute touch coordinates and passes blocks only the delta. Example: touch point
 		// (100,100) then moveTo(130,90) shifts by (30,-10), and the touch point becomes (130,90).
 		x -= lastTouchX;
 		y -= lastTouchY;
 		
 		for (int i = 0; i < numBlocks; i++) {
 			blocksArr[i].moveTo(x, y);
 		}
 		
 		lastTouchX += x;
 		lastTouchY += y;
 		
 		top += y;
 		left += x;
 	}
 	
 	// Adjust Figure to his final position
 	public void endMotion(int x, int y) {
		x -= lastTouchX;
 		y -= lastTouchY;
 		
 		for (int i = 0; i < numBlocks; i++) {
 			blocksArr[i].moveTo(x, y);
 		}
 		
 		lastTouchX += x;
 		lastTouchY += y;
 		
 		top += y;
 		left += x;		
 	}
 	
 	// Replace Figure to a position where every block fit with theirs neighbors
 	public void moveToOriginalPos() {
 		for (int i = 0; i < numBlocks; i++) {
 			blocksArr[i].moveToOriginal();
 		}

 		// In their original places the blocks line up with a figure origin of 0,0.
 		top = 0;
 		left = 0;
 	}
 	
 	// Position where touch event begins
 	public void setTouchPoint(int x, int y) {
 		lastTouchX = x;
 		lastTouchY = y;
 	}
 	
 	// Draw every block that makes the Figure
 	public void draw(Canvas c) {
 		for (int i = 0; i < numBlocks; i++) {
 			blocksArr[i].draw(c);
 		}
 	}
 	
 	// Merge two figures if some of theirs blocks are contiguous
 	public int merge(Figure f) {
 		for (int i = 0; i < numBlocks; i++)	{
			for (int j = 0; j < f.numBlocks; j++) {
				if (blocksArr[i].isNeighbor(f.blocksArr[j])) {

					transferBlocksFrom(f); 
					// setVibrator must have been called before any merge.
					vib.vibrate(30);
					
					break;
				}
 			}
 		}
 		
 		return numBlocks;
	}
 	
	// Transfer blocks between figures
 	private void transferBlocksFrom(Figure f) {
 		// The combined block count must fit in maxNumBlocks. Example: left 10, col 2, width 100
 		// gives x = 10 + 200 + 50 = 260.
 		int idx = numBlocks;
 		
 		for (int j = 0; j < f.numBlocks; j++) {
 			Block newb = f.blocksArr[j];
 			
 			f.blocksArr[j] = null;
 			
 			int r = newb.getRow();
 			int c = newb.getCol();
 			
 			int bw = newb.getWidth();
 			int bh = newb.getHeight();
 			
 			int y = top + (r * bh) + (bh / 2);
 			int x = left + (c * bw) + (bw / 2);
 			
 			newb.moveToAbsolutePos(x, y);
 			
 			matrix[r][c] = newb;
 			
 			blocksArr[idx++] = newb;
 		}

 		numBlocks = idx;
 		
 		// The source figure is left empty, with its array slots cleared.
 		f.numBlocks = 0;
 	}

 	public void freeAllBlocks() {
 		for (int i = 0; i < numBlocks; i++) {
 			blocksArr[i].drop();
 			blocksArr[i] = null;
 		}

 		numBlocks = 0;
 	}
}
