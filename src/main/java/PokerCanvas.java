/*
 * Runs a full-screen poker game as numbered scenes, each split into a loader, a per-frame step
 * machine, a painter and an exit method, which update, updateScene, paintScene and exitScene pick
 * by the scene number. Each paint call drives the loop: while loading is set it runs one loader
 * step and shows a progress bar, otherwise it advances the current scene by one step and paints
 * it. The key handlers only record the key in heldKey and lastAction, which the step machines
 * read, and updateScene clears lastAction after every frame. changeScene tears down the old scene
 * and starts the loader of the new one. Settings, a saved stage and a three-entry ranking persist
 * in two record stores.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

class PokerCanvas
        extends FullCanvas
        implements SoundListener {
    public static boolean soundOn = true;
    /**
     * Default size, replaced in the constructor by the canvas's real width and height; in this
     * class only paintLoading's first fill uses them.
     */
    public static int screenWidth = 144;
    public static int screenHeight = 160;
    public static int smallFontHeight;
    public static int mediumFontHeight;
    public static int largeFontHeight;
    /**
     * Size of the drawing area that clearScreen fills and that drawBufferClip restores as the clip
     * after a partial copy.
     */
    public static int clipWidth = 128;
    public static int clipHeight = 128;
    /**
     * One generator shared by every caller of randomBetween.
     */
    public static Random random = new Random();
    public static final int SCENE_INTRO = 0;
    public static final int SCENE_TITLE = 1;
    public static final int SCENE_MENU = 2;
    public static final int SCENE_SELECT = 3;
    public static final int SCENE_GAME = 4;
    public static final int SCENE_RESULT = 5;
    public static final int SCENE_OPTION = 6;
    public static final int SCENE_RANK = 7;
    public static final int SCENE_MEMO = 8;
    public static final int SCENE_LAST = 7;
    /**
     * Codes stored in heldKey and lastAction; this is the class's own numbering, not the Canvas
     * game action or key codes.
     */
    public static final int KEY_NONE = 0;
    public static final int KEY_UP = 1;
    public static final int KEY_DOWN = 2;
    public static final int KEY_LEFT = 3;
    public static final int KEY_RIGHT = 4;
    public static final int KEY_FIRE = 5;
    public static final int KEY_NUM_1 = 6;
    public static final int KEY_NUM_3 = 7;
    public static final int KEY_SOFT_RIGHT = 8;
    public static final int KEY_SOFT_LEFT = 9;
    protected Poker poker;
    protected int bgColor;
    /**
     * Frames advanced by updateScene. Blinking effects test one bit: (frameCount & 4) == 0 holds
     * for frames 0 to 3, 8 to 11 and so on, so an element shows for four frames and hides for
     * four.
     */
    protected int frameCount;
    /**
     * Scene number that update, updateScene, paintScene and exitScene dispatch on: 0 title and
     * menus, 1 face selection, 2 stage dialogue, 3 card table, 4 result, 5 memo pages, 8 the
     * screen after the last stage is won.
     */
    protected int scene;
    /**
     * Position in the current scene's loader; each loader advances it once per call and clears
     * loading in its last case.
     */
    protected int initStep;
    /**
     * Position in the current scene's step machine; changeScene resets it to 0.
     */
    protected int step;
    /**
     * Frame countdown for the step machines; a step usually decrements it first and moves on once
     * it is 0 or below, so a value of 0 passes on the first frame.
     */
    protected int waitTimer;
    /**
     * Key still held down, kept until its release; the bet amount step reads it, so holding up or
     * down changes the amount on every frame.
     */
    protected int heldKey;
    /**
     * Key pressed since the last frame; updateScene clears it after every step, so each press acts
     * in one step only.
     */
    protected int lastAction;
    /**
     * needsRedraw asks a painter for a full repaint including the background; paint clears it
     * after painting.
     */
    protected boolean needsRedraw;
    /**
     * dirtyFlag asks drawGame to repaint the table overlays (chips, hand panels, bet labels and
     * the action menu); paint clears it too.
     */
    protected boolean dirtyFlag;
    /**
     * While set, paint runs loader steps instead of the step machine.
     */
    protected boolean loading;
    /**
     * 0 means on: playSound plays only at 0, and the options page sets 0 with left and 1 with
     * right. Saved in settings byte 9.
     */
    protected int soundSetting;
    /**
     * Same convention for vibrate, saved in settings byte 10.
     */
    protected int vibraSetting;
    /**
     * Chooses where updateIntro resumes when scene 0 starts with hasSave set: 0 step 4 (title
     * prompt), 1 step 6 (main menu), 2 step 8 (menu that can resume a saved stage), 3 step 10
     * (game mode menu), 4 step 12 (memo menu).
     */
    protected int nextSceneHint;
    /**
     * Outcome of selectFace: 1 confirmed, -2 cancelled with the right soft key.
     */
    protected int menuResult;
    /**
     * Optional off-screen copy of the table; while it and bufferGraphics exist, drawGame paints
     * the table into it and copies it out instead of repainting the layouts on screen.
     */
    protected Image bufferImage;
    /**
     * Graphics of the current paint call; paint stores it before any update, so step code can also
     * draw directly.
     */
    protected Graphics canvasGraphics;
    protected Graphics bufferGraphics;
    /**
     * Divisor of the loading bar, set by step 0 of every loader.
     */
    int loadStepCount;
    protected boolean introDone = false;
    protected int scratchA;
    /**
     * Loader calls since update(true), counting the first one.
     */
    int tick;
    static final int ROW_C = 0;
    static final int ROW_D = 1;
    static final int ROW_A = 2;
    static final int ROW_B = 3;
    static final int DISPLAY_ROWS = 4;
    static final int ROW_E = 5;
    static final int ROW_F = 6;
    FrameImage stageSprite;
    TypewriterBox dialogBox;
    TypewriterBox dialogBox2;
    UiScene titleLayout;
    UiScene mainLayout;
    UiScene optLayout;
    /**
     * False until the title prompt has been passed, true while the main menu is in use; loadStep
     * and drawIntro choose title or menu graphics by it, and updateIntro resumes at nextSceneHint
     * only when it is set.
     */
    boolean hasSave;
    /**
     * Set by matchOver; read by the hand panels, the result scene and the final routing of
     * updateGame.
     */
    boolean enemyBusted;
    boolean playerBusted;
    /**
     * Face of the first pick on the select screen; hand 3 is built with it, and setStageBase
     * derives the stage block from it.
     */
    int enemyIndex;
    /**
     * Face of hand 0: in stage play it is column 1 of the current stageTable row once initStage
     * has run; in the two-face match it is the second pick, 3 to 5.
     */
    int enemyFace;
    int gameMode;
    /**
     * Script number loaded into the stage, result and win dialog boxes, and index into the kingdom
     * names; equals enemyIndex in stage play and 3 in the two-face match.
     */
    int playerFace;
    /**
     * Stage within the five-row block of stageTable, counting from 0; it also forms dialogue
     * labels, so stage 2 uses "20" and "21" before play and "22" or "23" after it.
     */
    int stageIndex;
    /**
     * Memo page kind: 0 rules, 1 intro text, 2 options, 3 contact text, 4 ranking; -1 until a menu
     * sets it.
     */
    int memoKind;
    /**
     * Top three results as two parallel arrays, kept in descending score order by insertRank.
     */
    int[] rankFaces = {0, 1, 2};
    int[] rankScores = {0, 0, 0};
    /**
     * 20-byte settings record. Byte 1 is the saved face plus 1 (0 means no saved stage), byte 2
     * the saved stage plus 1, bytes 9 and 10 the sound and vibration settings.
     */
    byte[] saveData;

    /**
     * Reads the screen and font sizes, runs the first step of the scene 0 loader, then reads or
     * creates the save records and builds the sounds. update(true) has to run before any paint, so
     * that loadStepCount is set when paintLoading divides by it.
     */
    public PokerCanvas(Poker poker) {
        this.poker = poker;
        this.frameCount = 0;
        this.scene = 0;
        this.step = 0;
        this.waitTimer = 0;
        this.heldKey = KEY_NONE;
        this.lastAction = KEY_NONE;
        this.needsRedraw = false;
        this.bgColor = 0;
        this.soundSetting = 0;
        this.vibraSetting = 0;
        this.nextSceneHint = 0;
        this.menuResult = 0;
        screenWidth = getWidth();
        screenHeight = getHeight();
        smallFontHeight = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL)
                .getHeight();
        mediumFontHeight = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM)
                .getHeight();
        largeFontHeight = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE)
                .getHeight();
        this.canvasGraphics = null;
        this.bufferImage = null;
        this.bufferGraphics = null;
        initResources();
        update(true);
        requestRedraw();
        initData();
    }

    /**
     * Listener for all five sounds; state changes are ignored.
     */
    public void soundStateChanged(Sound soundState, int soundError) {
    }

    /**
     * Records the key in both heldKey and lastAction and calls the matching on* handler. Those
     * handlers have empty bodies in this class, so the scene step machines act on the recorded
     * fields during the next updateScene.
     */
    public void keyPressed(int keyCode) {
        switch (getGameAction(keyCode)) {
            case UP:
                this.heldKey = KEY_UP;
                this.lastAction = KEY_UP;
                onUp(true);
                break;
            case DOWN:
                this.heldKey = KEY_DOWN;
                this.lastAction = KEY_DOWN;
                onDown(true);
                break;
            case LEFT:
                this.heldKey = KEY_LEFT;
                this.lastAction = KEY_LEFT;
                onLeft(true);
                break;
            case RIGHT:
                this.heldKey = KEY_RIGHT;
                this.lastAction = KEY_RIGHT;
                onRight(true);
                break;
            case FIRE:
                this.heldKey = KEY_FIRE;
                this.lastAction = KEY_FIRE;
                onFire(true);
        }
        // Raw key codes: the digit keys, and -6 and -7, the FullCanvas left and right soft keys.
        // Both switches run, so a digit key the device also maps to a game action calls its
        // handler twice with the same code.
        switch (keyCode) {
            case KEY_NUM1:
                this.heldKey = KEY_NUM_1;
                this.lastAction = KEY_NUM_1;
                break;
            // The left soft key also confirms, through onFire, in the same way as fire.
            case -6:
                this.heldKey = KEY_SOFT_LEFT;
                this.lastAction = KEY_SOFT_LEFT;
                onFire(true);
                break;
            case KEY_NUM3:
                this.heldKey = KEY_NUM_3;
                this.lastAction = KEY_NUM_3;
                break;
            case -7:
                this.heldKey = KEY_SOFT_RIGHT;
                this.lastAction = KEY_SOFT_RIGHT;
                break;
            case KEY_NUM2:
                this.heldKey = KEY_UP;
                this.lastAction = KEY_UP;
                onUp(true);
                break;
            case KEY_NUM8:
                this.heldKey = KEY_DOWN;
                this.lastAction = KEY_DOWN;
                onDown(true);
                break;
            case KEY_NUM4:
                this.heldKey = KEY_LEFT;
                this.lastAction = KEY_LEFT;
                onLeft(true);
                break;
            case KEY_NUM6:
                this.heldKey = KEY_RIGHT;
                this.lastAction = KEY_RIGHT;
                onRight(true);
                break;
            case KEY_NUM5:
                this.heldKey = KEY_FIRE;
                this.lastAction = KEY_FIRE;
                onFire(true);
        }
    }

    /**
     * Works out which KEY_ code the released key stands for, through the same two mappings as
     * keyPressed, and clears the recorded key only when they match.
     */
    public void keyReleased(int keyCode) {
        int keyKind = KEY_NONE;
        switch (getGameAction(keyCode)) {
            case UP:
                keyKind = KEY_UP;
                onUp(false);
                break;
            case DOWN:
                keyKind = KEY_DOWN;
                onDown(false);
                break;
            case LEFT:
                keyKind = KEY_LEFT;
                onLeft(false);
                break;
            case RIGHT:
                keyKind = KEY_RIGHT;
                onRight(false);
                break;
            case FIRE:
                keyKind = KEY_FIRE;
                onFire(false);
        }
        switch (keyCode) {
            case -6:
                keyKind = KEY_SOFT_LEFT;
                onFire(true);
                break;
            case -7:
                keyKind = KEY_SOFT_RIGHT;
                break;
            case KEY_NUM2:
                keyKind = KEY_UP;
                onUp(true);
                break;
            case KEY_NUM8:
                keyKind = KEY_DOWN;
                onDown(true);
                break;
            case KEY_NUM4:
                keyKind = KEY_LEFT;
                onLeft(true);
                break;
            case KEY_NUM6:
                keyKind = KEY_RIGHT;
                onRight(true);
                break;
            case KEY_NUM5:
                keyKind = KEY_FIRE;
                onFire(true);
        }
        // The release of another key leaves a newer press in place: press up, then down, then
        // release up, and heldKey stays KEY_DOWN.
        if (this.heldKey == keyKind) {
            this.heldKey = KEY_NONE;
            this.lastAction = KEY_NONE;
        }
    }

    /**
     * Frame loop entry. Loading frames and normal frames exclude each other: a frame that runs a
     * loader step never runs the step machine.
     */
    public synchronized void paint(Graphics graphics) {
        this.canvasGraphics = graphics;
        if (this.loading) {
            // update(false) runs the next loader step; if that was the last one, the scene is
            // painted at once instead of the bar.
            update(false);
            if (this.loading) {
                paintLoading(graphics);
            } else {
                paintScene(graphics);
            }
            return;
        }
        if (!introDone) {
            // Advances the scene by one step; if that step called changeScene, loading is set
            // again and the new scene is not painted until its loader has finished.
            updateScene();
            if (!this.loading) {
                paintScene(graphics);
                // The flags are cleared only after the paint, so a redraw requested during the
                // step is honoured by this paint.
                this.needsRedraw = false;
                this.dirtyFlag = false;
            }
        }
        // Overlay hooks run on every non-loading frame; both have empty bodies here.
        updateOverlay();
        paintOverlay(graphics);
    }

    // Runs one loading step of the current scene per call.
    public void update(boolean initial) {
        if (initial) {
            this.initStep = 0;
            this.tick = 0;
            this.loading = true;
        }
        // Scene numbers map to loaders as in updateScene, paintScene and exitScene; scene 8 uses
        // initWinScreen.
        switch (this.scene) {
            case 0:
                loadStep();
                break;
            case 1:
                initSelect();
                break;
            case 2:
                initStage();
                break;
            case 3:
                initGame();
                break;
            case 4:
                initResult();
                break;
            case 5:
                initMemoScreen();
                break;
            case 8:
                initWinScreen();
        }
        // Counted after the step, so the first call already shows progress 1 of loadStepCount.
        this.tick += 1;
    }

    /**
     * Runs one step of the current scene, then advances frameCount and drops lastAction. A key
     * pressed between two frames is therefore seen by exactly one step, and a step that wants to
     * ignore a key overwrites lastAction itself before calling shared helpers.
     */
    public void updateScene() {
        switch (this.scene) {
            case 0:
                updateIntro();
                break;
            case 1:
                updateSelect();
                break;
            case 2:
                updateStage();
                break;
            case 3:
                updateGame();
                break;
            case 4:
                updateResult();
                break;
            case 5:
                updateMemo();
                break;
            case 8:
                updateWinScreen();
        }
        this.frameCount += 1;
        this.lastAction = KEY_NONE;
    }

    public void paintScene(Graphics graphics) {
        switch (this.scene) {
            case 0:
                drawIntro();
                break;
            case 1:
                drawSelect();
                break;
            case 2:
                drawDialog();
                break;
            case 3:
                drawGame();
                break;
            case 4:
                drawResult();
                break;
            case 5:
                drawMemo();
                break;
            case 8:
                drawWin();
        }
    }

    /**
     * Fills the 128 by 128 area; does nothing while canvasGraphics is still null, before the first
     * paint.
     */
    public void clearScreen(int fillColor) {
        if (this.canvasGraphics != null) {
            this.canvasGraphics.setColor(fillColor);
            this.canvasGraphics.fillRect(0, 0, clipWidth, clipHeight);
        }
    }

    public void drawText(Graphics graphics, String drawText, int drawX, int drawY, int color) {
        graphics.setColor(color);
        graphics.drawString(drawText, drawX, drawY, Graphics.TOP | Graphics.LEFT);
    }

    public void drawBackground() {
        if (this.bufferImage != null) {
            this.canvasGraphics.drawImage(this.bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Copies only the given rectangle of the off-screen image, then widens the clip back to the
     * 128 by 128 area so that later drawing is not cut to that rectangle.
     */
    public void drawBufferClip(int clipX, int clipY, int clipW, int clipH) {
        if (this.bufferImage != null) {
            this.canvasGraphics.setClip(clipX, clipY, clipW, clipH);
            this.canvasGraphics.drawImage(this.bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            this.canvasGraphics.setClip(0, 0, clipWidth, clipHeight);
        }
    }

    /**
     * Asks for both a full repaint and an overlay repaint; paint clears both flags after painting.
     */
    public void requestRedraw() {
        this.needsRedraw = true;
        this.dirtyFlag = true;
    }

    /**
     * Called by changeScene while scene still holds the old number, so the scene being left
     * releases its own layouts and boxes.
     */
    public void exitScene() {
        switch (this.scene) {
            case 0:
                exitIntro();
                break;
            case 1:
                exitSelect();
                break;
            case 2:
                exitStage();
                break;
            case 3:
                exitGame();
                break;
            case 4:
                exitResult();
                break;
            case 5:
                exitMemo();
                break;
            case 8:
                exitWinScreen();
        }
    }

    /**
     * Key hooks with empty bodies; keyPressed and keyReleased call them, but all input handling in
     * this class reads heldKey and lastAction.
     */
    public void onUp(boolean upPressed) {
    }

    public void onDown(boolean downPressed) {
    }

    public void onLeft(boolean leftPressed) {
    }

    public void onRight(boolean rightPressed) {
    }

    public void onFire(boolean firePressed) {
    }

    /**
     * Order matters: the old scene exits first, while scene still names it; the shared image is
     * released and loaded again around the switch; update(true) runs loader step 0, which sets
     * loadStepCount and sets loading, so the next paint shows the bar instead of running a step.
     * When called from inside a step, the rest of updateScene still finishes, but paint then skips
     * painting the half-loaded scene.
     */
    public void changeScene(int sceneId) {
        exitScene();
        FrameImage.releaseSharedImage();
        this.scene = sceneId;
        this.step = 0;
        this.waitTimer = 0;
        update(true);
        FrameImage.loadSharedImage("/komono.png");
        requestRedraw();
    }

    /**
     * Result lies in [minimum, maximumExclusive). The unsigned shift drops the sign bit, so the
     * remainder is never negative. For example randomBetween(20, 50) takes a value from 0 to 2^31
     * - 1, keeps its remainder by 30 and adds 20, giving 20 to 49. Equal bounds divide by zero and
     * throw ArithmeticException.
     */
    public static int randomBetween(int minimum, int maximumExclusive) {
        return (random.nextInt() >>> 1) % (maximumExclusive - minimum) + minimum;
    }

    public void initResources() {
    }

    public void onPause() {
    }

    /**
     * Called by loaders and steps before a newly built screen is shown; empty here.
     */
    public void prepareScene() {
    }

    /**
     * Called after a key has been consumed; empty here, so lastAction stays set until updateScene
     * clears it.
     */
    public void clearInput() {
    }

    public void updateOverlay() {
    }

    public void paintOverlay(Graphics graphics) {
    }

    /**
     * The bar width in pixels equals the percentage, because the 100-pixel frame starts at x 14.
     * For example, tick 4 with loadStepCount 10 fills 40 pixels. The divisor is set by step 0 of
     * every loader, which always runs before the first call here.
     */
    public void paintLoading(Graphics graphics) {
        // Black over the whole canvas first, then over the 128 by 128 area through canvasGraphics,
        // which paint set to the same Graphics.
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        this.canvasGraphics.setColor(0);
        this.canvasGraphics.fillRect(0, 0, clipWidth, clipHeight);
        this.canvasGraphics.setColor(0xffffff);
        this.canvasGraphics.drawString(GameText.menuLabels[10], 20, 60, Graphics.TOP | Graphics.LEFT);
        this.canvasGraphics.setColor(0x0000ff);
        // Integer percentage, clamped so that the bar stays inside its frame if tick passes
        // loadStepCount.
        int percent = 100 * this.tick / this.loadStepCount;
        if (percent > 100) {
            percent = 100;
        }
        this.canvasGraphics.fillRect(14, 80, percent, 8);
        this.canvasGraphics.setColor(0xffffff);
        this.canvasGraphics.drawRect(14, 80, 100, 8);
    }

    /**
     * repeatCount goes straight to Sound.play; every caller in this class passes 1.
     */
    public void playSound(Sound sound, int repeatCount) {
        if (this.soundSetting == 0) {
            sound.play(repeatCount);
        }
    }

    /**
     * Vibrates only when vibraSetting is 0; the game vibrates for 100 ms when another seat wins a
     * showdown and for 500 ms when the result scene opens after the player's hand went broke.
     */
    public void vibrate(long duration) {
        if (this.vibraSetting == 0) {
            DeviceControl.startVibra(100, duration);
        }
    }
    Sound sndIntro;
    Sound sndDeal;
    Sound sndReveal;
    Sound sndSelect;
    Sound sndResult;

    /**
     * Loads both save records when the "save_data" store exists; otherwise saveProgress, finding
     * saveData null, creates default records with the 150, 100, 50 ranking and writes them. Each
     * sound is then built from its byte array with this canvas as its listener.
     */
    public void initData() {
        this.hasSave = false;
        this.memoKind = -1;
        // loadSaveData also reads "save_rank", which saveProgress always writes right after
        // "save_data".
        if (hasRecordStore("save_data")) {
            loadSaveData();
        } else {
            this.saveData = null;
            saveProgress();
        }
        this.sndIntro = new Sound(this.soundDataA, 1);
        this.sndDeal = new Sound(this.soundDataB, 1);
        this.sndReveal = new Sound(this.soundDataC, 1);
        this.sndSelect = new Sound(this.soundDataD, 1);
        this.sndResult = new Sound(this.soundDataE, 1);
        this.sndIntro.setSoundListener(this);
        this.sndDeal.setSoundListener(this);
        this.sndReveal.setSoundListener(this);
        this.sndSelect.setSoundListener(this);
        this.sndResult.setSoundListener(this);
    }

    /**
     * Scene 0 loader in six calls. With hasSave clear it builds the "title" layout on white; with
     * hasSave set it builds the "mmenu" layout on black with the cursor on the first entry,
     * matching where updateIntro step 0 resumes.
     */
    public void loadStep() {
        switch (this.initStep) {
            case 0:
                this.loadStepCount = 6;
                this.initStep += 1;
                break;
            case 1:
                if (!this.hasSave) {
                    FrameImage.loadSharedImage("/komono.png");
                }
                this.initStep += 1;
                break;
            case 2:
                if (!this.hasSave) {
                    this.mainLayout = new UiScene("title");
                } else {
                    this.mainLayout = null;
                }
                this.initStep += 1;
                break;
            case 3:
                if (this.hasSave) {
                    this.titleLayout = new UiScene("mmenu");
                }
                this.initStep += 1;
                break;
            case 4:
                if (this.hasSave) {
                    // Cursor -1 makes this menuStep call place the arrow on the first entry and
                    // set the cursor to 0 without reading keys.
                    this.menuCursor = -1;
                    menuStep(34, 34, 4);
                    this.bgColor = 0;
                } else {
                    this.bgColor = 0xffffff;
                }
                this.needsRedraw = true;
                this.initStep += 1;
                break;
            case 5:
                prepareScene();
                // Clearing loading here makes the next paint start updateIntro at step 0.
                this.loading = false;
        }
    }
    /**
     * Byte arrays handed to the Sound constructor in initData; that is their only use.
     */
    byte[] soundDataA = {2, 74, 58, 64, 4, 0,
            49, 28, 105, -122, 32, 106, 10, 34, -60, -107, 97, 56, 21, -127, -122,
            17, 65, 8, 24, -127, 88, 19, -127, 22, 19, -127, 24, 32, -45, 18, 69,
            -124, -64, 0};
    byte[] soundDataB = {2, 74, 58, 64, 4, 0,
            43, 20, -126, -108, 42, 66, -12, 48, -125, 77, 33, 67, -108, 73, 20,
            32, -45, 18, 69, -124, -40, 85, -124, -22, 70, 8, 52, -64, 0};
    byte[] soundDataC = {2, 74, 58, 64, 4, 0,
            13, 28, -126, 52, 49, 68, -111, -96, 0};
    byte[] soundDataD = {2, 74, 58, 64, 4, 0,
            9, 32, 70, -120, 43, 0, 0};
    byte[] soundDataE = {2, 74, 58, 64, 4, 0,
            59, 28, -126, 112, 43, 3, 16, 53, 2, -80, 49, 3, 80, 73, 24, 32, -60,
            13, 65, 36, 96, 78, 8, 53, 4, -111, -127, 56, 21, -127, -124, -107,
            -95, -118, -102, -94, -120, -112, 0};

    /**
     * Title and menu flow as a step machine. Steps 0 to 5 show the title and wait for a key; 6 and
     * 7 run the four-entry main menu; 8 and 9 a menu whose second entry resumes a saved stage; 10
     * and 11 the game mode menu; 12 and 13 the memo menu; 14 to 16 leave for the select, memo and
     * stage scenes. Cancel in a submenu goes one menu up.
     */
    public void updateIntro() {
        switch (this.step) {
            case 0:
                this.gameMode = 0;
                this.waitTimer = 10;
                if (!this.hasSave) {
                    prepareScene();
                    this.step += 1;
                } else {
                    // Scene 0 entered again from another scene after the title was passed: resume
                    // at the menu named by nextSceneHint.
                    switch (this.nextSceneHint) {
                        case 0:
                            this.step = 4;
                            break;
                        case 1:
                            this.step = 6;
                            break;
                        case 2:
                            this.step = 8;
                            break;
                        case 3:
                            this.step = 10;
                            break;
                        case 4:
                            this.step = 12;
                    }
                }
                break;
            case 1:
                // Ten frames pass before step 2 changes the title elements, and ten more before
                // step 4.
                if (--this.waitTimer <= 0) {
                    clearInput();
                    this.step += 1;
                }
                break;
            case 2:
                this.mainLayout.disableById(0);
                this.mainLayout.enableById(2);
                clearScreen(this.bgColor);
                prepareScene();
                this.needsRedraw = true;
                this.waitTimer = 10;
                this.step += 1;
                break;
            case 3:
                if (--this.waitTimer <= 0) {
                    clearInput();
                    this.step += 1;
                }
                break;
            case 4:
                // mainLayout is null when the scene was loaded with hasSave set, so it is built
                // here.
                if (this.mainLayout == null) {
                    this.mainLayout = new UiScene("title");
                }
                playSound(this.sndIntro, 1);
                // hasSave stays false until step 6, so drawIntro shows no tiled background behind
                // the title.
                this.hasSave = false;
                this.mainLayout.disableById(0);
                this.mainLayout.disableById(2);
                this.mainLayout.enableById(1);
                this.mainLayout.setTextByName("key", GameText.menuLabels[33]);
                clearScreen(this.bgColor);
                prepareScene();
                this.needsRedraw = true;
                this.step += 1;
                break;
            case 5:
                // The drawn number is discarded, but the call advances the shared generator once
                // per frame, so later shuffles depend on how long the title waits.
                randomBetween(0, 100);
                if ((this.lastAction == KEY_FIRE) || (this.lastAction == KEY_SOFT_LEFT)
                        || (this.lastAction == KEY_UP) || (this.lastAction == KEY_DOWN)
                        || (this.lastAction == KEY_LEFT) || (this.lastAction == KEY_RIGHT)
                        || (this.lastAction == KEY_NUM_1) || (this.lastAction == KEY_NUM_3)
                        || (this.lastAction == KEY_SOFT_RIGHT)) {
                    clearInput();
                    this.needsRedraw = true;
                    this.step += 1;
                    this.sndIntro.stop();
                    playSound(this.sndSelect, 1);
                }
                break;
            case 6:
                this.hasSave = true;
                this.mainLayout = null;
                if (this.titleLayout == null) {
                    this.titleLayout = new UiScene("mmenu");
                }
                this.titleLayout.enableById(2);
                this.titleLayout.enableById(3);
                this.titleLayout.enableById(9);
                this.titleLayout.enableById(10);
                this.titleLayout.disable("p1");
                this.menuCursor = -1;
                menuStep(34, 34, 4);
                this.bgColor = 0;
                prepareScene();
                this.needsRedraw = true;
                this.step += 1;
                break;
            case 7:
                // On the main menu the right soft key is dropped, so menuStep cannot report a
                // cancel (-2) here.
                if (this.lastAction == KEY_SOFT_RIGHT) {
                    this.lastAction = KEY_NONE;
                }
                if (menuStep(34, 34, 4)) {
                    if (this.menuCursor == 0) {
                        this.step += 1;
                    } else if (this.menuCursor == 1) {
                        this.step = 12;
                    } else if (this.menuCursor == 2) {
                        this.memoKind = 4;
                        this.step = 15;
                    } else if (this.menuCursor == 3) {
                        // Entry 3 hides the menu and asks the Poker object to quit.
                        this.titleLayout.disableAll();
                        poker.quit();
                    }
                }
                break;
            case 8:
                this.titleLayout.disableById(2);
                this.titleLayout.disableById(3);
                this.titleLayout.enableById(5);
                this.titleLayout.enableById(6);
                this.titleLayout.enableById(9);
                this.titleLayout.enableById(10);
                this.menuCursor = -1;
                // With no record, or byte 1 at 0, there is no saved stage and only the first entry
                // is offered; with two entries, entry 1 resumes the saved stage through
                // restoreStage.
                if ((this.saveData == null) || (this.saveData[1] == 0)) {
                    this.menuCount = 1;
                } else {
                    this.menuCount = 2;
                }
                menuStep(34, 50, this.menuCount);
                prepareScene();
                this.needsRedraw = true;
                this.step += 1;
                break;
            case 9:
                if (menuStep(34, 50, this.menuCount)) {
                    if (this.menuCursor == 1) {
                        restoreStage();
                        this.step = 16;
                    } else if (this.menuCursor == -2) {
                        this.titleLayout.disableAll();
                        this.step = 6;
                    } else {
                        this.step += 1;
                    }
                }
                break;
            case 10:
                this.titleLayout.disableById(6);
                this.titleLayout.enableById(7);
                this.titleLayout.enableById(9);
                this.titleLayout.enableById(10);
                this.titleLayout.enableById(5);
                this.menuCursor = -1;
                menuStep(34, 50, 2);
                prepareScene();
                this.needsRedraw = true;
                this.step += 1;
                break;
            case 11:
                if (menuStep(34, 50, 2)) {
                    if (this.menuCursor == -2) {
                        this.titleLayout.disableAll();
                        this.step = 8;
                    } else {
                        // The chosen entry, 0 or 1, becomes gameMode. The select, game and
                        // result scenes use it to choose between the stage sequence and the
                        // two-face match.
                        this.gameMode = this.menuCursor;
                        this.step = 14;
                    }
                }
                break;
            case 12:
                this.titleLayout.disableById(3);
                this.titleLayout.enableById(2);
                this.titleLayout.enableById(4);
                this.titleLayout.enableById(9);
                this.titleLayout.enableById(10);
                this.menuCursor = -1;
                menuStep(34, 34, 4);
                prepareScene();
                this.needsRedraw = true;
                this.step += 1;
                break;
            case 13:
                if (menuStep(34, 34, 4)) {
                    if (this.menuCursor == -2) {
                        this.titleLayout.disableAll();
                        this.step = 6;
                    } else {
                        // Entries 0 to 3 map straight to memoKind: rules, intro text, options,
                        // contact text.
                        this.memoKind = this.menuCursor;
                        this.step = 15;
                    }
                }
                break;
            case 14:
                // Steps 14 to 16 only switch scenes; changeScene resets step for the new scene.
                changeScene(1);
                break;
            case 15:
                changeScene(5);
                break;
            case 16:
                changeScene(2);
        }
    }
    int menuCursor;
    int menuCount;

    // Moves the menu cursor; returns true once an entry is confirmed (cursor -2 means cancelled).
    protected boolean menuStep(int baseX, int baseY, int count) {
        boolean confirmed = false;
        // Set-up call: callers set menuCursor to -1 and call once while building the menu, which
        // places the arrow on entry 0 and returns false.
        if (this.menuCursor == -1) {
            this.needsRedraw = true;
            this.menuCursor = 0;
            this.titleLayout.setPosition("ar", baseX, baseY);
            return false;
        }
        // Up and down wrap: with count 4, up from entry 0 gives 3 and down from 3 gives 0.
        if (this.lastAction == KEY_UP) {
            this.menuCursor -= 1;
            if (this.menuCursor < 0) {
                this.menuCursor = (count - 1);
            }
            this.needsRedraw = true;
        } else if (this.lastAction == KEY_DOWN) {
            this.menuCursor += 1;
            if (this.menuCursor >= count) {
                this.menuCursor = 0;
            }
            this.needsRedraw = true;
        }
        // Entries are 18 pixels apart: with baseY 34, entry 2 puts the arrow at y 70.
        this.titleLayout.setPosition("ar", baseX, baseY + this.menuCursor * 18);
        // Confirm and cancel both hide element 9 of titleLayout and play the select sound; only
        // cancel overwrites the cursor with -2.
        if ((this.lastAction == KEY_FIRE) || (this.lastAction == KEY_SOFT_LEFT)) {
            this.titleLayout.disableById(9);
            this.needsRedraw = true;
            clearInput();
            playSound(this.sndSelect, 1);
            confirmed = true;
        } else if (this.lastAction == KEY_SOFT_RIGHT) {
            this.titleLayout.disableById(9);
            this.needsRedraw = true;
            clearInput();
            playSound(this.sndSelect, 1);
            this.menuCursor = -2;
            confirmed = true;
        }
        return confirmed;
    }

    public void exitIntro() {
        this.titleLayout = null;
        this.mainLayout = null;
        this.bgColor = 0;
        clearScreen(0);
    }

    /**
     * Paints only on frames that asked for a redraw: a white fill, the shared image tiled behind
     * the menu from step 7 on or while hasSave is set, then whichever layouts exist.
     */
    public void drawIntro() {
        if (this.needsRedraw) {
            clearScreen(0xffffff);
            if ((this.step >= 7) || (this.hasSave)) {
                FrameImage.tileSharedImage(this.canvasGraphics, 0, 0, 16, 16);
            }
            if (this.mainLayout != null) {
                this.mainLayout.paint(this.canvasGraphics);
            }
            if (this.titleLayout != null) {
                this.titleLayout.paint(this.canvasGraphics);
            }
        }
    }

    /**
     * Face selection loader in six calls: the "/s1.png" backdrop, the "select" layout and a dialog
     * box along the bottom; case 1 only advances, giving the bar one more stop.
     */
    public void initSelect() {
        switch (this.initStep) {
            case 0:
                this.loadStepCount = 5;
                this.initStep += 1;
                break;
            case 1:
                this.initStep += 1;
                break;
            case 2:
                this.stageSprite = new FrameImage(0, 0, "/s1.png");
                this.initStep += 1;
                break;
            case 3:
                this.titleLayout = new UiScene("select");
                this.titleLayout.setTextByName("p", GameText.menuLabels[23]);
                this.initStep += 1;
                break;
            case 4:
                this.dialogBox = new TypewriterBox(0, 100, 128, 28, 2, 4, 2);
                this.initStep += 1;
                break;
            case 5:
                prepareScene();
                this.loading = false;
        }
    }

    /**
     * With gameMode 0, one face is picked from 0 to 2 and used as both playerFace and
     * enemyIndex. With gameMode 1, a first face (0 to 2) and a second face (3 to 5) are picked,
     * and the game starts at once with playerFace 3.
     */
    public void updateSelect() {
        switch (this.step) {
            case 0:
                // The first pick always starts at face 0, with the dialogue at label "0" of script
                // 4.
                this.cursorValue = 0;
                this.titleLayout.setTextByName("cap", GameText.menuLabels[8]);
                this.dialogBox.loadScript(4);
                this.dialogBox.jumpToLabel("0");
                this.step += 1;
                break;
            case 1:
                if (selectFace(0, 2)) {
                    if (this.gameMode == 0) {
                        if (this.menuResult == 1) {
                            this.playerFace = this.cursorValue;
                            this.enemyIndex = this.cursorValue;
                            this.step = 3;
                        } else if (this.menuResult == -2) {
                            this.titleLayout.disableAll();
                            this.nextSceneHint = 3;
                            changeScene(0);
                        }
                    } else if (this.menuResult == 1) {
                        // Two-face match: the first pick becomes enemyIndex, and the cursor moves
                        // to the second range, starting at face 3.
                        this.enemyIndex = this.cursorValue;
                        this.cursorValue = 3;
                        this.needsRedraw = true;
                        this.titleLayout.setTextByName("cap", GameText.menuLabels[9]);
                        this.dialogBox.jumpToLabel("1");
                        this.step += 1;
                    } else if (this.menuResult == -2) {
                        this.titleLayout.disableAll();
                        this.nextSceneHint = 3;
                        changeScene(0);
                    }
                }
                break;
            case 2:
                if (selectFace(3, 5)) {
                    if (this.menuResult == 1) {
                        this.enemyFace = this.cursorValue;
                        this.step = 6;
                    } else if (this.menuResult == -2) {
                        // Cancel on the second pick restarts the first pick from face 0.
                        this.step = 0;
                    }
                }
                break;
            case 3:
                // Stage play: set up the first stage, then show the versus screen until fire.
                setupEnemy();
                this.titleLayout.enableById(2);
                this.titleLayout.disableById(0);
                this.titleLayout.disableById(1);
                this.titleLayout.setTextByName("vol", GameText.kingdomNames[this.playerFace] + GameText.menuLabels[5]);
                this.titleLayout.setValueByName("face2", this.enemyIndex);
                this.titleLayout.setTextByName("name2", GameText.generalFullNames[this.enemyIndex]);
                this.bgColor = 0;
                clearScreen(0);
                prepareScene();
                this.step += 1;
                break;
            case 4:
                if ((this.lastAction == KEY_FIRE) || (this.lastAction == KEY_SOFT_LEFT)) {
                    clearInput();
                    this.step += 1;
                    playSound(this.sndSelect, 1);
                }
                break;
            case 5:
                changeScene(2);
                break;
            case 6:
                // Two-face match: skip the stage dialogue and go straight to the table;
                // setStageBase keeps stageOffset in step with enemyIndex.
                this.playerFace = 3;
                setStageBase();
                changeScene(3);
        }
    }
    int cursorValue;

    /**
     * Per-frame face picker over rangeStart to rangeEnd. Left and right move the cursor without
     * wrapping, so at face 0 left stays 0; fire or the left soft key returns true with menuResult
     * 1, the right soft key returns true with menuResult -2. The face and name shown follow the
     * cursor on every frame.
     */
    public boolean selectFace(int rangeStart, int rangeEnd) {
        boolean done = false;
        this.dialogBox.updateTyping();
        if (this.lastAction == KEY_LEFT) {
            this.cursorValue -= 1;
            if (this.cursorValue < rangeStart) {
                this.cursorValue = rangeStart;
            }
        } else if (this.lastAction == KEY_RIGHT) {
            this.cursorValue += 1;
            if (this.cursorValue > rangeEnd) {
                this.cursorValue = rangeEnd;
            }
        } else if ((this.lastAction == KEY_FIRE) || (this.lastAction == KEY_SOFT_LEFT)) {
            done = true;
            this.menuResult = 1;
            playSound(this.sndSelect, 1);
        } else if (this.lastAction == KEY_SOFT_RIGHT) {
            done = true;
            this.menuResult = -2;
        }
        this.titleLayout.setValueByName("face", this.cursorValue);
        this.titleLayout.setTextByName("name", GameText.characterNames[this.cursorValue]);
        // The arrows blink: in frames where bit 2 of frameCount is 0, each arrow that has room to
        // move is enabled; in the other frames element 1 is disabled and a redraw requested.
        if ((this.frameCount & 0x4) == 0) {
            if (this.cursorValue > rangeStart) {
                this.titleLayout.enable("ar_l");
            }
            if (this.cursorValue < rangeEnd) {
                this.titleLayout.enable("ar_r");
            }
        } else {
            this.titleLayout.disableById(1);
            this.needsRedraw = true;
        }
        return done;
    }

    public void exitSelect() {
        this.stageSprite = null;
        this.dialogBox = null;
        this.titleLayout = null;
        this.bgColor = 0;
        clearScreen(0);
    }

    /**
     * Backdrop only on full redraws, the layout on every frame, and the dialog box only while a
     * pick is in progress, steps 0 to 2.
     */
    public void drawSelect() {
        if (this.needsRedraw) {
            this.stageSprite.drawFrame(this.canvasGraphics, 4, 24, 0);
        }
        this.titleLayout.paint(this.canvasGraphics);
        if (this.step <= 2) {
            this.dialogBox.paint(this.canvasGraphics);
        }
    }

    /**
     * Starts stage play at stage 0 of the block for enemyIndex. enemyFace takes column 2 of the
     * first row here; initStage replaces it with column 1 of the current row.
     */
    public void setupEnemy() {
        setStageBase();
        this.playerFace = this.enemyIndex;
        this.stageIndex = 0;
        this.enemyFace = stageTable[this.stageOffset][2];
    }

    /**
     * Each starting face owns five consecutive stageTable rows, so face 1 starts at row 5.
     */
    public void setStageBase() {
        this.stageOffset = (5 * this.enemyIndex);
    }
    /**
     * Rows of {battleNames index, hand 0 face, image number}, five per starting face. For example
     * enemyIndex 1 and stageIndex 2 give row 7, {2, 3, 0}: battle name 2, opponent face 3 and
     * image "/s0.png".
     */
    protected static final int[][] stageTable = {{0, 3, 0}, {1, 4, 0}, {2, 1, 1}, {3, 2, 1}, {4, 5, 1}, {0, 4, 1}, {1, 0, 1}, {2, 3, 0}, {5, 5, 0}, {6, 2, 0}, {0, 5, 0}, {7, 0, 0}, {1, 0, 0}, {6, 1, 1}, {4, 3, 1}};
    int stageOffset;

    /**
     * Stage dialogue loader in eight calls. It builds the "stg0" title card with the stage number,
     * battle name and opponent, then the "stg1" layout with both faces and two dialog boxes on the
     * player's script.
     */
    public void initStage() {
        // row is fetched before the switch on every call, so stageOffset and stageIndex must
        // already be set when the scene starts.
        int[] row = stageTable[(this.stageOffset + this.stageIndex)];
        switch (this.initStep) {
            case 0:
                this.loadStepCount = 7;
                this.initStep += 1;
                break;
            case 1:
                this.enemyFace = row[1];
                this.stageSprite = new FrameImage(0, 0, "/s" + row[2] + ".png");
                this.initStep += 1;
                break;
            case 2:
                this.titleLayout = new UiScene("stg0");
                this.titleLayout.setTextByName("stage", GameText.menuLabels[11]);
                this.titleLayout.setTextByName("vs", GameText.menuLabels[24]);
                this.initStep += 1;
                break;
            case 3:
                // Stage numbers are shown counting from 1: stageIndex 0 shows 1.
                this.titleLayout.setTextByName("num", (this.stageIndex + 1) + GameText.menuLabels[25]);
                this.titleLayout.setTextByName("title", GameText.battleNames[row[0]]);
                this.titleLayout.setTextByName("enemy", GameText.generalFullNames[this.enemyFace]);
                this.initStep += 1;
                break;
            case 4:
                this.mainLayout = new UiScene("stg1");
                this.initStep += 1;
                break;
            case 5:
                // dialogBox, lower left, plays label "<stage>0" and dialogBox2, upper right, plays
                // "<stage>1", both from the playerFace script.
                this.dialogBox2 = new TypewriterBox(40, 24, 88, 28, 2, 6, 2);
                this.dialogBox = new TypewriterBox(0, 90, 88, 28, 2, 6, 2);
                this.dialogBox.backColor = 0xe0e0e0;
                this.dialogBox2.backColor = 0xe0e0e0;
                this.dialogBox.loadScript(this.playerFace);
                this.dialogBox2.loadScript(this.playerFace);
                this.initStep += 1;
                break;
            case 6:
                // face0 and name0 are the opponent; face1 and name1 are the player's chosen face.
                this.mainLayout.setValueByName("face0", this.enemyFace);
                this.mainLayout.setValueByName("face1", this.enemyIndex);
                this.mainLayout.setTextByName("name0", GameText.characterNames[this.enemyFace]);
                this.mainLayout.setTextByName("name1", GameText.characterNames[this.enemyIndex]);
                this.initStep += 1;
                break;
            case 7:
                prepareScene();
                this.loading = false;
        }
    }

    /**
     * Stage intro: the title card until fire, then the two dialog boxes in turn, each typed and
     * advanced by keys until it ends, then the card table.
     */
    public void updateStage() {
        switch (this.step) {
            case 0:
                playSound(this.sndIntro, 1);
                this.step += 1;
                break;
            case 1:
                if ((this.lastAction == KEY_FIRE) || (this.lastAction == KEY_SOFT_LEFT)) {
                    clearInput();
                    this.step += 1;
                    playSound(this.sndSelect, 1);
                }
                break;
            case 2:
                this.titleLayout = null;
                this.mainLayout.enableById(1);
                this.needsRedraw = true;
                this.dialogBox.jumpToLabel(this.stageIndex + "0");
                prepareScene();
                this.step += 1;
                break;
            case 3:
                this.dialogBox.updateTyping();
                this.dialogBox.onKeyPressed(this.lastAction);
                if (this.dialogBox.hasEnded()) {
                    this.dialogBox2.jumpToLabel(this.stageIndex + "1");
                    this.step += 1;
                    playSound(this.sndSelect, 1);
                }
                break;
            case 4:
                this.dialogBox2.updateTyping();
                this.dialogBox2.onKeyPressed(this.lastAction);
                if (this.dialogBox2.hasEnded()) {
                    clearInput();
                    this.step += 1;
                    this.stageSprite = null;
                    playSound(this.sndSelect, 1);
                }
                break;
            case 5:
                changeScene(3);
        }
        // The "ar" prompt blinks only in steps 3 and 4, and only once one of the boxes has
        // finished; otherwise it stays hidden.
        if ((this.step <= 2) || (this.step >= 5) || ((!this.dialogBox.isFinished()) && (!this.dialogBox2.isFinished()))) {
            if (this.mainLayout != null) {
                this.mainLayout.disable("ar");
            }
        } else if ((this.frameCount & 0x4) == 0) {
            this.mainLayout.enable("ar");
        } else {
            this.mainLayout.disable("ar");
        }
        // Forced on every frame, so drawDialog repaints the whole screen on each frame of this
        // scene.
        this.needsRedraw = true;
    }

    public void exitStage() {
        this.dialogBox = null;
        this.dialogBox2 = null;
        this.titleLayout = null;
        this.mainLayout = null;
        this.bgColor = 0;
        clearScreen(0);
    }

    /**
     * Full repaint on every frame, since updateStage forces needsRedraw: black fill, the backdrop
     * while it exists, the layouts, then both dialog boxes from step 3.
     */
    public void drawDialog() {
        if (this.needsRedraw) {
            this.bgColor = 0;
            clearScreen(0);
            if (this.stageSprite != null) {
                this.stageSprite.drawFrame(this.canvasGraphics, 4, 24, 0);
            }
        }
        if ((this.frameCount & 0x1) == 0) {
            this.canvasGraphics.setColor(0);
            this.canvasGraphics.fillRect(16, 120, 9, 5);
        }
        if (this.titleLayout != null) {
            this.titleLayout.paint(this.canvasGraphics);
        }
        if (this.mainLayout != null) {
            this.mainLayout.paint(this.canvasGraphics);
        }
        if (this.step >= 3) {
            this.dialogBox.paint(this.canvasGraphics);
            this.dialogBox2.paint(this.canvasGraphics);
        }
    }
    FrameImage labelSprite;
    FrameImage wideLabelSprite;
    UiScene layoutCards0;
    UiScene layoutCards1;
    UiScene layoutGame1;
    UiScene layoutGame2;
    UiScene layoutGame3;
    UiScene layoutGame4;
    /**
     * Card encoding: rank 8 to 14 in the low byte, suit code 1 to 4 in bits 8 to 11; for example
     * 0x20E is rank 14 with suit code 2.
     */
    static final short MASK_CARD = 0xFF;
    static final short MASK_SUIT = 0xF00;
    static final short SUIT_SPADE = 0x100;
    static final short SUIT_HEART = 0x200;
    static final short SUIT_CLUB = 0x300;
    static final short SUIT_DIAMOND = 0x400;
    /**
     * Seven ranks times four suits.
     */
    static final short CARD_COUNT = 28;
    short[] deck;
    /**
     * Four seats. Seat 3 is driven by the player's keys in updateGame steps 10 to 14 and seats 0
     * to 2 by playHand; seat 0 is the opponent whose bust ends the match with enemyBusted.
     */
    PokerAgent[] hands;
    /**
     * Seat taking its turn during computer betting; cycles through 0 to 2.
     */
    int activeHand;
    /**
     * Turns left before computer betting ends for the current card; playHand resets it to 3 on a
     * raise.
     */
    int dealRounds;
    /**
     * Card phases dealt so far in this deal, capped at 5; at 5 the player's next call or drop
     * leads to the showdown.
     */
    int roundNo;
    /**
     * Ante each seat pays at the start of a deal.
     */
    int minBet;
    /**
     * Bet level passed to the seats' decide, raiseBy and payTo; decide and raiseBy return its new
     * value, and the player's raise range is measured from it.
     */
    int pot;
    /**
     * Chips collected from all seats during the current deal, paid to the winner at step 19.
     */
    int payoutTotal;
    /**
     * Seat that takes payoutTotal; -1 until a showdown or allButOneFolded sets it.
     */
    int winner;
    static final int NAME_BYTES = 8;
    static final int MAX_RANK = 14;

    /**
     * Card table loader in eleven calls. It cuts "/font.png" into two label strips, builds the
     * table, chip, bet, hand and menu layouts and both card layouts, then the four seats: seat 0
     * with enemyFace, seats 1 and 2 with 6, seat 3 with enemyIndex, each with 50 as the last
     * argument.
     */
    public void initGame() {
        switch (this.initStep) {
            case 0:
                this.loadStepCount = 10;
                Image source = null;
                try {
                    source = Image.createImage("/font.png");
                } catch (Exception exc) {
                }
                this.labelSprite = new FrameImage(22, 11, source);
                this.wideLabelSprite = new FrameImage(45, 11, source);
                this.initStep += 1;
                break;
            case 1:
                this.mainLayout = new UiScene("game0");
                this.initStep += 1;
                break;
            case 2:
                this.layoutGame1 = new UiScene("game1");
                this.initStep += 1;
                break;
            case 3:
                this.layoutGame2 = new UiScene("game2");
                this.layoutGame2.setImageByName("call", this.labelSprite);
                this.layoutGame2.setImageByName("raise", this.labelSprite);
                this.layoutGame2.setImageByName("drop", this.labelSprite);
                this.showBets = true;
                this.initStep += 1;
                break;
            case 4:
                this.layoutGame3 = new UiScene("game3");
                this.layoutGame3.setImageByName("hand", this.wideLabelSprite);
                this.showAllHands = false;
                this.initStep += 1;
                break;
            case 5:
                this.layoutGame4 = new UiScene("game4");
                buildGameLayouts();
                this.initStep += 1;
                break;
            case 6:
                this.layoutCards0 = new UiScene("card0");
                this.initStep += 1;
                break;
            case 7:
                this.layoutCards1 = new UiScene("card1");
                // Both card layouts start fully hidden; dealCardsRound reveals them one group at a
                // time.
                this.layoutCards0.disableAll();
                this.layoutCards1.disableAll();
                this.initStep += 1;
                break;
            case 8:
                this.hands = new PokerAgent[4];
                this.deck = new short[CARD_COUNT];
                this.roundNo = 0;
                this.minBet = 4;
                this.pot = 1;
                this.winner = -1;
                this.playerBusted = false;
                this.enemyBusted = false;
                this.hands[0] = new PokerAgent(0, this.enemyFace, 50);
                this.hands[1] = new PokerAgent(1, 6, 50);
                this.hands[2] = new PokerAgent(2, 6, 50);
                this.hands[3] = new PokerAgent(3, this.enemyIndex, 50);
                this.initStep += 1;
                break;
            case 9:
                setHandLabels();
                updateChips();
                this.initStep += 1;
                break;
            case 10:
                this.bgColor = 0xc0c0c0;
                this.needsRedraw = true;
                prepareScene();
                this.loading = false;
        }
    }

    /**
     * Each seat's level picks its face image and, plus 20, its name frame in the label strip:
     * level 2 shows name frame 22.
     */
    protected void setHandLabels() {
        for (int i = 0; i < 4; i++) {
            this.mainLayout.setValueByName("face" + i, this.hands[i].level);
        }
        this.mainLayout.setImageByName("name0", this.labelSprite);
        this.mainLayout.setImageByName("name1", this.labelSprite);
        this.mainLayout.setImageByName("name2", this.labelSprite);
        this.mainLayout.setImageByName("name3", this.labelSprite);
        for (int i = 0; i < 4; i++) {
            this.mainLayout.setValueByName("name" + i, this.hands[i].level + 20);
        }
    }

    /**
     * Sets the action menu labels to frames 30 to 33 of the label strip and the ante text, places
     * the menu at (34, 34) and hides it until updateGame step 1 shows it.
     */
    protected void buildGameLayouts() {
        this.layoutGame4.setImageByName("menu0", this.labelSprite);
        this.layoutGame4.setImageByName("menu1", this.labelSprite);
        this.layoutGame4.setImageByName("menu2", this.labelSprite);
        this.layoutGame4.setImageByName("ok", this.labelSprite);
        this.layoutGame4.setImageByName("menu20", this.labelSprite);
        this.layoutGame4.setImageByName("menu22", this.labelSprite);
        this.layoutGame4.setValueByName("menu0", 30);
        this.layoutGame4.setValueByName("menu1", 31);
        this.layoutGame4.setValueByName("menu2", 32);
        this.layoutGame4.setValueByName("menu20", 30);
        this.layoutGame4.setValueByName("menu22", 32);
        this.layoutGame4.setTextByName("bet0", GameText.menuLabels[16]);
        this.layoutGame4.setValueByName("ok", 33);
        this.layoutGame4.setTextByName("ante0", GameText.menuLabels[12]);
        this.layoutGame4.setOffset(34, 34);
        this.layoutGame4.hide();
    }

    /**
     * Rebuilds the five table layouts that the pause menu dropped, in the same way as initGame;
     * the card layouts, label strips and seats survive the pause and are reused.
     */
    protected void rebuildGameLayouts() {
        this.mainLayout = new UiScene("game0");
        setHandLabels();
        this.layoutGame1 = new UiScene("game1");
        updateChips();
        this.layoutGame2 = new UiScene("game2");
        this.layoutGame2.setImageByName("call", this.labelSprite);
        this.layoutGame2.setImageByName("raise", this.labelSprite);
        this.layoutGame2.setImageByName("drop", this.labelSprite);
        this.layoutGame3 = new UiScene("game3");
        this.layoutGame3.setImageByName("hand", this.wideLabelSprite);
        this.layoutGame4 = new UiScene("game4");
        buildGameLayouts();
    }

    /**
     * One deal per pass: steps 0 to 2 shuffle, deal and take the ante; 3 to 6 reveal the next card
     * phase; 7 and 8 let seats 0 to 2 bet; 9 to 14 take the player's call, raise or drop; 15 to 19
     * settle a showdown or a lone remaining seat; 20 to 22 start a new deal or leave once a seat
     * is broke; 23 to 29 run the pause menu. After the player acts, play returns to step 4 for the
     * next card until roundNo reaches 5.
     */
    public void updateGame() {
        switch (this.step) {
            case 0:
                this.roundNo = 0;
                this.minBet = 4;
                this.pot = 2;
                this.payoutTotal = 0;
                this.menuStateFlag = 0;
                clearLastActions();
                clearHands();
                assignDeckCards();
                setHandCards();
                updateChips();
                this.layoutCards0.disableAll();
                this.layoutCards1.disableAll();
                this.needsRedraw = true;
                this.dirtyFlag = true;
                playSound(this.sndDeal, 1);
                this.step += 1;
                break;
            case 1:
                this.layoutGame4.disableById(1);
                this.layoutGame4.disableById(2);
                this.layoutGame4.disableById(4);
                this.layoutGame4.enableById(3);
                this.layoutGame4.show();
                this.dirtyFlag = true;
                this.step += 1;
                break;
            case 2:
                // Only fire takes the ante; each seat's deductChips result is added to
                // payoutTotal.
                if (this.lastAction == KEY_FIRE) {
                    this.payoutTotal += this.hands[0].deductChips(this.minBet);
                    this.payoutTotal += this.hands[1].deductChips(this.minBet);
                    this.payoutTotal += this.hands[2].deductChips(this.minBet);
                    this.payoutTotal += this.hands[3].deductChips(this.minBet);
                    updateChips();
                    this.layoutGame4.hide();
                    this.needsRedraw = true;
                    this.dirtyFlag = true;
                    this.waitTimer = 0;
                    this.step += 1;
                    playSound(this.sndSelect, 1);
                }
                break;
            case 3:
                // waitTimer is 0, so this runs on the first frame: dealCardsRound(0) shows the
                // first group and roundNo becomes 1.
                if (--this.waitTimer <= 0) {
                    dealCardsRound(0);
                    this.dirtyFlag = true;
                    this.roundNo += 1;
                    this.waitTimer = 0;
                    this.step += 1;
                }
                break;
            case 4:
                if (--this.waitTimer <= 0) {
                    clearLastActions();
                    clearRaises();
                    this.step += 1;
                }
                break;
            case 5:
                // Reveals phase roundNo and advances it; when roundNo has just become 2, step 6
                // also shows seat 3's card 0 and its number one frame later, through the keys
                // "card30" and "num30".
                dealCardsRound(this.roundNo);
                this.roundNo += 1;
                if (this.roundNo > 5) {
                    this.roundNo = 5;
                }
                if (this.roundNo == 2) {
                    this.waitTimer = 1;
                    this.step += 1;
                } else {
                    this.step = 7;
                }
                break;
            case 6:
                if (--this.waitTimer <= 0) {
                    this.layoutCards0.enable("card30");
                    this.layoutCards1.enable("num30");
                    this.needsRedraw = true;
                    this.dirtyFlag = true;
                    this.step += 1;
                }
                break;
            case 7:
                for (int i = 0; i < 4; i++) {
                    // Each seat's strength is recomputed with the current roundNo before betting.
                    this.hands[i].strength = this.hands[i].evaluateHand(this.roundNo, true);
                }
                this.activeHand = 0;
                // Three turns in a row without a raise end the betting.
                this.dealRounds = 3;
                if (this.hands[this.activeHand].folded) {
                    this.waitTimer = 0;
                } else {
                    this.waitTimer = 4;
                }
                this.step += 1;
                break;
            case 8:
                // On the first of a seat's four waiting frames its previous action label is
                // cleared; a folded seat gets no wait and plays at once.
                if (this.waitTimer == 4) {
                    this.hands[this.activeHand].clearLastAction();
                    this.dirtyFlag = true;
                }
                if (--this.waitTimer <= 0) {
                    playHand(this.activeHand);
                    // A raise resets dealRounds to 3 inside playHand before this decrement, so the
                    // other two seats act once more. Example: with no raise, seats 0, 1 and 2 act
                    // and betting ends; if seat 1 raises, seats 2 and 0 act after it.
                    this.dealRounds -= 1;
                    if (this.dealRounds <= 0) {
                        this.step += 1;
                    } else {
                        this.activeHand += 1;
                        // Only seats 0 to 2 take turns here; seat 3 acts from step 9.
                        if (this.activeHand == 3) {
                            this.activeHand = 0;
                        }
                        if (this.hands[this.activeHand].folded) {
                            this.waitTimer = 0;
                        } else {
                            this.waitTimer = 4;
                        }
                        if (allButOneFolded()) {
                            this.step = 18;
                        }
                    }
                }
                break;
            case 9:
                if (allButOneFolded()) {
                    this.step = 18;
                } else if (!this.hands[3].folded) {
                    this.activeHand = 3;
                    this.step += 1;
                } else {
                    this.waitTimer = 20;
                    this.step = 14;
                }
                break;
            case 10:
                // Set when the pause menu opened; the first frame back forces a full repaint.
                if (this.menuStateFlag == 1) {
                    this.needsRedraw = true;
                    this.dirtyFlag = true;
                    this.menuStateFlag = 0;
                }
                // Left, key 1 or the left soft key open the pause menu; right toggles the bet
                // labels; fire opens the action menu.
                if ((this.lastAction == KEY_LEFT) || (this.lastAction == KEY_NUM_1) || (this.lastAction == KEY_SOFT_LEFT)) {
                    this.step = 23;
                } else if (this.lastAction == KEY_RIGHT) {
                    if (this.showBets) {
                        this.showBets = false;
                    } else {
                        this.showBets = true;
                    }
                    this.dirtyFlag = true;
                } else if (this.lastAction == KEY_FIRE) {
                    this.menuCursor = 0;
                    this.layoutGame4.show();
                    // With chips left the menu offers call, raise and drop (group 1, three
                    // entries); with none it offers group 4 with two entries, where entry 1 drops.
                    if (this.hands[3].chips > 0) {
                        this.layoutGame4.enableById(1);
                        this.layoutGame4.disableById(2);
                        this.layoutGame4.disableById(3);
                        this.layoutGame4.disableById(4);
                        this.menuCount = 3;
                    } else {
                        this.layoutGame4.enableById(4);
                        this.layoutGame4.disableById(1);
                        this.layoutGame4.disableById(2);
                        this.layoutGame4.disableById(3);
                        this.layoutGame4.enable("cursor");
                        this.menuCount = 2;
                    }
                    this.dirtyFlag = true;
                    this.step += 1;
                    playSound(this.sndSelect, 1);
                }
                break;
            case 11:
                if (this.lastAction == KEY_UP) {
                    this.menuCursor -= 1;
                    if (this.menuCursor < 0) {
                        this.menuCursor = (this.menuCount - 1);
                    }
                    this.dirtyFlag = true;
                } else if (this.lastAction == KEY_DOWN) {
                    this.menuCursor += 1;
                    if (this.menuCursor >= this.menuCount) {
                        this.menuCursor = 0;
                    }
                    this.dirtyFlag = true;
                } else if ((this.lastAction == KEY_LEFT) || (this.lastAction == KEY_RIGHT)) {
                    this.step = 9;
                    this.layoutGame4.hide();
                    this.menuCursor = 0;
                    this.dirtyFlag = true;
                } else if (this.lastAction == KEY_FIRE) {
                    switch (this.menuCursor) {
                        case 0:
                            this.layoutGame4.hide();
                            this.step = 13;
                            break;
                        case 1:
                            if (this.menuCount == 3) {
                                this.layoutGame4.enableById(2);
                                this.layoutGame4.disableById(1);
                                // Raise range: betMin is one more than what the player must add to
                                // match pot, and betMax is chips minus 1, capped at 10 and never
                                // below betMin. Example: pot 6, committed 4 and chips 20 give 3 to
                                // 10; chips 2 give 3 to 3.
                                this.betMin = (this.pot - this.hands[3].committed + 1);
                                this.betMax = (this.hands[3].chips - 1);
                                if (this.betMax > 10) {
                                    this.betMax = 10;
                                }
                                if (this.betMax < this.betMin) {
                                    this.betMax = this.betMin;
                                }
                                this.betAmount = this.betMin;
                                this.step += 1;
                            } else {
                                this.layoutGame4.hide();
                                this.step = 14;
                            }
                            break;
                        case 2:
                            this.layoutGame4.hide();
                            this.step = 14;
                    }
                    this.menuCursor = 0;
                    this.dirtyFlag = true;
                    playSound(this.sndSelect, 1);
                }
                if (this.dirtyFlag) {
                    // Cursor rows are 17 pixels apart, starting at y 8.
                    this.layoutGame4.setPosition("cursor", 6, 8 + this.menuCursor * 17);
                    this.layoutGame4.setFirstParamByName("betNum", this.betAmount);
                }
                break;
            case 12:
                // Up and down read heldKey, so holding one steps the amount on every frame,
                // clamped to betMin to betMax.
                if (this.heldKey == KEY_DOWN) {
                    this.betAmount -= 1;
                    if (this.betAmount < this.betMin) {
                        this.betAmount = this.betMin;
                    }
                    this.dirtyFlag = true;
                } else if (this.heldKey == KEY_UP) {
                    this.betAmount += 1;
                    if (this.betAmount > this.betMax) {
                        this.betAmount = this.betMax;
                    }
                    this.dirtyFlag = true;
                } else if ((this.lastAction == KEY_LEFT) || (this.lastAction == KEY_RIGHT)) {
                    this.step = 11;
                    this.layoutGame4.enableById(1);
                    this.layoutGame4.disableById(2);
                    this.betAmount = 1;
                    this.dirtyFlag = true;
                } else if (this.lastAction == KEY_FIRE) {
                    // raiseBy receives how far the choice is above the minimum, plus 1: choosing
                    // betMin passes 1, betMin + 2 passes 3. After 10 frames the flow goes to step
                    // 4, which deals the next card before seats 0 to 2 bet again.
                    this.pot = this.hands[3].raiseBy(this.pot, this.betAmount - this.betMin + 1);
                    updateChips();
                    this.showBets = true;
                    requestRedraw();
                    this.payoutTotal += this.hands[3].delta;
                    this.layoutGame4.hide();
                    this.betAmount = 1;
                    this.waitTimer = 10;
                    this.step = 4;
                    playSound(this.sndSelect, 1);
                }
                if (this.dirtyFlag) {
                    this.layoutGame4.setFirstParamByName("betNum", this.betAmount);
                }
                break;
            case 13:
                // Call: payTo matches pot, and the seat's delta goes into payoutTotal. Once
                // roundNo has reached 5 the showdown follows; before that the next card phase
                // follows after 10 frames.
                this.hands[3].payTo(this.pot);
                updateChips();
                this.showBets = true;
                requestRedraw();
                this.payoutTotal += this.hands[3].delta;
                if (this.roundNo >= 5) {
                    clearLastActions();
                    this.waitTimer = 0;
                    this.step = 15;
                } else {
                    this.waitTimer = 10;
                    this.step = 4;
                }
                break;
            case 14:
                // Drop: the same routing as a call, except that when only one seat is left in,
                // step 18 settles the deal at once.
                this.hands[3].fold();
                updateChips();
                this.showBets = true;
                requestRedraw();
                if (this.roundNo >= 5) {
                    clearLastActions();
                    this.waitTimer = 0;
                    this.step = 15;
                } else {
                    this.waitTimer = 10;
                    this.step = 4;
                }
                if (allButOneFolded()) {
                    this.step = 18;
                }
                break;
            case 15:
                if (--this.waitTimer <= 0) {
                    // roundNo is 5 now, so dealCardsRound(0) takes its other branch and enables
                    // group 0 of both card layouts, keeping the card 0 entries of folded seats
                    // hidden.
                    dealCardsRound(0);
                    this.waitTimer = 4;
                    this.step += 1;
                }
                break;
            case 16:
                if (--this.waitTimer <= 0) {
                    // Vibrates when any seat other than the player's wins; all hand panels are
                    // then shown.
                    this.winner = findBestHand();
                    if (this.winner != 3) {
                        vibrate(100L);
                    }
                    this.showAllHands = true;
                    this.dirtyFlag = true;
                    this.step += 1;
                }
                break;
            case 17:
                if ((this.lastAction == KEY_LEFT) || (this.lastAction == KEY_RIGHT)) {
                    // Left or right toggles showAllHands, which shows or hides all hand panels;
                    // fire moves on.
                    if (this.showAllHands) {
                        this.showAllHands = false;
                    } else {
                        this.showAllHands = true;
                    }
                    this.dirtyFlag = true;
                } else if (this.lastAction == KEY_FIRE) {
                    this.showAllHands = false;
                    this.dirtyFlag = true;
                    this.step += 1;
                }
                break;
            case 18:
                playSound(this.sndSelect, 1);
                this.step += 1;
                break;
            case 19:
                // winner was set by findBestHand or by allButOneFolded.
                this.hands[this.winner].addChips(this.payoutTotal);
                updateChips();
                this.payoutTotal = 0;
                this.waitTimer = 5;
                this.step += 1;
                break;
            case 20:
                if (--this.waitTimer <= 0) {
                    // A broke seat 3 or seat 0 ends the match; otherwise a new deal starts at step
                    // 0, with chips carried over.
                    if (matchOver()) {
                        this.dirtyFlag = true;
                        this.step += 1;
                    } else {
                        this.step = 0;
                    }
                }
                break;
            case 21:
                if (this.lastAction == KEY_FIRE) {
                    clearInput();
                    this.step += 1;
                }
                break;
            case 22:
                // When play gets here with playerBusted clear, hand 0 ran out of chips. In the
                // stage sequence at stageIndex 4 or later that leads to scene 8; every other case,
                // the two-face match among them, leads to the result scene.
                if ((this.gameMode == 0) && (this.stageIndex >= 4) && (!this.playerBusted)) {
                    changeScene(8);
                } else {
                    changeScene(4);
                }
                break;
            case 23:
                // Pause menu: the off-screen copy and the table layouts are dropped while the
                // "pmenu" layout is up.
                this.bufferImage = null;
                this.bufferGraphics = null;
                this.step += 1;
                break;
            case 24:
                this.mainLayout = null;
                this.layoutGame1 = null;
                this.layoutGame2 = null;
                this.layoutGame3 = null;
                this.layoutGame4 = null;
                this.titleLayout = new UiScene("pmenu");
                this.menuStateFlag = 1;
                this.menuCursor = -1;
                menuStep(34, 41, 3);
                prepareScene();
                this.needsRedraw = true;
                this.step += 1;
                break;
            case 25:
                if (menuStep(34, 41, 3)) {
                    // Entry 0 shows the rules pages, entry 1 or cancel resumes, entry 2 quits to
                    // the main menu.
                    if (this.menuCursor == 0) {
                        clearInput();
                        this.step = 28;
                    } else if ((this.menuCursor == 1) || (this.menuCursor == -2)) {
                        this.step = 26;
                    } else if (this.menuCursor == 2) {
                        this.step = 27;
                        clearInput();
                    }
                }
                break;
            case 26:
                this.titleLayout = null;
                // Resuming rebuilds the table layouts and returns to the player's idle turn at
                // step 10.
                rebuildGameLayouts();
                requestRedraw();
                this.step = 10;
                break;
            case 27:
                this.nextSceneHint = 1;
                // Quitting drops the seats; the intro scene resumes at the main menu through
                // nextSceneHint 1.
                this.titleLayout = null;
                this.hands = null;
                changeScene(0);
                break;
            case 28:
                this.titleLayout = null;
                this.titleLayout = new UiScene("memo");
                // The rules pages reuse the memo helpers on a "memo" layout; closing them resumes
                // play through step 26.
                this.memoLines = GameText.rulesText;
                showMemo(GameText.menuLabels[0], this.titleLayout);
                this.titleLayout.setPosition("t0", 40, 4);
                this.needsRedraw = true;
                prepareScene();
                this.step += 1;
                break;
            case 29:
                if (updateMemoPage(this.titleLayout)) {
                    this.step = 26;
                }
        }
    }
    static final int MODE_C = 0;
    static final int MODE_D = 1;
    static final int MODE_E = 2;
    static final int MODE_A = 3;
    static final int MODE_B = 4;
    /**
     * Values of a seat's lastAction as drawBet and playHand read them.
     */
    static final int ACTION_NONE = 0;
    static final int ACTION_CALL = 1;
    static final int ACTION_RAISE = 2;
    static final int ACTION_DROP = 3;
    int betAmount;
    int betMin;
    int betMax;
    int menuStateFlag;
    /**
     * When false, drawBet paints no bet labels; right toggles it on the player's idle turn.
     */
    boolean showBets;
    /**
     * When true, drawHandPanel shows every seat's panel; set at the showdown and toggled there
     * with left or right.
     */
    boolean showAllHands;

    /**
     * Drops the table graphics and the deck but keeps hands, because the result scene reads seat 3
     * for the ranking; exitResult clears it.
     */
    public void exitGame() {
        this.bufferImage = null;
        this.bufferGraphics = null;
        this.titleLayout = null;
        this.mainLayout = null;
        this.layoutGame1 = null;
        this.layoutGame2 = null;
        this.layoutGame3 = null;
        this.layoutGame4 = null;
        this.labelSprite = null;
        this.wideLabelSprite = null;
        this.deck = null;
        this.bgColor = 0;
        clearScreen(0);
    }

    /**
     * Paints the table in layers. A full redraw repaints the layouts and cards, or only the pause
     * menu and then stops; the small marker at (1, 122) blinks every eight frames on the player's
     * turn; and when dirtyFlag is set, chips, the four hand panels, bet labels and the action menu
     * are repainted in rows 32 pixels apart.
     */
    public void drawGame() {
        if (this.needsRedraw) {
            if (drawBoardOrMenu()) return;
        } else if (this.step >= 23) {
            return;
        }
        if ((this.step == 10) && ((this.frameCount & 0x8) == 0)) {
            FrameImage.drawSharedImage(this.canvasGraphics, 1, 122, 16, 10, 9, 5);
        } else if (this.bufferGraphics != null) {
            drawBufferClip(1, 122, 9, 5);
        } else if (this.mainLayout != null) {
            this.mainLayout.paintByName(this.canvasGraphics, "p");
        }
        // Reaching here means step is below 23, so drawBoardOrMenu paints the table and never the
        // menu.
        if (this.dirtyFlag) {
            if (this.bufferGraphics != null) {
                drawBackground();
            } else {
                drawBoardOrMenu();
            }
            this.layoutGame1.paint(this.canvasGraphics);
            drawHandPanel(0, 48, 6);
            drawHandPanel(1, 48, 38);
            drawHandPanel(2, 48, 70);
            drawHandPanel(3, 48, 102);
            drawBet(0, 48, 6);
            drawBet(1, 48, 38);
            drawBet(2, 48, 70);
            drawBet(3, 48, 102);
            this.layoutGame4.paint(this.canvasGraphics);
        }
    }

    // Paints the table, or the pause menu once it is open (then returns true).
    protected boolean drawBoardOrMenu() {
        if (this.step < 23) {
            // With an off-screen Graphics the table goes there and drawBackground copies it out;
            // otherwise it is painted straight onto the canvas.
            if (this.bufferGraphics != null) {
                this.mainLayout.paint(this.bufferGraphics);
                this.layoutCards0.paint(this.bufferGraphics);
                this.layoutCards1.paint(this.bufferGraphics);
            } else {
                this.mainLayout.paint(this.canvasGraphics);
                this.layoutCards0.paint(this.canvasGraphics);
                this.layoutCards1.paint(this.canvasGraphics);
            }
            return false;
        }
        FrameImage.tileSharedImage(this.canvasGraphics, 0, 0, 16, 16);
        this.titleLayout.paint(this.canvasGraphics);
        return true;
    }

    /**
     * Shows one of three labels for the seat's last action, moved to that seat's row; call and
     * raise also show the committed amount. Nothing is drawn when bets are hidden, the seat has
     * not acted, or layoutGame2 is not visible.
     */
    void drawBet(int handIndex, int drawX, int drawY) {
        int action = this.hands[handIndex].lastAction;
        if ((this.showBets) && (action != ACTION_NONE)) {
            if (!this.layoutGame2.visible) {
                return;
            }
            switch (action) {
                case ACTION_CALL:
                    this.layoutGame2.enableById(1);
                    this.layoutGame2.disableById(2);
                    this.layoutGame2.disableById(3);
                    this.layoutGame2.setFirstParamByName("bet1", this.hands[handIndex].committed);
                    break;
                case ACTION_RAISE:
                    this.layoutGame2.enableById(2);
                    this.layoutGame2.disableById(1);
                    this.layoutGame2.disableById(3);
                    this.layoutGame2.setFirstParamByName("bet2", this.hands[handIndex].committed);
                    break;
                case ACTION_DROP:
                    this.layoutGame2.enableById(3);
                    this.layoutGame2.disableById(1);
                    this.layoutGame2.disableById(2);
            }
            this.layoutGame2.setOffset(drawX, drawY);
            this.layoutGame2.paint(this.canvasGraphics);
        }
    }

    void drawHandPanel(int handIndex, int drawX, int drawY) {
        // A panel is shown only for folded or eliminated hands, for hand 3 while enemyBusted is
        // set, or for every hand while showAllHands is set.
        if ((!this.hands[handIndex].folded) && (!this.hands[handIndex].eliminated) && ((handIndex != 3) || (!this.enemyBusted)) && (!this.showAllHands)) {
            return;
        }
        this.layoutGame3.enableById(0);
        // Value 18 marks hand 3 when enemyBusted is set. Value 19 marks a busted player, a
        // negative strength or an eliminated hand. Otherwise the panel shows the strength itself.
        if ((handIndex == 3) && (this.enemyBusted)) {
            this.layoutGame3.setValueByName("hand", 18);
        } else if (((handIndex == 3) && (this.playerBusted)) || (this.hands[handIndex].strength < 0) || (this.hands[handIndex].eliminated)) {
            this.layoutGame3.setValueByName("hand", 19);
        } else {
            this.layoutGame3.setValueByName("hand", this.hands[handIndex].strength);
        }
        this.layoutGame3.setOffset(drawX, drawY);
        this.layoutGame3.paint(this.canvasGraphics);
    }
    /**
     * Two-character rank text indexed by rank minus 8.
     */
    static final String[] rankLabels = {" 8", " 9", "10", " J", " Q", " K", " A"};

    // Cards keep the suit in bits 8-11 and the rank (8..14) in the low byte.
    void assignDeckCards() {
        int index = 0;
        for (int rank = 8; rank <= MAX_RANK; rank++) {
            this.deck[(index++)] = ((short) (rank | SUIT_SPADE));
            this.deck[(index++)] = ((short) (rank | SUIT_HEART));
            this.deck[(index++)] = ((short) (rank | SUIT_CLUB));
            this.deck[(index++)] = ((short) (rank | SUIT_DIAMOND));
        }
        // Shuffles with 20 to 49 swaps of random pairs; a draw that picks the same index twice
        // swaps nothing.
        int swapCount = randomBetween(20, 50);
        for (int i = 0; i < swapCount; i++) {
            int j = randomBetween(0, CARD_COUNT);
            int k = randomBetween(0, CARD_COUNT);
            if (j != k) {
                short temp = this.deck[j];
                this.deck[j] = this.deck[k];
                this.deck[k] = temp;
            }
        }
    }

    /**
     * Deals five consecutive shuffled cards to each seat still in the game; an eliminated seat
     * keeps its old cards and takes none from the deck, so at most 20 of the 28 cards are dealt.
     * Every seat's card images then get a suit frame 1 to 4 and rank text, under keys such as
     * "card31" and "num31" for seat 3, card 1.
     */
    void setHandCards() {
        int index = 0;
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 5; j++) {
                if (!this.hands[i].eliminated) {
                    this.hands[i].cards[j] = this.deck[(index++)];
                }
            }
        }
        for (int i = 0; i < 4; i++) {
            short[] hand = this.hands[i].cards;
            for (int j = 0; j < 5; j++) {
                String cardKey = "card" + i + j;
                switch (hand[j] & MASK_SUIT) {
                    case SUIT_SPADE:
                        this.layoutCards1.setValueByName(cardKey, 1);
                        break;
                    case SUIT_HEART:
                        this.layoutCards1.setValueByName(cardKey, 2);
                        break;
                    case SUIT_CLUB:
                        this.layoutCards1.setValueByName(cardKey, 3);
                        break;
                    case SUIT_DIAMOND:
                        this.layoutCards1.setValueByName(cardKey, 4);
                }
                // Rank 8 maps to index 0 of rankLabels and rank 14 to index 6, " A".
                int rankIndex = (hand[j] & MASK_CARD) - 8;
                String numKey = "num" + i + j;
                this.layoutCards1.setTextByName(numKey, rankLabels[rankIndex]);
            }
        }
    }

    /**
     * Reveals one card group. Phase 0 while roundNo is below 5 shows group 5 and hides group 0 of
     * card layout 0, hiding the "card<i>5" and "num<i>5" entries of eliminated seats; any other
     * phase below 5 enables that group in both layouts and hides it again for folded seats. Phases
     * of 5 and up do nothing.
     */
    void dealCardsRound(int phase) {
        if (phase >= 5) {
            return;
        }
        if ((phase == 0) && (this.roundNo < 5)) {
            this.layoutCards0.enableById(5);
            this.layoutCards0.disableById(0);
            for (int i = 0; i < 4; i++) {
                if (this.hands[i].eliminated) {
                    String cardKey = "card" + i + 5;
                    this.layoutCards0.disable(cardKey);
                    String numKey = "num" + i + 5;
                    this.layoutCards1.disable(numKey);
                }
            }
        } else {
            this.layoutCards0.enableById(phase);
            this.layoutCards1.enableById(phase);
            for (int i = 0; i < 4; i++) {
                if (this.hands[i].folded) {
                    String cardKey = "card" + i + phase;
                    this.layoutCards0.disable(cardKey);
                    String numKey = "num" + i + phase;
                    this.layoutCards1.disable(numKey);
                }
            }
        }
        this.needsRedraw = true;
        this.dirtyFlag = true;
        // The deal sound is stopped before the reveal sound starts.
        this.sndDeal.stop();
        playSound(this.sndReveal, 1);
    }

    void updateChips() {
        for (int i = 0; i < 4; i++) {
            String restKey = "rest" + i;
            this.layoutGame1.setFirstParamByName(restKey, this.hands[i].chips);
            // A negative count is drawn in red, any other in black.
            if (this.hands[i].chips < 0) {
                this.layoutGame1.setSecondParamByName(restKey, 0xff0000);
            } else {
                this.layoutGame1.setSecondParamByName(restKey, 0);
            }
        }
        this.dirtyFlag = true;
    }

    /**
     * One computer turn: the seat's decide gets all seats, the pot and roundNo and returns the new
     * pot; the seat's delta goes into payoutTotal.
     */
    void playHand(int handIndex) {
        this.pot = this.hands[handIndex].decide(this.hands, this.pot, this.roundNo);
        int action = this.hands[handIndex].lastAction;
        this.payoutTotal += this.hands[handIndex].delta;
        if (action == ACTION_RAISE) {
            this.dealRounds = 3;
        }
        updateChips();
    }

    /**
     * Also turns the bet labels back on and marks the overlays for repaint.
     */
    void clearLastActions() {
        for (int i = 0; i < 4; i++) {
            this.hands[i].clearLastAction();
        }
        this.showBets = true;
        this.dirtyFlag = true;
    }

    void clearHands() {
        for (int i = 0; i < 4; i++) {
            this.hands[i].reset();
        }
    }

    void clearRaises() {
        for (int i = 0; i < 4; i++) {
            this.hands[i].clearRaised();
        }
    }

    /**
     * Rates every seat with evaluateHand(5, false) and keeps the best: higher strength wins, then
     * higher highCard, then the larger maximum of keep. Only a strictly better seat replaces the
     * leader, so a full tie goes to the lower index. Example: seats 0 and 2 with equal strength,
     * highCard 12 and keep maxima 10 and 11 give seat 2.
     */
    int findBestHand() {
        int best = 0;
        for (int i = 0; i < 4; i++) {
            this.hands[i].strength = this.hands[i].evaluateHand(5, false);
        }
        for (int i = 1; i < 4; i++) {
            if (this.hands[best].strength < this.hands[i].strength) {
                best = i;
            } else if (this.hands[best].strength == this.hands[i].strength) {
                if (this.hands[best].highCard < this.hands[i].highCard) {
                    best = i;
                } else if (this.hands[best].highCard == this.hands[i].highCard) {
                    int currentSecond = 0;
                    int bestSecond = 0;
                    for (int j = 0; j < 5; j++) {
                        if (this.hands[best].keep[j] > bestSecond) {
                            bestSecond = this.hands[best].keep[j];
                        }
                    }
                    for (int j = 0; j < 5; j++) {
                        if (this.hands[i].keep[j] > currentSecond) {
                            currentSecond = this.hands[i].keep[j];
                        }
                    }
                    if (bestSecond < currentSecond) {
                        best = i;
                    }
                }
            }
        }
        return best;
    }

    /**
     * True only when exactly three seats have folded, and then it records the remaining seat as
     * winner; with fewer or all four folded it returns false and leaves winner unchanged.
     */
    boolean allButOneFolded() {
        int count = 0;
        int lastHand = 0;
        for (int i = 0; i < 4; i++) {
            if (this.hands[i].folded) {
                count++;
            } else {
                lastHand = i;
            }
        }
        if (count == 3) {
            this.winner = lastHand;
            return true;
        }
        return false;
    }

    /**
     * Resets both flags and then sets at most one. playerBusted is set when hand 3 is out of chips;
     * otherwise enemyBusted is set when hand 0 is. Hand 3 is checked first, so a double bust
     * reports playerBusted.
     */
    boolean matchOver() {
        this.playerBusted = false;
        this.enemyBusted = false;
        if (this.hands[3].chips <= 0) {
            this.playerBusted = true;
            return true;
        }
        if (this.hands[0].chips <= 0) {
            this.enemyBusted = true;
            return true;
        }
        return false;
    }

    /**
     * Result loader in six calls: the "win" layout and a bottom dialog box on the player's script,
     * then a hidden "memo" layout.
     */
    public void initResult() {
        switch (this.initStep) {
            case 0:
                this.loadStepCount = 5;
                this.initStep += 1;
                break;
            case 1:
                this.titleLayout = new UiScene("win");
                this.dialogBox = new TypewriterBox(0, 100, 128, 28, 2, 4, 2);
                this.dialogBox.loadScript(this.playerFace);
                this.initStep += 1;
                break;
            case 2:
                this.titleLayout.setTextByName("cap0", GameText.menuLabels[19]);
                // enemyBusted means hand 0 ran out, so the enemyIndex face and label "<stage>2"
                // are shown; otherwise the enemyFace face and "<stage>3".
                if (this.enemyBusted) {
                    this.titleLayout.setTextByName("name", GameText.characterNames[this.enemyIndex]);
                    this.titleLayout.setValueByName("face", this.enemyIndex);
                    this.dialogBox.jumpToLabel(this.stageIndex + "2");
                    this.titleLayout.setTextByName("c1", GameText.menuLabels[6]);
                } else {
                    this.titleLayout.setTextByName("name", GameText.characterNames[this.enemyFace]);
                    this.titleLayout.setValueByName("face", this.enemyFace);
                    this.dialogBox.jumpToLabel(this.stageIndex + "3");
                    this.titleLayout.setTextByName("c1", GameText.menuLabels[7]);
                }
                this.titleLayout.setValueByName("c2", 34);
                this.titleLayout.setValueByName("c3", 35);
                this.initStep += 1;
                break;
            case 3:
                // In the two-face match the dialogue label becomes the number of the face shown
                // instead.
                if (this.gameMode == 1) {
                    if (this.enemyBusted) {
                        this.dialogBox.jumpToLabel(String.valueOf(this.enemyIndex));
                    } else {
                        this.dialogBox.jumpToLabel(String.valueOf(this.enemyFace));
                    }
                }
                this.initStep += 1;
                break;
            case 4:
                this.mainLayout = new UiScene("memo");
                this.mainLayout.disableAll();
                this.initStep += 1;
                break;
            case 5:
                this.bgColor = 0;
                prepareScene();
                this.loading = false;
        }
    }

    /**
     * Result flow: the dialogue until it ends, then, in stage play, an optional two-entry menu,
     * then the routing at step 4.
     */
    public void updateResult() {
        switch (this.step) {
            case 0:
                // Cursor -1 lasts until step 4 when the menu is skipped.
                this.menuCursor = -1;
                this.needsRedraw = true;
                this.step += 1;
                playSound(this.sndResult, 1);
                if (this.playerBusted) {
                    vibrate(500L);
                }
                break;
            case 1:
                this.dialogBox.updateTyping();
                this.dialogBox.onKeyPressed(this.lastAction);
                if (this.dialogBox.hasEnded()) {
                    clearInput();
                    // The stage sequence asks whether to go on while stageIndex is below 5. The
                    // two-face match goes on to the ranking either way, and saves only when hand
                    // 3's chips have entered it.
                    if (this.gameMode == 0) {
                        if (this.stageIndex < 5) {
                            this.step += 1;
                        } else {
                            this.step = 4;
                        }
                    } else {
                        if (insertRank()) {
                            saveProgress();
                        }
                        this.step = 4;
                    }
                    playSound(this.sndSelect, 1);
                }
                break;
            case 2:
                this.titleLayout.disableAll();
                this.titleLayout.enableById(1);
                this.titleLayout.enableById(9);
                this.menuCursor = -1;
                // Two entries at (40, 58); cancel also ends the menu, leaving menuCursor at -2.
                menuStep(40, 58, 2);
                prepareScene();
                this.needsRedraw = true;
                this.step += 1;
                break;
            case 3:
                if (menuStep(40, 58, 2)) {
                    this.step = 4;
                }
                break;
            case 4:
                // Two-face match: back to scene 0 through the ranking memo when waitTimer is 0,
                // otherwise straight to the main menu.
                if (this.gameMode == 1) {
                    this.nextSceneHint = 1;
                    if (this.waitTimer == 0) {
                        this.memoKind = 4;
                        changeScene(5);
                    } else {
                        changeScene(0);
                    }
                } else if (this.enemyBusted) {
                    this.stageIndex += 1;
                    // menuCursor holds the entry chosen in step 3, or -1 when the menu was
                    // skipped; with -1, neither test for 0 passes.
                    if (this.menuCursor == 0) {
                        // saveData exists here, since initData either loaded it or had
                        // saveProgress create it.
                        this.saveData[1] = ((byte) (this.playerFace + 1));
                        this.saveData[2] = ((byte) (this.stageIndex + 1));
                        saveProgress();
                    }
                    changeScene(2);
                } else if (this.menuCursor == 0) {
                    changeScene(3);
                } else {
                    this.nextSceneHint = 1;
                    changeScene(0);
                }
        }
    }

    /**
     * Puts seat 3's chips and level into the first slot whose score is at most the chips, shifting
     * lower slots down and dropping the last. Example: scores 150, 100, 50 and 120 chips give 150,
     * 120, 100. An equal score goes above the old entry. Returns false, changing nothing, when the
     * player is broke or below all three.
     */
    public boolean insertRank() {
        if (this.playerBusted) return false;
        for (int i = 0; i < 3; i++) {
            if (this.rankScores[i] <= this.hands[3].chips) {
                for (int j = 2; j > i; j--) {
                    this.rankFaces[j] = this.rankFaces[(j - 1)];
                    this.rankScores[j] = this.rankScores[(j - 1)];
                }
                this.rankFaces[i] = this.hands[3].level;
                this.rankScores[i] = this.hands[3].chips;
                return true;
            }
        }
        return false;
    }

    public void exitResult() {
        this.titleLayout = null;
        this.dialogBox = null;
        this.hands = null;
        clearScreen(0);
    }

    /**
     * Tiled background only on full redraws; the dialog box only while the dialogue runs.
     */
    public void drawResult() {
        if (this.needsRedraw) {
            FrameImage.tileSharedImage(this.canvasGraphics, 0, 0, 16, 16);
        }
        this.titleLayout.paint(this.canvasGraphics);
        if (this.step <= 1) {
            this.dialogBox.paint(this.canvasGraphics);
        }
    }
    /**
     * Text shown by the memo helpers, seven lines per page; null for the options and ranking
     * pages.
     */
    String[] memoLines;
    /**
     * Current page, counting from 0; memoPages holds the page count.
     */
    int memoPage;
    int memoPages;

    /**
     * Memo loader in four calls: the "memo" layout with elements picked by memoKind, then an "opt"
     * layout for the options or a "rank" layout filled from the ranking.
     */
    public void initMemoScreen() {
        switch (this.initStep) {
            case 0:
                this.loadStepCount = 3;
                this.initStep += 1;
                break;
            case 1:
                this.mainLayout = new UiScene("memo");
                if (this.memoKind == 4) {
                    this.mainLayout.disableById(10);
                } else if (this.memoKind == 0) {
                    this.mainLayout.enable("p1");
                } else {
                    this.mainLayout.enableById(10);
                }
                this.initStep += 1;
                break;
            case 2:
                if (this.memoKind == 2) {
                    this.optLayout = new UiScene("opt");
                } else if (this.memoKind == 4) {
                    this.optLayout = new UiScene("rank");
                    buildRankLayout();
                }
                this.needsRedraw = true;
                this.initStep += 1;
                break;
            case 3:
                this.loading = false;
        }
    }

    /**
     * Step 0 picks the text and title for memoKind and jumps to step memoKind + 1: text pages at
     * steps 1, 2 and 4, options at 3, ranking at 5. Every page leaves through step 11 to scene 0,
     * landing on the memo menu (hint 4) or, from the ranking, the main menu (hint 1).
     */
    public void updateMemo() {
        switch (this.step) {
            case 0:
                prepareScene();
                switch (this.memoKind) {
                    case 0:
                        this.mainLayout.disable("p0");
                        this.memoLines = GameText.rulesText;
                        break;
                    case 1:
                        this.memoLines = GameText.introText;
                        break;
                    case 2:
                        this.menuCursor = 0;
                        this.memoLines = null;
                        break;
                    case 3:
                        this.memoLines = GameText.contactInfo;
                        break;
                    case 4:
                        this.memoLines = null;
                }
                // The page title is entry memoKind of menuLabels.
                showMemo(GameText.menuLabels[this.memoKind], this.mainLayout);
                if (this.memoKind <= 3) {
                    this.mainLayout.setPosition("t0", 40, 2);
                } else {
                    this.mainLayout.setPosition("t0", 45, 2);
                }
                this.needsRedraw = true;
                this.step = (this.memoKind + 1);
                break;
            case 1:
                if (updateMemoPage(this.mainLayout)) {
                    this.nextSceneHint = 4;
                    this.step = 11;
                }
                break;
            case 2:
                if (updateMemoPage(this.mainLayout)) {
                    this.nextSceneHint = 4;
                    this.step = 11;
                }
                break;
            case 3:
                // Up and down pick the sound or vibration row; left sets that row to 0 (on), right
                // to 1.
                if (this.lastAction == KEY_UP) {
                    this.menuCursor = 0;
                    this.needsRedraw = true;
                }
                if (this.lastAction == KEY_DOWN) {
                    this.menuCursor = 1;
                    this.needsRedraw = true;
                }
                if (this.lastAction == KEY_LEFT) {
                    if (this.menuCursor == 0) {
                        this.soundSetting = 0;
                    } else {
                        this.vibraSetting = 0;
                    }
                    this.needsRedraw = true;
                }
                if (this.lastAction == KEY_RIGHT) {
                    if (this.menuCursor == 0) {
                        this.soundSetting = 1;
                    } else {
                        this.vibraSetting = 1;
                    }
                    this.needsRedraw = true;
                }
                // Fire saves the settings; the right soft key leaves without saving, though the
                // changed values stay in effect in memory.
                if ((this.lastAction == KEY_FIRE) || (this.lastAction == KEY_SOFT_LEFT)) {
                    if (this.mainLayout != null) {
                        this.mainLayout.disableAll();
                    }
                    this.nextSceneHint = 4;
                    this.step = 11;
                    clearInput();
                    playSound(this.sndSelect, 1);
                    saveProgress();
                }
                if (this.lastAction == KEY_SOFT_RIGHT) {
                    if (this.mainLayout != null) {
                        this.mainLayout.disableAll();
                    }
                    this.nextSceneHint = 4;
                    this.step = 11;
                    clearInput();
                    playSound(this.sndSelect, 1);
                }
                break;
            case 4:
                if (updateMemoPage(this.mainLayout)) {
                    this.nextSceneHint = 4;
                    this.step = 11;
                }
                break;
            case 5:
                if ((this.lastAction == KEY_FIRE) || (this.lastAction == KEY_SOFT_LEFT)) {
                    if (this.mainLayout != null) {
                        this.mainLayout.disableAll();
                    }
                    this.optLayout.disableById(0);
                    this.nextSceneHint = 1;
                    this.step = 11;
                    clearInput();
                    playSound(this.sndSelect, 1);
                } else if (this.lastAction == KEY_SOFT_RIGHT) {
                    if (this.mainLayout != null) {
                        this.mainLayout.disableAll();
                    }
                    this.optLayout.disableById(0);
                    this.nextSceneHint = 1;
                    this.step = 11;
                    clearInput();
                    playSound(this.sndSelect, 1);
                }
                break;
            case 11:
                this.bgColor = 0;
                changeScene(0);
        }
    }

    /**
     * Sets the title, returns to page 0 and fills the first page. The page count is lines / 7 + 1
     * in integer math, so 15 lines give 3 pages; null lines give 0 pages.
     */
    protected void showMemo(String title, UiScene layout) {
        layout.setTextByName("t0", title);
        this.memoPage = 0;
        if (this.memoLines != null) {
            this.memoPages = (this.memoLines.length / 7 + 1);
            fillMemoLines(this.memoLines, layout);
        } else {
            this.memoPages = 0;
        }
        this.needsRedraw = true;
    }

    // Pages through the memo text; returns true when the memo is closed.
    protected boolean updateMemoPage(UiScene layout) {
        // Up and down clamp to the first and last page and refill the lines only when the page
        // actually changed.
        if (this.lastAction == KEY_UP) {
            this.memoPage -= 1;
            if (this.memoPage < 0) {
                this.memoPage = 0;
            } else {
                fillMemoLines(this.memoLines, layout);
                this.needsRedraw = true;
            }
        } else if (this.lastAction == KEY_DOWN) {
            this.memoPage += 1;
            if (this.memoPage >= this.memoPages) {
                this.memoPage = (this.memoPages - 1);
            } else {
                fillMemoLines(this.memoLines, layout);
                this.needsRedraw = true;
            }
        }
        if ((this.lastAction == KEY_FIRE) || (this.lastAction == KEY_SOFT_LEFT) || (this.lastAction == KEY_SOFT_RIGHT)) {
            if (layout != null) {
                layout.disableAll();
            }
            clearInput();
            playSound(this.sndSelect, 1);
            return true;
        }
        // Page arrows are drawn straight onto the canvas from this step, which works because paint
        // stores canvasGraphics before updateScene; in the other half of the blink both spots are
        // painted over with the page colour.
        if ((this.frameCount & 0x4) == 0) {
            if (this.memoPage > 0) {
                FrameImage.drawSharedImage(this.canvasGraphics, 110, 20, 25, 10, 9, 5);
            }
            if (this.memoPage < this.memoPages - 1) {
                FrameImage.drawSharedImage(this.canvasGraphics, 110, 108, 16, 10, 9, 5);
            }
        } else {
            this.canvasGraphics.setColor(208, 124, 25);
            this.canvasGraphics.fillRect(110, 20, 9, 5);
            this.canvasGraphics.fillRect(110, 108, 9, 5);
        }
        return false;
    }

    protected void fillMemoLines(String[] lines, UiScene layout) {
        if (lines == null) {
            return;
        }
        for (int i = 0; i < 7; i++) {
            int index = this.memoPage * 7 + i;
            if (index < lines.length) {
                layout.setTextByName("m" + i, lines[index]);
            } else {
                layout.setTextByName("m" + i, " ");
            }
        }
    }

    public void exitMemo() {
        this.mainLayout = null;
        this.optLayout = null;
        this.bgColor = 0;
        clearScreen(0);
    }

    /**
     * The options page extras are drawn on every frame at step 3: both labels and three markers,
     * the cursor at y 58 plus 16 per row and each setting marker at x 74 plus 25 per value, so
     * vibration set to 1 puts its marker at x 99.
     */
    public void drawMemo() {
        if (this.needsRedraw) {
            clearScreen(0xc0c0c0);
            this.mainLayout.paint(this.canvasGraphics);
            if (this.optLayout != null) {
                this.optLayout.paint(this.canvasGraphics);
            }
        }
        if (this.step == 3) {
            this.canvasGraphics.setColor(0, 0, 0);
            this.canvasGraphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
            this.canvasGraphics.drawString(GameText.menuLabels[31], 16, 53, Graphics.TOP | Graphics.LEFT);
            this.canvasGraphics.drawString(GameText.menuLabels[32], 16, 72, Graphics.TOP | Graphics.LEFT);
            FrameImage.drawSharedImage(this.canvasGraphics, 8, 58 + this.menuCursor * 16, 60, 0, 4, 8);
            FrameImage.drawSharedImage(this.canvasGraphics, 74 + this.soundSetting * 25, 58, 60, 0, 4, 8);
            FrameImage.drawSharedImage(this.canvasGraphics, 74 + this.vibraSetting * 25, 77, 60, 0, 4, 8);
        }
    }

    /**
     * Fills up to three ranking rows. The place label moves on only when a score is strictly lower
     * than the one above, so equal scores share a place: 150, 150, 50 use labels 27, 27 and 28. A
     * zero score hides its row, element i + 1.
     */
    protected void buildRankLayout() {
        int rankDisplay = 0;
        for (int i = 0; i < 3; i++) {
            if (this.rankScores[i] != 0) {
                if ((i > 0) && (this.rankScores[(i - 1)] > this.rankScores[i])) {
                    rankDisplay++;
                }
                this.optLayout.setValueByName("f" + i, this.rankFaces[i]);
                this.optLayout.setTextByName("r" + i, GameText.menuLabels[(27 + rankDisplay)]);
                this.optLayout.setTextByName("n" + i, GameText.characterNames[this.rankFaces[i]]);
                this.optLayout.setTextByName("c" + i, GameText.menuLabels[26]);
                this.optLayout.setTextByName("p" + i, String.valueOf(this.rankScores[i]));
            } else {
                this.optLayout.disableById(i + 1);
            }
        }
    }

    /**
     * Final screen loader in four calls: the "win" layout with the player's face and dialogue
     * label "42", then the image named by column 2 of the block's last row, stageOffset + 4.
     */
    public void initWinScreen() {
        switch (this.initStep) {
            case 0:
                this.loadStepCount = 3;
                this.initStep += 1;
                break;
            case 1:
                this.titleLayout = new UiScene("win");
                this.titleLayout.disableAll();
                this.titleLayout.enableById(0);
                this.titleLayout.setValueByName("face", this.enemyIndex);
                this.titleLayout.setTextByName("all", GameText.menuLabels[30]);
                this.dialogBox = new TypewriterBox(0, 100, 128, 28, 2, 4, 2);
                this.dialogBox.loadScript(this.playerFace);
                this.dialogBox.jumpToLabel("42");
                this.initStep += 1;
                break;
            case 2:
                this.stageSprite = new FrameImage(120, 80, "/s" + stageTable[(this.stageOffset + 4)][2] + ".png");
                this.initStep += 1;
                break;
            case 3:
                this.loading = false;
        }
    }

    /**
     * The dialogue until it ends, then a swapped image element until fire, then back to the main
     * menu.
     */
    public void updateWinScreen() {
        switch (this.step) {
            case 0:
                this.needsRedraw = true;
                this.step += 1;
                playSound(this.sndResult, 1);
                break;
            case 1:
                this.dialogBox.updateTyping();
                this.dialogBox.onKeyPressed(this.lastAction);
                if (this.dialogBox.hasEnded()) {
                    this.titleLayout.disableById(0);
                    this.titleLayout.enableById(3);
                    this.needsRedraw = true;
                    this.step += 1;
                    playSound(this.sndSelect, 1);
                }
                break;
            case 2:
                if ((this.lastAction == KEY_FIRE) || (this.lastAction == KEY_SOFT_LEFT)) {
                    clearInput();
                    playSound(this.sndSelect, 1);
                    this.step += 1;
                }
                break;
            case 3:
                this.nextSceneHint = 1;
                changeScene(0);
        }
    }

    public void exitWinScreen() {
        this.titleLayout = null;
        this.dialogBox = null;
        this.stageSprite = null;
        clearScreen(0);
    }

    public void drawWin() {
        if (this.needsRedraw) {
            if (this.stageSprite != null) {
                // The frame drawn is the same stageTable value that chose the image file.
                this.stageSprite.drawFrame(this.canvasGraphics, 4, 10, stageTable[(this.stageOffset + 4)][2]);
            }
        }
        this.titleLayout.paint(this.canvasGraphics);
        this.dialogBox.paint(this.canvasGraphics);
    }

    /**
     * Writes both stores. With no settings record yet, it first creates a zeroed 20-byte record
     * and seeds the ranking with face 0 at 150, 100 and 50. The ranking goes into a fresh 20-byte
     * record, faces at bytes 3 to 5 and scores at bytes 12 to 14, one byte each, so scores from
     * 128 to 255 are stored as negative bytes.
     */
    protected void saveProgress() {
        byte[] rankTable = new byte[20];
        if (this.saveData == null) {
            this.saveData = new byte[20];
            this.rankFaces[0] = 0;
            this.rankScores[0] = 150;
            this.rankFaces[1] = 0;
            this.rankScores[1] = 100;
            this.rankFaces[2] = 0;
            this.rankScores[2] = 50;
            for (int i = 0; i < 20; i++) {
                this.saveData[i] = 0;
                rankTable[i] = 0;
            }
        }
        for (int i = 0; i < 3; i++) {
            rankTable[(3 + i)] = ((byte) this.rankFaces[i]);
            rankTable[(12 + i)] = ((byte) this.rankScores[i]);
        }
        this.saveData[9] = ((byte) this.soundSetting);
        this.saveData[10] = ((byte) this.vibraSetting);
        writeRecord("save_data", this.saveData, 1);
        writeRecord("save_rank", rankTable, 1);
    }

    /**
     * Undoes the plus-1 storage of the saved face and stage and rebuilds stage play from them.
     * Example: bytes 2 and 3 give face 1 and stage 2, stageOffset 5, row 7 and opponent face 3.
     */
    protected void restoreStage() {
        this.playerFace = (this.saveData[1] - 1);
        this.stageIndex = (this.saveData[2] - 1);
        this.enemyIndex = this.playerFace;
        setStageBase();
        this.enemyFace = stageTable[(this.stageOffset + this.stageIndex)][1];
    }

    /**
     * Reads both stores into saveData, the ranking arrays and the two settings; both records have
     * to exist, as saveProgress writes them together.
     */
    protected void loadSaveData() {
        this.saveData = readRecord("save_data");
        byte[] rankTable = readRecord("save_rank");
        for (int i = 0; i < 3; i++) {
            this.rankFaces[i] = rankTable[(3 + i)];
            this.rankScores[i] = rankTable[(12 + i)];
            // Scores are stored as unsigned bytes.
            if (this.rankScores[i] < 0) {
                // Example: 150 is stored as -106 and comes back as -106 + 256 = 150.
                this.rankScores[i] = (256 + this.rankScores[i]);
            }
            System.out.println(this.rankScores[i]);
        }
        this.soundSetting = this.saveData[9];
        this.vibraSetting = this.saveData[10];
    }

    /**
     * Opening without create fails for a missing store, so any exception counts as absent.
     */
    protected boolean hasRecordStore(String recordName) {
        try {
            RecordStore store = RecordStore.openRecordStore(recordName, false);
            store.closeRecordStore();
            return true;
        } catch (Exception error) {
        }
        return false;
    }

    /**
     * Returns record 1 of the store, or null on any failure, a missing store included.
     */
    protected byte[] readRecord(String recordName) {
        byte[] data = null;
        try {
            RecordStore store = RecordStore.openRecordStore(recordName, false);
            data = store.getRecord(1);
            store.closeRecordStore();
        } catch (Exception error) {
            data = null;
        }
        return data;
    }

    // Creates the store with the data if it does not exist yet, else overwrites record 1 when asked.
    protected boolean writeRecord(String recordName, byte[] data, int record) {
        RecordStore store;
        try {
            store = RecordStore.openRecordStore(recordName, false);
        } catch (Exception error) {
            try {
                // The first addRecord in a new store gets record id 1, the id that readRecord and
                // later updates use.
                RecordStore created = RecordStore.openRecordStore(recordName, true);
                created.addRecord(data, 0, data.length);
                created.closeRecordStore();
                return true;
            } catch (Exception error2) {
                return false;
            }
        }
        try {
            // Only record 1 is overwritten; errors during the update are swallowed and the method
            // still returns true.
            if (record == 1) {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception error) {
        }
        return true;
    }
}
