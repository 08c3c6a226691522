/**
 * Plain holder for per-tile byte arrays, an origin point and a version byte.
 */
public final class LevelData {

    public byte[] tileIds;
    public byte[] tileFlags;
    public byte[] tileOwners;
    public byte[] tileVariants;
    public byte originX;
    public byte originY;
    public byte version;
}
