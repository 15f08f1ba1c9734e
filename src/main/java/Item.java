/*
 * Holds the static game tables for equipment, consumables, story items, quests, shop offers and
 * skills, and builds equipment Items from them. An Item keeps its numbers in a 19-slot stats array
 * and six enhance levels: attributes go in 0–13, followed by the prefix group, base type, category
 * and required level. create rolls random stats for a prefix group and then adds the base bonuses,
 * and rollDrop calls it. createTemplate instead copies fixed values from the template tables.
 * Skill state lives in the shared static skillProgress table, which learnSkill, levelUpSkill and
 * the getters read and write while pushing stat changes into GameContext.hero.
 */
import java.util.Vector;

public final class Item {
  /**
   * Label i names stats[i]; toString prints every nonzero stat among these fifteen indices.
   */
  public static final String[] attributeNames = { "物理攻击加", "物理防御加", "买价", "数量", "冰抗加", "毒抗加", "晕抗加", "最大血加", "最大内力加", "自动回血加", "爆击加", "冰冻加", "中毒加", "眩晕加", "技能" };
  /**
   * For stats index i (0 to 13), this is the hero stat slot toPlayerStats copies it to, and -1
   * marks price and quantity, which are not copied. Example: attack (index 0) lands in slot 8.
   */
  public static final short[] attributeSlots = { 8, 9, -1, -1, 21, 23, 22, 5, 7, 30, 32, 12, 13, 14 };
  /**
   * Indexed by prefix group (stats[14]), and also the row index of prefixStatRanges, which has the
   * same thirteen rows.
   */
  private static final String[] prefixNames = { "", "冰魄", "烈焰", "青霜", "玄天", "", "天蚕", "金缕", "幻影", "风云", "", "碧玉", "琥珀" };
  /**
   * Indexed by item category; each row lists the prefix groups rollDrop may pick from, so category
   * 3 draws group 11 or 12.
   */
  public static final byte[][] dropPrefixGroups = { { 1, 2, 3, 4 }, { 6, 7, 8, 9 }, { 6, 7, 8 }, { 11, 12 } };
  // per prefix group: {min, max} roll range for each stat, empty when the stat is not rolled
  private static final short[][][] prefixStatRanges = { 
    { new short[0], new short[0], new short[0], { 0 }, new short[0], new short[0], new short[0], new short[0], new short[0], new short[0], new short[0], new short[0], new short[0], new short[0] }, 
    { { 40, 80 }, new short[0], { 150, 150 }, { 2 }, new short[0], new short[0], new short[0], new short[0], new short[0], new short[0], { 1, 5 }, { 30, 30 }, new short[0], new short[0] }, 
    { { 40, 80 }, new short[0], { 150, 150 }, { 2 }, new short[0], new short[0], new short[0], new short[0], new short[0], new short[0], { 1, 5 }, new short[0], new short[0], { 30, 30 } }, 
    { { 40, 80 }, new short[0], { 150, 150 }, { 2 }, new short[0], new short[0], new short[0], new short[0], new short[0], new short[0], { 1, 5 }, new short[0], { 30, 30 }, new short[0] }, 
    { { 60, 120 }, new short[0], { 450, 450 }, { 4 }, new short[0], new short[0], new short[0], new short[0], new short[0], new short[0], { 5, 10 }, { 30, 30 }, { 30, 30 }, { 30, 30 } }, 
    { new short[0], new short[0], new short[0], { 0 }, new short[0], new short[0], new short[0], new short[0], new short[0], new short[0], new short[0], new short[0], new short[0], new short[0] }, 
    { new short[0], { 20, 60 }, { 200, 200 }, { 1 }, new short[0], { 100, 100 }, new short[0], new short[0], new short[0], new short[0], new short[0], new short[0], new short[0], new short[0] }, 
    { new short[0], { 20, 60 }, { 200, 200 }, { 1 }, { 100, 100 }, new short[0], new short[0], new short[0], new short[0], new short[0], new short[0], new short[0], new short[0], new short[0] }, 
    { new short[0], { 20, 60 }, { 200, 200 }, { 1 }, new short[0], new short[0], { 100, 100 }, new short[0], new short[0], new short[0], new short[0], new short[0], new short[0], new short[0] }, 
    { new short[0], { 30, 80 }, { 400, 400 }, { 3 }, { 100, 100 }, { 100, 100 }, { 100, 100 }, new short[0], new short[0], new short[0], new short[0], new short[0], new short[0], new short[0] }, 
    { new short[0], new short[0], new short[0], { 0 }, new short[0], new short[0], new short[0], new short[0], new short[0], new short[0], new short[0], new short[0], new short[0], new short[0] }, 
    { new short[0], new short[0], { 300, 300 }, { 3 }, new short[0], new short[0], new short[0], { 100, 240 }, { 15, 90 }, { 1, 20 }, new short[0], new short[0], new short[0], new short[0] }, 
    { new short[0], new short[0], { 300, 300 }, { 3 }, new short[0], new short[0], new short[0], { 50, 120 }, { 60, 120 }, { 3, 10 }, new short[0], new short[0], new short[0], new short[0] } };

