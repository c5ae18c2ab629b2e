/*
 * Shows script text one character at a time in a box with a fixed number of rows. Each script
 * entry fills one row, and when the rows are used up the page waits for the fire key. loadScript
 * fills the entries from GameText but leaves the box ended, so jumpToLabel must follow to place
 * the cursor after a label and clear the rows before typing starts. updateTyping advances the text
 * on each call, onKeyPressed either completes the page at once through finishPage or clears a
 * completed page, and paint draws only the rows typed so far.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

class TypewriterBox {
/**
 * 打字机式文本显示盒子类
 * 拥有内容自动滚动功能
 */
    //基本属性
    protected int boxX, boxY;       //显示盒子坐标
    protected int boxWidth, boxHeight;  //显示盒子大小
    public int backColor;           //背景色（RGB）
    protected String script[];      //剧本（即一个或多个标签）
    protected int scriptLength;     //剧本总长
    protected int charIndex;        //字符索引（当前显示的字符位置）
    protected int scriptIndex;      //剧本索引（当前剧本索引）
    protected String lines[];       //存放文本行
    protected int lineCount;        //行总数
    protected int currentLine;      //当前行索引

    //文本段属性
    protected int textX, textY;     //文本相对盒子的偏移位置
    protected int textColor;        //文本颜色（RGB）
    protected int lineSpacing;      //行间距

    //控制属性
    protected int charDelay;        //字符出现延时，以帧为单位
    protected boolean finished;     //当前页面是否完成
    protected boolean ended;        //剧本是否结束
    
    public TypewriterBox(int x, int y, int w, int h, int cLines, int sColor, int aType){
        boxX = x; boxY = y;
        boxWidth = w; boxHeight = h;
        backColor = 0xFFFFFF;
        charIndex = 0; scriptIndex = 0;
        lines = new String[cLines];
        for(int i = 0; i < cLines; i ++)
            lines[i] = new String();
        lineCount = cLines; currentLine = 0;
        textX = 4; textY = 4;
        textColor = 0x000000;
        lineSpacing = 12;
        charDelay = 0;
        finished = false;
        ended = false;
        script = null;
    }
    
    /**
     * 在显示盒子中更新文本
     */
    protected void updateTyping(){
        if(script == null) return;

        if((finished == true) || (ended == true))
            return;

        // Each call adds one character of the current entry, since charDelay is reset to 0 after
        // every step. For an entry "Hi", two calls type H and i, and the third moves to the next
        // row and entry.
        String line = script[scriptIndex];

        //字符出现频率控制
        charDelay --;
        if(charDelay <= 0){
            //从当前标签列出一个字符
            if(charIndex < line.length()){
                lines[currentLine] = lines[currentLine] + line.substring(charIndex, charIndex+1);
                charIndex ++;
            }
            //当前剧本列表打印完毕，换行并检查
            else{
                //检查是否需要跳到下一行
                currentLine ++;
                //是否到达末尾
                if(currentLine >= this.lineCount){
                    // Keeps currentLine a valid row, so paint's loop, which reads up to
                    // currentLine, stays inside lines.
                    currentLine = this.lineCount - 1;
                    finished = true;    //需要等待换页
                }
                //列表索引归零
                charIndex = 0;
                //检查是否到达剧本末尾
                scriptIndex += 1;   //指向下一剧本
                if(script[scriptIndex].equals("end") || (scriptIndex >= scriptLength)){
                    ended = true;   //结束剧本播放
                    finished = true;    //需要重新播放剧本以归零
                }
            }
            charDelay = 0;
        }

    }

    public void onKeyPressed(int key){
        switch(key){
            case PokerCanvas.KEY_FIRE:
                if(finished == true){
                    finished = false;
                    // Clearing a finished page leaves ended as it was, so after the last page this
                    // makes hasEnded return true.
                    for(int i = 0; i < lineCount; i ++)
                        lines[i] = new String();
                    currentLine = 0;
                }else
                    finishPage();
        }
    }

    protected void paint(Graphics g){
        g.setColor(backColor);
        g.fillRect(boxX, boxY, boxWidth, boxHeight);    //背景
        g.setColor(textColor);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        //绘制句子
        int x = boxX + textX, y = boxY + textY;
        for(int i = 0; i < currentLine+1; i ++){
            g.drawString(lines[i], x, y, Graphics.TOP | Graphics.LEFT);
            y += lineSpacing;
        }
    }

    public boolean isFinished(){
        return finished;
    }

    /**
     * 立刻完成当前页面
     */
    public void finishPage(){
        if(script == null) return;
        // Each remaining row takes one whole script entry; rows past the label's "end" or past
        // scriptLength are set to empty strings.
        for(int i = currentLine; i < lineCount; i ++){
            // The partly typed current row is overwritten by the whole entry at scriptIndex, which
            // has not yet advanced for that row.
            if((scriptIndex < scriptLength) && !script[scriptIndex].equals("end"))
                lines[i] = script[scriptIndex ++];
            else
                lines[i] = "";
        }
        currentLine = lineCount - 1;
        finished = true;
        charIndex = 0;
        if(script[scriptIndex].equals("end") || (scriptIndex >= scriptLength)){
            ended = true;
        }
    }

    /**
     * 是否结束播放
     */
    public boolean hasEnded(){
        // Returns true only once the last page has been dismissed; while a finished page is still
        // shown, the end is not reported.
        if(finished == true)
            return false;
        else
            return ended;
    }

    /**
     * 从资源文件中读入剧本
     */
    public void loadScript(int rcIndex){
        GameText gt = new GameText(rcIndex);
        this.script = gt.getItems();
        // scriptLength is one less than the item count, so jumpToLabel's search skips the last
        // item.
        this.scriptLength = gt.getCount() - 1;
        charIndex = 0; scriptIndex = 0; currentLine = 0;
        ended = true;
    }

    /**
     * 从剧本中定位到标签
     */
    public void jumpToLabel(String label){
        if(script != null){
            for(int i = 0; i < scriptLength; i ++){
                if(script[i].equals(label)){
                    // If the label is not found, scriptIndex stays where it was, yet the rows are
                    // still cleared and typing resumes.
                    scriptIndex = i + 1;    //标签下一项
                    break;
                }
            }
        }
        //清除剩余字符
        for(int i = 0; i < lineCount; i ++)
            lines[i] = new String();

        charIndex = 0;
        currentLine = 0;
        finished = false;
        ended = false;
    }
}
