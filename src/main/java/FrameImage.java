/*
 * Draws frames cut from a sprite-sheet image laid out as a grid, read left to right and then top
 * to bottom, by clipping to one cell and shifting the whole image so that cell lands at the target
 * point. Each instance owns one image, while the static methods work on a single shared image that
 * is loaded once and then drawn in clipped pieces or tiled across the screen. Both clipped paths
 * reset the clip to the PokerCanvas clip size afterwards, so later drawing is not confined to the
 * last cell.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class FrameImage {
    /**
     * 动画基类
     */

    protected static Image sharedImage = null;
    protected Image image;
    protected int imageWidth, imageHeight;
    protected int frameWidth, frameHeight;
    protected int columns, frameCount;

    public FrameImage(int wFrame, int hFrame, String resName){
        try{
            this.image = null;
            this.image = Image.createImage(resName);
        } catch(Exception e){ }
        this.imageWidth = this.image.getWidth();
        this.imageHeight = this.image.getHeight();
        // A frame size of zero means the whole image is one frame. For example, a 96x32 image with
        // 32x32 frames gives three columns and a frameCount of 3.
        if(wFrame == 0) wFrame = imageWidth;
        if(hFrame == 0) hFrame = imageHeight;
        this.frameWidth = wFrame;
        this.frameHeight = hFrame;
        this.columns = imageWidth / wFrame;
        this.frameCount = (imageWidth / wFrame) * (imageHeight / hFrame);
    }
    public FrameImage(int wFrame, int hFrame, Image img){
        this.image = img;
        this.imageWidth = this.image.getWidth();
        this.imageHeight = this.image.getHeight();
        if(wFrame == 0) wFrame = imageWidth;
        if(hFrame == 0) hFrame = imageHeight;
        this.frameWidth = wFrame;
        this.frameHeight = hFrame;
        this.columns = imageWidth / wFrame;
        this.frameCount = (imageWidth / wFrame) * (imageHeight / hFrame);
    }
    public void drawFrame(Graphics g, int x, int y, int aFrame){
        if(aFrame >= 0 && aFrame < frameCount){
            if(frameCount > 1){
                g.setClip(x, y, frameWidth, frameHeight);
                // Frame 4 with three columns and 32x32 cells sits at column 1, row 1, so the image
                // is drawn at x-32, y-32. Anchor 20 is TOP|LEFT.
                g.drawImage(image, x - (aFrame % columns) * frameWidth,
                        y - (aFrame / columns) * frameHeight,
                        20);
                g.setClip(0, 0, PokerCanvas.clipWidth, PokerCanvas.clipHeight);
            }else{
                g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }
    /**
     * Repeats the instance image from the origin in whole-image steps until the w by h area is
     * covered, so the last row and column may overrun it.
     */
    public void tileImage(Graphics g, int w, int h){
        for(int y = 0; y < h; y += this.imageHeight){
            for(int x = 0; x < w; x += this.imageWidth){
                g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    public static void loadSharedImage(String resName){
        try{
            sharedImage = null;
            sharedImage = Image.createImage(resName);
        } catch(Exception e){ }
    }

    public static void releaseSharedImage(){
        sharedImage = null;
    }

    /**
     * 绘制已加载的共享图片（即加载一次、绘制多次的图片）
     */
    public static void drawSharedImage(Graphics g, int x, int y, int xSrc,
            int ySrc, int w, int h){
        if(sharedImage != null){
            g.setClip(x, y, w, h);
            g.drawImage(sharedImage, x-xSrc, y-ySrc, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, PokerCanvas.clipWidth, PokerCanvas.clipHeight);
        }
    }

    /**
     * 平铺整个屏幕所加载的共享图片
     */
    public static void tileSharedImage(Graphics g, int xSrc, int ySrc,
            int w, int h){
        for(int y = 0; y < PokerCanvas.clipHeight; y += h){
            for(int x = 0; x < PokerCanvas.clipWidth; x += w){
                drawSharedImage(g, x, y, xSrc, ySrc, w, h);
            }
        }
    }
}
