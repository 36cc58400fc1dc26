/*
 * Shows a vertical list of ListRow items in a box inset one pixel, with an optional header above
 * it: either a strip of tab labels whose selected label slides back and forth when too long, or
 * one or two lines of text with optional icons. Rows are added with addItem; a relayout method
 * then copies them into an array, lays them out and starts a 500 ms opening animation. update and
 * draw read that array, so a layout call must come first. Scroll position is kept in pixels times
 * 1024, 0 at the top and negative further down. With selectable rows, selectNext and
 * selectPrevious drive a 300 ms animated scroll; otherwise two held keys drag the content.
 */
package unnamed;

import portinglib.Framework;

public final class ScrollPanel {

    private int animState; // 1 = opening, 0 = open
    /**
     * Milliseconds left of the opening animation; draw widens the frame from 0 to innerWidth as
     * this falls from 500 to 0.
     */
    private int animTimer;

    /**
     * Rows gathered by addItem; the first layout copies them into rows, after which itemAt, update
     * and draw use the array.
     */
    private final ItemList items = new ItemList();
    private ListRow[] rows = null;

    /**
     * Top-left of the inner area; drawAt and scrollToRow shift it and innerHeight past the header,
     * then put them back.
     */
    public int originX;
    public int originY;
    private int innerWidth;
    public int innerHeight;
    private int contentHeight;

    /**
     * Outer box; layoutRows can move top upward when it grows the panel.
     */
    private int left, top, totalWidth, totalHeight;
    private int leftTextId, rightTextId;
    private int leftAlign, rightAlign;

    /**
     * rowHeight is the header's height and textOffset the width its text or tabs span.
     */
    private int rowHeight, textOffset;
    private int titleFontId;
    private String[] labels = null;
    private int[] labelWidths = null;
    private int fontId;
    private int selectedIndex = -1;
    private int anchorIndex = -1;

    private boolean showLeftIcon, showRightIcon;

    // scrolling state
    private int scrollStep, scrollStart, scrollTarget;
    /**
     * Size of image 561, read by the first constructor and shared by all panels; rows lose
     * arrowWidth of width when the list scrolls.
     */
    private static int arrowWidth = -1, arrowHeight = -1;
    /**
     * Both scaled by 1024: dragVelocity per second (51200 is 50 px/s), scrollOffset from 0 at the
     * top downward.
     */
    private int dragVelocity, scrollOffset;
    private boolean scrollable;
    /**
     * Blocks key dragging in update; an animated scroll already started still runs.
     */
    public boolean scrollLocked;
    /**
     * Gap above the first row that centers a non-scrolling list.
     */
    private int verticalPad;
    private boolean drawBorder;

    // selection range
    public int firstSelectable, lastSelectable;

    /**
     * Largest minWidth among framed rows; layoutRows gives every framed row this frameWidth.
     */
    private int maxFrameWidth = 0;

    {
        // -1 in both means no selectable row has been added; otherwise they hold the indices of
        // the first and last selectable rows.
        firstSelectable = -1;
        lastSelectable = -1;
    }

    /**
     * marqueePos is the label's pixel shift; marqueeRange is -1 until drawAt measures, 0 when the
     * label fits, else the overflow in pixels; marqueeDir is +1 or -1.
     */
    private int marqueePos = 0;
    private int marqueeRange = -1;
    private int marqueeDir = 1;

    /**
     * Set only at each reversal; the marquee moves once more than 1000 ms have passed since then,
     * so it pauses about a second at each end.
     */
    private long lastMarqueeTime = 0;

    private int clipLeft = 0;

    private int clipRight = 0;

    public ScrollPanel(int x, int y, int width, int height) {
        this(x, y, width, height, false);
    }

    /**
     * Inset one pixel per side: width 100 gives innerWidth 98 and originX x + 1.
     */
    public ScrollPanel(int x, int y, int width, int height, boolean border) {
        if (arrowWidth < 0) {
            arrowWidth = Painter.imageWidth(561);
            arrowHeight = Painter.imageHeight(561);
        }
        rightTextId = leftTextId = -1;
        rowHeight = 0;
        showRightIcon = showLeftIcon = false;
        totalWidth = width;
        totalHeight = height;
        left = x;
        top = y;
        originX = left + 1;
        originY = top + 1;
        innerWidth = totalWidth - 1 - 1;
        innerHeight = totalHeight - 1 - 1;
        verticalPad = 0;
        drawBorder = border;
        resetState();
    }

