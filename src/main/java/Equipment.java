/*
 * Equipment definitions are loaded once from the text resource "/bin/equip.txt" into parallel
 * static tables that share one row index, and equipment instances are built whose quality and
 * bonus stats are rolled at construction. indexOfId maps an item id to that row index, and every
 * per-item lookup (base stats, bonuses, slot type, price, requirements, name) goes through it.
 * Instance methods add the rolled bonus fields to the per-instance stats array to give attack,
 * defense, HP, MP and the other derived values; enhance grows that array, and describe renders
 * everything either into a TextBox or into one string. Static suit helpers group worn items by
 * suit and grant suit bonuses at 3, 5 and 8 pieces. clearData drops every loaded table, and the
 * next lookup reloads them.
 */
import javax.microedition.lcdui.Image;

// 装备类 - 游戏中的装备系统
public final class Equipment {
    /**
     * Icon paths come from the "iconPath:" section and are only filled when
     * GameConfig.pansShowType > 1; loadIcon reads them by 1-based id.
     */
    private static String[] iconPaths;
    /**
     * Two bytes per icon, taken from the second and third fields of each iconPath entry and read
     * by getIconData with a 1-based id.
     */
    private static byte[][] iconData;
    /**
     * Read from the "equippro:" section; the constructor uses the first two entries as cumulative
     * thresholds for the quality roll.
     */
    public static byte[] qualityWeights;
    /**
     * Row key of every parallel table: the position of an id here is the index into equipNames,
     * baseStats, prices, requirements and the rest.
     */
    private static short[] itemIds;
    public static String[] equipNames;
    /**
     * Slot type per row, from column 2; enhance branches on it as 1, 2 to 4, or anything else.
     */
    public static byte[] slotTypes;
    /**
     * Eight fixed slot labels that are built in rather than loaded from the file, and clearData
     * leaves them in place.
     */
    static String[] slotNames = { "武器", "衣服", "帽子", "鞋子", "项链", "戒指", "护手", "腰饰" };
    /**
     * Column 3 split on commas: element 0 is the base type (1 feeds calcAttack, 2 feeds
     * calcDefense) and element 1 is the base value that the quality roll scales into baseBonus.
     */
    private static short[][] baseStats;
    /**
     * Column 4 split on commas: element 0 picks which single bonus field is set (1 splits between
     * hpBonus and mpBase, 2 to 10 each pick one field) and element 1 is the amount before quality
     * scaling.
     */
    private static short[][] bonusEffects;
    /**
     * Base of the second rolled stat, given to quality 2 and 3 items.
     */
    private static short[] subBase;
    /**
     * Base of the third rolled stat, given only to quality 3 items.
     */
    private static short[] subBaseAlt;
    public static byte[][] equipIcons;
    public static String[] typeNames;
    /**
     * Column 9 per row, split into rows on "|" and values on ","; assigned by row index.
     */
    public static short[][][] effects;
    private static short[] prices;
    /**
     * Column 11 per row; a row stays null when the column is "0". Type 1 rows are {1, level}; type
     * 2 rows are {2, stat 1..4, minimum value}.
     */
    private static short[][][] requirements;
    private static short[] suitIds;
    private static String[] suitNames;
    /**
     * Per suit, tiers of {stat id, value}; tier 0, 1 and 2 are labelled and granted at 3, 5 and 8
     * pieces. A suit row stays null when its column is "0".
     */
    private static short[][][] suitAttrs;
    /**
     * Item ids that belong to each suit, from column 3 of the suit section.
     */
    private static short[][] suitMembers;
    public short itemId;
    /**
     * Taken from nextId, so every instance built through any constructor gets the next counter
     * value.
     */
    public int serial;
    /**
     * Shared counter behind nextId; it starts at 1 and only grows.
     */
    private static int idCounter = 1;
    /**
     * Number of successful mode-1 enhance calls; it also raises the next enhancement's gain and
     * value.
     */
    public byte enhanceLevel;
    public byte dirtyFlag;
    public static byte enhanceCap = 10;
    /**
     * When false, describe omits the requirement block and checkRequirements returns true without
     * calling canEquip.
     */
    boolean showRequirements = true;
    /**
     * baseStats[index][1] scaled by the quality percentage; calcAttack adds it when the base type
     * is 1, calcDefense when it is 2.
     */
    public short baseBonus;
    /**
     * Sized MapActor.statCount. Slots read here: 0 by calcMaxHp, 1 by calcMaxMp, 2 by calcAttack,
     * 3 by calcDefense, 4 by calcSpeed, 5 by calcAgility, 6 by calcCritical, and 7 to 10 by the
     * four total* methods; enhance adds to 0, 1, 2 or 3.
     */
    short[] stats;
    /**
     * This field through criticalBase hold the single bonus chosen by bonusEffects; at most one is
     * set, except type 1, which sets both hpBonus and mpBase.
     */
    public short strengthBonus;
    public short constitutionBonus;
    public short physiqueBonus;
    public short powerBonus;
    public short hpBonus;
    public short mpBase;
    public short speedBase;
    public short agilityBase;
    public short criticalBase;
    /**
     * Second rolled stat: at most one of these four is nonzero, and only on quality 2 or 3.
     */
    public short subStrength;
    public short subConstitution;
    public short subPhysique;
    public short subPower;
    /**
     * Third rolled stat, quality 3 only. It may land on the same stat as the second roll but is
     * kept in its own field.
     */
    public short thirdStrength;
    public short thirdConstitution;
    public short thirdPhysique;
    public short thirdPower;
    /**
     * 1, 2 or 3 when built by the two-argument constructor and 0 otherwise; describe in box mode
     * needs 1..3 because it indexes qualityColors[quality - 1].
     */
    public byte quality;
    public static final int[] qualityColors = { 16777215, 529136, 16124097 };
    /**
     * Last random stat pick (1..4), or 0 when none was rolled; describe turns it into a name
     * prefix.
     */
    byte specialType;

