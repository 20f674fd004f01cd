/**
 * Shared heading maths for boat sprites: normalizeAngle folds an angle into one turn, and
 * rotateOffset splits a speed along it into offsetX and offsetY through the game's sine and cosine
 * lookups.
 */
public class BoatBase {

    /**
     * One draw flag for each 10-degree heading step, indexed by heading/10.
     */
    public static int frameFlags[] = {
        0, 0, 0, 16654,
        0, 16654, 0, 16654,
        16654, 270, 270, 270,
        16384, 270, 16384, 270,
        16384, 16384, 16384, 24576,
        24576, 8462, 24576, 8462,
        24576, 8462, 8462, 8462, 90,
        90, 8192, 24846,
        8192, 24846, 8192,
        8192};
    /**
     * For each heading step, which of five body images (0..4) to use within a sequence row.
     */
    public static byte bodyFrames[] = {0, 1, 2, 4, 3, 3, 4, 2,
        1, 0, 1, 2, 4, 3, 3, 4,
        2, 1, 0, 1, 2, 4, 3, 3,
        4, 2, 1, 0, 1, 2, 4, 3,
        3, 4, 2, 1};
    public int offsetX = 0;
    public int offsetY = 0;

    /**
     * Folds by one turn only, so 370 gives 10 and -30 gives 330.
     */
    public static int normalizeAngle(int degrees) {
        int result = degrees;
        if (degrees >= 360) {
            result = result - 360;
        } else if (result < 0) {
            result = 360 - Math.abs(result);
        }
        return result;
    }

    public final void rotateOffset(int angle, int speed, GameCanvas game) {
        int normAngle;
        // Each quadrant is rebased to 0..90 and divided by 10 for the lookup index, so 120 gives k
        // = 30 and index 3.
        if ((normAngle = normalizeAngle(angle)) >= 0 && normAngle <= 90) {
            offsetX = game.cosAt(speed, normAngle / 10);
            offsetY = game.sinAt(-1 * speed, normAngle / 10);
        } else if (normAngle >= 90 && normAngle <= 180) {
            int k = 90 - (180 - normAngle);
            offsetX = game.sinAt(speed, k / 10);
            offsetY = game.cosAt(speed, k / 10);
        } else if (normAngle >= 180 && normAngle <= 270) {
            int k = 90 - (270 - normAngle);
            offsetX = game.cosAt(-1 * speed, k / 10);
            offsetY = game.sinAt(speed, k / 10);
        } else if (normAngle >= 270 && normAngle <= 360) {
            int k = 90 - (360 - normAngle);
            offsetX = game.sinAt(-1 * speed, k / 10);
            offsetY = game.cosAt(-1 * speed, k / 10);
        }
    }

    public static final int[] frameSteps = new int[]{2, 2, 6, 6, 6, 6, 6, 6, 4, 4, 0};
    public byte[] dirX = new byte[]{0, -1, -1, 0, 1, 2, 1, 0};
    public byte[] dirY = new byte[]{0, 0, -1, -2, -1, -1, 0, 0};

}
