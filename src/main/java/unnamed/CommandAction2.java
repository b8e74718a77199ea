package unnamed;

public class CommandAction2 implements Action {
	
	private String id;
	private int value;
	private String key;
	private String data;

	CommandAction2(String id, int value, String key,
			String data) {
		this.id = id;
		this.value = value;
		this.key = key;
		this.data = data;
	}
	
	public final boolean execute() {
        org.kalmeo.kuix.core.f.a(id, value, key, data);
        return true;
    }
	
	public CommandAction2() {
	}
	
	/** Quadratic ease-in-out curve over 750 time units, computed in fixed point. */
	public static int computeOffset(int verticalAdjust, int base, int direction, int adjust) {
	    // off is verticalAdjust divided by 375 in fixed point. At 375 the result is base +
	    // direction/2, and at 750 it is base + direction.
	    int off = MathUtil.div(MathUtil.toFixed(verticalAdjust), MathUtil.toFixed(750) >> 1);
	    
	    if (verticalAdjust < 375)
	        return MathUtil.mul(direction >> 1, MathUtil.mul(off, off)) + base;
	    else
	        return MathUtil.mul(-direction >> 1, MathUtil.mul(off - MathUtil.ONE, off - 3 * MathUtil.ONE) - MathUtil.ONE) + base;
	}

}
