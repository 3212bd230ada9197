/*
 * Pairs a resource name with its raw bytes in two public, mutable fields.
 */
package unnamed;

public final class Resource 
{
    // fields
    public String name;
    public byte[] data;

    // constructor
    public Resource(String name, byte[] data)
    {
        this.name = name;
        this.data = data;
    }
}
