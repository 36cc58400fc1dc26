/*
 * Drives ScrollPanel through its public calls and checks private scroll state read back by
 * reflection through Host.field. Each test starts the host, builds a 176 by 100 panel at y 20,
 * fills it with ListRow items and calls relayout before it selects, scrolls or draws. Scroll
 * offsets are fixed point with ten fraction bits, so pixel values are shifted by 10 before they
 * are compared with them.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class ScrollPanelTest {

    /**
     * Reads a private int field of the panel; the field must hold an Integer or the cast fails.
     */
    private static int get(ScrollPanel p, String name) {
        return ((Integer) Host.field(p, name)).intValue();
    }

    /**
     * Builds a selectable row carrying the given command; the other arguments are passed as they
     * stand.
     */
    private static ListRow button(int command) {
        return ListRow.create(command, 2, 8, 3, true, 356);
    }

    /** Selection skips text rows and wraps at both ends. */
    @Test
    public void selectionWrapsAndSkipsText() {
        Host.start();
        ScrollPanel p = new ScrollPanel(0, 20, 176, 100, true);
        p.addItem(button(1));
        p.addItem(ListRow.createText("x"));
        p.addItem(button(2));
        p.addItem(button(3));
        // Marks row 0 as selected before layout, so the walk starts there.
        p.itemAt(0).selected = 1;
        p.relayout();
        // Rows are 0 button, 1 text, 2 and 3 buttons: stepping on from 0 skips the text row to
        // reach 2, and from 3 it wraps round to 0.
        assertEquals(2, p.selectNext(0));
        assertEquals(3, p.selectNext(2));
        assertEquals(0, p.selectNext(3));
        // Moving also moves the selected flag: the row left is cleared and the new row is set.
        assertEquals(0, p.itemAt(3).selected);
        assertEquals(1, p.itemAt(0).selected);
        // Backwards, 0 wraps round to 3, and 2 skips row 1 to land on 0.
        assertEquals(3, p.selectPrevious(0));
        assertEquals(2, p.selectPrevious(3));
        assertEquals(0, p.selectPrevious(2));
        assertEquals(0, p.itemAt(2).selected);
        assertEquals(1, p.itemAt(0).selected);
    }

    /** Holding down or up drags a page and stops at its last line and at its top. */
    @Test
    public void dragStopsAtBothEnds() {
        MainCanvas c = Host.start();
        ScrollPanel p = new ScrollPanel(0, 20, 176, 100, true);
        p.setLabelIds(new int[] {5, 18, 37, 222}, 0, 4);
        p.addItem(ListRow.textPage(22));
        p.relayout();
        // Subtraction binds tighter than <<, so the whole pixel difference is shifted into fixed
        // point. At this lowest offset the last line sits one row height above the inner bottom.
        int min = p.innerHeight - get(p, "contentHeight") - get(p, "rowHeight") << 10;
        assertTrue(min < 0);
        try {
            // Key -2 is held for 200 frames of 50 ms, ten seconds, far longer than the page needs,
            // so every frame checks that the drag has stopped at the limit and never passed it.
            c.keyPressed(-2);
            for (int i = 0; i < 200; i++) {
                p.update(50);
                assertTrue(get(p, "scrollOffset") >= min);
            }
            assertEquals(min, get(p, "scrollOffset"));
            c.keyReleased(-2);
            c.keyPressed(-1);
            for (int i = 0; i < 200; i++) {
                p.update(50);
                assertTrue(get(p, "scrollOffset") <= 0);
            }
            assertEquals(0, get(p, "scrollOffset"));
        } finally {
            // Both keys are released even if an assertion failed, so no held key carries into
            // later input.
            c.keyReleased(-2);
            c.keyReleased(-1);
        }
    }

    /** Scrolling to a row tweens there linearly and ends exactly on the target after 300 ms. */
    @Test
    public void scrollTweenEndsOnTarget() {
        Host.start();
        ScrollPanel p = new ScrollPanel(0, 20, 176, 100, true);
        p.addItem(ListRow.textPage(22));
        for (int i = 0; i < 4; i++) {
            p.addItem(button(i));
        }
        p.relayout();
        p.scrollToRow(4);
        int target = get(p, "scrollTarget");
        assertTrue(target < 0);
        // Three 50 ms frames are 150 ms, half the tween, so the offset must lie strictly between 0
        // and the target.
        for (int i = 0; i < 3; i++) {
            p.update(50);
        }
        int half = get(p, "scrollOffset");
        assertTrue(half < 0 && half > target);
        for (int i = 0; i < 3; i++) {
            p.update(50);
        }
        // Three more frames reach 300 ms, where the offset must equal the target exactly and the
        // step must read -1.
        assertEquals(target, get(p, "scrollOffset"));
        assertEquals(-1, get(p, "scrollStep"));
    }

    /** Under tab labels, scrolling to the last row shows all of it above the panel's bottom edge. */
    @Test
    public void lastRowBelowTabsIsShownWhole() {
        Host.start();
        ScrollPanel p = new ScrollPanel(0, 20, 176, 100, true);
        p.setLabelIds(new int[] {5, 18}, 0, 4);
        p.addItem(ListRow.textPage(22));
        for (int i = 0; i < 4; i++) {
            p.addItem(button(i));
        }
        p.relayout();
        p.scrollToRow(4);
        p.finishScroll();
        // Converts the fixed-point offset back to pixels to find where the bottom of the content
        // now sits.
        int bottom = get(p, "contentHeight") + (get(p, "scrollOffset") >> 10);
        // With labels set, the bottom must stop one row height above the inner bottom, so the last
        // row is not cut off.
        assertEquals(p.innerHeight - get(p, "rowHeight"), bottom);
    }

    /** The icons beside a centred title sit 2 pixels left and right of its text. */
    @Test
    public void iconsFlankCentredTitle() {
        Host.start();
        Image dot = Image.createRGBImage(new int[] {0xFF00FF00}, 1, 1, false);
        // Both icon ids map to the same one-pixel green image, so any green pixel found is an
        // icon.
        Painter.images.put(Integer.valueOf(565), dot);
        Painter.images.put(Integer.valueOf(566), dot);
        ScrollPanel p = new ScrollPanel(0, 20, 176, 100);
        p.setLabel(3);
        p.setIcons(true, true);
        p.relayout();
        Image screen = Image.createImage(176, 220);
        Painter g = new Painter();
        g.g = screen.getGraphics();
        try {
            p.draw(g);
        } finally {
            Painter.clear(565);
            Painter.clear(566);
        }
        int[] px = new int[176];
        // Samples one line of pixels through the middle of the title row: panel top 20, plus one,
        // plus half a row height.
        screen.getRGB(px, 0, 176, 0, 20 + 1 + get(p, "rowHeight") / 2, 176, 1);
        int textWidth = Painter.stringWidth(3, TextTable.get(3));
        // The text is centred on 1 + 174 / 2, so its left edge is that point minus half its width.
        int left = 1 + 174 / 2 - textWidth / 2;
        // The icon at left - 3 leaves left - 2 and left - 1 free, a two-pixel gap; the text ends
        // at left + textWidth - 1, so the right icon at + 2 leaves two pixels as well.
        assertEquals(0x00FF00, px[left - 3] & 0xFFFFFF);
        assertEquals(0x00FF00, px[left + textWidth + 2] & 0xFFFFFF);
    }
}
