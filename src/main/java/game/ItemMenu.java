/*
 * A full-screen MIDP canvas for the party menu. It draws one or two character panels with level,
 * HP, MP and gold read from GameConfig. Depending on mode, it adds an item list to use, a
 * weapon-or-armor picker that equips entries from GameConfig lists, a two-row list from
 * GameConfig.swordStyles with one HP-restoring entry, or a stat sheet. keyPressed is the only
 * input path: it moves the cursor fields, switches mode and state, and calls useItem,
 * applyEquipment or clampStats, which write straight into GameConfig's static fields, then
 * repaints. In state 1, paint reloads items and itemCount from GameConfig, so keyPressed acts on
 * the list the last paint built.
 */
package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All menu state lives in fields, so paint and keyPressed, which the platform calls separately,
 * see the same mode, cursor and list.
 */
public final class ItemMenu extends Canvas {

    private Font boldFont;
    private Image itemsImage;
    private Image backImage;
    private Image coverImage;
    private Font font;
    /**
     * Screen kind: 0 item use, 1 weapon-or-armor choice, 2 swordStyles list, 3 stat sheet, 4
     * weapon list, 5 armor list. FIRE moves mode 1 to 4 or 5, and equipping moves it back to 1.
     */
    private byte mode;
    /**
     * 0 is panel level, where the target may move; 1 is browsing the list; 2 waits for a second
     * FIRE to confirm. Mode 0 starts at 1.
     */
    private byte state;
    /**
     * Visible row of the arrow. It runs 0..3 for paged lists and 0..1 in mode 2; DOWN wraps it
     * from 4 to 0 while advancing pageOffset.
     */
    private byte cursorRow;
    /**
     * Page of four rows; screen row r shows entry r + 4 * pageOffset.
     */
    private byte pageOffset;
    /**
     * Absolute index of the highlighted entry, kept equal to cursorRow + 4 * pageOffset by the UP
     * and DOWN steps. FIRE reads items at this index.
     */
    private byte itemIndex;
    /**
     * Mode 1 selection, 0 for weapon and 1 for armor; it also picks the arrow's row in the header.
     */
    private byte choice;
    /**
     * Party column acted on, 0 or 1. RIGHT raises it only while columns is 2.
     */
    private byte target;
    /**
     * Frame of the 16-pixel icon strip used for list rows; it is set from the same byte passed to
     * GameConfig.getEntries.
     */
    private byte category;
    /**
     * Name of the row last drawn. The effect box appears only when this is non-empty, so it stays
     * hidden until some row has been drawn.
     */
    private String selectedName;
    private String selectedCount;
    /**
     * Number of panels drawn, taken from GameConfig.partySize once. paint forces it to 1 in mode
     * 1, and nothing raises it again for this menu.
     */
    private byte columns;
    /**
     * Effect labels indexed by itemId. Index 18 is the fallback for any name setItemIdByName does
     * not list.
     */
    public String[] effects;
    /**
     * Index into effects for the row under the cursor; paint refreshes it.
     */
    public int itemId;
    /**
     * Last weapon and armor equipped through this menu. Both start empty, so equipping one slot
     * leaves the other slot's bonus untouched in applyEquipment.
     */
    private String weaponName;
    private String armorName;
    /**
     * Scratch holder for each number handed to drawNumber.
     */
    private int value;
    /**
     * Size of the current list, read from a GameConfig collection in paint. It stays 0 until a
     * list has been painted, and FIRE checks it before indexing items.
     */
    private int itemCount;
    /**
     * Set when an action waits for confirmation; a FIRE with it set runs the action.
     */
    private boolean confirmPending;
    /**
     * Rows of [name, count as a decimal string] from GameConfig.getEntries.
     */
    private String[][] items;

    public ItemMenu(byte mode) {
        this.itemCount = 0;
        this.boldFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
        this.font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        this.itemId = 0;
        this.effects = new String[]{"攻+5", "攻+15", "攻+25", "攻+30", "攻+35", "攻+40", "防+10", "防+15", "防+20", "防+35", "防+45", "防+50", "HP+500", "HP+300,MP+300", "HP+1000", "HP+500,MP+500", "单人复活", "HP,MP全满", "组合使用"};
        this.setFullScreenMode(true);
        this.mode = mode;
        // Mode 0 skips panel level so the item list is shown at once.
        if (mode == 0) {
            this.state = 1;
        }
        try {
            this.itemsImage = Image.createImage("/res/things2.png");
            this.backImage = Image.createImage("/res/back.png");
            this.coverImage = Image.createImage("/res/backcover.png");
        } catch (Exception ex) {
        }
        this.selectedName = "";
        this.selectedCount = "";
        this.weaponName = "";
        this.armorName = "";
        this.columns = GameConfig.partySize;
    }

