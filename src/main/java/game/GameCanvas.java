/*
 * Runs the game's full-screen canvas as a state machine keyed on the static screenState. A loader
 * thread repaints the logo splash until paint switches to the title menu, and from then on the key
 * handlers drive the opening scene, tile exploration, menus, branching dialogs and end screens.
 * Exploration keeps the current level in a 38-by-29 byte grid read from a character map file. The
 * hero moves one 22-pixel tile per step, and offsetX and offsetY shift so the hero keeps the same
 * screen cell. loadDialogLine fills two text lines and may rewrite dialogId to steer the next FIRE
 * press. saveGame and startGame move progress through the RecordMap as string pairs.
 */
package game;

import com.zalranor.bj.midp.util.TextWrapper;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// 游戏主屏幕.
public final class GameCanvas extends Canvas implements Runnable  {
    
	// 记录对象.
    public RecordMap store = RecordMap.open("RECORD3");
    
    // 伪随机数对象.
    public Random random = new Random();
    
	// 游戏配置对象.
	public static GameConfig player;

	// 游戏中的所有图片资源.
	public Image logoMain, logoSmall, logoThird;
    
	// 地图图块图片.
	private Image tileset, wallTile;
	
    // 运行状态标记.
	public boolean running;
	
    // 菜单选项和对话状态.
	private byte menuIndex, talkType, portraitFrame, choiceIndex, gTalkState;
	
    // 对话编号.
	private short dialogId;
    
    // 状态标记.
    public static byte screenState;
	
	/**
	 * Counts paint calls made during the splash state; paint shows each of the three logos for
	 * about 15 of these frames and switches to the title at frame 45.
	 */
	public int splashFrame = 0;
	/**
	 * Raised by 10 per loader tick while the splash state lasts and capped at 100, so it reaches
	 * its cap after ten ticks.
	 */
	public int loadProgress = 0;

	// 是否处于游戏中的标记.
	public boolean inGame = false;

	// 帮助文字.
	public String helpText = "用方向键或2,4,6,8键来控制“沉香”在游戏中移动。带上\'小玉\'会令游戏更精彩，利用\'小玉\'的\'聚灵术\'可以随时给沉香和小玉补充生命值，当遇到比较凶猛的敌人时要适时的逃跑。手机两边的左右软键有更多的功效哦。";

	// 右下角显示的文字.
	public String statusText = "";

	// 帮助文字的滚动位置.
	protected int helpScroll = 0;

	// 文件输入流.
	InputStream musicStream;

	// 媒体播放器.
	Player musicPlayer;
    
    // 控制游戏音乐标记.
    public boolean soundOn = true;

	// The background game image.
	public static Image groundTile;
	
	// The picture for menu.
	public static Image titleImage;
	
	// 选项箭头.
	public static Image changeArrow, changeArrowLeft;

	// 人物图片和对话框图片.
	public static Image heroImage, dialogBox, okIcon;

	// 探索时前景对象图片.
	public static Image chestTile;

	// 存档框, 菜单框和人物图片.
	public static Image saveBox, menuBox, heroBody;
	
	/**
	 * Portrait strip and number image, loaded by loadTileImages when a game starts rather than
	 * with the title images; the exploration dialog box treats the portrait strip as four equal
	 * frames.
	 */
	public static Image portraitImage, numberImage;

	/**
	 * Title menu arrows and the image for the first menu entry; both arrows are placed from
	 * startButton's size, whichever entry is currently shown.
	 */
	public static Image arrowLeft, arrowRight, startButton;

	/**
	 * Images for the second and third title entries; the music entry shows bgmOnIcon or bgmOffIcon
	 * according to soundOn.
	 */
	public static Image soundOnIcon, bgmOnIcon, bgmOffIcon;

	/**
	 * Images for the help and quit title entries, plus a box image loaded with the others.
	 */
	public static Image helpIcon, quitIcon, choiceBox;

