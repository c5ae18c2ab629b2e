/*
 * Loads one named scene from the /globj.txt resource and draws it: the constructor scans lines
 * until "%" plus the scene name, reads a sprite count and that many "file,frameWidth,frameHeight"
 * lines, then an entry count and that many comma-separated entry lines. Each entry is stored
 * across parallel arrays at the same index, and its type string (a, ap, c, num, window) fixes what
 * its params row holds and which draw method renders it. paint draws every enabled entry at the
 * scene offset, while the name- and id-based setters change entries between frames. The stream and
 * cursor are used only while the constructor parses; the stream is closed and dropped when it
 * finishes.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

class UiScene {
   // 全局偏移
   protected int offsetX = 0;
   protected int offsetY = 0;

   // 是否可见
   public boolean visible = true;

   // 精灵资源表
   protected FrameImage[] sprites;
   /**
    * Number of sprite lines read; an "a" entry whose sprite index is not below this gets no image.
    */
   protected int spriteCount;

   // 元素数量
   protected int entryCount;

   // 元素类型常量
   protected static final int TYPE_SPRITE = 0;       // a - 精灵
   protected static final int TYPE_SPRITE_PLAIN = 1; // ap
   protected static final int TYPE_TEXT = 2;         // c - 文字
   protected static final int TYPE_NUMBER = 3;       // num - 数字
   protected static final int TYPE_RECT = 4;         // window - 矩形

   // 每个元素的属性
   protected String[] names;
   /**
    * Not unique: enableById and disableById switch every entry sharing an id.
    */
   protected int[] ids;
   protected int[] types;
   protected int[] xs;
   protected int[] ys;
   /**
    * Offset last passed to drawEntry, stored per entry and added to xs and ys by every draw
    * method.
    */
   protected int[] originX;
   protected int[] originY;
   /**
    * Starts from the "s" flag in the entry line; disabled entries are skipped when drawn but still
    * get their origin updated.
    */
   protected boolean[] enabled;

   // 特有参数 - 用于存储不同类型的参数
   protected int[][] params;

   // 文字内容数组
   protected String[] texts;

   // 精灵引用数组
   protected FrameImage[] images;

   // 辅助变量
   protected int unusedCount;
   /**
    * Index of the next token while parsing one entry; parseEntryFields sets it to 1 and each type
    * parser advances it, so type parameters must follow the six base fields.
    */
   protected int cursor;
   InputStream stream;

   // 构造函数
   public UiScene(String sceneName) {
      loadFile();
      
      // 定位到指定场景
      String tag = "%" + sceneName;
      // Only an exact line match counts; if the tag is absent, readLine ends with null and
      // line.equals throws a NullPointerException.
      String line = readLine();
      while (!line.equals(tag)) {
         line = readLine();
      }

      // 读取精灵资源
      spriteCount = Integer.parseInt(readLine());
      sprites = new FrameImage[spriteCount];
      for (int i = 0; i < spriteCount; i++) {
         String[] parts = GameText.split(readLine(), ',');
         String fileName = parts[0];
         int frameWidth = Integer.parseInt(parts[1]);
         int frameHeight = Integer.parseInt(parts[2]);
         sprites[i] = new FrameImage(frameWidth, frameHeight, "/" + fileName + ".png");
      }

      // 读取元素数量
      entryCount = Integer.parseInt(readLine());
      // Arrays must exist before parseEntry, which writes into them by index.
      allocate(entryCount);

      // 解析每个元素
      for (int i = 0; i < entryCount; i++) {
         String[] parts = GameText.split(readLine(), ',');
         parseEntry(i, parts);
      }

      // A failure while closing is ignored; the scene is already fully parsed.
      try {
         stream.close();
      } catch (Exception e) {
      }
      stream = null;
   }

   // 设置偏移
   public void setOffset(int x, int y) {
      offsetX = x;
      offsetY = y;
   }

   // 隐藏
   public void hide() {
      visible = false;
   }

   // 显示
   public void show() {
      visible = true;
   }

   // 空实现
   protected void onAttach() {
   }

   // 绘制所有可见元素
   protected void paint(Graphics g) {
      // Only paint honours visible; paintByName draws regardless.
      if (!visible) {
         return;
      }
      for (int i = 0; i < entryCount; i++) {
         drawEntry(i, g, offsetX, offsetY);
      }
   }

   // 绘制名字匹配的元素
   public void paintByName(Graphics g, String name) {
      // Draws every entry carrying the name, not just the first.
      for (int i = 0; i < entryCount; i++) {
         if (matchesName(i, name)) {
            drawEntry(i, g, offsetX, offsetY);
         }
      }
   }

   // 根据名字查找元素索引
   public int indexOf(String name) {
      // Returns the first match, or -1 when no entry has the name.
      for (int i = 0; i < entryCount; i++) {
         if (matchesName(i, name)) {
            return i;
         }
      }
      return -1;
   }

   // 启用指定名字的元素
   public void enable(String name) {
      int index = indexOf(name);
      if (index != -1) {
         enabled[index] = true;
      }
   }

   // 禁用指定名字的元素
   public void disable(String name) {
      int index = indexOf(name);
      if (index != -1) {
         enabled[index] = false;
      }
   }

   // 启用指定id的所有元素
   public void enableById(int id) {
      for (int i = 0; i < entryCount; i++) {
         enableIfId(i, id);
      }
   }

   // 禁用指定id的所有元素
   public void disableById(int id) {
      for (int i = 0; i < entryCount; i++) {
         disableIfId(i, id);
      }
   }

   // 禁用所有元素
   public void disableAll() {
      for (int i = 0; i < entryCount; i++) {
         enabled[i] = false;
      }
   }

   // 设置位置
   public void setPosition(String name, int x, int y) {
      // Unlike enable, disable and setValueByName, these setters have no -1 check, so an unknown
      // name throws ArrayIndexOutOfBoundsException.
      int index = indexOf(name);
      xs[index] = x;
      ys[index] = y;
   }

   // 设置文字内容
   public void setTextByName(String name, String text) {
      int index = indexOf(name);
      setText(index, text);
   }

   // 设置第一个参数（用于数字和矩形）
   public void setFirstParamByName(String name, int value) {
      // Param 0 is the shown value for num entries and the width for window entries; param 1 is
      // the colour for num entries and the height for window entries.
      int index = indexOf(name);
      setFirstParam(index, value);
   }

   // 设置第二个参数（用于数字和矩形）
   public void setSecondParamByName(String name, int value) {
      int index = indexOf(name);
      setSecondParam(index, value);
   }

   // 设置值（用于精灵图片帧）
   public void setValueByName(String name, int value) {
      // Param 1 is the frame index drawn for "a" entries; "ap" entries do not read it when drawn.
      int index = indexOf(name);
      if (index != -1) {
         setValue(index, value);
      }
   }

   // 设置精灵图片引用
   public void setImageByName(String name, FrameImage image) {
      int index = indexOf(name);
      setImage(index, image);
   }

   // 解析并初始化单个元素
   protected void parseEntry(int index, String[] args) {
      int typeId = -1;
      String typeStr = args[0];

      // An entry line runs type,id,name,x,y,flag followed by the type's own fields.
      if (typeStr.equals("a")) {
         typeId = TYPE_SPRITE;
      } else if (typeStr.equals("ap")) {
         typeId = TYPE_SPRITE_PLAIN;
      } else if (typeStr.equals("c")) {
         typeId = TYPE_TEXT;
      } else if (typeStr.equals("num")) {
         typeId = TYPE_NUMBER;
      } else if (typeStr.equals("window")) {
         typeId = TYPE_RECT;
      } else if (typeStr.equals("messwin")) {
         // A messwin line keeps its slot at the array defaults: type 0, id 0, no name, disabled
         // and no params row.
         return;
      }

      // An unrecognised type gets typeId -1: the base fields are still read, but no params row is
      // made and drawEntry draws nothing for it.
      parseEntryFields(index, args, typeId);
   }

   // 分配数组
   protected void allocate(int size) {
      names = new String[size];
      ids = new int[size];
      types = new int[size];
      xs = new int[size];
      ys = new int[size];
      originX = new int[size];
      originY = new int[size];
      enabled = new boolean[size];
      params = new int[size][];
      texts = new String[size];
      images = new FrameImage[size];
   }

   // 填充基础字段并按类型追加特有参数
   protected void parseEntryFields(int index, String[] tokens, int type) {
      cursor = 1;
      types[index] = type;
      ids[index] = Integer.parseInt(tokens[cursor++]);
      names[index] = tokens[cursor++];
      xs[index] = Integer.parseInt(tokens[cursor++]);
      ys[index] = Integer.parseInt(tokens[cursor++]);
      originX[index] = 0;
      originY[index] = 0;

      // Only the exact string "s" enables the entry; any other token leaves it disabled.
      if (tokens[cursor++].equals("s")) {
         enabled[index] = true;
      } else {
         enabled[index] = false;
      }

      switch (type) {
         case TYPE_SPRITE:
            parseImageParams(index, tokens, false);
            break;
         case TYPE_SPRITE_PLAIN:
            parseImageParams(index, tokens, true);
            break;
         case TYPE_TEXT:
            parseTextParams(index, tokens);
            break;
         case TYPE_NUMBER:
            parseNumberParams(index, tokens);
            break;
         case TYPE_RECT:
            parseRectParams(index, tokens);
            break;
      }
   }

   // 判断名字是否匹配
   protected boolean matchesName(int index, String name) {
      return name.equals(names[index]);
   }

   // 如果id匹配则启用
   protected void enableIfId(int index, int id) {
      if (ids[index] == id) {
         enabled[index] = true;
      }
   }

   // 如果id匹配则禁用
   protected void disableIfId(int index, int id) {
      if (ids[index] == id) {
         enabled[index] = false;
      }
   }

   // 渲染指定索引的元素
   protected void drawEntry(int index, Graphics g, int dx, int dy) {
      // The origin is stored before the enabled check, so a disabled entry still tracks the latest
      // offset.
      originX[index] = dx;
      originY[index] = dy;

      if (!enabled[index]) {
         return;
      }

      switch (types[index]) {
         case TYPE_SPRITE:
         case TYPE_SPRITE_PLAIN:
            drawImage(index, g);
            break;
         case TYPE_TEXT:
            drawShadowText(index, g);
            break;
         case TYPE_NUMBER:
            drawNumber(index, g);
            break;
         case TYPE_RECT:
            drawRect(index, g);
            break;
      }
   }

   // ========== 图像类型相关方法 ==========

   // 解析图像类型参数
   protected void parseImageParams(int index, String[] tokens, boolean plainInit) {
      params[index] = new int[6];
      if (!plainInit) {
         // a 类型：使用精灵资源
         int spriteId = params[index][0] = Integer.parseInt(tokens[cursor++]);
         params[index][1] = Integer.parseInt(tokens[cursor++]);
         if (spriteId < spriteCount) {
            images[index] = sprites[spriteId];
         }
      } else {
         // ap 类型：不引用精灵，保存四个参数
         params[index][0] = -1;
         // param 0 of -1 marks the shared-image path in drawImage; each value is cut to a signed
         // byte, so 200 is stored as -56.
         params[index][2] = (byte) Integer.parseInt(tokens[cursor++]);
         params[index][3] = (byte) Integer.parseInt(tokens[cursor++]);
         params[index][4] = (byte) Integer.parseInt(tokens[cursor++]);
         params[index][5] = (byte) Integer.parseInt(tokens[cursor++]);
      }
   }

   // 设置精灵引用
   public void setImage(int index, FrameImage sprite) {
      images[index] = sprite;
   }

   // 设置帧值
   public void setValue(int index, int value) {
      params[index][1] = value;
   }

   // 绘制图像
   protected void drawImage(int index, Graphics g) {
      // The -1 marker set by parseImageParams picks between the entry's own sprite frame and the
      // shared-image call.
      if (params[index][0] != -1) {
         if (images[index] != null) {
            images[index].drawFrame(g, xs[index] + originX[index], ys[index] + originY[index], params[index][1]);
         }
      } else {
         FrameImage.drawSharedImage(g, xs[index] + originX[index], ys[index] + originY[index], params[index][2], params[index][3], params[index][4], params[index][5]);
      }
   }

   // ========== 文字类型相关方法 ==========

   // 解析文字类型参数
   protected void parseTextParams(int index, String[] tokens) {
      params[index] = new int[2];
      texts[index] = tokens[cursor++];
      // The colour is read as hex, so "ffffff" gives white; the text itself cannot hold a comma
      // because lines are split on commas.
      params[index][0] = Integer.parseInt(tokens[cursor++], 16);
      params[index][1] = Integer.parseInt(tokens[cursor++]);
   }

   // 设置文字内容
   protected void setText(int index, String text) {
      texts[index] = text;
   }

   // 绘制文字（特殊颜色值时绘制白色描边的黑色文字）
   protected void drawShadowText(int index, Graphics g) {
      // Size code 0 is medium and 2 large, anything else small; yOffset is the font height minus a
      // base of 16, 20 or 13 and is taken off y, so a font taller than its base is drawn that many
      // pixels higher.
      int color = params[index][0];
      int fontSize;
      int yOffset;

      // Code 0 gives SIZE_MEDIUM, 2 gives SIZE_LARGE, anything else SIZE_SMALL. yOffset is taken
      // off the y position.
      switch (params[index][1]) {
         case 0:  // 中字体
            fontSize = Font.SIZE_MEDIUM;
            yOffset = PokerCanvas.mediumFontHeight - 16;
            break;
         case 2:  // 大字体
            fontSize = Font.SIZE_LARGE;
            yOffset = PokerCanvas.largeFontHeight - 20;
            break;
         default: // 小字体
            fontSize = Font.SIZE_SMALL;
            yOffset = PokerCanvas.smallFontHeight - 13;
            break;
      }

      g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, fontSize));
      // Colour 0x555555 switches to outline mode: eight white copies offset by one pixel in every
      // direction, then the black text on top.
      if (color != 0x555555) {
         // 普通颜色文字
         g.setColor(color);
         g.drawString(texts[index], xs[index] + originX[index], ys[index] + originY[index] - yOffset, Graphics.TOP | Graphics.LEFT);
      } else {
         // 特殊颜色值：白色描边加黑色文字
         g.setColor(0xffffff);
         // 白色描边（四方向）
         g.drawString(texts[index], xs[index] + originX[index], ys[index] + originY[index] - yOffset - 1, Graphics.TOP | Graphics.LEFT);
         g.drawString(texts[index], xs[index] + originX[index], ys[index] + originY[index] - yOffset + 1, Graphics.TOP | Graphics.LEFT);
         g.drawString(texts[index], xs[index] + originX[index] - 1, ys[index] + originY[index] - yOffset, Graphics.TOP | Graphics.LEFT);
         g.drawString(texts[index], xs[index] + originX[index] + 1, ys[index] + originY[index] - yOffset, Graphics.TOP | Graphics.LEFT);
         // 白色描边（四角）
         g.drawString(texts[index], xs[index] + originX[index] - 1, ys[index] + originY[index] - yOffset - 1, Graphics.TOP | Graphics.LEFT);
         g.drawString(texts[index], xs[index] + originX[index] + 1, ys[index] + originY[index] - yOffset + 1, Graphics.TOP | Graphics.LEFT);
         g.drawString(texts[index], xs[index] + originX[index] - 1, ys[index] + originY[index] - yOffset + 1, Graphics.TOP | Graphics.LEFT);
         g.drawString(texts[index], xs[index] + originX[index] + 1, ys[index] + originY[index] - yOffset - 1, Graphics.TOP | Graphics.LEFT);
         // 黑色文字
         g.setColor(0x000000);
         g.drawString(texts[index], xs[index] + originX[index], ys[index] + originY[index] - yOffset, Graphics.TOP | Graphics.LEFT);
      }
   }

   // ========== 数字类型相关方法 ==========

   // 解析数字类型参数
   protected void parseNumberParams(int index, String[] tokens) {
      params[index] = new int[4];
      params[index][0] = Integer.parseInt(tokens[cursor++]);
      params[index][1] = Integer.parseInt(tokens[cursor++], 16);
      params[index][2] = Integer.parseInt(tokens[cursor++]);
      params[index][3] = Integer.parseInt(tokens[cursor++]);
   }

   // 设置第一个参数
   public void setFirstParam(int index, int value) {
      params[index][0] = value;
   }

   // 设置第二个参数
   public void setSecondParam(int index, int value) {
      params[index][1] = value;
   }

   // 绘制数字
   protected void drawNumber(int index, Graphics g) {
      String numStr = String.valueOf(params[index][0]);
      int color = params[index][1];
      int drawX = xs[index] + originX[index];
      int drawY = ys[index] + originY[index];

      // Param 2 of 0 shifts the number left by 6 pixels per character, so "150" starts 18 pixels
      // left of x; other values draw from x.
      if (params[index][2] == 0) {
         drawX -= numStr.length() * 6;
      }

      int fontSize;
      int yOffset;
      // Size codes differ from text entries: here 1 is small, 2 large and any other value medium.
      switch (params[index][3]) {
         case 1:
            fontSize = Font.SIZE_SMALL;
            yOffset = PokerCanvas.smallFontHeight - 16;
            break;
         case 2:
            fontSize = Font.SIZE_LARGE;
            yOffset = PokerCanvas.largeFontHeight - 16;
            break;
         default:
            fontSize = Font.SIZE_MEDIUM;
            yOffset = PokerCanvas.mediumFontHeight - 16;
            break;
      }

      g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, fontSize));
      // Splits the packed 0xRRGGBB value into its three components for setColor.
      int r = (color >> 16) & 0xff;
      int gVal = (color >> 8) & 0xff;
      int b = color & 0xff;
      g.setColor(r, gVal, b);
      // Only half of yOffset is subtracted here, whereas text entries subtract all of it.
      g.drawString(numStr, drawX, drawY - yOffset / 2, Graphics.TOP | Graphics.LEFT);
   }

   // ========== 矩形类型相关方法 ==========

   // 解析矩形类型参数
   protected void parseRectParams(int index, String[] tokens) {
      // Fields are width, height, hex border colour and hex fill colour, in that order.
      params[index] = new int[4];
      params[index][0] = Integer.parseInt(tokens[cursor++]);
      params[index][1] = Integer.parseInt(tokens[cursor++]);
      params[index][2] = Integer.parseInt(tokens[cursor++], 16);
      params[index][3] = Integer.parseInt(tokens[cursor++], 16);
   }

   // 绘制矩形（先填充再描边）
   protected void drawRect(int index, Graphics g) {
      int drawX = xs[index] + originX[index];
      int drawY = ys[index] + originY[index];
      g.setColor(params[index][3]);
      g.fillRect(drawX, drawY, params[index][0], params[index][1]);
      g.setColor(params[index][2]);
      // MIDP drawRect covers width plus one pixels, so subtracting 1 makes the border sit on the
      // same width by height area as the fill.
      g.drawRect(drawX, drawY, params[index][0] - 1, params[index][1] - 1);
   }

   // ========== IO帮助方法 ==========

   // 加载文件
   protected void loadFile() {
      try {
         // Any exception is ignored here.
         stream = getClass().getResourceAsStream("/globj.txt");
      } catch (Exception e) {
      }
   }

   // 读取一行（直到\r为止）
   protected String readLine() {
      String line = "";
      try {
         int ch = stream.read();
         // The end of the file ends the line; with nothing read before it, null comes back.
         if (ch == -1) {
            return null;
         }
         // Each byte becomes one char, so only single-byte characters come through as written.
         while ((ch != '\r') && (ch != -1)) {
            line = line + (char) ch;
            ch = stream.read();
         }
         // Drops the byte after the '\r', which in a CRLF file is the '\n'.
         stream.skip(1L);
      } catch (Exception e) {
      }
      return line;
   }
}
