/**
 * PokerAgent - 扑克玩家
 * 负责管理玩家的筹码、手牌以及游戏行为决策
 */
class PokerAgent {
   public static final int HOLD_NONE = 0;
   public static final int HOLD_ONE = 1; 
   public static final int HOLD_TWO = 2; 
   public static final int HOLD_THREE = 3; 
   public static final int HOLD_FOUR = 4; 
   public static final int HOLD_FIVE = 5; 
   public static final int HOLD_SIX = 6; 

   // 牌的位掩码常量
   // 用于解析 cards 数组中每张牌的信息
   static final short MASK_RANK = 0xFF;   // 位 0-7: 牌面值
   /**
    * A card packs its rank in the low byte and its suit in bits 8 to 11, so rank is card &
    * MASK_RANK and suit is card & MASK_SUIT; for example rank 12 with SUIT_TWO is stored as 0x20C.
    */
   static final short MASK_SUIT = 0xF00;  // 位 8-11: 花色
   static final short SUIT_ONE = 0x100;
   static final short SUIT_TWO = 0x200;
   static final short SUIT_THREE = 0x300;
   static final short SUIT_FOUR = 0x400;
   static final short SUIT_SHIFT = 0x1C;

   static final int LIMIT = 8;
   static final int SPARE_MAX = 14;
   // 牌型
   static final int HIGH_CARD = 0;      // 高牌 (无牌型)
   static final int ONE_PAIR = 1;       // 一对
   static final int TWO_PAIR = 2;       // 两对
   static final int THREE_OF_A_KIND = 3; // 三条
   static final int STRAIGHT = 4;       // 顺子
   static final int FLUSH = 5;          // 同花
   static final int FULL_HOUSE = 6;     // 葫芦
   static final int FOUR_OF_A_KIND = 7; // 四条
   static final int STRAIGHT_FLUSH = 8; // 同花顺
   /**
    * Hand types rise with strength, and their values 0 to 9 are the column indexes that decide
    * uses for thresholds and weights.
    */
   static final int ROYAL_FLUSH = 9;    // 皇家同花顺
   static final int SPARE_RESULT = 10;

   // AI级别文件名数组 (ai0-ai6)
   static final String[] aiFiles = {
      "/ai0.txt",
      "/ai1.txt",
      "/ai2.txt",
      "/ai3.txt",
      "/ai4.txt",
      "/ai5.txt",
      "/ai6.txt"
   };

   public int kind;       // 玩家类型 (为3时可随机替换首张牌)
   public int level;      // AI级别 (0-6)
   public int chips;      // 筹码数量
   public short[] cards;   // 手牌 (5张牌，短整数编码)
   public int lastAction; // 最后一次行为 (1跟注 2加注 3弃牌)
   /**
    * Total this agent has put toward the current bet; payTo and raiseBy take only the difference
    * from chips and then overwrite it, and reset sets it back to 0.
    */
   public int committed;  // 当前压注
   /**
    * Chips taken by the latest payTo or raiseBy; fold sets it to 0.
    */
   public int delta;      // 本轮操作金额
   /**
    * Hand type index read by decide; fold sets it to -1, so a folded agent never beats anyone in
    * the round-5 comparison.
    */
   public int strength;   // 手牌强度
   /**
    * Rank recorded by evaluateHand: the highest pair rank, the triple or four rank, or the top
    * card when no rank repeats.
    */
   public int highCard;   // 最高牌值
   /**
    * After evaluateHand, holds the rank of each card that matched no other card and 0 for paired
    * cards; it is all zeros for straights and flushes.
    */
   public int[] keep;     // 未配对牌的点数
   /**
    * Set by raiseBy; while true, decide only calls, so an agent raises at most once until
    * clearRaised or reset.
    */
   public boolean raised; // 标记是否加注
   public boolean folded; // 标记是否弃牌
   public boolean eliminated; // 标记是否出局
   /**
    * Bounds passed to randomBetween when decide draws the raise extra, taken with highThreshold
    * from the LEVEL_PARAMS row for level.
    */
   public int lowThreshold;   // 加注额下限
   public int highThreshold;  // 加注额上限
   /**
    * Per-agent copy of the LEVEL_THRESHOLDS row, indexed by this agent's own strength; a draw
    * below the entry that is not below the fold weight raises.
    */
   public int[] thresholds;  // 加注阈值
   /**
    * Per-agent copy of the LEVEL_WEIGHTS row, indexed by the strength of opponents[3]; a draw
    * below the entry folds.
    */
   public int[] weights;     // 弃牌阈值
   public boolean allIn;

