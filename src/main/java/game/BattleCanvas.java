/*
 * Runs one turn-based battle on a MIDP canvas: it rolls the enemy group, draws the enemies and the
 * party's HP/MP panels, steps the player through menus by key presses, applies attacks, skills and
 * items, lets the living enemies strike back, and shows rewards before handing the display back to
 * the main screen. Party stats, inventory and levels live in static GameConfig fields read through
 * getStat, while GameCanvas statics choose the encounter (boss flag, door, stage, first run) and
 * receive the outcome. Input moves phase from 0 (choose acting member) through 1 (command), 2
 * (skill or item list) and 3 (target) to resolution. With two living members the first choice is
 * queued and both are resolved together once the second is confirmed; otherwise a choice resolves
 * at once. Each resolution ends with enemyTurn, and once every enemy is dead applyAction switches
 * screenMode to the results view, whose FIRE presses step through award and level-up messages
 * before exitBattle.
 */
package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All battle state lives in instance fields shared by paint, keyPressed and the private helpers;
 * the key handler and helpers change them and then call repaint or serviceRepaints, while paint
 * only reads them, apart from the two Graphics translations it undoes itself.
 */
public final class BattleCanvas extends Canvas {
   /**
    * 0 draws the fight, 1 the reward and level-up text; applyAction sets 1 when every enemy is
    * dead and the results FIRE handling leaves through exitBattle.
    */
   private byte screenMode;
   /**
    * Menu step: 0 choose the acting member, 1 choose a command, 2 browse skills or items, 3 choose
    * a target, 4 only while a confirmed choice is being resolved; applyAction sets it back to 0
    * and the back keys step it back one level.
    */
   private byte phase;
   /**
    * Acting member: 0 uses the hero's hp, mp and st, 1 the partner's Whp, Wmp and Wst; paint
    * places the talk bubble at 18 + 83 * actor.
    */
   private byte actor;
   /**
    * Highlighted command: 0 attacks with st, 1 opens the skill table, 2 the inventory, 3 tries to
    * flee; LEFT and RIGHT keep it within 0..3.
    */
   private byte menuIndex;
   /**
    * Command recorded for the first confirmed choice of a round (0 attack, 1 skill, 2 item),
    * copied from menuIndex when phase 3 is confirmed.
    */
   private byte playerAction;
   /**
    * Same as playerAction but for the second choice of a two-member round.
    */
   private byte partnerAction;
   /**
    * Row in the skill table (hero rows 0-1, partner rows 2-3) or in the inventory; skill row 3 is
    * the one that targets allies instead of enemies.
    */
   private byte subIndex;
   /**
    * Enemy slot under the cursor; the skip loops in keyPressed keep it on a living enemy.
    */
   private byte targetIndex = 0;
   /**
    * Ally under the cursor for items and the ally skill: 0 hero, 1 partner.
    */
   private byte targetSide;
   /**
    * Set to 1 for one frame while an enemy strikes, which drops most of the scene by one pixel and
    * shows the hit effect on a party panel.
    */
   private byte shakeOffset;
   /**
    * Number of used slots in enemies, 1..3; every loop over enemies stops here.
    */
   private byte enemyCount;
   /**
    * Choices confirmed in the current round; selectItem fills damageValue and mpCost when it is 0
    * and the partner pair otherwise, so a queued first choice keeps its numbers.
    */
   private byte turnCount;
   /**
    * Column of the hit-effect sheet, 0 then 1, advanced by flashEnemy between its two frames.
    */
   private byte flashOffset;
   /**
    * 0 nothing queued, 1 first choice queued; in two-member rounds 2 and 3 mark resolution of the
    * first and second choice, and paint and applyAction branch on those values.
    */
   private byte attackCount;
   /**
    * Enemy slot chosen by the first queued choice, swapped back into targetIndex before that
    * choice is resolved.
    */
   private byte playerTargetIndex;
   /**
    * Enemy slot chosen by the second choice.
    */
   private byte partnerTargetIndex;
   /**
    * Holds the actor who made the first choice, not an ally target; applyAction uses it to pick
    * whose stats act.
    */
   private byte playerTargetSide;
   /**
    * Actor who made the second choice; in results mode it is reused as the message selector (1
    * hero level, 2 partner level, 3 item award, 0 none).
    */
   private byte partnerTargetSide;
   /**
    * Ally target of the first choice, copied from targetSide because applyAction clears targetSide
    * after each call.
    */
   private byte playerSideBackup;
   /**
    * Ally target of the second choice.
    */
   private byte partnerSideBackup;
   /**
    * Party panel that gets the hit effect during enemyTurn: 0 hero at x 4, 1 partner at x 67.
    */
   private byte flashSlot;
   /**
    * For skills the damage dealt, for items the HP restored; zero together with a zero mpCost
    * means restore half of maximum HP and MP.
    */
   private int damageValue;
   /**
    * Damage or restore amount for the second choice of a round.
    */
   private int partnerDamageValue;
   /**
    * For skills the MP spent, for items the MP restored.
    */
   private int mpCost;
   /**
    * MP cost or restore amount for the second choice of a round.
    */
   private int partnerMpCost;
   /**
    * Experience summed from each enemy killed in this battle, paid out only when all are dead.
    */
   private int expGained;
   /**
    * Gold summed from each enemy killed, paid out with the experience.
    */
   private int goldGained;
   /**
    * True only inside flashEnemy, where it makes paint draw the hit effect over the target enemy.
    */
   private boolean flashing;
   /**
    * In results mode, false shows the exp and gold totals and true shows the message picked by
    * partnerTargetSide.
    */
   private boolean showingLevelUp = false;
   /**
    * Set when a kill streak awards the item named 红灯芯; the first results FIRE press consumes it to
    * show the award message.
    */
   private boolean newRedItem = false;
   /**
    * Name of the highlighted skill or inventory row; keyPressed compares it against literal item
    * names to allow or refuse choices.
    */
   private String itemName;
   /**
    * Second column of that row: the kind number for skills, the stock count string for inventory.
    */
   private String itemValue;
   /**
    * Item consumed by the first choice; starts as "" so the name comparison during the second
    * choice works even if no item was picked.
    */
   private String playerItemName = "";
   /**
    * Item consumed by the second choice of a round.
    */
   private String partnerItemName = "";
   /**
    * Stock count string captured when the first item was highlighted; applyAction decrements from
    * this value.
    */
   private String playerItemValue;
   /**
    * Stock count string captured for the second choice's item.
    */
   private String partnerItemValue;
   /**
    * Three slots, of which only the first enemyCount are filled and read.
    */
   private Enemy[] enemies;
   public Font font;
   private Image battleBg;
   private Image itemsImage;
   private Image groundImage;
   private Image talkBubble;
   private Image talkBox;
   /**
    * Enemy sheet with one 41-pixel column per kind; boss battles load a different sheet into the
    * same field.
    */
   private Image monsterImage;
   /**
    * Hit-effect sheet used both over enemies (flashEnemy) and over party panels (enemyTurn).
    */
   private Image monster2Image;
   private Image changeIcon;
   private Image hpIcon;
   private Image mpIcon;
   private Image coverImage;
   /**
    * Last table fetched from GameConfig.getEntries, either skills or inventory depending on the
    * caller.
    */
   private String[][] itemList;

   /**
    * Loads the images, picks the starting actor and rolls the enemy group; GameCanvas.bossBattle,
    * doorId, level and firstRun must already be set, because the image choice and setupEnemies
    * read them here.
    */
   public BattleCanvas() {
      this.font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
      this.enemies = new Enemy[3];
      this.setFullScreenMode(true);

      try {
         this.battleBg = Image.createImage("/res/battle.png");
         this.coverImage = Image.createImage("/res/backcover.png");
         this.itemsImage = Image.createImage("/res/things2.png");
         this.groundImage = Image.createImage("/res/battle4.png");
         // The two bossBattle tests decide which enemy sheet paint will index by kind.
         if (!GameCanvas.bossBattle) {
            this.monsterImage = Image.createImage("/res/monster.png");
         }

         if (GameCanvas.bossBattle) {
            this.monsterImage = Image.createImage("/res/boos.png");
         }

         this.monster2Image = Image.createImage("/res/monster2.png");
         this.talkBubble = Image.createImage("/res/talk2.png");
         this.talkBox = Image.createImage("/res/talk5.png");
         this.changeIcon = Image.createImage("/res/change.png");
         this.hpIcon = Image.createImage("/res/HP.png");
         this.mpIcon = Image.createImage("/res/MP.png");
      } catch (Exception e) {
      }

      // With the hero at 0 HP the battle opens on the partner, so the phase 0 bubble and the first
      // FIRE belong to the living member.
      if (getStat("hp") == 0) {
         this.actor = 1;
      }

      // Slots must be filled before the first paint, which reads enemyCount and every used slot.
      setupEnemies();
   }

