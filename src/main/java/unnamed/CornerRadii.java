/*
 * Immutable set of four corner sizes, one per corner, plus a shared zero-size corner.
 */
package unnamed;

public final class CornerRadii {
    public final CornerSize topLeft;
    public final CornerSize topRight;
    public final CornerSize bottomRight;
    public final CornerSize bottomLeft;
    public static final FixedCornerSize EMPTY = new FixedCornerSize(0.0f);

    /**
     * Parameter order differs from field order: the second argument is the bottom-left corner,
     * then top-right, then bottom-right.
     */
    public CornerRadii(CornerSize topLeft, CornerSize bottomLeft, CornerSize topRight, CornerSize bottomRight) {
        this.topLeft = topLeft;
        this.topRight = topRight;
        this.bottomRight = bottomRight;
        this.bottomLeft = bottomLeft;
    }
}
