/*
 * Keeps an eight-entry high-score table in descending order, plus a seed and a start time, in a
 * private app file per slot. The constructor sets a fresh seed and time, then load overwrites them
 * from the file. If loading fails, the table is reset to blank entries. insertScore places a new
 * score and marks it through lastIndex and highlightIndex, and save writes the same layout that
 * load reads.
 */
package app.game;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class SaveData {
    public int highlightIndex = -1;
    public int lastIndex;
    private ScoreEntry[] entries;
    private String fileName = "boom_save";
    public long seed = 0;
    public long startTime;
    public int state = 0;

    public SaveData(Context context, int slot) {
        if (slot > 0) {
            // Slot 0 uses the base name, while slot 2 uses boom_save2.
            this.fileName += slot;
        }
        clearLastIndex();
        // Random seed from 1 up to about 9.2 × 10^16.
        this.seed = ((long) (Math.random() * 9.223372036854776E16d)) + 1;
        this.startTime = System.currentTimeMillis();
        try {
            load(context);
        } catch (Exception e) {
            // seed and startTime may keep values read before the failure; only the table and
            // lastIndex are reset.
            this.entries = null;
            clearLastIndex();
            resetEntries();
        }
    }

    public void insertScore(int score, String name) {
        int insertIndex = this.entries.length;
        // Scanning down to index 0 leaves insertIndex at the first entry with a lower score, so a
        // tie goes after the existing equal scores. For example, with 50, 40, 30 a new 40 goes to
        // index 2.
        for (int i = insertIndex - 1; i >= 0; i--) {
            if (score > this.entries[i].score) {
                insertIndex = i;
            }
        }
        if (insertIndex < this.entries.length) {
            // Shifts entries from the end down, dropping the last one.
            for (int i2 = this.entries.length - 2; i2 >= insertIndex; i2--) {
                this.entries[i2 + 1] = this.entries[i2];
            }
            this.entries[insertIndex] = new ScoreEntry(name, score);
            this.lastIndex = insertIndex;
            this.highlightIndex = insertIndex;
        }
    }

    public void resetEntries() {
        clearHighlight();
        int i = 0;
        if (this.entries != null) {
            while (i < this.entries.length) {
                this.entries[i] = new ScoreEntry();
                i++;
            }
            return;
        }
        this.entries = new ScoreEntry[8];
        while (i < 8) {
            this.entries[i] = new ScoreEntry();
            i++;
        }
    }

    public boolean hasEntries() {
        // Blank entries hold −1, so the table counts as used only when its top score is above 0.
        return this.entries != null && this.entries.length > 0 && this.entries[0] != null && this.entries[0].score > 0;
    }

    public CharSequence getLastName() {
        if (this.lastIndex < 0) {
            return "";
        }
        return this.entries[this.lastIndex].name;
    }

    public void load(Context context) throws IOException {
        FileInputStream fin = context.openFileInput(this.fileName);
        DataInputStream din = new DataInputStream(fin);
        try {
            // Layout: int lastIndex, long seed, long startTime, then eight pairs of UTF name and
            // int score.
            this.lastIndex = din.readInt();
            this.seed = din.readLong();
            this.startTime = din.readLong();
            this.entries = new ScoreEntry[8];
            for (int i = 0; i < 8; i++) {
                // Java evaluates arguments left to right, so the name is read before the score,
                // matching the order in save.
                this.entries[i] = new ScoreEntry(din.readUTF(), din.readInt());
            }
        } finally {
            din.close();
        }
    }

    public boolean qualifies(int score) {
        clearHighlight();
        // The score must be strictly above the last one. Blank entries hold −1, so any score of 0
        // or more qualifies while the table has blanks, and the highlight is cleared either way.
        return this.entries != null && this.entries.length > 0 && score > this.entries[this.entries.length - 1].score;
    }

    public void save(Context context) throws IOException {
        FileOutputStream fout = context.openFileOutput(this.fileName, Context.MODE_PRIVATE);
        DataOutputStream dout = new DataOutputStream(fout);
        dout.writeInt(this.lastIndex);
        dout.writeLong(this.seed);
        dout.writeLong(this.startTime);
        // load reads exactly eight entries, so the table must keep that length to be read back.
        for (int i = 0; i < this.entries.length; i++) {
            dout.writeUTF(this.entries[i].name);
            dout.writeInt(this.entries[i].score);
        }
        dout.flush();
        dout.close();
    }

    private void clearLastIndex() {
        this.lastIndex = -1;
    }

    public void clearHighlight() {
        this.highlightIndex = -1;
    }

    public ScoreEntry[] getEntries() {
        return this.entries;
    }
}