   /**
    * Draws each region by setting a clip window and then drawing a sprite sheet at an offset, so
    * only one cell of the sheet shows inside the window.
    */
   public final void paint(Graphics graphics) {
      // The frame is drawn 2 pixels higher; the matching translate at the end restores the origin
      // for whoever uses this Graphics next.
      graphics.translate(0, -2);

      System.gc();
      graphics.setColor(0, 0, 0);
      graphics.fillRect(0, 0, this.getWidth(), 208);
      // shakeOffset (0 or 1) is added to most y values so an enemy strike nudges the scene down
      // one pixel for a single frame.
      graphics.drawImage(this.battleBg, 5, 1 + this.shakeOffset, 0);
      graphics.drawImage(this.groundImage, 0, 208 - this.groundImage.getHeight() + this.shakeOffset, 0);
      if (this.screenMode == 0) {
         byte kindBase = 0;
         int sideShift = 0;

         // Boss fights set kindBase to the enemy's own kind, so its sprite comes from column 0 of
         // the boss sheet, and shift everything 40 pixels right; otherwise the column equals the
         // kind. Example: slot 1, kind 3, no boss: the window starts at x 69 and the sheet is
         // drawn at 69 - 123 = -54, exposing column 3.
         for (int enemyIndex = 0; enemyIndex < this.enemyCount; enemyIndex++) {
            if (GameCanvas.bossBattle) {
               kindBase = Enemy.getKind(this.enemies[enemyIndex]);
               sideShift = 1;
            }

            if (Enemy.isAlive(this.enemies[enemyIndex])) {
               graphics.setColor(255, 0, 0);
               // doorId 8 gets a wider 102 by 41 window for its single large sprite.
               if (GameCanvas.doorId == 8) {
                  graphics.setClip(27, 50 + this.shakeOffset, 102, 41);
                  graphics.drawImage(this.monsterImage, -14, 50 + this.shakeOffset, 0);
               } else {
                  graphics.setClip(19 + enemyIndex * 50 + sideShift * 40, 65 + this.shakeOffset, 41, 41);
                  graphics.drawImage(this.monsterImage, 19 + enemyIndex * 50 - 41 * (Enemy.getKind(this.enemies[enemyIndex]) - kindBase) + sideShift * 40,
                          65 + this.shakeOffset, 0);
               }

               // The HP number sits under each living enemy; dead enemies draw neither sprite nor
               // number, since both are inside the isAlive test.
               graphics.setClip(30 + enemyIndex * 53 + sideShift * 40, 109 + this.shakeOffset,
                       this.font.stringWidth("" + Enemy.getHp(this.enemies[enemyIndex])), this.font.getHeight());
               graphics.drawString("" + Enemy.getHp(this.enemies[enemyIndex]),
                       30 + enemyIndex * 53 + sideShift * 40, 109 + this.shakeOffset, 0);
            }
         }

         // The window is a quarter of the portrait sheet wide and the sheet is drawn at x -21, so
         // the part starting 30 pixels into the sheet shows at x 9.
         graphics.setClip(9, 208 - this.groundImage.getHeight() + 7 + this.shakeOffset, GameCanvas.portraitImage.getWidth() / 4, GameCanvas.portraitImage.getHeight());
         graphics.drawImage(GameCanvas.portraitImage, -21, 208 - this.groundImage.getHeight() + 7 + this.shakeOffset, 0);
         // drawNumber sets its own clip for every digit, so this window does not limit the level
         // digits.
         graphics.setClip(44, 79, 10, 9);
         int levelValue = getStat("lv");
         this.drawNumber(graphics, levelValue, 85, 208 - this.groundImage.getHeight() + 7 + 10);
         graphics.setClip(30, 96, 20, 9);
         this.drawNumber(graphics, getStat("hp"), 74, 168);
         graphics.setColor(255, 0, 0);
         // HP scales to a 58-pixel bar: 300 of 600 gives 29. The clip limits drawing to that width
         // while the loop stamps hpIcon at every x from 0 to the width inclusive.
         int hpBarWidth = getStat("hp") * 58 / getStat("Mhp");
         graphics.setClip(26, 181, hpBarWidth, 4);

         for (int hpX = 0; hpX <= hpBarWidth; hpX++) {
            graphics.drawImage(this.hpIcon, 26 + hpX, 181 + this.shakeOffset, 0);
         }

         graphics.setClip(44, 198, 20, 9);
         this.drawNumber(graphics, getStat("mp"), 74, 186);
         graphics.setColor(12574655);
         // The MP bar uses the same 58-pixel scale as the HP bar, one row lower.
         int mpBarWidth = getStat("mp") * 58 / getStat("Mmp");
         graphics.setClip(26, 193, mpBarWidth, 4);

         for (int mpX = 0; mpX <= mpBarWidth; mpX++) {
            graphics.drawImage(this.mpIcon, 26 + mpX, 193 + this.shakeOffset, 0);
         }

         // In a solo party the right half of the cover image is drawn over the area where the
         // partner panel would be.
         if (getStat("pe") == 1) {
            graphics.setClip(this.coverImage.getWidth() / 2, 208 - this.coverImage.getHeight(), this.coverImage.getWidth() / 2, this.coverImage.getHeight());
            graphics.drawImage(this.coverImage, 0, 208 - this.coverImage.getHeight(), 0);
         }

         // The partner panel repeats the hero layout from x 87 using the W-prefixed stats.
         if (getStat("pe") == 2) {
            graphics.setClip(87, 208 - this.groundImage.getHeight() + 7 + this.shakeOffset, 30, 35);
            graphics.drawImage(GameCanvas.portraitImage, 87, 208 - this.groundImage.getHeight() + 7 + this.shakeOffset, 0);
            graphics.setClip(145, 208 - this.groundImage.getHeight() + 7, 10, 9);
            levelValue = getStat("Wlv");
            this.drawNumber(graphics, levelValue, 160, 208 - this.groundImage.getHeight() + 7 + 10);
            graphics.setClip(128, 176, 20, 9);
            this.drawNumber(graphics, getStat("Whp"), 148, 168);
            graphics.setColor(255, 0, 0);
            int partnerHpBarWidth = getStat("Whp") * 58 / getStat("MWhp");
            graphics.setClip(110, 181, partnerHpBarWidth, 4);

            for (int partnerHpX = 0; partnerHpX <= partnerHpBarWidth; partnerHpX++) {
               graphics.drawImage(this.hpIcon, 110 + partnerHpX, 181 + this.shakeOffset, 0);
            }

            graphics.setClip(128, 198, 20, 9);
            this.drawNumber(graphics, getStat("Wmp"), 148, 186);
            graphics.setColor(12574655);
            int partnerMpBarWidth = getStat("Wmp") * 58 / getStat("MWmp");
            graphics.setClip(110, 193, partnerMpBarWidth, 4);

            for (int partnerMpX = 0; partnerMpX <= partnerMpBarWidth; partnerMpX++) {
               graphics.drawImage(this.mpIcon, 110 + partnerMpX, 193 + this.shakeOffset, 0);
            }
         }

         // Phase 0 marks the current actor with the talk bubble; the two positions are 83 pixels
         // apart.
         if (this.phase == 0) {
            graphics.setClip(18 + this.actor * 83, 208 - this.groundImage.getHeight() - this.talkBubble.getHeight() + this.shakeOffset + 2, 10, 11);
            graphics.drawImage(this.talkBubble, 18 + this.actor * 83, 208 - this.groundImage.getHeight() - this.talkBubble.getHeight() + this.shakeOffset + 2, 0);
         }

         // Shows the icon for the highlighted command; the sheet order differs from the menu
         // order, so drawOffset maps positions 0, 1, 2, 3 to sheet offsets 16, 48, 0, 64. Example:
         // menuIndex 1 opens a window at x 49 and draws the sheet at 13 - 48 + 36 = 1, exposing
         // the 16 pixels at offset 48.
         if (this.phase == 1 || this.phase == 2 || this.phase == 3) {
            int drawOffset;
            if (menuIndex == 0) drawOffset = 16;
            else if (menuIndex == 1) drawOffset = 48;
            else if (menuIndex == 2) drawOffset = 0;
            else drawOffset = 64;
            graphics.setClip(13 + 36 * menuIndex, 8, 16, 16);
            graphics.drawImage(itemsImage, 13 - drawOffset + 36 * menuIndex, 8, 0);
         }

         // The skill and item lists show only the current entry's name in the box, with talkBubble
         // slices drawn above and below it.
         if (phase == 2 && (menuIndex == 1 || menuIndex == 2)) {
            graphics.setClip(65, 51, talkBox.getWidth(), talkBox.getHeight());
            graphics.drawImage(talkBox, 65, 51, 0);
            graphics.setClip(69, 57, font.stringWidth(itemName), font.getHeight());
            graphics.setColor(0xffffff);
            graphics.setFont(font);
            graphics.drawString(itemName, 69, 57, 0);
            graphics.setClip(65 + talkBox.getWidth() / 2, 51 - talkBubble.getHeight(), talkBubble.getWidth() / 4 + 1, talkBubble.getHeight());
            graphics.drawImage(talkBubble, 65 + talkBox.getWidth() / 2 - 11, 51 - talkBubble.getHeight(), 0); // top arrow
            graphics.setClip(65 + talkBox.getWidth() / 2, 51 + talkBox.getHeight(), talkBubble.getWidth() / 4, talkBubble.getHeight());
            graphics.drawImage(talkBubble, 65 + talkBox.getWidth() / 2, 51 + talkBox.getHeight(), 0); // bottom arrow
         }

         // Enemy cursor for attacks and for every skill except row 3.
         if ((this.menuIndex == 1 && this.subIndex != 3 || this.menuIndex == 0) && this.phase == 3) {
            graphics.setClip(5 + 50 * this.targetIndex + sideShift * 40, 70, this.changeIcon.getWidth(), this.changeIcon.getHeight());
            graphics.drawImage(this.changeIcon, 5 + 50 * this.targetIndex + sideShift * 40, 70, 0);
         }

         // Ally cursor for items and for skill row 3, at x 0 for the hero and 90 for the partner.
         if ((this.menuIndex == 1 && this.subIndex == 3 || this.menuIndex == 2) && this.phase == 3) {
            graphics.setClip(0 + 90 * this.targetSide, 178, this.changeIcon.getWidth(), this.changeIcon.getHeight());
            graphics.drawImage(this.changeIcon, 0 + 90 * this.targetSide, 178, 0);
         }

         // The hit effect is skipped only when both recorded actions are items. The base offset
         // picks the effect by attacker: 15 for the hero's action and -45 for the partner's,
         // decided by the queued actor at attackCount 2 or 3, by a solo party, or by which member
         // is down. Example: targetIndex 1, flashOffset 1, no boss: 15 + 50 - 41 = 24.
         if (this.flashing && (this.playerAction != 2 || this.partnerAction != 2)) {
            graphics.setClip(9 + 50 * this.targetIndex + sideShift * 40, 52, 41, 41);
            if (this.playerTargetSide == 0 && this.attackCount == 2 || this.partnerTargetSide == 0 && this.attackCount == 3 || getStat("pe") == 1 && this.attackCount == 1 || getStat("Whp") == 0) {
               graphics.drawImage(this.monster2Image, 15 + 50 * this.targetIndex - 41 * this.flashOffset + sideShift * 40, 52, 0);
            } else if (this.playerTargetSide == 1 && this.attackCount == 2 || this.partnerTargetSide == 1 && this.attackCount == 3 || getStat("hp") == 0) {
               graphics.drawImage(this.monster2Image, -45 + 50 * this.targetIndex - 41 * this.flashOffset + sideShift * 40, 52, 0);
            }
         }

         // During an enemy strike the hit effect covers the struck member's panel.
         if (this.shakeOffset == 1) {
            graphics.setClip(4 + 63 * this.flashSlot, 149, 41, 41);
            graphics.drawImage(this.monster2Image, -26 + 63 * this.flashSlot, 149, 0);
         }
      }

      // The results view redraws the background without shake and covers the status area before
      // writing text.
      if (this.screenMode == 1) {
         graphics.setColor(0, 0, 0);
         graphics.fillRect(0, 0, this.getWidth(), 208);
         graphics.drawImage(this.battleBg, 5, 1, 0);
         graphics.drawImage(this.groundImage, 0, 208 - this.groundImage.getHeight(), 0);
         int panelTop = 208 - this.groundImage.getHeight();
         graphics.drawImage(this.coverImage, 0, 208 - this.coverImage.getHeight(), 0);
         // Labels and totals share one row each; the value column is placed by measuring the label
         // with extra spaces.
         if (!this.showingLevelUp) {
            graphics.setColor(16777215);
            graphics.setFont(this.font);
            graphics.drawString("获得经验值:", 6, panelTop + 10, 0);
            graphics.drawString("" + this.expGained, 10 + this.font.stringWidth("获得经验值:  "), panelTop + 10, 0);
            graphics.drawString("金钱:", 6, panelTop + 10 + this.font.getHeight() + 9, 0);
            graphics.drawString("" + this.goldGained, 6 + this.font.stringWidth("获得经验值:  "), panelTop + 10 + this.font.getHeight() + 9, 0);
         }

         // partnerTargetSide picks the message: 1 the hero's new level, 2 the partner's, 3 the
         // item award line.
         if (this.showingLevelUp) {
            graphics.setColor(16777215);
            graphics.setFont(this.font);
            if (this.partnerTargetSide == 1) {
               graphics.drawString("沉香等级提升为:", 6, panelTop + 10, 0);
               graphics.drawString("" + getStat("lv"), 6 + this.font.stringWidth("沉香等级提升为:   "), panelTop + 10, 0);
            } else if (this.partnerTargetSide == 2) {
               graphics.drawString("小玉等级提升为:", 6, panelTop + 10, 0);
               graphics.drawString("" + getStat("Wlv"), 6 + this.font.stringWidth("小玉等级提升为:"), panelTop + 10, 0);
            }

            if (this.partnerTargetSide == 3) {
               graphics.drawString("获得红灯芯１个", 6, panelTop + 10, 0);
               graphics.drawString("", 6 + this.font.stringWidth("获得红灯芯１个"), panelTop + 10, 0);
            }
         }
      }
      System.gc();
      graphics.translate(0, 2);
   }