   // AI参数配置表 (7级别 × 2参数: [min, max])
   // 加注额的随机范围
   protected static final int[][] LEVEL_PARAMS = {
      {4, 6},  // 级别0
      {3, 5},  // 级别1
      {2, 4},  // 级别2
      {2, 4},  // 级别3
      {2, 4},  // 级别4
      {2, 4},  // 级别5
      {2, 4}   // 级别6
   };

   // AI加注阈值表 (7级别 × 10)
   // 按自身手牌强度取值，用于决策是否加注
   protected static final int[][] LEVEL_THRESHOLDS = {
      {0,  70, 75, 80, 80, 85, 95, 100, 100, 100},  // 级别0
      {45, 50, 60, 30, 60, 90, 50,  70,  85,  90},  // 级别1
      {0,  50, 50, 50, 60, 70, 75,  90, 100, 100},  // 级别2
      {0,  40, 50, 60, 60, 65, 70,  85, 100, 100},  // 级别3
      {0,  50, 50, 55, 60, 70, 70,  80,  90, 100},  // 级别4
      {0,  45, 60, 70, 80, 90, 90, 100, 100, 100},  // 级别5
      {0,   0,  0,  0,  0,  0,  0,  90, 100, 100}   // 级别6
   };

   // AI弃牌阈值表 (7级别 × 10)
   // 按第4名玩家的手牌强度取值，用于决策是否弃牌
   protected static final int[][] LEVEL_WEIGHTS = {
      {0, 0,  0,  3,  5, 10, 20, 10, 30,  50},  // 级别0
      {3, 5,  0,  7, 10, 30, 20,  0, 10,  50},  // 级别1
      {1, 3,  5,  7,  9, 18, 30, 15, 30,  30},  // 级别2
      {2, 4,  6,  8, 10, 20, 30, 20, 40, 100},  // 级别3
      {1, 3,  5,  5,  7, 15, 30, 10, 40,  80},  // 级别4
      {0, 0,  5,  7,  9, 20, 30, 10, 40, 100},  // 级别5
      {1, 5, 10, 10, 20, 25, 30, 25, 60, 100}   // 级别6
   };

   /**
    * 构造函数
    * @param kind 玩家类型
    * @param level AI级别 (0-6)
    * @param chips 初始筹码
    */
   public PokerAgent(int kind, int level, int chips) {
      this.kind = kind;
      this.level = level;
      this.chips = chips;
      // evaluateHand copies all five entries whatever handSize it is given, so the array must keep
      // length 5.
      this.cards = new short[5];  // 初始化5张手牌数组
      this.lastAction = PokerCanvas.ACTION_NONE;
      this.committed = 0;
      this.delta = 0;
      this.strength = 0;
      this.highCard = 0;
      this.keep = new int[5];
      this.raised = false;
      this.folded = false;
      this.eliminated = false;
      this.allIn = false;
      // Must come after level is set, since initLevel picks its table rows with it; a level
      // outside 0 to 6 throws ArrayIndexOutOfBoundsException here.
      initLevel();  // 初始化AI级别参数
      for (int i = 0; i < 5; i++) {
         this.keep[i] = 0;
      }
   }

   // 清除上一次操作记录
   public void clearLastAction() {
      this.lastAction = PokerCanvas.ACTION_NONE;
   }

