/*
 * Describes one trade by an ID and a kind, with a list of Item entries whose level serves as a
 * quantity. Adding an item whose ID is already listed adds its level to the existing entry instead
 * of making a duplicate. apply with kind 0 crafts: every listed item must be held in at least its
 * level, then the first item's stack is replaced by a new Item with this trade's ID that keeps
 * that stack's level, and the other items are consumed. apply with kind 1 upgrades the held item
 * with this ID by 5 levels for each unit taken from every input.
 */
package unnamed;

import java.util.Vector;

public final class Trade 
{
    // fields
    public final int kind;
    public final String id;
    public final Vector items;

    // constructor
    public Trade(String materialId, int tradeType)
    {
        this.kind = tradeType;
        this.id = materialId;
        this.items = new Vector();
        lookupName();
    }

    // public methods
    public final void addItem(Item item)
    {
        // Matching is by Item ID only, and the incoming level is added to the existing entry.
        for (int i = 0; i < items.size(); ++i)
        {
            Item existing = (Item)items.elementAt(i);
            if (existing.id.equals(item.id))
            {
                existing.level += item.level;
                return;
            }
        }
        items.addElement(item);
    }

    private String lookupName()
    {
        try
        {
            // Each line is expected as ID|name; a line without '|' throws inside substring, which
            // is caught and ends the search with null.
            String[] nameLines = FileUtil.readLines("/str/.str");
            for (int i = 0; i < nameLines.length; ++i)
            {
                if (nameLines[i].substring(0, nameLines[i].indexOf("|")).equals(id))
                {
                    return nameLines[i].substring(nameLines[i].indexOf("|") + 1);
                }
            }
        }
        catch (Exception e) {}
        return null;
    }

    public final String getResultName()
    {
        // For kind 0 the result name is the ID of the first listed item; other kinds return null.
        if (kind == 0)
        {
            return ((Item)items.elementAt(0)).id;
        }
        return null;
    }

    public final boolean apply(PlayerStats stats)
    {
        Item result;
        int i;
        switch (kind)
        {
        case 0:
            i = 0;
            for (int count = items.size(); i < count; ++i)
            {
                Item requirement = (Item)items.elementAt(i);
                // Every requirement is checked before any change, so a failed trade leaves the
                // inventory untouched.
                if (stats.inventory.getCount(requirement) < requirement.level)
                {
                    return false;
                }
            }
            // The first listed item is the base stack, and its level carries over to the output.
            result = stats.inventory.findItem(((Item)items.elementAt(0)).id);
            Item outputItem = new Item(id, 1);
            outputItem.level = result.level;
            stats.inventory.addItem(outputItem);
            stats.inventory.removeItem(result, -1);
            // The loop starts at index 1 because the first item was already handled above.
            for (int i2 = 1; i2 < items.size(); ++i2)
            {
                Item extra = (Item)items.elementAt(i2);
                stats.inventory.removeItem(extra, extra.level);
            }
            return true;
        case 1:
            result = stats.inventory.findItem(id);
            if (result == null)
            {
                return false;
            }
            // minCount becomes the smallest count held of any input; with 3 and 7 held, 3 of each
            // are removed and the level rises by 15.
            int minCount = 99999;
            for (i = 0; i < items.size(); ++i)
            {
                Item input = (Item)items.elementAt(i);
                int count = stats.inventory.getCount(input);
                // A missing input aborts the trade before anything is removed.
                if (count <= 0)
                {
                    return false;
                }
                if (count < minCount)
                {
                    minCount = count;
                }
            }
            for (i = 0; i < items.size(); ++i)
            {
                Item input = (Item)items.elementAt(i);
                stats.inventory.removeItem(input, minCount);
            }
            result.level += 5 * minCount;
            return true;
        default:
            return false;
        }
    }
}