   /**
    * The three raw codes listed first act as a back key; every other key goes through
    * getGameAction, so the handler only sees UP, DOWN, LEFT, RIGHT and FIRE.
    */
   public final void keyPressed(int keyCode) {
      if (keyCode != -22 && keyCode != 22 && keyCode != -203) {
         switch(this.getGameAction(keyCode)) {
            case Canvas.UP:
               // UP limits: hero skills stop at row 0, partner skills at row 2, items at row 0;
               // each move re-reads the entry through selectItem so the damage and cost match the
               // highlighted row.
               if (this.phase == 2 && (this.menuIndex == 1 && (this.actor == 0 && this.subIndex > 0 || this.actor == 1 && this.subIndex > 2) || this.subIndex > 0 && this.menuIndex == 2)) {
                  --this.subIndex;
                  this.selectItem();
                  this.repaint();
               }
               break;
            case Canvas.LEFT:
               // The actor can only change in phase 0 with both members alive and nothing queued;
               // once the first choice is queued (attackCount 1) the other member is fixed as
               // actor.
               if (this.actor > 0 && this.phase == 0 && getStat("hp") > 0 && this.attackCount == 0 && getStat("Whp") > 0) {
                  --this.actor;
                  this.repaint();
               } else if (this.menuIndex > 0 && this.phase == 1) {
                  --this.menuIndex;
                  this.repaint();
               } else if (this.targetIndex > 0 && this.phase == 3 && this.menuIndex != 2 && this.subIndex != 3) {
                  --this.targetIndex;

                  while (!Enemy.isAlive(this.enemies[this.targetIndex])) {
                     --this.targetIndex;
                     if (this.targetIndex < 0) {
                        this.targetIndex = (byte) (this.enemyCount - 1);
                     }
                  }

                  this.repaint();
               } else if (this.targetSide > 0 && this.phase == 3 && (this.menuIndex == 2 || this.menuIndex == 1 && this.subIndex == 3)
                     && (getStat("hp") > 0 || this.itemName.equals("麒麟片"))) {
                  --this.targetSide;
                  this.repaint();
               }
               break;
            case Canvas.RIGHT:
               // The actor's upper bound is pe - 1, so a solo party can never select the partner.
               if (this.actor < getStat("pe") - 1 && this.phase == 0 && this.attackCount == 0 && getStat("hp") > 0 && getStat("Whp") > 0) {
                  ++this.actor;
                  this.repaint();
               } else if (this.menuIndex < 3 && this.phase == 1) {
                  ++this.menuIndex;
                  this.repaint();
               } else if (this.targetIndex < this.enemyCount - 1 && this.phase == 3 && this.menuIndex != 2 && this.subIndex != 3) {
                  ++this.targetIndex;

                  while (!Enemy.isAlive(this.enemies[this.targetIndex])) {
                     ++this.targetIndex;
                     if (this.targetIndex == this.enemyCount) {
                        this.targetIndex = 0;
                     }
                  }

                  this.repaint();
               } else if (this.targetSide < getStat("pe") - 1 && this.phase == 3 && (this.menuIndex == 2 || this.menuIndex == 1 && this.subIndex == 3)
                     && (getStat("hp") > 0 && getStat("Whp") > 0 || this.itemName.equals("麒麟片"))) {
                  ++this.targetSide;
                  this.repaint();
               }
               break;
            case Canvas.DOWN:
               // DOWN limits: hero skills stop at row 1, partner skills at row 3, items at the
               // last inventory row.
               if ((this.actor == 0 && this.subIndex < 1 || this.actor == 1 && this.subIndex < 3) && this.phase == 2 && this.menuIndex == 1) {
                  ++this.subIndex;
                  this.selectItem();
                  this.repaint();
               } else if (this.subIndex < GameConfig.allItems.size() - 1 && this.phase == 2 && this.menuIndex == 2) {
                  ++this.subIndex;
                  this.selectItem();
                  this.repaint();
               }
               break;
            case Canvas.FIRE:
               // Leaves phase 0 only when someone can act: a solo party needs the hero's HP, a
               // pair needs either member's HP.
               if (this.screenMode == 0 && this.phase == 0 && (getStat("hp") > 0 && getStat("pe") == 1 || (getStat("hp") > 0 || getStat("Whp") > 0) && getStat("pe") == 2)) {
                  ++this.phase;
                  this.repaint();
               } else if (this.screenMode == 0) {
                  if (this.phase == 1 && this.menuIndex != 0) {
                     if (this.menuIndex == 1) {
                        // The partner's skills begin at row 2, so the index jumps there before the
                        // entry is read.
                        if (this.actor == 1) {
                           this.subIndex = 2;
                        }

                        this.selectItem();
                     }

                     // With an empty inventory no entry is read, and the phase stays at 1 further
                     // down.
                     if (this.menuIndex == 2 && GameConfig.allItems.size() > 0) {
                        this.selectItem();
                     }

                     if (this.menuIndex == 3 && !GameCanvas.bossBattle) {
                        // The divisor expression evaluates to 0, so a roll divisible by the hero's
                        // level fails the escape and hands the turn to the enemies; any other roll
                        // leaves the battle without rewards. At level 1 every roll fails; at level
                        // 4 about one in four does.
                        if (Math.abs(Ryl.screen.random.nextInt()) % getStat("lv") == 0 / this.enemyCount) {
                           this.phase = 0;
                           this.actor = 0;
                           this.attackCount = 0;
                           this.turnCount = 0;
                           this.menuIndex = 0;
                           this.enemyTurn();
                           return;
                        }

                        exitBattle();
                     } else {
                        // Skill and item open their list; fleeing in a boss fight or opening an
                        // empty inventory keeps the command row.
                        this.phase = 2;
                        if (this.menuIndex == 3 && GameCanvas.bossBattle || this.menuIndex == 2 && GameConfig.allItems.size() == 0) {
                           this.phase = 1;
                        }

                        this.repaint();
                     }
                  } else if (this.phase == 2 || this.phase == 1 && this.menuIndex == 0) {
                     if (this.menuIndex != 2) {
                        // The first choice of a round is checked against mpCost and the second
                        // against partnerMpCost, matching the pair selectItem filled for that
                        // turnCount; too little MP leaves the list open.
                        if (this.menuIndex == 1 && this.attackCount == 0 && (this.actor == 0 && getStat("mp") < this.mpCost || this.actor == 1 && getStat("Wmp") < this.mpCost)) {
                           this.phase = 2;
                           this.repaint();
                           return;
                        }

                        if (this.menuIndex == 1 && this.attackCount == 1 && (this.actor == 0 && getStat("mp") < this.partnerMpCost || this.actor == 1 && getStat("Wmp") < this.partnerMpCost)) {
                           this.phase = 2;
                           this.repaint();
                           return;
                        }

                        // Before the cursor appears it is moved onto a living enemy, wrapping past
                        // the last slot.
                        while (!Enemy.isAlive(this.enemies[this.targetIndex])) {
                           ++this.targetIndex;
                           if (this.targetIndex == this.enemyCount) {
                              this.targetIndex = 0;
                           }
                        }
                     } else if (this.itemName.equals("仙丹") || this.itemName.equals("金灯芯") || this.itemName.equals("蓝灯芯") || this.itemName.equals("银灯芯")
                           || this.itemName.equals("紫灯芯") || this.itemName.equals("红灯芯")) {
                        this.repaint();
                        return;
                     }

                     // With the hero down, item targeting starts on the partner.
                     if (this.menuIndex == 2 && getStat("hp") == 0) {
                        this.targetSide = 1;
                     }

                     this.phase = 3;
                     this.repaint();
                  } else if (this.phase == 3) {
                     // Both counters are raised before branching: attackCount says which queued
                     // step this is and turnCount how many choices this round has seen.
                     this.phase = 4;
                     ++this.attackCount;
                     ++this.turnCount;
                     // True for a two-member party with both alive, which queues choices;
                     // otherwise the choice resolves at once in the else branch.
                     if (getStat("pe") != 1 && (getStat("pe") != 2 || getStat("hp") != 0 && getStat("Whp") != 0)) {
                        if (getStat("hp") > 0 && getStat("Whp") > 0) {
                           // First choice: snapshot the command, the acting member, the ally
                           // target and the enemy target, then hand the turn to the other member.
                           if (this.attackCount == 1) {
                              this.playerAction = 0;
                              if (this.menuIndex == 1) {
                                 this.playerAction = 1;
                              }

                              if (this.menuIndex == 2) {
                                 this.playerAction = 2;
                              }

                              this.playerTargetSide = this.actor;
                              this.playerSideBackup = this.targetSide;
                              this.playerTargetIndex = this.targetIndex;
                              if (this.playerTargetSide == 0) {
                                 this.actor = 1;
                              } else {
                                 this.actor = 0;
                              }
                           } else if (this.attackCount == 2) {
                              this.partnerAction = 0;
                              if (this.menuIndex == 1) {
                                 this.partnerAction = 1;
                              }

                              if (this.menuIndex == 2) {
                                 this.partnerAction = 2;
                              }

                              this.partnerTargetSide = this.actor;
                              this.partnerSideBackup = this.targetSide;
                              this.partnerTargetIndex = this.targetIndex;
                           }

                           // Both choices resolve in order. targetIndex is restored before each
                           // applyAction because applyAction reads it and resets it to 0;
                           // serviceRepaints makes the first result appear before the second
                           // flash, and attackCount 3 tells applyAction to use the second
                           // snapshot.
                           if (this.attackCount == 2) {
                              this.targetIndex = this.playerTargetIndex;
                              this.flashEnemy();
                              this.actor = 0;
                              this.applyAction();
                              this.repaint();
                              this.serviceRepaints();
                              this.attackCount = 3;
                              this.targetIndex = this.partnerTargetIndex;
                              this.flashEnemy();
                              this.applyAction();
                              this.attackCount = 0;
                              this.turnCount = 0;
                              this.repaint();
                              this.enemyTurn();
                              return;
                           }

                           // After the first choice applyAction changes no stats here, since its
                           // branches need attackCount 2 or 3 or a downed member; it only clears
                           // phase, menu, row and targets so the other member starts at phase 0.
                           this.applyAction();
                           this.repaint();
                           return;
                        }
                     } else {
                        // Solo party or one member down: the choice acts immediately and the
                        // enemies answer.
                        this.playerAction = 0;
                        if (this.menuIndex == 1) {
                           this.playerAction = 1;
                        }

                        if (this.menuIndex == 2) {
                           this.playerAction = 2;
                        }

                        this.flashEnemy();
                        this.applyAction();
                        // actor returns to 0; enemyTurn moves it to 1 again if the hero is down.
                        this.actor = 0;
                        this.attackCount = 0;
                        this.turnCount = 0;
                        this.repaint();
                        this.enemyTurn();
                     }
                  }
               } else if (this.screenMode == 1) {
                  // Results FIRE sequence: the award message first, then one level per press for
                  // the hero while exp meets the threshold, then the partner, then exit. The
                  // threshold is (lv + 1)^2 * 200, so level 3 needs 3200, and levels stop at 50.
                  if (this.newRedItem) {
                     this.partnerTargetSide = 3;
                     this.showingLevelUp = true;
                     this.newRedItem = false;
                     this.repaint();
                  } else if (GameConfig.exp >= (getStat("lv") + 1) * (getStat("lv") + 1) * 200 && getStat("lv") < 50) {
                     this.partnerTargetSide = 1;
                     this.showingLevelUp = true;
                     GameConfig.swordLevel++;
                     // computeStats runs after the level rises; argument 1 is the hero, 2 the
                     // partner.
                     GameConfig.computeStats((byte) 1);
                     this.repaint();
                  } else if (GameConfig.exp2 >= (getStat("Wlv") + 1) * (getStat("Wlv") + 1) * 200 && getStat("Wlv") < 50) {
                     this.partnerTargetSide = 2;
                     this.showingLevelUp = true;
                     GameConfig.staffLevel++;
                     GameConfig.computeStats((byte) 2);
                     this.repaint();
                  } else {
                     this.partnerTargetSide = 0;
                     this.showingLevelUp = false;
                     if (GameCanvas.firstRun) {
                        GameCanvas.firstRun = false;
                     }

                     // Beating kind 21, which only doorId 8 produces and always as a single enemy,
                     // sets screenState 4 before leaving.
                     if (Enemy.getKind(this.enemies[0]) == 21) {
                        GameCanvas.screenState = 4;
                     }

                     exitBattle();
                  }
               }
         }
      } 
      // soft keys step back through the battle menus
      else {
         // After the first queued choice the back key cancels it and returns to the hero;
         // turnCount 0 makes selectItem fill the first-choice pair again, and the snapshot fields
         // are rewritten on the next confirm.
         if (this.phase == 0 && this.attackCount == 1) {
            this.attackCount = 0;
            this.actor = 0;
            this.turnCount = 0;
            this.repaint();
         } else if (this.phase == 1) {
            this.menuIndex = 0;
            this.phase = 0;
            this.repaint();
         } else if (this.phase == 2) {
            // Leaving the list resets the row and enemy cursor.
            this.subIndex = 0;
            this.phase = 1;
            this.targetIndex = 0;
            this.repaint();
         } else if (this.phase == 3) {
            // Back from targeting returns to the list, except that a row of 0, which is always the
            // case for attack, returns to the command row.
            this.targetIndex = 0;
            this.phase = 2;
            if (this.subIndex == 0) {
               this.phase = 1;
            }

            this.repaint();
         }
      }
   }
   
