/*
 * Cuts a bitmap into a rows-by-columns grid of tiles and runs a drag-and-merge puzzle over them.
 * The constructor wraps each tile in a Figure and puts it in its own Layer. processMotionEvent
 * sends touches to touchDown, move and touchUp: these lift a figure out of its layer, drag it,
 * then merge it with figures in every layer and put it back above the topmost figure it overlaps.
 * drawBlocks paints the layers from bottom to top and the dragged figure last. isCompleted turns
 * true once one figure holds every block.
 */
package com.lorralin.android.funpaint.drawings;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;

public class BlocksManager {
    private Paint bkPaint;
    /**
     * The figure being dragged. While it is non-null it belongs to no layer, because getFigureByXY
     * removed it, so drawBlocks draws it separately on top.
     */
    private Figure curFigure;
    private boolean isFinished;
    private int width, height;
    private int rows, columns, numBlocks;
    private int curRow, curCol;
    private int maxNumBlocks;
    private int blockWidth, blockHeight;
    /**
     * Only layers[0..numActiveLayers-1] are drawn and searched. Index order is stacking order:
     * higher layers are drawn later and hit-tested first.
     */
    private int numActiveLayers;
    private Layer[] layers;
    /**
     * Row-major grid of the initial one-tile figures, filled by addImage and emptied by
     * dropFigures.
     */
    private Figure[][] figureArr;
    
    public BlocksManager(int rowsNum, int columnsNum, Bitmap origImg, boolean randomize) {
        curFigure = null;
        
        width = origImg.getWidth();
        height = origImg.getHeight();
        
        Block.setRandomize(width, height - 60, randomize);
        
        Block.setBorderShow(1);
        
        bkPaint = new Paint();
        bkPaint.setStyle(Paint.Style.FILL);
        bkPaint.setColor(0xff000000);
        
        isFinished = false;
        
        rows = rowsNum;
        columns = columnsNum;
        curRow = 0; curCol = 0;        
        maxNumBlocks = rows * columns;
        Figure.setDimensions(rows, columns);

        figureArr = new Figure[rows][columns];
        
        // Integer division truncates the size; for example, a 480-pixel width with 7 columns gives
        // 68-pixel tiles and leaves a 4-pixel strip on the right uncut.
        blockWidth = (width / columns);  
        blockHeight = height / rows;
        
        // One layer per block, each able to hold every block, so neither the layer count nor a
        // layer's capacity can run out even if all figures stack.
        layers = new Layer[maxNumBlocks];
        for (int i = 0; i < maxNumBlocks; i++) {
            layers[i] = new Layer(maxNumBlocks); 
        }
        numActiveLayers = 0;
        
        Figure tmpFigure;

        int tmpX, tmpY;
        // This loop order matches how addImage advances curRow/curCol, so figureArr[i][j] gets the
        // tile cut at (j*blockWidth, i*blockHeight). Each tile takes a fresh layer, so with 3 rows
        // and 4 columns numActiveLayers ends at 12, equal to maxNumBlocks.
        for (int i = 0; i < rows; i++)
            for (int j = 0; j < columns; j++) {
                tmpX = j * blockWidth;
                tmpY = i * blockHeight;
                Bitmap tmpBmp = Bitmap.createBitmap(origImg, tmpX, tmpY, blockWidth, 
                                                    blockHeight);
                tmpFigure = addImage(tmpBmp, tmpX, tmpY);
                layers[numActiveLayers].addFigure(tmpFigure, numActiveLayers);
                numActiveLayers++;
            }
    }

    public boolean isCompleted() {
        return isFinished;
    }
    
    /**
     * Expects every grid entry to be non-null, as it is after construction; each one is released
     * and then cleared.
     */
    public void dropFigures() {
        for (int i = 0; i < rows; i++)
            for (int j = 0; j < columns; j++) {
                figureArr[i][j].freeAllBlocks();
                figureArr[i][j] = null;
            }
    }

