import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {
    public byte kind;
    private Image image;
    public Animation animation;
    private short[] hitRects;
    public short[] bounds;

    public Sprite() {
    }

    public static void handleBattleKey(int key) {
        if (GameCanvas.instance.world.battle == null) {
            return;
        }
        if (GameCanvas.instance.world.battle.viewMode == 1) {
            if (GameCanvas.instance.world.battle.allies == null || GameCanvas.instance.world.battle.actorOrder == null) {
                return;
            }
            InputState.clear();
            if (GameCanvas.instance.world.battle.actionState == 1) {
                if (GameCanvas.instance.world.battle.menuMode == 0) {
                    int code = key;
                    MapActor unit = GameCanvas.instance.world.battle.allies[GameCanvas.instance.world.battle.actorOrder[GameCanvas.instance.world.battle.actorPos]];
                    if (code != Keys.CONFIRM && code != 8) {
                        if (code == 2 || code == 5 || code == 1 || code == 6) {
                            if (code == 1 || code == 6) {
                                BattleHud.commandMenu.handleKey(code, true);
                            }
                            GameCanvas.instance.world.battle.stepIndex = (byte) BattleHud.commandMenu.cursor;
                            return;
                        }
                        if (code == Keys.CANCEL) {
                            if (GameCanvas.instance.world.battle.actorPos > 0) {
                                for (int j = GameCanvas.instance.world.battle.actorPos - 1; j >= 0; j--) {
                                    if (GameCanvas.instance.world.battle.allies[GameCanvas.instance.world.battle.actorOrder[j]].statValues[3] > 0) {
                                        GameCanvas.instance.world.battle.actorPos = (byte) j;
                                        GameCanvas.instance.world.battle.currentActor = GameCanvas.instance.world.battle.actorOrder[GameCanvas.instance.world.battle.actorPos];
                                        break;
                                    }
                                }
                                GameCanvas.instance.world.battle.stepIndex = 0;
                                BattleScene.resetCommandMenu();
                                return;
                            }
                        } else if (code == 49) {
                            if (Settings.cheatsEnabled) {
                                if (GameCanvas.instance.world.battle.enemies != null) {
                                    for (byte idx = 0; idx < GameCanvas.instance.world.battle.enemies.length; idx++) {
                                        GameCanvas.instance.world.battle.enemies[idx].owner.stats[0] = 0;
                                        KillTracker.recordKill(GameCanvas.instance.world.battle.enemies[idx].currentActor);
                                        GameData.grantReward(8, GameCanvas.instance.world.battle.enemies[idx].owner.stats[9]);
                                    }
                                }
                                GameCanvas.instance.world.battle.nextTurn();
                                return;
                            }
                        } else if (code == 48 && Settings.cheatsEnabled) {
                            if (GameCanvas.instance.world.battle.allies != null) {
                                for (byte idx = 0; idx < GameCanvas.instance.world.battle.allies.length; idx++) {
                                    GameCanvas.instance.world.battle.allies[idx].statValues[3] = 0;
                                }
                            }
                            GameCanvas.instance.world.battle.nextTurn();
                        }
                    } else if (unit.spriteIndexA > 0) {
                        if (GameCanvas.instance.world.battle.actorPos < GameCanvas.instance.world.battle.actorOrder.length - 1) {
                            GameCanvas.instance.world.battle.actorPos++;
                            GameCanvas.instance.world.battle.currentActor = GameCanvas.instance.world.battle.actorOrder[GameCanvas.instance.world.battle.actorPos];
                            GameCanvas.instance.world.battle.stepIndex = 0;
                            BattleScene.resetCommandMenu();
                            return;
                        } else {
                            GameCanvas.instance.world.battle.nextTurn();
                        }
                    } else {
                        if (GameCanvas.instance.world.battle.stepIndex == 0) {
                            if (unit.skillData == null || unit.skillData.length > 1) {
                                unit.skillData = new byte[]{10};
                            }
                            if (unit.skillData[0] < 10) {
                                unit.skillData[0] = 10;
                                while (GameCanvas.instance.world.battle.enemies[unit.skillData[0] - 10].owner.stats[0] <= 0 && unit.skillData[0] - 10 < GameCanvas.instance.world.battle.enemyCount - 1) {
                                    unit.skillData[0]++;
                                }
                                GameCanvas.instance.world.battle.menuMode = 1;
                                return;
                            } else {
                                GameCanvas.instance.world.battle.menuMode = 1;
                                return;
                            }
                        } else if (GameCanvas.instance.world.battle.stepIndex == 1) {
                            GameCanvas.instance.world.battle.selectedSkill = 0;
                            BattleScene battle;
                            if ((battle = GameCanvas.instance.world.battle).skillPanel == null) {
                                battle.skillPanel = new ItemMenu();
                                battle.skillPanel.style = 1;
                            } else {
                                battle.skillPanel.clear();
                            }
                            battle.skillPanel.layout = 1;
                            Image image = null;
                            byte imgX = 0;
                            byte imgY = 0;
                            byte frame = 0;
                            for (byte idx = 0; battle.allies[battle.currentActor].itemSlots != null && idx < battle.allies[battle.currentActor].itemSlots.length; idx++) {
                                short skillIdx;
                                if ((skillIdx = Skill.indexOfId((int) battle.allies[battle.currentActor].itemSlots[idx].skillId)) >= 0) {
                                    if (Skill.extraValues != null) {
                                        byte iconIndex;
                                        image = Equipment.loadIcon(iconIndex = Skill.extraValues[skillIdx][0]);
                                        imgX = Equipment.getIconData(iconIndex)[0];
                                        imgY = Equipment.getIconData(iconIndex)[1];
                                        frame = (byte) (Skill.extraValues[skillIdx][1] - 1);
                                    }
                                    int color = 3618615;
                                    int cost = Skill.calcDamage(battle.allies[battle.currentActor], (short) battle.allies[battle.currentActor].itemSlots[idx].skillId, battle.allies[battle.currentActor].itemSlots[idx].level, (byte) 1);
                                    // greyed out when the cost cannot be paid or the skill is still cooling down
                                    if (battle.allies[battle.currentActor].statValues[5] < cost || battle.allies[battle.currentActor].itemSlots[idx].statsReady > 0) {
                                        color = 11184810;
                                    }
                                    battle.skillPanel.addEntry(Skill.skillNames[skillIdx], image, imgX, imgY, frame, battle.allies[battle.currentActor].itemSlots[idx].skillId, cost, color, -1);
                                }
                            }
                            if (battle.skillPanel.getCount() > 0) {
                                battle.skillPanel.cursor = 0;
                                if (battle.allies[battle.currentActor].exp >= battle.skillPanel.getCount()) {
                                    battle.allies[battle.currentActor].exp = (short) (battle.skillPanel.getCount() - 1);
                                } else {
                                    battle.skillPanel.cursor = battle.allies[battle.currentActor].exp;
                                }
                                battle.skillPanel.cursor = battle.allies[battle.currentActor].exp;
                                battle.selectedSkill = (byte) battle.skillPanel.cursor;
                            }
                            GameCanvas.instance.world.battle.menuMode = 2;
                            return;
                        } else if (GameCanvas.instance.world.battle.stepIndex == 2) {
                            BattleScene battle;
                            if ((battle = GameCanvas.instance.world.battle).skillPanel == null) {
                                battle.skillPanel = new ItemMenu();
                                battle.skillPanel.style = 1;
                            } else {
                                battle.skillPanel.clear();
                            }
                            battle.skillPanel.layout = 1;
                            Image image = null;
                            byte imgX = 0;
                            byte imgY = 0;
                            byte frame = 0;
                            for (short s = 0; battle.itemList != null && s < battle.itemList.length; s += 1) {
                                short itemIdx;
                                if ((itemIdx = GameData.indexOfItem(battle.itemList[s][0])) >= 0) {
                                    if (GameData.itemIcons != null) {
                                        byte iconIndex;
                                        image = Equipment.loadIcon(iconIndex = GameData.itemIcons[itemIdx][0]);
                                        imgX = Equipment.getIconData(iconIndex)[0];
                                        imgY = Equipment.getIconData(iconIndex)[1];
                                        frame = (byte) (GameData.itemIcons[itemIdx][1] - 1);
                                    }
                                    battle.skillPanel.addEntry(GameData.itemNames[itemIdx], image, imgX, imgY, frame, battle.itemList[s][0], battle.itemList[s][1], 3618615, 0);
                                }
                            }
                            if (battle.skillPanel.getCount() > 0) {
                                battle.skillPanel.cursor = 0;
                                if (battle.allies[battle.currentActor].level >= battle.skillPanel.getCount()) {
                                    battle.allies[battle.currentActor].level = (short) (battle.skillPanel.getCount() - 1);
                                } else {
                                    battle.skillPanel.cursor = battle.allies[battle.currentActor].level;
                                }
                                battle.skillPanel.cursor = battle.allies[battle.currentActor].level;
                                battle.itemCursor = (byte) battle.skillPanel.cursor;
                            }
                            GameCanvas.instance.world.battle.menuMode = 4;
                            return;
                        } else if (GameCanvas.instance.world.battle.stepIndex == 3) {
                            int success = 0;
                            String message = null;
                            if (GameCanvas.instance.world.encounter.noEscape) {
                                GameCanvas.instance.showMessage("逃跑无效", true);
                                return;
                            } else if (GameCanvas.instance.world.battle.escaped) {
                                success = 0;
                                message = "逃跑无效";
                            } else {
                                int totalLevel = 0;
                                int totalDef = 0;
                                for (int idx = 0; idx < GameCanvas.instance.world.battle.allies.length; idx++) {
                                    totalLevel += GameCanvas.instance.world.battle.allies[idx].getSpeed();
                                }
                                int avgLevel = totalLevel / GameCanvas.instance.world.battle.allies.length;
                                for (int j = 0; GameCanvas.instance.world.battle.enemies != null && j < GameCanvas.instance.world.battle.enemies.length; j++) {
                                    totalDef += GameCanvas.instance.world.battle.enemies[j].owner.stats[6];
                                }
                                // better odds when the party's average is not below the enemies' average
                                int threshold;
                                if (avgLevel >= totalDef / GameCanvas.instance.world.battle.enemies.length) {
                                    threshold = 66;
                                } else {
                                    threshold = 33;
                                }
                                int roll;
                                if ((roll = Math.abs(GameCanvas.random.nextInt()) % 100) <= threshold && !GameCanvas.instance.world.battle.escaped) {
                                    success = 1;
                                } else {
                                    message = "逃跑失败";
                                }
                            }
                            if (success == 0) {
                                for (int idx = 0; idx < GameCanvas.instance.world.battle.allies.length; idx++) {
                                    if (unit.currentActor == GameCanvas.instance.world.battle.allies[idx].currentActor) {
                                        GameCanvas.instance.world.battle.allies[idx].faction = 3;
                                    } else {
                                        GameCanvas.instance.world.battle.allies[idx].faction = 0;
                                    }
                                }
                                GameCanvas.instance.showMessage(message, true);
                                GameCanvas.instance.world.battle.nextTurn();
                                return;
                            } else {
                                GameCanvas.instance.world.battle.resetTurnStats();
                                GameCanvas.instance.world.encounter.outcome = 0;
                                GameCanvas.instance.world.endBattle();
                                if (GameCanvas.instance.world.encounterActor == null) {
                                    return;
                                }
                                GameCanvas.instance.world.encounterActor.chaseState = MapActor.DIR_COUNT;
                                GameCanvas.instance.world.encounterActor.engaged = false;
                                GameCanvas.instance.world.encounterActor = null;
                                return;
                            }
                        } else {
                            if (GameCanvas.instance.world.battle.stepIndex == 4) {
                                if (GameCanvas.instance.world.encounter.shopLocked) {
                                    GameCanvas.instance.showDialog("抱歉，此战不可进商店", (byte) 0, 0);
                                    return;
                                } else {
                                    GameCanvas.instance.world.openShop("买道具", 20, 1, 0, "买药品", (byte) 2);
                                    return;
                                }
                            } else if (GameCanvas.instance.world.battle.stepIndex == 5) {
                                GameCanvas.instance.world.battle.skipRound = true;
                                GameCanvas.instance.world.battle.repeatTurn = true;
                                for (int idx = 0; idx < GameCanvas.instance.world.battle.allies.length; idx++) {
                                    GameCanvas.instance.world.battle.allies[idx].faction = 0;
                                }
                                GameCanvas.instance.world.battle.nextTurn();
                                return;
                            } else {
                                return;
                            }
                        }
                    }
                } else if (GameCanvas.instance.world.battle.menuMode == 1) {
                    int code = key;
                    MapActor unit = GameCanvas.instance.world.battle.allies[GameCanvas.instance.world.battle.actorOrder[GameCanvas.instance.world.battle.actorPos]];
                    if (code != Keys.CONFIRM && code != 8) {
                        // enemy targets are numbered from 10; dead enemies are skipped
                        if (code == 1) {
                            unit.skillData[0]--;
                            if (unit.skillData[0] < 10) {
                                unit.skillData[0] = (byte) ((10 + GameCanvas.instance.world.battle.enemyCount) - 1);
                            }
                            while (GameCanvas.instance.world.battle.enemies[unit.skillData[0] - 10].owner.stats[0] <= 0) {
                                unit.skillData[0]--;
                                if (unit.skillData[0] < 10) {
                                    unit.skillData[0] = (byte) ((10 + GameCanvas.instance.world.battle.enemyCount) - 1);
                                }
                            }
                        } else if (code == 6) {
                            unit.skillData[0]++;
                            if (unit.skillData[0] - 10 > GameCanvas.instance.world.battle.enemyCount - 1) {
                                unit.skillData[0] = 10;
                            }
                            while (GameCanvas.instance.world.battle.enemies[unit.skillData[0] - 10].owner.stats[0] <= 0) {
                                unit.skillData[0]++;
                                if (unit.skillData[0] - 10 > GameCanvas.instance.world.battle.enemyCount - 1) {
                                    unit.skillData[0] = 10;
                                }
                            }
                        } else if (code == Keys.CANCEL) {
                            GameCanvas.instance.world.battle.menuMode = 0;
                        }
                        return;
                    }
                    unit.faction = 0;
                    GameCanvas.instance.world.battle.advanceActor();
                } else {
                    if (GameCanvas.instance.world.battle.menuMode == 2) {
                        int code = key;
                        MapActor unit;
                        if ((unit = GameCanvas.instance.world.battle.allies[GameCanvas.instance.world.battle.actorOrder[GameCanvas.instance.world.battle.actorPos]]).itemSlots != null) {
                            if (code != Keys.CONFIRM && code != 8) {
                                if (code == 1 || code == 6) {
                                    GameCanvas.instance.world.battle.skillPanel.handleKey(code, true);
                                    GameCanvas.instance.world.battle.selectedSkill = (byte) GameCanvas.instance.world.battle.skillPanel.cursor;
                                }
                            } else {
                                GameCanvas.instance.world.battle.selectedSkill = (byte) GameCanvas.instance.world.battle.skillPanel.cursor;
                                if (unit.itemSlots[GameCanvas.instance.world.battle.selectedSkill].statsReady > 0) {
                                    GameCanvas.instance.showMessage("还需冷却" + unit.itemSlots[GameCanvas.instance.world.battle.selectedSkill].statsReady + "回合", true);
                                    return;
                                } else {
                                    Skill skill = unit.itemSlots[GameCanvas.instance.world.battle.selectedSkill];
                                    int cost = Skill.calcDamage(unit, (short) skill.skillId, skill.level, (byte) 1);
                                    int enough;
                                    if ((enough = unit.statValues[5] >= cost && unit.statValues[5] > 0 ? 1 : 0) == 0) {
                                        GameCanvas.instance.showMessage(MapActor.statNames[1] + "不足", true);
                                    }
                                    if (enough != 0) {
                                        unit.exp = (short) GameCanvas.instance.world.battle.selectedSkill;
                                        short typeId;
                                        if (Skill.getTypeInfo(typeId = (short) unit.itemSlots[unit.exp].skillId)[0] == 1) {
                                            if (unit.itemSlots[unit.exp].targetMode == 1) {
                                                unit.skillData = new byte[]{10};
                                                while (GameCanvas.instance.world.battle.enemies[unit.skillData[0] - 10].owner.stats[0] <= 0 && unit.skillData[0] - 10 < GameCanvas.instance.world.battle.enemyCount - 1) {
                                                    unit.skillData[0]++;
                                                }
                                            } else {
                                                unit.skillData = GameCanvas.instance.world.battle.getAliveEnemyIds();
                                            }
                                            GameCanvas.instance.world.battle.menuMode = 3;
                                        } else if (Skill.getTypeInfo(typeId)[0] == 2) {
                                            if (unit.itemSlots[unit.exp].targetMode == 1) {
                                                unit.skillData = new byte[1];
                                                unit.skillData[0] = GameCanvas.instance.world.battle.actorOrder[GameCanvas.instance.world.battle.actorPos];
                                            } else {
                                                unit.skillData = new byte[GameCanvas.instance.world.battle.allies.length];
                                                for (int idx = 0; idx < GameCanvas.instance.world.battle.allies.length; idx++) {
                                                    unit.skillData[idx] = (byte) idx;
                                                }
                                            }
                                            GameCanvas.instance.world.battle.menuMode = 3;
                                        }
                                    }
                                }
                            }
                        }
                        if (code == Keys.CANCEL) {
                            GameCanvas.instance.world.battle.menuMode = 0;
                            GameCanvas.instance.world.battle.selectedSkill = 0;
                            return;
                        }
                        return;
                    } else {
                        if (GameCanvas.instance.world.battle.menuMode == 3) {
                            handleSkillKey(key);
                            return;
                        }
                        if (GameCanvas.instance.world.battle.menuMode == 4) {
                            handleItemKey(key);
                            return;
                        } else if (GameCanvas.instance.world.battle.menuMode == 5) {
                            handleTargetKey(key);
                            return;
                        } else {
                            return;
                        }
                    }
                }
            } else {
                if (GameCanvas.instance.world.battle.actionState == 2 || GameCanvas.instance.world.battle.actionState == 3) {
                    GameCanvas.instance.world.battle.skipRound = false;
                    GameCanvas.instance.world.battle.stepIndex = 0;
                    BattleScene.resetCommandMenu();
                    return;
                } else if (GameCanvas.instance.world.battle.actionState == 4 || GameCanvas.instance.world.battle.actionState == 5) {
                    if (key != Keys.CONFIRM && key != 8) {
                        if (GameCanvas.instance.world.battle.resultDialog != null) {
                            GameCanvas.instance.world.battle.resultDialog.handleKey(key);
                        }
                    } else if (GameCanvas.instance.world.battle.resultDialog != null && GameCanvas.instance.world.battle.resultDialog.isDone()) {
                        GameCanvas.instance.world.battle.resultDialog = null;
                        if (GameCanvas.instance.world.battle.actionState == 4) {
                            GameCanvas.instance.world.encounter.outcome = 1;
                            GameCanvas.instance.world.endBattle();
                            GameCanvas.instance.world.encounter.close(0);
                            if (GameCanvas.instance.world.encounterActor != null) {
                                GameCanvas.instance.world.encounterActor.chaseState = MapActor.DIR_COUNT;
                                GameCanvas.instance.world.encounterActor.engaged = false;
                                GameCanvas.instance.world.encounterActor = null;
                                return;
                            }
                            return;
                        } else if (GameCanvas.instance.world.battle.actionState == 5) {
                            GameCanvas.instance.world.encounter.outcome = -1;
                            if (!GameCanvas.instance.world.battle.escaped && !GameCanvas.instance.world.encounter.noEscape) {
                                MapState.currentMap = GameData.respawnMap;
                                GameData.currentSpawn = GameData.respawnSpawn;
                                if (Settings.retryMode) {
                                    GameCanvas.instance.world.saveEnabled = false;
                                }
                                GameCanvas.instance.world.endBattle();
                                if (!Settings.retryMode) {
                                    GameCanvas.instance.world.onDefeat();
                                }
                                if (GameCanvas.instance.world.encounterActor != null) {
                                    GameCanvas.instance.world.encounterActor.chaseState = 0;
                                    GameCanvas.instance.world.encounterActor = null;
                                }
                            } else {
                                GameCanvas.instance.world.endBattle();
                            }
                            GameCanvas.instance.world.encounter.close(0);
                            return;
                        } else {
                            return;
                        }
                    } else if (GameCanvas.instance.world.battle.resultDialog != null) {
                        GameCanvas.instance.world.battle.resultDialog.handleKey(6);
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

    private static void handleSkillKey(int key) {
        MapActor unit;
        if ((unit = GameCanvas.instance.world.battle.allies[GameCanvas.instance.world.battle.actorOrder[GameCanvas.instance.world.battle.actorPos]]).itemSlots != null) {
            if (key != Keys.CONFIRM && key != 8) {
                if (key != 1) {
                    if (key == 6 && unit.itemSlots[unit.exp].targetMode == 1) {
                        short typeId;
                        if (Skill.getTypeInfo(typeId = (short) unit.itemSlots[GameCanvas.instance.world.battle.selectedSkill].skillId)[0] == 1) {
                            unit.skillData[0]++;
                            if (unit.skillData[0] - 10 > GameCanvas.instance.world.battle.enemyCount - 1) {
                                unit.skillData[0] = 10;
                            }
                            while (GameCanvas.instance.world.battle.enemies[unit.skillData[0] - 10].owner.stats[0] <= 0) {
                                unit.skillData[0]++;
                                if (unit.skillData[0] - 10 > GameCanvas.instance.world.battle.enemyCount - 1) {
                                    unit.skillData[0] = 10;
                                }
                            }
                        } else if (Skill.getTypeInfo(typeId)[0] == 2) {
                            unit.skillData[0]++;
                            if (unit.skillData[0] > GameCanvas.instance.world.battle.allies.length - 1) {
                                unit.skillData[0] = 0;
                            }
                        }
                    }
                } else if (unit.itemSlots[unit.exp].targetMode == 1) {
                    short typeId;
                    if (Skill.getTypeInfo(typeId = (short) unit.itemSlots[GameCanvas.instance.world.battle.selectedSkill].skillId)[0] == 1) {
                        unit.skillData[0]--;
                        if (unit.skillData[0] < 10) {
                            unit.skillData[0] = (byte) ((10 + GameCanvas.instance.world.battle.enemyCount) - 1);
                        }
                        while (GameCanvas.instance.world.battle.enemies[unit.skillData[0] - 10].owner.stats[0] <= 0) {
                            unit.skillData[0]--;
                            if (unit.skillData[0] < 10) {
                                unit.skillData[0] = (byte) ((10 + GameCanvas.instance.world.battle.enemyCount) - 1);
                            }
                        }
                    } else if (Skill.getTypeInfo(typeId)[0] == 2) {
                        unit.skillData[0]--;
                        if (unit.skillData[0] < 0) {
                            unit.skillData[0] = (byte) (GameCanvas.instance.world.battle.allies.length - 1);
                        }
                    }
                }
            } else {
                unit.faction = 1;
                GameCanvas.instance.world.battle.advanceActor();
            }
        }
        if (key == Keys.CANCEL) {
            GameCanvas.instance.world.battle.menuMode = 2;
        }
    }

    private static void handleItemKey(int key) {
        MapActor unit = GameCanvas.instance.world.battle.allies[GameCanvas.instance.world.battle.actorOrder[GameCanvas.instance.world.battle.actorPos]];
        if (GameCanvas.instance.world.battle.itemList != null) {
            if (key != Keys.CONFIRM && key != 8) {
                if (key == 1 || key == 6) {
                    GameCanvas.instance.world.battle.skillPanel.handleKey(key, true);
                    GameCanvas.instance.world.battle.itemCursor = (byte) GameCanvas.instance.world.battle.skillPanel.cursor;
                }
            } else if (GameCanvas.instance.world.battle.itemList[GameCanvas.instance.world.battle.itemCursor][1] > 0) {
                unit.level = (short) GameCanvas.instance.world.battle.itemCursor;
                short dataIdx;
                if ((dataIdx = GameData.indexOfItem(GameCanvas.instance.world.battle.itemList[GameCanvas.instance.world.battle.itemCursor][0])) >= 0) {
                    if (GameData.itemTargetSide[dataIdx] == 1) {
                        if (GameData.itemTargetMode[dataIdx] == 1) {
                            unit.skillData = new byte[1];
                            unit.skillData[0] = GameCanvas.instance.world.battle.actorOrder[GameCanvas.instance.world.battle.actorPos];
                        } else {
                            unit.skillData = new byte[GameCanvas.instance.world.battle.allies.length];
                            for (int k = 0; k < GameCanvas.instance.world.battle.allies.length; k++) {
                                unit.skillData[k] = (byte) k;
                            }
                        }
                    } else if (GameData.itemTargetSide[dataIdx] == 2) {
                        if (GameData.itemTargetMode[dataIdx] == 1) {
                            unit.skillData = new byte[]{10};
                            while (GameCanvas.instance.world.battle.enemies[unit.skillData[0] - 10].owner.stats[0] <= 0 && unit.skillData[0] - 10 < GameCanvas.instance.world.battle.enemyCount - 1) {
                                unit.skillData[0]++;
                            }
                        } else {
                            unit.skillData = GameCanvas.instance.world.battle.getAliveEnemyIds();
                        }
                    }
                    GameCanvas.instance.world.battle.menuMode = 5;
                }
            }
        }
        if (key == Keys.CANCEL) {
            GameCanvas.instance.world.battle.menuMode = 0;
        }
    }

    private static void handleTargetKey(int key) {
        MapActor unit = GameCanvas.instance.world.battle.allies[GameCanvas.instance.world.battle.actorOrder[GameCanvas.instance.world.battle.actorPos]];
        if (GameCanvas.instance.world.battle.itemList != null) {
            if (key == Keys.CONFIRM || key == 8) {
                Object placeholder = null;
                MapActor[] targets;
                if (GameCanvas.instance.world.battle.allies[GameCanvas.instance.world.battle.currentActor].skillData[0] < 10) {
                    targets = GameCanvas.instance.world.battle.getTargets(1);
                } else {
                    targets = GameCanvas.instance.world.battle.getTargets(2);
                }
                if (targets != null) {
                    String text;
                    if ((text = GameData.useItem(targets, GameCanvas.instance.world.battle.itemList[GameCanvas.instance.world.battle.allies[GameCanvas.instance.world.battle.currentActor].level][0])) != null) {
                        GameCanvas.instance.showDialog(text, (byte) 0, 0);
                    } else {
                        unit.faction = 2;
                        GameCanvas.instance.world.battle.advanceActor();
                    }
                }
            } else {
                if (key == 1) {
                    short dataIdx;
                    if ((dataIdx = GameData.indexOfItem(GameCanvas.instance.world.battle.itemList[GameCanvas.instance.world.battle.itemCursor][0])) >= 0 && GameData.itemTargetMode[dataIdx] == 1) {
                        if (GameData.itemTargetSide[dataIdx] == 1) {
                            if (unit.skillData[0] > 0) {
                                unit.skillData[0]--;
                            } else {
                                unit.skillData[0] = (byte) (GameCanvas.instance.world.battle.allies.length - 1);
                            }
                        } else if (GameData.itemTargetSide[dataIdx] == 2) {
                            unit.skillData[0]--;
                            if (unit.skillData[0] < 10) {
                                unit.skillData[0] = (byte) ((10 + GameCanvas.instance.world.battle.enemyCount) - 1);
                            }
                            while (GameCanvas.instance.world.battle.enemies[unit.skillData[0] - 10].owner.stats[0] <= 0) {
                                unit.skillData[0]--;
                                if (unit.skillData[0] < 10) {
                                    unit.skillData[0] = (byte) ((10 + GameCanvas.instance.world.battle.enemyCount) - 1);
                                }
                            }
                        }
                    }
                } else if (key == 6) {
                    short dataIdx;
                    if ((dataIdx = GameData.indexOfItem(GameCanvas.instance.world.battle.itemList[GameCanvas.instance.world.battle.itemCursor][0])) >= 0 && GameData.itemTargetMode[dataIdx] == 1) {
                        if (GameData.itemTargetSide[dataIdx] == 1) {
                            if (unit.skillData[0] < GameCanvas.instance.world.battle.allies.length - 1) {
                                unit.skillData[0]++;
                            } else {
                                unit.skillData[0] = 0;
                            }
                        } else if (GameData.itemTargetSide[dataIdx] == 2) {
                            unit.skillData[0]++;
                            if (unit.skillData[0] - 10 > GameCanvas.instance.world.battle.enemyCount - 1) {
                                unit.skillData[0] = 10;
                            }
                            while (GameCanvas.instance.world.battle.enemies[unit.skillData[0] - 10].owner.stats[0] <= 0) {
                                unit.skillData[0]++;
                                if (unit.skillData[0] - 10 > GameCanvas.instance.world.battle.enemyCount - 1) {
                                    unit.skillData[0] = 10;
                                }
                            }
                        }
                    }
                } else if (key == Keys.CANCEL) {
                    GameCanvas.instance.world.battle.menuMode = 4;
                    return;
                } else {
                    return;
                }
            }
        }
    }

    public short[] getBounds() {
        return bounds;
    }

    public Sprite(Image image, short[] hitRects) {
        this.kind = 0;
        this.image = image;
        this.hitRects = hitRects;
        if (this.image != null) {
            this.bounds = new short[]{(short) (-this.image.getWidth() / 2), (short) (-this.image.getHeight()), (short) this.image.getWidth(), (short) this.image.getHeight()};
        }
    }

    public Sprite(Animation animation, short[] hitRects) {
        this.kind = 1;
        this.animation = animation;
        if (this.animation != null) {
            this.bounds = this.animation.data.getBounds();
        }
        this.hitRects = hitRects;
    }

    public void draw(Graphics gc, int x, int y) {
        switch (this.kind) {
            case 0:
                if (this.image != null) {
                    gc.drawImage(this.image, x, y, 33);
                    return;
                }
                return;
            case 1:
                if (this.animation != null) {
                    this.animation.x = (short) x;
                    this.animation.y = (short) y;
                    this.animation.paint(gc);
                    short[] rects;
                    if (MapView.instance.actors != null && Settings.renderMode == 0 && Settings.reflectionsEnabled && MapView.instance.actors[0].hidden == false && (rects = getTransformedBounds(x, y, 2)) != null) {
                        ActorView[] aes;
                        if (MapView.instance.actors.length > 1) {
                            aes = new ActorView[MapView.instance.actors.length];
                            for (int j = 0; j < MapView.instance.actors.length; j++) {
                                aes[j] = MapView.instance.actors[j];
                            }
                            MapView.sortActors(aes, 1);
                        } else {
                            aes = MapView.instance.actors;
                        }
                        // draw the actors mirrored vertically, clipped to this sprite's areas
                        for (int j = 0; j < aes.length; j++) {
                            ActorView entry;
                            if ((entry = aes[j]).visible) {
                                short entryX = entry.x;
                                int entryY = y * 2 - entry.y;
                                int dir;
                                if (entry.animation.getDirection() == 0) {
                                    dir = 1;
                                } else if (entry.animation.getDirection() == 1) {
                                    dir = 0;
                                } else if (entry.animation.getDirection() == 4) {
                                    dir = 5;
                                } else if (entry.animation.getDirection() == 5) {
                                    dir = 4;
                                } else {
                                    dir = entry.animation.getDirection();
                                }
                                short[] animBounds = entry.animation.getBounds();
                                for (int ri = 0; ri < rects.length - 3; ri += 4) {
                                    if (Geometry.intersects(rects[ri], rects[ri + 1], rects[ri + 2], rects[ri + 3], animBounds[0] + entryX, animBounds[1] + entryY, animBounds[2], animBounds[3])) {
                                        int clipX = gc.getClipX();
                                        int clipY = gc.getClipY();
                                        int clipWidth = gc.getClipWidth();
                                        int clipHeight = gc.getClipHeight();
                                        gc.setClip(rects[ri], rects[ri + 1], rects[ri + 2], rects[ri + 3]);
                                        if (Settings.tintReflections) {
                                            if (entry.animation.data.tint == null) {
                                                entry.animation.data.createTint(80, 2);
                                            }
                                            entry.animation.data.tintMode = 2;
                                        }
                                        int frame;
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

    public void drawHitRects(Graphics gc, int x, int y) {
        gc.setColor(16711680);
        switch (this.kind) {
            case 0: {
                int j = 0;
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
                    this.animation.x = (short) x;
                    this.animation.y = (short) y;
                    this.animation.paintBounds(gc);
                    return;
                } else {
                    return;
                }
            default:
                return;
        }
    }

    public short[] getTransformedBounds(int x, int y, int mode) {
        short[] result = null;
        switch (this.kind) {
            case 0:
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
        if (this.hitRects != null && (mode == 1 || mode == 0)) {
            result = new short[this.hitRects.length];
            System.arraycopy(this.hitRects, 0, result, 0, this.hitRects.length);
            for (int j = 0; j < result.length; j += 4) {
                result[j] += x;
                result[j + 1] += y;
            }
            return result;
        } else if (this.animation != null) {
            result = this.animation.data.getHitRects(this.animation.getDirection(), this.animation.getFrame(), x, y, mode);
            return result;
        } else {
            return result;
        }
    }

    public void update() {
        if (this.kind == 1 && this.animation != null) {
            this.animation.update(true);
        }
    }
}