  /**
   * One row per enhance type in enhanceNames order, with one triple per level 0 to 3; rollStats
   * reads only the first number, a percent weight. Weights are taken from the top of the 0–99
   * range, so level 0 gets 50–99, level 1 gets 15–49, level 2 gets 0–14, and nothing is left for
   * level 3.
   */
  public static final short[][][] enhanceChances = { { { 50, 50, 5 }, { 35, 50, 10 }, { 15, 50, 15 }, { 0, 50, 20 } }, { { 50, 80, 10 }, { 35, 120, 15 }, { 15, 160, 20 }, { 0, 200, 30 } }, { { 50, 0, 2 }, { 35, 0, 3 }, { 15, 0, 4 }, { 0, 0, 6 } }, { { 50, 0, 2 }, { 35, 0, 7 }, { 15, 0, 12 }, { 15, 0, 12 } }, { { 50, 40, 5 }, { 35, 60, 10 }, { 15, 80, 15 }, { 15, 100, 15 } }, { { 50, 0, 1 }, { 35, 0, 2 }, { 15, 0, 3 }, { 15, 0, 3 } } };
  /**
   * Indexed by base type (stats[15]) and parallel to itemCategories and baseBonuses.
   */
  private static final String[] baseNames = { "短刃", "长刀", "银刀", "宝刀", "侠衣", "锁甲", "链甲", "宝甲", "皮靴", "马靴", "长靴", "玉配", "戒指" };
  /**
   * Category per base type: types 0–3 map to 0, 4–7 to 1, 8–10 to 2 and 11–12 to 3. The value is
   * stored in stats[16] and selects the dropPrefixGroups row.
   */
  public static final byte[] itemCategories = { 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 3, 3 };
  // per base type: attack, defense and price bonus, then the required level
  private static final short[][] baseBonuses = { { 30, 0, 80, 1 }, { 60, 0, 100, 5 }, { 90, 0, 150, 10 }, { 120, 0, 200, 15 }, { 0, 50, 80, 1 }, { 0, 80, 120, 5 }, { 0, 120, 180, 10 }, { 0, 150, 200, 15 }, { 0, 20, 50, 1 }, { 0, 50, 100, 3 }, { 0, 80, 150, 7 }, { 0, 0, 200, 5 }, { 0, 0, 200, 5 } };
  /**
   * Index j names enhanceLevels[j]; types 0–2 pair with stats 11–13 and types 3–5 with stats 4–6.
   */
  public static final String[] enhanceNames = { "冰", "毒", "晕", "冰抗", "毒抗", "晕抗" };
  /**
   * Each row is {name, description}, and consumablePrices and consumableEffects are parallel to it
   * by index.
   */
  public static final String[][] consumableTexts = { { "九转玉露丸", "回复生命值1000点" }, { "还阳补血丹", "回复生命值2000点" }, { "祛毒散", "解除中毒状态" }, { "武林秘笈", "永久增加人物1点技能" }, { "大力丸", "３０秒内增加攻击" }, { "金刚丸", "３０秒内增加防御" }, { "百花露", "回复内力值100点" }, { "元气通神露", "回复内力值500点" } };