    public final void paint(final Graphics g) {
        // Shifts all drawing up two pixels; the matching translate at the end restores the origin
        // for the next paint.
        g.translate(0, -2);
        System.gc();
        g.drawImage(this.backImage, 0, 0, 0);
        // This overwrites the field rather than a local copy, so columns stays 1 for later paints
        // in modes 4 and 5 too.
        if (this.mode == 1) {
            this.columns = 1;
        }
        for (byte column = 0; column < this.columns; ++column) {
            g.setColor(16777215);
            g.setFont(this.font);
            g.setClip(5 + 82 * column, 13, 88, 176);
            g.drawImage(GameCanvas.heroBody, 5 + 82 * column, 13, 0);
            // The 30x35 window sits at 7 + 82 * column, while the portrait strip is placed at -23
            // + 112 * column. Column 0 draws the strip at -23 and shows its pixels 30..59; column
            // 1 draws it at 89, the window's own x, and shows pixels 0..29.
            g.setClip(3 + 82 * column + 4, 7, 30, 35);
            g.drawImage(GameCanvas.portraitImage, -23 + 82 * column + 30 * column, 7, 0);
            if (this.mode == 3) {
                final int height = this.font.getHeight();
                // Labels are lifted 20 pixels and spaced by font height plus 5, the same step the
                // mode 3 numbers use further down.
                g.translate(0, -20);
                g.setClip(8 + 80 * column, 90, 60, height);
                g.drawString("攻击力", 8 + 80 * column, 90, 0);
                g.setClip(8 + 80 * column, 90 + this.font.getHeight() + 5, 60, height);
                g.drawString("防御力", 8 + 80 * column, 90 + this.font.getHeight() + 5, 0);
                g.setClip(8 + 80 * column, 90 + this.font.getHeight() * 2 + 10, 60, height);
                g.drawString("智力", 8 + 80 * column, 90 + this.font.getHeight() * 2 + 10, 0);
                g.setClip(8 + 80 * column, 90 + this.font.getHeight() * 3 + 15, 60, height);
                g.drawString("敏捷", 8 + 80 * column, 90 + this.font.getHeight() * 3 + 15, 0);
                g.setClip(8 + 80 * column, 90 + this.font.getHeight() * 4 + 20, 60, height);
                g.drawString("EXP", 8 + 80 * column, 90 + this.font.getHeight() * 4 + 20, 0);
                g.translate(0, 20);
            }
            // Column 0 reads GameConfig.swordLevel and column 1 staffLevel. The same split picks
            // hp/Whp, Mhp/MWhp, mp/Wmp and Mmp/MWmp below.
            g.setClip(44 + 83 * column, 44, 20, 9);
            if (column == 0) {
                this.value = GameConfig.swordLevel;
            } else {
                this.value = GameConfig.staffLevel;
            }
            drawNumber(g, this.value, 44 + 83 * column, 44);
            g.setClip(64 + 82 * column, 9, 20, 9);
            if (column == 0) {
                this.value = getStat("hp");
            } else {
                this.value = getStat("Whp");
            }
            // Numbers are right-aligned, so x 84 + 82 * column is where the last digit ends.
            // Current HP goes at y 9, maximum HP at 22, current MP at 31 and maximum MP at 44.
            drawNumber(g, this.value, 84 + 82 * column, 9);
            g.setClip(64 + 82 * column, 22, 20, 9);
            if (column == 0) {
                this.value = getStat("Mhp");
            } else {
                this.value = getStat("MWhp");
            }
            drawNumber(g, this.value, 84 + 82 * column, 22);
            g.setClip(64 + 82 * column, 31, 20, 9);
            if (column == 0) {
                this.value = getStat("mp");
            } else {
                this.value = getStat("Wmp");
            }
            drawNumber(g, this.value, 84 + 82 * column, 31);
            g.setClip(64 + 82 * column, 44, 20, 9);
            if (column == 0) {
                this.value = getStat("Mmp");
            } else {
                this.value = getStat("MWmp");
            }
            drawNumber(g, this.value, 84 + 82 * column, 44);
            g.setColor(16777215);
            if (this.mode != 3) {
                g.setColor(16777215);
                g.setClip(0, 190, this.getWidth(), 2);
                g.setColor(16776960);
                // Gold symbol and amount sit on the bottom bar in yellow.
                g.setClip(24, 182, 40, 25);
                g.drawString("\uff27", 24, 182, 0);
                g.setClip(90, 185, 40, 9);
                this.value = GameConfig.gold;
                drawNumber(g, this.value, 110, 185);
                // The choiceBox marker above a panel shows which member LEFT and RIGHT move
                // between; it appears at panel level or while confirming.
                if ((this.state == 0 || this.state == 2) && (this.mode == 0 || this.mode == 2)) {
                    g.setClip(13 + 82 * this.target, 1, 10, 11);
                    g.drawImage(GameCanvas.choiceBox, 13 + 82 * this.target, 1, 0);
                }
                // Equipment header: the cover image is drawn over the first panel's stat area, and
                // two rows show the weapon and armor slots.
                if (this.mode == 1 || this.mode == 4 || this.mode == 5) {
                    g.setClip(38, 0, this.getWidth() / 2 - 38, 55);
                    g.drawImage(this.coverImage, 0, 0, 0);
                    g.setClip(0, 42, this.getWidth() / 2, 15);
                    g.drawImage(this.coverImage, 0, 0, 0);
                    g.setClip(30 + 70 * column, 44, 40, 9);
                    this.value = GameConfig.swordLevel;
                    // Strip offsets 49 - 65 = -16 and 33 - 65 = -32 put frames 1 and 2 into the
                    // 16x16 clips. These are the same frames category 1 (weapons) and category 2
                    // (armor) use for list rows.
                    g.setClip(65, 12, 16, 16);
                    g.drawImage(this.itemsImage, 49, 12, 0);
                    g.setClip(65, 27, 16, 16);
                    g.drawImage(this.itemsImage, 33, 27, 0);
                    g.setClip(42, 12 + 15 * this.choice, 22, 22);
                    g.drawImage(GameCanvas.changeArrow, 42, 12 + 15 * this.choice, 0);
                    g.setColor(16777215);
                    g.setFont(this.boldFont);
                    g.setClip(93, 12, this.boldFont.stringWidth(Ryl.screen.equippedWeapon), this.boldFont.getHeight());
                    g.drawString(Ryl.screen.equippedWeapon, 93, 12, 0);
                    g.setClip(93, 27, this.boldFont.stringWidth(Ryl.screen.equippedArmor), this.boldFont.getHeight());
                    g.drawString(Ryl.screen.equippedArmor, 93, 27, 0);
                }
                if (this.state == 1) {
                    g.setClip(12, 77 + 25 * this.cursorRow, GameCanvas.changeArrow.getWidth(), GameCanvas.changeArrow.getHeight());
                    g.drawImage(GameCanvas.changeArrow, 12, 77 + 25 * this.cursorRow, 0);
                    g.setColor(16777215);
                    g.setFont(this.font);
                    // Each list mode pairs a getEntries byte with the size of a GameConfig
                    // collection. itemCount comes from that collection, so it must match the
                    // number of rows returned or the loop below indexes past items.
                    if (this.mode == 0) {
                        this.items = GameConfig.getEntries((byte) 0);
                        this.itemCount = GameConfig.allItems.size();
                        this.category = 0;
                    }
                    if (this.mode == 2) {
                        this.items = GameConfig.getEntries((byte) 3);
                        this.itemCount = GameConfig.swordStyles.size();
                        this.category = 3;
                    }
                    if (this.mode == 4) {
                        this.items = GameConfig.getEntries((byte) 1);
                        this.itemCount = GameConfig.shortSwords.size();
                        this.category = 1;
                    }
                    if (this.mode == 5) {
                        this.items = GameConfig.getEntries((byte) 2);
                        this.itemCount = GameConfig.armorTypes.size();
                        this.category = 2;
                    }
                    if (this.mode != 2) {
                        for (int row = 0; row < 4; ++row) {
                            // Rows past the end are skipped, so the last page may be short. With 6
                            // items, page 1 shows entries 4 and 5 only.
                            if (row + 4 * this.pageOffset < this.itemCount) {
                                this.selectedName = this.items[row + 4 * this.pageOffset][0];
                                this.selectedCount = this.items[row + 4 * this.pageOffset][1];
                                // Only the cursor row updates itemId, so the effect box describes
                                // the highlighted entry.
                                if (this.cursorRow == row) {
                                    this.setItemIdByName(this.selectedName);
                                }
                                g.setColor(16777215);
                                g.setClip(12 + GameCanvas.changeArrow.getWidth() + 5, 77 + 25 * row, 16, 16);
                                // Shifting the strip left by 16 * category brings that category's
                                // icon frame into the 16-pixel clip.
                                g.drawImage(this.itemsImage, 12 + GameCanvas.changeArrow.getWidth() + 5 - 16 * this.category, 77 + 25 * row, 0);
                                g.setClip(12 + GameCanvas.changeArrow.getWidth() + 10 + this.itemsImage.getWidth() / 5, 77 + 25 * row, 80, 17);
                                g.drawString(this.selectedName, 12 + GameCanvas.changeArrow.getWidth() + 10 + this.itemsImage.getWidth() / 5, 77 + 25 * row, 0);
                                g.setClip(150, 79 + 25 * row, 10, 9);
                                // Counts are kept as strings and parsed on every paint; a
                                // non-numeric count would throw here.
                                this.value = Integer.parseInt(this.selectedCount);
                                drawNumber(g, this.value, 160, 79 + 25 * row);
                            }
                        }
                        if (this.state == 1 && this.selectedName.length() > 0 && (this.mode == 4 || this.mode == 5 || this.mode == 0)) {
                            // The effect box is saveBox centred horizontally with its bottom edge
                            // at y 208. The text is inset 5 pixels, and a solid fill is drawn
                            // under the image first.
                            final int textX = (this.getWidth() - GameCanvas.saveBox.getWidth()) / 2 + 5;
                            final int textY = 208 - GameCanvas.saveBox.getHeight() + 5;
                            g.setClip((this.getWidth() - GameCanvas.saveBox.getWidth()) / 2, 208 - GameCanvas.saveBox.getHeight(), GameCanvas.saveBox.getWidth(), GameCanvas.saveBox.getHeight());
                            g.setColor(3355801);
                            g.fillRect((this.getWidth() - GameCanvas.saveBox.getWidth()) / 2, 208 - GameCanvas.saveBox.getHeight(), GameCanvas.saveBox.getWidth(), GameCanvas.saveBox.getHeight());
                            g.drawImage(GameCanvas.saveBox, (this.getWidth() - GameCanvas.saveBox.getWidth()) / 2, 208 - GameCanvas.saveBox.getHeight(), 0);
                            g.setColor(16777215);
                            g.drawString("功效:  " + this.effects[this.itemId], textX, textY, 0);
                        }
                    } else {
                        // Mode 2 always draws two rows: entries 0 and 1 for target 0, entries 2
                        // and 3 for target 1. The list therefore needs at least four entries.
                        for (int row = 0; row < 2; ++row) {
                            if (this.target == 0) {
                                this.selectedName = this.items[row][0];
                            } else {
                                this.selectedName = this.items[row + 2][0];
                            }
                            g.setColor(16777215);
                            g.setClip(12 + GameCanvas.changeArrow.getWidth() + 5, 77 + 25 * row, this.itemsImage.getWidth() / 5, this.itemsImage.getHeight());
                            g.drawImage(this.itemsImage, 12 + GameCanvas.changeArrow.getWidth() + 5 - 16 * this.category, 77 + 25 * row, 0);
                            g.setClip(12 + GameCanvas.changeArrow.getWidth() + 10 + this.itemsImage.getWidth() / 5, 76 + 25 * row, this.font.stringWidth(this.selectedName), this.font.getHeight());
                            g.drawString(this.selectedName, 12 + GameCanvas.changeArrow.getWidth() + 10 + this.itemsImage.getWidth() / 5, 76 + 25 * row, 0);
                        }
                    }
                }
            }
            // Stat sheet numbers sit four pixels below their labels at 90 + k * rowStep, under the
            // same 20-pixel lift.
            if (this.mode == 3) {
                g.translate(0, -20);
                final int rowStep = this.font.getHeight() + 5;
                g.setClip(65 + 80 * column, 94, 18, 9);
                if (column == 0) {
                    this.value = GameConfig.attack;
                } else {
                    this.value = GameConfig.attackBonus;
                }
                drawNumber(g, this.value, 80 + 80 * column, 94);
                g.setClip(65 + 80 * column, 94 + rowStep * 1, 18, 9);
                if (column == 0) {
                    this.value = GameConfig.defense;
                } else {
                    this.value = GameConfig.defenseBonus;
                }
                drawNumber(g, this.value, 80 + 80 * column, 94 + rowStep * 1);
                g.setClip(80 + 80 * column, 94 + rowStep * 2, 15, 9);
                if (column == 0) {
                    this.value = GameConfig.intelligence;
                } else {
                    this.value = GameConfig.intelligence2;
                }
                drawNumber(g, this.value, 80 + 80 * column, 94 + rowStep * 2);
                g.setClip(65 + 80 * column, 94 + rowStep * 3, 15, 9);
                if (column == 0) {
                    this.value = GameConfig.agility;
                } else {
                    this.value = GameConfig.agility2;
                }
                drawNumber(g, this.value, 79 + 80 * column, 94 + rowStep * 3);
                g.setClip(40 + 80 * column, 94 + rowStep * 4, 40, 9);
                if (column == 0) {
                    this.value = GameConfig.exp;
                } else {
                    this.value = GameConfig.exp2;
                }
                drawNumber(g, this.value, 80 + 80 * column, 94 + rowStep * 4);
                g.translate(0, 20);
            }
        }
        g.translate(0, 2);
    }

