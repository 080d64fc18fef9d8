/*
 * Draws every screen of the game, sharing static state with the Intro and Game threads and the
 * role classes. init must run first: it sizes the off-screen buffer, centres a 120x80 play field,
 * cuts intro frames from one PNG strip and sprites from one GIF, and resets both fighters. paint
 * picks the intro frame, the title menu or the fight from Intro.showing and mode. The first fight
 * paint loads the background and starts a Game thread. Key presses drive ryu through keyProc.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class MapCanvas extends Canvas {

	// 0 显示菜单
	// 1 游戏中
	public static int mode = 0;

	// 画面尺寸
	public static int CanvasWidth = 0;
	public static int CanvasHeight = 0;

	// 游戏尺寸
	public static int GameWidth;
	public static int GameHeight;

	// 画图
	public static Graphics G = null;
	public static Image offimage = null;
	public static Graphics offscreen = null;

	// 是否静止
	public static volatile boolean still = false;

	// 偏移
	public static int OFFX = 0;
	public static int OFFY = 0;

	// 颜色标记
	public static int lightflag = 0;

	Font font = null;

	// 标题文字
	String title = "M.S.F. 1.0";
	String company = "Example Studio";
	String year = "2001 (C)";

	// 转场动画
	Image introFrame1;
	Image introFrame2;
	Image introFrame3;
	Image introFrame4;
	Image introFrame5;

	// 背景图
	Image backImage;

	// RYU图像 (matrix bitmap)
	MatrixImage ryuStand;
	MatrixImage ryuPunch;
	MatrixImage ryuKick;
	MatrixImage ryuFire;

	// 炸弹图像
	MatrixImage ryuShot;
	int ryuShotX;

	// LEE图像
	MatrixImage leeStand;
	MatrixImage leePunch;
	MatrixImage leeKick;
	MatrixImage leeFire1;
	MatrixImage leeFire2;
	int leeShotX;

	// 碰撞
	MatrixImage hitEffect;
	boolean showHit;
	int hits;
	int hitX = 0;
	int hitY = 0;

	// 角色
	Role_Ryu ryu;
	Role_Lee lee;

	// 健康度
	int ryuHealth;
	int leeHealth;

	public void init() {
		mode = 0;
		CanvasWidth = this.getWidth();
		// The bottom 10 pixels are left out of the drawing area.
		CanvasHeight = this.getHeight()-10;

		// 创建双缓冲区域
		offimage=Image.createImage(CanvasWidth, CanvasHeight);
		offscreen=offimage.getGraphics();

		// 检出游戏域 (120 x 80)
		OFFX = (CanvasWidth - 120) / 2;
		OFFY = (CanvasHeight - 80) / 2;


		// 转场画面
	try {
		// The PNG stacks five 60x55 frames vertically. Frame k is drawn at y = -55*(k-1), so each
		// 60x55 image keeps just its own slice.
		Image sh1 = Image.createImage("/intro1.png");
		introFrame1 = Image.createImage(60, 55);
		G = introFrame1.getGraphics();
		G.drawImage(sh1, 0, 0, Graphics.TOP | Graphics.LEFT);
		introFrame2 = Image.createImage(60, 55);
		G = introFrame2.getGraphics();
		G.drawImage(sh1, 0, -55, Graphics.TOP | Graphics.LEFT);
		introFrame3 = Image.createImage(60, 55);
		G = introFrame3.getGraphics();
		G.drawImage(sh1, 0, -110, Graphics.TOP | Graphics.LEFT);
		introFrame4 = Image.createImage(60, 55);
		G = introFrame4.getGraphics();
		G.drawImage(sh1, 0, -165, Graphics.TOP | Graphics.LEFT);
		introFrame5 = Image.createImage(60, 55);
		G = introFrame5.getGraphics();
		G.drawImage(sh1, 0, -220, Graphics.TOP | Graphics.LEFT);
		G = null; sh1 = null;
	} catch(Exception ex) { System.out.println(ex); }

		// 游戏画面 (matrix bitmap)
		MatrixImage mi1 = CreateGifMatrixImage("/msf.gif");
		ryuStand = mi1.crop(0, 0, 18, 40);
		ryuPunch = mi1.crop(18, 0, 22, 39);
		ryuKick = mi1.crop(40, 0, 29, 39);
		ryuFire = mi1.crop(70, 0, 30, 33);
		ryuShot = mi1.crop(70, 34, 22, 12);
		leeStand = mi1.crop(0, 41, 15, 34);
		leePunch = mi1.crop(16, 41, 19, 34);
		leeKick = mi1.crop(37, 41, 33, 34);
		leeFire1 = mi1.crop(0, 77, 21, 19);
		leeFire2 = mi1.crop(22, 77, 38, 19);
		hitEffect = mi1.crop(76, 50, 13, 13);

		mi1 = null;

		still = false;
		ryuShotX = 0;
		leeShotX = 0;
		showHit = false;
		// The role constructors read CanvasWidth and OFFY, so they must run after those are set
		// above.
		lee = new Role_Lee();
		ryu = new Role_Ryu();
		ryuHealth = 100;
		leeHealth = 100;
	}


	public MatrixImage CreateGifMatrixImage(String path) {
		MatrixImage mi = null;

	try {
		InputStream is = this.getClass().getResourceAsStream(path);
		GifDecoder gifDecoder = new GifDecoder(is);
		mi = gifDecoder.decodeMatrix();
		is.close();
		gifDecoder.clear();
		gifDecoder = null;
	} catch(Exception ex) {
		mi = null;
	}

		return mi;
	}

	public void paint(Graphics g) {

		// The first paint keeps g and its font. The menu and the result message measure text with
		// that font.
		if (G == null) { G = g; font = g.getFont(); }

if (Intro.showing) {
		switch (Intro.seq) {
			case 1:
				{
		// 显示转场动画
		int offX = (CanvasWidth - 60) / 2;
		int offY = (CanvasHeight - 55) / 2;
		Image swapImg = null;

		switch(Intro.count) {
			case 1:
				swapImg = introFrame1;
				break;
			case 2:
				swapImg = introFrame2;
				break;
			case 3:
				swapImg = introFrame3;
				break;
			case 4:
				swapImg = introFrame4;
				break;
			case 5:
				swapImg = introFrame5;
				break;
		}

				// Intro repaints with count 1..4 inside its loop and 5 after it. The background is
				// black for frames 1 to 3, grey for frame 4 and white for frame 5.
				if (Intro.count >= 5) {
					offscreen.setColor(0x00FFFFFF);
				}
				else if (Intro.count >= 4) {
					offscreen.setColor(0x00808080);
				}
				else {
					offscreen.setColor(0x00000000);
				}

				offscreen.fillRect(0, 0, CanvasWidth, CanvasHeight);

				if (swapImg != null) {
					offscreen.drawImage(swapImg, offX, offY, Graphics.TOP | Graphics.LEFT);
				}
				}
				break;
			}

			// Intro frames are built in offimage and shown with a single copy.
			g.drawImage(offimage, 0, 0, Graphics.TOP | Graphics.LEFT);
			return;
}


	// 菜单
	if (mode == 0) {

		g.setColor(0x00FFFFFF);
		g.fillRect(0, 0, CanvasWidth, CanvasHeight);
		g.setColor(0x00000000);
		int xx = CanvasWidth / 2;
		// The title is drawn one line above centre, and each following line sits font height plus
		// 2 px lower.
		int yy = CanvasHeight / 2 - font.getHeight();
		g.drawString(title, xx, yy, Graphics.HCENTER | Graphics.BOTTOM);
		yy += (font.getHeight() + 2);
		g.drawString(company, xx, yy, Graphics.HCENTER | Graphics.BOTTOM);
		yy += (font.getHeight() + 2);
		g.drawString(year, xx, yy, Graphics.HCENTER | Graphics.BOTTOM);

		return;
	}

		// 初始化
		if (introFrame1 != null) {
			introFrame1 = null;
			introFrame2 = null;
			introFrame3 = null;
			introFrame4 = null;
			introFrame5 = null;
		try {
			backImage = Image.createImage("/back.png");
		}
		catch(Exception ex) {
		}
			new Game().start();
		}

		// 显示游戏界面
		offscreen.setClip(0, 0, CanvasWidth, CanvasHeight);
		offscreen.setColor(0x00FFFFFF);
		offscreen.fillRect(0, 0, CanvasWidth, CanvasHeight);
		offscreen.drawImage(backImage, OFFX, OFFY, Graphics.TOP | Graphics.LEFT);
		//------------------------- light
		if (lightflag == 0) {
			offscreen.setColor(0x00FFFF00);
		}
		else {
			offscreen.setColor(0x00FF0000);
		}
		// The lamp colour follows lightflag, which Game flips every 500 of its count.
		offscreen.fillRoundRect(OFFX + 88, OFFY + 18, 4, 4, 4, 4);

		lee.paint(offscreen);

		ryu.paint(offscreen);

		if (ryuShotX > 0) {
			ryuShot.paint(offscreen, ryuShotX, OFFY + 46);
		}

		// showHit is cleared as it is drawn, so a hit shows for a single frame.
		if (showHit) {
			showHit = false;
			hitEffect.paint(offscreen, hitX, hitY);
		}

		offscreen.setColor(0x00008000);
		// Health of 100 gives a 20 px bar: ryu's on the left, lee's on the right.
		int hh = ryuHealth / 5;
		offscreen.fillRect(4, OFFY + 4, 4, hh);
		hh = leeHealth / 5;
		offscreen.fillRect(CanvasWidth - 8, OFFY + 4, 4, hh);

		g.drawImage(offimage, 0, 0, Graphics.TOP | Graphics.LEFT);


		// The message is drawn straight onto g over the copied frame. leeHealth is tested first,
		// so if both fall together it shows a win.
		if (ryuHealth <= 0 || leeHealth <= 0) {
			// 胜负已定
			String msg = null;
			if (leeHealth <= 0) {
				msg = " You Win ";
			}
			else {
				msg = " You Lose ";
			}
			int msgWidth = font.stringWidth(msg);
			int offX = (CanvasWidth - msgWidth) / 2;
			int offY = (CanvasHeight - font.getHeight()) / 2;
			g.setColor(0x00808080);
			g.fillRect(offX, OFFY+offY - 2, msgWidth, font.getHeight() + 4);
			g.setColor(0x00000000);
			g.drawRect(offX, OFFY+offY - 2, msgWidth, font.getHeight() + 4);
			g.drawString(msg, CanvasWidth / 2, OFFY + offY + font.getHeight(), Graphics.HCENTER | Graphics.BOTTOM);
			// Drawing the text twice, 1 px apart, thickens it.
			g.drawString(msg, CanvasWidth / 2 + 1, OFFY+offY + font.getHeight(), Graphics.HCENTER | Graphics.BOTTOM);
			// still stops Game's ticks and blocks keyProc, so the fight freezes on this screen.
			still = true;
		}
	}

	public void keyProc(int keyCode) {
		// Every key press advances the shared generator, even when frozen, so the AI's choices
		// depend on the player's timing.
		Game.randomInt();
		if (still) {
			return;
		}

		int keyAction = getGameAction(keyCode);
		if (keyAction == Canvas.RIGHT) {
			ryu.forward();
		}
		if (keyAction == Canvas.LEFT) {
			ryu.backward();
		}
		if (keyAction == Canvas.UP) {
			ryu.punch();
		}
		if (keyAction == Canvas.DOWN) {
			ryu.kick();
		}
		if (keyAction == Canvas.FIRE) {
			ryu.fire();
		}

		// The repaint is only requested here. Game's serviceRepaints or the system performs it.
		repaint();
	}

	public void keyPressed(int keyCode) {
		keyProc(keyCode);
	}

	/**
	 * Held keys repeat the same action.
	 */
	public void keyRepeated(int keyCode) {
		keyProc(keyCode);
	}

}