  public static final short[] consumablePrices = { 500,800,300,4000,500,500,200,800};
  /**
   * Parallel to consumableTexts by index; rows 2 and 3 are empty.
   */
  public static final short[][] consumableEffects = { { 4, 1000, 5 }, { 4, 2000, 10 }, new short[0], new short[0], { 8, 100, 30 }, { 9, 100, 30 }, { 6, 100, 4 }, { 6, 500, 7 } };
  /**
   * Rows of template ids that index templateNames and the other template tables; itemsOfGroup
   * accepts only rows 1, 3, 5 and 6.
   */
  public static final byte[][] groupItems = { { 0, 2, 6 }, { 0, 2, 6, 7, 12 }, { 0, 1, 2, 6, 3 }, { 10, 11, 13, 15, 1, 5, 4 }, { 1, 2, 7, 4, 5 }, { 3, 8, 9, 14, 16 }, { 17, 18, 19, 20 } };
  /**
   * Templates 0–24: templateNames, templateData, templateModifiers and templateLevels are parallel
   * by template id.
   */
  public static final String[] templateNames = { "冰魄短刃", "冰魄银刀", "烈焰短刃", "烈焰宝刀", "青霜长刀", "青霜银刀", "天蚕侠衣", "天蚕链甲", "金缕锁甲", "金缕宝甲", "幻影锁甲", "幻影链甲", "天蚕皮靴", "幻影马靴", "金缕长靴", "碧玉玉佩", "琥珀戒指", "风云甲", "琉璃靴", "清风戒", "玄天刀", "冷月刀", "碧月刀", "鸣月刀", "洗月刀" };
  /**
   * Row layout is {prefix group, base type, price, required level}, which createTemplate copies
   * into stats 14, 15, 2 and 17.
   */
  public static final short[][] templateData = { { 1, 0, 230, 1 }, { 1, 2, 400, 10 }, { 2, 0, 230, 1 }, { 2, 3, 500, 15 }, { 3, 1, 250, 5 }, { 3, 2, 400, 10 }, { 6, 4, 280, 1 }, { 6, 6, 480, 10 }, { 7, 5, 320, 5 }, { 7, 7, 500, 15 }, { 8, 5, 320, 5 }, { 8, 6, 480, 10 }, { 6, 8, 250, 1 }, { 8, 9, 300, 3 }, { 7, 10, 350, 7 }, { 11, 11, 500, 5 }, { 12, 12, 500, 5 }, { 9, 7, 1000, 1 }, { 9, 10, 1000, 1 }, { 12, 11, 1000, 1 }, { 4, 3, 1000, 1 }, { 4, 2, 1, 1 }, { 4, 2, 1, 1 }, { 4, 2, 1, 1 }, { 4, 2, 1, 1 } };
  public static final short[][][] templateModifiers = { { { 0, 70, 70 }, { 10, 1, 1 }, { 11, 30, 30, 0 } }, { { 0, 130, 130 }, { 10, 3, 3 }, { 11, 30, 30, 1 } }, { { 0, 70, 70 }, { 10, 1, 1 }, { 13, 30, 30, 0 } }, { { 0, 160, 160 }, { 10, 3, 3 }, { 13, 30, 30, 1 } }, { { 0, 100, 100 }, { 10, 2, 2 }, { 12, 30, 230, 0 } }, { { 0, 130, 130 }, { 10, 3, 3 }, { 12, 30, 30, 1 } }, { { 1, 70, 70 }, { 5, 100, 100, 0 } }, { { 1, 150, 150 }, { 5, 100, 100, 1 } }, { { 1, 100, 100 }, { 4, 100, 100, 0 } }, { { 1, 170, 170 }, { 4, 100, 100, 1 } }, { { 1, 100, 100 }, { 6, 100, 100, 0 } }, { { 1, 140, 140 }, { 6, 100, 100, 1 } }, { { 1, 40, 40 }, { 5, 100, 100, 0 } }, { { 1, 70, 70 }, { 6, 100, 100, 0 } }, { { 1, 100, 100 }, { 4, 100, 100, 0 } }, { { 7, 100, 100 }, { 8, 15, 15 }, { 9, 5, 5 } }, { { 7, 50, 50 }, { 8, 60, 60 }, { 9, 3, 3 } }, { { 1, 180, 180 }, { 4, 100, 100, 2 }, { 5, 100, 100, 2 } }, { { 1, 140, 140 }, { 6, 100, 100, 2 } }, { { 7, 220, 220 }, { 8, 100, 100 }, { 9, 10, 10 } }, { { 0, 180, 180 }, { 10, 10, 10 }, { 11, 30, 30, 2 }, { 13, 30, 30, 2 }, { 12, 30, 30, 2 } }, { { 0, 250, 250 }, { 10, 10, 10 }, { 11, 50, 50, 3 } }, { { 0, 250, 250 }, { 10, 10, 10 }, { 12, 50, 50, 3 } }, { { 0, 250, 250 }, { 10, 10, 10 }, { 13, 50, 50, 3 } }, { { 0, 300, 300 }, { 10, 20, 20 }, { 11, 30, 30, 3 }, { 13, 30, 30, 3 }, { 12, 30, 30, 3 } } };
  /**
   * createTemplate copies this into Item.level.
   */
  public static final short[] templateLevels = { 0, 0, 1, 1, 3, 3, 6, 6, 7, 7, 8, 8, 12, 12, 13, 14, 15, 16, 17, 21, 19, 22, 22, 22, 15 };
  /**
   * Each row is {name, text}.
   */
  public static final String[][] storyTexts = { { "玄悲信笺", "聂凡施主，你收到此信后，可前往南海落沙村，找一位叫史天王的人。你可到他那暂住几日。玄悲。" }, { "肉骨头", "杭州客栈厨师小张做的肉骨头。" }, { "小张的玉佩", "厨师小张母亲留给他的玉佩" }, { "凶手玉佩", "金香玉临死前从凶手身上抓下的玉佩" }, { "桃花", "西山山顶桃花潭边桃树上结的花" }, { "给晓雯的信", "晓丽写给晓雯的信" }, { "破碎的书页", "……埋于华山后山……之下……" }, { "线索纸条一", "酒不醉人人自醉，花不迷人人自迷。" }, { "线索纸条二", "日光照不到的地方，有他想寻找的目标，亦是你的答案。" }, { "笛子乐谱", "在城西醉仙楼外用笛子吹奏乐谱来联络金香玉" }, { "石头", "看似平凡又不平凡的石头，上面好像刻着三个字母，不知有何用处。" }, { "金香玉信物", "金香玉的信物，联系醉仙楼附近的王老板之用。" } };
  public static final String[] skillBookNames = { "月缺刀法", "血战八方", "追星斩", "霹雳斩", "易筋经上", "易筋经下" };
  /**
   * Column i of skillStatTable adds to hero stat slot skillStatIndices[i]; slot 7 (column 3) is
   * the one passed to removeSpBonus and applySpBonus.
   */
  public static final short[] skillStatIndices = { 8, 6, 5, 7, 32 };
  /**
   * Indexed by skill id 0–5 and read by describeSkill; it has six entries, like skillBookNames.
   */
  public static final String[] skillDescriptions = { "聂凡少时月下修习所悟刀法。", "月缺刀法中的绝技，威力绝伦。但是也需要要极深厚的内力。", "此招需要极速支持，恰似流星破空，唯快不破。", "跳跃并以霹雳之势下斩，对倒地者具有一击必杀之效，但需要极高的技巧。", "易筋经上部，练至十层后，体力大涨。", "易筋经下部，练至十层后，内力大涨。" };
  // per skill and level: the bonus added to each player stat listed in skillStatIndices
  private static final int[][][] skillStatTable = 
    { { { 15, 0, 0, 0, 0 }, { 30, 0, 0, 0, 0 }, { 45, 0, 0, 0, 0 }, { 60, 0, 0, 0, 0 }, { 75, 0, 0, 0, 0 }, { 90, 0, 0, 0, 0 }, { 105, 0, 0, 0, 0 }, { 120, 0, 0, 0, 0 }, { 135, 0, 0, 0, 0 }, { 150, 0, 0, 0, 0 }, { 165, 0, 0, 0, 0 }, { 180, 0, 0, 0, 0 }, { 195, 0, 0, 0, 0 }, { 210, 0, 0, 0, 0 }, { 225, 0, 0, 0, 0 }, { 240, 0, 0, 0, 0 }, { 255, 0, 0, 0, 0 }, { 270, 0, 0, 0, 0 } }, { { 40, 20, 0, 0, 0 }, { 50, 25, 0, 0, 0 }, { 60, 30, 0, 0, 0 }, { 70, 35, 0, 0, 0 }, { 80, 40, 0, 0, 0 }, { 100, 45, 0, 0, 0 }, { 120, 50, 0, 0, 0 }, { 140, 55, 0, 0, 0 }, { 160, 60, 0, 0, 0 }, { 180, 65, 0, 0, 0 }, { 200, 70, 0, 0, 0 }, { 220, 75, 0, 0, 0 }, { 240, 80, 0, 0, 0 }, { 260, 85, 0, 0, 0 }, { 280, 90, 0, 0, 0 }, { 300, 95, 0, 0, 0 }, { 320, 100, 0, 0, 0 }, { 340, 105, 0, 0, 0 } }, { { 10, 1, 0, 0, 0 }, { 15, 1, 0, 0, 0 }, { 20, 2, 0, 0, 0 }, { 25, 2, 0, 0, 0 }, { 30, 5, 0, 0, 0 }, { 35, 8, 0, 0, 0 }, { 40, 11, 0, 0, 0 }, { 45, 14, 0, 0, 0 }, { 50, 17, 0, 0, 0 }, { 55, 20, 0, 0, 0 }, { 80, 23, 0, 0, 0 }, { 105, 26, 0, 0, 0 }, { 130, 29, 0, 0, 0 }, { 155, 32, 0, 0, 0 }, { 180, 35, 0, 0, 0 }, { 205, 38, 0, 0, 0 }, { 230, 41, 0, 0, 0 }, { 255, 44, 0, 0, 0 } }, { { 20, 20, 0, 0, 0 }, { 30, 21, 0, 0, 0 }, { 40, 22, 0, 0, 0 }, { 50, 23, 0, 0, 0 }, { 60, 28, 0, 0, 0 }, { 70, 30, 0, 0, 0 }, { 80, 32, 0, 0, 0 }, { 90, 34, 0, 0, 0 }, { 100, 36, 0, 0, 0 }, { 120, 38, 0, 0, 0 }, { 140, 40, 0, 0, 0 }, { 160, 42, 0, 0, 0 }, { 180, 44, 0, 0, 0 }, { 200, 46, 0, 0, 0 }, { 220, 48, 0, 0, 0 }, { 240, 50, 0, 0, 0 }, { 260, 52, 0, 0, 0 }, { 280, 54, 0, 0, 0 } }, { { 0, 0, 10, 5, 1 }, { 0, 0, 20, 10, 2 }, { 0, 0, 30, 15, 3 }, { 0, 0, 40, 20, 4 }, { 0, 0, 50, 25, 5 }, { 0, 0, 60, 30, 6 }, { 0, 0, 70, 35, 7 }, { 0, 0, 80, 40, 8 }, { 0, 0, 90, 45, 9 }, { 0, 0, 180, 50, 10 }, { 0, 0, 270, 55, 10 }, { 0, 0, 360, 60, 10 }, { 0, 0, 450, 65, 10 }, { 0, 0, 540, 70, 10 }, { 0, 0, 630, 75, 10 }, { 0, 0, 720, 80, 10 }, { 0, 0, 810, 85, 10 }, { 0, 0, 900, 90, 10 } }, { { 0, 0, 120, 55, 2 }, { 0, 0, 140, 60, 4 }, { 0, 0, 160, 65, 6 }, { 0, 0, 180, 70, 8 }, { 0, 0, 200, 75, 10 }, { 0, 0, 220, 80, 12 }, { 0, 0, 240, 85, 14 }, { 0, 0, 260, 90, 16 }, { 0, 0, 280, 95, 18 }, { 0, 0, 300, 100, 20 }, { 0, 0, 310, 115, 20 }, { 0, 0, 320, 130, 20 }, { 0, 0, 330, 145, 20 }, { 0, 0, 340, 160, 20 }, { 0, 0, 350, 175, 20 }, { 0, 0, 360, 190, 20 }, { 0, 0, 370, 205, 20 }, { 0, 0, 380, 220, 20 } } };
                                         