    /**
     * Maps a name to its effects index. Weapons take 0-5 and armor 6-11, in line with the bonuses
     * applyEquipment grants: the name at index 1 shows effects[1] "攻+15" and gets an attack bonus
     * of 15. Foods take 12-17, and any other name, including an empty one, gets 18.
     */
    private void setItemIdByName(final String str) {
        if (str.equals("短剑")) {
            this.itemId = 0;
        } else if (str.equals("龙泉剑")) {
            this.itemId = 1;
        } else if (str.equals("开天之剑")) {
            this.itemId = 2;
        } else if (str.equals("天玉之剑")) {
            this.itemId = 3;
        } else if (str.equals("火焰天剑")) {
            this.itemId = 4;
        } else if (str.equals("逍遥剑")) {
            this.itemId = 5;
        } else if (str.equals("铁皮盔甲")) {
            this.itemId = 6;
        } else if (str.equals("锁子盔甲")) {
            this.itemId = 7;
        } else if (str.equals("黄金盔甲")) {
            this.itemId = 8;
        } else if (str.equals("誓言盔甲")) {
            this.itemId = 9;
        } else if (str.equals("魔法盔甲")) {
            this.itemId = 10;
        } else if (str.equals("末日盔甲")) {
            this.itemId = 11;
        } else if (str.equals("包子")) {
            this.itemId = 12;
        } else if (str.equals("酒")) {
            this.itemId = 13;
        } else if (str.equals("牛肉")) {
            this.itemId = 14;
        } else if (str.equals("火鸡腿")) {
            this.itemId = 15;
        } else if (str.equals("麒麟片")) {
            this.itemId = 16;
        } else if (str.equals("仙丹")) {
            this.itemId = 17;
        } else {
            this.itemId = 18;
        }
    }

