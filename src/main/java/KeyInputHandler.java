/*
 * Turns each key press on the in-game menu into changes to the static MenuScreen fields and the
 * session's MenuScreen instance. onKeyPressed first drops keys when no menu is open, an overlay is
 * shown, a sub-scene is active or the menu is not ready. It then dispatches on
 * MenuScreen.screenMode, and within each screen on MenuScreen.subMode, to the inline handlers or
 * to handleMenuKey, handleBagKey, handleGodWeaponKey and handleTaskKey. Actions that need the
 * player's consent are not done here: they open Game.instance.showDialog with a confirmType
 * number, or Game.session.showConfirm, and the result is handled elsewhere. Leaving the top-level
 * or system list calls resetGameState, which tears the menu down and returns to the map.
 */
import javax.microedition.lcdui.Canvas;

public final class KeyInputHandler {
    /**
     * Item id used when a learned skill has reached its current level cap: it is passed to
     * GameData.indexOfItem for the item's name and price row, and to GameData.countItem for how
     * many the player holds.
     */
    static short skillCapPillId = 50;

    /**
     * Guards run in a fixed order: no menu, overlay present, sub-scene active, menu not ready.
     * Only after all four pass is screenMode consulted, so a key reaches at most one handler.
     */
    public static void onKeyPressed(int key) {
        try {
            // With no menu open the key is ignored and the session is asked for page 0 instead.
            if (Game.session.menu == null) {
                Game.session.nextPage = 0;
                return;
            }

            // While an overlay exists, such as the SaveDialog opened from the save-slot picker,
            // every key is ignored here.
            if (Game.session.menu.overlay != null) {
                return;
            }

            // The sub-scene flag takes priority over every menu screen. If the flag is set but
            // subScene is null, the key is simply dropped.
            if (Game.session.hasSubScene) {
                if (Game.session.subScene != null) {
                    Game.session.subScene.handleKey(key);
                }
                return;
            }
            if (!Game.session.menu.ready) {
                return;
            }

            // Screen 1 is the top-level list: UP/DOWN move the cursor, OK or FIRE confirms, and
            // BACK leaves the menu entirely.
            if (MenuScreen.screenMode == 1) {
                if (key == KeyCodes.KEY_BACK) {
                    // resetGameState returns true on every path, so after the teardown the key
                    // handler is always disabled and switched to mode 3.
                    if (!resetGameState()) {
                        return;
                    }
                    // Game.session.menu is already null at this point, so only session-level
                    // fields may be touched from here on.
                    Game.session.keys.enabled = false;
                    Game.session.keys.setMode(3);
                    return;
                } else if (key == Canvas.UP) {
                    Game.session.menu.cursorPrevious();
                    return;
                } else if (key == Canvas.DOWN) {
                    Game.session.menu.cursorNext();
                    return;
                } else if (key == KeyCodes.KEY_OK || key == Canvas.FIRE) {
                    Game.session.menu.confirm();
                    return;
                }
            } else if (MenuScreen.screenMode == 2) {
                if (key == KeyCodes.KEY_OK || key == Canvas.FIRE) {
                    MenuScreen.screenMode = 9;
                    Game.session.menu.enter();
                    return;
                } else if (key == KeyCodes.KEY_BACK) {
                    MenuScreen.screenMode = 1;
                    MenuScreen.currentHero = 0;
                    // enter() is called only when the key handler is enabled; otherwise the mode
                    // changes but the menu is not re-entered.
                    if (Game.session.keys.enabled) {
                        Game.session.menu.enter();
                        return;
                    }
                } else {
                    // Example with three heroes: currentHero 0 and KEY_STAR gives 2; currentHero 2
                    // and KEY_POUND gives 0.
                    MenuScreen.currentHero = cycleIndex(key, 2, MenuScreen.heroes.length, MenuScreen.currentHero);
                    // The tip box is dropped whenever the selected hero may have changed.
                    MenuScreen.tipBox = null;
                }
            } else if (MenuScreen.screenMode == 9) {
                // Scroll state is reset before every key in this screen, whichever sub-mode is
                // active.
                GameUi.resetScrollState();
                if (MenuScreen.subMode == 22) {
                    // OK drops any old description box and switches to the detail sub-mode 23.
                    if (key == KeyCodes.KEY_OK || key == Canvas.FIRE) {
                        MenuScreen.descriptionBox = null;
                        MenuScreen.subMode = 23;
                        return;
                    } else if (key == KeyCodes.KEY_BACK) {
                        MenuScreen.screenMode = 2;
                        MenuScreen.tipBox = null;
                        if (Game.session.keys.enabled) {
                            Game.session.menu.enter();
                            return;
                        }
                        return;
                    } else {
                        // Only the four arrow keys move the node cursor; every other key is
                        // ignored.
                        if (key != Canvas.UP && key != Canvas.DOWN && key != Canvas.LEFT && key != Canvas.RIGHT) {
                            return;
                        }
                        MenuScreen.tipBox = null;
                        // lookupByte uses positionTable to give the node reached from the current
                        // node in the pressed direction. The result replaces nodeCursor directly.
                        Game.session.menu.nodeCursor = GameUi.lookupByte(PositionUtil.positionTable, Game.session.menu.nodeCursor, key);
                        return;
                    }
                } else {
                    if (MenuScreen.subMode != 23) {
                        return;
                    }
                    if (key == KeyCodes.KEY_OK || key == Canvas.FIRE) {
                        byte slot;
                        // nodeIndex maps the cursor node to the index into the current hero's
                        // statSources. A negative result means the node has no stat source for
                        // this hero, and the key does nothing.
                        if ((slot = PositionUtil.nodeIndex(MenuScreen.heroes[MenuScreen.currentHero], Game.session.menu.nodeCursor)) < 0) {
                            return;
                        }
                        int dialogStyle;
                        int confirmType = 0;
                        StringBuffer buffer = new StringBuffer();
                        // levelUp returning false means the node has unlock conditions. Instead of
                        // a dialog, a showConfirm prompt built from itemTable[25][0] offers the
                        // feature described in its text, and both boxes are cleared.
                        if (!MenuScreen.heroes[MenuScreen.currentHero].statSources[slot].levelUp(MenuScreen.heroes[MenuScreen.currentHero])) {
                            Game.session.showConfirm(ItemShop.itemTable[25][0], "该脉或穴位有打通条件，是否使用灵石开启“淬炼经脉”（取消所有经脉或穴位的打通条件，同时使等级上限翻倍，只需开启1次）？", 120, (byte) 1, (byte) 3);
                            MenuScreen.descriptionBox = null;
                            MenuScreen.tipBox = null;
                            return;
                        }

                        short upgradeCost;
                        // A positive upgradeCost marks a node levelled by spending points. Zero or
                        // below means the node levels automatically, and the last else branch
                        // explains that.
                        if ((upgradeCost = (short) MenuScreen.heroes[MenuScreen.currentHero].statSources[slot].upgradeCost) > 0) {
                            // hasExtraValue false means the node can still be raised. The hero's
                            // stat at index 27, labelled statNames[11], is compared with the cost.
                            // Example: cost 25 with 40 points gives a question with confirmType
                            // 13; with 10 points it gives a plain notice showing both numbers.
                            if (!MenuScreen.heroes[MenuScreen.currentHero].statSources[slot].hasExtraValue()) {
                                int playerRealm;
                                if ((playerRealm = MenuScreen.heroes[MenuScreen.currentHero].statValues[27]) >= upgradeCost) {
                                    buffer.append(new StringBuffer().append("升级该脉或穴位需").append(MapActor.statNames[11]).append(upgradeCost).append("点，是否升级？").toString());
                                    dialogStyle = 1;
                                    confirmType = 13;
                                } else {
                                    buffer.append(new StringBuffer().append("抱歉，当前").append(MapActor.statNames[11]).append("不够（当前").append(MapActor.statNames[11]).append(playerRealm).append("点），需").append(upgradeCost).append("点").append(MapActor.statNames[11]).append("才能升级（").append(MapActor.statNames[11]).append("通过提高人物等级来获得）！").toString());
                                    dialogStyle = 0;
                                }
                            } else {
                                // At the level cap, until ItemShop.rewardFlagB is set the player
                                // is offered the paid feature through showConfirm with
                                // itemTable[26][0]. After that, only a notice with getLevelCap()
                                // is shown.
                                if (!ItemShop.rewardFlagB) {
                                    String text = new StringBuffer().append("该脉或穴位达到它的等级上限").append(MenuScreen.heroes[MenuScreen.currentHero].statSources[slot].getLevelCap()).append("级了，是否使用灵石开启“淬炼经脉”（取消所有经脉或穴位的打通条件，同时使等级上限翻倍，只需开启1次）？").toString();
                                    Game.session.showConfirm(ItemShop.itemTable[26][0], text, 120, (byte) 1, (byte) 3);
                                    MenuScreen.tipBox = null;
                                    return;
                                }
                                buffer.append(new StringBuffer().append("抱歉，该脉或穴位达到它的等级上限").append(MenuScreen.heroes[MenuScreen.currentHero].statSources[slot].getLevelCap()).append("级了，无法继续升级！").toString());
                                dialogStyle = 0;
                            }
                        } else {
                            buffer.append(new StringBuffer().append("提示：该脉是自动升级的（其等级为此脉所有穴位等级的和），无需消耗").append(MapActor.statNames[11]).append("来升级！").toString());
                            dialogStyle = 0;
                        }
                        // Every branch that did not return ends here. The pattern is dialogStyle 1
                        // with a non-zero confirmType for questions, and dialogStyle 0 with
                        // confirmType 0 for notices.
                        Game.instance.showDialog(buffer.toString(), (byte) dialogStyle, confirmType);
                        return;
                    } else if (key == KeyCodes.KEY_BACK) {
                        // BACK returns from the details to map browsing and drops the description
                        // box.
                        MenuScreen.subMode = 22;
                        MenuScreen.descriptionBox = null;
                        return;
                    } else if (key == Canvas.UP || key == Canvas.DOWN) {
                        // UP/DOWN scroll the description text. Other keys in the detail view are
                        // ignored.
                        MenuScreen.descriptionBox.handleKey(key);
                        return;
                    } else {
                        return;
                    }
                }
            } else if (MenuScreen.screenMode == 3) {
                GameUi.resetScrollState();
                if (MenuScreen.subMode == 1) {
                    if (key == KeyCodes.KEY_OK || key == Canvas.FIRE) {
                        // OK opens the grid for the currently highlighted row.
                        Game.session.menu.selectSkillRow(Game.session.menu.selectedRow);
                        MenuScreen.tipBox = null;
                        MenuScreen.subMode = 2;
                        return;
                    } else if (key == KeyCodes.KEY_BACK) {
                        MenuScreen.screenMode = 1;
                        MenuScreen.currentHero = 0;
                        if (Game.session.keys.enabled) {
                            Game.session.menu.enter();
                            return;
                        }
                        return;
                    } else if (key == Canvas.KEY_STAR || key == Canvas.KEY_POUND) {
                        // Switching hero with KEY_STAR/KEY_POUND also jumps the row to the hero's
                        // id minus one. For example, a hero with id 2 selects row 1.
                        MenuScreen.currentHero = cycleIndex(key, 2, MenuScreen.heroes.length, MenuScreen.currentHero);
                        Game.session.menu.selectSkillRow(MenuScreen.heroes[MenuScreen.currentHero].id - 1);
                        MenuScreen.tipBox = null;
                        return;
                    } else {
                        // The remaining keys go to cycleIndex mode 1, so LEFT/RIGHT wrap across
                        // the three rows (0 to 2). Other keys return the row unchanged.
                        Game.session.menu.selectedRow = cycleIndex(key, 1, 3, Game.session.menu.selectedRow);
                        return;
                    }
                } else if (MenuScreen.subMode == 2) {
                    if (key == KeyCodes.KEY_OK || key == Canvas.FIRE) {
                        // Entering the detail view drops both the detail and description boxes.
                        Game.session.menu.detailBox = null;
                        MenuScreen.descriptionBox = null;
                        MenuScreen.subMode = 3;
                        return;
                    } else if (key == KeyCodes.KEY_BACK) {
                        MenuScreen.subMode = 1;
                        // Going back re-selects the highlighted row, so the row view matches where
                        // the cursor was.
                        Game.session.menu.selectSkillRow(Game.session.menu.selectedRow);
                        MenuScreen.tipBox = null;
                        return;
                    } else if (key != Canvas.UP && key != Canvas.DOWN && key != Canvas.LEFT && key != Canvas.RIGHT) {
                        return;
                    } else {
                        // subSkillTable gives the neighbouring skill in the pressed direction. The
                        // map target coordinates are then updated only when findPosition knows a
                        // position for that skill; otherwise the previous targetX/targetY stay.
                        Game.session.menu.selectedSkill = GameUi.lookupByte(Skill.subSkillTable, Game.session.menu.selectedSkill, key);
                        short[] position;
                        if ((position = Skill.findPosition(Game.session.menu.selectedSkill)) != null) {
                            Game.session.menu.targetX = position[0];
                            Game.session.menu.targetY = position[1];
                        }
                        MenuScreen.tipBox = null;
                        return;
                    }
                } else if (MenuScreen.subMode == 3) {
                    if (key == KeyCodes.KEY_OK || key == Canvas.FIRE) {
                        int dialogStyle = 0;
                        int confirmType = 0;
                        StringBuffer buffer = new StringBuffer();
                        short slotIndex;
                        // A non-negative slotIndex means the hero already has this skill, which
                        // leads to the upgrade and level-cap paths. A negative one means it is not
                        // learned, which leads to the learn path in the final else.
                        if ((slotIndex = GameData.indexOfSkill(MenuScreen.heroes[MenuScreen.currentHero].skills, Game.session.menu.selectedSkill)) >= 0) {
                            if (!Skill.meetsRequirements(MenuScreen.heroes[MenuScreen.currentHero], Game.session.menu.selectedSkill)) {
                                buffer.append("抱歉，未达到升级条件");
                                dialogStyle = 0;
                            } else if (!MenuScreen.heroes[MenuScreen.currentHero].skills[slotIndex].isMaxLevel()) {
                                buffer.append(new StringBuffer().append("升级“").append(MenuScreen.heroes[MenuScreen.currentHero].skills[slotIndex].name).append("”将消耗1个").append(MapActor.statNames[12]).toString());
                                if (MenuScreen.heroes[MenuScreen.currentHero].statValues[28] > 0) {
                                    buffer.append("，是否升级？");
                                    dialogStyle = 1;
                                    confirmType = 7;
                                } else {
                                    buffer.append(new StringBuffer().append("，").append(MapActor.statNames[12]).append("不够，无法升级！").toString());
                                    dialogStyle = 0;
                                }
                            } else {
                                short skillIndex;
                                // At max level, the skill's table index is needed for its base
                                // cap. If the id is unknown, the key ends without any dialog.
                                if ((skillIndex = Skill.indexOfId(MenuScreen.heroes[MenuScreen.currentHero].skills[slotIndex].skillId)) < 0) {
                                    return;
                                }
                                // If the hero's own maxLevel already exceeds the table cap, the
                                // cap was raised earlier and only "highest level" is shown.
                                // Otherwise raising the cap with item skillCapPillId is offered.
                                if (MenuScreen.heroes[MenuScreen.currentHero].skills[slotIndex].maxLevel > Skill.maxLevels[skillIndex]) {
                                    buffer.append("已达最高等级！");
                                    dialogStyle = 0;
                                } else {
                                    buffer.append("该技能已达等级上限，");
                                    short pillIndex;
                                    // If the pill item is not found, the buffer keeps only the
                                    // opening sentence, and that short text is shown as a plain
                                    // notice.
                                    if ((pillIndex = GameData.indexOfItem(skillCapPillId)) >= 0) {
                                        short pillCount;
                                        if ((pillCount = GameData.countItem(skillCapPillId)) > 0) {
                                            buffer.append("提升该技能上限到");
                                            // The new cap in the text depends on the first entry
                                            // of getTypeInfo: type 3 shows 14, every other type
                                            // shows 6.
                                            if (Skill.getTypeInfo(Game.session.menu.selectedSkill)[0] != 3) {
                                                buffer.append("6级");
                                            } else {
                                                buffer.append("14级");
                                            }
                                            buffer.append(new StringBuffer().append("需要消耗<1>").append(GameData.itemNames[pillIndex]).append("</>1个（当前有").append(pillCount).append("个），是否提升该技能等级上限？").toString());
                                            dialogStyle = 1;
                                            // Holding at least one pill gives a question with
                                            // confirmType 14, which uses one pill to lift the cap.
                                            confirmType = 14;
                                        } else {
                                            short pillCost = 0;
                                            // The unit price falls back to 0 when the price table
                                            // or its row is missing. Otherwise it is the first
                                            // value of the first price pair.
                                            if (GameData.itemPrices != null && GameData.itemPrices[pillIndex] != null) {
                                                pillCost = GameData.itemPrices[pillIndex][0][0];
                                            }
                                            buffer.append(new StringBuffer().append("需要消耗<1>").append(GameData.itemNames[pillIndex]).append("</>1个（当前有").append(pillCount).append("个，").append(GameData.itemNames[pillIndex]).append(pillCost).append("银两1个），").toString());
                                            // Example: price 300 with 500 silver gives a
                                            // confirmType 15 purchase question; with 200 silver it
                                            // gives a notice pointing to the exchange shop. Both
                                            // append the current silver balance.
                                            if (GameData.silver >= pillCost) {
                                                buffer.append(new StringBuffer().append("是否购买1个<1>").append(GameData.itemNames[pillIndex]).append("</>？").toString());
                                                dialogStyle = 1;
                                                confirmType = 15;
                                            } else {
                                                buffer.append("银两不够，请在“灵霄宝阁”中用灵石兑换银两");
                                                dialogStyle = 0;
                                            }
                                            buffer.append(new StringBuffer().append("（当前有银两").append(GameData.silver).append("）").toString());
                                        }
                                    }
                                }
                            }
                        } else {
                            short requiredItem;
                            short reqIndex;
                            // An unlearned skill from another hero's group is blocked until
                            // ItemShop.rewardAllClaimed is set, and a showConfirm prompt with
                            // itemTable[16][0] is offered instead.
                            if (!ItemShop.rewardAllClaimed && Skill.getGroup(Game.session.menu.selectedSkill) != MenuScreen.heroes[MenuScreen.currentHero].id) {
                                String text = new StringBuffer().append("该技能不是“").append(((MapActor) MenuScreen.heroes[MenuScreen.currentHero]).name).append("”所能学习的技能系，是否使用灵石提升资质来学习“武技”“道术”和“灵法”3系技能？（只需开启1次）").toString();
                                Game.session.showConfirm(ItemShop.itemTable[16][0], text, 50, (byte) 1, (byte) 3);
                                return;
                            } else if ((requiredItem = Skill.getLearnRequirement(Game.session.menu.selectedSkill)) > 0 && (reqIndex = GameData.indexOfItem(requiredItem)) >= 0) {
                                buffer.append("学习需：").append(GameData.itemNames[reqIndex]).append(GameData.countItem(requiredItem) > 0 ? "（有）" : "（无）");
                                // Holding the required item gives a question with confirmType 12;
                                // otherwise a refusal notice is shown.
                                if (GameData.countItem(requiredItem) > 0) {
                                    buffer.append("，是否学习此技能？");
                                    dialogStyle = 1;
                                    confirmType = 12;
                                } else {
                                    buffer.append("，无法学习此技能！");
                                    dialogStyle = 0;
                                }
                            }
                        }
                        Game.instance.showDialog(buffer.toString(), (byte) dialogStyle, confirmType);
                    } else if (key == KeyCodes.KEY_BACK) {
                        // BACK returns to the grid and drops the description box.
                        MenuScreen.subMode = 2;
                        MenuScreen.descriptionBox = null;
                        return;
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            } else if (MenuScreen.screenMode == 5) {
                // Bag screen; all of its logic lives in handleBagKey.
                handleBagKey(key);
                return;
            } else if (MenuScreen.screenMode == 4) {
                // Equipment screen; all of its logic lives in handleMenuKey.
                handleMenuKey(key);
                return;
            } else if (MenuScreen.screenMode == 7) {
                // Task screen 7 uses handleTaskKey with mode 0, which cannot switch pages.
                handleTaskKey(key, 0);
                return;
            } else if (MenuScreen.screenMode == 8) {
                // Every sub-mode of the system screen, including save, load, help and settings,
                // needs a non-empty menuList; otherwise keys are ignored.
                if (MenuScreen.menuList == null || MenuScreen.menuList.size() <= 0) {
                    return;
                }
                if (MenuScreen.subMode == 14) {
                    if (key == KeyCodes.KEY_OK || key == Canvas.FIRE) {
                        // Entries are matched by their displayed text, so renaming a menu label
                        // requires changing the matching string here.
                        if (MenuScreen.menuList.selectedText().equals("购买灵石")) {
                            // The gift scene is created once and reused. Setting hasSubScene makes
                            // later keys go to it through the check at the top of onKeyPressed.
                            if (Game.session.subScene == null) {
                                Game.session.subScene = new GiftShopScene();
                            }
                            Game.session.subScene.loadGiftConfig();
                            Game.session.hasSubScene = true;
                            return;
                        } else if (MenuScreen.menuList.selectedText().equals("至尊专柜")) {
                            // Each opening builds a fresh ItemShop from its own resource file and
                            // asks the session for page 6.
                            Game.session.shop = new ItemShop();
                            Game.session.shop.title = "至尊专柜";
                            Game.session.shop.loadConfig("/bin/smsmenu.txt");
                            Game.session.nextPage = 6;
                            return;
                        } else if (MenuScreen.menuList.selectedText().equals("灵霄宝阁")) {
                            Game.session.shop = new ItemShop();
                            Game.session.shop.title = "灵霄宝阁";
                            Game.session.shop.loadConfig("/bin/buybymoney.txt");
                            Game.session.nextPage = 6;
                            return;
                        } else if (MenuScreen.menuList.selectedText().equals("礼包奖励")) {
                            // Gift rewards are rebuilt and shown each time, and the session moves
                            // to page 7.
                            Game.session.giftRewards = new GiftRewards();
                            Game.session.giftRewards.show();
                            Game.session.nextPage = 7;
                            return;
                        } else if (MenuScreen.menuList.selectedText().equals("储存记录")) {
                            // Save records are initialised lazily before the save picker (17) or
                            // load picker (18) opens, and the slot cursor always starts at 0.
                            if (GameData.saveSlots == null) {
                                GameData.initRecords();
                            }
                            Game.session.menu.saveSlot = 0;
                            MenuScreen.subMode = 17;
                            return;
                        } else if (MenuScreen.menuList.selectedText().equals("读取记录")) {
                            if (GameData.saveSlots == null) {
                                GameData.initRecords();
                            }
                            Game.session.menu.saveSlot = 0;
                            MenuScreen.subMode = 18;
                            return;
                        } else if (MenuScreen.menuList.selectedText().equals("游戏设置")) {
                            // Sub-mode 15 is the settings view handled further down.
                            MenuScreen.subMode = 15;
                            return;
                        } else if (MenuScreen.menuList.selectedText().equals("游戏帮助")) {
                            // The help list is built before switching to sub-mode 16.
                            Game.session.menu.showHelp();
                            MenuScreen.subMode = 16;
                            return;
                        } else if (MenuScreen.menuList.selectedText().equals("返回标题")) {
                            // Returning to the title needs confirmation, sent as confirmType 18.
                            Game.instance.showDialog("确定返回到标题？", (byte) 1, 18);
                            return;
                        } else if (MenuScreen.menuList.selectedText().equals("积分")) {
                            // The score is shown as a plain notice with no follow-up action.
                            Game.instance.showDialog(new StringBuffer().append("当前积分：").append(GameData.getScore()).toString(), (byte) 0, 0);
                            return;
                        } else {
                            return;
                        }
                    } else if (key == KeyCodes.KEY_BACK) {
                        // BACK clears the list before the shared teardown, then disables keys and
                        // sets mode 0, unlike the top-level screen, which sets mode 3.
                        MenuScreen.subMode = 0;
                        MenuScreen.menuList = null;
                        if (!resetGameState()) {
                            return;
                        }
                        Game.session.keys.enabled = false;
                        Game.session.keys.setMode(0);
                        return;
                    } else if (key == Canvas.UP || key == Canvas.DOWN) {
                        MenuScreen.menuList.handleKey(key, true);
                        return;
                    } else {
                        return;
                    }
                } else if (MenuScreen.subMode != 17 && MenuScreen.subMode != 18) {
                    // Sub-mode 16 is the help list: OK opens the help text (19), and BACK rebuilds
                    // the system menu from menuItems and returns to 14.
                    if (MenuScreen.subMode == 16) {
                        if (key == KeyCodes.KEY_OK || key == Canvas.FIRE) {
                            MenuScreen.subMode = 19;
                        } else if (key == KeyCodes.KEY_BACK) {
                            MenuScreen.showMenu(Game.session.menu.menuItems, true, true);
                            MenuScreen.subMode = 14;
                            return;
                        } else if (key == Canvas.UP || key == Canvas.DOWN) {
                            MenuScreen.menuList.handleKey(key, true);
                            return;
                        } else {
                            return;
                        }
                    } else if (MenuScreen.subMode == 19) {
                        if (key == KeyCodes.KEY_BACK) {
                            MenuScreen.subMode = 16;
                            Game.session.menu.descBox = null;
                            return;
                        } else if (Game.session.menu.descBox == null) {
                            return;
                        } else {
                            Game.session.menu.descBox.handleKey(key);
                            return;
                        }
                    } else if (MenuScreen.subMode != 15) {
                        return;
                    } else {
                        // In settings, BACK drops both volume arrays on its way out; every other
                        // key is passed to adjustVolume.
                        if (key == KeyCodes.KEY_BACK) {
                            MenuScreen.subMode = 14;
                            MainMenuCanvas.volumeLevels = null;
                            MainMenuCanvas.volumeTargets = null;
                            return;
                        } else {
                            MainMenuCanvas.adjustVolume(key);
                            return;
                        }
                    }
                } else if (key == KeyCodes.KEY_OK || key == Canvas.FIRE) {
                    // The shared slot cursor is used by both the save picker (17) and the load
                    // picker (18).
                    byte recordIndex = Game.session.menu.saveSlot;
                    // Loading needs a record in the chosen slot. The midlet is told to continue
                    // from that slot, and continueGame takes over.
                    if (MenuScreen.subMode != 17) {
                        if (GameData.saveSlots != null && GameData.saveSlots[recordIndex] != null) {
                            GameData.loadSave();
                            Main.midlet.continueFlag = true;
                            Main.midlet.saveSlot = recordIndex;
                            Main.midlet.continueGame();
                            return;
                        } else {
                            Game.instance.showMessage("没有存档数据", true);
                            return;
                        }
                    } else if (ItemShop.featureFourUnlocked || recordIndex <= 0) {
                        // A SaveDialog is created only when none is open. While it exists, the
                        // overlay check at the top swallows every key.
                        if (Game.session.menu.overlay == null) {
                            Game.session.menu.overlay = new SaveDialog();
                            if (Game.session.menu.overlay != null) {
                                Game.session.menu.overlay.style = 1;
                                Game.session.menu.overlay.index = recordIndex;
                                Game.session.menu.overlay.open();
                                return;
                            }
                        }
                    } else {
                        Game.session.showConfirm(ItemShop.itemTable[20][0], "该存档为附加存档，是否使用灵石开启全部附加存档？", 100, (byte) 1, (byte) 3);
                        return;
                    }
                } else if (key == Canvas.UP) {
                    // UP and DOWN wrap over saveNames. Example with 3 names: UP at slot 0 goes to
                    // 2, and DOWN at slot 2 goes to 0.
                    if (Game.session.menu.saveSlot > 0) {
                        Game.session.menu.saveSlot = (byte) (Game.session.menu.saveSlot - 1);
                        return;
                    } else {
                        Game.session.menu.saveSlot = (byte) (GameData.saveNames.length - 1);
                        return;
                    }
                } else if (key == Canvas.DOWN) {
                    if (Game.session.menu.saveSlot < GameData.saveNames.length - 1) {
                        Game.session.menu.saveSlot = (byte) (Game.session.menu.saveSlot + 1);
                        return;
                    } else {
                        Game.session.menu.saveSlot = 0;
                        return;
                    }
                } else if (key == KeyCodes.KEY_BACK) {
                    if (Game.session.menu.overlay != null) {
                        return;
                    }
                    // BACK returns from either slot picker to the system list.
                    MenuScreen.subMode = 14;
                    return;
                } else {
                    return;
                }
            } else if (MenuScreen.screenMode == 6) {
                // God-weapon screen; all of its logic lives in handleGodWeaponKey.
                handleGodWeaponKey(key);
                return;
            } else {
                if (MenuScreen.screenMode == 10) {
                    // Task screen 10 uses handleTaskKey with mode 1, which lets LEFT/RIGHT switch
                    // pages.
                    handleTaskKey(key, 1);
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears every static selection field, drops the session menu, returns to the map and clears
     * held keys. When GameConfig.cacheOff is set it also releases image sheets and menu images and
     * reloads sheet 0. Skill data is then cleared. It returns true on every path.
     */
    private static boolean resetGameState() {
        MenuScreen.subMode = 0;
        MenuScreen.heroes = null;
        MenuScreen.currentHero = 0;
        MenuScreen.selectedSlot = 0;
        MenuScreen.itemCursor = 0;
        MenuScreen.clearTip();
        MenuScreen.menuList = null;
        MenuScreen.pendingHero = 0;
        Game.session.menu = null;
        Game.session.returnToMap();
        Game.session.clearHeldKeys();
        if (GameConfig.cacheOff) {
            GameUi.releaseSheets();
            MenuScreen.releaseImages();
            GameUi.loadSheet(0);
        }
        Skill.clearData();
        return true;
    }

    /**
     * Handles the equipment screen. An open action popup (tipLines) takes priority; otherwise
     * sub-mode 4 lists equipped slots, 5 shows an equipped item's info, 6 lists bag items for the
     * slot, and 7 shows a bag item's info.
     */
    private static void handleMenuKey(int key) {
        // Scroll state is reset before every key here.
        GameUi.resetScrollState();
        if (MenuScreen.tipLines != null) {
            if (key == KeyCodes.KEY_OK || key == Canvas.FIRE) {
                if (MenuScreen.subMode == 4) {
                    // Popup actions are chosen by comparing the selected label text. The label
                    // sets used here are built further down in this method.
                    if (MenuScreen.tipLines[MenuScreen.tipSelection].equals("信息")) {
                        Game.session.menu.detailBox = null;
                        MenuScreen.tipBox = null;
                        MenuScreen.subMode = 5;
                    } else if (MenuScreen.tipLines[MenuScreen.tipSelection].equals("脱下")) {
                        Game.session.menu.unequip();
                    } else if (MenuScreen.tipLines[MenuScreen.tipSelection].equals("换装")) {
                        Game.session.menu.buildSlotList();
                        // The slot list is rebuilt before checking it. An empty list leaves the
                        // sub-mode unchanged and shows a message naming the slot type.
                        if (Game.session.menu.slotLists[Game.session.menu.selectedIndex].size() > 0) {
                            Game.session.menu.detailBox = null;
                            MenuScreen.subMode = 6;
                            Game.session.menu.slotLists[Game.session.menu.selectedIndex].focused = true;
                        } else {
                            Game.instance.showMessage(new StringBuffer().append("包中无").append(Equipment.slotNames[Game.session.menu.selectedIndex]).toString(), true);
                        }
                    } else if (MenuScreen.tipLines[MenuScreen.tipSelection].equals("出售")) {
                        // Selling an equipped item takes its price from the current hero's
                        // equipment in the selected slot. The sale itself waits for confirmType 6.
                        short price = MenuScreen.heroes[MenuScreen.currentHero].equipment[Game.session.menu.selectedIndex].getPrice();
                        String text = new StringBuffer().append("出售该装备将获得银两").append(price).append("，是否出售？").toString();
                        Game.instance.showDialog(text, (byte) 1, 6);
                    }
                } else if (MenuScreen.subMode == 6) {
                    if (MenuScreen.tipLines[MenuScreen.tipSelection].equals("信息")) {
                        Game.session.menu.detailBox = null;
                        MenuScreen.tipBox = null;
                        MenuScreen.subMode = 7;
                    } else if (MenuScreen.tipLines[MenuScreen.tipSelection].equals("穿上")) {
                        // Equipping moves focus back from the slot list to equipList, which is
                        // focused only if it exists, and returns to sub-mode 4. A failed canEquip
                        // shows the level message instead.
                        if (Game.session.menu.canEquip()) {
                            Game.session.menu.equip();
                            MenuScreen.subMode = 4;
                            Game.session.menu.slotLists[Game.session.menu.selectedIndex].focused = false;
                            if (Game.session.menu.equipList != null) {
                                Game.session.menu.equipList.focused = true;
                            }
                            MenuScreen.tipBox = null;
                        } else {
                            Game.instance.showDialog("等级不够，还请大侠多多练级！", (byte) 0, 0);
                        }
                    } else if (MenuScreen.tipLines[MenuScreen.tipSelection].equals("出售")) {
                        short itemId = Game.session.menu.slotLists[Game.session.menu.selectedIndex].selectedId();
                        int equipIndex = -1;
                        // Finds the bag equipment whose serial equals the list's selected id
                        // within the store row for this slot, leaving equipIndex at -1 when
                        // nothing matches.
                        for (int j = 0; GameData.equipStore != null && GameData.equipStore[Game.session.menu.selectedIndex] != null && j < GameData.equipStore[Game.session.menu.selectedIndex].length; j++) {
                            if (GameData.equipStore[Game.session.menu.selectedIndex][j].serial == itemId) {
                                equipIndex = j;
                                break;
                            }
                        }
                        short price = GameData.equipStore[Game.session.menu.selectedIndex][equipIndex].getPrice();
                        String text = new StringBuffer().append("出售该装备将获得银两").append(price).append("，是否出售？").toString();
                        Game.instance.showDialog(text, (byte) 1, 6);
                    }
                }
                // The popup is closed after OK whichever action ran.
                MenuScreen.clearTip();
                return;
            } else if (key == KeyCodes.KEY_BACK) {
                MenuScreen.clearTip();
                return;
            } else if (key == Canvas.UP) {
                // Popup selection wraps. Example with 4 labels: UP at 0 goes to 3, and DOWN at 3
                // goes to 0.
                if (--MenuScreen.tipSelection < 0) {
                    MenuScreen.tipSelection = (byte) (MenuScreen.tipLines.length - 1);
                    return;
                }
                return;
            } else if (key == Canvas.DOWN) {
                if (++MenuScreen.tipSelection > MenuScreen.tipLines.length - 1) {
                    MenuScreen.tipSelection = 0;
                    return;
                }
                return;
            } else {
                return;
            }
        } else if (MenuScreen.subMode == 4) {
            if (key == KeyCodes.KEY_OK || key == Canvas.FIRE) {
                // An empty slot (null, or itemId zero or less) skips the popup and goes straight
                // to choosing an item from the bag.
                if (MenuScreen.heroes[MenuScreen.currentHero].equipment[Game.session.menu.selectedIndex] == null || MenuScreen.heroes[MenuScreen.currentHero].equipment[Game.session.menu.selectedIndex].itemId <= 0) {
                    Game.session.menu.buildSlotList();
                    if (Game.session.menu.slotLists[Game.session.menu.selectedIndex].size() > 0) {
                        Game.session.menu.detailBox = null;
                        MenuScreen.subMode = 6;
                        Game.session.menu.slotLists[Game.session.menu.selectedIndex].focused = true;
                        MenuScreen.tipBox = null;
                        return;
                    }
                    Game.instance.showMessage(new StringBuffer().append("包中无").append(Equipment.slotNames[Game.session.menu.selectedIndex]).toString(), true);
                    return;
                }
                // A filled slot opens the four-action popup with the first action selected.
                MenuScreen.tipLines = new String[]{"信息", "脱下", "换装", "出售"};
                MenuScreen.tipSelection = 0;
                return;
            } else if (key == KeyCodes.KEY_BACK) {
                MenuScreen.screenMode = 1;
                MenuScreen.currentHero = 0;
                Game.session.menu.selectedIndex = 0;
                Game.session.menu.detailBox = null;
                MenuScreen.clearTip();
                MenuScreen.tipBox = null;
                if (Game.session.keys.enabled) {
                    Game.session.menu.enter();
                    return;
                }
                return;
            } else if (key == Canvas.UP || key == Canvas.DOWN) {
                // The equip list cursor becomes the selected slot index, and the bag list is
                // rebuilt for that slot.
                if (Game.session.menu.equipList != null) {
                    Game.session.menu.equipList.handleKey(key, true);
                    Game.session.menu.selectedIndex = (byte) Game.session.menu.equipList.cursor;
                }
                Game.session.menu.buildSlotList();
                MenuScreen.tipBox = null;
                return;
            } else if (key == Canvas.LEFT || key == Canvas.RIGHT) {
                return;
            } else {
                MenuScreen.currentHero = cycleIndex(key, 2, MenuScreen.heroes.length, MenuScreen.currentHero);
                Game.session.menu.buildEquipList();
                Game.session.menu.buildSlotList();
                MenuScreen.tipBox = null;
                return;
            }
        } else if (MenuScreen.subMode == 5 || MenuScreen.subMode == 7) {
            // BACK returns to the list the info view was opened from: 5 goes back to 4, and 7 goes
            // back to 6.
            if (key == KeyCodes.KEY_BACK) {
                if (MenuScreen.subMode == 5) {
                    MenuScreen.subMode = 4;
                    return;
                }
                MenuScreen.subMode = 6;
                return;
            } else if (Game.session.menu.detailBox != null) {
                Game.session.menu.detailBox.handleKey(key);
                return;
            } else {
                return;
            }
        } else if (MenuScreen.subMode == 6) {
            if (key == KeyCodes.KEY_OK || key == Canvas.FIRE) {
                // The bag-item popup offers equip, info and sell, but only when the list has
                // entries.
                if (Game.session.menu.slotLists[Game.session.menu.selectedIndex].size() > 0) {
                    MenuScreen.tipLines = new String[]{"穿上", "信息", "出售"};
                    return;
                }
                return;
            } else if (key == KeyCodes.KEY_BACK) {
                MenuScreen.subMode = 4;
                Game.session.menu.detailBox = null;
                return;
            } else if (key == Canvas.UP || key == Canvas.DOWN) {
                // Moving in the bag list drops the detail box so the newly selected item's details
                // are shown.
                Game.session.menu.detailBox = null;
                Game.session.menu.slotLists[Game.session.menu.selectedIndex].handleKey(key, true);
                return;
            } else {
                return;
            }
        } else {
            return;
        }
    }

    /**
     * Handles the god-weapon screen, doing nothing until GameData.godWeapons exists. Sub-mode 20
     * browses the weapon list; sub-mode 21 picks the hero a weapon attaches to. The list cursor
     * indexes godWeapons directly.
     */
    private static void handleGodWeaponKey(int key) {
        if (GameData.godWeapons != null) {
            if (MenuScreen.subMode == 20) {
                short kind;
                short price;
                StringBuffer buffer;
                if (key == KeyCodes.KEY_OK || key == Canvas.FIRE) {
                    // Only weapons with cost info react to OK.
                    if (GameData.godWeapons[Game.session.menu.weaponList.cursor] != null && GameData.godWeapons[Game.session.menu.weaponList.cursor].costInfo != null) {
                        // For an active weapon: if attached (owner above 0), OK detaches it and
                        // refreshes the party; if unattached with upgrade info, it opens the hero
                        // picker at hero 0; otherwise a notice is shown.
                        if (GameData.godWeapons[Game.session.menu.weaponList.cursor].active) {
                            MenuScreen.clearTip();
                            if (GameData.godWeapons[Game.session.menu.weaponList.cursor].owner > 0) {
                                GameData.godWeapons[Game.session.menu.weaponList.cursor].owner = 0;
                                Game.session.menu.weaponInfoBox = null;
                                GameData.refreshParty(GameData.party);
                                return;
                            } else if (GameData.godWeapons[Game.session.menu.weaponList.cursor].upgradeInfo != null) {
                                MenuScreen.pendingHero = 0;
                                Game.session.menu.loadHeroWeapons();
                                MenuScreen.subMode = 21;
                                MenuScreen.tipBox = null;
                                return;
                            } else {
                                Game.instance.showDialog("此神器不能附体，也不能升级", (byte) 0, 0);
                                return;
                            }
                        }
                        // An inactive weapon is handled by costInfo[0]: 1 gives a showConfirm
                        // prompt, 2 a silver price, 3 and 4 notices, and 5 a spirit-stone price.
                        // Any other kind does nothing.
                        if ((kind = GameData.godWeapons[Game.session.menu.weaponList.cursor].costInfo[0]) == 1) {
                            Game.session.showConfirm(ItemShop.itemTable[10][0], "该神器尚未获取，是否获取？", 2, (byte) 1, (byte) 1);
                            MenuScreen.tipBox = null;
                            return;
                        } else if (kind == 2) {
                            price = GameData.godWeapons[Game.session.menu.weaponList.cursor].costInfo[1];
                            buffer = new StringBuffer();
                            buffer.append("获取此神器需要银两").append(price);
                            // Example: a price of 800 with 500 silver gives a notice with the
                            // balance; with 1000 silver it gives a question with confirmType 9.
                            if (price > GameData.silver) {
                                buffer.append("，银两不够，请在“灵霄宝阁”中用灵石兑换银两（当前拥有银两").append(GameData.silver).append("）");
                                Game.instance.showDialog(buffer.toString(), (byte) 0, 0);
                                return;
                            }
                            buffer.append("，当前拥有银两").append(GameData.silver).append("，是否获取？");
                            Game.instance.showDialog(buffer.toString(), (byte) 1, 9);
                            return;
                        } else if (kind == 3) {
                            Game.instance.showDialog("此神器将在某神秘宝箱中获取", (byte) 0, 0);
                            return;
                        } else if (kind == 4) {
                            Game.instance.showDialog("此神器将在后续剧情中获取", (byte) 0, 0);
                            return;
                        } else if (kind == 5) {
                            price = GameData.godWeapons[Game.session.menu.weaponList.cursor].costInfo[1];
                            buffer = new StringBuffer();
                            buffer.append("获取此神器需要灵石").append(price);
                            // With enough spirit stones the question uses confirmType 9, like the
                            // silver case. Otherwise the question offers buying stones with
                            // confirmType 2.
                            if (price <= GameData.spiritStones) {
                                buffer.append("，当前拥有灵石").append(GameData.spiritStones).append("，是否获取？");
                                Game.instance.showDialog(buffer.toString(), (byte) 1, 9);
                                return;
                            }
                            buffer.append("，灵石不够，是否便捷购买灵石？（当前拥有灵石").append(GameData.spiritStones).append("）");
                            Game.instance.showDialog(buffer.toString(), (byte) 1, 2);
                            return;
                        } else {
                            return;
                        }
                    } else {
                        return;
                    }
                } else if (key == Canvas.UP || key == Canvas.DOWN) {
                    Game.session.menu.detailBox = null;
                    // Moving the list reloads the weapon animation and drops the detail and info
                    // boxes.
                    Game.session.menu.weaponList.handleKey(key, true);
                    Game.session.menu.loadWeaponAnim();
                    Game.session.menu.weaponInfoBox = null;
                    return;
                } else if (key == KeyCodes.KEY_BACK) {
                    // BACK first closes an open popup. Only a second BACK leaves for the top list,
                    // clearing the image slice cache when caching is off.
                    if (MenuScreen.tipLines != null) {
                        MenuScreen.clearTip();
                        return;
                    }
                    MenuScreen.screenMode = 1;
                    MenuScreen.subMode = 0;
                    Game.session.menu.detailBox = null;
                    Game.session.menu.weaponInfoBox = null;
                    if (GameConfig.cacheOff) {
                        GameUi.imageSliceCache.clear();
                    }
                    if (Game.session.keys.enabled) {
                        Game.session.menu.enter();
                        return;
                    }
                    return;
                } else {
                    return;
                }
            } else if (MenuScreen.subMode == 21) {
                if (key == KeyCodes.KEY_OK || key == Canvas.FIRE) {
                    // Attaching needs a weapon that is not already attached (null, inactive or
                    // owner zero or less). Otherwise the final branch reports who holds it.
                    if (GameData.godWeapons[Game.session.menu.weaponList.cursor] == null || !GameData.godWeapons[Game.session.menu.weaponList.cursor].active || GameData.godWeapons[Game.session.menu.weaponList.cursor].owner <= 0) {
                        // The hero may take another weapon only while weaponIds is null or holds
                        // fewer than Counter.count entries. At the limit, a count below 2 gets a
                        // showConfirm prompt and a count of 2 or more gets a plain notice.
                        if (Game.session.menu.weaponIds == null || Game.session.menu.weaponIds.length < Counter.count) {
                            if (GameData.godWeapons[Game.session.menu.weaponList.cursor] != null && GameData.godWeapons[Game.session.menu.weaponList.cursor].active) {
                                // Only an existing, active weapon is attached, by storing the
                                // pending hero's id as owner. The hero's weapon list is then
                                // reloaded.
                                GameData.godWeapons[Game.session.menu.weaponList.cursor].owner = (byte) MenuScreen.heroes[MenuScreen.pendingHero].id;
                                Game.session.menu.loadHeroWeapons();
                                Game.session.menu.weaponInfoBox = null;
                                return;
                            } else {
                                return;
                            }
                        } else if (Counter.count < 2) {
                            String text = new StringBuffer().append("抱歉，当前每个人只能附").append(Counter.count).append("件神器，是否使用灵石来开启“替身玉俑”功能（让每个人能够同时附体2件神器）？").toString();
                            Game.session.showConfirm(ItemShop.itemTable[13][0], text, 50, (byte) 1, (byte) 3);
                            return;
                        } else {
                            String text = new StringBuffer().append("抱歉，当前每个人只能附").append(Counter.count).append("件神器").toString();
                            Game.instance.showDialog(text, (byte) 0, 0);
                            return;
                        }
                    }
                    String heroName = "";
                    // Looks up the party member whose id equals the owner to name them. The name
                    // stays empty if no member matches.
                    for (byte b = 0; b < GameData.party.length; b++) {
                        if (GameData.party[b].id == GameData.godWeapons[Game.session.menu.weaponList.cursor].owner) {
                            heroName = GameData.party[b].name;
                            break;
                        }
                    }
                    String text = new StringBuffer().append("该神器已经附在").append(heroName).append("身上了！").toString();
                    Game.instance.showDialog(text, (byte) 0, 0);
                    return;
                } else if (key == KeyCodes.KEY_BACK) {
                    // BACK returns to the weapon list and drops the pending hero and the loaded
                    // per-hero weapon data.
                    MenuScreen.subMode = 20;
                    MenuScreen.pendingHero = 0;
                    Game.session.menu.heroWeaponAnims = null;
                    Game.session.menu.weaponIds = null;
                    return;
                } else if (key == Canvas.KEY_STAR) {
                    // KEY_STAR and KEY_POUND step the pending hero with wrap-around and reload
                    // that hero's weapons.
                    if (MenuScreen.pendingHero > 0) {
                        MenuScreen.pendingHero = (byte) (MenuScreen.pendingHero - 1);
                    } else {
                        MenuScreen.pendingHero = (byte) (MenuScreen.heroes.length - 1);
                    }
                    Game.session.menu.loadHeroWeapons();
                    return;
                } else if (key == Canvas.KEY_POUND) {
                    if (MenuScreen.pendingHero < MenuScreen.heroes.length - 1) {
                        MenuScreen.pendingHero = (byte) (MenuScreen.pendingHero + 1);
                    } else {
                        MenuScreen.pendingHero = 0;
                    }
                    Game.session.menu.loadHeroWeapons();
                    return;
                } else {
                    return;
                }
            } else {
                return;
            }
        } else {
            return;
        }
    }

    /**
     * Handles the bag screen. An open popup (tipLines) takes priority; otherwise sub-mode 8 picks
     * a tab, 9, 10 and 11 browse the equipment, consumable and special lists, and 12 and 13 pick
     * the character for equipping or using.
     */
    private static void handleBagKey(int key) {
        GameUi.resetScrollState();
        if (MenuScreen.tipLines != null) {
            if (key == KeyCodes.KEY_OK || key == Canvas.FIRE) {
                short itemId;
                short itemIndex;
                short equipIndex;
                short sellPrice;
                if (MenuScreen.subMode == 9) {
                    // Equipping targets only the character recorded in lastCharIndex and moves to
                    // the character step 12.
                    if (MenuScreen.tipLines[MenuScreen.tipSelection].equals("装备")) {
                        Game.session.menu.selectedCharIndices = new byte[]{MenuScreen.lastCharIndex};
                        MenuScreen.selectedSlot = 0;
                        MenuScreen.subMode = 12;
                    } else if (MenuScreen.tipLines[MenuScreen.tipSelection].equals("出售")) {
                        // The sell price stays 0 unless the selected id resolves to equipment. The
                        // 1-based slot type is turned into a store row, so slot type 3 searches
                        // equipStore[2].
                        sellPrice = 0;
                        if (Game.session.menu != null && Game.session.menu.itemList != null) {
                            itemId = Game.session.menu.itemList.selectedId();
                            Equipment equip = GameData.findEquipment(itemId);
                            byte equipType = -1;
                            if (equip != null) {
                                equipType = (byte) (equip.getSlotType() - 1);
                            }
                            if (equipType >= 0) {
                                equipIndex = -1;
                                for (short j = 0; GameData.equipStore != null && GameData.equipStore[equipType] != null && j < GameData.equipStore[equipType].length; j++) {
                                    if (GameData.equipStore[equipType][j].serial == itemId) {
                                        equipIndex = j;
                                        break;
                                    }
                                }
                                sellPrice = GameData.equipStore[equipType][equipIndex].getPrice();
                            }
                        }
                        String text = new StringBuffer().append("出售该装备将获得银两").append(sellPrice).append("，是否出售？").toString();
                        // Both equipment and consumable sales use confirmType 3.
                        Game.instance.showDialog(text, (byte) 1, 3);
                    }
                } else if (MenuScreen.subMode == 10) {
                    if (MenuScreen.tipLines[MenuScreen.tipSelection].equals("使用")) {
                        // For type 1 items, target mode 1 selects only lastCharIndex; any other
                        // target mode selects every hero, 0 to n-1. Type 2 selects one character.
                        // Other types keep whatever selectedCharIndices held before.
                        if ((itemIndex = GameData.indexOfItem(Game.session.menu.consumableList.selectedId())) >= 0) {
                            byte itemType = GameData.itemTypes[itemIndex];
                            if (itemType == 1) {
                                if (GameData.itemTargetMode[itemIndex] == 1) {
                                    Game.session.menu.selectedCharIndices = new byte[]{MenuScreen.lastCharIndex};
                                } else {
                                    Game.session.menu.selectedCharIndices = new byte[MenuScreen.heroes.length];
                                    for (int j = 0; j < Game.session.menu.selectedCharIndices.length; j++) {
                                        Game.session.menu.selectedCharIndices[j] = (byte) j;
                                    }
                                }
                            } else if (itemType == 2) {
                                Game.session.menu.selectedCharIndices = new byte[]{MenuScreen.lastCharIndex};
                            }
                            MenuScreen.selectedSlot = 0;
                            MenuScreen.subMode = 13;
                        }
                    } else if (MenuScreen.tipLines[MenuScreen.tipSelection].equals("出售") && (itemIndex = GameData.indexOfItem(itemId = Game.session.menu.consumableList.selectedId())) >= 0 && (sellPrice = GameData.sellPrices[itemIndex]) > 0) {
                        // ItemShop.featureThreeUnlocked adds half the price using integer
                        // division: 30 becomes 45, and 25 becomes 37.
                        if (ItemShop.featureThreeUnlocked) {
                            sellPrice = (short) (sellPrice + sellPrice / 2);
                        }
                        short count = GameData.countItem(itemId);
                        // The offer covers the whole stack. Example: 45 per item with 4 held gives
                        // 180.
                        String text = new StringBuffer().append("出售该道具将获得银两").append(sellPrice * count).append("，是否出售？").toString();
                        Game.instance.showDialog(text, (byte) 1, 3);
                    }
                }
                // The popup closes after any OK, whether or not an action was started.
                MenuScreen.clearTip();
                return;
            } else if (key == KeyCodes.KEY_BACK) {
                MenuScreen.clearTip();
                return;
            } else if (key == Canvas.UP) {
                if (--MenuScreen.tipSelection < 0) {
                    MenuScreen.tipSelection = (byte) (MenuScreen.tipLines.length - 1);
                    return;
                }
                return;
            } else if (key == Canvas.DOWN) {
                if (++MenuScreen.tipSelection > MenuScreen.tipLines.length - 1) {
                    MenuScreen.tipSelection = 0;
                    return;
                }
                return;
            } else {
                return;
            }
        } else if (MenuScreen.subMode == 8) {
            if (key == KeyCodes.KEY_OK || key == Canvas.FIRE) {
                // Tabs 0, 1 and 2 open the consumable, equipment and special lists. Each opens
                // only when its list has entries; focus moves to it and itemCursor copies its
                // cursor.
                if (Game.session.menu.categoryIndex == 0) {
                    if (Game.session.menu.consumableList.size() > 0) {
                        MenuScreen.itemCursor = Game.session.menu.consumableList.cursor;
                        Game.session.menu.consumableList.focused = true;
                        MenuScreen.subMode = 10;
                        return;
                    }
                    Game.instance.showMessage("包中无道具", true);
                    return;
                } else if (Game.session.menu.categoryIndex == 1) {
                    if (Game.session.menu.itemList.size() > 0) {
                        MenuScreen.itemCursor = Game.session.menu.itemList.cursor;
                        Game.session.menu.itemList.focused = true;
                        MenuScreen.subMode = 9;
                        return;
                    }
                    Game.instance.showMessage("包中无装备", true);
                    return;
                } else if (Game.session.menu.categoryIndex == 2) {
                    if (Game.session.menu.specialList.size() > 0) {
                        MenuScreen.itemCursor = Game.session.menu.specialList.cursor;
                        Game.session.menu.specialList.focused = true;
                        MenuScreen.subMode = 11;
                        return;
                    }
                    Game.instance.showMessage("包中无道具", true);
                    return;
                } else {
                    return;
                }
            } else if (key == KeyCodes.KEY_BACK) {
                // BACK drops the consumable and equipment lists and resets the tab and cursor
                // before returning to the top list.
                MenuScreen.screenMode = 1;
                Game.session.menu.consumableList = null;
                Game.session.menu.itemList = null;
                MenuScreen.itemCursor = 0;
                Game.session.menu.categoryIndex = 0;
                MenuScreen.clearTip();
                if (Game.session.keys.enabled) {
                    Game.session.menu.enter();
                    return;
                }
                return;
            } else {
                // Other keys go to cycleIndex mode 1, so LEFT/RIGHT wrap across the tab names.
                Game.session.menu.categoryIndex = cycleIndex(key, 1, Game.session.menu.tabNames.length, Game.session.menu.categoryIndex);
                return;
            }
        } else if (MenuScreen.subMode == 9) {
            if (key == KeyCodes.KEY_OK || key == Canvas.FIRE) {
                if (Game.session.menu.itemList == null || Game.session.menu.itemList.size() <= 0) {
                    return;
                }
                short itemId = Game.session.menu.itemList.selectedId();
                // A selected id of zero or less is not an item. A negative id while bag capacity
                // is below its maximum offers the expansion through showConfirm; zero does
                // nothing.
                if (itemId <= 0) {
                    if (itemId < 0 && GameData.bagCapacity < GameData.maxBagCapacity) {
                        Game.session.showConfirm(ItemShop.itemTable[28][0], "目前包裹容量有限，开启后将使道具、装备包分别达到最大100格的容量，是否开启？", 2, (byte) 1, (byte) 1);
                    }
                    return;
                }
                MenuScreen.tipLines = new String[]{"装备", "出售"};
                MenuScreen.tipSelection = 0;
                return;
            } else if (key == KeyCodes.KEY_BACK) {
                MenuScreen.itemCursor = 0;
                MenuScreen.clearTip();
                Game.session.menu.itemList.focused = false;
                MenuScreen.subMode = 8;
                Game.session.menu.detailBox = null;
                return;
            } else {
                // Any other key is passed to the list, and itemCursor follows its cursor.
                Game.session.menu.itemList.handleKey(key, true);
                MenuScreen.itemCursor = Game.session.menu.itemList.cursor;
                Game.session.menu.detailBox = null;
                return;
            }
        } else if (MenuScreen.subMode == 10) {
            if (key == KeyCodes.KEY_OK || key == Canvas.FIRE) {
                if (Game.session.menu.consumableList != null && Game.session.menu.consumableList.size() > 0) {
                    short itemId = Game.session.menu.consumableList.selectedId();
                    short itemIndex;
                    if (itemId > 0) {
                        itemIndex = GameData.indexOfItem(itemId);
                        if (itemIndex >= 0) {
                            byte itemType = GameData.itemTypes[itemIndex];
                            // Item types 1, 2 and 5 get use and sell when usable is 1; every other
                            // item can only be sold. tipSelection is reset even when no popup was
                            // built.
                            if (itemType != 1 && itemType != 2 && itemType != 5) {
                                MenuScreen.tipLines = new String[]{"出售"};
                            } else if (GameData.usable[itemIndex] == 1) {
                                MenuScreen.tipLines = new String[]{"使用", "出售"};
                            } else {
                                MenuScreen.tipLines = new String[]{"出售"};
                            }
                        }
                    } else if (itemId < 0 && GameData.itemCapacity < GameData.maxItemCapacity) {
                        // As in the equipment list, a negative id offers expansion, here compared
                        // against the item capacity limit.
                        Game.session.showConfirm(ItemShop.itemTable[28][0], "目前包裹容量有限，开启后将使道具、装备包分别达到最大100格的容量，是否开启？", 2, (byte) 1, (byte) 1);
                    }
                }
                MenuScreen.tipSelection = 0;
                return;
            } else if (key == KeyCodes.KEY_BACK) {
                MenuScreen.itemCursor = 0;
                MenuScreen.clearTip();
                Game.session.menu.consumableList.focused = false;
                MenuScreen.subMode = 8;
                return;
            } else {
                Game.session.menu.consumableList.handleKey(key, true);
                MenuScreen.itemCursor = Game.session.menu.consumableList.cursor;
                return;
            }
        } else if (MenuScreen.subMode == 11) {
            if (key == KeyCodes.KEY_OK || key == Canvas.FIRE) {
                // OK in the special list only resets the popup selection; no popup is built.
                MenuScreen.tipSelection = 0;
                return;
            } else if (key == KeyCodes.KEY_BACK) {
                MenuScreen.itemCursor = 0;
                MenuScreen.clearTip();
                Game.session.menu.specialList.focused = false;
                MenuScreen.subMode = 8;
                return;
            } else {
                Game.session.menu.specialList.handleKey(key, true);
                MenuScreen.itemCursor = Game.session.menu.specialList.cursor;
                return;
            }
        } else if (MenuScreen.subMode != 13 && MenuScreen.subMode != 12) {
            return;
        } else {
            if (key == KeyCodes.KEY_OK || key == Canvas.FIRE) {
                // GameData.useItem(targets, id) is a check that must return null before the
                // two-argument-plus-flag call applies the item. A non-empty result is shown as a
                // notice, and an empty string stops silently.
                if (MenuScreen.subMode == 13) {
                    if (GameData.itemNames != null) {
                        MapActor[] targetHeroes;
                        if ((targetHeroes = Game.session.menu.selectedHeroes()) != null) {
                            short itemId = Game.session.menu.consumableList.selectedId();
                            String text;
                            if ((text = GameData.useItem(targetHeroes, itemId)) != null) {
                                if (!text.equals("")) {
                                    Game.instance.showDialog(text, (byte) 0, 0);
                                }
                                return;
                            }
                            GameData.useItem(targetHeroes, itemId, false);
                            // After use, the consumable list is rebuilt and character selection
                            // ends.
                            Game.session.menu.buildConsumableList();
                            Game.session.menu.endCharSelect();
                        }
                        return;
                    }
                } else if (MenuScreen.subMode == 12) {
                    boolean checkPassed = false;
                    MenuScreen menu;
                    Equipment equip;
                    // The requirement check uses the first selected character. If there is no
                    // equipment list or the equipment is not found, the check fails and the level
                    // message is shown.
                    if ((menu = Game.session.menu).itemList != null && (equip = GameData.findEquipment(menu.itemList.selectedId())) != null) {
                        checkPassed = equip.checkRequirements(MenuScreen.heroes[menu.selectedCharIndices[0]]);
                    }
                    if (checkPassed) {
                        Game.session.menu.equipFromBag();
                        Game.session.menu.endCharSelect();
                        return;
                    }
                    Game.instance.showDialog("等级不够，还请大侠多多练级！", (byte) 0, 0);
                }
                return;
            } else if (key == KeyCodes.KEY_BACK) {
                Game.session.menu.endCharSelect();
                return;
            } else if (key == Canvas.KEY_STAR) {
                // KEY_STAR with one target steps that character back with wrap-around. With
                // several targets it moves selectedSlot back, stopping at 0. Either way the stats
                // box is dropped.
                if (Game.session.menu.selectedCharIndices != null && Game.session.menu.selectedCharIndices.length == 1) {
                    if (Game.session.menu.selectedCharIndices[0] > 0) {
                        byte[] selectedCharIndices = Game.session.menu.selectedCharIndices;
                        selectedCharIndices[0] = (byte) (selectedCharIndices[0] - 1);
                    } else {
                        Game.session.menu.selectedCharIndices[0] = (byte) (MenuScreen.heroes.length - 1);
                    }
                } else if (MenuScreen.selectedSlot > 0) {
                    MenuScreen.selectedSlot = (byte) (MenuScreen.selectedSlot - 1);
                }
                Game.session.menu.statsBox = null;
                return;
            } else if (key == Canvas.KEY_POUND) {
                // KEY_POUND mirrors KEY_STAR. With several targets selectedSlot stops at the last
                // index; with one target the character wraps from the last hero to 0.
                if (Game.session.menu.selectedCharIndices == null || Game.session.menu.selectedCharIndices.length != 1) {
                    if (Game.session.menu.selectedCharIndices != null && MenuScreen.selectedSlot < Game.session.menu.selectedCharIndices.length - 1) {
                        MenuScreen.selectedSlot = (byte) (MenuScreen.selectedSlot + 1);
                    }
                } else if (Game.session.menu.selectedCharIndices[0] < MenuScreen.heroes.length - 1) {
                    byte[] selectedCharIndices = Game.session.menu.selectedCharIndices;
                    selectedCharIndices[0] = (byte) (selectedCharIndices[0] + 1);
                } else {
                    Game.session.menu.selectedCharIndices[0] = 0;
                }
                Game.session.menu.statsBox = null;
                return;
            } else {
                return;
            }
        }
    }

    /**
     * Handles both task screens. mode is 0 for screen 7 and 1 for screen 10, and only mode 1 can
     * switch pages. Sub-mode 24 is the task list; any other sub-mode is the detail view.
     */
    private static void handleTaskKey(int key, int mode) {
        if (MenuScreen.subMode == 24) {
            if (key == KeyCodes.KEY_OK || key == Canvas.FIRE) {
                // The detail view opens only when a page list exists; otherwise a no-tasks message
                // is shown.
                if (Game.session.menu.pageList != null) {
                    MenuScreen.subMode = 25;
                    return;
                }
                Game.instance.showMessage("无任务", true);
                return;
            } else if (key == KeyCodes.KEY_BACK) {
                MenuScreen.screenMode = 1;
                MenuScreen.descriptionBox = null;
                if (Game.session.keys.enabled) {
                    Game.session.menu.enter();
                    return;
                }
                return;
            } else if (key == Canvas.UP || key == Canvas.DOWN) {
                // Moving the list drops the description box so it matches the new selection.
                if (Game.session.menu.pageList != null) {
                    Game.session.menu.pageList.handleKey(key, true);
                }
                MenuScreen.descriptionBox = null;
                return;
            } else if (mode == 1) {
                // In mode 1, LEFT/RIGHT wrap across three pages (0 to 2) and the task list is
                // rebuilt. Other keys leave the page unchanged but still rebuild the list.
                MenuScreen.pageIndex = cycleIndex(key, 1, 3, MenuScreen.pageIndex);
                Game.session.menu.buildTaskList(1);
                MenuScreen.descriptionBox = null;
                return;
            } else {
                return;
            }
        } else if (key == KeyCodes.KEY_BACK) {
            // In the detail view, BACK returns to the list.
            MenuScreen.subMode = 24;
            return;
        } else if (key == Canvas.UP || key == Canvas.DOWN) {
            // UP and DOWN scroll the task description; other keys are ignored.
            MenuScreen.descriptionBox.handleKey(key);
            return;
        } else {
            return;
        }
    }

    // Steps index back or forward with wrap-around; mode picks the key pair (1: LEFT/RIGHT, 2: KEY_STAR/KEY_POUND, 3: UP/DOWN).
    private static byte cycleIndex(int key, int mode, int count, byte index) {
        // Example with count 4: index 0 and LEFT in mode 1 gives -1, which wraps to 3.
        if ((key == Canvas.LEFT && mode == 1) || ((key == Canvas.KEY_STAR && mode == 2) || (key == Canvas.UP && mode == 3))) {
            index = (byte) (index - 1);
            if (index < 0) {
                index = (byte) (count - 1);
            }
        } else if ((key == Canvas.RIGHT && mode == 1) || ((key == Canvas.KEY_POUND && mode == 2) || (key == Canvas.DOWN && mode == 3))) {
            // Index 3 and RIGHT gives 4, which is above count - 1 = 3, so it wraps to 0. Keys
            // outside the chosen pair return the index unchanged.
            index = (byte) (index + 1);
            if (index > count - 1) {
                index = 0;
            }
        }
        return index;
    }
}