  // per skill: {level, learned flag}
  public static short[][] skillProgress = { { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 } };
  /**
   * Flat list read in pairs: each even index is a title and the following odd index is its text,
   * and some texts are empty.
   */
  public static final String[] questLog = new String[] { "追星剑高傲", "聂凡隐居一年后，终于被发现了踪影，遭到了各门派乃至天杀杀手的追杀。一日在小河边练习剑法竟碰到了华山派追星剑高傲……", "金香玉", "聂凡从高傲处得到一些天杀新任首领的消息，决定去杭州找以前身为杀手时接受任务的联络人金香玉，询问这新任天杀首领的消息……", "华山岳松涛", "聂凡中了调虎离山之计，导致金香玉被杀。聂凡与神秘黑衣人的交手中察觉其剑法中有华山派的影子。聂凡带着金香玉临死前从凶手处抓来的玉佩，准备往华山一行。", "销金岛", "从华山出来后，聂凡去杭州等玄悲大师，却得到一封玄悲大师留下的信，让他去南海落沙村找一名叫史天王的人，却不料竟让聂凡来到了一座名为销金岛的岛屿……", "寻找联络线索", "聂凡初到杭州，不知金香玉现在在哪。聂凡想到以前与金香玉的联络方式，于是开始在城中树下寻找联络线索。", "东瀛秘密", "聂凡答应金香玉的请求，前去杭州醉仙楼附近联络密探王老板，打探东瀛人的秘密……", "西域", "从少林寺出来后，要去西域拜火教拿回另外半部经书，但是拜火教的具体位置仍不知道，或许镇子里有人知道。", "慕容山庄", "慕容山庄在苏州城的西边，速去救出小茜，而事情的真相似乎也将在那里揭开……", "小张的玉佩", "从苏州运往吴老板的货物最近经常给村外的山贼抢走，导致吴老板店里缺货，有机会就帮吴老板消灭这帮山贼吧。", "晓雯的信", "渔村的晓丽很想念去了杭州的晓雯，托聂凡带信给杭州的晓雯", "西山桃花", "渔村的村民想要一朵西山山顶桃花潭边桃树上的花，但是常有山贼出没。", "鹏鹏曜曜", "杭州的小孩曜曜在和鹏鹏玩捉迷藏，但是还没有找到他，希望聂凡能帮忙找到鹏鹏。", "捉鸡", "落沙村老者眼睛有疾不便收回放出去的鸡，托聂凡帮忙把村子的鸡给捉回来。", "比试吹笛", "渔村的三娃酷爱吹笛，听闻聂凡也会吹笛，遂想与聂凡一较高下。", "笛技达人", "杭州城有位老爷爷是吹笛子的高手，聂凡决定挑战一番。", "营救晓雯", "聂凡初到杭州，发现三个东瀛人竟在光天化日之下调笑女子，看不过去的聂凡遂决定教训一番。", "防具属性", "防具的附加属性具体如何，问问各地的铁匠，再回杭州客栈告诉游历僧人。", "抓鸟", "苏州城的小孩希望能抓到对面屋顶上的鸟，但是首先得想办法跳到房子上才行。", "隐藏1", "渔村手机情报", "隐藏2", "破损的书页", "神秘事件1", "", "神秘事件2", "", "姑娘对话", "" };
  /**
   * Flattened {title, description} pairs, laid out like questLog.
   */
  public static final String[] serviceOffers = { "闭关修炼", "武林至尊，宝刀屠龙；倚天不出，谁与争锋!想成为一名名震江湖的大侠吗?其实很简单,只要支付2元便可瞬间提升人物等级5级;第二次购买可以提升人物等级10级;第三次可以提升人物等级15级.(本业务只可购买3次)", "生财有道", "人在江湖漂,难免有阮囊羞涩，行止两难的时候.现在只需支付2元便可以获得5000两金钱,并赠送1000经验值;第二次购买可以获得10000两金钱,并赠送2000经验值;第三次购买更可以获得最高的20000两金钱,并赠送3000经验值.", "融汇贯通", "还在苦苦升级来攒技能点而困恼吗?其实只需支付2元便可得到10技能点,并且赠送500金;第二次购买可以获得20技能点,并赠送1000金;第三次购买可以获得40技能点,并赠送2000金.(本业务只可购买3次)", "双倍经验", "为了经验,为了等级,为了技能点,为了后续剧情,频繁的打怪升级是不是让你感觉到了疲倦呢?只需支付2元便可获得双倍经验值,让你可以轻松的迅速升级.(本业务只可购买2次,且与五倍经验互斥)", "五倍经验", "为了经验,为了等级,为了技能点,为了后续剧情,频繁的打怪升级是不是让你感觉到了疲倦呢?只需支付4元便可获得五倍经验值,让你可以轻松的迅速升级.(本业务只可购买1次,且与双倍经验互斥)", "快速回血 ", "随着剧情的深入,面对的敌人也越来越强大,是否在为攻击敌人的同时,又要不停的补血补魔而手忙脚乱呢?其实只需支付2元,就可以将回血回魔速度提升2倍,立刻就能轻松享受畅快淋漓的战斗;第二次购买可以提升回血回魔速度4倍;第三次购买可以提升回血回魔速度8倍.(本业务只可购买3次)", "购买药品 ", "剧情到了关键时刻,突然发现自己身上的药品不够又无法回城补充怎么办?只需支付2元,便可以获得补血补魔药各30个.", "随机掉宝", "想要通过自己努力来获得赚取金钱和提升装备的喜悦吗?只需支付2元,便可以获得打怪随机掉落物品,装备,金钱的特权,你还在等什么呢?通过自己的双手来创造一切吧（本业务只可购买1次）", "扩充背包 ", "背包容量太小,无法携带更多的物品去江湖冒险怎么办?只需支付2元,便可以将背包容量提升一倍.（本业务只可购买1次）" };
  public static final String[] storeOffers = { "原地复活", "前面的道路还很漫长,情节还很精彩.但是重新来到实在太浪费时间,而支付2元便可以获得原地复活的机会,快点动起来继续刺激的冒险吧", "扩充背包 ", "背包容量太小,无法携带更多的物品去江湖冒险怎么办?只需支付2元,便可以将背包容量提升一倍.（本业务只可购买1次）", "生财有道", "人在江湖漂,难免有阮囊羞涩，行止两难的时候.现在只需支付2元便可以获得5000两金钱,并赠送1000经验值;第二次购买可以获得10000两金钱,并赠送2000经验值;第三次购买更可以获得最高的20000两金钱,并赠送3000经验值.", "闭关修炼", "武林至尊，宝刀屠龙；倚天不出，谁与争锋!想成为一名名震江湖的大侠吗?其实很简单,只要支付2元便可瞬间提升人物等级5级;第二次购买可以提升人物等级10级;第三次可以提升人物等级15级.(本业务只可购买3次)", "融汇贯通", "还在苦苦升级来攒技能点而困恼吗?其实只需支付2元便可得到10技能点,并且赠送500金;第二次购买可以获得20技能点,并赠送1000金;第三次购买可以获得40技能点,并赠送2000金.(本业务只可购买3次)", "购买药品 ", "剧情到了关键时刻,突然发现自己身上的药品不够又无法回城补充怎么办?只需支付2元,便可以获得补血补魔药各30个.", "激活游戏 ", "马上将要与倾城倾国的天杀组织神秘接头人金香玉见面,这位与主角有着千丝万缕关系的美人将会给主角带来怎样的惊天秘密呢?死灰复燃的天杀组织,现在的幕后主导者到底是谁呢?主角能否再次拯救武林避免这次浩劫呢?要想知道这所有的一切,只需支付4元,便可永久获得这款游戏的使用权" };

                                         
  /**
   * Two items are equal when their names match and every stats and enhanceLevels entry matches;
   * level and templateId are not compared. Both items and item1's name must be non-null, and the
   * arrays are walked by item1's lengths.
   */
  public static final boolean isSameItem(Item item1, Item item2) {
    if (!item1.name.equals(item2.name)) return false;
    int i;
    for (i = item1.stats.length - 1; i >= 0; i--)
      if (item1.stats[i] != item2.stats[i]) return false;
    for (i = item1.enhanceLevels.length - 1; i >= 0; i--)
      if (item1.enhanceLevels[i] != item2.enhanceLevels[i]) return false;
    return true;
  }

