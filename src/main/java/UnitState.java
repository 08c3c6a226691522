/**
 * Data record for a unit: scalar stats such as hp, attack, team and speed, plus arrays of
 * coordinates, direction bytes and boolean flags that callers must allocate and fill.
 */
public final class UnitState {

    public byte kind;
    public byte level;
    public short[] xs;
    public short[] ys;
    public boolean[] visited;
    public boolean[] reachable;
    public boolean[] blocked;
    public boolean[] attacked;
    public boolean[] moved;
    public byte[] prevDirection;
    public byte[] nextDirection;
    public boolean[] selected;
    public boolean alive;
    public short hp;
    public short maxHp;
    public short attack;
    public short defense;
    public int score;
    public int turn;
    public byte team;
    public short speed;
    public byte ammo;
    public byte range;
    public byte moveCost;

}
