/*
 * Keeps a player's items in five category lists and, for categories 0 and 1, also files each added
 * item into one of four lists chosen by its equip slot. addItem and addItems add or merge by id,
 * removeItem takes items out or lowers their amount, and findItem, getCount and getBucket read the
 * lists back. An item's level field serves as its stack amount: merging adds to it and partial
 * removal subtracts from it. clear empties the five category lists but leaves the four slot lists
 * as they are.
 */
package unnamed;

import java.util.Vector;

public final class Inventory {

    // 成员变量
    private Vector[] buckets;
    /**
     * The four slot lists are appended to without any id check, so adding the same item twice puts
     * it in a slot list twice.
     */
    public Vector firstGroup;
    public Vector secondGroup;
    public Vector thirdGroup;
    public Vector fourthGroup;

    // 构造方法
    public Inventory() {
        this.buckets = new Vector[]{new Vector(), new Vector(), new Vector(), new Vector(), new Vector()};
        this.firstGroup = new Vector();
        this.secondGroup = new Vector();
        this.thirdGroup = new Vector();
        this.fourthGroup = new Vector();
    }

    /**
     * 添加物品
     * @param item 物品引用
     */
    public final void addItem(Item item) {
        // An item whose id is already in its bucket is merged: for example, an existing level 3
        // plus an incoming level 2 gives 5, and the incoming object itself is never stored in the
        // bucket.
        int type = item.category;
        Vector v = this.buckets[type];
        for (int i = 0; i < v.size(); ++i) {
            Item it = (Item) v.elementAt(i);
            if (it.id.equals(item.id)) {
                it.level += item.level;
                sortIntoGroup(item, type);
                return;
            }
        }
        // Slot filing happens before the bucket insert, and in the merge path as well.
        sortIntoGroup(item, type);
        v.addElement(item);
    }

    // 根据物品装备位置分组
    private void sortIntoGroup(Item item, int type) {
        // Only categories 0 and 1 reach the slot lists; other categories are kept in their bucket
        // alone.
        if (type == 1 || type == 0) {
            DebugLog.logText(23, "add(Item item)" + item.id);
            switch (item.equipSlot) {
                case 1:
                    this.firstGroup.addElement(item);
                    return;
                case 2:
                    this.secondGroup.addElement(item);
                    return;
                case 3:
                    this.thirdGroup.addElement(item);
                    return;
                case 4:
                    this.fourthGroup.addElement(item);
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * 添加多个物品
     * @param items 物品集合
     */
    public final void addItems(Vector items) {
        // The size is read once, so the items vector must not change while it is being added.
        int size = items.size();
        for (int i = 0; i < size; ++i) {
            Item item = (Item) items.elementAt(i);
            DebugLog.logText(63, "addItems--->>" + item.id + "  " + item.level);
            addItem(item);
        }
        DebugLog.logText(63, "addItems--->>end");
    }

    // 移除物品或减少数量，count 为 -1 时整项移除
    public final void removeItem(Item item, int count) {
        int type = item.category;
        Vector v = this.buckets[type];
        // The slot lists are searched by object reference and regardless of category, so a copy
        // with the same id but a different object is not removed here.
        switch (item.equipSlot) {
            case 1:
                this.firstGroup.removeElement(item);
                break;
            case 2:
                this.secondGroup.removeElement(item);
                break;
            case 3:
                this.thirdGroup.removeElement(item);
                break;
            case 4:
                this.fourthGroup.removeElement(item);
                break;
            default:
                break;
        }
        for (int i = 0; i < v.size(); ++i) {
            Item it = (Item) v.elementAt(i);
            if (it.id.equals(item.id)) {
                // A count of -1 drops the whole entry whatever its level.
                if (count == -1) {
                    v.removeElementAt(i);
                    return;
                } else if (it.level > count) {
                    it.level -= count;
                    return;
                } else {
                    // Category 4 entries stay in the bucket at level 0 once used up; every other
                    // category loses the entry.
                    if (it.category != 4) {
                        v.removeElementAt(i);
                        return;
                    }
                    it.level = 0;
                    return;
                }
            }
        }
    }

    /**
     * 查找物品
     * @param id 唯一标识
     * @return 物品引用或null
     */
    public final Item findItem(String id) {
        // Buckets are searched from index 0 upward, so the first match in the lowest category wins
        // if an id appears in several.
        for (int i = 0; i < this.buckets.length; ++i) {
            Vector v = this.buckets[i];
            for (int j = 0; j < v.size(); ++j) {
                Item item = (Item) v.elementAt(j);
                if (item.id.equals(id)) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * 获取某个背包列表
     * @param type 类型索引
     * @return 物品列表引用
     */
    public final Vector getBucket(int type) {
        return this.buckets[type];
    }

    /**
     * 获取某物品数量
     * @param item 物品引用
     * @return 数量
     */
    public final int getCount(Item item) {
        Vector v = this.buckets[item.category];
        for (int i = 0; i < v.size(); ++i) {
            Item it = (Item) v.elementAt(i);
            if (it.id.equals(item.id)) {
                return it.level;
            }
        }
        // Zero is returned both for an absent id and for a category 4 entry that was used up.
        return 0;
    }

    /**
     * 从第 2 类背包中随机选取某类型的一个物品
     * @param type 类型
     * @return 物品引用
     */
    public final Item pickRandom(int type) {
        // Only bucket 2 is searched; the first pass counts the items whose useType matches so that
        // the second pass can return the pick-th of them, counting from 1.
        Vector v = this.buckets[2];
        int count = 0;
        for (int i = 0; i < v.size(); ++i) {
            Item item = (Item) v.elementAt(i);
            if (item.useType == type) count++;
        }
        if (count > 0) {
            // If pick falls outside 1..count, the second pass finds no match and null is returned.
            int pick = MathUtil.randomInt(1, count);
            int curr = 0;
            for (int i = 0; i < v.size(); ++i) {
                Item item = (Item) v.elementAt(i);
                if (item.useType == type && ++curr == pick) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * 清空背包
     */
    public final void clear() {
        for (int i = 0; i < this.buckets.length; ++i) {
            this.buckets[i].removeAllElements();
        }
    }
}
