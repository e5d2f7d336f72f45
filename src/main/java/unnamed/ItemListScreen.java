/*
 * A full-screen item list. It has a title row, a scrolling list of names with an optional price or
 * count column, and a bottom pane showing the selected item's wrapped description. Rows live in
 * parallel arrays: itemNames and itemTypes, plus the itemPrices strings. addItem and removeItem
 * rebuild these arrays, then reset the selection to row 0 and refresh the pane through
 * showItemDetail and setDetailText. All layout positions are computed once in the constructor from
 * the screen size. handleKey moves the selection or scrolls the pane, or forwards keys to the
 * popup while it is selected.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import game.engine.Display2;
import app.scene.OptionList;
import app.scene.Widget;

public final class ItemListScreen extends Widget {
    String title;
    String[] itemNames = new String[0];
    /**
     * Item ids. They are passed to ItemDef.findItem and used to index game.itemCounts. addItem
     * keeps them unique.
     */
    byte[] itemTypes = new byte[0];
    String[] itemPrices = new String[0];
    /**
     * The wrapped description. detailScroll is the first line shown, and pageSize lines are shown
     * from there.
     */
    private String[] detailLines = new String[0];
    private int titleX;
    private int titleY;
    private int visibleRows;
    int selectedIndex;
    private int listX;
    private int listY;
    private int listWidth;
    private int listHeight;
    /**
     * Either 4 (height 240 or more) or 3. It is the number of description lines shown at once and
     * limits how far keys 3 and 9 can scroll.
     */
    private int pageSize;
    private int detailScroll;
    private int detailX;
    private int detailY;
    private int detailWidth;
    private int detailHeight;
    /**
     * When both flags are set, showPrice wins in the header and in every row.
     */
    boolean showCount;
    boolean showPrice;
    OptionList popup;
    GameScreen game;
    Display2 canvas;

    public ItemListScreen(OptionList popup, GameScreen game, Display2 canvas) {
        this.popup = popup;
        this.game = game;
        this.canvas = canvas;
        setSize(Display2.width, Display2.height);
        if (this.height >= 240) {
            this.pageSize = 4;
        } else {
            this.pageSize = 3;
        }
        this.titleX = this.x + Widget.getCornerWidth() + 2;
        this.titleY = this.y + Widget.getCornerHeight() + 2;
        this.listX = this.x + Widget.getCornerWidth() + 1;
        this.listWidth = this.width - (Widget.getCornerWidth() << 1) - 4;
        // The list starts below the title row. The 4 extra pixels hold the separator that paint
        // draws at listY-4 and listY-3.
        this.listY = this.y + Widget.getCornerHeight() + 1 + Display2.fontHeight + 2 + 1 + 4;
        this.detailX = this.listX;
        // Detail area holds pageSize text lines, each Display2.fontHeight high plus one pixel gap above
        // each and below the last. With fontHeight 12 and pageSize 4 that is 48 + 5 = 53.
        this.detailWidth = this.listWidth;
        this.detailHeight = Display2.fontHeight * this.pageSize + (this.pageSize + 1);
        this.detailY = this.y + this.height - Widget.getCornerHeight() - 2 - this.detailHeight;
        // List height is what remains after both frame corners, the detail area, the title row and
        // 4 pixels. visibleRows then divides it by the row pitch Display2.fontHeight + 2.
        this.listHeight = this.height - (Widget.getCornerHeight() << 1) - this.detailHeight - Display2.fontHeight - 4;
        // Example, assuming a height of 240, cornerHeight 8 and fontHeight 12: detailHeight is 53,
        // listHeight is 240-16-53-12-4 = 155, and visibleRows is 155/14 = 11.
        this.visibleRows = this.listHeight / (Display2.fontHeight + 2);
    }

    /**
     * Shifts later entries down over index, then truncates by one. itemPrices is shifted with them
     * but not shrunk, so it stays at least as long as the names.
     */
    final void removeItem(int index) {
        // index must name an existing row, and the list must not be empty, because the new arrays
        // are one shorter.
        int i;
        for (i = index; i < this.itemNames.length - 1; i++) {
            this.itemNames[i] = this.itemNames[i + 1];
            this.itemTypes[i] = this.itemTypes[i + 1];
            this.itemPrices[i] = this.itemPrices[i + 1];
        }
        String[] names = new String[this.itemNames.length - 1];
        byte[] types = new byte[this.itemNames.length - 1];
        System.arraycopy(this.itemNames, 0, names, 0, names.length);
        System.arraycopy(this.itemTypes, 0, types, 0, types.length);
        this.itemNames = names;
        this.itemTypes = types;
        // Selection and scroll always go back to the first row. When the list is now empty, the
        // pane is cleared.
        this.selectedIndex = 0;
        this.detailScroll = 0;
        if (this.itemNames.length > 0) {
            this.showItemDetail(this.selectedIndex);
        } else {
            this.setDetailText("");
        }
    }

    /**
     * The list must not be empty, or indexing row selectedIndex fails.
     */
    public final int getSelectedType() {
        return this.itemTypes[this.selectedIndex];
    }

    /**
     * Appends a row unless itemType is already listed. In that case the call returns at once and
     * the new name and price are dropped.
     */
    final void addItem(String itemName, byte itemType, short price) {
        int i;
        for (i = 0; i < this.itemNames.length; i++) {
            if (this.itemTypes[i] == itemType) {
                return;
            }
        }
        String[] names = new String[this.itemNames.length + 1];
        byte[] types = new byte[this.itemNames.length + 1];
        String[] prices = new String[this.itemNames.length + 1];
        System.arraycopy(this.itemNames, 0, names, 0, this.itemNames.length);
        System.arraycopy(this.itemTypes, 0, types, 0, this.itemTypes.length);
        // Only itemNames.length prices are copied, because itemPrices can be longer than the names
        // after removeItem.
        System.arraycopy(this.itemPrices, 0, prices, 0, this.itemNames.length);
        names[names.length - 1] = itemName;
        types[types.length - 1] = itemType;
        // In shop-mall mode (busy2) the stored price is the text "0元" instead of the given price.
        prices[prices.length - 1] = this.game.busy2 ? "0元" : price + "";
        this.itemNames = names;
        this.itemTypes = types;
        this.itemPrices = prices;
        this.selectedIndex = 0;
        this.detailScroll = 0;
        // Always true right after an append, so the pane shows the first row's item.
        if (this.itemNames.length > 0) {
            this.showItemDetail(this.selectedIndex);
        } else {
            this.setDetailText("");
        }
    }

    /**
     * In price mode the text gets a holding-count line from game.itemCounts between the
     * description and describe(). findItem's result is used unchecked, so the type must resolve to
     * an item.
     */
    final void showItemDetail(int index) {
        ItemDef currentItem = ItemDef.findItem(this.itemTypes[index]);
        String detailText = null;
        if (this.showPrice) {
            detailText = currentItem.description + "\n持有量:"
                    + this.game.itemCounts[this.itemTypes[index]] + currentItem.describe();
        } else {
            detailText = currentItem.description + currentItem.describe();
        }
        this.setDetailText(detailText);
    }

    private void setDetailText(String text) {
        this.detailScroll = 0;
        Vector lines = new Vector();
        // Wraps to 14 pixels less than the pane width. The pane's right edge is where paint draws
        // the "3" and "9" markers.
        Display2.wrapText(lines, text, this.detailWidth - 2 - 12);
        this.detailLines = null;
        this.detailLines = new String[lines.size()];
        lines.copyInto(this.detailLines);
    }

    /**
     * Returns true only when a popup was open and has now been closed with focus handed back to
     * this list. Returns false when there is no popup or it was not selected.
     */
    final boolean closePopup() {
        if (this.popup == null) {
            return false;
        }
        if (this.popup.selected) {
            this.popup.select(false, this.canvas);
            this.select(true, this.canvas);
            this.canvas.clearKeys();
            return true;
        }
        return false;
    }

    public final void handleKey(int keyCode) {
        // keys '3' and '9' scroll the description text
        if (keyCode == Canvas.KEY_NUM3) {
            if (this.detailScroll > 0) {
                --this.detailScroll;
            }
        } else if (keyCode == Canvas.KEY_NUM9) {
            // For example, with 6 lines and pageSize 4, the scroll goes 0, 1, 2 and then stops,
            // because 2 + 4 = 6.
            if (this.detailScroll + this.pageSize < this.detailLines.length) {
                ++this.detailScroll;
            }
        } else {
            // Keys 3 and 9 are tested before this, so they scroll the pane even while the popup is
            // open. All other keys go to the popup.
            if (this.popup != null && this.popup.selected) {
                this.popup.handleKey(keyCode);
                return;
            }
            // Keys 1 and 2 wrap around the list. Key 1 on row 0 jumps to the last row, and key 2
            // on the last row jumps to row 0.
            if (keyCode == 1) {
                --this.selectedIndex;
                if (this.selectedIndex < 0) {
                    this.selectedIndex = this.itemNames.length - 1;
                }
                if (this.itemNames.length > 0) {
                    this.showItemDetail(this.selectedIndex);
                }
            } else if (keyCode == 2) {
                ++this.selectedIndex;
                if (this.selectedIndex == this.itemNames.length) {
                    this.selectedIndex = 0;
                }
                if (this.itemNames.length > 0) {
                    this.showItemDetail(this.selectedIndex);
                }
            }
        }
    }

    public final boolean animate() {
        return true;
    }

    public final void paint(Graphics g) {
        Widget.drawFrame(this.x, this.y, this.width, this.height, g);
        g.setColor(16777215);
        g.drawString(this.title, this.titleX, this.titleY, Graphics.TOP | Graphics.LEFT);
        if (this.showPrice) {
            g.drawString("价格", this.titleX + this.listWidth, this.titleY, Graphics.TOP | Graphics.RIGHT);
        } else if (this.showCount) {
            g.drawString("数量", this.titleX + this.listWidth, this.titleY, Graphics.TOP | Graphics.RIGHT);
        }
        g.setColor(3682344);
        g.drawLine(this.listX, this.listY - 4, this.listX + this.listWidth, this.listY - 4);
        g.setColor(13421772);
        g.drawLine(this.listX, this.listY - 3, this.listX + this.listWidth, this.listY - 3);
        // The list scrolls only as far as needed to keep the selection as the last visible row.
        // For example, with visibleRows 5 and selectedIndex 7, rows 3 to 7 are drawn.
        int startIndex = this.selectedIndex - this.visibleRows + 1;
        if (startIndex < 0) {
            startIndex = 0;
        }
        int itemCount = this.itemNames.length;
        g.setColor(1118481);
        int row = startIndex;
        int yOffset = 0;
        while (row < startIndex + this.visibleRows && row < itemCount) {
            // The selected row gets a filled highlight behind its text, then the text colour is
            // restored for the following rows.
            if (row == this.selectedIndex) {
                g.setColor(16776414);
                g.fillRect(this.listX, this.listY + yOffset, this.listWidth, Display2.fontHeight);
                g.setColor(1118481);
                g.drawString(this.itemNames[row], this.listX, this.listY + yOffset, Graphics.TOP | Graphics.LEFT);
                if (this.showPrice) {
                    g.drawString(this.itemPrices[row], this.listX + this.listWidth, this.listY + yOffset, Graphics.TOP | Graphics.RIGHT);
                } else if (this.showCount) {
                    g.drawString(this.game.itemCounts[this.itemTypes[row]] + "", this.listX + this.listWidth, this.listY + yOffset, Graphics.TOP | Graphics.RIGHT);
                }
                g.setColor(1118481);
            } else {
                g.drawString(this.itemNames[row], this.listX, this.listY + yOffset, Graphics.TOP | Graphics.LEFT);
                if (this.showPrice) {
                    g.drawString(this.itemPrices[row], this.listX + this.listWidth, this.listY + yOffset, Graphics.TOP | Graphics.RIGHT);
                } else if (this.showCount) {
                    g.drawString(this.game.itemCounts[this.itemTypes[row]] + "", this.listX + this.listWidth, this.listY + yOffset, Graphics.TOP | Graphics.RIGHT);
                }
            }
            ++row;
            // Rows are drawn at a pitch of Display2.fontHeight + 1, while visibleRows was computed with
            // + 2. This leaves spare space at the bottom of the list.
            yOffset = (yOffset + (Display2.fontHeight + 1));
        }
        // The description pane begins with the same dark-over-light double line used under the
        // title.
        int detailTop = this.detailY + 1;
        g.setColor(3682344);
        g.drawLine(this.detailX, detailTop, this.detailX + this.detailWidth, detailTop);
        g.setColor(13421772);
        g.drawLine(this.detailX, detailTop + 1, this.detailX + this.detailWidth, detailTop + 1);
        detailTop += 1;
        g.setColor(1118481);
        int line = this.detailScroll;
        yOffset = 0;
        while (line < this.detailScroll + this.pageSize && line < this.detailLines.length) {
            g.drawString(this.detailLines[line], this.detailX + 1, detailTop + yOffset + 1, Graphics.TOP | Graphics.LEFT);
            ++line;
            yOffset = (yOffset + (Display2.fontHeight + 1));
        }
        // An up marker shows when rows above are hidden, and a down marker when more rows remain
        // than fit. Each animates only while it is shown.
        if (startIndex > 0) {
            Widget.highlightImage.draw((this.width >> 1) - 6, this.listY - 12, g);
            Widget.highlightImage.nextFrame();
        }
        if (itemCount - startIndex > this.visibleRows) {
            Widget.shadowImage.draw((this.width >> 1) - 6, this.listY + this.listHeight - 12, g);
            Widget.shadowImage.nextFrame();
        }

        // Resets the clip to the widget so the scroll hints and popup are not cut off by earlier
        // clipping.
        g.setClip(this.x, this.y, this.width, this.height);
        g.setColor(16777215);
        // These hints use the same bounds as keys 3 and 9 in handleKey, so each appears only when
        // that key would scroll.
        if (this.detailScroll > 0) {
            g.drawString("3", this.detailX + this.detailWidth, detailTop, Graphics.TOP | Graphics.RIGHT);
        }
        if (this.detailScroll + this.pageSize < this.detailLines.length) {
            g.drawString("9", this.detailX + this.detailWidth, detailTop + this.detailHeight, Graphics.BOTTOM | Graphics.RIGHT);
        }

        if (this.popup != null && this.popup.selected) {
            this.popup.paint(g);
        }
        // Every paint forces game.viewMode to 1.
        if (this.game.viewMode != 1) {
            this.game.viewMode = 1;
        }
    }
}
