/*
 * Keeps an ordered list of tiles and lays them out in a GridLayout, placing each tile in list
 * order into the first free block of cells. During a drag it hides the dragged tile, scrolls the
 * ScrollView near the screen edges, and animates a swap when the pointer enters another tile. Once
 * the swap animation ends, the two tiles trade places in the list and the grid is rebuilt. Call
 * setColumnNumber first, then setTileMargins, which computes cell sizes from the display, and only
 * then add tiles with a redraw.
 */
package com.weldenor.gridlayouttiles.tileengine;

import android.graphics.Point;
import android.os.Handler;
import android.util.SparseArray;
import android.view.Display;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.GridLayout;
import android.widget.ScrollView;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TileManager implements View.OnDragListener {
	
	/**
	 * Length in milliseconds of each swap animation. It is static and public, so changing it
	 * affects every manager.
	 */
	public static int animT = 200;
    /**
     * Pixels scrolled per drag location event while the pointer is inside an edge band.
     */
    private static final int SCROLL_STEP = 50;
    /**
     * Fraction of the display height that forms each edge band. With a 2000 px display, on-screen
     * positions below 200 px or above 1800 px scroll.
     */
    private static final double SCROLL_ACTIVE_AREA = 0.1d;
    
    protected boolean isDraggable;
    protected boolean isScalable;
    /**
     * True while a swap animation runs, and cleared 10 ms after it ends, so drag moves cannot
     * start an overlapping swap.
     */
    protected boolean isAnimate;
    
    
    //the default animation disabled
    protected boolean isAnimations;
    
    /**
     * Cell height as a fraction of cell width; at the default, a 400 px wide cell is 300 px tall.
     */
    private double customTileAspectRatio = 0.75;
    
    
    private GridLayout layout;
    private ScrollView scroll;
    /**
     * Taken from the display size in setTileMargins; both scroll methods compare on-screen
     * positions against it.
     */
    private int displayHeight;
    private List<Tile> tiles;
    /**
     * Null whenever no drag from one of these tiles is active. That suppresses swap checks and the
     * drop callback.
     */
    private Tile draggedTile;
    private String id;
    
    /**
     * Pixel size of one cell. Tiles spanning several cells multiply it and add the margins in
     * between.
     */
    private double tileWidth;
    private double tileHeight;
    private double tileMargin;
    /**
     * Stays -1 until setColumnNumber runs, and setTileMargins throws while it is still -1.
     */
    private int columnCount;
    
    /**
     * Scalable mode only. The padding goes inside every tile view, and bigMargin is added to both
     * sides of each cell and used as a negative layout margin.
     */
    private int padding;
    private int bigMargin;
    
    /**
     * Y of the first location event in a drag, and -1 between drags.
     */
    private double dragOrigin;
    private TileDropListener listener;
    
    

    
    /**
     * Neither draggable nor scalable, with animations off.
     */
    public TileManager(GridLayout layout, ScrollView scroll) {
    	this(layout, scroll, false);
    	isAnimations = false;
    }
    
    
    public TileManager(GridLayout layout, ScrollView scroll, boolean isDraggable) {
            
    		this(layout, scroll, isDraggable,false);
        
    }
    
    public TileManager(GridLayout layout, ScrollView scroll, boolean isDraggable, boolean isScalable){
    	
    		this.layout = layout;
    		this.scroll = scroll;
        
            // Every drag over the grid, including those started by tile long clicks, now reaches
            // onDrag.
            layout.setOnDragListener(this);
            
            tiles = new ArrayList<Tile>();
            
            dragOrigin = -1;
            columnCount = -1;
            
            this.isDraggable = isDraggable;
            this.isScalable = isScalable;
            
	}
    
    /**
     * Chains through the three-argument constructor, so scaling stays off and only the cell ratio
     * changes.
     */
    public TileManager(GridLayout layout, ScrollView scroll, boolean isDraggable, double customTileAspectRatio) {
        this(layout, scroll, isDraggable);
        this.customTileAspectRatio=customTileAspectRatio;
    }
    
    public TileManager(GridLayout layout, ScrollView scroll, boolean isDraggable, double customTileAspectRatio, TileDropListener listener) {
    
    	this(layout, scroll, isDraggable, customTileAspectRatio);
        this.listener = listener;
        
    }
    
    /**
     * Each tile takes the manager's current drag flag, and the grid is rebuilt once after all
     * tiles are appended.
     */
    public synchronized void addTiles(List<Tile> tiles) {
            
            for (Tile tile : tiles) {
                    
                    tile.setDraggable(isDraggable);
                    this.tiles.add(tile);
                    
            }
            
            redrawViews();
            
    }
    
    /**
     * Appends to the end of the order. Pass false to batch several additions and redraw once
     * later.
     */
    public synchronized void addTile(Tile tile, boolean redraw) {
        
        tile.setDraggable(isDraggable);
        tiles.add(tile);
        
        if(redraw){
        	redrawViews();
        }
        
    }
    
    public synchronized void removeTile(Tile tile, boolean redraw) {
    	
    	tiles.remove(tile);
   
    	// The view leaves the grid at once, so it disappears even without a redraw.
    	layout.removeView(tile.getRootView());
    	
        if(redraw){
        	redrawViews();
        }
        
    }

    
    /**
     * No redraw follows, so the grid stays empty until a later redraw.
     */
    public void removeAllTiles() {        
        tiles.clear();  
        layout.removeAllViews();
    }
    
    public void setID(String id){
    	this.id = id;
    }
    
    public void setAnimations(boolean isAnimations){
    	this.isAnimations = isAnimations;
    }
    
    public void setAspectRatio(double aspectRatio){
    	customTileAspectRatio = aspectRatio;
    }
    
    public void setTileMargins(WindowManager manager, int tileMargin) {
        
        setTileMargins(manager, tileMargin, 0);
        
    }
    
    /**
     * Needs the column count first. Example without scaling: a 1080 px display, 3 columns, tile
     * margin 10 and grid margin 20 give spacing 4*10+2*20=80, a cell width of (1080-80)/3≈333.3
     * and a height of 250 at ratio 0.75.
     */
    public void setTileMargins(WindowManager manager, int tileMargin, int gridMargin) {
        
        this.tileMargin = tileMargin;
    
    	if (columnCount == -1) {
            throw new InvalidParameterException("Set the column count first");
    	}
        
        double totalSpacing = ( ( columnCount + 1 ) * tileMargin ) + gridMargin * 2;
        
        Display display = manager.getDefaultDisplay();
        Point size = new Point();
        // Cell sizes come from the full display width, not from the grid's measured width.
        display.getSize(size);
        
        displayHeight = size.y;
        
        // The side padding is the grid margin plus half a tile margin, with another half added in
        // scalable mode. The top and bottom padding are scaled by the cell ratio.
        int tileMarginDeltaOld = gridMargin + tileMargin / 2;
        tileMarginDeltaOld = (isScalable)?tileMarginDeltaOld+tileMargin/2:tileMarginDeltaOld;

        // Example: tile margin 10 gives padding 120 and bigMargin 115. Each cell then grows by
        // 2*115=230 px in both directions beyond its base width and ratio height.
        if(isScalable){
        	padding = 12*tileMargin;
        	bigMargin = padding-tileMargin/2;
        	tileWidth = (size.x - totalSpacing +tileMargin) / columnCount;
        	tileHeight = tileWidth*customTileAspectRatio+bigMargin*2;
        	tileWidth = tileWidth+bigMargin*2;
        } else {
        	tileWidth = (size.x - totalSpacing) / columnCount;
        	tileHeight = tileWidth*customTileAspectRatio;
        }
        
        layout.setPadding(tileMarginDeltaOld, (int)(tileMarginDeltaOld*customTileAspectRatio), tileMarginDeltaOld, (int)(tileMarginDeltaOld*customTileAspectRatio));
        
    }
    
    public void setColumnNumber(int columnCount) {
            
            // Fewer than two columns is rejected before any state changes.
            if (columnCount < 2) {
                    
                    throw new IllegalArgumentException("The number of columns must be an integer no lesser than 2");
                    
            }
            
            this.columnCount = columnCount;
            layout.setColumnCount(columnCount);
            
    }
    
    public void setDraggable(boolean isDraggable) {    		
    		this.isDraggable = isDraggable;               
    }
    
    
    /**
     * List index of the dragged tile at drag start, moved to the swap target's index after each
     * completed swap.
     */
    protected int lastIndex = -1;
    /**
     * Always returns true, so the grid keeps receiving every event of a drag after it starts.
     */
    @Override
    public boolean onDrag(View v, DragEvent event) {
    
            switch (event.getAction()) {
            
                    case DragEvent.ACTION_DRAG_STARTED: {
                            
                            // This is the view that Tile.onLongClick passed to startDrag. Its tag
                            // must equal a tile id for the lookup below to find the tile.
                            View draggedView = (View) event.getLocalState();
                            
                            if (draggedView != null) {

                                    String tag = (String) draggedView.getTag();
                                    draggedTile = findTileByTag(tag);
                                    
                                    // The view is hidden rather than removed, so its cell stays
                                    // reserved while the shadow moves.
                                    draggedTile.getRootView().setVisibility(View.INVISIBLE);
                                    
                                    lastIndex = findTileIndex(draggedTile);
                                    
                            }
                            
                            

                    }
                    
                    break;
                    
                    case DragEvent.ACTION_DRAG_LOCATION:
                            
                            // Coordinates are in the grid's space; scroll subtracts the scroll
                            // offset to get a position on screen.
                            double x = event.getX();
                            double y = event.getY();
                            
                            if (dragOrigin == -1) {
                                    
                                    dragOrigin = y;
                                    
                            }
                            
                            // Scrolling runs on every location event, so holding the pointer in an
                            // edge band keeps scrolling 50 px per event.
                            scroll(y);
                            
                            // No swap check starts while a swap animation is still running.
                            if(isAnimations && !isAnimate && draggedTile != null){
                            	checkAnimationOnPoint(x, y);
                            }
                            
                    break;
                    
                    case DragEvent.ACTION_DRAG_ENDED:
                            
                            // Swaps during the drag have already reordered the list, so this
                            // branch only shows the view again, resets the drag state and notifies
                            // the listener.
                            if(draggedTile != null){
                                
                                draggedTile.getRootView().setVisibility(View.VISIBLE);
                                draggedTile = null;
                                
                                dragOrigin = -1;
                                
                                if(listener!=null) {
                                	listener.onTileDropDone();
                                }
                                
                            }
                            
                            
                    break;
                    
            }
                    
            return true;
                    
    }
    
    /**
     * A swap starts only when the pointer is over a grid child other than the one that last
     * triggered a swap. currentIndexDraw starts at 0, so hovering over child 0 first does nothing.
     */
    private void checkAnimationOnPoint(double x, double y) {
        int index = findTileIndexByCoor(x, y);
        
        if(index>-1 && currentIndexDraw>-1 && currentIndexDraw!=index) {
            currentIndexDraw=index;
        	// Searching the tile list rather than the grid children returns the tile object that
        	// the swap needs.
        	Tile swapedTile = findTileByCoor(x, y);
        	
            // The hidden dragged tile's view still has bounds, so hovering over its own cell
            // matches it, and that match is ignored.
            if(swapedTile!=null && swapedTile != draggedTile) {
                isAnimate = true;
                animateTileSwap(draggedTile, swapedTile);
            }
        }
    }
    
    
    
    /**
     * Only the target's view moves, sliding from its own cell to the dragged tile's cell. Both
     * cell positions are read from grid children at the two list indexes, which match because
     * redrawViews adds views in list order.
     */
    public void animateTileSwap(final Tile draggedTile, final Tile swapedTile) {
        
        int dragedIndex = findTileIndex(draggedTile);
        final int swappedIndex = findTileIndex(swapedTile);
        

        if(swappedIndex != dragedIndex) {
            
            int index = layout.indexOfChild(swapedTile.getRootView());
            final View v = layout.getChildAt(index);
            
            Point swapedPoint = getCoorFromIndex(swappedIndex);
            Point draggedPoint = getCoorFromIndex(dragedIndex);
            
            // Offsets are relative to the target view's own position. For example, a target at
            // left 400 and a dragged cell at left 0 give a start offset of 0 and an end offset of
            // -400.
            final Point swapedOffset = new Point(swapedPoint.x - v.getLeft(), swapedPoint.y - v.getTop());
            final Point draggedOffset = new Point(draggedPoint.x - v.getLeft(), draggedPoint.y - v.getTop());
            
            // The list swap and the relayout run only in the end callback, so a hidden target is
            // left unswapped.
            if(v.getVisibility() == View.VISIBLE) {
                
                TranslateAnimation translate = new TranslateAnimation(
                        Animation.ABSOLUTE, swapedOffset.x, 
                        Animation.ABSOLUTE, draggedOffset.x, 
                        Animation.ABSOLUTE, swapedOffset.y,
                        Animation.ABSOLUTE, draggedOffset.y);
                
                
                translate.setDuration(animT);
                translate.setFillEnabled(true);
                // Fill-after holds the view at its end offset until the callback clears it and the
                // relayout moves it for real.
                translate.setFillAfter(true);
                v.clearAnimation();
                
                v.startAnimation(translate);
                translate.setAnimationListener(new Animation.AnimationListener()
                {
                    public void onAnimationEnd(Animation a)
                    {
                        v.clearAnimation();
                        
                        if (draggedTile != null && swapedTile != null) {
                            dropTileSwap(draggedTile, swapedTile);
                        }
                        
                        redrawViews();
                        // The reset waits 10 ms, so location events that arrive during the
                        // relayout still cannot start a new swap.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                isAnimate = false;
                            }
                        }, 10l);
                        
                        lastIndex = swappedIndex;
                    }
                    public void onAnimationRepeat(Animation a) {}
                    public void onAnimationStart(Animation a) {}
                });
            
                
            }
                
        }
        
        
    }
    
        /**
         * Created on the thread that builds the manager, which is where the delayed isAnimate
         * reset runs.
         */
        Handler handler = new Handler();
        /**
         * Grid child index that triggered the last swap.
         */
        protected int currentIndexDraw = 0;
        
    /**
     * Moves both views toward each other's current positions at the same time, and scrolls when
     * the animation starts. The list swap and the relayout follow when the dragged view's
     * animation ends. Both views must be visible for anything to happen.
     */
    public void animateTwoWayTileSwap(final Tile draggedTile, final Tile swapedTile) {
        
        int dragedIndex = findTileIndex(draggedTile);
        final int swappedIndex = findTileIndex(swapedTile);
        
        if(swappedIndex != dragedIndex) {
            
            final View swapedView = layout.getChildAt(layout.indexOfChild(swapedTile.getRootView()));
            final View draggedView = layout.getChildAt(layout.indexOfChild(draggedTile.getRootView()));
            
            // Example: the dragged view at (0,0) and the target at (400,300) give an offset of
            // (-400,-300). The target moves by this offset and the dragged view by its negation.
            Point animOffset = new Point(draggedView.getLeft() - swapedView.getLeft(), draggedView.getTop() - swapedView.getTop());
            
            if(swapedView.getVisibility() == View.VISIBLE && draggedView.getVisibility() == View.VISIBLE) {
                
                TranslateAnimation translateSwaped = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, animOffset.x, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, animOffset.y);
                TranslateAnimation translateDragged = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, -animOffset.x, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, -animOffset.y);
                
                translateSwaped.setDuration(animT);
                translateDragged.setDuration(animT);
                
                translateSwaped.setFillEnabled(true);
                translateDragged.setFillEnabled(true);
                
                translateSwaped.setFillAfter(true);
                translateDragged.setFillAfter(true);
                
                swapedView.clearAnimation();
                draggedView.clearAnimation();
                
                swapedView.startAnimation(translateSwaped);
                draggedView.startAnimation(translateDragged);
                
                translateDragged.setAnimationListener(new Animation.AnimationListener()
                {
                    public void onAnimationEnd(Animation a)
                    {
                        draggedView.clearAnimation();
                        swapedView.clearAnimation();
                        
                        if (draggedTile != null && swapedTile != null) {
                                dropTileSwap(draggedTile, swapedTile);
                        }
                        
                        redrawViews();
                        handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                        isAnimate = false;
                                }
                        }, 10l);
                        
                        lastIndex = swappedIndex;
                    }
                    public void onAnimationRepeat(Animation a) {}
                    public void onAnimationStart(Animation a) {

                        // Brings the target into view by a whole view height when it sits past a
                        // screen edge.
                        scroll(swapedView.getTop(), swapedView.getBottom(), swapedView.getHeight());
                        
                    }
                });
                
            }
                
        }
        
    }
        
    /**
     * Swaps the two tiles' positions in the list only; their views move on the next redrawViews.
     */
    private void dropTileSwap(Tile draggedTile, Tile swapedTile) {
    
            
            int draggedPosition = tiles.indexOf(draggedTile);
            int swapedPosition = tiles.indexOf(swapedTile);
            
            Collections.swap(tiles, draggedPosition, swapedPosition);
            
    }
    
    private void scroll(double dragY) {
            
            double dragOnScreen = dragY - scroll.getScrollY();
            
            // The lower band is checked first, and a position in either band scrolls one step per
            // call.
            if (dragOnScreen > displayHeight * (1 - SCROLL_ACTIVE_AREA) ) {
                            
                    scroll.scrollBy(0, SCROLL_STEP);
                    
            } else if (dragOnScreen < displayHeight * SCROLL_ACTIVE_AREA) {
                    
                    scroll.scrollBy(0, -SCROLL_STEP);
                    
            }
        
    }
    
    /**
     * Scrolls by the view's full height. With tile margin 10 and bigMargin 0, errorDelta is 20, so
     * the view scrolls down when its bottom lies more than 20 px past the display height and
     * scrolls up when its top is above the visible top.
     */
    private void scroll(double dragYTop, double dragYBottom, int height) {
    
            double dragTopOnScreen = dragYTop - scroll.getScrollY();
            double dragBottomOnScreen = dragYBottom - scroll.getScrollY();
            
            int errorDelta = (int)(2*tileMargin + bigMargin*2);
            
            double scrollTopDelta = dragTopOnScreen + errorDelta;
            double scrollBottomDelta = dragBottomOnScreen - errorDelta;
            
            if (scrollBottomDelta > displayHeight ) {
                            
                    scroll.scrollBy(0, height);
                    
            } else if (scrollTopDelta < errorDelta) {
                    
                    scroll.scrollBy(0, -height);
                    
            }
            
    }
    
    private void dropTileOnPosition(Tile droppedTile, TileDropDirection direction, int dropRow, int dropCol) {
    }
    
    public int getColumnCount() {
            return columnCount;
    }
    
    /**
     * Rebuilds the grid from scratch with a fresh occupancy model keyed by column, then by row.
     * Each search starts from the cell after the previous tile, so free cells left behind earlier
     * in the scan stay empty.
     */
    public synchronized void redrawViews() {
            
            layout.removeAllViews();
            layout.refreshDrawableState();
            
            // In scalable mode, the negative bigMargin cancels the size added to each cell.
            // Otherwise, half a tile margin on every side leaves one full margin between
            // neighbours.
            int margin = (int) (isScalable?-bigMargin:tileMargin/2);
            
            SparseArray<SparseArray<String>> tileModel = new SparseArray<SparseArray<String>>();
                    
                    int row = 0;
                    int col = 0;
                    
                    for (int i = 0; i < columnCount; i++) {
                    	tileModel.put(i, new SparseArray<String>());
                    }

                    for (Tile tile : tiles) {
                            
                            View v = tile.getRootView();
                            
                            // Any leftover swap animation is detached so the view shows at its new
                            // cell without a stale offset.
                            Animation a = v.getAnimation();
                            if (a != null) {
                                    
                                    v.setAnimation(null);
                                    
                            }
                            
                            //new layout params
                            GridLayout.LayoutParams params = (GridLayout.LayoutParams) tile.getRootView().getLayoutParams();

                            if (params == null) {
                                    
                                    params = new GridLayout.LayoutParams();
                                    
                            }
                            
                            params.setMargins(margin, margin, margin, margin);
                            
                            int tileColWidth = tile.getSize().getWidth();
                            int tileRowHeight = tile.getSize().getHeight();
                            
                            // A tile spanning n cells also covers the n-1 margins between them;
                            // two 333.3 px columns with margin 10 give 676 px.
                            params.width = (int) (tileColWidth*tileWidth + tileMargin * (tileColWidth-1));
                            params.height = (int) (tileRowHeight*tileHeight + tileMargin * (tileRowHeight-1));
                            
                            //where to tile will fit and return params based on this
                            
                            Point currentLocation = new Point(col, row);
                            
                            
                            currentLocation = whereWillTileFit(tileModel, tile, currentLocation);
                            
                            
                            if (currentLocation.x != -1 && currentLocation.y != -1){
                                    // The spec starts at the found cell and spans the tile's size
                                    // in rows and columns.
                                    params.rowSpec = GridLayout.spec(currentLocation.y, tile.getSize().getHeight());
                                    params.columnSpec = GridLayout.spec(currentLocation.x, tile.getSize().getWidth());

                                    // The next search starts right after this tile, wrapping to
                                    // the next row past the last column.
                                    col = currentLocation.x + tile.getSize().getWidth();
                                    
                                    if (col >= columnCount) {
                                            col = 0;
                                            row++;
                                    }
                            }else{
                                    // Only a tile wider than the grid gets -1,-1. It stays in the
                                    // list but gets no view in the grid.
                                    continue;
                            }
                            
                            if(isScalable) tile.setPadding(padding);
                            
                            // A view can have only one parent, so it is detached from any previous
                            // parent before being added.
                            ViewParent parent = v.getParent();
                            if (parent != null) {
                                    ((ViewGroup) parent).removeView(v);
                            }
                            
                            layout.addView(v, params);
                            
                    }
    
    }
    
    // returns the indexes where we can fit this tile if there is free space
    private Point whereWillTileFit(SparseArray<SparseArray<String>> tileModel, Tile tile, Point currentLocation) {

            // Scans forward row by row from currentLocation for the first free block of width by
            // height cells, marks those cells with the tile's id, and returns the same Point after
            // mutating it. Rows grow without limit, so the loop ends for any tile that fits the
            // column count.
            int tileColWidth = tile.getSize().getWidth();
            int tileRowHeight = tile.getSize().getHeight();
            
            if (tileColWidth > columnCount) {
                    //Column limit exceeded for this tile
                    return new Point(-1, -1);
            }
            
                    while (true) {
                            
                            //get out of the row
                            if (columnCount - currentLocation.x < tileColWidth) {
                                    // Example: with 3 columns, a 2-wide tile at x=2 finds only one
                                    // column left and wraps to x=0 on the next row.
                                    currentLocation.y++;
                                    currentLocation.x = 0;
                            }
                            
                            boolean canFit = true;
                            
                            //model checks for area free
                            for (int i = 0; i < tileColWidth && canFit; i++) {
                                    for (int j = 0; j < tileRowHeight; j++) {
                                            // A missing row entry reads as null, which means free.
                                            // The column index stays below columnCount, and each
                                            // column was created up front.
                                            if (tileModel.get(currentLocation.x + i).get(currentLocation.y + j) != null) {
                                                    canFit = false;
                                                    break;
                                            }
                                    }
                                    
                            }
                            
                            if (canFit) {
                                    for (int i = 0; i < tileColWidth; i++) {
                                            for (int j = 0; j < tileRowHeight; j++) {
                                                    tileModel.get(currentLocation.x + i).put(currentLocation.y + j, tile.getId());
                                            }
                                    }
                                    break;  // fits
                            }
                            currentLocation.x++;
                            //col reset next row
                            if (currentLocation.x >= columnCount) {
                                    currentLocation.y++;
                                    currentLocation.x = 0;
                            }
                    }
                    
            
            // The caller's Point now holds the tile's top-left column and row.
            return currentLocation;
    }
    
    /**
     * Builds the same occupancy model as redrawViews, but starts each tile's search at the
     * top-left cell, so later tiles can fill earlier gaps.
     */
    private SparseArray<SparseArray<String>> createGridModel() {
            
            SparseArray<SparseArray<String>> tileModel = new SparseArray<SparseArray<String>>();
            
            for (int i = 0; i < columnCount; i++) {
                    tileModel.put(i, new SparseArray<String>());
            }
            
            for (Tile tile : tiles) {
                    
                    Point currentLocation = new Point(0, 0);
                    whereWillTileFit(tileModel, tile, currentLocation);
                    
            }
    
            return tileModel;
    
    }
    
    /**
     * Returns the first tile whose id equals the tag, or null when none does.
     */
    public Tile findTileByTag(String tag) {
            
            Tile foundTile = null;
            
            for (Tile tile : this.tiles) {
                    
                    if (tile.getId().equals(tag)) {
                            foundTile = tile;
                            break;
                    }
                    
            }
            
            return foundTile;
            
    }
    
    /**
     * Returns the live list, not a copy, so a caller's changes alter the order used by the next
     * redraw.
     */
    public List<Tile> getTiles() {
    	return this.tiles;
    }
    
    /**
     * Matches by id rather than by identity, so tiles that share an id resolve to the first one;
     * returns -1 when there is no match.
     */
    private int findTileIndex(Tile tile) {
    	int target = -1;
    	for (int i = 0; i<tiles.size(); i++) {
	        
	        if(tile.id.equals(tiles.get(i).id)) {
	            target = i;
	            break;
	        }
    	}
        return target;
    }
    
    /**
     * Index of the first grid child whose bounds strictly contain the point. A point exactly on an
     * edge matches nothing.
     */
    private int findTileIndexByCoor(double x, double y) {
	    int target = -1;
	    for(int i = 0; i<layout.getChildCount(); i++) {

	        View v = layout.getChildAt(i);
	            
	        int yStart = v.getTop();
	        int yEnd = v.getBottom();
	        
	        int xStart = v.getLeft();
	        int xEnd = v.getRight();
	        
	        if(y < yEnd && y > yStart && x > xStart && x< xEnd) {
	        	target = i;
	        	break;
	        }
	    }
	    return target;
	}
    
    /**
     * Uses the same strict bounds test, but over the tile list, and returns the tile itself or
     * null.
     */
    private Tile findTileByCoor(double x, double y) {
            
            Tile target = null;
            
            for (int i = 0; i<tiles.size(); i++) {
                    
                    Tile tile = tiles.get(i);
                    View v = tile.getRootView();
                            
                    int yStart = v.getTop();
                    int yEnd = v.getBottom();
                    
                    int xStart = v.getLeft();
                    int xEnd = v.getRight();
                    
                    if(y < yEnd && y > yStart && x > xStart && x< xEnd){
                            target = tile;
                            break;
                    }
                    
            }
            
            return target;
            
    }
    
    //method to return top-left coordinates of the child view with index
    protected Point getCoorFromIndex(int index){
    	
    	// Null when no child exists at that index, for example a list index beyond the number of
    	// placed views.
    	Point p = null;
        View tile = layout.getChildAt(index);
            if (tile != null) {
                  p = new Point(tile.getLeft(), tile.getTop());
            }
        return p;
    }


        
}
