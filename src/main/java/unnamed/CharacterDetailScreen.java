/*
 * Shows one unit's status page. setUnit reads the unit and the weapon and armor stored for it in
 * game.equipment, and turns them into twelve display strings. paint lays those strings out as rows
 * of icons, numbers, HP and MP bars and the two equipment names. handleKey and onBack pass input
 * to whichever of the two popups is selected; otherwise handleKey moves a cursor between the
 * weapon and armor rows. setUnit must run before the first paint, because paint reads unit and
 * labels without checking them.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.engine.Display2;
import app.scene.OptionList;
import app.scene.PagedTextBox;
import app.scene.Widget;

public final class CharacterDetailScreen extends Widget {
    Display2 canvas;
    String[] labels;
    /**
     * Indexed like labels. Slot 1 is never loaded and stays null, and paint never draws it because
     * labels[1], the class name, is drawn as plain text.
     */
    private Image[] icons;
    private Image portrait;
    Entity unit;
    GameScreen game;
    /**
     * Cursor row: 0 marks the weapon line (labels[10]) and 1 marks the armor line (labels[11]).
     */
    int tab;
    PagedTextBox infoPopup;
    OptionList menuPopup;
    /**
     * Either item may be null when findItem finds nothing for the stored id. setUnit then counts
     * that item's bonuses as 0 and shows 无 as its name.
     */
    ItemDef weaponItem;
    ItemDef armorItem;

    /**
     * Loads icons "/string/0.png" to "/string/11.png", skipping 1. Both popups report to gameState
     * as their listener, so selections made in them are handled by GameScreen rather than here.
     */
    public CharacterDetailScreen(GameScreen gameState, Display2 canvas, int width, int height) {
        this.canvas = canvas;
        this.game = gameState;
        this.setSize(width, height);
        this.setSoftKeys((byte) 0, (byte) 1);
        this.icons = new Image[12];
        for (int i = 0; i < this.icons.length; ++i) {
            if (i != 1) {
                this.icons[i] = Display2.loadImage("/string/" + i + ".png");
            }
        }
        this.menuPopup = new OptionList(new String[]{"卸载", "装备资料"}, null, null, null, canvas);
        this.menuPopup.setListener(gameState);
        this.menuPopup.setSoftKeys((byte) 0, (byte) 1);
        this.menuPopup.resetScroll();
        this.infoPopup = new PagedTextBox(canvas, false);
        this.infoPopup.setListener(gameState);
        this.infoPopup.setSoftKeys((byte) 0, (byte) -1);
        this.infoPopup.resetScroll();
    }

    /**
     * Labels are filled by index: 0 level, 1 class name, 2 itemCounts[0], 3 hp/maxHp, 4 mp/maxMp,
     * 5 exp over exp needed, 6 to 9 attack, defense, agility and wisdom, and 10 and 11 the item
     * names. Each stat adds both items' bonuses; for example attack 12 with weapon bonus 5 and no
     * armor gives "17".
     */
    public final void setUnit(Entity unit) {
        this.unit = unit;
        this.labels = null;
        this.labels = new String[12];
        byte weaponId = 0;
        byte armorId = 0;
        // Only entity ids 0 to 3 have equipment. equipment stores two bytes per id: the weapon at
        // 2*id and the armor at 2*id+1. Other units get id 0 for both.
        if (unit.entityId <= 3) {
            weaponId = this.game.equipment[unit.entityId << 1];
            armorId = this.game.equipment[(unit.entityId << 1) + 1];
        }
        this.weaponItem = ItemDef.findItem(weaponId);
        this.armorItem = ItemDef.findItem(armorId);
        // unit.profession indexes this three-entry array, so it must be 0, 1 or 2.
        String[] classNames = new String[]{"战士", "法师", "牧师"};
        this.labels[0] = unit.level + "";
        this.labels[1] = classNames[unit.profession];
        this.labels[2] = this.game.itemCounts[0] + "";
        this.labels[3] = unit.hp + "/" + unit.maxHp;
        this.labels[4] = unit.mp + "/" + unit.maxMp;
        this.labels[5] = unit.exp + "/" + unit.expToNextLevel();
        this.labels[6] = (unit.attack + (this.weaponItem != null ? this.weaponItem.attackBonus : 0)
                + (this.armorItem != null ? this.armorItem.attackBonus : 0)) + "";
        this.labels[7] = (unit.defense + (this.weaponItem != null ? this.weaponItem.defenseBonus : 0)
                + (this.armorItem != null ? this.armorItem.defenseBonus : 0)) + "";
        this.labels[8] = (unit.agility + (this.weaponItem != null ? this.weaponItem.agilityBonus : 0)
                + (this.armorItem != null ? this.armorItem.agilityBonus : 0)) + "";
        this.labels[9] = (unit.wisdom + (this.weaponItem != null ? this.weaponItem.wisdomBonus : 0)
                + (this.armorItem != null ? this.armorItem.wisdomBonus : 0)) + "";
        this.labels[10] = this.weaponItem == null ? "无" : this.weaponItem.name;
        this.labels[11] = this.armorItem == null ? "无" : this.armorItem.name;
        // The portrait is fetched only while none is held. A later call with a different unit
        // keeps the first portrait.
        if (this.portrait == null) {
            this.portrait = unit.getFaceImage();
        }
    }

    /**
     * With only two cursor positions, key 1 and key 2 both just toggle tab. For example, tab 0
     * with key 1 becomes -1 and wraps to 1, the same result key 2 gives.
     */
    public final void handleKey(int keyCode) {
        if (this.menuPopup.selected) {
            this.menuPopup.handleKey(keyCode);
        } else if (this.infoPopup.selected) {
            this.infoPopup.handleKey(keyCode);
        } else if (keyCode == 1) {
            --this.tab;
            if (this.tab < 0) {
                this.tab = 1;
            }
        } else if (keyCode == 2) {
            ++this.tab;
            if (this.tab > 1) {
                this.tab = 0;
            }
        }

    }

    /**
     * Returns false when a popup was open. In that case it closes the popup, gives focus back to
     * this screen and clears the canvas keys. Returns true only when no popup is open.
     */
    public final boolean onBack() {
        if (this.menuPopup.selected) {
            this.menuPopup.select(false, this.canvas);
            this.select(true, this.canvas);
            this.canvas.clearKeys();
            return false;
        } else if (this.infoPopup.selected) {
            this.infoPopup.select(false, this.canvas);
            this.select(true, this.canvas);
            this.canvas.clearKeys();
            return false;
        } else {
            return true;
        }
    }

    public final boolean animate() {
        return true;
    }

    /**
     * Top block: the portrait, then the name, level digits and icon 0 beside it, the class name
     * and icons[2] with itemCounts[0]. Below a double separator come the HP and MP bars, then
     * another separator, exp, attack and defense, agility and wisdom, and finally the weapon and
     * armor lines.
     */
    public final void paint(Graphics g) {
        Widget.drawFrame(this.x, this.y, this.width, this.height, g);
        g.setClip(this.x, this.y, Display2.width, Display2.height);
        g.setColor(16777215);
        int labelX = this.x + Widget.cornerWidth + 2;
        int labelY = this.y + Widget.cornerHeight;
        int portraitX = labelX;
        // Half the height of icon 0. The drawNumber rows are offset by this so the digits line up
        // with the icons.
        int halfIconHeight = this.icons[0].getHeight() >> 1;
        int portraitWidth = 0;
        // Without a portrait the width is 0 and the height stays 48, so the stats still start
        // where they would below a 48-pixel face.
        int portraitHeight = 48;
        if (this.portrait != null) {
            portraitWidth = this.portrait.getWidth();
            portraitHeight = this.portrait.getHeight();
            g.setClip(labelX, labelY, portraitWidth, portraitHeight);
            g.drawImage(this.portrait, labelX, labelY, Graphics.TOP | Graphics.LEFT);
        }

        int textX = portraitX + portraitWidth;
        textX += 2;
        g.setClip(0, 0, this.game.viewWidth, this.game.viewHeight);
        g.drawString(this.unit.name, textX, labelY, Graphics.TOP | Graphics.LEFT);
        textX += Display2.font.stringWidth(this.unit.name) + 4;
        // drawNumber's return value is added to textX, so icon 0 lands right after the level
        // digits.
        textX += this.game.drawNumber(this.labels[0], textX, labelY + halfIconHeight, 1);
        g.drawImage(this.icons[0], textX, labelY + Display2.halfFontHeight, Graphics.VCENTER | Graphics.LEFT);
        textX = labelX + portraitWidth;
        textX += 2;
        int rowY = labelY + Display2.fontHeight + 1;
        g.setColor(16777215);
        g.drawString(this.labels[1], textX, rowY, Graphics.TOP | Graphics.LEFT);
        rowY += Display2.fontHeight + 1;
        g.drawImage(this.icons[2], textX, rowY, Graphics.TOP | Graphics.LEFT);
        textX += this.icons[2].getWidth() + 2;
        this.game.drawNumber(this.labels[2], textX, rowY, 1);
        g.setColor(13311);
        // Resets to just below the portrait block, whatever height the name rows used, plus 6
        // pixels before the separator.
        rowY = this.y + Widget.cornerHeight + portraitHeight + 2;
        rowY += 4;
        g.setColor(3682344);
        // Separators span the frame's inner width: a dark line with a light line under it.
        g.drawLine(labelX, rowY, labelX + this.width - (Widget.cornerWidth << 1) - 4, rowY);
        g.setColor(13421772);
        g.drawLine(labelX, rowY + 1, labelX + this.width - (Widget.cornerWidth << 1) - 4, rowY + 1);
        rowY += 2;
        // Bar width follows widget width. For example, width 220 passes the 208 test but not 240,
        // so the bar is 80.
        int barWidth = 60;
        if (this.width >= 208) {
            barWidth = 80;
        }

        if (this.width >= 240) {
            barWidth = 100;
        }

        g.drawImage(this.icons[3], labelX, rowY + Display2.halfFontHeight, Graphics.VCENTER | Graphics.LEFT);
        textX = labelX + this.icons[3].getWidth() + 2;
        // The fill is hp's share of barWidth. For example, barWidth 80, hp 30 and maxHp 120 give
        // 80*30*10000 = 24,000,000, divided by 120 is 200,000, divided by 10000 is 20 pixels.
        Entity.drawBar(textX, rowY + 4, barWidth, 8, barWidth * this.unit.hp * 10000 / this.unit.maxHp / 10000, 16777215, 16711680, g);
        this.game.drawNumber(this.labels[3], textX + barWidth + 4, rowY + halfIconHeight, 1);
        // Each stat row advances 14 pixels (13 + 1).
        rowY += 13;
        rowY += 1;
        g.drawImage(this.icons[4], labelX, rowY + Display2.halfFontHeight, Graphics.VCENTER | Graphics.LEFT);
        textX = labelX + this.icons[4].getWidth() + 2;
        // The MP bar is drawn here instead of with Entity.drawBar. It has a white outline
        // barWidth+1 wide and a blue fill inset by one pixel and 7 high.
        int mpBarWidth = barWidth * this.unit.mp * 10000 / this.unit.maxMp / 10000;
        g.setColor(16777215);
        g.drawRect(textX, rowY + 4, barWidth + 1, 8);
        g.setColor(13311);
        g.fillRect(textX + 1, rowY + 4 + 1, mpBarWidth, 7);
        this.game.drawNumber(this.labels[4], textX + barWidth + 4, rowY + halfIconHeight, 1);
        rowY += 13;
        rowY += 1;
        rowY += 4;
        g.setColor(3682344);
        g.drawLine(labelX, rowY, labelX + this.width - (Widget.cornerWidth << 1) - 4, rowY);
        g.setColor(13421772);
        g.drawLine(labelX, rowY + 1, labelX + this.width - (Widget.cornerWidth << 1) - 4, rowY + 1);
        rowY += 2;
        g.drawImage(this.icons[5], labelX, rowY + Display2.halfFontHeight, Graphics.VCENTER | Graphics.LEFT);
        textX = labelX + this.icons[5].getWidth() + 2;
        this.game.drawNumber(this.labels[5], textX, rowY + halfIconHeight, 1);
        rowY += 13;
        rowY += 1;
        g.drawImage(this.icons[6], labelX, rowY + Display2.halfFontHeight, Graphics.VCENTER | Graphics.LEFT);
        textX = labelX + this.icons[6].getWidth() + 2;
        this.game.drawNumber(this.labels[6], textX, rowY + halfIconHeight, 1);
        // The second stat column starts 8 pixels left of half the screen width past labelX.
        textX = labelX + (Display2.width >> 1) - 8;
        g.drawImage(this.icons[7], textX, rowY + Display2.halfFontHeight, Graphics.VCENTER | Graphics.LEFT);
        textX += this.icons[7].getWidth() + 2;
        this.game.drawNumber(this.labels[7], textX, rowY + halfIconHeight, 1);
        rowY += 13;
        rowY += 1;
        g.drawImage(this.icons[8], labelX, rowY + Display2.halfFontHeight, Graphics.VCENTER | Graphics.LEFT);
        textX = labelX + this.icons[8].getWidth() + 2;
        this.game.drawNumber(this.labels[8], textX, rowY + halfIconHeight, 1);
        textX = labelX + (Display2.width >> 1) - 8;
        g.drawImage(this.icons[9], textX, rowY + Display2.halfFontHeight, Graphics.VCENTER | Graphics.LEFT);
        textX += this.icons[9].getWidth() + 2;
        this.game.drawNumber(this.labels[9], textX, rowY + halfIconHeight, 1);
        rowY += 13;
        rowY += 1;
        g.setColor(16777215);
        g.drawImage(this.icons[10], labelX, rowY + Display2.halfFontHeight, Graphics.VCENTER | Graphics.LEFT);
        textX = labelX + this.icons[10].getWidth() + 2;
        g.drawString(this.labels[10], textX, rowY, Graphics.TOP | Graphics.LEFT);
        // The cursor is drawn at x 0 beside the selected line. The clip is then narrowed back to
        // the widget's width and height.
        if (this.tab == 0) {
            Widget.cursorImage.draw(0, rowY, g);
            g.setClip(0, 0, this.width, this.height);
        }

        rowY += Display2.fontHeight + 1;
        ++rowY;
        g.drawImage(this.icons[11], labelX, rowY + Display2.halfFontHeight, Graphics.VCENTER | Graphics.LEFT);
        textX = labelX + this.icons[11].getWidth() + 2;
        g.drawString(this.labels[11], textX, rowY, Graphics.TOP | Graphics.LEFT);
        if (this.tab == 1) {
            Widget.cursorImage.draw(0, rowY, g);
            g.setClip(0, 0, this.width, this.height);
        }

        // The cursor animation advances only while the menu popup is closed, so it holds still
        // while the menu is shown.
        if (this.menuPopup.selected) {
            this.menuPopup.paint(g);
        } else {
            Widget.cursorImage.nextFrame();
        }

        if (this.infoPopup.selected) {
            this.infoPopup.paint(g);
        }

        // Every paint forces game.viewMode to 1.
        if (this.game.viewMode != 1) {
            this.game.viewMode = 1;
        }

    }
}
