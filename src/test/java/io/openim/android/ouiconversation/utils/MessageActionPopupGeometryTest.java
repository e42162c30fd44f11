package io.openim.android.ouiconversation.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.openim.android.ouiconversation.utils.MessageActionPopupGeometry.Bounds;
import io.openim.android.ouiconversation.utils.MessageActionPopupGeometry.Placement;

import org.junit.Test;

/** The long-press action popup sits centred on the bubble, above or below it, inside the list. */
public class MessageActionPopupGeometryTest {
    private static final Bounds LIST = new Bounds(0, 0, 400, 1000);

    private static Placement place(int top, int bottom, int height, int minimum) {
        return MessageActionPopupGeometry.place(new Bounds(100, top, 200, bottom), LIST,
                120, height, 10, minimum);
    }

    @Test
    public void centresHorizontallyAndStaysInsideTheContainer() {
        assertEquals(90, place(400, 450, 100, 50).left);
        Placement edge = MessageActionPopupGeometry.place(new Bounds(360, 400, 400, 450), LIST,
                120, 100, 10, 50);
        assertEquals(280, edge.left);
        Placement wide = MessageActionPopupGeometry.place(new Bounds(100, 400, 200, 450), LIST,
                900, 100, 10, 50);
        assertEquals(0, wide.left);
        assertEquals(400, wide.width);
    }

    @Test
    public void sideFollowsFreeSpaceAndAnchorPosition() {
        Placement lowAnchor = place(600, 650, 100, 50); // both fit, anchor in lower half
        assertTrue(lowAnchor.above);
        assertEquals(490, lowAnchor.top);
        Placement highAnchor = place(300, 350, 100, 50);
        assertFalse(highAnchor.above);
        assertEquals(360, highAnchor.top);
        assertTrue(place(900, 950, 100, 50).above); // only above fits
        assertFalse(place(50, 100, 100, 50).above); // only below fits
    }

    @Test
    public void shrinksToFreeSpaceOrCentresOnTheAnchor() {
        Placement shrunk = place(300, 700, 400, 50); // 290 above, 290 below: tie goes below
        assertFalse(shrunk.above);
        assertEquals(710, shrunk.top);
        assertEquals(290, shrunk.height);
        Placement shrunkAbove = place(310, 700, 400, 50);
        assertTrue(shrunkAbove.above);
        assertEquals(0, shrunkAbove.top);
        assertEquals(300, shrunkAbove.height); // ends exactly margin above the anchor
        Placement overlap = place(60, 960, 100, 60); // 50 above, 30 below: below the minimum
        assertEquals(100, overlap.height);
        assertEquals(460, overlap.top);
    }
}