    /**
     * Returns null once maxNumBlocks figures exist; otherwise it advances the column and wraps to
     * the next row, so with 4 columns the slot after (0,3) is (1,0).
     */
    private Figure addImage(Bitmap b, int x, int y) {
        Figure fig;
        if (numBlocks >= maxNumBlocks) {
            fig = null;
        }
        else {
            fig = new Figure(new Block(b, x, y, curRow, curCol));
            figureArr[curRow][curCol] = fig;
                
            curCol++;
            if (curCol == columns) {
                curCol = 0; curRow++;
            }
                
            numBlocks++; 
        }
        
        return fig;
    }
 
    public void drawBlocks(Canvas c) {
        // Clears the whole bitmap area to opaque black before drawing, so space left by moved
        // tiles shows black.
        c.drawRect(0, 0, width, height, bkPaint);

        for (int i = 0; i < numActiveLayers; i++) {
            layers[i].draw(c);
        }
        
        if (curFigure != null) {
            curFigure.draw(c);
        }
    }
    
    /**
     * Runs only when every layer is in use. It removes each empty layer by shifting the later ones
     * down one slot and parking the empty one at slot numActiveLayers - 1; the i-- re-checks
     * whatever moved into slot i. Example: 4 active with layer 1 empty gives layers 2 and 3 moving
     * to 1 and 2, the empty one going to 3, and numActiveLayers becoming 3.
     */
    private void layersCompress() { 
        Layer layerTmp;
        
        int layersNum = numActiveLayers;
        
        for (int i = 0; i < layersNum; i++) {
            layerTmp = layers[i];
            if (layerTmp.numElems == 0) {
                int k = numActiveLayers - 1;
                for (int j = i; j < k; j++) {
                    layers[j] = layers[j + 1];
                }
                layers[k] = layerTmp;
                i--;
                layersNum--;
            }
        }
        
        numActiveLayers = layersNum;        
    }
    
    private boolean touchDown(int x, int y) {
        Figure tmpFigure = null;
    
        // Searches from the top layer down, so the figure drawn on top wins. getFigureByXY also
        // removes the hit figure from its layer.
        int i = numActiveLayers - 1;
        while (i >= 0) {
            if (tmpFigure != null) break;
            tmpFigure = layers[i].getFigureByXY(x, y);
            i--;
        }
    
        if (tmpFigure == null) {
            return false;
        } 
        else {
            curFigure = tmpFigure;
            // Hands the grab point to the figure before move starts calling moveTo.
            curFigure.setTouchPoint(x, y);
            return true;
        }
    }

    private boolean touchUp(int x, int y) {
        if (curFigure == null) {
            return false;
        }
        else {
            Figure tmpFigure = null;
            int tmpLayerNum = -1;
            
            curFigure.endMotion(x, y);
            
            // Compressing frees layer slots, so the layer one above the overlap found below can
            // exist.
            if (numActiveLayers == maxNumBlocks) {
                layersCompress();
            }
            
            // tmpLayerNum follows i until an overlap is found. It therefore ends at the topmost
            // layer holding an overlapping figure, or at 0 when none overlaps.
            int i = numActiveLayers - 1;
            // it is necessary to check all layers
            while (i >= 0) {
                layers[i].tryToMerge(curFigure);
                if (tmpFigure == null) {
                    tmpFigure = layers[i].findOverlappedFigure(curFigure);
                    tmpLayerNum = i;
                }
                i--;
            }
            
            // A single figure holding every block completes the puzzle; block borders are then
            // turned off.
            if (curFigure.getNumBlocks() == maxNumBlocks) {
                isFinished = true;
                curFigure.moveToOriginalPos();
                Block.setBorderShow(0);
            }
            
            // The figure goes one layer above tmpLayerNum so it draws over what it overlaps.
            // Example: an overlap in layer 4 with 5 layers active gives layer 5, and
            // numActiveLayers grows to 6, capped at maxNumBlocks. The else branch runs only when
            // no layer is active.
            if (tmpLayerNum >= 0) {
                tmpLayerNum++;
                if (tmpLayerNum == numActiveLayers) {
                    numActiveLayers++;
                    if (numActiveLayers > maxNumBlocks) {
                        numActiveLayers = maxNumBlocks;
                    }
                }
            } else {
                tmpLayerNum = 0;
            }
            
            layers[tmpLayerNum].addFigure(curFigure, tmpLayerNum);
            curFigure = null;
            return true;    
        }
    }
    