  /**
   * Layout: 0–13 are attributes as labeled by attributeNames, 14 is the prefix group, 15 the base
   * type, 16 the category and 17 the required level. Every entry starts at 0.
   */
  public short[] stats = new short[0x13];
  /**
   * Per enhance type in enhanceNames order: -1 means none, and 0 and up is a level that describe
   * shows as level + 1. Entries start at 0 until rollStats or createTemplate fills them with -1.
   */
  public short[] enhanceLevels = new short[6];
  public String name;
  /**
   * create sets this to the base type, and createTemplate sets it from templateLevels.
   */
  public short level;
  /**
   * Holds the template id for items from createTemplate and stays -1 for items built by create.
   */
  public short templateId = -1;

  /**
   * Negative ids, such as the -1 of an unprefixed item, return an empty string instead of indexing
   * the table.
   */
  private static final String prefixOf(short id){
    return (id >= 0) ? prefixNames[id] : "";
  }

  private static final String baseOf(short id){
    return (id >= 0) ? baseNames[id] : "";
  }

  /**
   * Maps -1 (no base type) to category -1.
   */
  private static final byte categoryOf(short typeId){
    return (typeId >= 0) ? itemCategories[typeId] : (byte) -1;
  }

  /**
   * Fills stats 0–13 from the ranges of the item's prefix group, then rolls an enhance level for
   * each paired stat that came out nonzero. It must run before applyBaseBonus, because it assigns
   * rather than adds and would wipe out the base bonus.
   */
  private static final void rollStats(Item item){
    // stats[14] must already hold a valid group from 0 to 12, which create sets first.
    int group = item.stats[14];
    int j;
    for (int i = 0; i < prefixStatRanges[0].length; i++)
      if (prefixStatRanges[group][i].length != 0) {
        // Stat 3 is skipped, so it keeps the 0 a new Item starts with, even though every group has
        // an entry for it.
        if (i != 3)
          item.stats[i] = (short) GameUtil.randomBetween(prefixStatRanges[group][i][0], prefixStatRanges[group][i][1]);
      }
      else {
        // Stats the group does not roll are set to 0 explicitly.
        item.stats[i] = 0;
      }

    // All six types start as none, so a paired stat left at 0 gets no enhance level.
    for (j = 0; j <= 5; j++) {
      item.enhanceLevels[j] = -1;
    }

    // Each type is rolled only when its paired stat is nonzero.
    for (int enhanceType = 0; enhanceType < item.enhanceLevels.length; enhanceType++) {
      int pairedStat = 0;
      switch (enhanceType) {
      case 0:
        pairedStat = item.stats[11];
        break;
      case 1:
        pairedStat = item.stats[12];
        break;
      case 2:
        pairedStat = item.stats[13];
        break;
      case 3:
        pairedStat = item.stats[4];
        break;
      case 4:
        pairedStat = item.stats[5];
        break;
      case 5:
        pairedStat = item.stats[6];
      }

      if (pairedStat != 0) {
        // Worked example: randomValue 40 fails level 0's 50–99 band, cumulative drops to 50, and
        // 15 <= 40 < 50 gives level 1. A value of 10 falls through to level 2.
        int randomValue = GameUtil.randomInt(100);
        int cumulative = 100;
        for (j = 0; j < enhanceChances[enhanceType].length; j++) {
          if ((randomValue < cumulative) && (randomValue >= cumulative - enhanceChances[enhanceType][j][0]))
          {
            item.enhanceLevels[enhanceType] = (short) j;
            break;
          }

          // After the bands of levels 0–2, cumulative reaches 0, so the level 3 band lies below 0
          // and is never hit.
          cumulative -= enhanceChances[enhanceType][j][0];
        }
      }
    }
  }

