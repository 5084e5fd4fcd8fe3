/**
 * Plays a keyframed animation: `frames` holds three ints per entry (start position, length,
 * delay), and `position` walks through that range while the layers whose `[startX, startX +
 * length)` window covers it are eased, drawn and queried for points. `startLooped` picks an entry
 * and sets `playing`. After that, each `update` call first moves the active layers' points and
 * then adds its argument to `accumulator`, stepping `position` once the entry's delay is reached.
 * Repeats are counted down (-1 loops forever) and play may chain into `nextAnimation`. `reset`
 * returns every field to idle, releases layer point arrays through each layer's engine and drops
 * cache entries stored under `handle`.
 */
public final class AnimationPlayer {

    int handle;
    int[] frames;
    int frameIndex;
    int position;
    int repeatCount;
    int step;
    int accumulator;
    int nextAnimation;
    int loopTarget;
    int offsetX;
    int offsetY;
    boolean playing;
    boolean flipped;
    Layer[] layers;
    private AnimationManager engine;
    int[] buffer;

    public AnimationPlayer(AnimationManager engine) {
        this.engine = engine;
    }

    public final void reset() {
        flipped = false;
        playing = false;

        offsetX = offsetY = 0;

        this.loopTarget = 0;
        nextAnimation = -1;
        accumulator = 0;
        this.step = 0;
        this.repeatCount = 0;
        this.position = 0;
        this.frameIndex = 0;

        this.frames = null;

        // Each layer's point arrays are handed back to its engine with `processAction(..., 0)`
        // before the references are nulled, so the engine sees them while they are still
        // reachable.
        if (this.layers != null) {
            int idx = 0;
            while (idx < this.layers.length) {
                if (this.layers[idx] != null) {
                    Layer layer;
                    (layer = this.layers[idx]).coefficients = null;
                    layer.engine.processAction(layer.drawPoints, 0);
                    layer.drawPoints = null;
                    layer.engine.processAction(layer.sourcePoints, 0);
                    layer.sourcePoints = null;
                    layer.curveMode = 0;
                    layer.length = 0;
                    layer.startX = 0;

                    this.layers[idx] = null;
                }
                idx++;
            }

            this.layers = null;
        }

        GameCore.clearInts(this.buffer);
        this.buffer = null;

        AnimationManager amgr = this.engine;
        int handle = this.handle;
        // Cached entries are keyed by `handle`, so they are removed before `handle` is zeroed at
        // the end.
        if (amgr.animationCache.containsKey(handle)) {
            amgr.animationCache.removeAllByKey(handle);
        }

        this.handle = 0;
    }

    /**
     * `getPoint` is called with `absolute` false, so the other player's offset is already added
     * and this player's origin lands on that point in the same space. If the point is not found,
     * the offsets stay unchanged.
     */
    public final void alignTo(AnimationPlayer layer, int coordId) {
        int[] pt;
        if ((pt = layer.getPoint(coordId, false)) != null) {
            this.offsetX = pt[0];
            this.offsetY = pt[1];
        }
    }

    /**
     * Entries are packed flat, three ints each: for `frameIndex` 2 the start, length and delay sit
     * at `frames[6]`, `frames[7]` and `frames[8]`.
     */
    private final int getFrameStart() {
        return this.frames[this.frameIndex * 3];
    }

    private final int getFrameLength() {
        return this.frames[this.frameIndex * 3 + 1];
    }

    private final int getFrameEnd() {
        return this.getFrameStart() + this.getFrameLength();
    }

    private final int getFrameDelay() {
        return this.frames[this.frameIndex * 3 + 2];
    }

    public final void start(int startFrame, int repeats, int nextAnim) {
        this.startLooped(startFrame, repeats, nextAnim, -1);
    }

    /**
     * Example: `startLooped(2, 3, 5, -1)` jumps to `frames[6]`, plays that entry three times, then
     * starts entry 5 looping forever (`loopTarget` -1 becomes its repeat count). `step` is always
     * 1 here.
     */
    public final void startLooped(int startFrame, int repeats, int nextAnim, int loop) {
        this.frameIndex = startFrame;
        this.repeatCount = repeats;
        this.position = this.getFrameStart();
        this.accumulator = 0;
        this.nextAnimation = nextAnim;
        this.loopTarget = loop;
        playing = true;
        this.step = 1;
    }

    public final void draw(GraphicsContext g) {
        for (int idx = 0; idx < this.layers.length; idx++) {
            if (this.position >= this.layers[idx].startX && this.position < this.layers[idx].startX + this.layers[idx].length) {
                Layer layer = this.layers[idx];
                int adjx = this.offsetX;
                int adjy = this.offsetY;
                boolean flipped = this.flipped;
                layer.engine.draw(g, layer.drawPoints, adjx, adjy, -1, -1, flipped, 20);
            }
        }
    }

