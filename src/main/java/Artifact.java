// 神器（GameData.godWeapons 的元素）
public final class Artifact {
   short id;
   String name;
   String animPath;
   String description;
   boolean active;        // 已获得
   byte owner;            // 附体人物 id，0=无
   short[] costInfo;      // {获取方式,数量}：1 短信,2 银两,3 宝箱,4 剧情,5 灵石
   short[] upgradeInfo;   // {a,b}：升到 n+1 级需经验 a+b*n；null=不能附体升级
   byte level = 1;
   int exp;
   int extraAttack;         // 攻击%
   int extraDefense;      // 防御%
   int extraLife;         // 生命%
   int extraMp;        // 法力%
   int extraSpeed;        // 速度%
   int extraAgility;          // 身法%
   /**
    * Per-level percentages read from the sixth column. applyLevel multiplies them by level, so an
    * attack bonus of 5 at level 3 gives extraAttack 15.
    */
   private short[] bonuses;

   // artifact.txt 一行：id, 名称, 动画, 获取 kind,amount, 升级 a,b 或 0, 每级加成 attack,defense,life,mp,speed,agility (%), 说明
   Artifact(String[] row) {
      this.id = TextUtil.parseShort(row[0]);
      this.name = row[1];
      this.animPath = row[2];
      this.costInfo = TextUtil.splitShorts(row[3], ",");
      this.upgradeInfo = TextUtil.splitShorts(row[4], ",");
      // A single value such as 0 in the upgrade column leaves fewer than two numbers, so the
      // artifact is treated as not levelable.
      if (this.upgradeInfo != null && this.upgradeInfo.length < 2) {
         this.upgradeInfo = null;
      }
      this.bonuses = TextUtil.splitShorts(row[5], ",");
      this.description = row.length > 6 ? row[6] : "";
      this.applyLevel();
   }

   private void applyLevel() {
      // With fewer than six bonuses, the extra fields keep their previous values.
      if (this.bonuses != null && this.bonuses.length >= 6) {
         this.extraAttack = this.bonuses[0] * this.level;
         this.extraDefense = this.bonuses[1] * this.level;
         this.extraLife = this.bonuses[2] * this.level;
         this.extraMp = this.bonuses[3] * this.level;
         this.extraSpeed = this.bonuses[4] * this.level;
         this.extraAgility = this.bonuses[5] * this.level;
      }
   }

   private int nextExp() {
      return this.upgradeInfo[0] + this.upgradeInfo[1] * this.level;
   }

   final boolean levelUp() {
      boolean up = false;
      // Spends exp one level at a time, up to Rules.artifactMaxLevel. With {100,50}, level 1 and
      // exp 400: 150 is spent to reach level 2, then 200 to reach level 3, and the remaining 50
      // stays.
      while (this.upgradeInfo != null && this.level < Rules.artifactMaxLevel && this.exp >= this.nextExp()) {
         this.exp -= this.nextExp();
         ++this.level;
         up = true;
      }
      // Runs even when no level was gained, so loadRecord can call levelUp to recompute the
      // bonuses after setting level directly.
      this.applyLevel();
      return up;
   }

   final void describe(TextBox box) {
      box.addText(this.description, "|", Counter.colors[0]);
      box.addText("等级：" + this.level, null, Counter.colors[0]);
      if (this.upgradeInfo != null) {
         // Exp is shown divided by 100, with the remainder dropped.
         box.addText("灵力点：" + this.exp / 100 + "/" + this.nextExp() / 100, null, Counter.colors[0]);
      }
      int[] values = {this.extraAttack, this.extraDefense, this.extraLife, this.extraMp, this.extraSpeed, this.extraAgility};
      // Maps each value to its MapActor.statNames index. Zero values are skipped.
      byte[] stats = {2, 3, 0, 1, 4, 5};
      for (int i = 0; i < values.length; ++i) {
         if (values[i] != 0) {
            box.addText(MapActor.statNames[stats[i]] + " +" + values[i] + "%", null, Counter.colors[3]);
         }
      }
   }
}
