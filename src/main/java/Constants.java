public class Constants {
    // milliseconds between two repaints of the game screen
    public static final int FRAME_DELAY = 50;
    // RMS store of the high-score table (records 1-3) and the saved game (record 4)
    public static final String RECORD_STORE_NAME = "DanceGame";
    /**
     * Name box texts; a blank name is stored as Player, as GameTest checks.
     */
    public static final String NAME_COMMAND = "OK";
    public static final String NAME_BOX_TITLE = "ENTER YOUR NAME";
    public static final String NAME_BOX_TEXT = "";
}