    /**
     * Fills the first enemyCount slots with a kind, the alive flag and a stat row; the kind comes
     * from the stage range, then a rare roll, then overrides for firstRun and doorId, with the
     * later rule winning.
     */
    private void setupEnemies() {
        //set enemyCount
        enemyCount = (byte) ((Math.abs(Ryl.screen.random.nextInt()) % 3) + 1);
        // The first battle and boss battles always have one enemy.
        if (GameCanvas.firstRun || GameCanvas.bossBattle) {
            enemyCount = 1;
        }

        for (int i = 0; i < enemyCount; i++) {
            byte stage = GameCanvas.level;
            // Kind range per stage: stage 2 gives 0-5, stage 3 gives 0-8, stage 4 gives 0-12, and
            // any other stage 0-2.
            byte kindLimit = 3;
            if (stage == 2) {
                kindLimit = 6;
            }
            if (stage == 3) {
                kindLimit = 9;
            }
            if (stage == 4) {
                kindLimit = 13;
            }

            //set kind
            enemies[i] = new Enemy(this);
            byte kind = (byte) (Math.abs(Ryl.screen.random.nextInt()) % kindLimit);
            // Drawing kind 11 sets enemyCount to 1, which ends the loop after this pass and makes
            // later loops read only slot 0.
            if (kind == 11) {
                enemyCount = 1;
            }
            // Outside stage 4, a 1-in-20 roll replaces the kind with 9 to 12.
            if (stage != 4) {
                byte rareVar = (byte) (Math.abs(Ryl.screen.random.nextInt()) % 20);
                if (rareVar == 0) {
                    kind = (byte) (9 + (Math.abs(Ryl.screen.random.nextInt()) % 4));
                }
            }

            // firstRun forces kind 0, then doorId 1 to 8 maps to kinds 14 to 21; the door checks
            // come last, so a door always decides the kind.
            if (GameCanvas.firstRun) {
                kind = 0;
            }
            if (GameCanvas.doorId == 1) {
                kind = 14;
            }
            if (GameCanvas.doorId == 2) {
                kind = 15;
            }
            if (GameCanvas.doorId == 3) {
                kind = 16;
            }
            if (GameCanvas.doorId == 4) {
                kind = 17;
            }
            if (GameCanvas.doorId == 5) {
                kind = 18;
            }
            if (GameCanvas.doorId == 6) {
                kind = 19;
            }
            if (GameCanvas.doorId == 7) {
                kind = 20;
            }
            if (GameCanvas.doorId == 8) {
                kind = 21;
            }
            
            //set enemy stats by kind
            Enemy.setKind(enemies[i], kind);
            Enemy.setAlive(enemies[i], true);
            // Each case sets HP, attack (subtracted from a member's HP in enemyTurn), and exp and
            // gold (added to the totals when the enemy dies).
            switch (Enemy.getKind(enemies[i])) {
                case 0:
                    Enemy.setHp(enemies[i], 650);
                    Enemy.setAttack(enemies[i], 133);
                    Enemy.setExp(enemies[i], 800);
                    Enemy.setGold(enemies[i], 375);
                    break;
                case 1:
                    Enemy.setHp(enemies[i], 750);
                    Enemy.setAttack(enemies[i], 195);
                    Enemy.setExp(enemies[i], 800);
                    Enemy.setGold(enemies[i], 400);
                    break;
                case 2:
                    Enemy.setHp(enemies[i], 550);
                    Enemy.setAttack(enemies[i], 150);
                    Enemy.setExp(enemies[i], 610);
                    Enemy.setGold(enemies[i], 450);
                    break;
                case 3:
                    Enemy.setHp(enemies[i], 1200);
                    Enemy.setAttack(enemies[i], 112);
                    Enemy.setExp(enemies[i], 925);
                    Enemy.setGold(enemies[i], 575);
                    break;
                case 4:
                    Enemy.setHp(enemies[i], 1450);
                    Enemy.setAttack(enemies[i], 130);
                    Enemy.setExp(enemies[i], 975);
                    Enemy.setGold(enemies[i], 525);
                    break;
                case 5:
                    Enemy.setHp(enemies[i], 2000);
                    Enemy.setAttack(enemies[i], 270);
                    Enemy.setExp(enemies[i], 1275);
                    Enemy.setGold(enemies[i], 560);
                    break;
                case 6:
                    Enemy.setHp(enemies[i], 1525);
                    Enemy.setAttack(enemies[i], 195);
                    Enemy.setExp(enemies[i], 1050);
                    Enemy.setGold(enemies[i], 625);
                    break;
                case 7:
                    Enemy.setHp(enemies[i], 4025);
                    Enemy.setAttack(enemies[i], 370);
                    Enemy.setExp(enemies[i], 1600);
                    Enemy.setGold(enemies[i], 950);
                    break;
                case 8:
                    Enemy.setHp(enemies[i], 4250);
                    Enemy.setAttack(enemies[i], 220);
                    Enemy.setExp(enemies[i], 1800);
                    Enemy.setGold(enemies[i], 825);
                    break;
                case 9:
                    Enemy.setHp(enemies[i], 1600);
                    Enemy.setAttack(enemies[i], 246);
                    Enemy.setExp(enemies[i], 1960);
                    Enemy.setGold(enemies[i], 1020);
                    break;
                case 10:
                    Enemy.setHp(enemies[i], 2100);
                    Enemy.setAttack(enemies[i], 231);
                    Enemy.setExp(enemies[i], 2040);
                    Enemy.setGold(enemies[i], 1250);
                    break;
                case 11:
                    Enemy.setHp(enemies[i], 3200);
                    Enemy.setAttack(enemies[i], 310);
                    Enemy.setExp(enemies[i], 3220);
                    Enemy.setGold(enemies[i], 1860);
                    break;
                case 12:
                    Enemy.setHp(enemies[i], 3560);
                    Enemy.setAttack(enemies[i], 295);
                    Enemy.setExp(enemies[i], 3625);
                    Enemy.setGold(enemies[i], 2200);
                    break;
                case 14:
                    Enemy.setHp(enemies[i], 2499);
                    Enemy.setAttack(enemies[i], 450);
                    Enemy.setExp(enemies[i], 5000);
                    Enemy.setGold(enemies[i], 3250);
                    break;
                case 15:
                    Enemy.setHp(enemies[i], 2999);
                    Enemy.setAttack(enemies[i], 500);
                    Enemy.setExp(enemies[i], 8000);
                    Enemy.setGold(enemies[i], 4750);
                    break;
                case 16:
                    Enemy.setHp(enemies[i], 3499);
                    Enemy.setAttack(enemies[i], 550);
                    Enemy.setExp(enemies[i], 12000);
                    Enemy.setGold(enemies[i], 6200);
                    break;
                case 17:
                    Enemy.setHp(enemies[i], 3999);
                    Enemy.setAttack(enemies[i], 600);
                    Enemy.setExp(enemies[i], 18000);
                    Enemy.setGold(enemies[i], 8350);
                    break;
                case 18:
                    Enemy.setHp(enemies[i], 4499);
                    Enemy.setAttack(enemies[i], 650);
                    Enemy.setExp(enemies[i], 25000);
                    Enemy.setGold(enemies[i], 10500);
                    break;
                case 19:
                    Enemy.setHp(enemies[i], 5499);
                    Enemy.setAttack(enemies[i], 700);
                    Enemy.setExp(enemies[i], 40000);
                    Enemy.setGold(enemies[i], 15000);
                    break;
                case 20:
                    Enemy.setHp(enemies[i], 5999);
                    Enemy.setAttack(enemies[i], 750);
                    Enemy.setExp(enemies[i], 60000);
                    Enemy.setGold(enemies[i], 25000);
                    break;
                case 21:
                    Enemy.setHp(enemies[i], 9999);
                    Enemy.setAttack(enemies[i], 999);
                    Enemy.setExp(enemies[i], 100000);
                    Enemy.setGold(enemies[i], 50000);
                    break;
            }
        }

    }
    
