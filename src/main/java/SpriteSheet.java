/**
 * Plain record: unitKinds gives each unit type its movement kind, a row of moveCostTable.
 */
public final class SpriteSheet {

    public byte[] unitKinds;
}
