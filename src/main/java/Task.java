/*
 * Holds a quest table parsed once from a tab-separated resource into parallel static arrays, plus
 * one instance per quest the player holds in GameData.tasks. findIndex maps a quest id to its
 * table row, and the lookup helpers filter that row's prerequisite, condition or reward matrices
 * by their leading type code. The usual flow is canAccept, then addTask, then recordProgress
 * counting kills while isComplete checks conditions, then completeTask or removeTask, which apply
 * rewards through claimRewards and append the id to finishedIds. save and load serialize the held
 * list and finishedIds, and reset clears every static table so the next lookup reparses the
 * resource.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class Task {
    /**
     * Rows of {enemyId, count} appended by recordProgress and read by isComplete; null until the
     * first counted kill, and written out row by row by save.
     */
    private short[][] progress;
    private String description;
    String title;

    /**
     * Set to 0 by the constructor, 1 by addTask and 2 by setDone or completeTask; isComplete
     * returns true for 2 without checking any condition, and load overwrites it with the saved
     * byte.
     */
    byte state;
    short taskId;
    /**
     * Element 0 of the row's type list: addTask puts kind 1 at the front of the held list,
     * claimRewards picks its opening text from kinds 3, 4 and 5, and sumBonus and addAchievements
     * look only at kinds 3 and up.
     */
    byte kind;
    /**
     * Indexed by table row, in step with taskIds, descriptions and taskTypes.
     */
    private static String[] titles;
    private static String[] descriptions;
    /**
     * Null means the table is not loaded; loadTasks uses this as its only guard, and reset sets it
     * back to null.
     */
    static short[] taskIds;
    /**
     * Comma-separated shorts from column 3 of each row; element 0 is the kind, and a positive
     * element 1 is the actor id whose taskMarker removeTask clears.
     */
    static short[][] taskTypes;
    /**
     * Ids appended by removeTask and completeTask; isFinished and sumBonus scan it, and sumBonus
     * counts an id once per entry.
     */
    static short[] finishedIds;
    /**
     * Per row, entries whose element 0 is a condition type followed by its values; a row stays
     * null when its column reads -1 or 0.
     */
    private static short[][][] conditions;
    /**
     * Per row, entries whose element 0 is a reward type; a null row makes hasRewards false and
     * claimRewards a no-op.
     */
    private static short[][][] rewards;
    /**
     * Loaded on first use by drawValueChange and dropped by reset.
     */
    static Image arrowImage;
    /**
     * Per row, entries whose element 0 is a prerequisite type checked by canAccept.
     */
    private static short[][][] prerequisites;

    /**
     * Fills title, description and kind from the table row; an id with no row leaves title and
     * description null and kind 0. loadTasks runs first so this works before any other lookup.
     */
    private Task(int id) {
        Equipment.nextId();
        this.state = 0;
        this.taskId = (short) id;
        Task.loadTasks();
        short index = Task.findIndex(this.taskId);
        if (index >= 0) {
            this.title = Task.titles[index];
            this.description = Task.descriptions[index];
            this.kind = (byte) Task.taskTypes[index][0];
        }
    }

    /**
     * Reads the rows between the "task:" and "end" markers: column 0 id, 1 title, 2 description, 3
     * type list, and 4 to 6 the prerequisite, condition and reward matrices, split with "|"
     * between entries and "," between values. Returns at once once taskIds is set; if no rows
     * parse, taskIds stays null and the next call tries again.
     */
    public static void loadTasks() {
        if (Task.taskIds != null) {
            return;
        }
        String data = TextUtil.readText("/bin/task.txt");
        String[][] rows = TextUtil.parseSection(data, "task:", "end", null, "\t");
        // The three matrix arrays are sized to the row count up front so slot i matches
        // taskIds[i]; rows whose column is -1 or 0 stay null.
        if (rows != null) {
            Task.prerequisites = new short[rows.length][][];
            Task.conditions = new short[rows.length][][];
            Task.rewards = new short[rows.length][][];
        }
        for (short i = 0; rows != null && i < rows.length; i++) {
            // The other arrays grow by one per row, so after the loop every array shares the row
            // index that findIndex returns.
            Task.taskIds = TextUtil.append(Task.taskIds, TextUtil.parseShort(rows[i][0]));
            Task.titles = TextUtil.append(Task.titles, rows[i][1]);
            Task.descriptions = TextUtil.append(Task.descriptions, rows[i][2]);
            Task.taskTypes = TextUtil.append(Task.taskTypes, TextUtil.splitShorts(rows[i][3], ","));
            if (!rows[i][4].equals("-1") && !rows[i][4].equals("0")) {
                Task.prerequisites[i] = GameUi.parseShortMatrix(rows[i][4], "|", ",");
            }
            if (!rows[i][5].equals("-1") && !rows[i][5].equals("0")) {
                Task.conditions[i] = GameUi.parseShortMatrix(rows[i][5], "|", ",");
            }
            if (rows[i][6].equals("-1") || rows[i][6].equals("0")) continue;
            Task.rewards[i] = GameUi.parseShortMatrix(rows[i][6], "|", ",");
        }
    }

    /**
     * Linear search returning the row index, or -1 when the id is absent; with duplicate ids the
     * first row wins. An id of 0 or below fails the loop condition at once, so it always yields
     * -1.
     */
    public static short findIndex(int taskId) {
        short index = -1;
        if (Task.taskIds == null) {
            Task.loadTasks();
        }
        for (short i = 0; taskId > 0 && Task.taskIds != null && i < Task.taskIds.length; i++) {
            if (Task.taskIds[i] != taskId) continue;
            index = i;
            break;
        }
        return index;
    }

    /**
     * Collects element 1 of every prerequisite entry whose type matches, in row order; for
     * example, entries {3,12},{4,7},{3,15} with type 3 give {12,15}. Returns null for an unknown
     * id or no match.
     */
    private static short[] getRequiredIds(int taskId, int type) {
        short index = Task.findIndex(taskId);
        if (index < 0) {
            return null;
        }
        short[] ids = null;
        if (Task.prerequisites != null && index < Task.prerequisites.length && Task.prerequisites[index] != null) {
            short[][] req = Task.prerequisites[index];
            for (short i = 0; req != null && i < req.length; i++) {
                byte reqType = (byte) req[i][0];
                if (reqType != type) continue;
                ids = TextUtil.append(ids, req[i][1]);
            }
        }
        return ids;
    }

    /**
     * Like getRequiredIds but keeps elements 1 and 2 as a pair, which canAccept reads as {id,
     * required amount}.
     */
    private static short[][] getRequiredPairs(int taskId, int type) {
        short index = Task.findIndex(taskId);
        if (index < 0) {
            return null;
        }
        short[][] pairs = null;
        if (Task.prerequisites != null && index < Task.prerequisites.length && Task.prerequisites[index] != null) {
            short[][] req = Task.prerequisites[index];
            for (short i = 0; req != null && i < req.length; i++) {
                byte reqType = (byte) req[i][0];
                if (reqType != type) continue;
                pairs = TextUtil.append(pairs, new short[]{req[i][1], req[i][2]});
            }
        }
        return pairs;
    }

    /**
     * Returns element 1 of the last matching condition entry, because each match overwrites value;
     * 0 when there is none, and isComplete treats 0 as no requirement.
     */
    private static int getConditionValue(int taskId, int type) {
        short index = Task.findIndex(taskId);
        if (index < 0) {
            return 0;
        }
        int value = 0;
        if (Task.conditions != null && index < Task.conditions.length && Task.conditions[index] != null) {
            short[][] cond = Task.conditions[index];
            for (short i = 0; cond != null && i < cond.length; i++) {
                byte condType = (byte) cond[i][0];
                if (condType != type) continue;
                value = cond[i][1];
            }
        }
        return value;
    }

    /**
     * Pairs {element 1, element 2} of each condition entry of the given type; with type 1 these
     * are {enemy id, kills needed}, for example entry {1,20,5} gives {20,5}.
     */
    public static short[][] getConditions(int taskId, int type) {
        short index = Task.findIndex(taskId);
        if (index < 0) {
            return null;
        }
        short[][] pairs = null;
        if (Task.conditions != null && Task.conditions[index] != null) {
            short[][] cond = Task.conditions[index];
            for (short i = 0; cond != null && i < cond.length; i++) {
                byte condType = (byte) cond[i][0];
                if (condType != type) continue;
                pairs = TextUtil.append(pairs, new short[]{cond[i][1], cond[i][2]});
            }
        }
        return pairs;
    }

    /**
     * Finds the type-1 reward entry (the last one if several) and removes its type code, so
     * claimRewards reads element 0 as the experience amount and any later elements as actor ids:
     * {1,50,3,4} gives 50 experience to actors 3 and 4.
     */
    private static short[] getExpRewards(int taskId) {
        short index = Task.findIndex(taskId);
        if (index < 0) {
            return null;
        }
        short[] exp = null;
        if (Task.rewards != null && index < Task.rewards.length && Task.rewards[index] != null) {
            short[][] rwd = Task.rewards[index];
            for (short i = 0; rwd != null && i < rwd.length; i++) {
                byte rwdType = (byte) rwd[i][0];
                if (rwdType != 1) continue;
                exp = TextUtil.removeAt(rwd[i], 0);
            }
        }
        return exp;
    }

    /**
     * Pairs {element 1, element 2} for reward entries of one type, such as {item id, count} for
     * type 3 or {actor id, skill id} for type 5.
     */
    private static short[][] getRewards(int taskId, int type) {
        short index = Task.findIndex(taskId);
        if (index < 0) {
            return null;
        }
        short[][] pairs = null;
        if (Task.rewards != null && index < Task.rewards.length && Task.rewards[index] != null) {
            short[][] rwd = Task.rewards[index];
            for (short i = 0; rwd != null && i < rwd.length; i++) {
                byte rwdType = (byte) rwd[i][0];
                if (rwdType != type) continue;
                pairs = TextUtil.append(pairs, new short[]{rwd[i][1], rwd[i][2]});
            }
        }
        return pairs;
    }

    /**
     * Single-value reward of one type, with the last matching entry winning; 0 when absent, which
     * callers skip.
     */
    private static int getRewardValue(int taskId, int type) {
        short index = Task.findIndex(taskId);
        if (index < 0) {
            return 0;
        }
        int value = 0;
        if (Task.rewards != null && index < Task.rewards.length && Task.rewards[index] != null) {
            short[][] rwd = Task.rewards[index];
            for (short i = 0; rwd != null && i < rwd.length; i++) {
                byte rwdType = (byte) rwd[i][0];
                if (rwdType != type) continue;
                value = rwd[i][1];
            }
        }
        return value;
    }

    /**
     * Checks the condition types in a fixed order and returns false at the first unmet one: 1
     * kills, 2 item count, 3 equipment count, 4 a named party member's level, 5 the lead member's
     * level, 6 obtained ids, 8 insight. Type 7 is not checked here.
     */
    public final boolean isComplete() {
        short[][] pairs;
        if (this.state == 2) {
            return true;
        }
        short index = Task.findIndex(this.taskId);
        if (index < 0) {
            return false;
        }
        // A held quest whose row has no conditions is never complete by this check; only state 2
        // makes it so.
        if (Task.conditions != null && Task.conditions[index] != null) {
            pairs = Task.getConditions(this.taskId, 1);
            if (pairs != null) {
                for (byte i = 0; i < pairs.length; i = (byte) (i + 1)) {
                    short enemyId = pairs[i][0];
                    byte boss = 0;
                    // A missing progress row means no kill has been counted yet, so the quest
                    // fails; passing 0 as the type only requires the row to be non-empty.
                    short idx = Task.indexOfProgress(this.progress, boss, enemyId);
                    if (idx < 0) {
                        return false;
                    }
                    // Row {20,3} against pair {20,5} fails; recordProgress stops counting at the
                    // required number, so reaching it is enough.
                    if (this.progress[idx][1] >= pairs[i][1]) continue;
                    return false;
                }
            }
            if ((pairs = Task.getConditions(this.taskId, 2)) != null) {
                for (byte i = 0; i < pairs.length; i = (byte) (i + 1)) {
                    short have = GameData.countItem(pairs[i][0]);
                    if (have >= pairs[i][1]) continue;
                    return false;
                }
            }
            if ((pairs = Task.getConditions(this.taskId, 3)) != null) {
                for (byte i = 0; i < pairs.length; i = (byte) (i + 1)) {
                    int have = GameData.getEquipCount(pairs[i][0]);
                    if (have >= pairs[i][1]) continue;
                    return false;
                }
            }
            if ((pairs = Task.getConditions(this.taskId, 4)) != null) {
                for (byte i = 0; i < pairs.length; i = (byte) (i + 1)) {
                    short actorId = pairs[i][0];
                    boolean found = false;
                    short lv = 0;
                    // The first party member with the listed id supplies statValues[0], the value
                    // claimRewards raises on each level-up; a listed member not in the party fails
                    // the quest.
                    for (byte di = 0; GameData.party != null && di < GameData.party.length; di = (byte) (di + 1)) {
                        if (GameData.party[di].id != actorId) continue;
                        found = true;
                        lv = (short) GameData.party[di].statValues[0];
                        break;
                    }
                    if (!found) {
                        return false;
                    }
                    if (lv >= pairs[i][1]) continue;
                    return false;
                }
            }
            // Type 5 is compared with the first party slot only, and a value of 0 or less skips
            // the check.
            int minLevel = Task.getConditionValue(this.taskId, 5);
            if (!(minLevel <= 0 || GameData.party[0].statValues[0] >= minLevel)) {
                return false;
            }
            // ids listed under condition type 6
            short[] ids = null;
            // Same filter as getRequiredIds but over the condition row, gathering every type-6 id;
            // each must appear in GameData.obtainedIds.
            short condIndex = Task.findIndex(this.taskId);
            if (condIndex >= 0 && Task.conditions != null && condIndex < Task.conditions.length && Task.conditions[condIndex] != null) {
                short[][] cond = Task.conditions[condIndex];
                for (short i = 0; cond != null && i < cond.length; i++) {
                    byte condType = (byte) cond[i][0];
                    if (condType != 6) continue;
                    ids = TextUtil.append(ids, cond[i][1]);
                }
            }
            if (ids != null) {
                for (byte i = 0; i < ids.length; i = (byte) (i + 1)) {
                    if (TextUtil.contains(GameData.obtainedIds, ids[i])) continue;
                    return false;
                }
            }
            // Compared with GameData.insight, the value that reward type 7 in claimRewards
            // increases.
            int minInsight = Task.getConditionValue(this.taskId, 8);
            if (!(minInsight <= 0 || GameData.insight >= minInsight)) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Applies each reward type to game state while building one message, then shows it as a single
     * dialog. Without a reward row it returns before any text or dialog.
     */
    private void claimRewards() {
        if (!this.hasRewards()) {
            return;
        }
        StringBuffer sb = new StringBuffer();
        // Kind selects both the opening text and Notice.category: 3 gives 1, 4 gives 3, 5 gives 2,
        // anything else 4.
        if (this.kind == 3) {
            sb.append(new StringBuffer().append("\u83b7\u5f97\u5c0a\u53f7\u201c<1>").append(this.title).append("</>\u201d").toString());
            Notice.category = 1;
        } else if (this.kind == 4) {
            sb.append(new StringBuffer().append("\u5b8c\u6210\u4e8b\u8ff9\u201c<1>").append(this.title).append("</>\u201d").toString());
            Notice.category = 3;
        } else if (this.kind == 5) {
            sb.append(new StringBuffer().append("\u53d1\u73b0\u73cd\u5b9d\u201c<1>").append(this.title).append("</>\u201d").toString());
            Notice.category = 2;
        } else {
            sb.append(new StringBuffer().append("\u5b8c\u6210\u4efb\u52a1\u201c<1>").append(this.title).append("</>\u201d").toString());
            Notice.category = 4;
        }
        sb.append("\uff0c\u5956\u52b1\uff1a|");
        // Type 2 is a single amount added through GameData.addSilver.
        int silver = Task.getRewardValue(this.taskId, 2);
        if (silver > 0) {
            GameData.addSilver(silver);
            sb.append(new StringBuffer().append("\u94f6\u4e24<1>").append(silver).append("</>\uff0c").toString());
        }
        // Type 3 pairs {item id, count}; an id with no item index is skipped, so it is neither
        // granted nor listed.
        short[][] pairs = Task.getRewards(this.taskId, 3);
        if (pairs != null) {
            for (byte i = 0; i < pairs.length; i = (byte) (i + 1)) {
                short itemIndex = GameData.indexOfItem(pairs[i][0]);
                if (itemIndex < 0) continue;
                sb.append(new StringBuffer().append("<1>").append(GameData.itemNames[itemIndex]).append(pairs[i][1]).append("\u4e2a</>\uff0c").toString());
                GameData.addItem(pairs[i][0], pairs[i][1]);
            }
        }
        // Type 4 pairs {equipment id, count}; each piece is added by its own addEquipment call,
        // count times, and unknown ids are skipped.
        if ((pairs = Task.getRewards(this.taskId, 4)) != null) {
            for (byte i = 0; i < pairs.length; i = (byte) (i + 1)) {
                short equipIndex = Equipment.indexOfId(pairs[i][0]);
                if (equipIndex < 0) continue;
                sb.append(new StringBuffer().append("<1>").append(Equipment.equipNames[equipIndex]).append(pairs[i][1]).append("\u4ef6</>\uff0c").toString());
                for (byte j = 0; j < pairs[i][1]; j = (byte) (j + 1)) {
                    if (pairs[i].length >= 3) {
                        GameData.addEquipment(pairs[i][0], pairs[i][2]);
                        continue;
                    }
                    GameData.addEquipment(pairs[i][0], -1);
                }
            }
        }
        // Type 5 pairs {actor id, skill id}: nothing happens when the actor is not found, the
        // skill is learned before its name is looked up, and the line is only written when the
        // skill id has a name index.
        if ((pairs = Task.getRewards(this.taskId, 5)) != null) {
            for (byte i = 0; i < pairs.length; i = (byte) (i + 1)) {
                MapActor actor;
                short actorId = pairs[i][0];
                if ((actor = GameData.findActor(actorId)) == null) continue;
                byte skillId = (byte) pairs[i][1];
                GameData.learnSkill(actor, skillId);
                short skillIdx = Skill.indexOfId(skillId);
                if (skillIdx < 0) continue;
                sb.append(new StringBuffer().append("<1>").append(actor.name).append("</>\u5b66\u5230\u6280\u80fd<1>").append(Skill.skillNames[skillIdx]).append("</>\uff0c").toString());
            }
        }
        // Experience goes only to the listed actors when the entry has ids after the amount,
        // otherwise to every party member whose stats are ready.
        short[] extra = Task.getExpRewards(this.taskId);
        if (extra != null && extra[0] > 0) {
            if (extra.length > 1) {
                for (byte i = 1; i < extra.length; i = (byte) (i + 1)) {
                    MapActor actor;
                    if ((actor = GameData.findActor(extra[i])) == null) continue;
                    actor.statValues[1] += extra[0];
                    short before = (short) actor.statValues[0];
                    // statValues[1] holds experience and statValues[2] the amount needed; each
                    // pass adds a level, bumps counter 1, keeps the surplus and asks BattleScene
                    // for the next threshold. With 80 held, 50 gained and 100 needed, the actor
                    // gains a level, keeps 30 and gets expForLevel of the new level.
                    while (actor.statValues[1] >= actor.statValues[2]) {
                        actor.statValues[0]++;
                        GameData.addCounter(1, 1);
                        actor.statValues[1] -= actor.statValues[2];
                        actor.statValues[2] = BattleScene.expForLevel(actor.statValues[0]);
                    }
                    short nameIdx = GameData.indexOfActor(actor.id);
                    String name = "";
                    if (nameIdx >= 0) {
                        name = GameData.actorNames[nameIdx];
                    }
                    sb.append(new StringBuffer().append("<1>").append(name).append("</>+\u7ecf\u9a8c<1>").append(extra[0]).append("</>|").toString());
                    // describeLevelUp applies the per-level stat gains for the levels just gained
                    // and returns their text; 0 levels gives an empty string.
                    sb.append(Task.describeLevelUp(actor, name, (byte) (actor.statValues[0] - before)));
                    GameData.refreshParty(new MapActor[]{actor});
                }
            } else {
                for (byte i = 0; GameData.party != null && i < GameData.party.length; i = (byte) (i + 1)) {
                    MapActor actor = GameData.party[i];
                    if (actor == null || !actor.statsReady) continue;
                    actor.statValues[1] += extra[0];
                    short before = (short) actor.statValues[0];
                    while (actor.statValues[1] >= actor.statValues[2]) {
                        actor.statValues[0]++;
                        GameData.addCounter(1, 1);
                        actor.statValues[1] -= actor.statValues[2];
                        actor.statValues[2] = BattleScene.expForLevel(actor.statValues[0]);
                    }
                    sb.append(new StringBuffer().append("<1>").append(actor.name).append("</>+\u7ecf\u9a8c<1>").append(extra[0]).append("</>|").toString());
                    // This branch uses describeExpGain with type 1, which also recomputes derived
                    // stats and resets statValues[3] and [5] from the max HP and MP methods.
                    sb.append(Task.describeExpGain(actor, (byte) (actor.statValues[0] - before), null, 1));
                }
                GameData.refreshParty(GameData.party);
            }
        }
        // Type 7 is the only value reward applied here; types 8 to 15 only add text, and sumBonus
        // totals them across finished quests of kinds 3 to 5.
        int amount = Task.getRewardValue(this.taskId, 7);
        if (amount > 0) {
            GameData.insight += amount;
            sb.append(new StringBuffer().append("\u9605\u5386<1>+").append(amount).append("</>\uff0c").toString());
        }
        if ((amount = Task.getRewardValue(this.taskId, 8)) > 0) {
            sb.append(new StringBuffer().append("\u751f\u547d\u4e0a\u9650<1>+").append(amount).append("</>\uff0c").toString());
        }
        if ((amount = Task.getRewardValue(this.taskId, 9)) > 0) {
            sb.append(new StringBuffer().append("\u6cd5\u529b\u4e0a\u9650<1>+").append(amount).append("</>\uff0c").toString());
        }
        if ((amount = Task.getRewardValue(this.taskId, 10)) > 0) {
            sb.append(new StringBuffer().append("\u751f\u547d\u3001\u6cd5\u529b\u4e0a\u9650<1>+").append(amount).append("</>\uff0c").toString());
        }
        if ((amount = Task.getRewardValue(this.taskId, 11)) > 0) {
            sb.append(new StringBuffer().append("\u57fa\u7840\u653b\u51fb<1>+").append(amount).append("</>\uff0c").toString());
        }
        if ((amount = Task.getRewardValue(this.taskId, 12)) > 0) {
            sb.append(new StringBuffer().append("\u57fa\u7840\u9632\u5fa1<1>+").append(amount).append("</>\uff0c").toString());
        }
        if ((amount = Task.getRewardValue(this.taskId, 13)) > 0) {
            sb.append(new StringBuffer().append("\u6218\u6597\u80dc\u5229\u83b7\u5f97\u7ecf\u9a8c<1>+").append(amount).append("%</>\uff0c").toString());
        }
        if ((amount = Task.getRewardValue(this.taskId, 14)) > 0) {
            sb.append(new StringBuffer().append("\u6218\u6597\u80dc\u5229\u56de\u590d\u751f\u547d\u6cd5\u529b<1>").append(amount).append("</>\uff0c").toString());
        }
        if ((amount = Task.getRewardValue(this.taskId, 15)) > 0) {
            sb.append(new StringBuffer().append("\u6218\u6597\u80dc\u5229\u83b7\u5f97\u94f6\u4e24<1>+").append(amount).append("%</>").toString());
        }
        // Every entry ends with the same separator character; the last one is swapped for "|" so
        // the dialog text ends on a line break.
        if (sb.length() > 0 && sb.toString().charAt(sb.toString().length() - 1) == '\uff0c') {
            sb.deleteCharAt(sb.toString().length() - 1);
            sb.append("|");
        }
        Game.instance.showDialog(sb.toString(), (byte)0, 1);
    }

    /**
     * True when the quest's row has any reward matrix, whatever its entries are.
     */
    public final boolean hasRewards() {
        short index = Task.findIndex(this.taskId);
        if (index >= 0 && Task.rewards != null && Task.rewards[index] != null) {
            return true;
        }
        return false;
    }

    /**
     * Prerequisite types: 1 item count, 2 equipment count, 3 actors found by GameData.findActor, 4
     * quests that isFinished accepts, 5 a party member's level, 6 obtained ids. An unknown id
     * returns false; a row with no prerequisites returns true.
     */
    public static boolean canAccept(int taskId) {
        Task.loadTasks();
        short index = Task.findIndex(taskId);
        if (index >= 0) {
            short[][] pairs = Task.getRequiredPairs(taskId, 1);
            if (pairs != null) {
                for (byte i = 0; i < pairs.length; i = (byte) (i + 1)) {
                    short have = GameData.countItem(pairs[i][0]);
                    if (have >= pairs[i][1]) continue;
                    return false;
                }
            }
            if ((pairs = Task.getRequiredPairs(taskId, 2)) != null) {
                for (byte i = 0; i < pairs.length; i = (byte) (i + 1)) {
                    int have = GameData.getEquipCount(pairs[i][0]);
                    if (have >= pairs[i][1]) continue;
                    return false;
                }
            }
            short[] ids = Task.getRequiredIds(taskId, 3);
            if (ids != null) {
                for (byte i = 0; i < ids.length; i = (byte) (i + 1)) {
                    short actorId = ids[i];
                    if (GameData.findActor(actorId) != null) continue;
                    return false;
                }
            }
            ids = Task.getRequiredIds(taskId, 4);
            if (ids != null) {
                for (byte i = 0; i < ids.length; i = (byte) (i + 1)) {
                    // isFinished also accepts a quest still held whose conditions are currently
                    // met, not only ids in finishedIds.
                    if (Task.isFinished(ids[i])) continue;
                    return false;
                }
            }
            if ((pairs = Task.getRequiredPairs(taskId, 5)) != null) {
                for (byte i = 0; i < pairs.length; i = (byte) (i + 1)) {
                    short actorId = pairs[i][0];
                    boolean found = false;
                    short lv = 0;
                    for (byte di = 0; GameData.party != null && di < GameData.party.length; di = (byte) (di + 1)) {
                        if (GameData.party[di].id != actorId) continue;
                        found = true;
                        lv = (short) GameData.party[di].statValues[0];
                        break;
                    }
                    if (!found) {
                        return false;
                    }
                    if (lv >= pairs[i][1]) continue;
                    return false;
                }
            }
            ids = Task.getRequiredIds(taskId, 6);
            if (ids != null) {
                for (byte i = 0; i < ids.length; i = (byte) (i + 1)) {
                    if (TextUtil.contains(GameData.obtainedIds, ids[i])) continue;
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Does nothing for ids not in the table or already in GameData.tasks, so calling it twice adds
     * one instance; the session is told about each new quest through refreshTask.
     */
    public static void addTask(int taskId) {
        Task t;
        short index = Task.findIndex(taskId);
        if (index >= 0 && Task.indexOfTask(GameData.tasks, (short) taskId) < 0) {
            t = new Task(taskId);
            t.state = 1;
            if (t.kind == 1) {
                // kind 1 tasks are placed at the front of the list
                Task[] tasks = GameData.tasks;
                Task[] grown;
                if (tasks == null) {
                    grown = new Task[1];
                    grown[0] = t;
                } else {
                    grown = new Task[tasks.length + 1];
                    grown[0] = t;
                    System.arraycopy(tasks, 0, grown, 1, tasks.length);
                }
                GameData.tasks = grown;
            } else {
                GameData.tasks = Task.appendTask(GameData.tasks, t);
            }
            Game.session.refreshTask(taskId);
        }
    }

    /**
     * Marks the held quest done without rewards or a finishedIds entry; isComplete then reports
     * true and counter 7 goes up by one.
     */
    public static void setDone(int taskId) {
        short index = Task.findIndex(taskId);
        if (index >= 0 && (index = Task.indexOfTask(GameData.tasks, (short) taskId)) >= 0) {
            GameData.tasks[index].state = 2;
            Game.session.refreshTask(taskId);
            GameData.addCounter(7, 1);
        }
    }

    /**
     * Applies rewards, drops the held instance, appends the id to finishedIds and clears the quest
     * marker on the actor named in the row's type list. Ids not held are ignored.
     */
    public static void removeTask(int taskId) {
        short index = Task.findIndex(taskId);
        short listIndex;
        if (index >= 0 && (listIndex = Task.indexOfTask(GameData.tasks, (short) taskId)) >= 0) {
            GameData.tasks[listIndex].claimRewards();
            // The position is looked up again after rewards are applied, and removal uses that
            // position.
            if ((listIndex = Task.indexOfTask(GameData.tasks, (short) taskId)) >= 0) {
                Task[] tasks = GameData.tasks;
                Task[] shrunk;
                if (tasks != null && tasks.length != 1) {
                    // Later entries shift left by one and the first length-1 slots are copied to a
                    // new array; a list of one becomes null.
                    for (short i = listIndex; i < tasks.length - 1; i++) {
                        tasks[i] = tasks[i + 1];
                    }
                    shrunk = new Task[tasks.length - 1];
                    System.arraycopy(tasks, 0, shrunk, 0, tasks.length - 1);
                } else {
                    shrunk = null;
                }
                GameData.tasks = shrunk;
            }
            Task.finishedIds = TextUtil.append(Task.finishedIds, taskId);
            MapActor actor;
            short actorId;
            // Element 1 of the type list names the actor; 0 or a missing element leaves every
            // marker alone.
            if (Task.taskTypes != null && Task.taskTypes[index] != null && Task.taskTypes[index].length >= 2 && (actorId = Task.taskTypes[index][1]) > 0 && (actor = Game.session.findActor(actorId)) != null) {
                actor.taskMarker = null;
            }
        }
    }

    /**
     * Unlike removeTask, the instance stays in GameData.tasks with state 2, so drawDetails and
     * isComplete still see it.
     */
    public static void completeTask(int taskId) {
        short index = Task.findIndex(taskId);
        if (index >= 0 && (index = Task.indexOfTask(GameData.tasks, (short) taskId)) >= 0) {
            GameData.tasks[index].state = 2;
            GameData.tasks[index].claimRewards();
            Task.finishedIds = TextUtil.append(Task.finishedIds, taskId);
            GameData.addCounter(7, 1);
        }
    }

    /**
     * Linear scan by id; a null array or no match gives -1.
     */
    public static short indexOfTask(Task[] tasks, int taskId) {
        for (short i = 0; tasks != null && i < tasks.length; i = (short) (i + 1)) {
            if (tasks[i].taskId != taskId) continue;
            return i;
        }
        return -1;
    }

    /**
     * Returns a new array one longer with the task last; a null input gives a one-element array.
     */
    public static Task[] appendTask(Task[] tasks, Task task) {
        if (tasks == null) {
            Task[] a = new Task[1];
            a[0] = task;
            return a;
        }
        Task[] a = new Task[tasks.length + 1];
        System.arraycopy(tasks, 0, a, 0, tasks.length);
        a[a.length - 1] = task;
        return a;
    }

    /**
     * Ids not in the table are never finished; otherwise either a finishedIds entry or a held
     * quest passing isComplete counts.
     */
    public static boolean isFinished(int taskId) {
        short index = Task.findIndex(taskId);
        if (index >= 0) {
            if (TextUtil.contains(Task.finishedIds, taskId)) {
                return true;
            }
            index = Task.indexOfTask(GameData.tasks, (short) taskId);
            if (index >= 0 && GameData.tasks[index].isComplete()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Layout: a byte task count, then per task a short id, a byte state, a byte progress-row count
     * and per row a byte length followed by that many shorts; then a short finished count and the
     * finished ids. load reads the same sequence, so the two must change together.
     */
    public static void save(DataOutputStream dos) {
        try {
            int cnt = GameData.tasks != null ? GameData.tasks.length : 0;
            dos.writeByte(cnt);
            if (cnt > 0) {
                for (short i = 0; i < cnt; i = (short) (i + 1)) {
                    if (GameData.tasks[i] == null) continue;
                    dos.writeShort(GameData.tasks[i].taskId);
                    dos.writeByte(GameData.tasks[i].state);
                    byte nt = (byte) (GameData.tasks[i].progress != null ? GameData.tasks[i].progress.length : 0);
                    dos.writeByte(nt);
                    if (nt <= 0) continue;
                    for (byte ti = 0; ti < nt; ti = (byte) (ti + 1)) {
                        byte cn = (byte) (GameData.tasks[i].progress[ti] != null ? GameData.tasks[i].progress[ti].length : 0);
                        dos.writeByte(cn);
                        if (cn <= 0) continue;
                        for (byte ci = 0; ci < cn; ci = (byte) (ci + 1)) {
                            dos.writeShort(GameData.tasks[i].progress[ti][ci]);
                        }
                    }
                }
            }
            int doneCount = Task.finishedIds != null ? Task.finishedIds.length : 0;
            dos.writeShort(doneCount);
            if (doneCount > 0) {
                for (short i = 0; i < doneCount; i = (short) (i + 1)) {
                    dos.writeShort(Task.finishedIds[i]);
                }
            }
        }
        catch (Exception re) {
            re.printStackTrace();
        }
    }

    /**
     * Each task is rebuilt through the constructor so title, description and kind come from the
     * current table, then the saved state and progress replace the defaults. A task count or
     * finished count of 0 leaves the existing GameData.tasks or finishedIds as they were.
     */
    public static void load(DataInputStream dis) {
        try {
            byte cnt = dis.readByte();
            if (cnt > 0) {
                GameData.tasks = new Task[cnt];
                for (short i = 0; i < cnt; i = (short) (i + 1)) {
                    short tid = dis.readShort();
                    GameData.tasks[i] = new Task(tid);
                    GameData.tasks[i].state = dis.readByte();
                    byte nt = dis.readByte();
                    if (nt <= 0) continue;
                    GameData.tasks[i].progress = new short[nt][];
                    for (byte ti = 0; ti < nt; ti = (byte) (ti + 1)) {
                        byte cn = dis.readByte();
                        GameData.tasks[i].progress[ti] = new short[cn];
                        if (cn <= 0) continue;
                        for (byte ci = 0; ci < cn; ci = (byte) (ci + 1)) {
                            GameData.tasks[i].progress[ti][ci] = dis.readShort();
                        }
                    }
                }
            }
            short doneCount = dis.readShort();
            if (doneCount > 0) {
                Task.finishedIds = new short[doneCount];
                for (short i = 0; i < doneCount; i = (short) (i + 1)) {
                    Task.finishedIds[i] = dis.readShort();
                }
            }
        }
        catch (Exception re) {
            re.printStackTrace();
            GameData.tasks = null;  // 读了一半的任务表不留空位
        }
    }

    /**
     * For each active quest (state 1) whose kill conditions name this enemy, adds one to its count
     * up to the required number; the first kill appends {enemyId, 1}. With 5 required the count
     * goes 1 to 5 and then stays at 5.
     */
    public static void recordProgress(short enemyId) {
        for (short i = 0; GameData.tasks != null && i < GameData.tasks.length; i = (short) (i + 1)) {
            if (GameData.tasks[i].state != 1) continue;
            short[][] pairs = Task.getConditions(GameData.tasks[i].taskId, 1);
            if (pairs == null) continue;
            for (byte j = 0; j < pairs.length; j = (byte) (j + 1)) {
                short kind = pairs[j][0];
                if (kind != enemyId) continue;
                byte boss = 0;
                short idx = Task.indexOfProgress(GameData.tasks[i].progress, boss, enemyId);
                if (idx >= 0) {
                    if (GameData.tasks[i].progress[idx][1] < pairs[j][1]) {
                        short[] a = GameData.tasks[i].progress[idx];
                        a[1] = (short) (a[1] + 1);
                    }
                } else {
                    GameData.tasks[i].progress = TextUtil.append(GameData.tasks[i].progress, new short[]{enemyId, 1});
                }
                // Only the first kill pair for this enemy in a quest is counted.
                break;
            }
        }
    }

    /**
     * Returns the first non-null row whose element 0 equals kind and whose length exceeds type, or
     * -1 for a null array or no match.
     */
    private static short indexOfProgress(short[][] progress, byte type, short kind) {
        if (progress == null) {
            return -1;
        }
        for (short i = 0; i < progress.length; i = (short) (i + 1)) {
            if (progress[i] == null || type >= progress[i].length || progress[i][0] != kind) continue;
            return i;
        }
        return -1;
    }

    /**
     * For each positive per-level gain in extraStatValues, adds levels times that gain to the
     * matching statValues slot and lists it under MapActor.statNames at the same index: with 2
     * levels and extraStatValues[0] of 15, statValues[13] grows by 30. Index 11 also adds
     * ItemShop.upgradeCounts[1] per level. No derived-stat method is called.
     */
    private static String describeLevelUp(MapActor actor, String name, byte levels) {
        StringBuffer sb = new StringBuffer();
        if (levels > 0) {
            sb.append(new StringBuffer().append("<1>").append(name).append("</>\u5347\u5230<1>").append(actor.statValues[0]).append("\u7ea7</>|").toString());
            if (actor.extraStatValues != null) {
                for (byte i = 0; i < actor.extraStatValues.length; i = (byte) (i + 1)) {
                    if (actor.extraStatValues[i] <= 0) continue;
                    int add = levels * actor.extraStatValues[i];
                    if (i == 0) {
                        actor.statValues[13] += add;
                    } else if (i == 1) {
                        actor.statValues[14] += add;
                    } else if (i == 2) {
                        actor.statValues[11] += add;
                    } else if (i == 3) {
                        actor.statValues[12] += add;
                    } else if (i == 4) {
                        actor.statValues[15] += add;
                    } else if (i == 5) {
                        actor.statValues[16] += add;
                    } else if (i == 6) {
                        actor.statValues[30] += add;
                    } else if (i == 7) {
                        actor.statValues[23] += add;
                    } else if (i == 8) {
                        actor.statValues[24] += add;
                    } else if (i == 9) {
                        actor.statValues[25] += add;
                    } else if (i == 10) {
                        actor.statValues[26] += add;
                    } else if (i == 11) {
                        add += ItemShop.upgradeCounts[1] * levels;
                        actor.statValues[27] += add;
                    } else if (i == 12) {
                        actor.statValues[28] += add;
                    }
                    sb.append(new StringBuffer().append(MapActor.statNames[i]).append("<1>+").append(add).append("</>\uff0c").toString());
                }
            }
            // The trailing separator becomes "|" as in claimRewards.
            if (sb.length() > 0 && sb.toString().charAt(sb.toString().length() - 1) == '\uff0c') {
                sb.deleteCharAt(sb.toString().length() - 1);
                sb.append("|");
            }
        }
        return sb.toString();
    }

    /**
     * Same stat mapping as describeLevelUp, but each derived stat has its compute method called
     * before and after the raw change, and statValues[3] and [5] are then reset from computeMaxHp
     * and computeMaxMp. Returns null when the actor's stats are not ready; with type 0 and a box,
     * lines go into the box and the returned string stays empty.
     */
    public static String describeExpGain(MapActor actor, byte levels, TextBox box, int type) {
        if (!actor.statsReady) {
            return null;
        }
        StringBuffer sb = new StringBuffer();
        if (levels > 0) {
            if (type == 0 && box != null) {
                box.addText(new StringBuffer().append("\u5347\u5230<1>").append(actor.statValues[0]).append("\u7ea7</>").toString(), null, Counter.colors[3]);
            } else {
                sb.append(new StringBuffer().append("<1>").append(actor.name).append("</>\u5347\u5230<1>").append(actor.statValues[0]).append("\u7ea7</>|").toString());
            }
            if (actor.extraStatValues != null) {
                for (byte i = 0; i < actor.extraStatValues.length; i = (byte) (i + 1)) {
                    if (actor.extraStatValues[i] <= 0) continue;
                    int add = levels * actor.extraStatValues[i];
                    if (i == 0) {
                        actor.computeMaxHp();
                        actor.statValues[13] += add;
                        actor.computeMaxHp();
                    } else if (i == 1) {
                        actor.computeMaxMp();
                        actor.statValues[14] += add;
                        actor.computeMaxMp();
                    } else if (i == 2) {
                        actor.computeAttack();
                        actor.statValues[11] += add;
                        actor.computeAttack();
                    } else if (i == 3) {
                        actor.computeDefense();
                        actor.statValues[12] += add;
                        actor.computeDefense();
                    } else if (i == 4) {
                        actor.statValues[15] += add;
                    } else if (i == 5) {
                        actor.computeAgility();
                        actor.statValues[16] += add;
                        actor.computeAgility();
                    } else if (i == 6) {
                        actor.computeCritical();
                        actor.statValues[30] += add;
                        actor.computeCritical();
                    } else if (i == 7) {
                        actor.computeStrength();
                        actor.statValues[23] += add;
                        actor.computeStrength();
                    } else if (i == 8) {
                        actor.computeConstitution();
                        actor.statValues[24] += add;
                        actor.computeConstitution();
                    } else if (i == 9) {
                        actor.computePhysique();
                        actor.statValues[25] += add;
                        actor.computePhysique();
                    } else if (i == 10) {
                        actor.computePower();
                        actor.statValues[26] += add;
                        actor.computePower();
                    } else if (i == 11) {
                        add += ItemShop.upgradeCounts[1] * levels;
                        actor.statValues[27] += add;
                    } else if (i == 12) {
                        actor.statValues[28] += add;
                    }
                    if (type == 0 && box != null) {
                        box.addText(new StringBuffer().append(MapActor.statNames[i]).append("<1>+").append(add).append("</>").toString(), null, Counter.colors[0]);
                        continue;
                    }
                    sb.append(new StringBuffer().append(MapActor.statNames[i]).append("<1>+").append(add).append("</>\uff0c").toString());
                }
                if (sb.length() > 0 && sb.toString().charAt(sb.toString().length() - 1) == '\uff0c') {
                    sb.deleteCharAt(sb.toString().length() - 1);
                    sb.append("|");
                }
            }
            actor.statValues[3] = actor.computeMaxHp();
            actor.statValues[5] = actor.computeMaxMp();
        }
        return sb.toString();
    }

    /**
     * Writes one line to the box: the label, the current number, the arrow image and the next
     * number, with anchors 2 and 8 around the arrow. Nothing is drawn when box or image is null;
     * the arrow and the GameData text image are loaded on first use.
     */
    public static void drawValueChange(TextBox box, String label, int currentValue, int nextValue, Image image, int cutw, int cuth) {
        if (box == null || image == null) {
            return;
        }
        if (Task.arrowImage == null) {
            Task.arrowImage = ImageLoader.load("/sys/arrow05.png", 0);
        }
        if (GameData.textImage == null) {
            GameData.textImage = ImageLoader.load("/sys/wenzi16.png", 0);
        }
        box.addGradientText(label, 16769628, 15626775);
        box.setAnchor(2);
        Task.drawNumber(box, image, cutw, cuth, currentValue, 35);
        if (Task.arrowImage != null) {
            box.addImage(Task.arrowImage, Task.arrowImage.getWidth() / 2, Task.arrowImage.getHeight(), 1);
        }
        box.setAnchor(8);
        Task.drawNumber(box, image, cutw, cuth, nextValue, 35);
        box.endLine(0);
    }

    /**
     * When GameConfig.cutImg is positive the number is split into per-digit frames and pushed onto
     * the box's three item lists as one entry; otherwise addDigits draws from digit indices. A
     * null frame result adds nothing.
     */
    public static void drawNumber(TextBox box, Image image, int cutw, int cuth, int number, int interval) {
        if (box == null || image == null) {
            return;
        }
        if (GameConfig.cutImg > 0) {
            Image[] digitFrames = GameUi.splitDigitImages(number, image, cutw, cuth);
            if (digitFrames != null) {
                // The three lists are reset together when the payload list is missing, so the same
                // position in each refers to the same entry.
                if (box.itemPayloads == null) {
                    box.itemPayloads = new Vector();
                    box.itemParams = null;
                    box.itemKinds = null;
                }
                box.itemPayloads.addElement(digitFrames);
                box.itemParams = TextUtil.append(box.itemParams, new int[]{interval});
                box.itemKinds = TextUtil.append(box.itemKinds, TextBox.DIGITS);
            }
        } else {
            box.addDigits(image, cutw, cuth, GameUi.digitsToIndices(number), interval);
        }
    }

    /**
     * Clearing taskIds makes the next loadTasks reparse the resource; finishedIds is cleared too,
     * so finished quests are forgotten until load restores them.
     */
    public static void reset() {
        Task.finishedIds = null;
        Task.taskIds = null;
        Task.descriptions = null;
        Task.titles = null;
        Task.taskTypes = null;
        Task.rewards = null;
        Task.conditions = null;
        Task.prerequisites = null;
        Task.arrowImage = null;
    }

    /**
     * Lists the description, the status from isComplete, then rewards in this order: equipment,
     * items, experience, silver, skills, and value types 7 to 15. Rewards are only shown, never
     * applied.
     */
    public final void drawDetails(TextBox box) {
        if (box == null) {
            return;
        }
        box.addText("<0xffe25c-0xee7217>\u8bf4\u660e\uff1a</>", "|", 3618615);
        box.addText(this.description, "|", 3618615);
        String state = null;
        state = this.isComplete() ? "\u72b6\u6001\uff1a\u5df2\u5b8c\u6210" : "\u72b6\u6001\uff1a\u672a\u5b8c\u6210";
        box.addText(new StringBuffer().append("<0xffe25c-0xee7217>").append(state).append("</>").toString(), null, 3618615);
        if (this.hasRewards()) {
            byte imgType = 0;
            Image icon = null;
            int iconCutx = 0;
            int iconCuty = 0;
            int iconIndex = 0;
            box.addText("<0xffe25c-0xee7217>\u5956\u52b1\uff1a</>", null, 3618615);
            short[][] pairs = Task.getRewards(this.taskId, 4);
            if (pairs != null) {
                for (byte i = 0; i < pairs.length; i = (byte) (i + 1)) {
                    short equipIndex = Equipment.indexOfId(pairs[i][0]);
                    if (equipIndex < 0) continue;
                    // When the icon tables are null, imgType and iconIndex keep their values from
                    // the previous entry, starting at 0.
                    if (Equipment.equipIcons != null) {
                        imgType = Equipment.equipIcons[equipIndex][0];
                    }
                    icon = Equipment.loadIcon(imgType);
                    iconCutx = Equipment.getIconData(imgType)[0];
                    iconCuty = Equipment.getIconData(imgType)[1];
                    if (Equipment.equipIcons != null) {
                        // Stored icon numbers start at 1, so 1 is subtracted to get the frame
                        // index.
                        iconIndex = Equipment.equipIcons[equipIndex][1] - 1;
                    }
                    if (icon != null) {
                        box.addImage(icon, iconCutx, iconCuty, iconIndex);
                    }
                    box.addText(new StringBuffer().append(Equipment.equipNames[equipIndex]).append(" x ").append(pairs[i][1]).toString(), 3618615);
                    box.endLine(0);
                }
            }
            if ((pairs = Task.getRewards(this.taskId, 3)) != null) {
                for (byte i = 0; i < pairs.length; i = (byte) (i + 1)) {
                    short itemIndex = GameData.indexOfItem(pairs[i][0]);
                    if (itemIndex < 0) continue;
                    if (GameData.itemIcons != null) {
                        imgType = GameData.itemIcons[itemIndex][0];
                    }
                    icon = Equipment.loadIcon(imgType);
                    iconCutx = Equipment.getIconData(imgType)[0];
                    iconCuty = Equipment.getIconData(imgType)[1];
                    if (GameData.itemIcons != null) {
                        iconIndex = GameData.itemIcons[itemIndex][1] - 1;
                    }
                    if (icon != null) {
                        box.addImage(icon, iconCutx, iconCuty, iconIndex);
                    }
                    box.addText(new StringBuffer().append(GameData.itemNames[itemIndex]).append(" x ").append(pairs[i][1]).toString(), 3618615);
                    box.endLine(0);
                }
            }
            short[] extra = Task.getExpRewards(this.taskId);
            if (extra != null && extra[0] > 0) {
                box.addText(new StringBuffer().append("\u7ecf\u9a8c+").append(extra[0]).toString(), null, 3618615);
            }
            int silver = Task.getRewardValue(this.taskId, 2);
            if (silver > 0) {
                box.addText(new StringBuffer().append("\u94f6\u4e24+").append(silver).toString(), null, 3618615);
            }
            if ((pairs = Task.getRewards(this.taskId, 5)) != null) {
                for (byte i = 0; i < pairs.length; i = (byte) (i + 1)) {
                    short actorIndex = GameData.indexOfActor(pairs[i][0]);
                    if (actorIndex < 0) continue;
                    byte skillId = (byte) pairs[i][1];
                    short skillIndex = Skill.indexOfId(skillId);
                    if (skillIndex < 0) continue;
                    box.addText(new StringBuffer().append(GameData.actorNames[actorIndex]).append("\u5b66\u5230\u6280\u80fd\uff1a").append(Skill.skillNames[skillIndex]).toString(), null, 3618615);
                }
            }
            if ((silver = Task.getRewardValue(this.taskId, 7)) > 0) {
                box.addText(new StringBuffer().append("\u9605\u5386+").append(silver).toString(), null, 3618615);
            }
            if ((silver = Task.getRewardValue(this.taskId, 8)) > 0) {
                box.addText(new StringBuffer().append("\u751f\u547d\u4e0a\u9650+").append(silver).toString(), null, 3618615);
            }
            if ((silver = Task.getRewardValue(this.taskId, 9)) > 0) {
                box.addText(new StringBuffer().append("\u6cd5\u529b\u4e0a\u9650+").append(silver).toString(), null, 3618615);
            }
            if ((silver = Task.getRewardValue(this.taskId, 10)) > 0) {
                box.addText(new StringBuffer().append("\u751f\u547d\u3001\u6cd5\u529b\u4e0a\u9650+").append(silver).toString(), null, 3618615);
            }
            if ((silver = Task.getRewardValue(this.taskId, 11)) > 0) {
                box.addText(new StringBuffer().append("\u57fa\u7840\u653b\u51fb+").append(silver).toString(), null, 3618615);
            }
            if ((silver = Task.getRewardValue(this.taskId, 12)) > 0) {
                box.addText(new StringBuffer().append("\u57fa\u7840\u9632\u5fa1+").append(silver).toString(), null, 3618615);
            }
            if ((silver = Task.getRewardValue(this.taskId, 13)) > 0) {
                box.addText(new StringBuffer().append("\u6218\u6597\u80dc\u5229\u83b7\u5f97\u7ecf\u9a8c+").append(silver).append("%").toString(), null, 3618615);
            }
            if ((silver = Task.getRewardValue(this.taskId, 14)) > 0) {
                box.addText(new StringBuffer().append("\u6218\u6597\u80dc\u5229\u56de\u590d\u751f\u547d\u6cd5\u529b+").append(silver).toString(), null, 3618615);
            }
            if ((silver = Task.getRewardValue(this.taskId, 15)) > 0) {
                box.addText(new StringBuffer().append("\u6218\u6597\u80dc\u5229\u83b7\u5f97\u94f6\u4e24+").append(silver).append("%").toString(), null, 3618615);
            }
        }
    }

    /**
     * Adds every quest whose kind is 3 or more; addTask skips those already held, so repeated
     * calls add nothing new.
     */
    public static void addAchievements() {
        Task.loadTasks();
        for (short i = 0; Task.taskIds != null && i < Task.taskIds.length; i = (short) (i + 1)) {
            if (Task.taskTypes[i][0] < 3) continue;
            Task.addTask(Task.taskIds[i]);
        }
    }

    /**
     * Totals one reward type over every finishedIds entry whose kind is 3, 4 or 5. For types 8 and
     * 9 the type-10 value is added as well: an entry with type 8 of 20 and type 10 of 5 adds 25 to
     * sumBonus(8).
     */
    public static int sumBonus(int type) {
        int n = 0;
        if (Task.finishedIds != null) {
            byte[] types = new byte[]{3, 4, 5};
            for (int i = 0; i < Task.finishedIds.length; ++i) {
                short taskIndex = Task.findIndex(Task.finishedIds[i]);
                if (taskIndex < 0 || Task.taskTypes == null || Task.taskTypes[taskIndex] == null || !TextUtil.contains(types, (byte) Task.taskTypes[taskIndex][0])) continue;
                n += Task.getRewardValue(Task.finishedIds[i], type);
                if (type != 8 && type != 9 || (n += Task.getRewardValue(Task.finishedIds[i], 10)) != 0) continue;
            }
        }
        return n;
    }
}
