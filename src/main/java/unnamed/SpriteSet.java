/*
 * Parses a binary animation resource into frame sets and named animation sequences. The stream is
 * read in a fixed order: a five-byte header, an optional pair of skipped shorts, a region table,
 * frame sets built on that table, and sequences made of states that each carry effect boxes and
 * areas. Each LayeredSprite receives the full region table, and each state receives the frame-set
 * array. Sequences can be looked up by name, and region IDs can be checked with hasRegion. copy
 * duplicates the sequences but shares the frame sets and the region table.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class SpriteSet 
{
    public final LayeredSprite[] frameSets;
    public final AnimSprite[] sequences;
    /**
     * Each row holds five ints, and its first entry is the ID that hasRegion matches.
     */
    private final int[][] regions;

    // constructor
    private SpriteSet(LayeredSprite[] frameSets, AnimSprite[] sequences, int[][] regions)
    {
        this.frameSets = frameSets;
        this.sequences = sequences;
        this.regions = regions;
    }

    // public static loaders
    public static final SpriteSet load(String resourcePath) throws IOException, IllegalArgumentException
    {
        // A null reader makes every tag a plain UTF string.
        return loadResource(resourcePath, null);
    }

    private static SpriteSet loadResource(String resourcePath, ObjectReader objectReader) throws IOException, IllegalArgumentException
    {
        // The path is resolved through the String class, as in Class.getResourceAsStream.
        InputStream inputStream = resourcePath.getClass().getResourceAsStream(resourcePath);
        return read(inputStream, objectReader);
    }

    // private static reader
    private static SpriteSet read(InputStream inputStream, ObjectReader objectReader) throws IOException, IllegalArgumentException
    {
        DataInputStream dis = new DataInputStream(new BufferedSource(inputStream));
        try
        {
            // The five header bytes are compared in order, and any mismatch throws
            // IllegalArgumentException before anything else is read.
            if ((dis.readByte() & 0xFF) != 136 || dis.readByte() != 65 || dis.readByte() != 78 || dis.readByte() != 84 || (dis.readByte() & 0xFF) != 2)
            {
                throw new IllegalArgumentException("\u52a8\u753b\u6570\u636e\u4e0d\u6b63\u786e\u3002");
            }
            // When the flag is set, the two shorts that follow are read only to keep the stream
            // aligned.
            if (dis.readBoolean())
            {
                dis.readShort();
                dis.readShort();
            }
            int regionCount = dis.readShort();
            int[][] regions = new int[regionCount][5];
            for (int i = 0; i < regions.length; ++i)
            {
                // Each region is read as a short ID followed by four ints.
                regions[i] = new int[] { dis.readShort(), dis.readInt(), dis.readInt(), dis.readInt(), dis.readInt() };
            }
            int frameSetCount = dis.readShort();
            LayeredSprite[] frameSets = new LayeredSprite[frameSetCount];
            for (int i = 0; i < frameSets.length; ++i)
            {
                int frameCount = dis.readShort();
                int[][] frames = new int[frameCount][4];
                for (int j = 0; j < frames.length; ++j)
                {
                    // Each frame is read as a short, two ints and a byte, and every field is
                    // widened to int.
                    frames[j] = new int[] { dis.readShort(), dis.readInt(), dis.readInt(), dis.readByte() };
                }
                frameSets[i] = new LayeredSprite(regions, frames);
            }
            short sequenceCount = dis.readShort();
            AnimSprite[] sequences = new AnimSprite[sequenceCount];
            for (int i = 0; i < sequences.length; ++i)
            {
                String seqName = dis.readUTF();
                Object seqTag = null;
                if (dis.readBoolean())
                {
                    // With a reader, the UTF string is still consumed so that readObject starts at
                    // the next field.
                    if (objectReader == null)
                    {
                        seqTag = dis.readUTF();
                    }
                    else
                    {
                        dis.readUTF();
                        seqTag = objectReader.readObject();
                    }
                }
                ItemState[] states = new ItemState[dis.readShort()];
                for (int j = 0; j < states.length; ++j)
                {
                    short frameSetIndex = dis.readShort();
                    int x = dis.readInt();
                    int y = dis.readInt();
                    long duration = dis.readLong();
                    Object stateTag = null;
                    if (dis.readBoolean())
                    {
                        if (objectReader == null)
                        {
                            stateTag = dis.readUTF();
                        }
                        else
                        {
                            dis.readUTF();
                            stateTag = objectReader.readObject();
                        }
                    }
                    // Each state gets the shared frame-set array, and its offsetX and offsetY are
                    // used by the effect offsets below.
                    states[j] = new ItemState(frameSetIndex, x, y, duration, stateTag, frameSets);
                    // Each box has four ints and an optional label that is read only when its
                    // boolean flag is true.
                    short boxCount = dis.readShort();
                    for (int k = 0; k < boxCount; ++k)
                    {
                        // Buff offsets are stored relative to the state, so offsetX and
                        // offsetY are added to the first two values.
                        states[j].addBuff(new Effect(dis.readInt() + states[j].offsetX, dis.readInt() + states[j].offsetY, dis.readInt(), dis.readInt(), dis.readBoolean() ? dis.readUTF() : null));
                    }
                    // Unlike boxes, every area carries a UTF label with no flag before it.
                    short areaCount = dis.readShort();
                    for (int k = 0; k < areaCount; ++k)
                    {
                        states[j].addDebuff(new Effect(dis.readInt() + states[j].offsetX, dis.readInt() + states[j].offsetY, dis.readInt(), dis.readInt(), dis.readUTF()));
                    }
                }
                sequences[i] = new AnimSprite(states, seqName, seqTag, -1, (short)0, frameSets, null);
            }
            return new SpriteSet(frameSets, sequences, regions);
        }
        finally
        {
            // A failure while closing is swallowed, so any parse exception from the try block
            // still reaches the caller.
            try
            {
                dis.close();
            }
            catch (IOException e) {}
        }
    }

    // public methods
    public final AnimSprite findSequence(String name)
    {
        int i = 0;
        for (int count = sequences.length; i < count; ++i)
        {
            // The search is linear and returns the first sequence with a matching name, or null
            // when none matches.
            if (sequences[i].name.equals(name))
            {
                return sequences[i];
            }
        }
        return null;
    }

    public final boolean hasRegion(int index)
    {
        int i = 0;
        for (int count = regions.length; i < count; ++i)
        {
            if (regions[i][0] == index)
            {
                return true;
            }
        }
        return false;
    }

    // static methods
    private static boolean sameAs(SpriteSet a, Object obj)
    {
        if (!(obj instanceof SpriteSet))
        {
            return false;
        }
        SpriteSet other = (SpriteSet)obj;
        // The region table is not compared; equality rests on the frame sets and the sequences.
        if (a.frameSets.length != other.frameSets.length || a.sequences.length != other.sequences.length)
        {
            return false;
        }
        int i = 0;
        for (int count = a.frameSets.length; i < count; ++i)
        {
            if (!a.frameSets[i].equals(other.frameSets[i]))
            {
                return false;
            }
        }
        i = 0;
        for (int count = a.sequences.length; i < count; ++i)
        {
            if (!AnimSprite.sameAs(a.sequences[i], other.sequences[i]))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Only the sequences are copied through AnimSprite.copyOf; the frame sets and the region table
     * are shared, so a change to either shows in both sets.
     */
    public static SpriteSet copy(SpriteSet a)
    {
        AnimSprite[] seqCopies = new AnimSprite[a.sequences.length];
        for (int i = 0; i < seqCopies.length; ++i)
        {
            seqCopies[i] = AnimSprite.copyOf(a.sequences[i]);
        }
        return new SpriteSet(a.frameSets, seqCopies, a.regions);
    }

    public final boolean equals(Object obj)
    {
        return sameAs(this, obj);
    }
}