  /**
   * Builds a random equipment item. prefixGroup -1 gives a plain item with no rolled stats, and
   * baseType -1 gives no base bonus and category -1. Example: create(1, 1) rolls group 1 and adds
   * base 1, so the price is 150 + 100 = 250 and the required level is 5.
   */
  public static final Item create(int prefixGroup, int baseType) {
    Item item = new Item();
    // The identity slots are set first because rollStats reads stats 14 and applyBaseBonus reads
    // stats 15.
    item.stats[16] = categoryOf((short) baseType);
    item.stats[14] = (short) prefixGroup;
    item.stats[15] = (short) baseType;
    if (prefixGroup >= 0)
      rollStats(item);
    if (baseType >= 0)
      applyBaseBonus(item);
    item.name = prefixOf(item.stats[14]) + baseOf(item.stats[15]);
    // level holds the base type here, not a templateLevels value.
    item.level = (short) baseType;
    return item;
  }

  /**
   * Adds columns 0–2 of baseBonuses (attack, defense, price) onto stats 0–2 and stores column 3 as
   * the required level in stats[17].
   */
  private static final void applyBaseBonus(Item item)
  {
    int type = item.stats[15];
    for (int i = 0; i < baseBonuses[type].length; i++) {
      if (i != 3)
        item.stats[i] += baseBonuses[type][i];
    }
    item.stats[17] = baseBonuses[type][3];
  }

  /**
   * Plain text listing every nonzero stat among the first fifteen indices, followed by each
   * enhance type whose level is 0 or more.
   */
  public final String toString() {
    String result = this.name + ":";
    for (int i = 0; i < attributeNames.length; i++) {
      if (this.stats[i] != 0) {
        result = result + "   " + attributeNames[i] + "=" + this.stats[i];
      }
    }
    result = result + "附加攻击属性：";
    for (int j = 0; j < this.enhanceLevels.length; j++) {
      if (this.enhanceLevels[j] >= 0) {
        result = result + enhanceNames[j] + "[" + this.enhanceLevels[j] + "级];";
      }
    }
    return result;
  }

  public final short getBuyPrice() {
    return this.stats[2];
  }

  public final short getCategory() {
    return this.stats[16];
  }

  public final short getRequiredLevel() {
    return this.stats[17];
  }