    public final boolean hasSelectable() {
        if (firstSelectable >= 0) {
            return true;
        }
        return false;
    }

    /**
     * Clears the selection on index, then steps backward, wrapping from below firstSelectable to
     * lastSelectable, until a selectable row turns up; e.g. first 2, last 5, index 2 gives 5. With
     * one selectable row it returns index itself.
     */
    public final int selectPrevious(int index) {
        int idx = index;
        itemAt(idx).selected = 0;
        do {
            idx--;
            if (idx < firstSelectable) {
                idx = lastSelectable;
            }
        } while (!itemAt(idx).isSelectable());
        itemAt(idx).selected = 1;
        onSelectionChanged(idx, index);
        return idx;
    }

    /**
     * Same walk forward, wrapping past lastSelectable to firstSelectable; e.g. first 2, last 5,
     * index 5 gives 2.
     */
    public final int selectNext(int index) {
        int idx = index;
        itemAt(idx).selected = 0;
        do {
            idx++;
            if (idx > lastSelectable) {
                idx = firstSelectable;
            }
        } while (!itemAt(idx).isSelectable());
        itemAt(idx).selected = 1;
        onSelectionChanged(idx, index);
        return idx;
    }

    /**
     * Items must be added before the first layout, which copies the list into rows once.
     */
    public final void addItem(ListRow row) {
        items.add(row);
        if (row.isSelectable()) {
            lastSelectable = items.size - 1;
            if (firstSelectable < 0) {
                firstSelectable = lastSelectable;
            }
        }
        if (row.isFramed() && maxFrameWidth < row.minWidth) {
            maxFrameWidth = row.minWidth;
        }
    }

    /**
     * The index is not range-checked here.
     */
    public final ListRow itemAt(int index) {
        if (rows != null) {
            return rows[index];
        }
        return (ListRow) items.get(index);
    }

    /**
     * scrollStep -1 means no animated scroll is running.
     */
    private final void resetState() {
        dragVelocity = 0;
        scrollOffset = 0;
        scrollable = false;
        contentHeight = 0;
        scrollLocked = false;
        scrollStep = -1;
    }

    public final void setLabel(int labelId) {
        setTextId(labelId, 1, 3);
    }

    public final void setLabelIds(int[] labelIds, int selected, int fontId) {
        String[] texts = new String[labelIds.length];
        for (int i = 0; i < labelIds.length; i++) {
            texts[i] = TextTable.get(labelIds[i]);
        }
        setLabels(texts, selected, fontId);
    }

    /**
     * Only the selected tab gets a width: textOffset less 7 px per tab plus one, e.g. innerWidth
     * 200 and 4 labels give 165; other tabs are drawn as 7-pixel steps.
     */
    public final void setLabels(String[] labels, int selected, int fontId) {
        this.labels = labels;
        this.selectedIndex = selected;
        this.fontId = fontId;
        labelWidths = new int[this.labels.length];
        textOffset = innerWidth;
        rowHeight = Painter.fontHeight(this.fontId) + 2;
        anchorIndex = this.selectedIndex;
        // The marquee bounds belong to the old label, so drawAt measures them again.
        marqueeRange = -1;
        marqueePos = 0;
        labelWidths[this.selectedIndex] = textOffset - (this.labels.length + 1) * 7;
    }

    /**
     * With both ids the header holds two lines spanning the inner width; with only the left id,
     * textOffset is that text's pixel width, used to place icons beside it. A negative leftId
     * leaves rowHeight and textOffset unchanged.
     */
    public final void setTextIds(int leftId, int rightId, int leftAlign, int rightAlign, int titleFontId) {
        this.leftTextId = leftId;
        this.rightTextId = rightId;
        this.leftAlign = leftAlign;
        this.rightAlign = rightAlign;
        if (this.leftTextId >= 0) {
            if (this.rightTextId >= 0) {
                rowHeight = (Painter.fontHeight(titleFontId) << 1) + 2;
                textOffset = innerWidth;
            } else {
                rowHeight = Painter.fontHeight(titleFontId) + 2;
                textOffset = Painter.stringWidth(titleFontId, TextTable.get(this.leftTextId));
            }
        }
        this.titleFontId = titleFontId;
    }

