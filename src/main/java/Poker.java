/*
 * Runs the poker game as a MIDlet: the constructor builds a PokerCanvas and makes it the current
 * display. startApp starts a thread that repaints the canvas about every 50 ms until pauseApp
 * clears the running flag. quit ends the MIDlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Poker extends MIDlet implements Runnable {

    private PokerCanvas canvas; // 画布
    private Thread me; // 画面刷新线程
    /**
     * Marked volatile so the refresh thread sees the false written by pauseApp on another thread
     * and leaves its loop.
     */
    private volatile boolean running; // 线程运行标记

    public Poker() {
        super();

        // 生成游戏画布并显示画布
        canvas = new PokerCanvas(this);
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void startApp() throws MIDletStateChangeException {
        running = true;
        // 启动线程
        me = new Thread(this);
        // A new thread is created on every startApp, so resuming after a pause starts a fresh
        // refresh loop.
        me.start();
        canvas.requestRedraw();// 通知游戏画布刷新
    }

    protected void pauseApp() {
        running = false;
    }

    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
    }

    /**
     * Repaints about every 50 ms until running is false. An interrupt only cuts one wait short.
     */
    public void run() {
        // 画面刷新线程
        while (running) {
            try {
                // 每次刷新后分别睡眠50ms
                Thread.sleep(50);
            } catch (InterruptedException ie) {
            }
            canvas.repaint();
        }
    }

    public void quit() {
        try {
            destroyApp(false);
            // This tells the application manager the MIDlet has finished, after destroyApp has
            // run.
            notifyDestroyed();
        } catch (MIDletStateChangeException e) {
        }
    }

}
