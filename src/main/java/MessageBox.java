/*
 * Shows a centred message box and, for the yes/no style, carries out a confirmed action. The
 * constructor sizes a TextBox to the text, capped at half the screen height. paint draws the
 * frame, text and soft-key arrows. keyPressed closes the box by clearing session.dialogShown. For
 * style 1, OK or FIRE also runs confirm, which branches on kind. confirm changes game data and
 * rebuilds the menu lists from the menu's current selection.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// 居中的提示/确认框：style 0 确定，1 是/否；kind = 选“是”时执行的动作
public final class MessageBox {
   private byte style;
   /**
    * Read only by confirm, so it matters only for style 1. A kind with no branch just closes the
    * box.
    */
   private int kind;
   private TextBox box;
   private int x;
   private int y;
   private int width;
   private int height;

   MessageBox(String text, byte style, int kind) {
      this.style = style;
      this.kind = kind;
      this.x = 15;
      this.width = Game.instance.screenWidth - 30;
      this.box = new TextBox();
      // The text area is 24 px narrower than the box, leaving 12 px of padding on each side.
      this.box.setSize(this.width - 24, Game.instance.screenHeight / 2);
      this.box.addText(text, "|", 0);
      this.box.layout();
      // For example, with screen height 320 and content 200: min(200, 160) + 24 = 184, so y =
      // (320-184)/2 = 68. Text taller than the cap is scrolled with UP and DOWN.
      this.height = Math.min(this.box.contentHeight(), Game.instance.screenHeight / 2) + 24;
      this.y = (Game.instance.screenHeight - this.height) / 2;
      this.box.setPosition(this.x + 12, this.y + 12);
   }

   void paint(Graphics g) {
      MenuScreen.drawFramedBox(g, this.x, this.y, this.width, this.height, 0xF3CB50);
      MenuScreen.drawBackdrop(g, this.x, this.y, this.width, this.height, true, 2);
      this.box.paint(g);
      // Arrow style 3 is used for the yes/no box and 1 for the plain OK box.
      GameUi.drawArrows(g, this.style == 1 ? (byte) 3 : (byte) 1, GameUi.barMargin, Game.instance.screenHeight - GameUi.barMargin, Game.instance.screenWidth - GameUi.barMargin);
   }

   void keyPressed(int key) {
      // OK and FIRE confirm, while BACK only closes. In style 0 all three just close the box.
      if (key == KeyCodes.KEY_OK || key == Canvas.FIRE) {
         Game.session.dialogShown = false;
         if (this.style == 1) {
            this.confirm();
         }
      } else if (key == KeyCodes.KEY_BACK) {
         Game.session.dialogShown = false;
      } else if (key == Canvas.UP || key == Canvas.DOWN) {
         this.box.handleKey(key);
      }
   }

   private void confirm() {
      Session s = Game.session;
      MenuScreen menu = s.menu;
      // hero is null when MenuScreen.heroes is unset. Kinds 6, 7, 12, 13 and 14 read it.
      MapActor hero = MenuScreen.heroes != null ? MenuScreen.heroes[MenuScreen.currentHero] : null;
      MenuScreen.tipBox = null; // 提示栏随结果重写
      if (this.kind == 2) {
         // 便捷购买灵石
         s.subScene = new GiftShopScene();
         s.subScene.loadGiftConfig();
         s.hasSubScene = true;
      } else if (this.kind == 3) {
         // 出售包中的装备或整组道具
         if (MenuScreen.subMode == 9) {
            // In sub-mode 9 the selected equipment leaves the bag. Otherwise the whole stack of
            // the selected consumable is sold at once.
            sell(GameData.findEquipment(menu.itemList.selectedId()));
            menu.buildItemList();
         } else {
            short itemId = menu.consumableList.selectedId();
            short price = GameData.sellPrices[GameData.indexOfItem(itemId)];
            if (ItemShop.featureThreeUnlocked) {
               // Integer half is added: a price of 15 becomes 15 + 7 = 22 per item, then it is
               // multiplied by the count.
               price = (short) (price + price / 2);
            }
            short count = GameData.countItem(itemId);
            GameData.addSilver(price * count);
            GameData.removeItem(itemId, count);
            menu.buildConsumableList();
         }
      } else if (this.kind == 6) {
         // 出售身上的装备或可换的装备
         if (MenuScreen.subMode == 4) {
            // Sub-mode 4 sells the piece worn in the selected slot, empties the slot and passes
            // the hero to refreshParty.
            GameData.addSilver(hero.equipment[menu.selectedIndex].getPrice());
            hero.equipment[menu.selectedIndex] = null;
            GameData.refreshParty(new MapActor[]{hero});
            menu.buildEquipList();
         } else {
            sell(GameData.findEquipment(menu.slotLists[menu.selectedIndex].selectedId()));
         }
         // The slot list is rebuilt after either branch.
         menu.buildSlotList();
      } else if (this.kind == 7) {
         // 升级技能，消耗1个技能点
         hero.skills[GameData.indexOfSkill(hero.skills, menu.selectedSkill)].levelUp(hero);
      } else if (this.kind == 9) {
         // 用银两或灵石获取神器
         Artifact weapon = GameData.godWeapons[menu.weaponList.cursor];
         // costInfo[0] == 2 charges costInfo[1] silver. Any other type charges spirit stones.
         if (weapon.costInfo[0] == 2) {
            GameData.silver -= weapon.costInfo[1];
         } else {
            GameData.spiritStones -= weapon.costInfo[1];
         }
         weapon.active = true;
         GameData.addCounter(5, 1);
         menu.loadWeaponAnim();
         menu.weaponInfoBox = null;
      } else if (this.kind == 10) {
         // 强化装备
         StrengthenMenu forge = s.forge;
         // enhance is called with 0 to get the cost, then with 1 to apply it after paying. On
         // success the material slots are replaced by a zeroed array of the same length.
         short cost = forge.selectedEquip.enhance(forge.slots, 0);
         if (GameData.silver < cost) {
            Game.instance.showDialog("银两不够", (byte) 0, 0);
         } else {
            GameData.silver -= cost;
            forge.selectedEquip.enhance(forge.slots, 1);
            forge.slots = new short[forge.slots.length];
         }
      } else if (this.kind == 12) {
         // 学习技能，消耗技能书
         GameData.removeItem(Skill.getLearnRequirement((short) menu.selectedSkill), 1);
         GameData.learnSkill(hero, menu.selectedSkill);
         MenuScreen.descriptionBox = null;
      } else if (this.kind == 13) {
         // 升级经脉或穴位，消耗修为
         PositionUtil node = hero.statSources[PositionUtil.nodeIndex(hero, menu.nodeCursor)];
         // The node's upgrade cost is taken from 修为 and its level rises by one.
         hero.statValues[27] -= node.upgradeCost;
         ++node.level;
         GameData.refreshParty(new MapActor[]{hero});
         MenuScreen.descriptionBox = null;
      } else if (this.kind == 14) {
         // 消耗丹药提升技能等级上限
         Skill skill = hero.skills[GameData.indexOfSkill(hero.skills, menu.selectedSkill)];
         // A skill whose type info [0] is 3 gets cap 14. Every other skill gets cap 6.
         skill.maxLevel = (byte) (Skill.getTypeInfo((short) menu.selectedSkill)[0] != 3 ? 6 : 14);
         GameData.removeItem(KeyInputHandler.skillCapPillId, 1);
         MenuScreen.descriptionBox = null;
      } else if (this.kind == 15) {
         // 用银两购买丹药
         GameData.silver -= GameData.itemPrices[GameData.indexOfItem(KeyInputHandler.skillCapPillId)][0][0];
         GameData.addItem(KeyInputHandler.skillCapPillId, 1);
         MenuScreen.descriptionBox = null;
      } else if (this.kind == 18) {
         // 返回标题
         Game.session = null;
         Game.instance.title = new MainMenuCanvas();
         Game.instance.title.start();
      }
   }

   // 从包中卖出一件装备
   private static void sell(Equipment equipment) {
      // getSlotType is 1-based, while equipStore is indexed from 0. Only the first identical
      // reference is removed, and the price is added after the search whether or not a match was
      // found.
      int slot = equipment.getSlotType() - 1;
      for (int i = 0; i < GameData.equipStore[slot].length; ++i) {
         if (GameData.equipStore[slot][i] == equipment) {
            GameData.equipStore[slot] = GameData.removeEquipment(GameData.equipStore[slot], i);
            break;
         }
      }
      GameData.addSilver(equipment.getPrice());
   }
}
