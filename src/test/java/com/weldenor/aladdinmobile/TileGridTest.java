/*
 * Builds the tile-grid demo screen, lets it settle, and checks both the tiles it adds and how
 * dragging rearranges them. Drag events go straight to the grid through dispatchDragEvent. Each
 * event always carries the second tile as local state and is followed by an idle, so the grid's
 * reaction is in place before the next assertion.
 */
package com.weldenor.aladdinmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.view.DragEvent;
import android.view.View;
import android.widget.GridLayout;
import android.widget.TextView;

import com.weldenor.gridlayouttiles.MainActivity;
import com.weldenor.gridlayouttiles.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.DragEventBuilder;

/** The tile-grid engine on its own screen (gridlayouttiles MainActivity with SimpleTile). */
public class TileGridTest extends AppTestBase {

    /**
     * Set by start() so that drag() can dispatch its events to the same grid.
     */
    private GridLayout grid;

    private GridLayout start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idles briefly so the tiles are added and laid out before the tests count or measure
        // them.
        idleFor(100);
        return grid = activity.findViewById(R.id.grid);
    }

    @Test
    public void gridShowsSimpleTilesInListOrderWithTheirSizes() {
        start();
        assertEquals(14, grid.getChildCount());
        View first = grid.getChildAt(0);
        assertEquals("tile1", first.getTag());
        assertEquals("SMALL Tile1", ((TextView) first.findViewById(R.id.label)).getText().toString());
        // The tile colour is read from a plain ColorDrawable background and compared with the
        // colour resource.
        assertEquals(grid.getContext().getColor(R.color.hulu_green), ((ColorDrawable) first.getBackground()).getColor());
        assertEquals("Small Tile10", ((TextView) grid.getChildAt(13).findViewById(R.id.label)).getText().toString());
        // tile4 is BIG (2x2): it starts a new row under tile3 and covers both columns
        View third = grid.getChildAt(2), big = grid.getChildAt(3), after = grid.getChildAt(4);
        assertEquals(first.getLeft(), big.getLeft());
        assertTrue(big.getTop() >= third.getBottom());
        // A tile spanning two columns and two rows must come out more than twice a small tile in
        // each direction.
        assertTrue(big.getWidth() > 2 * first.getWidth() && big.getHeight() > 2 * first.getHeight());
        assertTrue(after.getTop() >= big.getBottom());
    }

    /**
     * With over null no coordinates are set, as for the start and end of a drag. Otherwise the
     * event points at the centre of that tile.
     */
    private void drag(int action, View over) {
        View dragged = grid.getChildAt(1);
        DragEventBuilder b = DragEventBuilder.newBuilder().setAction(action).setLocalState(dragged);
        if (over != null) {
            b.setX(over.getLeft() + over.getWidth() / 2f).setY(over.getTop() + over.getHeight() / 2f);
        }
        grid.dispatchDragEvent(b.build());
        idleFor(500);
    }

    @Test
    public void dragSwapsTilesButNotOntoItsOwnPlace() {
        start();
        View tile2 = grid.getChildAt(1), tile3 = grid.getChildAt(2);
        drag(DragEvent.ACTION_DRAG_STARTED, null);
        assertEquals(View.INVISIBLE, tile2.getVisibility());
        // Hovering over the dragged tile's own cell must leave the order unchanged.
        drag(DragEvent.ACTION_DRAG_LOCATION, tile2);
        assertEquals("tile2", grid.getChildAt(1).getTag());
        drag(DragEvent.ACTION_DRAG_LOCATION, tile3);
        // The swap with tile3 is checked only after the drag ends, when the dragged tile is also
        // shown again.
        drag(DragEvent.ACTION_DRAG_ENDED, null);
        assertEquals("tile3", grid.getChildAt(1).getTag());
        assertEquals("tile2", grid.getChildAt(2).getTag());
        assertEquals(View.VISIBLE, tile2.getVisibility());
    }
}