    /**
     * The argument is elapsed time added to `accumulator`, not an entry number. Nothing happens
     * while stopped, when `repeatCount` is 0, or when the entry spans a single position; in those
     * cases the layer curves are not advanced either.
     */
    public final void update(int frameIndex) {
        if (!playing) {
            return;
        }
        if (this.repeatCount == 0) {
            return;
        }
        if (this.getFrameLength() == 1) {
            return;
        }
        int idx = 0;
        while (idx < this.layers.length) {
            if (this.position >= this.layers[idx].startX && this.position < this.layers[idx].startX + this.layers[idx].length) {
                Layer layer = this.layers[idx];
                int pos = this.position;
                Layer layer_alias = layer;
                if (layer.coefficients != null) {
                    // move the layer's points along its curve (ease in, ease out or linear)
                    int[] arr0 = layer_alias.drawPoints;
                    int[] arr1 = layer_alias.sourcePoints;
                    int[] arr2 = layer_alias.coefficients;
                    // `t` below is the percent of the layer window already elapsed (0 to 99). At
                    // `t` = 100 all three formulas reach `coefficient / 100`. At the midpoint `t`
                    // = 50, linear gives `c/200`, ease in (`t²`) gives `c/400` and ease out
                    // (`t(200-t)`) gives `c*3/400`. Products are done in `long` so `c*t*t` cannot
                    // overflow `int`.
                    int _pos = pos - layer_alias.startX;
                    int _pos2 = _pos;
                    int _pos3 = _pos2;
                    int _length = layer_alias.length;
                    int __length = _length;
                    int _length2 = __length;
                    long _x = 0L;
                    long _y = 0L;
                    // `drawPoints[1]` is the point count and point `i` keeps x and y at `3+4i` and
                    // `4+4i`. Values are computed from the untouched `sourcePoints` each time, so
                    // repeated updates never compound.
                    int _count = arr0[1];
                    int idx_case = 0;
                    while (idx_case < _count) {
                        long x = (long) arr1[3 + (idx_case << 2)];
                        long y = (long) arr1[4 + (idx_case << 2)];
                        if (layer_alias.curveMode < 0) {
                            long ca = (long) arr2[0];
                            long cb = (long) arr2[1];
                            long t = (long) (_pos3 * 100) / (long) _length2;
                            x = ca * t * t / 1000000L + x;
                            y = cb * t * t / 1000000L + y;
                        } else if (layer_alias.curveMode > 0) {
                            long ca = (long) (-arr2[0]);
                            long cb = (long) (-arr2[1]);
                            long t = (long) (_pos3 * 100) / (long) _length2;
                            x = ca * (t * (t - 200L)) / 1000000L + x;
                            y = cb * (t * (t - 200L)) / 1000000L + y;
                        } else {
                            long ca = (long) arr2[0];
                            long cb = (long) arr2[1];
                            long t = (long) (_pos3 * 100) / (long) _length2;
                            x = ca * t / 10000L + x;
                            y = cb * t / 10000L + y;
                        }
                        arr0[3 + (idx_case << 2)] = (int) x;
                        arr0[4 + (idx_case << 2)] = (int) y;
                        idx_case++;
                    }
                }
            }
            idx++;
        }

        this.accumulator += frameIndex;
        if (this.accumulator < this.getFrameDelay()) {
            return;
        }
        // Only the excess over the delay is carried, and at most one step is taken per call.
        // Example: delay 3 and accumulated 5 gives one step with 2 carried.
        this.accumulator = Math.max(0, this.accumulator - this.getFrameDelay());
        this.position += this.step;
        // Past the entry end: a positive count is decremented. Reaching 0 stops on the last
        // position and may chain `nextAnimation` with `loopTarget` repeats; otherwise it wraps to
        // the start. -1 always wraps. Any other negative count stops and chains without clamping.
        if (this.position >= this.getFrameEnd()) {
            if (this.repeatCount > 0) {
                this.repeatCount--;
                if (this.repeatCount == 0) {
                    this.playing = false;
                    this.position = this.getFrameEnd() - 1;
                    if (this.nextAnimation != -1) {
                        this.start(this.nextAnimation, this.loopTarget, -1);
                    }
                } else {
                    this.position = this.getFrameStart();
                }
            } else if (this.repeatCount == -1) {
                this.position = this.getFrameStart();
            } else {
                this.playing = false;
                if (this.nextAnimation != -1) {
                    this.start(this.nextAnimation, this.loopTarget, -1);
                }
            }
            return;
        }
        // This is the mirror of the end case for a position below the entry start: it wraps to the
        // last position, consuming a repeat if counted, and a count of 0 or any other negative
        // value stops play.
        if (this.position < this.getFrameStart()) {
            if (this.repeatCount > 0) {
                this.repeatCount--;
                this.position = this.getFrameEnd() - 1;
            } else if (this.repeatCount == -1) {
                this.position = this.getFrameEnd() - 1;
            } else {
                this.playing = false;
            }
        }
    }

    /**
     * ORs `hasPointAt` across every layer active at the current position.
     */
    public final boolean containsFrame(int coordId) {
        boolean result = false;
        for (int idx = 0; idx < this.layers.length; idx++) {
            if (this.position >= this.layers[idx].startX && this.position < this.layers[idx].startX + this.layers[idx].length) {
                result |= this.layers[idx].hasPointAt(coordId);
            }
        }
        return result;
    }

    /**
     * The first active layer holding the point wins, and the result is null if none does. With
     * `absolute` false, this player's offsets are added to the coordinates returned by
     * `findFrame`.
     */
    public final int[] getPoint(int coordId, boolean absolute) {
        int[] result = null;
        int i = 0;
        while (result == null && i < this.layers.length) {
            if (this.position >= this.layers[i].startX && this.position < this.layers[i].startX + this.layers[i].length && this.layers[i].hasPointAt(coordId)) {
                Layer l = this.layers[i];
                boolean flipped = this.flipped;
                result = l.engine.findFrame(l.drawPoints, coordId, flipped);
                if (!absolute) {
                    result[0] += this.offsetX;
                    result[1] += this.offsetY;
                }
            }
            i++;
        }
        return result;
    }
}
