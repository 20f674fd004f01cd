/**
 * One push on the player's boat: a length (speed) along an angle, and the offset it gives.
 */
public class Arm {
    public int length;
    public int angle;
    public int deltaX;
    public int deltaY;

    /**
     * Copies all four fields, so both pushes give the same offset until either one changes.
     */
    public void copyFrom(Arm other) {
        length = other.length;
        angle = other.angle;
        deltaX = other.deltaX;
        deltaY = other.deltaY;
    }

    /** Clears the push, so it adds no offset. */
    public void reset() {
        length = angle = deltaX = deltaY = 0;
    }
}
