/**
 * String ids of the one-time tutorial hints, by hint index (GameScreen3.showHintOnce/showHintWithEffect).
 */
public class HintTable {

    /**
     * Consecutive ids 367 to 424, 58 hints. A hint index is a position here, not an id.
     */
    public static final int[] textIds = {
            367, 368, 369, 370, 371, 372, 373, 374, 375, 376,
            377, 378, 379, 380, 381, 382, 383, 384, 385, 386,
            387, 388, 389, 390, 391, 392, 393, 394, 395, 396,
            397, 398, 399, 400, 401, 402, 403, 404, 405, 406,
            407, 408, 409, 410, 411, 412, 413, 414, 415, 416,
            417, 418, 419, 420, 421, 422, 423, 424
    };
}
