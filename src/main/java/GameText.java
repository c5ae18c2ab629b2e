/**
 * Holds the game's fixed Chinese text as static string tables, and lets each instance walk one
 * dialog table with a cursor. The constructor picks a table by type number and resets count and
 * cursor. getItemAt jumps to an index, and next then reads onward from there, so the two share the
 * cursor. Dialog tables are flat: each block opens with a key string, runs its text lines, and
 * closes with "end", so a reader calls next until it gets "end". A static split helper cuts a
 * string on one delimiter character.
 */
class GameText {

    protected final static int bufferSize = 2048;
    /**
     * The array chosen in the constructor is the static table itself, not a copy, so changing the
     * array that getItems returns changes the shared table for every instance.
     */
    protected String[] items;
    protected int count; // 项目总数
    /**
     * Index of the entry next() returns; it runs from 0 up to count and is also moved by
     * getItemAt.
     */
    protected int cursor; // 游标

    public final static String[] characterNames = new String[] {
            "曹操", "孙权", "刘备", "仲达",
            "周瑜", "孔明", "兵  "
    };

    /**
     * Each entry pads the personal name with spaces before the second name so the two columns line
     * up.
     */
    public final static String[] generalFullNames = new String[] {
            "曹操    孟德", "孙权    仲谋",
            "刘备    玄德", "司马懿  仲达",
            "周瑜    公谨", "诸葛亮  孔明"
    };

    public final static String[] battleNames = new String[] {
            "战役演练", "赤壁之战",
            "合肥之战", "街亭之战",
            "五丈原之战", "樊城之战",
            "夷陵之战", "长板坡之役"
    };

    public final static String[] kingdomNames = new String[] {
            "魏", "吴", "蜀"
    };

    /**
     * Hand type names in the reverse of the order in which rulesText describes them, running from
     * 散牌 up to 王牌.
     */
    public final static String[] handNames = new String[] {
            "散牌", "对子", "两对", "三条",
            "顺子", "同花", "三条一对", "四条",
            "同花顺", "王牌"
    };

    public final static String[] menuLabels = new String[] {
            "游戏规则", "游戏介绍", "游戏设置", "客服热线", "排行榜",
            "国篇", "保存么？", "载入么？", "选择自己的形象", "选择对战形象", "现在读数据",
            "第", "赌注", "叫牌", "加注", "放弃", "加注", "好", "剩余", "胜利",
            "输", "是", "不是", "玩家", "对", "关", "得分", "第一名", "第二名", "第三名",
            "统一全国", "音效", "震动", "按任意键开始"
    };

    /**
     * Most blocks hold two text lines, and a " " entry fills the second line when the speech fits
     * on one.
     */
    static final String[] storyDialogs = new String[] {
            "00", "仲达！来沙盘", "演练吧！", "end", "01", "主公！那就不", "客气啦！", "end",
            "02", "汝之兵法不过", "尔尔！！", "end", "03", "承让了！主公！", " ", "end",
            "10", "吾性命岂是汝", "可取得？", "end", "11", "今日让汝命丧", "吴国！", "end",
            "12", "汝岂是吾之对", "手！", "end", "13", "奸贼！这是汝", "之下场！", "end",
            "20", "今日要汝吴家", "灭国！", "end", "21", "废话少说！", "纳命来！", "end",
            "22", "吴国就此灭亡", " ", "end", "23", "公瑾！汝之仇", "恨已报！", "end",
            "30", "刘备！战吧！", " ", "end", "31", "为了汉室！", "得罪啦！", "end",
            "32", "吾不把汝放在", "眼里！", "end", "33", "复兴汉室之梦", "快完成！", "end",
            "40", "让吾送汝一程！", " ", "end", "41", "要完成主公临", "终所托！", "end",
            "42", "料事如神？", "不过尔尔！", "end", "43", "亮终于能功成", "身退！", "end"
    };