   // 重置每轮数据(新一轮开始前调用)
   public void reset() {
      // Leaves lastAction, allIn and chips alone; clearLastAction clears the action separately.
      this.committed = 0;
      this.delta = 0;
      this.strength = 0;
      this.highCard = 0;
      this.raised = false;
      this.folded = false;
      for (int i = 0; i < 5; i++) {
         this.keep[i] = 0;
      }
      // An agent starting a round with no chips is marked eliminated and folded, and reset never
      // clears eliminated, so decide skips it from then on.
      if (this.chips <= 0) {
         this.eliminated = true;
         this.folded = true;
      }
   }

   // 清除加注标记
   public void clearRaised() {
      this.raised = false;
   }

   /**
    * 跟注到指定金额
    * @param total 目标总投注额
    * @return 当前投注额
    */
   public int payTo(int total) {
      // Owes only the gap to total: with committed 20 and total 50, delta is 30, chips drop by 30
      // and committed becomes 50. Chips may go below zero, which decide handles on later turns.
      this.delta = total - this.committed;
      subtractChips(this.delta);
      this.committed = total;
      this.lastAction = PokerCanvas.ACTION_CALL;  // 标记跟注行为
      return this.committed;
   }

   /**
    * 加注操作
    * @param total 跟注金额(base)
    * @param extra 加注额外金额
    * @return 当前投注额
    */
   public int raiseBy(int total, int extra) {
      // Calls and raises in one payment: committed 20, total 50 and extra 3 give delta 33 and
      // committed 53.
      this.delta = total - this.committed + extra;
      subtractChips(this.delta);
      this.committed = total + extra;
      this.lastAction = PokerCanvas.ACTION_RAISE;  // 标记加注行为
      this.raised = true;   // 标记已加注
      return this.committed;
   }

   // 弃牌操作
   public void fold() {
      // The guard makes a second fold a no-op, so delta, strength and lastAction are set only
      // once.
      if (!this.folded) {
         this.delta = 0;
         this.folded = true;
         this.strength = -1;  // 设置特殊弃牌标记
         this.lastAction = PokerCanvas.ACTION_DROP;  // 标记弃牌行为
      }
   }

   // 扣除筹码(返回实际扣除金额)
   public int deductChips(int amount) {
      // Eliminated agents pay nothing and get 0 back; others pay the full amount, even if chips go
      // negative.
      if (this.eliminated) return 0;
      this.chips -= amount;
      return amount;
   }

   // 增加筹码
   public int addChips(int amount) {
      this.chips += amount;
      return this.chips;
   }

   // 减少筹码
   public int subtractChips(int amount) {
      // Unlike deductChips this ignores eliminated; payTo and raiseBy pay through this one.
      this.chips -= amount;
      return this.chips;
   }

