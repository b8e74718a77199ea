/*
 * Compares a character head before and after a change and exposes the difference through lookup
 * keys. lvlUp and lvlPrgUp pass the old and new level or level progress to formatValue, and
 * lvlPrgVis tells whether the level stayed the same. Every other key is answered by the after
 * state.
 */
package unnamed;

import org.kalmeo.kuix.core.f;

public final class LevelUpRow extends ValueFormatter {
   private CharacterHead before;
   private CharacterHead after;

   public LevelUpRow(CharacterHead before, CharacterHead after) {
      this.before = before;
      this.after = after;
   }

   protected final Object lookup(String key) {
      if ("lvlUp".equals(key)) {
         return this.formatValue(false, this.before.getLevel(), this.after.getLevel());
      } else if ("lvlPrgUp".equals(key)) {
         return this.formatValue(true, this.before.getLevelProgress(), this.after.getLevelProgress());
      } else {
         if ("lvlPrgVis".equals(key)) {
            boolean sameLevel = this.before.getLevel() == this.after.getLevel();
            return Edge.booleanToString(sameLevel);
         } else {
            return this.after.lookup(key);
         }
      }
   }

   public final CharacterHead getAfter() {
      return this.after;
   }

   public final boolean hasLevelChange() {
      return this.before.getLevel() != this.after.getLevel();
   }

   public final String getLabel() {
      return this.after.getCharacterName();
   }

   /**
    * Checks swift, then clever, then tough, and names only the first attribute that rose; the
    * result is empty when none rose.
    */
   public final String getAttributeText() {
      if (this.after.getSwift() > this.before.getSwift()) {
         return f.a_14("ATR_S");
      } else if (this.after.getClever() > this.before.getClever()) {
         return f.a_14("ATR_C");
      } else {
         return this.after.getTough() > this.before.getTough()?f.a_14("ATR_T"):"";
      }
   }
}
