package biz.brarorex.pcng.web.environment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A fixed number of tile strings built for one user, handed out by index. The set remembers which
 * indexes were handed out, so the caller can drop it once every tile was sent. Not thread safe;
 * TileGenerator uses it under its class lock.
 */
class TileSet {

    private final int size;
    private final List<String> tiles;
    private final boolean[] sent;

    TileSet(final int size) {
        this.size = size;
        this.tiles = new ArrayList<>(size);
        this.sent = new boolean[size];
    }

    /**
     * Adds a tile unless the set is already full.
     */
    void addTile(final String tile) {
        if (isNotFull()) {
            tiles.add(tile);
        }
    }

    boolean isNotFull() {
        return tiles.size() < size;
    }

    int tilesRemaining() {
        return size - tiles.size();
    }

    void shuffle(final Random random) {
        Collections.shuffle(tiles, random);
    }

    /**
     * Returns the tile at the index and marks that index as sent. An index with no tile (the set
     * was not filled) gives null but still counts as sent.
     */
    String getTile(final int index) {
        sent[index] = true;
        return index < tiles.size() ? tiles.get(index) : null;
    }

    boolean allSent() {
        for (boolean s : sent) {
            if (!s) {
                return false;
            }
        }
        return true;
    }
}