   /**
    * 核心决策方法 - AI根据当前状态产生行为
    * @param opponents 玩家数组
    * @param intendedBet 当前跟注额
    * @param round 当前轮次
    * @return 实际投注额
    */
   public int decide(PokerAgent[] opponents, int intendedBet, int round) {
      // Folded and eliminated players return before the chip checks, so they never call or fold
      // again.
      // 已弃牌或已淘汰，直接返回
      if (this.folded) {
         return intendedBet;
      }
      if (this.eliminated) {
         return intendedBet;
      }
      // 筹码在-20及以下，强制弃牌
      if (this.chips <= -20) {
         fold();
         return intendedBet;
      }
      // 筹码在0及以下，跟注
      if (this.chips <= 0) {
         // Between -19 and 0 chips the agent keeps calling, which can push chips lower until the
         // -20 check above folds it on a later turn.
         return payTo(intendedBet);
      }
      // 已加注，强制跟注
      if (this.raised) {
         // An agent that already raised answers a re-raise by calling, never raising twice.
         return payTo(intendedBet);
      }
      // 第5轮时，若有人手牌更强则弃牌
      if (round == 5) {
         // Checks opponents[0] to opponents[3], so the array needs at least four agents; folded
         // ones hold -1, and an equal strength does not trigger a fold.
         int idx = 0;
         while (idx < 4) {
            if (opponents[idx].strength > this.strength) {
               fold();
               return intendedBet;
            }
            idx++;
         }
      }
      // 取第4名玩家的手牌强度(用于决策权重)
      int oppStrength = opponents[3].strength;
      if (oppStrength < 0) {
         oppStrength = 0;
      }
      // 随机数1: 决定行为 (0-100)
      int action = PokerCanvas.randomBetween(0, 100);
      // 随机数2: 决定加注额 (lowThreshold-highThreshold+1)
      int raiseExtra = PokerCanvas.randomBetween(this.lowThreshold, this.highThreshold + 1);
      // Fold if action < weights[oppStrength], else raise if action < thresholds[strength], else
      // call. At level 2 with own strength 1 and opponents[3] at 0, the weight is 1 and the
      // threshold 50: action 0 folds, 1 to 49 raise, 50 and up call. When the weight is not below
      // the threshold, the raise band is empty.
      int result = intendedBet;
      // 行为决策
      if (action < this.weights[oppStrength]) {
         // 低于弃牌阈值: 弃牌
         fold();
      } else if (action < this.thresholds[this.strength]) {
         // 介于两者之间: 加注
         result = raiseBy(intendedBet, raiseExtra);
      } else {
         // 高于阈值: 跟注
         result = payTo(intendedBet);
      }
      // Holds the new committed total after a call or raise, or the unchanged intendedBet after a
      // fold.
      return result;
   }