    /**
     * Builds a blank instance without loading the tables: itemId and quality stay 0 and no bonuses
     * are rolled.
     */
    public Equipment() {
        this.enhanceLevel = 0;
        this.dirtyFlag = 0;
        this.serial = nextId();
        this.stats = new short[MapActor.statCount];
    }

    /**
     * Loads the tables and sets the id, but leaves quality at 0 and every rolled bonus at 0.
     */
    public Equipment(int id) {
        loadData();
        this.enhanceLevel = 0;
        this.dirtyFlag = 0;
        this.itemId = (short) id;
        this.serial = nextId();
        this.stats = new short[MapActor.statCount];

    }

    /**
     * Rolls quality when qualityArg <= 0, then scales the base value and the single bonus by a
     * quality-dependent percentage and, for quality 2 and 3, adds one or two random stats.
     */
    public Equipment(int id, int qualityArg) {
        short index;
        loadData();
        this.itemId = (short) id;
        this.serial = nextId();
        this.stats = new short[MapActor.statCount];

        // Roll is 1..100, or 2..200 after doubling when ItemShop.featureCounter > 0, which pushes
        // more rolls past both thresholds toward quality 3.
        if (qualityArg <= 0) {
            int roll = GameUi.randomInRange(1, 100);
            if (ItemShop.featureCounter > 0) {
                roll <<= 1;
            }

            // Cumulative thresholds: for example, with weights 60 and 30, rolls 1..60 give quality
            // 1, 61..90 quality 2, and anything higher quality 3.
            if (roll <= qualityWeights[0]) {
                this.quality = 1;
            } else if (roll <= qualityWeights[0] + qualityWeights[1]) {
                this.quality = 2;
            } else {
                int rollCopy = roll;
                int total = qualityWeights[0] + qualityWeights[1] + qualityWeights[2];
                this.quality = 3;
            }
        } else {
            this.quality = (byte) qualityArg;
        }
        // Stays 100 when the base row has fewer than two entries or quality is outside 1..3, so
        // the single bonus below is then unscaled.
        short percent = 100;

        // An unknown id leaves every bonus field at 0.
        if ((index = indexOfId(this.itemId)) >= 0) {
            short bonusType;
            if (baseStats[index].length >= 2) {
                if (this.quality == 1) {
                    // For example, base value 40 with a roll of 110 gives 40 × 110 / 100 = 44;
                    // quality 2 uses 125..140 and quality 3 uses 150..165.
                    percent = (short) GameUi.randomInRange(100, 115);
                    this.baseBonus = (short) ((baseStats[index][1] * percent) / 100);
                } else if (this.quality == 2) {
                    percent = (short) GameUi.randomInRange(125, 140);
                    this.baseBonus = (short) ((baseStats[index][1] * percent) / 100);
                } else if (this.quality == 3) {
                    percent = (short) GameUi.randomInRange(150, 165);
                    this.baseBonus = (short) ((baseStats[index][1] * percent) / 100);
                }
            }

            // The same percentage scales the single bonus. For type 1, value 20 at 110% gives a
            // total of 22, split at random: hpBonus gets 0..22 and mpBase gets the rest.
            if ((bonusType = bonusEffects[index][0]) == 1) {
                short total = (short) ((bonusEffects[index][1] * percent) / 100);
                short part = (short) GameUi.randomInRange(0, total);
                short rest = (short) (total - part);
                this.hpBonus = part;
                this.mpBase = rest;
            } else if (bonusType == 2) {
                this.mpBase = (short) ((bonusEffects[index][1] * percent) / 100);
            } else if (bonusType == 3) {
                this.hpBonus = (short) ((bonusEffects[index][1] * percent) / 100);
            } else if (bonusType == 4) {
                this.speedBase = (short) ((bonusEffects[index][1] * percent) / 100);
            } else if (bonusType == 5) {
                this.agilityBase = (short) ((bonusEffects[index][1] * percent) / 100);
            } else if (bonusType == 7) {
                this.constitutionBonus = (short) ((bonusEffects[index][1] * percent) / 100);
            } else if (bonusType == 6) {
                this.strengthBonus = (short) ((bonusEffects[index][1] * percent) / 100);
            } else if (bonusType == 8) {
                this.physiqueBonus = (short) ((bonusEffects[index][1] * percent) / 100);
            } else if (bonusType == 9) {
                this.powerBonus = (short) ((bonusEffects[index][1] * percent) / 100);
            } else if (bonusType == 10) {
                this.criticalBase = (short) ((bonusEffects[index][1] * percent) / 100);
            }

            // Only quality 2 and 3 reach this block.
            if (this.quality != 1 && (this.quality == 2 || this.quality == 3)) {
                byte statPick;
                // Each pick adds the base plus 1..50% of it: subBase 10 with a roll of 30 gives 10
                // + 10 × 30 / 100 = 13.
                if ((statPick = (byte) GameUi.randomInRange(1, 4)) == 1) {
                    this.subStrength = (short) (subBase[index]
                            + scale(subBase[index], GameUi.randomInRange(1, 50), 100));
                } else if (statPick == 2) {
                    this.subConstitution = (short) (subBase[index]
                            + scale(subBase[index], GameUi.randomInRange(1, 50), 100));
                } else if (statPick == 3) {
                    this.subPhysique = (short) (subBase[index]
                            + scale(subBase[index], GameUi.randomInRange(1, 50), 100));
                } else if (statPick == 4) {
                    this.subPower = (short) (subBase[index]
                            + scale(subBase[index], GameUi.randomInRange(1, 50), 100));
                }

                // For quality 3 the second pick overwrites this, so describe shows the prefix of
                // the last roll.
                this.specialType = statPick;
                // The third fields start at 0, so += here gives the same result as assignment.
                if (this.quality == 3) {
                    byte statPick2;
                    if ((statPick2 = (byte) GameUi.randomInRange(1, 4)) == 1) {
                        this.thirdStrength += (short) (subBaseAlt[index]
                                + scale(subBaseAlt[index], GameUi.randomInRange(1, 50), 100));
                    } else if (statPick2 == 2) {
                        this.thirdConstitution += (short) (subBaseAlt[index]
                                + scale(subBaseAlt[index], GameUi.randomInRange(1, 50), 100));
                    } else if (statPick2 == 3) {
                        this.thirdPhysique += (short) (subBaseAlt[index]
                                + scale(subBaseAlt[index], GameUi.randomInRange(1, 50), 100));
                    } else if (statPick2 == 4) {
                        this.thirdPower += (short) (subBaseAlt[index]
                                + scale(subBaseAlt[index], GameUi.randomInRange(1, 50), 100));
                    }
                    this.specialType = statPick2;
                }
            }

            this.enhanceLevel = 0;
            this.dirtyFlag = 0;
        }
    }

