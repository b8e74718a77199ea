package unnamed;

public class CommandAction2 implements Action {
	
	private String message;
	private int flags;
	private String okAction;
	private String cancelAction;

	CommandAction2(String message, int flags, String okAction,
			String cancelAction) {
		this.message = message;
		this.flags = flags;
		this.okAction = okAction;
		this.cancelAction = cancelAction;
	}
	
	public final boolean execute() {
        org.kalmeo.kuix.core.f.a(message, flags, okAction, cancelAction);
        return true;
    }
	
	public CommandAction2() {
	}
	
	/** Quadratic ease-in-out curve over 750 time units, computed in fixed point. */
	public static int computeOffset(int elapsed, int start, int distance, int duration) {
	    // off is elapsed divided by 375 in fixed point. At 375 the result is start +
	    // distance/2, and at 750 it is start + distance.
	    int off = MathUtil.div(MathUtil.toFixed(elapsed), MathUtil.toFixed(750) >> 1);
	    
	    if (elapsed < 375)
	        return MathUtil.mul(distance >> 1, MathUtil.mul(off, off)) + start;
	    else
	        return MathUtil.mul(-distance >> 1, MathUtil.mul(off - MathUtil.ONE, off - 3 * MathUtil.ONE) - MathUtil.ONE) + start;
	}

}