    public final void setTextId(int textId, int align, int titleFontId) {
        setTextIds(textId, -1, align, -1, titleFontId);
    }

    public final void setIcons(boolean left, boolean right) {
        showLeftIcon = left;
        showRightIcon = right;
    }

    public final void relayout() {
        layoutRows(true, true);
    }

    /**
     * hasSelection false keeps anySelected false, so an overflowing list grows the panel instead
     * of scrolling.
     */
    public final void relayoutFixed() {
        layoutRows(true, false);
    }

    /**
     * Leaves verticalPad as it was, so a short list is not re-centered.
     */
    public final void relayoutCentered() {
        layoutRows(false, true);
    }

    /**
     * fixed chooses vertical centering when nothing scrolls; hasSelection lets a selected row keep
     * an overflowing list scrollable.
     */
    private void layoutRows(boolean fixed, boolean hasSelection) {
        if (rows == null) {
            rows = new ListRow[items.size];
            items.toArray(rows);
        }
        scrollOffset = 0;
        dragVelocity = 0;
        contentHeight = 0;
        boolean anySelected = false;
        for (int i = 0; i < rows.length; i++) {
            ListRow row = rows[i];
            row.layout(innerWidth);
            contentHeight += row.height;
            if (hasSelection) {
                anySelected |= row.isSelected();
            }
            if (row.isFramed()) {
                row.frameWidth = maxFrameWidth;
            }
        }
        // Content must fit the space under the header row.
        scrollable = contentHeight > innerHeight - rowHeight;
        // Without a selected row the panel grows upward, keeping its bottom edge: top 100,
        // innerHeight 200, content 250, rowHeight 20 give bottom 300, innerHeight 270, top 30.
        if (scrollable && !anySelected) {
            top += innerHeight;
            innerHeight = contentHeight + rowHeight;
            top -= innerHeight;
            scrollable = false;
            originY = top + 1;
        }
        // A second pass at innerWidth less arrowWidth leaves room for the scrollbar; heights may
        // change, so contentHeight is summed again.
        if (scrollable) {
            contentHeight = 0;
            for (int i = 0; i < rows.length; i++) {
                ListRow row = rows[i];
                row.layout(innerWidth - arrowWidth);
                contentHeight += row.height;
            }
        }
        if (!scrollable && fixed) {
            // The shift binds after the subtractions, giving half the spare height: innerHeight
            // 200, rowHeight 20, content 100 give 40.
            verticalPad = innerHeight - rowHeight - contentHeight >> 1;
        }
        animState = 1;
        animTimer = 500;
    }

    /**
     * Stops key dragging only on panels with no selectable row; the argument is not read.
     */
    public final void resetDrag(int unused) {
        if (!hasSelectable()) {
            dragVelocity = 0;
        }
    }

    public final void update(int deltaMs) {
        if (animState == 1) {
            animTimer -= deltaMs;
            if (animTimer <= 0) {
                animState = 0;
            }
        }
        for (int i = 0; i < rows.length; i++) {
            rows[i].update(deltaMs);
        }
        if (!scrollable) {
            return;
        }
        // Linear scroll over 300 ms, computed before the step advances and snapped to the target
        // at the end; start 0, target -102400, step 150 give -51200.
        if (scrollStep >= 0) {
            scrollOffset = scrollStart + scrollStep * (scrollTarget - scrollStart) / 300;
            scrollStep += deltaMs;
            if (scrollStep >= 300) {
                scrollOffset = scrollTarget;
                scrollStep = -1;
            }
        }
        // Panels with selectable rows move only through scrollToRow.
        if (scrollLocked || hasSelectable()) {
            return;
        }
        // Key 1 alone gives positive velocity, scrolling toward the top; key 2 alone the other
        // way; both or neither stop.
        boolean up = GameState.canvas.isDown(1L);
        if (up == GameState.canvas.isDown(2L)) {
            dragVelocity = 0;
            return;
        }
        // Adds deltaMs / 5 scaled units per call (40 ms adds 8); velocity starts at 51200 and is
        // capped at 512000.
        int accel = 204800 * deltaMs / 1024000;
        if (up) {
            if (dragVelocity < 51200) {
                dragVelocity = 51200;
            }
            dragVelocity += accel;
            if (dragVelocity > 512000) {
                dragVelocity = 512000;
            }
        } else {
            if (dragVelocity > -51200) {
                dragVelocity = -51200;
            }
            dragVelocity -= accel;
            if (dragVelocity < -512000) {
                dragVelocity = -512000;
            }
        }
        scrollOffset += dragVelocity * deltaMs / 1000;
        // Clamped between 0 and where the last row meets the bottom; innerHeight 200, content 300,
        // rowHeight 20 give -120 px, i.e. -122880.
        if (scrollOffset > 0) {
            scrollOffset = 0;
        }
        if (scrollOffset < innerHeight - contentHeight - rowHeight << 10) {
            scrollOffset = innerHeight - contentHeight - rowHeight << 10;
        }
    }