    /**
     * Returns the counter before incrementing it, cast to short.
     */
    public static short nextId() {
        return (short) idCounter++;
    }

    /**
     * Fills all tables from one text resource, guarded on equipNames being null so repeat calls do
     * nothing. Rows are added through TextUtil.append, so each parallel array grows by one element
     * per row in the same order. Any exception is printed and swallowed; rows appended before it
     * stay in place.
     */
    public static void loadData() {
        try {
            if (equipNames == null) {
                String text;
                // The equip and suit sections are tab-separated rows; the iconPath section is
                // parsed as "=" key-value entries from the same text.
                String[][] equipRows = TextUtil.parseSection(text = TextUtil.readText("/bin/equip.txt"), "equip:", "end", null, "\t");
                String[][] iconRows = TextUtil.parseKeyValues(text, "iconPath:", "end", "=");
                String[][] suitRows = TextUtil.parseSection(text, "suit:", "end", null, "\t");
                if (iconRows != null) {
                    for (int i = 0; i < iconRows.length; i++) {
                        if (GameConfig.pansShowType > 1) {
                            iconPaths = TextUtil.append(iconPaths, iconRows[i][0]);
                            // Each iconPath entry has three fields: the path, then two byte
                            // values.
                            byte[] pair = { TextUtil.parseByte(iconRows[i][1]), TextUtil.parseByte(iconRows[i][2]) };
                            iconData = TextUtil.append(iconData, pair);
                        }
                    }
                }
                qualityWeights = TextUtil.parseByteSection(text, "equippro:", "end", "=");
                if (equipRows != null) {
                    // These two are sized up front because rows are stored by index and may stay
                    // null.
                    requirements = new short[equipRows.length][][];
                    effects = new short[equipRows.length][][];
                    // Columns: 0 id, 1 name, 2 slot, 3 base stats, 4 single bonus, 5 and 6 sub
                    // bases, 7 icon bytes, 8 type name, 9 effects, 10 price, 11 requirements.
                    for (short row = 0; row < equipRows.length; row++) {
                        itemIds = TextUtil.append(itemIds, TextUtil.parseShort(equipRows[row][0]));
                        equipNames = TextUtil.append(equipNames, equipRows[row][1]);
                        slotTypes = TextUtil.append(slotTypes, TextUtil.parseByte(equipRows[row][2]));
                        baseStats = TextUtil.append(baseStats, TextUtil.splitShorts(equipRows[row][3], ","));
                        bonusEffects = TextUtil.append(bonusEffects, TextUtil.splitShorts(equipRows[row][4], ","));
                        subBase = TextUtil.append(subBase, TextUtil.parseShort(equipRows[row][5]));
                        subBaseAlt = TextUtil.append(subBaseAlt, TextUtil.parseShort(equipRows[row][6]));
                        if (GameConfig.pansShowType > 1) {
                            // Icon bytes are kept only when pansShowType > 1, so equipIcons can be
                            // null while the other tables are filled.
                            equipIcons = TextUtil.append(equipIcons, TextUtil.splitBytes(equipRows[row][7], ","));
                        }
                        typeNames = TextUtil.append(typeNames, equipRows[row][8]);
                        effects[row] = TextUtil.parseShortMatrix(equipRows[row][9], "|", ",");
                        prices = TextUtil.append(prices, TextUtil.parseShort(equipRows[row][10]));
                        // "0" means no requirements; the row stays null and canEquip then returns
                        // true.
                        if (!equipRows[row][11].equals("0")) {
                            requirements[row] = TextUtil.parseShortMatrix(equipRows[row][11], "|", ",");
                        }
                    }
                }
                if (suitRows != null) {
                    // Suit columns: 0 suit id, 1 name, 2 tiered attributes ("0" for none), 3
                    // member item ids.
                    suitAttrs = new short[suitRows.length][][];
                    for (short row = 0; row < suitRows.length; row++) {
                        suitIds = TextUtil.append(suitIds, TextUtil.parseShort(suitRows[row][0]));
                        suitNames = TextUtil.append(suitNames, suitRows[row][1]);
                        if (!suitRows[row][2].equals("0")) {
                            suitAttrs[row] = TextUtil.parseShortMatrix(suitRows[row][2], "|", ",");
                        }
                        suitMembers = TextUtil.append(suitMembers, TextUtil.splitShorts(suitRows[row][3], ","));
                    }
                }
            }
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Linear scan that lazily loads the tables. It returns -1 for an id of 0 or below, for an id
     * it cannot find, or when the tables are still empty after loading.
     */
    public static short indexOfId(int id) {
        if (itemIds == null) {
            loadData();
        }
        short index = -1;
        for (short pos = 0; id > 0 && itemIds != null && pos < itemIds.length; pos++) {
            if (itemIds[pos] == id) {
                index = pos;
                break;
            }
        }

        return index;
    }

    /**
     * Same lookup as indexOfId, but over suit ids.
     */
    private static short indexOfSuit(int id) {
        if (suitIds == null) {
            loadData();
        }
        short index = -1;
        for (short pos = 0; id > 0 && suitIds != null && pos < suitIds.length; pos++) {
            if (suitIds[pos] == id) {
                index = pos;
                break;
            }
        }

        return index;
    }

    /**
     * Every requirement row must pass; a failing row returns false at once, and rows of other
     * types are skipped. No row, or an unknown item, returns true.
     */
    public final boolean canEquip(MapActor actor) {
        short index;
        byte reqType;
        if ((index = indexOfId(this.itemId)) >= 0 && requirements != null && requirements[index] != null) {
            short[][] reqs = requirements[index];
            for (int i = 0; i < reqs.length; i++) {
                if ((reqType = (byte) reqs[i][0]) == 1) {
                    // Type 1 compares against actor.statValues[0], which describe labels as
                    // character level.
                    if (actor.statValues[0] < reqs[i][1]) {
                        return false;
                    }
                } else if (reqType == 2) {
                    // Type 2 subtypes 1 to 4 map to the actor's computed strength, constitution,
                    // physique and power.
                    byte reqSub = (byte) reqs[i][1];
                    short reqValue = reqs[i][2];
                    if (reqSub == 1) {
                        if (actor.computeStrength() < reqValue) {
                            return false;
                        }
                    } else if (reqSub == 2) {
                        if (actor.computeConstitution() < reqValue) {
                            return false;
                        }
                    } else if (reqSub == 3) {
                        if (actor.computePhysique() < reqValue) {
                            return false;
                        }
                    } else if (reqSub == 4) {
                        if (actor.computePower() < reqValue) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Enhancement slot 7 plus the single, second and third rolled values; the other three totals
     * follow the same pattern for slots 8, 9 and 10.
     */
    public final int totalStrength() {
        return this.stats[7] + this.strengthBonus + this.subStrength + this.thirdStrength;
    }

    public final int totalConstitution() {
        return this.stats[8] + this.constitutionBonus + this.subConstitution + this.thirdConstitution;
    }

    public final int totalPhysique() {
        return this.stats[9] + this.physiqueBonus + this.subPhysique + this.thirdPhysique;
    }

    public final int totalPower() {
        return this.stats[10] + this.powerBonus + this.subPower + this.thirdPower;
    }

    /**
     * Needs itemId in the table, since a -1 index is not guarded. With base type 1: baseBonus 44,
     * stats[2] 6 and strength 5 give 44 + 6 + 10 = 60; other items give only twice the strength.
     */
    public final int calcAttack() {
        short index = indexOfId(this.itemId);
        return baseStats[index][0] == 1 ? this.baseBonus + this.stats[2] + (this.totalStrength() << 1)
                : this.totalStrength() << 1;
    }

    /**
     * With base type 2 adds baseBonus and stats[3]; every item adds four times the constitution,
     * for example 3 gives 12.
     */
    public final int calcDefense() {
        short index = indexOfId(this.itemId);
        return baseStats[index][0] == 2 ? this.baseBonus + this.stats[3] + (this.totalConstitution() << 2)
                : this.totalConstitution() << 2;
    }

    /**
     * Eight times the physique plus the rolled HP and stats[0]; for example, physique 2 with
     * hpBonus 10 gives 26 when stats[0] is 0.
     */
    public final int calcMaxHp() {
        return this.hpBonus + this.stats[0] + (this.totalPhysique() << 3);
    }

    /**
     * Ten times the power plus the rolled MP and stats[1].
     */
    public final int calcMaxMp() {
        return this.mpBase + this.stats[1] + this.totalPower() * 10;
    }

    /**
     * Half the constitution, rounded down, so 5 adds 2.
     */
    public final short calcAgility() {
        return (short) (this.agilityBase + this.stats[5] + this.totalConstitution() / 2);
    }

    /**
     * Half the power, rounded down.
     */
    public final short calcCritical() {
        return (short) (this.criticalBase + this.stats[6] + this.totalPower() / 2);
    }

    /**
     * Uses the full constitution, unlike calcAgility, which uses half.
     */
    public final short calcSpeed() {
        return (short) (this.speedBase + this.stats[4] + this.totalConstitution());
    }

    /**
     * Counts gems among the given item ids, then by slot type either only returns a value (mode 0,
     * no state change) or adds stats, raises enhanceLevel and shows a dialog (mode 1, returns 0).
     */
    public final short enhance(short[] items, int mode) {
        byte kind;
        byte count;
        short result = 0;
        StringBuffer buffer;
        (buffer = new StringBuffer()).append("装备强化成功！|");
        byte gemCount = 0;
        for (byte idx = 0; items != null && idx < items.length; idx++) {
            short itemIndex;
            // Only items of type 6 count.
            if ((itemIndex = GameData.indexOfItem(items[idx])) >= 0
                    && GameData.itemTypes[itemIndex] == 6) {
                count = (byte) GameData.itemParams[itemIndex][0];
                byte baseCount = 1;
                // Parameter 13 means the item counts as params[1] gems, so {13, 3} adds 3; any
                // other type-6 item adds 1.
                if (count == 13) {
                    baseCount = (byte) GameData.itemParams[itemIndex][1];
                }
                gemCount = (byte) (gemCount + baseCount);
            }
        }
        // Slot 1 with 2 gems at level 1: mode 0 returns (2 + 1) × 20 = 60; mode 1 adds 9 to
        // stats[2].
        if ((kind = this.getSlotType()) == 1) {
            if (mode == 0) {
                result = (short) ((gemCount + this.enhanceLevel) * 20);
            } else {
                int gain = (gemCount + this.enhanceLevel) * 3;
                this.stats[2] = (short) (this.stats[2] + gain);
                buffer.append(MapActor.statNames[2] + " +" + gain + "|");
            }
        } else if (kind == 2 || kind == 3 || kind == 4) {
            if (mode == 0) {
                result = (short) ((gemCount + this.enhanceLevel) * 10);
            } else {
                int gain = gemCount + (this.enhanceLevel << 1);
                this.stats[3] = (short) (this.stats[3] + gain);
                buffer.append(MapActor.statNames[3] + " +" + gain + "|");
            }
        } else if (mode == 0) {
            result = (short) ((gemCount + this.enhanceLevel) * 20);
        } else {
            // The shift applies to the whole sum, so 2 gems at level 1 give (2 + 1) × 2 = 6, added
            // to both stats[0] and stats[1].
            int gain = gemCount + this.enhanceLevel << 1;
            this.stats[0] = (short) (this.stats[0] + gain);
            this.stats[1] = (short) (this.stats[1] + gain);
            buffer.append(MapActor.statNames[0] + " +" + gain + "|");
            buffer.append(MapActor.statNames[1] + " +" + gain + "|");
        }

        // The level rises after the gain is computed, so each gain uses the level before this
        // enhancement.
        if (mode == 1) {
            this.enhanceLevel++;
            buffer.append("装备强化到+ " + this.enhanceLevel);
            Game.instance.showDialog(buffer.toString(), (byte) 0, 0);
        }

        return result;
    }

    /**
     * In mode 0 with a box, the title and every stat line go to the box, and the returned string
     * holds only the title. Otherwise all lines are appended to the string, separated by "，".
     * Needs itemId in the table, since equipNames[index] is not guarded.
     */
    public final String describe(TextBox box, int mode /* 0: 绘制文本框效果，1：返回字符串 */ ) {
        StringBuffer buffer = new StringBuffer();
        short index = indexOfId(this.itemId);
        if (this.quality == 1) {
            buffer.append("[普通]");
        } else if (this.quality == 2) {
            buffer.append("[精致]");
        } else if (this.quality == 3) {
            buffer.append("[天赐]");
        }

        // Picks 1 to 4 each map to a fixed prefix; 0 adds none.
        if (this.specialType > 0) {
            if (this.specialType == 1) {
                buffer.append("朱雀的");
            } else if (this.specialType == 2) {
                buffer.append("玄武的");
            } else if (this.specialType == 3) {
                buffer.append("青龙的");
            } else if (this.specialType == 4) {
                buffer.append("白虎的");
            }
        }

        buffer.append(equipNames[index]);
        buffer.append("+" + this.enhanceLevel);
        if (mode == 0 && box != null) {
            box.addText(buffer.toString(), null, qualityColors[this.quality - 1]);
        }
        short baseType;
        String text;
        // The base line shows baseBonus plus the enhancement slot that matches the base type:
        // stats[2] for 1, stats[3] for 2.
        if ((baseType = baseStats[index][0]) == 1) {
            text = MapActor.statNames[2] + "+"
                    + (this.baseBonus + this.stats[2]);
            if (mode == 0 && box != null) {
                box.addText(" " + text, null, Counter.colors[0]);
            } else {
                buffer.append("，" + text);
            }
        } else if (baseType == 2) {
            text = MapActor.statNames[3] + "+"
                    + (this.baseBonus + this.stats[3]);
            if (mode == 0 && box != null) {
                box.addText(" " + text, null, Counter.colors[3]);
            } else {
                buffer.append("，" + text);
            }
        }

        String line;
        // Each single-bonus line appears only when its value is above zero.
        if (this.strengthBonus > 0) {
            line = MapActor.statNames[7] + "+" + this.strengthBonus;
            if (mode == 0 && box != null) {
                box.addText(" " + line, null, Counter.colors[0]);
            } else {
                buffer.append("，" + line);
            }
        }
        if (this.constitutionBonus > 0) {
            line = MapActor.statNames[8] + "+" + this.constitutionBonus;
            if (mode == 0 && box != null) {
                box.addText(" " + line, null, Counter.colors[3]);
            } else {
                buffer.append("，" + line);
            }
        }
        if (this.physiqueBonus > 0) {
            line = MapActor.statNames[9] + "+" + this.physiqueBonus;
            if (mode == 0 && box != null) {
                box.addText(" " + line, null, Counter.colors[0]);
            } else {
                buffer.append("，" + line);
            }
        }

        if (this.powerBonus > 0) {
            line = MapActor.statNames[10] + "+" + this.powerBonus;
            if (mode == 0 && box != null) {
                box.addText(" " + line, null, Counter.colors[1]);
            } else {
                buffer.append("，" + line);
            }
        }
        // HP and MP lines include stats[0] and stats[1], so bonuses from enhancement show here
        // even when no HP or MP was rolled.
        if (this.hpBonus + this.stats[0] > 0) {
            line = MapActor.statNames[0] + "+" + (this.hpBonus + this.stats[0]);
            if (mode == 0 && box != null) {
                box.addText(" " + line, null, Counter.colors[0]);
            } else {
                buffer.append("，" + line);
            }
        }
        if (this.mpBase + this.stats[1] > 0) {
            line = MapActor.statNames[1] + "+" + (this.mpBase + this.stats[1]);
            if (mode == 0 && box != null) {
                box.addText(" " + line, null, Counter.colors[1]);
            } else {
                buffer.append("，" + line);
            }
        }
        if (this.speedBase > 0) {
            line = MapActor.statNames[4] + "+" + this.speedBase;
            if (mode == 0 && box != null) {
                box.addText(" " + line, null, Counter.colors[1]);
            } else {
                buffer.append("，" + line);
            }
        }
        if (this.agilityBase > 0) {
            line = MapActor.statNames[5] + "+" + this.agilityBase;
            if (mode == 0 && box != null) {
                box.addText(" " + line, null, Counter.colors[1]);
            } else {
                buffer.append("，" + line);
            }
        }

        if (this.criticalBase > 0) {
            line = MapActor.statNames[6] + "+" + this.criticalBase;
            if (mode == 0 && box != null) {
                box.addText(" " + line, null, Counter.colors[0]);
            } else {
                buffer.append("，" + line);
            }
        }

        // Second rolled stats are shown only for quality 2 or 3.
        if (this.quality == 2 || this.quality == 3) {
            if (this.subStrength > 0) {
                line = MapActor.statNames[7] + "+"
                        + this.subStrength;
                if (mode == 0 && box != null) {
                    box.addText(" " + line, null, Counter.colors[0]);
                } else {
                    buffer.append("，" + line);
                }
            }
            if (this.subConstitution > 0) {
                line = MapActor.statNames[8] + "+"
                        + this.subConstitution;
                if (mode == 0 && box != null) {
                    box.addText(" " + line, null, Counter.colors[3]);
                } else {
                    buffer.append("，" + line);
                }
            }
            if (this.subPhysique > 0) {
                line = MapActor.statNames[9] + "+" + this.subPhysique;
                if (mode == 0 && box != null) {
                    box.addText(" " + line, null, Counter.colors[0]);
                } else {
                    buffer.append("，" + line);
                }
            }
            if (this.subPower > 0) {
                line = MapActor.statNames[10] + "+" + this.subPower;
                if (mode == 0 && box != null) {
                    box.addText(" " + line, null, Counter.colors[1]);
                } else {
                    buffer.append("，" + line);
                }
            }
        }
        // Third rolled stats are shown only for quality 3.
        if (this.quality == 3) {
            if (this.thirdStrength > 0) {
                line = MapActor.statNames[7] + "+"
                        + this.thirdStrength;
                if (mode == 0 && box != null) {
                    box.addText(" " + line, null, Counter.colors[0]);
                } else {
                    buffer.append("，" + line);
                }
            }
            if (this.thirdConstitution > 0) {
                line = MapActor.statNames[8] + "+"
                        + this.thirdConstitution;
                if (mode == 0 && box != null) {
                    box.addText(" " + line, null, Counter.colors[3]);
                } else {
                    buffer.append("，" + line);
                }
            }
            if (this.thirdPhysique > 0) {
                line = MapActor.statNames[9] + "+" + this.thirdPhysique;
                if (mode == 0 && box != null) {
                    box.addText(" " + line, null, Counter.colors[0]);
                } else {
                    buffer.append("，" + line);
                }
            }
            if (this.thirdPower > 0) {
                line = MapActor.statNames[10] + "+" + this.thirdPower;
                if (mode == 0 && box != null) {
                    box.addText(" " + line, null, Counter.colors[1]);
                } else {
                    buffer.append("，" + line);
                }
            }
        }

        short suitIndex;
        // Lists every tier of the item's suit whatever the number of pieces worn, labelled 3/8,
        // 5/8 and 8/8 by tier position; a fourth tier gets no suffix.
        if ((suitIndex = this.findSuit()) >= 0 && suitAttrs != null && suitAttrs[suitIndex] != null) {
            text = "套装属性：";
            if (mode == 0 && box != null) {
                box.addText(text, null, Counter.colors[1]);
            } else {
                buffer.append("，" + text);
            }

            for (byte effectIndex = 0; effectIndex < suitAttrs[suitIndex].length; effectIndex++) {
                short[] attr;
                if ((attr = suitAttrs[suitIndex][effectIndex]) != null && attr.length >= 2) {
                    text = MapActor.statNames[attr[0]] + "+" + attr[1];
                    String fullText = text + "（" + suitNames[suitIndex];
                    if (effectIndex == 0) {
                        fullText = fullText + "3/8）";
                    } else if (effectIndex == 1) {
                        fullText = fullText + "5/8）";
                    } else if (effectIndex == 2) {
                        fullText = fullText + "8/8）";
                    }

                    if (mode == 0 && box != null) {
                        box.addText(" " + fullText, null, Counter.colors[1]);
                    } else {
                        // In string mode the first tier follows the heading directly, and later
                        // tiers are joined with "，".
                        if (effectIndex != 0) {
                            buffer.append("，");
                        }

                        buffer.append(fullText);
                    }
                }
            }
        }

        // Type 1 shows a level; type 2 shows one of the four stat names with its minimum value.
        if (this.showRequirements && index >= 0 && requirements != null && requirements[index] != null) {
            text = "装备需求：";
            if (mode == 0 && box != null) {
                box.addText(text, null, Counter.colors[0]);
            } else {
                buffer.append("，" + text);
            }

            short[][] reqs = requirements[index];
            for (int reqIndex = 0; reqIndex < reqs.length; reqIndex++) {
                byte reqType = (byte) reqs[reqIndex][0];
                if (reqType == 1) {
                    text = "人物等级" + reqs[reqIndex][1];
                } else if (reqType == 2) {
                    byte reqSub = (byte) reqs[reqIndex][1];
                    short reqValue = reqs[reqIndex][2];
                    if (reqSub == 1) {
                        text = MapActor.statNames[7] + reqValue;
                    } else if (reqSub == 2) {
                        text = MapActor.statNames[8] + reqValue;
                    } else if (reqSub == 3) {
                        text = MapActor.statNames[9] + reqValue;
                    } else if (reqSub == 4) {
                        text = MapActor.statNames[10] + reqValue;
                    }
                }

                if (mode == 0 && box != null) {
                    box.addText(" " + text, null, Counter.colors[1]);
                } else {
                    if (reqIndex != 0) {
                        buffer.append("，");
                    }
                    buffer.append(text);
                }
            }
        }

        return buffer.toString();
    }

    /**
     * Returns value × factor / 100, truncated: 7 × 30 / 100 = 2.
     */
    private static int scale(int value, int factor, int div) {
        return value * factor / 100;
    }

    /**
     * Returns 0 for an item that is not in the table.
     */
    public final byte getSlotType() {
        byte level = 0;

        short index;
        if ((index = indexOfId(this.itemId)) >= 0) {
            level = slotTypes[index];
        }

        return level;
    }

    public final boolean checkRequirements(MapActor actor) {
        boolean ok = true;
        if (this.showRequirements && !this.canEquip(actor)) {
            ok = false;
        }
        return ok;
    }

    /**
     * Quality 1 halves the price, 2 keeps it, 3 adds half, and 0 keeps it. The extra +50% is
     * applied on top, so 100 at quality 3 becomes 150 and then 225.
     */
    public final short getPrice() {
        short price = 0;

        short index;
        if ((index = indexOfId(this.itemId)) >= 0) {
            price = prices[index];
        }

        switch (this.quality) {
        case 1:
            price = (short) (price / 2);
            break;
        case 2:
            break;
        case 3:
            price = (short) (price + price / 2);
        }

        if (ItemShop.featureThreeUnlocked) {
            price = (short) (price + price / 2);
        }

        return price;
    }

    /**
     * ids are 1-based; returns null when icons were not loaded or id is 0 or below.
     */
    public static Image loadIcon(int id) {
        Image image = null;
        if (iconPaths != null && id > 0) {
            image = ImageLoader.load(iconPaths[id - 1], 0);
        }
        return image;
    }

    /**
     * Returns a new {0, 0} array when icon data is missing or id is 0 or below.
     */
    public static byte[] getIconData(int id) {
        byte[] pair = { 0, 0 };
        if (iconData != null && id > 0) {
            pair[0] = iconData[id - 1][0];
            pair[1] = iconData[id - 1][1];
        }
        return pair;
    }

    /**
     * Returns the first suit whose member list contains this itemId, or -1.
     */
    private short findSuit() {
        if (suitMembers != null) {
            for (short suit = 0; suit < suitMembers.length; suit++) {
                for (byte j = 0; j < suitMembers[suit].length; j++) {
                    if (this.itemId == suitMembers[suit][j]) {
                        return suit;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * suits holds entries built by buildSuitEffects: [0][0] is the suit id and [1] the worn member
     * ids. The sum covers the active tiers whose stat equals statId, and every active tier line is
     * written to the box when one is given.
     */
    public static int suitBonus(short[][][] suits, byte statId, TextBox box) {
        if (suits == null) {
            if (box != null) {
                box.addText("套装效果：无", null, Counter.colors[1]);
            }
            return 0;
        }
        if (box != null) {
            box.addText("套装效果：", null, Counter.colors[1]);
        }
        int total = 0;
        for (short suitIdx = 0; suitIdx < suits.length; suitIdx++) {
            short suitId;
            short suitIndex;
            if ((suitIndex = indexOfSuit(suitId = suits[suitIdx][0][0])) >= 0
                    && suitAttrs != null && suitAttrs[suitIndex] != null) {
                short pieces = (short) suits[suitIdx][1].length;
                byte bonusCount = 0;
                // Piece count picks the tiers: 8 or more grants all, 5 to 7 grants the first two,
                // 3 or 4 grants the first; for example, 5 pieces grant tiers 0 and 1.
                if (pieces >= 8) {
                    bonusCount = (byte) suitAttrs[suitIndex].length;
                } else if (pieces >= 5) {
                    bonusCount = 2;
                } else if (pieces >= 3) {
                    bonusCount = 1;
                }

                if (bonusCount > 0) {
                    for (byte bonusIdx = 0; bonusIdx < bonusCount; bonusIdx++) {
                        short[] bonus;
                        if ((bonus = suitAttrs[suitIndex][bonusIdx]) != null
                                && bonus.length >= 2) {
                            short bonusStat = bonus[0];
                            short bonusValue = bonus[1];
                            // Values are only summed for the requested stat, but every active tier
                            // is still written to the box.
                            if (bonusStat == statId) {
                                total += bonusValue;
                            }

                            String statLabel = MapActor.statNames[bonusStat] + "+" + bonusValue;
                            String fullLabel = statLabel + "（" + suitNames[suitIndex];
                            if (bonusIdx == 0) {
                                fullLabel = fullLabel + "3/8）";
                            } else if (bonusIdx == 1) {
                                fullLabel = fullLabel + "5/8）";
                            } else if (bonusIdx == 2) {
                                fullLabel = fullLabel + "8/8）";
                            }

                            if (box != null) {
                                box.addText(fullLabel, null, Counter.colors[1]);
                            }
                        }
                    }

                }
            }
        }
        return total;
    }

    /**
     * For each suit, collects the item ids of the given equips that belong to it. Each matching
     * equip is appended, so two equips with the same id count as two pieces.
     */
    public static short[][][] buildSuitEffects(Equipment[] equips) {
        if (equips != null && suitMembers != null) {
            short[][][] result = null;

            for (short suit = 0; suit < suitMembers.length; suit++) {
                short[] members = null;

                for (byte j = 0; j < equips.length; j++) {
                    if (suitMembers[suit] != null && equips[j] != null
                            && TextUtil.contains(suitMembers[suit], equips[j].itemId)) {
                        members = TextUtil.append(members, equips[j].itemId);
                    }
                }

                // Only suits with at least 3 worn pieces yield an entry; the result stays null
                // when none qualify.
                if (members != null && members.length >= 3) {
                    short[][] effect;
                    (effect = new short[2][])[0] = new short[1];
                    effect[0][0] = suitIds[suit];
                    effect[1] = members;
                    result = GameUi.appendShortMatrix(result, effect);
                }
            }

            return result;
        } else {
            return null;
        }
    }

    /**
     * After this, indexOfId and indexOfSuit see null tables and call loadData, which reloads
     * because equipNames is null again.
     */
    public static void clearData() {
        slotTypes = null;
        qualityWeights = null;
        suitIds = null;
        prices = null;
        subBaseAlt = null;
        subBase = null;
        itemIds = null;
        suitNames = null;
        typeNames = null;
        iconPaths = null;
        equipNames = null;
        suitMembers = null;
        bonusEffects = null;
        baseStats = null;
        suitAttrs = null;
        requirements = null;
        effects = null;
        equipIcons = null;
        iconData = null;
    }
}