  /**
   * Builds the display text: "<name>&", then "label+value;" entries for positive attack, defense,
   * hp, mp, regen and crit. One entry follows per positive effect or resist stat, then the price
   * and required level, and the text closes with "&".
   */
  public final String describe() {
    String desc = "<" + this.name + ">&";

    short attack = this.stats[0];
    if (attack > 0) {
      desc = desc + "攻击+" + attack + ";";
    }

    short defense = this.stats[1];
    if (defense > 0) {
      desc = desc + "防御+" + defense + ";";
    }

    short hp = this.stats[7];
    if (hp > 0) {
      desc = desc + "生命+" + hp + ";";
    }

    short mp = this.stats[8];
    if (mp > 0) {
      desc = desc + "内力+" + mp + ";";
    }

    short hpRegen = this.stats[9];
    if (hpRegen > 0) {
      desc = desc + "回血+" + hpRegen + ";";
    }

    short crit = this.stats[10];
    if (crit > 0) {
      desc = desc + "会心+" + crit + ";";
    }

    // Enhance levels are stored from 0, so level 0 is shown as 1.
    if (this.stats[11] > 0) {
      desc = desc + "冰攻:" + (this.enhanceLevels[0] + 1) + "级;";
    }
    if (this.stats[12] > 0) {
      desc = desc + "毒攻:" + (this.enhanceLevels[1] + 1) + "级;";
    }
    if (this.stats[13] > 0) {
      desc = desc + "晕攻:" + (this.enhanceLevels[2] + 1) + "级;";
    }
    if (this.stats[4] > 0) {
      desc = desc + "冰抗:" + (this.enhanceLevels[3] + 1) + "级;";
    }
    if (this.stats[5] > 0) {
      desc = desc + "毒抗:" + (this.enhanceLevels[4] + 1) + "级;";
    }
    if (this.stats[6] > 0) {
      desc = desc + "晕抗:" + (this.enhanceLevels[5] + 1) + "级;";
    }

    desc = desc + "价钱:" + getBuyPrice() + ";";
    desc = desc + "需要等级:" + getRequiredLevel() + "级;&";

    // The extra text is added only for an unprefixed item (group -1) of category 3. createTemplate
    // always sets a group from templateData, and none of those groups is -1.
    if ((this.stats[14] == -1) && (itemCategories[this.stats[15]] == 3)) {
      desc = desc + "廉价的饰品。";
    }

    return desc;
  }

  /**
   * Spreads stats 0–13 onto a hero-sized array using attributeSlots, and slots no stat maps to
   * stay 0. size must be at least 33, because the highest slot used is 32.
   */
  public final short[] toPlayerStats(int size) {
    short[] attrs = new short[size];
    for (int i = 0; i < 14; i++) {
      short rawSlot = attributeSlots[i];
      if (rawSlot != -1) {
        attrs[rawSlot] = this.stats[i];
      }
    }
    return attrs;
  }

  /**
   * Returns null for any group other than 1, 3, 5 and 6. Otherwise it returns a fresh Item for
   * each template id in that groupItems row, in row order; for example, group 6 gives templates
   * 17–20.
   */
  public static final Item[] itemsOfGroup(byte group)
  {
    if ((group != 1) && (group != 3) && (group != 5) && (group != 6))
    {
      return null;
    }

    Vector itemList = new Vector();
    switch (group) {
    case 1:
    case 3:
    case 5:
    case 6:
      for (int i = 0; i < groupItems[group].length; i++) {
        byte templateId = groupItems[group][i];
        itemList.addElement(createTemplate(templateId));
      }

    }

    // Copies the Vector into a typed array of the same size.
    Item[] resultArray = new Item[itemList.size()];
    for (int i = 0; i < itemList.size(); i++) {
      resultArray[i] = ((Item)itemList.elementAt(i));
    }

    return resultArray;
  }

  /**
   * Returns a copy, so callers may change it without altering groupItems; group must be 0–6.
   */
  public static final byte[] copyGroupIndices(byte group) {
    byte[] items = new byte[groupItems[group].length];
    System.arraycopy(groupItems[group], 0, items, 0, items.length);
    return items;
  }

  /**
   * Builds a fixed item from the template tables with no random rolls and no base bonus. Example:
   * template 0 gets group 1, base 0, price 230 and required level 1. Its modifiers then set attack
   * 70, stat 10 = 1 and stat 11 = 30 with enhance level 0, and its level is 0.
   */
  public static final Item createTemplate(byte type)
  {
    Item item = new Item();
    item.name = templateNames[type];
    item.templateId = type;

    short[] templateRow = templateData[type];
    item.stats[14] = templateRow[0];
    item.stats[15] = templateRow[1];
    item.stats[16] = categoryOf(item.stats[15]);
    item.stats[2] = templateRow[2];
    item.stats[17] = templateRow[3];

    // All enhance types start as none, and only modifiers with a fourth value set one.
    for (int i = 0; i <= 5; i++) {
      item.enhanceLevels[i] = -1;
    }

    // each modifier is {stat, value, value} or {stat, value, value, enhance level}
    short[][] mods = templateModifiers[type];
    for (int i = 0; i < mods.length; i++) {
      if (mods[i].length == 4) {
        // Only the first of the two value columns is stored. The stat is assigned, so it replaces
        // anything set earlier.
        item.stats[mods[i][0]] = mods[i][1];
        short enhanceLevel = mods[i][3];
        // The stat index picks the enhance type by the same pairing rollStats uses.
        switch (mods[i][0]) {
        case 11:
          item.enhanceLevels[0] = enhanceLevel;
          break;
        case 12:
          item.enhanceLevels[1] = enhanceLevel;
          break;
        case 13:
          item.enhanceLevels[2] = enhanceLevel;
          break;
        case 4:
          item.enhanceLevels[3] = enhanceLevel;
          break;
        case 5:
          item.enhanceLevels[4] = enhanceLevel;
          break;
        case 6:
          item.enhanceLevels[5] = enhanceLevel;
        }

      }
      else {
        item.stats[mods[i][0]] = mods[i][1];
      }
    }

    item.level = templateLevels[type];
    return item;
  }

  /**
   * Zeroes the level and the learned flag in all nine rows.
   */
  public static final void resetSkillProgress()
  {
    for (int i = 0; i < skillProgress.length; i++)
      for (int j = 0; j < skillProgress[i].length; j++)
        skillProgress[i][j] = 0;
  }