    public final void draw(Painter painter) {
        drawAt(painter, 0, 0);
    }

    /**
     * Shifts the origin by the offsets, draws the header and trims it from the area, then the
     * frame, visible rows and scrollbar, and restores origin, height and clip.
     */
    private void drawAt(Painter g, int offsetX, int offsetY) {
        // Save original position/size
        int savedOriginX = originX;
        int savedOriginY = originY;
        int savedInnerHeight = innerHeight;

        // Apply offset temporarily
        originX += offsetX;
        originY += offsetY;

        // Tabs before the selected one stack from the left edge in 7-pixel steps, those after the
        // anchor from the right edge, then the selected tab with its label.
        if (labels != null) {
            g.setFont(fontId);
            g.fillColor = 16645629;
            g.paintMode = 3;
            g.strokeColor = 7631491;
            int xPos = originX;
            for (int i = 0; i < selectedIndex; i++) {
                g.fillRoundRect(xPos, originY, 14, rowHeight, 7, 7);
                xPos += 7;
            }
            g.strokeColor = 7631491;

            int selectedX = originX + textOffset - 14;
            for (int i = labels.length - 1; i > anchorIndex; i--) {
                g.fillRoundRect(selectedX, originY, 14, rowHeight, 7, 7);
                selectedX -= 7;
            }
            g.strokeColor = 7631491;
            // setLabels makes anchorIndex equal selectedIndex, in which case this loop runs zero
            // times.
            for (int i = anchorIndex; i > selectedIndex; i--) {
                selectedX -= labelWidths[i];
                g.fillRoundRect(selectedX, originY, 14 + labelWidths[i], rowHeight, 7, 7);
                g.drawString(labels[i], selectedX + 7 + (labelWidths[i] >> 1), originY + (rowHeight >> 1), 3);
            }
            g.strokeColor = 11250110;
            selectedX = originX + selectedIndex * 7;
            g.fillRoundRect(selectedX, originY, labelWidths[selectedIndex] + 14, rowHeight, 7, 7);
            // Label text sits 2 px above the tab centre; undone below.
            originY -= 2;
            // An overflowing label moves one pixel per draw, reverses and clamps at 0 and
            // marqueeRange, and is drawn clipped between clipLeft and clipRight.
            if (marqueeRange > 0) {
                if (System.currentTimeMillis() - lastMarqueeTime > 1000) {
                    marqueePos += marqueeDir;
                    if (marqueePos > marqueeRange) {
                        marqueePos = marqueeRange;
                        lastMarqueeTime = System.currentTimeMillis();
                        marqueeDir = -marqueeDir;
                    } else if (marqueePos < 0) {
                        marqueePos = 0;
                        lastMarqueeTime = System.currentTimeMillis();
                        marqueeDir = -marqueeDir;
                    }
                }
                int savedClipX = g.getClipX();
                int savedClipY = g.getClipY();
                int savedClipW = g.getClipWidth();
                int savedClipH = g.getClipHeight();
                g.setClip(clipLeft, 0, clipRight - clipLeft, 220);
                g.drawString(labels[selectedIndex],
                        clipLeft - marqueePos,
                        originY + (rowHeight >> 1), 6);
                g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
            }
            else if (marqueeRange == 0)
                g.drawString(labels[selectedIndex],
                        clipLeft, originY + (rowHeight >> 1), 3);
            else {
                // This call only measures: the clip spans the tab less 2 px per side and less an
                // arrow width where an arrow is drawn, and marqueeRange is the text width beyond
                // it. If it fits, the range becomes 0 and clipLeft moves to the middle for
                // centered drawing; no label text is drawn in this call.
                clipRight = selectedX + 14 + labelWidths[selectedIndex] - 2;
                if (!Framework.e && selectedIndex < labels.length - 1)
                    clipRight -= arrowWidth;
                clipLeft = selectedX + 2;
                if (selectedIndex > 0)
                    clipLeft += arrowWidth;
                marqueeRange = Painter.stringWidth(fontId,
                        labels[selectedIndex]) - (clipRight - clipLeft);
                if (marqueeRange < 0) {
                    marqueeRange = 0;
                    clipLeft += (clipRight - clipLeft) >> 1;
                }
            }
            originY += 2;
            if (selectedIndex > 0)
                g.drawImage(565, selectedX + 2, originY + (rowHeight >> 1), 6);
            if (!Framework.e
                    && selectedIndex < labels.length - 1)
                g.drawImage(566, selectedX + 14
                        + labelWidths[selectedIndex] - 2, originY + (rowHeight >> 1), 10);
            // Remaining area starts below the header.
            originY += rowHeight;
            innerHeight -= rowHeight;
        } else if (leftTextId >= 0) {
            g.setFont(titleFontId);
            int textX = 0;
            switch (leftAlign) {
                case 1:
                    textX = originX + (innerWidth >> 1);
                    break;
                case 4:
                    textX = originX + 12;
                    break;
                case 8:
                    textX = originX + innerWidth - 12;
                    break;
            }
            g.drawString(TextTable.get(leftTextId),
                    textX, originY + 1, leftAlign | 0x10);
            if (rightTextId >= 0) {
                // Moves the second line and icons 1 px down; originY is restored at the end.
                originY++;
                switch (rightAlign) {
                    case 1:
                        textX = originX + (innerWidth >> 1);
                        break;
                    case 4:
                        textX = originX;
                        break;
                    case 8:
                        textX = originX + innerWidth;
                        break;
                }
                g.drawString(TextTable.get(rightTextId),
                        textX, originY + 1 + Painter.fontHeight(titleFontId),
                        rightAlign | 0x10);
            }
            // The icons flank the text of the last line drawn, so textX moves to its left edge.
            int iconAlign = rightTextId >= 0 ? rightAlign : leftAlign;
            // E.g. a centered two-line header: originX + innerWidth/2 less textOffset/2 is
            // originX, so the icons sit just outside the inner width.
            if (iconAlign == 1) {
                textX -= textOffset >> 1;
            } else if (iconAlign == 8) {
                textX -= textOffset;
            }
            if (showLeftIcon) {
                g.drawImage(565, textX - 2, originY + (rowHeight >> 1), 10);
            }
            if (showRightIcon) {
                g.drawImage(566, textX + textOffset + 2, originY + (rowHeight >> 1), 6);
            }
            originY += rowHeight;
            innerHeight -= rowHeight;
        }
        int rowY = originY + verticalPad;
        int savedClipX = g.getClipX();
        int savedClipY = g.getClipY();
        int savedClipW = g.getClipWidth();
        int savedClipH = g.getClipHeight();
        int frameX = originX;
        int frameWidth = innerWidth;
        // The frame grows from the centre: timer 250 with innerWidth 200 gives width 100 at
        // originX + 50.
        if (animState == 1) {
            frameWidth = innerWidth * (500 - animTimer) / 500;
            frameX = originX + ((innerWidth - frameWidth) >> 1);
        }
        if (drawBorder) {
            g.paintMode = 1;
            g.strokeColor = 7631491;
            g.fillRoundRect(frameX, originY, frameWidth, innerHeight, 7, 7);
            g.fillColor = 16645629;
            g.paintMode = 2;
            g.fillRoundRect(frameX + 2, originY + 2,
                    frameWidth - 2 - 2, innerHeight - 2 - 2, 7, 7);
        }
        // Clipping to the growing frame hides rows outside it.
        g.setClip(frameX, originY, frameWidth, innerHeight);
        if (this.scrollable) {
            rowY += scrollOffset >> 10;
        }
        // Only rows overlapping the visible band are drawn, but rowY advances for every row.
        for (int i = 0; i < rows.length; i++) {
            ListRow row = rows[i];
            int rowBottom = rowY + row.height;
            if (rowY <= originY + innerHeight
                    && rowBottom > originY) {
                row.draw(g, originX, rowY);
            }
            rowY = rowBottom;
        }
        if (this.scrollable) {
            int barX;
            int barHeight;
            // With selectable rows the arrows sit at the right edge and the bar spans the height
            // less two arrows; otherwise originY drops one arrow, the bar loses four arrow heights
            // and shifts 3 px left.
            if (hasSelectable()) {
                barHeight = innerHeight - (arrowHeight << 1);
                barX = originX + innerWidth - (arrowWidth >> 1) - 1;
            } else {
                originY += arrowHeight;
                barHeight = innerHeight - (arrowHeight << 2);
                barX = originX + innerWidth - (arrowWidth >> 1) - 1 - 3;
            }
            // Up arrow while scrolled away from the top; down arrow while above the lower limit of
            // the header-trimmed area.
            if (scrollOffset < 0) {
                g.drawImage(561, hasSelectable() ? originX + innerWidth : barX + (arrowWidth >> 1), originY, 24);
            }
            if (scrollOffset > innerHeight - contentHeight << 10) {
                g.drawImage(562, hasSelectable() ? originX + innerWidth : barX + (arrowWidth >> 1), originY + barHeight + arrowHeight, 24);
            }
            g.strokeColor = 15244547;
            g.paintMode = 1;
            g.fillRect(barX, originY + arrowHeight, 1, barHeight);
            // Both factors are negative while scrolled: offset -50 px, innerHeight 200, content
            // 300 put the 10-px thumb halfway along barHeight - 10.
            int scrollBar = (scrollOffset >> 10) * (barHeight - 10) / (innerHeight - contentHeight);
            g.strokeColor = 16777215;
            g.fillRect(barX - 1, originY + arrowHeight + scrollBar, 3, 10);
        }
        // Restore position/size and clip
        originX = savedOriginX;
        originY = savedOriginY;
        innerHeight = savedInnerHeight;
        g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
    }