    /**
     * Reads the highlighted skill or inventory row and sets the damage and cost pair for the
     * current choice: turnCount 0 writes damageValue and mpCost, later choices the partner pair,
     * so a queued first choice keeps its numbers.
     */
    private void selectItem() {
        byte itemKind = 0;
        // Table 3 is the skill table: name in column 0 and kind number in column 1; rows 0 to 3
        // map to subIndex.
        this.itemList = GameConfig.getEntries((byte) 3);
        if (this.subIndex == 0) {
            this.itemName = this.itemList[0][0];
            this.itemValue = this.itemList[0][1];
            itemKind = Byte.parseByte(this.itemValue);
        } else if (this.subIndex == 1) {
            this.itemName = this.itemList[1][0];
            this.itemValue = this.itemList[1][1];
            itemKind = Byte.parseByte(this.itemValue);
        } else if (this.subIndex == 2) {
            this.itemName = this.itemList[2][0];
            this.itemValue = this.itemList[2][1];
            itemKind = Byte.parseByte(this.itemValue);
        } else if (this.subIndex == 3) {
            this.itemName = this.itemList[3][0];
            this.itemValue = this.itemList[3][1];
            itemKind = Byte.parseByte(this.itemValue);
        }

        // In the item menu the name and count string come from the inventory table instead.
        // itemKind still holds the skill row's kind for rows 0 to 3, so the switch can run, but
        // the item-name checks below overwrite both values for every usable item.
        if (this.menuIndex == 2) {
            this.itemList = GameConfig.getEntries((byte) 0);
            this.itemName = this.itemList[this.subIndex][0];
            this.itemValue = this.itemList[this.subIndex][1];
        }

        // Skill kinds: 1 deals 1.5 times st for a fifth of maximum MP, 2 triples st for half of
        // it, 3 doubles Wst for 150, 4 deals nothing for 150 and heals in applyAction. st and Wst
        // are rolled at this call, so the damage is fixed when the row is highlighted. Example: st
        // 104, Mmp 400, kind 1 gives 156 damage for 80 MP.
        switch (itemKind) {
            case 1:
                if (this.turnCount == 0) {
                    this.damageValue = getStat("st") * 3 / 2;
                    this.mpCost = getStat("Mmp") / 5;
                } else {
                    this.partnerDamageValue = getStat("st") * 3 / 2;
                    this.partnerMpCost = getStat("Mmp") / 5;
                }
                break;
            case 2:
                if (this.turnCount == 0) {
                    this.damageValue = getStat("st") * 3;
                    this.mpCost = getStat("Mmp") / 2;
                } else {
                    this.partnerDamageValue = getStat("st") * 3;
                    this.partnerMpCost = getStat("Mmp") / 2;
                }
                break;
            case 3:
                if (this.turnCount == 0) {
                    this.damageValue = getStat("Wst") * 2;
                    this.mpCost = 150;
                } else {
                    this.partnerDamageValue = getStat("Wst") * 2;
                    this.partnerMpCost = 150;
                }
                break;
            case 4:
                if (this.turnCount == 0) {
                    this.damageValue = 0;
                    this.mpCost = 150;
                } else {
                    this.partnerDamageValue = 0;
                    this.partnerMpCost = 150;
                }
        }

        // For items damageValue is the HP restored and mpCost the MP restored; name and count
        // string are kept in their own fields so applyAction can decrement the right stack after
        // itemName has moved on.
        if (this.itemName.equals("包子")) {
            if (this.turnCount == 0) {
                this.playerItemName = this.itemName;
                this.playerItemValue = this.itemValue;
                this.damageValue = 500;
                this.mpCost = 0;
            } else {
                this.partnerItemName = this.itemName;
                this.partnerItemValue = this.itemValue;
                this.partnerDamageValue = 500;
                this.partnerMpCost = 0;
            }
        }

        if (this.itemName.equals("牛肉")) {
            if (this.turnCount == 0) {
                this.playerItemName = this.itemName;
                this.playerItemValue = this.itemValue;
                this.damageValue = 1000;
                this.mpCost = 0;
            } else {
                this.partnerItemName = this.itemName;
                this.partnerItemValue = this.itemValue;
                this.partnerDamageValue = 1000;
                this.partnerMpCost = 0;
            }
        }

        if (this.itemName.equals("酒")) {
            if (this.turnCount == 0) {
                this.playerItemName = this.itemName;
                this.playerItemValue = this.itemValue;
                this.damageValue = 300;
                this.mpCost = 300;
            } else {
                this.partnerItemName = this.itemName;
                this.partnerItemValue = this.itemValue;
                this.partnerDamageValue = 300;
                this.partnerMpCost = 300;
            }
        }

        if (this.itemName.equals("火鸡腿")) {
            if (this.turnCount == 0) {
                this.playerItemName = this.itemName;
                this.playerItemValue = this.itemValue;
                this.damageValue = 500;
                this.mpCost = 500;
            } else {
                this.partnerItemName = this.itemName;
                this.partnerItemValue = this.itemValue;
                this.partnerDamageValue = 500;
                this.partnerMpCost = 500;
            }
        }

        // Zero for both values makes applyAction restore half of the maximum HP and MP.
        if (this.itemName.equals("麒麟片")) {
            if (this.turnCount == 0) {
                this.playerItemName = this.itemName;
                this.playerItemValue = this.itemValue;
                this.damageValue = 0;
                this.mpCost = 0;
            } else {
                this.partnerItemName = this.itemName;
                this.partnerItemValue = this.itemValue;
                this.partnerDamageValue = 0;
                this.partnerMpCost = 0;
            }
        }

    }

