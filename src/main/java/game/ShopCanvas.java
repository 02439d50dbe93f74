/*
 * Runs a full-screen shop with a three-level menu held in mode: 0 picks buy, sell or return
 * (shopAction), 1 picks one of three categories, and 2 shows a paged list of three rows.
 * keyPressed changes this state and requests a repaint. paint draws from the state and, in mode 2,
 * rebuilds itemList, which the next FIRE press reads to buy or sell the entry at selectedIndex.
 * Buy lists come from this class's three price tables and sell lists from GameConfig's inventory
 * tables, whose values are counts. Buying and selling change GameConfig.gold and those inventory
 * tables.
 */
package game;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ShopCanvas extends Canvas {

    public ShopCanvas() {
        itemPrices = new Hashtable(6);
        swordPrices = new Hashtable(6);
        armorPrices = new Hashtable(6);
        itemFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
        plainFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        titleFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE);
        itemName = "";
        itemPrice = "";
        setFullScreenMode(true);
        // A load failure is swallowed, so that image and any after it stay null.
        try {
            itemsImage = Image.createImage("/res/things2.png");
            talkImage = Image.createImage("/res/talk2.png");
            storeImage = Image.createImage("/res/store.png");
        } catch (Exception ex) {
        }
        // Price tables map item names to prices as decimal strings; buildItemList reads them for
        // buy lists and FIRE parses them against gold.
        itemPrices.put("\u5305\u5B50", "300");
        itemPrices.put("\u725B\u8089", "800");
        itemPrices.put("\u9152", "500");
        itemPrices.put("\u706B\u9E21\u817F", "1000");
        itemPrices.put("\u4ED9\u4E39", "8000");
        itemPrices.put("\u9E92\u9E9F\u7247", "5000");
        swordPrices.put("\u5F00\u5929\u4E4B\u5251", "9200");
        swordPrices.put("\u9F99\u6CC9\u5251", "3400");
        swordPrices.put("\u77ED\u5251", "1250");
        swordPrices.put("\u5929\u7389\u4E4B\u5251", "10750");
        swordPrices.put("\u706B\u7130\u5929\u5251", "13500");
        swordPrices.put("\u900D\u9065\u5251", "15200");
        armorPrices.put("\u94C1\u76AE\u76D4\u7532", "1500");
        armorPrices.put("\u9501\u5B50\u76D4\u7532", "3000");
        armorPrices.put("\u9EC4\u91D1\u76D4\u7532", "5000");
        armorPrices.put("\u8A93\u8A00\u76D4\u7532", "12500");
        armorPrices.put("\u9B54\u6CD5\u76D4\u7532", "20000");
        armorPrices.put("\u672B\u65E5\u76D4\u7532", "30000");
    }

    public final void paint(Graphics g) {
        // Everything is drawn 2 pixels higher; the closing translate undoes the shift.
        g.translate(0, -2);
        System.gc();
        g.setColor(0x6c4234);
        g.setFont(plainFont);
        g.drawImage(storeImage, 0, 0, 0);
        g.setClip(80, 203 - itemFont.getHeight(), itemFont
                .getHeight(), 15);
        // Gold is drawn right-aligned so its last digit ends at x = 90.
        drawNumber(g, GameConfig.gold, 90,
                205 - itemFont.getHeight());
        if (mode == 0 || mode == 1 || mode == 2) {
            // talkImage is a sprite sheet: the 10x11 clip and the image both move 31 pixels per
            // shopAction, so the same marker appears over each option.
            g.setClip(67 + shopAction * 31, 45, 10, 11);
            g.drawImage(talkImage, 35 + shopAction * 31, 45, 0);
        }
        if (mode == 0 || mode == 1) {
            g.setFont(titleFont);
            g.setClip(70, 13, titleFont
                    .stringWidth("\u6B22\u8FCE\u5149\u4E34"), titleFont
                    .getHeight());
            g.drawString("\u6B22\u8FCE\u5149\u4E34", 70, 13, 0);
        }
        if (mode == 1 || mode == 2) {
            // Uses the same marker, stepped 55 pixels per category.
            g.setClip(7 + category * 55, 73, 10, 11);
            g.drawImage(talkImage, -25 + category * 55, 73, 0);
        }
        if (mode == 2) {
            // Rebuilt on every paint so the rows reflect purchases and sales; this also resets
            // itemCount.
            visibleList = buildItemList();
            // Three rows per page
            for (byte row = 0; row < 3; row++)
                if (row + 3 * page < itemCount) {
                    // Entry index is row + 3 * page, so page 1, row 2 shows entry 5.
                    itemName = visibleList[row + 3 * page][0];
                    itemPrice = visibleList[row + 3 * page][1];
                    int price = Integer.parseInt(itemPrice);
                    g.setColor(0xffffff);
                    g.setClip(28, 99 + 27 * row,
                            itemsImage.getWidth() / 5, itemsImage
                                    .getHeight());
                    // Shifting the icon strip left 16 pixels per category shows that category's
                    // icon through the clip.
                    g.drawImage(itemsImage, 28 - category * 16,
                            99 + 27 * row, 0);
                    g.setFont(itemFont);
                    g.setClip(48, 99 + 27 * row,
                            itemFont.stringWidth(itemName), itemFont
                                    .getHeight());
                    g.drawString(itemName, 48, 99 + 27 * row, 0);
                    g.setClip(95, 99 + 27 * row, 35, 9);
                    // For sell lists this value is the carried count rather than a price.
                    drawNumber(g, price, 150, 103 + 27 * row);
                    // The effect text depends on selectedIndex, not on the row, and goes over the
                    // title area, so each row redraws the same text.
                    updateEffectText();
                    g.setColor(0x6c4234);
                    g.setFont(itemFont);
                    g.setClip(70, 13, itemFont
                            .stringWidth(effectText + effectSuffix), itemFont
                            .getHeight());
                    g.drawString(effectText + effectSuffix, 70, 13, 0);
                }

            // The arrow marks cursorRow, stepping 27 pixels per row like the list.
            g.setClip(10, 101 + cursorRow * 27, 22, 22);
            g.drawImage(GameCanvas.changeArrow, 10, 101 + cursorRow * 27, 0);
        }
        g.translate(0, 2);
    }

    public final void keyPressed(int keyCode) {
        // Soft keys step back one menu level
        if (keyCode == -22 || keyCode == 22 || keyCode == -203) {
            // In mode 0 nothing changes beyond the repaint.
            if (mode == 1) {
                mode = 0;
                shopAction = 0;
            }
            if (mode == 2) {
                // Leaving the list resets the cursor so that reopening it starts at the first
                // entry.
                mode = 1;
                category = 0;
                cursorRow = 0;
                page = 0;
                selectedIndex = 0;
            }
            repaint();
            return;
        }
        int gameAction = getGameAction(keyCode);
        switch (gameAction) {
            case Canvas.LEFT:
                // Both menus keep their choice within 0 to 2.
                if (mode == 0 && shopAction > 0)
                    shopAction--;
                else if (mode == 1 && category > 0)
                    category--;
                repaint();
                break;

            case Canvas.RIGHT:
                if (mode == 0 && shopAction < 2)
                    shopAction++;
                else if (mode == 1 && category < 2)
                    category++;
                repaint();
                break;

            case Canvas.UP:
                // Moving up from row 0 of a later page lands on row 0 of the previous page, so
                // index 3 (page 1, row 0) becomes index 0.
                if (mode == 2 && cursorRow > -1 && page > -1 && selectedIndex > 0) {
                    cursorRow--;
                    selectedIndex--;
                    if (cursorRow == -1) {
                        cursorRow = 0;
                        page--;
                        selectedIndex -= 2;
                    }
                    repaint();
                }
                break;

            case Canvas.DOWN:
                // Stops on the last entry; moving past row 2 wraps to row 0 of the next page, so
                // index 2 goes to index 3 on page 1.
                if (mode == 2 && cursorRow < 3 && page < itemCount / 3 + 1 && selectedIndex < itemCount - 1) {
                    cursorRow++;
                    selectedIndex++;
                    if (cursorRow == 3) {
                        cursorRow = 0;
                        page++;
                    }
                    repaint();
                }
                break;

            case Canvas.FIRE:
                // FIRE with shopAction 2 falls through to the last branch, which switches the
                // display back to Ryl.screen.
                if (mode == 0 && (shopAction == 0 || shopAction == 1)) {
                    mode = 1;
                    repaint();
                } else if (mode == 1 && (category == 0 || category == 1 || category == 2)) {
                    mode = 2;
                    repaint();
                } else if (mode == 2 && shopAction == 0
                        && GameConfig.gold >= Integer.parseInt(itemList[selectedIndex][1])) {
                    // Buying requires gold at least equal to the listed price; itemList here is
                    // the list built by the last paint.
                    buyItem();
                    // The list may have changed size, so the cursor returns to the first entry.
                    cursorRow = 0;
                    page = 0;
                    selectedIndex = 0;
                    repaint();
                } else if (mode == 2 && shopAction == 1) {
                    // An empty sell list has nothing to sell, but the cursor is still reset.
                    if (itemCount > 0)
                        sellItem();
                    cursorRow = 0;
                    page = 0;
                    selectedIndex = 0;
                    repaint();
                } else if (shopAction == 2)
                    Ryl.display.setCurrent(Ryl.screen);
                break;
            default:
                break;
        }
    }

    // Draws the number right-aligned at x, one 7-pixel digit sprite per digit.
    private static void drawNumber(Graphics g, int value, int x, int y) {
        // Each digit gets a 7x9 clip, and the digit strip is shifted left 7 pixels per unit of
        // digits[pos] so the clip shows that frame. For value 250 at x = 90, the cells start at
        // 69, 76 and 83.
        byte digits[] = GameCanvas.digitsOf(value);
        for (byte pos = 0; pos < ("" + value).length(); pos++) {
            g.setClip((x + 7 * pos) - 7 * ("" + value).length(), y, 7, 9);
            g.drawImage(GameCanvas.numberImage, (x + 7
                    * pos)
                    - digits[pos] * 7 - 7 * ("" + value).length(), y, 0);
        }
    }

    private String[][] buildItemList() {
        // Starts from the buy items table and is replaced by whichever table matches shopAction
        // and category; buy tables hold prices, GameConfig tables hold counts.
        itemList = new String[itemPrices.size()][2];
        itemCount = itemPrices.size();
        Enumeration enumeration = itemPrices.keys();
        if (shopAction == 0 && category == 1) {
            itemList = new String[swordPrices.size()][2];
            itemCount = swordPrices.size();
            enumeration = swordPrices.keys();
        }
        if (shopAction == 0 && category == 2) {
            itemList = new String[armorPrices.size()][2];
            itemCount = armorPrices.size();
            enumeration = armorPrices.keys();
        }
        if (shopAction == 1 && category == 0) {
            itemList = new String[GameConfig.allItems.size()][2];
            itemCount = GameConfig.allItems.size();
            enumeration = GameConfig.allItems.keys();
        }
        if (shopAction == 1 && category == 1) {
            itemList = new String[GameConfig.shortSwords.size()][2];
            itemCount = GameConfig.shortSwords.size();
            enumeration = GameConfig.shortSwords.keys();
        }
        if (shopAction == 1 && category == 2) {
            itemList = new String[GameConfig.armorTypes.size()][2];
            itemCount = GameConfig.armorTypes.size();
            enumeration = GameConfig.armorTypes.keys();
        }
        byte index = 0;
        // Rows follow the Hashtable's key enumeration order, which Hashtable does not tie to
        // insertion order.
        for (; enumeration.hasMoreElements(); index++) {
            String s = (String) enumeration.nextElement();
            itemList[index][0] = s;
            // The value is first taken from the buy items table and overwritten when another table
            // is selected.
            itemList[index][1] = (String) itemPrices.get(s);
            if (shopAction == 0 && category == 1)
                itemList[index][1] = (String) swordPrices.get(s);
            if (shopAction == 0 && category == 2)
                itemList[index][1] = (String) armorPrices.get(s);
            if (shopAction == 1 && category == 0)
                itemList[index][1] = (String) GameConfig.allItems.get(s);
            if (shopAction == 1 && category == 1)
                itemList[index][1] = (String) GameConfig.shortSwords.get(s);
            if (shopAction == 1 && category == 2)
                itemList[index][1] = (String) GameConfig.armorTypes.get(s);
        }
        return itemList;
    }

    private void buyItem() {
        boolean added = false;
        int cap = 0;
        // listAll holds the category's inventory name and count pairs from GameConfig.getEntries;
        // itemCount is reused for their number until the next paint rebuilds it.
        if (category == 0) {
            itemCount = GameConfig.allItems.size();
            listAll = GameConfig.getEntries((byte) 0);
        }
        if (category == 1) {
            itemCount = GameConfig.shortSwords.size();
            listAll = GameConfig.getEntries((byte) 1);
        }
        if (category == 2) {
            itemCount = GameConfig.armorTypes.size();
            listAll = GameConfig.getEntries((byte) 2);
        }
        // At most 99 of one item can be carried
        for (byte index = 0; index < itemCount; index++) {
            // Scans for the bought name. Below 99 its count rises by one; at 99 cap blocks the
            // purchase. So 98 becomes 99 and is charged, while 99 stays 99 with no charge.
            int count = Integer.parseInt(listAll[index][1]);
            if (listAll[index][0].equals(itemList[selectedIndex][0])) {
                if (count < 99) {
                    count++;
                    if (category == 0)
                        GameConfig.allItems.put(itemList[selectedIndex][0], "" + count);
                    if (category == 1)
                        GameConfig.shortSwords.put(itemList[selectedIndex][0], "" + count);
                    if (category == 2)
                        GameConfig.armorTypes.put(itemList[selectedIndex][0], "" + count);
                    added = true;
                } else {
                    cap = 99;
                }
            }
        }

        // A name that is not yet carried is added with count 1.
        if (!added && cap < 99) {
            if (category == 0)
                GameConfig.allItems.put(itemList[selectedIndex][0], "1");
            if (category == 1)
                GameConfig.shortSwords.put(itemList[selectedIndex][0], "1");
            if (category == 2)
                GameConfig.armorTypes.put(itemList[selectedIndex][0], "1");
        }
        // Gold is charged unless the cap was hit.
        if (cap < 99)
            GameConfig.gold -= Integer.parseInt(itemList[selectedIndex][1]);
    }

    private void sellItem() {
        // The sale amount is fixed per item name; a name not listed here pays 0 gold, yet one is
        // still taken from the count.
        int i = 0;
        String s = itemList[selectedIndex][0];
        if (s.equals("\u5305\u5B50"))
            i = 150;
        if (s.equals("\u725B\u8089"))
            i = 400;
        if (s.equals("\u9152"))
            i = 250;
        if (s.equals("\u706B\u9E21\u817F"))
            i = 500;
        if (s.equals("\u4ED9\u4E39"))
            i = 2500;
        if (s.equals("\u9E92\u9E9F\u7247"))
            i = 5000;
        if (s.equals("\u5F00\u5929\u4E4B\u5251"))
            i = 4600;
        if (s.equals("\u9F99\u6CC9\u5251"))
            i = 1700;
        if (s.equals("\u77ED\u5251"))
            i = 1250;
        if (s.equals("\u5929\u7389\u4E4B\u5251"))
            i = 5375;
        if (s.equals("\u706B\u7130\u5929\u5251"))
            i = 6750;
        if (s.equals("\u900D\u9065\u5251"))
            i = 7600;
        if (s.equals("\u94C1\u76AE\u76D4\u7532"))
            i = 750;
        if (s.equals("\u9501\u5B50\u76D4\u7532"))
            i = 150;
        if (s.equals("\u9EC4\u91D1\u76D4\u7532"))
            i = 2500;
        if (s.equals("\u8A93\u8A00\u76D4\u7532"))
            i = 6250;
        if (s.equals("\u9B54\u6CD5\u76D4\u7532"))
            i = 10000;
        if (s.equals("\u672B\u65E5\u76D4\u7532"))
            i = 15000;
        if (s.equals("\u7EA2\u706F\u82AF"))
            i = 300;
        if (s.equals("\u7D2B\u706F\u82AF"))
            i = 300;
        if (s.equals("\u94F6\u706F\u82AF"))
            i = 300;
        if (s.equals("\u84DD\u706F\u82AF"))
            i = 500;
        if (s.equals("\u91D1\u706F\u82AF"))
            i = 1000;
        // For sell lists the second column is the carried count, so this is the count left after
        // selling one.
        int k = Integer.parseInt(itemList[selectedIndex][1]);
        k--;
        if (category == 0) {
            GameConfig.allItems.put(itemList[selectedIndex][0], "" + k);
            // The last one is removed from the inventory rather than kept at 0.
            if (k == 0)
                GameConfig.allItems.remove(itemList[selectedIndex][0]);
        }
        if (category == 1) {
            GameConfig.shortSwords.put(itemList[selectedIndex][0], "" + k);
            if (k == 0) {
                // Selling the last equipped one unequips it
                if (Ryl.screen.equippedWeapon
                        .equals(itemList[selectedIndex][0])) {
                    Ryl.screen.equippedWeapon = "";
                    GameConfig.attackBonus = 0;
                    GameConfig.computeStats((byte) 1);
                }
                GameConfig.shortSwords.remove(itemList[selectedIndex][0]);
            }
        }
        if (category == 2) {
            GameConfig.armorTypes.put(itemList[selectedIndex][0], "" + k);
            if (k == 0) {
                // Selling the last equipped armor unequips it and clears defenseBonusExtra before
                // stats are recomputed.
                if (Ryl.screen.equippedArmor
                        .equals(itemList[selectedIndex][0])) {
                    Ryl.screen.equippedArmor = "";
                    GameConfig.defenseBonusExtra = 0;
                    GameConfig.computeStats((byte) 1);
                }
                GameConfig.armorTypes.remove(itemList[selectedIndex][0]);
            }
        }
        GameConfig.gold += i;
    }

    private void updateEffectText() {
        effectText = "";
        effectSuffix = "";
        // Only buy lists get effect text; for sells both strings stay empty, so paint draws an
        // empty string.
        if (shopAction == 0) {
            if (category == 0) {
                // The text is chosen by selectedIndex within the category and drawn as effectText
                // followed by effectSuffix.
                if (selectedIndex == 0) {
                    effectText = "HP\u3001";
                    effectSuffix = "MP+500";
                }
                if (selectedIndex == 1)
                    effectText = "\u5355\u4EBA\u590D\u6D3B";
                if (selectedIndex == 2)
                    effectText = "HP\u3001MP\u5168\u6EE1";
                if (selectedIndex == 3)
                    effectText = "HP+1000";
                if (selectedIndex == 4) {
                    effectText = "HP\u3001";
                    effectSuffix = "MP+300";
                }
                if (selectedIndex == 5)
                    effectText = "HP+500";
            }
            if (category == 1) {
                if (selectedIndex == 0)
                    effectText = "\u653B+15";
                if (selectedIndex == 1)
                    effectText = "\u653B+35";
                if (selectedIndex == 2)
                    effectText = "\u653B+5";
                if (selectedIndex == 3)
                    effectText = "\u653B+40";
                if (selectedIndex == 4)
                    effectText = "\u653B+25";
                if (selectedIndex == 5)
                    effectText = "\u653B+30";
            }
            if (category == 2) {
                if (selectedIndex == 0)
                    effectText = "\u9632+45";
                if (selectedIndex == 1)
                    effectText = "\u9632+50";
                if (selectedIndex == 2)
                    effectText = "\u9632+20";
                if (selectedIndex == 3)
                    effectText = "\u9632+10";
                if (selectedIndex == 4)
                    effectText = "\u9632+15";
                if (selectedIndex == 5)
                    effectText = "\u9632+35";
            }
        }
    }

    private Image itemsImage;
    private Image talkImage;
    private Image storeImage;
    /**
     * Menu level: 0 is the action choice, 1 the category choice, 2 the item list.
     */
    private byte mode;
    /**
     * 0 buys, 1 sells, 2 returns to Ryl.screen.
     */
    private byte shopAction;
    private byte category;
    /**
     * Row on the current page, 0 to 2; selectedIndex is the entry index across pages.
     */
    private byte cursorRow;
    private byte page;
    private byte selectedIndex;
    private Font itemFont;
    private Font plainFont;
    private Font titleFont;
    private Hashtable itemPrices;
    private Hashtable swordPrices;
    private Hashtable armorPrices;
    private String itemName;
    private String itemPrice;
    private String effectSuffix;
    private String effectText;
    /**
     * Refers to the same array as itemList once paint has built it.
     */
    private String visibleList[][];
    private String listAll[][];
    private String itemList[][];
    /**
     * Size of the last list built, which bounds DOWN and the visible rows.
     */
    private int itemCount;
}