   /**
    * 评估手牌牌型
    * @param handSize 手牌数量
    * @param forceRandom 是否随机替换第一张牌
    * @return 牌型
    */
   public int evaluateHand(int handSize, boolean forceRandom) {
      int type = HIGH_CARD;
      // Rank of a three-of-a-kind found before any pair; the later case-2 match on that triple's
      // second card compares against it so it is not taken for a full house.
      int tripleRank = 0;
      int size = 0;
      short[] temp = {0, 0, 0, 0, 0};  // 临时手牌数组

      // 复制当前手牌
      for (int tmp = 0; tmp < 5; tmp++) {
         temp[tmp] = this.cards[tmp];
      }

      // 已弃牌，返回-1
      if (this.folded) {
         return -1;
      }

      // kind为3且要求时，随机替换第一张牌
      if (forceRandom && this.kind == 3) {
         // 随机牌值 (8-14)
         temp[0] = (short)PokerCanvas.randomBetween(8, 15);
         // Only temp changes: cards keeps the dealt card, but the returned type, highCard and keep
         // use the substitute.
         int suitChoice = PokerCanvas.randomBetween(0, 4);
         // 随机花色
         if (suitChoice == 0) {
            temp[0] |= SUIT_ONE;
         } else if (suitChoice == 1) {
            temp[0] |= SUIT_TWO;
         } else if (suitChoice == 2) {
            temp[0] |= SUIT_FOUR;
         } else if (suitChoice == 3) {
            temp[0] |= SUIT_THREE;
         }
      }

      // 复制手牌到keep数组(去掉花色标记)
      for (int tmp = 0; tmp < 5; tmp++) {
         // keep starts with every card's rank; the pairing loop below zeroes each rank that has a
         // match.
         this.keep[tmp] = temp[tmp] & MASK_RANK;
      }

      // Pairs only raise highCard above this start, so a lone pair of 4s leaves highCard at 8.
      this.highCard = 8;  // 最高牌值初始值
      int pairCount = 0;

      // 评估手牌组合
      for (int outer = 0; outer < handSize - 1; outer++) {
         int matchCount = 1;

         // 统计当前牌的相同点数数量
         for (int inner = outer + 1; inner < handSize; inner++) {
            if ((temp[outer] & MASK_RANK) == (temp[inner] & MASK_RANK)) {
               this.keep[inner] = 0;  // 标记已配对的牌
               this.keep[outer] = 0;
               matchCount++;
            }
         }

         // 根据组合数量更新牌型
         switch (matchCount) {
            case 2:  // 对子/两对
               if (type == THREE_OF_A_KIND) {
                  // 三条基础上得一对: 葫芦
                  if ((temp[outer] & MASK_RANK) != tripleRank) {
                     type = FULL_HOUSE;
                     pairCount++;
                  }
               } else {
                  // 普通一对
                  if ((temp[outer] & MASK_RANK) > this.highCard) {
                     this.highCard = temp[outer] & MASK_RANK;
                  }
                  pairCount++;
               }
               break;
            case 3:  // 三条
               // pairCount 0 means no pair came first; a pair already seen, as in 9,9,5,5,5, makes
               // this a full house.
               if (pairCount == 0) {
                  type = THREE_OF_A_KIND;
                  tripleRank = temp[outer] & MASK_RANK;
               } else {
                  // 已有对子时得三条: 葫芦
                  type = FULL_HOUSE;
               }
               // A triple's rank replaces any pair rank held in highCard.
               this.highCard = temp[outer] & MASK_RANK;
               break;
            case 4:  // 四条
               type = FOUR_OF_A_KIND;
               this.highCard = temp[outer] & MASK_RANK;
               outer = handSize;  // 跳出循环
               break;
         }
      }

      // 确定基本牌型
      if (type == HIGH_CARD && pairCount == 1) {
         type = ONE_PAIR;
      }
      if (type == HIGH_CARD && pairCount == 2) {
         type = TWO_PAIR;
      }

      // 检测特殊牌型
      if (type == HIGH_CARD && handSize > 3) {
         this.highCard = temp[0] & MASK_RANK;
         int suitFilter = temp[0] & MASK_SUIT;
         int flushCount = 1;

         // 检测同花
         for (int idx = 1; idx < handSize; idx++) {
            if (suitFilter == (temp[idx] & MASK_SUIT)) {
               flushCount++;
            }
            if ((temp[idx] & MASK_RANK) > this.highCard) {
               this.highCard = temp[idx] & MASK_RANK;
            }
         }

         // A flush needs exactly five matching suits, so with handSize 4 it is never found.
         if (flushCount == 5) {
            type = FLUSH;
         }

         // 检测顺子
         int link = 1;
         for (int idx = 0; idx < handSize - 1; idx++) {
            for (int jdx = idx; jdx < handSize; jdx++) {
               int dist = Math.abs((temp[idx] & MASK_RANK) - (temp[jdx] & MASK_RANK));
               if (dist > link) {
                  link = dist;
               }
            }
         }
         if (link < 5) {
            if (type == FLUSH) {
               type = STRAIGHT_FLUSH;
            } else {
               type = STRAIGHT;
            }
         }

         // 皇家同花顺 (最高牌为14的同花顺)
         if (type == STRAIGHT_FLUSH && this.highCard == 14) {
            type = ROYAL_FLUSH;
         }

         // 成顺子或同花时，清空保留数组
         if (type != HIGH_CARD) {
            for (int tmp = 0; tmp < 5; tmp++) {
               this.keep[tmp] = 0;
            }
         }
      }

      return type;
   }

   // 初始化AI级别参数
   protected void initLevel() {
      // Copies the level's rows into per-agent arrays, so changing thresholds or weights on one
      // agent leaves the shared tables and other agents as they are.
      this.lowThreshold = LEVEL_PARAMS[this.level][0];   // 加注下限
      this.highThreshold = LEVEL_PARAMS[this.level][1];  // 加注上限

      // 复制加注阈值
      this.thresholds = new int[10];
      for (int i = 0; i < 10; i++) {
         this.thresholds[i] = LEVEL_THRESHOLDS[this.level][i];
      }

      // 复制弃牌阈值
      this.weights = new int[10];
      for (int i = 0; i < 10; i++) {
         this.weights[i] = LEVEL_WEIGHTS[this.level][i];
      }
   }
}