   /**
    * Applies the resolved choice to enemies or GameConfig, then handles a kill, rewards, victory
    * and the menu reset. A solo party branches on menuIndex; a pair with one member down on actor
    * and playerAction; a pair with both alive on attackCount 2 for the first snapshot and 3 for
    * the second, with no stat change for other counts.
    */
   private void applyAction() {
      byte deadCount = 0;
      if (getStat("pe") == 1) {
         if (this.menuIndex == 0) {
            // A plain attack subtracts a fresh st roll from the target's HP.
            Enemy.setHp(this.enemies[this.targetIndex], Enemy.getHp(this.enemies[this.targetIndex]) - getStat("st"));
         } else if (this.menuIndex == 1) {
            Enemy.setHp(this.enemies[this.targetIndex], Enemy.getHp(this.enemies[this.targetIndex]) - this.damageValue);
            GameConfig.mp -= this.mpCost;
         } else if (this.menuIndex == 2) {
            GameConfig.hp += this.damageValue;
            GameConfig.mp += this.mpCost;
            // Zero values mean half of the maximum is restored; clampStats then caps. Example: Mhp
            // 800, hp 100 becomes 500.
            if (this.damageValue == 0 && this.mpCost == 0) {
               GameConfig.hp += getStat("Mhp") / 2;
               GameConfig.mp += getStat("Mmp") / 2;
            }

            this.clampStats();
            // Stock is decremented from the count captured at selection; at 0 the entry is removed
            // so the inventory no longer lists it.
            int count = Integer.parseInt(this.playerItemValue);
            --count;
            GameConfig.allItems.put(this.playerItemName, "" + count);
            if (count == 0) {
               GameConfig.allItems.remove(this.playerItemName);
            }
         }
      } else if (getStat("pe") == 2) {
         // With one member down, actor says whose stats act and targetSide which member an item
         // lands on.
         if (getStat("hp") == 0 || getStat("Whp") == 0) {
            if (this.actor == 0 && this.playerAction == 0) {
               Enemy.setHp(this.enemies[this.targetIndex], Enemy.getHp(this.enemies[this.targetIndex]) - getStat("st"));
            } else if (this.actor == 1 && this.playerAction == 0) {
               Enemy.setHp(this.enemies[this.targetIndex], Enemy.getHp(this.enemies[this.targetIndex]) - getStat("Wst"));
            } else if (this.actor == 0 && this.playerAction == 1) {
               Enemy.setHp(this.enemies[this.targetIndex], Enemy.getHp(this.enemies[this.targetIndex]) - this.damageValue);
               GameConfig.mp -= this.mpCost;
            } else if (this.actor == 1 && this.playerAction == 1) {
               // A partner skill with zero damage (kind 4) heals the partner by half of MWhp
               // instead of hitting an enemy.
               if (this.damageValue == 0) {
                  GameConfig.hp2 += getStat("MWhp") / 2;
                  this.clampStats();
               } else {
                  Enemy.setHp(this.enemies[this.targetIndex], Enemy.getHp(this.enemies[this.targetIndex]) - this.damageValue);
               }

               GameConfig.mp2 -= this.mpCost;
            } else if (this.actor == 0 && this.playerAction == 2) {
               if (this.targetSide == 0) {
                  GameConfig.hp += this.damageValue;
                  GameConfig.mp += this.mpCost;
                  if (this.damageValue == 0 && this.mpCost == 0) {
                     GameConfig.hp += getStat("Mhp") / 2;
                     GameConfig.mp += getStat("Mmp") / 2;
                  }

                  this.clampStats();
               } else {
                  GameConfig.hp2 += this.damageValue;
                  GameConfig.mp2 += this.mpCost;
                  if (this.damageValue == 0 && this.mpCost == 0) {
                     GameConfig.hp2 += getStat("MWhp") / 2;
                     GameConfig.mp2 += getStat("MWmp") / 2;
                  }

                  this.clampStats();
               }

               int count = Integer.parseInt(this.playerItemValue);
               --count;
               GameConfig.allItems.put(this.playerItemName, "" + count);
               if (count == 0) {
                  GameConfig.allItems.remove(this.playerItemName);
               }
            } else if (this.actor == 1 && this.playerAction == 2) {
               if (this.targetSide == 0) {
                  GameConfig.hp += this.damageValue;
                  GameConfig.mp += this.mpCost;
                  if (this.damageValue == 0 && this.mpCost == 0) {
                     GameConfig.hp += getStat("Mhp") / 2;
                     GameConfig.mp += getStat("Mmp") / 2;
                  }

                  this.clampStats();
               } else {
                  GameConfig.hp2 += this.damageValue;
                  GameConfig.mp2 += this.mpCost;
                  if (this.damageValue == 0 && this.mpCost == 0) {
                     GameConfig.hp2 += getStat("MWhp") / 2;
                     GameConfig.mp2 += getStat("MWmp") / 2;
                  }

                  this.clampStats();
               }

               int count = Integer.parseInt(this.playerItemValue);
               --count;
               GameConfig.allItems.put(this.playerItemName, "" + count);
               if (count == 0) {
                  GameConfig.allItems.remove(this.playerItemName);
               }
            }
         }

         // Both alive: stats come from the snapshot of whichever choice attackCount names.
         if (getStat("hp") > 0 && getStat("Whp") > 0) {
            if (this.attackCount == 2) {
               if (this.playerTargetSide == 0 && this.playerAction == 0) {
                  Enemy.setHp(this.enemies[this.targetIndex], Enemy.getHp(this.enemies[this.targetIndex]) - getStat("st"));
               } else if (this.playerTargetSide == 1 && this.playerAction == 0) {
                  Enemy.setHp(this.enemies[this.targetIndex], Enemy.getHp(this.enemies[this.targetIndex]) - getStat("Wst"));
               } else if (this.playerTargetSide == 0 && this.playerAction == 1) {
                  Enemy.setHp(this.enemies[this.targetIndex], Enemy.getHp(this.enemies[this.targetIndex]) - this.damageValue);
                  GameConfig.mp -= this.mpCost;
               } else if (this.playerTargetSide == 1 && this.playerAction == 1) {
                  // The ally skill heals the member stored in playerSideBackup and is paid from
                  // the partner's MP.
                  if (this.damageValue == 0) {
                     if (this.playerSideBackup == 0) {
                        GameConfig.hp += getStat("Mhp") / 2;
                     } else {
                        GameConfig.hp2 += getStat("MWhp") / 2;
                     }

                     this.clampStats();
                  } else {
                     Enemy.setHp(this.enemies[this.targetIndex], Enemy.getHp(this.enemies[this.targetIndex]) - this.damageValue);
                  }

                  GameConfig.mp2 -= this.mpCost;
               } else if (this.playerTargetSide == 0 && this.playerAction == 2) {
                  if (this.playerSideBackup == 0) {
                     GameConfig.hp += this.damageValue;
                     GameConfig.mp += this.mpCost;
                     if (this.damageValue == 0 && this.mpCost == 0) {
                        GameConfig.hp += getStat("Mhp") / 2;
                        GameConfig.mp += getStat("Mmp") / 2;
                     }

                     this.clampStats();
                  } else {
                     GameConfig.hp2 += this.damageValue;
                     GameConfig.mp2 += this.mpCost;
                     if (this.damageValue == 0 && this.mpCost == 0) {
                        GameConfig.hp2 += getStat("MWhp") / 2;
                        GameConfig.mp2 += getStat("MWmp") / 2;
                     }

                     this.clampStats();
                  }

                  int count = Integer.parseInt(this.playerItemValue);
                  --count;
                  GameConfig.allItems.put(this.playerItemName, "" + count);
                  if (count == 0) {
                     GameConfig.allItems.remove(this.playerItemName);
                  }
               } else if (this.playerTargetSide == 1 && this.playerAction == 2) {
                  if (this.playerSideBackup == 0) {
                     GameConfig.hp += this.damageValue;
                     GameConfig.mp += this.mpCost;
                     if (this.damageValue == 0 && this.mpCost == 0) {
                        GameConfig.hp += getStat("Mhp") / 2;
                        GameConfig.mp += getStat("Mmp") / 2;
                     }

                     this.clampStats();
                  } else {
                     GameConfig.hp2 += this.damageValue;
                     GameConfig.mp2 += this.mpCost;
                     if (this.damageValue == 0 && this.mpCost == 0) {
                        GameConfig.hp2 += getStat("MWhp") / 2;
                        GameConfig.mp2 += getStat("MWmp") / 2;
                     }

                     this.clampStats();
                  }

                  int count = Integer.parseInt(this.playerItemValue);
                  --count;
                  GameConfig.allItems.put(this.playerItemName, "" + count);
                  if (count == 0) {
                     GameConfig.allItems.remove(this.playerItemName);
                  }
               }
            } else if (this.attackCount == 3) {
               if (this.partnerTargetSide == 0 && this.partnerAction == 0) {
                  Enemy.setHp(this.enemies[this.targetIndex], Enemy.getHp(this.enemies[this.targetIndex]) - getStat("st"));
               } else if (this.partnerTargetSide == 1 && this.partnerAction == 0) {
                  Enemy.setHp(this.enemies[this.targetIndex], Enemy.getHp(this.enemies[this.targetIndex]) - getStat("Wst"));
               } else if (this.partnerTargetSide == 0 && this.partnerAction == 1) {
                  // In a normal round turnCount is 2 here and the second choice's pair is used;
                  // turnCount 1 falls back to the first pair.
                  if (this.turnCount == 1) {
                     Enemy.setHp(this.enemies[this.targetIndex], Enemy.getHp(this.enemies[this.targetIndex]) - this.damageValue);
                     GameConfig.mp -= this.mpCost;
                  } else if (this.turnCount == 2) {
                     Enemy.setHp(this.enemies[this.targetIndex], Enemy.getHp(this.enemies[this.targetIndex]) - this.partnerDamageValue);
                     GameConfig.mp -= this.partnerMpCost;
                  }
               } else if (this.partnerTargetSide == 1 && this.partnerAction == 1) {
                  if (this.turnCount == 1) {
                     if (this.damageValue == 0) {
                        if (this.partnerSideBackup == 0) {
                           GameConfig.hp += getStat("Mhp") / 2;
                        } else {
                           GameConfig.hp2 += getStat("MWhp") / 2;
                        }

                        this.clampStats();
                     } else {
                        Enemy.setHp(this.enemies[this.targetIndex], Enemy.getHp(this.enemies[this.targetIndex]) - this.damageValue);
                     }

                     GameConfig.mp2 -= this.mpCost;
                  } else if (this.turnCount == 2) {
                     if (this.partnerDamageValue == 0) {
                        if (this.partnerSideBackup == 0) {
                           GameConfig.hp += getStat("Mhp") / 2;
                        } else {
                           GameConfig.hp2 += getStat("MWhp") / 2;
                        }

                        this.clampStats();
                     } else {
                        Enemy.setHp(this.enemies[this.targetIndex], Enemy.getHp(this.enemies[this.targetIndex]) - this.partnerDamageValue);
                     }

                     GameConfig.mp2 -= this.partnerMpCost;
                  }
               } else if (this.partnerTargetSide == 0 && this.partnerAction == 2) {
                  if (this.partnerSideBackup == 0) {
                     GameConfig.hp += this.partnerDamageValue;
                     GameConfig.mp += this.partnerMpCost;
                     if (this.partnerDamageValue == 0 && this.partnerMpCost == 0) {
                        GameConfig.hp += getStat("Mhp") / 2;
                        GameConfig.mp += getStat("Mmp") / 2;
                     }

                     this.clampStats();
                  } else {
                     GameConfig.hp2 += this.partnerDamageValue;
                     GameConfig.mp2 += this.partnerMpCost;
                     if (this.partnerDamageValue == 0 && this.partnerMpCost == 0) {
                        GameConfig.hp2 += getStat("MWhp") / 2;
                        GameConfig.mp2 += getStat("MWmp") / 2;
                     }

                     this.clampStats();
                  }

                  // If the first choice used the same item, the count captured for this choice
                  // predates that use, so one more is taken off. Example: 3 in stock, both choose
                  // it: the first use leaves 2, this one computes 3 - 1 - 1 = 1. Counts at or
                  // below 0 remove the entry.
                  int count = Integer.parseInt(this.partnerItemValue);
                  --count;
                  if (this.playerAction == 2 && this.playerItemName.equals(this.partnerItemName)) {
                     --count;
                  }

                  GameConfig.allItems.put(this.partnerItemName, "" + count);
                  if (count <= 0) {
                     GameConfig.allItems.remove(this.partnerItemName);
                  }
               } else if (this.partnerTargetSide == 1 && this.partnerAction == 2) {
                  if (this.partnerSideBackup == 0) {
                     GameConfig.hp += this.partnerDamageValue;
                     GameConfig.mp += this.partnerMpCost;
                     if (this.partnerDamageValue == 0 && this.partnerMpCost == 0) {
                        GameConfig.hp += getStat("Mhp") / 2;
                        GameConfig.mp += getStat("Mmp") / 2;
                     }

                     this.clampStats();
                  } else {
                     GameConfig.hp2 += this.partnerDamageValue;
                     GameConfig.mp2 += this.partnerMpCost;
                     if (this.partnerDamageValue == 0 && this.partnerMpCost == 0) {
                        GameConfig.hp2 += getStat("MWhp") / 2;
                        GameConfig.mp2 += getStat("MWmp") / 2;
                     }

                     this.clampStats();
                  }

                  int count = Integer.parseInt(this.partnerItemValue);
                  --count;
                  if (this.playerAction == 2 && this.playerItemName.equals(this.partnerItemName)) {
                     --count;
                  }

                  GameConfig.allItems.put(this.partnerItemName, "" + count);
                  if (count <= 0) {
                     GameConfig.allItems.remove(this.partnerItemName);
                  }
               }
            }
         }
      }

      // The isAlive test makes each enemy's death, and its exp and gold, count only once.
      if (Enemy.getHp(this.enemies[this.targetIndex]) <= 0 && Enemy.isAlive(this.enemies[this.targetIndex])) {
         Enemy.setAlive(this.enemies[this.targetIndex], false);
         // Kills of kinds 7, 8 and 11 or above build a streak; any other kind resets it, and the
         // fifth streak kill awards one 红灯芯.
         if (Enemy.getKind(this.enemies[this.targetIndex]) < 11 && Enemy.getKind(this.enemies[this.targetIndex]) != 7 && Enemy.getKind(this.enemies[this.targetIndex]) != 8) {
            GameCanvas.monster11Flag = 0;
         } else {
            ++GameCanvas.monster11Flag;
            if (GameCanvas.monster11Flag == 5) {
               String[][] entries = GameConfig.getEntries((byte) 0);
               int itemCount = GameConfig.allItems.size();
               int found = 0;

               byte entryIndex;
               // Scans the inventory for an existing 红灯芯 entry to increment; with none found a new
               // entry of "1" is added.
               for (entryIndex = 0; entryIndex < itemCount; ++entryIndex) {
                  if (entries[entryIndex][0].equals("红灯芯")) {
                     int count = Integer.parseInt(entries[entryIndex][1]);
                     ++count;
                     GameConfig.allItems.put("红灯芯", "" + count);
                     found = 1;
                  }
               }

               if (found == 0) {
                  GameConfig.allItems.put("红灯芯", "1");
               }

               GameCanvas.monster11Flag = 0;
               this.newRedItem = true;
            }
         }

         this.expGained += Enemy.getExp(this.enemies[this.targetIndex]);
         this.goldGained += Enemy.getGold(this.enemies[this.targetIndex]);
      }

      // Menu state is cleared so the next round starts at phase 0; in queued rounds the caller
      // restores targetIndex before the second call.
      this.phase = 0;
      this.menuIndex = 0;
      this.subIndex = 0;
      this.targetIndex = 0;
      this.targetSide = 0;

      for (int enemyIndex = 0; enemyIndex < this.enemyCount; ++enemyIndex) {
         if (!Enemy.isAlive(this.enemies[enemyIndex])) {
            ++deadCount;
         }
      }

      // Victory: doors 1, 2, 4 and 5 set a named item to a count of "1" with put, replacing any
      // existing count, while doors 3, 6 and 7 add one 红灯芯 capped at 99.
      if (deadCount == this.enemyCount) {
         int rewardFlag = 0;
         int redFound = 0;
         if (GameCanvas.doorId == 1) {
            GameCanvas.monster1Alive = false;
            GameConfig.allItems.put("金灯芯", "1");
         }

         if (GameCanvas.doorId == 2) {
            GameCanvas.monster2Alive = false;
            GameConfig.allItems.put("蓝灯芯", "1");
         }

         if (GameCanvas.doorId == 3) {
            GameCanvas.monster3Alive = false;
            rewardFlag = 1;
         }

         if (GameCanvas.doorId == 4) {
            GameCanvas.monster4Alive = false;
            GameConfig.allItems.put("银灯芯", "1");
         }

         if (GameCanvas.doorId == 5) {
            GameCanvas.monster5Alive = false;
            GameConfig.allItems.put("紫灯芯", "1");
         }

         if (GameCanvas.doorId == 6) {
            GameCanvas.monster6Alive = false;
            rewardFlag = 1;
         }

         if (GameCanvas.doorId == 7) {
            GameCanvas.monster7Alive = false;
            rewardFlag = 1;
         }

         this.itemList = GameConfig.getEntries((byte) 0);
         if (rewardFlag == 1) {
            for (byte entryIndex = 0; entryIndex < GameConfig.allItems.size(); ++entryIndex) {
               int count = Integer.parseInt(this.itemList[entryIndex][1]);
               if (this.itemList[entryIndex][0].equals("红灯芯")) {
                  if (count < 99) {
                     ++count;
                  }
                  GameConfig.allItems.put("红灯芯", "" + count);
                  redFound = 1;
               }
            }

            if (redFound == 0) {
               GameConfig.allItems.put("红灯芯", "1");
            }
         }

         // The encounter flags are cleared so the next battle starts as a normal one.
         GameCanvas.bossBattle = false;
         GameCanvas.doorId = 0;
         // With both alive and the last kill on the second queued choice, exp is split in half by
         // integer division (1601 gives 800 each) and gold is paid in full; otherwise the
         // surviving side receives all of it.
         if (getStat("hp") > 0 && getStat("Whp") > 0 && this.attackCount == 3) {
            GameConfig.exp += this.expGained / 2;
            GameConfig.exp2 += this.expGained / 2;
            GameConfig.gold += this.goldGained;
         } else if (getStat("hp") > 0 && getStat("Whp") == 0 && getStat("pe") == 2 || getStat("hp") > 0 && getStat("pe") == 1) {
            GameConfig.exp += this.expGained;
            GameConfig.gold += this.goldGained;
         } else if (getStat("hp") == 0 && getStat("Whp") > 0) {
            GameConfig.exp2 += this.expGained;
            GameConfig.gold += this.goldGained;
         }

         // Switching to results mode makes the next paint show the totals and routes FIRE to the
         // results sequence.
         this.screenMode = 1;
      }

   }
   