    /**
     * Three raw key codes act as back, and every other key goes through getGameAction. A handled
     * move updates fields and repaints; any mode and state pair not listed is ignored.
     */
    public final void keyPressed(final int keyCode) {
        // Soft keys step back out of the current menu level
        if (keyCode != -22 && keyCode != 22 && keyCode != -203) {
            switch (this.getGameAction(keyCode)) {
                case Canvas.DOWN: {
                    // DOWN needs a list mode other than 1 and 3, state 1, and itemIndex below the
                    // last entry. With 6 items it stops at itemIndex 5. Mode 2 also caps cursorRow
                    // at 1.
                    if ((this.mode != 1 && this.mode != 2 && this.cursorRow < 4 || this.mode == 2 && this.cursorRow < 1) && this.mode != 3 && this.pageOffset < this.itemCount / 4 + 1 && this.itemIndex < this.itemCount - 1 && this.state == 1) {
                        ++this.cursorRow;
                        ++this.itemIndex;
                        // Moving past row 3 starts the next page at row 0, so itemIndex and
                        // cursorRow + 4 * pageOffset stay equal.
                        if (this.cursorRow == 4) {
                            this.cursorRow = 0;
                            ++this.pageOffset;
                        }
                        this.repaint();
                        return;
                    }
                    if (this.mode == 1 && this.choice < 1) {
                        ++this.choice;
                        this.repaint();
                        return;
                    }
                    break;
                }
                case Canvas.UP: {
                    // cursorRow > -1 and pageOffset > -1 always hold on entry; itemIndex > 0 is
                    // the check that stops at the top.
                    if (this.mode != 1 && this.mode != 3 && this.cursorRow > -1 && this.pageOffset > -1 && this.itemIndex > 0 && this.state == 1) {
                        --this.cursorRow;
                        --this.itemIndex;
                        // Stepping up from row 0 lands on row 0 of the previous page, not its last
                        // row. From page 1 with itemIndex 4, the decrement gives 3, and
                        // subtracting 3 more gives 0, matching cursorRow 0 on page 0.
                        if (this.cursorRow == -1) {
                            this.cursorRow = 0;
                            --this.pageOffset;
                            this.itemIndex -= 3;
                        }
                        this.repaint();
                        return;
                    }
                    if (this.mode == 1 && this.choice > 0) {
                        --this.choice;
                        this.repaint();
                        return;
                    }
                    break;
                }
                case Canvas.LEFT: {
                    // LEFT and RIGHT only move target at panel level or during confirmation, so in
                    // mode 0 the recipient is chosen after the item.
                    if ((this.mode == 0 || this.mode == 2) && this.target > 0 && (this.state == 0 || this.state == 2)) {
                        --this.target;
                        this.repaint();
                        return;
                    }
                    break;
                }
                case Canvas.FIRE: {
                    // In mode 1, FIRE opens the weapon list (mode 4) or the armor list (mode 5),
                    // starting in state 1.
                    if (this.mode == 1 && this.choice == 0) {
                        this.mode = 4;
                        this.state = 1;
                        this.repaint();
                        return;
                    }
                    if (this.mode == 1 && this.choice == 1) {
                        this.mode = 5;
                        this.state = 1;
                        this.repaint();
                        return;
                    }
                    // FIRE in a weapon or armor list equips whatever state it is in. The name goes
                    // both to Ryl.screen, which the header draws, and to the field applyEquipment
                    // reads. With an empty list it just returns to mode 1.
                    if (this.mode == 4 || this.mode == 5) {
                        if (this.mode == 4 && this.itemCount > 0) {
                            Ryl.screen.equippedWeapon = this.items[this.itemIndex][0];
                            this.weaponName = this.items[this.itemIndex][0];
                            this.applyEquipment();
                        }
                        if (this.mode == 5 && this.itemCount > 0) {
                            Ryl.screen.equippedArmor = this.items[this.itemIndex][0];
                            this.armorName = this.items[this.itemIndex][0];
                            this.applyEquipment();
                        }
                        // Clearing itemCount means a later FIRE skips indexing items until paint
                        // reloads a list.
                        this.mode = 1;
                        this.cursorRow = 0;
                        this.pageOffset = 0;
                        this.itemIndex = 0;
                        this.choice = 0;
                        this.itemCount = 0;
                        this.state = 0;
                        this.repaint();
                        return;
                    }
                    if (this.mode == 0 && this.state == 1) {
                        // The five names tested here can't be used from this menu; FIRE on them
                        // only repaints. Any other entry moves to state 2.
                        if (this.itemCount > 0 && !this.items[this.itemIndex][0].equals("金灯芯") && !this.items[this.itemIndex][0].equals("银灯芯") && !this.items[this.itemIndex][0].equals("蓝灯芯") && !this.items[this.itemIndex][0].equals("紫灯芯") && !this.items[this.itemIndex][0].equals("红灯芯")) {
                            this.state = 2;
                            this.confirmPending = true;
                        }
                        this.repaint();
                        return;
                    }
                    if (this.mode == 2 && this.state == 0) {
                        this.state = 1;
                        this.repaint();
                        return;
                    }
                    // This needs the row at cursor 1 of target 1's pair (list index 3) and at
                    // least 150 in GameConfig.mp2. Target can still move during confirmation,
                    // which picks who is healed.
                    if (this.mode == 2 && this.target == 1 && this.cursorRow == 1 && !this.confirmPending && getStat("Wmp") >= 150 && this.state == 1) {
                        this.state = 2;
                        this.confirmPending = true;
                        this.repaint();
                        return;
                    }
                    if (this.confirmPending) {
                        if (this.mode == 0) {
                            this.useItem();
                            // The cursor returns to the top because useItem may have removed the
                            // entry and shortened the list.
                            this.cursorRow = 0;
                            this.pageOffset = 0;
                            this.itemIndex = 0;
                            this.state = 1;
                            this.repaint();
                            return;
                        }
                        if (this.mode == 2) {
                            // Heals half the chosen member's maximum HP: maxHp 800 and hp 100
                            // gives 500, and clampStats then caps any overshoot. The 150 cost
                            // always comes from mp2.
                            if (this.target == 0) {
                                GameConfig.hp += getStat("Mhp") / 2;
                            } else {
                                GameConfig.hp2 += getStat("MWhp") / 2;
                            }
                            this.clampStats();
                            GameConfig.mp2 -= 150;
                            this.confirmPending = false;
                            this.cursorRow = 0;
                            this.itemIndex = 0;
                            this.state = 0;
                            this.repaint();
                            return;
                        }
                        break;
                    } else {
                        break;
                    }
                }
                case Canvas.RIGHT: {
                    // RIGHT is blocked unless two panels are drawn.
                    if ((this.mode == 0 || this.mode == 2) && this.target < 1 && this.columns == 2 && (this.state == 0 || this.state == 2)) {
                        ++this.target;
                        this.repaint();
                        return;
                    }
                    break;
                }
            }
            return;
        } else if (this.state == 1 && this.mode != 0) {
            this.state = 0;
            this.cursorRow = 0;
            this.pageOffset = 0;
            this.itemIndex = 0;
            this.repaint();
            return;
        }
        // Back while confirming cancels the pending action and returns to the list.
        if (this.state == 2) {
            this.state = 1;
            this.confirmPending = false;
            this.repaint();
            return;
        }
        // Back at panel level, or in mode 0's list, hands the display back to Ryl.screen.
        Ryl.display.setCurrent(Ryl.screen);
    }