    static final String[] storyDialogsAlt = new String[] {
            "00", "好！提升自己", "的力量！", "end", "01", "主公与下属磨", "练一场！", "end",
            "02", "胜利的感觉真", "好啊！", "end", "03", "主公承让！", " ", "end",
            "10", "汝的项上人头", "吾要了！", "end", "11", "乳臭未干的家", "伙！", "end",
            "12", "吾完成父上之", "遗训...", "end", "13", "吴国实力...", "不过如此。", "end",
            "20", "太史慈之仇，", "吾必讨回！", "end", "21", "那也要看汝能", "否活下来！", "end",
            "22", "吴国又向前迈", "进一步了！", "end", "23", "天下永远是司", "马氏的！", "end",
            "30", "速降，不要自", "寻死路！", "end", "31", "吾决不背弃玄", "德主公！", "end",
            "32", "为蜀效力就是", "如此下场..", "end", "33", "用兵如神，", "立于不败！", "end",
            "40", "不要逼吾大开", "杀戒！", "end", "41", "二弟与三弟之", "仇必报！", "end",
            "42", "汝之灭亡是咎", "由自取！", "end", "43", "二弟、三弟的", "仇已报！", "end"
    };

    /**
     * Block "31" here holds three text lines plus a " " line before "end", so readers must stop on
     * "end" rather than assume four entries per block.
     */
    static final String[] storyDialogsHard = new String[] {
            "00", "亮！与吾练习", "一场？", "end", "01", "恭敬不如从命！", " ", "end",
            "02", "亮！承让！", " ", "end", "03", "在下铭谢于心！", " ", "end",
            "10", "百姓之敌，", "吾来斩除！", "end", "11", "新野之辱，", "加倍奉还！", "end",
            "12", "乱世枭雄不过", "如此！", "end", "13", "刘备小儿也不", "成威胁！", "end",
            "20", "吾必取下汝项", "上人头！", "end", "21", "今日前来算清", "旧账！", "end",
            "22", "乱世枭雄不过", "如此！", "end", "23", "刘备小儿也不", "成威胁！", "end",
            "30", "二弟三弟之仇", "必报！", "end", "31", "刘备，吾不想", "与汝战争，", "別逼吾！", " ", "end",
            "32", "二弟三弟大仇", "已报！", "end", "33", "死了別怨吾啊…", " ", "end",
            "40", "今日就是汉室", "复兴日！", "end", "41", "別痴心妄想了", "...死吧！", "end",
            "42", "吾终于完成毕", "生的愿望！", "end", "43", "天下尽入吾之", "手啊！", "end"
    };

    static final String[] endingTexts = new String[] {
            "0", "一统江山的愿", "望已了!", "end", "1", "吴国终能君临", "天下了!", "end",
            "2", "终于能复兴汉", "室!", "end", "3", "司马氏才是最", "优秀的!", "end",
            "4", "吾乃东吴水军", "都督!", "end", "5", "终能完成先帝", "所托!", "end"
    };

    static final String[] selectPrompts = new String[] {
            "0", "请选择自己的形象", "end", "1", "请选择对战形象", "end"
    };

    static final String[] rulesText = new String[] {
            "[游戏的玩法]", "由（8、9、10、J、",
            "Q、K、A）四种花色", "的牌组成，共28张",
            "牌。由牌型的组合", "，依出现机率決定",
            "牌的大小。", " ",
            "由非玩家角色(大将",
            "、士兵、士兵)和", "玩家进行对战", " ",
            "玩家必须把大将（", "非玩家角色）的筹",
            "码赢光才算获胜", "玩家自身拥有的筹",
            "码输光时就算失败", " ",
            "【游戏的玩法】",
            "1.支付底筹",
            "2.各发2张牌",
            "(1张扣住,1张翻开)",
            "3.开始押注(选择要",
            "  押的筹码数)",
            "4.每发1张牌的时候 ",
            "  都可以加注。",
            "5.直到5张牌发齐为",
            "止,根据牌面大小分",
            "出胜负。", " ",
            "【押注的规则】",
            "叫牌：和前面的选", "手出相同的筹码",
            "加注：选择增加",
            "赌注放弃：放弃本",
            "局,押注的筹码将",
            "无法取回",
            "【故事模式】",
            "玩家可以选择魏国",
            "篇、吴国篇、蜀国",
            "篇3种中的任意一",
            "种开始游戏。每一",
            "篇有5关,也可以选",
            "择",
            "【自由模式】",
            "可以选择自己喜欢",
            "的角色和对手来进",
            "行游戏",
            "【梭哈牌型】",
            "王牌：拥有A、K、",
            "Q、J、10这5张牌并",
            "且花色相同的情况",
            "同花顺:5张牌的数",
            "字连续并5张牌的",
            "花色相同的情况",
            "四条：5张牌中有4",
            "张同样数字的牌",
            "三条一对：五张牌",
            "中有三张同样数字",
            "和两张同样数字的",
            "牌的情况",
            "同花：5张牌的花色",
            "全部相同的情况",
            "顺子：5张牌的数字",
            "连续的情况",
            "三条：有三张同样",
            "数字的牌的情况",
            "两对：有两组两张",
            "同样数字的牌的情",
            "况",
            "对子：有两张同样",
            "数字的牌的情况",
            "散牌：花色不同，",
            "对子、顺子都不成",
            "立的情况"
    };

