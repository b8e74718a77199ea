/*
 * Data node for a challenge view: it adds the owner's player and game as children and answers key
 * lookups. btnText comes from f.a_14 with ASK_CHL or ACCEPT_CHL, depending on whether the owner is
 * asking; the two howto keys come from the game; any other key yields null.
 */
package unnamed;

final class ChallengeDataProvider extends ComponentNode
{
    private final Hashing owner;
    
    public ChallengeDataProvider(final Hashing owner) {
        this.owner = owner;
        this.addChild(Hashing.getPlayer(owner));
        this.addChild(Hashing.getGame(owner));
    }
    
    protected final Object lookup(final String s) {
        if ("btnText".equals(s)) {
            return org.kalmeo.kuix.core.f.a_14(Hashing.isAsking(owner) ? "ASK_CHL" : "ACCEPT_CHL");
        }
        if ("howtoPlay".equals(s)) {
            return Hashing.getGame(owner).getHelp();
        }
        if ("howtoAttributes".equals(s)) {
            return Hashing.getGame(owner).getDescription();
        }
        // The prefix is stripped before forwarding, e.g. "op.name" asks the opponent for "name".
        if (s.startsWith("op.")) {
            return Hashing.getOpponent(owner).getValue(s.substring("op.".length()));
        }
        return null;
    }
}