  /**
   * Raises skillId by one level. For skills 0, 4 and 5, each applied column's bonus on the hero is
   * swapped from the current level to the next, and other skills only gain the level. Example:
   * skill 0 at level 2 removes 45 from slot 8 and adds 60.
   */
  public static final void levelUpSkill(byte skillId)
  {
    int currentBonus = 0;
    int statSlot = 0;
    int i = 0;
    int level = 0;
    // The value of stat 7 is captured before the loop so that removeSpBonus gets the value the old
    // bonus was based on.
    short previousMaxSp = GameContext.hero.stats[7];
    if ((skillId == 0) || (skillId == 4) || (skillId == 5)) {
      // replace the bonus of the current level with that of the next one
      for (i = 0; i < skillStatIndices.length; i++) {
        // Column 1 is never applied to player stats; getSkillSpCost reads it instead.
        if (i != 1) {
          statSlot = skillStatIndices[i];
          // The level is read before the increment below, so currentBonus is the bonus of the
          // current level and level + 1 points to the next. The table has 18 levels, so this must
          // not be called at level 17.
          level = getSkillLevel(skillId);
          currentBonus = getSkillStat(skillId, (byte)i);
          GameContext.hero.stats[statSlot] -= currentBonus;
          GameContext.hero.stats[statSlot] += skillStatTable[skillId][(level + 1)][i];
        }
      }
    }
    // The level is incremented after the loop, so every column in it uses the same old level.
    skillProgress[skillId][0]++;
    // Both calls run for every skill, and for skills other than 0, 4 and 5 stats[7] has not
    // changed, so they receive the same value. For skill 4 at level 0, column 3 rises from 5 to
    // 10, so stat 7 grows by 5 between the two calls.
    GameContext.hero.removeSpBonus(previousMaxSp);
    GameContext.hero.applySpBonus(GameContext.hero.stats[7]);
  }

  public static final short getSkillLevel(byte skillId) {
    return skillProgress[skillId][0];
  }

  /**
   * Marks the skill learned. For skills 0, 4 and 5 it also adds the level 0 bonus of every column
   * except 1 to the hero, then passes the old and new stat 7 to the bonus calls. The flag is not
   * checked first, so a second call adds the level 0 bonus again.
   */
  public static final void learnSkill(byte skillId) {
    skillProgress[skillId][1] = 1;
    int previousMaxSp = 0;
    int statSlot = 0;
    if ((skillId == 0) || (skillId == 4) || (skillId == 5)) {
      previousMaxSp = GameContext.hero.stats[7];
      for (int i = 0; i < skillStatIndices.length; i++) {
        if (i != 1) {
          statSlot = skillStatIndices[i];
          GameContext.hero.stats[statSlot] += skillStatTable[skillId][0][i];
        }
      }
      GameContext.hero.removeSpBonus((short)previousMaxSp);
      GameContext.hero.applySpBonus(GameContext.hero.stats[7]);
    }
  }

  /**
   * Returns true only when the flag is exactly 1, the value learnSkill sets.
   */
  public static final boolean isSkillLearned(byte skillId) {
    if (skillProgress[skillId][1] == 1) {
      return true;
    }
    return false;
  }

  /**
   * Returns 30000 for ids outside 0–5 and for skills not yet learned, and otherwise column 1 of
   * the table at the current level. Example: skill 1 learned at level 0 costs 20, and skill 0
   * always gives 0.
   */
  public static final int getSkillSpCost(byte skillId) {
    short levelIndex = 0;
    if ((skillId >= 6) || (skillId < 0)) {
      return 30000;
    }
    if (isSkillLearned(skillId)) {
      levelIndex = getSkillLevel(skillId);
      return skillStatTable[skillId][levelIndex][1];
    }
    return 30000;
  }

  /**
   * The level is narrowed to byte. Levels run from 0 to 17, and the table lookup throws past that.
   */
  public static final int getSkillStat(byte skillId, byte statIndex) {
    byte levelIndex = (byte)getSkillLevel(skillId);
    return skillStatTable[skillId][levelIndex][statIndex];
  }

  /**
   * Shows the stored level plus one, so a freshly learned skill reads as level 1; skillId must be
   * 0–5 to index skillDescriptions.
   */
  public static final String describeSkill(int skillId) {
    String desc = skillDescriptions[skillId] + "&";
    if (isSkillLearned((byte)skillId))
      desc = desc + "[当前级别:" + (skillProgress[skillId][0] + 1) + "级]";
    else {
      desc = desc + "[尚未习得]";
    }
    return desc;
  }

  /**
   * A dropId below 0 gives null. An id from 0 to 99 is a base type, which must index
   * itemCategories and so be 0–12, and it is turned into an item. An id of 100 or more is reported
   * through extraDrops, and null is returned.
   */
  public static final Item rollDrop(int dropId, Vector extraDrops)
  {
    if (dropId < 0) {
      return null;
    }
    if (dropId < 100) {
      // Half the time the item gets a random prefix group from its category's dropPrefixGroups
      // row; for example, base type 4 (category 1) picks from groups 6, 7, 8 and 9.
      if (GameUtil.chance(50)) {
        byte category = itemCategories[dropId];
        int arrayIndex = GameUtil.randomInt(dropPrefixGroups[category].length);
        return create(dropPrefixGroups[category][arrayIndex], dropId);
      }
      // Otherwise it becomes a plain item with only base bonuses.
      return create(-1, dropId);
    }

    // ids from 100 on are not equipment; pass them on by number
    dropId -= 100;
    // Example: dropId 103 adds "3", and extraDrops must be non-null here. Callers can tell this
    // null from the negative case only by the added entry.
    extraDrops.addElement(String.valueOf(dropId));
    return null;
  }

  /**
   * The price in yuan of offer itemId, as the offer texts state it: 4 for product 4 (five-fold
   * experience) and 506 (activation), 2 for every other product and service.
   */
  public static final int getStackLimit(int itemId)
  {
    int max = 2;
    switch (itemId) {
    case 506:
    case 4:
      max = 4;
      break;
    }

    return max;
  }
}
