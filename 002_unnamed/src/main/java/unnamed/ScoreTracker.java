package unnamed;

public class ScoreTracker {

    // The level of the game
    private byte level = 0;
    
    // The game stage
    private byte stage = 0;
    
    // The goal score of the current level
    private int goalScore = 10000;
    
    // The player's score
    private int score = 0;
    
    
    public ScoreTracker()
    {
    }

	public byte getLevel() {
		return level;
	}

	public byte getStage() {
		return stage;
	}

	public int getGoalScore() {
		return goalScore;
	}

	public int getScore() {
		return score;
	}

	public void setLevel(byte level) {
		this.level = level;
	}

	public void setStage(byte stage) {
		this.stage = stage;
	}

	public void setGoalScore(int goalScore) {
		this.goalScore = goalScore;
	}

	public void setScore(int score) {
		this.score = score;
	}
    
    
}