	// 页面上使用的字体.
	public Font hudFont = Font.getFont(Font.FACE_MONOSPACE,
			Font.STYLE_BOLD, Font.SIZE_SMALL);
	/**
	 * Medium font for dialog lines, the opening-scene cry and the save prompt; paint sizes its
	 * clip rectangles with this font's stringWidth, so drawing those strings in another font would
	 * not fit the clips.
	 */
	public Font bodyFont = Font.getFont(Font.FACE_MONOSPACE,
			Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	/**
	 * Large font for the help heading, which is centred using this font's stringWidth.
	 */
	public Font titleFont = Font.getFont(Font.FACE_MONOSPACE,
			Font.STYLE_BOLD, Font.SIZE_LARGE);

	// 构造函数.
	public GameCanvas() {
		
		// Full-screen mode lets paint use the whole display, though most drawing here still
		// assumes a fixed 176-by-208 play area.
		setFullScreenMode(true);
		// Must be true before the loader thread starts, because run loops only while it holds;
		// paint clears it when the splash ends.
		running = true;
		
        // 加载Logo图片.
		loadLogos();
        
		// 初始化标记变量.
        screenState = -1;
		inGame = false;
		firstRun = true;

		// 初始化所有资源.
		loadImages();

		// 初始化游戏人物图像位置.
		heroDrawX = 66;
		// Opening-scene position (66, 198); the walk-out sequence moves it up seven tiles to y 44,
		// and these values are restored whenever play returns to the title.
		heroDrawY = 198;

        // 启动加载线程.
		Thread loader = new Thread(this);
		// The loader thread runs run(), which repaints every 200 ms while screenState is -1 and
		// exits once paint clears running after the last logo.
		loader.start();
	}

	// 加载Logo资源.
	private void loadLogos() {
		// Any failure is caught and printed; logos assigned before the failing one keep their
		// images.
		try {
			logoMain = Image.createImage("/res/logo.png");
			logoSmall = Image.createImage("/res/logo2.png");
			logoThird = Image.createImage("/res/logo3.png");
		} catch (Exception e) {
			System.out.println("load logo error!");
		}
	}

	// 加载图片资源.
	private static void loadImages() {
		// All title, menu and exploration images share one try block, so the first resource that
		// fails to load stops every later assignment in the list.
		try {
			arrowLeft = Image.createImage("/res/left.png");
			arrowRight = Image.createImage("/res/right.png");
			startButton = Image.createImage("/res/gamestart.png");
			soundOnIcon = Image.createImage("/res/gon.png");
			bgmOnIcon = Image.createImage("/res/bgm_on.png");
			bgmOffIcon = Image.createImage("/res/bgm_off.png");
			helpIcon = Image.createImage("/res/help.png");
			quitIcon = Image.createImage("/res/quitgame.png");
			groundTile = Image.createImage("/res/ground.png");
			titleImage = Image.createImage("/res/titleImage.png");
			changeArrow = Image.createImage("/res/change.png");
			changeArrowLeft = Image.createImage("/res/change_left.png");
			heroImage = Image.createImage("/res/man.png");
			dialogBox = Image.createImage("/res/talk.png");
			okIcon = Image.createImage("/res/ok.png");
			chestTile = Image.createImage("/res/wall2.png");
			saveBox = Image.createImage("/res/talk4.png");
			menuBox = Image.createImage("/res/talk6.png");
			heroBody = Image.createImage("/res/body.png");
			choiceBox = Image.createImage("/res/talk2.png");
		} catch (Exception e) {
			System.out.println("loadImage error!");
		}
	}
    
	// 停止音乐.
	private void stopMusic() {
		// On the first call nothing has been played, so the null access throws and the empty catch
		// ignores it; this lets playMusic call stopMusic unconditionally.
		try {
			musicPlayer.stop();
			musicPlayer.close();
			musicStream.close();
		} catch (Exception e) {}
	}
	
	// 播放音乐.
	public final void playMusic(String path) {
		// Does nothing while music is off, so soundOn must be set before a call for the change to
		// take effect.
		if (soundOn) {
			try {
				// The previous player is released before a new one is created, so each call
				// replaces the current track instead of adding a second one.
				stopMusic();
				musicStream = this.getClass().getResourceAsStream(path);
				musicPlayer = Manager
						.createPlayer(musicStream, "audio/midi");
				// A loop count of -1 repeats the MIDI track until stopMusic stops it.
				musicPlayer.setLoopCount(-1);
				musicPlayer.start();
			} catch (Exception e) {
				System.err.println(e.getMessage());
			}
		}
	}

	// 开始新游戏或读取记录.
	private void startGame() {
		
		// 播放音乐.
		playMusic("/sound/bg.mid");
        
		// 初始化数据.
		player = new GameConfig();
		// Wall strip and portrait images are loaded at each game start; the title and opening
		// scene do not use them.
		loadTileImages();
		// New-game start cell is column 3 (66 / 22) and row 36 (792 / 22). The offsets keep hero
		// plus offset at screen point (66, 88): 66 + 0 = 66 and 792 - 704 = 88, a relation that
		// every step and every warp preserves.
		GameConfig.heroX = 66;
		GameConfig.heroY = 792;
		offsetX = 0;
		offsetY = -704;
		equippedWeapon = "";
		equippedArmor = "";
		firstGodMeeting = true;
		level = 1;
		bossBattle = false;
		doorId = 0;

		// 如果是读档.
		if (menuIndex == 1) {
			// Continue was chosen on the title (menuIndex 1), so each stored field is parsed back
			// from its string key; a missing key returns null and parseInt throws, so these keys
			// must match the ones saveGame writes.
			GameConfig.swordLevel = (byte) Integer.parseInt(store.get("Level"));
			GameConfig.staffLevel = (byte) Integer
					.parseInt(store.get("WLevel"));
			GameConfig.heroX = Integer.parseInt(store.get("Hero.x"));
			GameConfig.heroY = Integer.parseInt(store.get("Hero.y"));
			offsetX = Integer.parseInt(store.get("startX"));
			offsetY = Integer.parseInt(store.get("startY"));
            
			level = (byte) Integer.parseInt(store.get("Label"));
			gTalkState = (byte) Integer.parseInt(store.get("Gtalk"));
			monster11Flag = (byte) Integer.parseInt(store.get("Monst11"));
			// computeStats runs for both characters before HP, MP and experience are assigned, so
			// the saved values replace whatever it left in those fields.
			GameConfig.computeStats((byte) 1);
			GameConfig.computeStats((byte) 2);
			GameConfig.hp = Integer.parseInt(store.get("HP"));
			GameConfig.hp2 = Integer.parseInt(store.get("WHP"));
			GameConfig.mp = Integer.parseInt(store.get("MP"));
			GameConfig.mp2 = Integer.parseInt(store.get("WMP"));
			GameConfig.exp = Integer.parseInt(store.get("Exp"));
			GameConfig.exp2 = Integer.parseInt(store.get("WExp"));
			GameConfig.gold = Integer.parseInt(store.get("Money"));
            GameConfig.partySize = (byte)Integer.parseInt(store.get("Person"));
			// saveGame stored booleans as the text "true" or "false", so equals("true") restores
			// them.
			firstGodMeeting = (store.get("Godboolean")).equals("true");
			godFlag = (store.get("God")).equals("true");
            
			monster1Alive = (store.get("Monster1")).equals("true");
            monster2Alive = (store.get("Monster2")).equals("true");
            monster3Alive = (store.get("Monster3")).equals("true");
            monster4Alive = (store.get("Monster4")).equals("true");
            monster5Alive = (store.get("Monster5")).equals("true");
            monster6Alive = (store.get("Monster6")).equals("true");
            monster7Alive = (store.get("Monster7")).equals("true");

			// boxFlags is replaced by the array parsed from the %-separated string, so its length
			// is the number of saved entries, 32 for anything saveGame wrote.
			boxId = store.get("BoxID");
			boxFlags = parseBoxFlags(boxId);
            
			// Items are stored per category 0, 1 and 2 under Size<c>, Item<c><i> and ItemN<c><i>;
			// the fourth entry of category 1, for example, uses Item13 and ItemN13, and the pair
			// goes into allItems, shortSwords or armorTypes by category.
			int groupSize = 0;
			for (byte category = 0; category < 3; category++) {
				groupSize = Integer.parseInt(store.get("Size" + category));
				if (category == 1) {
					groupSize = Integer.parseInt(store.get("Size" + category));
				}
				if (category == 2) {
					groupSize = Integer.parseInt(store.get("Size" + category));
				}
				for (byte idx = 0; idx < groupSize; idx++) {
					String key = store.get("Item" + category + idx);
					if (category == 0) {
						GameConfig.allItems.put(key, store
								.get("ItemN" + category + idx));
					}
					if (category == 1) {
						GameConfig.shortSwords.put(key, store
								.get("ItemN" + category + idx));
					}
					if (category == 2) {
						GameConfig.armorTypes.put(key, store
								.get("ItemN" + category + idx));
					}
				}
			}
            
			// 如果是新游戏.
		} else {
			// New game: both opening-scene flags start true, so paint leaves level-1 cells (32, 4)
			// and (31, 4) alone, and all seven monsters start alive so their cells are not
			// cleared.
			guard1Dead = true;
			xiaoyuWaiting = true;
			godFlag = true;
            
			monster1Alive = true;
			monster2Alive = true;
			monster3Alive = true;
			monster4Alive = true;
			monster5Alive = true;
			monster6Alive = true;
			monster7Alive = true;
            
			gTalkState = 0;
			monster11Flag = 0;
			// Every box flag is reset to 0, unopened, so paint keeps the file's tiles at all box
			// cells.
			for (byte boxIdx = 0; boxIdx < 32; boxIdx++) {
				boxFlags[boxIdx] = 0;
			}
		}
        
		// The view covers rows row-4 to row+5 and columns col-4 to col+4 (end bounds exclusive),
		// clamped to the grid. At the new-game start, row 36 gives viewTop 32 and viewBottom 42,
		// clamped to 37; col 3 gives viewLeft -1, clamped to 0, and viewRight 8.
		viewTop = GameConfig.heroY / 22 - 4;
		if (viewTop < 0) {
			viewTop = 0;
		}
		viewLeft = GameConfig.heroX / 22 - 4;
		if (viewLeft < 0) {
			viewLeft = 0;
		}
		viewBottom = GameConfig.heroY / 22 + 6;
		if (viewBottom > 37) {
			viewBottom = 37;
		}
		viewRight = GameConfig.heroX / 22 + 5;
		if (viewRight > 29) {
			viewRight = 29;
		}
        
        // 把游戏的状态改成进入模拟视图页面.
		screenState = 2;
        
		// 加载地图.
		loadMap(level);
        
		// Both lines are blanked so no earlier text remains; a new game then loads dialog 1, which
		// also opens the dialog box.
		dialogLine1 = "";
		dialogLine2 = "";
        
		if (menuIndex == 0) {
			loadDialogLine(1);
		}
	}

	// 线程循环: 刷新加载动画.
	public final void run() {
		// game loop
		while (running) {
			
			// 状态为加载动画.
			if (screenState == -1) {
				// Progress climbs by 10 per 200 ms tick until it reaches 100.
				if (loadProgress < 100) {
					loadProgress += 10;
				}
				// Each repaint is one splash frame counted in paint, so the three logos take
				// roughly 45 ticks, about nine seconds, when the system paints once per request.
				repaint();
			}
			try {
				// The loop keeps sleeping until running goes false; paint clears it at the moment
				// it leaves the splash, which ends the thread.
				Thread.sleep(200);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	// 加载开始游戏时候的图片资源.
	private void loadStartImage() {
		try {
			// The opening-scene tileset is loaded only when a new game is chosen and is set to
			// null again after the walk-out, before startGame.
			tileset = Image.createImage("/res/start.png");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 初始化图形资源.
	private void loadTileImages() {
		try {
			// Failures are ignored here; wall.png is the tile strip that every exploration frame
			// draws from.
			wallTile = Image.createImage("/res/wall.png");
			portraitImage = Image.createImage("/res/talk3.png");
			numberImage = Image.createImage("/res/number.png");
		} catch (Exception e) {}
	}

	// 图形刷新.
	protected final void paint(Graphics g) {
		// The whole frame is drawn 2 pixels higher; the translate at the end of paint undoes it,
		// and translations within one paint add up, so the two calls must stay paired.
		g.translate(0, -2);
	
		System.gc();
		g.setFont(hudFont);
		
        // 绘制Logo.
		if (screenState == -1) {
			g.setColor(0x00000000);
			g.fillRect(0, 0, getWidth(), 208);
            
			// Each paint in the splash advances one frame: frames 1–14 show logoThird, 15–29
			// logoSmall and 30–44 logoMain, and frame 45 switches to the title and stops the
			// loader loop.
			splashFrame++;
            
			if (splashFrame < 15) {
				g.setColor(0x00ffffff);
				g.fillRect(0, 0, getWidth(), 266);
				g
						.drawImage(logoThird,
								(getWidth() - logoThird.getWidth()) / 2,
								(getHeight() - logoThird.getHeight()) / 2, 0);
			} else if (splashFrame < 30) {
				g.setColor(0x00ffffff);
				g.fillRect(0, 0, getWidth(), 266);
				g.drawImage(logoSmall,
						(getWidth() - logoSmall.getWidth()) / 2,
						(getHeight() - logoSmall.getHeight()) / 2, 0);
			} else if (splashFrame < 45) {
				g.setColor(0x00ffffff);
				g.fillRect(0, 0, getWidth(), 266);
				g.drawImage(logoMain,
						(getWidth() - logoMain.getWidth()) / 2,
						(getHeight() - logoMain.getHeight()) / 2, 0);
			} else {
				screenState = 0;
				running = false;
			}
		}
        
		// 绘制主界面.
        if (screenState == 0) {
            // The entry image sits centred 40 pixels above the bottom, and each arrow is centred
            // vertically against it using arrowLeft's height.
            int main3X = (getWidth() - startButton.getWidth()) / 2;
            int main3Y = getHeight() - 40;

            g.drawImage(titleImage,
                    (getWidth() - titleImage.getWidth()) / 2, 0, 0);
            g.drawImage(arrowRight, main3X
                    + startButton.getWidth() + 4, main3Y
                    + (startButton.getHeight() - arrowLeft
                            .getHeight()) / 2, 0);
            g.drawImage(startButton, main3X, main3Y, 0);
            // Entries 1 to 4 overdraw the start image at the same spot with their own picture;
            // entry 0 gets no left arrow, which matches LEFT doing nothing at index 0.
            if (menuIndex == 1) {
                g.drawImage(arrowLeft, main3X - 12, main3Y
                        + (startButton.getHeight() - arrowLeft
                                .getHeight()) / 2, 0);
                g.drawImage(arrowRight, main3X
                        + startButton.getWidth() + 4, main3Y
                        + (startButton.getHeight() - arrowLeft
                                .getHeight()) / 2, 0);
                g.drawImage(soundOnIcon, main3X, main3Y, 0);
            } else if (menuIndex == 2) {
                g.drawImage(arrowLeft, main3X - 12, main3Y
                        + (startButton.getHeight() - arrowLeft
                                .getHeight()) / 2, 0);
                g.drawImage(arrowRight, main3X
                        + startButton.getWidth() + 4, main3Y
                        + (startButton.getHeight() - arrowLeft
                                .getHeight()) / 2, 0);
                if (soundOn) {
                    g.drawImage(bgmOnIcon, main3X, main3Y, 0);
                } else {
                    g.drawImage(bgmOffIcon, main3X, main3Y, 0);
                }
            } else if (menuIndex == 3) {
                g.drawImage(arrowLeft, main3X - 12, main3Y
                        + (startButton.getHeight() - arrowLeft
                                .getHeight()) / 2, 0);
                g.drawImage(arrowRight, main3X
                        + startButton.getWidth() + 4, main3Y
                        + (startButton.getHeight() - arrowLeft
                                .getHeight()) / 2, 0);
                g.drawImage(helpIcon, main3X, main3Y, 0);
            } else if (menuIndex == 4) {
                g.drawImage(titleImage,
                        (getWidth() - titleImage.getWidth()) / 2, 0, 0);
                g.drawImage(arrowLeft, main3X - 12, main3Y
                        + (startButton.getHeight() - arrowLeft
                                .getHeight()) / 2, 0);
                g.drawImage(quitIcon, main3X, main3Y, 0);
            }
        }

		// 绘制开场剧情.
		if (screenState == 1) {
			g.setFont(bodyFont);
			// Draws the 10-by-8 opening map from the character grid. Tile '1' (49) is frame 0 of
			// the strip, so clipping each 22-pixel cell and shifting the strip left by 22 * (tile
			// - 49) shows only that tile's frame; '3' (51), for instance, is shifted by 44.
			for (int row = 0; row < 10; row++) {
				for (int col = 0; col < 8; col++) {
					byte tile = map[row][col];
					g.setClip(col * 22, row * 22, 22, 22);
					g.drawImage(tileset, col * 22 - 22 * (tile - 49),
							row * 22, 0);
				}
			}

			// The clip stays at x 66 while heroDrawX alternates between 66 and 44, so the strip
			// shows its first or second 22-pixel frame and the walk animates.
			g.setClip(66, heroDrawY, 22, 22);
			g.drawImage(heroImage, heroDrawX, heroDrawY, 0);

			// While the opening dialog is open, a cry for help is drawn in two clipped lines over
			// the scene.
			if (dialogOpen) {
				g.setClip(0, 86, 176, 56);
				g.drawImage(dialogBox, 0, 86, 0);
				g.setColor(0xffffff);
				g.setClip(
						getWidth() - dialogBox.getWidth() + 8,
						92,
						bodyFont.stringWidth("救命呀..."),
						bodyFont.getHeight());
				g.drawString("救命呀...", getWidth() - dialogBox.getWidth()
						+ 8, 92, Graphics.TOP | Graphics.LEFT);
				g.setClip(
						getWidth() - dialogBox.getWidth() + 8,
						112,
						bodyFont.stringWidth("救命..."),
						bodyFont.getHeight());
				g.drawString("救命...", getWidth() - dialogBox.getWidth()
						+ 8, 112, Graphics.TOP | Graphics.LEFT);
			}
		}

		// 绘制探索界面.
		if (screenState == 2) {
			// Before drawing, the cells of defeated monsters and of the two opening-scene
			// characters are overwritten with 49 ('1'), which is strip frame 0 and passable in
			// isBlocked. loadMap rewrites the grid on every level change, so these overrides are
			// reapplied on every frame.
			if (level == 1) {
				if (!guard1Dead) {
					map[32][4] = 49;
				}
				if (!xiaoyuWaiting) {
					map[31][4] = 49;
				}
                
				if (!monster1Alive) {
					map[10][18] = 49;
				}
				if (!monster2Alive) {
					map[14][25] = 49;
				}
			}
            
			if (level == 2) {
				if (!monster3Alive) {
					map[8][6] = 49;
				}
				if (!monster4Alive) {
					map[30][12] = 49;
				}
				if (!monster5Alive) {
					map[1][12] = 49;
				}
			}

			if (level == 3) {
				if (!monster6Alive) {
					map[12][25] = 49;
				}
			}

			if (level == 4) {
				if (!monster7Alive) {
					map[11][25] = 49;
				}
			}

			// Loop over the box in the array and check there state
			for (byte boxIdx = 0; boxIdx < 32; boxIdx++) {
				// Box i belongs to level 1 for i 0–5, level 2 for 6–8, level 3 for 9–15 and level
				// 4 for 16–31, so only boxes of the current level change. An opened box (flag 1)
				// becomes 49, or 69 once fightCounter reaches 20, and FIRE on a faced 69 then
				// calls startDialog instead of opening a box.
				if (boxFlags[boxIdx] == 1
						&& (level == 1 && boxIdx >= 0 && boxIdx < 6
								|| level == 2 && boxIdx >= 6 && boxIdx < 9
								|| level == 3 && boxIdx >= 9 && boxIdx < 16 || level == 4
								&& boxIdx >= 16 && boxIdx < 32)) {
					map[boxCoords[boxIdx][0]][boxCoords[boxIdx][1]] = 49;
					if (fightCounter >= 20) {
						map[boxCoords[boxIdx][0]][boxCoords[boxIdx][1]] = 69;
					}
				}
			}

			// 绘制背景地面.
			for (int py = 0; py < 208; py += 22) {
				// The ground image tiles the 176-by-208 area first, so cells outside the drawn map
				// window show it.
				for (int px = 0; px < 176; px += 22) {
					g.drawImage(groundTile, px, py, 0);
				}
			}

			// 绘制地图.
			g.translate(offsetX, offsetY);
			// Cells are drawn at world coordinates col * 22, row * 22 after translating by the
			// offsets; with hero plus offset held at (66, 88), the hero's cell lands at screen
			// column 3, row 4.
			for (int row = viewTop; row < viewBottom; row++) {
				for (int col = viewLeft; col < viewRight; col++) {
					byte tile = map[row][col];
					// Once fightCounter reaches 20, tile 69 is drawn with the next strip frame
					// (70), so the cells that the box pass above set to 69 look different.
					if (fightCounter >= 20 && tile == 69) {
						tile = 70;
					}
					int tileN = 0;
					// Two base values map tile codes onto one wall strip: digits 49–57 ('1'–'9')
					// give frames 0–8, and letters subtract 56, so 'A' (65) continues at frame 9
					// and 'M' (77) is frame 21.
					if (tile >= 49 && tile <= 57) {
						tileN = 49;
					} else {
						tileN = 56;
					}
					g.setClip(col * 22, row * 22, 22, 22);
					g.drawImage(wallTile, col * 22 - 22 * (tile - tileN),
							row * 22, 0);

					// Tiles 77–79 ('M'–'O') get a second layer from chestTile, frames 0–2, drawn
					// over their wall-strip frame.
					if (tile == 77 || tile == 78 || tile == 79) {
						g.setClip(col * 22, row * 22, 22, 22);
						g.drawImage(chestTile, col * 22 - 22 * (tile - 77),
								row * 22, 0);
					}
				}
			}

			// 绘制英雄图片.
			g.setClip(GameConfig.heroX, GameConfig.heroY, 22, 22);
			// The hero uses the same strip trick: the clip covers the hero's cell and the image
			// shifts by 22 * heroFacing. Facings 0–1 are set by UP, 2–3 by DOWN, 4–5 by LEFT and
			// 6–7 by RIGHT, and successive steps alternate within each pair.
			g.drawImage(heroImage, GameConfig.heroX - 22 * heroFacing,
					GameConfig.heroY, 0);
			// Undoes the map translation so the overlays below use screen coordinates.
			g.translate(-offsetX, -offsetY);

			// 绘制是否纪录.
			if (saveAsk) {
				// The save prompt shows yes in red when menuIndex is 0 and no in red otherwise;
				// while it is up, LEFT and RIGHT set menuIndex to 0 or 1.
				g.setFont(bodyFont);
				g.setClip(1, 0, 174, 31);
				g.drawImage(saveBox, 1, 0, 0);
				g.setColor(0x00ffffff);
				g.drawString("是否纪录:", 5, 6, 0);
				if (menuIndex == 0) {
					g.setColor(0xff0000);
					g.setClip(5 + bodyFont.stringWidth("是否纪录:") + 5, 6,
							114, 20);
					g.drawString("是", 5 + bodyFont.stringWidth("是否纪录:")
							+ 5, 6, 0);
					g.setColor(0x00ffffff);
					g.drawString(" / 否", 5
							+ bodyFont.stringWidth("是否纪录:") + 5
							+ bodyFont.stringWidth("是"), 6, 0);
				} else {
					g.setColor(0x00ffffff);
					g.setClip(5 + bodyFont.stringWidth("是否纪录:") + 5, 6,
							114, 20);
					g.drawString("是 / ", 5 + bodyFont.stringWidth("是否纪录:")
							+ 5, 6, 0);
					g.setColor(0xff0000);
					g.drawString("否", 5 + bodyFont.stringWidth("是否纪录:")
							+ 5 + bodyFont.stringWidth("是 / "), 6, 0);
				}
			}

			// 绘制游戏菜单.
			if (menuOpen) {
				g.setClip(0, 208 - menuBox.getHeight(), menuBox.getWidth(),
						menuBox.getHeight());
				g.drawImage(menuBox, 0, 208 - menuBox.getHeight(), 0);
				// The menu box is anchored to the bottom of the 208-pixel area and read as five
				// rows; the pointer for row menuIndex sits (height / 5 - 1) * menuIndex below the
				// top, so a 200-pixel box gives 39 pixels per row.
				g.setClip(menuBox.getWidth() - 3, 208 - menuBox.getHeight()
						+ 3 + (menuBox.getHeight() / 5 - 1) * menuIndex, 22,
						22);
				g.drawImage(changeArrowLeft, menuBox.getWidth() - 3,
						208 - menuBox.getHeight() + 3
								+ (menuBox.getHeight() / 5 - 1) * menuIndex, 0);
				// The check mark near the bottom of the menu appears while muteFlag is set, that
				// is, while music is off.
				if (muteFlag) {
					g.setClip(10, 188, 15, 17);
					g.drawImage(okIcon, 10 - 15, 188, 0);
				}
			}

			if (dialogOpen) {
				// 绘制英雄对话框.
				g.setFont(bodyFont);
				// The text starts after the portrait area, a third of the portrait strip's width
				// plus 5 pixels, and each line gets its own clip sized to that string's measured
				// width.
				g.setClip(0, 208 - dialogBox.getHeight(),
						dialogBox.getWidth(), dialogBox.getHeight());
				g.drawImage(dialogBox, 0, 208 - dialogBox.getHeight(), 0);
				g.setColor(0x00ffffff);
				g.setClip(
						getWidth() - dialogBox.getWidth()
								+ portraitImage.getWidth() / 3 + 5,
						208 - dialogBox.getHeight() + 8, bodyFont
								.stringWidth(dialogLine1), bodyFont.getHeight());
				g.drawString(dialogLine1, getWidth()
						- dialogBox.getWidth()
						+ portraitImage.getWidth() / 3 + 5, 208
						- dialogBox.getHeight() + 8,
						Graphics.TOP | Graphics.LEFT);
				// portraitFrame selects one quarter of the portrait strip; the value 4, which
				// choice menus 9, 18, 41 and 138 set, draws no portrait at all.
				if (portraitFrame < 4) {
					g.setClip(10, 208
							- portraitImage.getHeight() - 10,
							portraitImage.getWidth() / 4,
							portraitImage.getHeight());
					g.drawImage(portraitImage, 10
							- portraitImage.getWidth() / 4
							* portraitFrame, 208
							- portraitImage.getHeight() - 10, 0);
				}
				// Only line two is affected by this colour change, because line one is already
				// drawn. Dialog 200 leaves dialogId at 32, so the item name from a box is shown in
				// this colour.
				if (dialogId == 32) {
					g.setColor(0x00ffff);
				}
				g
						.setClip(
								getWidth() - dialogBox.getWidth()
										+ portraitImage.getWidth() / 3 + 5,
								208 - dialogBox.getHeight() + 8
										+ bodyFont.getHeight() + 5, bodyFont
										.stringWidth(dialogLine2), bodyFont
										.getHeight());
				g.drawString(dialogLine2, getWidth()
						- dialogBox.getWidth()
						+ portraitImage.getWidth() / 3 + 5, 208
						- dialogBox.getHeight() + 8 + bodyFont.getHeight()
						+ 5, Graphics.TOP | Graphics.LEFT);

				// Menu 9 places its pointer by menuIndex (0 or 1) directly; the menus below use
				// choiceIndex, because their option list scrolls and the pointer only moves
				// between the two visible rows.
				if (dialogId == 9) {
					g.setClip(portraitImage.getWidth() / 3
							- changeArrow.getWidth(), 208
							- dialogBox.getHeight() + 8 - 1
							+ (bodyFont.getHeight() + 5) * (menuIndex),
							changeArrow.getWidth(), changeArrow.getHeight());
					g.drawImage(
							changeArrow,
							portraitImage.getWidth() / 3
									- changeArrow.getWidth(),
							208 - dialogBox.getHeight() + 8 - 1
									+ (bodyFont.getHeight() + 5)
									* (menuIndex), 0);
				}

				if (dialogId == 18 || dialogId == 41 || dialogId == 119
						|| dialogId == 138) {
					g.setClip(portraitImage.getWidth() / 3
							- changeArrow.getWidth(), 208
							- dialogBox.getHeight() + 8 - 1
							+ (bodyFont.getHeight() + 5) * choiceIndex,
							changeArrow.getWidth(), changeArrow.getHeight());
					g.drawImage(changeArrow, portraitImage.getWidth() / 3
							- changeArrow.getWidth(), 208
							- dialogBox.getHeight() + 8 - 1
							+ (bodyFont.getHeight() + 5) * choiceIndex, 0);
				}
			}
		}

		// 绘制结束页面.
		if (screenState == 3) {
			// Game over fills the play area black and centres a red message on it; FIRE then
			// returns to the title.
			g.setColor(0x00000000);
			g.fillRect(0, 0, getWidth(), 208);
			g.setFont(Font.getFont(Font.FACE_MONOSPACE,
					Font.STYLE_BOLD, Font.SIZE_LARGE));
			g.setColor(0x00ff0000);

			g.drawString("游戏结束", getWidth() / 2, 104,
					Graphics.TOP | Graphics.HCENTER);
		}

		// 绘制剧情对话界面.
		if (screenState == 4) {
			// If the ending state is entered with dialogId 146, paint jumps the sequence to 151,
			// so the first frame already shows the ending's first line.
			if (dialogId == 146) {
				dialogId = 151;
				loadDialogLine(dialogId);
			}
			g.setColor(0x00000000);
			g.fillRect(0, 0, getWidth(), 208);
			
			// Portrait frames here are a fixed 30 pixels wide, shifted by 30 * portraitFrame.
			g.setClip(3, 173, 30, 34);
			g.drawImage(portraitImage, 3 - 30 * portraitFrame, 173, 0);

			// 绘制对话框.
			g.setClip(35, 152, 136, 56);
			g.drawImage(dialogBox, 35, 152, 0);
			g.setColor(0x00ffffff);
			g.setClip(41, 160, 140, 20);
			g.drawString(dialogLine1, 41, 160, 0);
			g.setClip(41, 180, 140, 20);
			g.drawString(dialogLine2, 41, 180, 0);
		}

		if (screenState == optionsScreen) {
			// The confirm panel is centred in the play area; yesNoChoice 0 marks yes in red and 1
			// marks no, and FIRE then returns to the title or resumes exploring.
			int panelX = (getWidth()-dialogBox.getWidth())/2;
			int panelY = (208-dialogBox.getHeight())/2;
			String string = "返回主选单吗？";

			g.setColor(0x000000);
			g.setClip(panelX, panelY, dialogBox.getWidth(), dialogBox
					.getHeight());
			g.fillRect(panelX, panelY, dialogBox.getWidth(), dialogBox
					.getHeight());
			g.drawImage(dialogBox, panelX, panelY, 0);

			g.setFont(bodyFont);
			g.setColor(0x00ffffff);
			g.setClip(panelX + 5, panelY + 5, bodyFont
					.stringWidth(string), bodyFont.getHeight());
			g.drawString(string, panelX + 5, panelY + 5, 0);

			g.setClip(panelX, panelY, dialogBox.getWidth(),
					dialogBox.getHeight());
			if(yesNoChoice == 0){
				g.setColor(0xff0000);
				g.drawString("是", (getWidth()-bodyFont.stringWidth("是 / 否"))/2, panelY + 10 + bodyFont.getHeight(), 0);
				g.setColor(0x00ffffff);
				g.drawString(" / 否", (getWidth()-bodyFont.stringWidth("是 / 否"))/2+bodyFont.stringWidth("是"), panelY + 10 + bodyFont.getHeight(), 0);
			}else if(yesNoChoice==1){
				g.setColor(0x00ffffff);
				g.drawString("是 / ", (getWidth()-bodyFont.stringWidth("是 / 否"))/2, panelY + 10 + bodyFont.getHeight(), 0);
				g.setColor(0xff0000);
				g.drawString("否", (getWidth()-bodyFont.stringWidth("是 / 否"))/2+bodyFont.stringWidth("否 / "), panelY + 10 + bodyFont.getHeight(), 0);
			}
		}
		
		// 绘制帮助界面.
		if (screenState == helpScreen) {
			// The help text is rebuilt and rewrapped to 160 pixels on every paint from helpText
			// followed by Ryl.infoText; an exception while drawing it is swallowed, so the status
			// line after it is still drawn.
			g.setClip(0, 0, getWidth(), 208);
			g.setColor(0x00000000);
			g.fillRect(0, 0, getWidth(), 208);
            
			g.setFont(titleFont);
			g.setColor(0x00ffffff);
			g.drawString("操作说明", (getWidth()-titleFont.stringWidth("操作说明"))/2, 5, 0);
            
			helpBuffer = new StringBuffer(helpText+Ryl.infoText);
			helpView = new TextWrapper(20, helpBuffer, textFont,
					0x00ffffff);
			helpView.wrap(160);
			try {
				drawHelpText(g);
			} catch (Exception e) {}
			drawStatusText(g, 0x00ffffff);
		}

		System.gc();
		
		g.translate(0, 2);
	}

	private void drawHelpText(Graphics g) {
		// Draws the wrapped text at (5, 25) within 160 pixels, starting from helpScroll, which UP
		// and DOWN set to 0 or 9.
		helpView.draw(g, 5, 25, 160, helpScroll, 9, 2, 0);
	}

	private void drawStatusText(Graphics g, int titleColor)
	{
		// Writes statusText right-aligned on the bottom edge at y 204 in the small HUD font.
		g.setColor(titleColor);
		g.setFont(hudFont);
		g.drawString(statusText, getWidth()-4, 204, Graphics.BOTTOM | Graphics.RIGHT);
	}

	// 键盘事件.
	public final void keyPressed(int keyCode) {
		// 右软键.
		if(keyCode==-22||keyCode==22||keyCode==-203){
			// Right soft key: while exploring it opens the return-to-title prompt with no
			// preselected, closes the game menu if it is open, or leaves help. Each case returns,
			// so the key is not also read as a game action.
			if(screenState==2&&!menuOpen){
				yesNoChoice = 1;
				screenState = optionsScreen;
				repaint();
				return;
			}else if(screenState==2&&menuOpen){
				menuIndex = 0;
				menuOpen = false;
				repaint();
				return;
			}else if(screenState==helpScreen){
				screenState = 0;
				repaint();
				return;
			}
		}
		// 左软键打开游戏菜单.
		if(keyCode==-21||keyCode==21||keyCode==-202){
			// Left soft key opens the game menu only while no dialog or save prompt is shown.
			if(screenState==2&&!dialogOpen&&!saveAsk){
				menuOpen = true;
				repaint();
				return;
			}
		}
		// All other keys are mapped to game actions, so the arrow keys and the number keys 2, 4, 6
		// and 8 both reach the cases below.
		int keyStates = getGameAction(keyCode);
		switch (keyStates) {
		case Canvas.LEFT:
			// On the title, LEFT and RIGHT move through entries 0–4 without wrapping.
			if (screenState == 0 && menuIndex > 0) {
				menuIndex -= 1;
				repaint();
			} else if (screenState == 2 && !dialogOpen && !saveAsk && !menuOpen && !battleActive) {
				if (heroFacing == 4) {
					heroFacing = 5;
				} else {
					heroFacing = 4;
				}
				// isBlocked takes column, then row; a left step checks column (heroX - 22) / 22,
				// so heroX 66 checks column 2, and heroX 0 checks -1, which is out of bounds and
				// blocked.
				if (!isBlocked((GameConfig.heroX - 22) / 22,
						GameConfig.heroY / 22)) {
					GameConfig.heroX -= 22;
					if (GameConfig.heroX <= 0) {
						GameConfig.heroX = 0;
					}
					// The offset moves opposite to the hero so their sum stays 66; the hero keeps
					// its screen cell and the map scrolls instead.
					offsetX += 22;

					viewLeft = GameConfig.heroX / 22 - 4;
					if (viewLeft < 0) {
						viewLeft = 0;
					}
					viewRight = GameConfig.heroX / 22 + 5;
					if (viewRight > 29) {
						viewRight = 29;
					}
				}
				// An encounter is rolled on each movement press, whether or not the step
				// succeeded.
				randomEncounter();
				repaint();
			} else if (screenState == 2 && saveAsk) {
				menuIndex = 0;
				repaint();
			} else if (screenState == optionsScreen) {
				yesNoChoice = 0;
				repaint();
			}
			break;
			
		case Canvas.RIGHT:
			if (screenState == 0 && menuIndex < 4) {
				menuIndex += 1;
				repaint();
			} else if (screenState == 2 && !dialogOpen && !saveAsk && !menuOpen && !battleActive) {
				if (heroFacing == 6) {
					heroFacing = 7;
				} else {
					heroFacing = 6;
				}
				if (!isBlocked((GameConfig.heroX + 22) / 22,
						GameConfig.heroY / 22)) {
					GameConfig.heroX += 22;

					// 616 is column 28 (28 * 22), the last column isBlocked allows.
					if (GameConfig.heroX >= 616) {
						GameConfig.heroX = 616;
					}
					offsetX -= 22;
					viewLeft = GameConfig.heroX / 22 - 4;
					if (viewLeft < 0) {
						viewLeft = 0;
					}
					viewRight = GameConfig.heroX / 22 + 5;
					if (viewRight > 29) {
						viewRight = 29;
					}
				}
				randomEncounter();
				repaint();
			} else if (screenState == 2 && saveAsk) {
				menuIndex = 1;
				repaint();
			} else if (screenState == optionsScreen) {
				yesNoChoice = 1;
				repaint();
			}
			break;
			
		case Canvas.UP:
			if (screenState == 2 && !dialogOpen && !saveAsk && !menuOpen && !battleActive) {
				if (heroFacing == 0) {
					heroFacing = 1;
				} else {
					heroFacing = 0;
				}
				if (!isBlocked(GameConfig.heroX / 22,
						(GameConfig.heroY - 22) / 22)) {
					GameConfig.heroY -= 22;
					if (GameConfig.heroY <= 0) {
						GameConfig.heroY = 0;
					}
					// offsetY tracks heroY the same way, keeping heroY + offsetY at 88.
					offsetY += 22;

					viewTop = GameConfig.heroY / 22 - 4;
					if (viewTop < 0) {
						viewTop = 0;
					}
					viewBottom = GameConfig.heroY / 22 + 6;
					if (viewBottom > 37) {
						viewBottom = 37;
					}
				}
				randomEncounter();
				repaint();
			} else if (screenState == 2 && menuOpen && menuIndex > 0) {
				menuIndex -= 1;
				repaint();
			} else if (screenState == 2 && dialogOpen) {
				// In a dialog, UP and DOWN move the choice. Menu 9 sets menuIndex to 0 or 1
				// directly. The scrolling menus change menuIndex, clamp choiceIndex to 0–1 and
				// reload the text. On menu 18, DOWN from menuIndex 1, choiceIndex 1 gives 2 and 1,
				// which shows options 2 and 3 with the pointer on the second row; UP then gives 1
				// and 0, which shows the same options with the pointer on the first row.
				if (dialogId == 9) {
					menuIndex = 0;
				}
				if ((dialogId == 18 || dialogId == 41
						|| dialogId == 119 || dialogId == 138) && menuIndex > 0) {
					menuIndex -= 1;
					choiceIndex -= 1;
					if (choiceIndex < 0) {
						choiceIndex = 0;
					}
					loadDialogLine(dialogId);
				}
				repaint();
			} else if (screenState == helpScreen) {
				// Help has only two positions: UP returns to the start and DOWN jumps to position
				// 9.
				helpScroll = 0;
				repaint();
			}
			break;
			
		case Canvas.DOWN:
			if (screenState == 2 && !dialogOpen && !saveAsk && !menuOpen && !battleActive) {
				if (heroFacing == 2) {
					heroFacing = 3;
				} else {
					heroFacing = 2;
				}
				if (!isBlocked(GameConfig.heroX / 22,
						(GameConfig.heroY + 22) / 22)) {
					GameConfig.heroY += 22;
					// 792 is row 36; isBlocked refuses row 37 and beyond, so this is the lowest
					// row the hero can reach.
					if (GameConfig.heroY >= 792) {
						GameConfig.heroY = 792;
					}
					offsetY -= 22;

					viewTop = GameConfig.heroY / 22 - 4;
					if (viewTop < 0) {
						viewTop = 0;
					}
					viewBottom = GameConfig.heroY / 22 + 6;
					if (viewBottom > 37) {
						viewBottom = 37;
					}
				}
				randomEncounter();
				repaint();
			} else if (screenState == 2 && menuOpen && menuIndex < 4) {
				menuIndex += 1;
				repaint();
			} else if (screenState == 2 && dialogOpen) {
				if (dialogId == 9) {
					menuIndex = 1;
				}
				// The last option index differs per menu: 4 for the five-option menus 18 and 41, 2
				// for 119, and 1 for 138.
				if ((dialogId == 18 || dialogId == 41)
						&& menuIndex < 4 || dialogId == 119 && menuIndex < 2
						|| dialogId == 138 && menuIndex < 1) {
					menuIndex += 1;
					choiceIndex += 1;
					if (choiceIndex > 1) {
						choiceIndex = 1;
					}
					loadDialogLine(dialogId);
				}
				repaint();
			} else if (screenState == helpScreen) {
				helpScroll = 9;
				repaint();
			}
			break;
			
		case Canvas.FIRE:
			if (screenState == 0) {
				// Entry 0 starts a new game through the opening scene. Its tiles come from map
				// file 5 and the cry for help is shown; the level map is loaded only after the
				// walk-out.
				if (menuIndex == 0) {
					// 选择了新游戏.
					loadStartImage();
					// muteFlag is kept as the inverse of soundOn so the in-game menu shows the
					// matching music mark.
					if (soundOn) {
						muteFlag = false;
					} else {
						muteFlag = true;
					}
					firstRun = true;
					screenState = 1;
					loadMap((byte) 5);
					dialogOpen = true;
					repaint();
				} else if (menuIndex == 1) {
					// 选择了继续游戏.
					if (store.get("Money") == null) {
						// A save is recognised by its Money key; without one, a warning alert is
						// shown for three seconds.
						Alert alertBox = new Alert(
								"(T_T)",
								"没有任何记录"
								, null, AlertType.WARNING);
						alertBox.setTimeout(3000);
						Ryl.display.setCurrent(alertBox);
					} else {
						// startGame reads menuIndex, which is still 1 here, so it loads the
						// record. The two opening-scene flags are cleared after it returns, so on
						// level 1 paint opens cells (32, 4) and (31, 4) for a loaded game.
						startGame();
						guard1Dead = false;
						xiaoyuWaiting = false;
						dialogOpen = false;
						inGame = true;
						if(soundOn){
							muteFlag = false;
						}else{
							muteFlag = true;
						}
						repaint();
					}
				} else if (menuIndex == 2) {
					// 选择了开关音乐.
					soundOn = !soundOn;
					// Toggling music only flips the flags here; the track starts when a game
					// begins and soundOn is set.
					if(soundOn){
						muteFlag = false;
					}else{
						muteFlag = true;
					}
					repaint();
				} else if (menuIndex == 3) {
					// 选择了查看帮助.
					screenState = helpScreen;
					// Help always opens at its first position.
					helpScroll = 0;
					repaint();
				} else if (menuIndex == 4) {
					// 选择了退出游戏.
					stopMusic();
					// Quitting stops the music before handing shutdown to Ryl.
					Ryl.shutdown();
				}
			} else if (screenState == 1 && menuIndex == 0) {
				// FIRE in the opening scene closes the cry and walks the hero up seven tiles, from
				// 198 to 44. serviceRepaints forces each step to be painted before the next one;
				// without it, the queued repaints could merge into a single frame.
				dialogOpen = false;

				// 主角走出开场画面.
				for (byte idx = 0; idx < 7; idx++) {
					heroDrawY -= 22;
					if (heroDrawX == 66) {
						heroDrawX = 44;
					} else {
						heroDrawX = 66;
					}
					repaint();
					serviceRepaints();
				}

				// The opening tileset is released before startGame, which, with menuIndex still 0,
				// begins a new game.
				tileset = null;
				startGame();
				repaint();
			} else if (screenState == 2) {
				// FIRE while exploring inspects the four neighbours of the hero's cell; a
				// neighbour outside the grid reads as 0, which matches none of the codes below.
				// row is at most 36, so row + 1 stays inside the 38-row array.
				int col = GameConfig.heroX / 22;
				int row = GameConfig.heroY / 22;
				// 地图边上的主角, 图外的邻格当作空地.
				byte top = (byte) (row > 0 ? map[row - 1][col] : 0);
				byte bottom = map[row + 1][col];
				byte left = (byte) (col > 0 ? map[row][col - 1] : 0);
				byte right = (byte) (col < 28 ? map[row][col + 1] : 0);

				// Shop tiles 71/72, the save tile 73 and the box tile 69 act only when the hero
				// faces them; the warp tile 75 is checked under the hero, and tiles 78 and 74 are
				// checked above.
				if (row < 37 && col < 29 && !menuOpen && !saveAsk && !battleActive) {
					if (top == 72 && (heroFacing == 0 || heroFacing == 1)
							|| bottom == 71
							&& (heroFacing == 2 || heroFacing == 3)
							|| (left == 71 || left == 72)
							&& (heroFacing == 4 || heroFacing == 5)
							|| (right == 71 || right == 72)
							&& (heroFacing == 6 || heroFacing == 7)) {
						inGame = true;
						// Sets inGame, which randomEncounter requires, before a new ShopCanvas
						// takes over the display.
						Ryl.display.setCurrent(new ShopCanvas());
					} else if (left == 73 && (heroFacing == 4 || heroFacing == 5)
							|| right == 73 && (heroFacing == 6 || heroFacing == 7)
							|| top == 73 && (heroFacing == 0 || heroFacing == 1)
							|| bottom == 73 && (heroFacing == 2 || heroFacing == 3)) {
                        
						// The save tile only raises the prompt; the next FIRE, handled near the
						// end of this branch, saves if yes is selected.
						saveAsk = true;
						repaint();
						return;
					} else if (map[row][col] == 75) {
						// Standing on tile 75 warps. The grid is zeroed first, so cells the next
						// file leaves unset cannot keep old codes. The destination is then looked
						// up from the hero's cell as encoded in the offsets: heroX = 66 - offsetX
						// and heroY = 88 - offsetY. On level 1, offsets (44, -66) mean column 1,
						// row 7, which leads to level 2 at (286, 418).
						for (int mapRow = 0; mapRow < 38; mapRow++) {
							for (int mapCol = 0; mapCol < 29; mapCol++) {
								map[mapRow][mapCol] = 0;
							}
						}

						// The checks run in sequence, and no destination set by one of them
						// matches a later check, so a warp moves at most once; if nothing matches,
						// level stays the same and the current map is reloaded.
						if (level == 1 && offsetX == 44
								&& offsetY == -66) {
							level = 2;
							GameConfig.heroX = 286;
							GameConfig.heroY = 418;
							offsetX = -220;
							offsetY = -330;
						}

						if (level == 2 && offsetX == -462
								&& offsetY == -264) {
							level = 4;
							GameConfig.heroX = 506;
							GameConfig.heroY = 770;
							offsetX = -440;
							offsetY = -682;
						}

						if (level == 2 && offsetX == 44 && offsetY == 0) {
							level = 3;
							GameConfig.heroX = 22;
							GameConfig.heroY = 770;
							offsetX = 44;
							offsetY = -682;
						}

						if (level == 3 && offsetX == -484
								&& offsetY == -264) {
							level = 2;
							GameConfig.heroX = 44;
							GameConfig.heroY = 572;
							offsetX = 22;
							offsetY = -484;
						}

						if (level == 3 && offsetX == -528
								&& offsetY == -198) {
							level = 4;
							GameConfig.heroX = 330;
							GameConfig.heroY = 572;
							offsetX = -264;
							offsetY = -484;
						}

						if (level == 3 && offsetX == 44 && offsetY == 66) {
							level = 4;
							GameConfig.heroX = 330;
							GameConfig.heroY = 550;
							offsetX = -264;
							offsetY = -462;
						}

						if (level == 3 && offsetX == 44
								&& offsetY == -44) {
							level = 4;
							GameConfig.heroX = 198;
							GameConfig.heroY = 374;
							offsetX = -132;
							offsetY = -286;
						}

						if (level == 4 && offsetX == 44
								&& offsetY == -286) {
							level = 3;
							GameConfig.heroX = 198;
							GameConfig.heroY = 726;
							offsetX = -132;
							offsetY = -638;
						}

						if (level == 4 && offsetX == -286
								&& offsetY == -396) {
							level = 3;
							GameConfig.heroX = 286;
							GameConfig.heroY = 132;
							offsetX = -220;
							offsetY = -44;
						}

						if (level == 4 && offsetX == -242
								&& offsetY == -396) {
							level = 4;
							GameConfig.heroX = 484;
							GameConfig.heroY = 572;
							offsetX = -418;
							offsetY = -484;
						}

						if (level == 4 && offsetX == -484
								&& offsetY == -594) {
							level = 4;
							GameConfig.heroX = 308;
							GameConfig.heroY = 770;
							offsetX = -242;
							offsetY = -682;
						}

						if (level == 4 && offsetX == -220
								&& offsetY == -594) {
							level = 1;
							GameConfig.heroX = 66;
							GameConfig.heroY = 748;
							offsetX = 0;
							offsetY = -660;
						}

						if (level == 4 && offsetX == -264
								&& offsetY == -594) {
							level = 1;
							GameConfig.heroX = 330;
							GameConfig.heroY = 660;
							offsetX = -264;
							offsetY = -572;
						}

						if (level == 4 && offsetX == -440
								&& offsetY == -594) {
							level = 2;
							GameConfig.heroX = 528;
							GameConfig.heroY = 660;
							offsetX = -462;
							offsetY = -572;
						}

						if (level == 4 && offsetX == -396
								&& offsetY == -594) {
							level = 4;
							GameConfig.heroX = 66;
							GameConfig.heroY = 770;
							offsetX = 0;
							offsetY = -682;
						}

						if (level == 4 && offsetX == -132
								&& offsetY == -396) {
							level = 3;
							GameConfig.heroX = 66;
							GameConfig.heroY = 418;
							offsetX = 0;
							offsetY = -330;
						}

						if (level == 4 && offsetX == -528
								&& offsetY == -352) {
							level = 4;
							GameConfig.heroX = 44;
							GameConfig.heroY = 264;
							offsetX = 22;
							offsetY = -176;
						}

						if (level == 4 && offsetX == -462
								&& offsetY == -286) {
							level = 4;
							GameConfig.heroX = 418;
							GameConfig.heroY = 374;
							offsetX = -352;
							offsetY = -286;
						}

						if (level == 4 && offsetX == -506
								&& offsetY == -286) {
							level = 1;
							GameConfig.heroX = 528;
							GameConfig.heroY = 770;
							offsetX = -462;
							offsetY = -682;
						}

						// The view bounds follow the new cell before the new map is loaded and
						// drawn.
						viewTop = GameConfig.heroY / 22 - 4;
						viewLeft = GameConfig.heroX / 22 - 4;
						if (viewLeft < 0) {
							viewLeft = 0;
						}
						viewBottom = GameConfig.heroY / 22 + 6;
						if (viewBottom > 37) {
							viewBottom = 37;
						}
						viewRight = GameConfig.heroX / 22 + 5;

						loadMap(level);
						repaint();
						return;
					} else if (top == 78) {
						// Tile 78 above the hero starts a battle whatever the facing; battleActive
						// then blocks walking and these FIRE interactions.
						battleActive = true;
						Ryl.display.setCurrent(new BattleCanvas());
					} else if (top == 74 && !dialogOpen) {
						// Tile 74 above the hero opens dialog 158, whose FIRE handling checks the
						// count of one named item.
						dialogId = 158;
						loadDialogLine(dialogId);
						repaint();
						return;
					} else if ((top != 76) && (bottom != 76) && (left != 76)
							&& (right != 76)) {
						// With no 76 tile beside the hero, tile 77 above starts dialog 2 while
						// xiaoyuWaiting holds. A faced 69 tile either opens a box or, after 20
						// counted encounters, starts the startDialog conversation.
						if (top == 77 && !dialogOpen && xiaoyuWaiting) {
							dialogId = 2;
							loadDialogLine(dialogId);
							repaint();
							return;
						} else if ((top == 69
								&& (heroFacing == 0 || heroFacing == 1)
								|| bottom == 69
								&& (heroFacing == 2 || heroFacing == 3)
								|| left == 69
								&& (heroFacing == 4 || heroFacing == 5) || right == 69
								&& (heroFacing == 6 || heroFacing == 7))
								&& !dialogOpen) {
							// collectItem fills dialogLine2 with the found item and marks the box;
							// dialog 200 then sets only line one, so the item name stays on line
							// two.
							if (fightCounter < 20) {
								if (top == 69) {
									collectItem(row - 1, col, level);
								}
								if (bottom == 69) {
									collectItem(row + 1, col, level);
								}
								if (left == 69) {
									collectItem(row, col - 1, level);
								}
								if (right == 69) {
									collectItem(row, col + 1, level);
								}
								dialogId = 200;
								loadDialogLine(dialogId);
							}
							if (fightCounter >= 20) {
								// startDialog uses firstGodMeeting to choose between the
								// introduction at 35 and the shorter greeting at 40.
								startDialog(firstGodMeeting);
							}
							repaint();
							return;
						}
					} else {
						// A 76 tile beside the hero starts a boss battle, and doorId names which
						// of the seven guarded cells it is; these are the same cells paint clears
						// for monster1Alive to monster7Alive. On level 1, standing at row 11,
						// column 18 gives door 1 for cell (10, 18); a position not listed leaves
						// doorId unchanged.
						if ((row - 1 == 10 && col == 18)
								|| (row + 1 == 10 && col == 18)) {
							if (level == 1) {
								doorId = 1;
							}
						}
						if ((row - 1 == 14 && col == 25)
								|| (row + 1 == 14 && col == 25)) {
							if (level == 1) {
								doorId = 2;
							}
						}

						if (row == 8 && col - 1 == 6) {
							if (level == 2) {
								doorId = 3;
							}
						}

						if ((row - 1 == 30 && col == 12)
								|| (row + 1 == 30 && col == 12)
								|| (row == 30 && col - 1 == 12)
								|| (row == 30 && col + 1 == 12)) {
							if (level == 2) {
								doorId = 4;
							}
						}

						if (row == 1 && col - 1 == 12) {
							if (level == 2) {
								doorId = 5;
							}
						}

						if ((row == 12 && col - 1 == 25)
								|| (row + 1 == 12 && col == 25)) {
							if (level == 3) {
								doorId = 6;
							}
						}

						if (row + 1 == 11 && col == 25) {
							if (level == 4) {
								doorId = 7;
							}
						}

						bossBattle = true;

						Ryl.display.setCurrent(new BattleCanvas());
					}
				}

				// The second FIRE on the save prompt saves when yes (menuIndex 0) is chosen;
				// either way the prompt closes with menuIndex at 0.
				if (saveAsk) {
					if (menuIndex == 0) {
						saveGame();
					} else {
						menuIndex = 0;
					}
					saveAsk = false;
					repaint();
					return;
				} else if (menuOpen) {
					// Menu rows 0–3 open an ItemMenu for that row; row 4 toggles music and keeps
					// muteFlag and soundOn opposite.
					if (menuIndex == 0 || menuIndex == 1 || menuIndex == 2
							|| menuIndex == 3) {
						Ryl.display.setCurrent(new ItemMenu(menuIndex));
					}
					if (menuIndex == 4) {
						if (!muteFlag) {
							muteFlag = true;
							soundOn = false;
							stopMusic();
						} else {
							muteFlag = false;
							soundOn = true;
							playMusic("/sound/bg.mid");
						}
					}
                    
					menuOpen = false;
					menuIndex = 0;
					repaint();
					return;
				} else if (dialogOpen) {
					// The field is 33 at this point after dialogs 24, 26 and 30, which each leave
					// it there; the party grows to two before the chain moves on to 34.
					if (dialogId == 33) {
						GameConfig.partySize = 2;
					}

					// Plain dialogs advance by one; the choice menus and the special ids 146 and
					// 158 are resolved below. An id below 2 matches nothing, so the talkType left
					// by the last dialog decides whether the box closes; dialog 1 sets talkType 2,
					// so with the field at 0 the next press closes the intro.
					if ((dialogId >= 2) && (dialogId != 9) && (dialogId != 18)
							&& (dialogId != 41) && (dialogId != 119)
							&& (dialogId != 138) && (dialogId != 146)
							&& (dialogId != 158)) {
						dialogId += 1;
					} else if (dialogId == 9 && menuIndex == 0) {
						dialogId = 10;
					} else if (dialogId == 9 && menuIndex == 1) {
						dialogId = 11;
					} else if (dialogId == 18 && menuIndex == 0) {
						dialogId = 19;
					} else if (dialogId == 18 && menuIndex == 1) {
						dialogId = 21;
					} else if (dialogId == 18 && menuIndex == 2) {
						dialogId = 25;
					} else if (dialogId == 18 && menuIndex == 3) {
						dialogId = 27;
					} else if (dialogId == 18 && menuIndex == 4) {
						dialogId = 31;
					} else if (dialogId == 41 && menuIndex == 0) {
						// Free chat picks one of ten short chains at random; each chain ends by
						// setting the field to 40, so play returns to the question at 40 and then
						// to the menu at 41.
						int rand = Math.abs(random.nextInt()) % 10;
						if (rand == 0) {
							dialogId = 42;
						}
						if (rand == 1) {
							dialogId = 44;
						}
						if (rand == 2) {
							dialogId = 47;
						}
						if (rand == 3) {
							dialogId = 48;
						}
						if (rand == 4) {
							dialogId = 49;
						}
						if (rand == 5) {
							dialogId = 50;
						}
						if (rand == 6) {
							dialogId = 51;
						}
						if (rand == 7) {
							dialogId = 53;
						}
						if (rand == 8) {
							dialogId = 58;
						}
						if (rand == 9) {
							dialogId = 62;
						}
					} else if (dialogId == 41 && menuIndex == 1) {
						// A paid tip needs strictly more gold than its price; otherwise dialogId
						// stays 41 and the menu is shown again from its first option.
						if (GameConfig.gold > 1000) {
							int rand = Math.abs(random.nextInt()) % 8;
							if (rand == 0) {
								dialogId = 65;
							}
							if (rand == 1) {
								dialogId = 68;
							}
							if (rand == 2) {
								dialogId = 72;
							}
							if (rand == 3) {
								dialogId = 74;
							}
							if (rand == 4) {
								dialogId = 76;
							}
							if (rand == 5) {
								dialogId = 78;
							}
							if (rand == 6) {
								dialogId = 79;
							}
							if (rand == 7) {
								dialogId = 83;
							}
							GameConfig.gold = GameConfig.gold - 1000;
						}
					} else if (dialogId == 41 && menuIndex == 2) {
						if (GameConfig.gold > 3000) {
							int rand = Math.abs(random.nextInt()) % 5;
							if (rand == 0) {
								dialogId = 86;
							}
							if (rand == 1) {
								dialogId = 89;
							}
							if (rand == 2) {
								dialogId = 97;
							}
							if (rand == 3) {
								dialogId = 100;
							}
							if (rand == 4) {
								dialogId = 102;
							}
							GameConfig.gold = GameConfig.gold - 3000;
						}
					} else if (dialogId == 41 && menuIndex == 3) {
						if (GameConfig.gold > 5000) {
							int rand = Math.abs(random.nextInt()) % 3;
							if (rand == 0) {
								dialogId = 104;
							}
							if (rand == 1) {
								dialogId = 108;
							}
							if (rand == 2) {
								dialogId = 110;
							}
							// The 5000 tip also counts purchases and defeated monsters; each false
							// monsterNAlive adds one, so dead ranges from 0 to 7.
							tryCount++;
							int dead = 0;
							if (!monster1Alive) {
								dead = 1;
							}
							if (!monster2Alive) {
								dead++;
							}
							if (!monster3Alive) {
								dead++;
							}
							if (!monster4Alive) {
								dead++;
							}
							if (!monster5Alive) {
								dead++;
							}
							if (!monster6Alive) {
								dead++;
							}
							if (!monster7Alive) {
								dead++;
							}
							// The gTalkState 1 check comes before the state 0 check, so the
							// purchase that raises the state shows 115 and the next one shows 137,
							// refreshing redCount from the item list. With four monsters down, the
							// fourth 5000 purchase (tryCount 4) gives 115.
							if (gTalkState == 1) {
								dialogId = 137;
								String[][] entry = GameConfig.getEntries((byte) 0);
								for (byte idx = 0; idx < GameConfig.allItems
										.size(); idx++) {
									if (entry[idx][0].equals("红灯芯")) {
										redCount = Byte.parseByte(entry[idx][1]);
									}
								}
							}
							if (gTalkState == 0) {
								if (tryCount > 3 && dead > 3) {
									dialogId = 115;
									gTalkState++;
								}
							}
							GameConfig.gold = GameConfig.gold - 5000;
						}
					} else if (dialogId == 41 && menuIndex == 4) {
						// Leaving jumps straight to 33, which closes the box at once and resets
						// the counter, so 20 more counted encounters are needed before the next
						// meeting.
						dialogId = 33;
						fightCounter = 0;
					} else if (dialogId == 119 && menuIndex == 0) {
						dialogId = 120;
					} else if (dialogId == 119 && menuIndex == 1) {
						dialogId = 126;
					} else if (dialogId == 119 && menuIndex == 2) {
						dialogId = 131;
					} else if (dialogId == 138 && menuIndex == 0) {
						// Answering yes needs more than 8 of the item counted at 137; otherwise
						// the question at 138 is shown again.
						if (redCount > 8) {
							dialogId = 139;
						}
					} else if (dialogId == 138 && menuIndex == 1) {
						dialogId = 147;
					} else if (dialogId == 146) {
						doorId = 8;
						bossBattle = true;
						Ryl.display.setCurrent(new BattleCanvas());
					}else if (dialogId == 158){
						// At the door the item count is read afresh; more than 8 leads to 160 and
						// then the boss battle, otherwise 159 ends the talk.
						String[][] entry = GameConfig.getEntries((byte) 0);
						for (byte idx = 0; idx < GameConfig.allItems
								.size(); idx++) {
							if (entry[idx][0].equals("红灯芯")) {
								redCount = Byte.parseByte(entry[idx][1]);
							}
						}
						if(redCount>8){
							dialogId = 160;
						}else{
							dialogId = 159;
						}
					}

					// Each step resets the selection, so every choice menu opens on its first
					// option.
					menuIndex = 0;
					choiceIndex = 0;

					loadDialogLine(dialogId);
					// talkType 2, set by dialogs 1 and 33, closes the box right after loading, and
					// the field returns to 0 so a later FIRE does not continue the chain; passing
					// 33 also ends xiaoyuWaiting.
					if (talkType == 2) {
						if (xiaoyuWaiting && dialogId == 33) {
							xiaoyuWaiting = false;
						}
						dialogOpen = false;
						dialogId = 0;
						talkType = 0;
					}
					repaint();
					return;
				}
			} else if (screenState == 3) {
				// Game over returns to the title and restores the opening-scene position for the
				// next new game.
				stopMusic();
				inGame = false;
				heroDrawX = 66;
				heroDrawY = 198;
				screenState = 0;
				repaint();
			} else if (screenState == 4) {
				if (dialogOpen) {
					// In the ending, each FIRE advances from 151; reaching 158 returns to the
					// title instead of showing that dialog's text.
					if ((dialogId >= 151) && (dialogId != 158)) {
						dialogId += 1;
					}

					if (dialogId == 158) {
						fightCounter = 0;
						dialogOpen = false;
						dialogId = 0;
						heroDrawX = 66;
						heroDrawY = 198;
						stopMusic();
						inGame = false;
						screenState = 0;
						repaint();
						return;
					}

					loadDialogLine(dialogId);

					if (talkType == 2) {
						dialogOpen = false;
						dialogId = 0;
						talkType = 0;
					}
					repaint();
				}
			} else if(screenState == optionsScreen){
				// Yes returns to the title and stops the music; no resumes exploring with nothing
				// else changed.
				if(yesNoChoice==0){
					heroDrawX = 66;
					heroDrawY = 198;
					inGame = false;
					stopMusic();
					screenState = 0;
					repaint();
				}else if(yesNoChoice==1){
					screenState = 2;
					repaint();
				}
			}
			break;
			
		default:
			break;
		}
	}

	/**
	 * Held direction keys repeat walking, the menu pointer and the dialog choices just as
	 * keyPressed does, but they do not move the title menu, the confirm prompt or help, and FIRE
	 * does not repeat.
	 */
	public final void keyRepeated(int keyCode) {
		int keyStates = getGameAction(keyCode);
		switch (keyStates) {
		case Canvas.RIGHT:
			// Each repeated step rolls its own encounter, so holding a key keeps the 1-in-20
			// chance per step.
			if (screenState == 2 && !dialogOpen && !saveAsk && !menuOpen && !battleActive) {
				if (heroFacing == 6) {
					heroFacing = 7;
				} else {
					heroFacing = 6;
				}
				if (!isBlocked((GameConfig.heroX + 22) / 22,
						GameConfig.heroY / 22)) {
					GameConfig.heroX += 22;
					if (GameConfig.heroX >= 616) {
						GameConfig.heroX = 616;
					}
					offsetX -= 22;

					viewLeft = GameConfig.heroX / 22 - 4;
					if (viewLeft < 0) {
						viewLeft = 0;
					}
					viewRight = GameConfig.heroX / 22 + 5;
					if (viewRight > 29) {
						viewRight = 29;
					}
				}
				randomEncounter();
				repaint();
				return;
			} else if (screenState == 2 && saveAsk) {
				menuIndex = 1;
				repaint();
			}
			break;
		case Canvas.UP:
			if (screenState == 2 && !dialogOpen && !saveAsk && !menuOpen && !battleActive) {
				if (heroFacing == 0) {
					heroFacing = 1;
				} else {
					heroFacing = 0;
				}
				if (!isBlocked(GameConfig.heroX / 22,
						(GameConfig.heroY - 22) / 22)) {
					GameConfig.heroY -= 22;
					if (GameConfig.heroY <= 0) {
						GameConfig.heroY = 0;
					}
					offsetY += 22;

					viewTop = GameConfig.heroY / 22 - 4;
					if (viewTop < 0) {
						viewTop = 0;
					}
					viewBottom = GameConfig.heroY / 22 + 6;
					if (viewBottom > 37) {
						viewBottom = 37;
					}
				}
				randomEncounter();
				repaint();
				return;
			} else if (screenState == 2 && menuOpen && menuIndex > 0) {
				menuIndex -= 1;
				repaint();
			} else if (screenState == 2 && dialogOpen) {
				if (dialogId == 9) {
					menuIndex = 0;
				}
				if ((dialogId == 18 || dialogId == 41
						|| dialogId == 119 || dialogId == 138) && menuIndex > 0) {
					menuIndex -= 1;
					choiceIndex -= 1;
					if (choiceIndex < 0) {
						choiceIndex = 0;
					}
					loadDialogLine(dialogId);
				}
				repaint();
				return;
			}
			break;
		case Canvas.LEFT:
			if (screenState == 2 && !dialogOpen && !saveAsk && !menuOpen && !battleActive) {
				if (heroFacing == 4) {
					heroFacing = 5;
				} else {
					heroFacing = 4;
				}
				if (!isBlocked((GameConfig.heroX - 22) / 22,
						GameConfig.heroY / 22)) {
					GameConfig.heroX -= 22;
					if (GameConfig.heroX <= 0) {
						GameConfig.heroX = 0;
					}
					offsetX += 22;

					viewLeft = GameConfig.heroX / 22 - 4;
					if (viewLeft < 0) {
						viewLeft = 0;
					}
					viewRight = GameConfig.heroX / 22 + 5;
					if (viewRight > 29) {
						viewRight = 29;
					}
				}
				randomEncounter();
				repaint();
				return;
			} else if (screenState == 2 && saveAsk) {
				menuIndex = 0;
				repaint();
			}
			break;
		case Canvas.DOWN:
			if (screenState == 2 && !dialogOpen && !saveAsk && !menuOpen && !battleActive) {
				if (heroFacing == 2) {
					heroFacing = 3;
				} else {
					heroFacing = 2;
				}
				if (!isBlocked(GameConfig.heroX / 22,
						(GameConfig.heroY + 22) / 22)) {
					GameConfig.heroY += 22;
					if (GameConfig.heroY >= 792) {
						GameConfig.heroY = 792;
					}
					offsetY -= 22;

					viewTop = GameConfig.heroY / 22 - 4;
					if (viewTop < 0) {
						viewTop = 0;
					}
					viewBottom = GameConfig.heroY / 22 + 6;
					if (viewBottom > 37) {
						viewBottom = 37;
					}
				}
				randomEncounter();
				repaint();
				return;
			} else if (screenState == 2 && menuOpen && menuIndex < 4) {
				menuIndex += 1;
				repaint();
			} else if (screenState == 2 && dialogOpen) {
				if (dialogId == 9) {
					menuIndex = 1;
				}
				if ((dialogId == 18 || dialogId == 41)
						&& menuIndex < 4 || dialogId == 119 && menuIndex < 2
						|| dialogId == 138 && menuIndex < 1) {
					menuIndex += 1;
					choiceIndex += 1;
					if (choiceIndex > 1) {
						choiceIndex = 1;
					}
					loadDialogLine(dialogId);
				}
				repaint();
				return;
			}
			break;
		default:
			break;
		}
	}
	
    // 加载地图数据.
	private void loadMap(byte mapIdx) {
		// Map files 1–4 are the explored levels and 5 is the opening scene; any other index leaves
		// the path empty.
		String mapPath = "";
		if (mapIdx == 1)
			mapPath = "/res/map.dat";
		if (mapIdx == 2)
			mapPath = "/res/map2.dat";
		if (mapIdx == 3)
			mapPath = "/res/map3.dat";
		if (mapIdx == 4)
			mapPath = "/res/map4.dat";
		if (mapIdx == 5)
			mapPath = "/res/map5.dat";
		InputStream inputStream = null;
		try {
			inputStream = getClass().getResourceAsStream(mapPath);
		} catch (Exception e) {
			e.printStackTrace();
		}
		int row = 0, col = 0;
		int token;
		try {
			// The file is read byte by byte: a newline starts the next row, '1'–'9' and 'A'–'O'
			// are stored as their character codes, and any other byte only advances the column; a
			// line "1A" sets cells 0 and 1 to 49 and 65. A row longer than 29 cells, or more than
			// 38 rows, throws, and the empty catch keeps whatever was read so far.
			while ((token = inputStream.read()) != -1) {
				switch (token) {
				case '\n':
					row++;
					col = 0;
					break;
				case '1':
					map[row][col] = '1';
					col++;
					break;
				case '2':
					map[row][col] = '2';
					col++;
					break;
				case '3':
					map[row][col] = '3';
					col++;
					break;
				case '4':
					map[row][col] = '4';
					col++;
					break;
				case '5':
					map[row][col] = '5';
					col++;
					break;
				case '6':
					map[row][col] = '6';
					col++;
					break;
				case '7':
					map[row][col] = '7';
					col++;
					break;
				case '8':
					map[row][col] = '8';
					col++;
					break;
				case '9':
					map[row][col] = '9';
					col++;
					break;
				case 'A':
					map[row][col] = 'A';
					col++;
					break;
				case 'B':
					map[row][col] = 'B';
					col++;
					break;
				case 'C':
					map[row][col] = 'C';
					col++;
					break;
				case 'D':
					map[row][col] = 'D';
					col++;
					break;
				case 'E':
					map[row][col] = 'E';
					col++;
					break;
				case 'F':
					map[row][col] = 'F';
					col++;
					break;
				case 'G':
					map[row][col] = 'G';
					col++;
					break;
				case 'H':
					map[row][col] = 'H';
					col++;
					break;
				case 'I':
					map[row][col] = 'I';
					col++;
					break;
				case 'J':
					map[row][col] = 'J';
					col++;
					break;
				case 'K':
					map[row][col] = 'K';
					col++;
					break;
				case 'L':
					map[row][col] = 'L';
					col++;
					break;
				case 'M':
					map[row][col] = 'M';
					col++;
					break;
				case 'N':
					map[row][col] = 'N';
					col++;
					break;
				case 'O':
					map[row][col] = 'O';
					col++;
					break;
				default:
					col++;
					break;
				}
			}
			// The stream is closed only after a complete read.
			inputStream.close();
		} catch (Exception e) {}
	}

    // 判断该位置是否不能通行.
	private boolean isBlocked(int newCol, int newRow) {
		// Takes column, then row; anything outside columns 0–28 and rows 0–36 is blocked, so grid
		// row 37 is never entered.
		if (newCol < 0 || newRow < 0 || newCol >= 29 || newRow >= 37) {
			return true;
		}
		// Codes '2'–'9', 'A'–'J' and 'L'–'O' block movement; '1' (49), the warp 'K' (75) and unset
		// 0 cells are walkable, so cells that paint rewrites to 49 open up. Shop, save and box
		// tiles block, so they are used from a neighbouring cell.
		if ((map[newRow][newCol] == '2') || (map[newRow][newCol] == '3')
				|| (map[newRow][newCol] == '4')
				|| (map[newRow][newCol] == '5')
				|| (map[newRow][newCol] == '6')
				|| (map[newRow][newCol] == '7')
				|| (map[newRow][newCol] == '8')
				|| (map[newRow][newCol] == '9')
				|| (map[newRow][newCol] == 'A')
				|| (map[newRow][newCol] == 'B')
				|| (map[newRow][newCol] == 'C')
				|| (map[newRow][newCol] == 'D')
				|| (map[newRow][newCol] == 'E')
				|| (map[newRow][newCol] == 'F')
				|| (map[newRow][newCol] == 'G')
				|| (map[newRow][newCol] == 'H')
				|| (map[newRow][newCol] == 'I')
				|| (map[newRow][newCol] == 'J') || (map[newRow][newCol] == 'L')
				|| (map[newRow][newCol] == 'M') || (map[newRow][newCol] == 'N')
				|| (map[newRow][newCol] == 'O')) {

			return true;
		}
		
		return false;
	}

	// 保存游戏记录.
	private void saveGame() {
		// Every value is stored as text, and startGame parses the same keys back, so a key added
		// here needs a matching read there.
		store.put("Level", "" + GameConfig.swordLevel);
		store.put("WLevel", "" + GameConfig.staffLevel);
		store.put("HP", "" + GameConfig.hp);
		store.put("WHP", "" + GameConfig.hp2);
		store.put("MP", "" + GameConfig.mp);
		store.put("WMP", "" + GameConfig.mp2);
		store.put("Hero.x", "" + GameConfig.heroX);
		store.put("Hero.y", "" + GameConfig.heroY);
		store.put("startX", "" + offsetX);
		store.put("startY", "" + offsetY);
		store.put("Exp", "" + GameConfig.exp);
		store.put("WExp", "" + GameConfig.exp2);
		store.put("Money", "" + GameConfig.gold);
		store.put("Person", "" + GameConfig.partySize);
		store.put("Godboolean", "" + firstGodMeeting);
		store.put("God", "" + godFlag);
		store.put("Monster1", "" + monster1Alive);
		store.put("Monster2", "" + monster2Alive);
		store.put("Monster3", "" + monster3Alive);
		store.put("Monster4", "" + monster4Alive);
		store.put("Monster5", "" + monster5Alive);
		store.put("Monster6", "" + monster6Alive);
		store.put("Monster7", "" + monster7Alive);
		store.put("Gtalk", "" + gTalkState);
		store.put("Label", "" + level);
		store.put("Monst11", "" + monster11Flag);

		// 箱子状态以 "%" 分隔保存.
		boxId = "";
		// The 32 flags become a string such as "0%1%0%..." with % after every entry, which
		// parseBoxFlags splits back.
		for (byte boxIdx = 0; boxIdx < 32; boxIdx++) {
			boxId = boxId + "" + boxFlags[boxIdx] + "%";
		}
		store.put("BoxID", "" + boxId);

		// Categories 0, 1 and 2 come from allItems, shortSwords and armorTypes, each stored as
		// Item<c><i>/ItemN<c><i> pairs plus the count Size<c>. If a category is smaller than at an
		// earlier save, the old extra pairs stay in the record but are never read, because loading
		// stops at Size<c>.
		String[][] entries = GameConfig.getEntries((byte) 0);
		int size = GameConfig.allItems.size();
		for (byte category = 0; category < 3; category++) {
			if (category == 1) {
				size = GameConfig.shortSwords.size();
				entries = GameConfig.getEntries((byte) 1);
			}
			if (category == 2) {
				size = GameConfig.armorTypes.size();
				entries = GameConfig.getEntries((byte) 2);
			}
			for (byte idx = 0; idx < size; idx++) {
				store.put("Item" + category + "" + idx, entries[idx][0]);
				store.put("ItemN" + category + "" + idx, entries[idx][1]);
			}
			store.put("Size" + category, "" + size);
		}
		store.save();
	}

    // 是否能遇敌.
	private void randomEncounter() {
		// Only a roll of 0 out of 0–19 triggers a battle, a 1-in-20 chance per step attempt, and
		// only once inGame is set and xiaoyuWaiting is false; while godFlag holds, each encounter
		// counts toward the 20 that changes box tiles.
		int roll = Math.abs(random.nextInt()) % 20;

		if (inGame && (roll == 0) && !xiaoyuWaiting) {
			if (godFlag) {
				fightCounter++;
			}
			// The music stops before a new BattleCanvas replaces this canvas.
			stopMusic();
			battleActive = true;
			Ryl.display.setCurrent(new BattleCanvas());
		}
	}

	/**
	 * The first meeting plays the introduction from 35 and clears firstGodMeeting; later meetings
	 * start at 40, the question before the menu.
	 */
	private void startDialog(boolean isGod) {
		if (isGod) {
			dialogId = 35;
			firstGodMeeting = false;
		} else {
			dialogId = 40;
		}
		loadDialogLine(dialogId);
	}

	// 对话系统: 根据编号设置对话内容.
	private void loadDialogLine(int dialogId) {
		// Opening the box here means callers show a dialog simply by loading a line. The parameter
		// shadows the field, so the this.dialogId assignments below change where the next FIRE
		// starts, not the text shown now; 10 shows its own text but sets the field to 11, so the
		// next press moves to 12. An id with no branch changes only dialogOpen and keeps the
		// previous text.
		dialogOpen = true;
		if (dialogId == 1) {
			// talkType 2 marks a one-screen dialog that the FIRE handler closes right after
			// loading it; any other value keeps the box open.
			talkType = 2;
			portraitFrame = 0;
			dialogLine1 = "来人啊...";
			dialogLine2 = "救救我啊...";
		}
        
		if (dialogId == 2) {
			talkType = 1;
			dialogLine1 = "你是我的恩人...";
			dialogLine2 = "谢谢你救了我...";
		}
        
		if (dialogId == 3) {
			dialogLine1 = "我只是找我的姥姥，";
			dialogLine2 = "路过这里...";
		}
        
		if (dialogId == 4) {
			dialogLine1 = "不知道怎么了...";
			dialogLine2 = "妖怪...";
		}
        
		if (dialogId == 5) {
			dialogLine1 = "小玉只盼望,找到";
			dialogLine2 = "姥姥...";
		}
        
		if (dialogId == 6) {
			dialogLine1 = "姥姥很疼小玉...为";
			dialogLine2 = "了我去找白骨大王";
		}
        
		if (dialogId == 7) {
			dialogLine1 = "已经去了很久了,";
			dialogLine2 = "现在还没有回来...";
		}
        
		if (dialogId == 8) {
			dialogLine1 = "我...";
			dialogLine2 = "我...";
		}
		if (dialogId == 9) {
			dialogLine1 = "1.安慰小玉";
			dialogLine2 = "2.放任不管";
			portraitFrame = 4;
		}
        
		if (dialogId == 10) {
			dialogLine1 = "小玉放心...";
			dialogLine2 = "";
			portraitFrame = 1;
			this.dialogId = 11;
		}
        
		if (dialogId == 11) {
			dialogLine1 = "不要哭，我会解决";
			dialogLine2 = "问题的...";
			portraitFrame = 1;
		}
        
		if (dialogId == 12) {
			dialogLine1 = "哥哥.....";
			dialogLine2 = "这个你拿去...";
			portraitFrame = 0;
		}
        
		if (dialogId == 13) {
			dialogLine1 = "姥姥说：带着这个";
			dialogLine2 = "护身符...";
		}
        
		if (dialogId == 14) {
			dialogLine1 = "就可以找到姥姥...";
			dialogLine2 = "";
		}
        
		if (dialogId == 15) {
			dialogLine1 = "如果你遇见了小玉";
			dialogLine2 = "的姥姥...";
		}
        
		if (dialogId == 16) {
			dialogLine1 = "请帮我跟他说...";
			dialogLine2 = "小玉很想他...";
		}
        
		if (dialogId == 17) {
			dialogLine1 = "希望她早些回来...";
			dialogLine2 = "";
		}
        
		// Scrolling menus show a two-row window: it starts at menuIndex when choiceIndex is 0 and
		// at menuIndex - 1 when choiceIndex is 1, so menuIndex 3 with choiceIndex 1 shows options
		// 3 and 4.
		if (dialogId == 18) {
			if (menuIndex == 0 && choiceIndex == 0 || menuIndex == 1
					&& choiceIndex == 1) {
				dialogLine1 = "1.叫小玉留在原地";
				dialogLine2 = "2.保护小玉出洞穴";
			}
			if (menuIndex == 1 && choiceIndex == 0 || menuIndex == 2
					&& choiceIndex == 1) {
				dialogLine1 = "2.保护小玉出洞穴";
				dialogLine2 = "3.带小玉找姥姥";
			}
			if (menuIndex == 2 && choiceIndex == 0 || menuIndex == 3
					&& choiceIndex == 1) {
				dialogLine1 = "3.带小玉找姥姥";
				dialogLine2 = "4.去杀白骨大王";
			}
			if (menuIndex == 3 && choiceIndex == 0 || menuIndex == 4
					&& choiceIndex == 1) {
				dialogLine1 = "4.去杀白骨大王";
				dialogLine2 = "5.杀了小玉";
			}
			portraitFrame = 4;
		}
        
		if (dialogId == 19) {
			dialogLine1 = "小玉，你还是先留";
			dialogLine2 = "在这里好了...";
			portraitFrame = 1;
		}
        
		if (dialogId == 20) {
			dialogLine1 = "我先去前面看看路";
			dialogLine2 = "";
			this.dialogId = 31;
		}
        
		if (dialogId == 21) {
			dialogLine1 = "这里实在太危险了，";
			dialogLine2 = "小玉先离开这里...";
			portraitFrame = 1;
		}
        
		if (dialogId == 22) {
			dialogLine1 = "我看，你就在我身";
			dialogLine2 = "边好了...";
		}
        
		if (dialogId == 23) {
			dialogLine1 = "我们先离开这里...";
			dialogLine2 = "其它的事情...";
		}
        
		if (dialogId == 24) {
			dialogLine1 = "会有办法的... ";
			dialogLine2 = "";
			this.dialogId = 33;
		}
        
		if (dialogId == 25) {
			dialogLine1 = "嗯...";
			dialogLine2 = "小玉...";
			portraitFrame = 1;
		}
        
		if (dialogId == 26) {
			dialogLine1 = "我带你去找姥姥好";
			dialogLine2 = "不好...";
			this.dialogId = 33;
		}
        
		if (dialogId == 27) {
			dialogLine1 = "小玉...";
			dialogLine2 = "会不会？";
			portraitFrame = 1;
		}
        
		if (dialogId == 28) {
			dialogLine1 = "你姥姥被白骨大王";
			dialogLine2 = "给杀了...";
		}
        
		if (dialogId == 29) {
			dialogLine1 = "不过...";
			dialogLine2 = "我们现在就去杀了";
		}
        
		if (dialogId == 30) {
			dialogLine1 = "那个白骨大王来帮";
			dialogLine2 = "你姥姥报仇...";
			this.dialogId = 33;
		}
        
		if (dialogId == 31) {
			dialogLine1 = "小玉...";
			dialogLine2 = "不要怪我...";
			portraitFrame = 1;
		}
        
		// Reached by stepping from 31, this dialog clears godFlag, so later encounters stop
		// counting. Chains that set the field to 32 skip this text, because the next press
		// advances to 33 and closes the box.
		if (dialogId == 32) {
			dialogLine1 = "........";
			dialogLine2 = "";
			portraitFrame = 0;
			talkType = 0;
			godFlag = false;
		}
        
		// Closes the box on load through talkType 2; the FIRE handler also ends xiaoyuWaiting when
		// it reaches this id.
		if (dialogId == 33) {
			dialogLine1 = "........";
			dialogLine2 = "";
			talkType = 2;
		}
        
		if (dialogId == 34) {
			dialogLine1 = "谢谢你...大哥...";
			dialogLine2 = "";
			portraitFrame = 0;
			talkType = 0;
			this.dialogId = 32;
		}
        
		if (dialogId == 35) {
			talkType = 1;
			dialogLine1 = "你好...我是守护神...";
			dialogLine2 = "请多多指教...";
			portraitFrame = 2;
		}
        
		if (dialogId == 36) {
			dialogLine1 = "这是我的名片...";
			dialogLine2 = "有联络我的方法...";
		}
        
		if (dialogId == 37) {
			dialogLine1 = "当然...如果你联络";
			dialogLine2 = "的到我的话...";
		}
        
		if (dialogId == 38) {
			dialogLine1 = "那可真的见鬼了...";
			dialogLine2 = "哈...";
		}
        
		if (dialogId == 39) {
			dialogLine1 = "别介意...这可是天";
			dialogLine2 = "庭式的冷笑话...";
			this.dialogId = 40;
		}
        
		if (dialogId == 40) {
			dialogLine1 = "是你啊，你想知道";
			dialogLine2 = "什么事？";
			talkType = 1;
			portraitFrame = 2;
		}
        
		// Uses the same two-row window as 18, over five options.
		if (dialogId == 41) {
			if (menuIndex == 0 && choiceIndex == 0 || menuIndex == 1
					&& choiceIndex == 1) {
				dialogLine1 = "1.闲聊";
				dialogLine2 = "2.1000元的情报";
			}
			if (menuIndex == 1 && choiceIndex == 0 || menuIndex == 2
					&& choiceIndex == 1) {
				dialogLine1 = "2.1000元的情报";
				dialogLine2 = "3.3000元的情报";
			}
			if (menuIndex == 2 && choiceIndex == 0 || menuIndex == 3
					&& choiceIndex == 1) {
				dialogLine1 = "3.3000元的情报";
				dialogLine2 = "4.5000元的情报";
			}
			if (menuIndex == 3 && choiceIndex == 0 || menuIndex == 4
					&& choiceIndex == 1) {
				dialogLine1 = "4.5000元的情报";
				dialogLine2 = "5.离开";
			}
			portraitFrame = 4;
		}
        
		if (dialogId == 42) {
			dialogLine1 = "这个女孩好可爱ㄚ...";
			dialogLine2 = "";
			portraitFrame = 2;
		}
        
		if (dialogId == 43) {
			dialogLine1 = "为什么来到这里？";
			dialogLine2 = "";
			this.dialogId = 40;
		}
        
		if (dialogId == 44) {
			dialogLine1 = "天神爱人也爱钱，";
			dialogLine2 = "我不过是守护神界";
			portraitFrame = 2;
		}
        
		if (dialogId == 45) {
			dialogLine1 = "里的小公务员，来";
			dialogLine2 = "[ 千狐洞穴 ]赚零";
		}
        
		if (dialogId == 46) {
			dialogLine1 = "用钱,你也就不要";
			dialogLine2 = "计较那么多啦...";
			this.dialogId = 40;
		}
        
		if (dialogId == 47) {
			dialogLine1 = "在这个洞穴里面不";
			dialogLine2 = "只你们在冒险...";
			portraitFrame = 2;
			this.dialogId = 40;
		}
        
		if (dialogId == 48) {
			dialogLine1 = "小妹妹...你是不是";
			dialogLine2 = "叫[ 小玉 ]...";
			portraitFrame = 2;
			this.dialogId = 40;
		}
        
		if (dialogId == 49) {
			dialogLine1 = "小玉的姥姥,是个";
			dialogLine2 = "很勇敢的老人家...";
			portraitFrame = 2;
			this.dialogId = 40;
		}
        
		if (dialogId == 50) {
			dialogLine1 = "很抱歉...";
			dialogLine2 = "我不能再说了...";
			portraitFrame = 2;
			this.dialogId = 40;
		}
        
		if (dialogId == 51) {
			dialogLine1 = "老实说,我怀疑你";
			dialogLine2 = "的决定...";
			portraitFrame = 2;
		}
        
		if (dialogId == 52) {
			dialogLine1 = "年轻人...我果然没";
			dialogLine2 = "看错你.呵呵...";
			this.dialogId = 40;
		}
        
		if (dialogId == 53) {
			dialogLine1 = "小玉的姥姥是个很";
			dialogLine2 = "勇敢的人...";
			portraitFrame = 2;
		}
        
		if (dialogId == 54) {
			dialogLine1 = "为了拿到帮小玉,";
			dialogLine2 = "治病的灵药,他可";
		}
        
		if (dialogId == 55) {
			dialogLine1 = "奋战到了最后的一";
			dialogLine2 = "滴血,也不放弃...";
		}
        
		if (dialogId == 56) {
			dialogLine1 = "虽然最后小玉的姥";
			dialogLine2 = "姥,没有成功...";
		}
        
		if (dialogId == 57) {
			dialogLine1 = "却是白骨大王最佩";
			dialogLine2 = "服的对手...";
			this.dialogId = 40;
		}
        
		if (dialogId == 58) {
			dialogLine1 = "有些事情...";
			dialogLine2 = "不是表面上看到的";
			portraitFrame = 2;
		}
        
		if (dialogId == 59) {
			dialogLine1 = "那样简单...就像现";
			dialogLine2 = "在唯一想建议的是...";
		}
        
		if (dialogId == 60) {
			dialogLine1 = "快带小玉离开这个";
			dialogLine2 = "不祥之地吧...";
		}
        
		if (dialogId == 61) {
			dialogLine1 = "这里没有什么东西";
			dialogLine2 = "值得这样...";
			this.dialogId = 40;
		}
        
		if (dialogId == 62) {
			dialogLine1 = "你找到９个红灯芯";
			dialogLine2 = "了没...";
			portraitFrame = 2;
		}
        
		if (dialogId == 63) {
			dialogLine1 = "如果没有的话...";
			dialogLine2 = "小子...";
		}
        
		if (dialogId == 64) {
			dialogLine1 = "还是快去收集吧...";
			dialogLine2 = "呵呵...";
			this.dialogId = 40;
		}
        
		if (dialogId == 65) {
			dialogLine1 = "关于这洞穴的秘密";
			dialogLine2 = "如果你想知道的话";
			portraitFrame = 2;
		}
        
		if (dialogId == 66) {
			dialogLine1 = "就去打倒镇守在洞";
			dialogLine2 = "窟各地的[狐妖]";
		}
        
		if (dialogId == 67) {
			dialogLine1 = "它们守护的宝物，";
			dialogLine2 = "你因该很需要...";
			this.dialogId = 40;
		}
        
		if (dialogId == 68) {
			dialogLine1 = "好情报不一定贵,";
			dialogLine2 = "贵情报不一定好...";
			portraitFrame = 2;
		}
        
		if (dialogId == 69) {
			dialogLine1 = "情报是有价值的,";
			dialogLine2 = "就看你如何看待了";
		}
        
		if (dialogId == 70) {
			dialogLine1 = "不过,每次你要有";
			dialogLine2 = "能力打倒２０只";
		}
        
		if (dialogId == 71) {
			dialogLine1 = "以上的妖怪...";
			dialogLine2 = "我才会出现...";
			this.dialogId = 40;
		}
        
		if (dialogId == 72) {
			dialogLine1 = "逃避敌人的追击，";
			dialogLine2 = "有时也是一种必须";
			portraitFrame = 2;
		}
        
		if (dialogId == 73) {
			dialogLine1 = "要执行的策略.";
			dialogLine2 = "";
			this.dialogId = 40;
		}
        
		if (dialogId == 74) {
			dialogLine1 = "神所说的话,不见";
			dialogLine2 = "得都是正确的啊...";
			portraitFrame = 2;
		}
        
		if (dialogId == 75) {
			dialogLine1 = "正确与否全靠你";
			dialogLine2 = "自己的判断...";
			this.dialogId = 40;
		}
        
		if (dialogId == 76) {
			dialogLine1 = "一直打倒[ 相同种";
			dialogLine2 = "类 ]的妖怪...";
			portraitFrame = 2;
		}
        
		if (dialogId == 77) {
			dialogLine1 = "[ 宝物 ]出现的机";
			dialogLine2 = "率会增加的...";
			this.dialogId = 40;
		}
        
		if (dialogId == 78) {
			dialogLine1 = "你知道红灯芯吗??";
			dialogLine2 = "是不错的东西ㄋㄜ";
			portraitFrame = 2;
			this.dialogId = 40;
		}
        
		if (dialogId == 79) {
			dialogLine1 = "如果你一直在第一";
			dialogLine2 = "层这附近打转";
			portraitFrame = 2;
		}
        
		if (dialogId == 80) {
			dialogLine1 = "表示你越来越接近";
			dialogLine2 = "[真实]了...";
		}
        
		if (dialogId == 81) {
			dialogLine1 = "把那些该死的灯芯";
			dialogLine2 = "都卖掉吧...";
		}
        
		if (dialogId == 82) {
			dialogLine1 = "这些灯芯是受诅咒";
			dialogLine2 = "的不祥之物...";
			this.dialogId = 40;
		}
        
		if (dialogId == 83) {
			dialogLine1 = "听说红灯芯的作用";
			dialogLine2 = "有些特别...";
			portraitFrame = 2;
		}
        
		if (dialogId == 84) {
			dialogLine1 = "根据历史记载,它";
			dialogLine2 = "因该有...";
		}
        
		if (dialogId == 85) {
			dialogLine1 = "[ 健胃整肠 ]的良";
			dialogLine2 = "好功效...";
			this.dialogId = 40;
		}
        
		if (dialogId == 86) {
			dialogLine1 = "狐妖守护的东西,";
			dialogLine2 = "如果我猜的没错...";
			portraitFrame = 2;
		}
        
		if (dialogId == 87) {
			dialogLine1 = "历史上因该是这么";
			dialogLine2 = "记载的吧...";
		}
        
		if (dialogId == 88) {
			dialogLine1 = "我觉得记载不一定";
			dialogLine2 = "是真实的...";
			this.dialogId = 40;
		}
        
		if (dialogId == 89) {
			dialogLine1 = "发现你的实力不断";
			dialogLine2 = "的提升...";
			portraitFrame = 2;
		}
        
		if (dialogId == 90) {
			dialogLine1 = "我想告诉你一些有";
			dialogLine2 = "用的情报...";
		}
        
		if (dialogId == 91) {
			dialogLine1 = "附近有很多的密道,";
			dialogLine2 = "密道与密室间往往";
		}
        
		if (dialogId == 92) {
			dialogLine1 = "藏着一些不错的宝物";
			dialogLine2 = "不过听说...";
		}
        
		if (dialogId == 93) {
			dialogLine1 = "这里只是千狐洞";
			dialogLine2 = "窟的第一层关卡.";
		}
        
		if (dialogId == 94) {
			dialogLine1 = "能更深入的话...";
			dialogLine2 = "会出现好的宝物...";
		}
        
		if (dialogId == 95) {
			dialogLine1 = "连续打倒９个红色";
			dialogLine2 = "的[ 狐妖士兵 ]";
		}
        
		if (dialogId == 96) {
			dialogLine1 = "就可以得到一";
			dialogLine2 = "个红灯芯...";
			this.dialogId = 40;
		}
        
		if (dialogId == 97) {
			dialogLine1 = "９是一个吉祥的";
			dialogLine2 = "数位,很多命运的";
			portraitFrame = 2;
		}
        
		if (dialogId == 98) {
			dialogLine1 = "发生,都是累积到";
			dialogLine2 = "９之后,才开始的...";
		}
        
		if (dialogId == 99) {
			dialogLine1 = "你是个聪明的人";
			dialogLine2 = "知道我的涵义吧...";
			this.dialogId = 40;
		}
        
		if (dialogId == 100) {
			dialogLine1 = "呵呵...我是个贪心";
			dialogLine2 = "的守护神...";
			portraitFrame = 2;
		}
        
		if (dialogId == 101) {
			dialogLine1 = "多付点钱吧...付的";
			dialogLine2 = "越多收获越多...";
			this.dialogId = 40;
		}
        
		if (dialogId == 102) {
			dialogLine1 = "听说要打倒白骨";
			dialogLine2 = "大王之后...";
			portraitFrame = 2;
		}
        
		if (dialogId == 103) {
			dialogLine1 = "才能带着[ 荣钥 ]";
			dialogLine2 = "离开此地...";
			this.dialogId = 40;
		}
        
		if (dialogId == 104) {
			dialogLine1 = "[ 龙骨之门 ]一定";
			dialogLine2 = "跟[ 红灯芯 ]有关联";
			portraitFrame = 2;
		}
        
		if (dialogId == 105) {
			dialogLine1 = "不然,不会有那么";
			dialogLine2 = "多的勇士为了它而";
		}
        
		if (dialogId == 106) {
			dialogLine1 = "来到这里探险,";
			dialogLine2 = "有去无回...";
		}
        
		if (dialogId == 107) {
			dialogLine1 = "这里的秘密又有谁";
			dialogLine2 = "知道呢...";
			this.dialogId = 40;
		}
        
		if (dialogId == 108) {
			dialogLine1 = "白骨大王的弱点是";
			dialogLine2 = "在眼睛.它那火红";
			portraitFrame = 2;
		}
        
		if (dialogId == 109) {
			dialogLine1 = "色的眼睛,是它全";
			dialogLine2 = "身唯一的弱点...";
			this.dialogId = 40;
		}
        
		if (dialogId == 110) {
			dialogLine1 = "无人知道[龙骨之门]";
			dialogLine2 = "之后是个什么样的";
			portraitFrame = 2;
		}
        
		if (dialogId == 111) {
			dialogLine1 = "世界,除了我以外";
			dialogLine2 = "好像我是唯一从";
		}
        
		if (dialogId == 112) {
			dialogLine1 = "[龙首之门]生还";
			dialogLine2 = "回来...";
		}
        
		if (dialogId == 113) {
			dialogLine1 = "只知道在白骨大王";
			dialogLine2 = "身上的[荣.钥]";
		}
        
		if (dialogId == 114) {
			dialogLine1 = "是唯一能打开[龙";
			dialogLine2 = "骨之门]的关键...";
			this.dialogId = 40;
		}
        
		// Reached from the 5000 tip once its conditions hold; the chain runs to the three-way
		// choice at 119.
		if (dialogId == 115) {
			dialogLine1 = "如果我说...小玉将";
			dialogLine2 = "是一个负担的话...";
			portraitFrame = 2;
		}
        
		if (dialogId == 116) {
			dialogLine1 = "你会怎么做呢？";
			dialogLine2 = "呵呵...";
		}
        
		if (dialogId == 117) {
			dialogLine1 = "神已经在考验你了...";
			dialogLine2 = "早在你遇见小玉的";
		}
        
		if (dialogId == 118) {
			dialogLine1 = "瞬间...这一切就开";
			dialogLine2 = "始了...";
		}
        
		if (dialogId == 119) {
			if (menuIndex == 0 && choiceIndex == 0 || menuIndex == 1
					&& choiceIndex == 1) {
				dialogLine1 = "1.杀了小玉.";
				dialogLine2 = "2.杀了守护神.";
			}
			if (menuIndex == 1 && choiceIndex == 0 || menuIndex == 2
					&& choiceIndex == 1) {
				dialogLine1 = "2.杀了守护神.";
				dialogLine2 = "3.置之不理.";
			}
			portraitFrame = 2;
		}
        
		if (dialogId == 120) {
			dialogLine1 = "...为什么...哥哥...";
			dialogLine2 = "为什么...";
			portraitFrame = 0;
		}
        
		if (dialogId == 121) {
			dialogLine1 = "小玉哪里做错了吗?";
			dialogLine2 = "";
		}
        
		if (dialogId == 122) {
			dialogLine1 = "...";
			dialogLine2 = "";
			portraitFrame = 1;
		}
        
		if (dialogId == 123) {
			dialogLine1 = "沉香杀了小玉...";
			dialogLine2 = "小玉...";
			portraitFrame = 4;
		}
        
		if (dialogId == 124) {
			dialogLine1 = "年轻人...唉...";
			dialogLine2 = "我真看错你了...";
			portraitFrame = 2;
		}
        
		if (dialogId == 125) {
			dialogLine1 = "...";
			dialogLine2 = "";
			portraitFrame = 1;
			talkType = 0;
			this.dialogId = 32;
			fightCounter = 0;
			// Ending this branch shrinks the party back to one, resets the encounter counter and
			// clears godFlag, and the field set to 32 closes the talk on the next press.
			GameConfig.partySize = 1;
			godFlag = false;
		}
        
		if (dialogId == 126) {
			dialogLine1 = "...你为什么要决定";
			dialogLine2 = "这么去做？";
			portraitFrame = 2;
		}
        
		if (dialogId == 127) {
			dialogLine1 = "...";
			dialogLine2 = "";
			portraitFrame = 1;
		}
        
		if (dialogId == 128) {
			dialogLine1 = "沉香杀了守护神...";
			dialogLine2 = "";
			portraitFrame = 4;
		}
        
		if (dialogId == 129) {
			dialogLine1 = "呵呵...";
			dialogLine2 = "凭你也想杀了我";
			portraitFrame = 2;
		}
        
		if (dialogId == 130) {
			dialogLine1 = "我们会再见面的...";
			dialogLine2 = "";
			talkType = 0;
			this.dialogId = 32;
			fightCounter = 0;
			godFlag = false;
		}
        
		if (dialogId == 131) {
			dialogLine1 = "...守护神...";
			dialogLine2 = "你这是什么意思...";
			portraitFrame = 1;
		}
        
		if (dialogId == 132) {
			dialogLine1 = "小玉什么地方做错";
			dialogLine2 = "了吗?";
			portraitFrame = 0;
		}
        
		if (dialogId == 133) {
			dialogLine1 = "这就是考验,必须";
			dialogLine2 = "做出抉择...";
			portraitFrame = 2;
		}
        
		if (dialogId == 134) {
			dialogLine1 = "...守护神...抱歉";
			dialogLine2 = "我办不到...";
			portraitFrame = 1;
		}
        
		if (dialogId == 135) {
			dialogLine1 = "你走吧,这件事...";
			dialogLine2 = "我自己会解决的...";
		}
        
		if (dialogId == 136) {
			dialogLine1 = "呵呵...这就对了...";
			dialogLine2 = "";
			portraitFrame = 2;
			talkType = 0;
			this.dialogId = 32;
			fightCounter = 0;
		}
        
		if (dialogId == 137) {
			dialogLine1 = "你已经搜集到９个";
			dialogLine2 = "的红灯芯了吗?";
			portraitFrame = 2;
		}
        
		if (dialogId == 138) {
			dialogLine1 = "1.有";
			dialogLine2 = "2.没有";
			portraitFrame = 4;
		}
        
		if (dialogId == 139) {
			dialogLine1 = "嗯...都在这里...";
			dialogLine2 = "共９个...";
			portraitFrame = 1;
		}
        
		if (dialogId == 140) {
			dialogLine1 = "...为什么...";
			dialogLine2 = "你要逼我...";
			portraitFrame = 2;
		}
        
		if (dialogId == 141) {
			dialogLine1 = "为什么不听完我给";
			dialogLine2 = "你的劝告...";
		}
        
		if (dialogId == 142) {
			dialogLine1 = "...你...";
			dialogLine2 = "";
			portraitFrame = 1;
		}
        
		if (dialogId == 143) {
			dialogLine1 = "哈.哈.哈.哈...";
			dialogLine2 = "让你久等了...";
			portraitFrame = 2;
		}
        
		if (dialogId == 144) {
			dialogLine1 = "我...";
			dialogLine2 = "就是...";
		}
        
		if (dialogId == 145) {
			dialogLine1 = "白 骨 大 王";
			dialogLine2 = "";
			portraitFrame = 3;
		}
        
		if (dialogId == 146) {
			dialogLine1 = "";
			dialogLine2 = "";
		}
		
		if(dialogId==147){
			dialogLine1 = "我...";
			dialogLine2 = "还没有搜集到...";
			portraitFrame = 1;
		}
		
		if(dialogId==148){
			dialogLine1 = "没有什么可以给你";
			dialogLine2 = "的...";
			portraitFrame = 2;
		}
		
		if (dialogId == 149) {
			dialogLine1 = "这些钱就当成孝敬";
			dialogLine2 = "我的吧...";
		}
		
		if (dialogId == 150) {
			dialogLine1 = "你...";
			dialogLine2 = "";
			portraitFrame = 1;
			talkType = 0;
			this.dialogId = 32;
			fightCounter = 0;
		}
		if (dialogId == 151) {
			dialogLine1 = "......";
			dialogLine2 = "";
			portraitFrame = 3;
		}
		if (dialogId == 152) {
			dialogLine1 = "想不到是你...";
			dialogLine2 = "";
			portraitFrame = 1;
		}
		if (dialogId == 153) {
			dialogLine1 = "你怎么会有这么大";
			dialogLine2 = "的进步...";
			portraitFrame = 3;
		}
		if (dialogId == 154) {
			dialogLine1 = "这就是[ 荣.钥 ]";
			dialogLine2 = "带着小玉离开吧...";
		}
		if (dialogId == 155) {
			dialogLine1 = "......";
			dialogLine2 = "";
			portraitFrame = 1;
		}
		if (dialogId == 156) {
			dialogLine1 = "小玉...";
			dialogLine2 = "我们走吧...";
			portraitFrame = 1;
		}
		if (dialogId == 157) {
			dialogLine1 = "......";
			dialogLine2 = "";
			portraitFrame = 0;
			talkType = 0;
		}
		if(dialogId==158){
			dialogLine1 = "请将[ 荣钥 ]放入";
			dialogLine2 = "[ 龙骨之门 ]...";
			portraitFrame = 4;
		}
		if(dialogId==159){
			dialogLine1 = "未达[９个红灯芯]...";
			dialogLine2 = "";
			this.dialogId = 32;
		}
		if(dialogId==160){
			dialogLine1 = "要过此门,先把我";
			dialogLine2 = "打倒...";
			portraitFrame = 3;
			// Setting the field to 146 makes the next press start the boss battle.
			this.dialogId = 146;
		}
		// Sets only line one; collectItem has already filled line two, and the field set to 32
		// ends the talk on the next press.
		if(dialogId==200){
			dialogLine1 = "开启宝箱,发现";
			this.dialogId = 32;
			portraitFrame = 4;
		}
	}

	/**
	 * Picks one of six item names into dialogLine2, adds one to its count in allItems or stores it
	 * with count "1", and then sets the box flag whose level and cell match. The cells listed
	 * equal boxCoords, so flag i corresponds to boxCoords[i].
	 */
	private void collectItem(int row, int col, byte mapIdx) {
		int itemAdded = 0;
        
		int rand = Math.abs(random.nextInt()) % 6;
		if (rand == 0) {
			dialogLine2 = "包子";
		}
		if (rand == 1) {
			dialogLine2 = "牛肉";
		}
		if (rand == 2) {
			dialogLine2 = "酒";
		}
		if (rand == 3) {
			dialogLine2 = "火鸡腿";
		}
		if (rand == 4) {
			dialogLine2 = "仙丹";
		}
		if (rand == 5) {
			dialogLine2 = "麒麟片";
		}
        
		byte p = 0;
		String[][] entry = GameConfig.getEntries((byte) 0);
		int range = GameConfig.allItems.size();
		// Counts are kept as strings, so "3" is parsed, raised and stored back as "4"; itemAdded
		// marks that an existing entry was found.
		for (p = 0; p < range; p++) {
			if (dialogLine2.equals(entry[p][0])) {
				int itemCount = Integer.parseInt(entry[p][1]) + 1;
				GameConfig.allItems.put(dialogLine2, ""
						+ itemCount + "");
				itemAdded = 1;
			}
		}
		if (itemAdded == 0) {
			GameConfig.allItems.put(dialogLine2, "1");
		}

		// A cell not listed for its level still grants the item but sets no flag, so paint never
		// clears that box.
		if (mapIdx == 1) {
			if ((row == 24 && col == 8)) {
				boxFlags[0] = 1;
			}
            
			if ((row == 32 && col == 20)) {
				boxFlags[1] = 1;
			}
            
			if ((row == 19 && col == 20)) {
				boxFlags[2] = 1;
			}
            
			if ((row == 19 && col == 27)) {
				boxFlags[3] = 1;
			}
            
			if ((row == 14 && col == 1)) {
				boxFlags[4] = 1;
			}
            
			if ((row == 1 && col == 7)) {
				boxFlags[5] = 1;
			}
		}
		if (mapIdx == 2) {
			if ((row == 23 && col == 1)) {
				boxFlags[6] = 1;
			}
			if ((row == 12 && col == 10)) {
				boxFlags[7] = 1;
			}
			if ((row == 10 && col == 18)) {
				boxFlags[8] = 1;
			}
		}
		if (mapIdx == 3) {
			if ((row == 35 && col == 10)) {
				boxFlags[9] = 1;
			}
            
			if ((row == 32 && col == 20)) {
				boxFlags[10] = 1;
			}
            
			if ((row == 28 && col == 13)) {
				boxFlags[11] = 1;
			}
            
			if ((row == 30 && col == 3)) {
				boxFlags[12] = 1;
			}
            
			if ((row == 14 && col == 20)) {
				boxFlags[13] = 1;
			}
            
			if ((row == 10 && col == 13)) {
				boxFlags[14] = 1;
			}
            
			if ((row == 14 && col == 4)) {
				boxFlags[15] = 1;
			}
		}
        
		if (mapIdx == 4) {
			if ((row == 33 && col == 12)) {
				boxFlags[16] = 1;
			}
            
			if ((row == 33 && col == 26)) {
				boxFlags[17] = 1;
			}
            
			if ((row == 35 && col == 8)) {
				boxFlags[18] = 1;
			}
            
			if ((row == 22 && col == 1)) {
				boxFlags[19] = 1;
			}
            
			if ((row == 22 && col == 4)) {
				boxFlags[20] = 1;
			}
            
			if ((row == 24 && col == 2)) {
				boxFlags[21] = 1;
			}
            
			if ((row == 26 && col == 9)) {
				boxFlags[22] = 1;
			}
			if ((row == 22 && col == 21)) {
				boxFlags[23] = 1;
			}
            
			if ((row == 22 && col == 24)) {
				boxFlags[24] = 1;
			}
            
			if ((row == 26 && col == 27)) {
				boxFlags[25] = 1;
			}
            
			if ((row == 18 && col == 3)) {
				boxFlags[26] = 1;
			}
            
			if ((row == 8 && col == 9)) {
				boxFlags[27] = 1;
			}
            
			if ((row == 10 && col == 17)) {
				boxFlags[28] = 1;
			}
            
			if ((row == 14 && col == 19)) {
				boxFlags[29] = 1;
			}
            
			if ((row == 15 && col == 23)) {
				boxFlags[30] = 1;
			}
            
			if ((row == 14 && col == 27)) {
				boxFlags[31] = 1;
			}
		}
	}
	
	/**
	 * Splits on % and parses each piece as a byte: "0%1%" gives {0, 1}, text after the last % is
	 * dropped, and an empty string gives an empty array; the array grows by one per piece through
	 * appendByte.
	 */
	private static byte[] parseBoxFlags(String string) {
		byte[] bytes = {};
		String s = "";
		String list = "";
        
		for (int h = 0; h < string.length(); h++) {
			s = string.substring(h, h + 1);
			if (s.equals("%")) {
				bytes = appendByte(bytes, list);
				list = "";
			} else {
				list += s;
			}
		}
		return bytes;
	}
	
	private static byte[] appendByte(byte[] orig, String string2) {
		// Copies the old array into one a slot longer and parses the new value into the last slot;
		// a non-numeric piece throws NumberFormatException.
		byte[] bytes = new byte[orig.length + 1];
		int h = 0;
        
		while (h < orig.length) {
			bytes[h] = orig[h];
			h++;
		}
        
		bytes[orig.length] = Byte.parseByte(string2);
		return bytes;
	}
    
	/**
	 * Splits a non-negative number into its decimal digits, one byte each; 305 gives {3, 0, 5}.
	 */
	public static byte[] digitsOf(int intValue) {
		byte[] bytes = new byte[("" + intValue).length()];
		int h = 0;
        
		while (h < bytes.length) {
			bytes[h] = Byte.parseByte(("" + intValue).substring(h, h + 1));
			h++;
		}
        
		return bytes;
	}

	/**
	 * Counts 5000 tips for the 115 trigger, which needs more than three; it is not part of the
	 * saved record.
	 */
	private byte tryCount;

    /**
     * Rebuilt from the help text on every help paint, together with helpView.
     */
    StringBuffer helpBuffer;
    
	TextWrapper helpView;

	/**
	 * Plain system font used to wrap and draw the help text.
	 */
	public Font textFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
			Font.SIZE_MEDIUM);
			
	/**
	 * screenState values: -1 splash, 0 title, 1 opening scene, 2 exploring, 3 game over, 4 ending
	 * dialog, and these two constants for the confirm prompt and help.
	 */
	public static byte optionsScreen = 5; // 返回主选单确认页面.
    
	public static byte helpScreen = 6; // 帮助页面.
	
	public static boolean firstRun; // 是否为首次运行游戏的标记.
    
	/**
	 * Set when a battle starts from this canvas; while it is true, walking and the FIRE
	 * interactions are blocked.
	 */
	public static boolean battleActive; // 进入战斗的标记.

	/**
	 * A false monsterNAlive makes paint clear that monster's cell to 49; guard1Dead works the
	 * other way, and a true value leaves cell (32, 4) unchanged.
	 */
	public static boolean bossBattle, guard1Dead, monster1Alive, monster2Alive,monster3Alive, monster4Alive, monster5Alive, monster6Alive, monster7Alive;

	/**
	 * True while music is off; the game menu shows a check mark for it, and its row 4 toggles it.
	 */
	public static boolean muteFlag;

	public static boolean shiftOnExit; // 战斗结束时主角上移一格的标记.

	/**
	 * 0 selects yes and 1 selects no on the return-to-title prompt; the right soft key opens the
	 * prompt at 1.
	 */
	public byte yesNoChoice = 0;

    // 世界地图.
	private byte[][] map = new byte[38][29];

	// 箱子表.
	private byte[] boxFlags = new byte[32];

	// 箱子坐标
	byte[][] boxCoords = {
			{ 24, 8 }, { 32, 20 }, { 19, 20 }, { 19, 27 }, { 14, 1 },
            { 1, 7 }, { 23, 1 }, { 12, 10 }, { 10, 18 }, { 35, 10 },
			{ 32, 20 }, { 28, 13 }, { 30, 3 }, { 14, 20 }, { 10, 13 },
			{ 14, 4 }, { 33, 12 }, { 33, 26 }, { 35, 8 }, { 22, 1 },
            { 22, 4 }, { 24, 2 }, { 26, 9 }, { 22, 21 }, { 22, 24 },
			{ 26, 27 }, { 18, 3 }, { 8, 9 }, { 10, 17 }, { 14, 19 },
			{ 15, 23 }, { 14, 27 } };

	/**
	 * Vertical map translation, kept at 88 - heroY by every step and warp so the hero stays on
	 * screen row 4.
	 */
	public static int offsetY;
    
    // 开场画面中主角的坐标.
	private int heroDrawX;
	/**
	 * Hero drawing position used only in the opening scene, reset to (66, 198) whenever play
	 * returns to the title.
	 */
	private int heroDrawY;
    
    // 控制画面的位置.
	private int viewLeft;
	/**
	 * Cell window drawn in exploration, with end bounds exclusive; it is recomputed from the
	 * hero's cell after each step, load and warp.
	 */
	private int viewTop;
	private int viewRight;
	private int viewBottom;
	/**
	 * Horizontal map translation, kept at 66 - heroX so the hero stays on screen column 3.
	 */
	private int offsetX;
	
	/**
	 * Strip frame 0–7 for the hero; each direction owns two frames that alternate with successive
	 * steps.
	 */
	private int heroFacing;
	/**
	 * Encounters counted while godFlag holds. At 20 or more, opened boxes turn into 69 tiles that
	 * start the startDialog conversation; several dialog endings reset it to 0, and it is not
	 * saved.
	 */
	private int fightCounter;
    
    // 箱子状态的存档字符串.
	String boxId = "";
    
    // 开始游戏时清空.
    public String equippedWeapon;
    /**
     * Both strings are cleared to empty at every game start.
     */
    public String equippedArmor;
    
    
	private boolean dialogOpen;
	/**
	 * Set when FIRE faces save tile 73; while it is true, LEFT and RIGHT choose the answer and the
	 * next FIRE closes the prompt.
	 */
	private boolean saveAsk;
	private boolean menuOpen;
	/**
	 * xiaoyuWaiting holds from a new game until dialog 33 and blocks random encounters meanwhile;
	 * godFlag lets encounters count toward fightCounter; firstGodMeeting selects the introduction
	 * in startDialog and is saved.
	 */
	private boolean xiaoyuWaiting, godFlag, firstGodMeeting;

	/**
	 * The two text rows every dialog view draws; loadDialogLine and collectItem write them.
	 */
	private String dialogLine1, dialogLine2;

    // 红灯芯数量.
	private byte redCount;

	// 当前地图编号, 战斗场景编号和剧情标记.
	public static byte level, doorId, monster11Flag;
}
