/*
 * Keeps per-level scores and times, the sound and vibration flags, a user id, a play count and
 * accumulated play time in one RMS record, and submits a score to an HTTP ranking service on a
 * background thread. Every setter except addPlayTime writes the whole record at once through save,
 * which calls serialize; the constructor reads it back through load and deserialize. submit stores
 * the score and callback in fields and starts a thread. run on that thread calls fetchRank, which
 * builds the query, calls fetch and parses the rank, then hands the rank to the callback's
 * onAction and shows the screen it returns.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordStore;

public final class ScoreStore implements Runnable {
    private static ScoreStore instance = null;
    private RecordStore store;
    /**
     * Levels 1 to 9 use indices 0 to 8 for scores and 9 to 17 for times; -1 marks an unset slot,
     * as load and reset write it.
     */
    public int[] scores = new int[18];
    /**
     * Bit 1 is sound, bit 2 vibration. serialize rebuilds it from the game state on each save, so
     * the getters report the last saved or loaded value.
     */
    private int flags = 3;
    public int userId;
    public long playTime;
    public int playCount;
    /**
     * Accumulates the body inside fetch and is cleared to null before fetch returns.
     */
    protected byte[] responseData = null;
    /**
     * Bytes requested per read in fetch; at 1 the response is read one byte at a time.
     */
    protected int bufferSize = 1;
    /**
     * Written by submit and read by run on the background thread; rank stays -1 until fetchRank
     * returns.
     */
    protected int pendingScore = -1;
    protected int rank = -1;
    protected MenuScreen callback = null;

    public ScoreStore() {
        load();
    }

    /**
     * level is 1-based and must be 1 to 9 to read a score slot.
     */
    public final int getScore(int level) {
        return this.scores[level - 1];
    }

    public final int getTime(int level) {
        return this.scores[9 + (level - 1)];
    }

    /**
     * Adds the stored times for levels 1 to 9, counting unset (-1) entries as 0; times 40, -1 and
     * 25 give 65.
     */
    public final int getTotalScore() {
        int total = 0;
        for (int i = 0; i < 9; i++) {
            int toTime = getTime(i + 1);
            total += toTime != -1 ? toTime : 0;
        }
        return total;
    }

    /**
     * Returns the 1-based position of the first -1 slot in scores, or 18 when none is unset; slots
     * 0 to 2 set and slot 3 unset give 4. The scan runs across the time slots too.
     */
    public final int getFilledCount() {
        int i = 0;
        while (i < this.scores.length) {
            if (this.scores[i] == -1) {
                return i + 1;
            }
            i++;
        }
        return i;
    }

    public final boolean isSoundOn() {
        return (this.flags & 1) == 1;
    }

    public final boolean isVibrationOn() {
        return (this.flags & 2) == 2;
    }

    /**
     * Lazily creates the shared instance, which loads from the record store in its constructor.
     */
    public static final ScoreStore getInstance() {
        if (instance == null) {
            instance = new ScoreStore();
        }
        return instance;
    }

    /**
     * Reads the record whose id is one below getNextRecordID, taken as the last one added. With no
     * records it marks every slot unset and sets userId to 0; any exception leaves the fields as
     * they were.
     */
    public final void load() {
        try {
            if (this.store == null) {
                this.store = RecordStore.openRecordStore("SCORES", true);
            }
            if (this.store != null) {
                if (this.store.getNumRecords() > 0) {
                    int id = this.store.getNextRecordID() - 1;
                    byte[] buffer = this.store.getRecord(id);
                    deserialize(buffer);
                } else {
                    for (int i = 0; i < this.scores.length; i++) {
                        this.scores[i] = -1;
                    }
                    this.userId = 0;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns true only when the write completes; a failing serialize yields null, whose length
     * throws and is caught, giving false.
     */
    public final boolean save() {
        boolean success = false;
        try {
            if (this.store == null) {
                this.store = RecordStore.openRecordStore("SCORES", true);
            }
            if (this.store != null) {
                byte[] bytes = serialize();
                // The first save adds the record; later ones overwrite the same id that load
                // reads.
                if (this.store.getNumRecords() == 0) {
                    this.store.addRecord(bytes, 0, bytes.length);
                } else {
                    this.store.setRecord(this.store.getNextRecordID() - 1, bytes, 0, bytes.length);
                }
                success = true;
            }
        } catch (Exception e) {
        }
        return success;
    }

    /**
     * Each of these setters persists immediately, so every call costs a full record write.
     */
    public final void setScore(int level, int score) {
        this.scores[level - 1] = score;
        save();
    }

    public final void setTime(int level, int time) {
        this.scores[9 + (level - 1)] = time;
        save();
    }

    public final void setUserId(int id) {
        this.userId = id;
        save();
    }

    public final void incrementPlayCount() {
        this.playCount++;
        save();
    }

    /**
     * Only changes memory; the total reaches storage on the next save.
     */
    public final void addPlayTime(long time) {
        this.playTime += time;
    }

    public final void reset() {
        for (int i = 0; i < this.scores.length; i++) {
            this.scores[i] = -1;
        }
        this.userId = 0;
        save();
    }

    /**
     * Record layout, in order: 18 ints of scores, flags, userId, playCount, then playTime as a
     * long, 92 bytes in all; deserialize reads the same order.
     */
    private byte[] serialize() {
        byte[] bytes = null;
        try {
            ByteArrayOutputStream bS = new ByteArrayOutputStream();
            DataOutputStream buffer = new DataOutputStream(bS);
            // Needs the controller's gameState to exist; otherwise the exception is swallowed and
            // null is returned.
            GameScreen2 game = MIDletController.getInstance().gameState;
            for (int i = 0; i < this.scores.length; i++) {
                buffer.writeInt(this.scores[i]);
            }
            // Flags are taken from the current game settings at every save, not from the loaded
            // value.
            this.flags = 0;
            if (game.soundEnabled) {
                this.flags |= 1;
            }
            if (GameScreen2.vibrationEnabled) {
                this.flags |= 2;
            }
            buffer.writeInt(this.flags);
            buffer.writeInt(this.userId);
            buffer.writeInt(this.playCount);
            buffer.writeLong(this.playTime);
            bytes = bS.toByteArray();
            buffer.close();
        } catch (Exception e) {
        }
        return bytes;
    }

    /**
     * A record shorter than 92 bytes stops at the first failing read, leaving the fields read so
     * far updated and the rest unchanged.
     */
    private void deserialize(byte[] bytes) {
        try {
            ByteArrayInputStream bs = new ByteArrayInputStream(bytes);
            DataInputStream buffer = new DataInputStream(bs);
            for (int i = 0; i < this.scores.length; i++) {
                this.scores[i] = buffer.readInt();
            }
            this.flags = buffer.readInt();
            this.userId = buffer.readInt();
            this.playCount = buffer.readInt();
            this.playTime = buffer.readLong();
            buffer.close();
        } catch (Exception e) {
        }
    }

    /**
     * Appends url as the query string of the ranking endpoint and returns the whole body, or null
     * on a non-200 code, a null connection or any exception, even after some bytes were read.
     */
    public final byte[] fetch(String url) {
        byte[] result = null;
        InputStream is = null;
        boolean error = false;
        try {
            HttpConnection con2 = (HttpConnection) Connector.open(new StringBuffer().append("http://scores.example/ranking/rank.php?").append(url).toString());
            if (con2 == null || con2.getResponseCode() != 200) {
                error = true;
            } else {
                is = con2.openInputStream();
                byte[] readBuffer = new byte[this.bufferSize];
                while (true) {
                    int bytesRead = is.read(readBuffer, 0, this.bufferSize);
                    if (bytesRead == -1) {
                        break;
                    }
                    int start = 0;
                    // Each chunk grows responseData to its old length plus bytesRead and copies
                    // the old bytes in front; three one-byte reads give arrays of 1, 2 and 3
                    // bytes.
                    if (this.responseData == null) {
                        this.responseData = new byte[bytesRead];
                    } else {
                        start = this.responseData.length;
                        byte[] temp = this.responseData;
                        this.responseData = new byte[start + bytesRead];
                        System.arraycopy(temp, 0, this.responseData, 0, start);
                    }
                    System.arraycopy(readBuffer, 0, this.responseData, start, bytesRead);
                }
                if (is != null) {
                    is.close();
                }
            }
            if (con2 != null) {
                con2.close();
            }
        } catch (Exception ce) {
            error = true;
        }
        result = this.responseData;
        // Clearing the field keeps the next fetch from appending to this response.
        this.responseData = null;
        return error ? null : result;
    }

    /**
     * screen must be non-null, since run calls its onAction. The request runs on a new thread, so
     * the caller returns at once.
     */
    public final void submit(int score, MenuScreen screen) {
        this.rank = -1;
        this.pendingScore = score;
        this.callback = screen;
        new Thread(this).start();
    }

    /**
     * Runs on the thread started by submit. The callback always runs, with the rank or -1, and its
     * returned screen is shown; a positive rank is also stored as the game's scoreBonus.
     */
    public final void run() {
        // An answer that does not parse leaves rank at the -1 that submit set.
        try {
            this.rank = fetchRank(this.pendingScore);
        } catch (RuntimeException e) {
        }
        if (this.rank > 0) {
            MIDletController.getInstance().gameState.scoreBonus = this.rank;
        }
        MenuScreen menu = this.callback.onAction(this.rank, null);
        MIDletController.getInstance().screenManager.setScene(menu);
    }

    /**
     * Returns -1 without a request when score is 0 or less. The query carries uid (empty until an
     * id is known), aid, lid=1, s as the score, t as playTime divided by 1000 (125400 gives 125),
     * u1 as playCount and u2 as getFilledCount.
     */
    private int fetchRank(int score) {
        int rank = -1;
        if (score > 0) {
            int locUserId = this.userId;
            String urlUserId = locUserId <= 0 ? "" : new StringBuffer().append("").append(locUserId).toString();
            String urlArgs = new StringBuffer().append("uid=").append(urlUserId).toString();
            String urlArgs2 = new StringBuffer().append(urlArgs).append("&aid=").append("YOUR_APP_ID").toString();
            String urlArgs3 = new StringBuffer().append(urlArgs2).append("&lid=1").toString();
            String urlArgs4 = new StringBuffer().append(urlArgs3).append("&s=").append(score).toString();
            String urlArgs5 = new StringBuffer().append(urlArgs4).append("&t=").append(this.playTime / 1000).toString();
            String urlArgs6 = new StringBuffer().append(urlArgs5).append("&u1=").append(this.playCount).toString();
            byte[] response = fetch(new StringBuffer().append(urlArgs6).append("&u2=").append(getFilledCount()).toString());
            if (response == null) {
                return -1;
            }
            // Leading spaces (code 32) are skipped. A body without the *r| marker makes
            // substring(-1) throw, which run catches.
            int offset = 0;
            while (offset < response.length && response[offset] == 32) {
                offset++;
            }
            String resString = new String(response, offset, response.length - offset);
            String resString2 = resString.substring(resString.indexOf("*r|"));
            if (resString2.startsWith("*r|") && !resString2.startsWith("*r|invalidentry")) {
                // 124 is '|' and 126 is '~'. For *r|ok|42|~7| the uid is the text between the
                // second and third bars, 42, and the rank is the digits after '~', 7.
                int pos = resString2.indexOf(124, "*r|".length()) + 1;
                int uidEnd = resString2.indexOf(124, pos);
                String userIdString = resString2.substring(pos, uidEnd);
                // Only a user with no id yet adopts the returned one, which setUserId saves.
                if (locUserId <= 0) {
                    setUserId(Integer.valueOf(userIdString).intValue());
                }
                int rankStart = resString2.indexOf(126) + 1;
                int rankEnd = rankStart;
                int n = resString2.length();
                char c = resString2.charAt(rankEnd);
                // Digits are collected until a non-digit appears or rankEnd reaches n - 1.
                while (c >= '0' && c <= '9') {
                    rankEnd++;
                    if (rankEnd >= n - 1) {
                        break;
                    }
                    c = resString2.charAt(rankEnd);
                }
                String rankString = resString2.substring(rankStart, rankEnd);
                int rank2 = Integer.valueOf(rankString).intValue();
                return rank2;
            }
        }
        return rank;
    }
}