    // Draws the number right-aligned at x, one 7x9 glyph per digit from the digit strip
    private static void drawNumber(final Graphics g, final int number, final int x, final int y) {
        // digits[index] must be the glyph for the index-th character of the decimal string. Each
        // digit gets its own 7x9 clip, and the strip is shifted left by digit * 7 so only that
        // glyph shows. For 305 at x 110, the digits land at 89, 96 and 103, with the strip for the
        // '5' drawn from 68. Each per-digit clip replaces the caller's clip.
        final byte[] digits = GameCanvas.digitsOf(number);
        for (byte index = 0; index < ("" + number).length(); ++index) {
            g.setClip(x + 7 * index - 7 * ("" + number).length(), y, 7, 9);
            g.drawImage(GameCanvas.numberImage, x + 7 * index - digits[index] * 7 - 7 * ("" + number).length(), y, 0);
        }
    }

    /**
     * Applies the entry at itemIndex to target and then decrements its count in
     * GameConfig.allItems. It relies on items and itemIndex as the last paint left them.
     */
    private void useItem() {
        int hpGain = 0;
        int mpGain = 0;
        int extraGain = 0;
        int count = Integer.parseInt(this.items[this.itemIndex][1]);
        if (this.items[this.itemIndex][0].equals("包子")) {
            hpGain = 500;
        }
        if (this.items[this.itemIndex][0].equals("牛肉")) {
            hpGain = 1000;
        }
        if (this.items[this.itemIndex][0].equals("火鸡腿")) {
            hpGain = 500;
            mpGain = 500;
        }
        if (this.items[this.itemIndex][0].equals("酒")) {
            hpGain = 300;
            mpGain = 300;
        }
        // This entry gives half of the target's maxima instead of a fixed amount; MWhp 600 adds
        // 300 to hp2.
        if (this.items[this.itemIndex][0].equals("麒麟片")) {
            hpGain = getStat("Mhp") / 2;
            mpGain = getStat("Mmp") / 2;
            if (this.target == 1) {
                hpGain = getStat("MWhp") / 2;
                mpGain = getStat("MWmp") / 2;
            }
        }
        // A member at hp 0 or below only accepts the two entries named here. Any other use on them
        // changes nothing, and the item is kept.
        if (getStat("hp") > 0 && this.target == 0 || getStat("Whp") > 0 && this.target == 1 || this.items[this.itemIndex][0].equals("麒麟片") || this.items[this.itemIndex][0].equals("仙丹")) {
            if (this.target == 0) {
                GameConfig.hp += hpGain;
                GameConfig.mp += mpGain;
            } else {
                GameConfig.hp2 += hpGain;
                GameConfig.mp2 += mpGain;
            }
            // This entry refills both members fully, overriding the gains above.
            if (this.items[this.itemIndex][0].equals("仙丹")) {
                GameConfig.hp = getStat("Mhp");
                GameConfig.mp = getStat("Mmp");
                GameConfig.hp2 = getStat("MWhp");
                GameConfig.mp2 = getStat("MWmp");
            }
            this.clampStats();
            --count;
            // The count is written back as a string, and at zero the key is removed, which
            // shortens the list paint builds next.
            GameConfig.allItems.put(this.items[this.itemIndex][0], "" + count);
            if (count == 0) {
                GameConfig.allItems.remove(this.items[this.itemIndex][0]);
            }
            // Using this entry also leaves the menu.
            if (this.items[this.itemIndex][0].equals("仙丹")) {
                Ryl.display.setCurrent(Ryl.screen);
            }
        }
    }

