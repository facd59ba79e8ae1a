package app.brick;

/**
 * Marker for the holder that a Brick creates for its row view. BrickListAdapter keeps it in the
 * view's tag and hands it back to the same Brick on bind.
 */
public interface BrickViewHolder {}