    /**
     * scrollStep 0 starts the 300 ms animation in update from the current offset.
     */
    private final void startScroll(int target) {
        scrollStep = 0;
        scrollStart = scrollOffset;
        scrollTarget = target;
    }

    /**
     * Velocity is positive when moving to a lower index, then the list animates to the new row.
     */
    private void onSelectionChanged(int newIndex, int oldIndex) {
        if (!scrollable) {
            return;
        }
        if (newIndex < oldIndex) {
            dragVelocity = 51200;
        } else if (newIndex > oldIndex) {
            dragVelocity = -51200;
        }
        scrollToRow(newIndex);
    }

    public final void scrollToRow(int index) {
        if (scrollable && hasSelectable()) {
            int savedY = originY;
            int savedH = innerHeight;
            // Trims the header as drawAt does so the visible height matches.
            if (labels != null || leftTextId >= 0) {
                originY += rowHeight;
                innerHeight -= rowHeight;
            }
            int rowTop = 0;
            int i = 0;
            // An index beyond the rows ends the loop with no scroll started.
            while (i < rows.length) {
                int rowBottom = rowTop + rows[i].height;
                if (i != index) {
                    rowTop = rowBottom;
                    i++;
                    continue;
                }
                // Spreads selectable rows over the scroll range, first at 0 and last at
                // contentHeight - innerHeight, then clamps so the row is fully visible; first 0,
                // last 10, index 5, content 400, inner 200 give 100, kept for a row from 180 to
                // 210.
                int target = 0;
                if (firstSelectable != lastSelectable) {
                    target = (index - firstSelectable) * (contentHeight - innerHeight) / (lastSelectable - firstSelectable);
                }
                if (target > rowTop) {
                    target = rowTop;
                }
                if (target < rowBottom - innerHeight) {
                    target = rowBottom - innerHeight;
                }
                // Unary minus binds before the shift, so this is the negated target scaled by
                // 1024.
                startScroll(-target << 10);
                break;
            }
            originY = savedY;
            innerHeight = savedH;
            return;
        }
    }

    /**
     * Jumps to the end of a running scroll; before any scroll has started scrollTarget is 0, so
     * this goes to the top.
     */
    public final void finishScroll() {
        scrollOffset = scrollTarget;
        scrollStep = -1;
    }
}