    private boolean move(int x, int y) {
        if (curFigure == null) {
            return false;
        }
        else {
            curFigure.moveTo(x, y);
            return true;
        }
    }
    
    /**
     * Coordinates are truncated to int. ACTION_CANCEL is handled like a release, so an interrupted
     * drag still returns the figure to a layer. Other actions return false.
     */
    public boolean processMotionEvent(MotionEvent motionEvent)  {
        int x = (int)motionEvent.getX();
        int y = (int)motionEvent.getY();
        
        if (motionEvent.getAction() == 
                   MotionEvent.ACTION_DOWN) {
            return touchDown(x, y);
        }
        else 
            if (motionEvent.getAction() == 
                         MotionEvent.ACTION_MOVE) {
                return move(x ,y);
            }
            else 
                if (motionEvent.getAction() == 
                            MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                    return touchUp(x, y);
                }
                else {
                    return false;
                }
    }    


    /**
     * Fixed-capacity, unordered set of figures; each removal moves the last element into the freed
     * slot.
     */
    private class Layer {
        private final Figure[] elems;
        private final Figure[] elemsToRemove;
        private int numElems;
        private int maxNumElems;
        
        public Layer(int maxElems) {
            maxNumElems = maxElems;
            elems = new Figure[maxElems];
            elemsToRemove = new Figure[maxElems];
            numElems = 0;
        }
        
        /**
         * Scans all but the last slot and fills a match with the last element; the last slot is
         * then checked on its own.
         */
        public void removeFigure(Figure f2) {
            int lastIdx = numElems - 1;
            for (int i = 0; i < lastIdx; i++) {
                if (elems[i].isEqual(f2)) {
                    elems[i] = elems[lastIdx];
                    elems[lastIdx] = null;
                    numElems--;
                    return;
                }
            }
            
            if (elems[lastIdx].isEqual(f2)) {
                elems[lastIdx] = null;
                numElems--;
            }
        }
        
        public void addFigure(Figure f, int layerId) {
            if (numElems < maxNumElems) {
                elems[numElems] = f;
                numElems++;
            }    
        }
        
        public Figure getFigureByXY(int x, int y) {
            Figure tmpFigure = null;

            int lastIdx = numElems - 1;
            // The first figure hit from index 0 is taken out and the last element fills its slot,
            // so the order of elems changes.
            for (int i = 0; i < numElems; i++) {
                if (elems[i].isTouched(x, y)) {
                    tmpFigure = elems[i];
                    if (i < lastIdx) {
                        elems[i] = elems[lastIdx];
                    }
                    elems[lastIdx] = null;
                    numElems--;
                    break;
                }   
            }  
            
            return tmpFigure;
        }
        
        public Figure findOverlappedFigure(Figure f2) {
            Figure f;
            for (int i = 0; i < numElems; i++) {
                f = elems[i];
                if (f.isOverlapped(f2)) {
                    return f;
                }
            }
            
            return null;
        }
        
        /**
         * Merges f2 with every figure here from last to first. Figures left with zero blocks are
         * collected first and removed after the loop, because removeFigure reorders elems.
         */
        public void tryToMerge(Figure f2) {
            int tmpNumElemsToRemove = 0;
            Figure f1;
            
            int i = numElems - 1; 
            while (i >= 0) {         
                f1 = elems[i];
                f2.merge(f1);
                if (f1.getNumBlocks() == 0) {
                    elemsToRemove[tmpNumElemsToRemove] = f1;
                    tmpNumElemsToRemove++;
                }
                i--;
            }
            
            for (i = 0; i < tmpNumElemsToRemove; i++) {
                removeFigure(elemsToRemove[i]);
            }
        }
        
        public void draw(Canvas c) {
            for (int i = 0; i < numElems; i++) {
                elems[i].draw(c);
            }
        }
        
    }
}
