/*
 * One name and score in the table; the default entry has an empty name and score −1, below any
 * real score.
 */
package app.game;

public class ScoreEntry {

    public String name;
    public int score;

    public ScoreEntry() {
        this.name = "";
        this.score = -1;
    }

    public ScoreEntry(String name, int score) {
        this.name = name;
        this.score = score;
    }
}
