package unnamed;

/**
 * A run of matches: the opponents met so far and the rounds of the current match.
 */
public final class MatchProgress {
    // character ids 0 to 6
    private static final int CHARACTERS = 7;

    public int round;
    public int playerWins;
    public int enemyWins;
    public int stageIndex;
    // the modes that keep a ranking table
    public boolean hasEpilogue;
    private int mode;
    private int player;

    public final void setProgress(final int mode, final int player) {
        this.mode = mode;
        this.player = player;
        this.stageIndex = 0;
        this.round = 0;
        this.playerWins = 0;
        this.enemyWins = 0;
        this.hasEpilogue = mode == 0 || mode == 1;
    }

    /**
     * Mode 0 meets every other character once, in order; the other modes a random other one.
     */
    public final int nextOpponent() {
        int opponent;
        if (this.mode == 0) {
            opponent = this.stageIndex < this.player ? this.stageIndex : this.stageIndex + 1;
        }
        else {
            opponent = ImageLoader.random(0, CHARACTERS - 2);
            if (opponent >= this.player) {
                ++opponent;
            }
        }
        ++this.stageIndex;
        return opponent;
    }

    /**
     * -1 undecided, 0 won, 1 lost, 2 won against the last opponent of mode 0. Modes 1 and 3 take
     * one round win, the others two.
     */
    public final int matchResult() {
        final int wins = this.mode == 1 || this.mode == 3 ? 1 : 2;
        if (this.playerWins >= wins) {
            return this.mode == 0 && this.stageIndex == CHARACTERS - 1 ? 2 : 0;
        }
        if (this.enemyWins >= wins) {
            return 1;
        }
        return -1;
    }
}
