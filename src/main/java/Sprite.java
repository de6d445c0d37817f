/*
 * Routes battle key presses through a chain of menu modes and renders a map object that is either
 * a static image or an animation with optional hit rectangles. The static key handlers read and
 * write shared state on the current battle: stepIndex is the command cursor, menuMode picks the
 * active menu, actorPos and currentActor pick the acting ally, and each ally's targets array holds
 * its chosen targets. A turn's input runs from the command list (menuMode 0) through a target,
 * skill or item menu. The final confirm sets the ally's battleCommand and calls nextActor. On the
 * instance side, the constructor picks kind, and draw, drawHitRects, getTransformedBounds and
 * update all branch on that kind.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {
    /**
     * Selects the rendering path: 0 uses the image, 1 uses the animation. Any other value makes
     * draw, drawHitRects and update do nothing, and makes getTransformedBounds return null.
     */
    public byte kind;
    private Image image;
    public Animation animation;
    /**
     * Flat list of rectangles, four shorts each (x, y, width, height) relative to the draw point.
     * Every loop below steps by four, so the length is expected to be a multiple of four.
     */
    private short[] hitRects;
    /**
     * Extent as x offset, y offset, width and height relative to the draw point. It stays null
     * when no image or animation was given.
     */
    public short[] bounds;

    /**
     * Leaves kind at 0 with no image, so draw paints nothing and bounds stays null.
     */
    public Sprite() {
    }

    /**
     * Handles one key in battle view mode 1. It quietly returns whenever the battle, the ally list
     * or the turn order is missing, or when the current state or mode has no handler.
     */
    public static void handleBattleKey(int key) {
        if (Game.session.battle == null) {
            return;
        }
        if (Game.session.battle.viewMode == 1) {
            if (Game.session.battle.allies == null || Game.session.battle.actorOrder == null) {
                return;
            }
            // The stored key state is dropped for every key in this view, before any menu sees it.
            Game.instance.keyState = null;
            // State 1 is the input phase that drives the menus; states 2 to 5 are handled in the
            // else branch at the end.
            if (Game.session.battle.actionState == 1) {
                // Mode 0 is the command list; stepIndex mirrors the list cursor, and a confirm
                // acts on whichever command stepIndex holds.
                if (Game.session.battle.menuMode == 0) {
                    int code = key;
                    // The acting ally is the one at actorPos in the turn order, which maps turn
                    // position to an ally index.
                    MapActor unit = Game.session.battle.allies[Game.session.battle.actorOrder[Game.session.battle.actorPos]];
                    if (code != KeyCodes.KEY_OK && code != Canvas.FIRE) {
                        // Left and right do not move the list but still copy its cursor into
                        // stepIndex, so stepIndex cannot drift from what is shown.
                        if (code == Canvas.LEFT || code == Canvas.RIGHT || code == Canvas.UP || code == Canvas.DOWN) {
                            if (code == Canvas.UP || code == Canvas.DOWN) {
                                MenuScreen.menuList.handleKey(code, true);
                            }
                            Game.session.battle.stepIndex = (byte) MenuScreen.menuList.cursor;
                            return;
                        }
                        if (code == KeyCodes.KEY_BACK) {
                            // Back searches backwards for the nearest earlier ally whose
                            // statValues[3] is positive, e.g. at position 2 with position 1 at
                            // zero and position 0 positive, it lands on 0. If none qualifies,
                            // actorPos stays but the command cursor is still reset; at position 0,
                            // back does nothing.
                            if (Game.session.battle.actorPos > 0) {
                                for (int j = Game.session.battle.actorPos - 1; j >= 0; j--) {
                                    if (Game.session.battle.allies[Game.session.battle.actorOrder[j]].statValues[3] > 0) {
                                        Game.session.battle.actorPos = (byte) j;
                                        Game.session.battle.currentActor = Game.session.battle.actorOrder[Game.session.battle.actorPos];
                                        break;
                                    }
                                }
                                Game.session.battle.stepIndex = 0;
                                BattleScene.resetMenuCursor();
                                return;
                            }
                        } else if (code == Canvas.KEY_NUM1) {
                            // Debug-only: zeroes every enemy's stats[0], records task progress and
                            // adds each enemy's stats[9] to counter 8, then ends the turn.
                            if (GameConfig.allowDebug) {
                                if (Game.session.battle.enemies != null) {
                                    for (byte idx = 0; idx < Game.session.battle.enemies.length; idx++) {
                                        Game.session.battle.enemies[idx].owner.stats[0] = 0;
                                        Task.recordProgress(Game.session.battle.enemies[idx].id);
                                        GameData.addCounter(8, Game.session.battle.enemies[idx].owner.stats[9]);
                                    }
                                }
                                Game.session.battle.nextTurn();
                                return;
                            }
                        } else if (code == Canvas.KEY_NUM0 && GameConfig.allowDebug) {
                            if (Game.session.battle.allies != null) {
                                for (byte idx = 0; idx < Game.session.battle.allies.length; idx++) {
                                    Game.session.battle.allies[idx].statValues[3] = 0;
                                }
                            }
                            Game.session.battle.nextTurn();
                        }
                    } else if (unit.stunTurns > 0) {
                        if (Game.session.battle.actorPos < Game.session.battle.actorOrder.length - 1) {
                            Game.session.battle.actorPos++;
                            Game.session.battle.currentActor = Game.session.battle.actorOrder[Game.session.battle.actorPos];
                            Game.session.battle.stepIndex = 0;
                            BattleScene.resetMenuCursor();
                            return;
                        } else {
                            Game.session.battle.nextTurn();
                        }
                    } else {
                        // Command 0 prepares a single enemy target and switches to the enemy
                        // picker (mode 1).
                        if (Game.session.battle.stepIndex == 0) {
                            // A missing or multi-entry list, such as one left by an area skill or
                            // item, is replaced by a single target of 10, the first enemy.
                            if (unit.targets == null || unit.targets.length > 1) {
                                unit.targets = new byte[]{10};
                            }
                            // A stored ally target (below 10) is moved to the first living enemy,
                            // whereas a stored enemy target is kept so the picker reopens on it.
                            if (unit.targets[0] < 10) {
                                unit.targets[0] = 10;
                                // Advances past enemies whose stats[0] is not positive but stops
                                // at the last slot even if that one is dead, e.g. with three
                                // enemies and the first dead, 10 becomes 11.
                                while (Game.session.battle.enemies[unit.targets[0] - 10].owner.stats[0] <= 0 && unit.targets[0] - 10 < Game.session.battle.enemyCount - 1) {
                                    unit.targets[0]++;
                                }
                                Game.session.battle.menuMode = 1;
                                return;
                            } else {
                                Game.session.battle.menuMode = 1;
                                return;
                            }
                        } else if (Game.session.battle.stepIndex == 1) {
                            // Command 1 rebuilds the skill list for the current actor and opens it
                            // in mode 2.
                            Game.session.battle.selectedSkill = 0;
                            BattleScene battle;
                            // The panel is created once and reused; style is set only on creation,
                            // while layout is reset on every rebuild.
                            if ((battle = Game.session.battle).skillPanel == null) {
                                battle.skillPanel = new ItemMenu();
                                battle.skillPanel.style = 1;
                            } else {
                                battle.skillPanel.clear();
                            }
                            battle.skillPanel.layout = 1;
                            Image image = null;
                            byte iconW = 0;
                            byte iconH = 0;
                            byte frame = 0;
                            // Skills whose id is not found in the skill table are left out, so
                            // list positions can differ from positions in battleSkills.
                            for (byte idx = 0; battle.allies[battle.currentActor].battleSkills != null && idx < battle.allies[battle.currentActor].battleSkills.length; idx++) {
                                short skillIdx;
                                if ((skillIdx = Skill.indexOfId(battle.allies[battle.currentActor].battleSkills[idx].skillId)) >= 0) {
                                    // When the icon table is null, every entry gets a null image
                                    // and zero size; otherwise each entry loads its own icon.
                                    if (Skill.skillIcons != null) {
                                        byte iconIndex;
                                        image = Equipment.loadIcon(iconIndex = Skill.skillIcons[skillIdx][0]);
                                        iconW = Equipment.getIconData(iconIndex)[0];
                                        iconH = Equipment.getIconData(iconIndex)[1];
                                        // The table stores frames counted from 1, and this
                                        // converts to a 0-based frame.
                                        frame = (byte) (Skill.skillIcons[skillIdx][1] - 1);
                                    }
                                    int color = 3618615;
                                    int cost = Skill.calcMpCost(battle.allies[battle.currentActor], battle.allies[battle.currentActor].battleSkills[idx].skillId, battle.allies[battle.currentActor].battleSkills[idx].level, (byte) 1);
                                    // greyed out when the cost cannot be paid or the skill is still cooling down
                                    if (battle.allies[battle.currentActor].statValues[5] < cost || battle.allies[battle.currentActor].battleSkills[idx].cooldownLeft > 0) {
                                        color = 11184810;
                                    }
                                    // The skill id and its computed cost are passed along with the
                                    // name, icon and text color.
                                    battle.skillPanel.addItem(Skill.skillNames[skillIdx], image, iconW, iconH, frame, battle.allies[battle.currentActor].battleSkills[idx].skillId, cost, color, -1);
                                }
                            }
                            // Restores the actor's remembered skill position, clamped to the last
                            // entry; e.g. a remembered 5 with 3 entries becomes 2. Both branches
                            // end with the panel cursor equal to skillCursor.
                            if (battle.skillPanel.size() > 0) {
                                battle.skillPanel.cursor = 0;
                                if (battle.allies[battle.currentActor].skillCursor >= battle.skillPanel.size()) {
                                    battle.allies[battle.currentActor].skillCursor = (short) (battle.skillPanel.size() - 1);
                                } else {
                                    battle.skillPanel.cursor = battle.allies[battle.currentActor].skillCursor;
                                }
                                battle.skillPanel.cursor = battle.allies[battle.currentActor].skillCursor;
                                battle.selectedSkill = (byte) battle.skillPanel.cursor;
                            }
                            Game.session.battle.menuMode = 2;
                            return;
                        } else if (Game.session.battle.stepIndex == 2) {
                            BattleScene battle;
                            if ((battle = Game.session.battle).skillPanel == null) {
                                battle.skillPanel = new ItemMenu();
                                battle.skillPanel.style = 1;
                            } else {
                                battle.skillPanel.clear();
                            }
                            battle.skillPanel.layout = 1;
                            Image image = null;
                            byte iconW = 0;
                            byte iconH = 0;
                            byte frame = 0;
                            // Each itemList row holds an item id in column 0 and a count in column
                            // 1. The count is passed to the panel beside the name, and rows with
                            // an unknown id are left out.
                            for (short s = 0; battle.itemList != null && s < battle.itemList.length; s += 1) {
                                short itemIdx;
                                if ((itemIdx = GameData.indexOfItem(battle.itemList[s][0])) >= 0) {
                                    if (GameData.itemIcons != null) {
                                        byte iconIndex;
                                        image = Equipment.loadIcon(iconIndex = GameData.itemIcons[itemIdx][0]);
                                        iconW = Equipment.getIconData(iconIndex)[0];
                                        iconH = Equipment.getIconData(iconIndex)[1];
                                        frame = (byte) (GameData.itemIcons[itemIdx][1] - 1);
                                    }
                                    battle.skillPanel.addItem(GameData.itemNames[itemIdx], image, iconW, iconH, frame, battle.itemList[s][0], battle.itemList[s][1], 3618615, 0);
                                }
                            }
                            if (battle.skillPanel.size() > 0) {
                                battle.skillPanel.cursor = 0;
                                // Same clamp-and-restore as for skills, but using the actor's
                                // itemCursor and the battle's itemCursor.
                                if (battle.allies[battle.currentActor].itemCursor >= battle.skillPanel.size()) {
                                    battle.allies[battle.currentActor].itemCursor = (short) (battle.skillPanel.size() - 1);
                                } else {
                                    battle.skillPanel.cursor = battle.allies[battle.currentActor].itemCursor;
                                }
                                battle.skillPanel.cursor = battle.allies[battle.currentActor].itemCursor;
                                battle.itemCursor = (byte) battle.skillPanel.cursor;
                            }
                            Game.session.battle.menuMode = 4;
                            return;
                        } else if (Game.session.battle.stepIndex == 3) {
                            // Command 3 attempts to escape.
                            int success = 0;
                            String message = null;
                            // When escape is disabled for this encounter, only a message is shown
                            // and the turn is not used up.
                            if (Game.session.encounter.noEscape) {
                                Game.instance.showMessage("逃跑无效", true);
                                return;
                            } else if (Game.session.battle.escaped) {
                                success = 0;
                                message = "逃跑无效";
                            } else {
                                // Compares the party's average computeSpeed with the enemies'
                                // average stats[6], using integer division. The enemy average
                                // divides by enemies.length, so this branch assumes a non-empty
                                // enemy array.
                                int totalSpeed = 0;
                                int totalEnemySpeed = 0;
                                for (int idx = 0; idx < Game.session.battle.allies.length; idx++) {
                                    totalSpeed += Game.session.battle.allies[idx].computeSpeed();
                                }
                                int avgSpeed = totalSpeed / Game.session.battle.allies.length;
                                for (int j = 0; Game.session.battle.enemies != null && j < Game.session.battle.enemies.length; j++) {
                                    totalEnemySpeed += Game.session.battle.enemies[j].owner.stats[6];
                                }
                                // better odds when the party's average is not below the enemies' average
                                int threshold;
                                if (avgSpeed >= totalEnemySpeed / Game.session.battle.enemies.length) {
                                    threshold = 66;
                                } else {
                                    threshold = 33;
                                }
                                int roll;
                                // A roll in 0..99 succeeds when not above the threshold. E.g. ally
                                // speeds 30 and 50 average 40, enemy stats 20 and 40 average 30,
                                // so the threshold is 66 and the rolls 0 to 66 succeed.
                                if ((roll = Math.abs(Game.random.nextInt()) % 100) <= threshold && !Game.session.battle.escaped) {
                                    success = 1;
                                } else {
                                    message = "逃跑失败";
                                }
                            }
                            // On failure only the escaping ally gets command 3 and every other
                            // ally gets 0; the message is shown and the turn ends.
                            if (success == 0) {
                                for (int idx = 0; idx < Game.session.battle.allies.length; idx++) {
                                    if (unit.id == Game.session.battle.allies[idx].id) {
                                        Game.session.battle.allies[idx].battleCommand = 3;
                                    } else {
                                        Game.session.battle.allies[idx].battleCommand = 0;
                                    }
                                }
                                Game.instance.showMessage(message, true);
                                Game.session.battle.nextTurn();
                                return;
                            } else {
                                // On success the battle ends with outcome 0. The chasing map
                                // actor, if any, is marked done, disengaged and released so it
                                // does not start the fight again.
                                Game.session.battle.clearBattleStates();
                                Game.session.encounter.outcome = 0;
                                Game.session.endBattle();
                                if (Game.session.encounterActor == null) {
                                    return;
                                }
                                Game.session.encounterActor.chaseState = MapActor.STATE_DONE;
                                Game.session.encounterActor.engaged = false;
                                Game.session.encounterActor = null;
                                return;
                            }
                        } else {
                            if (Game.session.battle.stepIndex == 4) {
                                // Command 4 opens a shop unless the encounter locks it, in which
                                // case a dialog explains the shop is unavailable.
                                if (Game.session.encounter.shopLocked) {
                                    Game.instance.showDialog("抱歉，此战不可进商店", (byte) 0, 0);
                                    return;
                                } else {
                                    Game.session.openShop("买道具", 20, 1, 0, "买药品", (byte) 2);
                                    return;
                                }
                            } else if (Game.session.battle.stepIndex == 5) {
                                // Command 5 flags the round as skipped and repeated, clears every
                                // ally's command and ends the turn.
                                Game.session.battle.skipRound = true;
                                Game.session.battle.repeatTurn = true;
                                for (int idx = 0; idx < Game.session.battle.allies.length; idx++) {
                                    Game.session.battle.allies[idx].battleCommand = 0;
                                }
                                Game.session.battle.nextTurn();
                                return;
                            } else {
                                return;
                            }
                        }
                    }
                } else if (Game.session.battle.menuMode == 1) {
                    // Mode 1 picks one enemy for a basic attack; up and down cycle through living
                    // enemies and back returns to the command list.
                    int code = key;
                    MapActor unit = Game.session.battle.allies[Game.session.battle.actorOrder[Game.session.battle.actorPos]];
                    if (code != KeyCodes.KEY_OK && code != Canvas.FIRE) {
                        // enemy targets are numbered from 10; dead enemies are skipped
                        if (code == Canvas.UP) {
                            // E.g. with 3 enemies, moving up from 10 gives 9, which wraps to 12;
                            // if enemy 2 is dead, the loop steps on to 11.
                            unit.targets[0]--;
                            if (unit.targets[0] < 10) {
                                unit.targets[0] = (byte) ((10 + Game.session.battle.enemyCount) - 1);
                            }
                            while (Game.session.battle.enemies[unit.targets[0] - 10].owner.stats[0] <= 0) {
                                unit.targets[0]--;
                                if (unit.targets[0] < 10) {
                                    unit.targets[0] = (byte) ((10 + Game.session.battle.enemyCount) - 1);
                                }
                            }
                        } else if (code == Canvas.DOWN) {
                            unit.targets[0]++;
                            if (unit.targets[0] - 10 > Game.session.battle.enemyCount - 1) {
                                unit.targets[0] = 10;
                            }
                            // Both cycling loops need at least one living enemy, since they only
                            // stop on a slot whose stats[0] is positive.
                            while (Game.session.battle.enemies[unit.targets[0] - 10].owner.stats[0] <= 0) {
                                unit.targets[0]++;
                                if (unit.targets[0] - 10 > Game.session.battle.enemyCount - 1) {
                                    unit.targets[0] = 10;
                                }
                            }
                        } else if (code == KeyCodes.KEY_BACK) {
                            Game.session.battle.menuMode = 0;
                        }
                        return;
                    }
                    // Confirming sets command 0 and hands input to the next ally; the chosen enemy
                    // stays in targets.
                    unit.battleCommand = 0;
                    Game.session.battle.nextActor();
                } else {
                    // Mode 2 is the skill list. Movement and confirm apply only when the actor has
                    // battleSkills, but back is checked for every key afterwards.
                    if (Game.session.battle.menuMode == 2) {
                        int code = key;
                        MapActor unit;
                        if ((unit = Game.session.battle.allies[Game.session.battle.actorOrder[Game.session.battle.actorPos]]).battleSkills != null) {
                            if (code != KeyCodes.KEY_OK && code != Canvas.FIRE) {
                                if (code == Canvas.UP || code == Canvas.DOWN) {
                                    Game.session.battle.skillPanel.handleKey(code, true);
                                    Game.session.battle.selectedSkill = (byte) Game.session.battle.skillPanel.cursor;
                                }
                            } else {
                                // The panel cursor is used directly as an index into battleSkills,
                                // which assumes every skill made it into the list.
                                Game.session.battle.selectedSkill = (byte) Game.session.battle.skillPanel.cursor;
                                if (unit.battleSkills[Game.session.battle.selectedSkill].cooldownLeft > 0) {
                                    Game.instance.showMessage("还需冷却" + unit.battleSkills[Game.session.battle.selectedSkill].cooldownLeft + "回合", true);
                                    return;
                                } else {
                                    Skill skill = unit.battleSkills[Game.session.battle.selectedSkill];
                                    int cost = Skill.calcMpCost(unit, skill.skillId, skill.level, (byte) 1);
                                    int enough;
                                    // The check needs statValues[5] to cover the cost and also be
                                    // positive, so a zero-cost skill is still refused at zero.
                                    if ((enough = unit.statValues[5] >= cost && unit.statValues[5] > 0 ? 1 : 0) == 0) {
                                        Game.instance.showMessage(MapActor.statNames[1] + "不足", true);
                                    }
                                    if (enough != 0) {
                                        // Remembering the choice lets the skill list reopen on
                                        // this entry, and handleSkillKey reads it to find the
                                        // target mode.
                                        unit.skillCursor = Game.session.battle.selectedSkill;
                                        short typeId;
                                        // Type info 1 aims at enemies and 2 at allies; any other
                                        // type leaves the menu in mode 2.
                                        if (Skill.getTypeInfo(typeId = unit.battleSkills[unit.skillCursor].skillId)[0] == 1) {
                                            if (unit.battleSkills[unit.skillCursor].targetMode == 1) {
                                                // A single-target enemy skill starts on the first
                                                // living enemy, using the same scan as the attack
                                                // command.
                                                unit.targets = new byte[]{10};
                                                while (Game.session.battle.enemies[unit.targets[0] - 10].owner.stats[0] <= 0 && unit.targets[0] - 10 < Game.session.battle.enemyCount - 1) {
                                                    unit.targets[0]++;
                                                }
                                            } else {
                                                // An area enemy skill takes the battle's list of
                                                // living enemies and skips picking, but still passes
                                                // through mode 3 for confirmation.
                                                unit.targets = Game.session.battle.getLivingEnemyTargets();
                                            }
                                            Game.session.battle.menuMode = 3;
                                        } else if (Skill.getTypeInfo(typeId)[0] == 2) {
                                            // A single-target ally skill starts on the actor
                                            // itself; an area one targets every ally index from 0
                                            // up.
                                            if (unit.battleSkills[unit.skillCursor].targetMode == 1) {
                                                unit.targets = new byte[1];
                                                unit.targets[0] = Game.session.battle.actorOrder[Game.session.battle.actorPos];
                                            } else {
                                                unit.targets = new byte[Game.session.battle.allies.length];
                                                for (int idx = 0; idx < Game.session.battle.allies.length; idx++) {
                                                    unit.targets[idx] = (byte) idx;
                                                }
                                            }
                                            Game.session.battle.menuMode = 3;
                                        }
                                    }
                                }
                            }
                        }
                        // Back resets the skill position to 0 before returning to the command
                        // list.
                        if (code == KeyCodes.KEY_BACK) {
                            Game.session.battle.menuMode = 0;
                            Game.session.battle.selectedSkill = 0;
                            return;
                        }
                        return;
                    } else {
                        // Modes 3, 4 and 5 are handled by the skill target, item list and item
                        // target handlers below.
                        if (Game.session.battle.menuMode == 3) {
                            handleSkillKey(key);
                            return;
                        }
                        if (Game.session.battle.menuMode == 4) {
                            handleItemKey(key);
                            return;
                        } else if (Game.session.battle.menuMode == 5) {
                            handleTargetKey(key);
                            return;
                        } else {
                            return;
                        }
                    }
                }
            } else {
                // States 2 and 3 return any key to a fresh command menu with the round skip
                // cleared.
                if (Game.session.battle.actionState == 2 || Game.session.battle.actionState == 3) {
                    Game.session.battle.skipRound = false;
                    Game.session.battle.stepIndex = 0;
                    BattleScene.resetMenuCursor();
                    return;
                } else if (Game.session.battle.actionState == 4 || Game.session.battle.actionState == 5) {
                    // In states 4 and 5, keys other than confirm go to the result dialog.
                    if (key != KeyCodes.KEY_OK && key != Canvas.FIRE) {
                        if (Game.session.battle.resultDialog != null) {
                            Game.session.battle.resultDialog.handleKey(key);
                        }
                    } else if (Game.session.battle.resultDialog != null && Game.session.battle.resultDialog.isFinished()) {
                        // A confirm closes the battle only once the result dialog reports it is
                        // finished; before that the confirm is passed to the dialog as code 6.
                        Game.session.battle.resultDialog = null;
                        // State 4 ends the battle with outcome 1, closes the encounter and
                        // releases the chasing map actor as done.
                        if (Game.session.battle.actionState == 4) {
                            Game.session.encounter.outcome = 1;
                            Game.session.endBattle();
                            Game.session.encounter.close(0);
                            if (Game.session.encounterActor != null) {
                                Game.session.encounterActor.chaseState = MapActor.STATE_DONE;
                                Game.session.encounterActor.engaged = false;
                                Game.session.encounterActor = null;
                                return;
                            }
                            return;
                        } else if (Game.session.battle.actionState == 5) {
                            // State 5 records outcome -1. Only when the party did not escape and
                            // escape was allowed does it move the current map and spawn to the
                            // respawn values.
                            Game.session.encounter.outcome = -1;
                            if (!Game.session.battle.escaped && !Game.session.encounter.noEscape) {
                                GameData.currentMap = GameData.respawnMap;
                                GameData.currentSpawn = GameData.respawnSpawn;
                                // In retry mode saving is turned off and the defeat handler is
                                // skipped, so only the respawn and battle end happen.
                                if (GameData.retryMode) {
                                    Game.session.saveEnabled = false;
                                }
                                Game.session.endBattle();
                                if (!GameData.retryMode) {
                                    Game.session.onDefeat();
                                }
                                if (Game.session.encounterActor != null) {
                                    // After a defeat the chasing actor's chaseState is reset to 0
                                    // rather than done, and its engaged flag is left as it is.
                                    Game.session.encounterActor.chaseState = 0;
                                    Game.session.encounterActor = null;
                                }
                            } else {
                                Game.session.endBattle();
                            }
                            Game.session.encounter.close(0);
                            return;
                        } else {
                            return;
                        }
                    } else if (Game.session.battle.resultDialog != null) {
                        Game.session.battle.resultDialog.handleKey(6);
                        return;
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            }
        }
    }

    /**
     * Mode 3: chooses a target for the selected skill. Up and down move only for single-target
     * skills, confirm sets command 1 and moves to the next ally, and back returns to the skill
     * list.
     */
    private static void handleSkillKey(int key) {
        MapActor unit;
        if ((unit = Game.session.battle.allies[Game.session.battle.actorOrder[Game.session.battle.actorPos]]).battleSkills != null) {
            if (key != KeyCodes.KEY_OK && key != Canvas.FIRE) {
                if (key != Canvas.UP) {
                    // Enemy targets wrap and skip dead enemies, like mode 1. Ally targets wrap
                    // over 0..allies.length-1 without checking whether the ally can act.
                    if (key == Canvas.DOWN && unit.battleSkills[unit.skillCursor].targetMode == 1) {
                        short typeId;
                        // The target mode is read through skillCursor and the type through
                        // selectedSkill; these match because the skill menu set skillCursor to
                        // selectedSkill on confirm.
                        if (Skill.getTypeInfo(typeId = unit.battleSkills[Game.session.battle.selectedSkill].skillId)[0] == 1) {
                            unit.targets[0]++;
                            if (unit.targets[0] - 10 > Game.session.battle.enemyCount - 1) {
                                unit.targets[0] = 10;
                            }
                            while (Game.session.battle.enemies[unit.targets[0] - 10].owner.stats[0] <= 0) {
                                unit.targets[0]++;
                                if (unit.targets[0] - 10 > Game.session.battle.enemyCount - 1) {
                                    unit.targets[0] = 10;
                                }
                            }
                        } else if (Skill.getTypeInfo(typeId)[0] == 2) {
                            // E.g. with 3 allies, target 2 moves down to 3, which wraps to 0.
                            unit.targets[0]++;
                            if (unit.targets[0] > Game.session.battle.allies.length - 1) {
                                unit.targets[0] = 0;
                            }
                        }
                    }
                } else if (unit.battleSkills[unit.skillCursor].targetMode == 1) {
                    short typeId;
                    if (Skill.getTypeInfo(typeId = unit.battleSkills[Game.session.battle.selectedSkill].skillId)[0] == 1) {
                        unit.targets[0]--;
                        if (unit.targets[0] < 10) {
                            unit.targets[0] = (byte) ((10 + Game.session.battle.enemyCount) - 1);
                        }
                        while (Game.session.battle.enemies[unit.targets[0] - 10].owner.stats[0] <= 0) {
                            unit.targets[0]--;
                            if (unit.targets[0] < 10) {
                                unit.targets[0] = (byte) ((10 + Game.session.battle.enemyCount) - 1);
                            }
                        }
                    } else if (Skill.getTypeInfo(typeId)[0] == 2) {
                        unit.targets[0]--;
                        if (unit.targets[0] < 0) {
                            unit.targets[0] = (byte) (Game.session.battle.allies.length - 1);
                        }
                    }
                }
            } else {
                // Command 1 marks a skill action; targets were already filled by the skill menu or
                // by moving here.
                unit.battleCommand = 1;
                Game.session.battle.nextActor();
            }
        }
        // Back is checked even after the keys above, so pressing it returns to the skill list
        // whatever happened.
        if (key == KeyCodes.KEY_BACK) {
            Game.session.battle.menuMode = 2;
        }
    }

    /**
     * Mode 4: the item list. Up and down move the panel cursor, and confirm fills the actor's
     * targets from the item's side and mode tables, then opens mode 5.
     */
    private static void handleItemKey(int key) {
        MapActor unit = Game.session.battle.allies[Game.session.battle.actorOrder[Game.session.battle.actorPos]];
        if (Game.session.battle.itemList != null) {
            if (key != KeyCodes.KEY_OK && key != Canvas.FIRE) {
                if (key == Canvas.UP || key == Canvas.DOWN) {
                    Game.session.battle.skillPanel.handleKey(key, true);
                    Game.session.battle.itemCursor = (byte) Game.session.battle.skillPanel.cursor;
                }
            } else if (Game.session.battle.itemList[Game.session.battle.itemCursor][1] > 0) {
                // Confirm does nothing when the selected row's count is 0. Otherwise the position
                // is remembered so the list and the target step can find the item again.
                unit.itemCursor = Game.session.battle.itemCursor;
                short dataIdx;
                if ((dataIdx = GameData.indexOfItem(Game.session.battle.itemList[Game.session.battle.itemCursor][0])) >= 0) {
                    // Side 1 targets allies and side 2 enemies, and mode 1 is a single target.
                    // E.g. a single ally item starts on the actor itself.
                    if (GameData.itemTargetSide[dataIdx] == 1) {
                        if (GameData.itemTargetMode[dataIdx] == 1) {
                            unit.targets = new byte[1];
                            unit.targets[0] = Game.session.battle.actorOrder[Game.session.battle.actorPos];
                        } else {
                            unit.targets = new byte[Game.session.battle.allies.length];
                            for (int k = 0; k < Game.session.battle.allies.length; k++) {
                                unit.targets[k] = (byte) k;
                            }
                        }
                    } else if (GameData.itemTargetSide[dataIdx] == 2) {
                        if (GameData.itemTargetMode[dataIdx] == 1) {
                            unit.targets = new byte[]{10};
                            while (Game.session.battle.enemies[unit.targets[0] - 10].owner.stats[0] <= 0 && unit.targets[0] - 10 < Game.session.battle.enemyCount - 1) {
                                unit.targets[0]++;
                            }
                        } else {
                            unit.targets = Game.session.battle.getLivingEnemyTargets();
                        }
                    }
                    // Mode 5 opens for any item found in the item table, even one whose side is
                    // neither 1 nor 2; then targets keep their earlier value.
                    Game.session.battle.menuMode = 5;
                }
            }
        }
        if (key == KeyCodes.KEY_BACK) {
            Game.session.battle.menuMode = 0;
        }
    }

    /**
     * Mode 5: picks and confirms the item target. Confirm uses the item; a non-null text from
     * useItem is shown as a dialog and the actor keeps its turn.
     */
    private static void handleTargetKey(int key) {
        MapActor unit = Game.session.battle.allies[Game.session.battle.actorOrder[Game.session.battle.actorPos]];
        if (Game.session.battle.itemList != null) {
            if (key == KeyCodes.KEY_OK || key == Canvas.FIRE) {
                MapActor[] targets;
                // The side is taken from the current actor's first target: below 10 fetches ally
                // targets, otherwise enemy targets. The item row comes from that actor's saved
                // itemCursor.
                if (Game.session.battle.allies[Game.session.battle.currentActor].targets[0] < 10) {
                    targets = Game.session.battle.getTargets(1);
                } else {
                    targets = Game.session.battle.getTargets(2);
                }
                if (targets != null) {
                    String text;
                    if ((text = GameData.useItem(targets, Game.session.battle.itemList[Game.session.battle.allies[Game.session.battle.currentActor].itemCursor][0])) != null) {
                        Game.instance.showDialog(text, (byte) 0, 0);
                    } else {
                        // A null result means the item was used; command 2 is set and input passes
                        // to the next ally.
                        unit.battleCommand = 2;
                        Game.session.battle.nextActor();
                    }
                }
            } else {
                if (key == Canvas.UP) {
                    short dataIdx;
                    // Only single-target items can move. Ally targets wrap over the ally indices,
                    // and enemy targets wrap and skip dead enemies as in mode 1.
                    if ((dataIdx = GameData.indexOfItem(Game.session.battle.itemList[Game.session.battle.itemCursor][0])) >= 0 && GameData.itemTargetMode[dataIdx] == 1) {
                        if (GameData.itemTargetSide[dataIdx] == 1) {
                            if (unit.targets[0] > 0) {
                                unit.targets[0]--;
                            } else {
                                unit.targets[0] = (byte) (Game.session.battle.allies.length - 1);
                            }
                        } else if (GameData.itemTargetSide[dataIdx] == 2) {
                            unit.targets[0]--;
                            if (unit.targets[0] < 10) {
                                unit.targets[0] = (byte) ((10 + Game.session.battle.enemyCount) - 1);
                            }
                            while (Game.session.battle.enemies[unit.targets[0] - 10].owner.stats[0] <= 0) {
                                unit.targets[0]--;
                                if (unit.targets[0] < 10) {
                                    unit.targets[0] = (byte) ((10 + Game.session.battle.enemyCount) - 1);
                                }
                            }
                        }
                    }
                } else if (key == Canvas.DOWN) {
                    short dataIdx;
                    if ((dataIdx = GameData.indexOfItem(Game.session.battle.itemList[Game.session.battle.itemCursor][0])) >= 0 && GameData.itemTargetMode[dataIdx] == 1) {
                        if (GameData.itemTargetSide[dataIdx] == 1) {
                            if (unit.targets[0] < Game.session.battle.allies.length - 1) {
                                unit.targets[0]++;
                            } else {
                                unit.targets[0] = 0;
                            }
                        } else if (GameData.itemTargetSide[dataIdx] == 2) {
                            unit.targets[0]++;
                            if (unit.targets[0] - 10 > Game.session.battle.enemyCount - 1) {
                                unit.targets[0] = 10;
                            }
                            while (Game.session.battle.enemies[unit.targets[0] - 10].owner.stats[0] <= 0) {
                                unit.targets[0]++;
                                if (unit.targets[0] - 10 > Game.session.battle.enemyCount - 1) {
                                    unit.targets[0] = 10;
                                }
                            }
                        }
                    }
                } else if (key == KeyCodes.KEY_BACK) {
                    // Back returns to the item list without clearing targets, which mode 4
                    // rebuilds on the next confirm.
                    Game.session.battle.menuMode = 4;
                    return;
                } else {
                    return;
                }
            }
        }
    }

    /**
     * Returns the stored array itself, so changes by the caller alter this sprite's bounds.
     */
    public short[] getBounds() {
        return bounds;
    }

    /**
     * Image sprite: the image is drawn with its bottom centre at the draw point, and bounds are
     * derived to match.
     */
    public Sprite(Image image, short[] hitRects) {
        this.kind = 0;
        this.image = image;
        this.hitRects = hitRects;
        if (this.image != null) {
            // E.g. a 32 by 48 image gives {-16, -48, 32, 48}, a box that spans the image above and
            // centred on the point.
            this.bounds = new short[]{(short) (-this.image.getWidth() / 2), (short) (-this.image.getHeight()), (short) this.image.getWidth(), (short) this.image.getHeight()};
        }
    }

    /**
     * Animation sprite: bounds come from the animation data, and hitRects may be null, in which
     * case the animation's own hit data is used.
     */
    public Sprite(Animation animation, short[] hitRects) {
        this.kind = 1;
        this.animation = animation;
        if (this.animation != null) {
            this.bounds = this.animation.data.getBounds();
        }
        this.hitRects = hitRects;
    }

    /**
     * Draws the sprite with its anchor at (x, y). An animation sprite may also draw reflections of
     * the field actors inside its areas.
     */
    public void draw(Graphics gc, int x, int y) {
        switch (this.kind) {
            case 0:
                if (this.image != null) {
                    // Anchor 33 combines horizontal centre with bottom, matching the bounds set by
                    // the image constructor.
                    gc.drawImage(this.image, x, y, 33);
                    return;
                }
                return;
            case 1:
                if (this.animation != null) {
                    // The animation position is overwritten on every draw, so it always follows
                    // the given point.
                    this.animation.posX = (short) x;
                    this.animation.posY = (short) y;
                    this.animation.draw(gc);
                    short[] rects;
                    // Reflections are drawn only when the field has actors, image cutting is off,
                    // the mirror option is on, the first actor is not joined, and mode 2 yields
                    // areas to clip to.
                    if (Game.session.field.actors.actors != null && GameConfig.cutAvImg == 0 && GameConfig.useGlassMirror && !Game.session.field.actors.actors[0].joined && (rects = getTransformedBounds(x, y, 2)) != null) {
                        BaseActor[] actors;
                        // With more than one actor a copy is sorted, which leaves the field's own
                        // actor order untouched; a single actor is used as is.
                        if (Game.session.field.actors.actors.length > 1) {
                            actors = new BaseActor[Game.session.field.actors.actors.length];
                            for (int j = 0; j < Game.session.field.actors.actors.length; j++) {
                                actors[j] = Game.session.field.actors.actors[j];
                            }
                            MapView.sortActors(actors, 1);
                        } else {
                            actors = Game.session.field.actors.actors;
                        }
                        // draw the actors mirrored vertically, clipped to this sprite's areas
                        for (int j = 0; j < actors.length; j++) {
                            BaseActor entry;
                            if ((entry = actors[j]).visible) {
                                short entryX = entry.posX;
                                // The actor's y is mirrored about this sprite's y, e.g. sprite at
                                // 100 and actor at 90 gives 110; x is kept.
                                int entryY = y * 2 - entry.posY;
                                int dir;
                                // Actions 0 and 1 swap, as do 4 and 5, so the reflection shows the
                                // flipped facing; other actions are used unchanged.
                                if (entry.animation.getAction() == 0) {
                                    dir = 1;
                                } else if (entry.animation.getAction() == 1) {
                                    dir = 0;
                                } else if (entry.animation.getAction() == 4) {
                                    dir = 5;
                                } else if (entry.animation.getAction() == 5) {
                                    dir = 4;
                                } else {
                                    dir = entry.animation.getAction();
                                }
                                short[] animBounds = entry.animation.getBounds();
                                // Each four-short area is tested against the actor's bounds moved
                                // to the mirrored position, and the actor is drawn once per
                                // overlapping area, clipped to it.
                                for (int ri = 0; ri < rects.length - 3; ri += 4) {
                                    if (TextUtil.intersects(rects[ri], rects[ri + 1], rects[ri + 2], rects[ri + 3], animBounds[0] + entryX, animBounds[1] + entryY, animBounds[2], animBounds[3])) {
                                        // The current clip is saved so it can be restored after
                                        // drawing inside the area.
                                        int clipX = gc.getClipX();
                                        int clipY = gc.getClipY();
                                        int clipWidth = gc.getClipWidth();
                                        int clipHeight = gc.getClipHeight();
                                        gc.setClip(rects[ri], rects[ri + 1], rects[ri + 2], rects[ri + 3]);
                                        // With the alpha option, a tint is created on first use
                                        // and switched on for this draw only; tintMode is reset to
                                        // 0 afterwards so normal drawing is not tinted.
                                        if (GameConfig.useAlphaMirror) {
                                            if (entry.animation.data.tint == null) {
                                                entry.animation.data.createTint(80, 2);
                                            }
                                            entry.animation.data.tintMode = 2;
                                        }
                                        int frame;
                                        // The current frame is clamped to the swapped action's
                                        // frame count, e.g. frame 5 with 4 frames draws frame 3.
                                        if ((frame = entry.animation.getFrame()) > entry.animation.getFrameCount(dir) - 1) {
                                            frame = entry.animation.getFrameCount(dir) - 1;
                                        }
                                        entry.animation.data.drawFrame(gc, dir, frame, entryX, entryY, false);
                                        entry.animation.data.tintMode = 0;
                                        gc.setClip(clipX, clipY, clipWidth, clipHeight);
                                    }
                                }
                            }
                        }
                        return;
                    }
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Outlines hit areas at (x, y) with a fixed color, for debugging collisions.
     */
    public void drawHitRects(Graphics gc, int x, int y) {
        gc.setColor(16711680);
        switch (this.kind) {
            case 0: {
                int j = 0;
                // Image sprites outline each stored rectangle offset by (x, y) and draw nothing
                // when hitRects is null.
                while (this.hitRects != null) {
                    if (j >= this.hitRects.length) {
                        return;
                    }
                    gc.drawRect(x + this.hitRects[j], y + this.hitRects[j + 1], this.hitRects[j + 2], this.hitRects[j + 3]);
                    j += 4;
                }
                return;
            }
            case 1:
                // Animation sprites prefer the stored rectangles and fall back to the animation's
                // own hit boxes at (x, y).
                if (this.hitRects != null) {
                    int j = 0;
                    while (this.hitRects != null) {
                        if (j >= this.hitRects.length) {
                            return;
                        }
                        gc.drawRect(x + this.hitRects[j], y + this.hitRects[j + 1], this.hitRects[j + 2], this.hitRects[j + 3]);
                        j += 4;
                    }
                    return;
                } else if (this.animation != null) {
                    this.animation.posX = (short) x;
                    this.animation.posY = (short) y;
                    this.animation.drawHitBoxes(gc);
                    return;
                } else {
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Returns hit areas moved to (x, y) as new arrays, so the stored rectangles are never changed.
     * Only the x and y of each four-short area move, e.g. {-8, -20, 16, 20} at (100, 200) becomes
     * {92, 180, 16, 20}.
     */
    public short[] getTransformedBounds(int x, int y, int mode) {
        short[] result = null;
        switch (this.kind) {
            case 0:
                // An image sprite with both image and rectangles gets an offset copy here. In mode
                // 2 that copy is what is returned unless an animation is also set.
                if (this.image != null && this.hitRects != null) {
                    result = new short[this.hitRects.length];
                    System.arraycopy(this.hitRects, 0, result, 0, this.hitRects.length);
                    for (int j = 0; j < result.length; j += 4) {
                        result[j] += x;
                        result[j + 1] += y;
                    }
                    break;
                }
                break;
            case 1:
                break;
            default:
                return result;
        }
        // In modes 0 and 1 any stored rectangles win, for either kind, and are copied and offset
        // afresh.
        if (this.hitRects != null && (mode == 1 || mode == 0)) {
            result = new short[this.hitRects.length];
            System.arraycopy(this.hitRects, 0, result, 0, this.hitRects.length);
            for (int j = 0; j < result.length; j += 4) {
                result[j] += x;
                result[j + 1] += y;
            }
            return result;
        } else if (this.animation != null) {
            // Otherwise the animation works out the areas from its current action, frame, position
            // and mode; with neither rectangles nor animation the result stays null.
            result = this.animation.data.getHitRects(this.animation.getAction(), this.animation.getFrame(), x, y, mode);
            return result;
        } else {
            return result;
        }
    }

    /**
     * Only animation sprites advance, by one frame per call; image sprites have nothing to update.
     */
    public void update() {
        if (this.kind == 1 && this.animation != null) {
            this.animation.nextFrame(true);
        }
    }
}
