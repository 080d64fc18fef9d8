/**
 * Runs the start-up animation on its own thread. It steps count to 5 about every half second,
 * repainting so MapCanvas.paint shows each intro frame, then clears showing and adds the play and
 * exit commands to reveal the menu.
 */
class Intro extends Thread {

	// 1: 启动开始进入
	public static int seq;

	// 是否正在显示开场动画
	public static boolean showing;

	// 序列号：值为１-５
	public static int count;

	Intro() {
		seq = 1;
		showing = true;
		count = 0;
	}

	public void sleep(int ms) {
		try {
			Thread.sleep(ms);
		}
		catch (Exception ex) {
		}
	}

	public void run() {
		showing = true;
		seq = 1;
		count = 0;
	while(true) {
		// 显示logo画面
		count++;
		if (count >= 5) {
			break;
		}

		msf.mc.repaint();
		msf.mc.serviceRepaints();
		sleep(500);
	}
		msf.mc.repaint();
		msf.mc.serviceRepaints();
		sleep(500);

		// 进入菜单
		showing = false;
		msf.mc.addCommand(msf.CommandPlay);
		msf.mc.addCommand(msf.CommandExit);

		msf.mc.repaint();
		msf.mc.serviceRepaints();
	}

}