    /**
     * Caps each current HP and MP at its maximum. There is no lower bound, so it only undoes
     * overshoot from healing.
     */
    private void clampStats() {
        if (getStat("hp") > getStat("Mhp")) {
            GameConfig.hp = getStat("Mhp");
        }
        if (getStat("mp") > getStat("Mmp")) {
            GameConfig.mp = getStat("Mmp");
        }
        if (getStat("Whp") > getStat("MWhp")) {
            GameConfig.hp2 = getStat("MWhp");
        }
        if (getStat("Wmp") > getStat("MWmp")) {
            GameConfig.mp2 = getStat("MWmp");
        }
    }

    /**
     * A name matching no branch leaves that bonus as it was, so an empty slot name keeps the
     * earlier bonus while the totals are still recomputed.
     */
    private void applyEquipment() {
        if (this.weaponName.equals("短剑")) {
            GameConfig.attackBonus = 5;
        } else if (this.weaponName.equals("开天之剑")) {
            GameConfig.attackBonus = 25;
        } else if (this.weaponName.equals("龙泉剑")) {
            GameConfig.attackBonus = 15;
        } else if (this.weaponName.equals("天玉之剑")) {
            GameConfig.attackBonus = 30;
        } else if (this.weaponName.equals("火焰天剑")) {
            GameConfig.attackBonus = 35;
        } else if (this.weaponName.equals("逍遥剑")) {
            GameConfig.attackBonus = 40;
        }
        if (this.armorName.equals("铁皮盔甲")) {
            GameConfig.defenseBonusExtra = 10;
        } else if (this.armorName.equals("锁子盔甲")) {
            GameConfig.defenseBonusExtra = 15;
        } else if (this.armorName.equals("黄金盔甲")) {
            GameConfig.defenseBonusExtra = 20;
        } else if (this.armorName.equals("誓言盔甲")) {
            GameConfig.defenseBonusExtra = 35;
        } else if (this.armorName.equals("魔法盔甲")) {
            GameConfig.defenseBonusExtra = 45;
        } else if (this.armorName.equals("末日盔甲")) {
            GameConfig.defenseBonusExtra = 50;
        }
        // With swordLevel 3 and attack bonus 15, attack is 85 + 30 + 15 = 130. Defense adds
        // swordLevel unscaled, so 65 + 3 + 20 gives 88.
        GameConfig.attack = 85 + 10 * GameConfig.swordLevel + GameConfig.attackBonus;
        GameConfig.defense = 65 + GameConfig.swordLevel + GameConfig.defenseBonusExtra;
    }

    /**
     * Looks up a GameConfig value by key. Each key is tested separately and an unknown key returns
     * 0.
     */
    private static int getStat(final String str) {
        int result = 0;
        if (str.equals("hp")) {
            result = GameConfig.hp;
        }
        if (str.equals("Whp")) {
            result = GameConfig.hp2;
        }
        if (str.equals("Mhp")) {
            result = GameConfig.maxHp;
        }
        if (str.equals("MWhp")) {
            result = GameConfig.maxHp2;
        }
        if (str.equals("mp")) {
            result = GameConfig.mp;
        }
        if (str.equals("Wmp")) {
            result = GameConfig.mp2;
        }
        if (str.equals("Mmp")) {
            result = GameConfig.maxMp;
        }
        if (str.equals("MWmp")) {
            result = GameConfig.maxMp2;
        }
        return result;
    }

}
