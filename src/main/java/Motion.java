/**
 * One motion of a computer boat: a speed along an angle, and the step it gives.
 */
public class Motion {
    public int speed;
    public int angle;
    public int dx;
    public int dy;

    /**
     * Zeroes speed and step, so this motion adds no movement.
     */
    public void reset() {
        speed = angle = dx = dy = 0;
    }
}