   /**
    * Draws value right-aligned so its last digit ends at x, using 7 by 9 cells of numberImage.
    * Example: 42 at x 74 gives windows at 60 and 67; for the 4 the sheet is drawn at 74 - 28 - 14
    * = 32, putting column 4 in the first window.
    */
   private void drawNumber(Graphics g, int value, int x, int y) {
      byte[] digits = GameCanvas.digitsOf(value);

      for (byte digitIndex = 0; digitIndex < ("" + value).length(); ++digitIndex) {
         g.setClip(x + 7 * digitIndex - 7 * ("" + value).length(), y + this.shakeOffset, 7, 9);
         g.drawImage(GameCanvas.numberImage, x + 7 * digitIndex - digits[digitIndex] * 7 - 7 * ("" + value).length(), y + this.shakeOffset, 0);
      }

   }

    /**
     * Shows two hit-effect frames synchronously: serviceRepaints finishes each paint before
     * flashOffset advances, then the flags are cleared so later paints draw no effect.
     */
    private void flashEnemy() {
        this.flashing = true;

        for(byte b = 0; b < 2; ++b) {
            this.repaint();
            this.serviceRepaints();
            ++this.flashOffset;
        }

        this.flashing = false;
        this.flashOffset = 0;
    }

   /**
    * Each living enemy strikes once in slot order, with two forced frames per strike, and the
    * battle ends as a loss if the whole party is down.
    */
   private void enemyTurn() {
      int enemyIndex = 0;

      for (int enemyTurnIndex = 0; enemyTurnIndex < this.enemyCount; enemyTurnIndex++) {
         if (Enemy.isAlive(this.enemies[enemyTurnIndex])) 
         {
            // A party already down sets screenState 3 and leaves the battle.
            if (getStat("hp") <= 0 && getStat("Whp") <= 0 && getStat("pe") == 2 || getStat("hp") <= 0 && getStat("pe") == 1) {
               GameCanvas.screenState = 3;
               exitBattle();
            } 
            else {
               this.shakeOffset = 1;
               // Target choice: a solo party always hits the hero; otherwise a roll of 0 hits the
               // hero unless the hero is down, and 1 hits the partner unless the partner is down.
               int targetRoll = Math.abs(Ryl.screen.random.nextInt()) % 2;
               if (getStat("pe") == 1) {
                  targetRoll = 0;
               }

               if (targetRoll == 0) {
                  if (getStat("pe") != 1 && getStat("hp") <= 0) {
                     // Damage is the enemy's attack minus defenseBonus for the hero and minus
                     // speed for the partner. Example: attack 195 against defenseBonus 50 takes
                     // 145 HP.
                     GameConfig.hp2 -= Enemy.getAttack(this.enemies[enemyTurnIndex]) - GameConfig.speed;
                     this.flashSlot = 1;
                  } else {
                     GameConfig.hp -= Enemy.getAttack(this.enemies[enemyTurnIndex]) - GameConfig.defenseBonus;
                     this.flashSlot = 0;
                  }
               } else if (getStat("Whp") > 0) {
                  GameConfig.hp2 -= Enemy.getAttack(this.enemies[enemyTurnIndex]) - GameConfig.speed;
                  this.flashSlot = 1;
               } else {
                  GameConfig.hp -= Enemy.getAttack(this.enemies[enemyTurnIndex]) - GameConfig.defenseBonus;
                  this.flashSlot = 0;
               }

               // HP is floored at 0 and actor and targetSide move to the survivor so the next
               // round starts on a member who can act.
               if (getStat("hp") <= 0) {
                  GameConfig.hp = 0;
                  if (getStat("pe") == 2) {
                     this.actor = 1;
                  }

                  this.targetSide = 1;
               }

               if (getStat("Whp") <= 0) {
                  GameConfig.hp2 = 0;
                  if (getStat("pe") == 2) {
                     this.actor = 0;
                  }

                  this.targetSide = 0;
               }

               // The first frame shows the shake and hit effect, the second the normal scene.
               this.repaint();
               this.serviceRepaints();
               this.shakeOffset = 0;
               this.repaint();
               this.serviceRepaints();
               // The loss check repeats after each strike so a wipe mid-loop ends the battle.
               if (getStat("hp") <= 0 && getStat("Whp") <= 0 && getStat("pe") == 2 || getStat("hp") <= 0 && getStat("pe") == 1) {
                  GameCanvas.screenState = 3;
                  exitBattle();
               }
            }
         }
      }

   }

