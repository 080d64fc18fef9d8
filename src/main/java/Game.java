/**
 * Runs the fight loop on its own thread. Each tick it sleeps speed milliseconds, adds that to the
 * shared static count, moves both shots and applies their hits, lets Lee's AI pick an action from
 * randomInt, and repaints msf.mc. While MapCanvas.still is set, it loops without ticking.
 * randomInt is also called from MapCanvas.keyProc, so key presses shift the numbers the AI reads.
 */
class Game extends Thread {

	public static int speed = 100;
	public static int count = 0;

	static int IM=139968, IA=3877, IC=29573;
	static long seed = 42;

	int actionInterval = 100;
	int moveThreshold = 75;
	int retreatThreshold = 50;
	int fireThreshold = 90;
	int punchThreshold = 45;

	public Game() {
	}

	public void sleep(int ms) {
		try {
			Thread.sleep(ms);
		}
		catch (Exception ex) {
		}
	}

	public static int randomInt() {
		// The seed stays in 0..IM-1, so the result is 0..99. From seed 42 the next seed is
		// (42*3877+29573) % 139968 = 52439, which gives 100*52439/139968 = 37.
		seed = (seed * IA + IC) % IM;
		return (int)(100L * seed /IM);
	}

	public void run() {
		count = 0;

	while (true) {
		if (MapCanvas.still) {
			continue;
		}
		// 游戏事件
		sleep(speed);
		count += speed;

		// 处理颜色转换 ------------------------------------
		if (count % 500 == 0) {
			// With speed 100, count hits a multiple of 500 every fifth tick, so the lamp colour
			// flips every five ticks.
			MapCanvas.lightflag ^= 1;
		}

		// 处理炸弹 ----------------------------------------
		if (msf.mc.ryuShotX > 0) { // 判断弹道
			// A value of 0 means no shot in flight. Ryu's shot moves right 2 px per tick and hits
			// once it is within 8 px of lee.x.
			msf.mc.ryuShotX += 2;
			if (msf.mc.ryuShotX >= msf.mc.lee.x - 8) {
				// 发生碰撞
				msf.mc.ryuShotX = 0;
				msf.mc.hitX = msf.mc.lee.x + 2;
				msf.mc.hitY = msf.mc.lee.y;
				msf.mc.showHit = true;
				msf.mc.lee.backward();
				msf.mc.leeHealth -= 25;
			}
		}
		if (msf.mc.leeShotX > 0) { // 判断弹道
			msf.mc.leeShotX -= 2;
			if (msf.mc.leeShotX < msf.mc.ryu.x + 16) {
				// 发生碰撞
				msf.mc.leeShotX = 0;
				msf.mc.hitX = msf.mc.ryu.x + 2;
				msf.mc.hitY = msf.mc.ryu.y;
				msf.mc.showHit = true;
				msf.mc.ryu.backward();
				msf.mc.ryuHealth -= 20;
			}
		}

		if (count % actionInterval == 0) {
			// 读取下一个随机数
			int r1 = randomInt();

			// r1 is 0..99. The values 76..99 (24 of them) attack, 51..75 retreat when close, and
			// 0..50 do nothing. Within an attack, r2 of 91..99 fires, 46..90 punches and the rest
			// kick.
			if (r1 > moveThreshold) {
				// 约25%的机会：Lee追击或攻击RYU
				int r2 = randomInt();
				if (r2 > fireThreshold) {
					if (msf.mc.lee.x - msf.mc.ryu.x < 42) {
						msf.mc.lee.backward();
					}
					else {
						msf.mc.lee.fire();
					}
				}
				else if (r2 > punchThreshold) {
					if (msf.mc.lee.x - msf.mc.ryu.x > 18) {
						msf.mc.lee.forward();
					}
					else {
						msf.mc.lee.punch();
					}
				}
				else {
					if (msf.mc.lee.x - msf.mc.ryu.x > 20) {
						msf.mc.lee.forward();
					}
					else {
						msf.mc.lee.kick();
					}
				}
			}
			else if (r1 > retreatThreshold) {
				// 约25%的机会：Lee在靠近时后退
				if (msf.mc.lee.x - msf.mc.ryu.x <= 20) {
					msf.mc.lee.backward();
				}
			}
		}

		// 注意：对于Lee来说，一般动作为走向RYU，然后进行攻击动作，如果不能攻击到，
		// 则会一直处于行走状态，所以不需要对动作进行判断

		// 定期重置RYU的状态
		if (count % 3000 == 0) {
			msf.mc.ryu.progress = 0;
			msf.mc.ryu.moveStep = 0;
		}

		// serviceRepaints waits for the paint to finish, so each frame shows this tick's state.
		msf.mc.repaint();
		msf.mc.serviceRepaints();
		}
	}

}
