/*
 * Loads the skill definitions and special effects from the skill text into parallel static tables,
 * and represents one learned skill per instance with its level, cooldown and stat modifiers. Any
 * lookup first calls loadSkills, which fills the tables once and then matches ids to a row index
 * shared by all parallel arrays. The static calc methods turn a row's parameters, a level and the
 * actor's battle stats into power, bonus, cost, duration or flat values. buildDescription and
 * drawDetails assemble those values into text for menus, and the instance getters fold the flat
 * value into derived stats. save and load write and read instance fields in one fixed order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;

public final class Skill {
	/**
	 * Skill ids in file order; every other static table row at the same index describes the same
	 * skill, and indexOfId maps an id to that index.
	 */
	static short[] skillIds;

	static String[] skillNames;

	/**
	 * Filled only when GameConfig.pansShowType is above 1 and null otherwise; drawDetails also
	 * uses arr[1] minus one as the frame passed to addImage.
	 */
	static byte[][] skillIcons; // 图标数据：arr[0]=图标ID

	static byte[] unlockCosts;

	static byte[] scriptNumbers;

	static byte[] maxLevels; // 最高等级

	private static byte[][] effectTypes;

	private static byte[] groups;

	static byte[] targetModes; // 目标模式：1=单体 2=全体

	static byte[] triggerKinds;

	/**
	 * Per-skill numbers read by the calc methods: [0] and [1] are a flat base and per-level step,
	 * [2] and [3] a base and per-level percentage of an actor stat, [4] divides attack in
	 * calcBonus, and [5] and [6] feed calcDuration.
	 */
	private static short[][] effectParams;

	/**
	 * Same four-term layout as the first four effectParams entries, used by calcMpCost; rows with
	 * fewer than four values cost 0.
	 */
	static short[][] costParams;

	static String[] descriptions;

	private static short[][][] conditions; // 附加条件：arrs[i][j][0]=类型（1=学习需求，3=升级前置技能及等级）

	/**
	 * Looked up by indexOfSpecialId, so a positive value here is an id in the special section.
	 */
	static byte[] effectIds; // 特效ID（0=无特效）

	/**
	 * Starting cooldown per skill, copied into cooldownRounds by the id constructor and by reset.
	 */
	private static byte[] baseCooldowns;

	String name;

	byte skillId;

	byte level;

	byte maxLevel;

	private byte group;

	byte targetMode; // 目标模式：1=单体 2=全体

	byte cooldownRounds; // 冷却回合

	/**
	 * Read by drawDetails whenever the actor has learned the skill, instead of the table value.
	 */
	byte cooldownLeft;

	/**
	 * Each base and bonus pair below is summed by its getter; reset zeroes only the bonuses.
	 */
	private short strengthScale;

	private short strengthBase;

	private short constitutionBase;

	private short physiqueBase;

	private short powerBase;

	private short hpBase;

	private short mpBase;

	private short attackBase;

	private short defenseBase;

	private short agilityBase;

	private short criticalBase;

	private short moveBase;

	private short extraBonus;

	private short strengthBonus;

	private short constitutionBonus;

	private short physiqueBonus;

	private short powerBonus;

	private short hpBonus;

	private short mpBonus;

	private short attackBonus;

	private short defenseBonus;

	private short agilityBonus;

	private short criticalBonus;

	private short moveBonus;

	/**
	 * The special tables come from the "special:" section of the same text and are matched by
	 * indexOfSpecialId.
	 */
	private static short[] specialIds;

	static String[] specialNames;

	private static String[] specialDescriptions;

	private static String[] specialTypes;

	static short[][] specialRanges;

	static short[][] specialTargets;

	/**
	 * Three groups of {skillId, x, y} entries; findPosition returns the x and y of the first entry
	 * whose id matches.
	 */
	static short[][][] positions = {
			{ { 1, 93, 37 }, { 2, 63, 82 }, { 3, 123, 82 }, { 4, 24, 136 }, { 5, 161, 136 }, { 6, 123, 136 },
					{ 7, 24, 196 }, { 8, 161, 196 }, { 9, 93, 82 }, { 10, 24, 82 }, { 11, 161, 82 }, { 12, 63, 136 },
					{ 13, 63, 196 }, { 14, 123, 196 } },
			{ { 15, 92, 37 }, { 16, 38, 162 }, { 17, 151, 162 }, { 18, 92, 74 }, { 19, 38, 122 }, { 20, 151, 122 },
					{ 21, 92, 203 }, { 22, 92, 122 }, { 23, 38, 74 }, { 24, 151, 74 }, { 25, 38, 203 },
					{ 26, 151, 203 } },
			{ { 27, 92, 37 }, { 28, 27, 107 }, { 29, 27, 148 }, { 30, 66, 148 }, { 31, 27, 190 }, { 32, 157, 69 },
					{ 33, 157, 107 }, { 34, 157, 148 }, { 35, 157, 190 }, { 36, 109, 217 }, { 37, 66, 69 },
					{ 38, 66, 107 }, { 39, 110, 107 }, { 40, 110, 148 }, { 41, 66, 190 } } };

	/**
	 * Rows of three bytes whose first value runs from 1 to 41, four rows per value, using the same
	 * id range as positions.
	 */
	static byte[][] subSkillTable = { { 1, 1, 1 }, { 1, 6, 9 }, { 1, 2, 2 }, { 1, 5, 3 }, { 2, 1, 1 }, { 2, 6, 12 },
			{ 2, 2, 10 }, { 2, 5, 9 }, { 3, 1, 1 }, { 3, 6, 6 }, { 3, 2, 9 }, { 3, 5, 11 }, { 4, 1, 10 }, { 4, 6, 7 },
			{ 4, 2, 5 }, { 4, 5, 12 }, { 5, 1, 11 }, { 5, 6, 8 }, { 5, 2, 6 }, { 5, 5, 4 }, { 6, 1, 3 }, { 6, 6, 14 },
			{ 6, 2, 12 }, { 6, 5, 5 }, { 7, 1, 4 }, { 7, 6, 10 }, { 7, 2, 8 }, { 7, 5, 13 }, { 8, 1, 5 }, { 8, 6, 11 },
			{ 8, 2, 14 }, { 8, 5, 7 }, { 9, 1, 1 }, { 9, 6, 12 }, { 9, 2, 2 }, { 9, 5, 3 }, { 10, 1, 7 }, { 10, 6, 4 },
			{ 10, 2, 11 }, { 10, 5, 2 }, { 11, 1, 8 }, { 11, 6, 5 }, { 11, 2, 3 }, { 11, 5, 10 }, { 12, 1, 2 },
			{ 12, 6, 13 }, { 12, 2, 4 }, { 12, 5, 6 }, { 13, 1, 12 }, { 13, 6, 2 }, { 13, 2, 7 }, { 13, 5, 14 },
			{ 14, 1, 6 }, { 14, 6, 3 }, { 14, 2, 13 }, { 14, 5, 8 }, { 15, 1, 21 }, { 15, 6, 18 }, { 15, 2, 23 },
			{ 15, 5, 24 }, { 16, 1, 19 }, { 16, 6, 25 }, { 16, 2, 17 }, { 16, 5, 17 }, { 17, 1, 20 }, { 17, 6, 26 },
			{ 17, 2, 16 }, { 17, 5, 16 }, { 18, 1, 15 }, { 18, 6, 22 }, { 18, 2, 23 }, { 18, 5, 24 }, { 19, 1, 23 },
			{ 19, 6, 16 }, { 19, 2, 20 }, { 19, 5, 22 }, { 20, 1, 24 }, { 20, 6, 17 }, { 20, 2, 22 }, { 20, 5, 19 },
			{ 21, 1, 22 }, { 21, 6, 15 }, { 21, 2, 25 }, { 21, 5, 26 }, { 22, 1, 18 }, { 22, 6, 21 }, { 22, 2, 19 },
			{ 22, 5, 20 }, { 23, 1, 25 }, { 23, 6, 19 }, { 23, 2, 24 }, { 23, 5, 18 }, { 24, 1, 26 }, { 24, 6, 20 },
			{ 24, 2, 18 }, { 24, 5, 23 }, { 25, 1, 16 }, { 25, 6, 23 }, { 25, 2, 26 }, { 25, 5, 21 }, { 26, 1, 17 },
			{ 26, 6, 24 }, { 26, 2, 21 }, { 26, 5, 25 }, { 27, 1, 36 }, { 27, 6, 37 }, { 27, 2, 28 }, { 27, 5, 32 },
			{ 28, 1, 27 }, { 28, 6, 29 }, { 28, 2, 33 }, { 28, 5, 38 }, { 29, 1, 28 }, { 29, 6, 31 }, { 29, 2, 30 },
			{ 29, 5, 34 }, { 30, 1, 38 }, { 30, 6, 41 }, { 30, 2, 29 }, { 30, 5, 40 }, { 31, 1, 29 }, { 31, 6, 36 },
			{ 31, 2, 35 }, { 31, 5, 41 }, { 32, 1, 27 }, { 32, 6, 33 }, { 32, 2, 37 }, { 32, 5, 37 }, { 33, 1, 32 },
			{ 33, 6, 34 }, { 33, 2, 39 }, { 33, 5, 28 }, { 34, 1, 33 }, { 34, 6, 35 }, { 34, 2, 40 }, { 34, 5, 29 },
			{ 35, 1, 34 }, { 35, 6, 36 }, { 35, 2, 41 }, { 35, 5, 31 }, { 36, 1, 40 }, { 36, 6, 27 }, { 36, 2, 31 },
			{ 36, 5, 35 }, { 37, 1, 27 }, { 37, 6, 38 }, { 37, 2, 32 }, { 37, 5, 32 }, { 38, 1, 37 }, { 38, 6, 30 },
			{ 38, 2, 28 }, { 38, 5, 39 }, { 39, 1, 32 }, { 39, 6, 40 }, { 39, 2, 38 }, { 39, 5, 33 }, { 40, 1, 39 },
			{ 40, 6, 36 }, { 40, 2, 30 }, { 40, 5, 34 }, { 41, 1, 30 }, { 41, 6, 27 }, { 41, 2, 31 }, { 41, 5, 35 } };

	/**
	 * Three groups of four-byte rows whose first two values are skill ids from the matching
	 * positions group (1–14, 15–26 and 27–41).
	 */
	static byte[][][] linkTable = { { { 1, 2, 3, 1 }, { 1, 3, 4, 1 }, { 1, 9, 2, 1 }, { 2, 4, 2, 1 }, { 2, 10, 3, 4 },
			{ 3, 11, 4, 3 }, { 3, 5, 2, 1 }, { 4, 7, 2, 1 }, { 4, 12, 4, 3 }, { 5, 8, 2, 1 }, { 5, 6, 3, 4 },
			{ 7, 13, 4, 3 }, { 8, 14, 3, 4 } },
			{ { 15, 18, 2, 1 }, { 18, 23, 3, 4 }, { 18, 24, 4, 3 }, { 18, 22, 2, 1 }, { 23, 19, 2, 1 },
					{ 24, 20, 2, 1 }, { 19, 16, 2, 1 }, { 20, 17, 2, 1 }, { 16, 25, 2, 1 }, { 16, 21, 4, 3 },
					{ 17, 21, 3, 4 }, { 17, 26, 2, 1 } },
			{ { 27, 28, 3, 1 }, { 27, 37, 2, 4 }, { 27, 32, 4, 1 }, { 28, 29, 2, 1 }, { 28, 38, 4, 3 },
					{ 29, 30, 4, 3 }, { 29, 31, 2, 1 }, { 31, 41, 4, 3 }, { 31, 36, 2, 3 }, { 32, 33, 2, 1 },
					{ 33, 39, 3, 4 }, { 33, 34, 2, 1 }, { 34, 35, 2, 1 }, { 34, 40, 3, 4 }, { 35, 36, 2, 4 } } };

	/**
	 * Leaves skillId at 0, so indexOfId returns -1 for this instance and the static lookups that
	 * use it give their empty results.
	 */
	public Skill() {
		this.level = 0;
		this.maxLevel = 3;
		Equipment.nextId();
	}

	/**
	 * Copies name, max level, group, target mode and cooldown from the table row; if the id is
	 * unknown these stay at their defaults and maxLevel stays 0.
	 */
	public Skill(int skillId) {
		this.skillId = (byte) skillId;
		this.level = 0;
		Equipment.nextId();
		loadSkills();
		short idx;
		if ((idx = indexOfId(this.skillId)) >= 0) {
			this.name = skillNames[idx];
			this.maxLevel = maxLevels[idx];
			this.group = groups[idx];
			this.targetMode = targetModes[idx];
			this.cooldownRounds = baseCooldowns[idx];
		}
	}

	/**
	 * True once level reaches or passes maxLevel, so an instance with maxLevel 0 is always at its
	 * top level.
	 */
	public final boolean isMaxLevel() {
		if (this.level < this.maxLevel) {
			return false;
		}
		return true;
	}

	/**
	 * Only acts when the actor's stats are ready. One point is taken from statValues[28] and
	 * counted via GameData.addCounter when that value is positive, and the level is raised by one
	 * in either case. The party is then refreshed and the cached description box cleared so the
	 * menu rebuilds its text.
	 */
	public final void levelUp(MapActor mapActor) {
		if (!mapActor.statsReady) {
			return;
		}
		if (mapActor.statValues[28] > 0) {
			mapActor.statValues[28]--;
			GameData.addCounter(4, 1);
		}
		this.level++;
		GameData.refreshParty(new MapActor[] { mapActor });
		MenuScreen.descriptionBox = null;
	}

	/**
	 * Runs its body only while skillNames is null, so later calls cost nothing. If the "skill:"
	 * section is missing, skillNames stays null and every later call reads and parses the file
	 * again.
	 */
	public static void loadSkills() {
		if (skillNames == null) {
			String skillText;
			String[][] skillTable;
			if ((skillTable = TextUtil.parseSection(
					skillText = TextUtil.readText("/bin/sk.txt"),
					"skill:", "end", null, "\t")) != null) {
				// conditions is sized to the row count and written by row index, so it stays
				// aligned even when some rows lack the conditions column.
				conditions = new short[skillTable.length][][];
			}
			// Each array grows by one per row through append. The optional columns 12, 14 and 15
			// are appended only when present, so every row needs them for descriptions, effectIds
			// and baseCooldowns to stay on the same index as skillIds. The byte counter limits the
			// table to 127 rows.
			for (byte i = 0; skillTable != null && i < skillTable.length; i++) {
				skillIds = TextUtil.append(skillIds, TextUtil.parseShort(skillTable[i][0]));
				skillNames = TextUtil.append(skillNames, skillTable[i][1]);
				if (GameConfig.pansShowType > 1) {
					skillIcons = TextUtil.append(skillIcons, TextUtil.splitBytes(skillTable[i][2], ","));
				}
				unlockCosts = TextUtil.append(unlockCosts, TextUtil.parseByte(skillTable[i][3]));
				scriptNumbers = TextUtil.append(scriptNumbers, TextUtil.parseByte(skillTable[i][4]));
				maxLevels = TextUtil.append(maxLevels, TextUtil.parseByte(skillTable[i][5]));
				effectTypes = TextUtil.append(effectTypes, TextUtil.splitBytes(skillTable[i][6], ","));
				groups = TextUtil.append(groups, TextUtil.parseByte(skillTable[i][7]));
				targetModes = TextUtil.append(targetModes, TextUtil.parseByte(skillTable[i][8]));
				triggerKinds = TextUtil.append(triggerKinds, TextUtil.parseByte(skillTable[i][9]));
				effectParams = TextUtil.append(effectParams, TextUtil.splitShorts(skillTable[i][10], ","));
				costParams = TextUtil.append(costParams, TextUtil.splitShorts(skillTable[i][11], ","));
				if (skillTable[i].length >= 13) {
					descriptions = TextUtil.append(descriptions, skillTable[i][12]);
				}
				// A conditions cell of "0" means no conditions and leaves conditions[i] null.
				if (skillTable[i].length >= 14 && !skillTable[i][13].equals("0")) {
					conditions[i] = GameUi.parseShortMatrix(skillTable[i][13], "|", ",");
				}
				if (skillTable[i].length >= 15) {
					effectIds = TextUtil.append(effectIds, TextUtil.parseByte(skillTable[i][14]));
				}
				if (skillTable[i].length >= 16) {
					baseCooldowns = TextUtil.append(baseCooldowns, TextUtil.parseByte(skillTable[i][15]));
				}
			}
			// Parsed from the same text already read above, so the file is read once per load.
			String[][] specialTable = TextUtil.parseSection(
					skillText,
					"special:", "end", null, "\t");
			for (byte i = 0; specialTable != null && i < specialTable.length; i++) {
				specialIds = TextUtil.append(specialIds, TextUtil.parseShort(specialTable[i][0]));
				specialNames = TextUtil.append(specialNames, specialTable[i][1]);
				specialDescriptions = TextUtil.append(specialDescriptions, specialTable[i][2]);
				specialTypes = TextUtil.append(specialTypes, specialTable[i][3]);
				specialRanges = TextUtil.append(specialRanges, TextUtil.splitShorts(specialTable[i][4], ","));
				specialTargets = TextUtil.append(specialTargets, TextUtil.splitShorts(specialTable[i][5], ","));
			}
		}
	}

	/**
	 * Linear search that loads the tables first. It returns -1 for ids of zero or below, before
	 * the tables exist, or when no row matches; the first match wins on duplicates.
	 */
	public static short indexOfId(int skillId) {
		loadSkills();
		short idx = -1;
		for (byte i = 0; skillId > 0 && skillIds != null && i < skillIds.length; i++) {
			if (skillIds[i] == skillId) {
				idx = i;
				break;
			}
		}
		return idx;
	}

	/**
	 * Same search over the special ids, with the same -1 results for non-positive or unmatched
	 * ids.
	 */
	public static short indexOfSpecialId(int specialId) {
		loadSkills();
		short idx = -1;
		for (byte i = 0; specialId > 0 && specialIds != null && i < specialIds.length; i++) {
			if (specialIds[i] == specialId) {
				idx = i;
				break;
			}
		}
		return idx;
	}

	/**
	 * Builds a comma-joined summary: name and level, a top-level marker, the target mode, then the
	 * value for the effect type, cooldown, special effect and, for types 1 and 2, the cost. When
	 * the id is not in the table only the first three parts are returned. The flag parameter is
	 * not read.
	 */
	public final String buildDescription(MapActor mapActor, boolean flag) {
		StringBuffer buf = new StringBuffer();
		short idx = indexOfId(this.skillId);
		buf.append(new StringBuffer().append(this.name).append(this.level).append("级")
				.toString());
		if (isMaxLevel()) {
			buf.append(",已达顶级,");
		}
		if (this.targetMode == 1) {
			buf.append(",单体");
		} else if (this.targetMode == 2) {
			buf.append(",全体");
		}
		if (idx < 0) {
			return buf.toString();
		}
		// Type 1 shows calcPower, type 2 shows calcBonus labelled by sub type (sub types 3 and 4
		// also show duration), and type 3 shows calcScaledValue with the stat that the matching
		// instance getter raises.
		byte typeBase;
		if ((typeBase = getTypeInfo(this.skillId)[0]) == 1) {
			buf.append(new StringBuffer().append(", ")
					.append(MapActor.statNames[2]).append(calcPower(mapActor, this.skillId, this.level,
							(byte) 1))
					.toString());
		} else if (typeBase == 2) {
			byte subType;
			if ((subType = getTypeInfo(this.skillId)[1]) == 1) {
				buf.append(new StringBuffer()
						.append(",加 ").append(MapActor.statNames[0])
						.append(calcBonus(mapActor, this.skillId, this.level))
						.toString());
			} else if (subType == 2) {
				buf.append(new StringBuffer()
						.append(",加 ").append(MapActor.statNames[1])
						.append(calcBonus(mapActor, this.skillId, this.level))
						.toString());
			} else if (subType == 3) {
				buf.append(new StringBuffer()
						.append(",加 ").append(MapActor.statNames[2])
						.append(calcBonus(mapActor, this.skillId, this.level))
						.toString());
				byte turns;
				if ((turns = calcDuration(this.skillId, this.level)) > 0) {
					buf.append(new StringBuffer()
							.append(",持续")
							.append(turns)
							.append("回合").toString());
				}
			} else if (subType == 4) {
				buf.append(new StringBuffer()
						.append(",加 ").append(MapActor.statNames[3])
						.append(calcBonus(mapActor, this.skillId, this.level))
						.toString());
				byte turns;
				if ((turns = calcDuration(this.skillId, this.level)) > 0) {
					buf.append(new StringBuffer()
							.append(",持续")
							.append(turns)
							.append("回合").toString());
				}
			}
		} else if (typeBase == 3) {
			byte subType;
			if ((subType = getTypeInfo(this.skillId)[1]) == 1) {
				buf.append(new StringBuffer()
						.append(",加 ").append(MapActor.statNames[2])
						.append(calcScaledValue(this.skillId, this.level)).toString());
			} else if (subType == 2) {
				buf.append(new StringBuffer()
						.append(",加 ").append(MapActor.statNames[3])
						.append(calcScaledValue(this.skillId, this.level)).toString());
			} else if (subType == 3) {
				buf.append(new StringBuffer()
						.append(",加")
						.append(MapActor.statNames[0])
						.append("上限 ")
						.append(calcScaledValue(this.skillId, this.level))
						.toString());
			} else if (subType == 4) {
				buf.append(new StringBuffer()
						.append(",加")
						.append(MapActor.statNames[1])
						.append("上限 ")
						.append(calcScaledValue(this.skillId, this.level))
						.toString());
			}
		}
		// Uses the instance cooldown, which may differ from the table value after load.
		if (this.cooldownRounds > 0) {
			buf.append(new StringBuffer()
					.append(",冷却")
					.append(this.cooldownRounds)
					.append("回合").toString());
		}
		byte effectId;
		short specialIdx;
		if ((effectId = effectIds[idx]) > 0
				&& (specialIdx = indexOfSpecialId(effectId)) >= 0) {
			buf.append(new StringBuffer()
					.append(",特效： ").append(specialNames[specialIdx]).toString());
		}
		// Type 3 skills carry no cost line; their value is applied through the instance getters.
		if (typeBase == 1 || typeBase == 2) {
			buf.append(new StringBuffer()
					.append(",消耗 ")
					.append(MapActor.statNames[1])
					.append(calcMpCost(mapActor, this.skillId, this.level, (byte) 1)).toString());
		}
		return buf.toString();
	}

	/**
	 * Computes base + step*level + (pct + pctStep*level)*stat/100, where type 1 uses the battle
	 * max MP and type 2 uses owner.stats[3]; any other type uses a stat of 0. For type 1 the
	 * actor's reduction percent is then taken off. Example: params {10,5,20,4}, level 2, stat 150
	 * gives 20 + 28*150/100 = 62, and a 25 percent reduction leaves 62 - 15 = 47.
	 */
	public static int calcMpCost(MapActor mapActor, short skillId, byte level, byte type) {
		short idx = indexOfId(skillId);
		int result = 0;
		if (idx >= 0 && costParams[idx].length >= 4) {
			int stat = 0;
			if (type == 1) {
				stat = mapActor.computeBattleMaxMp();
			} else if (type == 2) {
				stat = mapActor.owner.stats[3];
			}
			result = 0 + costParams[idx][0] + costParams[idx][1] * level
					+ (costParams[idx][2] + costParams[idx][3] * level) * stat / 100;
			if (type == 1) {
				result -= result * Counter.reductionPercent(mapActor.id) / 100;
			}
		}
		return result;
	}

	/**
	 * Same four-term formula as calcMpCost, over effectParams and with battle attack for type 1 or
	 * owner.stats[4] for type 2, without any reduction. Example: {10,5,20,4}, level 2, attack 150
	 * gives 20 + 42 = 62.
	 */
	public static int calcPower(MapActor mapActor, short skillId, byte level, byte type) {
		short idx = indexOfId(skillId);
		int result = 0;
		if (idx >= 0 && effectParams[idx].length >= 4) {
			int stat = 0;
			if (type == 1) {
				stat = mapActor.computeBattleAttack();
			} else if (type == 2) {
				stat = mapActor.owner.stats[4];
			}
			result = 0 + effectParams[idx][0] + effectParams[idx][1] * level
					+ (effectParams[idx][2] + effectParams[idx][3] * level) * stat / 100;
		}
		return result;
	}

	/**
	 * Four-term formula on computePower plus battle attack divided by effectParams[4]; rows need
	 * five values. Example: {5,2,10,0,50}, level 3, power 80, attack 200 gives 11 + 8 + 4 = 23.
	 */
	public static int calcBonus(MapActor mapActor, short skillId, byte level) {
		short idx = indexOfId(skillId);
		int result = 0;
		if (idx >= 0 && effectParams[idx].length >= 5) {
			result = 0 + (effectParams[idx][0] + effectParams[idx][1] * level
					+ (effectParams[idx][2] + effectParams[idx][3] * level) * mapActor.computePower() / 100
					+ mapActor.computeBattleAttack() / effectParams[idx][4]);
		}
		return result;
	}

	/**
	 * effectParams[5] plus level divided by effectParams[6], using integer division. Example:
	 * [5]=2, [6]=3, level 4 gives 2 + 1 = 3 turns; rows with fewer than seven values give 0.
	 */
	public static byte calcDuration(short skillId, byte level) {
		short idx = indexOfId(skillId);
		byte result = 0;
		if (idx >= 0 && effectParams[idx].length >= 7) {
			result = (byte) (0 + (effectParams[idx][5] + level / effectParams[idx][6]));
		}
		return result;
	}

	/**
	 * Quadratic in level that ignores the actor: p0 + p1*L + p2*L*L/10, with the multiplication
	 * done before the division. Example: {10,4,5}, level 3 gives 10 + 12 + 45/10 = 26.
	 */
	private static int calcScaledValue(short skillId, byte level) {
		short idx;
		int result = 0;
		if ((idx = indexOfId(skillId)) >= 0
				&& effectParams[idx].length >= 3) {
			result = 0
					+ (effectParams[idx][0] + effectParams[idx][1] * level + effectParams[idx][2] * level * level / 10);
		}
		return result;
	}

	/**
	 * Returns {type, sub type}. Type 1 always gets sub type 0, types 2 and 3 return the table row
	 * itself rather than a new array, and unknown ids or other types give {0, 0}.
	 */
	public static byte[] getTypeInfo(short skillId) {
		byte[] result = { 0, 0 };
		short idx;
		if ((idx = indexOfId(skillId)) >= 0) {
			byte typeBase;
			if ((typeBase = effectTypes[idx][0]) == 1) {
				result = new byte[] { typeBase, 0 };
			} else if (typeBase == 2 || typeBase == 3) {
				result = effectTypes[idx];
			}
		}
		return result;
	}

	/**
	 * Searches every group and returns the first match shifted by (-8, -34). Example: skill 1 at
	 * (93, 37) gives {85, 3}. Returns null when the id is absent.
	 */
	public static short[] findPosition(int skillId) {
		if (positions != null) {
			for (byte i = 0; i < positions.length; i++) {
				for (byte j = 0; positions[i] != null
						&& j < positions[i].length; j++) {
					if (positions[i][j][0] == skillId) {
						return new short[] { (short) (positions[i][j][1] - 8), (short) (positions[i][j][2] - 34) };
					}
				}
			}
		}
		return null;
	}

	/**
	 * Returns the second value of the first type-1 condition, which drawDetails resolves with
	 * GameData.indexOfItem; returns 0 when the skill has no such condition.
	 */
	public static short getLearnRequirement(short skillId) {
		short result = 0;
		loadSkills();
		short idx;
		if (conditions != null && (idx = indexOfId(skillId)) >= 0 && conditions[idx] != null) {
			for (byte i = 0; i < conditions[idx].length; i++) {
				if (conditions[idx][i] != null && conditions[idx][i].length >= 2 && conditions[idx][i][0] == 1) {
					return conditions[idx][i][1];
				}
			}
			return result;
		}
		return result;
	}

	/**
	 * Collects {skill id, level} pairs from every type-3 condition in table order; returns null
	 * when there are none, which meetsRequirements treats as no requirement.
	 */
	private static short[][] getUpgradeRequirements(short skillId) {
		short[][] result = null;
		loadSkills();
		short idx;
		if (conditions != null && (idx = indexOfId(skillId)) >= 0 && conditions[idx] != null) {
			for (byte i = 0; i < conditions[idx].length; i++) {
				if (conditions[idx][i] != null && conditions[idx][i].length >= 2 && conditions[idx][i][0] == 3) {
					result = TextUtil.append(result, new short[] { conditions[idx][i][1],
							conditions[idx][i][2] });
				}
			}
		}
		return result;
	}

	/**
	 * Fails as soon as one prerequisite skill is missing from the actor or below its required
	 * level; true when all pass or none exist.
	 */
	public static boolean meetsRequirements(MapActor mapActor, short skillId) {
		short[][] reqs;
		if ((reqs = getUpgradeRequirements(skillId)) != null) {
			for (byte i = 0; i < reqs.length; i++) {
				short idx;
				if ((idx = GameData.indexOfSkill(mapActor.skills, reqs[i][0])) < 0) {
					return false;
				}
				if (mapActor.skills[idx].level < reqs[i][1]) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Returns 0 for unknown ids, the same as an instance built by the no-argument constructor.
	 */
	public static byte getGroup(int skillId) {
		short idx;
		if ((idx = indexOfId(skillId)) >= 0) {
			return groups[idx];
		}
		return 0;
	}

	/**
	 * Fills a text box with the skill's icon, name line, description, current and next-level
	 * values, cost, extras and learn or upgrade conditions. Whether the actor has learned the
	 * skill (equipIdx >= 0) decides several branches: an unlearned skill uses level 0, the menu's
	 * shared icon image, the table target mode and cooldown, and shows its learn requirement. It
	 * returns early when the box is null or the id is unknown.
	 */
	public static void drawDetails(TextBox textBox, MapActor mapActor, short skillId) {
		if (textBox == null) {
			return;
		}
		short idx;
		if ((idx = indexOfId(skillId)) < 0) {
			return;
		}
		short equipIdx = GameData.indexOfSkill(mapActor.skills, skillId);
		byte level = 0;
		if (equipIdx >= 0) {
			level = mapActor.skills[equipIdx].level;
		}
		byte icon = 0;
		if (skillIcons != null) {
			icon = skillIcons[idx][0];
		}
		// getIconData is read even when skillIcons is null, with icon left at 0.
		byte frameHeight = Equipment.getIconData(icon)[1];
		Image iconImage = null;
		if (skillIcons != null) {
			if (equipIdx < 0) {
				iconImage = Game.session.menu.iconImage;
			} else {
				iconImage = Equipment.loadIcon(icon);
			}
			textBox.addImage(iconImage,
					Equipment.getIconData(icon)[0], frameHeight,
					(byte) (skillIcons[idx][1] - 1));
		}
		StringBuffer baseBuf = new StringBuffer();
		baseBuf.append(skillNames[idx]);
		if (equipIdx >= 0) {
			baseBuf.append(new StringBuffer()
					.append(level)
					.append("级")
					.toString());
			// Type 3 skills get no target-mode label, since they only change the instance's
			// derived stats.
			if (getTypeInfo(skillId)[0] != 3) {
				baseBuf.append(mapActor.skills[equipIdx].targetMode == 1 ? "单体"
						: "全体");
			}
		} else if (getTypeInfo(skillId)[0] != 3) {
			baseBuf.append(targetModes[idx] == 1 ? "单体" : "全体");
		}
		textBox.addGradientText(baseBuf.toString(), 457966, 81671);
		textBox.addDivider();
		textBox.addText(descriptions[idx], null, 3618615);
		// Next-level values are computed with level + 1 even at the top level, so the change line
		// still shows a next value there.
		byte typeBase = getTypeInfo(skillId)[0];
		int curVal = 0;
		int nextVal = 0;
		String statName = null;
		if (typeBase == 1) {
			curVal = calcPower(mapActor, skillId, level, (byte) 1);
			nextVal = calcPower(mapActor, skillId, (byte) (level + 1), (byte) 1);
			statName = MapActor.statNames[2];
		} else if (typeBase == 2) {
			byte subType = getTypeInfo(skillId)[1];
			curVal = calcBonus(mapActor, skillId, level);
			nextVal = calcBonus(mapActor, skillId, (byte) (level + 1));
			if (subType == 1) {
				statName = MapActor.statNames[0];
			} else if (subType == 2) {
				statName = MapActor.statNames[1];
			} else if (subType == 3) {
				statName = MapActor.statNames[2];
			} else if (subType == 4) {
				statName = MapActor.statNames[3];
			}
		} else if (typeBase == 3) {
			byte subType = getTypeInfo(skillId)[1];
			curVal = calcScaledValue(skillId, level);
			nextVal = calcScaledValue(skillId, (byte) (level + 1));
			if (subType == 1) {
				statName = MapActor.statNames[2];
			} else if (subType == 2) {
				statName = MapActor.statNames[3];
			} else if (subType == 3) {
				statName = MapActor.statNames[0];
			} else if (subType == 4) {
				statName = MapActor.statNames[1];
			}
		}
		Task.drawValueChange(textBox, statName, curVal, nextVal,
				GameUi.sheetW12, GameUi.w12FrameWidth, GameUi.w12FrameHeight);
		if (typeBase == 1 || typeBase == 2) {
			int curCost = calcMpCost(mapActor, skillId, level, (byte) 1);
			int nextCost = calcMpCost(mapActor, skillId, (byte) (level + 1), (byte) 1);
			Task.drawValueChange(textBox, new StringBuffer()
					.append("耗")
					.append(MapActor.statNames[1]).toString(), curCost, nextCost,
					GameUi.sheetW12, GameUi.w12FrameWidth,
					GameUi.w12FrameHeight);
		}
		StringBuffer extraBuf = new StringBuffer();
		byte subType;
		byte mpTurns;
		// Only type 2 sub types 3 and 4 have a duration, matching buildDescription.
		if (typeBase == 2
				&& ((subType = getTypeInfo(skillId)[1]) == 3 || subType == 4)) {
			if ((mpTurns = calcDuration(skillId, level)) > 0) {
				extraBuf.append(new StringBuffer().append("持续").append(mpTurns)
						.append("回合").toString());
			}
		}
		if (equipIdx < 0) {
			if (baseCooldowns[idx] > 0) {
				extraBuf.append(new StringBuffer()
						.append("|冷却").append(baseCooldowns[idx]).append("回合")
						.toString());
			}
		} else if (mapActor.skills[equipIdx].cooldownRounds > 0) {
			extraBuf.append(new StringBuffer()
					.append("|冷却").append(mapActor.skills[equipIdx].cooldownRounds)
					.append("回合").toString());
		}
		byte effectId;
		short specialIdx;
		if ((effectId = effectIds[idx]) > 0
				&& (specialIdx = indexOfSpecialId(effectId)) >= 0) {
			extraBuf.append(new StringBuffer().append("|特效：").append(specialNames[specialIdx])
					.toString());
		}
		// Extra parts are joined with "|", which is also passed as the separator to addText.
		if (extraBuf.length() > 0) {
			textBox.addText(extraBuf.toString(), "|", 3618615);
		}
		short requiredItem;
		short prereqIdx;
		if (equipIdx < 0 && (requiredItem = getLearnRequirement(skillId)) > 0
				&& (prereqIdx = GameData.indexOfItem(requiredItem)) >= 0) {
			textBox.addText(
					new StringBuffer()
							.append("学习需：")
							.append(GameData.itemNames[prereqIdx])
							.append(GameData.countItem(requiredItem) > 0 ? "（有）"
									: "（无）").toString(), null, 3618615);
		}
		short[][] reqs;
		// For a learned skill, unmet upgrade conditions are listed and the method returns before
		// the level-up cost line. Prerequisites the actor lacks show as not learned, and the
		// others show required and current level.
		if (equipIdx >= 0) {
			if (!meetsRequirements(mapActor, skillId)) {
				if ((reqs = getUpgradeRequirements(skillId)) != null) {
					textBox.addText("需达到以下条件才能升级：", null, 3618615);
					for (byte i = 0; i < reqs.length; i++) {
						short reqIdx;
						if ((reqIdx = indexOfId(reqs[i][0])) >= 0) {
							short slot;
							String reqText;
							if ((slot = GameData.indexOfSkill(
									mapActor.skills, reqs[i][0])) < 0) {
								reqText = new StringBuffer()
										.append(skillNames[reqIdx]).append("(未学习)").toString();
							} else {
								reqText = new StringBuffer()
										.append(skillNames[reqIdx])
										.append(" ")
										.append(reqs[i][1])
										.append("级（当前")
										.append(mapActor.skills[slot].level)
										.append("级）")
										.toString();
							}
							textBox.addText(reqText, null, 3618615);
						}
					}
				}
				return;
			}
			String upText;
			// The cost line reports the statValues[28] counter that levelUp takes one point from.
			if (!mapActor.skills[equipIdx].isMaxLevel()) {
				upText = new StringBuffer()
						.append("升到")
						.append(mapActor.skills[equipIdx].level + 1)
						.append("级需1个").append(MapActor.statNames[12])
						.append("（当前").append(MapActor.statNames[12])
						.append(mapActor.statValues[28])
						.append("点）").toString();
			} else {
				upText = "达到最高等级";
			}
			textBox.addText(upText, null, 3618615);
		}
	}

	/**
	 * Each getter adds base and bonus and truncates the sum to short.
	 */
	public final short getStrength() {
		return (short) (this.strengthBase + this.strengthBonus);
	}

	public final short getConstitution() {
		return (short) (this.constitutionBase + this.constitutionBonus);
	}

	public final short getPhysique() {
		return (short) (this.physiqueBase + this.physiqueBonus);
	}

	public final short getPower() {
		return (short) (this.powerBase + this.powerBonus);
	}

	/**
	 * Physique times 8 plus base and bonus, plus calcScaledValue when the skill is type 3 sub type
	 * 3. Example: physique 5, base 20, bonus 0 gives 60 before the skill value.
	 */
	public final short getMaxHp() {
		short total = (short) (this.hpBase + this.hpBonus + (getPhysique() << 3));
		if (getTypeInfo(this.skillId)[0] == 3
				&& getTypeInfo(this.skillId)[1] == 3) {
			total += calcScaledValue(this.skillId, this.level);
		}
		return total;
	}

	/**
	 * Power times 10 plus base and bonus, plus calcScaledValue for type 3 sub type 4.
	 */
	public final short getMaxMp() {
		short total = (short) (this.mpBase + this.mpBonus + (getPower() * 10));
		if (getTypeInfo(this.skillId)[0] == 3
				&& getTypeInfo(this.skillId)[1] == 4) {
			total += calcScaledValue(this.skillId, this.level);
		}
		return total;
	}

	/**
	 * Strength times 2 plus base and bonus, plus calcScaledValue for type 3 sub type 1.
	 */
	public final short getAttackPower() {
		short total = (short) (this.attackBase + this.attackBonus + (getStrength() << 1));
		if (getTypeInfo(this.skillId)[0] == 3
				&& getTypeInfo(this.skillId)[1] == 1) {
			total += calcScaledValue(this.skillId, this.level);
		}
		return total;
	}

	/**
	 * Constitution times 4 plus base and bonus, plus calcScaledValue for type 3 sub type 2.
	 */
	public final short getDefense() {
		short total = (short) (this.defenseBase + this.defenseBonus + (getConstitution() << 2));
		if (getTypeInfo(this.skillId)[0] == 3
				&& getTypeInfo(this.skillId)[1] == 2) {
			total += calcScaledValue(this.skillId, this.level);
		}
		return total;
	}

	/**
	 * Agility, critical and move speed take no skill value, only base, bonus and half or all of a
	 * primary stat.
	 */
	public final short getAgility() {
		return (short) (this.agilityBase + this.agilityBonus + ((getConstitution() / 2)));
	}

	public final short getCritical() {
		return (short) (this.criticalBase + this.criticalBonus + ((getPower() / 2)));
	}

	public final short getMoveSpeed() {
		return (short) (this.moveBase + this.moveBonus + ((getConstitution())));
	}

	/**
	 * Writes 6 bytes then 24 shorts in the exact order load reads them; the name is not written,
	 * and skillId must fit in a signed byte. Write errors are printed and swallowed, so the output
	 * may end partway.
	 */
	public final void save(DataOutputStream dos) {
		try {
			dos.writeByte(this.skillId);
			dos.writeByte(this.level);
			dos.writeByte(this.maxLevel);
			dos.writeByte(this.group);
			dos.writeByte(this.targetMode);
			dos.writeByte(this.cooldownRounds);
			dos.writeShort(this.strengthScale);
			dos.writeShort(this.strengthBase);
			dos.writeShort(this.constitutionBase);
			dos.writeShort(this.physiqueBase);
			dos.writeShort(this.powerBase);
			dos.writeShort(this.hpBase);
			dos.writeShort(this.mpBase);
			dos.writeShort(this.attackBase);
			dos.writeShort(this.defenseBase);
			dos.writeShort(this.agilityBase);
			dos.writeShort(this.criticalBase);
			dos.writeShort(this.moveBase);
			dos.writeShort(this.extraBonus);
			dos.writeShort(this.strengthBonus);
			dos.writeShort(this.constitutionBonus);
			dos.writeShort(this.physiqueBonus);
			dos.writeShort(this.powerBonus);
			dos.writeShort(this.hpBonus);
			dos.writeShort(this.mpBonus);
			dos.writeShort(this.attackBonus);
			dos.writeShort(this.defenseBonus);
			dos.writeShort(this.agilityBonus);
			dos.writeShort(this.criticalBonus);
			dos.writeShort(this.moveBonus);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * The name is looked up again from the table after the id is read. All other fields come from
	 * the stream, so level, cooldown and target mode keep saved values rather than table values.
	 * On a read error the remaining fields keep their previous values.
	 */
	public final void load(DataInputStream dis) {
		try {
			this.skillId = dis.readByte();
			loadSkills();
			short idx;
			if ((idx = indexOfId(this.skillId)) >= 0) {
				this.name = skillNames[idx];
			}
			this.level = dis.readByte();
			this.maxLevel = dis.readByte();
			this.group = dis.readByte();
			this.targetMode = dis.readByte();
			this.cooldownRounds = dis.readByte();
			this.strengthScale = dis.readShort();
			this.strengthBase = dis.readShort();
			this.constitutionBase = dis.readShort();
			this.physiqueBase = dis.readShort();
			this.powerBase = dis.readShort();
			this.hpBase = dis.readShort();
			this.mpBase = dis.readShort();
			this.attackBase = dis.readShort();
			this.defenseBase = dis.readShort();
			this.agilityBase = dis.readShort();
			this.criticalBase = dis.readShort();
			this.moveBase = dis.readShort();
			this.extraBonus = dis.readShort();
			this.strengthBonus = dis.readShort();
			this.constitutionBonus = dis.readShort();
			this.physiqueBonus = dis.readShort();
			this.powerBonus = dis.readShort();
			this.hpBonus = dis.readShort();
			this.mpBonus = dis.readShort();
			this.attackBonus = dis.readShort();
			this.defenseBonus = dis.readShort();
			this.agilityBonus = dis.readShort();
			this.criticalBonus = dis.readShort();
			this.moveBonus = dis.readShort();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Restores level 0, table target mode and cooldown, and zeroes all bonuses while keeping
	 * bases, maxLevel and group. If the id is unknown, the index -1 throws inside the try, so only
	 * level has been reset when the exception is printed.
	 */
	public final void reset() {
		try {
			this.level = 0;
			short idx = indexOfId(this.skillId);
			this.targetMode = targetModes[idx];
			this.cooldownRounds = baseCooldowns[idx];
			this.extraBonus = 0;
			this.powerBonus = 0;
			this.strengthBonus = 0;
			this.constitutionBonus = 0;
			this.physiqueBonus = 0;
			this.hpBonus = 0;
			this.mpBonus = 0;
			this.attackBonus = 0;
			this.defenseBonus = 0;
			this.agilityBonus = 0;
			this.criticalBonus = 0;
			this.moveBonus = 0;
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Nulls every loaded table so the next lookup reloads from the file through loadSkills, which
	 * tests skillNames; positions, subSkillTable and linkTable are static data and stay as they
	 * are.
	 */
	public static void clearData() {
		specialIds = null;
		skillIds = null;
		specialTypes = null;
		specialDescriptions = null;
		specialNames = null;
		descriptions = null;
		skillNames = null;
		groups = null;
		effectIds = null;
		baseCooldowns = null;
		triggerKinds = null;
		targetModes = null;
		maxLevels = null;
		scriptNumbers = null;
		unlockCosts = null;
		skillIcons = null;
		effectTypes = null;
		specialTargets = null;
		specialRanges = null;
		costParams = null;
		effectParams = null;
		conditions = null;
	}
}