   /**
    * Caps HP and MP at their maximums after any restore; there is no lower bound here, since
    * enemyTurn floors HP itself.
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

   // compares by reference; callers only pass string literals
   private static int getStat(String s) {
      // Unknown keys return 0. "st" and "Wst" roll again on every call, so two calls in one
      // expression can differ.
      int value = 0;
      if (s == "hp") {
         value = GameConfig.hp;
      }

      if (s == "Whp") {
         value = GameConfig.hp2;
      }

      if (s == "Mhp") {
         value = GameConfig.maxHp;
      }

      if (s == "MWhp") {
         value = GameConfig.maxHp2;
      }

      if (s == "mp") {
         value = GameConfig.mp;
      }

      if (s == "Wmp") {
         value = GameConfig.mp2;
      }

      if (s == "Mmp") {
         value = GameConfig.maxMp;
      }

      if (s == "MWmp") {
         value = GameConfig.maxMp2;
      }

      if (s == "lv") {
         value = GameConfig.swordLevel;
      }

      if (s == "Wlv") {
         value = GameConfig.staffLevel;
      }

      if (s == "pe") {
         value = GameConfig.partySize;
      }

      if (s == "st") {
         // Attack plus 0 to 9: attack 100 yields 100 to 109.
         int roll = Math.abs(Ryl.screen.random.nextInt()) % 10;
         value = GameConfig.attack + roll;
      }

      if (s == "Wst") {
         // The partner's strength is built from GameConfig.defense plus the same 0 to 9 roll.
         int roll = Math.abs(Ryl.screen.random.nextInt()) % 10;
         value = GameConfig.defense + roll;
      }

      return value;
   }

   /**
    * Restarts the map music when sound is on and screenState is still 2, applies the pending
    * position shift, clears battleActive and shows Ryl.screen again.
    */
   private static void exitBattle() {
      if (!GameCanvas.muteFlag && GameCanvas.screenState == 2) {
         Ryl.screen.playMusic("/sound/bg.mid");
      }

      // The hero moves up 22 while the map offset moves by 22 the other way; clearing the flag
      // makes the shift apply once.
      if (GameCanvas.shiftOnExit) {
         GameConfig.heroY -= 22;
         GameCanvas.offsetY += 22;
         GameCanvas.shiftOnExit = false;
      }

      GameCanvas.battleActive = false;
      Ryl.display.setCurrent(Ryl.screen);
   }

}
