import java.util.TimerTask;

/**
 * The frame timer's task. Each run repaints the canvas, and every screen advances through paint.
 */
public final class FrameTask extends TimerTask {
	private GameCanvas canvas;

	public FrameTask(GameCanvas canvas) {
		this.canvas = canvas;
	}

	public final void run() {
		this.canvas.repaint();
	}
}
