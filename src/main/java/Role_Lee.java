/*
 * Holds Lee's position and action state and draws the matching sprite. Moves keep Lee between 16
 * px right of ryu and CanvasWidth-16. punch, kick and fire start only from status 0, and a punch
 * or kick that lands takes ryu's health at once. paint plays an action's frames, then returns
 * status to 0.
 */
import javax.microedition.lcdui.Graphics;

class Role_Lee {

	// 位置
	public int x;
	public int y;

	// 状态
	public int status = 0; // 0 静止 1 拳击 2 踢腿 3 发射炸弹

	// 防止越界参照
	int minX;
	int maxX;

	// 顺序
	int bobOffset = 0;
	int count = 0;

	// 发射动画帧（0/1交替）
	int fireFrame = 0;

	Role_Lee() {
		reset();
	}

	public void reset() {
		x = MapCanvas.CanvasWidth - 20;
		y = MapCanvas.OFFY + 44;

		status = 0;
		minX = 0;
		maxX = MapCanvas.CanvasWidth - 16;
	}

	public void forward() {
		// The limit is recomputed from ryu's current x, so Lee cannot step past him.
		minX = msf.mc.ryu.x + 16;
		if (x - 2 > minX) {
			x -= 2;
		}
		else {
			x = minX;
		}
	}

	public void backward() {
		if (x + 2 < maxX) {
			x += 2;
		}
		else {
			x = maxX;
		}
	}

	public void punch() {
		if (status != 0) {
			return;
		}
		// The punch sprite shows for two paints before status returns to 0.
		count = 2;
		status = 1;

		// 判断是否击中RYU
		if (msf.mc.lee.x - msf.mc.ryu.x <= 18) {
			msf.mc.hitX = msf.mc.ryu.x + 2;
			msf.mc.hitY = msf.mc.ryu.y;
			msf.mc.showHit = true;
			msf.mc.ryu.backward();
			msf.mc.ryuHealth -= 5;
		}
	}

	public void kick() {
		if (status != 0) {
			return;
		}
		count = 2;
		status = 2;

		// 判断是否击中RYU
		if (msf.mc.lee.x - msf.mc.ryu.x <= 20) {
			msf.mc.hitX = msf.mc.ryu.x + 2;
			msf.mc.hitY = msf.mc.ryu.y;
			msf.mc.showHit = true;
			msf.mc.ryu.backward();
			msf.mc.ryuHealth -= 10;
		}
	}

	public void fire() {
		if (status != 0) {
			return; // 如果已经在执行别的动作
		}
		if (msf.mc.leeShotX > 0) {
			return; // 如果炸弹还未脱离画面
		}
		if (msf.mc.lee.x - msf.mc.ryu.x < 42) {
			return; // 如果不是够远
		}

		// The shot starts at Lee's x and keeps status at 3 until Game clears leeShotX on a hit.
		msf.mc.leeShotX = x;
		status = 3;
	}


	public void paint(Graphics g) {
		if (status == 0) {
			if (Game.count % 200 == 100) {
				bobOffset ^= 1;
			}
			msf.mc.leeStand.paint(g, x + bobOffset, y + bobOffset);
		}
		if (status == 1) {
			msf.mc.leePunch.paint(g, x, y);
			count--;
			if (count <= 0) {
				status = 0;
			}
		}
		if (status == 2) {
			msf.mc.leeKick.paint(g, x, y);
			count--;
			if (count <= 0) {
				status = 0;
			}
		}
		if (status == 3) {
			if (msf.mc.leeShotX > 0) {
				// While the shot flies, Lee's x follows it, and the sprite alternates between two
				// fire frames on each paint.
				x = msf.mc.leeShotX;
				fireFrame ^= 1;
				if (fireFrame == 1) {
					msf.mc.leeFire1.paint(g, x, y);
				}
				else {
					msf.mc.leeFire2.paint(g, x, y);
				}
			}
			else {
				status = 0;
			}
		}
	}

}