    static final String[] introText = new String[] {
            "这是一款三国题材", "的扑克游戏。", " ",
            "玩家可以选择扮演", "魏、吴、蜀三国中", "任意一位所喜欢的",
            "君主,", " ",
            "使用扑克和各式各", "样的敌人进行对战", "来一统天下的游戏"
    };

    static final String[] rankingMessages = new String[] {
            "请继续努力", "恭喜你进入排行榜"
    };

    static final String[] contactInfo = new String[] {
            "示例工作室", "service@studio.", "  example", "www.studio.",
            "  example", "000-00000000"
    };

    /**
     * Types 0 to 4 select storyDialogs, storyDialogsAlt, storyDialogsHard, endingTexts and
     * selectPrompts, in that order.
     */
    public GameText(int type) {
        switch (type) {
            case 0:
                items = storyDialogs;
                break;
            case 1:
                items = storyDialogsAlt;
                break;
            case 2:
                items = storyDialogsHard;
                break;
            case 3:
                items = endingTexts;
                break;
            case 4:
                items = selectPrompts;
                break;
        }
        // count is fixed here from the chosen table; both readers use it as their upper bound.
        count = items.length;
        cursor = 0;
    }

    public String[] getItems() {
        return items;
    }

    public int getCount() {
        return count;
    }

    /**
     * Example on storyDialogs: getItemAt(4) returns "01" and sets cursor to 5, so next() then
     * returns "主公！那就不". An index at or past count returns "" and leaves the cursor where it was.
     */
    public String getItemAt(int index) {
        String item = "";
        if (index < count) {
            item = items[index];
            cursor = index + 1;
        }
        return item;
    }

    /**
     * Returns "" once all count entries are read; the cursor then stays at count, so later calls
     * keep returning "".
     */
    public String next() {
        String item = "";
        if (cursor < count) {
            item = items[cursor++];
        }
        return item;
    }

    /**
     * Consecutive delimiters yield empty items, so "a,,b" with ',' gives "a", "", "b".
     */
    public static String[] split(String source, char delimeter) {
        // 若输入字符串不以切分字符结尾，则补上切分字符，以便切分出最后一项内容
        if (source.charAt(source.length() - 1) != delimeter) {
            source += delimeter;
        }
        // 统计切分得到的项目总数
        int itemCount = 0;
        // Counts delimiters after the trailing one is ensured: for "a,b," with ',', indexOf finds
        // 1, then 3, then -1, giving itemCount 2.
        for (int i = source.indexOf(delimeter); i >= 0;) {
            i = source.indexOf(delimeter, i + 1);
            itemCount++;
        }
        // 定义切分得到的项目数组
        String[] items = new String[itemCount];
        // 切分字符串
        int start = 0, end = source.indexOf(delimeter);
        for (int i = 0; end >= 0;) {
            if (delimeter == '\n') { // 切分由换行符定界的字符串
                // For newline, the slice stops one character early, dropping the character just
                // before each '\n', such as the '\r' of a CRLF ending.
                items[i++] = source.substring(start, end - 1);
            } else {
                items[i++] = source.substring(start, end);
            }
            // The next item starts after this delimiter; the loop ends when indexOf returns -1
            // past the appended final delimiter, by which point exactly itemCount slots are
            // filled.
            start = end + 1;
            end = source.indexOf(delimeter, start);
        }
        return items;
    }
}
